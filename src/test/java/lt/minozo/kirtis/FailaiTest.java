package lt.minozo.kirtis;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.provider.Settings;
import android.view.View;
import android.webkit.WebChromeClient;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.Base64;
import java.util.List;

import javax.imageio.ImageIO;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import stubs.Serveris;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = Aplinka.Irasantis.class)
public class FailaiTest {

    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    private Serveris s;
    private Aplinka a;
    private final byte[] turinys = new byte[50000];

    private void paleisti(String... papildomi) throws Exception {
        for (int i = 0; i < turinys.length; i++) turinys[i] = (byte) (i * 3);
        Files.write(new File(tmp.getRoot(), "klipas.mp4").toPath(), turinys);
        String[] args = new String[3 + papildomi.length];
        args[0] = "0";
        args[1] = "stubs/serveris.json";
        args[2] = "media=" + tmp.getRoot();
        System.arraycopy(papildomi, 0, args, 3, papildomi.length);
        s = Serveris.paleisti(args);
        a = new Aplinka("http://127.0.0.1:" + s.prievadas());
    }

    @After public void uzdaryti(){
        if (a != null) a.uzdaryti();
        if (s != null) s.stop();
    }

    private String v(){ return Nust.serveris(a.ctx) + "/v/klipas.mp4"; }

    private Intent pradeta() throws Exception {
        return Aplinka.laukti(() -> shadowOf(a.veikla).getNextStartedActivity());
    }

    @Test public void galerijaIrAdresai() throws Exception {
        paleisti();
        assertEquals("Neleistinas adresas", a.kviesti("i_galerija",
                new JSONObject().put("url", "http://127.0.0.1:1/v/klipas.mp4").toString()).getString(2));
        assertTrue(a.ivykiai("eiga").isEmpty());
        String u = a.kviesti("i_galerija", new JSONObject().put("url", v()).put("vardas", "Mano klipas")
                .put("darbas", "g1").toString()).getString(1);
        assertTrue(u, u.startsWith("content://media/external_primary/video/"));
        List<Object> e = a.ivykiai("eiga");
        JSONObject pask = (JSONObject) e.get(e.size() - 1);
        assertEquals("g1", pask.getString("darbas"));
        assertEquals(100, pask.getInt("p"));
    }

