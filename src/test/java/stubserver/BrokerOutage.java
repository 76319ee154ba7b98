package stubserver;

import io.moquette.broker.Server;
import io.moquette.broker.config.MemoryConfig;
import io.moquette.interception.InterceptHandler;

import java.io.File;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Properties;

/**
 * Takes the server stand-in's MQTT broker down and brings it back (same address, same upload
 * handling) while its HTTP side and its records stay, as when the broker host is unreachable for a
 * while.
 */
public class BrokerOutage {
    public static synchronized void begin() throws Exception {
        broker().stopServer();
    }

    public static synchronized void end() throws Exception {
        StubServer server = SharedServer.get();
        Field dataDir = StubServer.class.getDeclaredField("dataDir");
        dataDir.setAccessible(true);
        Properties props = new Properties();
        props.put("host", StubServer.HOST);
        props.put("port", String.valueOf(StubServer.MQTT_PORT));
        props.put("persistence_enabled", "false");
        props.put("data_path", ((File) dataDir.get(server)).getAbsolutePath());
        props.put("telemetry_enabled", "false");
        props.put("allow_anonymous", "false");
        props.put("buffer_flush_millis", "0");
        props.put("netty.mqtt.message_size", "65536");
        // Uploads is a private inner class, so its constructor takes the server as its enclosing
        // instance, and the new broker hands uploads to the same records.
        Constructor<?> uploads = Class.forName("stubserver.StubServer$Uploads").getDeclaredConstructor(StubServer.class);
        uploads.setAccessible(true);
        Server broker = new Server();
        broker.startServer(new MemoryConfig(props), Collections.singletonList((InterceptHandler) uploads.newInstance(server)), null,
                (clientId, user, password) -> StubServer.MQTT_USER.equals(user) && password != null
                        && StubServer.MQTT_PASSWORD.equals(new String(password, StandardCharsets.UTF_8)), null);
        brokerField().set(server, broker);
    }

    private static Field brokerField() throws NoSuchFieldException {
        Field f = StubServer.class.getDeclaredField("broker");
        f.setAccessible(true);
        return f;
    }

    private static Server broker() throws Exception {
        return (Server) brokerField().get(SharedServer.get());
    }
}
