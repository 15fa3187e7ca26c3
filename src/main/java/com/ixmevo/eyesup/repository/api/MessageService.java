/*
 * Contract for conversation and message operations, each reporting through a callback rather than
 * a return value. A nested helper applies default values: a bitmask marks which arguments to
 * replace before the call is forwarded to the service.
 */
package com.ixmevo.eyesup.repository.api;

import android.content.Context;

import com.ixmevo.eyesup.callbacks.Callbacks.CompletionCallback;
import com.ixmevo.eyesup.callbacks.Callbacks.ListChangeListener;
import com.ixmevo.eyesup.callbacks.Callbacks.ResultCallback;
import com.ixmevo.eyesup.models.data.Conversation;
import com.ixmevo.eyesup.models.data.Message;
import com.ixmevo.eyesup.models.data.User;
import com.ixmevo.eyesup.models.repository.request.ConversationRequest;
import com.ixmevo.eyesup.models.repository.request.MessageRequest;

import java.util.List;

public interface MessageService {

    /**
     * Pages by offset and limit, and startFromObjectId may be null, as the defaults helper below
     * passes.
     */
    void fetchMessages(String conversationId, int offSet, int limit, ListChangeListener<Message> callback, String startFromObjectId);

    void createConversation(Context context, ConversationRequest conversationRequest, ResultCallback<Conversation> callback);

    void sendMessage(Context context, String conversationId, MessageRequest message, ResultCallback<Message> callback);

    void getConversation(String conversationId, ResultCallback<Conversation> callback);

    void editMessage(String messageId, MessageRequest newMessage, ResultCallback<Message> callback);

    /**
     * Takes no callback, so the caller gets no completion or failure signal.
     */
    void resendPendingMessages(Context context, String conversationId);

    void getMessage(String messageId, ResultCallback<Message> callback);

    void takeScreenShot(String conversationId, CompletionCallback callback, String phoneNumber);

    void getConversationUsers(String conversationId, ResultCallback<List<User>> callback);

    // Helpers that apply default values for parameters flagged in the mask.
    public final class MessageServiceDefaults {

        /**
         * Each parameter has its own mask bit: conversationId 1, callback 2, phoneNumber 4. Only
         * bit 4 has a default, and it turns the phone number into "". For example, mask 4 sends
         * "", and mask 0 sends phoneNumber as given.
         */
        public static void takeScreenShot(MessageService messageService, String conversationId, CompletionCallback callback, String phoneNumber, int mask, Object changer) {

            // A non-null final argument is rejected before the service is called.
            if (changer != null)
                throw new UnsupportedOperationException("Super calls with default arguments not supported in this target, function: takeScreenShot");
            messageService.takeScreenShot(conversationId, callback, ((mask & 4) != 0) ? "" : phoneNumber);
        }

        /**
         * Bits run conversationId 1, offSet 2, limit 4, callback 8, startFromObjectId 16. Only bit
         * 16 is acted on, replacing startFromObjectId with null. For example, mask 16 passes null,
         * and mask 20 also passes null because bit 4 is ignored.
         */
        public static void fetchMessages(MessageService messageService, String conversationId, int offSet, int limit, ListChangeListener callback, String startFromObjectId, int mask, Object changer) {

            if (changer != null)
                throw new UnsupportedOperationException("Super calls with default arguments not supported in this target, function: fetchMessages");
            messageService.fetchMessages(conversationId, offSet, limit, callback, ((mask & 16) != 0) ? null : startFromObjectId);
        }

    }
}
