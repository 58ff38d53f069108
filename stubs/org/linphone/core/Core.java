// Stand-in of the Linphone SDK (org.linphone.core) for local runs and tests: it contacts no server and plays no audio.
package org.linphone.core;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Listeners hear of events only inside iterate(), on the calling thread; everything else only
 * queues them. Registration succeeds when user, password and domain are given.
 */
public class Core {
    /**
     * Every calibration reports this fixed delay, whereas the SDK measures the echo delay through
     * the device's audio.
     */
    static final int EC_CALIBRATION_DELAY_MS = 120;
    private static final EnumSet<Call.State> NOT_CURRENT = EnumSet.of(Call.State.Idle,
            Call.State.IncomingReceived, Call.State.IncomingEarlyMedia, Call.State.Pausing,
            Call.State.Paused, Call.State.End, Call.State.Released, Call.State.Error);

    private final List<CoreListenerStub> listeners = new CopyOnWriteArrayList<>();
    private final Queue<Runnable> events = new ConcurrentLinkedQueue<>();
    private final PayloadType[] audioPayloadTypes = {new PayloadType("opus", 48000),
            new PayloadType("PCMU", 8000), new PayloadType("PCMA", 8000), new PayloadType("G722", 8000)};
    // Guarded by this.
    private final List<Call> calls = new ArrayList<>();
    private final List<Character> playedDtmfs = new ArrayList<>();
    private boolean started;
    private ProxyConfig defaultProxyConfig;
    private ProxyConfig registered;
    private Transports transports = new Transports();
    // Plain settings.
    private volatile String stunServer;
    private volatile String ring;
    private volatile int incTimeout = 30;
    private volatile float micGainDb;
    private volatile float playbackGainDb;
    private volatile boolean echoCancellation = true;
    private volatile boolean echoLimiter;
    private volatile boolean adaptiveRateControl = true;

    Core() {}

    public void addListener(CoreListenerStub listener) { if (listener != null) listeners.add(listener); }
    public void removeListener(CoreListenerStub listener) { listeners.remove(listener); }

    /** Dispatches every queued event, including those queued by the listeners meanwhile. */
    public void iterate() {
        Runnable event;
        while ((event = events.poll()) != null) event.run();
    }

    public synchronized void start() {
        if (started) return;
        started = true;
        if (defaultProxyConfig != null) register(defaultProxyConfig);
    }

    /** Ends the live calls and reports Cleared for a successful registration. */
    public synchronized void stop() {
        if (!started) return;
        started = false;
        for (Call call : new ArrayList<>(calls)) call.terminate();
        if (registered != null) {
            ProxyConfig cfg = registered;
            registered = null;
            post(() -> fireRegistration(cfg, RegistrationState.Cleared, "Unregistered"));
        }
    }

    // Registration
    public AccountCreator createAccountCreator(String xmlRpcUrl) { return new AccountCreator(); }

    public synchronized ProxyConfig getDefaultProxyConfig() { return defaultProxyConfig; }

    public synchronized void setDefaultProxyConfig(ProxyConfig cfg) {
        defaultProxyConfig = cfg;
        if (started && cfg != null) register(cfg);
    }

    private void register(ProxyConfig cfg) {
        boolean ok = cfg.isComplete();
        registered = ok ? cfg : null;
        post(() -> fireRegistration(cfg, RegistrationState.Progress, "Registration in progress"));
        post(() -> fireRegistration(cfg, ok ? RegistrationState.Ok : RegistrationState.Failed,
                ok ? "Registration successful" : "Username, password or domain missing"));
    }

    public synchronized Transports getTransports() { return transports.copy(); }
    public synchronized void setTransports(Transports t) { if (t != null) transports = t.copy(); }

    // Calls
    /** "1234", "sip:1234@host" give username 1234; blank gives null. */
    public Address interpretUrl(String url) {
        if (url == null) return null;
        String s = url.trim();
        if (s.startsWith("sip:")) s = s.substring(4);
        else if (s.startsWith("sips:")) s = s.substring(5);
        int at = s.indexOf('@');
        if (at >= 0) s = s.substring(0, at);
        return s.isEmpty() ? null : new Address(s, null);
    }

