// Stand-in for the app's web backend, which can't be had here, and for the static map renderer.
// A small HTTP server on this machine's loopback, on the port of R.string.url: sign-in against
// the accounts in stubs/backend/accounts.txt, session checks, places kept in memory (added through
// /places/add.json), search by distance, type and keywords, and suggestions. Requests for
// maps.google.com's static map, sent here through the JVM's http.proxyHost and http.proxyPort,
// get a plain image of the requested size; no map is drawn.
// Start it with: java stubs/backend/backend/Backend.java
package backend;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.imageio.ImageIO;

public class Backend {
    static final String[] DAYS = {"mon", "tue", "wed", "thu", "fri", "sat", "sun"};
    static final Pattern TAG = Pattern.compile(
            "\\{\\s*\"name\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"\\s*,\\s*\"type\"\\s*:\\s*(null|-?\\d+)\\s*\\}");

    static final Map<String, Integer> sessions = new ConcurrentHashMap<>();
    static final List<Place> places = new ArrayList<>();
    static final SecureRandom random = new SecureRandom();
    static ServerSocket server;

    static class Place {
        double lat, lng;
        int accuracy;
        boolean nonstop;
        String name, details, locality, address, mainTag = "";
        List<String> tags = new ArrayList<>();
        int[][] schedule = new int[7][2];
    }

    public static void main(String[] args) throws Exception {
        start();
        System.out.println("Backend stand-in on port " + server.getLocalPort());
        Thread.currentThread().join();
    }

    /** Starts the server once; if its port is already taken, the one running there serves. */
    public static synchronized void start() throws IOException {
        if (server != null) return;
        String strings = new String(Files.readAllBytes(Paths.get("src/main/res/values/strings.xml")), StandardCharsets.UTF_8);
        Matcher url = Pattern.compile("<string name=\"url\">[^<]*:(\\d+)</string>").matcher(strings);
        url.find();
        try {
            server = new ServerSocket(Integer.parseInt(url.group(1)), 50, InetAddress.getLoopbackAddress());
        } catch (BindException e) {
            return;
        }
        Thread accept = new Thread(() -> {
            while (true) {
                try {
                    Socket socket = server.accept();
                    Thread t = new Thread(() -> serve(socket));
                    t.setDaemon(true);
                    t.start();
                } catch (IOException e) {
                    return;
                }
            }
        });
        accept.setDaemon(true);
        accept.start();
    }

    static void serve(Socket socket) {
        try (Socket s = socket) {
            DataInputStream in = new DataInputStream(s.getInputStream());
            // The raw request line: the static map's query carries an unescaped '|'.
            String[] request = readLine(in).split(" ");
            int length = 0;
            String charset = "ISO-8859-1";
            for (String h = readLine(in); !h.isEmpty(); h = readLine(in)) {
                String lower = h.toLowerCase(Locale.ROOT);
                if (lower.startsWith("content-length:")) length = Integer.parseInt(h.substring(15).trim());
                int cs = lower.indexOf("charset=");
                if (lower.startsWith("content-type:") && cs > 0) charset = h.substring(cs + 8).trim();
            }
            byte[] body = new byte[length];
            in.readFully(body);
            String target = request[1];
            OutputStream out = s.getOutputStream();
            if (target.startsWith("http://maps.google.com/maps/api/staticmap")) {
                // Google's Static Maps API types its reply as the image format it drew, such as
                // image/png; here the PNG goes out as application/octet-stream.
                reply(out, "200 OK", "application/octet-stream", mapImage(target));
                return;
            }
            Map<String, String> form = parseForm(new String(body, StandardCharsets.ISO_8859_1), charset);
            String json;
            switch (target) {
                case "/user/login.json": json = login(form); break;
                case "/user/check_session.json": json = checkSession(form); break;
                case "/places/mobile_search.json": json = search(form); break;
                case "/places/mobile_autocomplete.json": json = autocomplete(form); break;
                case "/places/add.json": json = add(form); break;
                default:
                    reply(out, "404 Not Found", "text/plain", new byte[0]);
                    return;
            }
            reply(out, "200 OK", "application/json", json.getBytes(StandardCharsets.US_ASCII));
        } catch (Exception e) {
            System.err.println("backend: " + e);
        }
    }

