// Stand-in for the video CDN, which can't be reached here: a small HTTP server on 127.0.0.1 that
// serves a folder of videos, <folder>/<video id>/<width>x<height>.<ext>, each file one quality of
// that video, as HLS does: the CDN lookup, master and media playlists with URIs relative to them,
// one AES-128 key per server and the files cut into segments, encrypted unless the server is made
// clear. The app's lookup URL is fixed, so whoever runs the app points the JVM's http.proxyHost
// and http.proxyPort at this server.
package cdn;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Comparator;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class CdnServer implements HttpHandler {
    public static final int SEGMENT_SIZE = 1024;
    private static final String LOOKUP_PATH = "/AVS/besc";

    private final File folder;
    private final boolean encrypted;
    private final byte[] key = new byte[16];
    private final HttpServer server;

    public CdnServer(File folder) throws IOException {
        this(folder, true);
    }

    public CdnServer(File folder, boolean encrypted) throws IOException {
        this.folder = folder;
        this.encrypted = encrypted;
        new SecureRandom().nextBytes(key);
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this);
        server.start();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        byte[] body;
        try {
            body = answer(exchange.getRequestURI());
        } catch (GeneralSecurityException e) {
            throw new IOException(e);
        }
        if (body == null) {
            exchange.sendResponseHeaders(404, -1);
        } else {
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
        }
        exchange.close();
    }

    /** The body for a request, or null for 404. A proxied request carries the whole URL. */
    private byte[] answer(URI uri) throws IOException, GeneralSecurityException {
        if (uri.getPath().equals(LOOKUP_PATH)) {
            String id = queryValue(uri.getRawQuery(), "id");
            if (id == null || !new File(folder, id).isDirectory()) {
                return null;
            }
            return text("{\"resultObj\":{\"src\":\"" + base() + id + "/master.m3u8\"}}");
        }
        String[] path = uri.getPath().substring(1).split("/");
        if (path.length == 1 && path[0].equals("key")) {
            return key;
        }
        if (path.length == 2 && path[1].equals("master.m3u8")) {
            return master(path[0]);
        }
        File video = path.length == 3 ? quality(path[0], path[1]) : null;
        if (video == null) {
            return null;
        }
        if (path[2].equals("media.m3u8")) {
            return media(video);
        }
        if (path[2].matches("[0-9]+\\.ts")) {
            return segment(video, Integer.parseInt(path[2].substring(0, path[2].length() - 3)));
        }
        return null;
    }

    private byte[] master(String id) {
        File[] videos = videos(id);
        if (videos.length == 0) {
            return null;
        }
        StringBuilder playlist = new StringBuilder("#EXTM3U\n");
        for (File video : videos) {
            // BANDWIDTH is given the pixel count, whereas HLS defines it as peak bits per second,
            // so a client ranking variants by it sees width times height.
            playlist.append("#EXT-X-STREAM-INF:BANDWIDTH=").append(pixels(video))
                    .append(",RESOLUTION=").append(video.getName().split("\\.")[0]).append('\n')
                    .append(video.getName()).append("/media.m3u8\n");
        }
        return text(playlist.toString());
    }

    /** The URL of the media playlist of a video file, <width>x<height>.<ext>, of the video id. */
    public String mediaPlaylistUrl(String id, String file) {
        return base() + id + "/" + file + "/media.m3u8";
    }

    private byte[] media(File video) {
        // Every segment is declared one second long, a fixed value, where real HLS playlists give
        // each segment's actual duration.
        StringBuilder playlist = new StringBuilder("#EXTM3U\n#EXT-X-TARGETDURATION:1\n#EXT-X-MEDIA-SEQUENCE:1\n")
                .append(encrypted ? "#EXT-X-KEY:METHOD=AES-128,URI=\"/key\"\n" : "");
        long segments = (video.length() + SEGMENT_SIZE - 1) / SEGMENT_SIZE;
        for (int sequence = 1; sequence <= segments; sequence++) {
            playlist.append("#EXTINF:1.0,\n").append(sequence).append(".ts\n");
        }
        return text(playlist.append("#EXT-X-ENDLIST\n").toString());
    }

    /** Segment n (from 1) of the file; encrypted with AES-128-CBC, its IV the sequence number. */
    private byte[] segment(File video, int sequence) throws IOException, GeneralSecurityException {
        byte[] data = Files.readAllBytes(video.toPath());
        int start = (sequence - 1) * SEGMENT_SIZE;
        if (sequence < 1 || start >= data.length) {
            return null;
        }
        byte[] part = Arrays.copyOfRange(data, start, Math.min(start + SEGMENT_SIZE, data.length));
        if (!encrypted) {
            return part;
        }
        byte[] iv = new byte[16];
        for (int i = 0; i < 4; i++) {
            iv[15 - i] = (byte) (sequence >>> (8 * i));
        }
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
        return cipher.doFinal(part);
    }

    private File[] videos(String id) {
        File[] videos = new File(folder, id).listFiles((dir, name) -> name.matches("[0-9]+x[0-9]+\\..*"));
        if (videos == null) {
            return new File[0];
        }
        Arrays.sort(videos, Comparator.comparingInt(CdnServer::pixels));
        return videos;
    }

    /** Width times height, which also serves as the quality's bandwidth. */
    private static int pixels(File video) {
        String[] size = video.getName().split("[x.]");
        return Integer.parseInt(size[0]) * Integer.parseInt(size[1]);
    }

    private File quality(String id, String name) {
        for (File video : videos(id)) {
            if (video.getName().equals(name)) {
                return video;
            }
        }
        return null;
    }

    private String base() {
        return "http://127.0.0.1:" + port() + "/";
    }

    private static String queryValue(String query, String name) {
        for (String pair : query == null ? new String[0] : query.split("&")) {
            if (pair.startsWith(name + "=")) {
                return pair.substring(name.length() + 1);
            }
        }
        return null;
    }

    private static byte[] text(String text) {
        return text.getBytes(StandardCharsets.UTF_8);
    }
}
