// Stand-in of the Linphone SDK (org.linphone.core) for local runs and tests: it contacts no server and plays no audio.
package org.linphone.core;

import java.util.Locale;

public class ProxyConfig {
    private final String username;
    private final String password;
    private final String domain;
    private final TransportType transport;
    private int expires = 3600;

    ProxyConfig(String username, String password, String domain, TransportType transport) {
        this.username = username;
        this.password = password;
        this.domain = domain;
        this.transport = transport == null ? TransportType.Udp : transport;
    }

    /** The domain given to the AccountCreator, with its port if one was given. */
    public String getDomain() { return domain; }

    public int getExpires() { return expires; }
    public void setExpires(int seconds) { expires = seconds; }

    /** "udp", "tcp" or "tls". */
    public String getTransport() { return transport.name().toLowerCase(Locale.ROOT); }

    /** Registration succeeds only when user, password and domain are all given. */
    boolean isComplete() { return given(username) && given(password) && given(domain); }

    private static boolean given(String s) { return s != null && !s.isEmpty(); }
}
