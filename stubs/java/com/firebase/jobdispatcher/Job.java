// Stand-in for Firebase JobDispatcher's Job (not served): service class, extras and tag.
package com.firebase.jobdispatcher;

import android.app.Service;
import android.os.Bundle;

public final class Job {
    private final Class<? extends Service> service; private final Bundle extras; private final String tag;
    private Job(Builder b) { service = b.service; extras = b.extras; tag = b.tag; }
    public Class<? extends Service> getService() { return service; }
    public Bundle getExtras() { return extras; }
    public String getTag() { return tag; }
    public static final class Builder {
        private Class<? extends Service> service; private Bundle extras; private String tag;
        Builder() {}
        public Builder setService(Class<? extends Service> service) { this.service = service; return this; }
        public Builder setExtras(Bundle extras) { this.extras = extras; return this; }
        public Builder setTag(String tag) { this.tag = tag; return this; }
        /**
         * Checks nothing, so a missing service or tag is accepted; the library's builder validates
         * and throws.
         */
        public Job build() { return new Job(this); }
    }
}
