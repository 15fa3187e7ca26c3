package com.ixmevo.eyesup.viewmodels;

import com.ixmevo.eyesup.livedata.SingleLiveEvent;

import kotlin.jvm.internal.Lambda;

/**
 * Shared stateless INSTANCE. Every call of a() builds a new SingleLiveEvent for the loading
 * signal.
 */
final class LoadingEventFactory
      extends Lambda
      implements kotlin.jvm.functions.Function0 {

   public static final LoadingEventFactory
      INSTANCE = new LoadingEventFactory();

   LoadingEventFactory() {
      super(0);
   }

   public final SingleLiveEvent<Boolean> createEvent() {
      return new SingleLiveEvent<Boolean>();
   }

   @Override
   public Object a() {
      return this.createEvent();
   }
}
