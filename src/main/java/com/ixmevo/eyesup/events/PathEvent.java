/*
 * Bundles a path, an integer index and a label. Only the path is checked non-null at construction,
 * so getLabel may return null.
 */
package com.ixmevo.eyesup.events;

import kotlin.jvm.internal.Intrinsics;

public final class PathEvent {
    private String path;
    private int index;
    private String label;

    public PathEvent(String path, int index, String label) {
        Intrinsics.checkParameterIsNotNull(path, "path");
        this.path = path;
        this.index = index;
        this.label = label;
    }

    public final String getPath() {
        return path;
    }

    public final int getIndex() {
        return index;
    }

    public final String getLabel() {
        return label;
    }
}