    @Test public void dalinimasisIrKopijavimas() throws Exception {
        paleisti();
        a.kviesti("dalintis_video", new JSONObject().put("url", v()).put("vardas", "klipas").toString());
        Intent c = pradeta();
        assertEquals(Intent.ACTION_CHOOSER, c.getAction());
        Intent i = c.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("video/mp4", i.getType());
        Uri u = i.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("lt.minozo.kirtis.failai", u.getAuthority());
        assertEquals(u, i.getClipData().getItemAt(0).getUri());
        assertTrue((i.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        assertArrayEquals(turinys, Files.readAllBytes(new File(a.ctx.getCacheDir(), "failai/klipas.mp4").toPath()));

        a.kviesti("dalintis_tekstas", "{\"tekstas\":\"Žiūrėk\"}");
        assertEquals("Žiūrėk", ((Intent) pradeta().getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT));
        a.kviesti("kopijuoti", "{\"tekstas\":\"abc\"}");
        ClipboardManager cm = a.ctx.getSystemService(ClipboardManager.class);
        Aplinka.laukti(() -> cm.hasPrimaryClip());
        assertEquals("Kirtis", cm.getPrimaryClip().getDescription().getLabel());
        assertEquals("abc", cm.getPrimaryClip().getItemAt(0).getText().toString());
    }

    @Test public void nuotrauka() throws Exception {
        paleisti();
        File f = tmp.newFile("foto.jpg");
        ImageIO.write(new BufferedImage(2000, 1500, BufferedImage.TYPE_INT_RGB), "jpg", f);
        a.kviesti("nuotrauka_rinktis", "{}");
        a.nuotrauka(null);
        a.kviesti("nuotrauka_rinktis", "{}");
        a.nuotrauka(Uri.fromFile(f));
        JSONObject n = (JSONObject) Aplinka.laukti(() -> a.ivykiai("nuotrauka").isEmpty() ? null : a.ivykiai("nuotrauka").get(0));
        String d = n.getString("data");
        assertTrue(d.startsWith("data:image/jpeg;base64,"));
        BufferedImage b = ImageIO.read(new ByteArrayInputStream(Base64.getDecoder().decode(d.substring(23))));
        assertEquals(1024, b.getWidth());
        assertEquals(768, b.getHeight());

        a.kviesti("nuotrauka_rinktis", "{}");
        a.nuotrauka(Uri.fromFile(new File(tmp.getRoot(), "nera.jpg")));
        Aplinka.laukti(() -> a.ivykiai("nuotrauka").size() == 2);
        assertTrue(((JSONObject) a.ivykiai("nuotrauka").get(1)).getBoolean("klaida"));
    }

    @Test public void nuorodos() throws Exception {
        paleisti();
        a.kviesti("atidaryti", "{\"url\":\"http://pvz.lt\"}");
        a.kviesti("atidaryti", "{\"url\":\"https://pvz.lt/a\"}");
        Intent i = pradeta();
        assertEquals(Intent.ACTION_VIEW, i.getAction());
        assertEquals("https://pvz.lt/a", i.getDataString());
        assertNull(shadowOf(a.veikla).getNextStartedActivity());
        assertFalse(a.wv.getWebViewClient().shouldOverrideUrlLoading(a.wv,
                new android.webkit.WebResourceRequest(){
                    public Uri getUrl(){ return Uri.parse("file:///android_asset/ui/kitas.html"); }
                    public boolean isForMainFrame(){ return true; }
                    public boolean isRedirect(){ return false; }
                    public boolean hasGesture(){ return true; }
                    public String getMethod(){ return "GET"; }
                    public java.util.Map<String, String> getRequestHeaders(){ return null; }
                }));
    }

    @Test public void atnaujinimas() throws Exception {
        File apk = tmp.newFile("Kirtis.apk");
        Files.write(apk.toPath(), turinys);
        paleisti("apk=" + apk, "kodas=8", "versija=1.7.0");
        JSONObject r = a.kviesti("atnaujinimas", "{}").getJSONObject(1);
        assertTrue(r.getBoolean("naujesne"));
        assertEquals("1.7.0", r.getString("versija"));

        assertTrue(a.kviesti("atnaujinti", "{}").getJSONObject(1).getBoolean("reikia_leidimo"));
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, pradeta().getAction());
        shadowOf(a.ctx.getPackageManager()).setCanRequestPackageInstalls(true);
        a.kviesti("atnaujinti", "{}");
        Intent i = pradeta();
        assertEquals("application/vnd.android.package-archive", i.getType());
        assertEquals("lt.minozo.kirtis.failai", i.getData().getAuthority());
        assertTrue(a.ivykiai("eiga").toString().contains("{\"darbas\":\"apk\",\"p\":100}"));

        try {
            Failai.apk(a.ctx, Nust.serveris(a.ctx) + "/atsisiusti/Kirtis.apk", "00", null);
            throw new AssertionError();
        } catch (Exception e){
            assertEquals("Atnaujinimo failas pažeistas", e.getMessage());
        }
        assertFalse(new File(a.ctx.getCacheDir(), "failai/Kirtis.apk").exists());
        s.stop();
        s = Serveris.paleisti("0", "stubs/serveris.json", "apk=" + apk, "kodas=7");
        a.ctx.getSharedPreferences("kirtis", 0).edit().putString("serveris", "http://127.0.0.1:" + s.prievadas()).commit();
        assertEquals("Jau naujausia versija", a.kviesti("atnaujinti", "{}").getString(2));
        s.stop();
        s = Serveris.paleisti("0", "stubs/serveris.json");
        a.ctx.getSharedPreferences("kirtis", 0).edit().putString("serveris", "http://127.0.0.1:" + s.prievadas()).commit();
        assertTrue(a.kviesti("atnaujinimas", "{}").isNull(1));
    }

    @Test public void atgalPilnasEkranasGrizo() throws Exception {
        paleisti();
        a.atgal("true");
        assertFalse(shadowOf(a.veikla).isTaskMovedToBack());
        a.atgal("null");
        assertTrue(shadowOf(a.veikla).isTaskMovedToBack());

        WebChromeClient wc = a.sesely.getWebChromeClient();
        boolean[] paslepta = new boolean[2];
        wc.onShowCustomView(new View(a.veikla), () -> { paslepta[0] = true; wc.onHideCustomView(); });
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, a.veikla.getRequestedOrientation());
        wc.onShowCustomView(new View(a.veikla), () -> paslepta[1] = true);
        assertTrue(paslepta[1]);
        a.atgal("false");
        assertTrue(paslepta[0]);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, a.veikla.getRequestedOrientation());

        a.valdiklis.pause().resume();
        assertTrue(a.ivykiai("grizo").isEmpty());
        a.kviesti("pradzia", "{}");
        a.valdiklis.pause().resume();
        Aplinka.laukti(() -> a.ivykiai("grizo").size() == 1);
    }
}
