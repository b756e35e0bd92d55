/*
 * Checks the four kinds of text DateUtil.longDateToString returns: 0 gives the online label, -1
 * the unavailable label, the current time a "Last Seen Today" clock time, and a time 100 days back
 * a two-digit date with a clock time.
 */
package com.quasatec.cooee.Model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DateUtilTest {

    @Test
    public void lastSeenShowsOnlineUnavailableTodaysTimeOrTheDate() {
        assertEquals(" Online ", DateUtil.longDateToString(0));
        assertEquals(" Last seen unavailable ", DateUtil.longDateToString(-1));
        String now = DateUtil.longDateToString(System.currentTimeMillis());
        assertTrue(now, now.matches("Last Seen Today \\d{1,2}:\\d\\d [AP]M"));
        // 100L makes the product a long: 100 * 24 * 3600 * 1000 = 8,640,000,000 ms, which would
        // overflow an int.
        String longAgo = DateUtil.longDateToString(System.currentTimeMillis() - 100L * 24 * 3600 * 1000);
        assertTrue(longAgo, longAgo.matches("\\d\\d/\\d\\d/\\d\\d \\d{1,2}:\\d\\d [AP]M"));
    }
}
