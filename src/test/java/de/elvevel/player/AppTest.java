package de.elvevel.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.VideoView;

import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.videolan.libvlc.LibVLC;
import org.videolan.libvlc.MediaPlayer;

import portal.StandInPortal;

/** The jobs of the app, run from MainActivity against the stand-in portal and the LibVLC stand-in. */
@RunWith(RobolectricTestRunner.class)
public class AppTest {
    static final String TEST_MAC = "00:1A:79:00:00:00";
    static StandInPortal portal;
    ActivityController<MainActivity> controller;
    MainActivity a;

    @Before public void portal() throws Exception { if (portal == null) portal = StandInPortal.start(Paths.get("stubs/portal")); }

    @Test public void startShowsHomeAndKeepsMac() throws Exception {
        start(null);
        assertTrue(texts().contains("Portal bağlı değil"));
        assertEquals(6, texts().stream().filter(t -> t.contains("\n\n")).count());
        assertTrue(texts().contains("Elvevel Portal 0.5 · Android / Android TV"));
        String mac = (String) get("mac");
        assertTrue(mac.matches("00:1A:79(:[0-9A-F]{2}){3}"));
        start(null);
        assertEquals(mac, get("mac"));
    }

    @Test public void portalScreenCopiesEditsAndDisconnects() throws Exception {
        start(TEST_MAC);
        stalker(portal.address() + "/c/");
        open("⇄");
        assertTrue(texts().contains("MAC adresin\n" + TEST_MAC));
        click("MAC kopyala");
        ClipboardManager clipboard = (ClipboardManager) a.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(TEST_MAC, clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        editMac("00:11:22:33:44:55");
        assertEquals("Geçersiz MAC", ShadowToast.getTextOfLatestToast());
        assertEquals(TEST_MAC, get("mac"));
        editMac("00:1a:79:ab:cd:ef");
        assertEquals("00:1A:79:AB:CD:EF", get("mac"));
        assertNull("saving a MAC drops a Stalker session", get("client"));
        click("Test MAC");
        click(dialog().getWindow().getDecorView(), "Aktif test MAC");
        press(AlertDialog.BUTTON_POSITIVE);
        assertEquals(TEST_MAC, get("mac"));
        xtream(portal.address(), "demo", "demo");
        open("⇄");
        editMac("00:1A:79:00:00:02");
        assertNotNull("an Xtream session stays", get("client"));
        click("Bağlantıyı kes");
        assertNull(get("client"));
        assertTrue(texts().contains("Portal bağlı değil"));
        start(null);
        assertEquals("00:1A:79:00:00:02", get("mac"));
    }

    void editMac(String mac) throws Exception {
        click("Test MAC");
        find(dialog().getWindow().getDecorView(), EditText.class).get(0).setText(mac);
        press(AlertDialog.BUTTON_POSITIVE);
    }

    @Test public void connectsStalkerAndReportsMacErrors() throws Exception {
        start(TEST_MAC);
        stalker(portal.address() + "/c/");
        assertTrue(texts().contains("Bağlı · Stalker / MAC"));
        assertEquals(portal.address() + "/c", prefs().getString("portal", ""));
        start("00:1A:79:12:34:56");
        stalker(portal.address() + "/c/");
        assertTrue(errorShown("MAC_NOT_AUTHORIZED"));
        start("00:1A:79:00:00:01");
        stalker(portal.address() + "/c/");
        assertTrue(errorShown("MAC_BLOCKED"));
        assertNull(get("client"));
    }

    @Test public void connectsXtreamAndReportsLoginErrors() throws Exception {
        start(null);
        xtream(portal.address(), "demo", "wrong");
        assertTrue(errorShown("LOGIN_REJECTED"));
        xtream(portal.address(), "paused", "paused");
        assertTrue(errorShown("ACCOUNT_INACTIVE"));
        xtream(portal.address(), "demo", "");
        assertEquals("Kullanıcı adı ve şifre gerekli", ShadowToast.getTextOfLatestToast());
        xtream(portal.address(), "demo", "demo");
        assertTrue(texts().contains("Bağlı · Xtream Codes"));
        assertEquals("demo", prefs().getString("xtream_user", ""));
    }

    @Config(qualifiers = "w411dp-h891dp")
    @Test public void browsesPagesSearchesAndLoadsImagesOnNarrowScreen() throws Exception {
        start(TEST_MAC);
        stalker(portal.address() + "/c/");
        open("▶");
        assertEquals(List.of("Elbe Haber", "Rhein Sport", "Anadolu Info"), names());
        waitFor(() -> !rows().isEmpty() && width(find(rows().get(0), ImageView.class).get(0)) == 48);
        click("›");
        assertEquals(List.of("Nord Musik", "Eski Uydu"), names());
        assertFalse(texts().contains("›"));
        click("‹");
        assertEquals(3, names().size());
        Spinner spinner = find(a.getWindow().getDecorView(), Spinner.class).get(0);
        spinner.getOnItemSelectedListener().onItemSelected(spinner, null, 2, 2);
        settle();
        assertEquals(List.of("Rhein Sport", "Nord Musik", "Eski Uydu"), names());
        ((EditText) find(a.getWindow().getDecorView(), EditText.class).get(0)).setText("nord");
        click("⌕");
        assertEquals(List.of("Nord Musik"), names());
        open("▣");
        choose("Bergsommer");
        ImageView poster = (ImageView) get("poster");
        assertEquals(View.VISIBLE, poster.getVisibility());
        waitFor(() -> width(poster) == 60);
    }

    @Config(qualifiers = "w960dp-h540dp")
    @Test public void wideScreenListsCategoriesBeside() throws Exception {
        start(null);
        xtream(portal.address(), "demo", "demo");
        open("▣");
        assertEquals(List.of("Bergsommer", "Kahve Vakti", "Altstadt", "Deniz Feneri"), names());
        ListView categories = list(true);
        categories.getOnItemClickListener().onItemClick(categories, null, 2, 2);
        settle();
        assertEquals(List.of("Kahve Vakti", "Deniz Feneri"), names());
    }

    @Test public void seriesOpenEpisodesAndBackReturns() throws Exception {
        start(TEST_MAC);
        xtream(portal.address(), "demo", "demo");
        open("☷");
        choose("Kuzey Yolu");
        assertEquals(List.of("S1 · Başlangıç", "S1 · Sis", "S2 · Dönüş", "S10 · Son"), names());
        back();
        assertEquals(List.of("Kuzey Yolu", "Hafenleben"), names());
        stalker(portal.address() + "/c/");
        open("☷");
        choose("Kuzey Yolu");
        assertEquals(List.of("Kuzey Yolu S1 · 1", "Kuzey Yolu S1 · 2", "Kuzey Yolu S2 · 1", "Kuzey Yolu S10 · 1"), names());
    }

    @Test public void playsWithVlcStandIn() throws Exception {
        start(TEST_MAC);
        stalker(portal.address() + "/c/");
        open("▶");
        choose("Elbe Haber");
        MediaPlayer mp = await(() -> mp() != null && mp().isPlaying() ? mp() : null);
        TextView message = (TextView) field(player(), "message");
        assertEquals(View.GONE, message.getVisibility());
        assertEquals(View.GONE, find(player(), SeekBar.class).get(0).getVisibility());
        SurfaceView surface = find(player(), SurfaceView.class).get(0);
        waitFor(() -> surface.getLayoutParams().height > 0 && Math.abs(surface.getLayoutParams().width * 9 - surface.getLayoutParams().height * 16) <= 16);
        click(player(), "▶ / Ⅱ");
        assertFalse(mp.isPlaying());
        a.onKeyDown(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE));
        assertTrue(mp.isPlaying());
        click(player(), "♫");
        assertEquals("Türkçe", shadowOf(dialog()).getItems()[1].toString());
        shadowOf(dialog()).clickOnItem(1);
        assertEquals(1, mp.getAudioTrack());
        click(player(), "CC");
        shadowOf(dialog()).clickOnItem(0);
        assertEquals(0, mp.getSpuTrack());
        choose("Anadolu Info");
        waitFor(() -> message.getVisibility() == View.VISIBLE && message.getText().toString().endsWith("VLC_STREAM"));
        open("☷");
        choose("Kuzey Yolu");
        choose("Kuzey Yolu S10 · 1");
        waitFor(() -> mp() != null && mp().isPlaying());
        assertEquals(View.VISIBLE, find(player(), SeekBar.class).get(0).getVisibility());
        View pane = player();
        click("⛶");
        assertTrue((Boolean) get("fullscreen"));
        back();
        assertFalse((Boolean) get("fullscreen"));
        assertSame(pane, player());
        assertTrue(names().contains("Kuzey Yolu S10 · 1"));
    }

