/*
 * Pairs a user id with an accept flag; both are required and non-null.
 */
package com.ixmevo.eyesup.models.repository.request

data class PostFriendRequest(val userId: String, val accept: Boolean)
