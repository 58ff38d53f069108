// Stand-in of the Linphone SDK (org.linphone.core) for local runs and tests: it contacts no server and plays no audio.
package org.linphone.core;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class CallParams {
    private final Map<String, String> headers = new ConcurrentHashMap<>();

    CallParams() {}

    public void addCustomHeader(String name, String value) { headers.put(name, value); }

    /** The value added under name, or null. */
    public String getCustomHeader(String name) { return headers.get(name); }
}
