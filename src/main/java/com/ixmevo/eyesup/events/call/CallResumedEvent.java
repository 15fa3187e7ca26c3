package com.ixmevo.eyesup.events.call;

/**
 * Posted by VoipService when the call's media resumes (a remote offer arrived or ICE connected
 * again). It is its own event: the application's CallResumeRequest handler refreshes the device
 * and reconnects every socket, which would drop the call's signalling.
 */
public final class CallResumedEvent {}
