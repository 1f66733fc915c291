package lv.inbox.mailapp.sync.calendar.caldav;

import java.util.List;

/** The calendars of an account on the CalDAV server. */
public class CalendarList {
    private final List<Calendar> calendars;

    public CalendarList(List<Calendar> calendars) {
        this.calendars = calendars;
    }

    public List<Calendar> getCalendarList() {
        return calendars;
    }

    /** A calendar collection: its href on the server and its name. */
    public static class Calendar {
        public final String href;
        public final String name;

        public Calendar(String href, String name) {
            this.href = href;
            this.name = name;
        }
    }

    /** The VEVENT of a calendar resource, with the resource's href and etag; times in ms since the epoch. */
    public static class Event {
        public String href;
        public String etag;
        public String title;
        public String description;
        public String location;
        public String timezone;
        public long start;
        public long end;
        public boolean allDay;
    }
}
