/*
 * Speaks CalDAV over raw OkHttp requests and DOM parsing. getCalendarList sends a PROPFIND to the
 * home collection and keeps the entries marked as calendars. getEvents sends a calendar-query
 * REPORT to a calendar's href, resolved against home, and turns each entry's calendar-data into an
 * Event with a line parser. Both go through multistatus, which fetches a token for every request
 * and accepts only a 207 answer. Times become epoch milliseconds in the zone the event names.
 */
package lv.inbox.mailapp.sync.calendar.caldav;

import android.accounts.Account;
import android.content.Context;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import javax.xml.parsers.DocumentBuilderFactory;

import lv.inbox.auth.AuthenticationHelper;
import lv.inbox.mailapp.util.AppConf;
import okhttp3.Credentials;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Plain CalDAV: the account's calendars are the calendar collections under
 * {@code <caldav endpoint><account name>/}; requests carry HTTP Basic with the account name and its access token.
 */
public class CaldavFacade implements CaldavFacadeInterface {
    private static final String DAV = "DAV:";
    private static final String CALDAV = "urn:ietf:params:xml:ns:caldav";
    private static final MediaType XML = MediaType.get("application/xml; charset=utf-8");
    /**
     * Asks only for the resource type and display name, of home and its direct children.
     */
    private static final String PROPFIND = "<d:propfind xmlns:d=\"DAV:\"><d:prop><d:resourcetype/><d:displayname/></d:prop></d:propfind>";
    /**
     * Filters on the server to VCALENDAR objects that contain a VEVENT, and asks for each object's
     * etag and full iCalendar text.
     */
    private static final String QUERY = "<c:calendar-query xmlns:d=\"DAV:\" xmlns:c=\"" + CALDAV + "\">"
            + "<d:prop><d:getetag/><c:calendar-data/></d:prop><c:filter><c:comp-filter name=\"VCALENDAR\">"
            + "<c:comp-filter name=\"VEVENT\"/></c:comp-filter></c:filter></c:calendar-query>";

    private final OkHttpClient client;
    private final AuthenticationHelper authenticationHelper;
    private final Account account;
    private final HttpUrl home;

    public CaldavFacade(OkHttpClient client, AuthenticationHelper authenticationHelper, AppConf appConf, Account account) {
        this.client = client;
        this.authenticationHelper = authenticationHelper;
        this.account = account;
        // The endpoint and the name are joined as plain strings, so the endpoint must end with its
        // own "/". HttpUrl.get throws on a malformed result.
        this.home = HttpUrl.get(appConf.getCaldavEndpoint() + account.name + "/");
    }

    @Override
    public CalendarList getCalendarList(Context context) throws Exception {
        List<CalendarList.Calendar> calendars = new ArrayList<>();
        for (Element response : multistatus("PROPFIND", home, PROPFIND)) {
            // A resourcetype that holds a CalDAV calendar element marks a calendar; home itself
            // and plain collections are skipped.
            if (response.getElementsByTagNameNS(CALDAV, "calendar").getLength() > 0) {
                // The href is stored as the server gave it and resolved against home later.
                calendars.add(new CalendarList.Calendar(text(response, DAV, "href"), text(response, DAV, "displayname")));
            }
        }
        return new CalendarList(calendars);
    }

    @Override
    public List<CalendarList.Event> getEvents(CalendarList.Calendar calendar) throws Exception {
        List<CalendarList.Event> events = new ArrayList<>();
        // resolve handles both an absolute path and a full URL in the href.
        for (Element response : multistatus("REPORT", home.resolve(calendar.href), QUERY)) {
            events.add(parse(text(response, DAV, "href"), text(response, DAV, "getetag"), text(response, CALDAV, "calendar-data")));
        }
        return events;
    }

    /** Sends a Depth 1 request and returns the response elements of its multistatus answer. */
    private List<Element> multistatus(String method, HttpUrl url, String body) throws Exception {
        // The token is fetched on every request and sent as the Basic password.
        Request request = new Request.Builder().url(url).header("Depth", "1")
                .header("Authorization", Credentials.basic(account.name, authenticationHelper.token(account)))
                .method(method, RequestBody.create(XML, body)).build();
        try (Response response = client.newCall(request).execute()) {
            // Any other status, 200 and 401 included, becomes an IOException that names the method
            // and URL.
            if (response.code() != 207) {
                throw new IOException(method + " " + url + " answered " + response.code());
            }
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            // Without namespace awareness, getElementsByTagNameNS would not match DAV: and CalDAV
            // elements, whatever prefix the server uses.
            factory.setNamespaceAware(true);
            NodeList nodes = factory.newDocumentBuilder().parse(response.body().byteStream()).getElementsByTagNameNS(DAV, "response");
            List<Element> responses = new ArrayList<>();
            for (int i = 0; i < nodes.getLength(); i++) {
                responses.add((Element) nodes.item(i));
            }
            return responses;
        }
    }

