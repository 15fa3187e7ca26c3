package com.ixmevo.eyesup.device;

import android.arch.lifecycle.LifecycleRegistry;
import android.arch.lifecycle.ProcessLifecycleOwner;
import java.util.concurrent.atomic.AtomicBoolean;
import org.robolectric.pluginapi.TestEnvironmentLifecyclePlugin;
import org.robolectric.util.ReflectionHelpers;

/**
 * The start of the app's process: each test's app is a new process, but Robolectric keeps the classes (and their
 * static state) of the test before, so the lifecycle library's once-a-process state starts anew here, before the
 * application is made (the device stand-in then creates the manifest's providers, which set it up).
 */
public class ProcessStart implements TestEnvironmentLifecyclePlugin {
    @Override
    public void onSetupApplicationState() {
        try {
            ReflectionHelpers.<AtomicBoolean>getStaticField(Class.forName("android.arch.lifecycle.LifecycleDispatcher"), "sInitialized").set(false);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
        android.arch.lifecycle.LifecycleOwner owner = ProcessLifecycleOwner.get();
        ReflectionHelpers.setField(owner, "mStartedCounter", 0);
        ReflectionHelpers.setField(owner, "mResumedCounter", 0);
        ReflectionHelpers.setField(owner, "mPauseSent", true);
        ReflectionHelpers.setField(owner, "mStopSent", true);
        ReflectionHelpers.setField(owner, "mRegistry", new LifecycleRegistry(owner));
    }
}
