/*
 * Pairs two required, non-null User values: suggestedUser and suggestedBy.
 */
package com.ixmevo.eyesup.models.repository.data

import com.ixmevo.eyesup.models.data.User

data class SuggestedUser(
        val suggestedUser: User,
        val suggestedBy: User
)
