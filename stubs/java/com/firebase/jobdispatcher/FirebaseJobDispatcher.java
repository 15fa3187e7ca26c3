// Stand-in for Firebase JobDispatcher (not served): schedules through its Driver.
package com.firebase.jobdispatcher;

public final class FirebaseJobDispatcher {
    public static final int SCHEDULE_RESULT_SUCCESS = 0;
    public static final int CANCEL_RESULT_SUCCESS = 0;
    private final Driver driver;
    public FirebaseJobDispatcher(Driver driver) { this.driver = driver; }
    public Job.Builder newJobBuilder() { return new Job.Builder(); }
    public int schedule(Job job) { return driver.schedule(job); }
    /**
     * Throws IllegalStateException, where the library throws its ScheduleFailedException.
     */
    public void mustSchedule(Job job) {
        if (schedule(job) != SCHEDULE_RESULT_SUCCESS) throw new IllegalStateException("schedule failed");
    }
    public int cancelAll() { return driver.cancelAll(); }
}
