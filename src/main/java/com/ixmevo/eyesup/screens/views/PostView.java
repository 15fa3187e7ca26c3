package com.ixmevo.eyesup.screens.views;

import com.ixmevo.eyesup.base.BaseView;
import com.ixmevo.eyesup.models.PostImages;
import com.ixmevo.eyesup.models.data.Message;

import java.util.ArrayList;

/**
 * Contract for the photo viewer of a post or a conversation's photos, driven by PostPresenter2;
 * built on BaseView.
 */
public abstract interface PostView extends BaseView  {

    /**
     * How many pages were loaded; the presenter resets it to -1 on a new load.
     */
    public abstract int getLoadedCount();

    public abstract void setLoadedCount(int loadedCount);

    /**
     * The pending request code; the presenter sets it before asking for storage access.
     */
    public abstract int getLimit();

    public abstract void setLimit(int limit);

    public abstract void setLoading();

    public abstract void setLoading(boolean available);

    public abstract void hideLoading();

    public abstract void showContent();

    public abstract void showPostImages(PostImages images);

    public abstract void showPostUnavailable(boolean unavailable);

    public abstract void showTitle(String photoUrl);

    public abstract void addMessagePhotos(ArrayList<Message> messages);

    public abstract void addMessagePhotosWithFlag(ArrayList<Message> messages);

    public abstract void showMessage(Message message);

    public abstract void showMessageWithFlag(Message message, boolean flag);

    public abstract void updateMessage(Message message);

    public abstract void removeMessage(Message message);

    public abstract void hideMessage(Message message);

    public abstract void showError2(String message);

    public abstract void showErrorRes(int messageRes);

    public abstract void showPermissionRationale(int messageRes);

    public abstract void showPermissionSettings(int messageRes);
}
