/*
 * Stand-in for an FDSN station web service (HTTP), for Streams' StationXML fetch. Its base address
 * answers 200; /fdsnws/station/1/query?sta=STA[&net=NET]... answers with the StationXML
 * file NET.STA.xml or STA.xml of its folder, or 204 (no data) when there is none.
 * Start: java -cp "target/classes:target/lib/*" fdsnws.FdsnStationServer port folder
 */
package fdsnws;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

public class FdsnStationServer {

    final HttpServer server;
    final File folder;

    public FdsnStationServer(int port, File folder) throws IOException {
        this.folder = folder;
        server = HttpServer.create(new InetSocketAddress(port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws IOException {
        FdsnStationServer s = new FdsnStationServer(Integer.parseInt(args[0]), new File(args[1]));
        System.out.println("FDSN station stand-in on http://localhost:" + s.getPort() + " serving " + s.folder);
    }

    void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        byte[] body = "FDSN station web service stand-in\n".getBytes(StandardCharsets.UTF_8);
        int status = 200;
        if (path.startsWith("/fdsnws/station/1/query")) {
            String sta = "", net = "";
            String query = ex.getRequestURI().getRawQuery();
            for (String p : (query == null ? "" : query).split("&")) {
                String[] kv = p.split("=", 2);
                String v = kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "";
                // Only the station and network codes are read, as plain names; unlike an FDSN
                // service, wildcards, lists, level and time limits are ignored and the whole file
                // is sent.
                if (kv[0].equals("sta") || kv[0].equals("station")) {
                    sta = v;
                } else if (kv[0].equals("net") || kv[0].equals("network")) {
                    net = v;
                }
            }
            File f = new File(folder, net + "." + sta + ".xml");
            if (!f.isFile()) {
                f = new File(folder, sta + ".xml");
            }
            if (!sta.isEmpty() && !(net + sta).contains("/") && f.isFile()) {
                body = Files.readAllBytes(f.toPath());
                ex.getResponseHeaders().set("Content-Type", "application/xml");
            } else {
                // No data always gives 204 here, even with nodata=404, which an FDSN service
                // honours.
                status = 204;
            }
        } else if (!path.equals("/") && !path.startsWith("/fdsnws")) {
            status = 404;
        }
        System.out.println(status + " " + ex.getRequestURI());
        if (status == 204) {
            ex.sendResponseHeaders(204, -1);
        } else {
            ex.sendResponseHeaders(status, body.length);
            try (OutputStream os = ex.getResponseBody()) {
                os.write(body);
            }
        }
        ex.close();
    }
}
