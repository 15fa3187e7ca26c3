package com.ixmevo.eyesup.viewmodels;

import com.ixmevo.eyesup.livedata.SingleLiveEvent;

import f.f.b.k_2;

/**
 * Shared stateless INSTANCE. Every call of a() builds a new SingleLiveEvent for the loading
 * signal.
 */
final class LoadingEventFactory
      extends k_2
      implements f.f.a.a_2 {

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
