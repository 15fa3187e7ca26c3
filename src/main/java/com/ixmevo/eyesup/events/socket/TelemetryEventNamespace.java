/*
 * Stores the namespace string passed to its constructor in a single field.
 */
package com.ixmevo.eyesup.events.socket;

public final class TelemetryEventNamespace {
   private String namespace;

   public TelemetryEventNamespace(String namespace) {
      super();
      this.namespace = namespace;
   }
}
