package com.ixmevo.eyesup.bus;

/**
 * Has no fields; asks the open chat to join its conversation's socket room again.
 */
public final class RejoinConversationEvent {}
