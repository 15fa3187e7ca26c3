/*
 * Function passed to Anko's doAsync that deletes one file on a background thread. invoke ignores
 * the async context it receives, deletes filePath if it exists and returns Unit.
 */
package com.ixmevo.eyesup.utils;

import java.io.File;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Lambda;

final class FileDeleteAction extends Lambda implements Function1 {
    final String filePath;

    public final void deleteIfExists(org.jetbrains.anko.AnkoAsyncContext<FileCacheUtils> receiver) {
        File file = new File(filePath);
        if (file.exists()) {
            file.delete();
        }
    }

    @Override
    public Object invoke(Object obj) {
        deleteIfExists((org.jetbrains.anko.AnkoAsyncContext) obj);
        return Unit.INSTANCE;
    }

    FileDeleteAction(String str) {
        super(1);
        filePath = str;
    }
}
