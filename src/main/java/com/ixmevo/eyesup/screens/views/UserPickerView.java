package com.ixmevo.eyesup.screens.views;

import com.ixmevo.eyesup.base.BaseView;
import com.ixmevo.eyesup.models.data.User;

import java.util.List;

/**
 * Contract for a user picker, built on BaseView. DefaultImpls below covers calls that omit
 * trailing arguments.
 */
public abstract interface UserPickerView extends BaseView  {

    public abstract void showUsers(List<? extends User> users, boolean append, int position);

    /**
     * Appends a further page of users to what is shown.
     */
    public abstract void onUsersLoaded(List<? extends User> users);

    public abstract void onUserAdded(User user);

    /**
     * Called for a user whose state changed, including one who must leave the list.
     */
    public abstract void onUserUpdated(User user);

    public abstract void onLoadError(boolean append, String message);

    public abstract void showEmptyState(int stateType, boolean isOnline);

    public abstract void showEmptyMessage(int countOnline);

    public abstract void startLoading();

    public abstract void stopLoading();

    public abstract void setLoadingMoreEnabled(boolean enabled);

    public abstract void setRefreshEnabled(boolean enabled);

    /**
     * Sets a filter button's background and text color; type -2 hides the new-nearby hint.
     */
    public abstract void updateFilterButton(int type, int background, int color);

    /**
     * Takes a filter type and answers whether its list is still empty.
     */
    public abstract boolean onFilterSelected(int type);

    public abstract void clearUsers();

    public abstract void clearViews();

    public abstract void reloadNearby();

    public abstract void setRedirecting(boolean redirecting);

    public static final class DefaultImpls {

        /**
         * Bit 4 of mask marks position as omitted, and it then becomes -1. For example, mask 4
         * with position 5 calls showUsers(users, autoSelect, -1). A non-null last argument is
         * rejected.
         */
        public static void showUsers(UserPickerView $this, List users, boolean autoSelect, int position, int mask, Object object) {
            if (object != null) {
                throw new UnsupportedOperationException("Super calls with default arguments not supported in this target, function: showUsers");
            } else {
                if ((mask & 4) != 0) {
                    position = -1;
                }

                $this.showUsers(users, autoSelect, position);
            }
        }

        /**
         * Bit 2 of mask marks message as omitted, and an empty string is passed in its place. A
         * non-null last argument is rejected.
         */
        public static void onLoadError(UserPickerView $this, boolean append, String message, int mask, Object object) {
            if (object != null) {
                throw new UnsupportedOperationException("Super calls with default arguments not supported in this target, function: onLoadError");
            } else {
                if ((mask & 2) != 0) {
                    message = "";
                }

                $this.onLoadError(append, message);
            }
        }
    }
}
