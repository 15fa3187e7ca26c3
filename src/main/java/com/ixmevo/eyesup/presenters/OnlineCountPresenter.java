/*
 * Listens on the EventBus and reflects three events on a ToggleView: a friends-online count shown
 * as a badge, a contact tab selection and a socket connection. The tab selection and the socket
 * connection both refresh the current fragment. The latest accepted count is kept and returned by
 * getOnlineCount, which stays 0 until a count is accepted. Each register must be matched by
 * unregister.
 */
package com.ixmevo.eyesup.presenters;

import android.arch.lifecycle.Lifecycle;

import com.ixmevo.eyesup.events.socket.TelemetryTag;
import com.ixmevo.eyesup.models.events.FriendsOnlineCountEvent;
import com.ixmevo.eyesup.models.events.MainNavContactSelectedEvent;
import com.ixmevo.eyesup.screens.views.ToggleView;
import com.ixmevo.eyesup.utils.DelayedTaskScheduler;

import kotlin.jvm.internal.Intrinsics;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public final class OnlineCountPresenter {
   private int onlineCount;
   private final ToggleView view;
   private final Lifecycle lifecycle;
   private final DelayedTaskScheduler executor;

   public final int getOnlineCount() {
      return this.onlineCount;
   }

   public final void register() {
      // There is no isRegistered check, so calling register a second time without unregister in
      // between makes EventBus throw.
      EventBus.getDefault().register(this);
   }

   public final void unregister() {
      EventBus.getDefault().unregister(this);
   }

   @Subscribe(
      threadMode = ThreadMode.MAIN
   )
   public final void onMainTabSelectedEvent(MainNavContactSelectedEvent event) {
      Intrinsics.checkParameterIsNotNull(event, "event");
      this.view.refreshCurrentFragment();
   }

   @Subscribe(
      threadMode = ThreadMode.MAIN
   )
   public void onOnlineCountEvent(FriendsOnlineCountEvent event) {
      Intrinsics.checkParameterIsNotNull(event, "event");
      // Counts that arrive below CREATED are dropped, so the stored count and the badge keep their
      // previous value.
      if(this.lifecycle.getCurrentState().isAtLeast(Lifecycle.State.CREATED)) {
         this.onlineCount = event.getCount();
         this.view.setActiveBadge(this.onlineCount);
      }

   }

   @Subscribe(
      threadMode = ThreadMode.MAIN_ORDERED
   )
   public void onSocketCompletelyConnected(TelemetryTag event) {
      Intrinsics.checkParameterIsNotNull(event, "event");
      // Marks all pages for a reload and refreshes the shown one. There is no lifecycle check on
      // this event.
      this.view.setPendingRefresh(true);
      this.view.refreshCurrentFragment();
   }

   public OnlineCountPresenter(ToggleView view, Lifecycle lifecycle) {
      Intrinsics.checkParameterIsNotNull(view, "view");
      Intrinsics.checkParameterIsNotNull(lifecycle, "lifecycle");
      this.view = view;
      this.lifecycle = lifecycle;
      this.executor = new DelayedTaskScheduler();
   }
}
