/*
 * Holds one filter term of key, operator and value; condition defaults to AND and key to an empty
 * string.
 */
package com.ixmevo.eyesup.models.repository.request

data class QueryRequest(
    var key: String? = "",
    var op: Op? = null,
    var value: Any? = null,
    var condition:Condition? = Condition.AND
)
