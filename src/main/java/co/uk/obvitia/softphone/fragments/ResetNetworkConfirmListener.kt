/*
 * Resets network settings: deletes the six stored transport, port, STUN and codec keys, puts the
 * default host and port back in the domain field, then shows the overlay while the interaction
 * listener refreshes on a background thread, and hides it on the UI thread afterwards.
 */
package co.uk.obvitia.softphone.fragments

import android.content.DialogInterface
import android.os.AsyncTask
import android.view.View

import co.uk.obvitia.softphone.utilities.Storage

class ResetNetworkConfirmListener(private val fragment: SettingsFragment) : DialogInterface.OnClickListener {
    override fun onClick(di: DialogInterface, i: Int) {
        Storage.removeKey("SettingsFragment:TRANSPORT_LAYER")
        Storage.removeKey("SettingsFragment:RANDOM_PORT_ENABLED")
        Storage.removeKey("SettingsFragment:RANDOM_PORT")
        Storage.removeKey("SettingsFragment:DOMAIN_PORT")
        Storage.removeKey("SettingsFragment:STUN_URL")
        Storage.removeKey("SettingsFragment:Codecs")

        // Same text SaveConfigConfirmListener writes when the domain port falls back to its
        // default.
        fragment.domainEditText?.text = "sip.provider.example:49868"

        fragment.overlay?.visibility = View.VISIBLE

        AsyncTask.execute {
            fragment.interactionListener?.refresh()

            fragment.activity?.runOnUiThread {
                fragment.overlay!!.visibility = View.GONE
            }
        }
    }

}
