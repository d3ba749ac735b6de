// Stand-in for the UVDI web portal, used by the tests and the start command; it is NOT the real server.
package com.valbebex.stubs.portal;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Small in-memory portal. Data comes from portal-data.json (system property "uvdi.portal.data",
 * else stubs/portal/portal-data.json under the working directory); changes are never written back.
 * Requests are dispatched on the last path segment (a ".php" suffix is stripped, but remembered so
 * that "users.php" and "users" stay distinct). All handling runs under this object's lock.
 */
public final class PortalStub {

    private static final String NEVER = "0000-00-00 00:00:00";

    private HttpServer server;
    private String userToken;
    private String passwordSalt;
    private JSONObject group;
    private final Map<String, JSONObject> users = new LinkedHashMap<>();
    private final Map<String, JSONObject> devices = new LinkedHashMap<>();
    /** Each entry is {user_id, device_id}. */
    private final List<String[]> assignments = new ArrayList<>();
    private final Map<String, String> deviceTimes = new HashMap<>();
    private final List<Map<String, String>> uploads = new ArrayList<>();
    private final List<String> datalogs = new ArrayList<>();

    private PortalStub() { }

    // ---------------------------------------------------------------- lifecycle and test accessors

    public static PortalStub start(int port) throws IOException {
        PortalStub stub = new PortalStub();
        stub.reset();
        HttpServer s = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        s.createContext("/", stub::handle);
        s.start();
        stub.server = s;
        return stub;
    }

    public static void main(String[] args) throws IOException {
        PortalStub stub = start(args.length > 0 ? Integer.parseInt(args[0]) : 8089);
        System.out.println("Portal stand-in running at " + stub.url());
    }

    public String url() { return "http://127.0.0.1:" + server.getAddress().getPort() + "/"; }

    public void stop() { if (server != null) server.stop(0); }

    public synchronized JSONObject user(String id) { return users.get(id); }

    public synchronized List<Map<String, String>> uploads() { return new ArrayList<>(uploads); }

    public synchronized List<String> datalogs() { return new ArrayList<>(datalogs); }

    /** Reloads the data file, dropping every change made by earlier requests. */
    public synchronized void reset() throws IOException {
        String file = System.getProperty("uvdi.portal.data", "stubs/portal/portal-data.json");
        String text = new String(Files.readAllBytes(Paths.get(file)), StandardCharsets.UTF_8);
        users.clear(); devices.clear(); assignments.clear(); deviceTimes.clear(); uploads.clear(); datalogs.clear();
        try {
            JSONObject data = new JSONObject(text);
            userToken = data.getString("user_token");
            passwordSalt = data.getString("password_salt");
            group = data.getJSONObject("group");
            group.put("id", group.getString("id")); // ids are kept as strings
            JSONArray us = data.getJSONArray("users");
            for (int i = 0; i < us.length(); i++) {
                JSONObject u = us.getJSONObject(i);
                users.put(u.getString("id"), u.put("id", u.getString("id")));
            }
            JSONArray ds = data.getJSONArray("devices");
            for (int i = 0; i < ds.length(); i++) {
                JSONObject d = ds.getJSONObject(i);
                devices.put(d.getString("id"), d.put("id", d.getString("id")));
            }
            JSONArray as = data.optJSONArray("assignments");
            for (int i = 0; as != null && i < as.length(); i++) {
                JSONObject a = as.getJSONObject(i);
                assignments.add(new String[] {a.getString("user_id"), a.getString("device_id")});
            }
            JSONObject times = data.optJSONObject("device_times");
            for (Iterator<String> it = times == null ? null : times.keys(); it != null && it.hasNext(); ) {
                String k = it.next();
                deviceTimes.put(k, times.getString(k));
            }
        } catch (JSONException e) {
            throw new IOException("Bad portal data file " + file + ": " + e.getMessage(), e);
        }
    }

    // ---------------------------------------------------------------- HTTP

    private void handle(HttpExchange ex) throws IOException {
        String reply;
        try {
            String path = ex.getRequestURI().getPath();
            while (path.length() > 1 && path.endsWith("/")) path = path.substring(0, path.length() - 1);
            String name = path.substring(path.lastIndexOf('/') + 1);
            boolean php = name.endsWith(".php");
            if (php) name = name.substring(0, name.length() - 4);
            Map<String, String> p = params(ex);
            synchronized (this) {
                reply = dispatch(name, php, p);
            }
        } catch (RuntimeException e) {
            reply = err("Unknown request");
        }
        boolean json = reply.startsWith("{") || reply.startsWith("[");
        byte[] body = reply.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", (json ? "application/json" : "text/plain") + "; charset=UTF-8");
        ex.sendResponseHeaders(200, body.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(body);
        }
    }

