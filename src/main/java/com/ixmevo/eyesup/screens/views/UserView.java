package com.ixmevo.eyesup.screens.views;

import com.ixmevo.eyesup.base.BaseView;
import com.ixmevo.eyesup.models.data.User;

import java.util.List;

/**
 * Contract for a paged user list (LikesActivity), built on BaseView.
 */
public abstract interface UserView extends BaseView  {

    public abstract void initViews();

    public abstract void showUsers(List<? extends User> usersList);

    /**
     * The flag tells whether the users are added to the ones shown.
     */
    public abstract void showUsersWithFlag(boolean append, List<? extends User> usersList);

    public abstract void updateUser(User user, boolean isAdd);

    /**
     * Returns how many users the list holds.
     */
    public abstract int getCount();

    public abstract void setLoading(boolean loading);

    public abstract void setRefreshing(boolean enabled);

    public abstract void showProgress();

    public abstract void hideProgress();

    public abstract void showEmpty2();

    public abstract void hideEmpty();
}
