/*
 * Carries one code string that is rejected at construction if null, so getCode never returns null.
 */
package com.ixmevo.eyesup.events;

import kotlin.jvm.internal.Intrinsics;

public final class CodeReceivedEvent {
    private final String code;

    public CodeReceivedEvent(String code) {
        Intrinsics.checkParameterIsNotNull(code, "code");
        this.code = code;
    }

    public final String getCode() {
        return code;
    }
}
