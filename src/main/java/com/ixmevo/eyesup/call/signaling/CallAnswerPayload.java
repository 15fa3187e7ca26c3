/*
 * Stores the JSONObject given to the constructor and returns that same reference from getArgs,
 * with no copying or checks.
 */
package com.ixmevo.eyesup.call.signaling;

import org.json.JSONObject;

public final class CallAnswerPayload {
   private JSONObject args;

   public CallAnswerPayload(JSONObject args) {
      super();
      this.args = args;
   }

   public final JSONObject getArgs() {
      return this.args;
   }
}
