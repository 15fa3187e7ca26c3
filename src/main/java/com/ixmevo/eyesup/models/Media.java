/*
 * Holds one picked media item as plain fields with getters and setters, and lets it pass between
 * Android components as a Parcelable. writeToParcel writes the fields in a fixed order, the Parcel
 * constructor reads them back in that same order, and CREATOR is what the platform calls to
 * rebuild an item. Equality and hashing use only the path.
 */
package com.ixmevo.eyesup.models;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

/**
 * A picked image or video from the device: its path, duration in milliseconds (0 or less for an
 * image), pixel size and file size. Two items are the same item when their paths match.
 */
public class Media implements Parcelable {

    private String path;
    private long duration;
    private int width;
    private int height;
    private long size;

    /**
     * Only the path is known here, so duration, width, height and size are all 0, and by the
     * zero-duration rule the item counts as an image.
     */
    public Media(String path) {
        this(path, 0, 0, 0, 0L);
    }

    /**
     * The int duration widens into the long field. Size stays 0L.
     */
    public Media(String path, int duration, int width, int height) {
        this(path, duration, width, height, 0L);
    }

    public Media(String path, int duration, int width, int height, long size) {
        this.path = path;
        this.duration = duration;
        this.width = width;
        this.height = height;
        this.size = size;
    }

    /**
     * Reads string, long, int, int, long, exactly as writeToParcel writes them. Changing the order
     * or a type on one side only shifts every later field.
     */
    protected Media(Parcel in) {
        path = in.readString();
        duration = in.readLong();
        width = in.readInt();
        height = in.readInt();
        size = in.readLong();
    }

    public String getPath() { return path; }
    public void setPath(String path) { this.path = path; }
    public long getDuration() { return duration; }
    public void setDuration(long duration) { this.duration = duration; }
    public int getWidth() { return width; }
    public void setWidth(int width) { this.width = width; }
    public int getHeight() { return height; }
    public void setHeight(int height) { this.height = height; }
    public long getSize() { return size; }
    public void setSize(long size) { this.size = size; }

    @Override
    public boolean equals(Object obj) {
        // TextUtils.equals treats two null paths as equal, which matches hashCode returning 0 for
        // a null path.
        return obj instanceof Media && TextUtils.equals(path, ((Media) obj).path);
    }

    @Override
    public int hashCode() {
        return path != null ? path.hashCode() : 0;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(path);
        dest.writeLong(duration);
        dest.writeInt(width);
        dest.writeInt(height);
        dest.writeLong(size);
    }

    public static final Creator<Media> CREATOR = new Creator<Media>() {
        @Override
        public Media createFromParcel(Parcel in) {
            return new Media(in);
        }

        @Override
        public Media[] newArray(int size) {
            return new Media[size];
        }
    };
}
