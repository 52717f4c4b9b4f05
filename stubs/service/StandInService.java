/*
 * Stand-in for the app's update service (the product's own address is hidden). A single-file
 * program, loopback only:
 *
 *   java stubs/service/StandInService.java PORT FILE [CODE [TEXT]]
 *
 * Any request but "GET /<file name>" is answered as MainActivity.checkServiceA/B and AppUpdater
 * read a reply, keyed by the string table's ids: code (5001, default 1 = update offered), message
 * (5148) and the download address of FILE (5149); code 1000 answers with the link TEXT (5002).
 * "GET /<file name>" serves FILE. PORT 0 picks a free port. The first line printed is
 * "listening on PORT".
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

public class StandInService {
    public static void main(String[] args) throws IOException {
        if (args.length < 2) {
            System.err.println("usage: StandInService PORT FILE [CODE [TEXT]]");
            System.exit(2);
        }
        Path file = Path.of(args[1]);
        int code = args.length > 2 ? Integer.parseInt(args[2]) : 1;
        String text = args.length > 3 ? args[3] : "";
        HttpServer server = HttpServer.create(
                new InetSocketAddress(InetAddress.getLoopbackAddress(), Integer.parseInt(args[0])), 0);
        int port = server.getAddress().getPort();
        String name = "/" + file.getFileName();
        server.createContext("/", ex -> {
            ex.getRequestBody().readAllBytes();
            System.out.println(ex.getRequestMethod() + " " + ex.getRequestURI());
            if (ex.getRequestMethod().equals("GET") && ex.getRequestURI().getPath().equals(name)) {
                send(ex, Files.readAllBytes(file), "application/vnd.android.package-archive");
            } else if (code == 1000) {
                send(ex, ("{\"5001\":1000,\"5002\":" + quote(text) + "}").getBytes(StandardCharsets.UTF_8), "application/json");
            } else {
                String url = "http://127.0.0.1:" + port + name;
                send(ex, ("{\"5001\":" + code + ",\"5148\":" + quote(text) + ",\"5149\":" + quote(url) + "}")
                        .getBytes(StandardCharsets.UTF_8), "application/json");
            }
        });
        server.start();
        System.out.println("listening on " + port);
    }

    private static void send(HttpExchange ex, byte[] body, String type) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(200, body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    private static String quote(String s) {
        return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }
}
