/*
 * The app as its host runs it under Robolectric, for the tests and for Konsole: the activity built
 * with create, start and resume, its bridge called as the page calls it, every script that it hands
 * to the WebView recorded in order, and the device's side (permission answers, the photo picker,
 * back, notification taps, the JobScheduler run).
 */
package lt.minozo.kirtis;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.job.JobParameters;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

final class Aplinka {

    /** WebView šešėlis, įsimenantis kiekvieną skriptą ir paskutinį atgalinį iškvietimą. */
    @Implements(WebView.class)
    public static class Irasantis extends ShadowWebView {
        final List<String> skriptai = new ArrayList<>();
        ValueCallback<String> atsakas;

        @Implementation
        @Override
        protected void evaluateJavascript(String s, ValueCallback<String> cb){
            synchronized (skriptai){ skriptai.add(s); }
            if (cb != null) atsakas = cb;
            super.evaluateJavascript(s, cb);
        }
    }

    private static final AtomicInteger ID = new AtomicInteger();

    final Context ctx = RuntimeEnvironment.getApplication();
    final ActivityController<PagrindinisActivity> valdiklis;
    final PagrindinisActivity veikla;
    final WebView wv;
    final Irasantis sesely;

    Aplinka(String serveris){
        // FileProvider įsimena pirmojo testo katalogus; kiekvienas Robolectric testas turi savo
        ((java.util.Map<?, ?>) ReflectionHelpers.getStaticField(androidx.core.content.FileProvider.class, "sCache")).clear();
        ctx.getSharedPreferences("kirtis", Context.MODE_PRIVATE).edit().putString("serveris", serveris).commit();
        valdiklis = Robolectric.buildActivity(PagrindinisActivity.class).create().start().resume();
        veikla = valdiklis.get();
        wv = ReflectionHelpers.getField(veikla, "wv");
        sesely = Shadow.extract(wv);
    }

    List<String> skriptai(){
        synchronized (sesely.skriptai){ return new ArrayList<>(sesely.skriptai); }
    }

    /** Laukia, sukdamas pagrindinę giją, kol salyga grąžins ne null. */
    static <T> T laukti(Callable<T> salyga) throws Exception {
        long iki = System.currentTimeMillis() + 20000;
        while (true){
            shadowOf(Looper.getMainLooper()).idle();
            T t = salyga.call();
            if (t != null && !Boolean.FALSE.equals(t)) return t;
            if (System.currentTimeMillis() > iki) throw new AssertionError("Nesulaukta");
            Thread.sleep(10);
        }
    }

    /** Pradeda komandą kaip puslapis; grąžina jos id. */
    int siusti(String komanda, String args) throws Exception {
        Object tiltas = sesely.getJavascriptInterface("KirtisJava");
        Method m = tiltas.getClass().getMethod("kviesti", int.class, String.class, String.class);
        m.setAccessible(true);
        int id = ID.incrementAndGet();
        m.invoke(tiltas, id, komanda, args);
        return id;
    }

    /** Komandos atsakymas: [id, duomenys, klaida, raktas]. */
    JSONArray kviesti(String komanda, String args) throws Exception {
        String pr = "window.K&&K._ats(" + siusti(komanda, args) + ",";
        return laukti(() -> {
            for (String s : skriptai()) if (s.startsWith(pr)) return argumentai(s);
            return null;
        });
    }

    /** Skripto K._ats(...) ar K._iv(...) argumentai. */
    static JSONArray argumentai(String s) throws Exception {
        return new JSONArray("[" + s.substring(s.indexOf('(') + 1, s.length() - 1) + "]");
    }

    /** Visi iki šiol gauti tipo įvykiai, jų kūnai. */
    List<Object> ivykiai(String tipas) throws Exception {
        List<Object> r = new ArrayList<>();
        String pr = "window.K&&K._iv(" + JSONObject.quote(tipas) + ",";
        for (String s : skriptai()) if (s.startsWith(pr)) r.add(argumentai(s).get(1));
        return r;
    }

    /** Atgal mygtukas; puslapio K.atgal() atsakomas verte. */
    void atgal(String verte){
        sesely.atsakas = null;
        veikla.getOnBackPressedDispatcher().onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        if (sesely.atsakas != null) sesely.atsakas.onReceiveValue(verte);
    }

    /** Atsako į laukiantį leidimo prašymą. */
    void leidimas(boolean duoti) throws Exception {
        ShadowActivity.PermissionsRequest p = laukti(() -> shadowOf(veikla).getLastRequestedPermission());
        ReflectionHelpers.setField(shadowOf(veikla), "lastRequestedPermission", null);
        int[] r = new int[p.requestedPermissions.length];
        for (int i = 0; i < r.length; i++){
            r[i] = duoti ? 0 : -1;
            if (duoti) shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(p.requestedPermissions[i]);
        }
        veikla.onRequestPermissionsResult(p.requestCode, p.requestedPermissions, r);
    }

    /** Atsako nuotraukų rinkikliui: null – atsisakyta. */
    void nuotrauka(Uri u) throws Exception {
        ShadowActivity.IntentForResult r = laukti(() -> shadowOf(veikla).getNextStartedActivityForResult());
        shadowOf(veikla).receiveResult(r.intent, u == null ? Activity.RESULT_CANCELED : Activity.RESULT_OK,
                u == null ? null : new Intent().setData(u));
    }

    List<Notification> pranesimai(){
        return shadowOf(ctx.getSystemService(NotificationManager.class)).getAllNotifications();
    }

    /** Paliečia paskutinį pranešimą: jo intent'as pasiekia veiklą. */
    void paliesti(){
        List<Notification> n = pranesimai();
        valdiklis.newIntent(new Intent(shadowOf(n.get(n.size() - 1).contentIntent).getSavedIntent()));
    }

    /** Paleidžia suplanuotą Tikrintojo darbą kaip JobScheduler ir laukia jobFinished. */
    static void darbas() throws Exception {
        Tikrintojas t = Robolectric.setupService(Tikrintojas.class);
        Constructor<?> k = null;
        for (Constructor<?> c : JobParameters.class.getDeclaredConstructors())
            if (k == null || c.getParameterCount() > k.getParameterCount()) k = c;
        Object[] a = new Object[k.getParameterCount()];
        Class<?>[] tipai = k.getParameterTypes();
        for (int i = 0; i < a.length; i++)
            a[i] = tipai[i] == int.class ? 0 : tipai[i] == boolean.class ? false : tipai[i] == long.class ? 0L : null;
        k.setAccessible(true);
        JobParameters p = (JobParameters) k.newInstance(a);
        ReflectionHelpers.setField(p, "jobId", Tikrintojas.DARBAS);
        t.onStartJob(p);
        laukti(() -> shadowOf(t).getIsJobFinished());
    }

    void uzdaryti(){
        valdiklis.pause().stop().destroy();
    }
}
