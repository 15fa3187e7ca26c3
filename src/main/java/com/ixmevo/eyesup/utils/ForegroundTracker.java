/*
 * Counts started activities to notice when the app comes back to the front, and then posts
 * EnabledEvent(true) on the EventBus. onActivityStopped sets wasBackgrounded when the count drops
 * to one while the application reports being in the foreground. The start and resume callbacks
 * post the event when the count is one.
 */
package com.ixmevo.eyesup.utils;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import com.ixmevo.eyesup.EyesUpApplication;
import com.ixmevo.eyesup.events.EnabledEvent;
import com.ixmevo.eyesup.screens.activities.CallActivity;

import org.greenrobot.eventbus.EventBus;

public final class ForegroundTracker implements Application.ActivityLifecycleCallbacks {

    private int startedActivities;
    private boolean wasBackgrounded;

    public void onActivityPaused(Activity activity) {
    }

    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    public void onActivityDestroyed(Activity activity) {
    }

    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    public void onActivityResumed(Activity activity) {
        // For a CallActivity the event is posted without clearing wasBackgrounded, so it repeats
        // on each resume while the count stays at one.
        if (this.startedActivities == 1 && this.wasBackgrounded && activity instanceof CallActivity) {
            EventBus.getDefault().post(new EnabledEvent(true));
        }
    }

    public void onActivityStarted(Activity activity) {
        if (this.startedActivities == 1 && EyesUpApplication.Companion.getInForeground() && this.wasBackgrounded) {
            this.wasBackgrounded = false;
            EventBus.getDefault().post(new EnabledEvent(true));
        }

        // The check above reads the count before this increment, so it sees only the activities
        // started earlier.
        ++this.startedActivities;

    }

    public void onActivityStopped(Activity activity) {
        --this.startedActivities;
        if (this.startedActivities == 1 && EyesUpApplication.Companion.getInForeground()) {
            this.wasBackgrounded = true;
        }

    }
}
