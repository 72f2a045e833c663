/*
 * Computes, once at class load, two millisecond timestamps that bound a default date range. Each
 * bound month from CalendarMonth.of is loaded into a fresh calendar and truncated to the start of
 * its day by CalendarUtils.dayStart.
 */
package unnamed;

import java.util.Calendar;

public final class DateRangeLimits {
    /** The default range's first and last day, each at the start of its day. */
    public static final long DEFAULT_START;
    public static final long DEFAULT_END;
    public Long selection;

    static {
        long lowerBound = CalendarMonth.of(1900, 0).timeInMillis;
        Calendar lowerCalendar = CalendarUtils.createCalendar(null);
        lowerCalendar.setTimeInMillis(lowerBound);
        DEFAULT_START = CalendarUtils.dayStart(lowerCalendar).getTimeInMillis();
        long upperBound = CalendarMonth.of(2100, 11).timeInMillis;
        Calendar upperCalendar = CalendarUtils.createCalendar(null);
        upperCalendar.setTimeInMillis(upperBound);
        DEFAULT_END = CalendarUtils.dayStart(upperCalendar).getTimeInMillis();
    }
}
