/*
 * Serves the sample feeds from files, filling their markers from in-memory lists of added item
 * times, and serves media files with byte ranges and an optional throttle; register must run
 * first, since it creates the per-feed lists that add and addedItems read.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

/**
 * The feed part of the stand-in server (see StubServer): the sample feeds the app's metadata
 * names, and their media.
 *
 * GET /feeds/rss.xml, atom.xml, rdf.xml, podcast.xml   stubs/feeds/{name}, where the marker
 *     &lt;!--ADDED--&gt; becomes the items added so far (newest first) and, in rss.xml,
 *     &lt;!--GENERATED--&gt; becomes 60 generated older items (so the RSS feed has 65 items). Each
 *     answer has an ETag; a request with that ETag in If-None-Match gets 304.
 * GET /feeds/add?feed=rss|atom|rdf|podcast   adds one new item (dated now) to that feed; answers its title.
 * GET /media/{file}   a file of stubs/media (sample.mp3, image1.png ...), with Range support; with
 *     slow=1 in the query it comes in 1 KB pieces 250 ms apart (a download that runs for seconds).
 */
public class FeedStub {
    public static final int GENERATED_COUNT = 60;
    public static final String[] FEEDS = {"rss", "atom", "rdf", "podcast"};

    /**
     * Times (ms) of the items added to each feed, oldest first; item n is the n-th added.
     */
    static final Map<String, List<Long>> added = new HashMap<String, List<Long>>();

    public static void register(HttpServer server) {
        for (String feed : FEEDS) {
            added.put(feed, new ArrayList<Long>());
        }
        server.createContext("/feeds/", FeedStub::handleFeeds);
        server.createContext("/media/", FeedStub::handleMedia);
    }

    static void handleFeeds(HttpExchange exchange) throws IOException {
        try {
            String name = exchange.getRequestURI().getPath().substring("/feeds/".length());
            if (name.equals("add")) {
                String feed = query(exchange, "feed");
                List<Long> times = feed == null ? null : added.get(feed);
                if (times == null) {
                    send(exchange, 404, "text/plain", "unknown feed\n".getBytes(StandardCharsets.UTF_8));
                    return;
                }
                int number;
                synchronized (added) {
                    times.add(System.currentTimeMillis());
                    number = times.size();
                }
                send(exchange, 200, "text/plain; charset=utf-8", (addedTitle(feed, number) + "\n").getBytes(StandardCharsets.UTF_8));
                return;
            }
            File file = new File(new File(StubServer.stubsDir(), "feeds"), name);
            if (name.contains("/") || name.contains("..") || !file.isFile()) {
                send(exchange, 404, "text/plain", "not found\n".getBytes(StandardCharsets.UTF_8));
                return;
            }
            String feed = name.replaceFirst("\\.xml$", "");
            String text = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
            text = text.replace("<!--ADDED-->", addedItems(feed));
            text = text.replace("<!--GENERATED-->", generatedItems());
            byte[] body = text.getBytes(StandardCharsets.UTF_8);
            String etag = "\"" + sha1(body) + "\"";
            exchange.getResponseHeaders().set("ETag", etag);
            // HTTP lets If-None-Match list several tags, or *, and compares them weakly; here only
            // a header equal to this one quoted tag gets 304, and any other form gets the full
            // feed.
            if (etag.equals(exchange.getRequestHeaders().getFirst("If-None-Match"))) {
                exchange.sendResponseHeaders(304, -1);
                exchange.close();
                return;
            }
            String type = feed.equals("atom") ? "application/atom+xml" : feed.equals("rdf") ? "application/rdf+xml" : "application/rss+xml";
            send(exchange, 200, type + "; charset=utf-8", body);
        } catch (Exception ex) {
            ex.printStackTrace();
            send(exchange, 500, "text/plain", String.valueOf(ex).getBytes(StandardCharsets.UTF_8));
        }
    }

    static String addedTitle(String feed, int number) {
        return "Fresh " + feed + " story " + number;
    }

