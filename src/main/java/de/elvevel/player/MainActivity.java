/*
 * Builds every screen of a portal-based streaming player in code and keeps them all in one
 * activity. Each screen method records its name in `screen` and rebuilds the content view through
 * `shell`, so Back handling and configuration changes can redraw or navigate from that name.
 * Portal calls go through `execute`, which accepts one job at a time on a single-thread executor
 * behind a cancellable progress dialog. It delivers results on the main thread only while the job
 * id is still current. Favorites live in an insertion-ordered map that is saved as JSON per client
 * scope. `PlayerPane` plays streams with either LibVLC or `VideoView`, chosen by the stored engine
 * preference, and `stopPlayback` disposes it.
 */
package de.elvevel.player;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.InputType;
import android.util.LruCache;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextClock;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.UnknownHostException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import javax.net.ssl.SSLException;

import org.json.JSONArray;
import org.json.JSONException;
import org.videolan.libvlc.LibVLC;
import org.videolan.libvlc.Media;
import org.videolan.libvlc.MediaPlayer;
import org.videolan.libvlc.interfaces.IVLCVout;

public class MainActivity extends Activity {
    /**
     * Holds the category list and the first page together, so `openKind` can fetch both in a
     * single background job and hand them to a single `Done` callback.
     */
    private static final class Catalog { final List<PortalClient.Category> categories; final PortalClient.Page page; Catalog(List<PortalClient.Category> categories, PortalClient.Page page){ this.categories=categories; this.page=page; } }
    /**
     * `Work` runs on the worker thread and may throw; any exception is routed to `error`. `Done`
     * always receives the value on the main thread, after the job has been checked as still
     * current.
     */
    private interface Done<T>{ void accept(T value); } private interface Work<T>{ T run() throws Exception; }

    /**
     * Palette used by every view builder below; `BG` also colors the system bars and the
     * fullscreen-free screens.
     */
    private final int BG = Color.rgb(9,16,30), PANEL = Color.rgb(20,32,51), ACCENT=Color.rgb(49,215,184), MUTED=Color.rgb(157,177,198);
    /**
     * A single thread runs portal requests one after another; together with the `busy` flag, the
     * UI never queues a second request while one is running.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    /**
     * Two separate threads download posters, so image loading never waits behind a slow portal
     * call on `worker`.
     */
    private final ExecutorService pictures = Executors.newFixedThreadPool(2);
    /**
     * Posts worker results and progress text back to the main thread, where views may be touched.
     */
    private final Handler ui = new Handler(Looper.getMainLooper());
    /**
     * Capacity is measured in bytes because `sizeOf` returns each bitmap's byte count. A 700×700
     * ARGB_8888 bitmap takes 1,960,000 bytes, so about four of them fit in the 8,388,608-byte
     * budget.
     */
    private final LruCache<String, Bitmap> imageCache = new LruCache<String, Bitmap>(8 * 1024 * 1024) {
        protected int sizeOf(String key, Bitmap bitmap) { return bitmap.getByteCount(); }
    };

    /**
     * `screen` is one of "home", "connections", "login", "settings" or "browse" and decides how
     * Back and configuration changes redraw. `kind` is "itv", "vod" or "series". `query` is the
     * search text passed to `page`.
     */
    private String language = "tr", mac, screen = "home", kind = "itv", query = "";
    /**
     * These view references point into the screen last built by `shell`/`browse` and are replaced
     * on every rebuild, so they must not be cached elsewhere.
     */
    private PortalClient client; private LinearLayout root, body, previewHolder; private TextView status, itemTitle, itemDescription;
    private ImageView poster; private PlayerPane player; private ProgressDialog loading;
    /**
     * The id "*" stands for all categories; `openKind` resets to it and also requests page 1 with
     * it.
     */
    private PortalClient.Category category = new PortalClient.Category("*","Tümü / Alle");
    private List<PortalClient.Category> categories = new ArrayList<>();
    /**
     * Empty starting page, so `browse` can read `number` and `total` before anything has loaded.
     */
    private PortalClient.Page loaded = new PortalClient.Page(new ArrayList<>(),1,0,10);
    /**
     * A non-null `seriesParent` means the list shows that series' episodes. `current` is the item
     * in the preview pane. `busy` blocks all buttons and new jobs while `execute` has a job
     * running.
     */
    private PortalClient.Item seriesParent, current; private boolean favoriteView = false, busy = false, fullscreen = false;
    /**
     * `jobId` is bumped by every new job and by every cancel, so results from an older job are
     * recognised and dropped. `taskClient` is the client that `cancelTask` aborts.
     */
    private int jobId = 0; private Future<?> task; private PortalClient taskClient;
    /**
     * Keyed by `Item.key()`, so adding the same item twice replaces it instead of duplicating it.
     * Insertion order sets the order of the favorites list.
     */
    private final LinkedHashMap<String, PortalClient.Item> favorites = new LinkedHashMap<>();

    /**
     * Returns the German text only when `language` is exactly "de"; any other stored value falls
     * back to Turkish.
     */
    private String t(String tr, String de){ return "de".equals(language) ? de : tr; }
    /**
     * Converts dp to pixels, rounding to the nearest pixel. For example, 12 dp at density 1.33
     * gives 15.96 + 0.5 = 16.46, which becomes 16 px.
     */
    private int dp(int v){ return (int)(v * getResources().getDisplayMetrics().density + .5f); }
    /**
     * At 700 dp and wider, screens use side-by-side rows and panes instead of stacked columns.
     */
    private boolean wide(){ return getResources().getConfiguration().screenWidthDp >= 700; }

    /**
     * Restores the language, then the portal MAC. Startup always ends on the home screen with no
     * client connected.
     */
    @Override public void onCreate(Bundle state){ super.onCreate(state); language = getPreferences(MODE_PRIVATE).getString("language","tr");
        mac = getPreferences(MODE_PRIVATE).getString("portal_mac",null);
        // The first run creates a MAC with a fixed first half and three random bytes, then stores
        // it so later launches reuse it. `&255` turns each signed byte into 0–255 for `%02X`, so a
        // byte of -1 prints as "FF".
        if(mac == null){ byte[] r=new byte[3]; new SecureRandom().nextBytes(r); mac=String.format(Locale.US,"00:1A:79:%02X:%02X:%02X",r[0]&255,r[1]&255,r[2]&255); getPreferences(MODE_PRIVATE).edit().putString("portal_mac",mac).apply(); }
        getWindow().setStatusBarColor(BG); getWindow().setNavigationBarColor(BG); home(); }

