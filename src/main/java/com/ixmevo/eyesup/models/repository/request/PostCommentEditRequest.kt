/*
 * Raw and cleaned comment text plus mention and hashtag lists; every field may be null.
 */
package com.ixmevo.eyesup.models.repository.request

data class PostCommentEditRequest(val message: String?, val messageClean: String?,
                                  var mentionUserIds : ArrayList<String>?, var hashTags : ArrayList<String>?)
