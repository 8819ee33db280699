/*
 * Runs the app against stubs.Serveris to test sign-in and sign-out, password recovery, the rules
 * for API paths, the periodic job that turns server notices into Android notifications, taps on
 * those notifications, and the notification settings. Each test calls paleisti first, and @After
 * closes the app and then the server. Aplinka.darbas() runs the job once, a.pranesimai() lists the
 * posted notifications, and Nust.paskutinis holds the id of the last notice seen, which the job
 * and /api/pranesimai move forward.
 */
package lt.minozo.kirtis;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.Intent;
import android.provider.Settings;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import stubs.Serveris;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = Aplinka.Irasantis.class)
public class PranesimaiTest {

    private Serveris s;
    private Aplinka a;

    private void paleisti(String... papildomi) throws Exception {
        // The fixed arguments come first, then any extras. For example, paleisti("min=8") gives
        // "0", "stubs/serveris.json", "min=8".
        String[] args = new String[2 + papildomi.length];
        args[0] = "0";
        args[1] = "stubs/serveris.json";
        System.arraycopy(papildomi, 0, args, 2, papildomi.length);
        s = Serveris.paleisti(args);
        // The app is built after the server has started and points at the port that s.prievadas()
        // reports.
        a = new Aplinka("http://127.0.0.1:" + s.prievadas());
    }

    @After public void uzdaryti(){
        a.uzdaryti();
        s.stop();
    }

    private JSONArray prisijungti(String vardas, String slaptazodis) throws Exception {
        return a.kviesti("prisijungti", new JSONObject().put("vardas", vardas).put("slaptazodis", slaptazodis).toString());
    }

    /**
     * Pending JobScheduler jobs show whether sign-in scheduled the job and whether sign-out
     * cancelled it.
     */
    private List<JobInfo> darbai(){
        return a.ctx.getSystemService(JobScheduler.class).getAllPendingJobs();
    }

    private String tekstas(Notification n){
        return n.extras.getString(Notification.EXTRA_TEXT);
    }

    @Test public void prisijungimasIrAtsijungimas() throws Exception {
        paleisti();
        JSONArray r = prisijungti("jonas", "blogas");
        // A wrong password returns the code "blogi_duomenys" and schedules no job.
        assertEquals("blogi_duomenys", r.getString(3));
        assertEquals("Neteisingas vardas arba slaptažodis.", r.getString(2));
        assertTrue(darbai().isEmpty());

        JSONObject v = prisijungti("jonas", "slaptas1").getJSONObject(1);
        assertEquals(1, v.getInt("id"));
        // The token is kept so that, after sign-out, the test can check that the server now
        // rejects it.
        String z = Nust.zetonas(a.ctx);
        assertEquals("raktas-jono-pc", new JSONObject(Nust.vartotojas(a.ctx)).getString("vietinis_raktas"));
        JobInfo j = darbai().get(0);
        assertEquals(Tikrintojas.DARBAS, j.getId());
        // The job repeats every 15 minutes (15 × 60 × 1000 = 900000 ms) and is persisted, so it
        // survives a device reboot.
        assertEquals(15 * 60 * 1000L, j.getIntervalMillis());
        assertTrue(j.isPersisted());
        assertEquals("jonas", a.kviesti("api", "{\"p\":\"/api/as\"}").getJSONObject(1).getString("vardas"));

        // Setting the last seen notice to 1 gives the job newer notices to post, so there is
        // something for sign-out to remove.
        Nust.paskutinis(a.ctx, 1);
        Aplinka.darbas();
        assertFalse(a.pranesimai().isEmpty());
        a.kviesti("atsijungti", "{}");
        assertNull(Nust.zetonas(a.ctx));
        assertTrue(darbai().isEmpty());
        assertTrue(a.pranesimai().isEmpty());
        // The old token is sent straight to the server. Only a 401 Api.Klaida passes, and a
        // successful call reaches the AssertionError.
        try {
            Api.uzklausa(Nust.serveris(a.ctx), z, "GET", "/api/as", null);
            throw new AssertionError();
        } catch (Api.Klaida e){
            assertEquals(401, e.kodas);
        }
    }

