// Web-service part of the stand-in server (StandInServer). Each service answers from the request
// and a small data set held here, in the JSON shape its callers in the app read:
// - the app's geo service: its URLs are the ones the app's own URL builder (UrlConfig /
//   AtlUrlBuilder) makes; the stand-in asks that builder at run time which endpoint a request is
//   for, so the hidden URLs stay hidden. Height at a point (0), heights along points (1), waypoint
//   export (3), layer info by ld (5), usage report (8), layer suggestions (10), WMS server index
//   (11); and InterpolatePath on the fixed address the client names;
// - Nominatim and Photon search and reverse geocoding over the place list below;
// - nearby POI search (searchNearby) and map-file search (searchMFM) around the asked point;
// - What3Words v2 reverse (three words made from the point, remembered) and forward (those words);
// - the sync server: itemCreate/itemModify/itemDelete give a new global_id per item.
package stubs;

import org.json.JSONArray;
import org.json.JSONObject;

import java.lang.reflect.Method;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

final class StandInServices {

    /** name, street, housenumber, suburb, city, county, country, lat, lon, class, type */
    private static final String[][] PLACES = {
            {"Marienplatz", "Marienplatz", "8", "Altstadt", "München", "Oberbayern", "Deutschland", "48.1374", "11.5755", "place", "square"},
            {"Brandenburger Tor", "Pariser Platz", "1", "Mitte", "Berlin", "Berlin", "Deutschland", "52.5163", "13.3777", "tourism", "attraction"},
            {"Stephansdom", "Stephansplatz", "3", "Innere Stadt", "Wien", "Wien", "Österreich", "48.2085", "16.3731", "amenity", "place_of_worship"},
            {"Karlsbrücke", "Karlův most", "1", "Staré Město", "Praha", "Praha", "Česko", "50.0865", "14.4114", "highway", "bridge"},
            {"Rynek Główny", "Rynek Główny", "1", "Stare Miasto", "Kraków", "Kraków", "Polska", "50.0617", "19.9373", "place", "square"},
            {"Red Square", "Krasnaya ploshchad", "1", "Tverskoy", "Moscow", "Moscow", "Russia", "55.7539", "37.6208", "place", "square"},
            {"Khreshchatyk", "Khreshchatyk", "22", "Pecherskyi", "Kyiv", "Kyiv", "Ukraine", "50.4470", "30.5229", "highway", "primary"},
            {"Freedom Monument", "Brīvības bulvāris", "1", "Centrs", "Rīga", "Rīga", "Latvija", "56.9514", "24.1133", "historic", "monument"},
            {"Zugspitze", "Zugspitze", "1", "Grainau", "Garmisch-Partenkirchen", "Garmisch-Partenkirchen", "Deutschland", "47.4211", "10.9853", "natural", "peak"},
    };

    /** POI kinds for nearby search: name, kind, phone, opening hours */
    private static final String[][] POI_KINDS = {
            {"Café", "cafe", "+49 89 100", "Mo-Su 08:00-18:00"},
            {"Restaurant", "restaurant", "+49 89 200", "Mo-Su 11:00-23:00"},
            {"Pharmacy", "pharmacy", "+49 89 300", "Mo-Sa 08:00-20:00"},
            {"Fuel station", "fuel", "+49 89 400", "24/7"},
            {"Hotel", "hotel", "+49 89 500", "24/7"},
            {"Parking", "parking", "", "24/7"},
            {"Supermarket", "supermarket", "+49 89 600", "Mo-Sa 07:00-21:00"},
    };

    private static final String[] WORDS = {"apple", "river", "stone", "cloud", "maple", "tiger", "lamp", "forest",
            "honey", "window", "silver", "garden", "pilot", "candle", "harbor", "meadow", "rocket", "violet", "walnut",
            "copper", "falcon", "island", "lemon", "marble", "orbit", "pepper", "quartz", "saddle", "timber", "velvet",
            "willow", "zebra"};

    private static final Map<String, double[]> W3W_ISSUED = new HashMap<>();
    private static final AtomicLong SYNC_IDS = new AtomicLong(1000);
    private static List<String[]> geoEndpoints;

