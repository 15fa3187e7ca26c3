package com.ixmevo.eyesup.repository;

import com.ixmevo.eyesup.callbacks.Callbacks;
import com.ixmevo.eyesup.models.data.User;
import com.ixmevo.eyesup.models.repository.request.NearByGenderRequest;
import com.ixmevo.eyesup.repository.api.NearbyUserService;

import f.f.b.Intrinsics;

/**
 * NearbyUserService implementation whose search takes a NearByGenderRequest and a ListCallback of
 * users.
 */
public final class NearbyGenderFacade implements NearbyUserService {
   @Override
   public void searchNearbyUsers(NearByGenderRequest nearByGenderRequest, Callbacks.ListCallback<User> callback) {
      Intrinsics.b(nearByGenderRequest, "request");
      Intrinsics.b(callback, "callback");
   }
}
