/*
 * Stand-in for the USGS earthquake feeds, the USGS ShakeMap images and the Bitly URL shortener:
 * a small HTTP server on 127.0.0.1 that the app reaches through the JVM's http proxy setting
 * (http.proxyHost, http.proxyPort), so the app's own http:// URLs stay as they are.
 *
 * The feeds are rendered from a catalogue file read at each request, one event a line:
 * network,code,minutes_ago,magnitude,latitude,longitude,depth_km,place (place last, may hold
 * commas; a header line starts with "network"). Its modification time is the feeds'
 * Last-Modified.
 *
 * By hand: java -cp target/classes standin.StandInServer stubs/catalogue.csv 8099
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

/**
 * Serves three kinds of request on the loopback address through one handler: Atom earthquake feeds
 * built from the catalogue file, a ShakeMap JPEG for any event code listed in that catalogue, and
 * link shortening held in memory. Each request reads the catalogue again. Event times are counted
 * back from the moment of the request, so the times in a feed move forward with the clock.
 */
public class StandInServer {
    private static final Pattern FEED = Pattern.compile("/earthquakes/feed/v1\\.0/summary/(all|1\\.0|2\\.5|4\\.5)_(day|week)\\.atom");
    private static final Pattern SHAKEMAP = Pattern.compile("/earthquakes/shakemap/[^/]+/shake/([^/]+)/download/tvmap_bare\\.jpg");

    private final File catalogue;
    private final HttpServer server;
    private final Map<String, String> shortLinks = new HashMap<String, String>();

    public StandInServer(File catalogue, int port) throws IOException {
        this.catalogue = catalogue;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
    }

    public static void main(String[] args) throws IOException {
        StandInServer server = new StandInServer(new File(args[0]), Integer.parseInt(args[1]));
        server.start();
        System.out.println("Stand-in server on 127.0.0.1:" + server.getPort());
    }

    public void start() {
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    /** Points the JVM's http proxy at this server. */
    public void useAsProxy() {
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", Integer.toString(getPort()));
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            Matcher feed = FEED.matcher(path);
            Matcher shakemap = SHAKEMAP.matcher(path);
            if (feed.matches()) {
                sendFeed(exchange, feed.group(1), feed.group(2).equals("day") ? 1 : 7);
            } else if (shakemap.matches() && hasCode(shakemap.group(1))) {
                exchange.getResponseHeaders().set("Content-Type", "image/jpeg");
                send(exchange, 200, shakeMap());
            } else if (path.equals("/v3/shorten")) {
                shorten(exchange);
            } else {
                send(exchange, 404, "Not found".getBytes(StandardCharsets.UTF_8));
            }
        } finally {
            exchange.close();
        }
    }

