// Local stand-in for the mail provider's server: the in-memory mail store and its operations.
package mailserver;

import static java.nio.charset.StandardCharsets.*;

import com.google.gson.*;
import java.io.*;
import java.security.SecureRandom;
import java.util.*;

public class Store {
    static final Gson G = new GsonBuilder().serializeNulls().disableHtmlEscaping().create();
    static final List<String> DEFAULTS = List.of("INBOX", "INBOX/sent", "INBOX/draft", "INBOX/trash", "INBOX/spam");
    static final List<String> FLAGS = List.of("SEEN", "FLAGGED", "ANSWERED", "FORWARDED");

    /** An HTTP error status thrown by an operation. */
    static class Fail extends RuntimeException {
        final int code;
        Fail(int code, String msg) { super(msg); this.code = code; }
    }

    static class Addr { String address, personal; }
    static class Att {
        String name, mime = "application/octet-stream", data;
        boolean binary; // data holds raw bytes as ISO-8859-1 (uploads); else UTF-8 text
        byte[] bytes() { return data.getBytes(binary ? ISO_8859_1 : UTF_8); }
    }
    static class Msg {
        long uid, modseq, createdModseq, date;
        Set<String> flags = new LinkedHashSet<>();
        boolean recent, html;
        String subject, body = "", unsubscribe, authResults; // authResults: its Authentication-Results header
        Addr from;
        List<Addr> to = new ArrayList<>(), cc = new ArrayList<>(), bcc = new ArrayList<>(), replyTo = new ArrayList<>();
        List<Att> attachments = new ArrayList<>();
    }
    static class Folder {
        String fullname, name;
        boolean defaultFolder, push = true;
        long uidvalidity, uidnext = 1;
        final TreeMap<Long, Msg> messages = new TreeMap<>();
        final Map<Long, Long> tombstones = new TreeMap<>(); // expunged uid -> modseq
    }
    static class Contact { long id; String name, email; }
    static class Mailbox {
        String password;
        boolean plus, calendar;
        Map<String, String> social = new HashMap<>();
        JsonArray identities = new JsonArray();
        int default_identity;
        JsonObject signatures = new JsonObject(), push;
        List<Contact> contacts = new ArrayList<>();
        Map<String, List<Msg>> folders; // seed only
        transient Map<String, Folder> fs;
        transient Set<String> blocked;
        transient long modseq;
    }

    final Map<String, Mailbox> mailboxes = new LinkedHashMap<>();
    public final List<Map<String, Object>> pushes = Collections.synchronizedList(new ArrayList<>());
    JsonObject version;
    final Map<String, String> codes = new HashMap<>(), access = new HashMap<>(), refresh = new HashMap<>();
    String pendingRedirect, pendingState;
    volatile boolean failing;
    private long counter = 1;
    private final SecureRandom rnd = new SecureRandom();

