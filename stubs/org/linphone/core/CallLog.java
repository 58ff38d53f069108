// Stand-in of the Linphone SDK (org.linphone.core) for local runs and tests: it contacts no server and plays no audio.
package org.linphone.core;

public class CallLog {
    private volatile Call.Status status;

    CallLog() {}

    /** Null until the call ends (set when End is dispatched). */
    public Call.Status getStatus() { return status; }

    void setStatus(Call.Status status) { this.status = status; }
}
