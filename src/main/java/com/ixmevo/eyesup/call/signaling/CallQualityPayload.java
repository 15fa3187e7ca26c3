/*
 * Stores the JSONObject given to the constructor and returns that same reference from getArgs,
 * with no copying or checks.
 */
package com.ixmevo.eyesup.call.signaling;

import org.json.JSONObject;

public final class CallQualityPayload {
   private JSONObject args;

   public CallQualityPayload(JSONObject args) {
      super();
      this.args = args;
   }

   public final JSONObject getArgs() {
      return this.args;
   }
}
