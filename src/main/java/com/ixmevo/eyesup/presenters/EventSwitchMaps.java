/*
 * Holds two ordinal-to-case tables for switch statements. In the AccountEvent.Type table only
 * LOGOUT is mapped, to 1. In the table for the CallEvent enum nested in CallEndState,
 * LATENCY_UPDATE through START_CALL_TIMER map to 1 through 7 in the listed order. Constants that
 * are not listed read 0.
 */
package com.ixmevo.eyesup.presenters;

import com.ixmevo.eyesup.call.signaling.CallEndState;
import com.ixmevo.eyesup.models.events.AccountEvent;

// Enum ordinal lookup tables for switches over event types.
public final class EventSwitchMaps {
    public static final int[] $SwitchMap$com$ixmevo$eyesup$models$events$AccountEvent$Type = new int[AccountEvent.Type.values().length];
    /**
     * This array is not initialized at its declaration; the static block creates it before filling
     * it, so the creation must stay ahead of those assignments.
     */
    public static final int[] $SwitchMap$com$ixmevo$eyesup$events$call$CallEvent$Status;

    static {
        $SwitchMap$com$ixmevo$eyesup$models$events$AccountEvent$Type[AccountEvent.Type.LOGOUT.ordinal()] = 1;
        $SwitchMap$com$ixmevo$eyesup$events$call$CallEvent$Status = new int[CallEndState.CallEvent.values().length];
        $SwitchMap$com$ixmevo$eyesup$events$call$CallEvent$Status[CallEndState.CallEvent.LATENCY_UPDATE.ordinal()] = 1;
        $SwitchMap$com$ixmevo$eyesup$events$call$CallEvent$Status[CallEndState.CallEvent.ACCEPTED.ordinal()] = 2;
        $SwitchMap$com$ixmevo$eyesup$events$call$CallEvent$Status[CallEndState.CallEvent.STARTED.ordinal()] = 3;
        $SwitchMap$com$ixmevo$eyesup$events$call$CallEvent$Status[CallEndState.CallEvent.UPDATED.ordinal()] = 4;
        $SwitchMap$com$ixmevo$eyesup$events$call$CallEvent$Status[CallEndState.CallEvent.ENDED.ordinal()] = 5;
        $SwitchMap$com$ixmevo$eyesup$events$call$CallEvent$Status[CallEndState.CallEvent.FAIL.ordinal()] = 6;
        $SwitchMap$com$ixmevo$eyesup$events$call$CallEvent$Status[CallEndState.CallEvent.START_CALL_TIMER.ordinal()] = 7;
    }
}
