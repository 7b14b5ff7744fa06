// Local HTTP server that stands in, on 127.0.0.1, for every web service the code calls at a fixed,
// unreachable host:
//  - Google's geocoding, place autocomplete, place details and directions services (maps.googleapis.com),
//    answered from the small list of places in Places, with a straight route for directions;
//  - the app's push and reminder service (/api/notifs/send, /api/notifs/addreminder): a server that
//    commands devices, so this plain stand-in records each push and the reminders in force, and
//    acknowledges each request;
//  - the app's rating service (/api/data/updaterating/), keeping each user's ratings;
//  - the payments service (/api/pay/req_cashout.php), which as a stand-in answers unpaid.
// start() also sets the system property "syledor.baseUrl" that NetworkHandler and the place search
// view read, so the app's requests come here.
package com.syledor.stubs.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Serves HTTP on the loopback address at a port the system picks, and handles every path in one
 * handler that dispatches on the request path and answers JSON with 200, 400, 404 or 500. The
 * Google answers come from the fixed list in Places rather than from real map data, and no request
 * is checked for an API key, which the real Google web services require. The backend answers are
 * recorded in lists and maps that the synchronized accessors copy out.
 */
public final class LocalServer {
    public static final String BASE_URL_PROPERTY = "syledor.baseUrl";

    /** Average driving speed used for the duration of a straight route, in metres per second. */
    private static final double SPEED = 40000.0 / 3600.0;
    /** Spacing of the points along a straight route, in metres. */
    private static final double STEP_METRES = 500;

    private final HttpServer server;
    private final String baseUrl;
    private final List<JsonObject> pushes = new ArrayList<>();
    private final Map<String, JsonObject> reminders = new LinkedHashMap<>();
    private final Map<String, List<Double>> ratings = new HashMap<>();
    private final List<JsonObject> cashouts = new ArrayList<>();

