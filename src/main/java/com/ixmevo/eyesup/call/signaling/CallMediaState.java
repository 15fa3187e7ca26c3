/*
 * Keeps an immutable pair of video and audio Boolean flags, where null stays distinct from true or
 * false.
 */
package com.ixmevo.eyesup.call.signaling;

public final class CallMediaState {
   private final Boolean video;
   private final Boolean audio;

   /**
    * The no-argument form delegates with both flags null rather than false.
    */
   public CallMediaState() {
      this((Boolean)null, (Boolean)null);
   }

   public CallMediaState(Boolean video, Boolean audio) {
      this.video = video;
      this.audio = audio;
   }

   public final Boolean getVideo() {
      return this.video;
   }

   public final Boolean getAudio() {
      return this.audio;
   }
}
