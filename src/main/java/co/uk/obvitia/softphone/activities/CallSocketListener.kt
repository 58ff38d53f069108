/*
 * Once fired, subscribes a new ExtensionsListener to the socket's "extensions" event when mSocket
 * is non-null.
 */
package co.uk.obvitia.softphone.activities

import io.socket.emitter.Emitter

internal class CallSocketListener(val activity: MainActivity) : Emitter.Listener {
    override fun call(vararg args: Any) {
        activity.mSocket?.on("extensions", ExtensionsListener(this))
    }
}
