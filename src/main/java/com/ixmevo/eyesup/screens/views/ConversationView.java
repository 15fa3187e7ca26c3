/*
 * Declares what a one-to-one chat settings screen must offer its presenter. It covers the other
 * member's details, follow and block states, and a paged shared-photos section. It also covers
 * notification switch states, call buttons with a permission step for each call type, and
 * connection display. Most members come in pairs such as show and hide or connected and
 * disconnected, so an implementer must keep both sides of each pair consistent.
 */
package com.ixmevo.eyesup.screens.views;

import com.ixmevo.eyesup.base.BaseView;
import com.ixmevo.eyesup.models.data.Message;
import com.ixmevo.eyesup.models.data.User;

import java.util.List;

/**
 * Contract for the one-to-one chat settings screen (ChatSettingActivity), built on BaseView.
 */
public abstract interface ConversationView extends BaseView  {

    public abstract void bindClickListeners();

    /**
     * Takes the member's display data as separate values rather than a User; isOnline and verified
     * are flags for the implementer to render.
     */
    public abstract void showMemberInfo(String name, String imageUrl, boolean isOnline, String displayUserName, boolean verified);

    public abstract void showFollowState();

    public abstract void showUnfollowState();

    public abstract void showCallButtons();

    public abstract void hideCallButtons();

    public abstract void openProfile(String id);

    public abstract void showUnfollowConfirmation(String name);

    public abstract void showBlockConfirmation(User user);

    public abstract void onBlockSuccess(User response);

    public abstract void showBlockError(String message);

    /**
     * Replaces the shared photos; appendPhotos adds a page, addPhoto and addPhotoAndScroll one photo.
     */
    public abstract void setPhotos(List<Message> messages);

    public abstract void appendPhotos(List<Message> messages);

    public abstract void addPhoto(Message message);

    public abstract void addPhotoAndScroll(Message message);

    public abstract void hidePhotosSection();

    public abstract void setPhotosLoadingEnabled(boolean enabled);

    public abstract void onPhotosLoadEnded();

    public abstract void showPhotoGallery(String conversationId, String userPhotoUrl, int photoCount);

    /**
     * Notification on, checked, switch enabled and container hidden are four separate setters,
     * each set independently of the others.
     */
    public abstract void setNotificationsOn(boolean on);

    public abstract void setNotificationsChecked(boolean checked);

    public abstract void setNotificationSwitchEnabled(boolean enabled);

    public abstract void setNotificationContainerHidden(boolean hidden);

    /**
     * Each call type has an ensure method and a start method that take the same User, so the
     * permission can be checked before the call starts.
     */
    public abstract void ensureVideoCallPermission(User user);

    public abstract void ensureVoiceCallPermission(User user);

    public abstract void startVideoCall(User user);

    public abstract void startVoiceCall(User user);

    public abstract void showErrorDialog(String message);

    public abstract void displayConnected();

    public abstract void displayDisconnected();

    public abstract void onBackPressed();
}
