/*
 * Receives SMS Retriever broadcasts and, when retrieval succeeded, pulls a four-digit code out of
 * the message text and posts it as a CodeReceivedEvent on the default EventBus. Other status
 * codes, such as a timeout, post nothing.
 */
package com.ixmevo.eyesup.service

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.text.TextUtils
import com.crashlytics.android.Crashlytics
import com.google.android.gms.auth.api.phone.SmsRetriever
import com.google.android.gms.common.api.CommonStatusCodes
import com.google.android.gms.common.api.Status
import com.ixmevo.eyesup.events.CodeReceivedEvent
import org.greenrobot.eventbus.EventBus
import java.util.regex.Pattern

class SmsCodeReceiver : BroadcastReceiver() {

    private val tag = SmsCodeReceiver::class.java.simpleName

    override fun onReceive(context: Context, intent: Intent) {
        try {
            if (SmsRetriever.SMS_RETRIEVED_ACTION == intent.action) {
                val extras = intent.extras
                if (extras != null) {
                    // A missing status makes this cast throw; the catch below logs it.
                    val status = extras.get(SmsRetriever.EXTRA_STATUS) as Status

                    when (status.statusCode) {
                        CommonStatusCodes.SUCCESS -> {
                            val sessionMessage = extras.getString(SmsRetriever.EXTRA_SMS_MESSAGE) as String
                            var smsCode: String? = null
                            // Takes the first four consecutive digits anywhere in the text: "Your
                            // code is 4821" yields "4821", and "123456" yields "1234".
                            val pattern = Pattern.compile("(\\d{4})") // 4 digits
                            val matcher = pattern.matcher(sessionMessage)
                            if (matcher.find()) {
                                smsCode = matcher.group(1)
                            }

                            // Posts only when a match was found; with no four-digit run, smsCode
                            // stays null and nothing is sent.
                            if (!TextUtils.isEmpty(smsCode) && TextUtils.isDigitsOnly(smsCode!!)) {
                                EventBus.getDefault().post(CodeReceivedEvent(smsCode))
                            }
                        }
                    }
                }
            }
        } catch (e: Exception) {
            Crashlytics.logException(e)
        }
    }
}
