/*
 * Stand-in portal server: the user's own IPTV portal can't be had here, so this small server on
 * 127.0.0.1 answers the calls PortalClient makes, as a Stalker/MAC middleware (at /portal.php) and
 * as an Xtream Codes server (/player_api.php and the stream paths). Every answer is computed from
 * the catalog in stubs/portal/catalog.json; images are the PNG files beside it, and streams are
 * short HLS playlists built from the catalog entry, which the LibVLC stand-in reads.
 * Start for a user: mvn -B test-compile exec:java (it prints the address to type into the app).
 */
package portal;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class StandInPortal {
    private static final Pattern XTREAM_STREAM = Pattern.compile("/(live|movie|series)/([^/]+)/([^/]+)/([^/.]+)\\.[A-Za-z0-9]+");
    private static final Pattern MEDIA = Pattern.compile("/media/(?:file_)?([A-Za-z0-9]+)\\.mpg");
    private static final Map<String, String> PATH_KIND = Map.of("live", "itv", "movie", "vod", "series", "series");

    private final JSONObject catalog;
    private final Path dir;
    private final HttpServer server;
    private final Set<String> tokens = ConcurrentHashMap.newKeySet();
    private final SecureRandom random = new SecureRandom();

    public StandInPortal(JSONObject catalog, Path dir, int port) throws IOException {
        this.catalog = catalog; this.dir = dir;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.setExecutor(Executors.newCachedThreadPool(r -> { Thread t = new Thread(r, "stand-in-portal"); t.setDaemon(true); return t; }));
        server.start();
    }

    /** Serves stubs/portal/catalog.json of the given folder on a free loopback port. */
    public static StandInPortal start(Path dir) throws Exception {
        return new StandInPortal(new JSONObject(new String(Files.readAllBytes(dir.resolve("catalog.json")), StandardCharsets.UTF_8)), dir, 0);
    }

    public String address() { return "http://127.0.0.1:" + server.getAddress().getPort(); }

    public void stop() { server.stop(0); }

    public static void main(String[] args) throws Exception {
        StandInPortal portal = start(Paths.get("stubs/portal"));
        System.out.println("Stand-in portal: " + portal.address());
        System.out.println("  Stalker / MAC: " + portal.address() + "/c/  (MAC 00:1A:79:00:00:00)");
        System.out.println("  Xtream Codes:  " + portal.address() + "  (user demo, password demo)");
        Thread.currentThread().join();
    }

    private void handle(HttpExchange x) throws IOException {
        try {
            String path = x.getRequestURI().getPath();
            Map<String, String> q = query(x.getRequestURI().getRawQuery());
            Matcher stream = XTREAM_STREAM.matcher(path);
            JSONObject entry;
            Path image = path.endsWith(".png") ? dir.resolve(Paths.get(path).getFileName().toString()) : null;
            if (image != null && Files.isRegularFile(image)) {
                send(x, 200, "image/png", Files.readAllBytes(image));
            } else if ("/portal.php".equals(path)) {
                stalker(x, q);
            } else if ("/player_api.php".equals(path)) {
                JSONObject account = account(q.get("username"), q.get("password"));
                Object answer = account == null ? new JSONObject().put("user_info", new JSONObject().put("auth", 0)) : xtream(account, q);
                send(x, 200, "application/json", answer.toString().getBytes(StandardCharsets.UTF_8));
            } else if (stream.matches()) {
                entry = stream(stream.group(4));
                if (account(URLDecoder.decode(stream.group(2), "UTF-8"), URLDecoder.decode(stream.group(3), "UTF-8")) == null) send(x, 403, "text/plain", new byte[0]);
                else if (entry == null || !PATH_KIND.get(stream.group(1)).equals(entry.getString("kind"))) send(x, 404, "text/plain", new byte[0]);
                else playlist(x, entry);
            } else if (path.startsWith("/stream/") && (entry = stream(path.substring(8))) != null) {
                playlist(x, entry);
            } else {
                send(x, 404, "text/plain", new byte[0]);
            }
        } catch (Exception e) {
            send(x, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
    }

    private static Map<String, String> query(String raw) throws IOException {
        Map<String, String> q = new HashMap<>();
        if (raw != null) for (String part : raw.split("&")) {
            int eq = part.indexOf('=');
            if (eq > 0) q.put(URLDecoder.decode(part.substring(0, eq), "UTF-8"), URLDecoder.decode(part.substring(eq + 1), "UTF-8"));
        }
        return q;
    }

    private static void send(HttpExchange x, int code, String type, byte[] body) throws IOException {
        x.getResponseHeaders().set("Content-Type", type);
        x.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream out = x.getResponseBody()) { out.write(body); }
    }

    // ---- Stalker / MAC ----

    private void stalker(HttpExchange x, Map<String, String> q) throws Exception {
        String action = q.getOrDefault("action", ""), type = q.getOrDefault("type", "");
        String auth = x.getRequestHeaders().getFirst("Authorization");
        Object js;
        if ("handshake".equals(action)) {
            byte[] bytes = new byte[16]; random.nextBytes(bytes);
            StringBuilder token = new StringBuilder(); for (byte b : bytes) token.append(String.format(Locale.ROOT, "%02X", b & 255));
            tokens.add(token.toString());
            js = new JSONObject().put("token", token.toString());
        } else if (auth == null || !auth.startsWith("Bearer ") || !tokens.contains(auth.substring(7))) {
            send(x, 401, "text/plain", "Authorization failed.".getBytes(StandardCharsets.UTF_8));
            return;
        } else if ("get_profile".equals(action)) {
            js = profile(cookie(x, "mac"));
        } else if ("get_genres".equals(action) || "get_categories".equals(action)) {
            JSONArray list = new JSONArray().put(new JSONObject().put("id", "*").put("title", "All"));
            JSONArray categories = catalog.getJSONObject("categories").getJSONArray(type);
            for (int i = 0; i < categories.length(); i++) list.put(new JSONObject().put("id", categories.getJSONObject(i).getString("id")).put("title", categories.getJSONObject(i).getString("name")));
            js = list;
        } else if ("get_ordered_list".equals(action)) {
            int page = Integer.parseInt(q.getOrDefault("p", "1"));
            js = q.containsKey("movie_id") ? paged(seasons(q.get("movie_id")), page) : paged(ordered(type, q), page);
        } else if ("create_link".equals(action)) {
            // A cmd of this server's own media becomes a stream here; a source stored elsewhere goes back as it is.
            Matcher m = MEDIA.matcher(q.getOrDefault("cmd", ""));
            String id = m.matches() ? streamId(m.group(1), q.getOrDefault("series", "0")) : null;
            if (m.matches() && id == null) { send(x, 404, "text/plain", new byte[0]); return; }
            js = new JSONObject().put("id", String.valueOf(id)).put("cmd", id == null ? q.getOrDefault("cmd", "") : "ffmpeg " + address() + "/stream/" + id);
        } else if ("get_short_epg".equals(action)) {
            JSONArray list = new JSONArray();
            JSONObject channel = item(q.get("ch_id"));
            JSONArray epg = channel == null ? new JSONArray() : channel.optJSONArray("epg");
            for (int i = 0; epg != null && i < Math.min(epg.length(), Integer.parseInt(q.getOrDefault("size", "10"))); i++) {
                JSONObject e = epg.getJSONObject(i);
                list.put(new JSONObject().put("time", e.getString("start")).put("name", e.getString("title")).put("descr", e.getString("description")));
            }
            js = list;
        } else {
            send(x, 404, "text/plain", new byte[0]);
            return;
        }
        send(x, 200, "application/json", new JSONObject().put("js", js).toString().getBytes(StandardCharsets.UTF_8));
    }

    private static String cookie(HttpExchange x, String name) throws IOException {
        String header = x.getRequestHeaders().getFirst("Cookie");
        if (header != null) for (String part : header.split(";\\s*")) if (part.startsWith(name + "=")) return URLDecoder.decode(part.substring(name.length() + 1), "UTF-8");
        return "";
    }

    /** A listed MAC gets a profile with an id, a blocked one "blocked": 1, an unknown one no id. */
    private JSONObject profile(String mac) throws JSONException {
        JSONArray macs = catalog.getJSONArray("macs");
        for (int i = 0; i < macs.length(); i++) {
            JSONObject m = macs.getJSONObject(i);
            if (m.getString("mac").equalsIgnoreCase(mac)) return new JSONObject().put("id", String.valueOf(i + 1)).put("mac", mac).put("blocked", m.optInt("blocked", 0));
        }
        return new JSONObject().put("mac", mac).put("status", 1);
    }

    private List<JSONObject> ordered(String type, Map<String, String> q) throws JSONException {
        String category = q.getOrDefault("itv".equals(type) ? "genre" : "category", "*");
        String search = q.getOrDefault("search", "").toLowerCase(Locale.ROOT);
        List<JSONObject> list = new ArrayList<>();
        JSONArray items = catalog.getJSONArray("items");
        for (int i = 0; i < items.length(); i++) {
            JSONObject o = items.getJSONObject(i);
            if (!o.getString("kind").equals(type) || !("*".equals(category) || o.getString("category").equals(category))
                || !o.getString("name").toLowerCase(Locale.ROOT).contains(search)) continue;
            JSONObject entry = new JSONObject().put("id", o.getString("id")).put("name", o.getString("name"))
                .put("itv".equals(type) ? "tv_genre_id" : "category_id", o.getString("category"))
                .put("itv".equals(type) ? "logo" : "screenshot_uri", o.getString("image")).put("description", o.optString("description"));
            if (!"series".equals(type)) entry.put("cmd", o.optString("cmd", "/media/" + o.getString("id") + ".mpg"));
            list.add(entry);
        }
        if ("name".equals(q.get("sortby"))) list.sort((a, b) -> a.optString("name").compareToIgnoreCase(b.optString("name")));
        return list;
    }

    /** A series' seasons as Stalker lists them: one entry per season, its episode numbers in "series". */
    private List<JSONObject> seasons(String seriesId) throws JSONException {
        List<JSONObject> list = new ArrayList<>();
        JSONObject series = item(seriesId);
        if (series == null) return list;
        List<String> names = new ArrayList<>(); series.getJSONObject("seasons").keys().forEachRemaining(names::add);
        names.sort((a, b) -> Integer.compare(Integer.parseInt(a), Integer.parseInt(b)));
        for (String season : names) {
            JSONArray episodes = series.getJSONObject("seasons").getJSONArray(season), numbers = new JSONArray();
            for (int i = 0; i < episodes.length(); i++) numbers.put(episodes.getJSONObject(i).getInt("num"));
            list.add(new JSONObject().put("id", seriesId + "s" + season).put("name", series.getString("name") + " S" + season)
                .put("screenshot_uri", series.getString("image")).put("series", numbers));
        }
        return list;
    }

    private JSONObject paged(List<JSONObject> all, int page) throws JSONException {
        int size = catalog.getInt("max_page_items"), start = Math.min(all.size(), Math.max(0, (page - 1) * size));
        return new JSONObject().put("total_items", all.size()).put("max_page_items", size)
            .put("data", new JSONArray(all.subList(start, Math.min(all.size(), start + size))));
    }

    /** The stream of a Stalker cmd: an item's own id, or a season entry and its episode number. */
    private String streamId(String id, String series) throws JSONException {
        int s = id.indexOf('s');
        if (s < 0) { JSONObject item = item(id); return item != null && !"series".equals(item.getString("kind")) ? id : null; }
        JSONObject parent = item(id.substring(0, s));
        JSONArray episodes = parent == null ? null : parent.getJSONObject("seasons").optJSONArray(id.substring(s + 1));
        for (int i = 0; episodes != null && i < episodes.length(); i++)
            if (String.valueOf(episodes.getJSONObject(i).getInt("num")).equals(series)) return episodes.getJSONObject(i).getString("id");
        return null;
    }

    // ---- Xtream Codes ----

    private JSONObject account(String user, String password) throws JSONException {
        JSONArray accounts = catalog.getJSONArray("accounts");
        for (int i = 0; i < accounts.length(); i++) {
            JSONObject a = accounts.getJSONObject(i);
            if (a.getString("username").equals(user) && a.getString("password").equals(password)) return a;
        }
        return null;
    }

    private Object xtream(JSONObject account, Map<String, String> q) throws JSONException {
        String action = q.getOrDefault("action", "");
        switch (action) {
            case "":
                // Only username, auth and status go into user_info, and only url and port into
                // server_info. A real Xtream Codes server also sends account fields such as
                // exp_date and max_connections, so client code that reads those will find them
                // missing from this stub.
                return new JSONObject().put("user_info", new JSONObject().put("username", account.getString("username")).put("auth", 1).put("status", account.getString("status")))
                    .put("server_info", new JSONObject().put("url", "127.0.0.1").put("port", String.valueOf(server.getAddress().getPort())));
            case "get_live_categories": return categories("itv");
            case "get_vod_categories": return categories("vod");
            case "get_series_categories": return categories("series");
            case "get_live_streams": return streams("itv", q.get("category_id"));
            case "get_vod_streams": return streams("vod", q.get("category_id"));
            case "get_series": return streams("series", q.get("category_id"));
            case "get_series_info": {
                JSONObject series = item(q.get("series_id")), episodes = new JSONObject();
                if (series == null || !"series".equals(series.getString("kind"))) return new JSONObject();
                JSONObject seasons = series.getJSONObject("seasons");
                for (String season : (Iterable<String>) seasons::keys) {
                    JSONArray list = new JSONArray(), source = seasons.getJSONArray(season);
                    for (int i = 0; i < source.length(); i++) {
                        JSONObject e = source.getJSONObject(i);
                        list.put(new JSONObject().put("id", e.getString("id")).put("episode_num", e.getInt("num")).put("title", e.getString("title"))
                            .put("container_extension", e.getString("extension")).put("season", Integer.parseInt(season)));
                    }
                    episodes.put(season, list);
                }
                return new JSONObject().put("info", new JSONObject().put("name", series.getString("name"))).put("episodes", episodes);
            }
            case "get_short_epg": {
                JSONObject channel = item(q.get("stream_id"));
                JSONArray epg = channel == null ? null : channel.optJSONArray("epg"), listings = new JSONArray();
                Base64.Encoder b64 = Base64.getEncoder();
                for (int i = 0; epg != null && i < Math.min(epg.length(), Integer.parseInt(q.getOrDefault("limit", "10"))); i++) {
                    JSONObject e = epg.getJSONObject(i);
                    listings.put(new JSONObject().put("start", e.getString("start"))
                        .put("title", b64.encodeToString(e.getString("title").getBytes(StandardCharsets.UTF_8)))
                        .put("description", b64.encodeToString(e.getString("description").getBytes(StandardCharsets.UTF_8))));
                }
                return new JSONObject().put("epg_listings", listings);
            }
            default: return new JSONArray();
        }
    }

    private JSONArray categories(String kind) throws JSONException {
        JSONArray list = new JSONArray(), source = catalog.getJSONObject("categories").getJSONArray(kind);
        for (int i = 0; i < source.length(); i++)
            list.put(new JSONObject().put("category_id", source.getJSONObject(i).getString("id")).put("category_name", source.getJSONObject(i).getString("name")).put("parent_id", 0));
        return list;
    }

    private JSONArray streams(String kind, String category) throws JSONException {
        JSONArray list = new JSONArray(), items = catalog.getJSONArray("items");
        for (int i = 0; i < items.length(); i++) {
            JSONObject o = items.getJSONObject(i);
            if (!o.getString("kind").equals(kind) || (category != null && !o.getString("category").equals(category))) continue;
            JSONObject entry = new JSONObject().put("name", o.getString("name")).put("category_id", o.getString("category"));
            if ("series".equals(kind)) entry.put("series_id", o.getString("id")).put("cover", o.getString("image")).put("plot", o.optString("description"));
            else entry.put("stream_id", o.getString("id")).put("stream_icon", o.getString("image")).put("container_extension", o.optString("extension", "ts"));
            list.put(entry);
        }
        return list;
    }

    // ---- catalog look-ups and streams ----

    private JSONObject item(String id) throws JSONException {
        JSONArray items = catalog.getJSONArray("items");
        for (int i = 0; i < items.length(); i++) if (items.getJSONObject(i).getString("id").equals(id)) return items.getJSONObject(i);
        return null;
    }

    /** The entry whose resolution and tracks a stream has: a channel or movie, or the series of an episode. */
    private JSONObject stream(String id) throws JSONException {
        JSONArray items = catalog.getJSONArray("items");
        for (int i = 0; i < items.length(); i++) {
            JSONObject o = items.getJSONObject(i);
            if (o.getString("id").equals(id) && !"series".equals(o.getString("kind"))) return o;
            JSONObject seasons = o.optJSONObject("seasons");
            if (seasons != null) for (String season : (Iterable<String>) seasons::keys)
                for (int j = 0; j < seasons.getJSONArray(season).length(); j++) if (seasons.getJSONArray(season).getJSONObject(j).getString("id").equals(id)) return o;
        }
        return null;
    }

    /** Offline entries are refused with 503; others get a master playlist naming their tracks and resolution. */
    private static void playlist(HttpExchange x, JSONObject entry) throws Exception {
        // The master playlist points to video.m3u8 and subs/N.m3u8, but this stub answers those
        // with 404. Under /stream/ the remaining path matches no catalog id, and under the Xtream
        // paths the id becomes "video", which also matches none. So the stub hands out only track
        // and resolution metadata, unlike a real portal, whose stream URLs deliver the media
        // itself.
        if (entry.optBoolean("offline")) { send(x, 503, "text/plain", new byte[0]); return; }
        StringBuilder b = new StringBuilder("#EXTM3U\n#EXT-X-VERSION:4\n");
        JSONArray audio = entry.getJSONArray("audio"), subtitles = entry.getJSONArray("subtitles");
        for (int i = 0; i < audio.length(); i++) b.append("#EXT-X-MEDIA:TYPE=AUDIO,GROUP-ID=\"audio\",NAME=\"").append(audio.getString(i)).append("\",DEFAULT=").append(i == 0 ? "YES" : "NO").append('\n');
        for (int i = 0; i < subtitles.length(); i++) b.append("#EXT-X-MEDIA:TYPE=SUBTITLES,GROUP-ID=\"subs\",NAME=\"").append(subtitles.getString(i)).append("\",URI=\"subs/").append(i).append(".m3u8\"\n");
        b.append("#EXT-X-STREAM-INF:BANDWIDTH=2000000,RESOLUTION=").append(entry.getString("resolution")).append(",AUDIO=\"audio\"")
            .append(subtitles.length() > 0 ? ",SUBTITLES=\"subs\"" : "").append("\nvideo.m3u8\n");
        send(x, 200, "application/vnd.apple.mpegurl", b.toString().getBytes(StandardCharsets.UTF_8));
    }
}
