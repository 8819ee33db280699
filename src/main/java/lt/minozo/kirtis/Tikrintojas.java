/*
 * Polls a server in the background for new items and posts them as Android notifications. planuoti
 * keeps one periodic, persisted JobScheduler job registered only while notifications are enabled
 * and a token is stored, and cancels it otherwise. When the job runs, onStartJob calls tikrinti on
 * a worker thread; it asks for items after the last stored id, posts each newer unread one through
 * rodyti, and stores the highest id seen. An "atnaujinti" error from the request leads to pasenusi
 * instead. rodyti and pasenusi both call kanalas first, so the channel exists in the chosen
 * language before anything is posted.
 */
package lt.minozo.kirtis;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import org.json.JSONArray;
import org.json.JSONObject;

/** Pranešimų tikrinimo darbas: periodiškai klausia serverio, ar yra naujų pranešimų,
 *  ir parodo juos telefone. Išlieka ir po perkrovimo. Be prisijungimo žetono netikrina. */
public class Tikrintojas extends JobService {

    /**
     * Job id used to schedule the job, cancel it and find it among pending jobs.
     */
    static final int DARBAS = 1505;
    /**
     * Channel id used both when creating the channel and when building each notification, so the
     * two always match.
     */
    static final String KANALAS = "kirtis";

    /** Paleidžia (arba stabdo) tikrinimo darbą pagal tai, ar vartotojas įjungęs pranešimus. */
    static void planuoti(Context ctx) {
        JobScheduler s = ctx.getSystemService(JobScheduler.class);
        if (s == null) return;
        // Both the setting and the token are required; if either is missing, any scheduled job is
        // cancelled and polling stops.
        if (!Nust.pranesimai(ctx) || Nust.zetonas(ctx) == null) {
            s.cancel(DARBAS);
            return;
        }
        // Jei darbas jau suplanuotas – nebeplanuojam iš naujo
        for (JobInfo j : s.getAllPendingJobs()) if (j.getId() == DARBAS) return;
        // Fifteen minutes is the shortest period JobScheduler allows for periodic jobs.
        s.schedule(new JobInfo.Builder(DARBAS, new ComponentName(ctx, Tikrintojas.class))
                // kas 15 min, tik kai yra internetas
                .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                .setPeriodic(15 * 60 * 1000L)
                // išlieka po perkrovimo
                .setPersisted(true)
                .build());
    }

    @Override
    public boolean onStartJob(JobParameters params) {
        // onStartJob runs on the main thread, so the network call goes to a separate thread;
        // returning true tells the scheduler the work continues until jobFinished is called.
        new Thread(() -> {
            try {
                tikrinti(getApplicationContext());
            } catch (Exception ignore) { }
            // Exceptions are swallowed above so this call is reached on every path; false asks for
            // no retry, and the next period runs anyway.
            jobFinished(params, false);
        }, "Kirtis pranešimai").start();
        return true;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        // Returning true asks the scheduler to reschedule a job that was stopped before it
        // finished.
        return true;    // sustabdytą darbą perplanuoti
    }

    /** Paklausia serverio apie naujus pranešimus; jei kas nors yra – parodo.
        Jei serveris praneša, kad programa per sena – įspėja. */
    static void tikrinti(Context ctx) throws Exception {
        String zeton = Nust.zetonas(ctx);
        // Checked again here because a run can start after the setting or token has changed.
        if (zeton == null || !Nust.pranesimai(ctx)) return;
        int paskutinis = Nust.paskutinis(ctx);
        Object atsakas;
        try {
            atsakas = Api.uzklausa(Nust.serveris(ctx), zeton, "GET", "/api/pranesimai?po=" + paskutinis, null);
        } catch (Api.Klaida e) {
            // The warning is shown, then the error is rethrown, so the stored id is not advanced
            // on this run.
            if ("atnaujinti".equals(e.raktas)) pasenusi(ctx, e.getMessage());
            throw e;
        }
        if (!(atsakas instanceof JSONObject)) return;
        JSONArray list = ((JSONObject) atsakas).optJSONArray("pranesimai");
        if (list == null) return;
        // Starts at the stored id so the stored value never goes backwards, even when the list is
        // empty or holds only older ids.
        int didziausias = paskutinis;
        // nuo seniausio – kad rodymas eitų chronologine tvarka
        for (int i = list.length() - 1; i >= 0; i--) {
            JSONObject p = list.getJSONObject(i);
            int id = p.getInt("id");
            // Example: stored id 40 and ids 43, 41, 39 in the list; the loop visits 39 (skipped),
            // 41 and 43 (shown unless marked read), and didziausias ends at 43. With a stored id
            // of 0 nothing is shown, but 43 is still stored, so the next run starts from there.
            if (id > didziausias) didziausias = id;
            // pirmo paleidimo metu seno neatkasam – tik skaičiuojam nuo dabar
            if (paskutinis > 0 && id > paskutinis && !p.optBoolean("skaityta")) rodyti(ctx, p);
        }
        Nust.paskutinis(ctx, didziausias);
    }

