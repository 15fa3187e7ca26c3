/*
 * Holds one participant's record: a participant string, a join date string, a read flag and an
 * active flag, each replaceable through its setter. Identity rests on the participant alone,
 * because equals and hashCode both read only that field. Two records with different dates or flags
 * but the same participant therefore count as equal in sets and maps, and changing the participant
 * after insertion moves the record to a different hash.
 */
package com.ixmevo.eyesup.models.data;

import com.ixmevo.eyesup.models.DataModel;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

public class ParticipantHistory extends DataModel {

    private String participant;

    private boolean hasRead;

    private String joinDate;

    private boolean isActive;

    @Override
    public boolean equals(Object obj) {
        // Intrinsics.areEqual treats two null participants as equal, so two records that both lack
        // a participant also compare equal.
        if (obj == null ||
                !(obj instanceof ParticipantHistory) ||
                !Intrinsics.areEqual(((ParticipantHistory) obj).participant,
                        participant))
            return false;

        return true;
    }

    @Override
    public int hashCode() {
        // A null participant hashes to 0, which keeps hashCode consistent with the null-tolerant
        // equals above.
        return participant == null ? 0 : participant.hashCode();
    }

    public final boolean getHasRead() {
        return hasRead;
    }

    public final String getJoinDate() {
        return joinDate;
    }

    public final String getParticipant() {
        return participant;
    }

    public final boolean isActive() {
        return isActive;
    }

    public final void setActive(boolean active) {
        isActive = active;
    }

    public final void setHasRead(boolean hasRead) {
        this.hasRead = hasRead;
    }

    public final void setJoinDate(String joinDate) {
        this.joinDate = joinDate;
    }

    public final void setParticipant(String participant) {
        this.participant = participant;
    }

    public ParticipantHistory(String participant, String joinDate,
                              boolean hasRead, boolean isActive) {
        this.participant = participant;
        this.joinDate = joinDate;
        this.hasRead = hasRead;
        this.isActive = isActive;
    }

    public ParticipantHistory() {
        // The defaults are empty strings and false flags, never nulls.
        this("", "", false, false);
    }

    // Each set bit in mask replaces the matching argument with its default value
    public ParticipantHistory(String participant, String joinDate,
                              boolean hasRead, boolean isActive,
                              int mask, DefaultConstructorMarker marker) {
        // For example, mask 5 (bits 1 and 4) yields participant "" and hasRead false, while
        // joinDate and isActive come from the arguments.
        this((mask & 1) != 0 ? "" : participant,
                (mask & 2) != 0 ? "" : joinDate,
                (mask & 4) != 0 ? false : hasRead,
                (mask & 8) != 0 ? false : isActive);
    }
}
