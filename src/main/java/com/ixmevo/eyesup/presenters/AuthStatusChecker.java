/*
 * Decides whether the user counts as logged in by combining stored preferences with the current
 * user held by UserFacade.
 */
package com.ixmevo.eyesup.presenters;

import android.content.Context;

import com.ixmevo.eyesup.preferences.PreferenceStore;
import com.ixmevo.eyesup.repository.RepositoryHub;
import com.ixmevo.eyesup.repository.UserFacade;
import com.ixmevo.eyesup.utils.DelayedTaskScheduler;

public class AuthStatusChecker {
  private final RepositoryHub repository;
  private final DelayedTaskScheduler helper;

  public AuthStatusChecker() {
    repository = new RepositoryHub();
    helper = new DelayedTaskScheduler();
  }

  public final boolean isUserLoggedIn(Context context) {
    try {
      boolean booleanValue = PreferenceStore.INSTANCE.getBoolean(context, "user_authenticate", false);
      String decryptedString = PreferenceStore.INSTANCE.getDecryptedString(context, "user_logged_in", "");
      // All three checks must pass: the authenticate flag is set, a current user exists, and the
      // decrypted login state equals the main-app marker. A user still in signup therefore reads
      // as logged out.
      if (booleanValue && UserFacade.getCurrentUser() != null && "user_logged_main".equals(decryptedString)) {
        return true;
      }
      return false;
    } catch (Exception unused) {
      return false;
    }
  }

  public final void clearSession(Context context) {
  }
}
