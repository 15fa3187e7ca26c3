/*
 * Maps each CompressionEvent.Status ordinal to a case number for switch statements: PROGRESS to 1,
 * FAIL to 2 and CANCEL to 3. Any other status keeps the array default of 0.
 */
package com.ixmevo.eyesup.presenters;

import com.ixmevo.eyesup.models.events.CompressionEvent;

// Enum ordinal lookup table for switches over compression status.
public final class CompressionStatusSwitchMap {
    /**
     * The array is sized from values().length, so every status has a slot even if it is not listed
     * below.
     */
    public static final int[] $SwitchMap$com$ixmevo$eyesup$models$events$CompressionEvent$Status = new int[CompressionEvent.Status.values().length];

    static {
        $SwitchMap$com$ixmevo$eyesup$models$events$CompressionEvent$Status[CompressionEvent.Status.PROGRESS.ordinal()] = 1;
        $SwitchMap$com$ixmevo$eyesup$models$events$CompressionEvent$Status[CompressionEvent.Status.FAIL.ordinal()] = 2;
        $SwitchMap$com$ixmevo$eyesup$models$events$CompressionEvent$Status[CompressionEvent.Status.CANCEL.ordinal()] = 3;
    }
}
