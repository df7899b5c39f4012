// Stand-in for the HR API server: runs the app's stored procedures on an in-memory org loaded from stubs/server/seed.json.
package hrserver;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.valtavel.hextools.Helper.HexEncryption;

import java.io.IOException;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class HrApiServer {
    private static final String SEP = "!@!";
    private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();
    private static final Map<String, String[]> PROCS = new HashMap<>();

    static {
        proc("HRFacePlugin_Droid_Proc_Device_Validation", "DeviceID", "UserQRCode", "AMVersion", "AMDetails");
        proc("HRFacePlugin_Droid_Proc_User_FR_GetList", "AMID");
        proc("HRFacePlugin_Droid_Proc_Debug_Toggle", "AMID");
        proc("HRFacePlugin_Droid_Proc_Users_GetList", "AMID", "UserQRCode");
        proc("HRFacePlugin_Droid_Proc_RegisterUser_Submit", "AMID", "EmpID", "JsonData", "JsonVersion", "UserQRCode");
        proc("HRFacePlugin_Droid_Proc_RemoveFace_Submit", "EmpID", "UserQRCode");
        proc("HRFacePlugin_Droid_Proc_Verified_Validation", "AMID", "EmpID");
        proc("HRFacePlugin_Droid_Proc_Verified_Submit", "AMID", "EmpID");
        proc("HRApp_Droid_Proc_User_GetPhotoV2", "EmpIDs", "Vers");
        proc("HRApp_Droid_Proc_User_ErrorLogs_Submit", "UserID", "DeviceID", "SqlErrorCode", "Query", "ErrorMsg", "Errorcode");
    }

    private static void proc(String name, String... params) {
        PROCS.put(name.toLowerCase(), params);
    }

    private static class Seed {
        String db;
        List<User> users;
        List<Emp> employees;
        LinkedHashMap<String, String> config;
    }

    private static class User {
        String name;
        boolean registrar;
    }

    private static class Emp {
        String EmpID, firstname, lastname, username, EmpType, photo, PhotoVersion, JsonData;
        transient String photoData;
    }

    private static class SqlError extends Exception {
        final int code;

        SqlError(int code, String msg) {
            super(msg);
            this.code = code;
        }
    }

    private final HttpServer server;
    private final Seed seed;
    private final Map<String, String> kiosks = new HashMap<>();
    private final Map<String, String> debug = new HashMap<>();
    private final Map<String, Integer> pushes = new HashMap<>();
    private final List<Map<String, String>> errorLogs = new ArrayList<>();
    private final List<String[]> attendance = new ArrayList<>();

    private HrApiServer(HttpServer server, Seed seed) {
        this.server = server;
        this.seed = seed;
        server.createContext("/", this::handle);
        server.start();
    }

    public static HrApiServer start(int port) throws IOException {
        Path file = Paths.get("stubs", "server", "seed.json");
        Seed seed;
        try (Reader r = Files.newBufferedReader(file)) {
            seed = GSON.fromJson(r, Seed.class);
        }
        for (Emp e : seed.employees) {
            e.photoData = new String(Files.readAllBytes(file.resolveSibling(e.photo)), StandardCharsets.ISO_8859_1);
        }
        return new HrApiServer(HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0), seed);
    }

    public String getApiPath() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public String getDB() {
        return seed.db;
    }

    public String qrCode(String userName) {
        try {
            HexEncryption.setKeys("sampleText", "exampleSalt");
            return HexEncryption.encrypt(userName + SEP + seed.db + SEP + getApiPath()).replace("\n", "");
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    public void stop() {
        server.stop(0);
    }

    public synchronized void setConfig(String key, String value) {
        seed.config.put(key, value);
    }

    public synchronized boolean isFaceRegistered(String empId) {
        Emp e = emp(empId);
        return e != null && e.JsonData != null;
    }

    public synchronized String debugFlag(String amid) {
        return debug.get(amid);
    }

    public synchronized int errorLogCount() {
        return errorLogs.size();
    }

    public synchronized int pushCount(String db) {
        return pushes.getOrDefault(db, 0);
    }

    public static void main(String[] args) throws Exception {
        HrApiServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("HR API stand-in at " + s.getApiPath() + " serving DB " + s.getDB());
        for (User u : s.seed.users) {
            System.out.println("QR " + u.name + (u.registrar ? " (registrar)" : "") + ": " + s.qrCode(u.name));
        }
    }

    private void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        Map<String, String> form = parseForm(ex.getRequestURI().getRawQuery());
        String body;
        int status = 200;
        if (path.endsWith("/pushnotifyv3.php")) {
            body = push(form.get("dbname"));
        } else if (path.endsWith("/execsql.php") && "POST".equals(ex.getRequestMethod())) {
            form.putAll(parseForm(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
            body = exec(form.get("dbname"), form.get("query"), "1".equals(form.get("multiple")));
        } else {
            status = 404;
            body = "Not found";
        }
        byte[] out = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(status, out.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(out);
        }
    }

    private static Map<String, String> parseForm(String s) {
        Map<String, String> form = new HashMap<>();
        if (s == null || s.isEmpty())
            return form;
        for (String pair : s.split("&")) {
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            form.put(URLDecoder.decode(key, StandardCharsets.UTF_8),
                    eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return form;
    }

    private static String answer(int errorCode, int sqlErrorCode, String errMsg, Map<String, Map<String, List<String>>> tables) {
        Map<String, Object> a = new LinkedHashMap<>();
        a.put("errorCode", errorCode);
        a.put("sqlErrorCode", sqlErrorCode);
        a.put("errMsg", errMsg);
        a.put("tables", tables);
        return GSON.toJson(a);
    }

    private synchronized String push(String db) {
        pushes.merge(db, 1, Integer::sum);
        return answer(0, 0, "", new LinkedHashMap<>());
    }

    private synchronized String exec(String db, String query, boolean multiple) {
        try {
            if (db == null || !db.equalsIgnoreCase(seed.db))
                throw new SqlError(911, "Database '" + db + "' does not exist. Make sure that the name is entered correctly.");
            Map<String, Map<String, List<String>>> tables = run(query == null ? "" : query.trim());
            if (!multiple) {
                Map.Entry<String, Map<String, List<String>>> first = tables.entrySet().iterator().next();
                tables = new LinkedHashMap<>();
                tables.put(first.getKey(), first.getValue());
            }
            return answer(0, 0, "", tables);
        } catch (SqlError e) {
            return answer(1, e.code, e.getMessage(), new LinkedHashMap<>());
        }
    }

    private Map<String, Map<String, List<String>>> run(String sql) throws SqlError {
        int sp = 0;
        while (sp < sql.length() && !Character.isWhitespace(sql.charAt(sp)))
            sp++;
        // The procedure name is the first whitespace-delimited word, so a leading EXEC or EXECUTE
        // keyword or a schema prefix such as dbo. ends in error 2812 here, although the database
        // engine whose error numbers and messages this class reproduces accepts both.
        String name = sql.substring(0, sp);
        String[] params = PROCS.get(name.toLowerCase());
        if (params == null)
            throw new SqlError(2812, "Could not find stored procedure '" + name + "'.");
        Map<String, String> a = parseArgs(sql.substring(sp));
        List<String> known = new ArrayList<>();
        for (String p : params) {
            known.add(p.toLowerCase());
            if (!a.containsKey(p.toLowerCase()))
                throw new SqlError(201, "Procedure or function '" + name + "' expects parameter '@" + p + "', which was not supplied.");
        }
        for (String k : a.keySet()) {
            if (!known.contains(k))
                throw new SqlError(8145, "@" + k + " is not a parameter for procedure " + name + ".");
        }
        Map<String, Map<String, List<String>>> out = new LinkedHashMap<>();
        String qr = a.get("userqrcode");
        String amid = a.get("amid");
        Emp e = emp(a.get("empid"));
        String why;
        switch (name.toLowerCase().substring(name.toLowerCase().indexOf("_proc_") + 6)) {
            case "device_validation":
                why = qrProblem(qr, false);
                if (why != null) {
                    out.put("Table", result(false, why));
                    break;
                }
                String id = kiosks.computeIfAbsent(a.get("deviceid"), d -> String.valueOf(kiosks.size() + 1));
                debug.putIfAbsent(id, seed.config.getOrDefault("debug", "0"));
                out.put("Table", add(result(true, "Device registered as kiosk " + id + "."), "AMID", id,
                        "OrgDB", seed.db, "ApiPath", "-1", "OrgPhotoVersion", orgPhotoVersion()));
                break;
            case "user_fr_getlist":
                kiosk(amid);
                Map<String, List<String>> faces = add(new LinkedHashMap<>(), "EmpID", null, "EmpName", null, "JsonData", null);
                for (Emp f : seed.employees) {
                    if (f.JsonData != null)
                        add(faces, "EmpID", f.EmpID, "EmpName", name(f), "JsonData", f.JsonData);
                }
                Map<String, String> conf = new LinkedHashMap<>(seed.config);
                conf.put("debug", debug.get(amid));
                Map<String, List<String>> config = new LinkedHashMap<>();
                conf.forEach((k, v) -> add(config, k, v));
                out.put("FaceData", faces);
                out.put("Config", config);
                break;
            case "debug_toggle":
                kiosk(amid);
                String flag = "1".equals(debug.get(amid)) ? "0" : "1";
                debug.put(amid, flag);
                out.put("Table", result(true, "Debug mode " + ("1".equals(flag) ? "on" : "off") + "."));
                break;
            case "users_getlist":
                kiosk(amid);
                why = qrProblem(qr, true);
                if (why != null) {
                    out.put("Table", result(false, why));
                    break;
                }
                Map<String, List<String>> list = new LinkedHashMap<>();
                for (Emp f : seed.employees) {
                    add(list, "Command", "1", "EmpID", f.EmpID, "firstname", f.firstname, "lastname", f.lastname, "username", f.username,
                            "frregistered", f.JsonData != null ? "1" : "0", "EmpType", f.EmpType);
                }
                out.put("Table", list);
                break;
            case "registeruser_submit":
                kiosk(amid);
                why = empProblem(qrProblem(qr, true), e, a);
                if (why == null)
                    e.JsonData = a.get("jsondata");
                out.put("PushNotification", add(new LinkedHashMap<>(), "DB", seed.db));
                out.put("Table", result(why == null, why == null ? "Face registered for " + name(e) + "." : why));
                break;
            case "removeface_submit":
                why = empProblem(qrProblem(qr, true), e, a);
                if (why == null && e.JsonData == null)
                    why = "No face is registered for " + name(e) + ".";
                if (why == null)
                    e.JsonData = null;
                out.put("Table", result(why == null, why == null ? "Face removed for " + name(e) + "." : why));
                break;
            case "verified_validation":
                kiosk(amid);
                why = empProblem(null, e, a);
                if (why == null && e.JsonData == null)
                    why = "No face is registered for " + name(e) + ".";
                out.put("PushNotification", add(new LinkedHashMap<>(), "DB", seed.db));
                out.put("Table", result(why == null, why == null ? "Hello " + name(e) + ", mark your attendance now?" : why));
                break;
            case "verified_submit":
                kiosk(amid);
                why = empProblem(null, e, a);
                String time = new SimpleDateFormat("HH:mm:ss").format(new Date());
                if (why == null)
                    attendance.add(new String[]{amid, e.EmpID, time});
                out.put("Table", result(why == null, why == null ? "Attendance marked for " + name(e) + " at " + time + "." : why));
                break;
            case "user_getphotov2":
                String[] ids = a.get("empids").split(","), vers = a.get("vers").split(",");
                for (int i = 0; i < ids.length && out.isEmpty(); i++) {
                    Emp f = emp(ids[i].trim());
                    if (f != null && !(i < vers.length && f.PhotoVersion.equals(vers[i].trim())))
                        out.put("Table", add(new LinkedHashMap<>(), "EmpID", f.EmpID, "Photo", f.photoData, "PhotoVersion", f.PhotoVersion));
                }
                if (out.isEmpty())
                    out.put("Table", add(new LinkedHashMap<>(), "Synced", "1", "OrgPhotoVersion", orgPhotoVersion()));
                break;
            case "user_errorlogs_submit":
                errorLogs.add(a);
                out.put("Table", result(true, "Error logged."));
        }
        return out;
    }

    private static Map<String, String> parseArgs(String s) throws SqlError {
        Map<String, String> args = new HashMap<>();
        int n = s.length();
        int i = skip(s, 0);
        while (i < n) {
            if (s.charAt(i) != '@')
                throw syntax(s, i);
            int start = ++i;
            while (i < n && (Character.isLetterOrDigit(s.charAt(i)) || s.charAt(i) == '_'))
                i++;
            String key = s.substring(start, i).toLowerCase();
            i = skip(s, i);
            if (i == n || s.charAt(i) != '=')
                throw syntax(s, i);
            i = skip(s, i + 1);
            if (i == n || s.charAt(i) != '\'')
                throw syntax(s, i);
            StringBuilder v = new StringBuilder();
            for (i++; ; i++) {
                if (i >= n)
                    throw new SqlError(105, "Unclosed quotation mark after the character string '" + v + "'.");
                if (s.charAt(i) == '\'' && (i + 1 == n || s.charAt(i + 1) != '\''))
                    break;
                if (s.charAt(i) == '\'')
                    i++;
                v.append(s.charAt(i));
            }
            if (args.put(key, v.toString()) != null)
                throw new SqlError(8143, "Parameter '@" + key + "' was supplied multiple times.");
            i = skip(s, i + 1);
            // A trailing comma after the last argument is let through, and a semicolon or a second
            // statement gives error 102, whereas a real batch rejects the first and allows the
            // second.
            if (i < n && s.charAt(i) != ',')
                throw syntax(s, i);
            if (i < n)
                i = skip(s, i + 1);
        }
        return args;
    }

    private static int skip(String s, int i) {
        while (i < s.length() && Character.isWhitespace(s.charAt(i)))
            i++;
        return i;
    }

    private static SqlError syntax(String s, int i) {
        // Quotes up to ten characters from the failing position, even across token boundaries,
        // whereas the real message names the whole offending token.
        return new SqlError(102, "Incorrect syntax near '" + s.substring(i, Math.min(s.length(), i + 10)) + "'.");
    }

    private static Map<String, List<String>> add(Map<String, List<String>> table, String... kv) {
        for (int i = 0; i < kv.length; i += 2) {
            List<String> col = table.computeIfAbsent(kv[i], k -> new ArrayList<>());
            if (kv[i + 1] != null)
                col.add(kv[i + 1]);
        }
        return table;
    }

    private static Map<String, List<String>> result(boolean ok, String msg) {
        return add(new LinkedHashMap<>(), "Command", ok ? "1" : "0", "Msg", msg);
    }

    private void kiosk(String amid) throws SqlError {
        if (!debug.containsKey(amid))
            throw new SqlError(50000, "Unknown kiosk AMID '" + amid + "'.");
    }

    // Why the decrypted QR text is not accepted, or null when it names a user of this org (a registrar if asked).
    private String qrProblem(String qr, boolean registrar) {
        String[] p = qr.split(SEP);
        if (p.length < 3)
            return "Invalid QR code.";
        if (!p[1].equalsIgnoreCase(seed.db))
            return "This QR code belongs to another organisation.";
        for (User u : seed.users) {
            if (u.name.equalsIgnoreCase(p[0]))
                return registrar && !u.registrar ? "User " + u.name + " may not register faces." : null;
        }
        return "Unknown user " + p[0] + ".";
    }

    private static String empProblem(String why, Emp e, Map<String, String> a) {
        return why != null || e != null ? why : "Unknown employee " + a.get("empid") + ".";
    }

    private Emp emp(String id) {
        for (Emp e : seed.employees) {
            if (e.EmpID.equals(id))
                return e;
        }
        return null;
    }

    private static String name(Emp e) {
        return e.firstname + " " + e.lastname;
    }

    private String orgPhotoVersion() {
        int sum = 0;
        for (Emp e : seed.employees)
            sum += Integer.parseInt(e.PhotoVersion);
        return String.valueOf(sum);
    }
}
