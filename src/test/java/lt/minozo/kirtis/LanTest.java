/*
 * Tests the app's LAN clip feature against a Kompiuteris serving a temporary folder. Each test
 * signs in a user whose local key is "raktas-jono-pc", starts the PC, turns LAN on through the
 * bridge and waits for the first "lan" event. The tests cover listing clips, fetching video and
 * cover through the URLs the app returns, byte ranges, path errors, marking a clip as uploaded,
 * what happens to the activity's lan field across stop/start and when the PC disappears, and a PC
 * with a different key. @After closes both the app and the PC.
 */
package lt.minozo.kirtis;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

import stubs.Kompiuteris;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = Aplinka.Irasantis.class)
public class LanTest {

    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    private final Aplinka a = new Aplinka("http://127.0.0.1:9");
    private Kompiuteris pc;
    /**
     * 100000 bytes is larger than the 16384-byte copy buffer in Kompiuteris, so a full read takes
     * several writes. It also leaves room for the 1000–1009 range.
     */
    private final byte[] video = new byte[100000];

    private void paleisti(String raktas) throws Exception {
        // (byte)(i*7) makes a repeating pattern, so a wrong offset shows up in the comparisons.
        // For example, index 1000 gives 7000 mod 256 = 88.
        for (int i = 0; i < video.length; i++) video[i] = (byte) (i * 7);
        // Kompiuteris lists only files named with 12 lowercase letters or digits plus ".mp4". The
        // ".jpg" file with the same name is that clip's cover.
        Files.write(new File(tmp.getRoot(), "abcdef123456.mp4").toPath(), video);
        Files.write(new File(tmp.getRoot(), "abcdef123456.jpg").toPath(), new byte[]{1, 2, 3});
        Nust.vartotojas(a.ctx, "{\"id\":1,\"vardas\":\"jonas\",\"vietinis_raktas\":\"raktas-jono-pc\"}");
        // Kompiuteris answers only requests whose X-Kirtis-Raktas header equals the key it was
        // started with. Passing the user's vietinis_raktas here lets requests through, while
        // blogasRaktas passes another key. It announces itself over UDP to Lan.PORTAS once a
        // second with user id "1".
        pc = Kompiuteris.paleisti(tmp.getRoot().getPath(), "1", raktas, "127.0.0.1:" + Lan.PORTAS, "Stalinis");
        a.kviesti("lan", "{\"ijungti\":true}");
        // The first "lan" event means the app heard the PC's announcement. The clip tests depend
        // on that.
        Aplinka.laukti(() -> a.ivykiai("lan").size() > 0);
    }

    @After public void uzdaryti(){
        a.uzdaryti();
        if (pc != null) pc.stop();
    }

    private static HttpURLConnection gauti(String url, String range) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        if (range != null) c.setRequestProperty("Range", range);
        return c;
    }

    @Test public void klipaiPerProksi() throws Exception {
        paleisti("raktas-jono-pc");
        JSONObject b = (JSONObject) a.ivykiai("lan").get(0);
        assertEquals("Stalinis", b.getString("pc"));
        assertTrue(b.getBoolean("yra"));

        JSONObject k = a.kviesti("lan_klipai", "{}").getJSONObject(1).getJSONArray("klipai").getJSONObject(0);
        assertEquals("abcdef123456", k.getString("id"));
        // These connections send no X-Kirtis-Raktas header, which Kompiuteris answers with 403.
        // Getting the full video therefore shows that the URL the app returned carries the request
        // on to the PC with the key.
        HttpURLConnection c = gauti(k.getString("video"), null);
        try (InputStream in = c.getInputStream()){ assertArrayEquals(video, in.readAllBytes()); }
        assertEquals("video/mp4", c.getContentType());
        // For bytes=1000-1009, Kompiuteris answers 206 with "bytes 1000-1009/100000" and exactly
        // 10 bytes, which are video[1000] through video[1009].
        c = gauti(k.getString("video"), "bytes=1000-1009");
        assertEquals(206, c.getResponseCode());
        assertEquals("bytes 1000-1009/100000", c.getHeaderField("Content-Range"));
        try (InputStream in = c.getInputStream()){
            assertArrayEquals(Arrays.copyOfRange(video, 1000, 1010), in.readAllBytes());
        }
        assertEquals(3, gauti(k.getString("virselis"), null).getContentLength());
        // Only the /klipai/ path serves clips, so the same URL with /kitur/ gives 404.
        assertEquals(404, gauti(k.getString("video").replace("/klipai/", "/kitur/"), null).getResponseCode());

        // An id that is not a clip id is refused with the message "Blogas klipas".
        assertEquals("Blogas klipas", a.kviesti("lan_ikelti", "{\"id\":\"../x\"}").getString(2));
        // Kompiuteris keeps uploaded ids in memory, so the returned clip now reports ikeltas true.
        JSONObject r = a.kviesti("lan_ikelti", "{\"id\":\"abcdef123456\"}").getJSONObject(1);
        assertTrue(r.getBoolean("ikeltas"));
    }

    @Test public void pcDingstaIrLanGrizta() throws Exception {
        paleisti("raktas-jono-pc");
        // Stopping the activity clears its lan field. Starting it again brings a second "lan"
        // event and sets the field again.
        a.valdiklis.pause().stop();
        assertNull(ReflectionHelpers.getField(a.veikla, "lan"));
        a.valdiklis.start().resume();
        Aplinka.laukti(() -> a.ivykiai("lan").size() == 2);
        assertNotNull(ReflectionHelpers.getField(a.veikla, "lan"));

        // Once the PC stops announcing, the app reports yra:false, and an upload is refused with
        // the code "nera_pc". Turning LAN off afterwards clears the field as well.
        pc.stop();
        Aplinka.laukti(() -> a.ivykiai("lan").toString().contains("\"yra\":false"));
        assertEquals("nera_pc", a.kviesti("lan_ikelti", "{\"id\":\"abcdef123456\"}").getString(3));
        a.kviesti("lan", "{\"ijungti\":false}");
        assertNull(ReflectionHelpers.getField(a.veikla, "lan"));
    }

    @Test public void blogasRaktas() throws Exception {
        // The PC's key "kitas" does not match the user's key, so listing clips fails with the code
        // "klaida" and the rejection message.
        paleisti("kitas");
        JSONArray r = a.kviesti("lan_klipai", "{}");
        assertEquals("klaida", r.getString(3));
        assertEquals("Kompiuteris atmetė raktą.", r.getString(2));
    }
}
