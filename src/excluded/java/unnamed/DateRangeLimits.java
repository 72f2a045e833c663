package unnamed;

import java.util.Calendar;

public final class DateRangeLimits {
    public Long selection;

    static {
        long lowerBound = CalendarMonth.of(1900, 0).timeInMillis;
        Calendar lowerCalendar = CalendarUtils.createCalendar(null);
        lowerCalendar.setTimeInMillis(lowerBound);
        CalendarUtils.dayStart(lowerCalendar).getTimeInMillis();
        long upperBound = CalendarMonth.of(2100, 11).timeInMillis;
        Calendar upperCalendar = CalendarUtils.createCalendar(null);
        upperCalendar.setTimeInMillis(upperBound);
        CalendarUtils.dayStart(upperCalendar).getTimeInMillis();
    }
}
