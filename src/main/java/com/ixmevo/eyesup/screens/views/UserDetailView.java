package com.ixmevo.eyesup.screens.views;

import com.ixmevo.eyesup.models.data.User;

/**
 * Extends UserPickerView, so it also gets the picker methods and DefaultImpls.
 */
public abstract interface UserDetailView extends UserPickerView  {

    public abstract void showUser(User user);

    public abstract void setLabel(String label);

    public abstract void setAvatar(User user);

    public abstract void hideDetails();

    public abstract void setFollowerCount(int count);

    public abstract void showDetails();

    public abstract void clearDetails();

    public abstract void setVerified(boolean isVerified);

    public abstract void setUserInfo(User user);

    public abstract void showFollowers();

    public abstract void showActions();

    public abstract void hideActions();

    /**
     * Overload with a refresh flag; setUserInfo(User) takes no flag.
     */
    public abstract void setUserInfo(User user, boolean refresh);

    public abstract void hideFollowers();

    public abstract void showMore();

    public abstract void hideMore();

    public abstract void removeUser(User user);

    public abstract void setLoading(boolean loading);

    public abstract void setSearchEnabled(boolean enabled);

    public abstract void blockUser(User user);
}