    static String readLine(InputStream in) throws IOException {
        StringBuilder line = new StringBuilder();
        for (int c = in.read(); c != '\n' && c != -1; c = in.read()) {
            if (c != '\r') line.append((char) c);
        }
        return line.toString();
    }

    static void reply(OutputStream out, String status, String type, byte[] body) throws IOException {
        out.write(("HTTP/1.1 " + status + "\r\nContent-Type: " + type + "\r\nContent-Length: " + body.length
                + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
        out.write(body);
        out.flush();
    }

    static Map<String, String> parseForm(String body, String charset) throws IOException {
        Map<String, String> form = new HashMap<>();
        for (String pair : body.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), charset);
            form.put(key, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), charset));
        }
        return form;
    }

    static byte[] mapImage(String target) throws IOException {
        // Only size is read. Google's Static Maps API also applies center, zoom, markers and
        // format, none of which change this image.
        Matcher size = Pattern.compile("[?&]size=(\\d+)x(\\d+)").matcher(target);
        size.find();
        BufferedImage image = new BufferedImage(Integer.parseInt(size.group(1)), Integer.parseInt(size.group(2)),
                BufferedImage.TYPE_INT_RGB);
        Graphics g = image.getGraphics();
        g.setColor(new Color(0xDDE8D0));
        g.fillRect(0, 0, image.getWidth(), image.getHeight());
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        return png.toByteArray();
    }

    static String newSessionId() {
        return String.format("%032x", new java.math.BigInteger(128, random));
    }

    /** Accounts are lines of "user_id email password". */
    static String login(Map<String, String> form) throws IOException {
        for (String line : Files.readAllLines(Paths.get("stubs/backend/accounts.txt"), StandardCharsets.UTF_8)) {
            String[] account = line.trim().split("\\s+");
            if (account.length == 3 && account[1].equals(form.get("email")) && account[2].equals(form.get("password"))) {
                String session = newSessionId();
                sessions.put(session, Integer.parseInt(account[0]));
                return "{\"code\":200,\"user_id\":" + account[0] + ",\"session_id\":" + quote(session) + "}";
            }
        }
        return "{\"code\":401,\"message\":\"Email sau parola gresita.\"}";
    }

    static String checkSession(Map<String, String> form) {
        String session = form.getOrDefault("PHPSESSID", "");
        Integer user = sessions.get(session);
        if (user == null) {
            return "{\"code\":401,\"user_id\":0,\"session_id\":" + quote(newSessionId()) + "}";
        }
        return "{\"code\":200,\"user_id\":" + user + ",\"session_id\":" + quote(session) + "}";
    }

    static String search(Map<String, String> form) {
        double lat = Double.parseDouble(form.get("lat"));
        double lng = Double.parseDouble(form.get("lng"));
        int type = Integer.parseInt(form.get("type"));
        String keywords = form.getOrDefault("keywords", "").toLowerCase(Locale.ROOT).trim();
        List<Place> found = new ArrayList<>();
        synchronized (places) {
            for (Place p : places) {
                String text = (p.name + " " + String.join(" ", p.tags) + " " + p.details).toLowerCase(Locale.ROOT);
                boolean matches = true;
                for (String word : keywords.split("\\s+")) {
                    matches &= text.contains(word);
                }
                if (matches && (type == 0 || (type == 1 && isOpen(p, Calendar.getInstance())) || (type == 2 && p.nonstop))) {
                    found.add(p);
                }
            }
        }
        found.sort((a, b) -> Double.compare(distance(lat, lng, a), distance(lat, lng, b)));
        StringBuilder json = new StringBuilder("{\"places\":[");
        for (int i = 0; i < found.size(); i++) {
            json.append(i > 0 ? "," : "").append(toJson(found.get(i)));
        }
        return json.append("]}").toString();
    }

    /** Open by the stored hours, as the app's Place.isOpen reads them. */
    static boolean isOpen(Place p, Calendar now) {
        if (p.nonstop) return true;
        int today = (now.get(Calendar.DAY_OF_WEEK) + 5) % 7;
        int minutes = now.get(Calendar.HOUR_OF_DAY) * 60 + now.get(Calendar.MINUTE);
        int yesterdayClose = p.schedule[(today + 6) % 7][1];
        if (yesterdayClose > 24 * 60 && minutes < yesterdayClose % (24 * 60)) return true;
        return minutes >= p.schedule[today][0] && minutes < p.schedule[today][1];
    }

    static double distance(double lat, double lng, Place p) {
        double dLat = Math.toRadians(p.lat - lat), dLng = Math.toRadians(p.lng - lng);
        double a = Math.pow(Math.sin(dLat / 2), 2)
                + Math.cos(Math.toRadians(lat)) * Math.cos(Math.toRadians(p.lat)) * Math.pow(Math.sin(dLng / 2), 2);
        return 2 * 6371000 * Math.asin(Math.sqrt(a));
    }

    static String autocomplete(Map<String, String> form) {
        String keywords = form.getOrDefault("keywords", "").toLowerCase(Locale.ROOT);
        Set<String> matches = new LinkedHashSet<>();
        synchronized (places) {
            for (Place p : places) {
                List<String> words = new ArrayList<>(p.tags);
                words.add(0, p.name);
                for (String w : words) {
                    if (w.toLowerCase(Locale.ROOT).contains(keywords)) matches.add(w);
                }
            }
        }
        StringBuilder json = new StringBuilder("{\"autocomplete\":[");
        for (String m : matches) {
            json.append(json.charAt(json.length() - 1) == '[' ? "" : ",").append(quote(m));
        }
        return json.append("]}").toString();
    }

    static String add(Map<String, String> form) {
        Place p = new Place();
        Matcher tag = TAG.matcher(form.getOrDefault("place[tags]", ""));
        while (tag.find()) {
            String name = tag.group(1).replaceAll("\\\\(.)", "$1");
            p.tags.add(name);
            if (tag.group(2).equals("1") && p.mainTag.isEmpty()) p.mainTag = name;
        }
        p.locality = form.getOrDefault("place[locality]", "").trim();
        if (p.locality.isEmpty()) return "{\"code\":400,\"message\":\"Localitatea e obligatorie!\"}";
        if (p.tags.isEmpty()) return "{\"code\":400,\"message\":\"Alege o categorie!\"}";
        p.name = form.getOrDefault("place[name]", "");
        p.details = form.getOrDefault("place[details]", "");
        p.address = form.getOrDefault("place[address]", "");
        p.lat = Double.parseDouble(form.get("place[coordlat]"));
        p.lng = Double.parseDouble(form.get("place[coordlng]"));
        p.accuracy = Integer.parseInt(form.get("place[accuracy]"));
        p.nonstop = form.containsKey("place[s_nonstop]") && Integer.parseInt(form.get("place[s_nonstop]")) > 0;
        for (int d = 0; d < 7; d++) {
            p.schedule[d][0] = Integer.parseInt(form.getOrDefault("place[s_" + DAYS[d] + "_on]", "0"));
            p.schedule[d][1] = Integer.parseInt(form.getOrDefault("place[s_" + DAYS[d] + "_off]", "0"));
        }
        synchronized (places) {
            places.add(p);
        }
        return "{\"code\":200,\"place\":" + toJson(p) + "}";
    }

    static String toJson(Place p) {
        StringBuilder json = new StringBuilder("{\"coordlat\":" + quote(Double.toString(p.lat)) + ",\"coordlng\":"
                + quote(Double.toString(p.lng)) + ",\"accuracy\":" + p.accuracy + ",\"name\":" + quote(p.name)
                + ",\"details\":" + quote(p.details) + ",\"tag\":" + quote(p.mainTag) + ",\"s_nonstop\":"
                + (p.nonstop ? 1 : 0));
        for (int d = 0; d < 7; d++) {
            json.append(",\"s_").append(DAYS[d]).append("_on\":").append(p.schedule[d][0]);
            json.append(",\"s_").append(DAYS[d]).append("_off\":").append(p.schedule[d][1]);
        }
        return json.append("}").toString();
    }

    /** A JSON string, with everything outside printable ASCII escaped. */
    static String quote(String s) {
        StringBuilder q = new StringBuilder("\"");
        for (char c : s.toCharArray()) {
            if (c == '"' || c == '\\') q.append('\\').append(c);
            else if (c < 0x20 || c > 0x7e) q.append(String.format("\\u%04x", (int) c));
            else q.append(c);
        }
        return q.append('"').toString();
    }
}
