/*
 * Pairs a required userId with a required Boolean subscription flag.
 */
package com.ixmevo.eyesup.models.repository.request

data class SubscriptionRequest(
    val userId: String,
    val subscription: Boolean
)
