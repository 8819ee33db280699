/*
 * Finds the user's PC on the local network and talks to it. The PC announces itself to the
 * discovery port as {"pc": name, "id": user id, "portas": HTTP port}; only announcements of this
 * user (and of the named PC, when one is given) are taken, and the datagram's source is the PC's
 * address. Nothing is sent to find it. A PC silent for DINGO milliseconds is lost. Requests to the
 * PC carry the user's vietinis_raktas in the RAKTAS header; the WebView cannot add it, so clip
 * videos and covers go through a proxy on 127.0.0.1 that adds it and passes Range through.
 */
package lt.minozo.kirtis;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

/** Kompiuterio paieška vietiniame tinkle, jo klipai ir vietinis proksis. */
final class Lan implements Closeable {

    /** UDP prievadas, į kurį kompiuteris skelbiasi. */
    static final int PORTAS = 47315;
    /** Antraštė su vartotojo vietiniu raktu. */
    static final String RAKTAS = "X-Kirtis-Raktas";
    /** Kompiuteris skelbiasi kas sekundę; tiek tylėjęs laikomas dingusiu. */
    static final long DINGO = 3500;

    interface Stebetojas {
        void busena(String pc, boolean yra);
        void zurnalas(String z);
    }

    private final int id;
    private final String raktas, norimas;
    private final Stebetojas s;

    private DatagramSocket udp;
    private ServerSocket proksis;
    private volatile boolean veikia;
    private volatile String pc;
    /** Kompiuterio http://adresas:prievadas arba null. */
    private volatile String pcAdresas;
    private volatile long girdeta;

    Lan(int id, String vietinisRaktas, String pc, Stebetojas s){
        this.id = id;
        this.raktas = vietinisRaktas;
        this.norimas = pc;
        this.s = s;
    }

    void paleisti() throws IOException {
        DatagramSocket u = new DatagramSocket(null);
        u.setReuseAddress(true);
        u.setBroadcast(true);
        u.setSoTimeout(500);
        try {
            u.bind(new InetSocketAddress(PORTAS));
            proksis = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
        } catch (IOException e){
            u.close();
            throw e;
        }
        udp = u;
        veikia = true;
        gija(this::klausyti, "Kirtis lan");
        gija(this::aptarnauti, "Kirtis proksis");
    }

    private static void gija(Runnable r, String vardas){
        Thread t = new Thread(r, vardas);
        t.setDaemon(true);
        t.start();
    }

    /** Priima skelbimus ir seka, ar kompiuteris dar girdimas. */
    private void klausyti(){
        byte[] b = new byte[2048];
        while (veikia){
            try {
                DatagramPacket d = new DatagramPacket(b, b.length);
                udp.receive(d);
                JSONObject o = new JSONObject(new String(d.getData(), 0, d.getLength(), StandardCharsets.UTF_8));
                String vardas = o.optString("pc", null);
                int portas = o.optInt("portas");
                if (o.optInt("id") != id || vardas == null || portas <= 0) continue;
                if (norimas != null && !norimas.equals(vardas)) continue;
                if (pc != null && !pc.equals(vardas)) continue;
                girdeta = System.currentTimeMillis();
                String a = "http://" + d.getAddress().getHostAddress() + ":" + portas;
                boolean naujas = pcAdresas == null;
                pc = vardas;
                pcAdresas = a;
                if (naujas){
                    s.zurnalas("Rastas " + vardas + " " + a);
                    s.busena(vardas, true);
                }
            } catch (SocketTimeoutException ignored){
            } catch (Exception e){
                if (!veikia) break;
                s.zurnalas("Skelbimas: " + e);
            }
            if (pcAdresas != null && System.currentTimeMillis() - girdeta > DINGO){
                String v = pc;
                pcAdresas = null;
                pc = null;
                s.zurnalas("Dingo " + v);
                s.busena(v, false);
            }
        }
    }

    String pc(){ return pc; }

    boolean prisijungta(){ return pcAdresas != null; }

    private HttpURLConnection jungtis(String metodas, String kelias) throws IOException {
        String a = pcAdresas;
        if (a == null) throw new IOException("Kompiuteris nerastas.");
        HttpURLConnection c = (HttpURLConnection) new URL(a + kelias).openConnection();
        c.setConnectTimeout(5000);
        c.setReadTimeout(30000);
        c.setRequestMethod(metodas);
        c.setRequestProperty(RAKTAS, raktas);
        return c;
    }

