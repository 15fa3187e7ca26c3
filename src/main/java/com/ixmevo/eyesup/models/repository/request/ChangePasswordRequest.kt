/*
 * Holds the current password and a new one, which defaults to an empty string.
 */
package com.ixmevo.eyesup.models.repository.request

data class ChangePasswordRequest(
    var oldPassword: String,
    var newPassword: String? = "")
