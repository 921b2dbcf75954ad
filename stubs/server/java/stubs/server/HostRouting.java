// Stands in for a device's DNS and network: sends the fixed https hosts of the Analytics APIs
// (www.googleapis.com, analyticsreporting.googleapis.com) and of the app's update server
// (appserver.example) to the replacement server on 127.0.0.1, over plain http.
package stubs.server;

import java.io.IOException;
import java.net.Proxy;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.util.Set;

public final class HostRouting {

    /** Holds the current port, so a factory installed from another classloader still finds it. */
    public static final String PORT_PROPERTY = "stubs.server.port";

    private static final Set<String> HOSTS =
            Set.of("www.googleapis.com", "analyticsreporting.googleapis.com", "appserver.example");

    private HostRouting() {
    }

    /**
     * Points the routed hosts at the given loopback port. The JVM takes one URLStreamHandlerFactory
     * only, so later calls (also from a fresh Robolectric classloader) just move the port.
     */
    public static void install(int port) {
        System.setProperty(PORT_PROPERTY, String.valueOf(port));
        // Made before the factory is set, so it keeps the JDK's own https handler for other hosts.
        final URL plainHttps;
        try {
            plainHttps = new URL("https://localhost/");
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        final URLStreamHandler https = new URLStreamHandler() {
            @Override
            protected URLConnection openConnection(URL u) throws IOException {
                if (!HOSTS.contains(u.getHost().toLowerCase())) {
                    return new URL(plainHttps, u.toExternalForm()).openConnection();
                }
                String port = System.getProperty(PORT_PROPERTY);
                if (port == null) {
                    throw new IOException("no replacement server for " + u.getHost());
                }
                return new URL("http", "127.0.0.1", Integer.parseInt(port), u.getFile())
                        .openConnection(Proxy.NO_PROXY);
            }
        };
        try {
            URL.setURLStreamHandlerFactory(protocol -> "https".equals(protocol) ? https : null);
        } catch (Error alreadySet) {
            // installed earlier in this JVM; it reads the port property on every connection
        }
    }
}
