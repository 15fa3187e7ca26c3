/*
 * Collects signup fields that are all nullable and mutable; strings default to empty and gender to
 * 0.
 */
package com.ixmevo.eyesup.models.repository.request

data class SignupRequest(
    var firstName: String? = "",
    var lastName: String? = "",
    var username: String? = "",
    var password: String? = "",
    var gender: Int? = 0,
    var phone: String? = ""
)
