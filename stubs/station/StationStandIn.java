/*
 * Stand-in for the servers that the app talks to and that can't be had here: the station's
 * stream (STREAM_URL) and panel (get_info.php), the cover search and the hosts of the covers.
 * It serves them over HTTP on 127.0.0.1 from a playlist (artist | title | seconds | cover colour)
 * that goes round from the moment it starts. Alone: java stubs/station/StationStandIn.java [port] [playlist]
 */
package station;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.imageio.ImageIO;

public final class StationStandIn {
    record Song(String artist, String title, int seconds, String cover) {}

    static final int SAMPLE_RATE = 8000;
    static final int METAINT = 8000;
    static final String PROGRAM_COVER = "7F8C8D";
    private static final Pattern ART = Pattern.compile("/art/(\\w+)/(\\d+)x(\\d+)[^/]*\\.png");

    private final List<Song> songs = new ArrayList<>();
    private final long start = System.currentTimeMillis();
    private final ServerSocket server;

    public StationStandIn(int port, Path playlist) throws IOException {
        for (String line : Files.readAllLines(playlist)) {
            if (line.isBlank() || line.startsWith("#")) continue;
            String[] f = line.split("\\|", -1);
            songs.add(new Song(f[0].trim(), f[1].trim(), Integer.parseInt(f[2].trim()), f.length > 3 ? f[3].trim() : ""));
        }
        server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        Thread accept = new Thread(this::serve, "station-stand-in");
        accept.setDaemon(true);
        accept.start();
    }

    public int port() {
        return server.getLocalPort();
    }

    /** The song on air now, by the clock. */
    int onAir() {
        long total = songs.stream().mapToInt(Song::seconds).sum();
        long second = (System.currentTimeMillis() - start) / 1000 % total;
        int i = 0;
        while (second >= songs.get(i).seconds()) second -= songs.get(i++).seconds();
        return i;
    }

    private void serve() {
        while (true) {
            try {
                Socket socket = server.accept();
                Thread t = new Thread(() -> answer(socket), "station-request");
                t.setDaemon(true);
                t.start();
            } catch (IOException e) {
                return;
            }
        }
    }

