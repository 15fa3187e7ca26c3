/*
 * Pairs a question id with its answer text, both nullable and defaulting to empty.
 */
package com.ixmevo.eyesup.models.repository.data

data class Answer(
	val questionId: String? = "",
	val answer: String? = ""){
}
