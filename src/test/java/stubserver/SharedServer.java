package stubserver;

import java.io.IOException;
import java.io.UncheckedIOException;

/**
 * One server stand-in for the whole test run (this package stays outside Robolectric's sandboxes);
 * it points the app's settings yyzd.api and yyzd.mqtt at it.
 */
public class SharedServer {
    private static StubServer server;

    public static synchronized StubServer get() {
        if (server == null) {
            try {
                server = new StubServer().start();
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
            // Set only on the first get(), so anything that reads these settings earlier sees no
            // value.
            System.setProperty("yyzd.api", server.baseUrl());
            System.setProperty("yyzd.mqtt", StubServer.HOST);
            // Stops the shared server when the JVM exits.
            Runtime.getRuntime().addShutdownHook(new Thread(server::stop));
        }
        return server;
    }
}
