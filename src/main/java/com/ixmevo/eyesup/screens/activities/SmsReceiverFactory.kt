/*
 * A single function object that builds a new SmsCodeReceiver each time it is invoked.
 */
package com.ixmevo.eyesup.screens.activities

import com.ixmevo.eyesup.service.SmsCodeReceiver

internal object SmsReceiverFactory : () -> SmsCodeReceiver {
    override fun invoke(): SmsCodeReceiver {
        return SmsCodeReceiver()
    }
}
