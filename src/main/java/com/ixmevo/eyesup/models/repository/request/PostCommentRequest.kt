/*
 * Like the comment edit payload, plus post and local ids; every field is nullable and none has a
 * default.
 */
package com.ixmevo.eyesup.models.repository.request

data class PostCommentRequest(val postId: String?, val message: String?, val messageClean: String?, val localId: String?
                              , var mentionUserIds : ArrayList<String>?, var hashTags : ArrayList<String>?)
