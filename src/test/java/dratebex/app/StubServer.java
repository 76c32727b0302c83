/*
 * Shares one stub server among all tests of a JVM: start launches it lazily under a lock and
 * caches its URL, the pointAppAt methods write server_url for QueryFactory to read, and idleUntil
 * runs the main looper so replies posted from background threads get delivered.
 */
package dratebex.app;

import android.os.Looper;

import java.io.File;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.function.BooleanSupplier;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts stubs/ApiServer.java once per test JVM on a free port of 127.0.0.1 and points the app's
 * "server_url" setting at it; waits for the app's background work on the main looper.
 */
public final class StubServer {
    /**
     * Null until the first successful start; later calls return it unchanged.
     */
    private static String url;

    public static synchronized String start() throws Exception {
        if (url == null) {
            int port;
            // Port 0 asks the system for a free port; the socket is closed so the server can bind
            // it.
            try (ServerSocket socket = new ServerSocket(0)) {
                port = socket.getLocalPort();
            }
            String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
            // Runs the source file with this JVM's own java launcher, passing the port, and shares
            // the test's console.
            final Process server = new ProcessBuilder(java, "stubs/ApiServer.java", String.valueOf(port))
                    .inheritIO().start();
            Runtime.getRuntime().addShutdownHook(new Thread(server::destroy));
            long deadline = System.currentTimeMillis() + 60000;
            while (true) {
                // Retries every 100 ms until a connection succeeds, failing once 60 seconds pass
                // or the process has exited.
                try (Socket probe = new Socket("127.0.0.1", port)) {
                    break;
                } catch (java.io.IOException e) {
                    if (System.currentTimeMillis() > deadline || !server.isAlive())
                        throw new IllegalStateException("stubs/ApiServer.java did not start", e);
                    Thread.sleep(100);
                }
            }
            // Ends with a slash because QueryFactory appends the action name directly.
            url = "http://127.0.0.1:" + port + "/";
        }
        return url;
    }

    public static void pointAppAt(iTalk24App app) throws Exception {
        // commit writes synchronously, so the next request already reads the new URL.
        app.getPrefs().edit().putString("server_url", start()).commit();
    }

    /** Points the app at a port where nothing answers: one that was free a moment ago. */
    public static void pointAppAtNothing(iTalk24App app) throws Exception {
        try (ServerSocket socket = new ServerSocket(0)) {
            // The socket closes at the end of the try, so requests there are refused and
            // QueryFactory hands null to the callback.
            app.getPrefs().edit().putString("server_url", "http://127.0.0.1:" + socket.getLocalPort() + "/").commit();
        }
    }

    /** Runs the main looper until the condition holds; background threads post their results there. */
    public static void idleUntil(BooleanSupplier condition) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 20000;
        while (true) {
            // Runs every task posted so far, then checks; between rounds it sleeps 20 ms so
            // background requests can finish, giving up after 20 seconds.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean())
                return;
            if (System.currentTimeMillis() > deadline)
                throw new AssertionError("timed out waiting on the app");
            Thread.sleep(20);
        }
    }
}
