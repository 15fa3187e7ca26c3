/*
 * Shows a ZXing camera scanner inside a frame and sends each decoded result to QrScanPresenter,
 * which answers through the StringErrorView callbacks this activity implements. onStart checks the
 * camera permission. If it is granted, the scanner starts after a delay; if not, the permission is
 * requested with code 302, and the result either starts the scanner, shows a settings dialog or
 * shows a rationale dialog. While a VoIP call is ongoing, onResume shows a toast and closes the
 * screen. onPause cancels any pending start and stops the camera. A scanned user id opens that
 * contact's profile and finishes this screen.
 */
package com.ixmevo.eyesup.screens.activities;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;

import com.crashlytics.android.Crashlytics;
import com.ixmevo.eyesup.R;
import com.ixmevo.eyesup.base.BaseActivity;
import com.ixmevo.eyesup.customviews.dialogs.AlertDialogFragment;
import com.ixmevo.eyesup.events.socket.TelemetryFlag;
import com.ixmevo.eyesup.events.socket.TelemetryTag;
import com.ixmevo.eyesup.presenters.QrScanPresenter;
import com.ixmevo.eyesup.screens.views.StringErrorView;
import com.ixmevo.eyesup.service.VoipService;
import com.ixmevo.eyesup.utils.MediaUtils;
import com.ixmevo.eyesup.utils.PermissionHelper;
import com.ixmevo.eyesup.utils.format.IntentsKt;

import kotlin.jvm.internal.Intrinsics;

