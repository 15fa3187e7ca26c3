/*
 * Declares a single callback that receives an int index event.
 */
package com.ixmevo.eyesup.screens.views;

public abstract interface IntEventView  {

    public abstract void onIntEvent(int index);
}
