package co.uk.obvitia.softphone.activities

import android.content.Context

import co.uk.obvitia.softphone.models.Extension

import io.socket.emitter.Emitter

import kotlin.jvm.internal.Ref

import org.json.JSONArray

internal class ExtensionsListener(
    private val outer: CallSocketListener,
    private val tempArgs: Ref.ObjectRef<String>,
) : Emitter.Listener {
    override fun call(vararg args: Any) {
        val arg = JSONArray(args).getString(0)
        // Refreshes extensions only when the first argument differs from the payload stored by the
        // previous call.
        if (arg != tempArgs.element) {
            Extension.updateExtensions(args, outer.activity as Context)
        }
        tempArgs.element = arg
    }
}
