// Not part of the Linphone SDK: the far end for the stand-in of org.linphone.core, used by local
// runs and tests only. It contacts no server and plays no audio. Its effects, like everything in
// the stand-in, reach the listeners on the core's next iterate().
package org.linphone.core;

public final class FarEnd {
    private FarEnd() {}

    /** Rings the (started) core with an incoming call: IncomingReceived. */
    public static Call ringIncoming(Core core, String number, String displayName) {
        return core.addCall(true, new Address(number, displayName), null, Call.State.IncomingReceived);
    }

    /** The far phone rings for a call the app placed and that is not answered or ending: OutgoingRinging. */
    public static void ring(Call call) {
        synchronized (call.core) {
            if (call.incoming || call.answered || call.ended()) return;
            call.queue(Call.State.OutgoingRinging);
        }
    }

    /** Answers a call the app placed and that is not answered or ending: Connected, StreamsRunning. */
    public static void answer(Call call) {
        synchronized (call.core) {
            if (call.incoming || call.answered || call.ended()) return;
            call.answered = true;
            call.queue(Call.State.Connected, Call.State.StreamsRunning);
        }
    }

    /** Same as hangUp(). */
    public static void decline(Call call) { hangUp(call); }

    /**
     * End, Released. Status: Success if answered, else Missed for an incoming call and Declined
     * for an outgoing one.
     */
    public static void hangUp(Call call) {
        synchronized (call.core) {
            call.end(call.answered ? Call.Status.Success : call.incoming ? Call.Status.Missed : Call.Status.Declined);
        }
    }

    /** The core's most recently created live (not yet Released) call, or null. */
    public static Call lastCall(Core core) {
        Call[] calls = core.getCalls();
        return calls.length == 0 ? null : calls[calls.length - 1];
    }
}
