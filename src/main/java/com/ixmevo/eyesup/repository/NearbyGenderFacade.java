package com.ixmevo.eyesup.repository;

import com.ixmevo.eyesup.callbacks.Callbacks;
import com.ixmevo.eyesup.models.data.User;
import com.ixmevo.eyesup.models.repository.request.NearByGenderRequest;
import com.ixmevo.eyesup.repository.api.NearbyUserService;

import kotlin.jvm.internal.Intrinsics;

/**
 * NearbyUserService implementation whose search takes a NearByGenderRequest and a ListCallback of
 * users.
 */
public final class NearbyGenderFacade implements NearbyUserService {
   @Override
   public void searchNearbyUsers(NearByGenderRequest nearByGenderRequest, Callbacks.ListCallback<User> callback) {
      Intrinsics.checkParameterIsNotNull(nearByGenderRequest, "request");
      Intrinsics.checkParameterIsNotNull(callback, "callback");
   }
}
