/*
 * Serverio pakaitalas (stand-in), ne tikrasis Kirčio serveris: mažas HTTP serveris ant JDK
 * com.sun.net.httpserver, 127.0.0.1, būsena atmintyje, vartotojai ir pranešimai iš JSON failo.
 * Paleidimas: java -cp target/test-classes:<android-all.jar> stubs.Serveris <prievadas> <duomenys.json>
 *             [min=<build>] [apk=<failas> kodas=<n> versija=<tekstas>] [media=<aplankas>]
 * Prievadas 0 – bet kuris laisvas; tikrasis išspausdinamas.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

public class Serveris {

    private static final Pattern BUILD = Pattern.compile("build (\\d+)");

    private final HttpServer http;
    private final JSONArray vartotojai;
    private final Map<String, String> nust = new HashMap<>();
    /** žetonas → vartotojo id */
    private final Map<String, Integer> zetonai = new ConcurrentHashMap<>();
    private final SecureRandom atsitiktinis = new SecureRandom();

    public static void main(String[] args) throws Exception {
        Serveris s = paleisti(args);
        System.out.println("Serveris: http://127.0.0.1:" + s.prievadas());
    }

    public static Serveris paleisti(String... args) throws Exception {
        return new Serveris(args);
    }

    private Serveris(String[] args) throws Exception {
        for (int i = 2; i < args.length; i++){
            int j = args[i].indexOf('=');
            nust.put(args[i].substring(0, j), args[i].substring(j + 1));
        }
        vartotojai = new JSONObject(new String(Files.readAllBytes(new File(args[1]).toPath()),
                StandardCharsets.UTF_8)).getJSONArray("vartotojai");
        http = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"),
                Integer.parseInt(args[0])), 0);
        http.createContext("/", this::aptarnauti);
        http.start();
    }

    public int prievadas(){ return http.getAddress().getPort(); }

    public void stop(){ http.stop(0); }

    private void aptarnauti(HttpExchange x) throws IOException {
        try {
            String kelias = x.getRequestURI().getPath();
            if (kelias.startsWith("/api/")) api(x, kelias);
            else if (kelias.equals("/android.json") && nust.containsKey("apk")){
                File f = new File(nust.get("apk"));
                JSONObject o = new JSONObject();
                o.put("kodas", Integer.parseInt(nust.getOrDefault("kodas", "0")));
                o.put("versija", nust.getOrDefault("versija", ""));
                o.put("sha256", sha256(f));
                json(x, 200, o);
            }
            else if (kelias.equals("/atsisiusti/Kirtis.apk") && nust.containsKey("apk"))
                failas(x, new File(nust.get("apk")), "application/vnd.android.package-archive");
            else if (kelias.startsWith("/v/") && nust.containsKey("media") && !kelias.contains("..")
                    && new File(nust.get("media"), kelias.substring(3)).isFile())
                failas(x, new File(nust.get("media"), kelias.substring(3)), "video/mp4");
            else klaida(x, 404, "nerasta", "Nerasta");
        } catch (Exception e){
            klaida(x, 500, "klaida", String.valueOf(e));
        } finally {
            x.close();
        }
    }

    private void api(HttpExchange x, String kelias) throws Exception {
        Matcher m = BUILD.matcher(String.valueOf(x.getRequestHeaders().getFirst("User-Agent")));
        int min = Integer.parseInt(nust.getOrDefault("min", "0"));
        if (min > 0 && (!m.find() || Integer.parseInt(m.group(1)) < min)){
            klaida(x, 426, "atnaujinti", "Ši Kirčio versija per sena, atnaujink programą.");
            return;
        }
        String metodas = x.getRequestMethod();
        JSONObject kunas = null;
        if ("POST".equals(metodas)){
            String t = new String(x.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            kunas = new JSONObject(t.isEmpty() ? "{}" : t);
        }
        if ("POST".equals(metodas) && kelias.equals("/api/prisijungti")){
            JSONObject v = rasti("vardas", kunas.optString("vardas"));
            if (v == null || !v.getString("slaptazodis").equals(kunas.optString("slaptazodis")))
                klaida(x, 401, "blogi_duomenys", "Neteisingas vardas arba slaptažodis.");
            else prisijungta(x, v);
            return;
        }
        if ("POST".equals(metodas) && (kelias.equals("/api/patvirtinti") || kelias.equals("/api/atkurti"))){
            JSONObject v = rasti("pastas", kunas.optString("pastas"));
            if (v == null || !v.getString("kodas").equals(kunas.optString("kodas")))
                klaida(x, 400, "blogas_kodas", "Neteisingas el. paštas arba kodas.");
            else if (kelias.equals("/api/atkurti") && kunas.optString("slaptazodis").length() < 6)
                klaida(x, 400, "silpnas_slaptazodis", "Slaptažodis per trumpas.");
            else {
                if (kelias.equals("/api/atkurti")) v.put("slaptazodis", kunas.getString("slaptazodis"));
                prisijungta(x, v);
            }
            return;
        }
        String auth = x.getRequestHeaders().getFirst("Authorization");
        String z = auth != null && auth.startsWith("Bearer ") ? auth.substring(7) : null;
        Integer id = z == null ? null : zetonai.get(z);
        if (id == null){
            klaida(x, 401, "neprisijunges", "Reikia prisijungti.");
            return;
        }
        JSONObject v = rasti("id", id);
        if ("POST".equals(metodas) && kelias.equals("/api/atsijungti")){
            zetonai.remove(z);
            json(x, 200, new JSONObject().put("ok", true));
        } else if ("GET".equals(metodas) && kelias.equals("/api/as")){
            json(x, 200, viesas(v));
        } else if ("GET".equals(metodas) && kelias.equals("/api/pranesimai")){
            String q = x.getRequestURI().getQuery();
            int po = q != null && q.startsWith("po=") ? Integer.parseInt(q.substring(3)) : -1;
            JSONArray visi = v.optJSONArray("pranesimai"), r = new JSONArray();
            // Naujausi pirmi.
            for (int i = visi == null ? -1 : visi.length() - 1; i >= 0; i--){
                JSONObject p = visi.getJSONObject(i);
                if (po < 0 || p.getInt("id") > po) r.put(p);
            }
            json(x, 200, new JSONObject().put("pranesimai", r));
        } else klaida(x, 404, "nerasta", "Nerasta");
    }

    private JSONObject rasti(String laukas, Object reiksme) throws Exception {
        for (int i = 0; i < vartotojai.length(); i++){
            JSONObject v = vartotojai.getJSONObject(i);
            if (String.valueOf(reiksme).equals(String.valueOf(v.opt(laukas)))) return v;
        }
        return null;
    }

    private static JSONObject viesas(JSONObject v) throws Exception {
        return new JSONObject().put("id", v.getInt("id")).put("vardas", v.getString("vardas"))
                .put("vietinis_raktas", v.getString("vietinis_raktas"));
    }

    private void prisijungta(HttpExchange x, JSONObject v) throws Exception {
        byte[] b = new byte[24];
        atsitiktinis.nextBytes(b);
        StringBuilder z = new StringBuilder();
        for (byte c : b) z.append(String.format("%02x", c));
        zetonai.put(z.toString(), v.getInt("id"));
        json(x, 200, new JSONObject().put("zetonas", z.toString()).put("vartotojas", viesas(v)));
    }

    private static void klaida(HttpExchange x, int kodas, String raktas, String zinute) throws IOException {
        try {
            json(x, kodas, new JSONObject().put("raktas", raktas).put("klaida", zinute));
        } catch (org.json.JSONException e){
            throw new IOException(e);
        }
    }

    private static void json(HttpExchange x, int kodas, JSONObject o) throws IOException {
        byte[] b = o.toString().getBytes(StandardCharsets.UTF_8);
        x.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        x.sendResponseHeaders(kodas, b.length);
        try (OutputStream os = x.getResponseBody()){ os.write(b); }
    }

    private static void failas(HttpExchange x, File f, String tipas) throws IOException {
        x.getResponseHeaders().set("Content-Type", tipas);
        x.sendResponseHeaders(200, f.length());
        try (OutputStream os = x.getResponseBody()){ Files.copy(f.toPath(), os); }
    }

    private static String sha256(File f) throws Exception {
        StringBuilder h = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-256").digest(Files.readAllBytes(f.toPath())))
            h.append(String.format("%02x", b));
        return h.toString();
    }
}
