package com.ixmevo.eyesup.device;

import android.app.Activity;
import android.app.KeyguardManager;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowKeyguardManager;

/**
 * The phone's keyguard: as on a device, asking to dismiss it may pass no callback (Robolectric's own
 * shadow then throws on an unlocked phone).
 */
@Implements(KeyguardManager.class)
public class ShadowDeviceKeyguardManager extends ShadowKeyguardManager {
    @Implementation
    @Override
    protected void requestDismissKeyguard(Activity activity, KeyguardManager.KeyguardDismissCallback callback) {
        if (callback != null) super.requestDismissKeyguard(activity, callback);
    }
}
