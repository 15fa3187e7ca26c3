/*
 * Describes a profile update in which every field is optional and read-only; coverPhoto and
 * profilePhoto carry OkHttp multipart parts instead of plain values.
 */
package com.ixmevo.eyesup.models.repository.request

import okhttp3.MultipartBody

/**
 * Unlike the other fields, birthdate defaults to 0 rather than null, so an instance built with no
 * arguments still has a birthdate value.
 */
data class UpdateProfileRequest(
    val firstName: String? = null,
    val lastName: String? = null,
    val password: String? = null,
    val username: String? = null,
    val email: String? = null,
    val gender: String? = null,
    val coverPhoto: MultipartBody.Part? = null,
    val profilePhoto: MultipartBody.Part? = null,
    val birthdate: Long? = 0,
    val city: String? = null,
    val country: String? = null
)
