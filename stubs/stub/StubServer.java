/*
 * Stand-in for the licence server and the search server, which can't be had here.
 * The licence side (/auth) always refuses: its answer is well formed, with Status
 * code OK, but its Auth status never carries the granting channel code.
 * The search side (/search for the service, /staging for staging) reads the posted
 * feature, searches a dictionary file in the native stand-in's format (features of
 * the posted length one after another; entry k is ID k+1) and answers the entries
 * whose similarity, 1 - mean absolute difference / 255, reaches 0.5, best first.
 *
 * By hand: java stubs/stub/StubServer.java PORT [DICTIONARY]
 */
package stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

public class StubServer {

    private static final String STATUS_OK = "0";
    private static final double MIN_SCORE = 0.5;

    private final HttpServer server;
    private final byte[] dictionary;

    public StubServer(int port, String dictionaryPath) throws IOException {
        dictionary = dictionaryPath == null ? new byte[0] : Files.readAllBytes(Paths.get(dictionaryPath));
        server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/auth", exchange -> answer(exchange,
                "<Status code=\"" + STATUS_OK + "\"/><Auth status=\"NG\"/><Interval status=\"0\"/>"));
        server.createContext("/search", this::search);
        server.createContext("/staging", this::search);
    }

    public void start() {
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    private void search(HttpExchange exchange) throws IOException {
        byte[] feature = exchange.getRequestBody().readAllBytes();
        List<double[]> hits = new ArrayList<>();
        for (int k = 0; feature.length > 0 && (k + 1) * feature.length <= dictionary.length; k++) {
            long diff = 0;
            for (int i = 0; i < feature.length; i++) {
                diff += Math.abs((feature[i] & 0xff) - (dictionary[k * feature.length + i] & 0xff));
            }
            double score = 1.0 - (double) diff / feature.length / 255.0;
            if (score >= MIN_SCORE) {
                hits.add(new double[] {k + 1, score});
            }
        }
        hits.sort((a, b) -> Double.compare(b[1], a[1]));
        StringBuilder items = new StringBuilder("<Status code=\"" + STATUS_OK + "\"/>");
        for (double[] hit : hits) {
            items.append("<Item id=\"").append((int) hit[0]).append("\" score=\"").append(hit[1]).append("\"/>");
        }
        answer(exchange, items.toString());
    }

    private static void answer(HttpExchange exchange, String result) throws IOException {
        byte[] body = ("<?xml version=\"1.0\" encoding=\"UTF-8\"?><Result>" + result + "</Result>")
                .getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=UTF-8");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    public static void main(String[] args) throws IOException {
        new StubServer(Integer.parseInt(args[0]), args.length > 1 ? args[1] : null).start();
    }
}
