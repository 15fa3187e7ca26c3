/*
 * Declares the contract a chat screen implements for its presenter. It covers message list
 * updates, toolbar and presence states, the media panel and voice recording UI, message option
 * dialogs, the typing indicator and connection changes. Because it extends the mention suggestions
 * listener and BaseView, an implementer must supply those callbacks too. The nested
 * ChatViewDefaults class lets callers invoke doAttempMediaAction with the listener left out, the
 * way a Kotlin default argument would.
 */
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

    /**
     * showMessages, onMessagesLoaded and resetMessages each take a message list with a different
     * boolean, so an implementer must keep the meaning of each flag apart.
     */
    public abstract void showMessages(List<Message> messages, boolean prepend);

    public abstract void setLevel(int level);

    /**
     * Takes an int resource id and a listener for the reply; when called through ChatViewDefaults
     * with mask bit 2 set, the listener arrives as null.
     */
    public abstract void doAttempMediaAction(int actionResId, MobileAlertDialog.ButtonListener listener);

    /**
     * Redeclared from a supertype so presenters can close the screen through this interface alone.
     */
    @Override
    public abstract void finish();

    public abstract void onBackPressed();

    /**
     * Static helper that stands in for a default argument on doAttempMediaAction.
     */
    public static final class ChatViewDefaults {

        /**
         * A non-null object is rejected with UnsupportedOperationException. Otherwise mask bit 2
         * marks the listener as omitted and replaces it with null, and other bits are ignored. For
         * example, mask 2 with listener L calls doAttempMediaAction(id, null), while mask 0 passes
         * L through.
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

    /**
     * Lets the presenter read back the state that showTypingIndicator and hideTypingIndicator set.
     */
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

    // The view contract ChatActivity implements and ChatPresenter drives.

    public abstract void onConnected();

    public abstract void onServersDisconnected();

    public abstract void onDisconnected();

    public abstract void setupMentionTokens();

    /**
     * Returns the mentioned user ids as Strings; setupMentionTokens prepares the mention handling
     * they come from.
     */
    public abstract List<String> getMentionedUserIds();

    public abstract void hideKeyboard2();

    public abstract void showToolbarVoiceVideo();

    public abstract void showToolbarFollow();

    public abstract void showToolbarFollowing();

    public abstract void showToolbarFollowButton();

    public abstract void updateToolbarButtons();

    public abstract void updateToolbarButtonsAndNavigation();

    public abstract void showPresenceImage();

    public abstract void hidePresenceImage();

    public abstract void setupClickListeners();

    public abstract void showSendUI();

    public abstract void hideMoreUI();

    public abstract void cancelNotification();

    public abstract void showAudioTooltip();

    public abstract void sendTextMessage();

    public abstract void showTabLayout();

    public abstract void hideTabAndGallery();

    public abstract void onMediaLimitReached();

    public abstract void onLoadComplete();

    /**
     * position is an int index into the implementer's message list; refreshMessage redraws one
     * entry, while refreshAdapter redraws all of them.
     */
    public abstract void refreshMessage(int position);

    public abstract void openGallery(int requestCode, int selectedCount);

    public abstract void showMessageDeleteOptions(Message message);

    public abstract void showForwardOptions(Message message, boolean own);

    public abstract void setLoadingMoreEnabled(boolean value);

    public abstract void showTypingIndicator(Typing typing);

    public abstract void openGroupChatSettings(String contactId, int members);

    public abstract void onMediaLoaded(List<Media> mediaItems);

    public abstract void onMessagesLoaded(List<Message> messages, boolean refreshAdapter);

    public abstract void updateMediaIcons(boolean hasError, int eventId);

    public abstract void stopRecordingUI();

    public abstract void startRecordingUI();

    public abstract void onRecordingDismissed();

    public abstract void hideTypingIndicator();

    public abstract void reloadChat();

    public abstract void finishLoading();

    public abstract void showRemovedFromConversation();

    public abstract void showMaxVoiceDuration();

    public abstract void disableFollowButton();

    public abstract void showVideoHint();

    /**
     * isAtLastItem, getUnreadCount and getLastLoadedMessageId are queries a presenter uses to read
     * the list's state back from the screen.
     */
    public abstract boolean isAtLastItem();

    public abstract int getUnreadCount();

    public abstract void refreshAdapter();

    public abstract void scrollToPosition(int position);

    public abstract void onMessageReceived(Message message);

    public abstract void showImageOptions(Message message, boolean own);

    public abstract void onGalleryMediaUpdated(List<Media> mediaItems);

    public abstract void onMessageReady(Message message);

    public abstract void showCopyOptions(Message message, boolean own);

    public abstract void resetMessages(List<Message> messages, boolean animate);

    public abstract void setNewMessageVisible(boolean visible);

    public abstract void onMessageAppended(Message message);

    /**
     * The message comes with a shouldForce flag; confirmCancelMessage takes the same pair.
     */
    public abstract void confirmDeleteMessage(Message message, boolean shouldForce);

    public abstract void scrollToTop(boolean force);

    public abstract void onMessageRemoved(Message message);

    public abstract void confirmCancelMessage(Message message, boolean shouldForce);

    public abstract void showConversationTitle(String contactName);

    public abstract void setFriendStatus(boolean status);

    public abstract void showDeleteOptions(Message message);

    /**
     * Takes a String, unlike the other option methods around it, which take a Message.
     */
    public abstract void showPhoneOptions(String message);

    public abstract void showCancelOptions(Message message);

    public abstract void openChatSettings(String conversationId);

    public abstract void showRetryOptions(Message message);

    public abstract void setRecorderTime(String time);

    public abstract void showOwnMessageOptions(Message message);

    public abstract void confirmUnfollow(String charSequence);

    public abstract void openMessageDetails(Message message);

    public abstract void openMessageSender(Message message);

    /**
     * showErrorToast, showInfoToast and showSnackbar all take string resource ids, not text.
     */
    public abstract void showErrorToast(int stringRes);

    public abstract void showInfoToast(int stringRes);

    public abstract void showSnackbar(int stringRes);

    public abstract void forwardMessage(Message message);

    public abstract void resendMessage(Message message);

    /**
     * Enables or disables the send button while post messages are queued.
     */
    public abstract void setSendingEnabled(boolean enabled);
}