    private static String text(Element element, String namespace, String name) {
        NodeList nodes = element.getElementsByTagNameNS(namespace, name);
        // Takes the first matching descendant in document order, or null when there is none.
        return nodes.getLength() == 0 ? null : nodes.item(0).getTextContent();
    }

    /** The first VEVENT of an iCalendar text; the lines of its subcomponents (alarms) are skipped. */
    private static CalendarList.Event parse(String href, String etag, String ics) throws ParseException {
        CalendarList.Event event = new CalendarList.Event();
        event.href = href;
        event.etag = etag;
        int depth = 0;
        Long duration = null;
        // Unfolds lines: CRLF becomes LF, then a newline followed by a space or tab is dropped,
        // which joins continuation lines.
        for (String line : ics.replace("\r\n", "\n").replaceAll("\n[ \t]", "").split("\n")) {
            int colon = line.indexOf(':');
            // A line without a colon has colon -1, so its name is empty and it is ignored; its
            // value is then the whole line.
            String[] nameAndParams = line.substring(0, Math.max(colon, 0)).split(";");
            String value = line.substring(colon + 1);
            // depth becomes 1 at BEGIN:VEVENT and 2 at a nested BEGIN:VALARM. Components that
            // begin before the first VEVENT, such as VCALENDAR or VTIMEZONE, are not counted.
            if (nameAndParams[0].equals("BEGIN") && (depth > 0 || value.equals("VEVENT"))) {
                depth++;
            } else if (nameAndParams[0].equals("END") && depth > 0 && --depth == 0) {
                break;
            } else if (depth == 1) {
                switch (nameAndParams[0]) {
                    case "SUMMARY": event.title = unescape(value); break;
                    case "DESCRIPTION": event.description = unescape(value); break;
                    case "LOCATION": event.location = unescape(value); break;
                    case "DTSTART":
                        // An 8-character value is the DATE form yyyyMMdd, which marks an all-day
                        // event.
                        event.allDay = value.length() == 8;
                        event.timezone = zone(value, nameAndParams);
                        event.start = time(value, event.timezone);
                        break;
                    // DTEND is read with its own parameters, which may name a different zone than
                    // DTSTART.
                    case "DTEND": event.end = time(value, zone(value, nameAndParams)); break;
                    case "DURATION": duration = duration(value); break;
                }
            }
        }
        // An end of 0 serves as the unset mark; an all-day event without DTEND or DURATION ends
        // 86,400,000 ms after its start.
        if (event.end == 0) { // RFC 5545 3.6.1: without DTEND or DURATION a date lasts one day, a date-time no time
            event.end = event.start + (duration != null ? duration : event.allDay ? 86_400_000 : 0);
        }
        return event;
    }

    /** An iCalendar DURATION (P2W, P1DT2H, PT45M, ...) in ms. */
    private static long duration(String value) {
        // Unit lengths in ms, indexed by position in "SMHDW". Letters such as P and T are ignored.
        // "P1DT2H" gives 86,400,000 plus 7,200,000, which is 93,600,000.
        long[] units = {1000, 60_000, 3_600_000, 86_400_000, 604_800_000};
        long ms = 0, n = 0;
        for (char c : value.toCharArray()) {
            int unit = "SMHDW".indexOf(c);
            if (Character.isDigit(c)) {
                n = n * 10 + c - '0';
            } else if (unit >= 0) {
                ms += n * units[unit];
                n = 0;
            }
        }
        return value.startsWith("-") ? -ms : ms;
    }

    private static String unescape(String text) {
        // First turns \n or \N into a newline, then drops the backslash before any other
        // character, so "a\,b" becomes "a,b".
        return text.replaceAll("\\\\[nN]", "\n").replaceAll("\\\\(.)", "$1");
    }

    /** UTC for a date or a UTC time, else the TZID parameter, else (a floating time) the device's zone. */
    private static String zone(String value, String[] nameAndParams) {
        if (value.length() == 8 || value.endsWith("Z")) {
            return "UTC";
        }
        for (String param : nameAndParams) {
            if (param.startsWith("TZID=")) {
                // The TZID value is used as written; TimeZone.getTimeZone falls back to GMT for an
                // ID it does not know.
                return param.substring(5);
            }
        }
        return TimeZone.getDefault().getID();
    }

    /** A DATE (yyyyMMdd) or DATE-TIME (yyyyMMdd'T'HHmmss[Z]) in the zone, in ms since the epoch. */
    private static long time(String value, String zone) throws ParseException {
        // The pattern has no Z because parse stops at the end of the pattern and ignores a
        // trailing "Z"; the UTC zone chosen in zone() supplies the meaning.
        SimpleDateFormat format = new SimpleDateFormat(value.length() == 8 ? "yyyyMMdd" : "yyyyMMdd'T'HHmmss", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone(zone));
        // A malformed value throws ParseException, which leaves parse() and getEvents.
        return format.parse(value).getTime();
    }
}
