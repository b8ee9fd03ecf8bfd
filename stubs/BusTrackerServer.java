/*
 * Stand-in for the bus tracker web server, which can't be had here. It does the two jobs that the
 * app calls, with the JDK alone:
 *   GET /mapper.php?lati=..&longi=..&bus=..  records that bus's latest position and when it came;
 *   GET /buses.php                           answers a JSON array of every bus that has reported.
 * Start it with: java stubs/BusTrackerServer.java [port]   (80 by default, as the app's URLs name none)
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.LocalTime;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.StringJoiner;

public class BusTrackerServer {
    private static final String[] COLORS = {"#D32F2F", "#1976D2", "#388E3C", "#F57C00", "#7B1FA2", "#00796B"};
    /** Each bus's latest latitude, longitude and time, in the order that the buses first reported. */
    private static final Map<String, String[]> BUSES = new LinkedHashMap<>();

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 80;
        HttpServer server = HttpServer.create(new InetSocketAddress(port), 0);
        server.createContext("/mapper.php", exchange -> {
            Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
            if (!query.keySet().containsAll(List.of("lati", "longi", "bus"))) {
                answer(exchange, 400, "lati, longi and bus are needed");
                return;
            }
            synchronized (BUSES) {
                BUSES.put(query.get("bus"), new String[] {
                        query.get("lati"), query.get("longi"), LocalTime.now().withNano(0).toString()});
            }
            answer(exchange, 200, "ok");
        });
        server.createContext("/buses.php", exchange -> {
            StringJoiner json = new StringJoiner(",", "[", "]");
            synchronized (BUSES) {
                int id = 0;
                for (Map.Entry<String, String[]> bus : BUSES.entrySet()) {
                    String[] at = bus.getValue();
                    json.add("{\"ID\":\"" + ++id + "\",\"BUS\":" + quote(bus.getKey()) + ",\"LAT\":" + quote(at[0])
                            + ",\"LONG\":" + quote(at[1]) + ",\"TIME\":\"" + at[2] + "\",\"COLOR\":\""
                            + COLORS[(id - 1) % COLORS.length] + "\"}");
                }
            }
            answer(exchange, 200, json.toString());
        });
        server.start();
        System.out.println("Bus tracker stand-in on port " + port);
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> query = new HashMap<>();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                query.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return query;
    }

    private static String quote(String value) {
        return '"' + value.replace("\\", "\\\\").replace("\"", "\\\"") + '"';
    }

    private static void answer(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }
}
