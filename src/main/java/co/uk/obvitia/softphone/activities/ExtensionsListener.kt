package co.uk.obvitia.softphone.activities

import co.uk.obvitia.softphone.models.Extension

import io.socket.emitter.Emitter

import org.json.JSONArray

internal class ExtensionsListener(
    private val outer: CallSocketListener,
) : Emitter.Listener {
    // Last extensions payload seen; starts empty.
    private var tempArgs = ""

    override fun call(vararg args: Any) {
        val arg = JSONArray(args).getString(0)
        // Refreshes extensions only when the first argument differs from the payload stored by the
        // previous call.
        if (arg != tempArgs) {
            Extension.updateExtensions(args, outer.activity)
        }
        tempArgs = arg
    }
}
