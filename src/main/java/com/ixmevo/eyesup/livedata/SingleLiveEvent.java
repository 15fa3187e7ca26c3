package com.ixmevo.eyesup.livedata;

import android.arch.lifecycle.LifecycleOwner;
import android.arch.lifecycle.Observer;
import android.arch.lifecycle.MutableLiveData;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Every setValue call sets pending, and the first wrapped observer to run clears it. So each value
 * reaches at most one observer, even when several are registered.
 */
public final class SingleLiveEvent<T> extends MutableLiveData<T> {
    private final AtomicBoolean pending;
    private static final String TAG = "SingleLiveEvent";
    public static final SingleLiveEvent.Companion Companion = new SingleLiveEvent.Companion(null);


    @Override
    public void observe(LifecycleOwner owner, final Observer<T> observer) {
        Intrinsics.checkParameterIsNotNull(owner, "owner");
        Intrinsics.checkParameterIsNotNull(observer, "observer");
        this.hasActiveObservers();
        super.observe(owner, (Observer)(new Observer<T>() {
            @Override
            public final void onChanged(T value) {
                // Deliver each set value only once.
                if (SingleLiveEvent.this.pending.compareAndSet(true, false)) {
                    observer.onChanged(value);
                }

            }
        }));
    }

    @Override
    public void setValue(T value) {
        // Set before the value is passed on, so any notification that follows finds pending true.
        this.pending.set(true);
        super.setValue(value);
    }

    /**
     * Sends null through setValue, so one observer receives null as a value.
     */
    public final void clear() {
        this.setValue(null);
    }

    public SingleLiveEvent() {
        this.pending = new AtomicBoolean(false);
    }

    public static final class Companion {
        private Companion() {

        }

        public Companion(DefaultConstructorMarker constructorMarker) {

            this();
        }


    }
}
