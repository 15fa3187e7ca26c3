package com.ixmevo.eyesup.screens.views;

import com.ixmevo.eyesup.base.BaseView;
import com.ixmevo.eyesup.customviews.dialogs.MobileAlertDialog;
import com.ixmevo.eyesup.models.Media;
import com.ixmevo.eyesup.models.data.Message;
import com.ixmevo.eyesup.models.repository.data.Typing;

import java.util.List;

/**
 * Combines SuggestionsResultListener with BaseView, so implementers must provide the methods of both.
 */
public abstract interface ChatView extends com.linkedin.android.spyglass.suggestions.interfaces.SuggestionsResultListener, BaseView  {

    public abstract void setTitle(String title);

    public abstract void setUnreadCount(int count);

    public abstract void setSubtitle(String subtitle);

    public abstract void setStatus(String status);

    public abstract void setRefreshing(boolean refreshing);

    public abstract void setSending(boolean sending);

    public abstract void setInputEnabled(boolean enabled);

    public abstract void setDraft(String draft);

    public abstract void setMaxLength(int maxLength);

    public abstract void setMedia(List<Media> media);

    /**
     * Visibility and count travel together.
     */
    public abstract void setUnreadVisible(boolean visible, int count);

    /**
     * The text is inserted at the given position.
     */
    public abstract void insertText(String text, int position);

    /**
     * The flag is named prepend in both showMessages and appendMessages.
     */
    public abstract void showMessages(List<Message> messages, boolean prepend);

    public abstract void appendMessages(List<Message> messages, boolean prepend);

    public abstract void addMessage(Message message, boolean prepend);

    public abstract void updateMessage(Message message, boolean isUpdated);

    public abstract void removeMessage(Message message);

    public abstract void markMessage(Message message, boolean highlight);

    /**
     * markNew is passed with the whole replacement list.
     */
    public abstract void replaceMessages(List<Message> messages, boolean markNew);

    public abstract void showTypingStatus(Typing typingStatus);

    public abstract void setTypingVisible(boolean visible);

    public abstract void clearInput();

    public abstract void clearChat();

    public abstract void setPosition(int position);

    public abstract void showMessageMenu(Message message);

    public abstract void showMessageInfo(Message message);

    public abstract void showMediaPicker();

    public abstract void hideMediaPicker();

    public abstract void setLevel(int level);

    public abstract void highlightMessage(Message message, boolean selected);

    /**
     * Implementations always receive a listener argument. Callers that omit it go through
     * ChatViewDefaults, which passes null.
     */
    public abstract void doAttempMediaAction(int actionResId, MobileAlertDialog.ButtonListener listener);

    /**
     * Redeclares finish, which one of the super interfaces already declares.
     */
    @Override
    public abstract void finish();

    public abstract void onBackPressed();

    public abstract void showTyping();

    public abstract void hideTyping();

    public abstract void showMedia(List<Media> media);

    public abstract void showReply();

    public abstract void showEdit();

    public abstract void showEmojiPicker();

    public abstract void hideEmojiPicker();

    public abstract void showAttachments();

    public abstract void hideAttachments();

    public abstract void showReaction(Message message);

    public abstract void showRecorder();

    public abstract void hideRecorder();

    public abstract void copyMessage(Message message);

    public abstract void forwardMessage(Message message);

    public abstract void pinMessage(Message message);

    public abstract void resendMessage(Message message);

    public abstract void replyToMessage(Message message);

    public abstract void showLink(String uri);

    public abstract void deleteMessage(Message message);

    public abstract void startRecording();

    public abstract void stopRecording();

    public abstract void cancelRecording();

    public abstract void sendRecording();

    public abstract void showMentions();

    public abstract void hideMentions();

    public abstract void showOfflineBanner();

    public abstract void showLoadingMore();

    public abstract void hideLoadingMore();

    public abstract void onMessageTapped(Message message);

    public abstract void showRetry();

    public abstract void hideRetry();

    public abstract void scrollToBottom();

    public abstract void scrollToTop();

    /**
     * The only boolean query here; presenters can check it before scrolling.
     */
    public abstract boolean isAtBottom();

    public abstract void showMenu();

    public abstract void hideMenu();

    public abstract void showNotice(int messageRes);

    public abstract void setMessageSent(Message message, boolean isSent);

    public abstract void showNewMessages();

    public abstract void hideNewMessages();

    /**
     * Takes a start position and a length.
     */
    public abstract void setSelection(int pos, int length);

    public abstract List<String> getSelectedMedia();

    public abstract void hideReply();

    public abstract void hideEdit();

    public abstract int getMessageCount();

    public abstract void showLoading();

    public static final class ChatViewDefaults {

        /**
         * Fills in the omitted listener. Bit 2 of mask marks it as omitted; for example, mask 2
         * with a listener L still passes null. A non-null last argument is rejected because super
         * calls with default arguments are not supported.
         */
        public static void doAttempMediaAction(ChatView $this, int messageResId, MobileAlertDialog.ButtonListener listener, int mask, Object object) {
            if (object != null) {
                throw new UnsupportedOperationException("Super calls with default arguments not supported in this target, function: doAttempMediaAction");
            } else {
                if ((mask & 2) != 0) {
                    listener = null;
                }

                $this.doAttempMediaAction(messageResId, listener);
            }
        }
    }

    // Called by ChatPresenter.

    /**
     * The type of the loaded conversation; 1 is a group.
     */
    public abstract void setConversationType(int type);

    /**
     * A group's member list is being fetched.
     */
    public abstract void onLoadingMembers();

    public abstract boolean isTypingVisible();

    /**
     * Id of the oldest message shown; older messages load before it.
     */
    public abstract String getLastLoadedMessageId();

    public abstract void openContactProfile();

    /**
     * Shows the media panel for one of ChatPresenter.onMediaOptionSelected's options.
     */
    public abstract void showMediaPanel(int option);

    public abstract void showReportDialog(Message message);
}
