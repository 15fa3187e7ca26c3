/*
 * Maps UserActionService's followUser and unfollowUser onto post reactions. Each method builds a
 * PostReactionRequest from the given id and a boolean, true for followUser and false for
 * unfollowUser, and sends it through reactToPost. Both methods check their arguments for null
 * first and report the outcome only through the CompletionCallback.
 */
package com.ixmevo.eyesup.repository;

import com.ixmevo.eyesup.callbacks.Callbacks;
import com.ixmevo.eyesup.callbacks.ServerRepository;
import com.ixmevo.eyesup.models.repository.request.PostReactionRequest;
import com.ixmevo.eyesup.repository.api.UserActionService;

import kotlin.jvm.internal.Intrinsics;

public class PostReactionFacade implements UserActionService {
    @Override
    public void followUser(String postObjectId, Callbacks.CompletionCallback callback) {
        Intrinsics.checkParameterIsNotNull(postObjectId, "postObjectId");
        Intrinsics.checkParameterIsNotNull(callback, "callback");
        // The boolean is true here, which is the only difference from unfollowUser.
        PostReactionRequest postReactionRequest = new PostReactionRequest(postObjectId, true);
        ServerRepository.INSTANCE.reactToPost(postReactionRequest, callback);
    }

    @Override
    public void unfollowUser(String postObjectId, Callbacks.CompletionCallback callback) {
        Intrinsics.checkParameterIsNotNull(postObjectId, "postObjectId");
        Intrinsics.checkParameterIsNotNull(callback, "callback");
        // Same request shape as followUser, with the boolean set to false.
        PostReactionRequest postReactionRequest = new PostReactionRequest(postObjectId, false);
        ServerRepository.INSTANCE.reactToPost(postReactionRequest, callback);
    }
}
