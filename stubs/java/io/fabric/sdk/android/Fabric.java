// Stand-in for Fabric (io.fabric.sdk.android, not served): with() records the kits and logs them.
package io.fabric.sdk.android;

import android.content.Context;
import android.util.Log;
import java.util.Arrays;
import java.util.List;

public class Fabric {
    private static Fabric singleton;
    private final List<Object> kits;
    private Fabric(List<Object> kits) { this.kits = kits; }
    public static synchronized Fabric with(Context context, Object... kits) {
        singleton = new Fabric(Arrays.asList(kits));
        Log.i("Fabric", "initialized with " + kits.length + " kit(s)");
        return singleton;
    }
    public static synchronized boolean isInitialized() { return singleton != null; }
}
