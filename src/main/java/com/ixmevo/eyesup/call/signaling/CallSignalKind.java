/*
 * Declares an empty final type with no fields, constructors or methods of its own.
 */
package com.ixmevo.eyesup.call.signaling;

public final class CallSignalKind {}