    /** Query string plus body: form-urlencoded, or one JSON object when Content-Type is application/json. */
    private static Map<String, String> params(HttpExchange ex) throws IOException {
        Map<String, String> p = new LinkedHashMap<>();
        parseForm(ex.getRequestURI().getRawQuery(), p);
        String body;
        try (InputStream in = ex.getRequestBody()) {
            body = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        if (type == null || !type.toLowerCase(Locale.US).startsWith("application/json")) {
            parseForm(body, p);
            return p;
        }
        try {
            JSONObject o = new JSONObject(body);
            for (Iterator<String> it = o.keys(); it.hasNext(); ) {
                String k = it.next();
                Object v = o.get(k);
                p.put(k, v == JSONObject.NULL ? null : String.valueOf(v));
            }
        } catch (JSONException ignored) {
            // an unreadable body counts as no parameters
        }
        return p;
    }

    private static void parseForm(String s, Map<String, String> into) {
        if (s == null || s.isEmpty()) return;
        for (String pair : s.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq), v = eq < 0 ? "" : pair.substring(eq + 1);
            into.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
        }
    }

    // ---------------------------------------------------------------- endpoints

    private String dispatch(String name, boolean php, Map<String, String> p) {
        switch (name) {
            case "login": return login(p);
            case "users_app": return usersApp(p);
            case "devices": return devicesList(p);
            case "users": return php ? allUsers() : groupUsers(p);
            case "add_user": return addUser(p);
            case "userdevicelist": return userDeviceList(p);
            case "userdevice": return userDevice(p);
            case "deviceuserlist": return deviceUserList(p);
            case "deviceuser": return deviceUser(p);
            case "deviceuserdel": return deviceUserDel(p);
            case "customer_terms": return setFlag(p, "customer_terms", false);
            case "terms": return setFlag(p, "terms", false);
            case "customer_terms_offline": return setFlag(p, "customer_terms", true);
            case "terms_offline": return setFlag(p, "terms", true);
            case "datalog": return datalog(p);
            case "device_active": return deviceActive(p);
            case "device_time": return deviceTimeText(p);
            case "upload_csv": return uploadCsv(p);
            default: return err("Unknown request");
        }
    }

    private String login(Map<String, String> p) {
        JSONObject u = byUsername(p.get("username"));
        if (u == null || p.get("location") == null || !u.optString("password").equals(p.get("password"))) {
            return err("Invalid username or password");
        }
        return obj("message", "success", "error", 0, "id", u.optString("id"), "type", u.optString("type"),
                "terms", u.optString("terms"), "customer_terms", u.optString("customer_terms"),
                "parent_group", obj("id", group.optString("id"))).toString();
    }

    private String usersApp(Map<String, String> p) {
        if (!userToken.equals(p.get("user_token"))) return err("Invalid token");
        JSONArray list = new JSONArray();
        for (JSONObject u : users.values()) {
            String type = u.optString("type").toLowerCase(Locale.US);
            boolean all = type.equals("admin") || type.equals("sale person") || type.equals("superadmin");
            list.put(obj("username", u.optString("username"),
                    "password", sha1(passwordSalt + u.optString("password")),
                    "type", u.optString("type"), "user_id", u.optString("id"),
                    "terms", u.optString("terms"), "customer_terms", u.optString("customer_terms"),
                    "Device_List", deviceArray(all ? devices.keySet() : devicesOf(u.optString("id")))));
        }
        return obj("Users", list).toString();
    }

    private String devicesList(Map<String, String> p) {
        JSONObject u = users.get(p.get("user_id"));
        if (u == null || !u.optString("group_id").equals(p.get("group_id"))) return err("Invalid user or group");
        return obj("devices", deviceArray(devices.keySet()), "error", 0).toString();
    }

    private String groupUsers(Map<String, String> p) {
        String gid = group.optString("id");
        if (!gid.equals(p.get("group_id"))) return err("Invalid group");
        JSONArray list = new JSONArray();
        for (JSONObject u : users.values()) {
            if (gid.equals(u.optString("group_id"))) {
                list.put(obj("User", obj("first_name", u.optString("first_name"), "id", u.optString("id"))));
            }
        }
        return list.toString();
    }

