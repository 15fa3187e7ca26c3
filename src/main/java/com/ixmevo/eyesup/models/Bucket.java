package com.ixmevo.eyesup.models;

import kotlin.jvm.internal.Intrinsics;

/**
 * Class representing an album bucket
 *
 * @property name The name of the album
 * @property firstImageContainedPath Number shown after the name when it is positive
 * @property isSelected Indicates whether the Bucket is selected
 */
public final class Bucket {
    private final String name;
    private final int firstImageContainedPath;
    /**
     * The only mutable field; name and count are fixed at construction.
     */
    private boolean isSelected;

    public Bucket(String name, int firstImageContainedPath, boolean isSelected) {
        Intrinsics.checkParameterIsNotNull(name, "name");
        this.name = name;
        this.firstImageContainedPath = firstImageContainedPath;
        this.isSelected = isSelected;
    }

    public final String getName() {
        return name;
    }

    public final int getFirstImageContainedPath() {
        return firstImageContainedPath;
    }

    public final boolean isSelected() {
        return isSelected;
    }

    public final void setSelected(boolean isSelected) {
        this.isSelected = isSelected;
    }

    @Override
    public String toString() {
        // A positive count is shown in brackets: "Camera" with 12 gives "Camera (12)"; zero or a
        // negative count gives just "Camera".
        if (firstImageContainedPath > 0) {
            return name + " (" + firstImageContainedPath + ")";
        }
        return name;
    }
}
