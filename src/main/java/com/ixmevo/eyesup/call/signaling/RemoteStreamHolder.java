/*
 * Holds a WebRTC MediaStream reference fixed at construction and hands back that same object from
 * getStream.
 */
package com.ixmevo.eyesup.call.signaling;

import org.webrtc.MediaStream;

public final class RemoteStreamHolder {
   private final MediaStream stream;

   public RemoteStreamHolder(MediaStream stream) {
      this.stream = stream;
   }

   public MediaStream getStream() {
      return stream;
   }
}
