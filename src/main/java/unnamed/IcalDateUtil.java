package unnamed;

import java.util.Calendar;
import java.util.Locale;
import java.util.SimpleTimeZone;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * iCalendar DATE, DATE-TIME and DURATION values. A time with a TZID is read in that zone: a
 * known zone ID, else the rules of the file's VTIMEZONE of that TZID.
 */
public final class IcalDateUtil {
    private static final Pattern DATE_TIME = Pattern.compile("(\\d{4})(\\d{2})(\\d{2})(?:T(\\d{2})(\\d{2})(\\d{2})?(Z)?)?");
    private static final Pattern DURATION = Pattern.compile("([+-])?P(?:(\\d+)W|(?:(\\d+)D)?(?:T(?:(\\d+)H)?(?:(\\d+)M)?(?:(\\d+)S)?)?)");
    private static final Pattern OFFSET = Pattern.compile("([+-])(\\d{2})(\\d{2})(\\d{2})?");
    private static final Pattern BYDAY = Pattern.compile("([+-]?\\d)?(SU|MO|TU|WE|TH|FR|SA)");
    private static final String DAYS = "SUMOTUWETHFRSA";

    private IcalDateUtil() {
    }

    public static class DateValue {
        public long millis;
        /** The zone ID of the time, "UTC" for UTC and all-day dates, null for a floating time or a zone that has no ID here. */
        public String timezone;
        /** A date without a time; millis is its midnight in UTC. */
        public boolean allDay;
    }

    /** The value of a DTSTART/DTEND-like property, or null when there is none or it can't be read. */
    public static DateValue parseDate(ICalParser.Property prop, ICalParser.Component root) {
        if (prop == null) return null;
        Matcher m = DATE_TIME.matcher(prop.value.trim());
        if (!m.matches()) return null;
        DateValue v = new DateValue();
        TimeZone tz;
        if (m.group(4) == null) {
            v.allDay = true;
            v.timezone = "UTC";
            tz = TimeZone.getTimeZone("UTC");
        } else if (m.group(7) != null) {
            v.timezone = "UTC";
            tz = TimeZone.getTimeZone("UTC");
        } else {
            String tzid = prop.getParam("TZID");
            tz = tzid == null ? null : knownZone(tzid);
            if (tz != null) {
                v.timezone = tz.getID();
            } else {
                tz = tzid == null ? null : vtimezone(tzid, root);
                if (tz == null) tz = TimeZone.getDefault();
            }
        }
        Calendar cal = Calendar.getInstance(tz, Locale.US);
        cal.clear();
        cal.set(Integer.parseInt(m.group(1)), Integer.parseInt(m.group(2)) - 1, Integer.parseInt(m.group(3)),
                v.allDay ? 0 : Integer.parseInt(m.group(4)), v.allDay ? 0 : Integer.parseInt(m.group(5)),
                m.group(6) == null ? 0 : Integer.parseInt(m.group(6)));
        v.millis = cal.getTimeInMillis();
        return v;
    }

    /** A DURATION value in milliseconds, or null when there is none or it can't be read. */
    public static Long parseDuration(String s) {
        if (s == null) return null;
        Matcher m = DURATION.matcher(s.trim());
        if (!m.matches() || s.trim().endsWith("T") || (m.group(2) == null && m.group(3) == null && m.group(4) == null
                && m.group(5) == null && m.group(6) == null)) return null;
        long secs = group(m, 2) * 7 * 86400L + group(m, 3) * 86400L + group(m, 4) * 3600L + group(m, 5) * 60L + group(m, 6);
        return ("-".equals(m.group(1)) ? -secs : secs) * 1000L;
    }

    private static long group(Matcher m, int i) {
        return m.group(i) == null ? 0 : Long.parseLong(m.group(i));
    }

