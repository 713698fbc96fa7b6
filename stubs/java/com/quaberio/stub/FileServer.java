/*
 * Stand-in for the company file server, for the tests and the README's run. It is NOT the real
 * server: it keeps a small state (companies, users, drives and their folder trees) loaded from a
 * JSON file, and answers the few HTTP calls the Android client makes, computed from that state.
 *
 * Run: java -cp <classes>:gson.jar:jbcrypt.jar com.quaberio.stub.FileServer [port] [dataPath]
 */
package com.quaberio.stub;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import org.mindrot.jbcrypt.BCrypt;

import java.io.IOException;
import java.io.OutputStream;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static java.nio.charset.StandardCharsets.UTF_8;

public class FileServer {

    /** A file or folder. A drive's root folder has no parent. */
    public static class Node {
        public String treeId;
        public String parentId;
        public String driveId;
        public String name;
        public boolean folder;
        public boolean readOnly;          // as set in the data; also applies to everything below
        public String content;            // text from the data file; moved into bytes on loading
        public transient byte[] bytes = new byte[0];
        public long creationTime;
        public long modificationTime;
        public String creatorName;
        public List<Node> children = new ArrayList<>();
    }

    public static class Link {
        public String linkId, companyId, creatorUserId, creatorUsername, driveId, treeId, path;
        public long generatedAt, expiresAt, quota;
        public String bcrypt;
        public List<Object> downloads = new ArrayList<>();
        public boolean disabled;
    }

    public static class Invitation {
        public String invitationId, treeId, recipientEmail, recipientName;
        public boolean revoked;
    }

    static class Company { String alias, companyId, logo; }

    static class User { String userId, username, password, name, email, companyId; List<String> drives; }

    static class Drive { String id; Node root; }

    static class Data {
        String clientId, clientSecret;
        List<Company> companies;
        List<User> users;
        List<Drive> drives;
    }

    /** Ends a call with an HTTP error status. */
    static class Fail extends RuntimeException {
        final int status;
        Fail(int status, String error) { super(error); this.status = status; }
    }

    record Reply(int status, byte[] body, String contentType) {}

    record Token(String username, long expiresAt) {}

    interface Call { Reply run(User user, Map<String, String> p, HttpExchange ex, byte[] body); }

    private static final Pattern EMAIL = Pattern.compile("[^@\\s]+@[^@\\s]+\\.[^@\\s]+");
    private static final Pattern REVOKE = Pattern.compile("/guestinvitation/([^/]+)/revoke");

    private final Gson gson = new GsonBuilder().serializeNulls().create();
    private final String dataPath;
    private final Map<String, Call> routes = new HashMap<>();
    private HttpServer http;
    private ExecutorService executor;

    private Data data;
    private final Map<String, Node> nodes = new HashMap<>();
    private final Map<String, Token> accessTokens = new HashMap<>();
    private final Map<String, String> refreshTokens = new HashMap<>();
    private final List<Link> links = new ArrayList<>();
    private final List<Invitation> invitations = new ArrayList<>();
    private long lastTime;

    private FileServer(String dataPath) {
        this.dataPath = dataPath;
        routes.put("GET /auth/find", (u, p, ex, b) -> findCompanies(p.getOrDefault("alias", "")));
        routes.put("POST /oauth2/token", (u, p, ex, b) -> token(ex, p));
        routes.put("GET /account/info", (u, p, ex, b) ->
                json(200, map("userId", u.userId, "username", u.username, "name", u.name, "email", u.email)));
        routes.put("GET /getRoot", (u, p, ex, b) -> roots(u));
        routes.put("GET /enumerate", (u, p, ex, b) -> enumerate(u, p));
        routes.put("POST /file_ops/createFolder", (u, p, ex, b) -> createFolder(u, p));
        routes.put("POST /file_ops/move", (u, p, ex, b) -> move(u, p));
        routes.put("POST /file_ops/delete", (u, p, ex, b) -> delete(u, p));
        routes.put("POST /link", (u, p, ex, b) -> createLink(u, p));
        routes.put("GET /link", (u, p, ex, b) ->
                json(200, links.stream().filter(l -> l.creatorUserId.equals(u.userId)).toList()));
        routes.put("DELETE /link", (u, p, ex, b) -> disableLink(u, p));
        routes.put("POST /guestinvitation", (u, p, ex, b) -> invite(u, p));
        routes.put("GET /guestinvitation", (u, p, ex, b) -> listInvitations(u, p));
        routes.put("POST /guestinvitation/revoke", (u, p, ex, b) -> revoke(u, p));
        routes.put("GET /download", (u, p, ex, b) -> download(u, p));
        routes.put("POST /upload", (u, p, ex, b) -> upload(u, p, ex, b));
    }

