/*
 * Receives extensions payloads from the socket and passes them to Extension.updateExtensions only
 * when the first argument's text differs from the one seen on the previous call.
 */
package co.uk.obvitia.softphone.activities

import co.uk.obvitia.softphone.models.Extension

import io.socket.emitter.Emitter

import org.json.JSONArray

internal class ExtensionsListener(
    private val callSocketListener: CallSocketListener,
) : Emitter.Listener {
    // Last extensions payload seen; starts empty.
    private var lastPayload = ""

    override fun call(vararg args: Any) {
        val payload = JSONArray(args).getString(0)
        if (payload != lastPayload) {
            Extension.updateExtensions(args, callSocketListener.activity)
        }
        // Saved on every call, so payloads A then A cause one update, while A, B, A cause three.
        lastPayload = payload
    }
}
