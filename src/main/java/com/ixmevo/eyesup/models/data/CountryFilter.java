/*
 * Country entry used as a filter, holding an id, country name, ISO code and timestamps. Its equals
 * treats two filters as matching on any single shared identifying field.
 */
package com.ixmevo.eyesup.models.data;

import com.ixmevo.eyesup.models.DataModel;

import java.util.Objects;

public class CountryFilter extends DataModel {

    private String _id;
    private String countryName;
    private String countryISOCode;
    private String createdAt;
    private String updatedAt;

    public CountryFilter() {
        // With every field null, no field can agree, so such a filter equals only the same
        // instance.
        this(null, null, null, null, null);
    }

    public CountryFilter(String pId, String pCountryName, String pCountryISOCode, String pCreatedAt, String pUpdatedAt) {

        _id = pId;
        countryName = pCountryName;
        countryISOCode = pCountryISOCode;
        createdAt = pCreatedAt;
        updatedAt = pUpdatedAt;
    }

    /**
     * For example, {id null, ISO "FR", name "France"} equals {id "x", ISO "FR", name null} because
     * the ISO codes agree, even though the ids and names do not.
     */
    @Override
    public boolean equals(Object obj) {

        // Two filters match when any one of id, ISO code or country name agrees. A field that is
        // null on both filters does not count as agreeing.
        return obj == this || !(obj == null || !(obj instanceof CountryFilter))
                && (sameValue(_id, ((CountryFilter) obj)._id) || sameValue(this.countryISOCode, ((CountryFilter) obj).countryISOCode) || sameValue(this.countryName, ((CountryFilter) obj).countryName));
    }

    /**
     * A null left value never matches, even against a null right value; otherwise this is ordinary
     * string equality.
     */
    private static boolean sameValue(String a, String b) {
        return a != null && Objects.equals(a, b);
    }


    public final String getCountryISOCode() {
        return countryISOCode;
    }

    public final String getCountryName() {
        return countryName;
    }

    public final String getCreatedAt() {
        return createdAt;
    }

    public final String getUpdatedAt() {
        return updatedAt;
    }

    public final String get_id() {
        return _id;
    }

    public final void setCountryISOCode(String countryISOCode) {
        this.countryISOCode = countryISOCode;
    }

    public final void setCountryName(String countryName) {
        this.countryName = countryName;
    }

    public final void setCreatedAt(String createdAt) {
        this.createdAt = createdAt;
    }

    public final void setUpdatedAt(String updatedAt) {
        this.updatedAt = updatedAt;
    }

    public final void set_id(String _id) {
        this._id = _id;
    }

}
