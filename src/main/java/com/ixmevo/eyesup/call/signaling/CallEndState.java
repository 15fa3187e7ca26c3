package com.ixmevo.eyesup.call.signaling;

import com.ixmevo.eyesup.models.data.User;

public final class CallEndState {
   private final CallEndState.CallEvent event;
   private final User user;
   /**
    * These boxed flags may be null; unboxing one without a check throws.
    */
   private final Boolean accepted;
   private final Boolean muted;
   private final Boolean onHold;
   private final String endMessage;
   private final String calleeId;
   private final Long timestamp;
   private final int attempts;
   private final Boolean incoming;
   private final Boolean ended;

   /**
    * The default leaves every flag null rather than false, both strings empty and the timestamp at
    * 0. Attempts start at -1, so a default state differs from one built with zero attempts.
    */
   public CallEndState() {
      this((CallEndState.CallEvent)null, (User)null, (Boolean)null, (Boolean)null, (Boolean)null, "", "", 0L, -1, (Boolean)null, (Boolean)null);
   }

   public CallEndState(CallEndState.CallEvent event, User user, Boolean accepted, Boolean muted, Boolean onHold, String endMessage, String calleeId, Long timestamp, int attempts, Boolean incoming, Boolean ended) {
      super();
      this.event = event;
      this.user = user;
      this.accepted = accepted;
      this.muted = muted;
      this.onHold = onHold;
      this.endMessage = endMessage;
      this.calleeId = calleeId;
      this.timestamp = timestamp;
      this.attempts = attempts;
      this.incoming = incoming;
      this.ended = ended;
   }

   public final CallEndState.CallEvent getEvent() {
      return this.event;
   }

   public final Boolean getAccepted() {
      return this.accepted;
   }

   public final Boolean getMuted() {
      return this.muted;
   }

   public final Boolean getOnHold() {
      return this.onHold;
   }

   public final String getEndMessage() {
      return this.endMessage;
   }

   public final String getCalleeId() {
      return this.calleeId;
   }

   /**
    * May return null when the full constructor got null, so check before unboxing.
    */
   public final Long getTimestamp() {
      return this.timestamp;
   }

   public final int getAttempts() {
      return this.attempts;
   }

   public final Boolean getIncoming() {
      return this.incoming;
   }

   public final Boolean getEnded() {
      return this.ended;
   }

   /**
    * The constant order fixes ordinal values; reordering changes ordinal() and compareTo results.
    */
   public static enum CallEvent {
      ACCEPTED,
      STARTED,
      UPDATED,
      START_CALL_TIMER,
      ENDED,
      FAIL,
      LATENCY_UPDATE,
      UPDATE_INCOMING;
   }
}
