/*
 * Checks the first bridge answers with no server reachable: the page loaded from the assets, what
 * pradzia reports, and the errors for an unknown command and for a refused server change. Answers
 * are read as JSON arrays, with the result at index 1, the message at index 2 and the error code
 * at index 3.
 */
package lt.minozo.kirtis;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = Aplinka.Irasantis.class)
public class PradziaTest {

    private final Aplinka a = new Aplinka("http://127.0.0.1:9");

    @After public void uzdaryti(){ a.uzdaryti(); }

    @Test public void pradziaIsKrautoPuslapio() throws Exception {
        assertEquals("file:///android_asset/ui/index.html", a.sesely.getLastLoadedUrl());
        JSONObject r = a.kviesti("pradzia", "{}").getJSONObject(1);
        assertFalse(r.getBoolean("prisijunges"));
        assertEquals(7, r.getInt("kodas"));
        assertEquals("http://127.0.0.1:9", r.getString("serveris"));
        assertEquals("lt", r.getString("kalba"));
        assertTrue(r.getBoolean("pranesimai"));
    }

    @Test public void klaidos() throws Exception {
        JSONArray r = a.kviesti("nera_tokios", "{}");
        assertEquals("klaida", r.getString(3));
        // The change to port 1 is refused with "Neleidžiama", and the next pradzia shows that the
        // saved server is unchanged.
        r = a.kviesti("serveris", "{\"url\":\"http://127.0.0.1:1\"}");
        assertEquals("Neleidžiama", r.getString(2));
        assertEquals("http://127.0.0.1:9", a.kviesti("pradzia", "{}").getJSONObject(1).getString("serveris"));
    }
}
