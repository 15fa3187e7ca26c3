// Stand-in for Crashlytics' CrashlyticsCore (not served): holds the disabled flag.
package com.crashlytics.android.core;

public class CrashlyticsCore {
    /**
     * Only stored here; nothing in this stub reads it to turn reporting off.
     */
    private final boolean disabled;
    CrashlyticsCore(boolean disabled) { this.disabled = disabled; }
    public boolean isDisabled() { return disabled; }
    public static class Builder {
        private boolean disabled;
        public Builder disabled(boolean disabled) { this.disabled = disabled; return this; }
        public CrashlyticsCore build() { return new CrashlyticsCore(disabled); }
    }
}