    @Test public void atkurtiIrPatvirtinti() throws Exception {
        paleisti();
        // A wrong code gives "blogas_kodas". The correct code 654321 then resets the password,
        // signs in with one job scheduled, and works for patvirtinti too.
        assertEquals("blogas_kodas", a.kviesti("patvirtinti", "{\"pastas\":\"ona@example.lt\",\"kodas\":\"1\"}").getString(3));
        JSONObject v = a.kviesti("atkurti",
                "{\"pastas\":\"ona@example.lt\",\"kodas\":\"654321\",\"slaptazodis\":\"naujas77\"}").getJSONObject(1);
        assertEquals("ona", v.getString("vardas"));
        assertEquals(1, darbai().size());
        assertEquals("ona", prisijungti("ona", "naujas77").getJSONObject(1).getString("vardas"));
        assertEquals("ona", a.kviesti("patvirtinti", "{\"pastas\":\"ona@example.lt\",\"kodas\":\"654321\"}")
                .getJSONObject(1).getString("vardas"));
    }

    @Test public void apiKeliaiIrSesija() throws Exception {
        paleisti();
        // Paths outside /api/, paths containing "..", and a method not written in upper case are
        // all refused before any request is made.
        assertEquals("Neleistinas kelias", a.kviesti("api", "{\"p\":\"/v/x\"}").getString(2));
        assertEquals("Neleistinas kelias", a.kviesti("api", "{\"p\":\"/api/../android.json\"}").getString(2));
        assertEquals("Neleistinas metodas", a.kviesti("api", "{\"m\":\"get\",\"p\":\"/api/as\"}").getString(2));

        // Be žetono: klaida, bet ne atsijungimas.
        assertEquals("neprisijunges", a.kviesti("api", "{\"p\":\"/api/as\"}").getString(3));
        // A call made with no token must not raise the sign-out event.
        assertTrue(a.ivykiai("atsijungta").isEmpty());

        prisijungti("jonas", "slaptas1");
        JSONArray p = a.kviesti("api", "{\"p\":\"/api/pranesimai\"}").getJSONObject(1).getJSONArray("pranesimai");
        assertEquals(8, p.getJSONObject(0).getInt("id"));
        // Reading /api/pranesimai also moves the last seen id up to the newest notice, 8.
        assertEquals(8, Nust.paskutinis(a.ctx));

        // Žetonas nebegalioja: atsijungiama vietoje.
        Nust.zetonas(a.ctx, "pasenes");
        assertEquals("neprisijunges", a.kviesti("api", "{\"p\":\"/api/as\"}").getString(3));
        assertEquals(1, Aplinka.laukti(() -> a.ivykiai("atsijungta").size()).intValue());
        assertNull(Nust.zetonas(a.ctx));
    }

    /**
     * After sign-in the first job run posts nothing and only records the newest id, 8.
     * Notifications appear only in later runs.
     */
    @Test public void darbasPirmasIrVelesni() throws Exception {
        paleisti();
        prisijungti("jonas", "slaptas1");
        Aplinka.darbas();
        assertTrue(a.pranesimai().isEmpty());
        assertEquals(8, Nust.paskutinis(a.ctx));

        // Vėlesnis paleidimas nuo 3: rodomi 5–8, perskaitytas 4 praleidžiamas.
        a.ctx.getSharedPreferences("kirtis", 0).edit().putInt("paskutinis", 3).commit();
        Aplinka.darbas();
        List<Notification> n = a.pranesimai();
        assertEquals(4, n.size());
        String visi = "";
        for (Notification x : n) visi += tekstas(x) + "|";
        assertTrue(visi, visi.contains("Pakomentavo „Ace“: Gražu!"));
        assertTrue(visi, visi.contains("Serveris bus tvarkomas naktį."));
        assertFalse(visi, visi.contains("Sureagavo"));
        assertEquals(8, Nust.paskutinis(a.ctx));

        // Kitas vartotojas, anglų kalba.
        a.kviesti("kalba", "{\"kalba\":\"en\"}");
        // The language is switched to English before ona signs in, so her notices are posted with
        // English text.
        prisijungti("ona", "slaptas2");
        Aplinka.darbas();
        assertEquals(5, a.pranesimai().size());
        // Reads the notification posted under id 9 and checks its English text and its title.
        Notification o = shadowOf(a.ctx.getSystemService(NotificationManager.class)).getNotification(9);
        assertEquals("Sent you a friend request", tekstas(o));
        assertEquals("Kirtis · jonas", o.extras.getString(Notification.EXTRA_TITLE));
    }