    private String allUsers() {
        JSONArray list = new JSONArray();
        for (JSONObject u : users.values()) list.put(obj("name", u.optString("first_name"), "id", u.optString("id")));
        return obj("users", list).toString();
    }

    private String addUser(Map<String, String> p) {
        String name = p.get("name"), email = p.get("email"), password = p.get("password"), type = p.get("type");
        if (blank(name) || blank(email) || blank(password) || blank(type)) {
            return addUserError("Name, email, password and type are required.");
        }
        if (byUsername(email) != null) return addUserError("This email is already registered.");
        long max = 0;
        for (String id : users.keySet()) {
            if (id.matches("\\d{1,18}")) max = Math.max(max, Long.parseLong(id));
        }
        String id = String.valueOf(max + 1);
        String gid = blank(p.get("group_id")) ? group.optString("id") : p.get("group_id");
        users.put(id, obj("id", id, "username", email, "password", password, "first_name", name, "type", type,
                "group_id", gid, "terms", "0", "customer_terms", "0"));
        return obj("message", "success", "error", "0", "id", id).toString();
    }

    private static String addUserError(String text) {
        return obj("message", "error", "error", "1", "data", obj("email", new JSONArray().put(text))).toString();
    }

    private String userDeviceList(Map<String, String> p) {
        String uid = p.get("user_id");
        List<String> ids = users.containsKey(uid) ? devicesOf(uid) : new ArrayList<>();
        if (ids.isEmpty()) return obj("devices", new JSONArray(), "error", 1, "message", "No devices").toString();
        return obj("devices", deviceArray(ids), "error", 0).toString();
    }

    private String userDevice(Map<String, String> p) {
        String uid = p.get("user_id");
        Set<String> wanted = splitIds(p.get("device_add"));
        if (wanted.isEmpty()) return errorPage("userdevice", "device_add");
        if (!users.containsKey(uid) || !devices.keySet().containsAll(wanted)) {
            return err("Please select a device");
        }
        assignments.removeIf(a -> a[0].equals(uid));
        for (String d : wanted) assignments.add(new String[] {uid, d});
        return ok();
    }

    private String deviceUserList(Map<String, String> p) {
        String did = p.get("device_id");
        JSONArray list = new JSONArray();
        for (JSONObject u : devices.containsKey(did) ? users.values() : new ArrayList<JSONObject>()) {
            if (assigned(u.optString("id"), did)) {
                list.put(obj("user_id", u.optString("id"), "user_name", u.optString("first_name")));
            }
        }
        if (list.length() == 0) return err("No users");
        return obj("Users", list, "error", 0).toString();
    }

    private String deviceUser(Map<String, String> p) {
        String did = p.get("device_id");
        Set<String> wanted = splitIds(p.get("user_add"));
        if (wanted.isEmpty()) return errorPage("deviceuser", "user_add");
        if (!devices.containsKey(did) || !users.keySet().containsAll(wanted)) return err("Invalid user");
        assignments.removeIf(a -> a[1].equals(did));
        for (String u : wanted) assignments.add(new String[] {u, did});
        return ok();
    }

    private String deviceUserDel(Map<String, String> p) {
        String did = p.get("device_id"), uid = p.get("user_id");
        if (!assigned(uid, did)) return err("Not assigned");
        assignments.removeIf(a -> a[0].equals(uid) && a[1].equals(did));
        return ok();
    }

    /** terms / customer_terms; the offline variants accept a comma-separated list of user ids. */
    private String setFlag(Map<String, String> p, String flag, boolean many) {
        String raw = p.get("user_id");
        Set<String> ids = many ? splitIds(raw) : new LinkedHashSet<>();
        if (!many && raw != null) ids.add(raw);
        boolean any = false;
        for (String id : ids) {
            JSONObject u = users.get(id);
            if (u != null) {
                put(u, flag, "1");
                any = true;
            }
        }
        return any ? ok() : err("Invalid user");
    }

    private String datalog(Map<String, String> p) {
        if (blank(p.get("datalog"))) return err("No datalog");
        datalogs.add(p.get("datalog"));
        return ok();
    }

