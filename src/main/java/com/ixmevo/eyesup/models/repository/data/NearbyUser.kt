/*
 * Carries one user's profile fields, an online flag, coordinates and a distance held as a string.
 */
package com.ixmevo.eyesup.models.repository.data

/**
 * Every field has a default, so an instance builds with no arguments; only _id is var and can be
 * reassigned later.
 */
data class NearbyUser(
    var _id: String = "",
    val firstName: String = "",
    val lastName: String = "",
    val username: String = "",
    val email: String = "",
    val gender: String = "",
    val coverPhotoUrl: String = "",
    val profilePhotoUrl:String = "",
    val birthdate: String = "",
    val city: String = "",
    val country: String = "",
    val subscriberCount: Int = 0,
    val friendsCount: Int = 0,
    val verificationCode: Int = 0,
    val emailVerified: Boolean = false,
    val createdAt: String = "",
    val updatedAt: String = "",
    val isOnline: Boolean = false,
    val long: Double = 0.0,
    val lat: Double = 0.0,
    val distance: String = ""
)