    /** The zone of a TZID that is a zone ID known here, or null. */
    private static TimeZone knownZone(String tzid) {
        String id = tzid.startsWith("/") ? tzid.substring(1) : tzid;
        TimeZone known = TimeZone.getTimeZone(id);
        return known.getID().equals(id) ? known : null;
    }

    /** The zone of the VTIMEZONE with that TZID, or null. */
    private static TimeZone vtimezone(String tzid, ICalParser.Component root) {
        if (root == null || root.components == null) return null;
        for (Object o : root.components) {
            ICalParser.Component c = (ICalParser.Component) o;
            if (c.name.equals("VTIMEZONE") && tzid.equals(c.getProperty("TZID"))) return fromVTimezone(c, tzid);
        }
        return null;
    }

    /**
     * A zone with the offsets of the last STANDARD and DAYLIGHT observances, switching on their
     * yearly rules (BYMONTH with BYDAY such as -1SU); a fixed offset when there are no such rules.
     */
    private static TimeZone fromVTimezone(ICalParser.Component vtz, String id) {
        ICalParser.Component std = null, dst = null;
        if (vtz.components != null) {
            for (Object o : vtz.components) {
                ICalParser.Component c = (ICalParser.Component) o;
                if (c.name.equals("STANDARD")) std = c;
                else if (c.name.equals("DAYLIGHT")) dst = c;
            }
        }
        if (std == null) std = dst;
        if (std == null) return null;
        Integer raw = offset(std.getProperty("TZOFFSETTO"));
        if (raw == null) return null;
        if (dst == null || dst == std) return new SimpleTimeZone(raw, id);
        Integer dstOffset = offset(dst.getProperty("TZOFFSETTO"));
        int[] start = rule(dst);
        int[] end = rule(std);
        if (dstOffset == null || start == null || end == null || dstOffset <= raw) return new SimpleTimeZone(raw, id);
        return new SimpleTimeZone(raw, id, start[0], start[1], start[2], start[3], end[0], end[1], end[2], end[3], dstOffset - raw);
    }

    /** { month (0-based), week in month (-1 last), day of week, wall time in ms } of an observance's RRULE. */
    private static int[] rule(ICalParser.Component c) {
        String rrule = c.getProperty("RRULE");
        if (rrule == null) return null;
        int month = -1;
        Matcher day = null;
        for (String part : rrule.split(";")) {
            int eq = part.indexOf('=');
            if (eq < 0) continue;
            String key = part.substring(0, eq).trim().toUpperCase(Locale.US);
            String val = part.substring(eq + 1).trim().toUpperCase(Locale.US);
            if (key.equals("BYMONTH")) month = Integer.parseInt(val.split(",")[0]) - 1;
            else if (key.equals("BYDAY")) day = BYDAY.matcher(val.split(",")[0]);
        }
        if (month < 0 || day == null || !day.matches()) return null;
        int week = day.group(1) == null ? 1 : Integer.parseInt(day.group(1).replace("+", ""));
        int dow = DAYS.indexOf(day.group(2)) / 2 + Calendar.SUNDAY;
        Matcher t = DATE_TIME.matcher(c.getProperty("DTSTART") == null ? "" : c.getProperty("DTSTART").trim());
        int time = 0;
        if (t.matches() && t.group(4) != null)
            time = ((Integer.parseInt(t.group(4)) * 60 + Integer.parseInt(t.group(5))) * 60
                    + (t.group(6) == null ? 0 : Integer.parseInt(t.group(6)))) * 1000;
        return new int[]{month, week, dow, time};
    }

    /** A UTC offset such as +0100 or -053000, in milliseconds. */
    private static Integer offset(String s) {
        if (s == null) return null;
        Matcher m = OFFSET.matcher(s.trim());
        if (!m.matches()) return null;
        int secs = Integer.parseInt(m.group(2)) * 3600 + Integer.parseInt(m.group(3)) * 60
                + (m.group(4) == null ? 0 : Integer.parseInt(m.group(4)));
        return (m.group(1).equals("-") ? -secs : secs) * 1000;
    }
}
