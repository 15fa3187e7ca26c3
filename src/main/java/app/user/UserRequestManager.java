/*
 * Forwards user-related requests to the ServerRepository singleton. getCurrentUser and getUserById
 * share one pendingCall slot guarded by lock. Each of them cancels whatever call is stored there
 * before storing its own, so only the latest of those requests stays tracked, and cancel() cancels
 * and clears that slot. The other methods forward directly and keep no call, so cancel() cannot
 * stop them. A null callback passed to any of them fails with a NullPointerException before a
 * request is made.
 */
package app.user;

import android.content.Context;

import com.ixmevo.eyesup.callbacks.Callbacks;
import com.ixmevo.eyesup.callbacks.ServerRepository;
import com.ixmevo.eyesup.models.data.User;
import com.ixmevo.eyesup.models.repository.request.UpdateUser;
import com.ixmevo.eyesup.models.repository.response.SingleResponse;

import kotlin.Unit;
import kotlin.jvm.internal.Intrinsics;

import retrofit2.Call;

public final class UserRequestManager {
    /**
     * Holds the call from the latest getCurrentUser or getUserById, or null before either runs and
     * after cancel().
     */
    private Call<SingleResponse<User>> pendingCall;
    /**
     * Every read and write of pendingCall happens inside synchronized blocks on this object, so a
     * cancel and a new request cannot interleave.
     */
    private final Object lock = new Object();

    /**
     * Reads and clears pendingCall under lock.
     */
    public final void cancel() {
        synchronized (this.lock) {
            Call<SingleResponse<User>> call = this.pendingCall;
            if (call != null) {
                call.cancel();
            }
            this.pendingCall = null;
        }
    }

    public final void updateUser(Context context, UpdateUser updateUser, Callbacks.ResultCallback<User> resultCallback) {
        Intrinsics.checkParameterIsNotNull(updateUser, "request");
        Intrinsics.checkParameterIsNotNull(resultCallback, "callback");
        // With a null context nothing is sent and the callback is never invoked.
        if (context != null) {
            ServerRepository.INSTANCE.updateUser(context, updateUser, resultCallback);
        }
    }

    public final void fetchUserData(Callbacks.CompletionCallback completionCallback) {
        ServerRepository serverRepository = ServerRepository.INSTANCE;
        if (completionCallback == null) {
            Intrinsics.throwNpe();
        }
        // Same repository call as fetchUserStatus, differing only in the 0 passed here versus 1
        // there.
        serverRepository.fetchById(0, completionCallback);
    }

    public final void getCurrentUser(Callbacks.ResultCallback<User> resultCallback) {
        Intrinsics.checkParameterIsNotNull(resultCallback, "callback");
        synchronized (this.lock) {
            // Only one user request is kept in flight at a time
            Call<SingleResponse<User>> call = this.pendingCall;
            if (call != null) {
                call.cancel();
            }
            // A call cancelled just above is no longer tracked, so a later cancel() affects only
            // this new one.
            this.pendingCall = ServerRepository.INSTANCE.fetchCurrentUser(resultCallback);
            Unit unit = Unit.INSTANCE;
        }
    }

    public final void getUserById(String objectId, Callbacks.ResultCallback<User> resultCallback) {
        Intrinsics.checkParameterIsNotNull(objectId, "objectId");
        Intrinsics.checkParameterIsNotNull(resultCallback, "callback");
        synchronized (this.lock) {
            Call<SingleResponse<User>> call = this.pendingCall;
            if (call != null) {
                call.cancel();
            }
            // Same replace-and-track step as getCurrentUser, so calling one of them cancels a call
            // made by the other.
            this.pendingCall = ServerRepository.INSTANCE.fetchUserById(objectId, resultCallback);
            Unit unit = Unit.INSTANCE;
        }
    }

    public final void fetchUserStatus(Callbacks.CompletionCallback completionCallback) {
        ServerRepository serverRepository = ServerRepository.INSTANCE;
        if (completionCallback == null) {
            Intrinsics.throwNpe();
        }
        // Passes 1 where fetchUserData passes 0.
        serverRepository.fetchById(1, completionCallback);
    }

    public final void requestVerifyCode(String value, Callbacks.ResultCallback<String> resultCallback) {
        ServerRepository serverRepository = ServerRepository.INSTANCE;
        if (value == null) {
            Intrinsics.throwNpe();
        }
        if (resultCallback == null) {
            Intrinsics.throwNpe();
        }
        // Sends the value with the flag false; requestVerifyCodeForced is identical except it
        // passes true.
        serverRepository.postFriendRequest(value, false, resultCallback);
    }

    public final void requestVerifyCodeForced(String value, Callbacks.ResultCallback<String> resultCallback) {
        ServerRepository serverRepository = ServerRepository.INSTANCE;
        if (value == null) {
            Intrinsics.throwNpe();
        }
        if (resultCallback == null) {
            Intrinsics.throwNpe();
        }
        serverRepository.postFriendRequest(value, true, resultCallback);
    }
}