    public Store() {
        try (Reader r = new InputStreamReader(Store.class.getResourceAsStream("seed.json"), UTF_8)) {
            JsonObject o = JsonParser.parseReader(r).getAsJsonObject();
            version = o.getAsJsonObject("version");
            for (Map.Entry<String, JsonElement> e : o.getAsJsonObject("mailboxes").entrySet()) {
                Mailbox m = G.fromJson(e.getValue(), Mailbox.class);
                m.fs = new LinkedHashMap<>();
                m.blocked = new LinkedHashSet<>();
                mailboxes.put(e.getKey(), m);
                m.folders.forEach((name, msgs) -> {
                    createFolder(m, name);
                    msgs.forEach(x -> add(m, name, x));
                });
                m.folders = null;
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    // ---- for tests ----
    public synchronized void expireAccessTokens() { access.clear(); }

    public void setFailing(boolean f) { failing = f; }

    public synchronized void block(String mailbox, String sender) { box(mailbox).blocked.add(sender); }

    public synchronized void setVersion(String json) { version = JsonParser.parseString(json).getAsJsonObject(); }

    public synchronized List<Map<String, Object>> folderList(String mailbox) { return folders(box(mailbox)); }

    public synchronized String deliver(String mailbox, String folder, Map<String, Object> message) {
        Msg x = G.fromJson(G.toJsonTree(message), Msg.class);
        if (x.date == 0) x.date = System.currentTimeMillis();
        return String.valueOf(deliverLocal(mailbox, folder, x).uid);
    }

    public synchronized List<Map<String, Object>> messages(String mailbox, String folder) {
        return folder(box(mailbox), folder).messages.values().stream()
                .map(x -> map("uid", x.uid, "subject", x.subject, "flags", new LinkedHashSet<>(x.flags),
                        "attachments", x.attachments.stream().map(a -> a.name).toList())).toList();
    }

    /** A flag set on the message by another client. */
    public synchronized void flag(String mailbox, String folder, long uid, String flag) {
        Mailbox m = box(mailbox);
        flag(m, msg(folder(m, folder), uid), flag, true);
    }

    /** The mailbox an access or refresh token belongs to. */
    public synchronized String tokenOwner(String token) {
        return access.getOrDefault(token, refresh.get(token));
    }

    public synchronized List<String> contactEmails(String mailbox) {
        return box(mailbox).contacts.stream().map(c -> c.email).toList();
    }

    // ---- tokens ----
    synchronized String issue(Map<String, String> kind, String email) {
        byte[] b = new byte[18];
        rnd.nextBytes(b);
        String t = Base64.getUrlEncoder().withoutPadding().encodeToString(b);
        kind.put(t, email);
        return t;
    }

    Map<String, Object> grant(String email) {
        return map("access_token", issue(access, email), "refresh_token", issue(refresh, email), "token_type", "Bearer", "expires_in", 3600);
    }

    // ---- lookups ----
    static <T> T need(T v, String what) {
        if (v == null) throw new Fail(404, "no " + what);
        return v;
    }

    Mailbox box(String email) { return need(mailboxes.get(email), "mailbox " + email); }

    Folder folder(Mailbox m, String name) { return need(m.fs.get(name), "folder " + name); }

    Msg msg(Folder f, long uid) { return need(f.messages.get(uid), "message " + uid); }

    List<Msg> msgs(Folder f, List<Long> uids) { return uids.stream().map(u -> msg(f, u)).toList(); }

    /** A LinkedHashMap from key/value pairs (values may be null). */
    static Map<String, Object> map(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i + 1 < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
        return m;
    }

    static String lower(Addr a) { return a == null || a.address == null ? "" : a.address.toLowerCase(); }

    // ---- primitive changes; every change bumps the mailbox modseq ----
    Msg add(Mailbox m, String folder, Msg x) {
        Folder f = folder(m, folder);
        x.uid = f.uidnext++;
        x.modseq = x.createdModseq = ++m.modseq;
        f.messages.put(x.uid, x);
        return x;
    }

    void expunge(Mailbox m, Folder f, Msg x) {
        f.messages.remove(x.uid);
        f.tombstones.put(x.uid, ++m.modseq);
    }

    void move(Mailbox m, Folder f, Msg x, String to) {
        folder(m, to);
        expunge(m, f, x);
        add(m, to, x);
    }

    void flag(Mailbox m, Msg x, String flag, boolean set) {
        if (set ? x.flags.add(flag) : x.flags.remove(flag)) x.modseq = ++m.modseq;
    }

    Msg deliverLocal(String email, String folder, Msg x) {
        Mailbox m = box(email);
        if (folder.equals("INBOX") && m.blocked.contains(lower(x.from))) folder = "INBOX/spam";
        x.recent = true;
        add(m, folder, x);
        if (m.push != null && m.push.has("registrationId") && m.fs.get(folder).push)
            pushes.add(map("registrationId", m.push.get("registrationId").getAsString(), "mailbox", email, "folder", folder, "msguid", x.uid));
        return x;
    }

    // ---- views ----
    static Map<String, Object> envelope(String folder, Msg x) {
        Set<String> s = x.flags;
        int bits = (s.contains("SEEN") ? 2 : 1) | (s.contains("FLAGGED") ? 4 : 0) | (s.contains("ANSWERED") ? 8 : 0) | (s.contains("FORWARDED") ? 16 : 0);
        return map("folder", folder, "msguid", x.uid, "subject", x.subject, "froms", x.from == null ? List.of() : List.of(x.from),
                "to", x.to, "ccs", x.cc, "bccs", x.bcc, "date", x.date, "flags", bits);
    }

    static List<Map<String, Object>> envelopes(Folder f, Collection<Msg> xs) {
        return xs.stream().map(x -> envelope(f.fullname, x)).toList();
    }

    // ---- folders ----
    List<Map<String, Object>> folders(Mailbox m) {
        return m.fs.values().stream().sorted(Comparator.comparing(f -> !f.defaultFolder))
                .map(f -> map("fullname", f.fullname, "name", f.name, "total", f.messages.size(), "defaultFolder", f.defaultFolder, "push", f.push,
                        "unseen", f.messages.values().stream().filter(x -> !x.flags.contains("SEEN")).count())).toList();
    }

    void createFolder(Mailbox m, String name) {
        if (name.isEmpty()) throw new Fail(400, "empty name");
        if (m.fs.containsKey(name)) throw new Fail(409, "exists");
        Folder f = new Folder();
        name(f, name);
        m.fs.put(name, f);
    }

    private void name(Folder f, String name) {
        f.fullname = name;
        f.name = name.substring(name.lastIndexOf('/') + 1);
        f.defaultFolder = DEFAULTS.contains(name);
        f.uidvalidity = counter++;
    }

    Folder userFolder(Mailbox m, String name) {
        Folder f = folder(m, name);
        if (f.defaultFolder) throw new Fail(403, "default folder");
        return f;
    }

    void renameFolder(Mailbox m, String from, String to) {
        Folder f = userFolder(m, from);
        if (m.fs.containsKey(to)) throw new Fail(409, "exists");
        if (to.isEmpty() || DEFAULTS.contains(to)) throw new Fail(403, "bad name");
        m.fs.remove(from);
        name(f, to);
        m.fs.put(to, f);
    }

    Map<String, Object> qsync(Mailbox m, Folder f, long h, long v) {
        boolean reset = v != f.uidvalidity;
        List<Map<String, Object>> added = new ArrayList<>(), changes = new ArrayList<>();
        List<Long> expunged = new ArrayList<>();
        if (reset) added = envelopes(f, f.messages.descendingMap().values().stream().limit(20).toList());
        else {
            for (Msg x : f.messages.values())
                if (x.createdModseq > h) added.add(envelope(f.fullname, x));
                else if (x.modseq > h) changes.add(map("msguid", x.uid, "flags", new ArrayList<>(x.flags)));
            f.tombstones.forEach((uid, ms) -> { if (ms > h) expunged.add(uid); });
        }
        return map("highestmodseq", m.modseq, "uidvalidity", f.uidvalidity, "reset", reset, "added", added,
                "flagChanges", changes, "expunged", expunged);
    }

    static boolean has(String s, String q) { return s != null && s.toLowerCase().contains(q); }

    static boolean has(Addr a, String q) { return a != null && (has(a.address, q) || has(a.personal, q)); }

    List<Map<String, Object>> search(Folder f, String query) {
        String q = query.toLowerCase();
        return envelopes(f, f.messages.descendingMap().values().stream().filter(x -> has(x.subject, q) || has(x.body, q)
                || has(x.from, q) || x.to.stream().anyMatch(a -> has(a, q))).toList());
    }

    // ---- message operations ----
    void delete(Mailbox m, Folder f, List<Long> uids) {
        for (Msg x : msgs(f, uids))
            if (f.fullname.equals("INBOX/trash")) expunge(m, f, x);
            else move(m, f, x, "INBOX/trash");
    }

    void purge(Mailbox m, Folder f) {
        if (!f.fullname.equals("INBOX/trash") && !f.fullname.equals("INBOX/spam")) throw new Fail(403, "not purgeable");
        for (Msg x : new ArrayList<>(f.messages.values())) expunge(m, f, x);
    }

    void blockSender(Mailbox m, Folder f, long uid) {
        Msg x = msg(f, uid);
        String a = lower(x.from);
        if (!m.blocked.contains(a) && m.blocked.size() >= 10) throw new Fail(507, "too many blocked senders");
        if (!a.isEmpty()) m.blocked.add(a);
        expunge(m, f, x);
    }

    void notSpam(Mailbox m, Folder f, long uid) {
        Msg x = msg(f, uid);
        m.blocked.remove(lower(x.from));
        move(m, f, x, "INBOX");
    }

    Contact saveContact(Mailbox m, Contact c) {
        for (Contact o : m.contacts)
            if (o.email != null && o.email.equalsIgnoreCase(c.email)) { o.name = c.name; return o; }
        c.id = m.contacts.stream().mapToLong(o -> o.id).max().orElse(0) + 1;
        m.contacts.add(c);
        return c;
    }

    /** Stores a sent message (and delivers local copies) or a draft; answers its envelope. */
    Map<String, Object> send(String email, JsonObject b) {
        Mailbox m = box(email);
        Msg x = G.fromJson(b, Msg.class); // takes from, to, cc, bcc, subject
        if (x.from == null) (x.from = new Addr()).address = email;
        x.body = Objects.toString(str(b, "html"), "");
        x.html = true;
        x.date = System.currentTimeMillis();
        x.flags = new LinkedHashSet<>(List.of("SEEN"));
        x.attachments = new ArrayList<>();
        if (b.get("attachments") instanceof JsonArray atts)
            for (JsonElement e : atts) {
                JsonObject o = e.getAsJsonObject();
                Att a = G.fromJson(o, Att.class);
                if (o.has("refFolder"))
                    a = G.fromJson(G.toJson(msg(folder(m, str(o, "refFolder")), o.get("refUid").getAsLong()).attachments.get(o.get("refPart").getAsInt())), Att.class);
                else {
                    a.data = new String(Base64.getMimeDecoder().decode(Objects.toString(a.data, "")), ISO_8859_1);
                    a.binary = true;
                }
                x.attachments.add(a);
            }
        String refFolder = str(b, "refFolder"), refUid = str(b, "refUid");
        Folder rf = refFolder == null ? null : m.fs.get(refFolder);
        Msg ref = rf == null || refUid == null ? null : rf.messages.get(Long.parseLong(refUid));
        boolean draft = "true".equals(str(b, "draft"));
        String action = Objects.toString(str(b, "action"), "0");
        if (ref != null && refFolder.equals("INBOX/draft")) expunge(m, rf, ref);
        else if (ref != null && !draft && (action.equals("1") || action.equals("2"))) flag(m, ref, "ANSWERED", true);
        else if (ref != null && !draft && action.equals("3")) flag(m, ref, "FORWARDED", true);
        add(m, draft ? "INBOX/draft" : "INBOX/sent", x);
        if (!draft) {
            Set<String> rcpt = new LinkedHashSet<>();
            for (List<Addr> l : List.of(x.to, x.cc, x.bcc)) l.forEach(a -> rcpt.add(lower(a)));
            for (String r : rcpt)
                if (mailboxes.containsKey(r)) {
                    Msg c = G.fromJson(G.toJson(x), Msg.class);
                    c.flags.clear();
                    c.bcc.clear();
                    deliverLocal(r, "INBOX", c);
                }
        }
        return envelope(draft ? "INBOX/draft" : "INBOX/sent", x);
    }

    static String str(JsonObject o, String k) {
        return o.has(k) && !o.get(k).isJsonNull() ? o.get(k).getAsString() : null;
    }
}
