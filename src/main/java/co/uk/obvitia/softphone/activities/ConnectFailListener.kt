/*
 * Socket listener that writes one debug log line, tagged MainActivity, each time it is invoked.
 */
package co.uk.obvitia.softphone.activities

import co.uk.obvitia.softphone.utilities.Logger

import io.socket.emitter.Emitter

internal object ConnectFailListener : Emitter.Listener {
    override fun call(vararg args: Any) {
        Logger.debug("MainActivity", "Could not connect to socket")
    }
}
