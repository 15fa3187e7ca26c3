/*
 * Handles the terms-acceptance screen. Continuing logs an analytics event and tells
 * SimpleActionsView that the agreement is accepted, while the privacy and terms links open their
 * web pages with titles taken from string resources.
 */
package com.ixmevo.eyesup.presenters;

import android.arch.lifecycle.Lifecycle;
import android.content.Context;
import android.view.View;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.ixmevo.eyesup.EyesUpApplication;
import com.ixmevo.eyesup.R;
import com.ixmevo.eyesup.screens.views.SimpleActionsView;
import com.ixmevo.eyesup.utils.format.IntentsKt;

public final class TermsPresenter implements View.OnClickListener {
  private final Context context;
  private final SimpleActionsView view;
  private final Lifecycle lifecycle;

  public TermsPresenter(Context context, SimpleActionsView view, Lifecycle lifecycle) {
    this.context = context;
    this.view = view;
    this.lifecycle = lifecycle;
  }

  public final void onBack() {
    // Back only asks the view to set itself up again.
    view.setupViews();
  }

  public void onClick(View v) {
    // Taps on any other ids are ignored.
    switch (v.getId()) {
      case R.id.buttonNext:
        FirebaseAnalytics analytics = EyesUpApplication.Companion.getAnalytics();
        // If analytics is missing, only the log is skipped; acceptance still goes ahead.
        if (analytics != null) {
          analytics.logEvent("Ca_Accept_Terms_Tap_Continue", null);
        }
        view.acceptAgreement();
        return;

      case R.id.privacyText:
        IntentsKt.openWebPage(context, "https://www.app.example/privacy-app", context.getString(R.string.privacy_policy));
        break;

      case R.id.termsText:
        IntentsKt.openWebPage(context, "https://www.app.example/terms-app", context.getString(R.string.terms_and_conditions));
        break;
    }
  }
}