    @Test public void playsWithAndroidEngine() throws Exception {
        start(null);
        prefs().edit().putString("engine", "android").commit();
        xtream(portal.address(), "demo", "demo");
        open("▣");
        choose("Bergsommer");
        VideoView video = await(() -> !find(player(), VideoView.class).isEmpty() ? find(player(), VideoView.class).get(0) : null);
        assertEquals(portal.address() + "/movie/demo/demo/201.mkv", shadowOf(video).getVideoURIString());
        shadowOf(video).getOnPreparedListener().onPrepared(null);
        assertTrue(video.isPlaying());
        SeekBar seek = find(player(), SeekBar.class).get(0);
        shadowOf(video).setDuration(90 * 60_000);
        video.seekTo(45 * 60_000);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(500, seek.getProgress());
        seek.setProgress(750);
        shadowOf(seek).getOnSeekBarChangeListener().onStopTrackingTouch(seek);
        assertEquals(90 * 60_000 * 3 / 4, video.getCurrentPosition());
        click(player(), "▶ / Ⅱ");
        assertFalse(video.isPlaying());
    }

    @Test public void showsEpgOfLiveChannel() throws Exception {
        start(TEST_MAC);
        xtream(portal.address(), "demo", "demo");
        open("▶");
        click("EPG");
        assertEquals("Önce bir canlı kanal seç", ShadowToast.getTextOfLatestToast());
        String guide = "2026-12-14 20:00  Abendnachrichten\nDie Nachrichten des Tages.\n\n2026-12-14 20:30  Wetter";
        choose("Elbe Haber");
        click("EPG");
        assertEquals("Base64 titles decoded", guide, shadowOf(dialog()).getMessage().toString());
        stalker(portal.address() + "/c/");
        open("▶");
        choose("Elbe Haber");
        click("EPG");
        assertEquals(guide, shadowOf(dialog()).getMessage().toString());
        choose("Rhein Sport");
        click("EPG");
        assertEquals("Portal program bilgisi sağlamadı.", shadowOf(dialog()).getMessage().toString());
    }

