package com.ixmevo.eyesup.injection.module;

import android.app.Application;

import f.f.b.Intrinsics;

/**
 * Stores the Application. The component builder accepts this module but never keeps it.
 */
public final class ApplicationModule {
    private final Application application;

    public ApplicationModule(Application context) {
        Intrinsics.b(context, "context");
        this.application = context;
    }
}
