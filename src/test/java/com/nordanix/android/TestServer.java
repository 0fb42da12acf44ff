/*
 * Serves byte arrays from `files` by request path over HTTP on a free loopback port, and logs each
 * request's Range header in `ranges`. The public volatile fields let a test thread change the
 * status, a single truncated response and the chunk pacing while handler threads are running. A
 * range start is parsed only from the "bytes=N-" form and is answered with 206 and a Content-Range
 * header.
 */
package com.nordanix.android;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;

/** A static HTTP server on 127.0.0.1 that honours "Range: bytes=N-" and can fail on purpose. */
public class TestServer implements AutoCloseable
{
    /**
     * Keys are URI paths with a leading slash, as url(path) builds them.
     */
    public final Map<String, byte[]> files = new ConcurrentHashMap<>();
    /**
     * A request without a Range header is logged as the string "null", from String.valueOf.
     */
    public final List<String> ranges = new CopyOnWriteArrayList<>();
    public volatile int status = 200;        // anything else is answered with no body
    /**
     * The limit is an absolute byte index into the file, not a count from the range start, and it
     * is reset after one response. If it is at or below the start, no body bytes are sent.
     */
    public volatile int dropOnceAfter = -1;  // the next response ends after this many bytes of the file
    public volatile int chunkDelayMs = 0;    // pause between 1000-byte chunks
    private final HttpServer server;

    public TestServer() throws Exception
    {
        // Port 0 lets the system choose a free port; url reads back the actual one.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
        // A cached pool gives each exchange its own thread, so a delayed chunked response does not
        // hold up other requests.
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
    }

    public String url(String path)
    {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    private void handle(HttpExchange ex)
    {
        try
        {
            String range = ex.getRequestHeaders().getFirst("Range");
            ranges.add(String.valueOf(range));
            byte[] data = files.get(ex.getRequestURI().getPath());
            if (data == null || status != 200)
            {
                // A missing file gets 404 whatever the status is set to; a length of -1 sends the
                // headers with no body.
                ex.sendResponseHeaders(data == null ? 404 : status, -1);
                return;
            }
            // "bytes=500-" becomes "500". Any other form fails in parseInt, and the exception ends
            // up in the catch, with the exchange still closed.
            int start = range == null ? 0 : Integer.parseInt(range.replaceAll("bytes=(\\d+)-", "$1"));
            if (start > 0)
            {
                // For a start of 500 in a 2000-byte file, this gives "bytes 500-1999/2000".
                ex.getResponseHeaders().add("Content-Range", "bytes " + start + "-" + (data.length - 1) + "/" + data.length);
            }
            // The declared length is always the full remainder, so a truncated response ends short
            // of what the headers promise.
            ex.sendResponseHeaders(start > 0 ? 206 : 200, data.length - start);
            int end = data.length;
            if (dropOnceAfter >= 0)
            {
                end = dropOnceAfter;
                dropOnceAfter = -1;
            }
            OutputStream out = ex.getResponseBody();
            for (int pos = start; pos < end; pos += 1000)
            {
                // Sends at most 1000 bytes per write, flushing each so the client receives it
                // before any delay.
                out.write(data, pos, Math.min(1000, end - pos));
                out.flush();
                if (chunkDelayMs > 0) Thread.sleep(chunkDelayMs);
            }
        }
        catch (Exception e)
        {
            // the client went away
        }
        finally
        {
            // Closing in finally ends every exchange, including those that failed or were
            // truncated.
            ex.close();
        }
    }

    @Override
    public void close()
    {
        // A delay of 0 stops the server at once, without waiting for exchanges still in progress.
        server.stop(0);
    }
}
