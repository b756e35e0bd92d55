/*
 * Static helpers that read the current time and turn epoch-millisecond values into text in the
 * device's default locale and time zone. Each formatter builds a new SimpleDateFormat per call,
 * and on any exception it reports the error and returns an empty string. getRosterTime compares
 * the getChatDate strings for now and for the given time to choose between time-of-day output and
 * day-month output.
 */
package com.quasatec.cooee.android;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class CMTimeStamp {
    public static String getSentTime()
    {
        java.util.Date date = new java.util.Date();
        return date.toLocaleString();
    }

    /**
     * Calendar.getTimeInMillis returns milliseconds since the epoch, so the zone passed here does
     * not change the value. It matches System.currentTimeMillis, which is also the fallback.
     */
    public static Long getCurrentTime()
    {
        try
        {
            Calendar cal = Calendar.getInstance(TimeZone.getDefault());
            return  cal.getTimeInMillis();
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
            ExceptionHandlers.ServerExceptionNotifier(ex);
            return System.currentTimeMillis();
        }
    }

    /**
     * Returns the current epoch milliseconds plus the given offset. For example, an offset of 5000
     * gives a value five seconds ahead of now. The UTC calendar does not change the epoch value.
     */
    public static Long getUTCurrentTime(long time)
    {
        try {
            Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
            return cal.getTimeInMillis() + time;
        }catch(Exception ex){
            ex.printStackTrace();
            ExceptionHandlers.ServerExceptionNotifier(ex);
            return System.currentTimeMillis();
        }
    }

    /**
     * A null argument throws NullPointerException when it is unboxed, and nothing here catches it.
     */
    public static String parseDate(Long date)
    {
        Date d = new Date(date);

        return d.toLocaleString();
    }

    /**
     * Two-digit day followed by the short month name. A null date fails on unboxing inside the try
     * block, so the result is "".
     */
    public static String getDate(Long date)
    {
        try {
            // Create a DateFormatter object for displaying date in specified format.
            Date d = new Date(date);
            SimpleDateFormat formatter = new SimpleDateFormat("dd MMM", Locale.getDefault());

            return formatter.format(d);
        }catch(Exception ex){
            ex.printStackTrace();
            ExceptionHandlers.ServerExceptionNotifier(ex);
            return "";
        }
    }

    /**
     * Today's date as year-month-day digits, based on getCurrentTime and the default zone.
     */
    public static String getBakupDate()
    {
        try {
            // Create a DateFormatter object for displaying date in specified format.
            Date d = new Date(getCurrentTime());
            SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());

            return formatter.format(d);
        }catch(Exception ex){
            ex.printStackTrace();
            ExceptionHandlers.ServerExceptionNotifier(ex);
            return "";
        }
    }

    /**
     * Month, day and year together. getRosterTime relies on this string holding the full calendar
     * date, so equal strings mean the same day.
     */
    public static String getChatDate(Long date)
    {
        try {
            // Create a DateFormatter object for displaying date in specified format.
            Date d = new Date(date);
            SimpleDateFormat formatter = new SimpleDateFormat("MMM dd, yyyy", Locale.getDefault());

            return formatter.format(d);
        }catch(Exception ex){
            ex.printStackTrace();
            ExceptionHandlers.ServerExceptionNotifier(ex);
            return "";
        }
    }

    public static String getDateTime(Long date)
    {
        try {
            // Create a DateFormatter object for displaying date in specified format.
            Date d = new Date(date);
            SimpleDateFormat formatter = new SimpleDateFormat("dd MMM yyyy hh:mm a", Locale.getDefault());

            return formatter.format(d);
        }catch(Exception ex){
            ex.printStackTrace();
            ExceptionHandlers.ServerExceptionNotifier(ex);
            return "";
        }
    }

    /**
     * Unlike the other formatters, a null date is checked up front and gives "" without reporting
     * an exception. The output is a twelve-hour time with an AM/PM marker.
     */
    public static String getTime(Long date)
    {
        try {
            if (date == null)
                return "";

            // Create a DateFormatter object for displaying date in specified format.
            Date d = new Date(date);
            SimpleDateFormat formatter = new SimpleDateFormat("hh:mm a", Locale.getDefault());

            return formatter.format(d);
        }catch(Exception ex){
            ex.printStackTrace();
            ExceptionHandlers.ServerExceptionNotifier(ex);
            return "";
        }
    }

    /**
     * Shows the time when the message's day, month and year match today's, and otherwise the day
     * and month.
     */
    public static String getRosterTime(Long date)
    {
        try {
            String sCurrDate = CMTimeStamp.getChatDate(CMTimeStamp.getCurrentTime());
            String sMsgDate = CMTimeStamp.getChatDate(date);

            if (sCurrDate.equals(sMsgDate)) {
                return CMTimeStamp.getTime(date);
            } else {
                return CMTimeStamp.getDate(date);
            }
        }catch(Exception ex){
            ex.printStackTrace();
            ExceptionHandlers.ServerExceptionNotifier(ex);
            return "";
        }
    }

    /**
     * Day, short month and twelve-hour time with an AM/PM marker.
     */
    public static String getMessageInfoTime(Long date)
    {
        try{
            Date d = new Date(date);
            SimpleDateFormat formatter = new SimpleDateFormat("dd MMM, hh:mm a", Locale.getDefault());

            return formatter.format(d);
        }catch(Exception ex){
            ex.printStackTrace();
            ExceptionHandlers.ServerExceptionNotifier(ex);
            return "";
        }
    }
}
