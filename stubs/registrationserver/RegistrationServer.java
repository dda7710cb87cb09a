// Stand-in for the registration (licence) web service; it always refuses (see the class comment).
package registrationserver;

import com.garderel.registration.RegistrationProps;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;

/**
 * Stand-in for the registration web service that Edit > Remove Startup Image posts to. That
 * service is a licence server, so this one always refuses: it reads the form (name, email,
 * company, key, product, version), prints it, and answers "false". The marker file is therefore
 * never written. It serves the registration path (/eqserver/public/registration, from
 * RegistrationProps), also as an HTTP proxy target, so Waves reaches it with
 * -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=PORT; any other path (the splash and banner
 * fetches through the same proxy) gets 404.
 * Start: java -cp "target/classes:target/lib/*" registrationserver.RegistrationServer [port]
 */
public class RegistrationServer {

    public static HttpServer start(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext(URI.create(RegistrationProps.REGISTRATION_SITE).getPath() + "/"
                + RegistrationProps.REGISTRATION_PATH, RegistrationServer::refuse);
        server.start();
        return server;
    }

    static void refuse(HttpExchange ex) throws IOException {
        String form = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        System.out.println("registration request " + ex.getRequestURI() + ": "
                + URLDecoder.decode(form, StandardCharsets.UTF_8) + " -> refused");
        byte[] answer = "false".getBytes(StandardCharsets.UTF_8);
        ex.sendResponseHeaders(200, answer.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(answer);
        }
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 25080;
        start(port);
        System.out.println("registration stand-in on 127.0.0.1:" + port + ", refusing every registration");
    }
}
