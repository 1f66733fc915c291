/*
 * Starts a CalDAV server process on a free local port with a temporary config, storage and log,
 * waits until it answers, and fills the test user's calendar "work" with two events. request sends
 * each call as that user. putEvent adds further events. stop ends the process and deletes the
 * temporary folder.
 */
package lv.inbox.mailapp;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.stream.Stream;

import okhttp3.Credentials;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * Debian's radicale on 127.0.0.1 with a throwaway config and storage in a temp folder (any password,
 * each user owns its calendars), holding ann's calendar "work" with a timed and an all-day event.
 */
public class Radicale {
    public static final String USER = "ann@mail.example";
    public final String baseUrl;
    /**
     * The folder holds the config, storage and log; stop removes it with all its contents.
     */
    private final Path dir = Files.createTempDirectory("radicale");
    private final Process process;
    private final OkHttpClient http = new OkHttpClient();

    public Radicale() throws Exception {
        int port;
        // Binding to port 0 gets a free port. The socket is closed so the server can take that
        // port.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        baseUrl = "http://127.0.0.1:" + port + "/";
        // auth none accepts any password, and owner_only limits each user to its own collections.
        Path config = Files.writeString(dir.resolve("config"), "[server]\nhosts = 127.0.0.1:" + port
                + "\n[auth]\ntype = none\n[rights]\ntype = owner_only\n[storage]\nfilesystem_folder = " + dir.resolve("storage") + "\n");
        // The server's output and errors go to the log file in the temporary folder.
        process = new ProcessBuilder("radicale", "-C", config.toString()).redirectErrorStream(true)
                .redirectOutput(dir.resolve("log").toFile()).start();
        // Polls with OPTIONS until the server answers: up to 101 tries 100 ms apart, about 10 s,
        // after which the last IOException is thrown.
        for (int i = 0; ; i++) {
            try {
                request("OPTIONS", "", null);
                break;
            } catch (IOException e) {
                if (i == 100) throw e;
                Thread.sleep(100);
            }
        }
        // MKCALENDAR creates the collection "work" with the display name Work.
        request("MKCALENDAR", "work/", "<c:mkcalendar xmlns:d=\"DAV:\" xmlns:c=\"urn:ietf:params:xml:ns:caldav\">"
                + "<d:set><d:prop><d:displayname>Work</d:displayname></d:prop></d:set></c:mkcalendar>");
        // A timed event with a location.
        putEvent("standup.ics", "Standup", "DTSTART:20260105T090000Z\r\nDTEND:20260105T093000Z\r\nLOCATION:Room 1");
        // VALUE=DATE makes this an all-day event spanning whole days.
        putEvent("trip.ics", "Trip", "DTSTART;VALUE=DATE:20260110\r\nDTEND;VALUE=DATE:20260112");
    }

    /** Puts an event with the summary and the given DTSTART/DTEND/... lines into ann's calendar "work". */
    public void putEvent(String name, String summary, String lines) throws IOException {
        // The UID is the file name, so each name stands for one event. iCalendar lines end in
        // CRLF.
        request("PUT", "work/" + name, "BEGIN:VCALENDAR\r\nVERSION:2.0\r\nPRODID:-//test//EN\r\nBEGIN:VEVENT\r\nUID:" + name
                + "\r\nDTSTAMP:20260101T000000Z\r\nSUMMARY:" + summary + "\r\n" + lines + "\r\nEND:VEVENT\r\nEND:VCALENDAR\r\n");
    }

    /** A request as ann on a path under ann's home; fails unless it succeeds. */
    public void request(String method, String path, String body) throws IOException {
        // Basic auth as USER; the password does not matter because the config sets auth to none.
        Request request = new Request.Builder().url(baseUrl + USER + "/" + path).header("Authorization", Credentials.basic(USER, "any"))
                .method(method, body == null ? null : RequestBody.create(MediaType.get("text/calendar"), body)).build();
        try (Response response = http.newCall(request).execute()) {
            // Any answer that is not 2xx becomes an IOException naming the method, path and status
            // code.
            if (!response.isSuccessful()) throw new IOException(method + " " + path + " answered " + response.code());
        }
    }

    public void stop() throws Exception {
        process.destroy();
        process.waitFor();
        try (Stream<Path> files = Files.walk(dir)) {
            // Reverse order puts children before their parents, so each directory is empty by the
            // time it is deleted.
            files.sorted(Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
        }
    }
}