    static StandInServer.Response answer(StandInServer.Request r) throws Exception {
        String host = r.host;
        String path = r.path;
        switch (host) {
            case "nominatim.openstreetmap.org":
                // Reverse geocoding always gives the nearest of the nine listed places, however
                // far away the point is, for example a point in open sea. Nominatim answers from
                // OpenStreetMap data around the point.
                if (path.startsWith("/reverse")) return nominatimReverse(r);
                if (path.startsWith("/search")) return nominatimSearch(r);
                return null;
            case "photon.komoot.io":
                // Like the Nominatim reverse above, this always gives exactly one feature, the
                // nearest listed place at any distance. Photon answers from OpenStreetMap data.
                if (path.startsWith("/reverse")) return photon(nearest(num(r.param("lat")), num(r.param("lon"))));
                if (path.startsWith("/api")) return photon(search(r.param("q"), intOr(r.param("limit"), 5)));
                return null;
            case "api.what3words.com":
                if (path.startsWith("/v2/reverse")) return w3wReverse(r);
                if (path.startsWith("/v2/forward")) return w3wForward(r);
                return null;
            case "sync.example":
                if (path.startsWith("/api/v1/")) return sync(r);
                return null;
            case "tc2.example":
                if (path.startsWith("/ops/searchNearby")) return searchNearby(r);
                return null;
            case "tc2.mapsearch.example":
                if (path.startsWith("/mfi/searchMFM")) return searchMapFiles(r);
                return null;
            default:
                break;
        }
        if (path.endsWith("/InterpolatePath")) return interpolatePath(r);
        int endpoint = geoEndpoint(r);
        switch (endpoint) {
            case 0: {
                double lat = num(r.param("lat"));
                double lon = num(r.param("lon"));
                return json(new JSONObject().put("result", new JSONArray().put(
                        new JSONObject().put("lat", lat).put("lon", lon).put("height", height(lat, lon)))));
            }
            case 1:
                return altitudes(r);
            case 3:
                return json(new JSONObject().put("result", new JSONArray().put(new JSONObject()
                        .put("name", r.param("name")).put("lat", num(r.param("lat"))).put("lon", num(r.param("lon"))))));
            case 5:
                return layerInfo(r);
            case 8:
                return json(new JSONObject().put("result", new JSONArray()));
            case 10:
                return layerSuggestions();
            case 11:
                return wmsIndex();
            default:
                return null;
        }
    }

    private static StandInServer.Response json(Object o) throws Exception {
        return StandInServer.Response.json(o.toString());
    }

    private static double num(String s) {
        try {
            return Double.parseDouble(s.trim().replace(',', '.'));
        } catch (Exception e) {
            return 0.0;
        }
    }

    private static int intOr(String s, int dflt) {
        try {
            return Integer.parseInt(s.trim());
        } catch (Exception e) {
            return dflt;
        }
    }

    /** A smooth made-up terrain, in metres, so nearby points get nearby heights. */
    static double height(double lat, double lon) {
        double h = 400 + 300 * Math.sin(Math.toRadians(lat * 40)) * Math.cos(Math.toRadians(lon * 40))
                + 150 * Math.sin(Math.toRadians((lat + lon) * 170));
        return Math.round(h * 10) / 10.0;
    }

    // ---- the app's geo service -------------------------------------------------------------

    /**
     * Which endpoint of the app's URL builder the request is for, or -1. The builder is asked at
     * run time for every endpoint in each of its versions; query and a trailing '?' are left out.
     */
    private static int geoEndpoint(StandInServer.Request r) {
        String asked = r.host + r.path;
        int best = -1;
        int bestLen = -1;
        for (String[] e : endpoints()) {
            String candidate = e[1];
            boolean exact = asked.equals(candidate);
            boolean prefix = !exact && candidate.endsWith("/") && asked.startsWith(candidate);
            if ((exact || prefix) && candidate.length() + (exact ? 1 : 0) > bestLen) {
                best = Integer.parseInt(e[0]);
                bestLen = candidate.length() + (exact ? 1 : 0);
            }
        }
        return best;
    }

