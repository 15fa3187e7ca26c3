/*
 * Holds a muted boolean set at construction and exposed through getMuted.
 */
package com.ixmevo.eyesup.call.signaling;

public final class MuteState {
   private boolean muted;

   public MuteState(boolean muted) {
      this.muted = muted;
   }

   public final boolean getMuted() {
      return this.muted;
   }
}
