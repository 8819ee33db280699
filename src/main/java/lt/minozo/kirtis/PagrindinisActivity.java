/*
 * Hosts a web UI loaded from the app's bundled assets in a WebView and acts as its native back
 * end. Script calls come in through the KirtisJava bridge and run on a thread pool in vykdyti.
 * Each result or error goes back through atsakyti as a posted K._ats call carrying the same
 * numeric id, and unprompted events go through ivykis to K._iv. A notification payload taken from
 * an intent waits in laukiaPranesimas until the UI sends 'pradzia', which sets paruosta. The Lan
 * instance and a Wi-Fi multicast lock start on request, are released in onStop, restart in onStart
 * while lanNorima is set, and are dropped for good on logout or destroy.
 */
package lt.minozo.kirtis;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.NotificationManager;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.webkit.ConsoleMessage;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import androidx.activity.ComponentActivity;
import androidx.activity.EdgeToEdge;
import androidx.activity.OnBackPressedCallback;
import androidx.activity.SystemBarStyle;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.PickVisualMediaRequest;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Fields here are used from both the main thread and pool threads. Flags read across threads are
 * volatile, and the Lan start and stop pair is synchronized on the activity itself.
 */
public class PagrindinisActivity extends ComponentActivity {

    private static final String ZYMA = "Kirtis";
    /**
     * A clip id given to lan_ikelti must be exactly twelve lowercase ASCII letters or digits, so
     * nothing else can be spliced into the /klipai/<id>/ikelti path.
     */
    private static final Pattern KLIPO_ID = Pattern.compile("^[a-z0-9]{12}$");

    private WebView wv;
    /**
     * saknis holds turinys and any fullscreen video view, while turinys holds the WebView and
     * receives the inset padding.
     */
    private FrameLayout saknis, turinys;
    /**
     * pilnas is non-null exactly while a fullscreen custom view is attached, and pilnoAtgal is the
     * callback that closes it, also used by the back button.
     */
    private View pilnas;
    private WebChromeClient.CustomViewCallback pilnoAtgal;

    private Lan lan;
    private WifiManager.MulticastLock multi;

    /**
     * Pool threads use this handler to reach the main looper for every WebView call and activity
     * start.
     */
    private final Handler ui = new Handler(Looper.getMainLooper());
    /**
     * Bridge commands, photo encoding and Lan restarts run here. It is shut down in onDestroy.
     */
    private final ExecutorService gijos = Executors.newCachedThreadPool();

    private ActivityResultLauncher<String> leidimas;
    private ActivityResultLauncher<PickVisualMediaRequest> nuotrauka;
    /**
     * The latch and leidimoAts hand a permission answer from the main-thread result callback to
     * prasytiLeidimo, which blocks on a pool thread.
     */
    private CountDownLatch leidimoLaukimas;
    private volatile boolean leidimoAts;
    /** Held by prasytiLeidimo while it waits; not the activity, so onStop and onDestroy don't wait. */
    private final Object leidimoUzraktas = new Object();

    /**
     * Becomes true when the UI sends 'pradzia'. Before that, intent payloads are stored instead of
     * sent, and onResume sends no 'grizo' event.
     */
    private volatile boolean paruosta;
    /** Pranešimas, laukiantis, kol UI pasiruoš jį priimti. */
    private volatile String laukiaPranesimas;
    /** Ar Lan paleisti iš naujo, kai programa vėl tampa matoma (onStart). */
    private volatile boolean lanNorima;

