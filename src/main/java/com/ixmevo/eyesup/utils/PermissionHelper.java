/*
 * Singleton that maps permission outcomes to string resource ids and routes a permission-request
 * result to one of three callbacks. The message methods that take arrays walk the parallel
 * permissions and grantResults arrays, set one denied flag per permission kind, and pick a message
 * from the pair of flags. dispatchPermissionResult first checks whether every result was granted,
 * then asks ActivityCompat whether any requested permission should show a rationale, and calls
 * exactly one PermissionCallback method. The getters without arguments return fixed resource ids.
 */
package com.ixmevo.eyesup.utils;

import android.app.Activity;
import android.support.v4.app.ActivityCompat;

import com.ixmevo.eyesup.R;

public final class PermissionHelper {
   /**
    * Created once in the static initializer; the private constructor keeps it the only instance.
    */
   public static final PermissionHelper INSTANCE;

   private PermissionHelper() {
   }

   public final int getAlbumAccessMessage() {
      return R.string.enable_album_access_in_settings;
   }

   public final int getCameraDeniedMessage() {
      return R.string.camera_denied;
   }

   public final int getCameraAccessMessage() {
      return R.string.enable_camera_access_in_settings;
   }

   public final int getStorageSettingsMessage() {
      return R.string.enable_storage_in_settings;
   }

   /**
    * Returns the same resource as getCameraAccessMessage.
    */
   public final int getCameraSettingsMessage() {
      return R.string.enable_camera_access_in_settings;
   }

   public final int getContactsAccessMessage() {
      return R.string.enable_contacts_access_in_settings;
   }

   public final int getLocationAccessMessage() {
      return R.string.enable_location_access_in_settings;
   }

   public final int getStorageDeniedMessage() {
      return R.string.storage_denied;
   }

   /**
    * grantResults must be at least as long as permissions, because each index of permissions is
    * also read from grantResults. A result of -1 marks that permission as denied, and a denied
    * read or write storage permission both set storageDenied.
    */
   public final int getCameraStorageMessage(String[] permissions, int[] grantResults) {
      kotlin.jvm.internal.Intrinsics.checkParameterIsNotNull(permissions, "permissions");
      kotlin.jvm.internal.Intrinsics.checkParameterIsNotNull(grantResults, "grantResults");
      boolean cameraDenied = false;
      boolean storageDenied = false;

      for(int index = 0; index < permissions.length; ++index) {
         String permission = permissions[index];
         int result = grantResults[index];
         if (kotlin.jvm.internal.Intrinsics.areEqual((Object)permission, (Object)"android.permission.CAMERA") && result == -1) {
            cameraDenied = true;
         } else if (kotlin.jvm.internal.Intrinsics.areEqual((Object)permission, (Object)"android.permission.WRITE_EXTERNAL_STORAGE") && result == -1 || kotlin.jvm.internal.Intrinsics.areEqual((Object)permission, (Object)"android.permission.READ_EXTERNAL_STORAGE") && result == -1) {
            storageDenied = true;
         }
      }

      // Camera alone gives camera_denied and storage alone gives storage_denied. Any other pair,
      // both denied or neither, gives storage_camera_denied. Example: CAMERA with -1 and
      // READ_EXTERNAL_STORAGE with 0 yields camera_denied.
      return cameraDenied && !storageDenied ? R.string.camera_denied : (!cameraDenied && storageDenied ? R.string.storage_denied : R.string.storage_camera_denied);
   }

