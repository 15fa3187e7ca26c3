/*
 * Exposes two notification switches, push and sound, as LiveData seeded from PreferenceStore when
 * the view model is built, and writes changes back to the same preference keys. Reads and writes
 * both go through the application context taken from the Application passed in. The LiveData
 * values are loaded once in the constructor, while the setters change only the stored preferences.
 */
package com.ixmevo.eyesup.viewmodels;

import android.app.Application;
import android.arch.lifecycle.AndroidViewModel;
import android.arch.lifecycle.MutableLiveData;
import android.content.Context;

import com.ixmevo.eyesup.preferences.PreferenceStore;

import kotlin.jvm.internal.Intrinsics;

public final class NotificationSettingsViewModel extends AndroidViewModel {
    private final Application app;
    private final MutableLiveData<Boolean> pushEnabled;
    private final MutableLiveData<Boolean> soundEnabled;

    public NotificationSettingsViewModel(Application application) {
        super(application);
        Intrinsics.checkParameterIsNotNull(application, "app");
        this.app = application;
        this.pushEnabled = new MutableLiveData();
        this.soundEnabled = new MutableLiveData();
        MutableLiveData liveData = this.pushEnabled;
        PreferenceStore preferenceStore = PreferenceStore.INSTANCE;
        Context applicationContext = this.app.getApplicationContext();
        Intrinsics.checkExpressionValueIsNotNull(applicationContext, "app.applicationContext");
        // A missing preference counts as enabled, since true is the default passed to getBoolean;
        // the same holds for notification_sound below.
        liveData.setValue(Boolean.valueOf(preferenceStore.getBoolean(applicationContext, "notification_push", true)));
        liveData = this.soundEnabled;
        preferenceStore = PreferenceStore.INSTANCE;
        applicationContext = this.app.getApplicationContext();
        Intrinsics.checkExpressionValueIsNotNull(applicationContext, "app.applicationContext");
        liveData.setValue(Boolean.valueOf(preferenceStore.getBoolean(applicationContext, "notification_sound", true)));
    }

    /**
     * Writes the notification_push key that the constructor reads; pushEnabled is not updated
     * here, so observers keep the old value until a new instance reads the preference again.
     */
    public final void setPushEnabled(boolean enabled) {
        PreferenceStore preferenceStore = PreferenceStore.INSTANCE;
        Context applicationContext = this.app.getApplicationContext();
        Intrinsics.checkExpressionValueIsNotNull(applicationContext, "app.applicationContext");
        preferenceStore.putBoolean(applicationContext, "notification_push", enabled);
    }

    /**
     * Stores under notification_sound and, like setPushEnabled, leaves soundEnabled unchanged.
     */
    public final void setSoundEnabled(boolean enabled) {
        PreferenceStore preferenceStore = PreferenceStore.INSTANCE;
        Context applicationContext = this.app.getApplicationContext();
        Intrinsics.checkExpressionValueIsNotNull(applicationContext, "app.applicationContext");
        preferenceStore.putBoolean(applicationContext, "notification_sound", enabled);
    }

    public final MutableLiveData<Boolean> getPushEnabled() {
        return this.pushEnabled;
    }

    public final MutableLiveData<Boolean> getSoundEnabled() {
        return this.soundEnabled;
    }
}
