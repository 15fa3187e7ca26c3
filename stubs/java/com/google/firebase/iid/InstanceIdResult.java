// Stand-in for Firebase IID's InstanceIdResult (not served): the id and push token.
package com.google.firebase.iid;

public interface InstanceIdResult {
    String getId();
    String getToken();
}
