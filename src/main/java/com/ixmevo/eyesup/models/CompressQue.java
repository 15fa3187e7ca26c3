/*
 * Pairs a file path and an id with an isPost flag and an optional Message and PostRequest. The
 * last two are nullable and replaceable through setters, while the other three fields are final.
 * The main constructor throws through Intrinsics on a null filePath or id. The masked constructor
 * nulls message for bit 8 and postRequest for bit 16, then delegates to it.
 */
package com.ixmevo.eyesup.models;

import com.ixmevo.eyesup.models.data.Message;
import com.ixmevo.eyesup.models.repository.request.PostRequest;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

/**
 * @property [filePath] String
 * @property [id] String
 * @property [isPost] Boolean
 * @property [message] Message?
 * @property [postRequest] PostRequest?
 */
public final class CompressQue {
    private final String filePath;
    private final String id;
    private final boolean isPost;
    private Message message;
    private PostRequest postRequest;

    public CompressQue(String filePath, String id, boolean isPost, Message message, PostRequest postRequest) {
        Intrinsics.checkParameterIsNotNull(filePath, "filePath");
        Intrinsics.checkParameterIsNotNull(id, "id");
        this.filePath = filePath;
        this.id = id;
        this.isPost = isPost;
        this.message = message;
        this.postRequest = postRequest;
    }

    /**
     * Bits 1, 2 and 4 are never tested, so filePath, id and isPost always come from the caller.
     * For example, mask 24 keeps those three and clears both message and postRequest.
     */
    public CompressQue(String filePath, String id, boolean isPost, Message message, PostRequest postRequest, int mask, DefaultConstructorMarker marker) {
        this(filePath, id, isPost,
                (mask & 8) != 0 ? (Message) null : message,
                (mask & 16) != 0 ? (PostRequest) null : postRequest);
    }

    public final String getFilePath() {
        return this.filePath;
    }

    public final String getId() {
        return this.id;
    }

    public final Message getMessage() {
        return this.message;
    }

    public final PostRequest getPostRequest() {
        return this.postRequest;
    }

    public final boolean isPost() {
        return this.isPost;
    }

    public final void setMessage(Message message) {
        this.message = message;
    }

    public final void setPostRequest(PostRequest postRequest) {
        this.postRequest = postRequest;
    }
}
