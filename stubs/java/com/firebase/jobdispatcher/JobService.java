// Stand-in for Firebase JobDispatcher's JobService (not served): a Service the dispatcher runs a Job in.
package com.firebase.jobdispatcher;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public abstract class JobService extends Service {
    public abstract boolean onStartJob(JobParameters job);
    public abstract boolean onStopJob(JobParameters job);
    public final void jobFinished(JobParameters job, boolean needsReschedule) { stopSelf(); }
    @Override public IBinder onBind(Intent intent) { return null; }
}
