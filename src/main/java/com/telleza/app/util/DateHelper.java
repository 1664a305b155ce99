/*
 * Compares and formats dates by calendar day in the default time zone, ignoring time of day.
 * daysBetween counts whole calendar days, even across year boundaries. isSameDay wraps both dates
 * in calendars and delegates to isSameDayCalendars. formatRelativeDate turns a date into a today
 * or yesterday label, or into a weekday-and-month string.
 */
package com.telleza.app.util;

import android.content.Context;

import com.telleza.R;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class DateHelper {
    /**
     * The pattern gives the full weekday, the abbreviated month and a two-digit day, in the locale
     * current when the class loads; every call to formatRelativeDate shares this one instance.
     */
    private static final DateFormat dateFormat = new SimpleDateFormat( "EEEE, MMM dd", Locale.getDefault( ) );

    public static int daysBetween( Date date1, Date date2 ) {
        Calendar calendar = Calendar.getInstance( );
        calendar.setTime( date1 );

        Calendar rightNow = Calendar.getInstance( );
        rightNow.setTime( date2 );

        int returnInt = 0;
        if ( calendar.get( Calendar.YEAR ) == rightNow.get( Calendar.YEAR ) ) {
            // Within one year the gap is the difference of the day-of-year numbers, made positive
            // so the argument order does not matter.
            returnInt = Math.abs( calendar.get( Calendar.DAY_OF_YEAR ) - rightNow.get( Calendar.DAY_OF_YEAR ) );
        } else {
            // later will represent the latest year and earlier the earliest
            // year, so the counted number of days is never negative.
            Calendar later = calendar;
            Calendar earlier = rightNow;

            if ( earlier.get( Calendar.YEAR ) > later.get( Calendar.YEAR ) ) {
                later = rightNow;
                earlier = calendar;
            }

            // Counting starts from the later date's day-of-year. Each step back a year adds the
            // length of the year just stepped into, and subtracting the earlier day-of-year then
            // leaves the gap. Example: from day 365 of a non-leap year to day 1 of the next year
            // gives 1 + 365 - 365 = 1.
            returnInt += later.get( Calendar.DAY_OF_YEAR );

            while ( later.get( Calendar.YEAR ) > earlier.get( Calendar.YEAR ) ) {
                later.add( Calendar.YEAR, -1 );
                returnInt += later.getActualMaximum( Calendar.DAY_OF_YEAR );
            }

            returnInt -= earlier.get( Calendar.DAY_OF_YEAR );
        }

        return returnInt;
    }

    public static boolean isSameDay( Date date1, Date date2 ) {
        Calendar calendar1 = Calendar.getInstance( );
        calendar1.setTime( date1 );

        Calendar calendar2 = Calendar.getInstance( );
        calendar2.setTime( date2 );

        return isSameDayCalendars( calendar1, calendar2 );
    }

    public static boolean isSameDayCalendars( Calendar first, Calendar second ) {
        return first.get( Calendar.YEAR ) == second.get( Calendar.YEAR )
                && first.get( Calendar.DAY_OF_YEAR ) == second.get( Calendar.DAY_OF_YEAR );
    }

    public static String formatRelativeDate( Context context, Date date ) {
        Calendar calendar = Calendar.getInstance( );
        calendar.setTime( date );

        Calendar rightNow = Calendar.getInstance( );
        Calendar yesterday = Calendar.getInstance( );
        yesterday.add( Calendar.DATE, -1 );

        if ( calendar.get( Calendar.YEAR ) == rightNow.get( Calendar.YEAR ) ) {
            if ( calendar.get( Calendar.DAY_OF_YEAR ) == rightNow.get( Calendar.DAY_OF_YEAR ) ) {
                return context.getString( R.string.today );
            } else if ( calendar.get( Calendar.DAY_OF_YEAR ) == rightNow.get( Calendar.DAY_OF_YEAR ) - 1 ) {
                return context.getString( R.string.yesterday );
            } else {
                return dateFormat.format( date );
            }
        } else if ( isSameDayCalendars( calendar, yesterday ) ) {
            return context.getString( R.string.yesterday );
        } else {
            return dateFormat.format( date );
        }
    }
}
