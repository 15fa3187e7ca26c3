/*
 * Holds a speaking boolean fixed at construction and read back through isSpeaking.
 */
package com.ixmevo.eyesup.call.signaling;

public final class SpeakingState {
   private boolean speaking;

   public SpeakingState(boolean speaking) {
      this.speaking = speaking;
   }

   public final boolean isSpeaking() {
      return this.speaking;
   }
}
