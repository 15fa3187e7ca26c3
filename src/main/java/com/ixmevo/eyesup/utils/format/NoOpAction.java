package com.ixmevo.eyesup.utils.format;

import f.Unit;
import f.f.a.Function0;
import f.f.b.Lambda;

/**
 * Shared no-op callback, used as the default willSet by observable$default.
 */
final class NoOpAction extends Lambda implements Function0 {
    public static final NoOpAction INSTANCE = new NoOpAction();

    NoOpAction() {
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
