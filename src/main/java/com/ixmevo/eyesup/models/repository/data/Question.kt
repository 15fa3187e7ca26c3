/*
 * Holds nullable id and question text, plus timestamp strings that default to empty.
 */
package com.ixmevo.eyesup.models.repository.data

data class Question(
    val _id: String? = null,
    val question: String? = null,
    val createdAt: String = "",
    val updatedAt: String = ""
)
