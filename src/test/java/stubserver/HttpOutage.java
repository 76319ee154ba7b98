package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

/**
 * Makes the server stand-in's HTTP side answer every request with 503 and then brings its API
 * back (same address, same records), as when the app's server is down for a while.
 */
public class HttpOutage {
    public static synchronized void begin() throws Exception {
        HttpServer http = http();
        // HttpServer.removeContext throws when no context is mapped at "/", so begin and end must
        // alternate.
        http.removeContext("/");
        http.createContext("/", ex -> {
            // A length of -1 sends no body; closing the exchange ends the reply at once.
            ex.sendResponseHeaders(503, -1);
            ex.close();
        });
    }

    public static synchronized void end() throws Exception {
        HttpServer http = http();
        http.removeContext("/");
        StubServer server = SharedServer.get();
        Method handle = StubServer.class.getDeclaredMethod("handle", HttpExchange.class);
        handle.setAccessible(true);
        http.createContext("/", ex -> {
            try {
                // Every request goes back to StubServer's private handler, as before the outage. A
                // reflection failure reaches the HTTP server as an IOException.
                handle.invoke(server, ex);
            } catch (ReflectiveOperationException e) {
                throw new IOException(e);
            }
        });
    }

    private static HttpServer http() throws Exception {
        Field f = StubServer.class.getDeclaredField("http");
        f.setAccessible(true);
        return (HttpServer) f.get(SharedServer.get());
    }
}
