/* Cover images of the replacement backend (stubs/server): one plain PNG of a single colour per book
 * (/covers/<book id>.png) and per banner (/covers/banner<n>.png, n = place in the catalog's banner list,
 * from 1), made here from the catalog's colours. The app keeps only host and path of an image address
 * (BookDetail.processUrl), so replies name http://127.0.0.1/covers/...: startPort80() serves the same
 * files on port 80 when this machine lets it. */
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.imageio.ImageIO;

public class Covers {

    private static final Map<String, byte[]> cache = new ConcurrentHashMap<>();
    private static HttpServer port80;

    public static String url(String id) {
        return "http://127.0.0.1/covers/" + id + ".png";
    }

    /** The PNG for a book id or "banner<n>", or null when the catalog has no such entry. */
    public static byte[] png(String id) {
        byte[] b = cache.get(id);
        if (b != null) return b;
        Catalog c = Catalog.get();
        String color = null;
        boolean banner = id.startsWith("banner");
        if (banner) {
            try {
                color = c.banners.get(Integer.parseInt(id.substring(6)) - 1).color;
            } catch (RuntimeException e) {
                return null;
            }
        } else if (c.book(id) != null) {
            color = c.book(id).color;
        }
        if (color == null) return null;
        System.setProperty("java.awt.headless", "true");
        BufferedImage img = new BufferedImage(banner ? 480 : 120, 180, BufferedImage.TYPE_INT_RGB);
        int rgb = Color.decode(color).getRGB();
        for (int y = 0; y < img.getHeight(); y++) for (int x = 0; x < img.getWidth(); x++) img.setRGB(x, y, rgb);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ImageIO.write(img, "png", out);
        } catch (IOException e) {
            return null;
        }
        cache.put(id, out.toByteArray());
        return out.toByteArray();
    }

    static void handle(HttpExchange ex) throws IOException {
        String name = ex.getRequestURI().getPath().substring("/covers/".length());
        byte[] png = name.endsWith(".png") ? png(name.substring(0, name.length() - 4)) : null;
        if (png == null) StubServer.send(ex, 404, "text/plain", "no such cover".getBytes(StandardCharsets.UTF_8));
        else StubServer.send(ex, 200, "image/png", png);
    }

    /** Serves /covers/ on 127.0.0.1:80; returns the server, or null when the port can't be had (failure ignored). */
    public static synchronized HttpServer startPort80() {
        if (port80 != null) return port80;
        try {
            HttpServer s = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
            s.createContext("/covers/", Covers::handle);
            s.start();
            port80 = s;
        } catch (IOException | RuntimeException e) {
            // another process holds the port, or binding it is not allowed here
        }
        return port80;
    }
}
