/*
 * One-method interface: implementers supply a no-argument refresh() action that returns nothing.
 */
package com.ixmevo.eyesup.utils;

public interface Refreshable {
   void refresh();
}
