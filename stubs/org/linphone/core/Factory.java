// Stand-in of the Linphone SDK (org.linphone.core) for local runs and tests: it contacts no server and plays no audio.
package org.linphone.core;

import android.content.Context;

public class Factory {
    private static final Factory INSTANCE = new Factory();

    private Factory() {}

    public static Factory instance() { return INSTANCE; }

    /** The config paths and the context are accepted and not read. */
    public Core createCore(String configPath, String factoryConfigPath, Context context) { return new Core(); }
}
