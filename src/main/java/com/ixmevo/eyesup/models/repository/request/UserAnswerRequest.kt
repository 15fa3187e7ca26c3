/*
 * Wraps a list of Answer values in one immutable request object.
 */
package com.ixmevo.eyesup.models.repository.request

import com.ixmevo.eyesup.models.repository.data.Answer

data class UserAnswerRequest(
    val answers: List<Answer>
)
