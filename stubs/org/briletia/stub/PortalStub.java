/*
 * Stand-in for every server the app talks to, run on 127.0.0.1 by tests and by the start command:
 *  - the main observation portal (REST API under /api/v1/: login and token, user info, languages, lookups, regions,
 *    region lists and their species with Etag, species groups, location lookups, offline map list, nearby
 *    observations, transect and observation uploads), and the photo identification proxy (/api/identify-proxy/v1/);
 *  - the second (Sovon) portal: /wsn/import/checkuser, /soorten/lists, /soorten/defaultbroedcodes, /wsn/import/mobile;
 *  - the bird-hide POI list (/api/poi/), the sound archive (/api/2/recordings), the media pack list
 *    (.../multimedia.v3.json), the country-by-IP service (/json);
 *  - the files these lists link to (/files/...), all generated here.
 * The app reaches it through one setting that swaps only scheme and host, so routing is purely by path
 * (the paths of the different hosts do not collide). Data: stubs/portal-data/portal.json, read from the working
 * directory (the repo root). Uploads are kept in memory for the life of the instance.
 *
 * Photo identification cannot be had here; this server answers by a rule: with T = total byte size of the
 * "image" parts and the data set's species of type "S" sorted by id (N of them), the first prediction is the one at
 * 0-based index T mod N with probability 0.50 + (T mod 50) / 100, the second the one at (T + 1) mod N with
 * probability 0.9 x the rest, each with morphs (its group's first two life stages, 0.9 and 0.1);
 * image confidence is "certain" from 0.80, else "uncertain" ("unknown" and no predictions without images);
 * location confidence is 0.95 inside a known country, else 0.30. Each caller (token, or anonymous) may identify
 * setIdentifyQuota(n) times (default unlimited); beyond that: 403.
 */
package org.briletia.stub;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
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
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;
import javax.imageio.ImageIO;

public final class PortalStub {
    private static final Gson GSON = new GsonBuilder().serializeNulls().disableHtmlEscaping().create();
    private static final List<String> LANGS = java.util.Arrays.asList("en", "nl", "de");
    private static final int LANGUAGE_PAGE_SIZE = 2;
    private static final int POI_DEFAULT_LIMIT = 20;

    private final HttpServer server;
    private final ExecutorService pool;
    private final JsonObject data;
    private final Map<Integer, JsonArray> species = new TreeMap<>();
    /**
     * Tokens never expire, and a new login adds one without dropping the old, so every token
     * issued stays valid for the life of the instance.
     */
    private final Map<String, Integer> tokens = new ConcurrentHashMap<>();
    private final Map<String, String> renames = new ConcurrentHashMap<>();
    private final List<Map<String, Object>> observations = new CopyOnWriteArrayList<>();
    private final Map<String, Map<String, Object>> transects = new ConcurrentHashMap<>();
    private final List<String> sovonUploads = new CopyOnWriteArrayList<>();
    private final List<String> requests = new CopyOnWriteArrayList<>();
    private final Map<String, Integer> identifyCounts = new ConcurrentHashMap<>();
    private final Map<String, byte[]> files = new ConcurrentHashMap<>();
    /**
     * Seeded observations take ids 5001 upward in data order, and uploads continue from the next
     * free id.
     */
    private final AtomicInteger nextId = new AtomicInteger(5000);
    private volatile int identifyQuota = Integer.MAX_VALUE;

