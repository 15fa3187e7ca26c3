// Stand-in for Firebase JobDispatcher's Driver (not served).
package com.firebase.jobdispatcher;

public interface Driver {
    int schedule(Job job);
    int cancelAll();
}
