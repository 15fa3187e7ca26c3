/*
 * Declares the view callbacks for a group members screen. It shows a list of users or one user,
 * reads and clears the current selection, and lists group invitations. It also fills text such as
 * the title, subtitle, hint, link and message.
 */
package com.ixmevo.eyesup.screens.views;

import com.ixmevo.eyesup.base.BaseView;
import com.ixmevo.eyesup.models.data.GroupInvitation;
import com.ixmevo.eyesup.models.data.User;

import java.util.ArrayList;
import java.util.List;

/**
 * Contract for the group members screen (GroupChatMembersActivity), built on BaseView.
 */
public abstract interface GroupView extends BaseView  {

    public abstract void showUsers(List<User> list);

    public abstract void showUser(User user);

    /**
     * Returns a concrete ArrayList; clearSelection is the matching call to reset the choice.
     */
    public abstract ArrayList<User> getSelectedUsers();

    public abstract void clearSelection();

    public abstract void showInvitations(List<GroupInvitation> list);

    /**
     * Takes an int resource rather than a number already formatted as text.
     */
    public abstract void showCount(int resource);

    public abstract void showTitle(String members);

    public abstract void showSubtitle(String id);

    public abstract void showHint(String memberId);

    public abstract void showLink(String link);

    public abstract void showMessage(String contactId);

    public abstract void showProgress();

    public abstract void hideLoading();

    public abstract void showEmpty7();

    public abstract void onBackPressed();
}