    /**
     * The call argument is ignored, and the params always start empty; the SDK derives params from
     * the given call when one is passed.
     */
    public CallParams createCallParams(Call call) { return new CallParams(); }

    /**
     * As the SDK does, pauses the current call first. OutgoingInit, OutgoingProgress; OutgoingRinging
     * comes when the far end rings (FarEnd.ring).
     */
    public Call inviteAddressWithParams(Address address, CallParams params) {
        Call current = getCurrentCall();
        if (current != null) current.pause();
        return addCall(false, address, params, Call.State.OutgoingInit, Call.State.OutgoingProgress);
    }

    public synchronized Call[] getCalls() { return calls.toArray(new Call[0]); }
    public synchronized int getCallsNb() { return calls.size(); }

    /** The latest live call that is not ringing in, paused by us or ending. */
    public synchronized Call getCurrentCall() {
        for (int i = calls.size() - 1; i >= 0; i--) {
            if (!NOT_CURRENT.contains(calls.get(i).state)) return calls.get(i);
        }
        return null;
    }

    /** Recorded only (for tests). */
    public synchronized void playDtmf(char dtmf, int durationMs) { playedDtmfs.add(dtmf); }
    public synchronized List<Character> getPlayedDtmfs() { return new ArrayList<>(playedDtmfs); }

    // Audio settings
    /** The same four PayloadType objects every time, so enable() persists on this core. */
    public PayloadType[] getAudioPayloadTypes() { return audioPayloadTypes.clone(); }

    public float getMicGainDb() { return micGainDb; }
    public void setMicGainDb(float db) { micGainDb = db; }
    public float getPlaybackGainDb() { return playbackGainDb; }
    public void setPlaybackGainDb(float db) { playbackGainDb = db; }
    public void enableEchoCancellation(boolean on) { echoCancellation = on; }
    public boolean echoCancellationEnabled() { return echoCancellation; }
    public void enableEchoLimiter(boolean on) { echoLimiter = on; }
    public boolean echoLimiterEnabled() { return echoLimiter; }
    public void enableAdaptiveRateControl(boolean on) { adaptiveRateControl = on; }
    public boolean adaptiveRateControlEnabled() { return adaptiveRateControl; }
    /**
     * This stub always answers false, whatever the device; the SDK reports whether the device has
     * a hardware echo canceller.
     */
    public boolean hasBuiltinEchoCanceller() { return false; }

    /** Answers Done with EC_CALIBRATION_DELAY_MS on the next iterate(). */
    public void startEchoCancellerCalibration() {
        post(() -> {
            for (CoreListenerStub l : listeners) l.onEcCalibrationResult(this, EcCalibratorStatus.Done, EC_CALIBRATION_DELAY_MS);
        });
    }

    // Network and ringing settings
    public String getStunServer() { return stunServer; }
    public void setStunServer(String server) { stunServer = server; }
    public String getRing() { return ring; }
    public void setRing(String path) { ring = path; }
    public int getIncTimeout() { return incTimeout; }
    public void setIncTimeout(int seconds) { incTimeout = seconds; }
    /**
     * These three setters keep nothing here, so early-media ringing, keep-alive packets and the
     * user agent have no effect, unlike in the SDK.
     */
    public void setRingDuringIncomingEarlyMedia(boolean on) {}
    public void enableKeepAlive(boolean on) {}
    public void setUserAgent(String name, String version) {}

    // Internals shared with Call and FarEnd
    void post(Runnable event) { events.add(event); }

    synchronized Call addCall(boolean incoming, Address remote, CallParams params, Call.State... states) {
        if (!started) throw new IllegalStateException("core not started");
        Call call = new Call(this, incoming, remote, params);
        calls.add(call);
        call.queue(states);
        return call;
    }

    void fireCallState(Call call, Call.State state) {
        synchronized (this) {
            call.state = state;
            if (state == Call.State.Released) calls.remove(call);
        }
        for (CoreListenerStub l : listeners) l.onCallStateChanged(this, call, state, state.name());
    }

    private void fireRegistration(ProxyConfig cfg, RegistrationState state, String message) {
        for (CoreListenerStub l : listeners) l.onRegistrationStateChanged(this, cfg, state, message);
    }
}
