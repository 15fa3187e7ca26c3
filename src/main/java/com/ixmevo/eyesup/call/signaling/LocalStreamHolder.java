/*
 * Holds a WebRTC MediaStream reference fixed at construction and hands back that same object from
 * getStream.
 */
package com.ixmevo.eyesup.call.signaling;

import org.webrtc.MediaStream;

public final class LocalStreamHolder {
   private final MediaStream stream;

   public LocalStreamHolder(MediaStream stream) {
      this.stream = stream;
   }

   public final MediaStream getStream() {
      return this.stream;
   }
}
