// Local stand-in for the mail provider's server: HTTP routing for the mail API and the login pages.
package mailserver;

import static java.nio.charset.StandardCharsets.UTF_8;

import com.google.gson.*;
import com.sun.net.httpserver.*;
import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.*;
import java.net.*;
import java.time.*;
import java.time.format.DateTimeFormatter;
import java.util.*;
import java.util.stream.Collectors;
import javax.imageio.ImageIO;
import mailserver.Store.*;

public class MailServer {
    static final String JSON = "application/json; charset=utf-8", HTML = "text/html; charset=utf-8";
    public final Store store = new Store();
    private final HttpServer http;

    /** A ready response: status, content type, body and extra header name/value pairs. */
    record Out(int code, String type, byte[] body, String... headers) {
        Out(int code, String type, String s, String... h) { this(code, type, s.getBytes(UTF_8), h); }
    }

    private MailServer(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/", this::handle);
        http.start();
    }

    public static MailServer start(int port) {
        try {
            return new MailServer(port);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public String baseUrl() { return "http://127.0.0.1:" + http.getAddress().getPort(); }

    public void stop() { http.stop(0); }

    public static void main(String[] args) {
        MailServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("Server:   " + s.baseUrl() + "\nMail API: " + s.baseUrl() + "/api/\nLogin:    " + s.baseUrl()
                + "/oauth2/authorize, token: " + s.baseUrl() + "/oauth2/token");
    }

    private void handle(HttpExchange ex) throws IOException {
        Out out;
        try {
            String path = ex.getRequestURI().getPath(), body = new String(ex.getRequestBody().readAllBytes(), UTF_8);
            Map<String, String> q = form(ex.getRequestURI().getRawQuery());
            Object r;
            synchronized (store) {
                if (!path.startsWith("/api/")) r = login(ex.getRequestMethod(), path, q, body);
                else if (store.failing) throw new Fail(500, "failing");
                else r = api(ex, path.substring(5), q, body);
            }
            out = r instanceof Out o ? o : r == null ? new Out(204, null, "") : new Out(200, JSON, Store.G.toJson(r));
        } catch (Fail e) {
            out = new Out(e.code, JSON, Store.G.toJson(Store.map("error", e.getMessage())));
        } catch (RuntimeException e) { // bad numbers, JSON or indexes
            out = new Out(400, JSON, Store.G.toJson(Store.map("error", e.toString())));
        }
        if (out.type() != null) ex.getResponseHeaders().set("Content-Type", out.type());
        for (int i = 0; i + 1 < out.headers().length; i += 2) ex.getResponseHeaders().set(out.headers()[i], out.headers()[i + 1]);
        ex.sendResponseHeaders(out.code(), out.body().length == 0 ? -1 : out.body().length);
        ex.getResponseBody().write(out.body());
        ex.close();
    }

    static Map<String, String> form(String raw) {
        Map<String, String> m = new HashMap<>();
        if (raw != null && !raw.isEmpty())
            for (String p : raw.split("&")) {
                String[] kv = p.split("=", 2);
                m.put(URLDecoder.decode(kv[0], UTF_8), kv.length > 1 ? URLDecoder.decode(kv[1], UTF_8) : "");
            }
        return m;
    }

    static String need(Map<String, String> q, String k) {
        if (!q.containsKey(k)) throw new Fail(400, "missing " + k);
        return q.get(k);
    }

    static long num(Map<String, String> q, String k) { return Long.parseLong(need(q, k)); }

    static List<Long> uids(Map<String, String> q) {
        return Arrays.stream(need(q, "uids").split(",")).map(String::trim).filter(s -> !s.isEmpty()).map(Long::valueOf).toList();
    }

    private String mapi(String s) { return s == null ? null : s.replace("{mapi}", baseUrl() + "/api/"); }

    private Object api(HttpExchange ex, String p, Map<String, String> q, String body) throws IOException {
        if (p.equals("version")) return store.version;
        if (p.equals("unsubscribe-landing")) return new Out(200, HTML, "<html><body><h1>Unsubscribed</h1></body></html>");
        if (p.equals("avatar")) {
            BufferedImage img = new BufferedImage(32, 32, BufferedImage.TYPE_INT_RGB);
            int rgb = q.getOrDefault("email", "").hashCode() & 0xFFFFFF;
            for (int i = 0; i < 32 * 32; i++) img.setRGB(i % 32, i / 32, rgb);
            ByteArrayOutputStream b = new ByteArrayOutputStream();
            ImageIO.write(img, "png", b);
            return new Out(200, "image/png", b.toByteArray());
        }
        String auth = Objects.toString(ex.getRequestHeaders().getFirst("Authorization"), "");
        String token = p.equals("mailboxinfo") && q.containsKey("access_token") ? q.get("access_token")
                : auth.startsWith("Bearer ") ? auth.substring(7).trim() : "";
        String email = store.access.get(token);
        if (email == null) throw new Fail(401, "unauthorized");
        Mailbox m = store.box(email);
        if (p.equals("mailboxinfo")) return Store.map("email", email, "plus", m.plus);
        if (p.equals("identities")) return Store.map("identities", m.identities, "default_identity", m.default_identity);
        if (p.startsWith("signatures/")) // 0: the identity has none
            return p.equals("signatures/0") ? Store.map("signature", "") : Store.need(m.signatures.get(p.substring(11)), "signature");
        String[] s = p.split("/", 3);
        if (s.length < 3 || !s[0].equals("mailboxes")) throw new Fail(404, "not found");
        String acc = s[1]; // clearrecent sends "name@type"
        if (!store.mailboxes.containsKey(acc) && acc.contains("@")) acc = acc.substring(0, acc.lastIndexOf('@'));
        if (!acc.equals(email)) throw new Fail(403, "not your mailbox");
        String op = ex.getRequestMethod() + " " + s[2];
        switch (op) {
            case "GET folders": return store.folders(m);
            case "GET contacts": return m.contacts;
            case "POST contacts": return store.saveContact(m, Store.G.fromJson(body, Contact.class));
            case "GET userdata": return Store.map("plus", m.plus, "calendar", m.calendar);
            case "POST push": m.push = JsonParser.parseString(body).getAsJsonObject(); return null;
            case "POST send": return store.send(email, JsonParser.parseString(body).getAsJsonObject());
            case "POST folders": store.createFolder(m, need(q, "folder")); return null;
            case "POST folders/rename": store.renameFolder(m, need(q, "folder"), need(q, "to")); return null;
            case "DELETE folders": store.userFolder(m, need(q, "folder")); m.fs.remove(q.get("folder")); return null;
        }
        if (op.startsWith("DELETE contacts/")) {
            long id = Long.parseLong(s[2].substring(9));
            m.contacts.removeIf(c -> c.id == id);
            return null;
        }
        Folder f = store.folder(m, need(q, "folder"));
        switch (op) {
            case "POST folders/seen": f.messages.values().forEach(x -> store.flag(m, x, "SEEN", true)); return null;
            case "POST folders/push": f.push = Boolean.parseBoolean(need(q, "push")); return null;
            case "GET qsync": return store.qsync(m, f, num(q, "highestmodseq"), num(q, "uidvalidity"));
            case "GET envelopes":
                long before = num(q, "before");
                return Store.envelopes(f, (before > 0 ? f.messages.headMap(before, false) : f.messages).descendingMap().values()
                        .stream().limit(num(q, "limit")).toList());
            case "GET search": return store.search(f, need(q, "query"));
            case "POST delete": store.delete(m, f, uids(q)); return null;
            case "POST flag":
                String flag = need(q, "flag").toUpperCase();
                if (!Store.FLAGS.contains(flag)) throw new Fail(400, "bad flag");
                for (Msg x : store.msgs(f, uids(q))) store.flag(m, x, flag, Boolean.parseBoolean(q.get("set")));
                return null;
            case "POST move":
                store.folder(m, need(q, "to"));
                for (Msg x : store.msgs(f, uids(q))) store.move(m, f, x, q.get("to"));
                return null;
            case "POST purge": store.purge(m, f); return null;
            case "POST clearrecent": f.messages.values().forEach(x -> x.recent = false); return null;
        }
        Msg x = store.msg(f, q.containsKey("uid") ? num(q, "uid") : -1); // unknown routes end as 404 too
        switch (op) {
            case "GET message": return message(m, email, f, x, q);
            case "GET message/eml": return new Out(200, "text/plain; charset=utf-8", eml(x));
            case "GET attachment":
                Att a = x.attachments.get((int) num(q, "part"));
                return new Out(200, a.mime, a.bytes(), "Content-Disposition", "attachment; filename=\"" + a.name + "\"");
            case "POST blocksender": store.blockSender(m, f, x.uid); return null;
            case "POST notspam": store.notSpam(m, f, x.uid); return null;
            case "POST reportspam": store.move(m, f, x, "INBOX/spam"); return null;
            case "GET unsubscribe": return Store.map("url", mapi(x.unsubscribe));
            default: throw new Fail(404, "not found");
        }
    }

    private Out message(Mailbox m, String email, Folder f, Msg x, Map<String, String> q) {
        if (Boolean.parseBoolean(q.get("seen"))) store.flag(m, x, "SEEN", true);
        String text = mapi(x.body);
        long max = q.containsKey("maxBytes") ? num(q, "maxBytes") : 0;
        if (max > 0 && text.length() > max) text = text.substring(0, (int) max);
        List<Map<String, Object>> atts = new ArrayList<>();
        for (int i = 0; i < x.attachments.size(); i++) {
            Att a = x.attachments.get(i);
            atts.add(Store.map("href", baseUrl() + "/api/mailboxes/" + email + "/attachment?folder=" + URLEncoder.encode(f.fullname, UTF_8)
                    + "&uid=" + x.uid + "&part=" + i, "name", a.name, "mime", a.mime, "size", a.bytes().length));
        }
        Map<String, Object> r = Store.envelope(f.fullname, x);
        r.remove("flags");
        r.putAll(Store.map("replyTo", x.replyTo, "messageText", text, "html", x.html,
                "authFail", x.authResults != null && x.authResults.contains("=fail"), "attachments", atts));
        return new Out(200, JSON, Store.G.toJson(r), "Cache-Control", "private, max-age=600");
    }

    private String eml(Msg x) {
        String h = (x.authResults == null ? "" : "Authentication-Results: " + x.authResults + "\r\n")
                + "From: " + addrs(x.from == null ? List.of() : List.of(x.from)) + "\r\nTo: " + addrs(x.to)
                + (x.cc.isEmpty() ? "" : "\r\nCc: " + addrs(x.cc)) + "\r\nSubject: " + Objects.toString(x.subject, "")
                + "\r\nDate: " + DateTimeFormatter.RFC_1123_DATE_TIME.format(Instant.ofEpochMilli(x.date).atZone(ZoneOffset.UTC))
                + "\r\nMIME-Version: 1.0\r\nContent-Type: text/" + (x.html ? "html" : "plain") + "; charset=UTF-8\r\n\r\n";
        return h + mapi(x.body);
    }

    private static String addrs(List<Addr> l) {
        return l.stream().map(a -> a.personal == null ? a.address : "\"" + a.personal + "\" <" + a.address + ">").collect(Collectors.joining(", "));
    }

    // ---- login side ----
    private static String esc(String s) {
        return Objects.toString(s, "").replace("&", "&amp;").replace("\"", "&quot;").replace("<", "&lt;");
    }

    private Out loginForm(String error) {
        return new Out(200, HTML, "<html><body><h1>Sign in</h1>" + (error == null ? "" : "<p class=\"error\">" + error + "</p>")
                + "<form method=\"post\" action=\"/oauth2/authorize\"><input name=\"email\"><input name=\"password\" type=\"password\">"
                + "<input type=\"hidden\" name=\"redirect_uri\" value=\"" + esc(store.pendingRedirect) + "\">"
                + "<input type=\"hidden\" name=\"state\" value=\"" + esc(store.pendingState) + "\"><button>Sign in</button></form>"
                + "<p><a href=\"https://accounts.google.com/o/oauth2/auth\">Google</a></p>"
                + "<p><a href=\"https://www.facebook.com/dialog/oauth\">Facebook</a></p></body></html>");
    }

    /** 302 to the pending redirect URI with the state and a fresh authorization code for the mailbox (the code last, as the app reads it). */
    private Out redirect(String email) {
        String r = store.pendingRedirect == null || store.pendingRedirect.isEmpty() ? baseUrl() + "/oauth2/done" : store.pendingRedirect;
        return new Out(302, null, "", "Location", r + (r.contains("?") ? "&" : "?") + "state="
                + URLEncoder.encode(Objects.toString(store.pendingState, ""), UTF_8) + "&code=" + store.issue(store.codes, email));
    }

    private Out social(String kind, String value) {
        for (Map.Entry<String, Mailbox> e : store.mailboxes.entrySet())
            if (value != null && value.equals(e.getValue().social.get(kind))) return redirect(e.getKey());
        throw new Fail(403, "unknown " + kind + " login");
    }

    private Object login(String method, String path, Map<String, String> q, String body) {
        Map<String, String> f = form(body);
        switch (method + " " + path) {
            case "GET /oauth2/authorize":
                // One pending redirect URI and state are kept for every client, so a later
                // authorize request replaces them for all; a real OAuth 2 server ties them to each
                // authorization request.
                store.pendingRedirect = q.get("redirect_uri");
                store.pendingState = q.get("state");
                return loginForm(null);
            case "POST /oauth2/authorize":
                store.pendingRedirect = f.getOrDefault("redirect_uri", store.pendingRedirect);
                store.pendingState = f.getOrDefault("state", store.pendingState);
                String email = f.getOrDefault("email", "").trim().toLowerCase();
                Mailbox m = store.mailboxes.get(email);
                return m != null && m.password.equals(f.get("password")) ? redirect(email) : loginForm("Wrong email or password.");
            case "GET /oauth2/done": return new Out(200, HTML, "<html><body><h1>Signed in</h1></body></html>");
            case "POST /oauth2/token":
                String grant = f.get("grant_type"), who = null;
                // Any caller can redeem a code or refresh token here, because no client id, secret
                // or redirect URI is checked. An OAuth 2 token endpoint, by contrast, must make
                // sure the redirect URI matches the one given at authorization.
                if ("authorization_code".equals(grant)) who = store.codes.remove(f.getOrDefault("code", ""));
                if ("refresh_token".equals(grant)) who = store.refresh.remove(f.getOrDefault("refresh_token", ""));
                return who == null ? new Out(400, JSON, "{\"error\":\"invalid_grant\"}") : store.grant(who);
            // The code is matched directly against the social values stored on each mailbox, and a
            // match signs that mailbox in at once. In a real Google sign-in, the server first
            // exchanges the code with Google before it learns who the user is.
            case "GET /social/google/callback": return social("google", q.get("code"));
            case "GET /social/facebook/callback": return social("facebook", q.get("alternate_login"));
            default: throw new Fail(404, "not found");
        }
    }
}
