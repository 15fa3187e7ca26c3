/*
 * Checks which intents in TimerConfig.LAUNCH_INTENTS resolve to an installed activity, using
 * canResolve, and starts each one that does.
 */
package com.ixmevo.eyesup.utils;

import android.content.Context;
import android.content.Intent;

import com.ixmevo.eyesup.labels.TimerConfig;

public class IntentLauncher {
   private static boolean canResolve(Context context, Intent intent) {
      return context.getPackageManager().queryIntentActivities(intent, 65536).size() > 0;
   }

   public static boolean hasSupportedIntent(Context context) {
      boolean supported = false;

      for(Intent intent : TimerConfig.LAUNCH_INTENTS) {
         if (canResolve(context, intent)) {
            supported = true;
         }
      }

      return supported;
   }

   public static void launchSupportedIntents(Context context) {
      for(Intent intent : TimerConfig.LAUNCH_INTENTS) {
         if (canResolve(context, intent)) {
            // setFlags replaces any flags the intent already had, and it changes the object held
            // in LAUNCH_INTENTS itself.
            intent.setFlags(268435456);
            context.startActivity(intent);
         }
      }

   }
}
