/*
 * Holds an audio-enabled boolean set at construction and read back through isEnabled.
 */
package com.ixmevo.eyesup.call.signaling;

public final class AudioState {
   private boolean enabled;

   public AudioState(boolean enabled) {
      this.enabled = enabled;
   }

   public final boolean isEnabled() {
      return this.enabled;
   }
}
