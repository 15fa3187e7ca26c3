/*
 * Holds every field of one message request as a mutable, nullable property with a default, so an
 * instance can be created empty and filled in step by step. Because it is Serializable, Java
 * serialization also writes any contact, post and mention users it holds, so those objects must be
 * serializable too.
 */
package com.ixmevo.eyesup.models.repository.request

import com.ixmevo.eyesup.models.data.Post
import com.ixmevo.eyesup.models.data.User
import java.io.Serializable

/**
 * String fields other than the rich-link ones default to an empty string, while the contact, post,
 * mention lists, width, height and rich-link fields default to null, so an unset value may be
 * either.
 */
data class MessageRequest(
    var isSecret: Boolean? = false,
    var type: Int? = 0,
    var text: String? = "",
    var textClean: String? = "",
    var attachment: String? = "",
    var contactId: String? = "",
    var thumbnail: String? = "",
    var audioDuration: Int? = 0,
    var attachmentUrl: String? = "",
    var thumbnailUrl: String? = "",
    var contact: User? = null,
    var senderId: String? = "",
    var postId: String? = "",
    var post: Post? = null,
    var mentionUserIds: List<String>? = null,
    var mentionUsers: List<User>? = null,
    var width: Int? = null,
    var height: Int? = null,
    var videoDuration: Int? = 0,
    var richLinkTitle: String? = null,
    var richLinkImageUrl: String? = null,
    var richLinkFinalUrl: String? = null,
    var richLinkDescription: String? = null

) : Serializable
