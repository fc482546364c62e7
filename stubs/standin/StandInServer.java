// Stand-in for the project's servers (project JSON, assets, the viewer's member, learning, debug-log, report and upload APIs), the Kakao and Google geocoding APIs and Naver's logout page, which can't be reached here.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The one server standing in for every host the code names (DevilSdk.url points them all here), so
 * requests are told apart by method and path only. It answers from its data folder (projects/{id}.json,
 * steps.json, members.json, places.json, files/) and from what it was sent; what it is sent (members, tokens, saved
 * scripts, device logs, reports, push keys, uploads) is kept in memory for its lifetime, and the data
 * folder is only read.
 */
public class StandInServer {
    final File dataDir;
    HttpServer server;
    ExecutorService executor;
    /** Projects by id, read from projects/{id}.json on first use; saved scripts change these copies. */
    final Map<String, JSONObject> projects = new HashMap<>();
    final List<JSONObject> members = new ArrayList<>();
    /** Login token -> member. */
    final Map<String, JSONObject> tokens = new HashMap<>();
    /** "project_id udid" -> log entries by log_udid, in arrival order (a re-sent entry replaces itself). */
    final Map<String, LinkedHashMap<String, JSONObject>> logs = new HashMap<>();
    /** Route -> what it was sent, for the routes that have no answer to read it back from. */
    final Map<String, JSONArray> received = new HashMap<>();
    /** Upload key -> bytes; a key handed out by /api/media/url/put holds null until its PUT comes. */
    final Map<String, byte[]> uploads = new HashMap<>();
    final Map<String, String> uploadTypes = new HashMap<>();
    /** Chat room -> its messages as they were sent, oldest first. */
    final Map<String, JSONArray> chats = new HashMap<>();

    StandInServer(File dataDir) {
        this.dataDir = dataDir;
    }

