package com.ixmevo.eyesup.utils.format;

import f.Unit;
import f.f.a.Function0;
import f.f.b.Lambda;

/**
 * Shared no-op callback, used as the default didSet by observable$default.
 */
final class NoOpAction2 extends Lambda implements Function0 {
    public static final NoOpAction2 INSTANCE = new NoOpAction2();

    NoOpAction2() {
        super(0);
    }

    public final void doNothing() {
    }

    @Override
    public Object invoke() {
        doNothing();
        return Unit.INSTANCE;
    }
}
