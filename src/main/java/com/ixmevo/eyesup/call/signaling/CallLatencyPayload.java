/*
 * Stores the JSONObject passed to its constructor in a single field of arguments.
 */
package com.ixmevo.eyesup.call.signaling;

import org.json.JSONObject;

public final class CallLatencyPayload {
   private JSONObject args;

   public CallLatencyPayload(JSONObject args) {
      super();
      this.args = args;
   }
}
