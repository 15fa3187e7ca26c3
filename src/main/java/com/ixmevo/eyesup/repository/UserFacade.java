/*
 * A process-wide singleton, created once in the static initializer, that reads and writes user,
 * device and conversation data in ModelCache.instance. It forwards the current-user,
 * notification-count and announcement fetches to ServerRepository.INSTANCE. getCurrentUser takes
 * the user from the cached current Device rather than from the currentUser field, so
 * setCurrentUser does not change what getCurrentUser returns.
 */
package com.ixmevo.eyesup.repository;

import com.ixmevo.eyesup.cache.ModelCache;
import com.ixmevo.eyesup.callbacks.Callbacks;
import com.ixmevo.eyesup.callbacks.ServerRepository;
import com.ixmevo.eyesup.models.data.Conversation;
import com.ixmevo.eyesup.models.data.Device;
import com.ixmevo.eyesup.models.data.User;
import com.ixmevo.eyesup.models.repository.data.Announcement;
import com.ixmevo.eyesup.models.repository.data.NotifsCount;

import kotlin.jvm.internal.Intrinsics;

public final class UserFacade {
   public static final UserFacade INSTANCE;
   /**
    * Static, so a single value is shared across the process; only setCurrentUser writes it.
    */
   private static User currentUser;

   /**
    * Private, so INSTANCE is the only instance.
    */
   private UserFacade() {
   }

   public static User getCurrentUser() {
      Device device = ModelCache.instance.getCurrentDevice();
      // Returns null when no device is cached; otherwise it returns the device's user.
      return device != null ? device.getUser() : null;
   }

   public final User getUserById(String id) {
      Intrinsics.checkParameterIsNotNull(id, "id");
      // Looks the user up only in the local cache; no server request is made.
      return ModelCache.instance.getUserById(id);
   }

   public final void fetchCurrentUser(Callbacks.ResultCallback<User> callback) {
      Intrinsics.checkParameterIsNotNull(callback, "callback");
      ServerRepository.INSTANCE.fetchCurrentUser(callback);
   }

   public final void saveConversation(Conversation conversation) {
      Intrinsics.checkParameterIsNotNull(conversation, "conversation");
      ModelCache cache = ModelCache.instance;
      // Writes to the local cache only.
      cache.saveConversation(conversation);
   }

   public final void saveDevice(Device device) {
      Intrinsics.checkParameterIsNotNull(device, "device");
      ModelCache.instance.saveDevice(device);
   }

   public final void setCurrentUser(User user) {
      // Accepts null without a check, unlike the other setters here.
      currentUser = user;
   }

   public final void fetchNotifsCount(Callbacks.ResultCallback<NotifsCount> callback) {
      Intrinsics.checkParameterIsNotNull(callback, "callback");
      ServerRepository.INSTANCE.fetchNotifCounts(callback);
   }

   public final void saveUser(User user) {
      // A null user is skipped silently, while the other save methods throw on null through
      // Intrinsics.
      if (user != null){
         ModelCache.instance.saveCurrentUser(user);
      }
   }

   public final void fetchAnnouncement(Callbacks.ResultCallback<Announcement> callback) {
      Intrinsics.checkParameterIsNotNull(callback, "callback");
      ServerRepository.INSTANCE.fetchAnnouncements(callback);
   }

   static {
      // Runs once when the class is initialised, so INSTANCE is set before any code can read it.
      UserFacade instance = new UserFacade();
      INSTANCE = instance;
   }
}