    private void answer(Socket socket) {
        try (socket; OutputStream out = socket.getOutputStream()) {
            BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.ISO_8859_1));
            String[] request = in.readLine().split(" ");
            Map<String, String> headers = new HashMap<>();
            for (String h = in.readLine(); h != null && !h.isEmpty(); h = in.readLine()) {
                int colon = h.indexOf(':');
                headers.put(h.substring(0, colon).trim().toLowerCase(), h.substring(colon + 1).trim());
            }
            String path = request[1].split("\\?", 2)[0];
            Map<String, String> query = query(request[1]);
            Matcher art = ART.matcher(path);
            if (path.equals("/8132/;")) {
                stream(out, "1".equals(headers.get("icy-metadata")));
            } else if (path.equals("/cp/get_info.php")) {
                Song song = songs.get(onAir());
                send(out, 200, "application/json; charset=utf-8", ("{\"title\": " + quote(song.artist() + " - " + song.title())
                        + ", \"art\": " + quote(base() + "/art/program/600x600bb.png") + "}").getBytes(StandardCharsets.UTF_8));
            } else if (path.equals("/search")) {
                send(out, 200, "application/json; charset=utf-8", search(query.getOrDefault("term", ""),
                        Integer.parseInt(query.getOrDefault("limit", "50"))).getBytes(StandardCharsets.UTF_8));
            } else if (art.matches() && cover(art.group(1)) != null) {
                // Covers from this stub are a flat fill of the playlist colour at the size asked,
                // capped at 1000 pixels a side, whereas real cover hosts serve the artwork itself.
                send(out, 200, "image/png", png(cover(art.group(1)), Integer.parseInt(art.group(2)), Integer.parseInt(art.group(3))));
            } else {
                send(out, 404, "text/plain; charset=utf-8", "not found".getBytes(StandardCharsets.UTF_8));
            }
        } catch (IOException | RuntimeException e) {
            // the client went away
        }
    }

    private String base() {
        return "http://127.0.0.1:" + port();
    }

    private static Map<String, String> query(String target) {
        Map<String, String> query = new HashMap<>();
        String[] parts = target.split("\\?", 2);
        if (parts.length == 2) {
            for (String pair : parts[1].split("&")) {
                String[] kv = pair.split("=", 2);
                query.put(kv[0], kv.length == 2 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
            }
        }
        return query;
    }

    /** The songs with a cover whose artist and title hold every word of the term. */
    private String search(String term, int limit) {
        List<String> results = new ArrayList<>();
        String[] words = term.toLowerCase().trim().split("\\s+");
        for (int i = 0; i < songs.size() && results.size() < limit; i++) {
            Song song = songs.get(i);
            String text = (song.artist() + " " + song.title()).toLowerCase();
            boolean all = !song.cover().isEmpty();
            for (String word : words) all &= text.contains(word);
            if (all) {
                results.add("{\"artistName\": " + quote(song.artist()) + ", \"trackName\": " + quote(song.title())
                        + ", \"artworkUrl100\": " + quote(base() + "/art/" + i + "/100x100bb.png") + "}");
            }
        }
        return "{\"resultCount\": " + results.size() + ", \"results\": [" + String.join(", ", results) + "]}";
    }

    private String cover(String name) {
        if (name.equals("program")) return PROGRAM_COVER;
        if (!name.matches("\\d+") || Integer.parseInt(name) >= songs.size()) return null;
        String cover = songs.get(Integer.parseInt(name)).cover();
        return cover.isEmpty() ? null : cover;
    }

    private static byte[] png(String colour, int width, int height) throws IOException {
        BufferedImage image = new BufferedImage(Math.min(width, 1000), Math.min(height, 1000), BufferedImage.TYPE_INT_RGB);
        var g = image.createGraphics();
        g.setColor(new Color(Integer.parseInt(colour, 16)));
        g.fillRect(0, 0, image.getWidth(), image.getHeight());
        g.dispose();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ImageIO.write(image, "png", bytes);
        return bytes.toByteArray();
    }

    /**
     * An endless 16-bit mono PCM WAV, made as it is read: a tone of its own for each song and, with
     * Icy-MetaData, a block "StreamTitle='Artist - Title';" of the song on air every METAINT bytes.
     */
    private void stream(OutputStream out, boolean icy) throws IOException {
        out.write(("HTTP/1.0 200 OK\r\nContent-Type: audio/wav\r\n"
                + (icy ? "icy-metaint: " + METAINT + "\r\n" : "") + "\r\n").getBytes(StandardCharsets.ISO_8859_1));
        ByteBuffer chunk = ByteBuffer.allocate(METAINT).order(ByteOrder.LITTLE_ENDIAN);
        chunk.put("RIFF".getBytes(StandardCharsets.ISO_8859_1)).putInt(-1).put("WAVEfmt ".getBytes(StandardCharsets.ISO_8859_1))
                .putInt(16).putShort((short) 1).putShort((short) 1).putInt(SAMPLE_RATE).putInt(SAMPLE_RATE * 2)
                .putShort((short) 2).putShort((short) 16).put("data".getBytes(StandardCharsets.ISO_8859_1)).putInt(-1);
        for (long n = 0; ; ) {
            int song = onAir();
            // The audio here is a sine tone per song, 220 Hz plus 110 Hz per playlist index (song
            // 2 gives 440 Hz), picked anew for every METAINT-byte chunk, whereas the real stream
            // carries the station's programme.
            double hertz = 220 + 110 * song;
            while (chunk.hasRemaining()) chunk.putShort((short) (8000 * Math.sin(2 * Math.PI * hertz * n++ / SAMPLE_RATE)));
            out.write(chunk.array());
            chunk.clear();
            if (icy) {
                Song s = songs.get(song);
                byte[] title = ("StreamTitle='" + s.artist() + " - " + s.title() + "';").getBytes(StandardCharsets.UTF_8);
                byte[] block = new byte[1 + (title.length + 15) / 16 * 16];
                block[0] = (byte) ((title.length + 15) / 16);
                System.arraycopy(title, 0, block, 1, title.length);
                out.write(block);
            }
        }
    }

    private static void send(OutputStream out, int status, String type, byte[] body) throws IOException {
        out.write(("HTTP/1.1 " + status + (status == 200 ? " OK" : " Not Found") + "\r\nContent-Type: " + type
                + "\r\nContent-Length: " + body.length + "\r\nConnection: close\r\n\r\n")
                .getBytes(StandardCharsets.ISO_8859_1));
        out.write(body);
    }

    private static String quote(String text) {
        return "\"" + text.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        StationStandIn station = new StationStandIn(port, Path.of(args.length > 1 ? args[1] : "stubs/playlist.txt"));
        System.out.println("Stand-in station on " + station.base() + "; now on air: " + station.songs.get(station.onAir()));
        Thread.currentThread().join();
    }
}
