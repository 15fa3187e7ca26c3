/*
 * Holds a video-enabled boolean set at construction and read back through isEnabled.
 */
package com.ixmevo.eyesup.call.signaling;

public final class VideoState {
   private boolean enabled;

   public VideoState(boolean enabled) {
      this.enabled = enabled;
   }

   public final boolean isEnabled() {
      return this.enabled;
   }
}
