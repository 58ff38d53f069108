// Stand-in of the Linphone SDK (org.linphone.core) for local runs and tests: it contacts no server and plays no audio.
package org.linphone.core;

import java.util.ArrayList;
import java.util.List;

/**
 * Operations only queue state events; getState() changes when Core.iterate() dispatches them.
 * Which operations are allowed is judged on the state the queued events lead to.
 */
public class Call {
    public enum State {
        Idle, IncomingReceived, IncomingEarlyMedia, OutgoingInit, OutgoingProgress, OutgoingRinging,
        OutgoingEarlyMedia, Connected, StreamsRunning, Pausing, Paused, Resuming, Referred, Error, End,
        PausedByRemote, UpdatedByRemote, Updating, EarlyUpdatedByRemote, EarlyUpdating, Released
    }

    public enum Status { Success, Aborted, Missed, Declined }

    final Core core;
    final boolean incoming;
    private final Address remoteAddress;
    private final CallLog callLog = new CallLog();
    private final List<Character> sentDtmfs = new ArrayList<>();
    private volatile CallParams params;
    private volatile String transferTarget;
    volatile State state = State.Idle;
    // The following are guarded by core.
    private State future = State.Idle;
    boolean answered;

    Call(Core core, boolean incoming, Address remoteAddress, CallParams params) {
        this.core = core;
        this.incoming = incoming;
        this.remoteAddress = remoteAddress;
        this.params = params;
    }

    public State getState() { return state; }
    public Address getRemoteAddress() { return remoteAddress; }
    public CallLog getCallLog() { return callLog; }

    /** The params the call was placed or accepted with (for tests). */
    public CallParams getParams() { return params; }

    /** Where transfer() or transferToAnother() sent this call, or null (for tests). */
    public String getTransferTarget() { return transferTarget; }

    /** Digits given to sendDtmf(), in order (for tests). */
    public List<Character> getSentDtmfs() {
        synchronized (core) { return new ArrayList<>(sentDtmfs); }
    }

    public void sendDtmf(char dtmf) {
        synchronized (core) { if (!ended()) sentDtmfs.add(dtmf); }
    }

    public void acceptWithParams(CallParams params) {
        synchronized (core) {
            if (!incoming || answered || future != State.IncomingReceived) return;
            if (params != null) this.params = params;
            answered = true;
            queue(State.Connected, State.StreamsRunning);
        }
    }

    public void pause() {
        synchronized (core) { if (future == State.StreamsRunning) queue(State.Pausing, State.Paused); }
    }

    public void resume() {
        synchronized (core) { if (future == State.Paused) queue(State.Resuming, State.StreamsRunning); }
    }

    public void terminate() {
        synchronized (core) { end(answered ? Status.Success : incoming ? Status.Declined : Status.Aborted); }
    }

    /** Only sends the transfer request, as the SDK does: the call stays until it is terminated. */
    public void transfer(String target) {
        synchronized (core) { if (!ended()) transferTarget = target; }
    }

    /** Ends this call and dest. */
    public void transferToAnother(Call dest) {
        if (dest == null) return;
        synchronized (core) {
            if (ended() || dest.ended()) return;
            transferTarget = dest.remoteAddress.getUsername();
            terminate();
            dest.terminate();
        }
    }

    // Callers below hold the core lock.
    boolean ended() { return future == State.End || future == State.Released || future == State.Error; }

    void queue(State... states) {
        for (State s : states) core.post(() -> core.fireCallState(this, s));
        future = states[states.length - 1];
    }

    void end(Status status) {
        if (ended()) return;
        future = State.Released;
        core.post(() -> {
            callLog.setStatus(status);
            core.fireCallState(this, State.End);
        });
        core.post(() -> core.fireCallState(this, State.Released));
    }
}
