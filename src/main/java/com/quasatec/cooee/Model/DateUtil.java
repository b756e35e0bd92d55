/*
 * Turns a millisecond timestamp into a last-seen label. The public method first handles the
 * special values, then compares calendar fields of the timestamp against the current time. Recent
 * visits get a relative day name plus a 12-hour time from the private helpers, and older ones get
 * a fixed date format.
 */
package com.quasatec.cooee.Model;

import com.quasatec.cooee.android.ExceptionHandlers;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class DateUtil {

    /**
     * One formatter, shared by both methods, for any visit that is not within the last week.
     */
    private static DateFormat dateFormat = new SimpleDateFormat("dd/MM/yy h:mm a");

    public static String longDateToString(long date) {
        String timeString;
        /*
         * used to check when last seen log in
         */
        if (date == 0)
            return " Online ";

		/*
         * last seen time is not available
		 */
        else if (date == -1)
            return " Last seen unavailable ";

        Date lastVisit = new Date(date);
        Date currentDate = new Date(System.currentTimeMillis());

        // These are differences of day-of-month, month and year fields, not elapsed time, so the
        // day value can be negative across a month boundary.
        int days = currentDate.getDate() - lastVisit.getDate();
        int months = currentDate.getMonth() - lastVisit.getMonth();
        int years = currentDate.getYear() - lastVisit.getYear();
        // Only a month difference of 0 or 1 takes the relative path. A visit in December seen in
        // January gives -11 and falls to the fixed format.
        switch (months) {
            case 0:
                timeString = getLastString(days, lastVisit, years);
                break;

            case 1:
                Calendar calendar = Calendar.getInstance();
                calendar.setTime(lastVisit);
                // Adds the length of the visit's month to correct a negative day difference. For a
                // visit on the 30th of a 31-day month seen on the 2nd: 2 - 30 + 31 = 3 days.
                days += calendar.getActualMaximum(Calendar.DAY_OF_MONTH);
                timeString = getLastString(days, lastVisit, years);
                break;

            default:
                timeString = dateFormat.format(lastVisit);
                break;

        }
        return timeString;
    }

    private static String getLastString(int days, Date date, int years) {

        StringBuffer buffer = null;
        try {
            buffer = new StringBuffer("Last Seen ");
            // A year difference sends the same calendar month of an earlier year to the fixed
            // format, even when the day difference is small.
            if (days < 7 && years == 0) {
                switch (days) {
                    case 0:
                        buffer.append("Today ");
                        break;

                    case 1:
                        buffer.append("Yesterday ");
                        break;

                    default:
                        // Two to six days back shows the weekday name instead of Today or
                        // Yesterday.
                        buffer.append(getDay(date.getDay()));
                        break;
                }
                int hours = date.getHours();
                String dayTime;
                if (hours < 12)
                    dayTime = " AM";
                else {
                    // Converts to a 12-hour clock: 13 becomes 1 PM, and 12 stays 12 PM.
                    hours = hours == 12 ? hours : hours - 12;
                    dayTime = " PM";
                }
                // Minutes below ten get a leading zero, so 5 prints as 05.
                buffer.append(hours).append(":")
                        .append(date.getMinutes() < 10 ? "0" + date.getMinutes() : date.getMinutes())
                        .append(dayTime);

            } else {
                buffer.append(dateFormat.format(date));

            }
        } catch (Exception e) {
            // On any exception the trace is printed and reported, and whatever has been appended
            // so far is returned.
            e.printStackTrace();
            ExceptionHandlers.ServerExceptionNotifier(e);
        }
        return buffer.toString();
    }

    /**
     * Maps Date.getDay() values 0 to 6 onto Sunday to Saturday. The trailing space separates the
     * name from the time that follows, and any other value returns null.
     */
    private static String getDay(int day) {
        switch (day) {
            case 0:
                return "Sunday ";

            case 1:
                return "Monday ";

            case 2:
                return "Tuesday ";

            case 3:
                return "Wednesday ";

            case 4:
                return "Thursday ";

            case 5:
                return "Friday ";

            case 6:
                return "Saturday ";
        }
        return null;

    }


}
