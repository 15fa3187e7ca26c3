/*
 * Holds one user read from ServerRepository's local store and, on request, asks ServerRepository
 * to block that user. loadUser must run before updateUser, which does nothing while the user
 * LiveData holds no value. The repository's answer comes back through updateCallback, which also
 * broadcasts a changed user over EventBus.
 */
package com.ixmevo.eyesup.viewmodels;

import android.arch.lifecycle.MutableLiveData;
import android.arch.lifecycle.ViewModel;

import com.ixmevo.eyesup.callbacks.Callbacks;
import com.ixmevo.eyesup.callbacks.ServerRepository;
import com.ixmevo.eyesup.livedata.SingleLiveEvent;
import com.ixmevo.eyesup.models.data.User;
import com.ixmevo.eyesup.models.events.FriendUpdateEvent;

import kotlin.jvm.internal.Intrinsics;

import org.greenrobot.eventbus.EventBus;

/**
 * Loads a user from the local copy, sends a block for it and reports the outcome through
 * updateResult.
 */
public final class OtherUserSettingsViewModel extends ViewModel {
    /**
     * Any result, even a null user, counts as success: updateResult becomes true, and only a
     * non-null user is first posted as a FriendUpdateEvent. onError2 reports false instead.
     */
    private final Callbacks.ResultCallback<User> updateCallback = new Callbacks.ResultCallback<User>() {
        @Override
        public void onResult(User user) {
            if (user != null) {
                EventBus.getDefault().post(new FriendUpdateEvent(user));
            }
            OtherUserSettingsViewModel.this.getUpdateResult().setValue(Boolean.valueOf(true));
        }

        @Override
        public void onError2(String message) {
            OtherUserSettingsViewModel.this.getUpdateResult().setValue(Boolean.valueOf(false));
        }
    };
    private SingleLiveEvent<Void> finishEvent = new SingleLiveEvent();
    private MutableLiveData<User> user = new MutableLiveData();
    private SingleLiveEvent<Boolean> updateResult = new SingleLiveEvent();

    public final MutableLiveData<User> getUser() {
        return this.user;
    }

    public final void loadUser(String id) {
        Intrinsics.checkParameterIsNotNull(id, "id");
        this.user.setValue(ServerRepository.INSTANCE.getUserLocal(id));
    }

    public final SingleLiveEvent<Boolean> getUpdateResult() {
        return this.updateResult;
    }

    public final SingleLiveEvent<Void> getFinishEvent() {
        return this.finishEvent;
    }

    public final void updateUser() {
        User user = this.user.getValue();
        if (user != null) {
            // The true argument and this callback go straight to blockUser; the outcome arrives
            // later in updateCallback.
            ServerRepository.INSTANCE.blockUser(user, true, this.updateCallback);
        }
    }
}