    /** Programa per sena – paragina ją atnaujinti; tai pačiai žinutei įspėjimas nesikartoja. */
    static void pasenusi(Context ctx, String zinute) {
        NotificationManager nm = ctx.getSystemService(NotificationManager.class);
        // Warns once per distinct message text; if notifications are blocked, nothing is stored
        // and the check repeats on the next run.
        if (nm == null || !nm.areNotificationsEnabled() || zinute == null || zinute.equals(Nust.perspeta(ctx))) return;
        kanalas(ctx);
        boolean en = "en".equals(Nust.kalba(ctx));
        String tekstas = en ? "You\u2019ll get notifications and see clips again after you update."
                : "Pranešimus ir klipus vėl matysi, kai atnaujinsi.";
        Intent atidaryti = new Intent(ctx, PagrindinisActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        Notification.Builder b = new Notification.Builder(ctx, KANALAS)
                .setSmallIcon(R.drawable.ic_pranesimas)
                .setColor(0xFFFF2D46)
                .setContentTitle(en ? "Kirtis needs an update" : "Reikia atnaujinti Kirtį")
                .setContentText(tekstas)
                .setStyle(new Notification.BigTextStyle().bigText(tekstas))
                .setAutoCancel(true)
                .setContentIntent(PendingIntent.getActivity(ctx, 0, atidaryti,
                        PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT));
        // The "atnaujinti" tag keeps this notification apart from item notifications, which are
        // posted by numeric id alone, and a repeat replaces the earlier one.
        nm.notify("atnaujinti", 1, b.build());
        // Stored only after posting, so a skipped warning is not marked as given.
        Nust.perspeta(ctx, zinute);
    }

    /** Sukuria (ar atnaujina) pranešimų kanalą pasirinkta kalba. */
    static void kanalas(Context ctx) {
        NotificationManager nm = ctx.getSystemService(NotificationManager.class);
        boolean en = "en".equals(Nust.kalba(ctx));
        // Creating a channel with an existing id updates its name and description, so a language
        // change shows up on the next post.
        NotificationChannel c = new NotificationChannel(KANALAS, en
                ? "Friends and clips" : "Draugai ir klipai", NotificationManager.IMPORTANCE_DEFAULT);
        c.setDescription(en ? "New friend clips, likes, comments and friend requests"
                : "Nauji draugų klipai, patiktukai, komentarai ir draugystės prašymai");
        nm.createNotificationChannel(c);
    }

    /** Reakcijos raktą paverčia jaustuku pranešimo tekstui. */
    static String reakcija(String r) {
        // Any unknown or empty key returns an empty string, so the text gets no suffix.
        switch (r) {
            case "sirdis": return " \u2764\ufe0f";
            case "juokas": return " \ud83d\ude02";
            case "nuostaba": return " \ud83d\ude2e";
            case "kaukole": return " \ud83d\udc80";
            case "ugnis": return " \ud83d\udd25";
            default: return "";
        }
    }

    static void rodyti(Context ctx, JSONObject p) {
        NotificationManager nm = ctx.getSystemService(NotificationManager.class);
        // If notifications are blocked, the item is dropped silently while tikrinti still advances
        // the stored id, so it is not shown later.
        if (nm == null || !nm.areNotificationsEnabled()) return;
        kanalas(ctx);
        boolean en = "en".equals(Nust.kalba(ctx));
        JSONObject d = p.optJSONObject("duomenys");
        if (d == null) d = new JSONObject();
        // Without a name the fallback is used, and the title below then omits the prefix.
        String vardas = d.optString("vardas", "Kirtis");
        String pav = d.optString("pavadinimas", "");
        String tekstas;
        switch (p.optString("tipas")) {
            case "prasymas":
                tekstas = en ? "Sent you a friend request" : "Nori tapti tavo draugu"; break;
            case "priimta":
                tekstas = en ? "Accepted your friend request" : "Priėmė tavo draugystės prašymą"; break;
            case "klipas":
                tekstas = (en ? "Uploaded a new clip: " : "Įkėlė naują klipą: ") + pav; break;
            case "patinka":
                tekstas = (en ? "Reacted to your clip “" + pav + "”"
                                : "Sureagavo į tavo klipą „" + pav + "“") + reakcija(d.optString("reakcija")); break;
            case "seka":
                tekstas = en ? "Started following you" : "Pradėjo tave sekti"; break;
            case "komentaras":
                tekstas = (en ? "Commented on “" + pav + "”: " : "Pakomentavo „" + pav + "“: ") + d.optString("tekstas");
                break;
            case "sistema":
                // sistemos žinutė ateina keliomis kalbomis – imam pasirinktą
                tekstas = d.optString(en ? "en" : "lt");
                // An item with no text in the chosen language is not shown.
                if (tekstas.isEmpty()) return;
                break;
            case "pasalinta":
                tekstas = en ? "Removed your clip “" + pav + "”"
                             : "Pašalino tavo klipą „" + pav + "“"; break;
            default:
                return;   // nežinomas tipas – nerodom
        }
        // The id serves both as the notification id and as the PendingIntent request code;
        // distinct codes keep FLAG_UPDATE_CURRENT from overwriting the extras of another
        // notification. A missing id gives 0.
        int id = p.optInt("id");
        // į pranešimą įdedam visą pranešimą – kad paliesta atidarytų tai, apie ką jis
        Intent atidaryti = new Intent(ctx, PagrindinisActivity.class)
                .putExtra("pranesimas", p.toString())
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // "sukurta" is taken as seconds and multiplied to milliseconds for setWhen, e.g. 1500
        // becomes 1500000.
        Notification.Builder b = new Notification.Builder(ctx, KANALAS)
                .setSmallIcon(R.drawable.ic_pranesimas)
                .setColor(0xFFFF2D46)       // programos spalva
                // pavadinimas jau pasako, kad tai iš Kirčio – nebekartojam
                .setContentTitle(vardas.equals("Kirtis") ? vardas : "Kirtis · " + vardas)
                .setContentText(tekstas)
                .setStyle(new Notification.BigTextStyle().bigText(tekstas))
                .setWhen(p.optLong("sukurta") * 1000).setShowWhen(true)
                .setAutoCancel(true)
                .setContentIntent(PendingIntent.getActivity(ctx, id, atidaryti,
                        PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT));
        // A SecurityException while posting is swallowed, so tikrinti goes on with the remaining
        // items.
        try { nm.notify(id, b.build()); } catch (SecurityException ignore) { }
    }
}
