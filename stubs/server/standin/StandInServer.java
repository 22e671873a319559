/*
 * Stand-in for the servers the code talks to (adynamic.maru.jp, ads.example, app-news.example,
 * adplay.example): one HTTP server on port 80 of the address the hosts file stubs/hosts gives them.
 * It serves what a test or a start gives it (path -> status and body) and records the requests it gets.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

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
        }
        instance.reset();
        return instance;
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
