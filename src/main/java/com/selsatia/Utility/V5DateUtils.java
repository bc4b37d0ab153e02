/*
 * Parses server timestamps and formats dates, times, UTC offsets and relative time spans for
 * display. Parsing tries the pattern with milliseconds first and falls back to the pattern without
 * them, reading both as GMT. The zone-aware display methods pass the caller's zone through
 * getTimePrefferedZone, which lets appWideTimePref override it app-wide and substitutes UTC for
 * null. They then format with the device's locale-aware date or time format. The two parsers are
 * shared static SimpleDateFormat instances whose zone is set again on each parse.
 */
package com.selsatia.Utility;

import android.content.Context;

import com.selsatia.enums.TimeZonePrefs;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

public final class V5DateUtils {
    static SimpleDateFormat simpleDateFormatType1 = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
    static SimpleDateFormat simpleDateFormatType2 = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");

    /**
     * Returns null when the text does not match; any exception, including one from a null string,
     * is printed and not rethrown. The passed format keeps its GMT zone after the call.
     */
    public static Date parseToDate(String dateString, SimpleDateFormat dateFormat){
        Date date = null;
        dateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
        try {
            date = dateFormat.parse(dateString);
        } catch (ParseException e) {
           e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return date;
    }

    /**
     * Type1 must go first: parse(String) accepts a matching prefix, so Type2 would also accept a
     * Type1 string and silently drop its milliseconds. Type1 quotes Z, so it is matched as literal
     * text, not read as a zone.
     */
    public static Date getDateFromV5DateString(String dateString){
        Date date = parseToDate(dateString, simpleDateFormatType1);
        if(date == null){
            date = parseToDate(dateString, simpleDateFormatType2);
        }
        return date;
    }
    /**
     * With UNIT_LOCAL, getTimePrefferedZone keeps the caller's zone; DEVICE_LOCAL and UTC replace
     * it.
     */
    public static TimeZonePrefs appWideTimePref = TimeZonePrefs.UNIT_LOCAL;// Set app wide time preference here.

    /**
     * Sets the zone on the passed format itself, so the format keeps that zone after the call.
     */
    public static String getUnitLocalDateStringForDisplay(Date date, TimeZone preferedTimeZone, DateFormat dateFormat){
        dateFormat.setTimeZone(preferedTimeZone);
        return dateFormat.format(date);
    }

    private static String getOffSetHoursAndMins(long offset){
        // toHours truncates toward zero, so 19800000 ms gives 5 hours; the minutes below are then
        // 330 - 300 = 30.
        long hours = TimeUnit.MILLISECONDS.toHours(offset);
        // Minutes left over after whole hours. For -5:30 the hours are -5 and the minutes -30.
        long minutes = (TimeUnit.MILLISECONDS.toMinutes(offset)-TimeUnit.HOURS.toMinutes(TimeUnit.MILLISECONDS.toHours(offset)));
        // A negative offset gets one "-" in front, e.g. "-5:30". Zero and positive offsets get an
        // explicit "+", e.g. "+05:30".
        if(hours<0 || minutes<0) {
            return String.format("-%d:%02d", -hours, -minutes);
        }
        else{
            return String.format("+%02d:%02d", hours, minutes);
        }
    }
    public static String getDefaultDateTimeStringForDisplay(Date date, TimeZone preferedTimeZone, Context mContext){
        preferedTimeZone = getTimePrefferedZone(preferedTimeZone);
        DateFormat dateFormat = android.text.format.DateFormat.getDateFormat(mContext);
        DateFormat timeFormat = android.text.format.DateFormat.getTimeFormat(mContext);
        String dateString = getUnitLocalDateStringForDisplay(date, preferedTimeZone, dateFormat);
        String timeString = getUnitLocalDateStringForDisplay(date, preferedTimeZone, timeFormat);
        // Uses the raw offset, which leaves out daylight saving, so a zone at UTC-5 always shows
        // "-5:00".
        return dateString + " "+timeString + " ("+getOffSetHoursAndMins(preferedTimeZone.getRawOffset()) +")";
    }

    public static String getDefaultDateStringForDisplay(Date date, TimeZone preferedTimeZone, Context mContext) {
        preferedTimeZone = getTimePrefferedZone(preferedTimeZone);
        DateFormat dateFormat = android.text.format.DateFormat.getDateFormat(mContext);

        return getUnitLocalDateStringForDisplay(date, preferedTimeZone, dateFormat);
    }
    public static String getTimeDefaultZoneOffset(TimeZone preferedTimeZone){
        preferedTimeZone = getTimePrefferedZone(preferedTimeZone);
        return getOffSetHoursAndMins(preferedTimeZone.getRawOffset());
    }

    public static TimeZone getTimePrefferedZone(TimeZone preferedTimeZone){
        switch (appWideTimePref){
           case DEVICE_LOCAL:
                preferedTimeZone = TimeZone.getDefault();
                break;
           case UTC:
                preferedTimeZone = TimeZone.getTimeZone(TimeZonePrefs.UTC.getTimeZonePref());
                break;
        }
        // A null zone is reached only under UNIT_LOCAL or another value that leaves it untouched;
        // it then falls back to UTC.
        if(preferedTimeZone == null){
            preferedTimeZone = TimeZone.getTimeZone(TimeZonePrefs.UTC.getTimeZonePref());
        }
        return preferedTimeZone;
    }

    public static String getDefaultTimeStringForDisplay(Date date, TimeZone preferedTimeZone, Context mContext){
        preferedTimeZone = getTimePrefferedZone(preferedTimeZone);
        DateFormat timeFormat = android.text.format.DateFormat.getTimeFormat(mContext);
        return getUnitLocalDateStringForDisplay(date, preferedTimeZone, timeFormat);
    }


    /**
     * Builds a span from the time between now and the given date, with " ago " (trailing space) on
     * each multi-part result. E.g. 49 hours gives 2 days, the days>1 branch, then 49 % 24 = 1 and
     * 49 / 24 = 2, so "2 days 1 hour ago ".
     */
    public static CharSequence getRelativeTimeSpanString(Date thumNailDate) {
        long currentTimeMillis = Calendar.getInstance().getTimeInMillis();
        long millis = (currentTimeMillis-thumNailDate.getTime());

        String timeStr = "";
        if (millis<0){
            timeStr = "In";
        } else {
            timeStr = "";
        }

        String timeStrPersis = "";
        if (millis<0){
            timeStrPersis = "";
        } else {
            timeStrPersis = " ago ";
        }

        // Uses 365-day years and 30-day months, e.g. 400 days gives 1 year and (400 % 365) / 30 =
        // 1 month. Exactly 365 days fails the strict check and shows "12 months 0 week ago ".
        long days = TimeUnit.MILLISECONDS.toDays(millis);
        if(days>365) {
            long dayOfYear = days % 365;
            long monthDays = dayOfYear / 30;
            long quitientYear = days / 365;

            timeStr = timeStr +getComponentStr((int) Math.floor(quitientYear), "year")+ " " +getComponentStr((int) Math.floor(monthDays), "month")+timeStrPersis;
        } else if(days>30) {
            long dayOfMonth = days % 30;
            long rm = dayOfMonth / 7;
            long quit = days / 30;

            timeStr = timeStr+getComponentStr((int) Math.floor(quit), "month")+ " " +getComponentStr((int) Math.floor(rm), "week")+timeStrPersis;
        }  else if(days>7) {
            long day_of_week = days%7;
            long quit = days/7;
            timeStr = timeStr +getComponentStr((int) Math.floor(quit), "week")+ " " +getComponentStr((int) Math.floor(day_of_week), "day")+timeStrPersis;
        } else if(days>1) {
            long MHours = TimeUnit.MILLISECONDS.toHours(millis);
            long HoursM = MHours % 24;
            long DOWithHour = MHours / 24;
            timeStr = timeStr +getComponentStr((int) DOWithHour, "day")+ " " +getComponentStr((int) HoursM, "hour")+timeStrPersis;
        } else {
            long hour = TimeUnit.MILLISECONDS.toHours(millis);
            long minute = TimeUnit.MILLISECONDS.toMinutes(millis);
            if(hour>0){
                long minBeforHourPart = minute%60;
                timeStr =timeStr + getComponentStr((int) hour, "hour")+ " " + getComponentStr((int) minBeforHourPart,"minute")+timeStrPersis;
            } else {
                long second = TimeUnit.MILLISECONDS.toSeconds(millis);
                if(minute>0){
                    long secBeforMinPart = second%60;
                    timeStr = timeStr +getComponentStr((int) minute, "minute")+ " " +getComponentStr((int) secBeforMinPart,"second")+timeStrPersis;

                } else {
                    // Under one minute only seconds are shown, without " ago ", e.g. 45 s gives
                    // "45 seconds".
                    timeStr = getComponentStr((int) second, "second");
                }
            }
        }

        return timeStr;
    }

    /**
     * Only values above 1 get a plural "s", so 0 and 1 stay singular, e.g. "0 minute" and "1
     * minute".
     */
    private static String getComponentStr(int duration, String unit) {
        String durationText;
        if (duration > 1) {
            durationText = duration + " " + unit + "s";
        } else {
            durationText = duration + " " + unit;
        }
        return durationText;
    }
}
