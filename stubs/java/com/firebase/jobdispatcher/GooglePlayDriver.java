// Stand-in for Firebase JobDispatcher's GooglePlayDriver (not served): runs a job at once by
// starting its service with the job's extras and tag.
package com.firebase.jobdispatcher;

import android.content.Context;
import android.content.Intent;

public class GooglePlayDriver implements Driver {
    private final Context context;
    public GooglePlayDriver(Context context) { this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context; }
    @Override public int schedule(Job job) {
        Intent intent = new Intent(context, job.getService());
        if (job.getExtras() != null) intent.putExtras(job.getExtras());
        intent.putExtra("com.firebase.jobdispatcher.TAG", job.getTag());
        context.startService(intent);
        return FirebaseJobDispatcher.SCHEDULE_RESULT_SUCCESS;
    }
    @Override public int cancelAll() { return FirebaseJobDispatcher.CANCEL_RESULT_SUCCESS; }
}
