/*
 * Implements the gender-filtered nearby search as two chained server calls. updateNearbySettings
 * runs first with the caller's coordinates, then fetchNearbyUsers runs inside its success
 * callback. The second call's paged range callback is adapted to the plain ListCallback the caller
 * gave, and a failure at either step ends in callback.onError. The distance and visibility come
 * from PreferenceStore using the application context from EyesUpApplication, so the method takes
 * no Context argument.
 */
package com.ixmevo.eyesup.repository;

import android.content.Context;

import com.ixmevo.eyesup.EyesUpApplication;
import com.ixmevo.eyesup.callbacks.Callbacks;
import com.ixmevo.eyesup.callbacks.ServerRepository;
import com.ixmevo.eyesup.models.data.User;
import com.ixmevo.eyesup.models.repository.data.NearbySettings;
import com.ixmevo.eyesup.models.repository.request.NearbyRequest;
import com.ixmevo.eyesup.models.repository.request.NearbySettingsRequest;
import com.ixmevo.eyesup.preferences.PreferenceStore;
import com.ixmevo.eyesup.models.repository.request.NearByGenderRequest;
import com.ixmevo.eyesup.repository.api.NearbyUserService;

import java.util.List;

import kotlin.jvm.internal.Intrinsics;

public final class NearbyGenderFacade implements NearbyUserService {
   @Override
   public void searchNearbyUsers(NearByGenderRequest nearByGenderRequest, Callbacks.ListCallback<User> callback) {
      Intrinsics.checkParameterIsNotNull(nearByGenderRequest, "request");
      Intrinsics.checkParameterIsNotNull(callback, "callback");
      // The position is stored with the kept distance and visibility first; then the users near
      // it of the gender ("male" 0, "female" 1, any other for everyone) are fetched.
      Context context = EyesUpApplication.Companion.getAppContext();
      // 100f and true are the fallback values passed with the "nearby_distance" and
      // "nearby_visible" keys. The coordinates come from the request.
      NearbySettingsRequest settings = new NearbySettingsRequest(PreferenceStore.INSTANCE.getFloat(context, "nearby_distance", 100f),
            nearByGenderRequest.getLat(), nearByGenderRequest.getLong(), PreferenceStore.INSTANCE.getBoolean(context, "nearby_visible", true));
      // Example: "female" gives 1, "male" gives 0, and a null or any other string gives -1.
      // Calling equals on the literal avoids a NullPointerException when getGender returns null.
      int gender = "male".equals(nearByGenderRequest.getGender()) ? 0 : "female".equals(nearByGenderRequest.getGender()) ? 1 : -1;
      ServerRepository.INSTANCE.updateNearbySettings(settings, new Callbacks.ResultCallback<NearbySettings>() {
         @Override
         public void onResult(NearbySettings result) {
            // The second NearbyRequest argument is true exactly when gender is -1. Page and radius
            // are both fixed at 0, and the last two request arguments are always -1 and false.
            ServerRepository.INSTANCE.fetchNearbyUsers(0, 0, new NearbyRequest(gender, gender == -1, -1, false), new Callbacks.PageRangeCallback<User>() {
               @Override
               public void onSuccess(List<? extends User> items, int start, int end) {
                  // A null list is reported as an error with a null message rather than as an
                  // empty success. The start and end range values are dropped.
                  if (items != null) callback.onSuccess(items); else callback.onError(null);
               }

               @Override
               public void onError(String message, int start, int end) {
                  callback.onError(message);
               }
            });
         }

         @Override
         public void onError2(String message) {
            // A failed settings update ends the chain here, so no user search is made.
            callback.onError(message);
         }
      });
   }
}
