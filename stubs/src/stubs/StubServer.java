package stubs;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.BindException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.concurrent.Executors;

/**
 * A stand-in server for the tests and the start command: the outside world of the app on this
 * machine, at http://localhost:8089. It serves the sample feeds and media (FeedStub, under
 * /feeds/ and /media/) and the forum (ForumStub, under /forum/), all computed per request from
 * the files under stubs/ and the state kept in memory.
 *
 * Tests and the start command call ensureStarted() in-process.
 */
public class StubServer {
    public static final int PORT = 8089;
    public static final String BASE_URL = "http://localhost:" + PORT;

    static HttpServer server;

    /**
     * Starts the server once. When the port is already bound, a server is assumed to run there.
     */
    public static synchronized void ensureStarted() {
        if (server != null) {
            return;
        }
        try {
            HttpServer created = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), PORT), 0);
            FeedStub.register(created);
            ForumStub.register(created);
            created.setExecutor(Executors.newCachedThreadPool(runnable -> {
                Thread thread = new Thread(runnable, "StubServer");
                thread.setDaemon(true);
                return thread;
            }));
            created.start();
            server = created;
        } catch (BindException ex) {
            // Already running (another test class or the start command).
        } catch (IOException ex) {
            throw new UncheckedIOException(ex);
        }
    }

    /**
     * The stubs/ folder: "stubs" or "../stubs" from the working directory.
     */
    public static File stubsDir() {
        File dir = new File("stubs");
        if (!new File(dir, "feeds").isDirectory()) {
            dir = new File("../stubs");
        }
        return dir;
    }
}
