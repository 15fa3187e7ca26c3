package com.ixmevo.eyesup.screens.views;

import com.ixmevo.eyesup.base.BaseView;
import com.ixmevo.eyesup.models.data.Message;
import com.ixmevo.eyesup.models.data.User;

import java.util.List;

/**
 * Contract for a single conversation screen, built on BaseView.
 */
public abstract interface ConversationView extends BaseView  {

    public abstract void setVisible(boolean visible);

    /**
     * Owner, participant and recipient are set through separate methods.
     */
    public abstract void setOwner(User user);

    public abstract void setParticipant(User user);

    public abstract void setRecipient(User user);

    /**
     * Replaces the message list; appendMessages adds to it, and addMessage adds a single message.
     */
    public abstract void setMessages(List<? extends Message> list);

    public abstract void setLoading(boolean loading);

    /**
     * Takes three strings and two flags, so every argument must be given in this order.
     */
    public abstract void showFileMessage(String first, String second, boolean firstFlag, String third, boolean secondFlag);

    public abstract void setReadOnly(boolean readOnly);

    public abstract void clearMessages();

    public abstract void setDraft(String draft);

    public abstract void addMessage(Message message);

    public abstract void updateMessage(Message message);

    public abstract void appendMessages(List<? extends Message> list);

    public abstract void setSending(boolean sending);

    /**
     * Declared here, so presenters can trigger back handling through the view.
     */
    public abstract void onBackPressed();

    /**
     * Two strings and a count are passed together.
     */
    public abstract void showTypingIndicator(String first, String second, int count);

    public abstract void scrollToBottom();

    public abstract void showUserInfo(User user);

    public abstract void showProfile(User user);

    public abstract void showVideo(String url);

    public abstract void showLoadingMore();

    public abstract void hideLoadingMore();

    public abstract void showImage(String url);

    public abstract void setTitle(String title);

    public abstract void setMuted(boolean muted);

    public abstract void showKeyboard();

    public abstract void hideKeyboard();

    public abstract void clearInput();

    public abstract void showEmpty();

    public abstract void hideEmpty();

    /**
     * Takes the user that is blocked.
     */
    public abstract void showBlocked(User user);
}
