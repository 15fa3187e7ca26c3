// Stand-in for Firebase Instance ID (not served): a random id and push token, stable for the process.
package com.google.firebase.iid;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import java.util.UUID;

public class FirebaseInstanceId {
    private static FirebaseInstanceId instance;
    /**
     * New random id and token in each process, unlike the real persisted ones, and nothing is
     * registered with Firebase.
     */
    private final String id = UUID.randomUUID().toString().replace("-", "").substring(0, 22);
    private final String token = id + ":standin-" + UUID.randomUUID().toString().replace("-", "");
    private FirebaseInstanceId() {}
    public static synchronized FirebaseInstanceId getInstance() {
        if (instance == null) instance = new FirebaseInstanceId();
        return instance;
    }
    public String getId() { return id; }
    public String getToken() { return token; }
    public Task<InstanceIdResult> getInstanceId() {
        return Tasks.forResult(new InstanceIdResult() {
            public String getId() { return id; }
            public String getToken() { return token; }
        });
    }
}
