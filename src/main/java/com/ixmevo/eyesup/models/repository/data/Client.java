package com.ixmevo.eyesup.models.repository.data;

/**
 * Unlike Announcement, nothing here is null-checked, so any field, including build and isDeleted,
 * may be null.
 */
public class Client {

    private String _id;
    private String name;
    private String body;
    private String platform;
    private String version;
    private Integer build;
    private String appUrl;
    private Boolean isDeleted;
    private String createdAt;
    private String updatedAt;

    /**
     * Defaults: every string is empty, build is -1 and isDeleted is false.
     */
    public Client(){
        this("", "", "", "",
                "", -1, "", false,
                "", "");
    }

    public Client(String _id, String name, String body, String platform,
                  String version, Integer build, String appUrl, Boolean isDeleted,
                  String createdAt, String updatedAt) {
        this._id = _id;
        this.name = name;
        this.body = body;
        this.platform = platform;
        this.version = version;
        this.build = build;
        this.appUrl = appUrl;
        this.isDeleted = isDeleted;
        this.createdAt = createdAt;
        this.updatedAt = updatedAt;
    }

    public final String getAppUrl() {
        return this.appUrl;
    }

    public final String getBody() {
        return this.body;
    }

    public final Integer getBuild() {
        return this.build;
    }

    public final String getCreatedAt() {
        return this.createdAt;
    }

    public final String getName() {
        return this.name;
    }

    public final String getPlatform() {
        return this.platform;
    }

    public final String getUpdatedAt() {
        return this.updatedAt;
    }

    public final String getVersion() {
        return this.version;
    }

    public final String get_id() {
        return this._id;
    }

    /**
     * Returns a boxed Boolean that a setter may have set to null. Unboxing it directly, as in an
     * if test, would then throw NullPointerException.
     */
    public final Boolean isDeleted() {
        return this.isDeleted;
    }

    public final void setAppUrl(String str) {
        this.appUrl = str;
    }

    public final void setBody(String str) {
        this.body = str;
    }

    public final void setBuild(Integer num) {
        this.build = num;
    }

    public final void setCreatedAt(String str) {
        this.createdAt = str;
    }

    public final void setDeleted(Boolean bool) {
        this.isDeleted = bool;
    }

    public final void setName(String str) {
        this.name = str;
    }

    public final void setPlatform(String str) {
        this.platform = str;
    }

    public final void setUpdatedAt(String str) {
        this.updatedAt = str;
    }

    public final void setVersion(String str) {
        this.version = str;
    }

    public final void set_id(String str) {
        this._id = str;
    }
}