    @Test public void senaProgramaIspejamaKarta() throws Exception {
        // With "min=8" the job posts one warning, and after cancelAll a second run posts nothing.
        // Any token string in the preferences is enough for the job to run, and the last seen id
        // stays 0.
        paleisti("min=8");
        a.ctx.getSharedPreferences("kirtis", 0).edit().putString("zetonas", "bet-koks").commit();
        Aplinka.darbas();
        assertEquals(1, a.pranesimai().size());
        assertEquals("Pranešimus ir klipus vėl matysi, kai atnaujinsi.", tekstas(a.pranesimai().get(0)));
        a.ctx.getSystemService(NotificationManager.class).cancelAll();
        Aplinka.darbas();
        assertTrue(a.pranesimai().isEmpty());
        assertEquals(0, Nust.paskutinis(a.ctx));
    }

    @Test public void pranesimoPalietimas() throws Exception {
        paleisti();
        prisijungti("jonas", "slaptas1");
        // Last seen 7 means the job posts only notice 8. After the tap, the first pradzia returns
        // it and the second returns null.
        Nust.paskutinis(a.ctx, 7);
        Aplinka.darbas();
        a.paliesti();
        JSONObject p = a.kviesti("pradzia", "{}").getJSONObject(1);
        assertEquals(8, p.getJSONObject("pranesimas").getInt("id"));
        assertTrue(a.kviesti("pradzia", "{}").getJSONObject(1).isNull("pranesimas"));

        // A tap while the page is running arrives as an "atidaryti" event instead. Delivering
        // notice 8 again through newIntent and calling pradzia leaves exactly one event.
        a.paliesti();
        assertEquals(8, ((JSONObject) Aplinka.laukti(() -> a.ivykiai("atidaryti").isEmpty() ? null
                : a.ivykiai("atidaryti").get(0))).getInt("id"));
        a.valdiklis.newIntent(new Intent().putExtra("pranesimas", "[8]"));
        a.kviesti("pradzia", "{}");
        assertEquals(1, a.ivykiai("atidaryti").size());
    }

    @Test public void pranesimuNustatymai() throws Exception {
        paleisti();
        prisijungti("jonas", "slaptas1");
        JSONObject r = a.kviesti("pranesimai", "{\"ijungti\":false}").getJSONObject(1);
        assertFalse(r.getBoolean("pranesimai"));
        assertTrue(darbai().isEmpty());

        // siusti returns the request id without waiting for the answer. The answer is found later
        // among the scripts, as one starting with window.K&&K._ats(id,.
        int id = a.siusti("pranesimai", "{\"ijungti\":true}");
        // Leidimo laukiant programa paslepiama: onStop nelaukia atsakymo.
        Aplinka.laukti(() -> shadowOf(a.veikla).getLastRequestedPermission());
        // The 10-second bound checks that stopping the activity does not block while the
        // permission request is still open.
        long t = System.currentTimeMillis();
        a.valdiklis.pause().stop();
        assertTrue(System.currentTimeMillis() - t < 10000);
        a.valdiklis.restart().resume();
        a.leidimas(true);
        // Aplinka.argumentai turns the script's arguments into an array whose element 1 holds the
        // result.
        r = Aplinka.laukti(() -> {
            for (String s : a.skriptai()) if (s.startsWith("window.K&&K._ats(" + id + ",")) return Aplinka.argumentai(s);
            return null;
        }).getJSONObject(1);
        assertTrue(r.getBoolean("pranesimai"));
        assertTrue(r.getBoolean("pranesimuLeidimas"));
        assertEquals(1, darbai().size());

        // Opens the system notification settings for this package.
        a.kviesti("pranesimu_nustatymai", "{}");
        Intent i = Aplinka.laukti(() -> shadowOf(a.veikla).getNextStartedActivity());
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, i.getAction());
        assertEquals("lt.minozo.kirtis", i.getStringExtra(Settings.EXTRA_APP_PACKAGE));

        // Changing the language also renames the notification channel Tikrintojas.KANALAS to its
        // English name.
        a.kviesti("kalba", "{\"kalba\":\"en\"}");
        assertEquals("en", Nust.kalba(a.ctx));
        assertEquals("Friends and clips", a.ctx.getSystemService(NotificationManager.class)
                .getNotificationChannel(Tikrintojas.KANALAS).getName().toString());
    }
}