    private static synchronized List<String[]> endpoints() {
        if (geoEndpoints != null) return geoEndpoints;
        List<String[]> list = new ArrayList<>();
        Class<?> builder = null;
        for (String name : new String[]{"com.miberen.mapapp.UrlConfig", "com.miberen.mapapp.AtlUrlBuilder"}) {
            try {
                builder = Class.forName(name);
                break;
            } catch (ClassNotFoundException e) {
                // try the next name
            }
        }
        if (builder != null) {
            for (int version : new int[]{0, 3, 4}) {
                try {
                    Object b = builder.getConstructor(int.class).newInstance(version);
                    Method build = builder.getMethod("buildUrl", int.class);
                    for (int i = 0; i < 12; i++) {
                        if (i == 4) continue;
                        try {
                            URL u = new URL((String) build.invoke(b, i));
                            String p = u.getPath();
                            if (u.getHost().isEmpty()) continue;
                            list.add(new String[]{String.valueOf(i), u.getHost().toLowerCase(Locale.ROOT) + p});
                        } catch (Exception e) {
                            // not a complete URL: not served
                        }
                    }
                } catch (Exception e) {
                    // this version cannot be built
                }
            }
        }
        geoEndpoints = list;
        return list;
    }

    private static StandInServer.Response altitudes(StandInServer.Request r) throws Exception {
        String body = new String(r.body, StandardCharsets.UTF_8);
        String coords = StandInServer.parseQuery(body).getOrDefault("latLonCoords", "[]");
        if (coords.isEmpty() || coords.charAt(0) != '[') coords = body.substring(body.indexOf('=') + 1);
        JSONArray pts = new JSONArray(coords);
        JSONArray alts = new JSONArray();
        for (int i = 0; i < pts.length(); i++) {
            JSONArray p = pts.getJSONArray(i);
            alts.put(height(p.getDouble(0), p.getDouble(1)));
        }
        return json(new JSONObject().put("result", new JSONObject().put("alts", alts)));
    }

    /** One entry per asked ld, in the order asked; the kind of tile server follows the id. */
    private static StandInServer.Response layerInfo(StandInServer.Request r) throws Exception {
        List<String> ids = new ArrayList<>();
        if (r.rawQuery != null) {
            for (String pair : r.rawQuery.split("&")) {
                if (pair.startsWith("ld=")) ids.add(StandInServer.decode(pair.substring(3)));
            }
        }
        JSONArray result = new JSONArray();
        JSONArray ld = new JSONArray();
        for (String id : ids) {
            ld.put(id);
            String base = "https://tiles.example/" + id + "/";
            JSONObject params = new JSONObject().put("type", "ts");
            JSONObject entry = new JSONObject();
            if (id.equals("mf_idx")) {
                entry.put("tsUrl", "https://tiles.example/mapsforge/index.html");
                result.put(entry);
                continue;
            }
            if (id.contains("wmts")) {
                params.put("type", "wmts").put("imgFormat", "image/png").put("layers", "standin")
                        .put("style", "default").put("tileMatrixSetId", "GoogleMapsCompatible");
                entry.put("tsUrl", base + "wmts?SERVICE=WMTS&REQUEST=GetCapabilities");
            } else if (id.contains("wms")) {
                params.put("type", "wms").put("subtype", "wms").put("crsEPSG", "3857").put("imgFormat", "image/png")
                        .put("layers", "0").put("version", "1.1.1").put("transparent", true);
                entry.put("tsUrl", base + "wms?");
            } else if (id.startsWith("b")) {
                params.put("subtype", "bing");
                entry.put("tsUrl", base + "tiles/");
            } else if (id.startsWith("g")) {
                params.put("subtype", "google");
                entry.put("tsUrl", base + "vt?");
            } else if (id.startsWith("es_")) {
                params.put("subtype", "zyx");
                entry.put("tsUrl", base + "MapServer/tile/");
            } else {
                params.put("subtype", "osm");
                entry.put("tsUrl", base);
            }
            entry.put("params", params);
            result.put(entry);
        }
        return json(new JSONObject().put("result", result).put("ld", ld));
    }

