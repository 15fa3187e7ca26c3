/*
 * Carries a time string set at construction, returned unchanged by getTime.
 */
package com.ixmevo.eyesup.call.signaling;

public final class TimeMessage {
   private String time;

   public TimeMessage(String time) {
      super();
      this.time = time;
   }

   public final String getTime() {
      return this.time;
   }
}
