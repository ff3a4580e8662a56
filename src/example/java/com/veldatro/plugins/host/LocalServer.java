package com.veldatro.plugins.host;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The outside servers on this machine only: a file server on 127.0.0.1 that honours Range requests
 * and keeps each request's path and query, for the push server's calls too.
 */
public class LocalServer {
    /**
     * Only bytes=START- and bytes=START-END are honoured; a suffix range such as bytes=-500, or a
     * list of ranges, fails to match and gets the whole file with 200.
     */
    private static final Pattern RANGE = Pattern.compile("bytes=(\\d+)-(\\d*)");

    private final HttpServer server;
    private final File root;
    /**
     * Guarded by this object's lock because handlers run on several threads at once; the accessors
     * hand out copies.
     */
    private final List<String> requests = new ArrayList<>();
    private final List<String> ranges = new ArrayList<>();
    /**
     * Milliseconds to wait before each 8 KiB written, to make a download slow.
     */
    public volatile int delayPerChunk;
    /**
     * How many of the next file answers break off after half their bytes, as a failing network does.
     */
    public volatile int cutShort;

    public LocalServer(File root) throws IOException {
        this.root = root;
        // Port 0 lets the system choose a free port, and url reads the real one back.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
        server.setExecutor(java.util.concurrent.Executors.newCachedThreadPool());
        server.start();
    }

    public String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/" + path;
    }

    public synchronized List<String> requests() {
        return new ArrayList<>(requests);
    }

    public synchronized List<String> ranges() {
        return new ArrayList<>(ranges);
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String range = exchange.getRequestHeaders().getFirst("Range");
        synchronized (this) {
            requests.add(exchange.getRequestURI().toString());
            if (range != null) {
                ranges.add(exchange.getRequestURI().getPath() + " " + range);
            }
        }
        File file = new File(root, exchange.getRequestURI().getPath());
        if (!file.isFile()) {
            // the push server's calls land here too: they are recorded and answered with no body
            int code = exchange.getRequestURI().getPath().endsWith(".php") ? 200 : 404;
            exchange.sendResponseHeaders(code, -1);
            exchange.close();
            return;
        }
        long length = file.length();
        long start = 0;
        long end = length - 1;
        int code = 200;
        // Worked case, a 100-byte file: bytes=10-49 gives start 10, end 49, code 206 and
        // Content-Range bytes 10-49/100. bytes=10- runs to end 99, an END past the file is clipped
        // to 99, and bytes=200- gives 416.
        Matcher matcher = range == null ? null : RANGE.matcher(range);
        if (matcher != null && matcher.matches()) {
            start = Long.parseLong(matcher.group(1));
            if (!matcher.group(2).isEmpty()) {
                end = Math.min(end, Long.parseLong(matcher.group(2)));
            }
            if (start > end) {
                exchange.sendResponseHeaders(416, -1);
                exchange.close();
                return;
            }
            code = 206;
            exchange.getResponseHeaders().add("Content-Range", "bytes " + start + "-" + end + "/" + length);
        }
        if (exchange.getRequestMethod().equals("HEAD")) {
            // HEAD reports the whole file's length even when a range was asked for.
            exchange.getResponseHeaders().add("Content-Length", String.valueOf(length));
            exchange.sendResponseHeaders(code, -1);
            exchange.close();
            return;
        }
        // The announced length is the full range, so a cut answer leaves the client short of the
        // bytes it was promised.
        exchange.sendResponseHeaders(code, end - start + 1);
        boolean cut = false;
        try (RandomAccessFile in = new RandomAccessFile(file, "r"); OutputStream out = exchange.getResponseBody()) {
            in.seek(start);
            byte[] buffer = new byte[8192];
            long left = end - start + 1;
            // Each file answer uses up one from cutShort; with 2 set, the next two downloads send
            // half their range, so a 40-byte range sends 20.
            if (takeCutShort()) {
                left = left / 2;
                cut = true;
            }
            while (left > 0) {
                int count = in.read(buffer, 0, (int) Math.min(buffer.length, left));
                // Read again for every chunk, so a delay set mid-download takes effect at once.
                if (delayPerChunk > 0) {
                    Thread.sleep(delayPerChunk);
                }
                out.write(buffer, 0, count);
                left -= count;
            }
        } catch (InterruptedException | IOException e) {
            // the client went away
        }
        if (cut) {
            // the server drops the connection
            throw new IOException("cut short");
        }
        exchange.close();
    }

    private synchronized boolean takeCutShort() {
        if (cutShort > 0) {
            cutShort--;
            return true;
        }
        return false;
    }
}
