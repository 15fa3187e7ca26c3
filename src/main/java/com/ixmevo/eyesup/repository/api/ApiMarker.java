package com.ixmevo.eyesup.repository.api;

/**
 * Declares no methods, so implementing it adds no behaviour.
 */
public interface ApiMarker {
}
