/*
 * Declares the view callbacks for a screen that shows messages and group members together. It
 * replaces, appends, adds, updates and removes messages, scrolls, and controls input and refresh.
 * It also shows members, invitations and group details. Every method is abstract and adds to
 * BaseView's requirements, so implementers supply each one.
 */
package com.ixmevo.eyesup.screens.views;

import com.ixmevo.eyesup.base.BaseView;
import com.ixmevo.eyesup.models.data.GroupInvitation;
import com.ixmevo.eyesup.models.data.Message;
import com.ixmevo.eyesup.models.data.User;

import java.util.ArrayList;
import java.util.List;

/**
 * Contract for the group chat settings screen (GroupChatSettingActivity), built on BaseView.
 */
public abstract interface MessageView extends BaseView  {

    /**
     * Takes the whole list; appendMessages, addMessage and updateMessage handle later batches or
     * single messages.
     */
    public abstract void setMessages(List<Message> messages);

    public abstract void appendMessages(List<Message> messages);

    public abstract void addMessage(Message message);

    public abstract void updateMessage(Message message);

    public abstract void removeMessage(int totalMembers);

    /**
     * Scrolls by an int id, while scrollToBottom and resetScroll need no argument.
     */
    public abstract void scrollTo(int id);

    public abstract void scrollToBottom();

    public abstract void resetScroll();

    public abstract void setTyping(boolean isAutoLoad);

    public abstract void setSending(boolean isEnabled);

    public abstract void setEnabled(boolean isChecked);

    public abstract void setLoadingMore2(boolean loadMore);

    public abstract void setMsgFont(int msgFontSize);

    public abstract void showKeyboard();

    public abstract void clearInput();

    public abstract void showRefreshing();

    public abstract void hideRefreshing();

    public abstract void showEmptyState();

    public abstract void hideEmptyState();

    public abstract void showProgress();

    public abstract void hideLoading();

    public abstract void showEmpty7();

    /**
     * showUsers through showMessage, like showProgress, hideLoading, showEmpty7 and onBackPressed,
     * match GroupView's signatures. One class implementing both interfaces therefore fulfils each
     * pair with a single method.
     */
    public abstract void showUsers(List<User> list);

    public abstract void showUser(User user);

    public abstract ArrayList<User> getSelectedUsers();

    public abstract void clearSelection();

    public abstract void showInvitations(List<GroupInvitation> list);

    public abstract void showTitle(String members);

    public abstract void showSubtitle(String id);

    public abstract void showHint(String memberId);

    public abstract void showLink(String message);

    public abstract void showMessage(String contactId);

    public abstract void showName(String value);

    public abstract void showAvatar(String contactId);

    public abstract void showDialog(String groupName, String avatarUrl);

    /**
     * Takes a message id, a conversation id and an int type as separate values rather than a
     * Message object.
     */
    public abstract void showNotification(String messageId, String conversationId, int messageType);

    public abstract void onBackPressed();
}
