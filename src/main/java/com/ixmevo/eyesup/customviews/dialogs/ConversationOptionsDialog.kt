package com.ixmevo.eyesup.customviews.dialogs

/**
 * Options for an open conversation. The chat screen listens through [Listener] for the user leaving
 * the conversation or closing the options.
 */
class ConversationOptionsDialog {

    interface Listener {

        fun onConversationLeft(conversationId: String?)

        fun onDismissed(conversationId: String?)
    }
}
