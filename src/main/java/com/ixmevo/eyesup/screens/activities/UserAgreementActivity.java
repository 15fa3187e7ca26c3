/*
 * Shows the user agreement, with links to the terms and privacy texts and an agree-and-continue
 * button. onCreate reads an optional flag from the intent and builds a TermsPresenter. The
 * presenter receives clicks on the button and on the two texts and calls back through
 * SimpleActionsView, for example acceptAgreement, which opens mobile verification. System back,
 * the toolbar's up arrow and the back image all go through navigateBack, which sets a transition
 * type before finishing. finish applies the transition after the screen closes.
 */
package com.ixmevo.eyesup.screens.activities;

import android.arch.lifecycle.Lifecycle;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixmevo.eyesup.R;
import com.ixmevo.eyesup.base.BaseActivity;
import com.ixmevo.eyesup.presenters.TermsPresenter;
import com.ixmevo.eyesup.screens.views.SimpleActionsView;
import com.ixmevo.eyesup.utils.format.IntentsKt;

import kotlin.jvm.internal.Intrinsics;

import java.util.HashMap;

public final class UserAgreementActivity extends BaseActivity implements SimpleActionsView {
    private Toolbar toolbar;
    public TermsPresenter presenter;
    /**
     * Stays false when the intent has no extras or no extra_android_home key.
     */
    private boolean fromAndroidHome;
    /**
     * Map from view id to view, filled lazily by findCachedViewById.
     */
    private HashMap viewCache35;

    @java.lang.Override
    public void finish() {
        super.finish();
        applyTransition();
    }

    @java.lang.Override
    public View findCachedViewById(int id) {
        if (this.viewCache35 == null) {
            this.viewCache35 = new HashMap<>();
        }
        View view = (View) this.viewCache35.get(id);
        if (view == null) {
            view = findViewById(id);
            this.viewCache35.put(id, view);
        }
        return view;
    }

    @java.lang.Override
    public void onBackPressed() {
        // Back never takes the default path; it always goes through navigateBack and its
        // transition type.
        navigateBack();
    }

    @java.lang.Override
    protected void onCreate(Bundle saveInstanceState) {
        super.onCreate(saveInstanceState);
        setContentView((int) R.layout.activity_agreement);
        Intent intent = getIntent();
        Intrinsics.checkExpressionValueIsNotNull(intent, "intent");
        Bundle extras = intent.getExtras();
        if (extras != null) {
            this.fromAndroidHome = extras.getBoolean("extra_android_home");
        }
        Context context = (Context) this;
        SimpleActionsView simpleView = (SimpleActionsView) this;
        Lifecycle lifecycle = getLifecycle();
        Intrinsics.checkExpressionValueIsNotNull(lifecycle, "lifecycle");
        // The presenter is created after the content view and the intent flag are set up, and it
        // needs this activity's lifecycle.
        this.presenter = new TermsPresenter(context, simpleView, lifecycle);
        TermsPresenter termsPresenter = this.presenter;
        if (termsPresenter == null) {
            Intrinsics.throwUninitializedPropertyAccessException("presenter");
        }
        termsPresenter.onBack();
    }

    @java.lang.Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Intrinsics.checkParameterIsNotNull(item, "item");
        boolean handled;
        // The toolbar's up arrow, android.R.id.home, is handled like back. Any other item is left
        // to the superclass.
        if (item.getItemId() != android.R.id.home) {
            handled = super.onOptionsItemSelected(item);
        } else {
            navigateBack();
            handled = true;
        }
        return handled;
    }

    public void navigateBack() {
        // The type must be set before finish, because finish is what applies the transition.
        setTransitionType(2);
        finish();
    }

    @java.lang.Override
    public void acceptAgreement() {
        // Sets transition type 3, opens verification with argument 0 and applies the transition
        // without finishing, so this screen stays beneath the new one.
        setTransitionType(3);
        IntentsKt.openVerifyMobile((Context) this, 0);
        applyTransition();
    }

    @java.lang.Override
    public void setupViews() {
        this.toolbar = (Toolbar) findViewById(R.id.app_bar);
        // The toolbar becomes the action bar with an empty, hidden title and a custom up
        // indicator. The block is skipped when no action bar results.
        setSupportActionBar(this.toolbar);
        ActionBar supportActionBar = getSupportActionBar();
        if (supportActionBar != null) {
            supportActionBar.setTitle((CharSequence) "");
            supportActionBar.setDisplayHomeAsUpEnabled(true);
            supportActionBar.setDisplayShowTitleEnabled(false);
            supportActionBar.setHomeAsUpIndicator((int) R.drawable.back_icon_selector);
        }
        Button button = (Button) findCachedViewById(R.id.buttonNext);
        Intrinsics.checkExpressionValueIsNotNull(button, "buttonNext");
        button.setText((CharSequence) getString(R.string.agree_continue));
        Button button2 = (Button) findCachedViewById(R.id.buttonNext);
        Intrinsics.checkExpressionValueIsNotNull(button2, "buttonNext");
        // The button is relabelled and enabled before its listener is attached.
        button2.setEnabled(true);
        ((Button) findCachedViewById(R.id.buttonNext)).setOnClickListener((View.OnClickListener) this.presenter);
        TextView textView = (TextView) findCachedViewById(R.id.termsText);
        TermsPresenter termsPresenter = this.presenter;
        if (termsPresenter == null) {
            Intrinsics.throwUninitializedPropertyAccessException("presenter");
        }
        // The terms and privacy texts share the same presenter as their click listener.
        textView.setOnClickListener((View.OnClickListener) termsPresenter);
        TextView textView2 = (TextView) findCachedViewById(R.id.privacyText);
        TermsPresenter termsPresenter2 = this.presenter;
        if (termsPresenter2 == null) {
            Intrinsics.throwUninitializedPropertyAccessException("presenter");
        }
        textView2.setOnClickListener((View.OnClickListener) termsPresenter2);
        ((ImageView) findCachedViewById(R.id.agreementBack)).setOnClickListener((View.OnClickListener) new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                UserAgreementActivity.this.onBackPressed();
            }
        });
    }
}
