/*
 * Declares what the post composer screen must offer its presenter. It covers new or edit mode,
 * binding an existing or shared post, and picking photos or videos from gallery or camera. It also
 * covers location and share menus, video compression feedback, tagging and mentions, and finishing
 * with the saved post. Several methods return the screen's state, such as the current post,
 * selected files, emptiness and the public flag, so the screen holds the draft the presenter
 * reads.
 */
package com.ixmevo.eyesup.screens.views;

import com.ixmevo.eyesup.base.BaseActivity;
import com.ixmevo.eyesup.base.BaseView;
import com.ixmevo.eyesup.customviews.dialogs.BottomMenuFragment;
import com.ixmevo.eyesup.models.data.Post;
import com.ixmevo.eyesup.models.data.User;

import java.util.ArrayList;
import java.util.List;

/**
 * Contract for the post composer (PostActivity), driven by PostPresenter; built on BaseView.
 */
public abstract interface UserProfileView extends BaseView  {

    public abstract void initViews();

    /** The toolbar's right button saves an edited post. */
    public abstract void setupDoneMode();

    public abstract void setupEditMode();

    /**
     * Exposes the host activity itself, for calls that need an activity rather than this contract.
     */
    public abstract BaseActivity getBaseActivity();

    public abstract void onNetworkConnected();

    public abstract void onNetworkDisconnected();

    public abstract void showPostUnavailable();

    public abstract void bindPost(Post post);

    public abstract void bindEditPost(Post post);

    public abstract void bindSharedUser(User user);

    public abstract void showUserDetails(User user);

    public abstract void showUserError();

    public abstract void updateSaveButton();

    /**
     * isPostEmpty, getCurrentPost, isPostPublic and getSelectedFiles are the queries that read the
     * draft back from the screen.
     */
    public abstract boolean isPostEmpty();

    public abstract Post getCurrentPost();

    public abstract boolean isPostPublic();

    public abstract List<String> getSelectedFiles();

    public abstract void disableSave();

    public abstract void onPostSaved();

    public abstract void hideMediaOptions();

    public abstract void showMediaOptions();

    public abstract void onAttachmentRemoved();

    public abstract void openGalleryForPhotos();

    public abstract void openGalleryForVideos();

    public abstract void openPhotoCamera();

    public abstract void openVideoCamera();

    public abstract void openCamera();

    public abstract void openAlbum();

    public abstract void showLocationMenu(BottomMenuFragment.SelectionListener listener);

    public abstract void openNearbyPlaces();

    public abstract void clearLocation();

    public abstract void showLocationSnackbar();

    public abstract void showLocationDenied();

    /**
     * lat and lng are boxed Doubles, so a caller can pass null for a location that has no
     * coordinates.
     */
    public abstract void setLocation(String location, Double lat, Double lng);

    public abstract void setVideo(String videoPath, String thumb);

    /**
     * Takes progress as an int; onCompressionFinished, showCompressionError and
     * showCompressionCancelled report the three ways compression ends.
     */
    public abstract void setCompressionProgress(int progress);

    public abstract void showSettingsError(int message);

    public abstract void onCompressionFinished();

    public abstract void showCompressionError();

    public abstract void showCompressionCancelled();

    public abstract void showMaxVideoLimitError();

    public abstract void showShareOptions(BottomMenuFragment.SelectionListener listener);

    /**
     * setSharePublic and setSharePrivate set the two share states, while setShareEnabled turns the
     * control on or off separately.
     */
    public abstract void setSharePublic();

    public abstract void setSharePrivate();

    public abstract void setShareEnabled(boolean enabled);

    /** Returns the saved post's id to the opener, which starts its upload. */
    public abstract void finishWithPost(Post postData);

    public abstract void setTaggedPreview(String preview);

    public abstract void hideCaptionKeyboard();

    public abstract void showErrorRes(int messageRes);

    public abstract void showPublicPostError(String message);

    public abstract void confirmDiscard(boolean isEditPost);

    public abstract void hideAnimation();

    public abstract void showAnimation(int mode);

    public abstract void showVideoLoading();

    public abstract void hideVideoLoading();

    public abstract void showMediaMenu(BottomMenuFragment.ItemClickListener listener, int item);

    /**
     * path is the new image, and oldIndex is the position of the image it replaces.
     */
    public abstract void onImageReplaced(String path, int oldIndex);

    public abstract void onCameraOrAlbumSelected();

    public abstract void onPathSelected(String path);

    public abstract void onImagesSelected(ArrayList<String> imagePaths);

    public abstract void focusCaption();

    /**
     * selectionStart is an int caption position passed along with the tagged users.
     */
    public abstract void setTaggedUsers(ArrayList<User> taggedUsers, int selectionStart);

    /**
     * The contacts come with an errorGettingTaggedUsers flag for the implementer to act on.
     */
    public abstract void showContactPicker(List<User> contacts, boolean errorGettingTaggedUsers);

    public abstract void showCallOngoingError();

    /** A user picked for the caption's mention. */
    public abstract void onMentionSelected(User user, String text);

    /** The name typed in the mention picker replaces the caption's mention token. */
    public abstract void onMentionTyped(String screenName);
}