    @Test public void favoritesToggleSurviveRestartAndClear() throws Exception {
        start(TEST_MAC);
        stalker(portal.address() + "/c/");
        open("▶");
        list(false).getOnItemLongClickListener().onItemLongClick(list(false), null, 1, 1);
        assertEquals("Favorilere eklendi", ShadowToast.getTextOfLatestToast());
        choose("Elbe Haber");
        click("★");
        open("★");
        assertEquals(List.of("Rhein Sport", "Elbe Haber"), names());
        start(null);
        xtream(portal.address(), "demo", "demo");
        open("★");
        assertEquals(List.of(), names());
        stalker(portal.address() + "/c/");
        open("★");
        assertEquals(2, names().size());
        list(false).getOnItemLongClickListener().onItemLongClick(list(false), null, 0, 0);
        assertEquals(List.of("Elbe Haber"), names());
        click("Ayarlar");
        click("Favorileri temizle");
        press(AlertDialog.BUTTON_POSITIVE);
        open("★");
        assertEquals(List.of(), names());
    }

    @Test public void settingsChangeLanguageEngineAndCache() throws Exception {
        start(TEST_MAC);
        open("⚙");
        click("Dil / Sprache");
        assertTrue(texts().contains("Dil / Sprache · Deutsch"));
        click("Player · VLC");
        shadowOf(dialog()).clickOnItem(1);
        assertEquals("android", prefs().getString("engine", ""));
        click("Player · Android");
        shadowOf(dialog()).clickOnItem(0);
        click("Netzwerkpuffer · 1500 ms");
        shadowOf(dialog()).clickOnItem(2);
        assertTrue(texts().contains("Netzwerkpuffer · 3000 ms"));
        click("Portal-/MAC-Einstellungen");
        assertTrue(texts().contains("Deine Portal-MAC\n" + TEST_MAC));
        start(null);
        assertTrue(texts().contains("Kein Portal verbunden"));
        stalker(portal.address() + "/c/");
        open("▶");
        choose("Elbe Haber");
        waitFor(() -> mp() != null && mp().isPlaying());
        assertTrue(((LibVLC) field(player(), "vlc")).options.contains("--network-caching=3000"));
        assertTrue(mp().getMedia().options.contains(":network-caching=3000"));
    }

