/*
 * Turns Post models into server request objects and passes them to the shared ServerRepository,
 * replacing tagged, mentioned and shared users and posts with their IDs. createPost and
 * buildPostRequest build the same PostRequest, while editPost builds a smaller PostEditRequest.
 * Deletion only touches ModelCache. The other methods forward lookups and user search to
 * ServerRepository.
 */
package com.ixmevo.eyesup.repository;

import android.content.Context;

import com.ixmevo.eyesup.cache.ModelCache;
import com.ixmevo.eyesup.callbacks.Callbacks.CompletionCallback;
import com.ixmevo.eyesup.callbacks.Callbacks.ResultCallback;
import com.ixmevo.eyesup.callbacks.ServerRepository;
import com.ixmevo.eyesup.models.data.Post;
import com.ixmevo.eyesup.models.data.User;
import com.ixmevo.eyesup.models.repository.request.PostEditRequest;
import com.ixmevo.eyesup.models.repository.request.PostRequest;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import kotlin.jvm.internal.Intrinsics;

public final class PostRepository {

    /**
     * Pure delegation to ServerRepository.getPostLocal after the null check; nothing else is read
     * here.
     */
    public final Post getPost(String objectId) {
        Intrinsics.checkParameterIsNotNull(objectId, "objectId");
        return ServerRepository.INSTANCE.getPostLocal(objectId);
    }

    /**
     * Context is not null-checked like the other arguments because a null context is handled
     * further down.
     */
    public final void createPost(Context context, Post data, CompletionCallback callback) {
        Intrinsics.checkParameterIsNotNull(data, "data");
        Intrinsics.checkParameterIsNotNull(callback, "callback");
        ArrayList taggedUserIds;
        String sharedUserId;
        String sharedPostId;
        // An empty tag list yields null rather than an empty list, so the request carries null
        // when nobody is tagged.
        ArrayList taggedIds = (ArrayList)null;
        // XOR with true negates isEmpty, so this branch runs only when at least one user is
        // tagged.
        if (data.getTaggedUsers().isEmpty() ^ true) {
            taggedUserIds = new ArrayList();
            Iterator taggedIterator = data.getTaggedUsers().iterator();

            while(taggedIterator.hasNext()) {
                Object element = taggedIterator.next();
                User user = (User)element;
                Collection ids = (Collection)taggedUserIds;
                String userId = user.get_id();
                // A tagged user without an ID throws here, which aborts the whole call before any
                // request is built or sent.
                if (userId == null) {
                    Intrinsics.throwNpe();
                }

                ids.add(userId);
            }
        } else {
            taggedUserIds = taggedIds;
        }

        // Mentions follow the same rule as tags and stay null when the list is empty.
        ArrayList mentionIds = (ArrayList)null;
        if (data.getMentionUsers().isEmpty() ^ true) {
            mentionIds = new ArrayList();
            final Iterator mentionIterator = data.getMentionUsers().iterator();

            while(mentionIterator.hasNext()) {
                Object element = mentionIterator.next();
                User user = (User)element;
                Collection ids = (Collection)mentionIds;
                String userId = user.get_id();
                if (userId == null) {
                    Intrinsics.throwNpe();
                }

                ids.add(userId);
            }
        }

        // A shared user or post is optional, and a missing one leaves its ID null. For example,
        // with no shared post, sharedPostId is null.
        User sharedUser = data.getSharedUser();
        sharedUserId = sharedUser != null ? sharedUser.get_id() : null;
        Post sharedPost = data.getSharedPost();
        if (sharedPost != null) {
            sharedPostId = sharedPost.get_id();
        } else {
            sharedPostId = null;
        }

        // Arguments are positional and must match the PostRequest constructor order. For example,
        // tagged users with IDs "a" and "b" and no mentions give taggedUserIds ["a","b"] and
        // mentionIds null.
        PostRequest request = new PostRequest(data.getType(), data.isPublic(), data.getLocation(), data.getText(), data.getTextClean(), data.getImageUrls(), data.getVideoUrl(), data.getVideoThumbnailUrl(), (List)taggedUserIds, data.getSharedLink(), sharedUserId, sharedPostId, data.get_id(), (List)mentionIds, data.getHashTags(), data.getLat(), data.getLng());
        // With a null context the request is built but never sent, and the callback is never
        // invoked, so a caller waiting on it gets no answer.
        if (context != null ) {
            ServerRepository.INSTANCE.createPost(context,  request, callback);
        }
    }

