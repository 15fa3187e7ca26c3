/*
 * Implements MessageService by checking reference arguments with Kotlin's Intrinsics and then
 * forwarding to ServerRepository.INSTANCE. A null in any checked parameter throws before the
 * repository is reached, and the exception names the parameter given to the check. takeScreenShot
 * is the one method that replaces an argument: an empty localId becomes a fresh random UUID. Of
 * the two fetchMessages overloads, the five-argument one calls fetchMessages with a filter and the
 * four-argument one calls fetchMessagesNext.
 */
package com.ixmevo.eyesup.repository;

import android.content.Context;

import com.ixmevo.eyesup.callbacks.Callbacks;
import com.ixmevo.eyesup.callbacks.ServerRepository;
import com.ixmevo.eyesup.models.data.Conversation;
import com.ixmevo.eyesup.models.data.Message;
import com.ixmevo.eyesup.models.data.User;
import com.ixmevo.eyesup.models.repository.request.ConversationRequest;
import com.ixmevo.eyesup.models.repository.request.MessageRequest;
import com.ixmevo.eyesup.repository.api.MessageService;

import java.util.List;

import kotlin.jvm.internal.Intrinsics;

public final class MessageFacade implements MessageService {
   @Override
   public void createConversation(Context context, ConversationRequest conversationRequest, Callbacks.ResultCallback<Conversation> callback) {
      Intrinsics.checkParameterIsNotNull(context, "context");
      Intrinsics.checkParameterIsNotNull(conversationRequest, "request");
      Intrinsics.checkParameterIsNotNull(callback, "callback");
      // The Context, request and callback pass through unchanged once all three are known to be
      // non-null.
      ServerRepository.INSTANCE.createConversation(context, conversationRequest, callback);
   }

   @Override
   public void resendPendingMessages(Context context, String conversationId) {
      Intrinsics.checkParameterIsNotNull(context, "context");
      Intrinsics.checkParameterIsNotNull(conversationId, "conversationId");
      // There is no callback here; the resend is started and its outcome is not reported back to
      // the caller.
      ServerRepository.INSTANCE.resendPendingMessages(context, conversationId);
   }

   @Override
   public void sendMessage(Context context, String mode, MessageRequest messageRequest, Callbacks.ResultCallback<Message> callback) {
      Intrinsics.checkParameterIsNotNull(context, "context");
      // The mode value is checked under the name "conversationId", so that name appears in the
      // exception if it is null.
      Intrinsics.checkParameterIsNotNull(mode, "conversationId");
      Intrinsics.checkParameterIsNotNull(messageRequest, "messageRequest");
      Intrinsics.checkParameterIsNotNull(callback, "callback");
      ServerRepository.INSTANCE.postMessage(context, mode, messageRequest, callback);
   }

   @Override
   public void fetchMessages(String id, int page, int type, Callbacks.ListChangeListener<Message> callback, String filter) {
      Intrinsics.checkParameterIsNotNull(id, "id");
      Intrinsics.checkParameterIsNotNull(callback, "callback");
      // filter is not checked, so it may be null and goes to the repository as given.
      ServerRepository.INSTANCE.fetchMessages(id, page, type, callback, filter);
   }

   @Override
   public void takeScreenShot(String conversationId,
                              Callbacks.CompletionCallback callback,
                              String localId) {
      Intrinsics.checkParameterIsNotNull(conversationId, "conversationId");
      Intrinsics.checkParameterIsNotNull(callback, "callback");
      Intrinsics.checkParameterIsNotNull(localId, "localId");
      // Without a local id the default argument is used instead
      if (localId.length() == 0) {
         // Every call with an empty localId gets its own random UUID, so such screenshots do not
         // reuse one another's id.
         ServerRepository.INSTANCE.notifyScreenshot(conversationId, callback, java.util.UUID.randomUUID().toString());
      } else {
         // A non-empty localId is sent exactly as the caller supplied it.
         ServerRepository.INSTANCE.notifyScreenshot(conversationId, callback, localId);
      }

   }

   @Override
   public void getMessage(String id, Callbacks.ResultCallback<Message> callback) {
      Intrinsics.checkParameterIsNotNull(callback, "callback");
      // Only the callback is checked, so id may be null here. The last two repository arguments
      // are always null.
      ServerRepository.INSTANCE.fetchMessage(id, callback, null, null);
   }

   @Override
   public void editMessage(String conversationId, MessageRequest messageRequest, Callbacks.ResultCallback<Message> callback) {
      Intrinsics.checkParameterIsNotNull(conversationId, "conversationId");
      Intrinsics.checkParameterIsNotNull(messageRequest, "messageRequest");
      Intrinsics.checkParameterIsNotNull(callback, "callback");
      // The edit goes through saveLocalMessage with the conversation id and request unchanged. The
      // resulting Message arrives through the callback.
      ServerRepository.INSTANCE.saveLocalMessage(conversationId, messageRequest, callback);
   }

   /**
    * Four-argument overload without a filter. It reaches fetchMessagesNext, the same call
    * GroupFacade.fetchGroupMessages makes.
    */
   public void fetchMessages(String id, int page, int type, Callbacks.ListChangeListener<Message> callback) {
      Intrinsics.checkParameterIsNotNull(id, "id");
      Intrinsics.checkParameterIsNotNull(callback, "callback");
      ServerRepository.INSTANCE.fetchMessagesNext(id, page, type,callback);
   }

   @Override
   public void getConversation(String id, Callbacks.ResultCallback<Conversation> callback) {
      Intrinsics.checkParameterIsNotNull(id, "id");
      Intrinsics.checkParameterIsNotNull(callback, "callback");
      // Same fetchConversation call that GroupFacade.fetchGroup makes.
      ServerRepository.INSTANCE.fetchConversation(id, callback);
   }

   public void deleteMessage(String id, Callbacks.ResultCallback<Message> callback) {
      Intrinsics.checkParameterIsNotNull(id, "id");
      Intrinsics.checkParameterIsNotNull(callback, "callback");
      // Only the id is sent. A Message result is delivered through the callback.
      ServerRepository.INSTANCE.deleteMessage(id, callback);
   }

   @Override
   public void getConversationUsers(String id, Callbacks.ResultCallback<List<User>> callback) {
      Intrinsics.checkParameterIsNotNull(id, "id");
      Intrinsics.checkParameterIsNotNull(callback, "callback");
      // Shares fetchGroupMembers with GroupFacade, so conversation users and group members come
      // from one repository call.
      ServerRepository.INSTANCE.fetchGroupMembers(id, callback);
   }
}
