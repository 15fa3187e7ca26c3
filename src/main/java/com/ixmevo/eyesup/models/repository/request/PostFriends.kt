/*
 * Wraps one required, non-null user id.
 */
package com.ixmevo.eyesup.models.repository.request

data class PostFriends(val userId: String)
