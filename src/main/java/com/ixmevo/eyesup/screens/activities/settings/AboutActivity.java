/*
 * Shows an about screen with a title, a formatted version line and five tappable rows that each
 * open a web page. onCreate inflates the layout, fills the texts and registers the activity as
 * click listener on the rows and the toolbar back button. onClick maps the tapped view id to a
 * title string and a page address and hands both to IntentsKt.openWebPage. Views are fetched
 * through a lazily built id-to-view map. Two EventBus subscribers show a connected or disconnected
 * state on the coordinator layout when socket telemetry events arrive.
 */
package com.ixmevo.eyesup.screens.activities.settings;

import android.os.Bundle;
import android.support.design.widget.CoordinatorLayout;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixmevo.eyesup.R;
import com.ixmevo.eyesup.base.BaseActivity;
import com.ixmevo.eyesup.events.socket.TelemetryFlag;
import com.ixmevo.eyesup.events.socket.TelemetryTag;
import com.ixmevo.eyesup.utils.format.IntentsKt;

import java.util.HashMap;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public final class AboutActivity extends BaseActivity implements View.OnClickListener {
    /**
     * Id-to-view map, created on the first findCachedViewById call and null until then.
     */
    private HashMap<Integer, View> viewCache;

    // Finds a view once and keeps it for later lookups
    @Override
    public View findCachedViewById(int id) {
        if (viewCache == null) {
            viewCache = new HashMap<>();
        }
        // A null from findViewById is stored as well, but get returns null for it just as for a
        // missing key, so a view absent from the layout is looked up again on every call.
        View view = viewCache.get(id);
        if (view == null) {
            view = findViewById(id);
            viewCache.put(id, view);
        }
        return view;
    }

    @Override
    public void onClick(View v) {
        // BaseActivity handles the click first; the switch below then adds this screen's own
        // targets.
        super.onClick(v);
        int stringRes;
        String url;
        // Each link row sets both stringRes and url before break, so the shared call after the
        // switch always has both values. The back button and unknown ids return early and open
        // nothing.
        switch (v.getId()) {
            case R.id.communityStandardsLayout:
                stringRes = R.string.community_standards;
                url = "https://eyesup.mobi/community-standards";
                break;
            case R.id.announcementsLayout:
                stringRes = R.string.announcements;
                url = "https://eyesup.mobi/announcements-app";
                break;
            case R.id.termsLayout:
                stringRes = R.string.terms_and_conditions;
                url = "https://eyesup.mobi/terms-app";
                break;
            case R.id.privacyLayout:
                stringRes = R.string.privacy_policy;
                url = "https://eyesup.mobi/privacy-app";
                break;
            case R.id.librariesLayout:
                stringRes = R.string.open_source_libraries;
                url = "https://eyesup.mobi/libraries-android-app";
                break;
            case R.id.toolbarLeftButton:
                onBackPressed();
                return;
            default:
                return;
        }

        // The resolved string resource is used as the page title alongside the address.
        IntentsKt.openWebPage(this, url, getString(stringRes));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);
        TextView titleText = (TextView) findCachedViewById(R.id.titleText);
        titleText.setText(getString(R.string.about));
        TextView eyesUpVersionText = (TextView) findCachedViewById(R.id.eyesUpVersionText);
        eyesUpVersionText.setText(getString(R.string.eyesup_version, "1.0.166"));

        // The null checks let the layout leave out any row without a crash; a listener is attached
        // only to rows that exist.
        LinearLayout announcementsLayout = (LinearLayout) findCachedViewById(R.id.announcementsLayout);
        if (announcementsLayout != null) {
            announcementsLayout.setOnClickListener(this);
        }
        LinearLayout communityStandardsLayout = (LinearLayout) findCachedViewById(R.id.communityStandardsLayout);
        if (communityStandardsLayout != null) {
            communityStandardsLayout.setOnClickListener(this);
        }
        LinearLayout termsLayout = (LinearLayout) findCachedViewById(R.id.termsLayout);
        if (termsLayout != null) {
            termsLayout.setOnClickListener(this);
        }
        LinearLayout privacyLayout = (LinearLayout) findCachedViewById(R.id.privacyLayout);
        if (privacyLayout != null) {
            privacyLayout.setOnClickListener(this);
        }
        LinearLayout librariesLayout = (LinearLayout) findCachedViewById(R.id.librariesLayout);
        if (librariesLayout != null) {
            librariesLayout.setOnClickListener(this);
        }
        ImageButton toolbarLeftButton = (ImageButton) findCachedViewById(R.id.toolbarLeftButton);
        if (toolbarLeftButton != null) {
            toolbarLeftButton.setOnClickListener(this);
        }
    }

    /**
     * MAIN_ORDERED delivers the event on the main thread in posting order, so the view can be
     * changed even when the event is posted from another thread.
     */
    @Subscribe(threadMode = ThreadMode.MAIN_ORDERED)
    public final void onSocketCompletelyConnected(TelemetryTag event) {
        showConnected((CoordinatorLayout) findCachedViewById(R.id.coordinatorParent));
    }

    /**
     * Only a flag whose isEnabled is false shows the disconnected state; an enabled flag is
     * ignored here.
     */
    @Subscribe(threadMode = ThreadMode.MAIN_ORDERED)
    public final void onSocketCompletelyDisconnected(TelemetryFlag event) {
        if (!event.isEnabled())
            showDisconnected((CoordinatorLayout) findCachedViewById(R.id.coordinatorParent));
    }
}
