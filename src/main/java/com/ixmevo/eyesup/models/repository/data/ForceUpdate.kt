/*
 * Pairs an integer code with a Client value, and both must be supplied.
 */
package com.ixmevo.eyesup.models.repository.data

data class ForceUpdate(
		var code: Int,
		var client: Client
)