import java.util.HashMap;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public final class QrScanActivity extends BaseActivity implements AlertDialogFragment.ButtonListener, StringErrorView {

    /**
     * Created once in onCreate and reused across pause and resume. It is added to the scan frame
     * on the first delayed start only.
     */
    private me.dm7.barcodescanner.zxing.ZXingScannerView scanner;
    /**
     * Registered as the scanner's ResultHandler, so every decoded frame goes to the presenter.
     */
    private QrScanPresenter presenter;
    /**
     * Lazily built map from view id to view, filled by findCachedViewById.
     */
    private HashMap viewCache;
    /**
     * Created while the activity is constructed on the main thread, so its posted runs execute on
     * the UI thread.
     */
    private final Handler scannerHandler = new Handler();

    /**
     * Called from every onStart and onResume and after the permission is granted. The work is
     * posted 500 ms later on the activity's Handler, replacing any pending start, so it runs after
     * the current lifecycle callback returns. The catch covers only the posting; an exception
     * inside the delayed run is not caught here.
     */
    private final void startScanner() {
        try {
            this.scannerHandler.removeCallbacksAndMessages(null);
            this.scannerHandler.postDelayed((Runnable) (new Runnable() {
                @Override
                public final void run() {
                    FrameLayout scanFrame = (FrameLayout) QrScanActivity.this.findCachedViewById(R.id.scanFrame);
                    Intrinsics.checkExpressionValueIsNotNull(scanFrame, "scanFrame");
                    // The same scanner view is reused, so it is added only while the frame is
                    // empty; adding a view that already has a parent throws IllegalStateException.
                    if (scanFrame.getChildCount() == 0) {
                        ((FrameLayout) QrScanActivity.this.findCachedViewById(R.id.scanFrame)).addView((View) QrScanActivity.access$getScanner$p(QrScanActivity.this));
                    }

                    me.dm7.barcodescanner.zxing.ZXingScannerView scannerView = QrScanActivity.access$getScanner$p(QrScanActivity.this);
                    if (scannerView != null) {
                        // The result handler is bound before startCamera, so decodes from the new
                        // camera session reach the presenter.
                        scannerView.setResultHandler((me.dm7.barcodescanner.zxing.ZXingScannerView.ResultHandler) QrScanActivity.access$getPresenter$p(QrScanActivity.this));
                    }

                    scannerView = QrScanActivity.access$getScanner$p(QrScanActivity.this);
                    if (scannerView != null) {
                        scannerView.startCamera();
                    }

                }
            }), 500L);
        } catch (Exception e) {
            Crashlytics.logException((Throwable) e);
        }

    }

    /**
     * Reached from the settings dialog in showTitle, which registers this activity as its
     * listener; it sends the user to app settings to grant the camera.
     */
    @Override
    public void onPositiveClick(String tag) {
        MediaUtils.openAppSettings((Context) this);
    }

    /**
     * Cancelling the settings dialog leaves the screen, because scanning cannot go on without the
     * camera.
     */
    @Override
    public void onNegativeClick(String tag) {
        this.onBackPressed();
    }

    /**
     * For the camera-denied rationale level, the dialog's button closes the screen. For any other
     * level, it resumes the paused preview with the presenter as handler, so scanning continues
     * after the error. Failures to show the dialog are only printed.
     */
    @Override
    public void setLevel(final int level) {
        try {
            if (this.isActivityActive()) {
                AlertDialogFragment dialog = AlertDialogFragment.newInstance(level, 1, "", true);
                dialog.setListener((AlertDialogFragment.ButtonListener) (new AlertDialogFragment.ButtonListener() {
                    @Override
                    public void onPositiveClick(String tag) {
                        Intrinsics.checkParameterIsNotNull(tag, "tag");
                        if (level == PermissionHelper.INSTANCE.getCameraDeniedMessage()) {
                            QrScanActivity.this.finish();
                        } else {
                            me.dm7.barcodescanner.zxing.ZXingScannerView scannerView = QrScanActivity.access$getScanner$p(QrScanActivity.this);
                            if (scannerView != null) {
                                scannerView.resumeCameraPreview((me.dm7.barcodescanner.zxing.ZXingScannerView.ResultHandler) QrScanActivity.access$getPresenter$p(QrScanActivity.this));
                            }
                        }

                    }

                    @Override
                    public void onNegativeClick(String tag) {
                        Intrinsics.checkParameterIsNotNull(tag, "tag");
                    }
                }));
                dialog.show(this.getSupportFragmentManager(), "error");
                Intrinsics.checkExpressionValueIsNotNull(dialog, "dialog");
                // Set after show, so only the dialog's button can dismiss it.
                dialog.setCancelable(false);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    @Override
    public void showErrorAndFinish(String errorMessage) {
        IntentsKt.showToast(this, errorMessage);
        this.finish();
    }

    @Override
    public void onUserIdScanned(String userId) {
        IntentsKt.openContactProfile((Context) this, userId, true);
        this.finish();
    }

    /**
     * Its positive and negative buttons go to this activity's onPositiveClick and onNegativeClick.
     */
    @Override
    public void showTitle(int title) {
        if (this.isActivityActive()) {
            try {
                AlertDialogFragment dialog = AlertDialogFragment.newInstanceWithLabels(title, 1, R.string.go_to_settings, R.string.cancel_, "", true);
                dialog.show(this.getSupportFragmentManager(), "error");
                dialog.setListener((AlertDialogFragment.ButtonListener) this);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }

    /**
     * Scanner and presenter are created here, before onStart, so the first startScanner finds both
     * non-null.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_qr_scan);
        this.scanner = new me.dm7.barcodescanner.zxing.ZXingScannerView((Context) this);
        this.presenter = new QrScanPresenter((StringErrorView) this);
        QrScanPresenter currentPresenter = this.presenter;
        if (currentPresenter != null) {
            currentPresenter.onRetry();
        }

    }

    @Override
    public void onPause() {
        super.onPause();
        this.scannerHandler.removeCallbacksAndMessages(null);
        me.dm7.barcodescanner.zxing.ZXingScannerView currentScanner = this.scanner;
        if (currentScanner != null) {
            // Runs on every pause. The next onResume goes through startScanner again, which
            // re-binds the presenter.
            currentScanner.stopCamera();
        }

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        Intrinsics.checkParameterIsNotNull(permissions, "permissions");
        Intrinsics.checkParameterIsNotNull(grantResults, "grantResults");
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // 302 is the camera permission request made in onStart
        if (requestCode == 302) {
            // Three outcomes: all granted starts the scanner, permanent denial offers settings,
            // and a plain denial shows the rationale dialog.
            PermissionHelper.INSTANCE.dispatchPermissionResult((Activity) this, permissions, grantResults, (PermissionHelper.PermissionCallback) (new PermissionHelper.PermissionCallback() {
                @Override
                public void onAllGranted() {
                    QrScanActivity.access$startScanner(QrScanActivity.this);
                }

                @Override
                public void onPermanentlyDenied() {
                    showTitle(PermissionHelper.INSTANCE.getCameraSettingsMessage());
                }

                @Override
                public void onShowRationale() {
                    setLevel(PermissionHelper.INSTANCE.getCameraDeniedMessage());
                }
            }));
        }

    }

    /**
     * The call check comes first, so the camera is never started during a call. Without the
     * permission nothing starts here; the request made in onStart covers that case.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if (VoipService.CallStateHolder.INSTANCE.isCallOngoing()) {
            String message = this.getString(R.string.callOngoingError);
            Intrinsics.checkExpressionValueIsNotNull(message, "getString(R.string.callOngoingError)");
            IntentsKt.showToast(this, message);
            this.finish();
        } else if (MediaUtils.hasCameraPermission((BaseActivity) this)) {
            this.startScanner();
        }

    }

    /**
     * MAIN_ORDERED queues delivery on the main thread, so the indicator is updated from the UI
     * thread.
     */
    @Subscribe(threadMode = ThreadMode.MAIN_ORDERED)
    public final void onSocketCompletelyConnected(TelemetryTag event) {
        Intrinsics.checkParameterIsNotNull(event, "event");
        this.showConnected((FrameLayout) this.findCachedViewById(R.id.main_content));
    }

    @Subscribe(threadMode = ThreadMode.MAIN_ORDERED)
    public final void onSocketCompletelyDisconnected(TelemetryFlag event) {
        Intrinsics.checkParameterIsNotNull(event, "event");
        // Only a disabled flag changes the indicator; an enabled flag is ignored here.
        if (!event.isEnabled()) {
            this.showDisconnected((FrameLayout) this.findCachedViewById(R.id.main_content));
        }

    }

    /**
     * With the permission, onStart and the following onResume both call startScanner. The second
     * call removes the first one's pending run, so only one delayed start happens.
     */
    @Override
    protected void onStart() {
        super.onStart();
        BaseActivity activity = (BaseActivity) this;
        if (MediaUtils.hasCameraPermission(activity)) {
            this.startScanner();
        } else {
            MediaUtils.requestCameraPermission(activity, 302);
        }

    }

    @Override
    public void initToolbar() {
        ((ImageButton) this.findCachedViewById(R.id.toolbarLeftButton)).setOnClickListener((View.OnClickListener) (new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                QrScanActivity.this.onBackPressed();
            }
        }));
    }

    /**
     * A null from findViewById is stored, but a null entry reads as a miss, so a missing id is
     * looked up again on every call.
     */
    @Override
    public View findCachedViewById(int id) {
        if (this.viewCache == null) {
            this.viewCache = new HashMap();
        }

        View view = (View) this.viewCache.get(id);
        if (view == null) {
            view = this.findViewById(id);
            this.viewCache.put(id, view);
        }

        return view;
    }

    /**
     * Static accessors that let the Runnable and callbacks above reach the private method and
     * fields.
     */
    public static final void access$startScanner(QrScanActivity activity) {
        activity.startScanner();
    }

    public static final me.dm7.barcodescanner.zxing.ZXingScannerView access$getScanner$p(QrScanActivity activity) {
        return activity.scanner;
    }

    public static final QrScanPresenter access$getPresenter$p(QrScanActivity activity) {
        return activity.presenter;
    }
}
