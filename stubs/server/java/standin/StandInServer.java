// Stands in for the servers the app talks to: the journey planner under SFWebservice.BASE_URL (trips, later
// trips, validity, notes), the app's backend under WTAWebservice.BASE_URL (important messages, stations,
// timetable areas), the timetable PDF files, and the train-status service GetDelay reaches through the proxy.
package standin;

import com.galdavia.stfahrplan.webservice.SFWebservice;
import com.galdavia.stfahrplan.webservice.WTAWebservice;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.LocalDate;
import java.time.LocalTime;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class StandInServer {
    private static final String VT = "/infomobilita/resteasy/viaggiatreno/";

    private final HttpServer http;
    private final ExecutorService pool;
    private final Map<Long, JSONObject> stations = new LinkedHashMap<>();
    private final JSONArray notes, areas;
    private final JSONObject messages, validity;
    private final TripPlanner planner;
    private final TrainStatus trains;

    private StandInServer(File dir) throws IOException {
        try {
            JSONArray st = new JSONArray(read(dir, "stations.json"));
            for (int i = 0; i < st.length(); i++) stations.put(st.getJSONObject(i).getLong("id"), st.getJSONObject(i));
            notes = new JSONArray(read(dir, "notes.json"));
            areas = new JSONArray(read(dir, "timetables.json"));
            messages = new JSONObject(read(dir, "messages.json"));
            validity = new JSONObject(read(dir, "validity.json"));
            planner = new TripPlanner(new JSONObject(read(dir, "lines.json")), stations);
            trains = new TrainStatus(planner, new JSONObject(read(dir, "trains.json")), stations);
        } catch (JSONException e) {
            throw new IOException("bad data in " + dir, e);
        }
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        pool = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "stand-in-server");
            t.setDaemon(true);
            return t;
        });
        http.setExecutor(pool);
        http.createContext("/", this::handle);
        http.start();
    }

    public static StandInServer start(File dataDir) throws IOException {
        return new StandInServer(dataDir);
    }

    public String baseUrl() { return "http://127.0.0.1:" + port() + "/"; }

    public int port() { return http.getAddress().getPort(); }

    public void stop() {
        http.stop(0);
        pool.shutdownNow();
    }

    /** Points the app's service addresses at this server, and plain-http calls to other hosts at it as proxy. */
    public void pointApp() {
        SFWebservice.BASE_URL = baseUrl() + "app/";
        WTAWebservice.BASE_URL = baseUrl() + "api/";
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(port()));
    }

    private static String read(File dir, String name) throws IOException {
        return new String(Files.readAllBytes(new File(dir, name).toPath()), StandardCharsets.UTF_8);
    }

    private void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        String type = "application/json; charset=utf-8";
        String text = null;
        byte[] bytes = null;
        try {
            Map<String, String> q = query(ex.getRequestURI().getRawQuery());
            if (path.equals("/app/XML_TRIP_REQUEST2")) {
                text = q.containsKey("name_origin") || "tripNext".equals(q.get("command")) ? planner.handle(q)
                        : new JSONObject().put("dateTime", new JSONObject().put("ttpFrom", validity.getString("ttpFrom"))
                        .put("ttpTo", validity.getString("ttpTo"))).toString();
            } else if (path.equals("/app/XML_ADDINFO_REQUEST")) {
                text = notes();
            } else if (path.startsWith("/api/") && path.endsWith(".php")) {
                String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
                text = api(path.substring(5, path.length() - 4), body.trim().isEmpty() ? new JSONObject() : new JSONObject(body));
            } else if (path.startsWith("/pdf/")) {
                String[] p = path.split("/");
                String title = p.length == 4 && p[3].endsWith(".pdf") ? title(p[2], p[3].substring(0, p[3].length() - 4)) : null;
                if (title != null) {
                    type = "application/pdf";
                    bytes = pdf(title);
                }
            } else if (path.startsWith(VT + "cercaNumeroTrenoTrenoAutocomplete/")) {
                type = "text/plain; charset=utf-8";
                text = trains.autocomplete(path.substring(path.lastIndexOf('/') + 1));
            } else if (path.startsWith(VT + "andamentoTreno/")) {
                String[] p = path.substring(VT.length()).split("/");
                text = p.length == 4 ? trains.andamento(p[2], Long.parseLong(p[3])) : null;
            }
            if (text != null) bytes = text.getBytes(StandardCharsets.UTF_8);
        } catch (Exception e) {
            e.printStackTrace();
            send(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
            return;
        }
        if (bytes == null) send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
        else send(ex, 200, type, bytes);
    }

    private static void send(HttpExchange ex, int code, String type, byte[] bytes) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(bytes);
        }
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> q = new HashMap<>();
        if (raw == null) return q;
        for (String kv : raw.split("&")) {
            int i = kv.indexOf('=');
            if (i > 0) q.put(URLDecoder.decode(kv.substring(0, i), StandardCharsets.UTF_8),
                    URLDecoder.decode(kv.substring(i + 1), StandardCharsets.UTF_8));
        }
        return q;
    }

    private String api(String endpoint, JSONObject body) throws JSONException {
        String lang = body.optString("lang", "en");
        switch (endpoint) {
            case "getimportantmessage": {
                JSONArray m = messages.optJSONArray(lang);
                return new JSONObject().put("messages", m != null ? m : messages.getJSONArray("en")).toString();
            }
            case "getnodes": {
                long since = Long.parseLong(String.valueOf(body.opt("lastchange")).trim());
                List<JSONObject> changed = new ArrayList<>();
                for (JSONObject s : stations.values()) if (s.getLong("lcs") > since) changed.add(s);
                changed.sort(Comparator.comparingLong(s -> s.optLong("lcs")));
                JSONArray nodes = new JSONArray();
                String[] keys = {"id", "nit", "nde", "zit", "zde", "lo", "la", "a", "c", "tt", "tb", "ts", "tr", "tn", "tc", "u", "lcs"};
                for (JSONObject s : changed) {
                    JSONObject n = new JSONObject();
                    for (String k : keys) n.put(k, s.get(k));
                    nodes.put(n);
                }
                return new JSONObject().put("nodes", nodes).toString();
            }
            case "gettimetables": {
                String l = "it".equals(lang) ? "it" : "de";
                JSONArray res = new JSONArray();
                for (int i = 0; i < areas.length(); i++) {
                    JSONObject a = areas.getJSONObject(i);
                    JSONArray t = new JSONArray();
                    for (int j = 0; j < a.getJSONArray("t").length(); j++) {
                        JSONObject x = a.getJSONArray("t").getJSONObject(j);
                        t.put(new JSONObject().put("n", x.getString("code")).put("t", x.getString(l)).put("df", x.getString("df"))
                                .put("dt", x.getString("dt")).put("u", baseUrl() + "pdf/" + l + "/" + x.getString("code") + ".pdf"));
                    }
                    res.put(new JSONObject().put("id", a.getInt("id")).put("n", a.getString(l)).put("t", t));
                }
                return new JSONObject().put("areas", res).toString();
            }
            default:
                return null;
        }
    }

    private String title(String lang, String code) throws JSONException {
        for (int i = 0; i < areas.length(); i++) {
            JSONArray t = areas.getJSONObject(i).getJSONArray("t");
            for (int j = 0; j < t.length(); j++)
                if (t.getJSONObject(j).getString("code").equals(code)) return t.getJSONObject(j).optString(lang, null);
        }
        return null;
    }

    private String notes() throws JSONException {
        JSONArray res = new JSONArray();
        for (int i = 0; i < notes.length(); i++) {
            JSONObject n = notes.getJSONObject(i);
            JSONArray links = new JSONArray();
            for (String l : new String[]{"de", "it"}) {
                JSONObject t = n.getJSONObject(l);
                links.put(new JSONObject().put("language", l.toUpperCase(java.util.Locale.ROOT)).put("infoLinkText", t.getString("title"))
                        .put("subject", t.getString("subject")).put("content", t.getString("content")));
            }
            res.put(new JSONObject().put("infoID", n.getString("infoID")).put("providerCode", n.getString("providerCode"))
                    .put("lastModificationTime", itd(LocalDate.now().minusDays(n.getInt("createdDaysAgo")), n.getString("createdAt")))
                    .put("expirationDateTime", itd(LocalDate.now().plusDays(n.getInt("expiresInDays")), n.getString("expiresAt")))
                    .put("infoLink", links));
        }
        return new JSONObject().put("additionalInformation", new JSONObject().put("travelInformations",
                new JSONObject().put("travelInformation", res))).toString();
    }

    private static JSONObject itd(LocalDate d, String hhmm) throws JSONException {
        LocalTime t = LocalTime.parse(hhmm);
        return new JSONObject()
                .put("itdDate", new JSONObject().put("day", d.getDayOfMonth()).put("month", d.getMonthValue()).put("year", d.getYear()))
                .put("itdTime", new JSONObject().put("hour", t.getHour()).put("minute", t.getMinute()));
    }

    /** A one-page PDF showing the title in Helvetica. */
    static byte[] pdf(String title) {
        Charset win = Charset.forName("windows-1252");
        // Unlike the real timetable files, each PDF is built in memory as a single A4 page that
        // shows only the timetable's title and no timetable.
        byte[] content = ("BT /F1 18 Tf 56 770 Td (" + title.replace("\\", "\\\\").replace("(", "\\(").replace(")", "\\)")
                + ") Tj ET\n").getBytes(win);
        String[] objs = {
                "<< /Type /Catalog /Pages 2 0 R >>",
                "<< /Type /Pages /Kids [3 0 R] /Count 1 >>",
                "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 595 842] /Resources << /Font << /F1 4 0 R >> >> /Contents 5 0 R >>",
                "<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica /Encoding /WinAnsiEncoding >>",
                "<< /Length " + content.length + " >>\nstream\n"};
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int[] offsets = new int[objs.length];
        out.writeBytes("%PDF-1.4\n".getBytes(win));
        for (int i = 0; i < objs.length; i++) {
            offsets[i] = out.size();
            out.writeBytes(((i + 1) + " 0 obj\n" + objs[i]).getBytes(win));
            if (i == objs.length - 1) out.writeBytes(content);
            out.writeBytes((i == objs.length - 1 ? "endstream\nendobj\n" : "\nendobj\n").getBytes(win));
        }
        int xref = out.size();
        StringBuilder sb = new StringBuilder("xref\n0 " + (objs.length + 1) + "\n0000000000 65535 f \n");
        for (int o : offsets) sb.append(String.format("%010d 00000 n \n", o));
        sb.append("trailer\n<< /Size ").append(objs.length + 1).append(" /Root 1 0 R >>\nstartxref\n").append(xref).append("\n%%EOF\n");
        out.writeBytes(sb.toString().getBytes(win));
        return out.toByteArray();
    }
}
