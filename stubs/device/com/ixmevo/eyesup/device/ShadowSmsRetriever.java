package com.ixmevo.eyesup.device;

import android.app.Activity;
import android.content.Context;
import com.google.android.gms.auth.api.phone.SmsRetriever;
import com.google.android.gms.auth.api.phone.SmsRetrieverClient;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * The phone's Play services SMS Retriever: starting it succeeds; the SMS it would retrieve arrive
 * through the device stand-in's `sms` command as SMS_RETRIEVED broadcasts.
 */
@Implements(SmsRetriever.class)
public class ShadowSmsRetriever {
    @Implementation
    protected static SmsRetrieverClient getClient(Context context) {
        return new Client(context);
    }

    @Implementation
    protected static SmsRetrieverClient getClient(Activity activity) {
        return new Client(activity);
    }

    private static final class Client extends SmsRetrieverClient {
        Client(Context context) {
            super(context);
        }

        @Override
        public Task<Void> startSmsRetriever() {
            return Tasks.forResult(null);
        }
    }
}
