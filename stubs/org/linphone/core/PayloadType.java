// Stand-in of the Linphone SDK (org.linphone.core) for local runs and tests: it contacts no server and plays no audio.
package org.linphone.core;

public class PayloadType {
    private final String mimeType;
    private final int clockRate;
    private volatile boolean enabled = true;

    PayloadType(String mimeType, int clockRate) {
        this.mimeType = mimeType;
        this.clockRate = clockRate;
    }

    public String getMimeType() { return mimeType; }
    public int getClockRate() { return clockRate; }
    public void enable(boolean on) { enabled = on; }
    public boolean enabled() { return enabled; }
}
