/*
 * Wraps one raw ArrayList, read and replaced whole through its getter and setter.
 */
package com.ixmevo.eyesup.models;

import java.util.ArrayList;

public class Phone {

    private ArrayList phone;

    public ArrayList getPhone() {
        return phone;
    }

    public void setPhone(ArrayList phone) {
        this.phone = phone;
    }

}
