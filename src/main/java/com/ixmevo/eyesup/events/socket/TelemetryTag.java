/*
 * Declares an empty final type with no fields, constructors or methods of its own.
 */
package com.ixmevo.eyesup.events.socket;

public final class TelemetryTag {}
