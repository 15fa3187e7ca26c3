package com.ixmevo.eyesup.models.repository.request;

/**
 * Declaration order fixes ordinal(): AND is 0 and OR is 1.
 */
public enum Condition {
    AND,
    OR
}
