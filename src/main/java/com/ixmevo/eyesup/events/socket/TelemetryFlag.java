/*
 * Holds an enabled boolean set at construction and read back through isEnabled.
 */
package com.ixmevo.eyesup.events.socket;

public final class TelemetryFlag {
   private boolean enabled;

   /**
    * With no argument the flag starts disabled.
    */
   public TelemetryFlag() {
      this(false);
   }

   public TelemetryFlag(boolean enabled) {
      this.enabled = enabled;
   }

   public final boolean isEnabled() {
      return this.enabled;
   }
}
