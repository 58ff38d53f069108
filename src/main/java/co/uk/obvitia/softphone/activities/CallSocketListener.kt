package co.uk.obvitia.softphone.activities

import io.socket.emitter.Emitter

import kotlin.jvm.internal.Ref

internal class CallSocketListener(val activity: MainActivity) : Emitter.Listener {
    override fun call(vararg args: Any) {
        // Last extensions payload seen, shared with the listener below; starts empty.
        val tempArgs = Ref.ObjectRef<String>()
        tempArgs.element = ""

        activity.mSocket?.on("extensions", ExtensionsListener(this, tempArgs))
    }
}
