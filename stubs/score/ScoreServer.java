// Stand-in of Kapsle's score server, which is not rebuilt here: a small HTTP server that takes the score
// requests the game sends (MAXX/R/<name>/<game>/<points>), keeps and prints them, and answers as the game expects.
// Start it with: java stubs/score/ScoreServer.java [port]   (8765 by default, the JAD's Score-URL)
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

public class ScoreServer {
    static final String SENT = "INF/Wynik zostal wprowadzony.";

    private final HttpServer server;
    private final List<String> received = new ArrayList<>();

    public ScoreServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/score", this::handle);
        server.start();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public synchronized List<String> received() {
        return new ArrayList<>(received);
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String request = read(exchange.getRequestBody()).trim();
        synchronized (this) {
            received.add(request);
        }
        System.out.println("score server: " + request);
        byte[] reply = answer(request).getBytes("UTF-8");
        exchange.getResponseHeaders().set("Content-Type", "text/plain");
        exchange.sendResponseHeaders(200, reply.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(reply);
        }
    }

    /** MAXX/R/name/game/points with a name, a game and whole points is entered; anything else is refused. */
    static String answer(String request) {
        String[] parts = request.split("/", -1);
        if (parts.length != 5 || !parts[0].equals("MAXX") || !parts[1].equals("R"))
            return "ERR/Nieznane zadanie.";
        if (parts[2].isEmpty() || parts[3].isEmpty() || !parts[4].matches("[0-9]+"))
            return "ERR/Niepoprawne dane.";
        return SENT;
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        for (int n; (n = in.read(buffer)) > 0;)
            bytes.write(buffer, 0, n);
        return bytes.toString("UTF-8");
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8765;
        new ScoreServer(port);
        System.out.println("score server listening on http://localhost:" + port + "/score");
    }
}
