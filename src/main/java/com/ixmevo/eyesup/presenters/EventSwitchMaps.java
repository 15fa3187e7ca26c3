package com.ixmevo.eyesup.presenters;

import com.ixmevo.eyesup.call.signaling.CallEvent;
import com.ixmevo.eyesup.models.events.AccountEvent;

// Enum ordinal lookup tables for switches over event types.
public final class EventSwitchMaps {
    /**
     * Maps an enum ordinal to a switch case number. Ordinals not assigned stay 0, which means no
     * case.
     */
    public static final int[] $SwitchMap$com$ixmevo$eyesup$models$events$AccountEvent$Type = new int[AccountEvent.Type.values().length];
    /**
     * Assigned in the static block after the AccountEvent table is built.
     */
    public static final int[] $SwitchMap$com$ixmevo$eyesup$events$call$CallEvent$Status;

    static {
        $SwitchMap$com$ixmevo$eyesup$models$events$AccountEvent$Type[AccountEvent.Type.LOGOUT.ordinal()] = 1;
        // Because indexes come from ordinal() at class load, reordering the enum keeps the mapping
        // valid. Case numbers 1 to 7 follow the order set below.
        $SwitchMap$com$ixmevo$eyesup$events$call$CallEvent$Status = new int[CallEvent.Status.values().length];
        $SwitchMap$com$ixmevo$eyesup$events$call$CallEvent$Status[CallEvent.Status.LATENCY_UPDATE.ordinal()] = 1;
        $SwitchMap$com$ixmevo$eyesup$events$call$CallEvent$Status[CallEvent.Status.ACCEPTED.ordinal()] = 2;
        $SwitchMap$com$ixmevo$eyesup$events$call$CallEvent$Status[CallEvent.Status.STARTED.ordinal()] = 3;
        $SwitchMap$com$ixmevo$eyesup$events$call$CallEvent$Status[CallEvent.Status.UPDATED.ordinal()] = 4;
        $SwitchMap$com$ixmevo$eyesup$events$call$CallEvent$Status[CallEvent.Status.ENDED.ordinal()] = 5;
        $SwitchMap$com$ixmevo$eyesup$events$call$CallEvent$Status[CallEvent.Status.FAIL.ordinal()] = 6;
        $SwitchMap$com$ixmevo$eyesup$events$call$CallEvent$Status[CallEvent.Status.START_CALL_TIMER.ordinal()] = 7;
    }
}
