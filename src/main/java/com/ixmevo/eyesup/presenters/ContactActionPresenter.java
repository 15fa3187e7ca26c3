/*
 * Acts on profile-screen taps and on a phone number chosen from an options list. Clicks on the
 * username, followers and friends layouts are forwarded to the SimpleStatusView. A MessageEvent
 * posted on the EventBus makes the view show phone options, and the index of the chosen option
 * comes back through performContactAction. registerEventBus must run before any events can arrive,
 * and unregisterEventBus undoes it.
 */
package com.ixmevo.eyesup.presenters;

import android.content.Intent;
import android.net.Uri;
import android.provider.ContactsContract;
import android.text.TextUtils;
import android.view.View;

import com.ixmevo.eyesup.R;
import com.ixmevo.eyesup.base.BaseActivity;
import com.ixmevo.eyesup.events.MessageEvent;
import com.ixmevo.eyesup.screens.activities.ChatActivity;
import com.ixmevo.eyesup.screens.views.SimpleStatusView;
import com.ixmevo.eyesup.utils.MediaUtils;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public final class ContactActionPresenter implements View.OnClickListener {
    private BaseActivity context;
    private SimpleStatusView view;

    public ContactActionPresenter(BaseActivity context, SimpleStatusView view) {
        this.context = context;
        this.view = view;
    }

    public final void registerEventBus() {
        // Checking isRegistered first means repeated calls register only once; EventBus throws on
        // a second registration of the same subscriber.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
    }

    public final void performContactAction(String message, int position) {
        if (!TextUtils.isEmpty(message)) {
            // Position is the index in the options list: 0 copies the text to the clipboard, 1
            // opens the dialer with it, and 2 opens a new-contact form with it as the phone
            // number. Other positions and empty text do nothing.
            switch (position) {
                case 0:
                    MediaUtils.copyToClipboard(context, ChatActivity.TAG, message);
                    break;
                case 1:
                    Uri uri = Uri.parse("tel:" + message);
                    // ACTION_DIAL only prefills the dialer and places no call.
                    context.startActivity(new Intent(Intent.ACTION_DIAL, uri));
                    break;
                case 2:
                    Intent intent = new Intent(Intent.ACTION_INSERT);
                    intent.setType(ContactsContract.RawContacts.CONTENT_TYPE);
                    intent.putExtra(ContactsContract.Intents.Insert.PHONE, message);

                    context.startActivity(intent);
                    break;
            }
        }
    }

    public final void unregisterEventBus() {
        // Pair with registerEventBus, for example in the matching lifecycle callback.
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void onClick(View v) {
        // A null view leaves the id at 0, which matches no case, so the click is ignored.
        int _id = 0;
        if (v != null) {
            _id = v.getId();

        }
        switch (_id) {
            case R.id.profileUsernameLayout:
                view.copyUsername();
                break;
            case R.id.followersLayout:
                view.openFollowers();
                break;
            case R.id.friendsLayout:
                view.openFriends();
                break;
        }
    }
    /**
     * MAIN_ORDERED queues delivery on the main thread even when the event is posted from it, so
     * the view update never runs inside the poster's call.
     */
    @Subscribe(threadMode = ThreadMode.MAIN_ORDERED)
    public final void onPhoneClickEvent(MessageEvent event) {
        view.showPhoneOptions(event.getMessage());
    }
}
