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

    public abstract void showEmptyPicker();

    public abstract void showFetchFailed(boolean append, String message);

    public abstract void addUser(User user);

    public abstract void removeUser(User user);

    public abstract void showPicker();

    public abstract void hidePicker();

    public abstract void setLoading(boolean loading);

    /**
     * Takes a count and answers whether another selection is allowed.
     */
    public abstract boolean isSelectable(int count);

    public abstract void setSearchEnabled(boolean enabled);

    /**
     * Sets min, max and step for the picker range.
     */
    public abstract void setPickerRange(int min, int max, int step);

    public abstract void setMaxSelection(int count);

    public abstract void setUsers(List<? extends User> users);

    public abstract void setSelected(int position, boolean selected);

    public abstract void clearSelection();

    public abstract void clearSearch();

    public abstract void setRemovable(boolean removable);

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
        public static void showFetchFailed(UserPickerView $this, boolean append, String message, int mask, Object object) {
            if (object != null) {
                throw new UnsupportedOperationException("Super calls with default arguments not supported in this target, function: showFetchFailed");
            } else {
                if ((mask & 2) != 0) {
                    message = "";
                }

                $this.showFetchFailed(append, message);
            }
        }
    }
}
