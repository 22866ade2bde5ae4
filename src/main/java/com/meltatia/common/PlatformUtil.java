/*
 * Static helpers for network facts about the running host: a free TCP port, the local host
 * address, and an address looked up over DNS through JNDI.
 */
package com.meltatia.common;

import com.meltatia.cfg.ApplicationProperties;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.UnknownHostException;
import java.util.Objects;

import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.InitialDirContext;

public final class PlatformUtil {

    private PlatformUtil() {
    }

    public static int findAvailableTcpPort() throws IOException {
        // Port 0 lets the operating system choose a free port; the socket is closed before return,
        // so the caller gets only a number with no hold on the port.
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    public static String detectIp() throws UnknownHostException {
        // Resolves the local host name, so the result depends on the host's own name resolution.
        return InetAddress.getLocalHost().getHostAddress();
    }

    /**
     * Reads the A record named by app.dns.query, a JNDI DNS URL such as dns://server:port/name.
     * Gives null while app.dns.query is unset.
     */
    public static String fetchExternalIp(ApplicationProperties props) {
        String query = props.APP_DNS_QUERY.get();
        if (Objects.isNull(query)) {
            return null;
        }
        try {
            InitialDirContext ctx = new InitialDirContext();
            try {
                // Asks only for the A attribute; a missing record gives null, and with several
                // addresses Attribute.get returns the first one.
                Attribute a = ctx.getAttributes(query, new String[] { "A" }).get("A");
                return Objects.isNull(a) ? null : a.get().toString();
            }
            finally {
                // Closing in finally releases the context whether the lookup succeeds or throws.
                ctx.close();
            }
        }
        catch (NamingException err) {
            // Naming failures come back unchecked, carrying the query text.
            throw new IllegalStateException("dns query failed: " + query, err);
        }
    }
}
