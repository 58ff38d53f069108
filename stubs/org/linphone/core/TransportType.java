// Stand-in of the Linphone SDK (org.linphone.core) for local runs and tests: it contacts no server and plays no audio.
package org.linphone.core;

public enum TransportType {
    Udp, Tcp, Tls;

    public int toInt() { return ordinal(); }
}
