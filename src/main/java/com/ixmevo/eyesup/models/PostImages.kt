package com.ixmevo.eyesup.models

/**
 * The images of one post and the page the user is on, handed to the media gallery as JSON. An
 * entry with a videoPath plays that video instead.
 */
data class PostImages(var postKey: String = "",
                      var images: ArrayList<String> = ArrayList(),
                      var position: Int = 0,
                      var postId: String? = "",
                      var videoPath: String? = null)
