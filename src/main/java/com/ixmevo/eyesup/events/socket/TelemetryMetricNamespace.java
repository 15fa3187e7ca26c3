/*
 * Stores the namespace string passed to its constructor in a single field.
 */
package com.ixmevo.eyesup.events.socket;

public final class TelemetryMetricNamespace {
   private String namespace;

   public TelemetryMetricNamespace(String namespace) {
      super();
      this.namespace = namespace;
   }
}
