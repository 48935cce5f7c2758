/*
 * Reads iCalendar text with ICalParser into a tree of Components holding properties and their
 * parameters. Dates and durations are then turned into epoch milliseconds with IcalDateUtil. The
 * OUTLOOK sample defines its own VTIMEZONE under a non-IANA name, so parseDate is passed the root
 * to find that zone's rules. The other tests cover all-day dates, UTC and IANA zones, duration
 * strings, and malformed input that must raise ParseException.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Test;

import java.time.Instant;

/** Calendar attachments: the event read from an .ics as the attachment list does. */
public class ICalParserTest {
    /**
     * The VTIMEZONE gives +01:00 in standard time and +02:00 from 02:00 on the last Sunday of
     * March, which was 31 March in 2024. The sample also has a folded DESCRIPTION line, an escaped
     * comma, and a quoted CN containing a comma.
     */
    private static final String OUTLOOK = "BEGIN:VCALENDAR\r\nPRODID:-//Test//EN\r\nVERSION:2.0\r\nMETHOD:REQUEST\r\n"
            + "BEGIN:VTIMEZONE\r\nTZID:W. Europe Standard Time\r\n"
            + "BEGIN:STANDARD\r\nDTSTART:16010101T030000\r\nTZOFFSETFROM:+0200\r\nTZOFFSETTO:+0100\r\n"
            + "RRULE:FREQ=YEARLY;BYDAY=-1SU;BYMONTH=10\r\nEND:STANDARD\r\n"
            + "BEGIN:DAYLIGHT\r\nDTSTART:16010101T020000\r\nTZOFFSETFROM:+0100\r\nTZOFFSETTO:+0200\r\n"
            + "RRULE:FREQ=YEARLY;BYDAY=-1SU;BYMONTH=3\r\nEND:DAYLIGHT\r\nEND:VTIMEZONE\r\n"
            + "BEGIN:VEVENT\r\nORGANIZER;CN=\"Doe, Jane\":mailto:jane@example.com\r\n"
            + "SUMMARY;LANGUAGE=en-US:Project review\\, phase 2\r\n"
            + "DTSTART;TZID=W. Europe Standard Time:20240331T013000\r\n"
            + "DTEND;TZID=W. Europe Standard Time:20240331T033000\r\n"
            + "LOCATION:Room 4\r\nDESCRIPTION:Agenda:\\nfirst item and a line that is fol\r\n ded here\r\n"
            + "BEGIN:VALARM\r\nTRIGGER:-PT15M\r\nEND:VALARM\r\nEND:VEVENT\r\nEND:VCALENDAR\r\n";

    /**
     * Returns the first direct child with exactly this name, or null if there is none. Each child
     * is cast from Object.
     */
    private static ICalParser.Component first(ICalParser.Component root, String name) {
        for (Object o : root.components) {
            ICalParser.Component c = (ICalParser.Component) o;
            if (c.name.equals(name)) return c;
        }
        return null;
    }

    /**
     * Turns an ISO-8601 instant ending in Z into epoch milliseconds, for comparing with parsed
     * dates.
     */
    private static long utc(String iso) {
        return Instant.parse(iso).toEpochMilli();
    }

    @Test
    public void outlookInvitationInItsOwnTimeZone() throws Exception {
        ICalParser.Component root = ICalParser.parse(OUTLOOK);
        assertEquals("VCALENDAR", root.name);
        // The two top-level children are VTIMEZONE and VEVENT; VALARM sits inside the event.
        assertEquals(2, root.components.size());
        ICalParser.Component ev = first(root, "VEVENT");
        // Values come back still escaped: the backslash before the comma stays, and the LANGUAGE
        // parameter is not part of the value.
        assertEquals("Project review\\, phase 2", ev.getProperty("SUMMARY"));
        assertEquals("Room 4", ev.getProperty("LOCATION"));
        // Unfolding drops the CRLF and one leading space, joining "fol" and "ded". The escaped
        // "\n" is kept as text.
        assertEquals("Agenda:\\nfirst item and a line that is folded here", ev.getProperty("DESCRIPTION"));
        // Property names are matched in any case, and the value starts after the first colon that
        // is not inside a quoted parameter.
        assertEquals("mailto:jane@example.com", ev.getProperty("organizer"));
        // Parameter names are matched in any case too. The quotes are removed and the comma inside
        // them does not split the value.
        assertEquals("Doe, Jane", ev.getPropertyParams("ORGANIZER").getParam("cn"));
        assertEquals("VALARM", ((ICalParser.Component) ev.components.iterator().next()).name);

        // the night the clocks go forward: 01:30 is still +01:00, 03:30 is already +02:00
        IcalDateUtil.DateValue start = IcalDateUtil.parseDate(ev.getPropertyParams("DTSTART"), root);
        assertEquals(utc("2024-03-31T00:30:00Z"), start.millis);
        assertNull(start.timezone);
        assertFalse(start.allDay);
        assertEquals(utc("2024-03-31T01:30:00Z"), IcalDateUtil.parseDate(ev.getPropertyParams("DTEND"), root).millis);
        // A property the event does not have gives null rather than an error.
        assertNull(IcalDateUtil.parseDate(ev.getPropertyParams("DTSTAMP"), root));
    }