    @Test public void backCancelsLeavesAndAsksBeforeClosing() throws Exception {
        try (ServerSocket silent = new ServerSocket(0)) {
            start(TEST_MAC);
            connect(false, "http://127.0.0.1:" + silent.getLocalPort(), "demo", "demo", false);
            assertTrue((Boolean) get("busy"));
            back();
            assertFalse((Boolean) get("busy"));
            connect(false, "http://127.0.0.1:" + silent.getLocalPort(), "demo", "demo", false);
            ((Dialog) get("loading")).cancel();
            settle();
            assertFalse((Boolean) get("busy"));
            assertFalse(dialog().isShowing());
        }
        stalker(portal.address() + "/c/");
        open("☷");
        choose("Kuzey Yolu");
        choose("Kuzey Yolu S1 · 2");
        waitFor(() -> mp() != null && mp().isPlaying());
        Configuration rotated = new Configuration(a.getResources().getConfiguration());
        rotated.orientation = Configuration.ORIENTATION_LANDSCAPE;
        controller.configurationChange(rotated);
        assertSame(a, controller.get());
        assertTrue(names().contains("Kuzey Yolu S1 · 2") && get("client") != null);
        click("⛶");
        back();
        assertFalse((Boolean) get("fullscreen"));
        controller.pause().stop();
        assertFalse(mp().isPlaying());
        controller.start().resume();
        back();
        assertEquals(List.of("Hafenleben", "Kuzey Yolu"), names());
        back();
        assertEquals("home", get("screen"));
        back();
        assertEquals("Uygulama kapatılsın mı?", shadowOf(dialog()).getMessage().toString());
        press(AlertDialog.BUTTON_POSITIVE);
        assertTrue(a.isFinishing());
    }

    @Test public void failedRequestsEndInErrorDialogWithCode() throws Exception {
        start(TEST_MAC);
        stalker(portal.address() + "/c/?x=1");
        assertTrue(errorShown("ADDRESS"));
        xtream(portal.address() + "/wrong", "demo", "demo");
        assertTrue(errorShown("HTTP_404"));
        int closed; try (ServerSocket s = new ServerSocket(0)) { closed = s.getLocalPort(); }
        stalker("http://127.0.0.1:" + closed);
        assertTrue(errorShown("CONNECTION"));
        stalker(portal.address() + "/c/");
        open("▶"); click("›");
        choose("Eski Uydu");
        assertTrue(errorShown("STREAM_FORMAT"));
    }

    // ---- driving the app as a user does ----

    void start(String mac) {
        if (controller != null) controller.pause().stop().destroy();
        if (mac != null) RuntimeEnvironment.getApplication().getSharedPreferences("MainActivity", Context.MODE_PRIVATE).edit().putString("portal_mac", mac).commit();
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        a = controller.get();
    }

    SharedPreferences prefs() { return a.getPreferences(Context.MODE_PRIVATE); }

    void stalker(String address) throws Exception { connect(true, address, "", "", true); }

    void xtream(String address, String user, String password) throws Exception { connect(false, address, user, password, true); }

