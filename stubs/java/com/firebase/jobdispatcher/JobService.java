// Stand-in for Firebase JobDispatcher's JobService (not served): a Service the dispatcher runs a Job in;
// started by the driver, it runs onStartJob with the job's extras and tag.
package com.firebase.jobdispatcher;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

public abstract class JobService extends Service {
    public abstract boolean onStartJob(JobParameters job);
    public abstract boolean onStopJob(JobParameters job);
    public final void jobFinished(JobParameters job, boolean needsReschedule) { stopSelf(); }
    @Override public IBinder onBind(Intent intent) { return null; }
    /** The driver started this service for a job: it runs with the job's extras and tag, on the main thread. */
    @Override public int onStartCommand(Intent intent, int flags, int startId) {
        final Bundle extras = intent != null && intent.getExtras() != null ? intent.getExtras() : new Bundle();
        JobParameters job = new JobParameters() {
            @Override public Bundle getExtras() { return extras; }
            @Override public String getTag() { return extras.getString("com.firebase.jobdispatcher.TAG"); }
        };
        if (!onStartJob(job)) stopSelf(startId);
        return START_NOT_STICKY;
    }
}
