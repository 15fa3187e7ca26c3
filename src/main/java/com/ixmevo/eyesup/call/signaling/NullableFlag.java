/*
 * Wraps a Boolean fixed at construction, so null can stand as a third, unset state.
 */
package com.ixmevo.eyesup.call.signaling;

public final class NullableFlag {
   private final Boolean flag;

   public NullableFlag(Boolean flag) {
      this.flag = flag;
   }

   public final Boolean getFlag() {
      return this.flag;
   }
}
