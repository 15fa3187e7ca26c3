package com.ixmevo.eyesup.viewmodels;

import com.ixmevo.eyesup.livedata.SingleLiveEvent;

import kotlin.jvm.internal.Lambda;

/**
 * Shared stateless INSTANCE. Every call of invoke() builds a new SingleLiveEvent for the success
 * signal.
 */
final class SuccessFlagEventFactory
      extends Lambda
      implements kotlin.jvm.functions.Function0 {

   public static final SuccessFlagEventFactory
      INSTANCE = new SuccessFlagEventFactory();

   SuccessFlagEventFactory() {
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