    /**
     * The added items of a feed in its format, newest first.
     */
    static String addedItems(String feed) {
        List<Long> times = added.get(feed);
        if (times == null) {
            return "";
        }
        StringBuilder items = new StringBuilder();
        synchronized (added) {
            for (int number = times.size(); number >= 1; number--) {
                Date date = new Date(times.get(number - 1));
                String title = addedTitle(feed, number);
                String link = StubServer.BASE_URL + "/articles/" + feed + "-added-" + number;
                String text = "A story added to the " + feed + " feed while the app was running.";
                switch (feed) {
                    case "atom":
                        items.append("<entry><title>").append(title).append("</title><link href=\"").append(link)
                                .append("\"/><id>").append(link).append("</id><published>").append(iso(date))
                                .append("</published><updated>").append(iso(date)).append("</updated><summary>").append(text)
                                .append("</summary></entry>\n");
                        break;
                    case "rdf":
                        items.append("<item rdf:about=\"").append(link).append("\"><title>").append(title).append("</title><link>")
                                .append(link).append("</link><description>").append(text).append("</description><dc:date>")
                                .append(iso(date)).append("</dc:date></item>\n");
                        break;
                    case "podcast":
                        items.append("<item><title>").append(title).append("</title><link>").append(link).append("</link><description>")
                                .append(text).append("</description><pubDate>").append(rfc822(date)).append("</pubDate><guid>")
                                .append(link).append("</guid><enclosure url=\"").append(StubServer.BASE_URL)
                                .append("/media/sample.mp3?episode=added-").append(number).append("\" type=\"audio/mpeg\" length=\"")
                                .append(mediaLength("sample.mp3")).append("\"/><itunes:duration>0:01</itunes:duration></item>\n");
                        break;
                    default:
                        items.append("<item><title>").append(title).append("</title><link>").append(link).append("</link><description>")
                                .append(text).append("</description><pubDate>").append(rfc822(date)).append("</pubDate><guid>")
                                .append(link).append("</guid></item>\n");
                        break;
                }
            }
        }
        return items.toString();
    }

    /**
     * The RSS feed's archive: items 1..60, one hour apart, all older than the hand-written items.
     */
    static String generatedItems() {
        StringBuilder items = new StringBuilder();
        long base = 1704067200000L; // 2024-01-01T00:00:00Z
        for (int number = 1; number <= GENERATED_COUNT; number++) {
            String link = StubServer.BASE_URL + "/articles/archive-" + number;
            items.append("<item><title>Archive story ").append(number).append("</title><link>").append(link)
                    .append("</link><description>Story number ").append(number).append(" of the news archive.</description><pubDate>")
                    .append(rfc822(new Date(base - number * 3600000L))).append("</pubDate><guid isPermaLink=\"false\">archive-")
                    .append(number).append("</guid></item>\n");
        }
        return items.toString();
    }

    static void handleMedia(HttpExchange exchange) throws IOException {
        String name = exchange.getRequestURI().getPath().substring("/media/".length());
        File file = new File(new File(StubServer.stubsDir(), "media"), name);
        if (name.contains("/") || name.contains("..") || !file.isFile()) {
            send(exchange, 404, "text/plain", "not found\n".getBytes(StandardCharsets.UTF_8));
            return;
        }
        String type = name.endsWith(".mp3") ? "audio/mpeg" : name.endsWith(".png") ? "image/png" : "application/octet-stream";
        long total = file.length();
        long start = 0;
        long end = total - 1;
        int code = 200;
        String range = exchange.getRequestHeaders().getFirst("Range");
        if (range != null && range.startsWith("bytes=") && !range.contains(",")) {
            String[] parts = range.substring("bytes=".length()).trim().split("-", -1);
            start = Long.parseLong(parts[0].trim());
            if (!parts[1].isEmpty()) {
                end = Math.min(end, Long.parseLong(parts[1].trim()));
            }
            if (start >= total || start > end) {
                exchange.getResponseHeaders().set("Content-Range", "bytes */" + total);
                send(exchange, 416, "text/plain", new byte[0]);
                return;
            }
            code = 206;
            exchange.getResponseHeaders().set("Content-Range", "bytes " + start + "-" + end + "/" + total);
        }
        byte[] body = new byte[(int) (end - start + 1)];
        try (RandomAccessFile in = new RandomAccessFile(file, "r")) {
            in.seek(start);
            in.readFully(body);
        }
        exchange.getResponseHeaders().set("Accept-Ranges", "bytes");
        if ("1".equals(query(exchange, "slow"))) {
            exchange.getResponseHeaders().set("Content-Type", type);
            exchange.sendResponseHeaders(code, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                for (int offset = 0; offset < body.length; offset += 1024) {
                    out.write(body, offset, Math.min(1024, body.length - offset));
                    out.flush();
                    Thread.sleep(250);
                }
            } catch (InterruptedException ex) {
                Thread.currentThread().interrupt();
            }
            exchange.close();
            return;
        }
        send(exchange, code, type, body);
    }

    static long mediaLength(String name) {
        return new File(new File(StubServer.stubsDir(), "media"), name).length();
    }

    static void send(HttpExchange exchange, int code, String contentType, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
        exchange.close();
    }

    static String query(HttpExchange exchange, String key) {
        String query = exchange.getRequestURI().getQuery();
        if (query == null) {
            return null;
        }
        for (String pair : query.split("&")) {
            String[] parts = pair.split("=", 2);
            if (parts[0].equals(key)) {
                return parts.length > 1 ? parts[1] : "";
            }
        }
        return null;
    }

    static String rfc822(Date date) {
        SimpleDateFormat format = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss Z", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(date);
    }

    static String iso(Date date) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(date);
    }

    static String sha1(byte[] data) throws Exception {
        StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-1").digest(data)) {
            hex.append(String.format(Locale.US, "%02x", b));
        }
        return hex.toString();
    }
}
