/*
 * Pairs a participant string with a read flag, both replaceable through setters.
 */
package com.ixmevo.eyesup.models.data;

import com.ixmevo.eyesup.models.DataModel;

import kotlin.jvm.internal.DefaultConstructorMarker;

public class ReadStatus extends DataModel {

    private String participant;

    private boolean hasRead;

    public final boolean getHasRead() {
        return hasRead;
    }

    public final String getParticipant() {
        return participant;
    }

    public final void setHasRead(boolean hasRead) {
        this.hasRead = hasRead;
    }

    public final void setParticipant(String participant) {
        this.participant = participant;
    }

    public ReadStatus(String participant, boolean hasRead) {
        this.participant = participant;
        this.hasRead = hasRead;
    }

    public ReadStatus() {
        // The defaults are an empty participant and false.
        this("", false);
    }

    // Each set bit in mask replaces the matching argument with its default value
    public ReadStatus(String participant, boolean hasRead, int mask,
                      DefaultConstructorMarker marker) {
        // For example, mask 2 keeps the given participant but forces hasRead to false.
        this((mask & 1) != 0 ? "" : participant,
                (mask & 2) != 0 ? false : hasRead);
    }
}
