/*
 * One-method interface: implementers supply a no-argument dismiss() action that returns nothing.
 */
package com.ixmevo.eyesup.utils;

public interface Dismissible {
   void dismiss();
}
