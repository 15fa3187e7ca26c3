/*
 * Callback given a measured item height in pixels.
 */
package com.ixmevo.eyesup.adapters;

public interface OnHeightMeasuredListener {
    void onHeightMeasured(int height);
}
