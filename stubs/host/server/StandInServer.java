package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.Closeable;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stands in for the game's TCP server and its highscore web service, for runs and tests only:
 * one match at a time on the game port against the server's own computer player (GameSession),
 * and the c/d/f/g.php scripts over HTTP on loopback, with accounts and scores kept in memory.
 */
public class StandInServer {
    private final int gamePort;
    private final int httpPort;
    private final Set<Socket> clients = ConcurrentHashMap.newKeySet();
    private final Set<String> accounts = new HashSet<>();
    /** Scores by player id, in the order the players first scored. */
    private final Map<String, Score> scores = new LinkedHashMap<>();
    private ServerSocket gameSocket;
    private HttpServer http;
    private boolean matchRunning;

    public StandInServer(int gamePort, int httpPort) {
        this.gamePort = gamePort;
        this.httpPort = httpPort;
    }

    public void start() throws IOException {
        gameSocket = new ServerSocket();
        gameSocket.setReuseAddress(true);
        gameSocket.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), gamePort));
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), httpPort), 0);
        http.createContext("/", this::handle);
        http.start();
        Thread acceptor = new Thread(this::acceptClients, "stand-in game server");
        acceptor.setDaemon(true);
        acceptor.start();
    }

    /** Closes every socket without a word to the clients, which see the connection drop. */
    public void stop() {
        close(gameSocket);
        for (Socket client : clients) {
            close(client);
        }
        http.stop(0);
    }

    public int getHttpPort() {
        return http.getAddress().getPort();
    }

    /** Adds one point to the player's score and keeps the latest name (a ranked win). */
    public synchronized void addPoint(String playerId, String name) {
        Score score = scores.computeIfAbsent(playerId, id -> new Score());
        score.name = name;
        score.points++;
    }

    synchronized boolean claimMatch() {
        if (matchRunning) {
            return false;
        }
        matchRunning = true;
        return true;
    }

    synchronized void releaseMatch() {
        matchRunning = false;
    }

    void disconnected(Socket client) {
        clients.remove(client);
    }

    private void acceptClients() {
        try {
            while (true) {
                Socket client = gameSocket.accept();
                clients.add(client);
                Thread session = new Thread(new GameSession(this, client), "stand-in game session");
                session.setDaemon(true);
                session.start();
            }
        } catch (IOException stopped) {
            // stop() closed the server socket
        }
    }

    private void handle(HttpExchange exchange) throws IOException {
        Map<String, String> form = new HashMap<>();
        for (String pair : new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                form.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        String path = exchange.getRequestURI().getPath();
        String reply = reply(path.substring(path.lastIndexOf('/') + 1), form.get("a"));
        if (reply == null) {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        byte[] body = ("<response>" + reply + "</response>").getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=utf-8");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /** The reply of one script, given its form field a (name or player id); null for an unknown script. */
    private synchronized String reply(String script, String a) {
        List<Map.Entry<String, Score>> ranking = new ArrayList<>(scores.entrySet());
        ranking.sort((x, y) -> y.getValue().points - x.getValue().points);
        switch (script) {
            case "c.php":
                return "<result>" + (accounts.add(a) ? 0 : 1) + "</result>";
            case "d.php":
                StringBuilder xml = new StringBuilder("<highscores>");
                for (Map.Entry<String, Score> entry : ranking.subList(0, Math.min(10, ranking.size()))) {
                    xml.append("<highscore><name>").append(escape(entry.getValue().name))
                            .append("</name><score>").append(entry.getValue().points).append("</score></highscore>");
                }
                return xml.append("</highscores>").toString();
            case "f.php":
                int position = 0;
                for (int i = 0; i < ranking.size() && position == 0; i++) {
                    position = ranking.get(i).getKey().equals(a) ? i + 1 : 0;
                }
                return "<position>" + position + "</position>";
            case "g.php":
                return "<online>" + clients.size() + "</online>";
            default:
                return null;
        }
    }

    private static String escape(String text) {
        return String.valueOf(text).replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
                .replace("\"", "&quot;").replace("'", "&apos;");
    }

    private static void close(Closeable closeable) {
        try {
            closeable.close();
        } catch (IOException ignored) {
            // already closed
        }
    }

    /** A player's latest name and points. */
    private static final class Score {
        String name;
        int points;
    }
}
