package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;

/**
 * Stand-in for the vendor services that ConfigHolder and AppConfig name, which can't be had here:
 * the rate service (method=getrates), the log service (ziplog), the statistics service (zs) and the
 * app service's feedback (feedback). It serves as the HTTP proxy of the app (-Dhttp.proxyHost and
 * -Dhttp.proxyPort), so the services' host names reach it, and tells the services apart by method.
 * Rates are computed from its own table of values; every post received (gzipped or plain) is kept
 * in memory and printed. Start: java stubs/server/StubServer.java [port] (default 18080).
 */
public final class StubServer {
    public static final int DEFAULT_PORT = 18080;

    /** How many units of each currency one US dollar buys. */
    private static final Map<String, Double> PER_USD = new LinkedHashMap<>();

    static {
        String[] table = {"USD", "1", "AED", "3.6725", "AUD", "1.52", "BRL", "5.05", "CAD", "1.36", "CHF", "0.88",
            "CNY", "7.2", "CZK", "22.9", "DKK", "6.85", "EUR", "0.92", "GBP", "0.79", "HKD", "7.82", "IDR", "15600",
            "INR", "83.2", "ISK", "137", "JPY", "150", "KRW", "1330", "KZT", "450", "LKR", "300", "MOP", "8.06",
            "MYR", "4.7", "NOK", "10.6", "NPR", "133", "NZD", "1.65", "PHP", "56", "PLN", "3.95", "QAR", "3.64",
            "RON", "4.57", "RUB", "92", "SAR", "3.75", "SEK", "10.4", "SGD", "1.34", "THB", "35.8", "TWD", "31.5",
            "ZAR", "18.6"};
        for (int i = 0; i < table.length; i += 2) {
            PER_USD.put(table[i], Double.valueOf(table[i + 1]));
        }
    }

    private static final Pattern CONTENT = Pattern.compile("\"content\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"");

    private static final List<String> received = Collections.synchronizedList(new ArrayList<>());

    private static HttpServer server;

    private StubServer() {
    }

    public static void main(String[] args) throws IOException {
        start(args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT);
        System.out.println("stub services listening on 127.0.0.1:" + server.getAddress().getPort());
    }

    /** Starts the server unless it is running already. */
    public static synchronized void start(int port) throws IOException {
        if (server != null) {
            return;
        }
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", StubServer::handle);
        server.start();
    }

    public static synchronized void stop() {
        if (server != null) {
            server.stop(0);
            server = null;
        }
    }

    /** The posts received so far, each as "method body". */
    public static List<String> received() {
        synchronized (received) {
            return new ArrayList<>(received);
        }
    }

    /** The value of one unit of code in each of codes, keyed by lower-case code, plus lastupdate in seconds. */
    static String rates(String code, String codes) {
        Double base = PER_USD.get(code);
        if (base == null) {
            return "{\"error\":1}";
        }
        StringBuilder json = new StringBuilder("{\"lastupdate\":" + System.currentTimeMillis() / 1000);
        for (String other : codes.split(",")) {
            Double value = PER_USD.get(other);
            if (value != null) {
                json.append(",\"").append(other.toLowerCase()).append("\":").append(value / base);
            }
        }
        return json.append('}').toString();
    }

    private static void handle(HttpExchange exchange) throws IOException {
        Map<String, String> query = new LinkedHashMap<>();
        String rawQuery = exchange.getRequestURI().getRawQuery();
        for (String pair : rawQuery == null ? new String[0] : rawQuery.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                query.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        String method = query.getOrDefault("method", "");
        String body = readBody(exchange.getRequestBody());
        if ("POST".equals(exchange.getRequestMethod())) {
            received.add(method + " " + body);
            System.out.println("received " + method + ": " + body);
        }
        String reply;
        switch (method) {
            case "getrates":
                reply = rates(query.getOrDefault("code", ""), query.getOrDefault("codes", ""));
                break;
            case "ziplog":
            case "zs":
                reply = "{\"result\":1}";
                break;
            case "feedback":
                Matcher content = CONTENT.matcher(body);
                reply = content.find() && !content.group(1).isEmpty() ? "{\"result\":1}" : "{\"result\":0}";
                break;
            default:
                exchange.sendResponseHeaders(404, -1);
                exchange.close();
                return;
        }
        byte[] bytes = reply.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static String readBody(InputStream in) throws IOException {
        byte[] bytes = in.readAllBytes();
        if (bytes.length > 1 && bytes[0] == (byte) 0x1f && bytes[1] == (byte) 0x8b) {
            bytes = new GZIPInputStream(new ByteArrayInputStream(bytes)).readAllBytes();
        }
        return new String(bytes, StandardCharsets.UTF_8);
    }
}