    private static StandInServer.Response layerSuggestions() throws Exception {
        JSONArray result = new JSONArray();
        String[][] rows = {
                {"Stand-in streets", "https://tiles.example/streets/", ".png", "osm", "true", "18"},
                {"Stand-in terrain", "https://tiles.example/terrain/", ".jpg", "osm", "true", "16"},
                {"Stand-in aerial", "https://tiles.example/aerial/tiles/a", ".jpeg", "bing", "false", "19"},
                {"Stand-in roads", "https://tiles.example/roads/vt?", "", "google", "false", "19"}};
        for (String[] row : rows) {
            result.put(new JSONObject().put("name", row[0]).put("baseUrl", row[1]).put("urlSuffix", row[2])
                    .put("urlScheme", row[3]).put("cachingAllowed", Boolean.parseBoolean(row[4])).put("minz", 0)
                    .put("maxz", Integer.parseInt(row[5])).put("imgExt", row[2].isEmpty() ? ".png" : row[2])
                    .put("termsOfUseHref", "https://tiles.example/terms.html"));
        }
        return json(new JSONObject().put("result", result));
    }

    private static StandInServer.Response wmsIndex() throws Exception {
        JSONArray index = new JSONArray();
        String[][] rows = {
                {"Germany", "Bavaria", "Stand-in topographic WMS", "Topographic map drawn by the stand-in", "8.9,47.2,13.9,50.6"},
                {"Europe", "Europe", "Stand-in overview WMS", "Overview map drawn by the stand-in", "-25,34,45,72"}};
        for (int i = 0; i < rows.length; i++) {
            index.put(new JSONObject().put("server", new JSONObject()
                    .put("gcurl", "https://tiles.example/wms" + i + "/wms?SERVICE=WMS&REQUEST=GetCapabilities")
                    .put("region", rows[i][0]).put("area", rows[i][1]).put("title", rows[i][2])
                    .put("abstract", rows[i][3]).put("crs", "EPSG:3857,EPSG:4326").put("bbox", rows[i][4])
                    .put("formats", "image/png,image/jpeg")));
        }
        return json(new JSONObject().put("wmsindex", index));
    }

    /** Decodes the posted polyline and gives back its points with heights. */
    private static StandInServer.Response interpolatePath(StandInServer.Request r) throws Exception {
        String body = new String(r.body, StandardCharsets.UTF_8);
        String poly = StandInServer.parseQuery(body).getOrDefault("gpoly", "");
        JSONArray pts = new JSONArray();
        int index = 0;
        int lat = 0;
        int lon = 0;
        while (index < poly.length()) {
            int[] d = new int[2];
            for (int k = 0; k < 2; k++) {
                int shift = 0;
                int result = 0;
                int b;
                do {
                    b = poly.charAt(index++) - 63;
                    result |= (b & 0x1f) << shift;
                    shift += 5;
                } while (b >= 0x20 && index < poly.length());
                d[k] = (result & 1) != 0 ? ~(result >> 1) : (result >> 1);
            }
            lat += d[0];
            lon += d[1];
            double la = lat / 1e5;
            double lo = lon / 1e5;
            pts.put(new JSONArray().put(la).put(lo).put(height(la, lo)));
        }
        return json(new JSONObject().put("result", new JSONObject().put("points", pts)));
    }

    // ---- geocoding --------------------------------------------------------------------------

    private static String[] nearest(double lat, double lon) {
        String[] best = PLACES[0];
        double bestD = Double.MAX_VALUE;
        for (String[] p : PLACES) {
            double dLat = Double.parseDouble(p[7]) - lat;
            double dLon = (Double.parseDouble(p[8]) - lon) * Math.cos(Math.toRadians(lat));
            double d = dLat * dLat + dLon * dLon;
            if (d < bestD) {
                bestD = d;
                best = p;
            }
        }
        return best;
    }

    /**
     * Search is a case-insensitive substring match on the first seven fields of the nine listed
     * places. It can find nothing outside that list, and a blank query finds nothing, whereas
     * Nominatim and Photon search the whole of OpenStreetMap data.
     */
    private static List<String[]> search(String q, int limit) {
        List<String[]> hits = new ArrayList<>();
        if (q == null) return hits;
        String needle = q.trim().toLowerCase(Locale.ROOT);
        for (String[] p : PLACES) {
            if (hits.size() >= limit) break;
            for (int i = 0; i < 7; i++) {
                if (!needle.isEmpty() && p[i].toLowerCase(Locale.ROOT).contains(needle)) {
                    hits.add(p);
                    break;
                }
            }
        }
        return hits;
    }

