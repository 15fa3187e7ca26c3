/*
 * Keeps an Application reference that must be non-null at construction, held in a private final
 * field with no accessor.
 */
package com.ixmevo.eyesup.injection.module;

import android.app.Application;

import kotlin.jvm.internal.Intrinsics;

public final class ApplicationModule {
    private final Application application;

    public ApplicationModule(Application context) {
        Intrinsics.checkParameterIsNotNull(context, "context");
        this.application = context;
    }
}