    private void sendFeed(HttpExchange exchange, String threshold, int days) throws IOException {
        long modified = catalogue.lastModified() / 1000 * 1000;
        String header = exchange.getRequestHeaders().getFirst("If-Modified-Since");
        Date since = header == null ? null : httpDate().parse(header, new ParsePosition(0));
        if (since != null && since.getTime() >= modified) {
            exchange.sendResponseHeaders(304, -1);
            return;
        }
        float minimum = threshold.equals("all") ? Float.NEGATIVE_INFINITY : Float.parseFloat(threshold);
        long now = System.currentTimeMillis();
        List<String[]> events = new ArrayList<String[]>();
        for (String[] event : readCatalogue()) {
            long minutesAgo = Long.parseLong(event[2].trim());
            if (Float.parseFloat(event[3]) >= minimum && minutesAgo <= days * 24 * 60) {
                events.add(event);
            }
        }
        events.sort((a, b) -> Long.compare(Long.parseLong(a[2].trim()), Long.parseLong(b[2].trim())));
        SimpleDateFormat time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss 'UTC'", Locale.US);
        time.setTimeZone(TimeZone.getTimeZone("UTC"));
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n"
                + "<feed xmlns=\"http://www.w3.org/2005/Atom\" xmlns:georss=\"http://www.georss.org/georss\">\n"
                + "<title>USGS " + threshold + " " + (days == 1 ? "day" : "week") + "</title>\n");
        for (String[] e : events) {
            String place = escape(e[7]);
            Date date = new Date(now - Long.parseLong(e[2].trim()) * 60000);
            xml.append("<entry><id>urn:earthquake-usgs-gov:").append(e[0]).append(':').append(e[1]).append("</id>")
                    .append("<title>M ").append(String.format(Locale.US, "%.1f", Float.parseFloat(e[3]))).append(" - ").append(place).append("</title>")
                    .append("<link rel=\"alternate\" type=\"text/html\" href=\"http://earthquake.usgs.gov/earthquakes/eventpage/")
                    .append(e[0]).append(e[1]).append("\"/>")
                    .append("<summary type=\"html\"><![CDATA[<dl><dt>Time</dt><dd>").append(time.format(date))
                    .append("</dd></dl>]]></summary>")
                    .append("<georss:point>").append(e[4].trim()).append(' ').append(e[5].trim()).append("</georss:point>")
                    .append("<georss:elev>").append(Math.round(-Float.parseFloat(e[6]) * 1000)).append("</georss:elev>")
                    .append("</entry>\n");
        }
        xml.append("</feed>\n");
        exchange.getResponseHeaders().set("Content-Type", "application/atom+xml");
        exchange.getResponseHeaders().set("Last-Modified", httpDate().format(new Date(modified)));
        send(exchange, 200, xml.toString().getBytes(StandardCharsets.UTF_8));
    }

    private void shorten(HttpExchange exchange) throws IOException {
        String longUrl = null;
        // Any caller gets a short link, because this code checks no login or key, unlike Bitly,
        // which rejects requests without valid credentials.
        String query = exchange.getRequestURI().getRawQuery();
        for (String parameter : query == null ? new String[0] : query.split("&")) {
            if (parameter.startsWith("longUrl=")) {
                longUrl = URLDecoder.decode(parameter.substring(8), "UTF-8");
            }
        }
        if (longUrl == null || longUrl.isEmpty()) {
            send(exchange, 500, "MISSING_ARG_LONGURL".getBytes(StandardCharsets.UTF_8));
            return;
        }
        String shortLink;
        synchronized (shortLinks) {
            shortLink = shortLinks.get(longUrl);
            if (shortLink == null) {
                // Short links live only in this map, so they are lost when the server stops and
                // the same codes are handed out again after a restart, unlike Bitly, whose links
                // last.
                shortLink = "http://bit.ly/" + Integer.toString(shortLinks.size() + 1000, 36);
                shortLinks.put(longUrl, shortLink);
            }
        }
        send(exchange, 200, (shortLink + "\n").getBytes(StandardCharsets.UTF_8));
    }

    private boolean hasCode(String code) throws IOException {
        for (String[] event : readCatalogue()) {
            if (event[1].equals(code)) {
                return true;
            }
        }
        return false;
    }

    private List<String[]> readCatalogue() throws IOException {
        List<String[]> events = new ArrayList<String[]>();
        for (String line : Files.readAllLines(catalogue.toPath(), StandardCharsets.UTF_8)) {
            if (!line.trim().isEmpty() && !line.startsWith("network")) {
                events.add(line.split(",", 8));
            }
        }
        return events;
    }

    /**
     * Every ShakeMap answer is the same plain orange 400 by 300 picture, whatever the event,
     * whereas USGS serves a map drawn for that earthquake.
     */
    private static byte[] shakeMap() throws IOException {
        BufferedImage image = new BufferedImage(400, 300, BufferedImage.TYPE_INT_RGB);
        Graphics graphics = image.getGraphics();
        graphics.setColor(new Color(230, 160, 60));
        graphics.fillRect(0, 0, 400, 300);
        graphics.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "jpg", out);
        return out.toByteArray();
    }

    private static SimpleDateFormat httpDate() {
        SimpleDateFormat format = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("GMT"));
        return format;
    }

    private static String escape(String text) {
        return text.trim().replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    private static void send(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.sendResponseHeaders(status, body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }
}
