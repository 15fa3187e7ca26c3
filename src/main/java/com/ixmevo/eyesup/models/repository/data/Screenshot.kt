/*
 * Links a conversation id and a local id, both required and mutable, as a DataModel.
 */
package com.ixmevo.eyesup.models.repository.data

import com.ixmevo.eyesup.models.DataModel

data class Screenshot(
    var conversationId: String,
    var localId: String,
): DataModel()