    /**
     * Removes the post only from ModelCache through its ID, with no server call. A null post
     * throws on get_id.
     */
    public final void deletePost(Post post) {
        ModelCache.INSTANCE.deletePost(post.get_id());
    }
    /**
     * Converts tags and mentions to IDs by the same rules as createPost but sends a
     * PostEditRequest, which has no type, media, shared items or hashtags. The request is
     * addressed by the post's own ID.
     */
    public final void editPost(Post data, CompletionCallback callback) {
        Intrinsics.checkParameterIsNotNull(data, "data");
        Intrinsics.checkParameterIsNotNull(callback, "callback");
        ArrayList taggedUserIds;
        ArrayList taggedIds = (ArrayList)null;
        if (data.getTaggedUsers().isEmpty() ^ true) {
            taggedUserIds = new ArrayList();
            Iterator taggedIterator = data.getTaggedUsers().iterator();

            while(taggedIterator.hasNext()) {
                Object element = taggedIterator.next();
                User user = (User)element;
                Collection ids = (Collection)taggedUserIds;
                String userId = user.get_id();
                if (userId == null) {
                    Intrinsics.throwNpe();
                }

                ids.add(userId);
            }
        } else {
            taggedUserIds = taggedIds;
        }

        ArrayList mentionIds = (ArrayList)null;
        if (data.getMentionUsers().isEmpty() ^ true) {
            mentionIds = new ArrayList();
            final Iterator mentionIterator = data.getMentionUsers().iterator();

            while(mentionIterator.hasNext()) {
                Object element = mentionIterator.next();
                User user = (User)element;
                Collection ids = (Collection)mentionIds;
                String userId = user.get_id();
                if (userId == null) {
                    Intrinsics.throwNpe();
                }

                ids.add(userId);
            }
        }

        // The seventh constructor argument is always passed as null here.
        PostEditRequest request = new PostEditRequest(data.getText(), data.getTextClean(), data.getLocation(), (List)taggedUserIds, data.isPublic(), (List)mentionIds, null, data.getLat(), data.getLng());
        ServerRepository.INSTANCE.editPost(data.get_id(), request, callback);
    }
    /**
     * Forwards straight to fetchUserById, and the result reaches the caller through the given
     * callback.
     */
    public final void fetchUser(String id, ResultCallback<User> callback) {
        Intrinsics.checkParameterIsNotNull(id, "id");
        Intrinsics.checkParameterIsNotNull(callback, "callback");
        ServerRepository.INSTANCE.fetchUserById(id, callback);
    }

    /**
     * Builds the same PostRequest that createPost sends, but returns it instead of sending it, so
     * no context or callback is needed.
     */
    public final PostRequest buildPostRequest(Post data) {
        Intrinsics.checkParameterIsNotNull(data, "data");
        ArrayList taggedUserIds;
        String sharedPostId;
        ArrayList taggedIds = (ArrayList)null;
        if (data.getTaggedUsers().isEmpty() ^ true) {
            taggedUserIds = new ArrayList();
            Iterator taggedIterator = data.getTaggedUsers().iterator();

            while(taggedIterator.hasNext()) {
                Object element = taggedIterator.next();
                User user = (User)element;
                Collection ids = (Collection)taggedUserIds;
                String userId = user.get_id();
                if (userId == null) {
                    Intrinsics.throwNpe();
                }

                ids.add(userId);
            }
        } else {
            taggedUserIds = taggedIds;
        }

        ArrayList mentionIds = (ArrayList)null;
        if (data.getMentionUsers().isEmpty() ^ true) {
            mentionIds = new ArrayList();
            Iterator mentionIterator = data.getMentionUsers().iterator();

            while(mentionIterator.hasNext()) {
                Object element = mentionIterator.next();
                User user = (User)element;
                Collection ids = (Collection)mentionIds;
                String userId = user.get_id();
                if (userId == null) {
                    Intrinsics.throwNpe();
                }

                ids.add(userId);
            }
        }

        String sharedUserId;
        // getSharedUser is read twice, and the throwNpe branch is reached only if the second read
        // returns null after the first did not. getSharedPost below follows the same pattern.
        if (data.getSharedUser() != null) {
            User sharedUser = data.getSharedUser();
            if (sharedUser == null) {
                Intrinsics.throwNpe();
            }

            sharedUserId = sharedUser.get_id();
        } else {
            sharedUserId = null;
        }

        if (data.getSharedPost() != null) {
            Post sharedPost = data.getSharedPost();
            if (sharedPost == null) {
                Intrinsics.throwNpe();
            }

            sharedPostId = sharedPost.get_id();
        } else {
            sharedPostId = null;
        }

        PostRequest request = new PostRequest(data.getType(), data.isPublic(), data.getLocation(), data.getText(), data.getTextClean(), data.getImageUrls(), data.getVideoUrl(), data.getVideoThumbnailUrl(), (List)taggedUserIds, data.getSharedLink(), sharedUserId, sharedPostId, data.get_id(), (List)mentionIds, data.getHashTags(), data.getLat(), data.getLng());
        return request;
    }

    /**
     * A null query becomes an empty string so that the search call always receives text.
     */
    public final void searchUsers(String query, ResultCallback<List<User>> callback) {
        String searchText;
        if (query != null) {
            searchText = query;
        } else {
            searchText = "";
        }

        // Type 2 is the user search, as the other user searches send it.
        ServerRepository.INSTANCE.searchUsers(2, searchText, null, null, 0)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(callback::onResult, error -> callback.onError2(null));
    }
}
