package com.ixmevo.eyesup.models.repository.request;

/**
 * Declaration order fixes ordinal(), from EQUAL_TO at 0 through IN at 4. Reordering changes those
 * values.
 */
public enum Op {
    EQUAL_TO,
    NOT_EQUAL_TO,
    LIMIT,
    SORT,
    IN
}