   public final int getCameraAudioMessage(String[] permissions, int[] grantResults) {
      kotlin.jvm.internal.Intrinsics.checkParameterIsNotNull(permissions, "permissions");
      kotlin.jvm.internal.Intrinsics.checkParameterIsNotNull(grantResults, "grantResults");
      boolean cameraDenied = false;
      boolean audioDenied = false;

      for(int index = 0; index < permissions.length; ++index) {
         String permission = permissions[index];
         int result = grantResults[index];
         if (kotlin.jvm.internal.Intrinsics.areEqual((Object)permission, (Object)"android.permission.CAMERA") && result == -1) {
            cameraDenied = true;
         } else if (kotlin.jvm.internal.Intrinsics.areEqual((Object)permission, (Object)"android.permission.RECORD_AUDIO") && result == -1) {
            audioDenied = true;
         }
      }

      // Uses the same choice as the camera and storage case: if only one is denied, its own
      // settings message is returned. Otherwise the combined camera and mic message is returned,
      // including when nothing was denied.
      return cameraDenied && !audioDenied ? R.string.enable_camera_access_in_settings : (!cameraDenied && audioDenied ? R.string.enable_mic_access_in_settings : R.string.enable_camera_mic_access_in_settings);
   }

   public final int getStorageAudioMessage(String[] permissions, int[] grantResults) {
      kotlin.jvm.internal.Intrinsics.checkParameterIsNotNull(permissions, "permissions");
      kotlin.jvm.internal.Intrinsics.checkParameterIsNotNull(grantResults, "grantResults");
      boolean storageDenied = false;
      boolean audioDenied = false;

      for(int index = 0; index < permissions.length; ++index) {
         String permission = permissions[index];
         int result = grantResults[index];
         // Only WRITE_EXTERNAL_STORAGE counts here, so a denied READ_EXTERNAL_STORAGE leaves
         // storageDenied false.
         if (kotlin.jvm.internal.Intrinsics.areEqual((Object)permission, (Object)"android.permission.WRITE_EXTERNAL_STORAGE") && result == -1) {
            storageDenied = true;
         } else if (kotlin.jvm.internal.Intrinsics.areEqual((Object)permission, (Object)"android.permission.RECORD_AUDIO") && result == -1) {
            audioDenied = true;
         }
      }

      return storageDenied && !audioDenied ? R.string.enable_storage_in_settings : (!storageDenied && audioDenied ? R.string.enable_mic_access_in_settings : R.string.enable_mic_storage_access_in_settings);
   }

   public final void dispatchPermissionResult(Activity activity, String[] permissions, int[] grantResults, PermissionHelper.PermissionCallback callback) {
      kotlin.jvm.internal.Intrinsics.checkParameterIsNotNull(activity, "activity");
      kotlin.jvm.internal.Intrinsics.checkParameterIsNotNull(permissions, "permissions");
      kotlin.jvm.internal.Intrinsics.checkParameterIsNotNull(grantResults, "grantResults");
      kotlin.jvm.internal.Intrinsics.checkParameterIsNotNull(callback, "callback");
      // When the result array is empty, no callback runs at all.
      if (!(grantResults.length == 0)) {
         int index = 0;
         int count = grantResults.length;

         boolean allGranted;
         // Stops at the first result that is not 0; reaching the end without finding one means
         // every permission was granted.
         while(true) {
            if (index >= count) {
               allGranted = true;
               break;
            }

            if (grantResults[index] != 0) {
               allGranted = false;
               break;
            }

            ++index;
         }

         if (allGranted) {
            callback.onAllGranted();
         } else {
            // No rationale for any permission means the user chose not to be asked again.
            boolean noRationale = true;

            // The rationale check covers every requested permission, including granted ones, and a
            // single true answer is enough to choose onShowRationale.
            for(index = 0; index < permissions.length; ++index) {
               String permission = permissions[index];
               if (ActivityCompat.shouldShowRequestPermissionRationale(activity, permission)) {
                  noRationale = false;
               }
            }

            if (noRationale) {
               callback.onPermanentlyDenied();
            } else {
               callback.onShowRationale();
            }
         }

      }
   }

   static {
      PermissionHelper helper = new PermissionHelper();
      INSTANCE = helper;
   }

   /**
    * For each dispatchPermissionResult call with a non-empty result array, exactly one of these
    * methods is called.
    */
   public interface PermissionCallback {
      void onAllGranted();

      void onPermanentlyDenied();

      void onShowRationale();
   }
}
