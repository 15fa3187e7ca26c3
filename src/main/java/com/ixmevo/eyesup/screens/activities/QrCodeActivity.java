/*
 * Shows a user's QR code with their name and avatar, and offers a toolbar button that opens the
 * scanner. onCreate sets up Glide, the layout and a QrCodePresenter, then calls onRetry. Each
 * onStart asks the presenter to show and then generate the code, and the presenter reports back
 * through showQrCode, showUser and setLevel. The active flag links the scan button to the error
 * dialog: it is cleared before the ongoing-call error so that confirming keeps the screen open.
 * EventBus handlers switch the connection banner on main_content.
 */
package com.ixmevo.eyesup.screens.activities;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.design.widget.CoordinatorLayout;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;
import com.ixmevo.eyesup.R;
import com.ixmevo.eyesup.base.BaseActivity;
import com.ixmevo.eyesup.customviews.AvatarView;
import com.ixmevo.eyesup.customviews.dialogs.AlertDialogFragment;
import com.ixmevo.eyesup.events.socket.TelemetryFlag;
import com.ixmevo.eyesup.events.socket.TelemetryTag;
import com.ixmevo.eyesup.models.data.User;
import com.ixmevo.eyesup.presenters.QrCodePresenter;
import com.ixmevo.eyesup.screens.views.AvatarView2;
import com.ixmevo.eyesup.service.VoipService;
import com.ixmevo.eyesup.utils.ViewUtils;
import com.ixmevo.eyesup.utils.format.IntentsKt;

import kotlin.jvm.internal.Intrinsics;

