/*
 * One HTTP call to the server. The body, when given, goes as JSON, the token in the
 * Authorization header, and the User-Agent names the app's version and build, so the server can
 * tell an app that is too old. A 2xx answer is parsed into a JSONObject or JSONArray, or null for
 * an empty body; every other status, and a failed connection with kodas 0, throws Klaida.
 */
package lt.minozo.kirtis;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONArray;
import org.json.JSONObject;

/** Serverio užklausos. */
final class Api {

    static final String AGENTAS = "Kirtis/1.6.0 (Android; build 7)";

    private Api(){ }

    /** Serverio ar ryšio klaida: kodas – HTTP būsena (0 – nėra ryšio), raktas – serverio klaidos raktas. */
    static class Klaida extends Exception {
        final int kodas;
        final String raktas;

        Klaida(int kodas, String raktas, String zinute){
            super(zinute);
            this.kodas = kodas;
            this.raktas = raktas;
        }
    }

    static Object uzklausa(String serveris, String zetonas, String metodas, String kelias, String kunas)
            throws Klaida {
        HttpURLConnection c = null;
        int kodas;
        String tekstas;
        try {
            c = (HttpURLConnection) new URL(serveris + kelias).openConnection();
            c.setConnectTimeout(15000);
            c.setReadTimeout(30000);
            c.setRequestMethod(metodas);
            c.setRequestProperty("User-Agent", AGENTAS);
            c.setRequestProperty("Accept", "application/json");
            if (zetonas != null) c.setRequestProperty("Authorization", "Bearer " + zetonas);
            if (kunas != null){
                byte[] b = kunas.getBytes(StandardCharsets.UTF_8);
                c.setDoOutput(true);
                c.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                try (OutputStream os = c.getOutputStream()){ os.write(b); }
            }
            kodas = c.getResponseCode();
            InputStream in = kodas >= 400 ? c.getErrorStream() : c.getInputStream();
            tekstas = in == null ? "" : skaityti(in);
        } catch (IOException e){
            throw new Klaida(0, "rysys", "Nepavyko susisiekti su serveriu.");
        } finally {
            if (c != null) c.disconnect();
        }
        String t = tekstas.trim();
        if (kodas >= 200 && kodas < 300){
            try {
                if (t.isEmpty()) return null;
                if (t.startsWith("[")) return new JSONArray(t);
                return new JSONObject(t);
            } catch (Exception e){
                throw new Klaida(kodas, "atsakas", "Neaiškus serverio atsakymas.");
            }
        }
        // Klaidos kūnas: {"raktas":..., "klaida":...}; be jo – tik būsena.
        String raktas = null, zinute = null;
        try {
            JSONObject o = new JSONObject(t);
            raktas = o.optString("raktas", null);
            zinute = o.optString("klaida", null);
        } catch (Exception ignored){ }
        throw new Klaida(kodas, raktas == null ? "http" : raktas,
                zinute == null ? "Serverio klaida " + kodas : zinute);
    }

    private static String skaityti(InputStream in) throws IOException {
        try (InputStream i = in){
            ByteArrayOutputStream os = new ByteArrayOutputStream();
            byte[] b = new byte[8192];
            for (int n; (n = i.read(b)) > 0; ) os.write(b, 0, n);
            return os.toString("UTF-8");
        }
    }
}