    @SuppressLint({"SetJavaScriptEnabled", "JavascriptInterface"})
    @Override
    protected void onCreate(Bundle b){
        // Both system bars are drawn dark over the content, and the inset listener below then pads
        // the content clear of them.
        EdgeToEdge.enable(this,
                SystemBarStyle.dark(0xFF000000),
                SystemBarStyle.dark(0xFF0c0c10));
        super.onCreate(b);

        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        // Launchers are registered here in onCreate because activity-result registration has to
        // happen before the activity reaches the started state.
        leidimas = registerForActivityResult(
                new ActivityResultContracts.RequestPermission(), ok -> {
                    // The answer is stored before the countdown, so the waiting thread reads it
                    // once await returns.
                    leidimoAts = ok;
                    CountDownLatch l = leidimoLaukimas;
                    if (l != null) l.countDown();
                });
        nuotrauka = registerForActivityResult(
                new ActivityResultContracts.PickVisualMedia(), this::nuotraukaPasirinkta);

        saknis = new FrameLayout(this);
        saknis.setBackgroundColor(0xFF000000);
        turinys = new FrameLayout(this);
        saknis.addView(turinys, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        wv = new WebView(this);
        wv.setBackgroundColor(0xFF000000);
        turinys.addView(wv, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        setContentView(saknis);

        // Turinys atitraukiamas nuo sistemos juostų, klaviatūros ir iškirpos.
        ViewCompat.setOnApplyWindowInsetsListener(turinys, (v, ins) -> {
            // For each side the largest of the three inset kinds is used. For example, a 24 px
            // status bar and a 300 px keyboard give top padding 24 and bottom padding 300.
            Insets s = ins.getInsets(WindowInsetsCompat.Type.systemBars()
                    | WindowInsetsCompat.Type.ime()
                    | WindowInsetsCompat.Type.displayCutout());
            v.setPadding(s.left, s.top, s.right, s.bottom);
            // Returning CONSUMED keeps the insets from reaching the WebView, so it is not padded a
            // second time.
            return WindowInsetsCompat.CONSUMED;
        });

        WebSettings s = wv.getSettings();
        s.setJavaScriptEnabled(true);
        // DOM storage lets the UI keep local data. File and content access are off, and media may
        // autoplay without a tap.
        s.setDomStorageEnabled(true);
        s.setAllowFileAccess(false);
        s.setAllowContentAccess(false);
        s.setMediaPlaybackRequiresUserGesture(false);
        // A fixed 100 percent text zoom keeps the system font scale from resizing the UI.
        s.setTextZoom(100);
        s.setSupportZoom(false);
        s.setUserAgentString(s.getUserAgentString() + " Kirtis/1.6.0");
        WebView.setWebContentsDebuggingEnabled(false);

        // Only the @JavascriptInterface method kviesti of Tiltas is reachable from script under
        // this name.
        wv.addJavascriptInterface(new Tiltas(), "KirtisJava");

        wv.setWebViewClient(new WebViewClient(){
            @Override
            public boolean shouldOverrideUrlLoading(WebView w, WebResourceRequest rq){
                // Bundled UI pages stay in the WebView, https links go to an external app, and
                // every other URL, including http and other file paths, is blocked by returning
                // true.
                Uri u = rq.getUrl();
                // Programos turinys iš file:///android_asset/ui/ kraunamas pačiame WebView.
                if ("file".equals(u.getScheme()) && u.getPath() != null
                        && u.getPath().startsWith("/android_asset/ui/")) return false;
                // Išorinės https nuorodos atidaromos naršyklėje.
                if ("https".equals(u.getScheme())) atidaryti(u.toString());
                return true;
            }
        });

        wv.setWebChromeClient(new WebChromeClient(){
            @Override public void onShowCustomView(View v, CustomViewCallback cb){
                // A second fullscreen request while one is showing is refused at once through its
                // own hidden callback.
                if (pilnas != null){ cb.onCustomViewHidden(); return; }
                pilnas = v;
                pilnoAtgal = cb;
                v.setBackgroundColor(0xFF000000);
                saknis.addView(v, new FrameLayout.LayoutParams(
                        FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
                // Pilname ekrane sistemos juostos paslepiamos.
                WindowInsetsControllerCompat c = WindowCompat.getInsetsController(getWindow(), saknis);
                c.setSystemBarsBehavior(WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
                c.hide(WindowInsetsCompat.Type.systemBars());
                // Fullscreen video follows the sensor in landscape, and onHideCustomView restores
                // portrait.
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
            }
            @Override public void onHideCustomView(){
                // Guards against a hide call when nothing is shown.
                if (pilnas == null) return;
                saknis.removeView(pilnas);
                pilnas = null;
                pilnoAtgal = null;
                WindowInsetsControllerCompat c = WindowCompat.getInsetsController(getWindow(), saknis);
                c.show(WindowInsetsCompat.Type.systemBars());
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            }
            @Override public Bitmap getDefaultVideoPoster(){
                // A 1x1 ARGB_8888 bitmap starts fully transparent, so no default poster image
                // appears.
                return Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
            }
            // Returning true marks every page console message as handled.
            @Override public boolean onConsoleMessage(ConsoleMessage m){ return true; }
        });

        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true){
            @Override public void handleOnBackPressed(){
                // Back first closes fullscreen video by asking the WebView to leave it.
                if (pilnoAtgal != null){ pilnoAtgal.onCustomViewHidden(); return; }
                // UI pats sprendžia, ar apdoroja „atgal“; jei ne, programa nuleidžiama į foną.
                wv.evaluateJavascript("window.K&&K.atgal?K.atgal():false", r -> {
                    // The callback gets the script result as JSON text. Only a literal true keeps
                    // the app in front, while false, null when K is absent, or any other value
                    // moves the task to the back.
                    if (!"true".equals(r)) moveTaskToBack(true);
                });
            }
        });

        // On a cold start paruosta is still false, so a payload from the launch intent is stored
        // for 'pradzia'.
        pranesimasIs(getIntent());

        Tikrintojas.planuoti(this);

        wv.loadUrl("file:///android_asset/ui/index.html");
    }

    @Override
    protected void onNewIntent(Intent intent){
        super.onNewIntent(intent);
        // setIntent makes getIntent return the newest intent.
        setIntent(intent);
        pranesimasIs(intent);
    }

    /** Pranešimas iš intent'o perduodamas UI iškart, jei jis jau paklausė 'pradzia',
     *  kitaip paliekamas laukti. */
    private void pranesimasIs(Intent intent){
        // The extra is removed after reading, so a later call with the same Intent object finds
        // nothing.
        String p = intent == null ? null : intent.getStringExtra("pranesimas");
        if (p == null) return;
        intent.removeExtra("pranesimas");
        String json;
        // Parsing and reserializing makes sure the text is a JSON object before it is spliced raw
        // into script. An invalid payload, or one that is an array or a plain string, is logged
        // and dropped.
        try { json = new JSONObject(p).toString(); }
        catch (Exception e){
            Log.w(ZYMA, "pranesimas", e);
            return;
        }
        // Once the UI is ready, the payload goes out as an 'atidaryti' event instead of waiting.
        if (paruosta) ivykis("atidaryti", json);
        else laukiaPranesimas = json;
    }

    @Override
    protected void onResume(){
        super.onResume();
        wv.onResume();
        if (paruosta) ivykis("grizo", "null");
    }

    @Override
    protected void onPause(){
        wv.onPause();
        super.onPause();
    }

    @Override
    protected void onStart(){
        super.onStart();
        // lanNorima is set by lanIjungti and cleared only by lanIsjungti(true). The restart runs
        // on the pool because lanIjungti is synchronized and does network setup, and a failure
        // reaches the UI as a lan event with yra false.
        if (lanNorima) gijos.execute(() -> {
            try { lanIjungti(); } catch (Exception e){
                ivykis("lan", "{\"yra\":false,\"klaida\":" + JSONObject.quote(e.getMessage()) + "}");
            }
        });
    }

    @Override
    protected void onStop(){
        // Sustojus Lan ir multicast užraktas atleidžiami.
        lanIsjungti(false);
        super.onStop();
    }

    @Override
    protected void onDestroy(){
        lanIsjungti(true);
        // shutdownNow interrupts running tasks and rejects new ones before the WebView is
        // destroyed.
        gijos.shutdownNow();
        wv.destroy();
        super.onDestroy();
    }

    // ── Komunikacija su UI ─────────────────────────────────────────────────

    /** Kviečiama ir iš kitų gijų, o WebView galima kviesti tik iš UI gijos. */
    private void ivykis(String tipas, String korpusas){
        // tipas is quoted, but korpusas is inserted raw, so callers must pass valid JSON text. For
        // example, eiga("apk", 40) posts window.K&&K._iv("eiga",{"darbas":"apk","p":40}), and the
        // window.K guard makes it do nothing while K is undefined.
        String js = "window.K&&K._iv(" + JSONObject.quote(tipas) + "," + korpusas + ")";
        ui.post(() -> wv.evaluateJavascript(js, null));
    }

    private void atsakyti(int id, String duomenys, String klaida, String raktas){
        // duomenys is raw JSON, while klaida and raktas are quoted. A failed call with id 5
        // becomes K._ats(5,null,"message","klaida").
        String js = "window.K&&K._ats(" + id + ","
                + (duomenys == null ? "null" : duomenys) + ","
                + (klaida == null ? "null" : JSONObject.quote(klaida)) + ","
                + (raktas == null ? "null" : JSONObject.quote(raktas)) + ")";
        ui.post(() -> wv.evaluateJavascript(js, null));
    }

    private final class Tiltas {
        @JavascriptInterface
        public void kviesti(int id, String komanda, String argumentai){
            gijos.execute(() -> {
                try {
                    // Null or empty arguments become {}. Malformed JSON throws and is reported by
                    // the generic catch below.
                    JSONObject a = new JSONObject(argumentai == null || argumentai.isEmpty() ? "{}" : argumentai);
                    Object rez = vykdyti(komanda, a);
                    // A null result becomes null and a String is quoted. Any other value, such as
                    // a JSONObject or Boolean, uses toString, so Boolean true becomes true.
                    String js = rez == null ? "null"
                            : rez instanceof String ? JSONObject.quote((String) rez) : rez.toString();
                    atsakyti(id, js, null, null);
                } catch (Api.Klaida e){
                    // An Api.Klaida keeps its own raktas. Any other exception is logged and sent
                    // with raktas "klaida", using toString when it has no message.
                    atsakyti(id, null, e.getMessage(), e.raktas);
                } catch (Exception e){
                    Log.w(ZYMA, komanda, e);
                    atsakyti(id, null, e.getMessage() == null ? e.toString() : e.getMessage(), "klaida");
                }
            });
        }
    }

    /**
     * Runs on a pool thread, so commands that touch the UI or start activities post that work to
     * ui and return null at once.
     */
    private Object vykdyti(String k, JSONObject a) throws Exception {
        switch (k){
            case "pradzia": {
                // Set first, so events raised from here on are sent straight to the UI.
                paruosta = true;
                JSONObject r = new JSONObject();
                r.put("prisijunges", Nust.zetonas(this) != null);
                String v = Nust.vartotojas(this);
                // The stored user JSON string is parsed back into an object, or sent as null if
                // none is stored.
                r.put("vartotojas", v == null ? JSONObject.NULL : new JSONObject(v));
                r.put("kalba", Nust.kalba(this));
                r.put("versija", "1.6.0");
                r.put("kodas", 7);
                r.put("serveris", Nust.serveris(this));
                r.put("derinimas", false);
                r.put("pranesimai", Nust.pranesimai(this));
                r.put("pranesimuLeidimas", pranesimaiLeidziami());
                // Laukiantis pranešimas perduodamas tik vieną kartą.
                String p = laukiaPranesimas;
                laukiaPranesimas = null;
                r.put("pranesimas", p == null ? JSONObject.NULL : new JSONObject(p));
                return r;
            }
            case "api": {
                String metodas = a.optString("m", "GET");
                String p = a.optString("p");
                // The path must start with /api/ and contain no "..". String.matches checks the
                // whole method name, so a lowercase "get" is rejected.
                if (!p.startsWith("/api/") || p.contains("..")) throw new Exception("Neleistinas kelias");
                if (!metodas.matches("GET|POST|PATCH|PUT|DELETE")) throw new Exception("Neleistinas metodas");
                Object rez = api(metodas, p, a.optJSONObject("b"));
                // A GET of /api/as also caches the returned user. Any GET under /api/pranesimai
                // passes each listed id, or 0 when an id is missing, to Nust.paskutinis in list
                // order.
                if ("GET".equals(metodas) && p.equals("/api/as") && rez instanceof JSONObject)
                    Nust.vartotojas(this, rez.toString());
                if ("GET".equals(metodas) && p.startsWith("/api/pranesimai") && rez instanceof JSONObject){
                    JSONArray s = ((JSONObject) rez).optJSONArray("pranesimai");
                    if (s != null) for (int i = 0; i < s.length(); i++)
                        Nust.paskutinis(this, s.getJSONObject(i).optInt("id"));
                }
                return rez;
            }
            // prisijungti sends vardas and slaptazodis, the other two send pastas and kodas, and
            // atkurti also adds slaptazodis. The request goes out without a token, and the token
            // is stored before the user object is read.
            case "prisijungti": case "atkurti": case "patvirtinti": {
                JSONObject b = new JSONObject();
                if ("prisijungti".equals(k)){
                    b.put("vardas", a.optString("vardas"));
                    b.put("slaptazodis", a.optString("slaptazodis"));
                } else {
                    b.put("pastas", a.optString("pastas"));
                    b.put("kodas", a.optString("kodas"));
                    if ("atkurti".equals(k)) b.put("slaptazodis", a.optString("slaptazodis"));
                }
                b.put("irenginys", "Android: " + Build.MANUFACTURER + " " + Build.MODEL);
                JSONObject r = (JSONObject) Api.uzklausa(Nust.serveris(this), null, "POST", "/api/" + k, b.toString());
                Nust.zetonas(this, r.getString("zetonas"));
                JSONObject v = r.getJSONObject("vartotojas");
                Nust.vartotojas(this, v.toString());
                // Rescheduled after each successful sign-in.
                Tikrintojas.planuoti(this);
                return v;
            }
            case "atsijungti": {
                // A server-side refusal is ignored, and the local session is cleared anyway.
                try { api("POST", "/api/atsijungti", new JSONObject()); }
                catch (Api.Klaida ignored){ /* ir taip atsijungiam */ }
                atsijungtiVietoje();
                return null;
            }
            case "lan": {
                // A true ijungti starts Lan or reports its current status. Any other value stops
                // Lan and clears lanNorima.
                if (a.optBoolean("ijungti")) return lanIjungti();
                lanIsjungti(true);
                return null;
            }
            case "lan_klipai": {
                // A local copy is used so that a concurrent lanIsjungti setting the field to null
                // cannot break this command partway through.
                Lan l = lan;
                if (l == null || !l.prisijungta()) throw new Api.Klaida(0, "nera_pc", "Kompiuteris nerastas.");
                JSONObject s = new JSONObject(l.json("GET", "/klipai"));
                JSONArray kl = s.optJSONArray("klipai");
                // Each clip gets its video and cover addresses from l.adresas, using the mp4 and
                // jpg kinds.
                if (kl != null) for (int i = 0; i < kl.length(); i++){
                    JSONObject o = kl.getJSONObject(i);
                    String id = o.optString("id");
                    o.put("video", l.adresas(id, "mp4"));
                    o.put("virselis", l.adresas(id, "jpg"));
                }
                return s;
            }
            case "lan_ikelti": {
                Lan l = lan;
                String id = a.optString("id");
                // The id is checked before the connection, so a malformed id is rejected even when
                // no PC is connected.
                if (!KLIPO_ID.matcher(id).matches()) throw new Exception("Blogas klipas");
                if (l == null || !l.prisijungta()) throw new Api.Klaida(0, "nera_pc", "Kompiuteris nerastas.");
                return new JSONObject(l.json("POST", "/klipai/" + id + "/ikelti"));
            }
            case "i_galerija": {
                // The URL must pass leistinas before anything is downloaded. Below API 29, this
                // pool thread blocks for up to 120 seconds waiting for the write permission.
                String url = leistinas(a.optString("url"));
                if (Build.VERSION.SDK_INT < 29 && !prasytiLeidimo(Manifest.permission.WRITE_EXTERNAL_STORAGE))
                    throw new Api.Klaida(0, "leidimas", "Reikia leidimo įrašyti į galeriją.");
                // darbas labels the progress events that eiga sends while the file downloads.
                String darbas = a.optString("darbas");
                return Failai.galerija(this, url, a.optString("vardas"),
                        p -> eiga(darbas, p));
            }
            case "dalintis_video": {
                String url = leistinas(a.optString("url"));
                String darbas = a.optString("darbas");
                // Failai.dalinimui yields the content Uri that is shared with read permission
                // granted.
                Uri u = Failai.dalinimui(this, url, a.optString("vardas"),
                        p -> eiga(darbas, p));
                Intent i = new Intent(Intent.ACTION_SEND).setType("video/mp4")
                        .putExtra(Intent.EXTRA_STREAM, u)
                        .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                // Kad gavėjas tikrai matytų turinį.
                i.setClipData(ClipData.newRawUri("", u));
                // The chooser also carries the read grant, and it is started on the main thread.
                ui.post(() -> startActivity(Intent.createChooser(i, null)
                        .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)));
                return null;
            }
            case "dalintis_tekstas": {
                Intent i = new Intent(Intent.ACTION_SEND).setType("text/plain")
                        .putExtra(Intent.EXTRA_TEXT, a.optString("tekstas"));
                ui.post(() -> startActivity(Intent.createChooser(i, null)));
                return null;
            }
            case "nuotrauka_rinktis": {
                // The picker must be launched on the main thread. Its result goes to
                // nuotraukaPasirinkta, and a launch failure is reported as a nuotrauka event with
                // klaida.
                ui.post(() -> {
                    try {
                        nuotrauka.launch(new PickVisualMediaRequest.Builder()
                                .setMediaType(ActivityResultContracts.PickVisualMedia.ImageOnly.INSTANCE)
                                .build());
                    } catch (Exception e){
                        Log.w(ZYMA, "galerija", e);
                        ivykis("nuotrauka", "{\"klaida\":true}");
                    }
                });
                return null;
            }
            case "pranesimu_nustatymai": {
                ui.post(() -> {
                    try {
                        startActivity(new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                                .putExtra(Settings.EXTRA_APP_PACKAGE, getPackageName()));
                    } catch (Exception ignored){ }
                });
                return null;
            }
            case "pranesimai": {
                boolean on = a.optBoolean("ijungti");
                // On API 33 and later, turning notifications on asks for POST_NOTIFICATIONS and
                // waits for the answer. The setting is stored whatever the answer, and the reply
                // reports both the stored flag and the system's actual state.
                if (on && Build.VERSION.SDK_INT >= 33)
                    prasytiLeidimo(Manifest.permission.POST_NOTIFICATIONS);
                Nust.pranesimai(this, on);
                Tikrintojas.planuoti(this);
                JSONObject r = new JSONObject();
                r.put("pranesimai", on);
                r.put("pranesimuLeidimas", pranesimaiLeidziami());
                return r;
            }
            case "atidaryti": {
                atidaryti(a.optString("url"));
                return null;
            }
            case "atnaujinimas": {
                // 404 reiškia, kad serveris atnaujinimo nepaskelbė.
                Object o;
                try {
                    // The update manifest is fetched without a token.
                    o = Api.uzklausa(Nust.serveris(this), null, "GET", "/android.json", null);
                } catch (Api.Klaida e){
                    // A 404 maps to null, and every other error propagates.
                    if (e.kodas == 404) return null;
                    throw e;
                }
                if (!(o instanceof JSONObject)) return null;
                JSONObject s = (JSONObject) o;
                int naujas = s.optInt("kodas");
                // naujesne is true only when the server's kodas is above 7, the same build code
                // sent in 'pradzia'. A kodas of 8 gives true, and a missing kodas reads as 0 and
                // gives false.
                s.put("naujesne", naujas > 7);
                return s;
            }
            case "atnaujinti": {
                // Without the install permission, the settings screen is opened and reikia_leidimo
                // is returned, so the UI can ask again later.
                if (!getPackageManager().canRequestPackageInstalls()){
                    // Be leidimo diegti atidaromi sistemos nustatymai.
                    ui.post(() -> {
                        try {
                            startActivity(new Intent(
                                    Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                                    Uri.parse("package:" + getPackageName())));
                        } catch (Exception ignored){ }
                    });
                    JSONObject r = new JSONObject();
                    r.put("reikia_leidimo", true);
                    return r;
                }
                // The manifest is fetched again here. The APK is downloaded with the manifest's
                // sha256 passed to Failai.apk, and progress is reported under the label "apk".
                JSONObject nt = (JSONObject) Api.uzklausa(Nust.serveris(this), null, "GET", "/android.json", null);
                if (nt.optInt("kodas") <= 7) throw new Exception("Jau naujausia versija");
                Uri u = Failai.apk(this, Nust.serveris(this) + "/atsisiusti/Kirtis.apk",
                        nt.getString("sha256"), p -> eiga("apk", p));
                Intent i = new Intent(Intent.ACTION_VIEW)
                        .setDataAndType(u, "application/vnd.android.package-archive")
                        .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NEW_TASK);
                ui.post(() -> startActivity(i));
                return null;
            }
            case "serveris": {
                // This command is rejected on every call.
                throw new Exception("Neleidžiama");
            }
            case "kopijuoti": {
                String t = a.optString("tekstas");
                ui.post(() -> {
                    // The copied text carries ZYMA as its clip label.
                    ClipboardManager cm = getSystemService(ClipboardManager.class);
                    if (cm != null) cm.setPrimaryClip(ClipData.newPlainText(ZYMA, t));
                });
                return null;
            }
            case "kalba":
                // Stores the language and then calls Tikrintojas.kanalas.
                Nust.kalba(this, a.optString("kalba"));
                Tikrintojas.kanalas(this);
                return null;
            default:
                // An unknown command reaches the UI as an error with raktas "klaida".
                throw new Exception("Nežinoma komanda: " + k);
        }
    }

    // ── Pagalbiniai ────────────────────────────────────────────────────────

    private Object api(String m, String kelias, JSONObject b) throws Api.Klaida {
        // The token is read once, so the catch below can tell whether the request was sent with
        // one.
        String z = Nust.zetonas(this);
        try {
            return Api.uzklausa(Nust.serveris(this), z, m, kelias, b == null ? null : b.toString());
        } catch (Api.Klaida e){
            // 401 su žetonu: sesija nebegalioja, atsijungiama vietoje ir pranešama UI.
            if (e.kodas == 401 && z != null && "neprisijunges".equals(e.raktas)){
                atsijungtiVietoje();
                ivykis("atsijungta", "null");
            }
            throw e;
        }
    }

    /**
     * Clears the stored token, reschedules, stops Lan and clears lanNorima, then cancels every
     * notification this app has posted.
     */
    private void atsijungtiVietoje(){
        Nust.zetonas(this, null);
        Tikrintojas.planuoti(this);
        lanIsjungti(true);
        NotificationManager nm = getSystemService(NotificationManager.class);
        if (nm != null) nm.cancelAll();
    }

    private boolean pranesimaiLeidziami(){
        NotificationManager nm = getSystemService(NotificationManager.class);
        return nm != null && nm.areNotificationsEnabled();
    }

    /**
     * Returns true at once if the permission is already granted. Otherwise it posts the request
     * and waits up to 120 seconds, and on timeout or interrupt it returns leidimoAts, which stays
     * false unless the callback arrived. The lock is leidimoUzraktas, so one request is pending at
     * a time while lanIjungti, lanIsjungti and the main thread go on.
     */
    private boolean prasytiLeidimo(String lt){
        synchronized (leidimoUzraktas){
            if (checkSelfPermission(lt) == PackageManager.PERMISSION_GRANTED) return true;
            CountDownLatch l = leidimoLaukimas = new CountDownLatch(1);
            leidimoAts = false;
            ui.post(() -> leidimas.launch(lt));
            try { l.await(120, TimeUnit.SECONDS); } catch (InterruptedException ignored){ }
            return leidimoAts;
        }
    }

    private void nuotraukaPasirinkta(Uri uri){
        // A null Uri means the picker was cancelled, and no event is sent.
        if (uri == null) return; // atsisakyta
        gijos.execute(() -> {
            try {
                // Decoding runs off the main thread with the value 1024 passed to
                // Failai.paveikslelis. The bitmap is encoded as quality-90 JPEG and recycled once
                // compressed.
                Bitmap b = Failai.paveikslelis(this, uri, 1024);
                ByteArrayOutputStream os = new ByteArrayOutputStream();
                b.compress(Bitmap.CompressFormat.JPEG, 90, os);
                b.recycle();
                // NO_WRAP keeps the Base64 text on one line, and its characters need no escaping
                // inside the JSON string literal.
                ivykis("nuotrauka", "{\"data\":\"data:image/jpeg;base64,"
                        + Base64.encodeToString(os.toByteArray(), Base64.NO_WRAP) + "\"}");
            } catch (Exception | OutOfMemoryError e){
                Log.w(ZYMA, "nuotrauka", e);
                ivykis("nuotrauka", "{\"klaida\":true}");
            }
        });
    }

    private void eiga(String darbas, int procentai){
        ivykis("eiga", "{\"darbas\":" + JSONObject.quote(darbas) + ",\"p\":" + procentai + "}");
    }

    /** Leidžiami tik serverio {@code /v/} arba Lan proksio klipų adresai. */
    private String leistinas(String url) throws Exception {
        if (url.startsWith(Nust.serveris(this) + "/v/")) return url;
        Lan l = lan;
        if (l != null && l.proksioAdresas() != null && url.startsWith(l.proksioAdresas() + "/klipai/")) return url;
        throw new Exception("Neleistinas adresas");
    }

    private void atidaryti(String url){
        // Non-https URLs are silently ignored, and a missing handler app is swallowed.
        if (!url.startsWith("https://")) return;
        ui.post(() -> {
            try { startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url))); }
            catch (Exception ignored){ } // nėra kuo atidaryti
        });
    }

    /**
     * Idempotentiškai: paleidžia, jei dar nėra, sugrąžina dabartinę {@code {pc,yra}}
     * būseną.
     */
    private synchronized JSONObject lanIjungti() throws Exception {
        // Set before any failure can happen, so a failed start is retried on the next onStart.
        lanNorima = true;
        if (lan == null){
            String v = Nust.vartotojas(this);
            // Needs the cached user JSON with its id and vietinis_raktas fields.
            if (v == null) throw new Exception("Neprisijungta");
            JSONObject vartotojas = new JSONObject(v);

            WifiManager wm = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            // The lock is created once and is not reference-counted, so a single release frees it
            // however many times it was acquired.
            if (wm != null && multi == null){
                multi = wm.createMulticastLock("kirtis");
                multi.setReferenceCounted(false);
                multi.acquire();
            }

            Lan l = new Lan(vartotojas.getInt("id"), vartotojas.getString("vietinis_raktas"),
                    null, new Lan.Stebetojas(){
                // Status changes reported by the Stebetojas are forwarded to the UI as lan events,
                // and zurnalas output is discarded.
                @Override public void busena(String pc, boolean yra){
                    try {
                        JSONObject b = new JSONObject();
                        b.put("pc", pc == null ? JSONObject.NULL : pc);
                        b.put("yra", yra);
                        ivykis("lan", b.toString());
                    } catch (Exception ignored){ }
                }
                @Override public void zurnalas(String z){ }
            });
            try { l.paleisti(); }
            catch (IOException e){
                // Here lan is still null, so this releases only the multicast lock and leaves
                // lanNorima set.
                lanIsjungti(false);
                throw new Exception("Nepavyko įjungti kompiuterio paieškos: " + e.getMessage());
            }
            // The field is assigned only after paleisti succeeds.
            this.lan = l;
        }
        // Returns the current pc and yra status whether Lan was just started or already running.
        JSONObject b = new JSONObject();
        b.put("pc", lan.pc() == null ? JSONObject.NULL : lan.pc());
        b.put("yra", lan.prisijungta());
        return b;
    }

    /** {@code reikia == true}: Lan nebepaleidžiamas iš naujo per onStart. */
    private synchronized void lanIsjungti(boolean reikia){
        // Safe to call repeatedly. It closes and clears Lan if present, then releases the
        // multicast lock and ignores errors from that release.
        if (reikia) lanNorima = false;
        if (lan != null){
            lan.close();
            lan = null;
        }
        if (multi != null){
            try { multi.release(); } catch (Exception ignored){ }
            multi = null;
        }
    }
}
