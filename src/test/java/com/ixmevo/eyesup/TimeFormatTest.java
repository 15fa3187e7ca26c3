/*
 * Robolectric test of toShortRelativeTime: ISO strings for now, 5 and 61 minutes ago must give the
 * app's just-now string and plural phrases.
 */
package com.ixmevo.eyesup;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import org.robolectric.RuntimeEnvironment;
import com.ixmevo.eyesup.utils.format.TimeFormatKt;
import org.joda.time.DateTime;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TimeFormatTest {
    @Test
    public void shortRelativeTimeReadsThePluralsOfTheResourceApk() {
        Context context = RuntimeEnvironment.getApplication();
        assertEquals(context.getString(R.string.just_now), TimeFormatKt.toShortRelativeTime(DateTime.now().toString(), context));
        assertEquals("5 minutes ago", TimeFormatKt.toShortRelativeTime(DateTime.now().minusMinutes(5).toString(), context));
        // 61 minutes must roll over into hours and use the singular form.
        assertEquals("1 hour ago", TimeFormatKt.toShortRelativeTime(DateTime.now().minusMinutes(61).toString(), context));
    }
}