    private static String displayName(String[] p) {
        return p[0] + ", " + p[2] + ", " + p[1] + ", " + p[3] + ", " + p[4] + ", " + p[5] + ", " + p[6];
    }

    private static StandInServer.Response nominatimReverse(StandInServer.Request r) throws Exception {
        String[] p = nearest(num(r.param("lat")), num(r.param("lon")));
        JSONObject address = new JSONObject().put("house_number", p[2]).put("road", p[1]).put("suburb", p[3])
                .put("city_district", p[3]).put("city", p[4]).put("county", p[5]).put("country", p[6]);
        return json(new JSONObject().put("lat", p[7]).put("lon", p[8]).put("display_name", displayName(p))
                .put("class", p[9]).put("type", p[10]).put("address", address));
    }

    private static StandInServer.Response nominatimSearch(StandInServer.Request r) throws Exception {
        JSONArray arr = new JSONArray();
        for (String[] p : search(r.param("q"), intOr(r.param("limit"), 10))) {
            arr.put(new JSONObject().put("display_name", displayName(p)).put("lat", p[7]).put("lon", p[8])
                    .put("class", p[9]).put("type", p[10]));
        }
        return json(arr);
    }

    private static StandInServer.Response photon(String[] p) throws Exception {
        List<String[]> list = new ArrayList<>();
        list.add(p);
        return photon(list);
    }

    private static StandInServer.Response photon(List<String[]> places) throws Exception {
        JSONArray features = new JSONArray();
        for (String[] p : places) {
            features.put(new JSONObject().put("type", "Feature")
                    .put("geometry", new JSONObject().put("type", "Point")
                            .put("coordinates", new JSONArray().put(Double.parseDouble(p[8])).put(Double.parseDouble(p[7]))))
                    .put("properties", new JSONObject().put("name", p[0]).put("street", p[1]).put("housenumber", p[2])
                            .put("district", p[3]).put("city", p[4]).put("county", p[5]).put("country", p[6])
                            .put("osm_key", p[9]).put("osm_value", p[10])));
        }
        return json(new JSONObject().put("type", "FeatureCollection").put("features", features));
    }

    // ---- searches around a point ----------------------------------------------------------------

    /** POI kinds matching the term, each placed at its own distance and bearing from the point. */
    private static StandInServer.Response searchNearby(StandInServer.Request r) throws Exception {
        double lat = num(r.param("lat"));
        double lon = num(r.param("lon"));
        double radius = Math.max(100, num(r.param("xt")));
        int limit = intOr(r.param("limit"), 25);
        String term = r.param("t") == null ? "" : r.param("t").trim().toLowerCase(Locale.ROOT);
        JSONArray results = new JSONArray();
        for (int i = 0; i < POI_KINDS.length && results.length() < limit; i++) {
            String[] k = POI_KINDS[i];
            if (!term.isEmpty() && !k[0].toLowerCase(Locale.ROOT).contains(term) && !k[1].contains(term)) continue;
            double dist = radius * (i + 1) / (POI_KINDS.length + 1);
            double bearing = Math.toRadians(i * 360.0 / POI_KINDS.length);
            double pLat = lat + dist * Math.cos(bearing) / 111320.0;
            double pLon = lon + dist * Math.sin(bearing) / (111320.0 * Math.max(0.01, Math.cos(Math.toRadians(lat))));
            results.put(new JSONObject().put("name", k[0]).put("centerLat", pLat).put("centerLon", pLon)
                    .put("phone", k[2]).put("openingHours", k[3])
                    .put("rawTags", new JSONObject().put("amenity", k[1]).put("name", k[0]).toString()));
        }
        return json(new JSONObject().put("success", true).put("results", results));
    }

