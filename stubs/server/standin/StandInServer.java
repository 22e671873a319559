/*
 * Stand-in for the servers the code talks to (adynamic.maru.jp, ads.example, app-news.example,
 * adplay.example): one HTTP server on port 80 of the address the hosts file stubs/hosts gives them.
 * It serves what a test or a start gives it (path -> status and body) and records the requests it gets.
 * The same answers come over HTTPS on port 443 with the self-signed key for adplay.example in
 * stubs/adplay.p12 (which the JVM trusts through the argLine's javax.net.ssl.trustStore).
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class StandInServer {

    /** One request as the server got it. */
    public static class Request {
        public final String method;
        public final String host;
        public final String uri;
        public final byte[] body;

        Request(String method, String host, String uri, byte[] body) {
            this.method = method;
            this.host = host;
            this.uri = uri;
            this.body = body;
        }

        public String path() {
            int q = uri.indexOf('?');
            return q < 0 ? uri : uri.substring(0, q);
        }

        @Override
        public String toString() {
            return method + " " + host + uri;
        }
    }

    private static StandInServer instance;

    private final Map<String, Object[]> answers = new ConcurrentHashMap<>();
    private final List<Request> requests = new ArrayList<>();

    /** Starts the server once per JVM and returns it emptied of answers and requests. */
    public static synchronized StandInServer start() throws IOException {
        if (instance == null) {
            instance = new StandInServer();
            HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getByName("ads.example"), 80), 0);
            http.createContext("/", instance::handle);
            http.start();
            startHttps();
        }
        instance.reset();
        return instance;
    }

    /** HTTPS on port 443; Robolectric puts Conscrypt first, so the context must come from it too. */
    private static void startHttps() throws IOException {
        try {
            char[] password = "changeit".toCharArray();
            KeyStore keys = KeyStore.getInstance("PKCS12");
            try (FileInputStream in = new FileInputStream("stubs/adplay.p12")) {
                keys.load(in, password);
            }
            KeyManagerFactory factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            factory.init(keys, password);
            SSLContext tls = java.security.Security.getProvider("Conscrypt") != null
                    ? SSLContext.getInstance("TLS", "Conscrypt") : SSLContext.getInstance("TLS");
            tls.init(factory.getKeyManagers(), null, null);
            HttpsServer https = HttpsServer.create(new InetSocketAddress(InetAddress.getByName("adplay.example"), 443), 0);
            https.setHttpsConfigurator(new HttpsConfigurator(tls));
            https.createContext("/", instance::handle);
            https.start();
        } catch (java.security.GeneralSecurityException e) {
            throw new IOException(e);
        }
    }

    public void reset() {
        answers.clear();
        synchronized (requests) {
            requests.clear();
        }
    }

    public void serve(String path, int status, byte[] body) {
        answers.put(path, new Object[] {status, body});
    }

    public void serve(String path, int status, String body) {
        serve(path, status, body.getBytes(StandardCharsets.UTF_8));
    }

    public List<Request> requests() {
        synchronized (requests) {
            return new ArrayList<>(requests);
        }
    }

    /** The requests made to a path, oldest first. */
    public List<Request> requests(String path) {
        List<Request> found = new ArrayList<>();
        for (Request request : requests()) {
            if (request.path().equals(path)) found.add(request);
        }
        return found;
    }

    void handle(HttpExchange exchange) throws IOException {
        Request request = new Request(exchange.getRequestMethod(), exchange.getRequestHeaders().getFirst("Host"),
                exchange.getRequestURI().toString(), exchange.getRequestBody().readAllBytes());
        synchronized (requests) {
            requests.add(request);
        }
        Object[] answer = answers.get(request.path());
        int status = answer == null ? 404 : (Integer) answer[0];
        byte[] body = answer == null ? new byte[0] : (byte[]) answer[1];
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
