/*
 * Carries a user's profile and photo values in one mutable data class.
 */
package com.ixmevo.eyesup.models.repository.request

/**
 * Every property has a default: photo URLs and birthdate start null, the text fields start empty,
 * and type starts at 1.
 */
data class UpdateUser(
    var coverPhotoUrl: String? = null,
    var profilePhotoUrl: String? = null,

    var firstName: String? = "",
    var lastName: String? = "",
    var username: String? = "",
    var email: String? = "",
    var gender: String? = "",
    var country: String? = "",
    var birthdate: Long? = null,

    var type: Int = 1,
    var about: String = "",
    var phone: String = ""
)
