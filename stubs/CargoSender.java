// Stand-in for Interweb desktop's Cargo sender, which can't be had here. It shares one file or one
// text under a code that it prints with its address, as the desktop shows them, and serves on this
// machine:
//   GET /c/<code>           {"name": ..., "size": ..., "type": "file" | "text"}
//   GET /c/<code>/download  the file's bytes (Content-Disposition, X-Cargo-Type: file)
//                           or the text (X-Cargo-Type: text)
// Any other code gets 404. Run it with:
//   java stubs/CargoSender.java [--port N] FILE
//   java stubs/CargoSender.java [--port N] --text "some text"
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.SecureRandom;

public class CargoSender {
    public static void main(String[] args) throws IOException {
        int port = 0;
        String text = null;
        Path file = null;
        for (int i = 0; i < args.length; i++) {
            if (args[i].equals("--port")) port = Integer.parseInt(args[++i]);
            else if (args[i].equals("--text")) text = args[++i];
            else file = Path.of(args[i]);
        }
        if ((text == null) == (file == null)) {
            System.err.println("usage: java stubs/CargoSender.java [--port N] (FILE | --text TEXT)");
            System.exit(2);
        }
        String alphabet = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789";
        SecureRandom random = new SecureRandom();
        StringBuilder code = new StringBuilder();
        for (int i = 0; i < 6; i++) code.append(alphabet.charAt(random.nextInt(alphabet.length())));

        boolean isText = text != null;
        byte[] body = isText ? text.getBytes(StandardCharsets.UTF_8) : Files.readAllBytes(file);
        String name = isText ? text.substring(0, Math.min(60, text.length())) : file.getFileName().toString();
        String mime = isText ? "text/plain; charset=utf-8"
            : (Files.probeContentType(file) != null ? Files.probeContentType(file) : "application/octet-stream");
        String meta = "{\"name\":\"" + json(name) + "\",\"size\":" + body.length + ",\"type\":\"" + (isText ? "text" : "file") + "\"}";

        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/c/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            if (path.equals("/c/" + code)) {
                send(exchange, 200, "application/json", meta.getBytes(StandardCharsets.UTF_8));
            } else if (path.equals("/c/" + code + "/download")) {
                exchange.getResponseHeaders().add("X-Cargo-Type", isText ? "text" : "file");
                if (!isText) {
                    String encoded = URLEncoder.encode(name, StandardCharsets.UTF_8).replace("+", "%20");
                    exchange.getResponseHeaders().add("Content-Disposition", "attachment; filename=\"" + encoded + "\"");
                }
                send(exchange, 200, mime, body);
            } else {
                send(exchange, 404, "application/json", "{\"error\":\"No such code\"}".getBytes(StandardCharsets.UTF_8));
            }
        });
        server.start();
        System.out.println("127.0.0.1:" + server.getAddress().getPort() + " · " + code);
        System.out.flush();
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] bytes) throws IOException {
        exchange.getResponseHeaders().add("Content-Type", type);
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static String json(String s) {
        StringBuilder out = new StringBuilder();
        for (char c : s.toCharArray()) {
            if (c == '"' || c == '\\') out.append('\\').append(c);
            else if (c < 0x20) out.append(String.format("\\u%04x", (int) c));
            else out.append(c);
        }
        return out.toString();
    }
}
