/*
 * Declares a single nearby-user search that takes a request object and reports users through a
 * ListCallback.
 */
package com.ixmevo.eyesup.repository.api;

import com.ixmevo.eyesup.callbacks.Callbacks.ListCallback;
import com.ixmevo.eyesup.models.data.User;
import com.ixmevo.eyesup.models.repository.request.NearByGenderRequest;

public interface NearbyUserService {
    void searchNearbyUsers(NearByGenderRequest request, ListCallback<User> callback);
}