    // ---- lifecycle and test hooks ----

    public static FileServer start(int port, String dataPath) {
        FileServer server = new FileServer(dataPath);
        server.reset();
        try {
            server.http = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        server.executor = Executors.newFixedThreadPool(4);
        server.http.setExecutor(server.executor);
        server.http.createContext("/", server::handle);
        server.http.start();
        return server;
    }

    public void stop() {
        http.stop(0);
        executor.shutdownNow();
    }

    /** The port actually listened on (useful when started on port 0). */
    public int port() {
        return http.getAddress().getPort();
    }

    public synchronized void reset() {
        try (Reader in = Files.newBufferedReader(Path.of(dataPath), UTF_8)) {
            data = gson.fromJson(in, Data.class);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        nodes.clear();
        accessTokens.clear();
        refreshTokens.clear();
        links.clear();
        invitations.clear();
        for (Drive drive : data.drives) index(drive.root, null, drive.id);
    }

    public synchronized void expireAccessTokens() {
        accessTokens.clear();
    }

    public synchronized Node find(String parentTreeId, String name) {
        Node parent = nodes.get(parentTreeId);
        return parent == null ? null : child(parent, name);
    }

    public synchronized Node node(String treeId) {
        return nodes.get(treeId);
    }

    /** Stores a file as another client would (no permission checks), bumping modification times. */
    public synchronized Node addFile(String parentTreeId, String name, byte[] bytes) {
        Node parent = nodes.get(parentTreeId);
        if (parent == null || !parent.folder) throw new IllegalArgumentException("no folder " + parentTreeId);
        return store(parent, name, bytes, "Another Client");
    }

    public synchronized List<Link> links() {
        return new ArrayList<>(links);
    }

    public synchronized List<Invitation> invitations() {
        return new ArrayList<>(invitations);
    }

    public static void main(String[] args) {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 48080;
        String dataPath = args.length > 1 ? args[1] : "stubs/data.json";
        FileServer server = start(port, dataPath);
        System.out.println("Stand-in file server listening on http://localhost:" + server.port()
                + " (data: " + dataPath + ")");
    }

    // ---- HTTP plumbing ----

    private void handle(HttpExchange ex) throws IOException {
        Reply reply;
        try {
            byte[] body = ex.getRequestBody().readAllBytes();
            synchronized (this) {
                reply = route(ex, body);
            }
        } catch (Fail f) {
            reply = json(f.status, map("error", f.getMessage()));
        } catch (IllegalArgumentException e) {
            reply = json(400, map("error", "bad_request"));
        } catch (RuntimeException e) {
            e.printStackTrace();
            reply = json(500, map("error", String.valueOf(e)));
        }
        boolean empty = reply.body == null || reply.body.length == 0;
        if (!empty) ex.getResponseHeaders().set("Content-Type", reply.contentType);
        ex.sendResponseHeaders(reply.status, empty ? -1 : reply.body.length);
        if (!empty) {
            try (OutputStream out = ex.getResponseBody()) {
                out.write(reply.body);
            }
        }
        ex.close();
    }

    private Reply route(HttpExchange ex, byte[] body) {
        Map<String, String> p = params(ex, body);
        String path = ex.getRequestURI().getPath();
        Matcher revoke = REVOKE.matcher(path);
        if (revoke.matches()) {
            p.put("invitationId", revoke.group(1));
            path = "/guestinvitation/revoke";
        }
        String key = ex.getRequestMethod() + " " + path;
        Call call = routes.get(key);
        if (call == null) throw new Fail(404, "not_found");
        boolean open = key.equals("GET /auth/find") || key.equals("POST /oauth2/token");
        return call.run(open ? null : authenticate(ex), p, ex, body);
    }

    private static Map<String, String> params(HttpExchange ex, byte[] body) {
        Map<String, String> p = new HashMap<>();
        parseForm(ex.getRequestURI().getRawQuery(), p);
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        if (type != null && type.startsWith("application/x-www-form-urlencoded")) parseForm(new String(body, UTF_8), p);
        return p;
    }

    private static void parseForm(String s, Map<String, String> p) {
        if (s == null || s.isEmpty()) return;
        for (String pair : s.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq);
            String v = eq < 0 ? "" : pair.substring(eq + 1);
            p.put(URLDecoder.decode(k, UTF_8), URLDecoder.decode(v, UTF_8));
        }
    }

    private Reply json(int status, Object value) {
        return new Reply(status, gson.toJson(value).getBytes(UTF_8), "application/json; charset=utf-8");
    }

    private static Map<String, Object> map(Object... keysAndValues) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) m.put((String) keysAndValues[i], keysAndValues[i + 1]);
        return m;
    }

    private static long number(Map<String, String> p, String key, long fallback) {
        String v = p.get(key);
        if (v == null || v.isEmpty()) return fallback;
        try {
            return Long.parseLong(v);
        } catch (NumberFormatException e) {
            throw new Fail(400, "bad_" + key);
        }
    }

    // ---- state helpers ----

    private void index(Node n, String parentId, String driveId) {
        n.parentId = parentId;
        n.driveId = driveId;
        if (n.content != null) {
            n.bytes = n.content.getBytes(UTF_8);
            n.content = null;
        }
        if (n.children == null) n.children = new ArrayList<>();
        nodes.put(n.treeId, n);
        lastTime = Math.max(lastTime, Math.max(n.creationTime, n.modificationTime));
        for (Node c : n.children) index(c, n.treeId, driveId);
    }

    private void unindex(Node n) {
        nodes.remove(n.treeId);
        for (Node c : n.children) unindex(c);
    }

    /** Current time in ms, strictly increasing from call to call. */
    private long tick() {
        lastTime = Math.max(System.currentTimeMillis(), lastTime + 1);
        return lastTime;
    }

    private Node parent(Node n) {
        return n.parentId == null ? null : nodes.get(n.parentId);
    }

    private static Node child(Node parent, String name) {
        for (Node c : parent.children) if (c.name.equals(name)) return c;
        return null;
    }

    private boolean readOnly(Node n) {
        for (Node x = n; x != null; x = parent(x)) if (x.readOnly) return true;
        return false;
    }

    private void writable(Node n) {
        if (readOnly(n)) throw new Fail(403, "read_only");
    }

    private User userNamed(String username) {
        for (User u : data.users) if (u.username.equals(username)) return u;
        return null;
    }

    /** A tree the user may see, or 404. */
    private Node tree(User user, String treeId) {
        Node n = treeId == null ? null : nodes.get(treeId);
        if (n == null || !user.drives.contains(n.driveId)) throw new Fail(404, "not_found");
        return n;
    }

    private Node folder(User user, String treeId) {
        Node n = tree(user, treeId);
        if (!n.folder) throw new Fail(404, "not_a_folder");
        return n;
    }

    private static String checkName(String name) {
        if (name == null || name.isBlank() || name.contains("/") || name.equals(".") || name.equals("..")) {
            throw new Fail(400, "bad_name");
        }
        return name;
    }

    /** From the drive root down to n, the root included. */
    private List<Node> lineage(Node n) {
        List<Node> list = new ArrayList<>();
        for (Node x = n; x != null; x = parent(x)) list.add(x);
        Collections.reverse(list);
        return list;
    }

    /** Path from the drive root, e.g. "/Campaigns/plan.txt"; "/" for the root itself. */
    private String drivePath(Node n) {
        List<Node> lineage = lineage(n);
        StringBuilder sb = new StringBuilder();
        for (Node x : lineage.subList(1, lineage.size())) sb.append('/').append(x.name);
        return sb.length() == 0 ? "/" : sb.toString();
    }

    private Map<String, Object> treeJson(Node n) {
        return map("treeId", n.treeId, "parentId", n.parentId, "driveId", n.driveId, "name", n.name,
                "folder", n.folder, "size", n.folder ? 0 : n.bytes.length,
                "creationTime", n.creationTime, "modificationTime", n.modificationTime,
                "creatorName", n.creatorName, "userAccessible", readOnly(n) ? 0 : 1);
    }

    private Node newNode(Node parent, String name, boolean folder, String creator, long time) {
        Node n = new Node();
        n.treeId = "t-" + UUID.randomUUID();
        n.parentId = parent.treeId;
        n.driveId = parent.driveId;
        n.name = name;
        n.folder = folder;
        n.creatorName = creator;
        n.creationTime = n.modificationTime = parent.modificationTime = time;
        parent.children.add(n);
        nodes.put(n.treeId, n);
        return n;
    }

    /** Writes a file into parent, replacing the bytes of a same-named file (keeping its treeId). */
    private Node store(Node parent, String name, byte[] bytes, String creator) {
        long now = tick();
        Node n = child(parent, name);
        if (n == null) n = newNode(parent, name, false, creator, now);
        else if (n.folder) throw new Fail(409, "folder_exists");
        n.bytes = bytes;
        n.modificationTime = parent.modificationTime = now;
        return n;
    }

    private void setDrive(Node n, String driveId) {
        n.driveId = driveId;
        for (Node c : n.children) setDrive(c, driveId);
    }

    // ---- calls ----

    private Reply findCompanies(String query) {
        String q = query.toLowerCase(Locale.ROOT);
        List<Object> found = new ArrayList<>();
        for (Company c : data.companies) {
            if (c.alias.toLowerCase(Locale.ROOT).contains(q)) {
                found.add(map("alias", c.alias, "companyId", c.companyId, "logo", c.logo,
                        "uri", "localhost", "port", String.valueOf(port()), "useSSL", "0"));
            }
        }
        return json(200, found);
    }

    private Reply token(HttpExchange ex, Map<String, String> p) {
        String client = data.clientId + ":" + data.clientSecret;
        String expected = "Basic " + Base64.getEncoder().encodeToString(client.getBytes(UTF_8));
        if (!expected.equals(ex.getRequestHeaders().getFirst("Authorization"))) throw new Fail(401, "invalid_client");
        String username;
        switch (p.getOrDefault("grant_type", "")) {
            case "password" -> {
                User u = userNamed(p.get("username"));
                if (u == null || !u.password.equals(p.get("password"))) throw new Fail(401, "invalid_grant");
                username = u.username;
            }
            case "refresh_token" -> {
                username = refreshTokens.get(p.getOrDefault("refresh_token", ""));
                if (username == null) throw new Fail(401, "invalid_grant");
            }
            default -> throw new Fail(400, "unsupported_grant_type");
        }
        String access = UUID.randomUUID().toString();
        String refresh = UUID.randomUUID().toString();
        accessTokens.put(access, new Token(username, System.currentTimeMillis() + 3600_000L));
        refreshTokens.put(refresh, username);
        return json(200, map("access_token", access, "token_type", "bearer", "refresh_token", refresh,
                "scope", "all", "expires_in", 3600));
    }

    private User authenticate(HttpExchange ex) {
        String header = ex.getRequestHeaders().getFirst("Authorization");
        if (header == null || !header.startsWith("Bearer ")) throw new Fail(401, "invalid_token");
        Token t = accessTokens.get(header.substring("Bearer ".length()).trim());
        if (t == null || t.expiresAt() < System.currentTimeMillis()) throw new Fail(401, "invalid_token");
        return userNamed(t.username());
    }

    private Reply roots(User u) {
        List<Object> list = new ArrayList<>();
        for (Drive d : data.drives) {
            if (u.drives.contains(d.id)) list.add(map("id", d.id, "treeId", d.root.treeId, "name", d.root.name));
        }
        return json(200, list);
    }

    private Reply enumerate(User u, Map<String, String> p) {
        Node x = folder(u, p.get("treeId"));
        if (p.containsKey("since")) {
            long since = number(p, "since", 0);
            boolean changed = x.creationTime > since || x.modificationTime > since;
            for (Node c : x.children) changed |= c.creationTime > since || c.modificationTime > since;
            if (!changed) return new Reply(204, null, null);
        }
        List<Object> path = new ArrayList<>();
        for (Node n : lineage(x)) path.add(List.of(n.name, n.treeId));
        List<Object> forest = new ArrayList<>();
        for (Node c : x.children) forest.add(treeJson(c));
        return json(200, map("name", x.name, "favorite", false, "more", false, "changes", false,
                "creationTime", x.creationTime, "modificationTime", x.modificationTime, "guestAccess", 1,
                "path", path, "forest", forest));
    }

    private Reply createFolder(User u, Map<String, String> p) {
        Node parent = folder(u, p.get("parentId"));
        writable(parent);
        String name = checkName(p.get("name"));
        if (child(parent, name) != null) throw new Fail(409, "name_exists");
        return json(200, treeJson(newNode(parent, name, true, u.name, tick())));
    }

    private Reply move(User u, Map<String, String> p) {
        Node n = tree(u, p.get("treeId"));
        if (n.parentId == null) throw new Fail(403, "drive_root");
        writable(n);
        Node from = parent(n);
        Node to = p.containsKey("destinationParentId") ? folder(u, p.get("destinationParentId")) : from;
        writable(to);
        for (Node x = to; x != null; x = parent(x)) if (x == n) throw new Fail(400, "into_itself");
        String name = p.containsKey("newName") ? checkName(p.get("newName")) : n.name;
        Node clash = child(to, name);
        if (clash != null && clash != n) throw new Fail(409, "name_exists");
        n.name = name;
        if (to != from) {
            from.children.remove(n);
            to.children.add(n);
            n.parentId = to.treeId;
            setDrive(n, to.driveId);
        }
        from.modificationTime = to.modificationTime = tick();
        return json(200, treeJson(n));
    }

    private Reply delete(User u, Map<String, String> p) {
        Node n = tree(u, p.get("treeId"));
        if (n.parentId == null) throw new Fail(403, "drive_root");
        writable(n);
        Map<String, Object> answer = treeJson(n);
        Node parent = parent(n);
        parent.children.remove(n);
        unindex(n);
        parent.modificationTime = tick();
        return json(200, answer);
    }

    private Reply createLink(User u, Map<String, String> p) {
        Node n = tree(u, p.get("treeId"));
        Link l = new Link();
        l.linkId = UUID.randomUUID().toString();
        l.companyId = u.companyId;
        l.creatorUserId = u.userId;
        l.creatorUsername = u.username;
        l.driveId = n.driveId;
        l.treeId = n.treeId;
        l.path = drivePath(n);
        l.generatedAt = System.currentTimeMillis();
        l.expiresAt = number(p, "expiresAt", 0);
        l.quota = number(p, "quota", 0);
        String password = p.getOrDefault("password", "");
        l.bcrypt = password.isEmpty() ? null : BCrypt.hashpw(password, BCrypt.gensalt());
        links.add(l);
        return json(200, l);
    }

    private Reply disableLink(User u, Map<String, String> p) {
        for (Link l : links) {
            if (l.linkId.equals(p.get("linkId")) && l.creatorUserId.equals(u.userId)) {
                if (l.disabled) throw new Fail(409, "already_disabled");
                l.disabled = true;
                return new Reply(200, null, null);
            }
        }
        throw new Fail(404, "not_found");
    }

    private static Map<String, Object> invitationJson(Invitation i) {
        return map("invitationId", i.invitationId, "treeId", i.treeId,
                "recipientName", i.recipientName, "recipientEmail", i.recipientEmail);
    }

    private Reply invite(User u, Map<String, String> p) {
        Node n = tree(u, p.get("treeId"));
        String email = p.getOrDefault("email", "").trim();
        if (!EMAIL.matcher(email).matches()) throw new Fail(400, "bad_email");
        for (Invitation i : invitations) {
            if (!i.revoked && i.treeId.equals(n.treeId) && i.recipientEmail.equalsIgnoreCase(email)) {
                throw new Fail(409, "already_invited");
            }
        }
        Invitation i = new Invitation();
        i.invitationId = UUID.randomUUID().toString();
        i.treeId = n.treeId;
        i.recipientEmail = email;
        invitations.add(i);
        return json(200, invitationJson(i));
    }

    private Reply listInvitations(User u, Map<String, String> p) {
        Set<String> lineage = new HashSet<>();
        for (Node n : lineage(tree(u, p.get("treeId")))) lineage.add(n.treeId);
        List<Object> list = new ArrayList<>();
        for (Invitation i : invitations) if (!i.revoked && lineage.contains(i.treeId)) list.add(invitationJson(i));
        return json(200, list);
    }

    private Reply revoke(User u, Map<String, String> p) {
        for (Invitation i : invitations) {
            Node n = nodes.get(i.treeId);
            if (i.invitationId.equals(p.get("invitationId")) && n != null && u.drives.contains(n.driveId)) {
                if (i.revoked) throw new Fail(409, "already_revoked");
                i.revoked = true;
                return new Reply(200, null, null);
            }
        }
        throw new Fail(404, "not_found");
    }

    private Reply download(User u, Map<String, String> p) {
        Node n = tree(u, p.get("treeId"));
        if (n.folder) throw new Fail(404, "is_a_folder");
        return new Reply(200, n.bytes, "application/octet-stream");
    }

    private Reply upload(User u, Map<String, String> p, HttpExchange ex, byte[] body) {
        Node parent = folder(u, p.get("parentId"));
        writable(parent);
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        Matcher m = Pattern.compile("boundary=\"?([^\";]+)\"?").matcher(type == null ? "" : type);
        if (!m.find()) throw new Fail(400, "no_boundary");
        byte[] delimiter = ("\r\n--" + m.group(1)).getBytes(ISO_8859_1);
        // Parts start after "--boundary"; prefixing CRLF lets the first one be found like the others.
        byte[] buf = new byte[body.length + 2];
        buf[0] = '\r';
        buf[1] = '\n';
        System.arraycopy(body, 0, buf, 2, body.length);
        int pos = indexOf(buf, delimiter, 0);
        while (pos >= 0) {
            int headersStart = pos + delimiter.length;
            if (headersStart + 1 < buf.length && buf[headersStart] == '-' && buf[headersStart + 1] == '-') break;
            int headersEnd = indexOf(buf, "\r\n\r\n".getBytes(ISO_8859_1), headersStart);
            if (headersEnd < 0) break;
            int next = indexOf(buf, delimiter, headersEnd + 4);
            if (next < 0) break;
            String headers = new String(buf, headersStart, headersEnd - headersStart, UTF_8);
            Matcher name = Pattern.compile("[;\\s]name=\"([^\"]*)\"").matcher(headers);
            Matcher file = Pattern.compile("filename=\"([^\"]*)\"").matcher(headers);
            if (name.find() && name.group(1).equals("file") && file.find()) {
                String filename = file.group(1).replaceAll(".*[/\\\\]", "");
                byte[] bytes = Arrays.copyOfRange(buf, headersEnd + 4, next);
                return json(200, treeJson(store(parent, checkName(filename), bytes, u.name)));
            }
            pos = next;
        }
        throw new Fail(400, "no_file_part");
    }

    private static int indexOf(byte[] haystack, byte[] needle, int from) {
        outer:
        for (int i = Math.max(from, 0); i <= haystack.length - needle.length; i++) {
            for (int j = 0; j < needle.length; j++) if (haystack[i + j] != needle[j]) continue outer;
            return i;
        }
        return -1;
    }
}
