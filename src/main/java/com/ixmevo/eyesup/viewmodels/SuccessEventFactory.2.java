package com.ixmevo.eyesup.viewmodels;

import com.ixmevo.eyesup.livedata.SingleLiveEvent;

import f.f.b.k_2;

/**
 * Shared stateless INSTANCE. Every call of a() builds a new SingleLiveEvent for the success
 * signal.
 */
final class SuccessEventFactory
      extends k_2
      implements f.f.a.a_2 {

   public static final SuccessEventFactory
      INSTANCE = new SuccessEventFactory();

   SuccessEventFactory() {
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
