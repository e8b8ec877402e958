package nxd.util;

import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.temporal.ChronoUnit;
import java.util.Calendar;
import java.util.Date;

/**
 * Time helpers. Every int time is seconds since the epoch; dates use the default time zone.
 */
public final class Clock {

    private Clock() {
    }

    public static int now() {
        return (int) (System.currentTimeMillis() / 1000L);
    }

    public static int currentTime() {
        return now();
    }

    public static String formatNow(String pattern) {
        return new SimpleDateFormat(pattern).format(new Date());
    }

    public static String format(String pattern) {
        return formatNow(pattern);
    }

    public static String formatTime(String pattern, long epochSec) {
        return new SimpleDateFormat(pattern).format(new Date(epochSec * 1000L));
    }

    /** Now plus offsetSec (negative is in the past). */
    public static String formatOffset(String pattern, int offsetSec) {
        return formatTime(pattern, System.currentTimeMillis() / 1000L + offsetSec);
    }

    /** a - b in whole calendar days; -1 when either does not parse. */
    public static int daysBetween(String pattern, String a, String b) {
        try {
            return (int) ChronoUnit.DAYS.between(toLocalDate(pattern, b), toLocalDate(pattern, a));
        } catch (Exception e) {
            return -1;
        }
    }

    private static LocalDate toLocalDate(String pattern, String s) throws Exception {
        SimpleDateFormat f = new SimpleDateFormat(pattern);
        f.setLenient(false);
        return f.parse(s).toInstant().atZone(ZoneId.systemDefault()).toLocalDate();
    }

    /** Parses value with fromPattern and formats it with toPattern; "" for empty, value itself when unparseable. */
    public static String reformat(String fromPattern, String toPattern, String value) {
        if (value == null || value.isEmpty()) return "";
        try {
            SimpleDateFormat f = new SimpleDateFormat(fromPattern);
            f.setLenient(false);
            return new SimpleDateFormat(toPattern).format(f.parse(value));
        } catch (Exception e) {
            return value;
        }
    }

    public static String convertFormat(String fromPattern, String toPattern, String value) {
        return reformat(fromPattern, toPattern, value);
    }

    public static int currentMinute() {
        Calendar c = Calendar.getInstance();
        return c.get(Calendar.HOUR_OF_DAY) * 60 + c.get(Calendar.MINUTE);
    }
}
