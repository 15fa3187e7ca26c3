package com.ixmevo.eyesup.models.repository.data;

import android.os.Parcel;
import android.os.Parcelable;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

/**
 * The field order in writeToParcel and in the Parcel constructor must match exactly: _id, country,
 * imageUrl, streamersCount, createdAt, updatedAt.
 */
public final class ChannelTest implements Parcelable {
    public static final Companion Companion = new Companion(null);
    /**
     * newArray returns an array of nulls for the framework to fill.
     */
    public static final Creator<ChannelTest> CREATOR = new Creator<ChannelTest>() {
        @Override
        public ChannelTest createFromParcel(Parcel in) {
            Intrinsics.checkParameterIsNotNull(in, "in");
            return new ChannelTest(in);
        }

        @Override
        public ChannelTest[] newArray(int size) {
            return new ChannelTest[size];
        }
    };
    private String _id;
    private String country;
    private String createdAt;
    private String imageUrl;
    private int streamersCount;
    private String updatedAt;

    public static final class Companion {
        private Companion() {
        }

        public /* synthetic */ Companion(DefaultConstructorMarker defaultConstructorMarker) {
            this();
        }

        public final Creator<ChannelTest> getCREATOR() {
            return ChannelTest.CREATOR;
        }
    }

    /**
     * Reads must follow the same sequence as writeToParcel. Swapping two string reads would
     * silently put values in the wrong fields. Moving the int read would misalign every value
     * after it.
     */
    protected ChannelTest(Parcel parcel) {
        Intrinsics.checkParameterIsNotNull(parcel, "in");
        String readString = parcel.readString();
        // Throws if the parcel held a null string, so a constructed instance never has a null
        // string field.
        Intrinsics.checkExpressionValueIsNotNull(readString, "`in`.readString()");
        this._id = readString;
        readString = parcel.readString();
        Intrinsics.checkExpressionValueIsNotNull(readString, "`in`.readString()");
        this.country = readString;
        readString = parcel.readString();
        Intrinsics.checkExpressionValueIsNotNull(readString, "`in`.readString()");
        this.imageUrl = readString;
        this.streamersCount = parcel.readInt();
        readString = parcel.readString();
        Intrinsics.checkExpressionValueIsNotNull(readString, "`in`.readString()");
        this.createdAt = readString;
        readString = parcel.readString();
        Intrinsics.checkExpressionValueIsNotNull(readString, "`in`.readString()");
        this.updatedAt = readString;
    }

    /**
     * Zero means no file descriptors are written into the parcel.
     */
    public int describeContents() {
        return 0;
    }

    public final String getCountry() {
        return this.country;
    }

    public final String getCreatedAt() {
        return this.createdAt;
    }

    public final String getImageUrl() {
        return this.imageUrl;
    }

    public final int getStreamersCount() {
        return this.streamersCount;
    }

    public final String getUpdatedAt() {
        return this.updatedAt;
    }

    public final String get_id() {
        return this._id;
    }

    public final void setCountry(String str) {
        Intrinsics.checkParameterIsNotNull(str, "<set-?>");
        this.country = str;
    }

    public final void setCreatedAt(String str) {
        Intrinsics.checkParameterIsNotNull(str, "<set-?>");
        this.createdAt = str;
    }

    public final void setImageUrl(String str) {
        Intrinsics.checkParameterIsNotNull(str, "<set-?>");
        this.imageUrl = str;
    }

    public final void setStreamersCount(int i) {
        this.streamersCount = i;
    }

    public final void setUpdatedAt(String str) {
        Intrinsics.checkParameterIsNotNull(str, "<set-?>");
        this.updatedAt = str;
    }

    public final void set_id(String str) {
        Intrinsics.checkParameterIsNotNull(str, "<set-?>");
        this._id = str;
    }

    /**
     * Any change to this order must be repeated in the Parcel constructor.
     */
    public void writeToParcel(Parcel parcel, int i) {
        Intrinsics.checkParameterIsNotNull(parcel, "dest");
        parcel.writeString(this._id);
        parcel.writeString(this.country);
        parcel.writeString(this.imageUrl);
        parcel.writeInt(this.streamersCount);
        parcel.writeString(this.createdAt);
        parcel.writeString(this.updatedAt);
    }
}
