/*
 * Holds one country's calling code, full name and two short names, with plain getters and setters
 * and no logic of its own.
 */
package com.ixmevo.eyesup.models.data;

import com.ixmevo.eyesup.models.DataModel;

public class CountryCode extends DataModel {


    private String callingCode;
    private String name;
    private String shortName;
    private String shortName2;

    public CountryCode() {
        // All four fields start null.
        this(null, null, null, null);
    }

    /**
     * The parameter order (calling code, short name, second short name, full name) differs from
     * the field order, with the full name last.
     */
    public CountryCode(String pCallingCode, String pShortName, String pShortName2, String pName) {

        callingCode = pCallingCode;
        shortName = pShortName;
        shortName2 = pShortName2;
        name = pName;
    }


    public final String getCallingCode() {
        return callingCode;
    }

    public final String getName() {
        return name;
    }

    public final String getShortName() {
        return shortName;
    }

    public final String getShortName2() {
        return shortName2;
    }

    public final void setCallingCode(String callingCode) {
        this.callingCode = callingCode;
    }

    public final void setName(String name) {
        this.name = name;
    }

    public final void setShortName(String shortName) {
        this.shortName = shortName;
    }

    public final void setShortName2(String shortName2) {
        this.shortName2 = shortName2;
    }


}
