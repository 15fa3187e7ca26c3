package com.ixmevo.eyesup.models.repository.request

/**
 * A new post as the app uploads it (multipart `POST posts`). The constructor order is the one
 * PostRepository passes; every field has a default, so PostRequest() builds an empty request, as
 * the upload queue and Gson need. images, video and videoThumbnail hold local paths until the
 * upload sends them as files; video is replaced by the compressed file's path.
 */
data class PostRequest(var type: Int? = null,
                       var isPublic: Boolean? = null,
                       var location: String? = null,
                       var text: String? = null,
                       var textClean: String? = null,
                       var images: List<String>? = null,
                       var video: String? = null,
                       var videoThumbnail: String? = null,
                       var taggedUserIds: List<String>? = null,
                       var sharedLink: String? = null,
                       var sharedUserId: String? = null,
                       var sharedPostId: String? = null,
                       var localId: String? = null,
                       var mentionUserIds: List<String>? = null,
                       var hashTags: List<String>? = null,
                       var lat: Double? = null,
                       var lng: Double? = null)
