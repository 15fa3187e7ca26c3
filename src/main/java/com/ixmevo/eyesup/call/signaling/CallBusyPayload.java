/*
 * Stores the constructor's JSONObject and returns that same reference from getArgs, with no
 * copying or checks.
 */
package com.ixmevo.eyesup.call.signaling;

import org.json.JSONObject;

public final class CallBusyPayload {
   private JSONObject args;

   public CallBusyPayload(JSONObject args) {
      super();
      this.args = args;
   }

   public final JSONObject getArgs() {
      return this.args;
   }
}