    private String deviceActive(Map<String, String> p) {
        String did = p.get("device_id");
        if (!devices.containsKey(did)) return err("Invalid device");
        deviceTimes.put(did, new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date()));
        return ok();
    }

    /** Plain text time for a known device (NEVER if none recorded); a JSON error otherwise. */
    private String deviceTimeText(Map<String, String> p) {
        String did = p.get("device_id");
        if (!devices.containsKey(did)) return err("Invalid device");
        return deviceTimes.getOrDefault(did, NEVER);
    }

    private String uploadCsv(Map<String, String> p) {
        if (blank(p.get("user_id")) || blank(p.get("serial_number")) || blank(p.get("csv_data"))) {
            return err("Missing data");
        }
        uploads.add(new LinkedHashMap<>(p));
        return ok();
    }

    // ---------------------------------------------------------------- helpers

    private JSONObject byUsername(String username) {
        if (username == null) return null;
        for (JSONObject u : users.values()) if (username.equalsIgnoreCase(u.optString("username"))) return u;
        return null;
    }

    private boolean assigned(String uid, String did) {
        for (String[] a : assignments) if (a[0].equals(uid) && a[1].equals(did)) return true;
        return false;
    }

    /** The user's assigned device ids, in device order. */
    private List<String> devicesOf(String uid) {
        List<String> ids = new ArrayList<>();
        for (String did : devices.keySet()) if (assigned(uid, did)) ids.add(did);
        return ids;
    }

    private JSONArray deviceArray(Iterable<String> ids) {
        JSONArray arr = new JSONArray();
        for (String id : ids) {
            JSONObject d = devices.get(id);
            arr.put(obj("name", d.optString("name"), "id", id, "serial_number", d.optString("serial_number")));
        }
        return arr;
    }

    private static Set<String> splitIds(String s) {
        Set<String> ids = new LinkedHashSet<>();
        if (s != null) for (String part : s.split(",")) if (!part.trim().isEmpty()) ids.add(part.trim());
        return ids;
    }

    private static boolean blank(String s) { return s == null || s.trim().isEmpty(); }

    private static String ok() { return obj("message", "success", "error", 0).toString(); }

    private static String err(String message) { return obj("message", message, "error", 1).toString(); }

    /**
     * An empty id list makes the portal fail with its plain error page instead of a JSON reply; the
     * app reads a reply over 1000 characters as "nothing selected". Nothing is changed.
     */
    private static String errorPage(String endpoint, String field) {
        return "<!DOCTYPE html>\n<html lang=\"en\">\n<head>\n<meta charset=\"utf-8\">\n"
                + "<meta name=\"viewport\" content=\"width=device-width, initial-scale=1\">\n"
                + "<title>Server Error</title>\n<style>\n"
                + "html, body { margin: 0; padding: 0; height: 100%; }\n"
                + "body { background-color: #f7f7f7; color: #333333; font-family: Helvetica, Arial, sans-serif; }\n"
                + ".page { display: flex; align-items: center; justify-content: center; height: 100%; }\n"
                + ".box { max-width: 600px; padding: 32px; background: #ffffff; border: 1px solid #dddddd; }\n"
                + "h1 { margin: 0 0 16px 0; font-size: 24px; font-weight: normal; color: #b00020; }\n"
                + "p { margin: 0 0 12px 0; font-size: 15px; line-height: 1.5; }\n"
                + "code { padding: 2px 4px; background: #eeeeee; font-family: Menlo, Consolas, monospace; }\n"
                + ".footer { margin-top: 24px; font-size: 12px; color: #888888; }\n"
                + "</style>\n</head>\n<body>\n<div class=\"page\">\n<div class=\"box\">\n"
                + "<h1>500 | Server Error</h1>\n"
                + "<p>The request to <code>" + endpoint + "</code> could not be completed.</p>\n"
                + "<p>The parameter <code>" + field + "</code> holds no ids: nothing was saved.</p>\n"
                + "<p>Please go back, select at least one entry and try again.</p>\n"
                + "<div class=\"footer\">If the problem persists, contact your administrator.</div>\n"
                + "</div>\n</div>\n</body>\n</html>\n";
    }

    /** Builds a JSONObject from alternating keys and values, keeping their order. */
    private static JSONObject obj(Object... kv) {
        JSONObject o = new JSONObject();
        for (int i = 0; i < kv.length; i += 2) put(o, (String) kv[i], kv[i + 1]);
        return o;
    }

    private static void put(JSONObject o, String key, Object value) {
        try {
            o.put(key, value);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String sha1(String s) {
        try {
            byte[] d = MessageDigest.getInstance("SHA-1").digest(s.getBytes(StandardCharsets.ISO_8859_1));
            StringBuilder hex = new StringBuilder();
            for (byte b : d) hex.append(String.format("%02x", b));
            return hex.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
