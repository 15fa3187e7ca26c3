/*
 * Routes home menu selections to the ThreeActionView, logging an analytics event first for the
 * discover and invite-friends items.
 */
package com.ixmevo.eyesup.presenters;

import android.content.Context;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.ixmevo.eyesup.EyesUpApplication;
import com.ixmevo.eyesup.R;
import com.ixmevo.eyesup.screens.views.ThreeActionView;

public final class HomeMenuPresenter {
  private final Context context;
  private final ThreeActionView view;

  public HomeMenuPresenter(Context context, ThreeActionView view) {
    this.context = context;
    this.view = view;
  }

  public final void onBack() {
    // Back is handed entirely to the view.
    view.goBack();
  }

  public final void onMenuItemSelected(int itemId) {
    FirebaseAnalytics analytics;
    switch (itemId) {
      case R.id.discover:
        analytics = EyesUpApplication.Companion.getAnalytics();
        // Analytics may be null; in that case only the logging is skipped and navigation still
        // happens.
        if (analytics != null) {
          analytics.logEvent("Sus_Tap_Discover_Board", null);
        }
        view.openDiscoverBoard();
        break;
      case R.id.inviteFriends:
        analytics = EyesUpApplication.Companion.getAnalytics();
        if (analytics != null) {
          analytics.logEvent("Sus_Tap_Invite_Friends", null);
        }
        view.openInviteFriends();
        break;
      default:
        // Unknown item ids are ignored.
        return;
    }
  }
}
