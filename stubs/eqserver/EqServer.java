// Stand-in for eqServer, the event and waveform server of Waves (see the class comment).
package eqserver;

import com.garderel.fileformat.WaveFormat;
import com.garderel.geo.GeoPosition;
import com.garderel.wave.SiteData;
import com.garderel.wave.SiteDataSet;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for eqServer, the event and waveform server that Waves asks (Get Waveforms, and Save
 * Event by upload). It answers, over HTTP POST with form parameters, the three requests of Waves:
 *   /wavefinder      site, start (ms), duration (min), radius (km): the first wave file of its
 *                    folder that overlaps that time and holds the site or a site within the radius;
 *   /existingevents  time (ms), lat, lon: the events uploaded to it within 5 minutes and 500 km,
 *                    one a line: code, time, lat, lon, depth, magnitude, place (tab separated);
 *   /eventupload     a location (eventcode -1 makes a new event): it keeps it and answers the
 *                    place name, "N km DIR of PLACE" from the folder's places.csv (name,lat,lon),
 *                    or the uploaded place when there is no such file.
 * With a user and password given it asks for them by basic authentication.
 * Start: java -cp "target/classes:target/lib/*" eqserver.EqServer port folder [user password]
 */
public class EqServer {

    static final long NEAR_MS = 5 * 60 * 1000;
    static final double NEAR_KM = 500;

    final File _folder;
    final String _auth;
    final List<double[]> _events = new ArrayList<>();   // code, time, lat, lon, depth, mag
    final List<String> _places = new ArrayList<>();
    HttpServer _server;

    public EqServer(File folder, String user, String pass) {
        _folder = folder;
        _auth = user == null ? null
                : "Basic " + Base64.getEncoder().encodeToString((user + ":" + pass).getBytes(StandardCharsets.UTF_8));
    }

    public int start(int port) throws IOException {
        _server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        _server.createContext("/", this::handle);
        _server.start();
        return _server.getAddress().getPort();
    }

    public void stop() {
        _server.stop(0);
    }

    void handle(HttpExchange ex) throws IOException {
        Map<String, String> form = new HashMap<>();
        for (String pair : new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) form.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        String path = ex.getRequestURI().getPath();
        System.out.println("eqServer " + path + " " + form);
        byte[] answer;
        int code = 200;
        try {
            if (_auth != null && !_auth.equals(ex.getRequestHeaders().getFirst("Authorization"))) {
                code = 401;
                answer = "wrong user or password".getBytes(StandardCharsets.UTF_8);
            } else if (path.endsWith("/wavefinder")) {
                answer = findWaves(form.get("site"), Long.parseLong(form.get("start")),
                        Integer.parseInt(form.get("duration")), Double.parseDouble(form.get("radius")));
                if (answer == null) {
                    code = 404;
                    answer = ("no waves of " + form.get("site") + " at that time").getBytes(StandardCharsets.UTF_8);
                }
            } else if (path.endsWith("/existingevents")) {
                answer = existingEvents(Long.parseLong(form.get("time")), Double.parseDouble(form.get("lat")),
                        Double.parseDouble(form.get("lon"))).getBytes(StandardCharsets.UTF_8);
            } else if (path.endsWith("/eventupload")) {
                answer = upload(form).getBytes(StandardCharsets.UTF_8);
            } else {
                code = 404;
                answer = ("no such request: " + path).getBytes(StandardCharsets.UTF_8);
            }
        } catch (RuntimeException e) {
            code = 400;
            answer = ("bad request: " + e).getBytes(StandardCharsets.UTF_8);
        }
        ex.sendResponseHeaders(code, answer.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(answer);
        }
    }

