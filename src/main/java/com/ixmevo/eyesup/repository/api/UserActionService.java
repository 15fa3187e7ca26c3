/*
 * Declares follow and unfollow operations keyed by phone number, each reporting through a
 * CompletionCallback.
 */
package com.ixmevo.eyesup.repository.api;

import com.ixmevo.eyesup.callbacks.Callbacks.CompletionCallback;

public interface UserActionService {

    void followUser(String phoneNumber, CompletionCallback callback);

    void unfollowUser(String phoneNumber, CompletionCallback callback);

}
