package com.quasatec.cooee.Model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DateUtilTest {

    @Test
    public void lastSeenShowsOnlineUnavailableOrTodaysTime() {
        assertEquals(" Online ", DateUtil.longDateToString(0));
        assertEquals(" Last seen unavailable ", DateUtil.longDateToString(-1));
        String now = DateUtil.longDateToString(System.currentTimeMillis());
        assertTrue(now, now.matches("Last Seen Today \\d{1,2}:\\d\\d [AP]M"));
    }
}