    byte[] findWaves(String site, long start, int minutes, double radiusKm) throws IOException {
        List<File> files = new ArrayList<>();
        List<SiteDataSet> sets = new ArrayList<>();
        GeoPosition sitePos = null;
        File[] all = _folder.listFiles();
        for (File f : all == null ? new File[0] : all) {
            SiteDataSet sds = null;
            try {
                if (f.isFile()) sds = WaveFormat.findSiteDataSet(f);
            } catch (IOException | RuntimeException e) {
                System.out.println("eqServer: cannot read " + f + ": " + e.getMessage());
            }
            if (sds == null || sds.getStartCalendar() == null) continue;
            files.add(f);
            sets.add(sds);
            if (sds.getSite(site) != null) sitePos = sds.getSite(site).getPosition();
        }
        long stop = start + minutes * 60000L;
        for (int i = 0; i < sets.size(); i++) {
            SiteDataSet sds = sets.get(i);
            if (sds.getStartCalendar().getMillisec() > stop || sds.getStopCalendar().getMillisec() < start) continue;
            for (SiteData sd : sds.getSites()) {
                if (sd.getName().equals(site) || (sitePos != null && sitePos.getDistance(sd.getPosition()) <= radiusKm))
                    return Files.readAllBytes(files.get(i).toPath());
            }
        }
        return null;
    }

    synchronized String existingEvents(long time, double lat, double lon) {
        StringBuilder sb = new StringBuilder();
        GeoPosition pos = new GeoPosition(lat, lon);
        for (int i = 0; i < _events.size(); i++) {
            double[] e = _events.get(i);
            if (Math.abs(e[1] - time) <= NEAR_MS && pos.getDistance(new GeoPosition(e[2], e[3])) <= NEAR_KM)
                sb.append(String.format("%d\t%d\t%.4f\t%.4f\t%.1f\t%.1f\t%s%n", (int) e[0], (long) e[1], e[2], e[3],
                        e[4], e[5], _places.get(i)));
        }
        return sb.toString();
    }

    synchronized String upload(Map<String, String> form) throws IOException {
        int code = Integer.parseInt(form.get("eventcode"));
        double[] loc = {code, Long.parseLong(form.get("time")), Double.parseDouble(form.get("lat")),
            Double.parseDouble(form.get("lon")), Double.parseDouble(form.get("depth")), Double.parseDouble(form.get("mag"))};
        String place = placeName(loc[2], loc[3], form.getOrDefault("place", ""));
        int index = -1;
        for (int i = 0; i < _events.size(); i++) {
            if ((int) _events.get(i)[0] == code) index = i;
        }
        if (index < 0) {
            loc[0] = _events.size() + 1;
            _events.add(loc);
            _places.add(place);
        } else if (Boolean.parseBoolean(form.get("preferred"))) {
            _events.set(index, loc);
            _places.set(index, place);
        }
        System.out.println("eqServer: event " + (int) loc[0] + " " + place);
        return place;
    }

    String placeName(double lat, double lon, String uploaded) throws IOException {
        File csv = new File(_folder, "places.csv");
        if (!csv.exists()) return uploaded;
        GeoPosition pos = new GeoPosition(lat, lon);
        String nearest = uploaded;
        GeoPosition nearestPos = null;
        double best = Double.MAX_VALUE;
        for (String line : Files.readAllLines(csv.toPath())) {
            String[] f = line.split(",");
            if (f.length < 3) continue;
            try {
                // from the place to the event, so the place keeps the azimuth that getCompass names
                GeoPosition place = new GeoPosition(Double.parseDouble(f[1]), Double.parseDouble(f[2]));
                double d = place.getDistance(pos);
                if (d < best) {
                    best = d;
                    nearest = f[0].trim();
                    nearestPos = place;
                }
            } catch (NumberFormatException e) {
                // a header line
            }
        }
        if (best == Double.MAX_VALUE) return uploaded;
        return String.format("%.0f km %s of %s", best, nearestPos.getCompass(), nearest);
    }

    public static void main(String[] args) throws IOException {
        EqServer server = new EqServer(new File(args[1]), args.length > 3 ? args[2] : null, args.length > 3 ? args[3] : null);
        int port = server.start(Integer.parseInt(args[0]));
        System.out.println("eqServer stand-in on http://127.0.0.1:" + port + " serving " + args[1]);
    }
}