    /** Užklausa kompiuteriui; grąžina atsakymo tekstą. */
    String json(String metodas, String kelias) throws IOException {
        HttpURLConnection c = jungtis(metodas, kelias);
        try {
            int k = c.getResponseCode();
            InputStream in = k >= 400 ? c.getErrorStream() : c.getInputStream();
            ByteArrayOutputStream os = new ByteArrayOutputStream();
            if (in != null) try (InputStream i = in){ kopijuoti(i, os); }
            if (k == 403) throw new IOException("Kompiuteris atmetė raktą.");
            if (k < 200 || k >= 300) throw new IOException("Kompiuteris atsakė " + k);
            return os.toString("UTF-8");
        } finally {
            c.disconnect();
        }
    }

    String proksioAdresas(){
        ServerSocket p = proksis;
        return veikia && p != null ? "http://127.0.0.1:" + p.getLocalPort() : null;
    }

    String adresas(String id, String rusis){
        return proksioAdresas() + "/klipai/" + id + "." + rusis;
    }

    private void aptarnauti(){
        while (veikia){
            try {
                Socket k = proksis.accept();
                gija(() -> perduoti(k), "Kirtis proksis");
            } catch (IOException e){
                if (!veikia) break;
            }
        }
    }

    /** Viena proksio užklausa: GET /klipai/... perduodamas kompiuteriui, kita – 404. */
    private void perduoti(Socket k){
        try (Socket sk = k){
            InputStream in = sk.getInputStream();
            String eil = eilute(in);
            String range = null;
            for (String h; !(h = eilute(in)).isEmpty(); ){
                int i = h.indexOf(':');
                if (i > 0 && h.substring(0, i).trim().equalsIgnoreCase("Range")) range = h.substring(i + 1).trim();
            }
            String[] d = eil.split(" ");
            OutputStream os = sk.getOutputStream();
            if (d.length < 2 || !"GET".equals(d[0]) || !d[1].startsWith("/klipai/") || d[1].contains("..")){
                os.write("HTTP/1.1 404 Not Found\r\nContent-Length: 0\r\nConnection: close\r\n\r\n"
                        .getBytes(StandardCharsets.ISO_8859_1));
                return;
            }
            HttpURLConnection c;
            int kodas;
            try {
                c = jungtis("GET", d[1]);
                if (range != null) c.setRequestProperty("Range", range);
                kodas = c.getResponseCode();
            } catch (IOException e){
                os.write("HTTP/1.1 502 Bad Gateway\r\nContent-Length: 0\r\nConnection: close\r\n\r\n"
                        .getBytes(StandardCharsets.ISO_8859_1));
                return;
            }
            try {
                StringBuilder b = new StringBuilder("HTTP/1.1 ").append(kodas).append(" ")
                        .append(c.getResponseMessage() == null ? "" : c.getResponseMessage()).append("\r\n");
                for (String h : new String[]{"Content-Type", "Content-Length", "Content-Range", "Accept-Ranges"}){
                    String v = c.getHeaderField(h);
                    if (v != null) b.append(h).append(": ").append(v).append("\r\n");
                }
                b.append("Connection: close\r\n\r\n");
                os.write(b.toString().getBytes(StandardCharsets.ISO_8859_1));
                InputStream i = kodas >= 400 ? c.getErrorStream() : c.getInputStream();
                if (i != null) try (InputStream ii = i){ kopijuoti(ii, os); }
                os.flush();
            } finally {
                c.disconnect();
            }
        } catch (IOException e){
            s.zurnalas("Proksis: " + e);
        }
    }

    private static String eilute(InputStream in) throws IOException {
        StringBuilder b = new StringBuilder();
        for (int c; (c = in.read()) != -1 && c != '\n'; ) if (c != '\r') b.append((char) c);
        return b.toString();
    }

    private static void kopijuoti(InputStream in, OutputStream os) throws IOException {
        byte[] b = new byte[16384];
        for (int n; (n = in.read(b)) > 0; ) os.write(b, 0, n);
    }

    @Override
    public void close(){
        veikia = false;
        pcAdresas = null;
        pc = null;
        if (udp != null) udp.close();
        try { if (proksis != null) proksis.close(); } catch (IOException ignored){ }
    }
}
