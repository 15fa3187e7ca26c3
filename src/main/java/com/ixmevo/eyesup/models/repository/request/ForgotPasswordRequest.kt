/*
 * Holds phone, code and new password, each nullable and defaulting to empty.
 */
package com.ixmevo.eyesup.models.repository.request

data class ForgotPasswordRequest(
    var phone: String? = "",
    var code: String? = "",
    var newPassword: String? = "")