    @Test
    public void allDayUtcAndNamedZones() throws Exception {
        // Lines ending in a bare LF are accepted as well as CRLF.
        ICalParser.Component root = ICalParser.parse("BEGIN:VCALENDAR\nBEGIN:VEVENT\nDTSTART;VALUE=DATE:20240105\nDURATION:P1D\n"
                + "END:VEVENT\nBEGIN:VEVENT\nDTSTART;TZID=America/New_York:20240105T090000\nDTEND:20240105T150000Z\n"
                + "END:VEVENT\nEND:VCALENDAR\n");
        ICalParser.Component[] events = new ICalParser.Component[2];
        // toArray fills the array in parse order, so events[0] is the all-day event.
        root.components.toArray(events);
        IcalDateUtil.DateValue day = IcalDateUtil.parseDate(events[0].getPropertyParams("DTSTART"), root);
        assertTrue(day.allDay);
        // A VALUE=DATE date is midnight UTC, with timezone "UTC" and allDay set.
        assertEquals("UTC", day.timezone);
        assertEquals(utc("2024-01-05T00:00:00Z"), day.millis);
        // P1D is 24 × 3,600,000 = 86,400,000 ms.
        assertEquals(Long.valueOf(86400000L), IcalDateUtil.parseDuration(events[0].getProperty("DURATION")));

        IcalDateUtil.DateValue ny = IcalDateUtil.parseDate(events[1].getPropertyParams("DTSTART"), root);
        assertEquals("America/New_York", ny.timezone);
        // New York is at -05:00 in January, so 09:00 there is 14:00Z.
        assertEquals(utc("2024-01-05T14:00:00Z"), ny.millis);
        IcalDateUtil.DateValue end = IcalDateUtil.parseDate(events[1].getPropertyParams("DTEND"), root);
        // A trailing Z marks the time as UTC.
        assertEquals("UTC", end.timezone);
        assertEquals(utc("2024-01-05T15:00:00Z"), end.millis);
    }

    @Test
    public void durations() {
        // The leading minus negates the value: 15 minutes is 900,000 ms, so -900,000.
        assertEquals(Long.valueOf(-900000L), IcalDateUtil.parseDuration("-PT15M"));
        // P2W is 14 days: 14 × 86,400,000 = 1,209,600,000 ms.
        assertEquals(Long.valueOf(14L * 86400000L), IcalDateUtil.parseDuration("P2W"));
        // 86,400,000 + 5,400,000 + 5,000 = 91,805,000 ms.
        assertEquals(Long.valueOf(86400000L + 5400000L + 5000L), IcalDateUtil.parseDuration("P1DT1H30M5S"));
        // Bad input gives null, not an exception. That covers null, no component after P or T, no
        // leading P, and an hour with no T before it.
        for (String bad : new String[]{null, "P", "PT", "1H", "P1H"}) assertNull(bad, IcalDateUtil.parseDuration(bad));
    }

    @Test
    public void malformedDataIsAParseError() {
        // In order: no BEGIN; END:VCALENDAR while VEVENT is still open; a calendar with no END; a
        // line with no colon; and an unclosed quote in a parameter.
        String[] bad = {
                "VERSION:2.0\n",
                "BEGIN:VCALENDAR\nBEGIN:VEVENT\nSUMMARY:x\nEND:VCALENDAR\n",
                "BEGIN:VCALENDAR\nBEGIN:VEVENT\nSUMMARY:x\nEND:VEVENT\n",
                "BEGIN:VCALENDAR\nno colon here\nEND:VCALENDAR\n",
                "BEGIN:VCALENDAR\nX-A;P=\"unclosed:x\nEND:VCALENDAR\n"};
        for (String s : bad) {
            try {
                ICalParser.parse(s);
                fail(s);
            } catch (ICalParser.ParseException expected) {
                // the attachment list reports these as read errors
            }
        }
    }
}
