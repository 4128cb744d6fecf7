/*
 * Converts between Date and java.time in the system default time zone and derives day, week, month
 * and year boundaries; the week, month and year helpers all return midnight of the chosen day, and
 * the week and month ones work from today.
 */
package kd.occ.ocbase.common.util;

import java.time.DayOfWeek;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.temporal.TemporalAdjusters;
import java.util.Date;

/**
 * 日期工具（一周从周一开始）
 */
public class DateUtil {

    public static Date getNowDate() {
        return new Date();
    }

    public static Date asDate(LocalDateTime time) {
        return time == null ? null : Date.from(time.atZone(ZoneId.systemDefault()).toInstant());
    }

    private static Date asDate(LocalDate day) {
        return asDate(day.atStartOfDay());
    }

    private static LocalDate toLocalDate(Date date) {
        return Instant.ofEpochMilli(date.getTime()).atZone(ZoneId.systemDefault()).toLocalDate();
    }

    /**
     * 当天 00:00:00.000
     */
    public static Date getDayFirst(Date date) {
        return date == null ? null : asDate(toLocalDate(date));
    }

    /**
     * 当天最后一刻 23:59:59.999
     */
    public static Date getDayLast(Date date) {
        // LocalTime.MAX has nanosecond precision; Date keeps only milliseconds, so the result ends
        // at .999.
        return date == null ? null : asDate(toLocalDate(date).atTime(LocalTime.MAX));
    }

    public static Date getFirstDayOfWeek() {
        // previousOrSame keeps a Monday as is and moves a Wednesday back two days.
        return asDate(LocalDate.now().with(TemporalAdjusters.previousOrSame(DayOfWeek.MONDAY)));
    }

    public static Date getLastDayOfWeek() {
        return asDate(LocalDate.now().with(TemporalAdjusters.nextOrSame(DayOfWeek.SUNDAY)));
    }

    public static Date getFirstDayOfMonth() {
        return asDate(LocalDate.now().withDayOfMonth(1));
    }

    public static Date getLastDayOfMonth() {
        // The last day comes back at midnight, not at its end; getDayLast gives an inclusive end.
        return asDate(LocalDate.now().with(TemporalAdjusters.lastDayOfMonth()));
    }

    public static Date getFirstDayOfYear(Date date) {
        return asDate(toLocalDate(date).withDayOfYear(1));
    }
}