    /**
     * Rounded 12 dp panel shape; used for button states, category lists and the preview pane.
     */
    private GradientDrawable bg(int c){ GradientDrawable d=new GradientDrawable(); d.setColor(c); d.setCornerRadius(dp(12)); return d; }
    private TextView label(String text,int sp,int color){ TextView v=new TextView(this); v.setText(text); v.setTextColor(color); v.setTextSize(sp); v.setPadding(dp(10),dp(8),dp(10),dp(8)); return v; }
    private LinearLayout column(){ LinearLayout l=new LinearLayout(this); l.setOrientation(LinearLayout.VERTICAL); return l; }
    private LinearLayout row(){ LinearLayout l=new LinearLayout(this); l.setOrientation(LinearLayout.HORIZONTAL); l.setGravity(Gravity.CENTER_VERTICAL); return l; }
    /**
     * Every button in the app is built here, and a click is ignored while `busy` is set. This
     * keeps a second job or a screen change from starting during a load.
     */
    private Button action(String text, Runnable click){ Button b=new Button(this); b.setText(text); b.setTextSize(14); b.setAllCaps(false); b.setTextColor(Color.WHITE); b.setMinHeight(dp(48)); b.setMinimumWidth(dp(48)); b.setPadding(dp(12),dp(6),dp(12),dp(6));
        // Focused and pressed states share an accent-outlined background, and focus scales the
        // button by 2%. This makes the selected button visible when moving with a D-pad.
        StateListDrawable s=new StateListDrawable(); GradientDrawable focus=bg(Color.rgb(21,91,89)); focus.setStroke(dp(2),ACCENT); s.addState(new int[]{android.R.attr.state_focused},focus); s.addState(new int[]{android.R.attr.state_pressed},focus); s.addState(new int[]{},bg(PANEL)); b.setBackground(s); b.setOnClickListener(v->{ if(!busy) click.run(); }); b.setOnFocusChangeListener((v,f)->{ v.setScaleX(f?1.02f:1f); v.setScaleY(f?1.02f:1f); }); return b; }
    /**
     * Full-width 50 dp button with small margins, used for the stacked actions on form and
     * settings screens.
     */
    private void addAction(LinearLayout parent,String text,Runnable click){ Button b=action(text,click); LinearLayout.LayoutParams p=new LinearLayout.LayoutParams(MATCH_PARENT,dp(50)); p.setMargins(dp(4),dp(4),dp(4),dp(4)); parent.addView(b,p); }

    /**
     * Replaces the whole content view, so `root`, `status` and `body` become new views. Callers
     * set `screen` first, because the header reads it, and then fill `body`.
     */
    private void shell(String where){ root=column(); root.setBackgroundColor(BG); root.setPadding(dp(12),dp(10),dp(12),dp(8));
        // Adds the system bar insets to the base padding and consumes them. `requestApplyInsets`
        // makes the listener run for the freshly attached root.
        root.setOnApplyWindowInsetsListener((v,i)->{ v.setPadding(dp(12)+i.getSystemWindowInsetLeft(),dp(10)+i.getSystemWindowInsetTop(),dp(12)+i.getSystemWindowInsetRight(),dp(8)+i.getSystemWindowInsetBottom()); return i.consumeSystemWindowInsets(); }); setContentView(root); root.requestApplyInsets();
        // The header has a logo, title, breadcrumb and clock. The home button is added only when
        // `screen` is not "home", which is why callers must assign `screen` before calling
        // `shell`.
        LinearLayout top=row(); ImageView logo=new ImageView(this); logo.setScaleType(ImageView.ScaleType.FIT_CENTER); logo.setContentDescription("Elvevel logo"); logo.setImageResource(R.drawable.brand); top.addView(logo,new LinearLayout.LayoutParams(dp(88),dp(88))); LinearLayout text=column(); TextView h=label("Elvevel",22,Color.WHITE); h.setTypeface(null,Typeface.BOLD); text.addView(h); text.addView(label("PORTAL  /  "+where,11,ACCENT)); top.addView(text,new LinearLayout.LayoutParams(0,WRAP_CONTENT,1)); TextClock clock=new TextClock(this); clock.setFormat24Hour("HH:mm"); clock.setFormat12Hour("hh:mm a"); clock.setTextSize(22); clock.setTextColor(Color.WHITE); top.addView(clock); if(!"home".equals(screen)){ Button home=action("⌂",()->home()); LinearLayout.LayoutParams p=new LinearLayout.LayoutParams(dp(52),dp(48)); p.setMargins(dp(12),0,0,0); top.addView(home,p); }
        // The status line shows the connection mode from the `stalker` flag; `execute` later
        // overwrites it with progress text and `error` with an error code. `body` has weight 1, so
        // it takes all remaining height.
        root.addView(top,new LinearLayout.LayoutParams(MATCH_PARENT,WRAP_CONTENT)); status=label(client==null?t("Portal bağlı değil","Kein Portal verbunden"):t("Bağlı","Verbunden")+" · "+(client.stalker?"Stalker / MAC":"Xtream Codes"),12,MUTED); root.addView(status); body=column(); root.addView(body,new LinearLayout.LayoutParams(MATCH_PARENT,0,1)); }

