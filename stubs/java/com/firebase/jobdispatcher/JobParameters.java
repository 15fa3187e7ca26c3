// Stand-in for Firebase JobDispatcher's JobParameters (not served): the running job's extras and tag.
package com.firebase.jobdispatcher;

import android.os.Bundle;

public interface JobParameters {
    Bundle getExtras();
    String getTag();
}
