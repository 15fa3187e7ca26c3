/*
 * Groups user-search, sharer, nearby and relationship calls, handing each to
 * ServerRepository.INSTANCE with its arguments unchanged and without null checks. The only state
 * is a User stored by assignUser and read back by getUser. None of the forwarding methods read
 * that field, so it just holds a user between the code that sets it and the code that reads it.
 * fetchUsersWithFlag$default fills in the last argument when a caller leaves it out and then calls
 * fetchUsersWithFlag.
 */
package com.ixmevo.eyesup.repository;

import android.content.Context;

import com.ixmevo.eyesup.callbacks.Callbacks;
import com.ixmevo.eyesup.callbacks.ServerRepository;
import com.ixmevo.eyesup.models.data.Conversation;
import com.ixmevo.eyesup.models.data.User;
import com.ixmevo.eyesup.models.repository.data.Sharer;
import com.ixmevo.eyesup.models.repository.data.SuggestedUser;
import com.ixmevo.eyesup.models.repository.request.ConversationAddRequest;
import com.ixmevo.eyesup.models.repository.request.NearbyRequest;

import java.util.List;

/**
 * Thin delegate to ServerRepository. The list queries return a io.reactivex.Observable handle to the caller; the
 * other methods deliver results through the supplied callback or listener.
 */
public class SocialFacade {
    /**
     * Null until assignUser is first called; nothing in this class clears it.
     */
    private User user;

    public User getUser() {
        return user;
    }

    public final io.reactivex.Observable<List<User>> fetchUsersByText(int page, String text, String mode, String user, int limit){
        // The String parameter named user is separate from the user field and goes to searchUsers
        // as given.
        return ServerRepository.INSTANCE.searchUsers(page, text, mode, user, limit);
    }

    public final io.reactivex.Observable<List<Sharer>> fetchSharers(String postObjectId, int level){
        // The Observable is returned without being subscribed here, so nothing is fetched until
        // the caller subscribes.
        return ServerRepository.INSTANCE.fetchSharers(postObjectId, level);
    }

    public final io.reactivex.Observable<List<Sharer>> fetchSharersByText(String text, String postObjectId, int level){
        return ServerRepository.INSTANCE.searchSharers(text, postObjectId, level);
    }

    public final io.reactivex.Observable<List<User>> fetchUsers(String userId, boolean all, int page){
        return ServerRepository.INSTANCE.fetchUsers(userId, all, page);
    }

    public final void fetchNearbyUsers(int page, int radius, NearbyRequest nearbyRequest, Callbacks.PageRangeCallback<User> callback){
        // Same fetchNearbyUsers call that NearbyGenderFacade makes after saving settings. Here the
        // caller chooses page, radius and request and receives the raw range callback.
        ServerRepository.INSTANCE.fetchNearbyUsers(page, radius, nearbyRequest, callback);
    }

    public final void fetchUsersPage(int page, String text, String mode, int limit, Callbacks.ListChangeListener<User> listener, Integer type){
        // The Integer type may be null and is forwarded as given to findUsers.
        ServerRepository.INSTANCE.findUsers(page, text, mode, limit, listener, type);
    }

    public final void addConversation(Context context, ConversationAddRequest conversationAddRequest, Callbacks.ResultCallback<Conversation> callback){
        ServerRepository.INSTANCE.addConversation(context, conversationAddRequest,callback);
    }

    public void assignUser(User user){
        // Replaces any earlier value; passing null clears it.
        this.user = user;
    }

    public final void fetchMutualUsers(User user, User live, boolean isPrivate, Callbacks.ResultCallback<User> callback){
        // Both User arguments and the isPrivate flag go to updateFriendship. A single User result
        // comes back through the callback.
        ServerRepository.INSTANCE.updateFriendship(user, live, isPrivate,callback);
    }

    public final void fetchUserWithFlag(User user, boolean shared, Callbacks.ResultCallback<User> callback){
        // The boolean is forwarded unchanged to blockUser.
        ServerRepository.INSTANCE.blockUser(user, shared ,callback);
    }

    public final void fetchSuggestedUsers(String filter, int type, int page, Callbacks.PagedListCallback<SuggestedUser> callback){
        ServerRepository.INSTANCE.fetchSuggestedUsers(filter, type, page,callback);
    }

    public final void fetchConversationUsers(String id, int page, int type, Callbacks.ListChangeListener<User> listener){
        // Fills the listener from fetchInvitableMembers for the given conversation id.
        ServerRepository.INSTANCE.fetchInvitableMembers(id, page, type,listener);
    }

    // Default-argument bridge: bit 16 of the mask defaults the last flag to false
    public static void fetchUsersWithFlag$default(SocialFacade socialFacade, String userId, int page, int type, Callbacks.ListChangeListener listener, Boolean flag, int mask, Object marker) {
        // Any non-null marker throws before the mask is read, so only the plain default call path
        // gets through.
        if (marker != null) {
            throw new UnsupportedOperationException("Super calls with default arguments not supported in this target, function: fetchFriends");
        }
        // Example: with mask 16 and flag true, false is passed on; with mask 0 and flag true, true
        // is kept.
        if ((mask & 16) != 0) {
            flag = false;
        }
        socialFacade.fetchUsersWithFlag(userId, page, type, listener, flag);
    }

    public final void fetchUsersWithFlag(String userId, int page, int type, Callbacks.ListChangeListener<User> callback, Boolean isPrivate){
        // isPrivate may be null when this is called directly. The $default bridge replaces it with
        // false only when bit 16 of the mask is set.
        ServerRepository.INSTANCE.loadUserFriends(userId, page, type, callback, isPrivate);
    }

    public final void fetchPostUsers(String postObjectId,Callbacks.ResultCallback<List<User>> callback, String mode){
        // mode is forwarded to fetchPostLikers after the callback, matching that call's argument
        // order.
        ServerRepository.INSTANCE.fetchPostLikers(postObjectId,callback, mode);
    }

    public final void fetchUserByFlag(String userId, boolean block, Callbacks.ResultCallback<User> callback){
        // The boolean is forwarded unchanged to setFollowing. The updated User arrives through the
        // callback.
        ServerRepository.INSTANCE.setFollowing(userId, block, callback);
    }

    public final void fetchUserPage(String userId, int page, int type, Callbacks.ListChangeListener<User> listener){
        // Goes to fetchFollowers, while fetchUserRelations below goes to fetchFollowing with the
        // same argument shape.
        ServerRepository.INSTANCE.fetchFollowers(userId, page, type,listener);
    }

    public final void fetchUserRelations(String userId, int page, int type, Callbacks.ListChangeListener<User> callback){
        ServerRepository.INSTANCE.fetchFollowing(userId, page, type,callback);
    }

    public final void fetchUserBlocks(String userId, int type, int page, Callbacks.ListChangeListener<User> callback){
        // Type comes before page here, unlike the neighbouring list calls, matching the argument
        // order of fetchBlockedUsers.
        ServerRepository.INSTANCE.fetchBlockedUsers(userId, type, page,callback);
    }

    public final io.reactivex.Observable<List<User>> fetchLikers(String itemId, boolean isComment, int page){
        // itemId and isComment pass straight to fetchLikers, and its Observable is returned
        // unsubscribed.
        return ServerRepository.INSTANCE.fetchLikers(itemId, isComment, page);
    }
}
