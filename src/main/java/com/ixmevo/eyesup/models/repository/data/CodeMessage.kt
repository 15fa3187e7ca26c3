/*
 * Carries an integer code with a message, and both must be supplied.
 */
package com.ixmevo.eyesup.models.repository.data

data class CodeMessage(
		var code: Int,
		var message: String
)
