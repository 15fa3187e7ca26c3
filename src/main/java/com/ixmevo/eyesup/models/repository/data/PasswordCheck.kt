/*
 * Wraps one Boolean, isMatch, as the whole result of a check.
 */
package com.ixmevo.eyesup.models.repository.data

data class PasswordCheck(
    val isMatch: Boolean
)
