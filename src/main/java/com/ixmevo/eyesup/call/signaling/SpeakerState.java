/*
 * Holds a speaker-enabled boolean fixed at construction and read back through isEnabled.
 */
package com.ixmevo.eyesup.call.signaling;

public final class SpeakerState {
   private boolean enabled;

   public SpeakerState(boolean enabled) {
      this.enabled = enabled;
   }

   public final boolean isEnabled() {
      return this.enabled;
   }
}
