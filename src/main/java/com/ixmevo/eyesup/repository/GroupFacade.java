/*
 * Forwards group-chat actions to ServerRepository.INSTANCE without keeping any state, passing each
 * argument and callback as given. Several methods reuse general conversation or user calls rather
 * than group-specific ones. deleteGroup uses deleteConversation and setGroupFlag uses
 * setConversationMuted, the same calls ConversationFacade makes for leaving and muting. fetchGroup
 * uses fetchConversation, as MessageFacade.getConversation does.
 */
package com.ixmevo.eyesup.repository;

import android.content.Context;

import com.ixmevo.eyesup.callbacks.Callbacks;
import com.ixmevo.eyesup.callbacks.ServerRepository;
import com.ixmevo.eyesup.models.data.Conversation;
import com.ixmevo.eyesup.models.data.GroupInvitation;
import com.ixmevo.eyesup.models.data.Message;
import com.ixmevo.eyesup.models.data.User;
import com.ixmevo.eyesup.models.repository.request.ConversationEditRequest;

import java.util.List;

public final class GroupFacade {

    public final void editConversation(Context context, String conversationId, ConversationEditRequest editRequest, Callbacks.ResultCallback<Conversation> callback){
        // The Context is passed through to the repository together with the edit request. The
        // edited Conversation arrives through the callback.
        ServerRepository.INSTANCE.editConversation(context, conversationId, editRequest, callback);
    }

    /**
     * Uses updateFollow (follow or unfollow, as ChatPresenter does); the boolean is forwarded
     * unchanged.
     */
    public final void fetchGroupUser(User user, boolean auth, Callbacks.ResultCallback<User> callback){
        ServerRepository.INSTANCE.updateFollow(user, auth, callback);
    }

    public final void fetchGroupMessages(String conversationId, int page, int type, Callbacks.ListChangeListener<Message> callback){
        // Loads a page of messages with fetchMessagesNext, the same call that MessageFacade's
        // four-argument fetchMessages uses.
        ServerRepository.INSTANCE.fetchMessagesNext(conversationId,page, type,callback);
    }

    public final void deleteGroup(String conversationId, Callbacks.CompletionCallback callback){
        // Goes through deleteConversation, exactly as ConversationFacade.leaveConversation does,
        // so both actions share one server path.
        ServerRepository.INSTANCE.deleteConversation(conversationId, callback);
    }

    public final void fetchGroup(String conversationId, Callbacks.ResultCallback<Conversation> callback){
        ServerRepository.INSTANCE.fetchConversation(conversationId , callback);
    }

    public final void removeGroupMember(String conversationId, String userId, Callbacks.CompletionCallback callback){
        // Both ids go to removeMember unchanged. Only completion or failure is reported.
        ServerRepository.INSTANCE.removeMember(conversationId, userId, callback);
    }

    public final void setGroupFlag(String conversationId, boolean muted, Callbacks.ResultCallback<Boolean> callback){
        // The boolean is sent as the muted state through setConversationMuted. The Boolean result
        // arrives through the callback.
        ServerRepository.INSTANCE.setConversationMuted(conversationId, muted,callback);
    }

    public final void fetchGroupMembers(String conversationId, Callbacks.ResultCallback<List<User>> callback){
        // Same repository call that MessageFacade.getConversationUsers makes.
        ServerRepository.INSTANCE.fetchGroupMembers(conversationId, callback);
    }

    public final void fetchGroupInvitations(String conversationId, Callbacks.ResultCallback<List<GroupInvitation>> callback){
        // Invitations for the conversation id are fetched through fetchInvitations and returned as
        // a list in the callback.
        ServerRepository.INSTANCE.fetchInvitations(conversationId, callback);
    }
}
