package com.ixmevo.eyesup.call.signaling

import com.ixmevo.eyesup.models.data.User

/**
 * A call event posted on the EventBus by VoipService (and by the stats observer for latency).
 * The boxed flags may be null: null means "not part of this update". The default leaves every flag
 * null, both strings empty, the duration at 0 and the latency at -1.
 */
class CallEndState(
        val event: CallEvent? = null,
        val user: User? = null,
        val remoteVideo: Boolean? = null,
        val localAudio: Boolean? = null,
        val speakerOn: Boolean? = null,
        val message: String? = "",
        val userId: String? = "",
        val duration: Long? = 0L,
        val latency: Int = -1,
        val remoteAudio: Boolean? = null,
        val localVideo: Boolean? = null
) {

    /**
     * The constant order fixes ordinal values; reordering changes ordinal() and compareTo results.
     */
    enum class CallEvent {
        ACCEPTED,
        STARTED,
        UPDATED,
        START_CALL_TIMER,
        ENDED,
        FAIL,
        LATENCY_UPDATE,
        UPDATE_INCOMING
    }
}
