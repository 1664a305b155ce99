/*
 * Holds a time of day as separate hour, minute and second ints, built from explicit values, a
 * Calendar, the current clock, or a colon-separated string. Setters and the add methods cap each
 * field at its maximum, while constructors and setTime store values unchecked. The equals, before
 * and after methods copy both times into fresh Calendar instances with milliseconds zeroed and let
 * Calendar compare them. The format methods pad each field to two digits through one shared
 * formatter.
 */
package com.telleza.api.model;

import java.io.Serializable;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.Calendar;

/**
 * Representão de uma hora.
 */
public class Time implements Serializable {

    private static final long serialVersionUID = -6543832862683927769L;

    /**
     * Upper bounds used only by the setters, and so by the add methods; the constructors do not
     * apply them.
     */
    private static final int MAX_HOUR = 23;

    private static final int MAX_MINUTE = 59;

    private static final int MAX_SECOND = 59;

    private int hour;

    private int minute;

    private int second;

    /**
     * Pattern "00" pads single digits, so 7 formats as "07" and 12 as "12"; one static instance
     * serves every Time.
     */
    private static NumberFormat formatter = new DecimalFormat("00");

    public Time(int hour, int minute, int second) {
        this.hour = hour;
        this.minute = minute;
        this.second = second;
    }

    public Time(Calendar calendar) {
        this(calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE), calendar.get(Calendar.SECOND));
    }

    public Time() {
        this(Calendar.getInstance());
    }

    /**
     * Parts are read left to right and any part not given keeps the field default of 0, so "08:30"
     * gives 08:30:00; a non-numeric part makes Integer.parseInt throw NumberFormatException.
     */
    public Time(String time) {
        String[] parts = time.split(":");

        if(parts.length > 0)
            hour = Integer.parseInt(parts[0]);

        if(parts.length > 1)
            minute = Integer.parseInt(parts[1]);

        if(parts.length > 2)
            second = Integer.parseInt(parts[2]);
    }

    public int getHour() {
        return hour;
    }

    /**
     * Only values above 23 are capped; smaller values, negatives included, are stored as given.
     */
    public void setHour(int hour) {
        if(hour > MAX_HOUR) {
            this.hour = MAX_HOUR;
        } else {
            this.hour = hour;
        }
    }

    /**
     * The sum is capped rather than wrapped, and nothing carries between fields: 22 plus 3 gives
     * 25, which setHour stores as 23.
     */
    public void addHour(int hours) {
        setHour(getHour() + hours);
    }

    public int getMinute() {
        return minute;
    }

    public void setMinute(int minute) {
        if(minute > MAX_MINUTE) {
            this.minute = MAX_MINUTE;
        } else {
            this.minute = minute;
        }
    }

    /**
     * Same capping as addHour: minute 50 plus 20 gives 70, stored as 59, and the hour does not
     * change.
     */
    public void addMinute(int minutes) {
        setMinute(getMinute() + minutes);
    }

    public int getSecond() {
        return second;
    }

    public void setSecond(int second) {
        if(second > MAX_SECOND) {
            this.second = MAX_SECOND;
        } else {
            this.second = second;
        }
    }

    public void addSecond(int seconds) {
        setSecond(getSecond() + seconds);
    }

    @Override
    public boolean equals(final Object object) {
        boolean equals = false;

        if(object instanceof Time) {
            // Milliseconds are zeroed on both calendars so that only the three fields and the
            // calendars' other settings decide the result.
            Calendar calendar = Calendar.getInstance();
            calendar.set(Calendar.HOUR_OF_DAY, this.hour);
            calendar.set(Calendar.MINUTE, this.minute);
            calendar.set(Calendar.SECOND, this.second);
            calendar.set(Calendar.MILLISECOND, 0);

            Time time = (Time) object;
            Calendar calendarToCompare = Calendar.getInstance();
            calendarToCompare.set(Calendar.HOUR_OF_DAY, time.getHour());
            calendarToCompare.set(Calendar.MINUTE, time.getMinute());
            calendarToCompare.set(Calendar.SECOND, time.getSecond());
            calendarToCompare.set(Calendar.MILLISECOND, 0);

            equals = calendar.equals(calendarToCompare);
        }

        return equals;
    }

    /**
     * Seconds since midnight, so times that equals matches share a hash.
     */
    @Override
    public int hashCode() {
        // For example, 01:02:03 hashes to (1 * 60 + 2) * 60 + 3 = 3723.
        return (hour * 60 + minute) * 60 + second;
    }

    /**
     * Builds the two calendars the same way as equals and returns true only when this time falls
     * strictly later.
     */
    public boolean after(Time time) {
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY, this.hour);
        calendar.set(Calendar.MINUTE, this.minute);
        calendar.set(Calendar.SECOND, this.second);
        calendar.set(Calendar.MILLISECOND, 0);

        Calendar calendarToCompare = Calendar.getInstance();
        calendarToCompare.set(Calendar.HOUR_OF_DAY, time.getHour());
        calendarToCompare.set(Calendar.MINUTE, time.getMinute());
        calendarToCompare.set(Calendar.SECOND, time.getSecond());
        calendarToCompare.set(Calendar.MILLISECOND, 0);

        return calendar.after(calendarToCompare);
    }

    public boolean before(Time time) {
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY, this.hour);
        calendar.set(Calendar.MINUTE, this.minute);
        calendar.set(Calendar.SECOND, this.second);
        calendar.set(Calendar.MILLISECOND, 0);

        Calendar calendarToCompare = Calendar.getInstance();
        calendarToCompare.set(Calendar.HOUR_OF_DAY, time.getHour());
        calendarToCompare.set(Calendar.MINUTE, time.getMinute());
        calendarToCompare.set(Calendar.SECOND, time.getSecond());
        calendarToCompare.set(Calendar.MILLISECOND, 0);

        return calendar.before(calendarToCompare);
    }

    /**
     * Copies the three fields directly, skipping the setter caps.
     */
    public void setTime(Time that) {
        this.hour = that.getHour();
        this.minute = that.getMinute();
        this.second = that.getSecond();
    }

    public String format() {
        return formatter.format(hour)
                + ":" + formatter.format(minute)
                + ":" + formatter.format(second);
    }

    /**
     * Same padding as format, without seconds: 9:05:30 gives "09:05".
     */
    public String formatHourAndMinute() {
        return formatter.format(hour)
                + ":" + formatter.format(minute);
    }

}
