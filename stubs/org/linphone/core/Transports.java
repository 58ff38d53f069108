// Stand-in of the Linphone SDK (org.linphone.core) for local runs and tests: it contacts no server and plays no audio.
package org.linphone.core;

/** Local ports; -1 means a random port. Core hands out and takes copies. */
public class Transports {
    private int udpPort = 5060;
    private int tcpPort = 5060;
    private int tlsPort = 5061;

    Transports() {}

    public int getUdpPort() { return udpPort; }
    public void setUdpPort(int port) { udpPort = port; }
    public int getTcpPort() { return tcpPort; }
    public void setTcpPort(int port) { tcpPort = port; }
    public int getTlsPort() { return tlsPort; }
    public void setTlsPort(int port) { tlsPort = port; }

    Transports copy() {
        Transports t = new Transports();
        t.udpPort = udpPort;
        t.tcpPort = tcpPort;
        t.tlsPort = tlsPort;
        return t;
    }
}
