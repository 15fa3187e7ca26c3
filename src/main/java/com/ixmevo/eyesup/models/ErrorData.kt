package com.ixmevo.eyesup.models

import com.ixmevo.eyesup.models.repository.data.CodeMessage

/** An error the server sent back: its code and message, the same body as CodeMessage. */
typealias ErrorData = CodeMessage
