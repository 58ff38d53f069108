// Stand-in of the Linphone SDK (org.linphone.core) for local runs and tests: it contacts no server and plays no audio.
package org.linphone.core;

/** Callbacks run only inside Core.iterate(), on the thread that calls it. */
public class CoreListenerStub {
    public void onRegistrationStateChanged(Core core, ProxyConfig cfg, RegistrationState state, String message) {}

    public void onCallStateChanged(Core core, Call call, Call.State state, String message) {}

    public void onEcCalibrationResult(Core core, EcCalibratorStatus status, int delayMs) {}
}
