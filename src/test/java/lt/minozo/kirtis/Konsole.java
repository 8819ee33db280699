/*
 * The app's start on this machine: PagrindinisActivity built under Robolectric against the server
 * stand-in, with this console playing the page's side (bridge commands) and the device's side
 * (back, notification taps, lifecycle, permission and picker answers, the job). It prints every
 * script handed to the WebView, every started intent and every posted notification.
 * Not a surefire test (its name has no Test); README shows how to start it.
 */
package lt.minozo.kirtis;

import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * Runs under RobolectricTestRunner with the Aplinka.Irasantis shadow installed, which is the same
 * setup the test classes use, so konsole gets the Android runtime that Aplinka needs.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Aplinka.Irasantis.class)
public class Konsole {

    /**
     * This field is static because JUnitCore builds its own instance of the class. main has to set
     * the value before runClasses, and the first command-line argument replaces this default.
     */
    private static String serveris = "http://127.0.0.1:8080";

    public static void main(String[] args){
        if (args.length > 0) serveris = args[0];
        // Set before runClasses so the property is already in place when Robolectric starts the
        // test.
        System.setProperty("robolectric.usePreinstrumentedJars", "false");
        // konsole is the only test, so the exit status is 0 exactly when it returns normally.
        // Failure traces are printed first. System.exit also ends the JVM if other threads are
        // still running.
        Result r = JUnitCore.runClasses(Konsole.class);
        for (Failure f : r.getFailures()) System.out.println(f.getTrace());
        System.exit(r.wasSuccessful() ? 0 : 1);
    }

    @Test public void konsole() throws Exception {
        Aplinka a = new Aplinka(serveris);
        BlockingQueue<String> eilutes = new LinkedBlockingQueue<>();
        // Standard input is read on its own thread so the loop below can keep idling the main
        // Looper while no line has arrived. At end of input or on a read error it queues "baigti",
        // which closes the app and ends the test.
        Thread skaitytojas = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))){
                for (String l; (l = in.readLine()) != null; ) eilutes.add(l);
            } catch (Exception ignored){ }
            eilutes.add("baigti");
        });
        // A daemon thread, so a readLine that is still blocked cannot keep the JVM alive after
        // konsole returns.
        skaitytojas.setDaemon(true);
        skaitytojas.start();
        System.out.println("Kirtis paleista: " + serveris);
        // Notifications are checked on every pass. The identity set prints each Notification
        // object once, and prints a new object even if it equals one already printed.
        Set<Notification> matyti = Collections.newSetFromMap(new IdentityHashMap<>());
        // Index of the next script to print. Each pass prints only the entries of a.skriptai()
        // from this index to the end.
        int skriptu = 0;
        while (true){
            // Idling first runs the work already posted to the main thread, such as bridge
            // answers, so this pass prints its results.
            shadowOf(Looper.getMainLooper()).idle();
            List<String> s = a.skriptai();
            while (skriptu < s.size()) System.out.println("< " + s.get(skriptu++));
            // getNextStartedActivity removes each intent as it returns it, so each started intent
            // is printed exactly once.
            for (Intent i; (i = shadowOf(a.veikla).getNextStartedActivity()) != null; ) System.out.println("intent " + aprasas(i));
            for (Notification n : a.pranesimai()) if (matyti.add(n))
                System.out.println("pranešimas " + n.extras.getCharSequence(Notification.EXTRA_TITLE)
                        + ": " + n.extras.getCharSequence(Notification.EXTRA_TEXT));
            // The 50 ms timeout keeps the loop cycling through the Looper and the output checks
            // even while nobody types. Blank lines are skipped.
            String l = eilutes.poll(50, TimeUnit.MILLISECONDS);
            if (l == null || l.trim().isEmpty()) continue;
            // The limit of 3 keeps any spaces inside the JSON. For example, "komanda prisijungti
            // {"vardas": "jonas"}" splits into "komanda", "prisijungti" and the whole JSON text.
            String[] d = l.trim().split("\\s+", 3);
            // Any Throwable from a command is printed as "klaida" and the loop goes on. This
            // includes a missing argument, such as "leidimas" typed with no word, which fails on
            // d[1].
            try {
                switch (d[0]){
                    case "komanda": System.out.println("id " + a.siusti(d[1], d.length > 2 ? d[2] : "{}")); break;
                    case "atgal": a.atgal(d.length > 1 ? d[1] : "false"); break;
                    case "paliesti": a.paliesti(); break;
                    case "stop": a.valdiklis.pause().stop(); break;
                    case "start": a.valdiklis.restart(); break;
                    case "resume": a.valdiklis.resume(); break;
                    // Only the exact word "taip" grants the permission. Any other word refuses it.
                    case "leidimas": a.leidimas("taip".equals(d[1])); break;
                    case "nuotrauka": a.nuotrauka(d.length > 1 ? Uri.parse(d[1]) : null); break;
                    case "diegimas": shadowOf(a.ctx.getPackageManager()).setCanRequestPackageInstalls(true); break;
                    case "darbas": Aplinka.darbas(); System.out.println("darbas baigtas"); break;
                    // Returning ends the test, and main then exits with status 0.
                    case "baigti": a.uzdaryti(); return;
                    default: System.out.println("? komanda <vardas> {json} | atgal <vertė> | paliesti | stop | start | resume"
                            + " | leidimas taip|ne | nuotrauka [uri] | diegimas | darbas | baigti");
                }
            } catch (Throwable e){
                System.out.println("klaida: " + e);
            }
        }
    }

    /**
     * Prints the action, MIME type and data, then each extra as key=value. An extra that is itself
     * an Intent is described recursively inside brackets, so a chooser shows the intent it wraps.
     * A null action, type or data prints as "null".
     */
    private static String aprasas(Intent i){
        StringBuilder b = new StringBuilder().append(i.getAction()).append(' ').append(i.getType()).append(' ').append(i.getData());
        Bundle x = i.getExtras();
        if (x != null) for (String k : x.keySet()){
            Object v = x.get(k);
            b.append(' ').append(k).append('=').append(v instanceof Intent ? "[" + aprasas((Intent) v) + "]" : v);
        }
        return b.toString();
    }
}