    private LocalServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::handle);
        baseUrl = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /** Starts a server at a free port and points "syledor.baseUrl" at it. */
    public static LocalServer start() throws IOException {
        LocalServer s = new LocalServer();
        s.server.start();
        System.setProperty(BASE_URL_PROPERTY, s.baseUrl);
        return s;
    }

    /** Stops the server and clears "syledor.baseUrl" if it still points here. */
    public void stop() {
        server.stop(0);
        if (baseUrl.equals(System.getProperty(BASE_URL_PROPERTY))) {
            System.clearProperty(BASE_URL_PROPERTY);
        }
    }

    public String getBaseUrl() {
        return baseUrl;
    }

    /** Bodies posted to /api/notifs/send, oldest first. */
    public synchronized List<JsonObject> pushes() {
        return new ArrayList<>(pushes);
    }

    /** Reminders in force, by "reqId": a request with "alertBy" sets one, a request without cancels it. */
    public synchronized Map<String, JsonObject> reminders() {
        return new LinkedHashMap<>(reminders);
    }

    /** Ratings received for a user, oldest first. */
    public synchronized List<Double> ratings(String userId) {
        List<Double> list = ratings.get(userId);
        return list == null ? new ArrayList<Double>() : new ArrayList<>(list);
    }

    /** Bodies posted to /api/pay/req_cashout.php, oldest first. */
    public synchronized List<JsonObject> cashoutRequests() {
        return new ArrayList<>(cashouts);
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            Map<String, String> query = parseQuery(ex.getRequestURI().getRawQuery());
            String body = readBody(ex.getRequestBody());
            JsonObject answer;
            switch (path) {
                case "/maps/api/geocode/json":
                    answer = geocode(query);
                    break;
                case "/maps/api/place/autocomplete/json":
                    answer = autocomplete(query);
                    break;
                case "/maps/api/place/details/json":
                    answer = details(query);
                    break;
                case "/maps/api/directions/json":
                    answer = directions(query);
                    break;
                case "/api/notifs/send":
                    answer = push(jsonBody(ex, body));
                    break;
                case "/api/notifs/addreminder":
                    answer = reminder(jsonBody(ex, body));
                    break;
                case "/api/data/updaterating/":
                case "/api/data/updaterating":
                    answer = rating(query.get("id"), body);
                    break;
                case "/api/pay/req_cashout.php":
                    answer = cashout(jsonBody(ex, body));
                    break;
                default:
                    send(ex, 404, error("no such path: " + path));
                    return;
            }
            send(ex, 200, answer);
        } catch (BadRequest e) {
            send(ex, 400, error(e.getMessage()));
        } catch (RuntimeException e) {
            send(ex, 500, error(String.valueOf(e)));
        }
    }

    // ---- Google web services ----

    private JsonObject geocode(Map<String, String> q) throws BadRequest {
        // Unlike Google's reverse geocoding, which resolves the address at the given point, this
        // always answers with the single nearest entry of the Places list, however far away it is.
        // The result therefore never has the status ZERO_RESULTS.
        double[] at = latLng(q.get("latlng"), "latlng");
        Places.Place p = nearest(at[0], at[1]);
        boolean stateOnly = "administrative_area_level_1".equals(q.get("result_type"));
        JsonArray components = new JsonArray();
        if (!stateOnly) {
            components.add(component(p.name, p.name, "point_of_interest", "establishment"));
        }
        components.add(component(p.state, p.stateShort, "administrative_area_level_1", "political"));
        components.add(component(p.country, p.countryShort, "country", "political"));
        JsonObject result = new JsonObject();
        result.add("address_components", components);
        result.addProperty("formatted_address", stateOnly ? p.state + ", " + p.country : p.formattedAddress());
        result.add("geometry", geometry(p.lat, p.lng));
        result.addProperty("place_id", p.id);
        result.add("types", strings(stateOnly ? new String[]{"administrative_area_level_1", "political"}
                : new String[]{"point_of_interest", "establishment"}));
        JsonArray results = new JsonArray();
        results.add(result);
        return status("OK", "results", results);
    }

    private JsonObject autocomplete(Map<String, String> q) throws BadRequest {
        String input = q.get("input");
        if (input == null) throw new BadRequest("input is required");
        String wanted = fold(input.trim());
        JsonArray predictions = new JsonArray();
        for (Places.Place p : Places.ALL) {
            // Matching is a plain substring test on the folded description, accent and case blind,
            // over the fixed list only. Every parameter other than input, such as location, radius
            // or language, is ignored, which the real autocomplete service does not do.
            if (!wanted.isEmpty() && fold(p.description()).contains(wanted)) {
                JsonObject o = new JsonObject();
                o.addProperty("description", p.description());
                o.addProperty("place_id", p.id);
                predictions.add(o);
            }
        }
        return status(predictions.size() == 0 ? "ZERO_RESULTS" : "OK", "predictions", predictions);
    }

    private JsonObject details(Map<String, String> q) throws BadRequest {
        String id = q.containsKey("placeid") ? q.get("placeid") : q.get("place_id");
        if (id == null) throw new BadRequest("placeid is required");
        for (Places.Place p : Places.ALL) {
            if (p.id.equals(id)) {
                JsonObject result = new JsonObject();
                result.addProperty("place_id", p.id);
                result.addProperty("name", p.name);
                result.addProperty("formatted_address", p.formattedAddress());
                result.add("geometry", geometry(p.lat, p.lng));
                return status("OK", "result", result);
            }
        }
        JsonObject notFound = new JsonObject();
        notFound.addProperty("status", "NOT_FOUND");
        return notFound;
    }

    /** A straight route from origin to destination, with points every STEP_METRES. */
    private JsonObject directions(Map<String, String> q) throws BadRequest {
        // Unlike the real Directions service, which follows roads, the route is a straight line
        // between the two points. Only "lat,lng" pairs are accepted here, not addresses or place
        // ids, and there is one leg with one step and no alternatives. For example, 1 200 m gives
        // ceil(2.4) = 3 parts, so 4 points, and round(1200 / 11.11) = 108 seconds at the fixed 40
        // km/h.
        double[] from = latLng(q.get("origin"), "origin");
        double[] to = latLng(q.get("destination"), "destination");
        double metres = distance(from[0], from[1], to[0], to[1]);
        int parts = Math.max(1, (int) Math.ceil(metres / STEP_METRES));
        List<double[]> points = new ArrayList<>();
        for (int i = 0; i <= parts; i++) {
            double f = (double) i / parts;
            points.add(new double[]{from[0] + (to[0] - from[0]) * f, from[1] + (to[1] - from[1]) * f});
        }
        String line = encodePolyline(points);
        // The duration assumes the fixed average speed with no traffic, whatever the mode or
        // departure time.
        long seconds = Math.round(metres / SPEED);

        JsonObject step = new JsonObject();
        step.add("polyline", points(line));
        JsonArray steps = new JsonArray();
        steps.add(step);

        JsonObject leg = new JsonObject();
        leg.add("distance", value(Math.round(metres)));
        leg.add("duration", value(seconds));
        leg.add("steps", steps);
        JsonArray legs = new JsonArray();
        legs.add(leg);

        JsonObject route = new JsonObject();
        route.add("legs", legs);
        route.add("overview_polyline", points(line));
        JsonArray routes = new JsonArray();
        routes.add(route);
        return status("OK", "routes", routes);
    }

    // ---- the app's backend ----

    private synchronized JsonObject push(JsonObject body) {
        pushes.add(body);
        JsonObject answer = new JsonObject();
        answer.addProperty("code", "success");
        answer.addProperty("message", "sent");
        answer.addProperty("id", pushes.size());
        return answer;
    }

    private synchronized JsonObject reminder(JsonObject body) {
        String reqId = body.has("reqId") ? body.get("reqId").getAsString() : "";
        boolean set = body.has("alertBy");
        if (set) {
            reminders.put(reqId, body);
        } else {
            reminders.remove(reqId);
        }
        JsonObject answer = new JsonObject();
        answer.addProperty("code", "success");
        answer.addProperty("message", set ? "reminder set" : "reminder cancelled");
        answer.addProperty("reqId", reqId);
        return answer;
    }

    private synchronized JsonObject rating(String userId, String body) throws BadRequest {
        if (userId == null || userId.isEmpty()) throw new BadRequest("id is required");
        double value;
        try {
            value = Double.parseDouble(body.trim());
        } catch (NumberFormatException e) {
            throw new BadRequest("the body must be a number");
        }
        List<Double> list = ratings.get(userId);
        if (list == null) {
            list = new ArrayList<>();
            ratings.put(userId, list);
        }
        list.add(value);
        double sum = 0;
        for (double r : list) sum += r;
        JsonObject answer = new JsonObject();
        answer.addProperty("code", "success");
        answer.addProperty("id", userId);
        answer.addProperty("rating", sum / list.size());
        answer.addProperty("count", list.size());
        return answer;
    }

    /** A payments service: the stand-in pays nothing and says so. */
    private synchronized JsonObject cashout(JsonObject body) {
        cashouts.add(body);
        JsonObject answer = new JsonObject();
        answer.addProperty("code", "unpaid");
        answer.addProperty("message", "El servicio de pagos no está disponible; no se hizo ningún pago.");
        return answer;
    }

    // ---- helpers ----

    private static final class BadRequest extends Exception {
        BadRequest(String message) {
            super(message);
        }
    }

    private static JsonObject jsonBody(HttpExchange ex, String body) throws BadRequest {
        if (!"POST".equals(ex.getRequestMethod())) throw new BadRequest("POST expected");
        try {
            JsonElement e = JsonParser.parseString(body);
            if (e.isJsonObject()) return e.getAsJsonObject();
        } catch (RuntimeException ignored) {
            // answered below
        }
        throw new BadRequest("a JSON object is expected");
    }

    private static Map<String, String> parseQuery(String raw) {
        Map<String, String> map = new HashMap<>();
        if (raw == null) return map;
        // Characters typed outside ASCII arrive as raw UTF-8 bytes, which the server reads as ISO-8859-1.
        raw = new String(raw.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8);
        for (String pair : raw.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq);
            String v = eq < 0 ? "" : pair.substring(eq + 1);
            map.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
        }
        return map;
    }

    private static String readBody(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        int n;
        while ((n = in.read(buf)) != -1) out.write(buf, 0, n);
        return out.toString(StandardCharsets.UTF_8);
    }

    private static void send(HttpExchange ex, int code, JsonObject answer) throws IOException {
        byte[] bytes = answer.toString().getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static JsonObject error(String message) {
        JsonObject o = new JsonObject();
        o.addProperty("status", "INVALID_REQUEST");
        o.addProperty("error_message", message);
        return o;
    }

    private static JsonObject status(String status, String key, JsonElement value) {
        JsonObject o = new JsonObject();
        o.add(key, value);
        o.addProperty("status", status);
        return o;
    }

    private static double[] latLng(String text, String name) throws BadRequest {
        if (text != null) {
            String[] parts = text.split(",");
            if (parts.length == 2) {
                try {
                    return new double[]{Double.parseDouble(parts[0].trim()), Double.parseDouble(parts[1].trim())};
                } catch (NumberFormatException ignored) {
                    // answered below
                }
            }
        }
        throw new BadRequest(name + " must be \"lat,lng\"");
    }

    private static Places.Place nearest(double lat, double lng) {
        Places.Place best = null;
        double bestDistance = Double.MAX_VALUE;
        for (Places.Place p : Places.ALL) {
            double d = distance(lat, lng, p.lat, p.lng);
            if (d < bestDistance) {
                bestDistance = d;
                best = p;
            }
        }
        return best;
    }

    /** Great-circle distance in metres. */
    static double distance(double lat1, double lng1, double lat2, double lng2) {
        double dLat = Math.toRadians(lat2 - lat1), dLng = Math.toRadians(lng2 - lng1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
        return 2 * 6371000 * Math.asin(Math.sqrt(a));
    }

    /** Encodes points in the encoded polyline format (1e5 precision, zig-zag, 5-bit chunks). */
    static String encodePolyline(List<double[]> points) {
        StringBuilder sb = new StringBuilder();
        long lastLat = 0, lastLng = 0;
        for (double[] p : points) {
            long lat = Math.round(p[0] * 1e5), lng = Math.round(p[1] * 1e5);
            encodeValue(lat - lastLat, sb);
            encodeValue(lng - lastLng, sb);
            lastLat = lat;
            lastLng = lng;
        }
        return sb.toString();
    }

    private static void encodeValue(long v, StringBuilder sb) {
        v = v < 0 ? ~(v << 1) : v << 1;
        while (v >= 0x20) {
            sb.append((char) ((0x20 | (v & 0x1f)) + 63));
            v >>= 5;
        }
        sb.append((char) (v + 63));
    }

    /**
     * Folding splits accented letters into base letter plus combining mark (NFD), then drops the
     * marks, so "Á" and "a" compare equal.
     */
    private static String fold(String s) {
        return Normalizer.normalize(s, Normalizer.Form.NFD).replaceAll("\\p{M}", "").toLowerCase(Locale.ROOT);
    }

    private static JsonObject component(String longName, String shortName, String... types) {
        JsonObject o = new JsonObject();
        o.addProperty("long_name", longName);
        o.addProperty("short_name", shortName);
        o.add("types", strings(types));
        return o;
    }

    private static JsonArray strings(String[] values) {
        JsonArray a = new JsonArray();
        for (String v : values) a.add(v);
        return a;
    }

    private static JsonObject geometryLocation(double lat, double lng) {
        JsonObject o = new JsonObject();
        o.addProperty("lat", lat);
        o.addProperty("lng", lng);
        return o;
    }

    private static JsonObject geometry(double lat, double lng) {
        JsonObject o = new JsonObject();
        o.add("location", geometryLocation(lat, lng));
        return o;
    }

    private static JsonObject value(long v) {
        JsonObject o = new JsonObject();
        o.addProperty("value", v);
        return o;
    }

    private static JsonObject points(String encoded) {
        JsonObject o = new JsonObject();
        o.addProperty("points", encoded);
        return o;
    }
}