    private PortalStub(int port) throws IOException {
        data = JsonParser.parseString(Files.readString(Paths.get("stubs", "portal-data", "portal.json"))).getAsJsonObject();
        for (JsonElement e : data.getAsJsonArray("species")) species.put(e.getAsJsonArray().get(0).getAsInt(), e.getAsJsonArray());
        for (JsonElement e : data.getAsJsonArray("observations")) {
            JsonArray o = e.getAsJsonArray();
            Map<String, Object> m = new LinkedHashMap<>();
            m.put("id", nextId.incrementAndGet());
            m.put("species", o.get(0).getAsInt());
            m.put("lat", o.get(1).getAsDouble());
            m.put("lon", o.get(2).getAsDouble());
            m.put("number", o.get(3).getAsInt());
            // Dates count back from the day the instance starts, so a seed with age 3 stays inside
            // the default 7-day window on any day; the time is always 09:30.
            m.put("date", LocalDate.now().minusDays(o.get(4).getAsInt()).toString());
            m.put("time", "09:30");
            m.put("user", o.get(5).getAsInt());
            m.put("uploaded", false);
            observations.add(m);
        }
        pool = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "portal-stub");
            t.setDaemon(true);
            return t;
        });
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.setExecutor(pool);
        server.createContext("/", this::handle);
        server.start();
    }

    /** Starts a stand-in on 127.0.0.1; port 0 takes any free port. */
    public static PortalStub start(int port) {
        try {
            return new PortalStub(port);
        } catch (IOException e) {
            throw new IllegalStateException("portal stand-in could not start: " + e, e);
        }
    }

    /** e.g. "http://127.0.0.1:40123", without a trailing slash. */
    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
        pool.shutdownNow();
    }

    public static void main(String[] args) throws InterruptedException {
        PortalStub stub = start(args.length > 0 ? Integer.parseInt(args[0]) : 8765);
        System.out.println("portal stand-in at " + stub.baseUrl());
        // The main thread joins itself, so it blocks until the process is killed.
        Thread.currentThread().join();
    }

    // ---- hooks for tests -----------------------------------------------------------------------------------------

    /** Gives a species another name in one language (null restores it): its lists' bodies and Etags change. */
    public void setSpeciesRename(int speciesId, String languageIso, String newName) {
        if (newName == null) renames.remove(speciesId + "|" + languageIso);
        else renames.put(speciesId + "|" + languageIso, newName);
    }

    /** How many identifications each caller may ask for; more are refused with 403. */
    public void setIdentifyQuota(int quota) {
        identifyQuota = quota;
    }

    /** Observations received through create-single (id, species, lat, lon, number, date, time, user, uuid, ...). */
    public List<Map<String, Object>> uploadedObservations() {
        List<Map<String, Object>> out = new ArrayList<>();
        // The maps in the list are the live records, which a later upload with the same uuid
        // changes.
        for (Map<String, Object> o : observations) if (Boolean.TRUE.equals(o.get("uploaded"))) out.add(o);
        return out;
    }

    /** Transects received, by uuid (each holds "json" = the request body). */
    public Map<String, Map<String, Object>> transects() {
        return transects;
    }

    /** Bodies of the files received on the Sovon upload, in order. */
    public List<String> sovonUploads() {
        return sovonUploads;
    }

    /** Every request seen, as "METHOD /path?query". */
    public List<String> requests() {
        return requests;
    }

    // ---- routing --------------------------------------------------------------------------------------------------

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            String method = ex.getRequestMethod();
            Map<String, String> q = parseQuery(ex.getRequestURI().getRawQuery());
            requests.add(method + " " + path + (ex.getRequestURI().getRawQuery() == null ? "" : "?" + ex.getRequestURI().getRawQuery()));
            Matcher m;
            if (path.startsWith("/api/v1/")) {
                String p = path.substring("/api/v1/".length());
                // Apart from transects, routes ignore the HTTP method, so a GET to create-single,
                // for example, is treated like a POST.
                if (!p.endsWith("/")) p += "/";
                if (p.equals("ping/")) send(ex, 200, "application/json", "\"pong\"");
                else if (p.equals("auth/login/")) login(ex);
                else if (p.equals("user/info/")) userInfo(ex);
                else if (p.equals("languages/")) languages(ex, q);
                else if (p.equals("lookups/")) lookups(ex);
                else if (p.equals("regions/")) regions(ex);
                else if (p.equals("region-types/")) regionTypes(ex);
                else if (p.equals("region-lists/")) regionLists(ex);
                else if ((m = Pattern.compile("region-lists/(\\d+)/species/").matcher(p)).matches()) regionListSpecies(ex, Integer.parseInt(m.group(1)));
                else if (p.equals("species-groups/attributes/")) speciesGroups(ex);
                else if (p.equals("locations/")) locations(ex, q);
                else if (p.equals("locations/geojson/")) locationName(ex, q);
                else if (p.equals("osmmaps/")) osmMaps(ex);
                else if (p.equals("observations/around-point/")) aroundPoint(ex, q);
                else if (p.equals("transects/create-or-update/")) transect(ex);
                else if (p.equals("observations/create-single/")) createObservation(ex);
                else notFound(ex);
            } else if (path.startsWith("/api/identify-proxy/v1")) identify(ex);
            else if (path.equals("/wsn/import/checkuser")) sovonCheckUser(ex, q);
            else if (path.equals("/soorten/lists")) sovonLists(ex, q);
            else if (path.equals("/soorten/defaultbroedcodes")) sovonBreedingCodes(ex);
            else if (path.equals("/wsn/import/mobile")) sovonUpload(ex);
            else if (path.startsWith("/api/poi")) pois(ex, q);
            else if (path.startsWith("/api/2/recordings")) recordings(ex, q);
            else if (path.endsWith("/multimedia.v3.json")) mediaPacks(ex);
            else if (path.equals("/json")) countryByIp(ex);
            else if (path.startsWith("/files/")) file(ex, path.substring("/files/".length()));
            else if ((m = Pattern.compile("/observation/(\\d+)/?").matcher(path)).matches()) observationPage(ex, Integer.parseInt(m.group(1)));
            else notFound(ex);
        } catch (Exception e) {
            send(ex, 500, "text/plain", "stand-in error: " + e);
        } finally {
            ex.close();
        }
    }

    // ---- main portal ----------------------------------------------------------------------------------------------

    private void login(HttpExchange ex) throws IOException {
        Map<String, String> form = parseQuery(new String(body(ex), StandardCharsets.UTF_8));
        JsonObject user = userByName(form.getOrDefault("username", ""));
        String pw = form.getOrDefault("password", "");
        // The password must be "md5$" plus the hex MD5 of the data set's password, compared
        // ignoring case.
        if (user != null && pw.equalsIgnoreCase("md5$" + md5(user.get("password").getAsString()))) {
            json(ex, 200, map("key", newToken(user.get("id").getAsInt())));
        } else {
            json(ex, 400, map("non_field_errors", Collections.singletonList("Unable to log in with provided credentials.")));
        }
    }

    private void userInfo(HttpExchange ex) throws IOException {
        JsonObject user = authorizedUser(ex);
        if (user == null) { invalidToken(ex); return; }
        json(ex, 200, map("id", user.get("id").getAsInt()));
    }

    private void languages(HttpExchange ex, Map<String, String> q) throws IOException {
        JsonArray all = data.getAsJsonArray("languages");
        // With 5 languages, page 1 gives items 0-1 and next page=2, and page 3 gives item 4 and
        // next null; a page below 1 becomes 1, and one past the end gives an empty list.
        int page = Math.max(1, parseInt(q.get("page"), 1));
        List<JsonElement> results = new ArrayList<>();
        for (int i = (page - 1) * LANGUAGE_PAGE_SIZE; i < Math.min(all.size(), page * LANGUAGE_PAGE_SIZE); i++) results.add(all.get(i));
        String self = base(ex) + "/api/v1/languages/?page=";
        json(ex, 200, map("next", page * LANGUAGE_PAGE_SIZE < all.size() ? self + (page + 1) : null, "results", results));
    }

    private void lookups(HttpExchange ex) throws IOException {
        Map<String, Object> out = new LinkedHashMap<>();
        for (Map.Entry<String, JsonElement> e : data.getAsJsonObject("lookups").entrySet()) {
            List<Object> items = new ArrayList<>();
            for (JsonElement i : e.getValue().getAsJsonArray()) {
                JsonArray a = i.getAsJsonArray();
                items.add(map("id", a.get(0), "name", a.get(1).getAsString(), "is_active", a.get(2).getAsBoolean()));
            }
            out.put(e.getKey(), items);
        }
        json(ex, 200, out);
    }

    private void regions(HttpExchange ex) throws IOException {
        List<Object> out = new ArrayList<>();
        for (JsonElement e : data.getAsJsonArray("regions")) {
            JsonObject r = e.getAsJsonObject();
            out.add(map("id", r.get("id"), "type", r.get("type"), "continent", r.get("continent"), "name", r.get("name"), "iso", r.get("iso")));
        }
        json(ex, 200, out);
    }

    private void regionTypes(HttpExchange ex) throws IOException {
        List<Object> out = new ArrayList<>();
        for (JsonElement e : data.getAsJsonArray("region_types")) out.add(map("id", e.getAsJsonArray().get(0), "name", e.getAsJsonArray().get(1)));
        json(ex, 200, out);
    }

    private void regionLists(HttpExchange ex) throws IOException {
        List<Object> out = new ArrayList<>();
        for (JsonElement e : data.getAsJsonArray("region_lists")) {
            JsonObject r = e.getAsJsonObject();
            out.add(map("id", r.get("id"), "region", r.get("region"), "species_group", r.get("species_group"), "custom_name", r.get("custom_name")));
        }
        json(ex, 200, out);
    }

    private void regionListSpecies(HttpExchange ex, int listId) throws IOException {
        JsonObject list = regionList(listId);
        if (list == null) { notFound(ex); return; }
        String lang = lang(ex.getRequestHeaders().getFirst("Accept-Language"));
        List<Object> out = new ArrayList<>();
        int order = 0;
        for (JsonElement e : list.getAsJsonArray("species")) {
            int id = e.isJsonArray() ? e.getAsJsonArray().get(0).getAsInt() : e.getAsInt();
            JsonArray s = species.get(id);
            // An entry is either a species id or [id, rarity]; the list's rarity overrides the
            // species' own.
            int rarity = e.isJsonArray() ? e.getAsJsonArray().get(1).getAsInt() : s.get(4).getAsInt();
            String type = s.get(6).getAsString();
            List<String> alt = new ArrayList<>();
            if (s.size() > 8 && s.get(8).getAsJsonObject().has(lang))
                for (JsonElement a : s.get(8).getAsJsonObject().getAsJsonArray(lang)) alt.add(a.getAsString());
            order++;
            // rank is fixed by type alone (I 80, M 60, else 70); sort_order_taxonomy is the
            // 1-based place of the id among all species sorted by id.
            out.add(map("species", id, "group", s.get(1).getAsInt(), "name", speciesName(id, lang),
                    "scientific_name", s.get(2).getAsString(), "rarity", rarity, "native", s.get(5).getAsBoolean(), "type", type,
                    "rank", type.equals("I") ? 80 : type.equals("M") ? 60 : 70, "sort_order_rank", order,
                    "sort_order_taxonomy", new ArrayList<>(species.keySet()).indexOf(id) + 1,
                    "determination_requirements", s.size() > 7 ? s.get(7).getAsString() : "", "alternative_names", alt));
        }
        byte[] body = GSON.toJson(out).getBytes(StandardCharsets.UTF_8);
        // The Etag is the first 20 hex digits of the SHA-1 of the body, so a rename, or another
        // language with other names, gives another one.
        String etag = "\"" + digest("SHA-1", body).substring(0, 20) + "\"";
        String inm = ex.getRequestHeaders().getFirst("If-None-Match");
        ex.getResponseHeaders().set("Etag", etag);
        // Only an exact string match gives 304: a weak W/ tag, a list of tags or *, which HTTP
        // also accepts, always gets the full 200.
        if (etag.equals(inm)) {
            ex.sendResponseHeaders(304, -1);
            return;
        }
        send(ex, 200, "application/json", body);
    }

    private void speciesGroups(HttpExchange ex) throws IOException {
        int li = LANGS.indexOf(lang(ex.getRequestHeaders().getFirst("Accept-Language")));
        List<Object> out = new ArrayList<>();
        for (JsonElement e : data.getAsJsonArray("species_groups")) {
            JsonObject g = e.getAsJsonObject();
            Map<String, Object> group = map("id", g.get("id"), "name", g.getAsJsonArray("name").get(li).getAsString());
            for (String key : new String[]{"activity", "life_stage", "method", "substrate"}) {
                List<Object> items = new ArrayList<>();
                for (JsonElement i : g.getAsJsonArray(key)) {
                    JsonArray a = i.getAsJsonArray();
                    Map<String, Object> item = map("id", a.get(0), "text", a.get(1).getAsJsonArray().get(li).getAsString(),
                            "is_active", a.get(2), "is_default", a.get(3));
                    if (key.equals("activity")) item.put("bmp", a.get(4));
                    items.add(item);
                }
                group.put(key, items);
            }
            out.add(group);
        }
        json(ex, 200, out);
    }

    private void locations(HttpExchange ex, Map<String, String> q) throws IOException {
        JsonObject region = countryAt(parseDouble(q.get("lat")), parseDouble(q.get("lng")));
        List<Object> results = new ArrayList<>();
        if (region != null) results.add(map("country_code", region.get("iso")));
        json(ex, 200, map("results", results));
    }

    private void locationName(HttpExchange ex, Map<String, String> q) throws IOException {
        Matcher m = Pattern.compile("POINT\\s*\\(\\s*(\\S+)\\s+(\\S+)\\s*\\)").matcher(q.getOrDefault("point", ""));
        if (!m.matches()) { json(ex, 400, map("point", Collections.singletonList("Enter a valid point."))); return; }
        double lon = parseDouble(m.group(1)), lat = parseDouble(m.group(2));
        JsonObject region = countryAt(lat, lon);
        List<Object> features = new ArrayList<>();
        if (region != null) {
            String iso = region.get("iso").getAsString();
            JsonArray best = null;
            double bestDistance = Double.MAX_VALUE;
            for (JsonElement e : data.getAsJsonArray("places")) {
                JsonArray p = e.getAsJsonArray();
                double d = distance(lat, lon, p.get(2).getAsDouble(), p.get(3).getAsDouble());
                // The title is the nearest place of the same country by great-circle distance, or
                // the country name when the country has none.
                if (p.get(0).getAsString().equals(iso) && d < bestDistance) { best = p; bestDistance = d; }
            }
            String title = best == null ? region.get("name").getAsString() : best.get(1).getAsString();
            features.add(map("properties", map("title", title, "local", iso.toLowerCase(Locale.ROOT))));
        }
        json(ex, 200, map("features", features));
    }

    private void osmMaps(HttpExchange ex) throws IOException {
        List<Object> out = new ArrayList<>();
        for (JsonElement e : data.getAsJsonArray("regions")) {
            JsonObject r = e.getAsJsonObject();
            if (r.get("iso").getAsString().isEmpty()) continue;
            String name = r.get("name").getAsString().toLowerCase(Locale.ROOT);
            out.add(map("link", base(ex) + "/files/osm/" + name + ".map", "country", name, "size", generated("osm/" + name + ".map").length));
        }
        json(ex, 200, out);
    }

    /**
     * GET observations/around-point/?lat=&lng=[&radius=metres (1000)][&days=max age (7)][&species_group=id]
     * [&rarity=minimum rarity (1)][&exclude_own=true]; names in Accept-Language. Answers GeoJSON features of the
     * seeded and uploaded observations: "id", geometry coordinates [lon, lat], properties species (local name),
     * number, rarity, datum (yyyy-MM-dd), details (page url, with a query string).
     */
    private void aroundPoint(HttpExchange ex, Map<String, String> q) throws IOException {
        double lat = parseDouble(q.get("lat")), lon = parseDouble(q.get("lng"));
        if (Double.isNaN(lat) || Double.isNaN(lon)) { json(ex, 400, map("detail", "lat and lng are required")); return; }
        // Radius goes through parseInt, so a fraction is cut: 1500.9 gives 1500 metres.
        double radius = parseInt(q.get("radius"), 1000);
        int days = parseInt(q.get("days"), 7);
        int group = parseInt(q.get("species_group"), 0);
        int minRarity = parseInt(q.get("rarity"), 1);
        JsonObject user = authorizedUser(ex);
        boolean excludeOwn = "true".equalsIgnoreCase(q.get("exclude_own")) && user != null;
        String lang = lang(ex.getRequestHeaders().getFirst("Accept-Language"));
        LocalDate oldest = LocalDate.now().minusDays(days);
        List<Map<String, Object>> features = new ArrayList<>();
        for (Map<String, Object> o : observations) {
            JsonArray s = species.get((Integer) o.get("species"));
            double d = distance(lat, lon, (Double) o.get("lat"), (Double) o.get("lon"));
            // An observation dated exactly days ago is kept, since only earlier dates fail
            // isBefore.
            if (s == null || d > radius || LocalDate.parse((String) o.get("date")).isBefore(oldest)) continue;
            if (group > 0 && s.get(1).getAsInt() != group) continue;
            if (s.get(4).getAsInt() < minRarity) continue;
            if (excludeOwn && o.get("user").equals(user.get("id").getAsInt())) continue;
            int id = (Integer) o.get("id");
            features.add(map("id", id, "geometry", map("coordinates", java.util.Arrays.asList(o.get("lon"), o.get("lat"))),
                    "properties", map("species", speciesName(s.get(0).getAsInt(), lang), "number", o.get("number"),
                            "rarity", s.get(4).getAsInt(), "datum", o.get("date"),
                            "details", base(ex) + "/observation/" + id + "/?format=html")));
        }
        json(ex, 200, map("features", features));
    }

    private void transect(HttpExchange ex) throws IOException {
        JsonObject user = authorizedUser(ex);
        if (user == null) { invalidToken(ex); return; }
        if (!ex.getRequestMethod().equals("PUT") && !ex.getRequestMethod().equals("POST")) { json(ex, 405, map("detail", "Method not allowed.")); return; }
        String text = new String(body(ex), StandardCharsets.UTF_8);
        JsonObject t;
        try { t = JsonParser.parseString(text).getAsJsonObject(); } catch (Exception e) { json(ex, 400, map("detail", "JSON parse error")); return; }
        String uuid = t.has("uuid") ? t.get("uuid").getAsString() : "";
        if (uuid.isEmpty()) { json(ex, 400, map("uuid", Collections.singletonList("This field is required."))); return; }
        // A known uuid is replaced whole and answered 200, and a new one gets 201, both with an
        // empty object; the body is not checked beyond uuid.
        json(ex, transects.put(uuid, map("json", text)) == null ? 201 : 200, map());
    }

    private void createObservation(HttpExchange ex) throws IOException {
        JsonObject user = authorizedUser(ex);
        if (user == null) { invalidToken(ex); return; }
        List<Part> parts = multipart(ex);
        Part obsPart = null;
        int photos = 0, sounds = 0;
        for (Part p : parts) {
            if (p.name.equals("observation")) obsPart = p;
            if (p.name.equals("upload_photos")) photos++;
            if (p.name.equals("upload_sounds")) sounds++;
        }
        if (obsPart == null) { json(ex, 400, map("observation", Collections.singletonList("This field is required."))); return; }
        JsonObject o = JsonParser.parseString(new String(obsPart.data, StandardCharsets.UTF_8)).getAsJsonObject();
        Map<String, Object> errors = new LinkedHashMap<>();
        int speciesId = o.has("species") ? parseInt(o.get("species").getAsString(), 0) : 0;
        if (!species.containsKey(speciesId)) errors.put("species", Collections.singletonList("Invalid pk \"" + speciesId + "\" - object does not exist."));
        String date = o.has("date") ? o.get("date").getAsString() : "";
        if (!date.matches("\\d{4}-\\d{2}-\\d{2}")) errors.put("date", Collections.singletonList("Date has wrong format. Use YYYY-MM-DD."));
        double[] point = point(o.get("point"));
        if (point == null) errors.put("point", Collections.singletonList("Invalid point."));
        String transectUuid = o.has("transect_uuid") ? o.get("transect_uuid").getAsString() : "";
        if (!transectUuid.isEmpty() && !transects.containsKey(transectUuid)) errors.put("transect_uuid", Collections.singletonList("Unknown transect."));
        if (!errors.isEmpty()) { json(ex, 400, errors); return; }
        int number = 0;
        // The count is the sum of the detail numbers (a non-numeric one counts 0), else number,
        // else 1.
        if (o.has("details")) for (JsonElement d : o.getAsJsonArray("details")) number += parseInt(d.getAsJsonObject().get("number").getAsString(), 0);
        else number = o.has("number") ? parseInt(o.get("number").getAsString(), 1) : 1;
        JsonObject country = countryAt(point[1], point[0]);
        String uuid = o.has("uuid") ? o.get("uuid").getAsString() : UUID.randomUUID().toString();
        Map<String, Object> existing = null;
        // Seeded records have no uuid, so only earlier uploads can match; a match keeps its id and
        // is answered 200.
        for (Map<String, Object> s : observations) if (uuid.equals(s.get("uuid"))) existing = s;
        Map<String, Object> m = existing != null ? existing : new LinkedHashMap<>();
        if (existing == null) m.put("id", nextId.incrementAndGet());
        m.put("species", speciesId);
        m.put("lat", point[1]);
        m.put("lon", point[0]);
        m.put("number", number);
        m.put("date", date);
        m.put("time", o.has("time") ? o.get("time").getAsString() : "");
        m.put("user", user.get("id").getAsInt());
        m.put("uuid", uuid);
        m.put("transect_uuid", transectUuid);
        m.put("photos", photos);
        m.put("sounds", sounds);
        m.put("json", o.toString());
        m.put("uploaded", true);
        if (existing == null) observations.add(m);
        json(ex, existing == null ? 201 : 200, map("location_detail", map("country_code", country == null ? null : country.get("iso").getAsString())));
    }

    private void identify(HttpExchange ex) throws IOException {
        String auth = ex.getRequestHeaders().getFirst("Authorization");
        String token = auth == null ? "" : auth.replaceFirst("^\\s*Token", "").trim();
        if (!token.isEmpty() && !tokens.containsKey(token)) { invalidToken(ex); return; }
        // The count rises before the quota check, so refused calls count too, and counts never
        // reset; a bad token is turned away before counting.
        int used = identifyCounts.merge(token.isEmpty() ? "anonymous" : token, 1, Integer::sum);
        if (used > identifyQuota) { json(ex, 403, map("detail", "Maximum number of identifications reached.")); return; }
        long total = 0;
        int images = 0;
        double lat = Double.NaN, lon = Double.NaN;
        for (Part p : multipart(ex)) {
            if (p.name.equals("image")) { total += p.data.length; images++; }
            if (p.name.equals("location_coordinates")) {
                String[] c = new String(p.data, StandardCharsets.UTF_8).split(",");
                if (c.length == 2) { lat = parseDouble(c[0]); lon = parseDouble(c[1]); }
            }
        }
        String lang = lang(ex.getRequestHeaders().getFirst("Accept-Language"));
        List<Integer> ids = new ArrayList<>();
        for (JsonArray s : species.values()) if (s.get(6).getAsString().equals("S")) ids.add(s.get(0).getAsInt());
        List<Object> predictions = new ArrayList<>(), speciesOut = new ArrayList<>(), lifeStages = new ArrayList<>();
        // Example: T = 1234 bytes and N = 7 give indexes 2 and 3, p1 = 0.50 + 34/100 = 0.84
        // (certain), and the second 0.16 × 0.9 = 0.14.
        double p1 = 0.50 + (total % 50) / 100.0;
        if (images > 0) {
            int[] picked = {ids.get((int) (total % ids.size())), ids.get((int) ((total + 1) % ids.size()))};
            double[] prob = {p1, Math.round((1 - p1) * 0.9 * 100) / 100.0};
            for (int i = 0; i < 2; i++) {
                JsonArray s = species.get(picked[i]);
                JsonArray stages = group(s.get(1).getAsInt()).getAsJsonArray("life_stage");
                List<Object> morphs = new ArrayList<>();
                for (int j = 0; j < Math.min(2, stages.size()); j++) {
                    JsonArray st = stages.get(j).getAsJsonArray();
                    // The morph token is the stage's English text, whatever Accept-Language asks.
                    String text = st.get(1).getAsJsonArray().get(0).getAsString();
                    morphs.add(map("token", text, "probability", j == 0 ? 0.9 : 0.1));
                    lifeStages.add(map("species_id", picked[i], "id", st.get(0).getAsInt(), "text", text));
                }
                predictions.add(map("probability", prob[i], "taxon", map("id", String.valueOf(picked[i]), "name", speciesName(picked[i], lang)), "morphs", morphs));
                speciesOut.add(map("id", picked[i], "scientific_name", s.get(2).getAsString(), "name", speciesName(picked[i], lang), "group", s.get(1).getAsInt()));
            }
        }
        String confidence = images == 0 ? "unknown" : p1 >= 0.80 ? "certain" : "uncertain";
        // Coordinates come as one "lat,lon" part; a missing or malformed one gives NaN and so
        // 0.30.
        double locationConfidence = countryAt(lat, lon) != null ? 0.95 : 0.30;
        json(ex, 200, map("identification", map("image", map("confidence", confidence), "location", map("confidence", locationConfidence)),
                "species", speciesOut, "life_stages", lifeStages, "predictions", predictions));
    }

    // ---- second portal (Sovon) ------------------------------------------------------------------------------------

    private boolean sovonUserOk(String name, String md5Password) {
        JsonObject user = userByName(name == null ? "" : name);
        return user != null && md5(user.get("password").getAsString()).equalsIgnoreCase(md5Password == null ? "" : md5Password);
    }

    private void sovonCheckUser(HttpExchange ex, Map<String, String> q) throws IOException {
        // An unknown user or a wrong password still gets 200; only the message text differs.
        if (sovonUserOk(q.get("naam"), q.get("ww"))) send(ex, 200, "application/json", "{\"message\":\"OK\"}");
        else send(ex, 200, "application/json", "{\"message\":\"Onbekende gebruiker of onjuist wachtwoord\"}");
    }

    private void sovonLists(HttpExchange ex, Map<String, String> q) throws IOException {
        List<Object> out = new ArrayList<>();
        // An unknown user gets an empty list, still with 200; no password is asked.
        if (userByName(q.getOrDefault("user", "")) != null) {
            for (JsonElement e : data.getAsJsonArray("sovon_lists")) {
                List<Object> ids = new ArrayList<>();
                for (JsonElement id : e.getAsJsonObject().getAsJsonArray("soorten")) ids.add(map("soortid", id.getAsInt()));
                out.add(map("naam", e.getAsJsonObject().get("naam").getAsString(), "soorten", ids));
            }
        }
        json(ex, 200, out);
    }

    private void sovonBreedingCodes(HttpExchange ex) throws IOException {
        // A reference table: the app fetches it for every install (user may be empty) and needs it filled.
        List<Object> out = new ArrayList<>();
            for (JsonElement e : data.getAsJsonArray("sovon_breeding_codes")) {
                JsonArray a = e.getAsJsonArray();
                out.add(map("gedragid", a.get(0).getAsInt(), "soortid", a.get(1).getAsInt(), "aantalinvoer", a.get(2).getAsString()));
            }
        json(ex, 200, out);
    }

    private void sovonUpload(HttpExchange ex) throws IOException {
        Part file = null;
        for (Part p : multipart(ex)) if (p.name.equals("bestand")) file = p;
        if (file == null) { send(ex, 400, "text/plain", "FOUT: geen bestand ontvangen"); return; }
        String xml = new String(file.data, StandardCharsets.UTF_8);
        String name = xmlValue(xml, "naam"), pw = xmlValue(xml, "wachtwoord");
        if (!sovonUserOk(name, pw)) { send(ex, 403, "text/plain", "FOUT: onbekende gebruiker of onjuist wachtwoord"); return; }
        sovonUploads.add(xml);
        // Counts "<waarneming>" opening tags exactly; one written with attributes is not counted.
        int count = xml.split("<waarneming>", -1).length - 1;
        send(ex, 200, "text/plain", "OK: " + count + " waarnemingen ontvangen");
    }

    // ---- other services -------------------------------------------------------------------------------------------

    private void pois(HttpExchange ex, Map<String, String> q) throws IOException {
        JsonArray all = data.getAsJsonArray("pois");
        // limit is at least 1 and offset at least 0; total_count is always the whole list.
        int limit = Math.max(1, parseInt(q.get("limit"), POI_DEFAULT_LIMIT)), offset = Math.max(0, parseInt(q.get("offset"), 0));
        List<Object> objects = new ArrayList<>();
        for (int i = offset; i < Math.min(all.size(), offset + limit); i++) {
            JsonArray p = all.get(i).getAsJsonArray();
            objects.add(map("lat", p.get(0).getAsDouble(), "lng", p.get(1).getAsDouble(), "name", p.get(2).getAsString()));
        }
        json(ex, 200, map("meta", map("total_count", all.size()), "objects", objects));
    }

    /** query=<scientific name>[ q:<A|B|C>]: song and call are quality A, flight call B, for the data set's birds. */
    private void recordings(HttpExchange ex, Map<String, String> q) throws IOException {
        Matcher m = Pattern.compile("(.*?)(?:\\s+q:([A-E]))?\\s*").matcher(q.getOrDefault("query", ""));
        m.matches();
        String name = m.group(1).trim(), quality = m.group(2);
        String[][] kinds = {{"song", "A"}, {"call", "A"}, {"flight call", "B"}};
        List<Object> recs = new ArrayList<>();
        JsonArray recorders = data.getAsJsonArray("recorders");
        for (JsonArray s : species.values()) {
            // Only group 1 species of type S with that scientific name (in any case) have
            // recordings; a quality letter C, D or E matches none.
            if (s.get(1).getAsInt() != 1 || !s.get(6).getAsString().equals("S") || !s.get(2).getAsString().equalsIgnoreCase(name)) continue;
            for (int k = 0; k < kinds.length; k++) {
                if (quality != null && !quality.equals(kinds[k][1])) continue;
                int id = s.get(0).getAsInt();
                String file = "sounds/" + id + "-" + k + ".mp3";
                recs.add(map("rec", recorders.get((id + k) % recorders.size()).getAsString(), "type", kinds[k][0],
                        "file", base(ex) + "/files/" + file, "lic", "//creativecommons.org/licenses/by-nc-sa/4.0/"));
            }
        }
        json(ex, 200, map("recordings", recs));
    }

    private void mediaPacks(HttpExchange ex) throws IOException {
        List<Object> out = new ArrayList<>();
        for (JsonElement e : data.getAsJsonArray("media_packs")) {
            JsonArray a = e.getAsJsonArray();
            String file = "mm/" + a.get(0).getAsInt() + "_" + a.get(1).getAsString() + ".zip";
            out.add(map("url", base(ex) + "/files/" + file, "speciesgroup", a.get(0).getAsInt(), "type", a.get(1).getAsString(),
                    "size", generated(file).length, "desc", a.get(2).getAsString()));
        }
        json(ex, 200, out);
    }

    /** The server listens on the loopback address only, so every caller is the local one: NL. */
    private void countryByIp(HttpExchange ex) throws IOException {
        json(ex, 200, map("countryCode", "NL"));
    }

    private void observationPage(HttpExchange ex, int id) throws IOException {
        for (Map<String, Object> o : observations) {
            if (!o.get("id").equals(id)) continue;
            int sp = (Integer) o.get("species");
            String html = "<html><body><h1>" + speciesName(sp, "en") + "</h1><p><i>" + species.get(sp).get(2).getAsString() + "</i></p><p>"
                    + o.get("number") + " &middot; " + o.get("date") + " " + o.get("time") + "</p></body></html>";
            send(ex, 200, "text/html; charset=utf-8", html);
            return;
        }
        notFound(ex);
    }

    private void file(HttpExchange ex, String name) throws IOException {
        byte[] b = null;
        try { b = generated(name); } catch (IllegalArgumentException ignored) { }
        if (b == null) { notFound(ex); return; }
        String type = name.endsWith(".zip") ? "application/zip" : name.endsWith(".mp3") ? "audio/mpeg" : "application/octet-stream";
        send(ex, 200, type, b);
    }

    // ---- generated files ------------------------------------------------------------------------------------------

    /** osm/<country>.map, mm/<group>_<TYPE>.zip, sounds/<species>-<kind>.mp3; null when the name is unknown. */
    private byte[] generated(String name) throws IOException {
        byte[] cached = files.get(name);
        // Once built, a file's bytes are kept, so its listed size matches what /files serves; a
        // later rename does not reach a cached media pack.
        if (cached != null) return cached;
        byte[] b = null;
        Matcher m;
        if ((m = Pattern.compile("osm/([a-z]+)\\.map").matcher(name)).matches()) {
            b = osmMap(m.group(1));
        } else if ((m = Pattern.compile("sounds/(\\d+)-(\\d)\\.mp3").matcher(name)).matches() && species.containsKey(Integer.parseInt(m.group(1)))) {
            // Kind k gives 4 + k frames, so kind 0 is 4 × 417 = 1668 bytes.
            b = mp3(4 + Integer.parseInt(m.group(2)));
        } else if ((m = Pattern.compile("mm/(\\d+)_([A-Z]+)\\.zip").matcher(name)).matches()) {
            for (JsonElement e : data.getAsJsonArray("media_packs")) {
                JsonArray a = e.getAsJsonArray();
                if (a.get(0).getAsString().equals(m.group(1)) && a.get(1).getAsString().equals(m.group(2))) b = mediaZip(a);
            }
        }
        if (b == null) throw new IllegalArgumentException(name);
        files.put(name, b);
        return b;
    }

    /** A mapsforge map over the country's boxes with its places (OsmMapFile). */
    private byte[] osmMap(String country) {
        double[] box = {90, 180, -90, -180};
        String iso = "";
        for (JsonElement e : data.getAsJsonArray("regions")) {
            JsonObject r = e.getAsJsonObject();
            if (!r.get("name").getAsString().equalsIgnoreCase(country) || !r.has("boxes")) continue;
            iso = r.get("iso").getAsString();
            for (JsonElement b : r.getAsJsonArray("boxes")) {
                JsonArray a = b.getAsJsonArray();
                // The box is the union of all the region's boxes: smallest south and west, largest
                // north and east.
                for (int i = 0; i < 4; i++) box[i] = i < 2 ? Math.min(box[i], a.get(i).getAsDouble()) : Math.max(box[i], a.get(i).getAsDouble());
            }
        }
        List<Object[]> places = new ArrayList<>();
        for (JsonElement e : data.getAsJsonArray("places")) {
            JsonArray p = e.getAsJsonArray();
            if (p.get(0).getAsString().equals(iso)) places.add(new Object[]{p.get(1).getAsString(), p.get(2).getAsDouble(), p.get(3).getAsDouble()});
        }
        // When no box is found, south stays above north, so the answer is null and /files answers
        // 404.
        return box[0] > box[2] ? null : OsmMapFile.build(box[0], box[1], box[2], box[3], places);
    }

    private byte[] mediaZip(JsonArray pack) throws IOException {
        String type = pack.get(1).getAsString(), kind = pack.get(2).getAsString().isEmpty() ? type : pack.get(2).getAsString();
        JsonArray recorders = data.getAsJsonArray("recorders");
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(out)) {
            for (JsonElement e : pack.get(3).getAsJsonArray()) {
                int id = e.getAsInt();
                String owner = recorders.get(id % recorders.size()).getAsString();
                String ext = type.equals("IMG") ? "jpg" : type.equals("SND") ? "mp3" : "html";
                zip.putNextEntry(new ZipEntry(String.format(Locale.ROOT, "%08d+Stand-in Archive+%s+%s.%s", id, owner, kind, ext)));
                if (ext.equals("jpg")) zip.write(jpeg(id));
                else if (ext.equals("mp3")) zip.write(mp3(3));
                else zip.write(("<html><body><h1>" + speciesName(id, "en") + "</h1><p><i>" + species.get(id).get(2).getAsString()
                        + "</i></p></body></html>").getBytes(StandardCharsets.UTF_8));
                zip.closeEntry();
            }
        }
        return out.toByteArray();
    }

    private static byte[] jpeg(int seed) throws IOException {
        BufferedImage img = new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(new Color((seed * 53) % 256, (seed * 97) % 256, (seed * 31) % 256));
        g.fillRect(0, 0, 64, 48);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "jpg", out);
        return out.toByteArray();
    }

    /** Silent MPEG-1 layer III frames (128 kbit/s, 44.1 kHz, 417 bytes each). */
    private static byte[] mp3(int frames) {
        byte[] b = new byte[417 * frames];
        for (int f = 0; f < frames; f++) {
            b[f * 417] = (byte) 0xFF; b[f * 417 + 1] = (byte) 0xFB; b[f * 417 + 2] = (byte) 0x90; b[f * 417 + 3] = (byte) 0x64;
        }
        return b;
    }

    // ---- data helpers ---------------------------------------------------------------------------------------------

    private String speciesName(int id, String lang) {
        String renamed = renames.get(id + "|" + lang);
        return renamed != null ? renamed : species.get(id).get(3).getAsJsonArray().get(LANGS.indexOf(lang)).getAsString();
    }

    private JsonObject regionList(int id) {
        for (JsonElement e : data.getAsJsonArray("region_lists")) if (e.getAsJsonObject().get("id").getAsInt() == id) return e.getAsJsonObject();
        return null;
    }

    private JsonObject group(int id) {
        for (JsonElement e : data.getAsJsonArray("species_groups")) if (e.getAsJsonObject().get("id").getAsInt() == id) return e.getAsJsonObject();
        return null;
    }

    private JsonObject userByName(String name) {
        for (JsonElement e : data.getAsJsonArray("users")) if (e.getAsJsonObject().get("username").getAsString().equals(name)) return e.getAsJsonObject();
        return null;
    }

    /** The country region whose boxes ([south, west, north, east]) hold the point, the first in data order; else null. */
    private JsonObject countryAt(double lat, double lon) {
        if (Double.isNaN(lat) || Double.isNaN(lon)) return null;
        for (JsonElement e : data.getAsJsonArray("regions")) {
            JsonObject r = e.getAsJsonObject();
            if (!r.has("boxes")) continue;
            for (JsonElement b : r.getAsJsonArray("boxes")) {
                JsonArray x = b.getAsJsonArray();
                if (lat >= x.get(0).getAsDouble() && lon >= x.get(1).getAsDouble() && lat <= x.get(2).getAsDouble() && lon <= x.get(3).getAsDouble()) return r;
            }
        }
        return null;
    }

    private String newToken(int userId) {
        String token = UUID.randomUUID().toString().replace("-", "") + Integer.toHexString(userId);
        tokens.put(token, userId);
        return token;
    }

    private JsonObject authorizedUser(HttpExchange ex) {
        String auth = ex.getRequestHeaders().getFirst("Authorization");
        // The "Token" prefix is case-sensitive, so "token abc" is refused.
        if (auth == null || !auth.trim().startsWith("Token")) return null;
        Integer id = tokens.get(auth.trim().substring("Token".length()).trim());
        if (id == null) return null;
        for (JsonElement e : data.getAsJsonArray("users")) if (e.getAsJsonObject().get("id").getAsInt() == id) return e.getAsJsonObject();
        return null;
    }

    private void invalidToken(HttpExchange ex) throws IOException {
        json(ex, 401, map("detail", "Invalid token."));
    }

    /** Point from the upload: a GeoJSON object or its text, or WKT "POINT(lon lat)"; returns {lon, lat}. */
    private static double[] point(JsonElement e) {
        try {
            if (e == null || e.isJsonNull()) return null;
            String s = e.isJsonPrimitive() ? e.getAsString() : e.toString();
            Matcher m = Pattern.compile("POINT\\s*\\(\\s*(\\S+)\\s+(\\S+)\\s*\\)").matcher(s.trim());
            if (m.matches()) return new double[]{Double.parseDouble(m.group(1)), Double.parseDouble(m.group(2))};
            JsonArray c = JsonParser.parseString(s).getAsJsonObject().getAsJsonArray("coordinates");
            return new double[]{c.get(0).getAsDouble(), c.get(1).getAsDouble()};
        } catch (Exception ex) {
            return null;
        }
    }

    private static String xmlValue(String xml, String tag) {
        Matcher m = Pattern.compile("<" + tag + ">(.*?)</" + tag + ">", Pattern.DOTALL).matcher(xml);
        return m.find() ? m.group(1).trim() : null;
    }

    private static String lang(String acceptLanguage) {
        if (acceptLanguage == null || acceptLanguage.length() < 2) return "en";
        // Only the first two letters count: "nl-NL,en" gives nl, and "fr" gives en.
        String l = acceptLanguage.trim().substring(0, 2).toLowerCase(Locale.ROOT);
        return LANGS.contains(l) ? l : "en";
    }

    private static double distance(double lat1, double lon1, double lat2, double lon2) {
        double p1 = Math.toRadians(lat1), p2 = Math.toRadians(lat2), dp = p2 - p1, dl = Math.toRadians(lon2 - lon1);
        double a = Math.sin(dp / 2) * Math.sin(dp / 2) + Math.cos(p1) * Math.cos(p2) * Math.sin(dl / 2) * Math.sin(dl / 2);
        return 6371000.0 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    // ---- HTTP helpers ---------------------------------------------------------------------------------------------

    private static final class Part {
        String name = "";
        byte[] data;
    }

    /** Form-data bodies, including the hand-written kind: `Content-Disposition: post-data; name=bestand;filename=x`. */
    private static List<Part> multipart(HttpExchange ex) throws IOException {
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        List<Part> parts = new ArrayList<>();
        Matcher bm = Pattern.compile("boundary=\"?([^\";]+)\"?").matcher(type == null ? "" : type);
        if (!bm.find()) return parts;
        byte[] body = body(ex), delimiter = ("--" + bm.group(1)).getBytes(StandardCharsets.ISO_8859_1);
        int pos = indexOf(body, delimiter, 0);
        while (pos >= 0) {
            int start = pos + delimiter.length;
            if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') break;
            int next = indexOf(body, delimiter, start);
            if (next < 0) break;
            int headerEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
            if (headerEnd < 0 || headerEnd > next) { pos = next; continue; }
            String headers = new String(body, start, headerEnd - start, StandardCharsets.UTF_8);
            int end = next;
            if (end >= 2 && body[end - 2] == '\r' && body[end - 1] == '\n') end -= 2;
            Part p = new Part();
            // The required semicolon or space before name= keeps filename= from matching; in
            // "post-data; name=bestand;filename=x" the name is bestand, ended by the semicolon.
            Matcher nm = Pattern.compile("[;\\s]name=\"?([^\";\\r\\n]+)\"?").matcher(headers);
            if (nm.find()) p.name = nm.group(1).trim();
            p.data = java.util.Arrays.copyOfRange(body, headerEnd + 4, Math.max(headerEnd + 4, end));
            parts.add(p);
            pos = next;
        }
        return parts;
    }

    private static int indexOf(byte[] hay, byte[] needle, int from) {
        outer:
        for (int i = from; i <= hay.length - needle.length; i++) {
            for (int j = 0; j < needle.length; j++) if (hay[i + j] != needle[j]) continue outer;
            return i;
        }
        return -1;
    }

    private static byte[] body(HttpExchange ex) throws IOException {
        try (InputStream in = ex.getRequestBody()) {
            return in.readAllBytes();
        }
    }

    private static Map<String, String> parseQuery(String raw) {
        Map<String, String> q = new LinkedHashMap<>();
        if (raw == null || raw.isEmpty()) return q;
        for (String pair : raw.split("&")) {
            int i = pair.indexOf('=');
            // A key without = gets an empty value, and a repeated key keeps its last value.
            String k = i < 0 ? pair : pair.substring(0, i), v = i < 0 ? "" : pair.substring(i + 1);
            q.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
        }
        return q;
    }

    private String base(HttpExchange ex) {
        String host = ex.getRequestHeaders().getFirst("Host");
        // Links follow the Host header, so they point back to whatever host the app used.
        return host == null || host.isEmpty() ? baseUrl() : "http://" + host;
    }

    private static Map<String, Object> map(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
        return m;
    }

    private static void json(HttpExchange ex, int code, Object value) throws IOException {
        send(ex, code, "application/json", GSON.toJson(value));
    }

    private static void notFound(HttpExchange ex) throws IOException {
        json(ex, 404, map("detail", "Not found."));
    }

    private static void send(HttpExchange ex, int code, String type, String text) throws IOException {
        send(ex, code, type, text.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange ex, int code, String type, byte[] b) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        // For HttpExchange, -1 means no body, while 0 would start a chunked one of any length.
        ex.sendResponseHeaders(code, b.length == 0 ? -1 : b.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(b);
        }
    }

    private static int parseInt(String s, int def) {
        // Numbers go through Double, so "2.9" gives 2; text that is not a number gives the
        // default.
        try { return s == null ? def : (int) Double.parseDouble(s.trim()); } catch (NumberFormatException e) { return def; }
    }

    private static double parseDouble(String s) {
        try { return s == null ? Double.NaN : Double.parseDouble(s.trim()); } catch (NumberFormatException e) { return Double.NaN; }
    }

    private static String md5(String s) {
        return digest("MD5", s.getBytes(StandardCharsets.UTF_8));
    }

    private static String digest(String algorithm, byte[] b) {
        try {
            StringBuilder sb = new StringBuilder();
            for (byte x : MessageDigest.getInstance(algorithm).digest(b)) sb.append(String.format("%02x", x & 0xff));
            return sb.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
