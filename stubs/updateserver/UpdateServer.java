// Stand-in for the game's update server, which this project does not rebuild: a plain file server on
// localhost that serves a folder (<channel>/latest.json, <channel>/releases/<version>/...), answers a
// Range request with 206 and a Content-Range, and 404 for what the folder lacks.
// Run: java stubs/updateserver/UpdateServer.java PORT FOLDER
package updateserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class UpdateServer {
    private static final Pattern RANGE = Pattern.compile("bytes=([0-9]+)-([0-9]*)");
    /** Access log: "code path" for each answer. */
    public static final Queue<String> served = new ConcurrentLinkedQueue<>();

    public static HttpServer start(int port, Path folder) throws Exception {
        Path root = folder.toAbsolutePath().normalize();
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", exchange -> {
            try (exchange) { answer(exchange, root); } catch (Exception e) { e.printStackTrace(); }
        });
        server.start();
        return server;
    }

    private static void answer(HttpExchange exchange, Path root) throws Exception {
        String path = exchange.getRequestURI().getPath();
        Path file = root.resolve(path.substring(1)).normalize();
        if (!file.startsWith(root) || !Files.isRegularFile(file)) { log(404, path); exchange.sendResponseHeaders(404, -1); return; }
        long size = Files.size(file), start = 0, end = size - 1;
        int code = 200;
        String range = exchange.getRequestHeaders().getFirst("Range");
        Matcher matcher = range == null ? null : RANGE.matcher(range);
        if (matcher != null && matcher.matches()) {
            start = Long.parseLong(matcher.group(1));
            if (!matcher.group(2).isEmpty()) end = Math.min(end, Long.parseLong(matcher.group(2)));
            if (start > end) {
                exchange.getResponseHeaders().set("Content-Range", "bytes */" + size);
                log(416, path); exchange.sendResponseHeaders(416, -1); return;
            }
            code = 206;
            exchange.getResponseHeaders().set("Content-Range", "bytes " + start + "-" + end + "/" + size);
        }
        log(code, path);
        exchange.sendResponseHeaders(code, end - start + 1 == 0 ? -1 : end - start + 1);
        try (RandomAccessFile input = new RandomAccessFile(file.toFile(), "r"); OutputStream output = exchange.getResponseBody()) {
            input.seek(start);
            byte[] bytes = new byte[65536];
            for (long left = end - start + 1; left > 0; ) {
                int count = input.read(bytes, 0, (int) Math.min(bytes.length, left));
                if (count < 0) break;
                output.write(bytes, 0, count);
                left -= count;
            }
        }
    }

    private static void log(int code, String path) {
        served.add(code + " " + path);
        System.out.println(code + " " + path);
    }

    public static void main(String[] args) throws Exception {
        start(Integer.parseInt(args[0]), Path.of(args[1]));
        System.out.println("Serving " + args[1] + " on http://127.0.0.1:" + args[0] + "/");
    }
}
