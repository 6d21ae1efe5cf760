/*
 * Keeps one chosen moment both as epoch milliseconds and as year, month, day, hour and minute read
 * in the device's default time zone, with month counted from 0 as Calendar does. setDate replaces
 * the date and keeps hour and minute, setHour replaces hour and minute and keeps the date, and
 * setTimeMillis replaces everything from an instant. Each of them rebuilds timeMillis and timeDate
 * so that both forms stay in step.
 */
package com.dallatec.ecgpatch.models;

import java.util.Calendar;
import java.util.Date;

public class TimeSelected {
    /**
     * Stored exactly as given by the constructor and setTimeMillis, but trimmed to whole seconds
     * by setDate and setHour.
     */
    private long timeMillis;
    private int year;
    private int month;
    private int day;
    private int hour;
    private int minute;
    private Date timeDate;

    /**
     * The fields are split out of the instant in the device zone, which applies daylight time
     * itself, as Utils.UtcToLoc leaves the instant unshifted for the charts and cards.
     */
    public TimeSelected(long timeMillis) {

        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(timeMillis);
        this.timeMillis = timeMillis;

        year = calendar.get(Calendar.YEAR);
        month = calendar.get(Calendar.MONTH);
        day = calendar.get(Calendar.DAY_OF_MONTH);
        hour = calendar.get(Calendar.HOUR_OF_DAY);
        minute = calendar.get(Calendar.MINUTE);

        timeDate = calendar.getTime();
    }

    public int getYear() {
        return year;
    }

    public int getMonth() {
        return month;
    }

    public int getDay() {
        return day;
    }

    public int getHour() {
        return hour;
    }

    public int getMinute() {
        return minute;
    }

    public long getTimeMillis() {
        return timeMillis;
    }

    public Date getTimeDate() {
        return timeDate;
    }

    public void setDate(int yearTmp, int monthTamp, int dayTmp) {

        Calendar calendar = Calendar.getInstance();
        // This change to timeMillis is overwritten two lines down, so it has no lasting effect.
        if (calendar.getTimeZone().useDaylightTime()) timeMillis -= calendar.getTimeZone().getDSTSavings();
        calendar.set(yearTmp, monthTamp, dayTmp, hour, minute, 0);
        long t = calendar.getTimeInMillis();
        // Calendar.set leaves the current millisecond field in place, so the remainder is removed;
        // for example, t = 1,700,000,000,123 becomes 1,700,000,000,000.
        timeMillis = t - t % 1000;

        year = yearTmp;
        month = monthTamp;
        day = dayTmp;

        timeDate = calendar.getTime();
    }

    public void setHour(int hourTmp, int minuteTmp) {


        Calendar calendar = Calendar.getInstance();
        calendar.set(year, month, day, hourTmp, minuteTmp, 0);
        long t = calendar.getTimeInMillis();
        timeMillis = t - t % 1000;

        // Hour is read back from the calendar after set, while minute is stored exactly as passed
        // in.
        hour = calendar.get(Calendar.HOUR_OF_DAY);
        minute = minuteTmp;

        timeDate = calendar.getTime();
    }

    /**
     * Like the constructor, the fields are the instant's in the device zone.
     */
    public void setTimeMillis(long timeTmp) {


        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(timeTmp);
        timeMillis = timeTmp;

        year = calendar.get(Calendar.YEAR);
        month = calendar.get(Calendar.MONTH);
        day = calendar.get(Calendar.DAY_OF_MONTH);
        hour = calendar.get(Calendar.HOUR_OF_DAY);
        minute = calendar.get(Calendar.MINUTE);

        timeDate = calendar.getTime();
    }

    /**
     * Returns midnight of the stored date in the default zone, trimmed to whole seconds, without
     * changing any field.
     */
    public long getBeginningOfDay(){
        Calendar calendar = Calendar.getInstance();
        calendar.set(year, month, day, 0,0,0);
        long t = calendar.getTimeInMillis();
        return t - t % 1000;
    }
}
