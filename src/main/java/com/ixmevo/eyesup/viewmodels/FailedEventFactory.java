package com.ixmevo.eyesup.viewmodels;

import com.ixmevo.eyesup.livedata.SingleLiveEvent;

import kotlin.jvm.internal.Lambda;

/**
 * Shared stateless INSTANCE. Every call of invoke() builds a new SingleLiveEvent for the failed-fetch
 * signal.
 */
final class FailedEventFactory
      extends Lambda
      implements kotlin.jvm.functions.Function0 {

   public static final FailedEventFactory
      INSTANCE = new FailedEventFactory();

   FailedEventFactory() {
      super(0);
   }

   public final SingleLiveEvent<Boolean> createEvent() {
      return new SingleLiveEvent<Boolean>();
   }

   @Override
   public Object invoke() {
      return this.createEvent();
   }
}
