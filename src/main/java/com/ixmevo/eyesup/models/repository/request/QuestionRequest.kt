/*
 * Pairs a question with its answer under the given _id; all three are required and read-only.
 */
package com.ixmevo.eyesup.models.repository.request

data class QuestionRequest(
    val _id: String,
    val question: String,
    val answer: String
)
