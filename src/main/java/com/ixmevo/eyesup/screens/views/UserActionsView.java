package com.ixmevo.eyesup.screens.views;

import com.ixmevo.eyesup.base.BaseView;
import com.ixmevo.eyesup.models.data.User;

/**
 * Contract for the actions shown for one user, built on BaseView.
 */
public abstract interface UserActionsView extends BaseView  {

    public abstract void setVisible(boolean visible);

    /**
     * The target user for the follow, block and mute actions declared below.
     */
    public abstract void setUser(User user);

    public abstract void setFollowing(boolean following);

    /**
     * The int position is set separately from the user.
     */
    public abstract void setPosition(int position);

    public abstract void showFollow();

    public abstract void showUnfollow();

    public abstract void hideFollow();

    public abstract void hideUnfollow();

    public abstract void showSheet();

    public abstract void hideSheet();

    public abstract void showMenu();

    public abstract void hideMenu();

    /**
     * The only query method here; the others only push state into the view.
     */
    public abstract boolean isBlocked();

    public abstract void setLevel(int level);

    public abstract void showDialog();

    public abstract void hideDialog();

    /**
     * Each action can be enabled or disabled on its own.
     */
    public abstract void setMessageEnabled(boolean enabled);

    public abstract void setShareEnabled(boolean enabled);

    public abstract void setReportEnabled(boolean enabled);

    public abstract void setBlockEnabled(boolean enabled);

    public abstract void setBlocked(boolean blocked);

    public abstract void setMuteEnabled(boolean enabled);

    public abstract void setMuted(boolean muted);

    public abstract void setLoading(boolean loading);

    public abstract void setActionCount(int count);

    public abstract void setBadge(int count);

    public abstract void setSubtitle(String subtitle);

    public abstract void setTitle(String title);

    public abstract void setLabel(String label);

    /**
     * Applies to the whole view, not to a single action.
     */
    public abstract void setEnabled(boolean enabled);
}
