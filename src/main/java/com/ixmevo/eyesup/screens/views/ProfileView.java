/*
 * Declares what a profile screen must offer. It covers reading and showing the profile user,
 * loading and messages, permission requests, photo picking from camera or gallery, and friend and
 * connection options. It also covers result handling, progress for profile photo, cover photo and
 * update actions, app bar collapse state, and socket connection state. It does not extend
 * BaseView, so its loading and error methods are declared here.
 */
package com.ixmevo.eyesup.screens.views;

import android.os.Bundle;

import com.ixmevo.eyesup.customviews.dialogs.BottomMenuFragment;
import com.ixmevo.eyesup.models.data.User;

/**
 * The profile screen (ContactActivity) as ProfilePresenter drives it and as its hosted
 * ProfileFragment reads it.
 */
public abstract interface ProfileView  {

    /**
     * The contract's only query: other code reads the shown user back through it.
     */
    public abstract User getProfileUser();

    public abstract void showProfile(User user);

    public abstract void showLoading();

    public abstract void hideLoading();

    public abstract void showMessage(String message);

    public abstract void showErrorMessage(int messageRes);

    public abstract void showPermissionDenied(int messageRes);

    /**
     * requestPermission and requestPermissionRationale both take the request code, so the outcome
     * can be matched to the request.
     */
    public abstract void requestPermission(int requestCode);

    public abstract void requestPermissionRationale(int requestCode);

    public abstract void loadPhoto(String path);

    public abstract void pickPhoto(int menuAction);

    public abstract void launchCamera();

    public abstract void launchGallery();

    public abstract void showBottomMenu(BottomMenuFragment.SelectionListener listener, int titleRes, boolean hasPhoto);

    public abstract void showFriendOptions(String userId, String firstName, String fullName);

    public abstract void showConnectionOptions(String firstName);

    public abstract void openMessageScreen();

    public abstract void openEditProfile();

    /**
     * showResult and showSecondaryResult each take a result code and Bundle, letting an
     * implementer handle two streams of results separately.
     */
    public abstract void showResult(int resultCode, Bundle resultData);

    public abstract void showSecondaryResult(int resultCode, Bundle resultData);

    public abstract void onActionSuccess();

    public abstract void onActionFailed();

    public abstract void hideProfilePhotoProgress();

    public abstract void hideCoverPhotoProgress();

    public abstract void hideUpdateProgress();

    public abstract void showCallStatus(boolean show);

    public abstract void onAppBarCollapsed();

    public abstract void onAppBarExpanded();

    public abstract void onSocketConnected();

    public abstract void onSocketDisconnected();

    public abstract void showServersDown();
}