    /** The map file of the one-degree cell holding the point. */
    private static StandInServer.Response searchMapFiles(StandInServer.Request r) throws Exception {
        double lat = num(r.param("lat"));
        double lon = num(r.param("lon"));
        int la = (int) Math.floor(lat);
        int lo = (int) Math.floor(lon);
        String name = String.format(Locale.ROOT, "%s%02d%s%03d", la < 0 ? "S" : "N", Math.abs(la), lo < 0 ? "W" : "E", Math.abs(lo));
        JSONArray results = new JSONArray().put(new JSONObject().put("name", name)
                .put("url", "https://tc2.mapsearch.example/mfi/maps/" + name + ".map")
                .put("size", 1_000_000L + Math.abs(la * 360L + lo) * 1000L)
                .put("minLat", la).put("minLon", lo).put("maxLat", la + 1).put("maxLon", lo + 1));
        return json(new JSONObject().put("results", results));
    }

    // ---- What3Words v2 --------------------------------------------------------------------------

    private static StandInServer.Response w3wReverse(StandInServer.Request r) throws Exception {
        String[] c = (r.param("coords") == null ? "0,0" : r.param("coords")).split(",");
        double lat = num(c[0]);
        double lon = c.length > 1 ? num(c[1]) : 0.0;
        // Points are grouped in a 0.001-degree grid, about 111 m north to south, and words come
        // from a 32-word list. That gives only 32768 triples, so far-apart cells share a triple
        // and each later call overwrites the remembered point. For lat 0, lon 0: cell = 90000 *
        // 360000 + 180000 = 32400180000, and the remainders 0, 25, 0 give "apple.pepper.apple".
        // What3Words itself names 3 m squares, each with its own triple.
        long cell = Math.round((lat + 90) * 1000) * 360_000L + Math.round((lon + 180) * 1000);
        int n = WORDS.length;
        String words = WORDS[(int) (cell % n)] + "." + WORDS[(int) ((cell / n) % n)] + "." + WORDS[(int) ((cell / n / n) % n)];
        synchronized (W3W_ISSUED) {
            W3W_ISSUED.put(words, new double[]{Math.round(lat * 1000) / 1000.0, Math.round(lon * 1000) / 1000.0});
        }
        return json(new JSONObject().put("words", words).put("status", new JSONObject().put("status", 200)));
    }

    private static StandInServer.Response w3wForward(StandInServer.Request r) throws Exception {
        String addr = r.param("addr") == null ? "" : r.param("addr").trim().toLowerCase(Locale.ROOT);
        double[] ll;
        synchronized (W3W_ISSUED) {
            ll = W3W_ISSUED.get(addr);
        }
        // Only triples given out by an earlier reverse call in this JVM are resolved, and then to
        // the point rounded to three decimals. Any other address, even a real one, gets code 300,
        // whereas What3Words resolves every valid three-word address.
        if (ll == null) {
            return json(new JSONObject().put("status", new JSONObject().put("status", 200).put("code", 300)
                    .put("message", "Invalid or non-existent 3 word address")));
        }
        return json(new JSONObject().put("words", addr).put("status", new JSONObject().put("status", 200))
                .put("geometry", new JSONObject().put("lat", ll[0]).put("lng", ll[1])));
    }

    // ---- sync server ----------------------------------------------------------------------------

    private static StandInServer.Response sync(StandInServer.Request r) throws Exception {
        String[] seg = r.path.substring("/api/v1/".length()).split("/");
        String method = seg[0];
        if (seg.length < 2 || seg[1].isEmpty()) {
            return StandInServer.Response.text(401, "application/json", new JSONObject()
                    .put("errors", new JSONArray().put("no session")).toString());
        }
        if (!method.equals("itemCreate") && !method.equals("itemModify") && !method.equals("itemDelete")) {
            return null;
        }
        JSONObject body;
        try {
            body = new JSONObject(new String(r.body, StandardCharsets.UTF_8));
        } catch (Exception e) {
            return json(new JSONObject().put("errors", new JSONArray().put("body is not JSON")));
        }
        long id = body.has("global_id") && !method.equals("itemCreate") ? body.getLong("global_id") : SYNC_IDS.incrementAndGet();
        return json(new JSONObject().put("global_id", id).put("errors", new JSONArray()));
    }
}