    /**
     * Clears `current` and disposes the player, then drops the keep-screen-on flag that
     * `PlayerPane.start` added.
     */
    private void stopPlayback(){ current=null; if(player!=null){ player.dispose(); player=null; } fullscreen=false; getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON); }
    /**
     * Cancels any running job first, so a late result cannot redraw another screen over the home
     * screen.
     */
    private void home(){ cancelTask(); stopPlayback(); screen="home"; seriesParent=null; shell(t("Ana ekran","Startseite")); ScrollView sv=new ScrollView(this); LinearLayout l=column(); sv.addView(l); body.addView(sv,new LinearLayout.LayoutParams(MATCH_PARENT,MATCH_PARENT));
        TextView hero=label(t("Her şey tek portalda.","Alles in einem Portal."),wide()?32:25,Color.WHITE); hero.setTypeface(null,Typeface.BOLD); l.addView(hero); l.addView(label(t("Canlı yayınlar, filmler ve diziler. Kendi hesabını bağla, izlemeye başla.","Live-TV, Filme und Serien. Verbinde dein eigenes Konto."),15,MUTED));
        // The three content tiles sit in one row on wide screens and in a column otherwise. Each
        // opens its kind through `openKind`.
        LinearLayout grid=wide()?row():column(); l.addView(grid); tile(grid,"▶",t("Canlı TV","Live-TV"),t("Kategoriler · Kanallar · Program rehberi","Kategorien · Sender · Programm"),()->openKind("itv")); tile(grid,"▣",t("Filmler","Filme"),t("Kataloğunu keşfet","Deinen Katalog entdecken"),()->openKind("vod")); tile(grid,"☷",t("Diziler","Serien"),t("Sezonlar ve bölümler","Staffeln und Episoden"),()->openKind("series"));
        LinearLayout grid2=wide()?row():column(); l.addView(grid2); tile(grid2,"★",t("Favoriler","Favoriten"),t("Kaydettiğin içerikler","Deine gespeicherten Inhalte"),()->openFavorites()); tile(grid2,"⇄",t("Portal bağlantısı","Portal verbinden"),"Stalker / MAC · Xtream Codes",()->connections()); tile(grid2,"⚙",t("Ayarlar","Einstellungen"),t("Dil · Oynatıcı · MAC","Sprache · Player · MAC"),()->settings());
        l.addView(label("Elvevel Portal 0.5 · Android / Android TV",12,MUTED)); }

    /**
     * Wide tiles share a row equally at 160 dp tall; narrow ones fill the width at 110 dp.
     */
    private void tile(LinearLayout parent,String icon,String title,String text,Runnable click){ Button b=action(icon+"  "+title+"\n\n"+text,click); b.setGravity(Gravity.START|Gravity.CENTER_VERTICAL); b.setPadding(dp(20),dp(16),dp(20),dp(16)); b.setTextSize(16); LinearLayout.LayoutParams p=wide()?new LinearLayout.LayoutParams(0,dp(160),1):new LinearLayout.LayoutParams(MATCH_PARENT,dp(110)); p.setMargins(dp(6),dp(8),dp(6),dp(8)); parent.addView(b,p); }
    /**
     * Any kind that is neither "itv" nor "vod" is labelled as series.
     */
    private String kindName(String k){ return "itv".equals(k)?t("Canlı TV","Live-TV"):"vod".equals(k)?t("Filmler","Filme"):t("Diziler","Serien"); }

    /**
     * Text field under a muted label. The password variation hides input; every other field gets a
     * URI keyboard.
     */
    private EditText input(LinearLayout parent,String labelText,String value,boolean secret){ parent.addView(label(labelText,14,MUTED)); EditText e=new EditText(this); e.setTextColor(Color.WHITE); e.setSingleLine(true); e.setText(value); e.setTextSize(16); e.setSelectAllOnFocus(true); e.setInputType((secret?InputType.TYPE_TEXT_VARIATION_PASSWORD:InputType.TYPE_TEXT_VARIATION_URI)|InputType.TYPE_CLASS_TEXT); parent.addView(e,new LinearLayout.LayoutParams(MATCH_PARENT,dp(52))); return e; }
    /**
     * Connection screen: the two buttons open the login form in MAC mode or account mode, and the
     * current MAC is shown below them.
     */
    private void connections(){ stopPlayback(); screen="connections"; shell(t("Portal bağlantısı","Portal verbinden")); ScrollView s=new ScrollView(this); LinearLayout l=column(); s.addView(l); body.addView(s); l.addView(label(t("Bağlantı yöntemini seç","Verbindungsart auswählen"),22,Color.WHITE)); LinearLayout modes=row(); modes.addView(action("Stalker / MAC",()->loginForm(true)),new LinearLayout.LayoutParams(0,dp(64),1)); modes.addView(action("Xtream Codes",()->loginForm(false)),new LinearLayout.LayoutParams(0,dp(64),1)); l.addView(modes);
        // Disconnecting cancels the client and empties `favorites`, because the stored favorites
        // belong to that client's scope.
        l.addView(label(t("MAC adresin","Deine Portal-MAC")+"\n"+mac,20,ACCENT)); addAction(l,t("MAC kopyala","MAC kopieren"),()->{((ClipboardManager)getSystemService(CLIPBOARD_SERVICE)).setPrimaryClip(ClipData.newPlainText("Elvevel Portal MAC",mac)); toast(t("MAC kopyalandı","MAC kopiert"));}); addAction(l,t("Test MAC / MAC düzenle","Test-MAC / MAC bearbeiten"),()->macDialog()); if(client!=null) addAction(l,t("Bağlantıyı kes","Abmelden"),()->{client.cancel(); client=null; favorites.clear(); home();}); }

    /**
     * The server field is prefilled from the preference for the chosen mode. Username and password
     * fields exist only in account mode, and the password field always starts empty.
     */
    private void loginForm(boolean stalker){ screen="login"; shell(stalker?"Stalker / MAC":"Xtream Codes"); ScrollView s=new ScrollView(this); LinearLayout l=column(); s.addView(l); body.addView(s); l.addView(label(stalker?t("Portal adresini gir","Portal-Adresse eingeben"):t("Xtream hesabını bağla","Xtream-Konto verbinden"),23,Color.WHITE)); if(stalker) l.addView(label("MAC · "+mac,18,ACCENT)); EditText server=input(l,t("Sunucu / Portal adresi","Server-/Portal-Adresse"),getPreferences(MODE_PRIVATE).getString(stalker?"portal":"xtream_server",stalker?"http://portal.example:80/c/":""),false), user=stalker?null:input(l,t("Kullanıcı adı","Benutzername"),getPreferences(MODE_PRIVATE).getString("xtream_user",""),false), pass=stalker?null:input(l,t("Şifre","Passwort"),"",true);
        // Account mode needs both a username and a password. The candidate connects on the worker
        // thread; on success the old client is cancelled and replaced, and its `base` and username
        // are saved, but never the password. Favorites for the new scope are loaded before
        // returning home. Exceptions thrown while building the client are shown through `error`.
        addAction(l,t("Bağlan","Verbinden"),()->{ try{ String u=user==null?"":user.getText().toString().trim(); String p=pass==null?"":pass.getText().toString(); if(!stalker&&(u.isEmpty()||p.isEmpty())){toast(t("Kullanıcı adı ve şifre gerekli","Benutzername und Passwort fehlen"));return;} PortalClient candidate=new PortalClient(server.getText().toString(),stalker,mac,u,p); execute(candidate,()->{candidate.connect();return candidate;},connected->{ if(client!=null)client.cancel(); client=connected; getPreferences(MODE_PRIVATE).edit().putString(stalker?"portal":"xtream_server",connected.base).putString("xtream_user",stalker?getPreferences(MODE_PRIVATE).getString("xtream_user",""):u).apply(); loadFavorites(); home();});}catch(Exception e){error(e);}});
        // The notice matches the code above: the password is kept only in memory for this session.
        l.addView(label(t("Şifre yalnızca bu oturumda tutulur. HTTP bağlantısında bilgiler şifrelenmez; varsa HTTPS kullan.","Das Passwort bleibt nur für diese Sitzung gespeichert. Bei HTTP werden Daten unverschlüsselt übertragen; wenn möglich HTTPS nutzen."),13,MUTED)); }
    /**
     * The input is uppercased before checking, so "00:1a:79:ab:cd:ef" passes as
     * "00:1A:79:AB:CD:EF". Other prefixes and malformed octets are rejected. A connected MAC-mode
     * client was built with the old MAC, so it is dropped along with its favorites.
     */
    private void macDialog(){ LinearLayout l=column(); l.setPadding(dp(16),dp(8),dp(16),dp(8)); EditText e=input(l,"MAC",mac,false); l.addView(action(t("Aktif test MAC’i kullan","Freigeschaltete Test-MAC verwenden"),()->e.setText("00:1A:79:00:00:00"))); new AlertDialog.Builder(this).setTitle(t("Portal MAC","Portal-MAC")).setView(l).setMessage(t("Aynı MAC’i aynı anda birden fazla cihazda kullanma.","Dieselbe MAC nicht gleichzeitig auf mehreren Geräten nutzen.")).setNegativeButton(t("Vazgeç","Abbrechen"),null).setPositiveButton(t("Kaydet","Speichern"),(d,w)->{ String next=e.getText().toString().trim().toUpperCase(Locale.ROOT); if(!next.matches("00:1A:79:([0-9A-F]{2}:){2}[0-9A-F]{2}")){toast(t("Geçersiz MAC","Ungültige MAC"));return;} mac=next; getPreferences(MODE_PRIVATE).edit().putString("portal_mac",mac).apply(); if(client!=null&&client.stalker){client.cancel(); client=null; favorites.clear();} connections();}).show(); }
    /**
     * Each choice writes its preference and calls `settings()` again to redraw the labels. The
     * buffer dialog maps its index to 1000, 1500 or 3000 ms. The engine and buffer values are read
     * again on the next `PlayerPane.start`, so they apply from the next stream.
     */
    private void settings(){ stopPlayback(); screen="settings"; shell(t("Ayarlar","Einstellungen")); ScrollView s=new ScrollView(this); LinearLayout l=column(); s.addView(l); body.addView(s); l.addView(label("Elvevel Portal · 0.5",23,Color.WHITE)); addAction(l,"Dil / Sprache · "+("tr".equals(language)?"Türkçe":"Deutsch"),()->{language="tr".equals(language)?"de":"tr"; getPreferences(MODE_PRIVATE).edit().putString("language",language).apply(); settings();}); String engine=getPreferences(MODE_PRIVATE).getString("engine","vlc"); addAction(l,t("Oynatıcı","Player")+" · "+("vlc".equals(engine)?"VLC":"Android"),()->new AlertDialog.Builder(this).setTitle(t("Oynatıcı seç","Player auswählen")).setItems(new String[]{"VLC",t("Android (yedek)","Android (Alternative)")},(d,w)->{getPreferences(MODE_PRIVATE).edit().putString("engine",w==0?"vlc":"android").apply(); settings();}).show()); int cache=getPreferences(MODE_PRIVATE).getInt("cache",1500); addAction(l,t("Önbellek","Netzwerkpuffer")+" · "+cache+" ms",()->new AlertDialog.Builder(this).setTitle(t("Önbellek","Netzwerkpuffer")).setItems(new String[]{"1000 ms","1500 ms","3000 ms"},(d,w)->{getPreferences(MODE_PRIVATE).edit().putInt("cache",new int[]{1000,1500,3000}[w]).apply(); settings();}).show()); addAction(l,t("Portal / MAC ayarları","Portal-/MAC-Einstellungen"),()->connections()); addAction(l,t("Favorileri temizle","Favoriten löschen"),()->new AlertDialog.Builder(this).setMessage(t("Bu hesaptaki favoriler silinsin mi?","Favoriten dieses Kontos löschen?")).setNegativeButton(t("Vazgeç","Abbrechen"),null).setPositiveButton(t("Sil","Löschen"),(d,w)->{favorites.clear();saveFavorites();toast(t("Favoriler temizlendi","Favoriten gelöscht"));}).show()); l.addView(label("VLC / VideoLAN · LibVLC 3.6.5 · LGPL 2.1\nhttps://code.videolan.org/videolan/libvlcjni\nhttps://www.gnu.org/licenses/old-licenses/lgpl-2.1.html",12,MUTED)); l.addView(label(t("Kendi portal hesabını bağlayan bağımsız oynatıcı. Hazır yayın veya abonelik içermez.","Unabhängiger Player für dein eigenes Portal-Konto. Keine Inhalte oder Abonnements enthalten."),13,MUTED)); }

    /**
     * Without a client, this goes to the connection screen. Otherwise it resets category, search
     * and series state, then loads the category list and page 1 of "all" in one job. `client` is
     * copied to `c` so the job keeps using the same client.
     */
    private void openKind(String k){ if(client==null){connections();return;} stopPlayback(); kind=k; seriesParent=null; favoriteView=false; query=""; category=new PortalClient.Category("*",t("Tümü","Alle")); PortalClient c=client; execute(c,()->new Catalog(c.categories(k),c.page(k,"*",1,"")),catalog->{categories=catalog.categories; loaded=catalog.page; browse();}); }
    /**
     * Kind, category, query and series parent are copied before the job is submitted, so the job
     * uses the values from the moment of the request. Inside a series, it fetches episode pages
     * instead of catalog pages.
     */
    private void fetchPage(int number){ PortalClient c=client; String k=kind,cat=category.id,f=query; PortalClient.Item parent=seriesParent; execute(c,()->parent==null?c.page(k,cat,number,f):c.episodes(parent,number),page->{loaded=page; browse();}); }
    /**
     * Builds a single page from the favorites map with no network call. `Math.max(1, …)` keeps the
     * last argument above zero when there are no favorites.
     */
    private void openFavorites(){ if(client==null){connections();return;} stopPlayback(); favoriteView=true; seriesParent=null; loadFavorites(); loaded=new PortalClient.Page(new ArrayList<>(favorites.values()),1,favorites.size(),Math.max(1,favorites.size())); browse(); }

    /**
     * Detaches the existing player from the old preview pane before `shell` discards that view
     * tree, so the same `PlayerPane` keeps playing after the redraw. The nav label shows the
     * favorite count, or the category, total and page number.
     */
    private void browse(){ if(player!=null&&player.getParent()!=null)((ViewGroup)player.getParent()).removeView(player); fullscreen=false; screen="browse"; shell(favoriteView?t("Favoriler","Favoriten"):kindName(kind)); LinearLayout nav=row(); addSmall(nav,t("Portallar","Portale"),()->connections()); addSmall(nav,t("Ayarlar","Einstellungen"),()->settings()); nav.addView(label(favoriteView?"★ "+loaded.total:category.name+" · "+loaded.total+" · "+t("Sayfa ","Seite ")+loaded.number,12,MUTED),new LinearLayout.LayoutParams(0,WRAP_CONTENT,1)); body.addView(nav); if(seriesParent!=null)body.addView(label(seriesParent.name,18,ACCENT)); LinearLayout work=wide()?row():column(); work.setGravity(Gravity.TOP); body.addView(work,new LinearLayout.LayoutParams(MATCH_PARENT,0,1));
        // On wide screens a category list fills the left pane. In favorites or episode view it
        // holds one placeholder entry and clicks do nothing. A real category click resets the
        // search and loads page 1.
        if(wide()){ LinearLayout cats=column(); cats.setBackground(bg(PANEL)); work.addView(cats,new LinearLayout.LayoutParams(0,MATCH_PARENT,.22f)); cats.addView(label(t("KATEGORİLER","KATEGORIEN"),12,ACCENT)); List<PortalClient.Category> list=favoriteView||seriesParent!=null?Arrays.asList(new PortalClient.Category("*",favoriteView?t("Favoriler","Favoriten"):t("Bölümler","Episoden"))):categories; ListView lv=new ListView(this); lv.setAdapter(new ArrayAdapter<>(this,android.R.layout.simple_list_item_1,list)); lv.setDividerHeight(dp(1)); cats.addView(lv,new LinearLayout.LayoutParams(MATCH_PARENT,0,1)); lv.setOnItemClickListener((p,v,i,id)->{ if(!favoriteView&&seriesParent==null&&!busy){category=list.get(i); query=""; fetchPage(1);} }); }
        else if(!favoriteView&&seriesParent==null){ Spinner spinner=new Spinner(this); spinner.setAdapter(new ArrayAdapter<>(this,android.R.layout.simple_spinner_dropdown_item,categories)); int selected=0; for(int i=0;i<categories.size();i++) if(categories.get(i).id.equals(category.id))selected=i; spinner.setSelection(selected,false); work.addView(spinner,new LinearLayout.LayoutParams(MATCH_PARENT,dp(48))); spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){public void onItemSelected(AdapterView<?>p,View v,int i,long id){if(!busy&&!category.id.equals(categories.get(i).id)){category=categories.get(i);query="";fetchPage(1);}} public void onNothingSelected(AdapterView<?>p){}}); }
        // On wide screens the category, list and preview panes take 22%, 33% and 45% of the width.
        LinearLayout listPane=column(); LinearLayout.LayoutParams listParams=wide()?new LinearLayout.LayoutParams(0,MATCH_PARENT,.33f):new LinearLayout.LayoutParams(MATCH_PARENT,0,1); listParams.setMargins(dp(6),0,dp(6),0); work.addView(listPane,listParams);
        // Search is offered only when browsing a catalog. Both the ⌕ button and the keyboard
        // action store the text and reload from page 1.
        if(!favoriteView&&seriesParent==null){ LinearLayout search=row(); EditText field=new EditText(this); field.setTextColor(Color.WHITE); field.setTextSize(14); field.setSingleLine(true); field.setText(query); field.setHint(t("Ara…","Suchen…")); field.setHintTextColor(MUTED); search.addView(field,new LinearLayout.LayoutParams(0,dp(48),1)); search.addView(action("⌕",()->{query=field.getText().toString(); fetchPage(1);}),new LinearLayout.LayoutParams(dp(48),dp(48))); field.setOnEditorActionListener((p,a,e)->{query=field.getText().toString(); fetchPage(1); return true;}); listPane.addView(search); }
        // The adapter and the click handlers share `loaded.items`, so a list position indexes the
        // same item in both. A tap previews the item, and a long press toggles it as a favorite.
        ListView list=new ListView(this); list.setSelector(new ColorDrawable(Color.rgb(27,81,91))); list.setChoiceMode(ListView.CHOICE_MODE_SINGLE); list.setDividerHeight(dp(2)); list.setAdapter(new ItemAdapter(loaded.items)); listPane.addView(list,new LinearLayout.LayoutParams(MATCH_PARENT,0,1)); TextView empty=label(t("İçerik bulunamadı.","Keine Inhalte gefunden."),16,MUTED); listPane.addView(empty); list.setEmptyView(empty); list.setOnItemClickListener((p,v,i,id)->choose(loaded.items.get(i))); list.setOnItemLongClickListener((p,v,i,id)->{toggleFavorite(loaded.items.get(i)); return true;});
        // "‹" appears only after page 1 and "›" only when the page reports a next one. Favorites
        // never page because they are a single page.
        LinearLayout pager=row(); if(!favoriteView){ if(loaded.number>1)addSmall(pager,"‹",()->fetchPage(loaded.number-1)); if(loaded.hasNext())addSmall(pager,"›",()->fetchPage(loaded.number+1)); } listPane.addView(pager);
        // Reuses the surviving player or creates one, then restores title and description from
        // `current`. A poster is shown only for non-live items that have an image URL.
        previewHolder=column(); previewHolder.setBackground(bg(PANEL)); LinearLayout.LayoutParams previewParams=wide()?new LinearLayout.LayoutParams(0,MATCH_PARENT,.45f):new LinearLayout.LayoutParams(MATCH_PARENT,dp(270)); work.addView(previewHolder,previewParams); if(player==null)player=new PlayerPane(); previewHolder.addView(player,new LinearLayout.LayoutParams(MATCH_PARENT,0,1)); itemTitle=label(current==null?t("İçerik seç","Inhalt auswählen"):current.name,wide()?20:16,Color.WHITE); itemTitle.setSingleLine(true); previewHolder.addView(itemTitle); LinearLayout tools=row(); addSmall(tools,"⛶",()->enterFullscreen()); addSmall(tools,"★",()->{if(current!=null)toggleFavorite(current);}); addSmall(tools,"EPG",()->showEpg()); previewHolder.addView(tools); ScrollView detail=new ScrollView(this); LinearLayout dl=column(); poster=new ImageView(this); poster.setScaleType(ImageView.ScaleType.FIT_CENTER); poster.setVisibility(View.GONE); dl.addView(poster,new LinearLayout.LayoutParams(MATCH_PARENT,dp(180))); itemDescription=label(current==null?t("Kanalı seçerek önizlemeyi başlat.","Wähle einen Sender für die Vorschau."):current.description,14,MUTED); dl.addView(itemDescription); detail.addView(dl); previewHolder.addView(detail,new LinearLayout.LayoutParams(MATCH_PARENT,dp(wide()?75:40))); if(current!=null&&!"itv".equals(current.kind)&&!current.image.isEmpty()){poster.setVisibility(View.VISIBLE); loadImage(current.image,poster);} }
    /**
     * Compact button that wraps its text, used in the nav, pager and preview toolbars.
     */
    private void addSmall(LinearLayout parent,String text,Runnable run){ Button b=action(text,run); LinearLayout.LayoutParams p=new LinearLayout.LayoutParams(WRAP_CONTENT,dp(46)); p.setMargins(dp(3),dp(3),dp(3),dp(3)); parent.addView(b,p); }

    /**
     * A series entry that is not a leaf opens its first episode page instead of playing. For
     * anything else the preview is filled right away and the stream URL is resolved on the worker.
     * The result is dropped if the player was disposed in the meantime.
     */
    private void choose(PortalClient.Item item){ if(busy)return; if("series".equals(item.kind)&&!item.leaf){stopPlayback(); kind=item.kind; seriesParent=item; favoriteView=false; PortalClient c=client; execute(c,()->c.episodes(item,1),page->{loaded=page; browse();}); return;} current=item; itemTitle.setText(item.name); itemDescription.setText(item.description); if(!"itv".equals(item.kind)&&!item.image.isEmpty()){poster.setVisibility(View.VISIBLE); loadImage(item.image,poster);} else poster.setVisibility(View.GONE); PortalClient c=client; execute(c,()->c.resolve(item),url->{ if(player==null)return; player.start(url,item); }); }
    /**
     * EPG is fetched only for a live channel in preview. The dialog shows a fixed notice when the
     * portal returns empty text.
     */
    private void showEpg(){ if(current==null||!"itv".equals(current.kind)){toast(t("Önce bir canlı kanal seç","Wähle zuerst einen Live-Sender"));return;} PortalClient.Item item=current; PortalClient c=client; execute(c,()->c.epg(item),epg->new AlertDialog.Builder(this).setTitle(item.name+" · EPG").setMessage(epg.isEmpty()?t("Portal program bilgisi sağlamadı.","Das Portal liefert keine Programmdaten."):epg).setPositiveButton("OK",null).show()); }
    /**
     * Moves the playing view into a black full-window frame. The back button calls `browse`, which
     * detaches the player and puts it back into a new preview pane.
     */
    private void enterFullscreen(){ if(player==null||current==null)return; if(player.getParent()!=null)((ViewGroup)player.getParent()).removeView(player); fullscreen=true; FrameLayout holder=new FrameLayout(this); holder.setFitsSystemWindows(true); holder.setBackgroundColor(Color.BLACK); holder.addView(player,new FrameLayout.LayoutParams(MATCH_PARENT,MATCH_PARENT)); Button back=action("‹ "+t("Liste","Liste"),()->browse()); FrameLayout.LayoutParams p=new FrameLayout.LayoutParams(WRAP_CONTENT,dp(48),Gravity.TOP|Gravity.END); p.setMargins(dp(12),dp(12),dp(12),dp(12)); holder.addView(back,p); setContentView(holder); }

    /**
     * Reads the JSON array stored under this client's scope. If parsing fails part-way, the items
     * read before the failure stay in the map and the rest are skipped.
     */
    private void loadFavorites(){ favorites.clear(); if(client==null)return; try{JSONArray array=new JSONArray(getPreferences(MODE_PRIVATE).getString("fav_"+client.scope(),"[]")); for(int i=0;i<array.length();i++){PortalClient.Item item=PortalClient.Item.from(array.getJSONObject(i)); favorites.put(item.key(),item);}}catch(Exception ignored){} }
    /**
     * Writes all favorites in map order under the same scope key that `loadFavorites` reads.
     */
    private void saveFavorites(){ if(client==null)return; try{JSONArray array=new JSONArray(); for(PortalClient.Item item:favorites.values())array.put(item.json()); getPreferences(MODE_PRIVATE).edit().putString("fav_"+client.scope(),array.toString()).apply();}catch(Exception e){toast(t("Favori kaydedilemedi","Favorit konnte nicht gespeichert werden"));} }
    /**
     * Adds the item if its key is absent and removes it otherwise, then saves. In favorites view
     * the page is rebuilt from the map, so the list reflects the change at once.
     */
    private void toggleFavorite(PortalClient.Item item){ if(favorites.containsKey(item.key())){favorites.remove(item.key());toast(t("Favorilerden kaldırıldı","Aus Favoriten entfernt"));}else{favorites.put(item.key(),item);toast(t("Favorilere eklendi","Zu Favoriten hinzugefügt"));} saveFavorites(); if(favoriteView){loaded=new PortalClient.Page(new ArrayList<>(favorites.values()),1,favorites.size(),Math.max(1,favorites.size())); browse();} }

    // Images over 2 MB are skipped; larger ones are downsampled to at most about 700 px per side.
    private void loadImage(String url,ImageView target){ target.setTag(url); Bitmap cached=imageCache.get(url); if(cached!=null){target.setImageBitmap(cached);return;} if(!url.startsWith("http://")&&!url.startsWith("https://"))return; pictures.execute(()->{ HttpURLConnection c=null; try{ c=(HttpURLConnection)new URL(url).openConnection(); c.setConnectTimeout(7000); c.setReadTimeout(7000); c.setInstanceFollowRedirects(false); try(InputStream in=c.getInputStream(); ByteArrayOutputStream out=new ByteArrayOutputStream()){ byte[] b=new byte[8192]; int r; while((r=in.read(b))!=-1){ if(out.size()+r>2*1024*1024)return; out.write(b,0,r);} byte[] data=out.toByteArray(); BitmapFactory.Options bounds=new BitmapFactory.Options(); bounds.inJustDecodeBounds=true; BitmapFactory.decodeByteArray(data,0,data.length,bounds); int scale=1; while(bounds.outWidth/scale>700||bounds.outHeight/scale>700)scale*=2; bounds.inJustDecodeBounds=false; bounds.inSampleSize=scale; Bitmap bitmap=BitmapFactory.decodeByteArray(data,0,data.length,bounds); if(bitmap!=null){imageCache.put(url,bitmap);ui.post(()->{if(!isDestroyed()&&url.equals(target.getTag()))target.setImageBitmap(bitmap);});} } }catch(Exception ignored){} finally{ if(c!=null)c.disconnect(); } }); }

    /**
     * Returns at once when busy, so only one job runs. The job id is captured and progress text is
     * shown only while that id is current. Cancelling the dialog calls `cancelTask`. `finishTask`
     * runs before `done`, so a callback may start the next `execute`. Results arriving after
     * cancellation or destruction are discarded.
     */
    private <T> void execute(PortalClient requestClient, Work<T> work, Done<T> done){ if(busy)return; busy=true; taskClient=requestClient; int id=++jobId; loading=new ProgressDialog(this); loading.setTitle(t("Bağlanıyor","Verbindung")); loading.setMessage(t("Lütfen bekle…","Bitte warten…")); loading.setIndeterminate(true); loading.setCancelable(true); loading.setOnCancelListener(d->cancelTask()); loading.show(); requestClient.progress=text->ui.post(()->{if(id==jobId&&loading!=null){loading.setMessage(text); if(status!=null)status.setText(text);} }); task=worker.submit(()->{ try{ T value=work.run(); ui.post(()->{if(id==jobId&&!isDestroyed()){finishTask();done.accept(value);} }); }catch(Exception e){ ui.post(()->{if(id==jobId&&!isDestroyed()){finishTask();error(e);} }); } }); }
    /**
     * Clears the busy state and dismisses the dialog; it is used on success, on failure and on
     * cancellation.
     */
    private void finishTask(){ busy=false; taskClient=null; if(loading!=null){loading.dismiss(); loading=null;} }
    /**
     * Bumping `jobId` first makes any result already posted for the old job fail its id check. The
     * future is then interrupted and the client aborted.
     */
    private void cancelTask(){ jobId++; if(task!=null)task.cancel(true); if(taskClient!=null)taskClient.cancel(); finishTask(); }
    /**
     * Maps the exception type to a short code. A message that looks like a code (an uppercase
     * letter followed by 2–60 of A–Z, 0–9 or _) replaces it. For example, "AUTH_FAILED" is shown
     * as it is, while "Connection reset" yields "CONNECTION".
     */
    private void error(Exception e){ String code=e instanceof SocketTimeoutException?"TIMEOUT":e instanceof UnknownHostException?"DNS":e instanceof SSLException?"TLS":e instanceof JSONException?"JSON":"CONNECTION"; if(e.getMessage()!=null&&e.getMessage().matches("[A-Z][A-Z_0-9]{2,60}"))code=e.getMessage(); new AlertDialog.Builder(this).setTitle(t("İşlem tamamlanamadı","Vorgang fehlgeschlagen")).setMessage(t("Adresini, internet bağlantını ve hesap/MAC yetkisini kontrol et.","Prüfe Adresse, Internetverbindung und Konto-/MAC-Freigabe.")+"\n\n"+code).setPositiveButton("OK",null).show(); if(status!=null)status.setText(code); }
    private void toast(String s){ Toast.makeText(this,s,Toast.LENGTH_SHORT).show(); }
    /**
     * Redraws the current screen so wide or narrow layouts match the new width, but leaves
     * fullscreen alone. Any screen not named here, including "login", redraws as the connection
     * screen.
     */
    @Override public void onConfigurationChanged(Configuration c){ super.onConfigurationChanged(c); if(fullscreen)return; if("browse".equals(screen))browse(); else if("home".equals(screen))home(); else if("settings".equals(screen))settings(); else connections(); }
    /**
     * Back first cancels a running job, then leaves fullscreen, then goes from episodes back to
     * the series catalog, then returns to the home screen. Only on the home screen does it ask
     * before closing.
     */
    @Override public void onBackPressed(){ if(busy){cancelTask();return;} if(fullscreen){browse();return;} if("browse".equals(screen)&&seriesParent!=null){openKind("series");return;} if(!"home".equals(screen)){home();return;} new AlertDialog.Builder(this).setMessage(t("Uygulama kapatılsın mı?","App schließen?")).setNegativeButton(t("Vazgeç","Abbrechen"),null).setPositiveButton(t("Çık","Beenden"),(d,w)->finish()).show(); }
    /**
     * Hardware play, pause and play/pause keys all toggle the current player; other keys use the
     * default handling.
     */
    @Override public boolean onKeyDown(int key, KeyEvent e){ if((key==KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE||key==KeyEvent.KEYCODE_MEDIA_PLAY||key==KeyEvent.KEYCODE_MEDIA_PAUSE)&&player!=null){player.toggle();return true;} return super.onKeyDown(key,e); }
    /**
     * Pauses without releasing the player, so playback can be resumed with the toggle on return.
     */
    @Override protected void onStop(){ super.onStop(); if(player!=null)player.pauseForBackground(); }
    /**
     * Cancels work and releases the player before stopping both executors, so no job posts into a
     * dead activity.
     */
    @Override protected void onDestroy(){ cancelTask(); stopPlayback(); worker.shutdownNow(); pictures.shutdownNow(); super.onDestroy(); }

    /**
     * Builds a fresh row on every call and does not reuse `old`, so each bind starts its own image
     * load. The image tag makes only the latest URL land in a view. Favorites get a ★ prefix.
     */
    private class ItemAdapter extends BaseAdapter { private final List<PortalClient.Item> items; ItemAdapter(List<PortalClient.Item> input){ items=input; } public int getCount(){ return items.size(); } public Object getItem(int i){ return items.get(i); } public long getItemId(int i){ return i; } public View getView(int i,View old,ViewGroup parent){ PortalClient.Item item=items.get(i); LinearLayout row=row(); row.setPadding(dp(6),dp(6),dp(6),dp(6)); row.setMinimumHeight(dp(62)); ImageView img=new ImageView(MainActivity.this); img.setScaleType(ImageView.ScaleType.FIT_CENTER); row.addView(img,new LinearLayout.LayoutParams(dp(42),dp(46))); if(!item.image.isEmpty()) loadImage(item.image,img); else img.setImageResource(R.drawable.brand); LinearLayout text=column(); TextView title=label((favorites.containsKey(item.key())?"★ ":"")+item.name,15,Color.WHITE); title.setMaxLines(2); text.addView(title); row.addView(text,new LinearLayout.LayoutParams(0,WRAP_CONTENT,1)); return row; } }

    /**
     * The ticker moves the seek bar once a second for non-live media, skipping while the user
     * drags. VLC reports position as 0–1, scaled to 0–1000. For `VideoView`, the long math keeps
     * large millisecond values from overflowing: 90,000 of 3,600,000 ms gives 25.
     */
    private class PlayerPane extends FrameLayout implements IVLCVout.OnNewVideoLayoutListener { private final Button pause; private final SeekBar seek; private final TextView message; private LibVLC vlc; private MediaPlayer mp; private SurfaceView surface; private VideoView androidVideo; private boolean disposed=false, dragging=false, live=true; private int vw=0,vh=0; private final Handler tick=new Handler(Looper.getMainLooper()); private final Runnable ticker=new Runnable(){public void run(){ if(disposed)return; if(!dragging){ if(mp!=null&&!mp.isReleased()&&!live) seek.setProgress((int)(mp.getPosition()*1000f)); else if(androidVideo!=null&&!live&&androidVideo.getDuration()>0) seek.setProgress((int)((long)androidVideo.getCurrentPosition()*1000/androidVideo.getDuration())); } tick.postDelayed(this,1000); }};
        /**
         * Builds the status text, a bottom control bar and a seek bar with range 0–1000. Releasing
         * the seek bar converts the progress back into a VLC fraction or `VideoView` milliseconds.
         * A size change triggers `resize`, and the ticker is started.
         */
        PlayerPane(){ super(MainActivity.this); setBackgroundColor(Color.BLACK); setMinimumHeight(dp(150)); message=label(t("Elvevel Portal\nBir yayın seç.","Elvevel Portal\nWähle einen Sender."),15,MUTED); message.setGravity(Gravity.CENTER); addView(message,new LayoutParams(MATCH_PARENT,MATCH_PARENT)); LinearLayout bottom=column(); bottom.setBackgroundColor(Color.argb(200,9,16,30)); LinearLayout buttons=row(); pause=action("▶ / Ⅱ",()->toggle()); buttons.addView(pause,new LinearLayout.LayoutParams(0,dp(42),1)); buttons.addView(action("♫",()->tracks(false)),new LinearLayout.LayoutParams(dp(48),dp(42))); buttons.addView(action("CC",()->tracks(true)),new LinearLayout.LayoutParams(dp(48),dp(42))); bottom.addView(buttons); seek=new SeekBar(MainActivity.this); seek.setMax(1000); bottom.addView(seek,new LinearLayout.LayoutParams(MATCH_PARENT,dp(28))); addView(bottom,new LayoutParams(MATCH_PARENT,WRAP_CONTENT,Gravity.BOTTOM)); seek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener(){public void onProgressChanged(SeekBar s,int p,boolean u){} public void onStartTrackingTouch(SeekBar s){dragging=true;} public void onStopTrackingTouch(SeekBar s){dragging=false; if(mp!=null&&!live&&mp.isSeekable())mp.setPosition(s.getProgress()/1000f); if(androidVideo!=null&&!live&&androidVideo.getDuration()>0)androidVideo.seekTo((int)((long)androidVideo.getDuration()*s.getProgress()/1000));}}); addOnLayoutChangeListener((v,l,t,r,b,ol,ot,or,ob)->{ if(r-l!=or-ol||b-t!=ob-ot)resize(); }); tick.postDelayed(ticker,1000); }
        /**
         * Releases any previous engine first, and hides the seek bar for live items. Video views
         * are inserted at index 0 so the controls stay on top. The buffer preference is applied
         * both as a LibVLC option and as a media option. `Throwable` is caught so that native load
         * failures also show PLAYER_INIT.
         */
        void start(String url, PortalClient.Item item){ releaseEngine(); live="itv".equals(item.kind); seek.setVisibility(live?View.GONE:View.VISIBLE); message.setText(t("Yayın yükleniyor…","Stream wird geladen…")); message.setVisibility(View.VISIBLE); try{ String engine=getPreferences(MODE_PRIVATE).getString("engine","vlc"); if("android".equals(engine)){ androidVideo=new VideoView(MainActivity.this); addView(androidVideo,0,new LayoutParams(MATCH_PARENT,MATCH_PARENT,Gravity.CENTER)); androidVideo.setOnPreparedListener(p->{ message.setVisibility(View.GONE); androidVideo.start(); }); androidVideo.setOnErrorListener((p,what,extra)->{playError("ANDROID_"+what+"_"+extra);return true;}); androidVideo.setVideoURI(Uri.parse(url)); } else { ArrayList<String> options=new ArrayList<>(); options.add("--no-video-title-show"); options.add("--network-caching="+getPreferences(MODE_PRIVATE).getInt("cache",1500)); options.add("--http-reconnect"); vlc=new LibVLC(MainActivity.this,options); mp=new MediaPlayer(vlc); surface=new SurfaceView(MainActivity.this); addView(surface,0,new LayoutParams(MATCH_PARENT,MATCH_PARENT,Gravity.CENTER)); IVLCVout out=mp.getVLCVout(); out.setVideoView(surface); out.attachViews(this); mp.setEventListener(event->{ if(disposed)return; if(event.type==MediaPlayer.Event.Playing){ message.setVisibility(View.GONE); resize(); } else if(event.type==MediaPlayer.Event.EncounteredError) playError("VLC_STREAM"); else if(event.type==MediaPlayer.Event.EndReached) message.setText(t("Yayın sona erdi.","Wiedergabe beendet.")); }); Media media=new Media(vlc,Uri.parse(url)); media.setHWDecoderEnabled(true,false); media.addOption(":network-caching="+getPreferences(MODE_PRIVATE).getInt("cache",1500)); mp.setMedia(media); media.release(); mp.play(); } MainActivity.this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON); }catch(Throwable t){playError("PLAYER_INIT");} }
        /**
         * Shows the error code over the video area; the hint points to switching the player engine
         * in settings.
         */
        private void playError(String code){ message.setText(t("Yayın açılamadı. Ayarlardan diğer oynatıcıyı deneyebilirsin.","Stream nicht abspielbar. Versuche den anderen Player in den Einstellungen.")+"\n"+code); message.setVisibility(View.VISIBLE); }
        /**
         * Works with whichever engine is active and does nothing when neither is set.
         */
        private void toggle(){ if(mp!=null){ if(mp.isPlaying())mp.pause(); else mp.play(); } else if(androidVideo!=null){ if(androidVideo.isPlaying())androidVideo.pause(); else androidVideo.start(); } }
        /**
         * Only pauses a stream that is playing; it never releases the engine.
         */
        void pauseForBackground(){ if(mp!=null&&mp.isPlaying())mp.pause(); if(androidVideo!=null&&androidVideo.isPlaying())androidVideo.pause(); }
        /**
         * Track selection exists only for VLC. The chosen entry's id goes to either the subtitle
         * or the audio setter.
         */
        private void tracks(boolean subtitle){ if(mp==null){toast(t("VLC oynatıcıda kullanılabilir","Im VLC-Player verfügbar"));return;} MediaPlayer.TrackDescription[] tracks=subtitle?mp.getSpuTracks():mp.getAudioTracks(); if(tracks==null||tracks.length==0){toast(t("Parça bulunamadı","Keine Spuren gefunden"));return;} String[] names=new String[tracks.length]; for(int i=0;i<tracks.length;i++)names[i]=tracks[i].name; new AlertDialog.Builder(MainActivity.this).setTitle(subtitle?t("Altyazı","Untertitel"):t("Ses","Audio")).setItems(names,(d,w)->{ if(mp!=null){ if(subtitle)mp.setSpuTrack(tracks[w].id); else mp.setAudioTrack(tracks[w].id); } }).show(); }
        /**
         * Prefers the visible size and applies the sample aspect ratio to the width. For example,
         * 720×576 with sar 16/15 becomes 768×576.
         */
        public void onNewVideoLayout(IVLCVout out,int width,int height,int visibleWidth,int visibleHeight,int sar,int den){ vw=visibleWidth>0?visibleWidth:width; vh=visibleHeight>0?visibleHeight:height; if(sar>0&&den>0)vw=(int)((long)vw*sar/den); resize(); }
        /**
         * Tells VLC the pane size, then fits the video inside it while keeping its aspect ratio. A
         * 1280×720 pane with 768×576 video scales by min(1.667, 1.25) = 1.25, giving a centered
         * 960×720 surface.
         */
        private void resize(){ if(mp==null||surface==null||getWidth()==0||getHeight()==0)return; mp.getVLCVout().setWindowSize(getWidth(),getHeight()); if(vw<=0||vh<=0)return; float scale=Math.min((float)getWidth()/vw,(float)getHeight()/vh); surface.setLayoutParams(new LayoutParams((int)(vw*scale),(int)(vh*scale),Gravity.CENTER)); }
        /**
         * Removes the event listener before stopping, so stop events do not reach the UI. Views
         * are detached before the player and library are released. The stored video size is reset
         * so `resize` waits for the next layout.
         */
        private void releaseEngine(){ if(mp!=null){mp.setEventListener(null); mp.stop(); mp.getVLCVout().detachViews(); mp.release(); mp=null;} if(vlc!=null){vlc.release(); vlc=null;} if(surface!=null){removeView(surface); surface=null;} if(androidVideo!=null){androidVideo.stopPlayback(); removeView(androidVideo); androidVideo=null;} vw=vh=0; }
        /**
         * `disposed` makes the ticker and the VLC listener return early; pending ticks are removed
         * before the engines are released.
         */
        void dispose(){ disposed=true; tick.removeCallbacksAndMessages(null); releaseEngine(); }
    }
}