    void connect(boolean stalker, String address, String user, String password, boolean wait) throws Exception {
        if (ShadowAlertDialog.getLatestAlertDialog() != null) ShadowAlertDialog.getLatestAlertDialog().dismiss();
        ShadowDialog.reset();
        open("⇄"); click(stalker ? "Stalker / MAC" : "Xtream Codes");
        List<EditText> fields = find(a.getWindow().getDecorView(), EditText.class);
        fields.get(0).setText(address);
        if (!stalker) { fields.get(1).setText(user); fields.get(2).setText(password); }
        List<Button> buttons = find(a.getWindow().getDecorView(), Button.class);
        buttons.get(buttons.size() - 1).performClick();
        if (wait) settle(); else shadowOf(Looper.getMainLooper()).idle();
    }

    boolean errorShown(String code) {
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        return d != null && d.isShowing() && shadowOf(d).getMessage().toString().endsWith("\n\n" + code);
    }

    void back() throws Exception { a.onBackPressed(); settle(); }

    void click(String prefix) throws Exception { click(a.getWindow().getDecorView(), prefix); }

    void click(View root, String prefix) throws Exception {
        List<Button> buttons = find(root, Button.class);
        buttons.removeIf(b -> !b.getText().toString().startsWith(prefix));
        if (buttons.isEmpty()) throw new AssertionError("no button " + prefix);
        buttons.get(0).performClick();
        settle();
    }

    /** A tile of the home screen. */
    void open(String tile) throws Exception { if (!"home".equals(get("screen"))) click("⌂"); click(tile); }

    void press(int which) throws Exception { dialog().getButton(which).performClick(); settle(); }

    AlertDialog dialog() { return ShadowAlertDialog.getLatestAlertDialog(); }

    void choose(String name) throws Exception {
        ListView list = list(false);
        int i = names().indexOf(name);
        list.getOnItemClickListener().onItemClick(list, null, i, i);
        settle();
    }

    /** The list of items; on a wide screen the list of categories (an ArrayAdapter) stands beside it. */
    ListView list(boolean categories) {
        return find(a.getWindow().getDecorView(), ListView.class).stream().filter(l -> l.getAdapter() instanceof ArrayAdapter == categories).findFirst().get();
    }

    List<String> names() {
        List<String> names = new ArrayList<>();
        ListView list = list(false);
        for (int i = 0; i < list.getAdapter().getCount(); i++) names.add(list.getAdapter().getItem(i).toString());
        return names;
    }

    List<View> rows() { List<View> rows = new ArrayList<>(); for (int i = 0; i < list(false).getChildCount(); i++) rows.add(list(false).getChildAt(i)); return rows; }

    /** The width of the picture an image view shows, 0 for none. */
    static int width(ImageView view) { return view.getDrawable() instanceof BitmapDrawable ? ((BitmapDrawable) view.getDrawable()).getBitmap().getWidth() : 0; }

    ViewGroup player() throws Exception { return (ViewGroup) get("player"); }

    MediaPlayer mp() { try { return (MediaPlayer) field(player(), "mp"); } catch (Exception e) { return null; } }

    List<String> texts() {
        List<String> out = new ArrayList<>();
        for (TextView v : find(a.getWindow().getDecorView(), TextView.class)) out.add(v.getText().toString());
        return out;
    }

    Object get(String name) throws Exception { return field(a, name); }

    static Object field(Object o, String name) throws Exception {
        Field f = o.getClass().getDeclaredField(name); f.setAccessible(true); return f.get(o);
    }

    static <T extends View> List<T> find(View v, Class<T> type) {
        List<T> out = new ArrayList<>();
        if (type.isInstance(v)) out.add(type.cast(v));
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) out.addAll(find(((ViewGroup) v).getChildAt(i), type));
        return out;
    }

    /** Idles the main looper until the worker thread has posted its result. */
    void settle() throws Exception { await(() -> (Boolean) get("busy") ? null : true); }

    interface Value<T> { T get() throws Exception; }

    <T> T await(Value<T> value) throws Exception {
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            T v = value.get();
            if (v != null) return v;
            Thread.sleep(20);
        }
        throw new AssertionError("timed out");
    }

    void waitFor(BooleanSupplier condition) throws Exception { await(() -> condition.getAsBoolean() ? true : null); }
}