    public static StandInServer start(File dataDir, int port) {
        StandInServer s = new StandInServer(dataDir);
        try {
            File seed = new File(dataDir, "members.json");
            if (seed.exists()) {
                JSONArray list = new JSONArray(read(seed));
                for (int i = 0; i < list.length(); i++) {
                    s.members.add(list.getJSONObject(i));
                }
            }
            s.server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        } catch (Exception e) {
            throw new IllegalStateException("The stand-in server could not start", e);
        }
        s.executor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "stand-in server");
            t.setDaemon(true);
            return t;
        });
        s.server.setExecutor(s.executor);
        s.server.createContext("/", s::handle);
        s.server.start();
        return s;
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    /** What was sent to /api/report/abnormal, /push/key or /api/step/success, oldest first. */
    public synchronized JSONArray received(String route) {
        JSONArray sent = received.getOrDefault(route, new JSONArray());
        JSONArray copy = new JSONArray();
        for (int i = 0; i < sent.length(); i++) {
            copy.put(sent.opt(i));
        }
        return copy;
    }

    public static void main(String[] args) throws Exception {
        StandInServer s = start(new File(args[0]), Integer.parseInt(args[1]));
        System.out.println("Stand-in server at " + s.url() + ", data " + new File(args[0]).getAbsolutePath());
        Thread.currentThread().join();
    }

    /** One answer: status, content type and body. */
    static class Reply {
        final int status;
        final String type;
        final byte[] body;

        Reply(int status, String type, byte[] body) {
            this.status = status;
            this.type = type;
            this.body = body;
        }

        static Reply json(int status, JSONObject json) {
            return new Reply(status, "application/json; charset=utf-8", json.toString().getBytes(StandardCharsets.UTF_8));
        }

        static Reply json(JSONObject json) {
            return json(200, json);
        }
    }

    void handle(HttpExchange ex) throws IOException {
        Reply reply;
        try {
            byte[] body = readAll(ex.getRequestBody());
            if (ex.getRequestURI().getPath().startsWith("/echo")) {
                // What the request was: method, path, query, headers (lower-case names) and body.
                JSONObject headers = new JSONObject();
                for (String name : ex.getRequestHeaders().keySet()) {
                    headers.put(name.toLowerCase(), ex.getRequestHeaders().getFirst(name));
                }
                reply = Reply.json(new JSONObject().put("r", true).put("method", ex.getRequestMethod()).put("path", ex.getRequestURI().getPath())
                        .put("query", ex.getRequestURI().getRawQuery()).put("headers", headers).put("body", new String(body, StandardCharsets.UTF_8)));
            } else {
                reply = reply(ex.getRequestMethod().toUpperCase(), ex.getRequestURI().getPath(), ex.getRequestURI().getRawQuery(),
                        ex.getRequestHeaders().getFirst("x-access-token"), ex.getRequestHeaders().getFirst("Content-Type"), body);
            }
        } catch (Exception e) {
            e.printStackTrace();
            reply = new Reply(500, "application/json; charset=utf-8",
                    ("{\"r\":false,\"msg\":" + JSONObject.quote(String.valueOf(e)) + "}").getBytes(StandardCharsets.UTF_8));
        }
        ex.getResponseHeaders().set("Content-Type", reply.type);
        ex.sendResponseHeaders(reply.status, reply.body.length == 0 ? -1 : reply.body.length);
        if (reply.body.length > 0) {
            try (OutputStream out = ex.getResponseBody()) {
                out.write(reply.body);
            }
        }
        ex.close();
    }

    synchronized Reply reply(String method, String path, String query, String token, String contentType, byte[] body) throws Exception {
        boolean get = method.equals("GET");
        boolean post = method.equals("POST");
        JSONObject param = params(query, body);

        if (get && path.equals("/api/project/list")) {
            return new Reply(200, "application/json; charset=utf-8", projectList().toString().getBytes(StandardCharsets.UTF_8));
        }
        if (get && path.startsWith("/api/project/")) {
            JSONObject project = project(path.substring("/api/project/".length()));
            return project == null ? notFound() : Reply.json(project);
        }
        if (get && path.matches("/dist/[^/]+/[^/]+/json/[^/]+\\.json")) {
            JSONObject project = project(path.split("/")[2]);
            return project == null ? notFound() : Reply.json(project);
        }
        if (get && path.startsWith("/screen/")) {
            JSONObject screen = screen(path.substring("/screen/".length()));
            return screen == null ? notFound() : Reply.json(screen);
        }
        if (post && path.startsWith("/api/screen/script/")) {
            if (token == null || !tokens.containsKey(token)) {
                return fail("Please log in again");
            }
            JSONObject screen = screen(path.substring("/api/screen/script/".length()));
            if (screen == null) {
                return fail("No such screen");
            }
            screen.put("javascript_on_create", param.optString("javascript_on_create"));
            return ok();
        }
        if (post && path.equals("/api/member/check")) {
            return Reply.json(new JSONObject().put("r", member(param.optString("type"), param.optString("identifier")) != null));
        }
        if (post && path.equals("/api/member/join")) {
            return join(param);
        }
        if (post && path.equals("/api/member/login")) {
            return login(param);
        }
        if (get && path.startsWith("/api/step/screen_id/")) {
            File file = new File(dataDir, "steps.json");
            JSONObject step = file.exists() ? new JSONObject(read(file)).optJSONObject(path.substring("/api/step/screen_id/".length())) : null;
            return step == null ? fail("No step for this screen") : Reply.json(new JSONObject().put("r", true).put("step", step));
        }
        if ((get || post) && path.startsWith("/api/step/success/")) {
            JSONObject member = token == null ? null : tokens.get(token);
            record("/api/step/success", new JSONObject().put("screen_id", path.substring("/api/step/success/".length()))
                    .put("identifier", member == null ? null : member.optString("identifier")));
            return ok();
        }
        if (post && path.equals("/api/device/log")) {
            LinkedHashMap<String, JSONObject> entries = logs.computeIfAbsent(logKey(param), k -> new LinkedHashMap<>());
            JSONArray list = param.optJSONArray("list");
            for (int i = 0; list != null && i < list.length(); i++) {
                JSONObject entry = list.getJSONObject(i);
                entries.put(entry.optString("log_udid", UUID.randomUUID().toString()), entry);
            }
            return ok();
        }
        if ((get || post) && path.equals("/api/device/log/list")) {
            LinkedHashMap<String, JSONObject> entries = logs.get(logKey(param));
            return Reply.json(new JSONObject().put("r", true).put("list", new JSONArray(entries == null ? new ArrayList<>() : entries.values())));
        }
        if (post && path.equals("/api/report/abnormal")) {
            record(path, param);
            return ok();
        }
        if (post && (path.equals("/api/media/url/put") || path.equals("/api/media/url/secure/put"))) {
            // A presigned url per extension, in order, each pointing at this server's /upload/{key}.
            String prefix = path.contains("/secure/") ? "secure/" : "";
            JSONArray exts = param.optJSONArray("ext_list");
            JSONArray list = new JSONArray();
            for (int i = 0; exts != null && i < exts.length(); i++) {
                String ext = exts.optString(i);
                String key = prefix + UUID.randomUUID() + (ext.isEmpty() ? "" : "." + ext);
                uploads.put(key, null);
                list.put(new JSONObject().put("key", key).put("upload_url", url() + "/upload/" + key));
            }
            return Reply.json(new JSONObject().put("r", true).put("list", list));
        }
        if (path.startsWith("/upload/")) {
            String key = path.substring("/upload/".length());
            if (method.equals("PUT")) {
                // Like a presigned url: only a key handed out before takes bytes.
                if (!uploads.containsKey(key)) {
                    return Reply.json(403, new JSONObject().put("r", false).put("msg", "Unknown upload key"));
                }
                uploads.put(key, body);
                uploadTypes.put(key, contentType == null ? "application/octet-stream" : contentType);
                return new Reply(200, "text/plain", new byte[0]);
            }
            if (get && uploads.get(key) != null) {
                return new Reply(200, uploadTypes.get(key), uploads.get(key));
            }
        }
        if ((get || post) && path.startsWith("/api/chat/")) {
            // A POST adds what it was sent to the room; both answer the room's messages.
            JSONArray list = chats.computeIfAbsent(path.substring("/api/chat/".length()), k -> new JSONArray());
            if (post) {
                list.put(param);
            }
            return Reply.json(new JSONObject().put("r", true).put("list", list));
        }
        if (path.equals("/push/key")) {
            record(path, param);
            return ok();
        }
        if (get && path.equals("/v2/local/geo/coord2address.json")) {
            // Kakao's reverse geocoding: the place of places.json nearest to x (longitude), y (latitude).
            JSONObject place = nearestPlace(param.optDouble("y"), param.optDouble("x"));
            JSONArray documents = new JSONArray();
            if (place != null) {
                documents.put(new JSONObject().put("address", kakaoAddress(place).put("zip_code", place.optString("zip_code"))));
            }
            return Reply.json(new JSONObject().put("meta", new JSONObject().put("total_count", documents.length())).put("documents", documents));
        }
        if (get && path.equals("/v2/local/search/address.json")) {
            // Kakao's address search: the places whose name or address holds every word of the query.
            JSONArray documents = new JSONArray();
            for (JSONObject place : places()) {
                String text = place.optString("name") + " " + kakaoAddress(place).optString("address_name") + " " + place.optString("road");
                boolean match = !param.optString("query").trim().isEmpty();
                for (String word : param.optString("query").trim().split("\\s+")) {
                    match = match && text.contains(word);
                }
                if (match) {
                    JSONObject address = kakaoAddress(place).put("region_3depth_h_name", place.optString("region_3depth_h_name"));
                    documents.put(new JSONObject().put("address_name", address.optString("address_name")).put("address_type", "REGION_ADDR")
                            .put("x", address.optString("x")).put("y", address.optString("y")).put("address", address));
                }
            }
            return Reply.json(new JSONObject().put("meta", new JSONObject().put("total_count", documents.length())).put("documents", documents));
        }
        if (get && path.equals("/maps/api/geocode/json")) {
            // Google's reverse geocoding (latlng=lat,lng): the nearest place's address parts, smallest first.
            String[] latlng = param.optString("latlng").split(",");
            JSONObject place = latlng.length == 2 ? nearestPlace(Double.parseDouble(latlng[0]), Double.parseDouble(latlng[1])) : null;
            if (place == null) {
                return Reply.json(new JSONObject().put("status", "ZERO_RESULTS").put("results", new JSONArray()));
            }
            JSONArray components = new JSONArray()
                    .put(component(place.optString("number"), "premise"))
                    .put(component(place.optString("region_3depth_name"), "political", "sublocality", "sublocality_level_2"))
                    .put(component(place.optString("region_2depth_name"), "political", "sublocality", "sublocality_level_1"))
                    .put(component(place.optString("province"), "administrative_area_level_1", "political"))
                    .put(component("대한민국", "country", "political").put("short_name", "KR"))
                    .put(component(place.optString("zip_code"), "postal_code"));
            JSONObject result = new JSONObject().put("address_components", components).put("types", new JSONArray().put("street_address"))
                    .put("formatted_address", "대한민국 " + place.optString("province") + " " + place.optString("region_2depth_name") + " "
                            + place.optString("region_3depth_name") + " " + place.optString("number"))
                    .put("geometry", new JSONObject().put("location", new JSONObject().put("lat", place.optDouble("lat")).put("lng", place.optDouble("lng"))));
            return Reply.json(new JSONObject().put("status", "OK").put("results", new JSONArray().put(result)));
        }
        if (get && path.equals("/nidlogin.logout")) {
            // Naver's logout page: there is no Naver web session here to end.
            return new Reply(200, "text/html; charset=utf-8", "<html><body>Logged out</body></html>".getBytes(StandardCharsets.UTF_8));
        }
        if (get) {
            File root = new File(dataDir, "files").getCanonicalFile();
            File file = new File(root, path).getCanonicalFile();
            if (file.isFile() && file.getPath().startsWith(root.getPath() + File.separator)) {
                String type = URLConnection.guessContentTypeFromName(file.getName().toLowerCase());
                if (type == null) {
                    type = "application/octet-stream";
                } else if (type.startsWith("text/")) {
                    type += "; charset=utf-8";
                }
                return new Reply(200, type, Files.readAllBytes(file.toPath()));
            }
        }
        return notFound();
    }

    Reply join(JSONObject param) throws Exception {
        if (member(param.optString("type"), param.optString("identifier")) != null) {
            return fail("Already joined");
        }
        members.add(param);
        return ok();
    }

    /**
     * Email members log in with the email and password they joined with. A social member (google,
     * kakao, ...) joins without a password, and the app logs in with the token its sign-in gave it
     * as "pass" (the email may be "no_need"): the token's subject must be the identifier the member
     * joined with. The subject of a JWT (a Google ID token) is its "sub" claim, which is the Google
     * account id the app sends as identifier; any other token is taken as the subject itself. The
     * token's signature is not checked (no provider keys here).
     */
    Reply login(JSONObject param) throws Exception {
        String type = param.optString("type");
        JSONObject found = null;
        for (JSONObject m : members) {
            if (!m.optString("type").equals(type)) {
                continue;
            }
            if ("email".equals(type) ? m.optString("email").equals(param.optString("email")) && m.optString("pass").equals(param.optString("pass"))
                    : m.optString("identifier").equals(subject(param.optString("pass")))) {
                found = m;
                break;
            }
        }
        if (found == null) {
            return fail("email".equals(type) ? "Wrong email or password" : "Not a member; please join first");
        }
        String token = UUID.randomUUID().toString();
        tokens.put(token, found);
        return Reply.json(new JSONObject().put("r", true).put("token", token));
    }

    static String subject(String token) {
        String[] parts = token.split("\\.");
        if (parts.length == 3) {
            try {
                return new JSONObject(new String(Base64.getUrlDecoder().decode(parts[1]), StandardCharsets.UTF_8)).optString("sub", token);
            } catch (Exception e) {
                return token;
            }
        }
        return token;
    }

    JSONObject member(String type, String identifier) {
        for (JSONObject m : members) {
            if (m.optString("type").equals(type) && m.optString("identifier").equals(identifier)) {
                return m;
            }
        }
        return null;
    }

    JSONObject project(String id) throws Exception {
        if (!projects.containsKey(id)) {
            File file = new File(dataDir, "projects/" + id + ".json");
            if (id.contains("/") || !file.isFile()) {
                return null;
            }
            projects.put(id, new JSONObject(read(file)));
        }
        return projects.get(id);
    }

    /** The user's projects: every project of the data folder but the viewer's own, as {id, name}. */
    JSONArray projectList() throws Exception {
        JSONArray list = new JSONArray();
        File[] files = new File(dataDir, "projects").listFiles();
        java.util.Arrays.sort(files);
        for (File file : files) {
            String id = file.getName().replaceAll("\\.json$", "");
            if (file.getName().endsWith(".json") && !id.equals("1605234988599")) {
                list.put(new JSONObject().put("id", id).put("name", project(id).optJSONObject("project").optString("name")));
            }
        }
        return list;
    }

    /** The screen from whichever project's screenMap holds it. */
    JSONObject screen(String screenId) throws Exception {
        File[] files = new File(dataDir, "projects").listFiles();
        for (int i = 0; files != null && i < files.length; i++) {
            String name = files[i].getName();
            JSONObject project = name.endsWith(".json") ? project(name.substring(0, name.length() - 5)) : null;
            JSONObject screenMap = project == null ? null : project.optJSONObject("screenMap");
            if (screenMap != null && screenMap.optJSONObject(screenId) != null) {
                return screenMap.optJSONObject(screenId);
            }
        }
        return null;
    }

    /** The places of places.json (name, province, Kakao's region names, number, road, zip_code, lat, lng). */
    List<JSONObject> places() throws Exception {
        List<JSONObject> list = new ArrayList<>();
        File file = new File(dataDir, "places.json");
        JSONArray places = file.exists() ? new JSONArray(read(file)) : new JSONArray();
        for (int i = 0; i < places.length(); i++) {
            list.add(places.getJSONObject(i));
        }
        return list;
    }

    /** The place nearest to the point (distance on a flat map, longitude scaled by the latitude), or null. */
    JSONObject nearestPlace(double lat, double lng) throws Exception {
        JSONObject nearest = null;
        double best = Double.MAX_VALUE;
        for (JSONObject place : places()) {
            double dy = place.optDouble("lat") - lat;
            double dx = (place.optDouble("lng") - lng) * Math.cos(Math.toRadians(lat));
            if (dx * dx + dy * dy < best) {
                best = dx * dx + dy * dy;
                nearest = place;
            }
        }
        return nearest;
    }

    /** A place as Kakao's "address" object; x and y are strings, as Kakao sends them. */
    static JSONObject kakaoAddress(JSONObject place) throws JSONException {
        return new JSONObject()
                .put("address_name", place.optString("region_1depth_name") + " " + place.optString("region_2depth_name") + " "
                        + place.optString("region_3depth_name") + " " + place.optString("number"))
                .put("region_1depth_name", place.optString("region_1depth_name"))
                .put("region_2depth_name", place.optString("region_2depth_name"))
                .put("region_3depth_name", place.optString("region_3depth_name"))
                .put("x", String.valueOf(place.optDouble("lng")))
                .put("y", String.valueOf(place.optDouble("lat")));
    }

    static JSONObject component(String name, String... types) throws JSONException {
        return new JSONObject().put("long_name", name).put("short_name", name).put("types", new JSONArray(types));
    }

    static String logKey(JSONObject param) {
        return param.optString("project_id") + " " + param.optString("udid");
    }

    void record(String route, JSONObject sent) throws JSONException {
        received.computeIfAbsent(route, k -> new JSONArray()).put(sent);
    }

    static Reply notFound() throws JSONException {
        return Reply.json(404, new JSONObject().put("r", false).put("msg", "Not found"));
    }

    static Reply ok() throws JSONException {
        return Reply.json(new JSONObject().put("r", true));
    }

    static Reply fail(String msg) throws JSONException {
        return Reply.json(new JSONObject().put("r", false).put("msg", msg));
    }

    /** A JSON object body, else the query's parameters. */
    static JSONObject params(String query, byte[] body) throws Exception {
        String text = new String(body, StandardCharsets.UTF_8).trim();
        if (text.startsWith("{") && !text.equals("{}")) {
            return new JSONObject(text);
        }
        JSONObject param = new JSONObject();
        for (String pair : query == null ? new String[0] : query.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                param.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        return param;
    }

    static String read(File file) throws IOException {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) > 0) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }
}
