/*
 * Stand-in for the pigeon club's server, which can't be had here. It is a small working
 * replacement that listens on 127.0.0.1 only and does the real work for every request the app
 * sends, from data it keeps: what one request stores, the next one reads. Seed data (races and
 * their categories, colours, bird types, bird categories, admin phones, approved lofts) comes from
 * seed.json beside this file. Run from /work/main:
 *
 *     java stubs/server/ClubServer.java <port> [dataDir]
 *
 * Port 0 picks a free port. Once ready it prints "ClubServer listening on <port>". Photos and
 * state.json (the stored data, reloaded on the next start) go to dataDir, a temp dir when absent.
 *
 * Endpoints: POST /api (field "action"; JSON body, form fields or multipart with a file part),
 * GET|POST /time (syncinfo), GET /form (colours, bird types), GET /members?app_type=X and
 * /results?app_type=X (HTML pages), GET /files/<name> (stored photos), Mixpanel's /track/ and
 * /engage/ (events stored, answer "1") and /decide.
 *
 * Rules:
 * - Licence: pparegister and ppaexpiry always answer activestatus 0 and expirydate "" (refused).
 * - Token: a request that carries a userToken (header or field) the server did not issue gets
 *   {"status":404,"msg":"Unauthorized"}. A request without one is taken on its phone_no.
 * - Lofts: only seeded approved lofts have loftstatus 1; a loftupdate waits for approval (0).
 * - Basket: an entry is approved (basketstatus 1) when an admin basketed it for a fancier through
 *   insertbasket with fancier_id; entries a fancier adds for himself stay 0 and can be deleted.
 * - Results: a fancier's first arrival photo (fileupload) at or after a race's liberation
 *   (locationupdate) counts for each of his entries in that race; distance is loft to liberation
 *   point, time taken from the liberation time, velocity in m/min.
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import javax.imageio.ImageIO;
import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.*;
import java.util.concurrent.Executors;

/**
 * Serves the app from in-memory maps and lists. Each request becomes a Req that merges its query,
 * JSON, form or multipart fields into one map and takes the token from a header or a field. api()
 * runs every action under the single LOCK: it refuses unknown tokens (pparegister excepted),
 * dispatches through action(), then rewrites state.json through a temp file and an atomic move.
 * Stored values pass through the nested Json class, which returns Long or Double, so str() prints
 * whole Doubles without a fraction. Results are not stored; result() computes them from
 * liberations, lofts and arrivals.
 */
public class ClubServer {
    static final Object LOCK = new Object();
    static Map<String, Object> seed;   // read-only seed data
    static Map<String, Object> st;     // stored data: fanciers, lofts, arrivals, liberations, basket, pigeons, events
    static Path dataDir;
    static int port;
    static final SecureRandom RANDOM = new SecureRandom();
    static final Map<String, Object> UNAUTHORIZED = obj("status", 404, "msg", "Unauthorized");