import java.util.HashMap;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public final class QrCodeActivity extends BaseActivity implements AvatarView2 {
    /**
     * While true, confirming the error dialog finishes the activity. It starts true and is reset
     * to true after every confirmation.
     */
    private boolean active = true;
    private QrCodePresenter presenter;
    private HashMap viewCache29;

    /**
     * Static accessors that the anonymous listeners use to read and write the flag.
     */
    public static final void setActive(QrCodeActivity activity, boolean active) {
        activity.active = active;
    }

    public static final boolean isActive(QrCodeActivity activity) {
        return activity.active;
    }

    @Override
    public void showQrCode( Bitmap bitmap) {
        ((ImageView)findCachedViewById(R.id.qrCodeImage)).setImageBitmap(bitmap);
    }

    /**
     * A present, available user gets their name and a loaded avatar. A null or unavailable user
     * gets the name, or null text, and the deactivated-account image.
     */
    @Override
    public void showUser( final User user) {
        if(user != null && user.isAvailable()) {
            // The dimension resource in pixels is used for both width and height of the avatar
            // request.
            int QR_CODE_PROFILE_PHOTO_SIZE = this.getResources().getDimensionPixelSize(R.dimen.avatar_size_standard);
            TextView nameText = (TextView)findCachedViewById(R.id.nameText);
            Intrinsics.checkExpressionValueIsNotNull(nameText, "nameText");
            nameText.setText((CharSequence)user.getFullName());
            ViewUtils.Companion companion = ViewUtils.Companion;
            RequestManager requestManager = this.getGlideRequestManager();
            AvatarView profileImage = (AvatarView)findCachedViewById(R.id.profileImage);
            Intrinsics.checkExpressionValueIsNotNull(profileImage, "profileImage");
            companion.loadAvatarWithPlaceholder(requestManager, profileImage, user.getFullName(), user.getProfilePhotoUrl(), Integer.valueOf(QR_CODE_PROFILE_PHOTO_SIZE), Integer.valueOf(QR_CODE_PROFILE_PHOTO_SIZE), false);
        } else {
            TextView nameText = (TextView)findCachedViewById(R.id.nameText);
            Intrinsics.checkExpressionValueIsNotNull(nameText, "nameText");
            nameText.setText((CharSequence)(user != null?user.getFullName():null));
            // Throws if Glide's load returns no target.
            Intrinsics.checkExpressionValueIsNotNull(getGlideRequestManager().load(Integer.valueOf(R.drawable.deactivated_account_main)).into((AvatarView)findCachedViewById(R.id.profileImage)), "glideRequestManager.load…_main).into(profileImage)");
        }

    }

    /**
     * The level is passed to AlertDialogFragment.newInstance; the scan button passes a string
     * resource id. Exceptions while showing are printed. For example, tapping scan during a call
     * sets active to false, so OK leaves the screen open and then sets active back to true.
     */
    @Override
    public void setLevel(int level) {
        try {
            AlertDialogFragment dialog = AlertDialogFragment.newInstance(level, 1, "", true);
            dialog.setListener((AlertDialogFragment.ButtonListener)(new AlertDialogFragment.ButtonListener() {
                @Override
                public void onPositiveClick( String tag) {
                    Intrinsics.checkParameterIsNotNull(tag, "tag");
                    if(isActive(QrCodeActivity.this)) {
                        QrCodeActivity.this.finish();
                    }

                    // Runs after the finish check, so the next dialog finishes the screen again
                    // unless the flag is cleared first.
                    setActive(QrCodeActivity.this, true);
                }

                @Override
                public void onNegativeClick( String tag) {
                    Intrinsics.checkParameterIsNotNull(tag, "tag");
                }
            }));
            dialog.show(this.getSupportFragmentManager(), "error");
            Intrinsics.checkExpressionValueIsNotNull(dialog, "dialog");
            // Set after show. Back presses and outside taps then cannot dismiss it, so the user
            // must press a button.
            dialog.setCancelable(false);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Same caching as in the other activities: a null lookup is stored, but it reads back as null
     * and is looked up again.
     */
    @Override
    public View findCachedViewById(int id) {
        if(this.viewCache29 == null) {
            this.viewCache29 = new HashMap();
        }

        View view = (View)this.viewCache29.get(id);
        if(view == null) {
            view = this.findViewById(id);
            this.viewCache29.put(id, view);
        }

        return view;
    }

    /**
     * The Glide request manager is set before the layout and the presenter exist, so showUser can
     * load images whenever the presenter calls it.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        RequestManager requestManager = Glide.with((FragmentActivity)this);
        Intrinsics.checkExpressionValueIsNotNull(requestManager, "Glide.with(this)");
        this.setGlideRequestManager(requestManager);
        this.setContentView(R.layout.activity_qr_code);
        this.presenter = new QrCodePresenter((AvatarView2)this, (AppCompatActivity)this);
        QrCodePresenter qrCodePresenter = this.presenter;
        if(qrCodePresenter != null) {
            qrCodePresenter.onRetry();
        }

    }

    @Subscribe(threadMode = ThreadMode.MAIN_ORDERED)
    public final void onSocketCompletelyConnected( TelemetryTag event) {
        Intrinsics.checkParameterIsNotNull(event, "event");
        this.showConnected((CoordinatorLayout)findCachedViewById(R.id.main_content));
    }

    @Subscribe(threadMode = ThreadMode.MAIN_ORDERED)
    public final void onSocketCompletelyDisconnected( TelemetryFlag event) {
        Intrinsics.checkParameterIsNotNull(event, "event");
        if(!event.isEnabled()) {
            this.showDisconnected((CoordinatorLayout)findCachedViewById(R.id.main_content));
        }

    }

    /**
     * Both presenter calls repeat on every start, in this order: show first, then generate.
     */
    @Override
    protected void onStart() {
        super.onStart();
        QrCodePresenter qrCodePresenter = this.presenter;
        if(qrCodePresenter != null) {
            qrCodePresenter.showUserQrCode();
        }

        qrCodePresenter = this.presenter;
        if(qrCodePresenter != null) {
            qrCodePresenter.generateUserQrCode();
        }

    }

    /**
     * The left button acts as back. The right button opens QrScanActivity, clearing the task,
     * unless a call is ongoing; in that case it shows the error dialog instead.
     */
    @Override
    public void setupToolbar() {
        ((ImageButton)findCachedViewById(R.id.toolbarLeftButton)).setOnClickListener((View.OnClickListener)(new View.OnClickListener() {
            @Override
            public final void onClick( View it) {
                QrCodeActivity.this.onBackPressed();
            }
        }));
        ((ImageButton)findCachedViewById(R.id.toolbarRightButton)).setOnClickListener((View.OnClickListener)(new View.OnClickListener() {
            @Override
            public final void onClick( View it) {
                if(!VoipService.CallStateHolder.INSTANCE.isCallOngoing()) {
                    IntentsKt.openActivityClearingTask(QrCodeActivity.this, QrScanActivity.class);
                } else {
                    // Keep the screen open when the error dialog is dismissed
                    setActive(QrCodeActivity.this, false);
                    QrCodeActivity.this.setLevel(R.string.callOngoingError);
                }

            }
        }));
    }
}
