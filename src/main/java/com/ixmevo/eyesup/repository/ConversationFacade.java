/*
 * Passes conversation actions to ServerRepository.INSTANCE and keeps no state. Most methods
 * forward their arguments and callback unchanged; searchConversations fixes one argument and casts
 * its listener. fetchConversations asks the server for one page, while fetchAllConversations goes
 * through fetchConversationsLocal instead.
 */
package com.ixmevo.eyesup.repository;

import com.ixmevo.eyesup.callbacks.Callbacks;
import com.ixmevo.eyesup.callbacks.ServerRepository;
import com.ixmevo.eyesup.models.data.Conversation;

public final class ConversationFacade {
    public final void fetchConversations(int page, int limit, Callbacks.PagedListCallback<Conversation> callback, boolean shared){
        ServerRepository.INSTANCE.fetchConversations(page, limit, callback, shared);
    }

    public final void fetchAllConversations(Callbacks.ListChangeListener<Conversation> callback){
        ServerRepository.INSTANCE.fetchConversationsLocal(callback);
    }

    public final void searchConversations(String mode,
                                          int page,
                                          Callbacks.PagedListChangeListener<Conversation> callback,
                                          Integer type){
        // The third argument is always 3, whatever the caller wants. The paged listener is passed
        // through a raw ListChangeListener cast, so the repository receives it as a plain list
        // listener.
        ServerRepository.INSTANCE.searchConversations(mode,page,3,(Callbacks.ListChangeListener) callback,type);
    }


    public final void leaveConversation(String conversationId, Callbacks.CompletionCallback callback){
        ServerRepository.INSTANCE.deleteConversation(conversationId, callback);
    }

    /**
     * The mode string and muted flag go to setConversationMuted as given. The Boolean result
     * arrives through the callback.
     */
    public final void setConversationMuted(String mode, boolean muted, Callbacks.ResultCallback<Boolean> callback){
        ServerRepository.INSTANCE.setConversationMuted(mode, muted ,callback);
    }

    /**
     * The pin flag is sent through updateConversationPrivacy, and the resulting Conversation comes
     * back through the callback.
     */
    public final void setConversationPinned(String conversationId, boolean b, Callbacks.ResultCallback<Conversation> callback){
        ServerRepository.INSTANCE.updateConversationPrivacy(conversationId, b,callback);
    }
}
