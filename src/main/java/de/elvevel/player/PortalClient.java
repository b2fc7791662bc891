/*
 * Talks to one IPTV portal over HTTP, in one of two protocols chosen by the stalker flag. One is a
 * token protocol that first finds a working endpoint and handshake token. The other is a
 * username/password player API. connect must run first, because it sets the endpoint and token
 * that every later api call reuses. categories, page and episodes turn JSON replies into Category,
 * Item and Page values, and resolve and epg turn an Item into a stream URL or a short programme
 * text. Every request goes through get, which records the open connection so cancel on another
 * thread can abort it.
 */
package de.elvevel.player;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public final class PortalClient {
    /**
     * Kind codes, sent as the portal's type parameter in the token protocol and stored in
     * Item.kind.
     */
    public static final String LIVE = "itv", MOVIES = "vod", SERIES = "series";

    /**
     * Receives short status texts before each request; the progress field defaults to a callback
     * that ignores them.
     */
    public interface Progress { void update(String text); }
    public static class Category { public final String id, name; public Category(String i, String n){ id = i; name = n; } @Override public String toString(){ return name; } }
    /**
     * One channel, movie, series or episode. json and from round-trip it, and a missing key in
     * from falls back to the same defaults as the field initialisers.
     */
    public static class Item {
        public String id = "", name = "", command = "", description = "", image = "";
        public String category = "", kind = LIVE, extension = "mp4", episode = "0";
        public boolean leaf = true;
        public JSONObject json() throws JSONException {
            JSONObject o = new JSONObject();
            o.put("id", id); o.put("name", name); o.put("cmd", command); o.put("description", description);
            o.put("image", image); o.put("category", category); o.put("kind", kind);
            o.put("extension", extension); o.put("episode", episode); o.put("leaf", leaf);
            return o;
        }
        public static Item from(JSONObject o){ Item i = new Item(); i.id = o.optString("id"); i.name = o.optString("name"); i.command = o.optString("cmd");
            i.description = o.optString("description"); i.image = o.optString("image"); i.category = o.optString("category");
            i.kind = o.optString("kind", LIVE); i.extension = o.optString("extension", "mp4"); i.episode = o.optString("episode", "0");
            i.leaf = o.optBoolean("leaf", true); return i;
        }
        /**
         * Includes the episode, so episodes of one series stay distinct, e.g. series 12 episode 3
         * gives "series:12:3".
         */
        public String key(){ return kind + ":" + id + ":" + episode; }
        @Override public String toString(){ return name; }
    }
    public static class Page {
        public final List<Item> items; public final int number, total, pageSize;
        public Page(List<Item> i, int n, int t, int s){ items = i; number = n; total = t; pageSize = s; }
        /**
         * Example with pageSize 40 and total 95: page 2 gives 80 < 95, so true; page 3 gives 120 <
         * 95, so false.
         */
        public boolean hasNext(){ return number * pageSize < total; }
    }

    /**
     * Set by connect in the token protocol and empty until then; api appends its query to
     * endpoint.
     */
    private String endpoint = "", token = "";
    private final Map<String, List<Category>> categoryCache = new HashMap<>();
    /**
     * Holds at most one list, because page clears it before storing a new key.
     */
    private final Map<String, JSONArray> xtreamCache = new HashMap<>();
    /**
     * Volatile so that cancel, called from another thread, sees the connection that get stored.
     */
    private volatile HttpURLConnection active;
    public Progress progress = m -> {};
    public final String base, mac, user;
    private final String password;
    public final boolean stalker;

    public PortalClient(String address, boolean stalker, String mac, String user, String password) throws Exception {
        this.base = normalize(address); this.stalker = stalker; this.mac = mac; this.user = user == null ? "" : user;
        this.password = password == null ? "" : password;
    }
    public static String normalize(String address) throws Exception {
        String a = address.trim(); if(!a.contains("://")) a = "https://" + a;
        URI u = new URI(a); if(u.getHost() == null || ((!"http".equals(u.getScheme()) && !"https".equals(u.getScheme()))) || u.getUserInfo() != null || u.getQuery() != null || u.getFragment() != null) throw new IOException("ADDRESS");
        return a.replaceAll("/+$", "");
    }
    /**
     * Returns 64 lowercase hex chars of a SHA-256 over address, mode and MAC or user name. The
     * password is not part of it.
     */
    public String scope(){
        try {
            byte[] hash = MessageDigest.getInstance("SHA-256").digest((base + "|" + stalker + "|" + (stalker ? mac : user)).getBytes("UTF-8"));
            StringBuilder b = new StringBuilder(); for(byte x : hash) b.append(String.format(Locale.US, "%02x", x & 0xff)); return b.toString();
        } catch(Exception e){ throw new IllegalStateException(e); }
    }
    /**
     * Copies the field into a local first, so a concurrent reset to null in get cannot cause a
     * null dereference; disconnecting makes a blocked read in get fail.
     */
    public void cancel(){ HttpURLConnection c = active; if(c != null) c.disconnect(); }
    public static String enc(String v) throws Exception { return URLEncoder.encode(v, "UTF-8"); }

    /**
     * Checks for interruption before connecting and after each chunk. Redirects are not followed,
     * so any 3xx reply ends as IOException "HTTP_3xx". The body is capped at 4 MiB in the token
     * protocol and 16 MiB otherwise.
     */
    private String get(String url) throws Exception {
        if(Thread.currentThread().isInterrupted()) throw new InterruptedIOException("CANCELLED");
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection(); active = c;
        c.setConnectTimeout(20000); c.setReadTimeout(35000); c.setInstanceFollowRedirects(false);
        c.setRequestProperty("Accept", "application/json");
        if(stalker){
            c.setRequestProperty("Cookie", "mac=" + enc(mac) + "; stb_lang=en; timezone=Europe%2FBerlin");
            c.setRequestProperty("X-User-Agent", "Model: MAG250; Link: WiFi");
            c.setRequestProperty("User-Agent", "Mozilla/5.0 (QtEmbedded; U; Linux; C) AppleWebKit/533.3 MAG250 stbapp ver: 4 rev: 2721 Mobile Safari/533.3");
            // During the handshake the token is still empty, so that request goes out without an
            // Authorization header.
            if(!token.isEmpty()) c.setRequestProperty("Authorization", "Bearer " + token);
        }
        try {
            int code = c.getResponseCode(); if(code != 200) throw new IOException("HTTP_" + code);
            try(InputStream in = c.getInputStream(); ByteArrayOutputStream out = new ByteArrayOutputStream()){
                byte[] buf = new byte[8192]; int read, max = stalker ? 4 * 1024 * 1024 : 16 * 1024 * 1024;
                while((read = in.read(buf)) != -1){
                    if(Thread.currentThread().isInterrupted()) throw new InterruptedIOException("CANCELLED");
                    // The size is checked before writing, so the buffer never grows past max.
                    if(out.size() + read > max) throw new IOException("RESPONSE_TOO_LARGE");
                    out.write(buf, 0, read);
                }
                return out.toString("UTF-8");
            }
        } finally {
            // Clears active only if no newer request has replaced it meanwhile.
            c.disconnect(); if(active == c) active = null;
        }
    }
    /**
     * extra must begin with '&' and already be URL-encoded. The reply's "js" member is returned,
     * and a missing or null one becomes IOException "PORTAL_RESPONSE".
     */
    private Object api(String type, String action, String extra) throws Exception {
        Object js = new JSONObject(get(endpoint + "?type=" + type + "&action=" + action + "&JsHttpRequest=1-xml" + extra)).opt("js");
        if(js == null || js == JSONObject.NULL) throw new IOException("PORTAL_RESPONSE"); return js;
    }
    /**
     * An empty action returns the account info. The reply may be an object or an array, so the raw
     * parsed value is returned.
     */
    private Object xc(String action, String extra) throws Exception {
        String url = base + "/player_api.php?username=" + enc(user) + "&password=" + enc(password);
        if(!action.isEmpty()) url += "&action=" + action;
        return new JSONTokener(get(url + extra)).nextValue();
    }

    public void connect() throws Exception {
        progress.update("Portal bağlantısı / Verbindung");
        if(stalker){
            Exception last = null;
            String normalized = base.replaceAll("/c$", "");
            List<String> candidates = normalized.endsWith(".php") ? Arrays.asList(normalized)
                : Arrays.asList(normalized + "/server/load.php", normalized + "/portal.php", normalized + "/stalker_portal/server/load.php");
            boolean ready = false;
            for(String candidate : candidates){
                if(Thread.currentThread().isInterrupted()) throw new InterruptedIOException();
                // The token is reset before each candidate, so a failed attempt never sends a
                // stale token.
                endpoint = candidate; token = ""; try { token = ((JSONObject) api("stb","handshake","&token=")).getString("token");
                    if(token.isEmpty()) throw new IOException("HANDSHAKE"); ready = true; break; } catch(Exception e){ last = e; }
            }
            // If every candidate fails, the last candidate's exception is rethrown and endpoint
            // stays at that candidate.
            if(!ready) throw last == null ? new IOException("HANDSHAKE") : last;
            progress.update("MAC kontrolü / MAC prüfen");
            Object js = api("stb","get_profile","&hd=1&stb_type=MAG250&video_out=hdmi");
            // A profile without an id means the portal did not accept the MAC.
            if(!(js instanceof JSONObject) || ((JSONObject) js).optString("id").isEmpty()) throw new IOException("MAC_NOT_AUTHORIZED");
            if(((JSONObject) js).optInt("blocked", 0) != 0) throw new IOException("MAC_BLOCKED");
        } else {
            JSONObject u = ((JSONObject) xc("", "")).optJSONObject("user_info");
            if(u == null || u.optInt("auth",0) != 1) throw new IOException("LOGIN_REJECTED");
            // A missing status counts as Active, so only an explicit other status is rejected.
            if(!"Active".equalsIgnoreCase(u.optString("status", "Active"))) throw new IOException("ACCOUNT_INACTIVE");
        }
    }
    /**
     * Accepts a bare array or an object that wraps the list in "data"; anything else throws
     * JSONException.
     */
    private JSONArray array(Object o) throws JSONException {
        if(o instanceof JSONArray) return (JSONArray)o; if(o instanceof JSONObject){ JSONArray a = ((JSONObject)o).optJSONArray("data"); if(a != null) return a; }
        throw new JSONException("Expected list");
    }
    /**
     * Cached per kind for the client's lifetime. A "*" entry meaning all categories is put first,
     * and entries whose id is empty or "*" are skipped so it is never duplicated. The name falls
     * back to the id.
     */
    public List<Category> categories(String kind) throws Exception {
        if(categoryCache.containsKey(kind)) return categoryCache.get(kind);
        progress.update("Kategoriler / Kategorien");
        Object js = stalker ? api(kind, LIVE.equals(kind) ? "get_genres" : "get_categories", "")
            : xc(LIVE.equals(kind) ? "get_live_categories" : MOVIES.equals(kind) ? "get_vod_categories" : "get_series_categories", "");
        List<Category> result = new ArrayList<>(); result.add(new Category("*","Tümü / Alle"));
        JSONArray a = array(js); for(int i=0;i<a.length();i++){ JSONObject o=a.getJSONObject(i); String id=o.optString(stalker?"id":"category_id"); if(!id.isEmpty() && !"*".equals(id)) result.add(new Category(id, o.optString(stalker?"title":"category_name", id))); }
        categoryCache.put(kind, result); return result;
    }
    public Page page(String kind, String category, int page, String search) throws Exception {
        progress.update("İçerikler / Inhalte · " + page);
        if(stalker){
            String q = "&p=" + page + "&fav=0&sortby=" + (LIVE.equals(kind) ? "number" : "name");
            // Live requests always send genre, even "*"; other kinds omit category when "*" is
            // selected.
            q += LIVE.equals(kind) ? "&genre=" + enc(category) : (!"*".equals(category) ? "&category=" + enc(category) : "");
            if(!search.trim().isEmpty()) q += "&search=" + enc(search.trim());
            Object js = api(kind, "get_ordered_list", q); JSONArray a = array(js); List<Item> items = new ArrayList<>();
            for(int i=0;i<a.length();i++) items.add(parseItem(a.getJSONObject(i), kind));
            // Falls back to the array length when the reply has no counts. Keeping size at least 1
            // matters because with size 0 hasNext would stay true whenever total is positive.
            int total = a.length(), size = Math.max(1, a.length());
            if(js instanceof JSONObject){ total = ((JSONObject)js).optInt("total_items", total); size = Math.max(1, ((JSONObject)js).optInt("max_page_items", size)); }
            return new Page(items, page, total, size);
        }
        // In the password protocol the whole list for a kind and category is fetched once. It is
        // then filtered by lowercase substring, so an empty search matches everything.
        String key = kind+":"+category; JSONArray raw = xtreamCache.get(key);
        if(raw == null){ raw = array(xc(LIVE.equals(kind) ? "get_live_streams" : MOVIES.equals(kind) ? "get_vod_streams" : "get_series", "*".equals(category) ? "" : "&category_id=" + enc(category)));
            xtreamCache.clear(); xtreamCache.put(key, raw); }
        List<Item> all = new ArrayList<>(); String query = search.trim().toLowerCase(Locale.ROOT);
        for(int i=0;i<raw.length();i++){ Item item = parseItem(raw.getJSONObject(i), kind); if(item.name.toLowerCase(Locale.ROOT).contains(query)) all.add(item); }
        // Example: page 3 with 95 matches gives start 80 and end 95. A page past the end gives an
        // empty list.
        int start = Math.min(all.size(), (page-1)*40), end = Math.min(all.size(), start+40);
        // Copied, because subList is only a view of the full filtered list.
        return new Page(new ArrayList<>(all.subList(start,end)), page, all.size(), 40);
    }
    private Item parseItem(JSONObject o, String kind){
        // The id key depends on protocol and kind, and several optional keys are tried in order
        // for the category, description and image.
        Item i = new Item(); i.kind = kind; i.id = o.optString(stalker ? "id" : (SERIES.equals(kind) ? "series_id" : "stream_id"));
        i.name = o.optString("name", i.id); i.command = stalker ? o.optString("cmd", "") : ""; i.category = o.optString("category_id", o.optString("tv_genre_id", ""));
        i.description = o.optString("description", o.optString("plot", "")); i.image = o.optString("screenshot_uri", o.optString("stream_icon", o.optString("cover", o.optString("logo", ""))));
        // A literal "null" string from the portal is treated as no image.
        if("null".equals(i.image)) i.image = "";
        if(!i.image.isEmpty()) try { i.image = new URL(new URL(base + "/"), i.image).toString(); } catch(Exception ignored){ i.image = ""; }
        // The extension must be 1 to 8 letters or digits, since resolve appends it to the stream
        // URL. Series entries are marked non-leaf because they must be opened through episodes.
        i.extension = o.optString("container_extension", "mp4"); if(!i.extension.matches("[A-Za-z0-9]{1,8}")) i.extension = "mp4"; i.leaf = !SERIES.equals(kind); return i;
    }
    public Page episodes(Item series, int page) throws Exception {
        progress.update("Bölümler / Episoden");
        List<Item> items = new ArrayList<>();
        if(!stalker){
            JSONObject episodes = ((JSONObject) xc("get_series_info", "&series_id="+enc(series.id))).optJSONObject("episodes");
            if(episodes == null) return new Page(items, 1, 0, 40);
            List<String> names = new ArrayList<>(); Iterator<String> keys = episodes.keys(); while(keys.hasNext()) names.add(keys.next());
            // Numeric season keys sort numerically, so "10" follows "9". If either key is not a
            // number, the pair is compared as strings.
            Collections.sort(names, (a,b) -> { try { return Integer.compare(Integer.parseInt(a), Integer.parseInt(b)); } catch(Exception e){ return a.compareTo(b); } });
            for(String season : names){
                JSONArray arr = episodes.optJSONArray(season); if(arr == null) continue;
                for(int i=0;i<arr.length();i++){ JSONObject o=arr.getJSONObject(i); Item episode=parseItem(o, SERIES); episode.leaf=true;
                    // The episode's own id replaces the series id, because resolve builds the
                    // stream URL from id. The name looks like "S1 · Pilot".
                    episode.id=o.optString("id"); episode.name="S" + season + " · " + o.optString("title", "Episode " + o.optString("episode_num")); episode.episode=o.optString("episode_num", "0"); items.add(episode); }
            }
            // Paged locally with 40 items per page, the same scheme page uses.
            int start=Math.min(items.size(),(page-1)*40), end=Math.min(items.size(),start+40); return new Page(new ArrayList<>(items.subList(start,end)), page, items.size(), 40);
        }
        // An entry with a "series" array of episode numbers expands into one item per number, all
        // sharing the entry's id and cmd. resolve later sends item.episode as the series
        // parameter.
        Object js = api(SERIES, "get_ordered_list", "&movie_id=" + enc(series.id) + "&p=" + page); JSONArray a = array(js);
        for(int i=0;i<a.length();i++){ JSONObject o = a.getJSONObject(i); JSONArray episodes = o.optJSONArray("series");
            if(episodes == null){ Item item = parseItem(o, SERIES); item.leaf = true; items.add(item); continue; }
            for(int j=0;j<episodes.length();j++){ Item item = parseItem(o, SERIES); item.leaf = true; item.episode = String.valueOf(episodes.get(j)); item.name = o.optString("name", series.name) + " · " + item.episode; items.add(item); }
        }
        int total = a.length(), size = Math.max(1,a.length()); if(js instanceof JSONObject){ total=((JSONObject)js).optInt("total_items", total); size=Math.max(1,((JSONObject)js).optInt("max_page_items", size)); }
        return new Page(items, page, total, size);
    }
    /**
     * The password protocol needs no request here. A live item with id 7 gives
     * base/live/user/password/7.m3u8, and other kinds use their stored extension.
     */
    public String resolve(Item item) throws Exception {
        progress.update("Yayın adresi / Stream-Adresse");
        if(!stalker){
            String kind = LIVE.equals(item.kind) ? "live" : MOVIES.equals(item.kind) ? "movie" : SERIES;
            return base + "/" + kind + "/" + enc(user) + "/" + enc(password) + "/" + enc(item.id) + "." + (LIVE.equals(item.kind)?"m3u8":item.extension);
        }
        // Series episodes are requested with the movie type, since only live keeps its own type.
        String type = LIVE.equals(item.kind) ? LIVE : MOVIES;
        // When a series item carries no cmd, a file path is built from its id instead.
        String command = item.command.isEmpty() && SERIES.equals(item.kind) ? "/media/file_" + item.id + ".mpg" : item.command;
        JSONObject link = (JSONObject) api(type, "create_link", "&cmd=" + enc(command) + "&series=" + enc(item.episode) + "&forced_storage=0&disable_ad=0&download=0");
        // Strips one leading player word and its spaces from the returned cmd. Anything left that
        // is not an http or https URL is rejected with IOException "STREAM_FORMAT".
        command = link.getString("cmd").replaceFirst("^(ffmpeg|ffrt|auto)\\s+", "").trim();
        if(!(command.startsWith("http://") || command.startsWith("https://"))) throw new IOException("STREAM_FORMAT");
        return command;
    }
    /**
     * Asks for up to five entries, and only the first entry also gets its description.
     */
    public String epg(Item channel) throws Exception {
        Object js = stalker ? api(LIVE, "get_short_epg", "&ch_id="+enc(channel.id)+"&size=5") : xc("get_short_epg", "&stream_id="+enc(channel.id)+"&limit=5");
        // The password protocol wraps entries in "epg_listings"; when that key is missing, an
        // empty text is returned.
        JSONArray a = (!stalker && js instanceof JSONObject) ? ((JSONObject)js).optJSONArray("epg_listings") : array(js); if(a == null) return "";
        StringBuilder b = new StringBuilder();
        for(int i=0;i<a.length();i++){ JSONObject o=a.getJSONObject(i); String title=o.optString("name", o.optString("title", "")); String desc=o.optString("descr", o.optString("description", ""));
            // Titles and descriptions arrive Base64-encoded in the password protocol. Start times
            // keep at most 16 chars, which is the date and minutes of a "yyyy-MM-dd HH:mm:ss"
            // value.
            if(!stalker){ title=decode64(title); desc=decode64(desc); } String start=o.optString("time", o.optString("start", "")); if(start.length()>16) start=start.substring(0,16);
            if(i>0) b.append("\n\n"); b.append(start).append("  ").append(title); if(i == 0 && !desc.isEmpty()) b.append("\n").append(desc); }
        return b.toString();
    }
    /**
     * Decodes Base64 by collecting 6 bits per char and writing a byte whenever 8 are pending, so
     * four chars give three bytes. It stops at '=' and skips whitespace. Any char outside the
     * alphabet returns the input unchanged, so plain text passes through. Bits that overflow val
     * never matter, because only the lowest pending bits are read.
     */
    private String decode64(String value) {
        try {
            String chars = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/"; ByteArrayOutputStream out = new ByteArrayOutputStream();
            int val = 0, bits = 0; for(int i=0;i<value.length();i++){ char c=value.charAt(i); if(c=='=') break; if(Character.isWhitespace(c)) continue;
                int index=chars.indexOf(c); if(index < 0) return value; val=(val<<6)|index; bits+=6; if(bits>=8){ bits-=8; out.write((val>>bits)&255); } }
            return new String(out.toByteArray(), "UTF-8");
        } catch(Exception e){ return value; }
    }
}
