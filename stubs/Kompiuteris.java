/*
 * Kompiuterio pakaitalas (stand-in), ne tikroji kompiuterio programa: skelbiasi per UDP kas
 * sekundę {"pc", "id", "portas"} ir per HTTP (JDK com.sun.net.httpserver, 127.0.0.1) rodo klipus
 * iš aplanko: <id>.mp4 ir viršelis <id>.jpg. Be rakto antraštės – 403. Įkėlimai laikomi atmintyje.
 * Paleidimas: java -cp target/test-classes:<android-all.jar> stubs.Kompiuteris <aplankas>
 *             <vartotojo id> <raktas> <adresas:prievadas> <pavadinimas>
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

public class Kompiuteris {

    private static final Pattern KLIPAS = Pattern.compile("^/klipai/([a-z0-9]{12})(\\.mp4|\\.jpg|/ikelti)$");
    private static final Pattern RANGE = Pattern.compile("bytes=(\\d*)-(\\d*)");

    private final File aplankas;
    private final String raktas;
    private final HttpServer http;
    private final DatagramSocket udp;
    private final Set<String> ikelti = ConcurrentHashMap.newKeySet();
    private volatile boolean veikia = true;

    public static void main(String[] args) throws Exception {
        Kompiuteris k = paleisti(args);
        System.out.println("Kompiuteris " + args[4] + ": http://127.0.0.1:" + k.http.getAddress().getPort());
    }

    public static Kompiuteris paleisti(String... args) throws Exception {
        return new Kompiuteris(args);
    }

    private Kompiuteris(String[] a) throws Exception {
        aplankas = new File(a[0]);
        raktas = a[2];
        http = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
        http.createContext("/", this::aptarnauti);
        http.start();
        int i = a[3].lastIndexOf(':');
        InetSocketAddress kur = new InetSocketAddress(a[3].substring(0, i), Integer.parseInt(a[3].substring(i + 1)));
        byte[] b = new JSONObject().put("pc", a[4]).put("id", Integer.parseInt(a[1]))
                .put("portas", http.getAddress().getPort()).toString().getBytes(StandardCharsets.UTF_8);
        udp = new DatagramSocket(0, InetAddress.getByName("127.0.0.1"));
        Thread t = new Thread(() -> {
            while (veikia){
                try {
                    udp.send(new DatagramPacket(b, b.length, kur));
                    Thread.sleep(1000);
                } catch (Exception e){
                    if (!veikia) return;
                }
            }
        }, "skelbimas");
        t.setDaemon(true);
        t.start();
    }

    public void stop(){
        veikia = false;
        udp.close();
        http.stop(0);
    }

    private void aptarnauti(HttpExchange x) throws IOException {
        try {
            String kelias = x.getRequestURI().getPath();
            Matcher m = KLIPAS.matcher(kelias);
            if (!raktas.equals(x.getRequestHeaders().getFirst("X-Kirtis-Raktas"))) atsakyti(x, 403, "{\"klaida\":\"Blogas raktas\"}");
            else if ("GET".equals(x.getRequestMethod()) && kelias.equals("/klipai")){
                JSONArray s = new JSONArray();
                File[] f = aplankas.listFiles((d, n) -> n.matches("[a-z0-9]{12}\\.mp4"));
                if (f != null){
                    Arrays.sort(f);
                    for (File v : f) s.put(klipas(v.getName().substring(0, 12)));
                }
                atsakyti(x, 200, new JSONObject().put("klipai", s).toString());
            }
            else if (!m.matches() || !new File(aplankas, m.group(1) + ".mp4").isFile()) atsakyti(x, 404, "{\"klaida\":\"Nerasta\"}");
            else if ("POST".equals(x.getRequestMethod()) && m.group(2).equals("/ikelti")){
                ikelti.add(m.group(1));
                atsakyti(x, 200, klipas(m.group(1)).toString());
            }
            else if ("GET".equals(x.getRequestMethod()) && !m.group(2).equals("/ikelti")
                    && new File(aplankas, m.group(1) + m.group(2)).isFile())
                failas(x, new File(aplankas, m.group(1) + m.group(2)), m.group(2).equals(".mp4") ? "video/mp4" : "image/jpeg");
            else atsakyti(x, 404, "{\"klaida\":\"Nerasta\"}");
        } catch (Exception e){
            atsakyti(x, 500, "{\"klaida\":" + JSONObject.quote(String.valueOf(e)) + "}");
        } finally {
            x.close();
        }
    }

    private JSONObject klipas(String id) throws Exception {
        long laikas = new File(aplankas, id + ".mp4").lastModified();
        return new JSONObject().put("id", id)
                .put("pavadinimas", "Klipas " + new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date(laikas)))
                .put("ikeltas", ikelti.contains(id));
    }

    private static void atsakyti(HttpExchange x, int kodas, String json) throws IOException {
        byte[] b = json.getBytes(StandardCharsets.UTF_8);
        x.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        x.sendResponseHeaders(kodas, b.length);
        try (OutputStream os = x.getResponseBody()){ os.write(b); }
    }

    /** Failas visas arba jo dalis pagal Range: bytes=a-b, a- ar -n. */
    private static void failas(HttpExchange x, File f, String tipas) throws IOException {
        long ilgis = f.length(), nuo = 0, iki = ilgis - 1;
        int kodas = 200;
        String r = x.getRequestHeaders().getFirst("Range");
        Matcher m = r == null ? null : RANGE.matcher(r.trim());
        x.getResponseHeaders().set("Content-Type", tipas);
        x.getResponseHeaders().set("Accept-Ranges", "bytes");
        if (m != null && m.matches() && !(m.group(1).isEmpty() && m.group(2).isEmpty())){
            if (m.group(1).isEmpty()) nuo = Math.max(0, ilgis - Long.parseLong(m.group(2)));
            else {
                nuo = Long.parseLong(m.group(1));
                if (!m.group(2).isEmpty()) iki = Math.min(iki, Long.parseLong(m.group(2)));
            }
            if (nuo > iki){
                x.getResponseHeaders().set("Content-Range", "bytes */" + ilgis);
                x.sendResponseHeaders(416, -1);
                return;
            }
            kodas = 206;
            x.getResponseHeaders().set("Content-Range", "bytes " + nuo + "-" + iki + "/" + ilgis);
        }
        x.sendResponseHeaders(kodas, iki - nuo + 1 > 0 ? iki - nuo + 1 : -1);
        try (RandomAccessFile in = new RandomAccessFile(f, "r"); OutputStream os = x.getResponseBody()){
            in.seek(nuo);
            byte[] b = new byte[16384];
            for (long liko = iki - nuo + 1; liko > 0; ){
                int n = in.read(b, 0, (int) Math.min(b.length, liko));
                if (n < 0) break;
                os.write(b, 0, n);
                liko -= n;
            }
        }
    }
}
