/*
 * Declares an empty marker interface with no methods to implement.
 */
package com.ixmevo.eyesup.screens.views;

public abstract interface MarkerView  {
}
