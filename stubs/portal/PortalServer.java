/*
 * Stand-in for the society portal (the app's server), which can't be had here: a small HTTP server
 * that answers the form POSTs to /api/handler, /api/residentAPI, /api/familyAPI and /api/guestAPI
 * by their "method" field (PortalState), serves the pictures under /uploads/original/ and draws a
 * QR code PNG at /v1/create-qr-code/?size=WxH&data=X.
 */
package portal;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.imageio.ImageIO;

import org.json.JSONException;

public class PortalServer {

    private final HttpServer server;
    private final ExecutorService pool = Executors.newFixedThreadPool(4);
    private volatile PortalState state;

    private PortalServer(int port) throws IOException {
        state = newState();
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        for (String path : new String[]{"/api/handler", "/api/residentAPI", "/api/familyAPI", "/api/guestAPI"})
            server.createContext(path, this::api);
        server.createContext("/uploads/original/", this::picture);
        server.createContext("/v1/create-qr-code/", this::qrCode);
        server.setExecutor(pool);
        server.start();
    }

    /** Starts on the port given, 0 for a free one. */
    public static PortalServer start(int port) throws IOException {
        return new PortalServer(port);
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public String url() {
        return "http://127.0.0.1:" + port();
    }

    /** Back to the seed: fresh state. */
    public void reset() {
        try {
            state = newState();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public void stop() {
        server.stop(0);
        pool.shutdownNow();
    }

    public static void main(String[] args) throws IOException {
        PortalServer portal = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println(portal.url());
    }

    private static PortalState newState() throws IOException {
        try {
            return new PortalState();
        } catch (JSONException e) {
            throw new IOException("Bad seed: " + e.getMessage(), e);
        }
    }

    static Map<String, String> form(String text) {
        Map<String, String> fields = new HashMap<>();
        for (String pair : (text == null ? "" : text).split("&")) {
            if (pair.isEmpty())
                continue;
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            fields.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
        return fields;
    }

    private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    private void api(HttpExchange ex) throws IOException {
        try {
            if (!ex.getRequestMethod().equals("POST")) {
                send(ex, 405, "text/plain", "POST only".getBytes(StandardCharsets.UTF_8));
                return;
            }
            Map<String, String> fields = form(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            String answer = state.call(fields).toString();
            send(ex, 200, "application/json; charset=utf-8", answer.getBytes(StandardCharsets.UTF_8));
        } finally {
            ex.close();
        }
    }

    private void picture(HttpExchange ex) throws IOException {
        try {
            String name = URLDecoder.decode(ex.getRequestURI().getRawPath().substring("/uploads/original/".length()), StandardCharsets.UTF_8);
            byte[] bytes = state.pictures.get(name);
            if (bytes == null)
                send(ex, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
            else
                send(ex, 200, name.endsWith(".png") ? "image/png" : "image/jpeg", bytes);
        } finally {
            ex.close();
        }
    }

    private void qrCode(HttpExchange ex) throws IOException {
        try {
            Map<String, String> query = form(ex.getRequestURI().getRawQuery());
            String data = query.getOrDefault("data", "");
            String[] size = query.getOrDefault("size", "150x150").split("x");
            if (data.isEmpty()) {
                send(ex, 400, "text/plain", "No data".getBytes(StandardCharsets.UTF_8));
                return;
            }
            int width = Integer.parseInt(size[0]);
            int height = Integer.parseInt(size.length > 1 ? size[1] : size[0]);
            BitMatrix matrix = new QRCodeWriter().encode(data, BarcodeFormat.QR_CODE, width, height);
            BufferedImage image = new BufferedImage(matrix.getWidth(), matrix.getHeight(), BufferedImage.TYPE_INT_RGB);
            for (int x = 0; x < matrix.getWidth(); x++)
                for (int y = 0; y < matrix.getHeight(); y++)
                    image.setRGB(x, y, matrix.get(x, y) ? 0x000000 : 0xFFFFFF);
            ByteArrayOutputStream png = new ByteArrayOutputStream();
            ImageIO.write(image, "png", png);
            send(ex, 200, "image/png", png.toByteArray());
        } catch (WriterException | IllegalArgumentException e) {
            send(ex, 400, "text/plain", e.toString().getBytes(StandardCharsets.UTF_8));
        } finally {
            ex.close();
        }
    }
}
