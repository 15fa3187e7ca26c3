package com.ixmevo.eyesup.service

import android.content.Intent
import com.firebase.jobdispatcher.JobParameters
import com.firebase.jobdispatcher.JobService
import com.ixmevo.eyesup.call.signaling.CallRingPayload
import org.greenrobot.eventbus.EventBus
import org.json.JSONException
import org.json.JSONObject

/**
 * Runs the job ServerManager.scheduleJob schedules once a server is checked: the "jsonPayload"
 * extra is a call's "calls" payload (from a push when "isFromPushService"); VoipService is started
 * and the payload handed to it as the socket's "calls" event would be.
 */
class VoipJobService : JobService() {

    override fun onStartJob(job: JobParameters): Boolean {
        val payload = job.extras?.getString("jsonPayload") ?: return false
        try {
            startService(Intent(this, VoipService::class.java))
            // VoipService subscribes only once it is created, after this returns: the payload waits
            // on the bus (sticky), in the "calls" event's shape {o: payload}.
            EventBus.getDefault().postSticky(CallRingPayload(JSONObject().put("o", JSONObject(payload))))
        } catch (e: JSONException) {
            e.printStackTrace()
        }
        return false
    }

    override fun onStopJob(job: JobParameters): Boolean = false
}
