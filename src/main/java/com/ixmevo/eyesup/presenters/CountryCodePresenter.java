/*
 * Loads the country code list from CountryCodeFacade and hands it to a CountryListView sorted by
 * name. start shows a loading state and requests the list, and each socket-connected event from
 * the EventBus shows the connected state and requests it again. Results and errors reach the view
 * only while the lifecycle is at least CREATED, so replies that arrive after that are dropped.
 * register and unregister bracket the event subscriptions.
 */
package com.ixmevo.eyesup.presenters;

import android.arch.lifecycle.Lifecycle;

import com.ixmevo.eyesup.R;
import com.ixmevo.eyesup.callbacks.Callbacks;
import com.ixmevo.eyesup.events.socket.TelemetryFlag;
import com.ixmevo.eyesup.events.socket.TelemetryTag;
import com.ixmevo.eyesup.models.data.CountryCode;
import com.ixmevo.eyesup.repository.CountryCodeFacade;
import com.ixmevo.eyesup.screens.views.CountryListView;

import java.util.Comparator;
import java.util.List;

import kotlin.collections.CollectionsKt;
import kotlin.jvm.internal.Intrinsics;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public final class CountryCodePresenter {
   private final Lifecycle lifecycle;
   private final CountryListView view;
   private CountryCodeFacade repository;

   /**
    * Each call passes a new listener, so overlapping calls each deliver their own result to the
    * view.
    */
   private final void loadCountries() {
      this.repository.fetchCountryCodes((Callbacks.ListChangeListener)(new Callbacks.ListChangeListener<CountryCode>() {
         @Override
         public void onItemsAdded(List<? extends CountryCode> countries) {
            if(CountryCodePresenter.this.lifecycle.getCurrentState().isAtLeast(Lifecycle.State.CREATED)) {
               // A null list is ignored, which leaves the view in its previous state, such as
               // loading.
               if(countries != null) {
                  CountryCodePresenter.this.view.onCountriesLoaded(CollectionsKt.sortedWith((Iterable)countries, (Comparator)(new CountryNameComparatorFirst())));
               }
            }

         }

         @Override
         public void onError2(String error) {
            if(CountryCodePresenter.this.lifecycle.getCurrentState().isAtLeast(Lifecycle.State.CREATED)) {
               // On failure the list is shown empty and the generic error string resource is
               // passed to setLevel.
               CountryCodePresenter.this.view.showEmpty();
               CountryCodePresenter.this.view.setLevel(R.string.errorMessageSomethingWentWrong);
            }

         }

         @Override
         public void onItemsReplaced(List<? extends CountryCode> countries) {
            if(CountryCodePresenter.this.lifecycle.getCurrentState().isAtLeast(Lifecycle.State.CREATED)) {
               if(countries != null) {
                  CountryCodePresenter.this.view.onCountriesLoaded(CollectionsKt.sortedWith((Iterable)countries, (Comparator)(new CountryNameComparatorSecond())));
               }
            }

         }
      }));
   }

   public final void start() {
      this.view.showLoading();
      this.loadCountries();
   }

   public final void register() {
      // EventBus refuses a second registration of the same subscriber, so this check lets register
      // be called more than once; unregister has no such check.
      if(!EventBus.getDefault().isRegistered(this)) {
         EventBus.getDefault().register(this);
      }

   }

   public final void unregister() {
      EventBus.getDefault().unregister(this);
   }

   @Subscribe(
      threadMode = ThreadMode.MAIN_ORDERED
   )
   public final void onSocketCompletelyConnected(TelemetryTag event) {
      Intrinsics.checkParameterIsNotNull(event, "event");
      // This handler does no lifecycle check, but the results of the reload are still gated by one
      // in the listener.
      this.view.showConnected();
      this.loadCountries();
   }

   @Subscribe(
      threadMode = ThreadMode.MAIN_ORDERED
   )
   public final void onSocketCompletelyDisconnected(TelemetryFlag event) {
      Intrinsics.checkParameterIsNotNull(event, "event");
      // The disconnected state is shown only when the flag is enabled; a disabled flag changes
      // nothing.
      if(event.isEnabled()) {
         this.view.showDisconnected();
      }

   }

   public CountryCodePresenter(CountryListView view, Lifecycle lifecycle) {
      Intrinsics.checkParameterIsNotNull(view, "view");
      Intrinsics.checkParameterIsNotNull(lifecycle, "lifecycle");
      this.view = view;
      this.lifecycle = lifecycle;
      this.repository = new CountryCodeFacade();
   }
}
