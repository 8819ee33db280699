/*
 * The app's settings in one private SharedPreferences file. Each value has a reader and a writer
 * of the same name taking a Context first. serveris is read only: the built-in address is used
 * unless a "serveris" value is stored, which only the console and the tests do, since the
 * 'serveris' command is refused.
 */
package lt.minozo.kirtis;

import android.content.Context;
import android.content.SharedPreferences;

/** Programos nustatymai. */
final class Nust {

    /** Tarnybos adresas be pasvirojo brūkšnio gale. */
    static final String SERVERIS = "https://kirtis.minozo.lt";

    private Nust(){ }

    private static SharedPreferences sp(Context ctx){
        return ctx.getSharedPreferences("kirtis", Context.MODE_PRIVATE);
    }

    static boolean pranesimai(Context ctx){ return sp(ctx).getBoolean("pranesimai", true); }
    static void pranesimai(Context ctx, boolean v){ sp(ctx).edit().putBoolean("pranesimai", v).apply(); }

    /** null – neprisijungta; įrašius null žetonas pašalinamas. */
    static String zetonas(Context ctx){ return sp(ctx).getString("zetonas", null); }
    static void zetonas(Context ctx, String v){
        if (v == null) sp(ctx).edit().remove("zetonas").apply();
        else sp(ctx).edit().putString("zetonas", v).apply();
    }

    /** Prisijungęs vartotojas JSON tekstu. */
    static String vartotojas(Context ctx){ return sp(ctx).getString("vartotojas", null); }
    static void vartotojas(Context ctx, String v){ sp(ctx).edit().putString("vartotojas", v).apply(); }

    static String kalba(Context ctx){ return sp(ctx).getString("kalba", "lt"); }
    static void kalba(Context ctx, String v){ sp(ctx).edit().putString("kalba", v).apply(); }

    static String serveris(Context ctx){ return sp(ctx).getString("serveris", SERVERIS); }

    /** Didžiausias matytas pranešimo id; mažesnė reikšmė nieko nekeičia. */
    static int paskutinis(Context ctx){ return sp(ctx).getInt("paskutinis", 0); }
    static synchronized void paskutinis(Context ctx, int v){
        if (v > paskutinis(ctx)) sp(ctx).edit().putInt("paskutinis", v).apply();
    }

    /** Paskutinė parodyto įspėjimo apie atnaujinimą žinutė. */
    static String perspeta(Context ctx){ return sp(ctx).getString("perspeta", null); }
    static void perspeta(Context ctx, String v){ sp(ctx).edit().putString("perspeta", v).apply(); }
}
