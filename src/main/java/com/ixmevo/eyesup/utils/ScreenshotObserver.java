/*
 * Watches the external MediaStore images collection and reports changes whose file path looks like
 * a screenshot. register and unregister attach and detach a ContentObserver through the
 * ContentResolver of the weakly held activity. On each change, the observer checks the
 * read-storage permission, queries the changed item's _data path, and, if the path contains
 * "screenshots", schedules onScreenshot on DelayedTaskScheduler after 2000 ms. Without the
 * permission it calls onNonScreenshotChange instead. A change with the permission granted but a
 * different path produces no callback.
 */
package com.ixmevo.eyesup.utils;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.provider.MediaStore;

import java.lang.ref.WeakReference;
import java.util.concurrent.TimeUnit;

public final class ScreenshotObserver {
   /**
    * The activity is held weakly so this observer does not keep it alive, and every use must allow
    * for get() returning null.
    */
   private WeakReference<Activity> activityRef;
   private final ContentObserver observer;
   /**
    * May be null; both notify methods check for null before calling it.
    */
   private final ScreenshotObserver.ScreenshotListener paramListener;
   private final DelayedTaskScheduler scheduler;

   public ScreenshotObserver(final Activity activity, ScreenshotObserver.ScreenshotListener listener) {
      kotlin.jvm.internal.Intrinsics.checkParameterIsNotNull(activity, "activity");
      this.paramListener = listener;
      this.scheduler = new DelayedTaskScheduler();
      this.activityRef = new WeakReference<>(activity);
      // Handler() binds to the calling thread's Looper, so the constructor must run on a thread
      // that has a Looper, and onChange is delivered on that thread.
      this.observer = new ContentObserver(new Handler()) {
         @Override
         public boolean deliverSelfNotifications() {
            return super.deliverSelfNotifications();
         }

         @Override
         public void onChange(boolean selfChange) {
            super.onChange(selfChange);
         }

         @Override
         public void onChange(boolean selfChange, Uri uri) {
            kotlin.jvm.internal.Intrinsics.checkParameterIsNotNull(uri, "uri");
            super.onChange(selfChange, uri);
            if (ScreenshotObserver.this.hasReadPermission()) {
               Activity current = ScreenshotObserver.this.activityRef.get();
               Context baseContext = current != null ? current.getBaseContext() : null;
               // If the activity has been collected, this throws NullPointerException instead of
               // skipping the change.
               if (baseContext == null) {
                  kotlin.jvm.internal.Intrinsics.throwNpe();
               }

               final String path = ScreenshotObserver.this.queryDisplayPath(baseContext, uri);
               if (ScreenshotObserver.this.isScreenshotPath(path)) {
                  // Give the new image time to be written before reporting it.
                  ScreenshotObserver.this.scheduler.schedule(Void.class, new Runnable() {
                     @Override
                     public final void run() {
                        ScreenshotObserver.this.notifyScreenshot(path);
                     }
                  }, 2000L, TimeUnit.MILLISECONDS);
               }

            } else {
               ScreenshotObserver.this.notifyNonScreenshot();
            }
         }
      };
   }

   private final boolean hasReadPermission() {
      Activity activity = this.activityRef.get();
      Context baseContext;
      if (activity != null) {
         baseContext = activity.getBaseContext();
      } else {
         baseContext = null;
      }

      // As in onChange, a collected activity makes this throw NullPointerException.
      if (baseContext == null) {
         kotlin.jvm.internal.Intrinsics.throwNpe();
      }

      return android.support.v4.content.ContextCompat.checkSelfPermission(baseContext, "android.permission.READ_EXTERNAL_STORAGE") == 0;
   }

   /**
    * Lowercases the path with the default locale before searching, so
    * "/Pictures/Screenshots/a.png" matches. A null path gives false.
    */
   private final boolean isScreenshotPath(String path) {
      boolean result = false;
      if (path != null) {
         String lowerPath = path.toLowerCase();
         kotlin.jvm.internal.Intrinsics.checkExpressionValueIsNotNull((Object)lowerPath, "(this as java.lang.String).toLowerCase()");
         if (kotlin.text.StringsKt.contains((CharSequence)lowerPath, (CharSequence)"screenshots", false)) {
            result = true;
         }
      }

      return result;
   }

   private final void notifyNonScreenshot() {
      ScreenshotObserver.ScreenshotListener listener = this.paramListener;
      if (listener != null) {
         listener.onNonScreenshotChange();
      }

   }

   private final void notifyScreenshot(String path) {
      ScreenshotObserver.ScreenshotListener listener = this.paramListener;
      if (listener != null) {
         listener.onScreenshot(path);
      }

   }

   /**
    * Only the _data column is read, even though _display_name is also projected. An
    * IllegalStateException from the query is swallowed and null is returned, which
    * isScreenshotPath treats as no match.
    */
   private final String queryDisplayPath(Context context, Uri uri) {
      try {
         ContentResolver resolver = context.getContentResolver();
         String[] projection = new String[]{"_display_name", "_data"};
         Cursor cursor = resolver.query(uri, projection, (String)null, (String[])null, (String)null);
         // The cursor is closed on every path. With no rows, null is returned.
         if (cursor != null) {
            try {
               if (cursor.moveToFirst()) {
                  String path = cursor.getString(cursor.getColumnIndex("_data"));
                  return path;
               }
            } finally {
               cursor.close();
            }
         }
      } catch (IllegalStateException e) {
      }

      return null;
   }

   /**
    * Passing true also reports changes to URIs below the images collection, which is how the URIs
    * of individual images reach onChange(boolean, Uri).
    */
   public final void register() {
      Activity activity = this.activityRef.get();
      if (activity != null) {
         ContentResolver resolver = activity.getContentResolver();
         if (resolver != null) {
            resolver.registerContentObserver(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, true, this.observer);
         }
      }

   }

   /**
    * If the activity has already been collected, nothing is unregistered, so this must be called
    * while the activity is still reachable, just like register.
    */
   public final void unregister() {
      Activity activity = this.activityRef.get();
      if (activity != null) {
         ContentResolver resolver = activity.getContentResolver();
         if (resolver != null) {
            resolver.unregisterContentObserver(this.observer);
         }
      }

   }

   public interface ScreenshotListener {
      void onNonScreenshotChange();

      void onScreenshot(String path);
   }
}
