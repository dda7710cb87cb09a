// Stand-in for the Google Time Zone web service that geo.GoogleTimeZone asks
// (maps.googleapis.com/maps/api/timezone/json). It answers with the nautical time zone of the position: the
// offset is the longitude divided by 15 degrees, rounded, with the zone's letter name (Alpha ... Mike east of
// Greenwich, November ... Yankee west, Zulu at 0) and its Etc/GMT id. It knows no borders or daylight saving.
// Run: java -cp "target/classes:target/lib/*" googletimezone.TimeZoneServer 21080
// then: java -Dgoogletimezone.url=http://127.0.0.1:21080/maps/api/timezone/json ... com.garderel.geo.GoogleTimeZone lat lon
package googletimezone;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;

public class TimeZoneServer {
    /** Letter zone names from +1 to +12 (no J), then -1 to -12. */
    static final String[] WORDS = {"Alpha", "Bravo", "Charlie", "Delta", "Echo", "Foxtrot", "Golf", "Hotel", "India",
        "Kilo", "Lima", "Mike", "November", "Oscar", "Papa", "Quebec", "Romeo", "Sierra", "Tango", "Uniform", "Victor",
        "Whiskey", "X-ray", "Yankee"};

    public static void main(String[] args) throws IOException {
        HttpServer server = start(Integer.parseInt(args[0]));
        System.out.println("Time zone service on http://127.0.0.1:" + server.getAddress().getPort() + "/maps/api/timezone/json");
    }

    /** Serves on the port (0: any free one) of 127.0.0.1. */
    public static HttpServer start(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/maps/api/timezone/json", TimeZoneServer::answer);
        server.start();
        return server;
    }

    /** The JSON answer for a query "location=lat,lon&timestamp=secs", one field a line. */
    static String zoneOf(String query) {
        String location = null;
        for (String part : query == null ? new String[0] : query.split("&")) {
            if (part.startsWith("location=")) {
                location = URLDecoder.decode(part.substring(9), StandardCharsets.UTF_8);
            }
        }
        if (location == null || location.split(",").length != 2) {
            return "{\n   \"status\" : \"INVALID_REQUEST\"\n}\n";
        }
        double lon = Double.parseDouble(location.split(",")[1].trim());
        int hours = (int) Math.round(lon / 15.0);
        hours = Math.max(-12, Math.min(12, hours));
        String name = hours == 0 ? "Zulu" : WORDS[hours > 0 ? hours - 1 : 12 - hours - 1];
        String id = hours == 0 ? "Etc/GMT" : "Etc/GMT" + (hours > 0 ? "-" : "+") + Math.abs(hours);
        return "{\n"
            + "   \"dstOffset\" : 0,\n"
            + "   \"rawOffset\" : " + hours * 3600 + ",\n"
            + "   \"status\" : \"OK\",\n"
            + "   \"timeZoneId\" : \"" + id + "\",\n"
            + "   \"timeZoneName\" : \"" + name + " Time Zone\"\n"
            + "}\n";
    }

    static void answer(HttpExchange ex) throws IOException {
        byte[] body = zoneOf(ex.getRequestURI().getRawQuery()).getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        ex.sendResponseHeaders(200, body.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(body);
        }
    }
}
