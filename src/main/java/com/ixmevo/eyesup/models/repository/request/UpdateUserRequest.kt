/*
 * Carries profile, counter and verification fields in one mutable data class.
 */
package com.ixmevo.eyesup.models.repository.request

/**
 * Every property has a default: isOnline starts null, the counts and verificationCode start at
 * zero, emailVerified starts false, and birthdate is text here.
 */
data class UpdateUserRequest(
    var firstName: String? = "",
    var lastName: String? = "",
    var username: String? = "",
    var email: String? = "",
    var profilePhotoUrl: String? = "",
    var coverPhotoUrl: String? = "",
    var isOnline: Boolean? = null,
    var friendsCount: Int? = 0,
    var subscriberCount: Int? = 0,
    var gender: String? = "",
    var birthdate: String? = "",
    var city: String? = "",
    var country: String? = "",
    var verificationCode: Int? = 0,
    var emailVerified: Boolean? = false
)
