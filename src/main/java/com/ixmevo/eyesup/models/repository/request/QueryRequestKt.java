package com.ixmevo.eyesup.models.repository.request;

/**
 * Has no members, and being final it cannot be subclassed.
 */
public final class QueryRequestKt {
}