    public static void main(String[] args) throws Exception {
        int wanted = args.length > 0 ? Integer.parseInt(args[0]) : 8765;
        dataDir = args.length > 1 ? Paths.get(args[1]) : Files.createTempDirectory("clubserver");
        Files.createDirectories(dataDir);
        String src = System.getProperty("jdk.launcher.sourcefile", "stubs/server/ClubServer.java");
        Path seedFile = Paths.get(src).toAbsolutePath().resolveSibling("seed.json");
        seed = m(Json.parse(Files.readString(seedFile)));
        Path stateFile = dataDir.resolve("state.json");
        st = Files.exists(stateFile) ? m(Json.parse(Files.readString(stateFile))) : new LinkedHashMap<>();
        for (String k : new String[]{"fanciers", "arrivals", "basket", "pigeons", "events"}) st.putIfAbsent(k, new ArrayList<>());
        for (String k : new String[]{"lofts", "liberations"}) st.putIfAbsent(k, new LinkedHashMap<>());
        st.putIfAbsent("next", 1);
        seedLofts();

        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), wanted), 0);
        server.createContext("/", ClubServer::handle);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        port = server.getAddress().getPort();
        System.out.println("ClubServer listening on " + port);
        System.out.flush();
    }

    /** Seeded approved lofts get a stored photo (a plain green square) and loftstatus 1. */
    static void seedLofts() throws IOException {
        for (Object o : l(seed.get("approvedLofts"))) {
            Map<String, Object> s = m(o);
            String phone = str(s, "phone"), name = "loft_" + phone + ".png";
            if (m(st.get("lofts")).containsKey(phone)) continue;
            if (!Files.exists(dataDir.resolve(name))) {
                BufferedImage img = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
                java.awt.Graphics g = img.getGraphics();
                g.setColor(new Color(0x2E7D32));
                g.fillRect(0, 0, 64, 64);
                ImageIO.write(img, "png", dataDir.resolve(name).toFile());
            }
            m(st.get("lofts")).put(phone, obj("latitude", str(s, "latitude"), "longitude", str(s, "longitude"),
                    "image", name, "loftstatus", 1));
        }
    }

    // ------------------------------------------------------------------ HTTP

    static void handle(HttpExchange ex) {
        try {
            Req r = new Req(ex);
            String p = r.path;
            Object out;
            log(ex.getRequestMethod() + " " + p + " " + (r.f.containsKey("action") ? r.f.get("action") : ""));
            if (p.equals("/api") || p.equals("/api/")) out = api(r, str(r.f, "action"));
            else if (p.startsWith("/time")) out = api(r, "syncinfo");
            else if (p.startsWith("/form")) out = api(r, "form");
            else if (p.startsWith("/members")) { send(ex, 200, "text/html; charset=utf-8", page(r, true).getBytes(StandardCharsets.UTF_8)); return; }
            else if (p.startsWith("/results")) { send(ex, 200, "text/html; charset=utf-8", page(r, false).getBytes(StandardCharsets.UTF_8)); return; }
            else if (p.startsWith("/files/")) { serveFile(ex, p.substring(7)); return; }
            else if (p.startsWith("/track") || p.startsWith("/engage")) { mixpanel(r); send(ex, 200, "text/plain", "1".getBytes()); return; }
            else if (p.startsWith("/decide")) out = obj("notifications", new ArrayList<>(), "event_bindings", new ArrayList<>(), "variants", new ArrayList<>());
            else { send(ex, 404, "text/plain", "Not found".getBytes()); return; }
            send(ex, 200, "application/json; charset=utf-8", Json.write(out).getBytes(StandardCharsets.UTF_8));
        } catch (Throwable e) {
            e.printStackTrace();
            try { send(ex, 500, "application/json", Json.write(obj("status", 0, "msg", String.valueOf(e))).getBytes(StandardCharsets.UTF_8)); } catch (IOException ignored) { }
        }
    }

    static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream os = ex.getResponseBody()) { os.write(body); }
    }

    static void serveFile(HttpExchange ex, String name) throws IOException {
        Path f = dataDir.resolve(name);
        if (!name.matches("[A-Za-z0-9._-]+") || name.equals("state.json") || !Files.isRegularFile(f)) {
            send(ex, 404, "text/plain", "Not found".getBytes());
            return;
        }
        String n = name.toLowerCase();
        send(ex, 200, n.endsWith(".png") ? "image/png" : n.endsWith(".jpg") || n.endsWith(".jpeg") ? "image/jpeg" : "application/octet-stream", Files.readAllBytes(f));
    }

    static void log(String s) { System.err.println("[ClubServer] " + s); }

    /** One request: its fields (query, JSON body, form or multipart), the file part and the token. */
    static class Req {
        final String path, host;
        final Map<String, Object> f = new LinkedHashMap<>();
        String token, fileName;
        byte[] file;

        Req(HttpExchange ex) throws IOException {
            path = ex.getRequestURI().getPath();
            String h = ex.getRequestHeaders().getFirst("Host");
            host = h != null ? h : "127.0.0.1:" + port;
            if (ex.getRequestURI().getRawQuery() != null) form(ex.getRequestURI().getRawQuery());
            byte[] body = ex.getRequestBody().readAllBytes();
            String ct = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type")).toLowerCase();
            String text = new String(body, StandardCharsets.UTF_8).trim();
            if (ct.contains("multipart/form-data")) multipart(body, ex.getRequestHeaders().getFirst("Content-Type"));
            else if (text.startsWith("{")) f.putAll(m(Json.parse(text)));
            else if (!text.isEmpty()) form(text);
            token = ex.getRequestHeaders().getFirst("userToken");
            if (token == null && f.get("userToken") != null) token = str(f, "userToken");
        }

        void form(String s) {
            for (String kv : s.split("&")) {
                if (kv.isEmpty()) continue;
                int i = kv.indexOf('=');
                String k = URLDecoder.decode(i < 0 ? kv : kv.substring(0, i), StandardCharsets.UTF_8);
                f.put(k, i < 0 ? "" : URLDecoder.decode(kv.substring(i + 1), StandardCharsets.UTF_8));
            }
        }

        void multipart(byte[] body, String contentType) {
            String b = contentType.replaceAll("(?i).*boundary=", "").replaceAll("[\";].*$|\"", "").trim();
            String s = new String(body, StandardCharsets.ISO_8859_1);   // one char per byte
            for (String part : s.split("--" + java.util.regex.Pattern.quote(b))) {
                int he = part.indexOf("\r\n\r\n");
                if (he < 0) continue;
                String head = part.substring(0, he), val = part.substring(he + 4);
                if (val.endsWith("\r\n")) val = val.substring(0, val.length() - 2);
                String name = attr(head, "name"), fname = attr(head, "filename");
                if (fname != null) { file = val.getBytes(StandardCharsets.ISO_8859_1); fileName = fname; }
                else if (name != null) f.put(name, new String(val.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8));
            }
        }

        static String attr(String head, String key) {
            java.util.regex.Matcher mt = java.util.regex.Pattern.compile("(?i)[; ]" + key + "=\"([^\"]*)\"").matcher(head);
            return mt.find() ? mt.group(1) : null;
        }

        String url(String name) { return name == null || name.isEmpty() ? "" : "http://" + host + "/files/" + name; }
    }

    // ------------------------------------------------------------------ actions

    static Object api(Req r, String action) throws IOException {
        synchronized (LOCK) {
            if (!action.equals("pparegister") && r.token != null && byKey("token", r.token) == null) return UNAUTHORIZED;
            Object out = action(r, action);
            save();
            return out;
        }
    }

    static Object action(Req r, String action) throws IOException {
        Map<String, Object> f = r.f;
        Map<String, Object> caller = r.token != null ? byKey("token", r.token) : null;
        switch (action) {
            case "pparegister": return register(f);
            case "ppaexpiry": {
                Map<String, Object> fan = caller != null ? caller : byKey("phone", str(f, "phone_no"));
                if (fan == null) return UNAUTHORIZED;
                Map<String, Object> loft = loft(str(fan, "phone"));
                List<Object> admins = l(seed.get("admins"));
                return obj("status", 1, "activestatus", 0, "expirydate", "", "msg", "Licence is not active",
                        "isCameraAllowed", 1, "accountstatus", 1, "loftstatus", loft == null ? 0 : loft.get("loftstatus"),
                        "Orgphone_no", admins.isEmpty() ? "" : admins.get(0),
                        "latitude", loft == null ? "" : loft.get("latitude"), "longitude", loft == null ? "" : loft.get("longitude"),
                        "loft_image", loft == null ? "" : r.url(str(loft, "image")));
            }
            case "syncinfo": {
                Map<String, Object> fan = caller != null ? caller : byKey("phone", first(str(f, "phone"), str(f, "phone_no")));
                return obj("status", 1, "isttimestamp", String.valueOf(System.currentTimeMillis() / 1000),
                        "usertype", fan == null ? "2" : str(fan, "usertype"));
            }
            case "form":
                return obj("status", 1, "color", seed.get("colours"), "birdtype", seed.get("birdtypes"));
            case "loftdetail": {
                Map<String, Object> loft = loft(subject(r, caller));
                return obj("status", 1, "activestatus", 0, "loftstatus", loft == null ? 0 : loft.get("loftstatus"),
                        "loft_image", loft == null ? "" : r.url(str(loft, "image")),
                        "latitude", loft == null ? "" : str(loft, "latitude"), "longitude", loft == null ? "" : str(loft, "longitude"));
            }
            case "loftupdate": {
                String phone = subject(r, caller);
                if (phone.isEmpty() || r.file == null) return obj("status", 0, "msg", "Phone number and loft photo are required");
                m(st.get("lofts")).put(phone, obj("latitude", str(f, "latitude"), "longitude", str(f, "longitude"),
                        "image", store(r, "loft_" + phone), "loftstatus", 0));
                return obj("status", 1, "msg", "Loft updated, waiting for approval");
            }
            case "fileupload": {
                String phone = subject(r, caller);
                if (r.file == null) return obj("status", 0, "msg", "Photo is required");
                Map<String, Object> rec = new LinkedHashMap<>(f);
                rec.remove("action");
                rec.remove("userToken");
                rec.put("phone_no", phone);
                rec.put("file", store(r, "arrival_" + phone));
                long now = System.currentTimeMillis();
                rec.put("received", now);
                rec.put("arrival", parseTime(str(f, "date") + " " + str(f, "time"), now));
                l(st.get("arrivals")).add(rec);
                return obj("status", 1, "msg", "Photo uploaded");   // no "message": the service would toast a liberation
            }
            case "locationupdate": {
                Map<String, Object> race = race(str(f, "racename"));
                if (race == null) return obj("status", 0, "message", "Unknown race");
                long now = System.currentTimeMillis();
                m(st.get("liberations")).put(str(race, "id"), obj("latitude", str(f, "latitude"), "longitude", str(f, "longitude"),
                        "liberationtime", str(f, "liberationtime"), "time", parseTime(str(f, "liberationtime"), now),
                        "file", r.file == null ? "" : store(r, "liberation_" + str(race, "id")), "by", subject(r, caller)));
                return obj("status", 1, "message", "Liberation point of " + str(race, "name") + " updated");
            }
            case "racelistinfo": {
                List<Object> out = new ArrayList<>();
                for (Map<String, Object> race : races(str(f, "apptype"))) out.add(obj("name", race.get("name"), "ide", race.get("id")));
                return obj("status", 1, "race", out);
            }
            case "racelist": {
                List<Object> out = new ArrayList<>();
                for (Map<String, Object> race : races(str(f, "apptype")))
                    out.add(obj("race_ide", race.get("id"), "race_name", race.get("name"), "race_date", race.get("date"), "race_status", race.get("status")));
                return obj("status", 1, "racelist", out, "race_count", out.size());
            }
            case "racelistwithcategory": {
                List<Object> out = new ArrayList<>();
                for (Map<String, Object> race : races(first(str(f, "apptype"), str(f, "app_type"))))
                    out.add(obj("raceid", race.get("id"), "racename", race.get("name"), "raceCategegory", race.get("categories")));
                return obj("status", 1, "racelist", out);
            }
            case "basketinfo": {
                Map<String, Object> race = race(str(f, "event_id"));
                List<Object> cats = new ArrayList<>(), colours = new ArrayList<>(), fanciers = new ArrayList<>();
                if (race != null && !l(race.get("categories")).isEmpty())
                    for (Object c : l(race.get("categories"))) cats.add(obj("value", m(c).get("categoryid"), "text", m(c).get("category")));
                else cats.addAll(l(seed.get("birdcategories")));
                for (Object c : l(seed.get("colours"))) colours.add(m(c).get("name"));
                for (Object o : l(st.get("fanciers")))
                    if (race == null || str(race, "apptype").equals(str(m(o), "apptype"))) fanciers.add(obj("useride", m(o).get("useride"), "username", m(o).get("username")));
                return obj("status", 1, "event_id", str(f, "event_id"), "birdinfo", cats, "birdcolor", colours, "fancierinfo", fanciers);
            }
            case "insertbasket": return insertBasket(r, caller);
            case "viewbasketinfo": {
                Map<String, Object> race = race(str(f, "event_id"));
                String only = str(f, "fancieride");
                List<Object> fanciers = new ArrayList<>(), entries = new ArrayList<>();
                Set<String> seen = new HashSet<>();
                for (Object o : l(st.get("basket"))) {
                    Map<String, Object> e = m(o);
                    if (!str(e, "raceid").equals(str(f, "event_id"))) continue;
                    Map<String, Object> fan = byKey("phone", str(e, "phone"));
                    String uid = fan == null ? "" : str(fan, "useride"), name = fan == null ? str(e, "phone") : str(fan, "username");
                    if (seen.add(uid)) fanciers.add(obj("username", name, "useride", uid));
                    if (only.isEmpty() || only.equals(uid))
                        entries.add(obj("entry_id", e.get("entryid"), "fancier_id", uid, "username", name, "birdcategory", e.get("category"),
                                "raceinfo", race == null ? "" : race.get("name"), "ringno", e.get("ringno"), "gender", e.get("gender"), "color", e.get("color")));
                }
                return obj("status", 1, "fancierinfo", fanciers, "basketinfo", entries, "event_id", str(f, "event_id"));
            }
            case "mybasket": {
                String phone = subject(r, caller);
                List<Object> out = new ArrayList<>();
                for (Object o : l(st.get("basket"))) {
                    Map<String, Object> e = m(o);
                    if (!str(e, "phone").equals(phone)) continue;
                    Map<String, Object> race = race(str(e, "raceid"));
                    Map<String, Object> res = result(r, e);
                    out.add(obj("entryid", e.get("entryid"), "raceid", e.get("raceid"), "racename", race == null ? "" : race.get("name"),
                            "category", e.get("category"), "ringno", e.get("ringno"), "gender", e.get("gender"), "color", e.get("color"),
                            "racedistance", res.get("racedistance"), "velocity", res.get("velocity"), "timetaken", res.get("timetaken"),
                            "birdimage", res.get("birdimage"), "basketstatus", num(e.get("basketstatus"))));
                }
                return obj("status", 1, "birddetail", out);
            }
            case "deletebasket": {
                String phone = subject(r, caller), id = first(str(f, "entryid"), str(f, "entry_id"));
                for (Iterator<Object> it = l(st.get("basket")).iterator(); it.hasNext(); ) {
                    Map<String, Object> e = m(it.next());
                    if (!str(e, "entryid").equals(id)) continue;
                    if (!str(e, "phone").equals(phone)) return obj("status", 0, "msg", "This entry is not yours");
                    if (num(e.get("basketstatus")) == 1) return obj("status", 0, "msg", "An approved entry cannot be deleted");
                    it.remove();
                    return obj("status", 1, "msg", "Ring number " + e.get("ringno") + " removed from the basket");
                }
                return obj("status", 0, "msg", "No such entry");
            }
            case "addpiegeon": {
                String ring = str(f, "ringno").trim();
                if (ring.isEmpty()) return obj("status", 0, "msg", "Ring number is required");
                for (Object o : l(st.get("pigeons")))
                    if (str(m(o), "ringno").equalsIgnoreCase(ring)) return obj("status", 2, "msg", "Pigeon already added");
                l(st.get("pigeons")).add(obj("phone_no", subject(r, caller), "ringno", ring, "bird_type", str(f, "bird_type"),
                        "color", str(f, "color"), "gender", str(f, "gender"), "apptype", str(f, "apptype")));
                return obj("status", 1, "msg", "Pigeon " + ring + " added");
            }
            case "fancierdetails": {
                if (caller == null) return UNAUTHORIZED;
                String pic = str(caller, "profile");
                return obj("status", 1, "username", caller.get("username"), "phone_no", caller.get("phone"),
                        "profile_url", pic.isEmpty() ? "null" : r.url(pic));
            }
            case "editprofile": {
                if (caller == null) return UNAUTHORIZED;
                if (r.file == null) return obj("status", 0, "message", "No picture received");
                caller.put("profile", store(r, "profile_" + caller.get("phone")));
                return obj("status", 1, "message", "Profile picture updated");
            }
            default:
                return obj("status", 0, "msg", "Unknown action: " + action);
        }
    }

    static Object register(Map<String, Object> f) {
        String name = str(f, "username").trim(), phone = str(f, "phone_no").trim();
        if (name.isEmpty() || phone.isEmpty()) return obj("status", 0, "msg", "Name and phone number are required");
        Map<String, Object> fan = byKey("phone", phone);
        if (fan == null) {
            fan = obj("useride", next(), "phone", phone, "profile", "");
            l(st.get("fanciers")).add(fan);
        }
        byte[] t = new byte[16];
        RANDOM.nextBytes(t);
        StringBuilder token = new StringBuilder();
        for (byte b : t) token.append(String.format("%02x", b));
        fan.put("username", name);
        fan.put("device", str(f, "deivce_id"));
        fan.put("apptype", str(f, "apptype"));
        fan.put("model", str(f, "model"));
        fan.put("ver", str(f, "ver"));
        fan.put("token", token.toString());
        fan.put("usertype", l(seed.get("admins")).contains(phone) ? "1" : "2");
        // The licence is never granted here: activestatus 0 and no expiry date.
        return obj("status", 1, "msg", "Registered", "userToken", fan.get("token"), "usertype", fan.get("usertype"),
                "activestatus", 0, "expirydate", "");
    }

    static Object insertBasket(Req r, Map<String, Object> caller) {
        Map<String, Object> f = r.f;
        Map<String, Object> race = race(str(f, "event_id"));
        if (race == null) return obj("status", "0", "msg", "Unknown race");
        String fancierId = str(f, "fancier_id").trim();
        Map<String, Object> sender = caller != null ? caller : byKey("phone", str(f, "phone_no"));
        Map<String, Object> fan = !fancierId.isEmpty() ? byKey("useride", fancierId) : byKey("phone", subject(r, caller));
        if (fan == null) return obj("status", "0", "msg", "Unknown fancier");
        boolean approved = !fancierId.isEmpty() && sender != null && "1".equals(str(sender, "usertype"));
        Object birds = f.get("birds");
        if (birds instanceof String && ((String) birds).trim().startsWith("[")) birds = Json.parse((String) birds);
        if (!(birds instanceof List) || l(birds).isEmpty()) return obj("status", "0", "msg", "No birds given");
        String catId = first(str(f, "birdcategoryid"), str(f, "birdcategory")), catName = str(f, "birdcategory");
        for (Object c : l(race.get("categories"))) if (str(m(c), "categoryid").equals(catId)) catName = str(m(c), "category");
        if (catName.equals(catId)) for (Object c : l(seed.get("birdcategories"))) if (str(m(c), "value").equals(catId)) catName = str(m(c), "text");
        List<String> repeated = new ArrayList<>();
        for (Object o : l(birds)) {
            Map<String, Object> b = m(o);
            String ring = str(b, "ringno").trim();
            boolean dup = false;
            for (Object e : l(st.get("basket")))
                dup |= str(m(e), "raceid").equals(str(race, "id")) && str(m(e), "ringno").equalsIgnoreCase(ring);
            if (dup) { repeated.add(ring); continue; }
            l(st.get("basket")).add(obj("entryid", next(), "raceid", race.get("id"), "phone", fan.get("phone"), "category", catName,
                    "categoryid", catId, "ringno", ring, "color", str(b, "color"), "gender", str(b, "gender"),
                    "basketstatus", approved ? 1 : 0, "by", sender == null ? "" : sender.get("phone"), "added", System.currentTimeMillis()));
        }
        return obj("status", "1", "msg", repeated.isEmpty() ? "Birds added to " + race.get("name")
                : String.join(", ", repeated) + " these ring numbers are already added");
    }

    /** Distance, time taken, velocity and arrival photo of one basket entry ("" where unknown). */
    static Map<String, Object> result(Req r, Map<String, Object> e) {
        Map<String, Object> out = obj("racedistance", "", "timetaken", "", "velocity", "", "birdimage", "", "arrival", -1L);
        Map<String, Object> lib = m(st.get("liberations")).containsKey(str(e, "raceid")) ? m(m(st.get("liberations")).get(str(e, "raceid"))) : null;
        if (lib == null) return out;
        Map<String, Object> loft = loft(str(e, "phone"));
        double dist = -1;
        try {
            if (loft != null) dist = meters(Double.parseDouble(str(loft, "latitude")), Double.parseDouble(str(loft, "longitude")),
                    Double.parseDouble(str(lib, "latitude")), Double.parseDouble(str(lib, "longitude")));
        } catch (NumberFormatException ignored) { }
        if (dist >= 0) out.put("racedistance", String.format(Locale.US, "%.3f km", dist / 1000));
        long start = ((Number) lib.get("time")).longValue();
        Map<String, Object> best = null;
        for (Object o : l(st.get("arrivals"))) {
            Map<String, Object> a = m(o);
            long t = ((Number) a.get("arrival")).longValue();
            if (str(a, "phone_no").equals(str(e, "phone")) && t >= start && (best == null || t < ((Number) best.get("arrival")).longValue())) best = a;
        }
        if (best == null) return out;
        long ms = ((Number) best.get("arrival")).longValue() - start, s = ms / 1000;
        out.put("arrival", ((Number) best.get("arrival")).longValue());
        out.put("timetaken", String.format(Locale.US, "%d:%02d:%02d", s / 3600, s / 60 % 60, s % 60));
        out.put("birdimage", r.url(str(best, "file")));
        if (dist >= 0 && ms > 0) out.put("velocity", String.format(Locale.US, "%.2f m/min", dist / (ms / 60000.0)));
        return out;
    }

    static void mixpanel(Req r) throws IOException {
        Object data = r.f.get("data");
        try { data = Json.parse(new String(Base64.getDecoder().decode(str(r.f, "data").trim()), StandardCharsets.UTF_8)); }
        catch (RuntimeException ignored) { }   // kept as posted when not base64 JSON
        synchronized (LOCK) {
            l(st.get("events")).add(obj("endpoint", r.path, "received", System.currentTimeMillis(), "data", data));
            save();
        }
    }

    // ------------------------------------------------------------------ HTML pages

    static String page(Req r, boolean members) {
        synchronized (LOCK) {
            String app = str(r.f, "app_type");
            StringBuilder b = new StringBuilder("<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>")
                    .append(members ? "Members" : "Results").append("</title></head><body>");
            if (members) {
                b.append("<h1>Members</h1><table border=\"1\"><tr><th>Name</th><th>Phone</th><th>Role</th><th>Loft</th></tr>");
                int n = 0;
                for (Object o : l(st.get("fanciers"))) {
                    Map<String, Object> fan = m(o);
                    if (!app.isEmpty() && !app.equals(str(fan, "apptype"))) continue;
                    Map<String, Object> loft = loft(str(fan, "phone"));
                    String ls = loft == null ? "not set" : num(loft.get("loftstatus")) == 1 ? "approved" : "waiting for approval";
                    row(b, str(fan, "username"), str(fan, "phone"), "1".equals(str(fan, "usertype")) ? "admin" : "fancier", ls);
                    n++;
                }
                b.append("</table><p>Total members: ").append(n).append("</p>");
            } else {
                b.append("<h1>Race results</h1>");
                for (Map<String, Object> race : races(app)) {
                    b.append("<h2>").append(esc(str(race, "name"))).append(" (").append(esc(str(race, "date"))).append(", ")
                            .append(esc(str(race, "status"))).append(")</h2>");
                    Map<String, Object> lib = m(st.get("liberations")).containsKey(str(race, "id")) ? m(m(st.get("liberations")).get(str(race, "id"))) : null;
                    b.append("<p>Liberation: ").append(lib == null ? "not yet" : esc(str(lib, "latitude") + ", " + str(lib, "longitude")
                            + " at " + (str(lib, "liberationtime").isEmpty() ? new Date(((Number) lib.get("time")).longValue()).toString() : str(lib, "liberationtime")))).append("</p>");
                    List<Map<String, Object>> rows = new ArrayList<>();
                    for (Object o : l(st.get("basket"))) {
                        Map<String, Object> e = m(o);
                        if (!str(e, "raceid").equals(str(race, "id"))) continue;
                        Map<String, Object> res = result(r, e);
                        Map<String, Object> fan = byKey("phone", str(e, "phone"));
                        res.put("name", fan == null ? str(e, "phone") : str(fan, "username"));
                        res.put("ringno", str(e, "ringno"));
                        res.put("category", str(e, "category"));
                        rows.add(res);
                    }
                    rows.sort(Comparator.comparingDouble(x -> -vel(str(x, "velocity"))));
                    b.append("<table border=\"1\"><tr><th>Fancier</th><th>Ring</th><th>Category</th><th>Distance</th><th>Time taken</th><th>Velocity</th></tr>");
                    for (Map<String, Object> x : rows)
                        row(b, str(x, "name"), str(x, "ringno"), str(x, "category"), str(x, "racedistance"), str(x, "timetaken"), str(x, "velocity"));
                    b.append("</table><p>Birds basketed: ").append(rows.size()).append("</p>");
                }
            }
            return b.append("</body></html>").toString();
        }
    }

    static double vel(String v) { try { return Double.parseDouble(v.replace(" m/min", "")); } catch (NumberFormatException e) { return -1; } }

    static void row(StringBuilder b, String... cells) {
        b.append("<tr>");
        for (String c : cells) b.append("<td>").append(esc(c)).append("</td>");
        b.append("</tr>");
    }

    static String esc(String s) { return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;"); }

    // ------------------------------------------------------------------ stored data

    static Map<String, Object> byKey(String key, String value) {
        if (value == null || value.trim().isEmpty()) return null;
        for (Object o : l(st.get("fanciers"))) if (str(m(o), key).equalsIgnoreCase(value.trim())) return m(o);
        return null;
    }

    /** The phone an action is about: its phone_no field, else the token's fancier. */
    static String subject(Req r, Map<String, Object> caller) {
        String p = str(r.f, "phone_no").trim();
        return !p.isEmpty() ? p : caller != null ? str(caller, "phone") : "";
    }

    static Map<String, Object> loft(String phone) {
        Object o = m(st.get("lofts")).get(phone);
        return o == null ? null : m(o);
    }

    static Map<String, Object> race(String id) {
        for (Object o : l(seed.get("races"))) if (str(m(o), "id").equals(id)) return m(o);
        return null;
    }

    static List<Map<String, Object>> races(String apptype) {
        List<Map<String, Object>> out = new ArrayList<>();
        for (Object o : l(seed.get("races"))) if (apptype == null || apptype.isEmpty() || apptype.equals(str(m(o), "apptype"))) out.add(m(o));
        return out;
    }

    static String next() {
        long n = ((Number) st.get("next")).longValue();
        st.put("next", n + 1);
        return String.valueOf(n);
    }

    /** Writes the request's file part to dataDir as prefix_N.ext and returns that name. */
    static String store(Req r, String prefix) throws IOException {
        String ext = r.fileName != null && r.fileName.contains(".") ? r.fileName.substring(r.fileName.lastIndexOf('.') + 1) : "jpg";
        if (!ext.matches("[A-Za-z0-9]{1,5}")) ext = "jpg";
        String name = (prefix + "_" + next()).replaceAll("[^A-Za-z0-9_-]", "_") + "." + ext.toLowerCase();
        Files.write(dataDir.resolve(name), r.file);
        return name;
    }

    static void save() throws IOException {
        Path tmp = dataDir.resolve("state.json.tmp");
        Files.writeString(tmp, Json.write(st));
        Files.move(tmp, dataDir.resolve("state.json"), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
    }

    static long parseTime(String s, long fallback) {
        s = s.trim();
        if (s.matches("\\d{9,13}")) return s.length() > 11 ? Long.parseLong(s) : Long.parseLong(s) * 1000;
        for (String p : new String[]{"yyyy-MM-dd HH:mm:ss", "dd-MM-yyyy HH:mm:ss", "dd/MM/yyyy HH:mm:ss", "yyyy-MM-dd hh:mm:ss a", "dd-MM-yyyy hh:mm:ss a", "dd/MM/yyyy hh:mm:ss a"}) {
            try {
                SimpleDateFormat fmt = new SimpleDateFormat(p, Locale.US);
                fmt.setLenient(false);
                return fmt.parse(s).getTime();
            } catch (Exception ignored) { }
        }
        return fallback;
    }

    static double meters(double lat1, double lon1, double lat2, double lon2) {
        double dLat = Math.toRadians(lat2 - lat1), dLon = Math.toRadians(lon2 - lon1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2) + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
        return 6371000 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    // ------------------------------------------------------------------ small helpers

    static Map<String, Object> obj(Object... kv) {
        Map<String, Object> out = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) out.put((String) kv[i], kv[i + 1]);
        return out;
    }

    @SuppressWarnings("unchecked") static Map<String, Object> m(Object o) { return o instanceof Map ? (Map<String, Object>) o : new LinkedHashMap<>(); }
    @SuppressWarnings("unchecked") static List<Object> l(Object o) { return o instanceof List ? (List<Object>) o : new ArrayList<>(); }
    static String str(Map<String, Object> mp, String k) {
        Object v = mp.get(k);
        if (v instanceof Double && (Double) v == Math.rint((Double) v)) return String.valueOf(((Double) v).longValue());
        return v == null ? "" : String.valueOf(v);
    }
    static String first(String a, String b) { return a.isEmpty() ? b : a; }
    static int num(Object o) { try { return o instanceof Number ? ((Number) o).intValue() : Integer.parseInt(String.valueOf(o)); } catch (NumberFormatException e) { return 0; } }

    /** A small JSON reader and writer (objects as LinkedHashMap, arrays as ArrayList). */
    static final class Json {
        final String s;
        int i;

        Json(String s) { this.s = s; }

        static Object parse(String s) {
            Json j = new Json(s);
            Object v = j.value();
            j.ws();
            if (j.i != s.length()) throw new IllegalArgumentException("JSON: extra text at " + j.i);
            return v;
        }

        void ws() { while (i < s.length() && Character.isWhitespace(s.charAt(i))) i++; }

        char next() {
            ws();
            if (i >= s.length()) throw new IllegalArgumentException("JSON: unexpected end");
            return s.charAt(i++);
        }

        Object value() {
            char c = next();
            if (c == '{') {
                Map<String, Object> mp = new LinkedHashMap<>();
                ws();
                if (i < s.length() && s.charAt(i) == '}') { i++; return mp; }
                do {
                    if (next() != '"') throw new IllegalArgumentException("JSON: key expected at " + i);
                    String k = string();
                    if (next() != ':') throw new IllegalArgumentException("JSON: ':' expected at " + i);
                    mp.put(k, value());
                    c = next();
                } while (c == ',');
                if (c != '}') throw new IllegalArgumentException("JSON: '}' expected at " + i);
                return mp;
            }
            if (c == '[') {
                List<Object> ls = new ArrayList<>();
                ws();
                if (i < s.length() && s.charAt(i) == ']') { i++; return ls; }
                do { ls.add(value()); c = next(); } while (c == ',');
                if (c != ']') throw new IllegalArgumentException("JSON: ']' expected at " + i);
                return ls;
            }
            if (c == '"') return string();
            i--;
            for (String w : new String[]{"true", "false", "null"})
                if (s.startsWith(w, i)) { i += w.length(); return w.equals("null") ? null : Boolean.valueOf(w); }
            int from = i;
            while (i < s.length() && "+-0123456789.eE".indexOf(s.charAt(i)) >= 0) i++;
            String n = s.substring(from, i);
            if (n.isEmpty()) throw new IllegalArgumentException("JSON: value expected at " + i);
            if (n.matches("-?\\d{1,18}")) return Long.parseLong(n);
            return Double.parseDouble(n);
        }

        String string() {
            StringBuilder b = new StringBuilder();
            while (true) {
                char c = s.charAt(i++);
                if (c == '"') return b.toString();
                if (c != '\\') { b.append(c); continue; }
                c = s.charAt(i++);
                switch (c) {
                    case 'n': b.append('\n'); break;
                    case 't': b.append('\t'); break;
                    case 'r': b.append('\r'); break;
                    case 'b': b.append('\b'); break;
                    case 'f': b.append('\f'); break;
                    case 'u': b.append((char) Integer.parseInt(s.substring(i, i + 4), 16)); i += 4; break;
                    default: b.append(c);
                }
            }
        }

        static String write(Object o) {
            StringBuilder b = new StringBuilder();
            write(b, o);
            return b.toString();
        }

        static void write(StringBuilder b, Object o) {
            if (o == null) b.append("null");
            else if (o instanceof Map) {
                b.append('{');
                boolean firstKey = true;
                for (Map.Entry<?, ?> e : ((Map<?, ?>) o).entrySet()) {
                    if (!firstKey) b.append(',');
                    firstKey = false;
                    write(b, String.valueOf(e.getKey()));
                    b.append(':');
                    write(b, e.getValue());
                }
                b.append('}');
            } else if (o instanceof Collection) {
                b.append('[');
                boolean firstItem = true;
                for (Object x : (Collection<?>) o) {
                    if (!firstItem) b.append(',');
                    firstItem = false;
                    write(b, x);
                }
                b.append(']');
            } else if (o instanceof Number || o instanceof Boolean) b.append(o);
            else {
                b.append('"');
                for (char c : o.toString().toCharArray()) {
                    if (c == '"' || c == '\\') b.append('\\').append(c);
                    else if (c == '\n') b.append("\\n");
                    else if (c == '\r') b.append("\\r");
                    else if (c == '\t') b.append("\\t");
                    else if (c < 0x20) b.append(String.format("\\u%04x", (int) c));
                    else b.append(c);
                }
                b.append('"');
            }
        }
    }
}
