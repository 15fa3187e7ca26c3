/*
 * Carries a User given at construction and returns that same reference from getUser.
 */
package com.ixmevo.eyesup.call.signaling;

import com.ixmevo.eyesup.models.data.User;

public final class UserPayload {
   private User user;

   public UserPayload(User user) {
      super();
      this.user = user;
   }

   public final User getUser() {
      return this.user;
   }
}
