/*
 * Saves the network settings: reads the fragment's transport toggle, random port switch and field,
 * domain port and STUN URL, and writes each to Storage. It then shows the overlay, dismisses the
 * dialog held by this listener, which may differ from the clicked one, and refreshes through the
 * interaction listener on a background thread before hiding the overlay on the UI thread. All
 * values are stored before refresh starts, so the refresh sees the new settings.
 */
package co.uk.obvitia.softphone.fragments

import android.app.Dialog
import android.content.DialogInterface
import android.os.AsyncTask
import android.view.View

import co.uk.obvitia.softphone.R
import co.uk.obvitia.softphone.services.SipService
import co.uk.obvitia.softphone.utilities.Storage

class SaveConfigConfirmListener(
    private val fragment: SettingsFragment,
    private val alertDialog: Dialog
) : DialogInterface.OnClickListener {
    override fun onClick(di: DialogInterface, i: Int) {
        // Only the UDP button chooses UDP; TCP is saved when another button or none is checked, or
        // when the toggle group is null.
        when (fragment.transportLayerToggleGroup?.checkedButtonId) {
            R.id.udpButton -> Storage.setString("SettingsFragment:TRANSPORT_LAYER", SipService.TransportLayer.UDP.layer)
            else -> Storage.setString("SettingsFragment:TRANSPORT_LAYER", SipService.TransportLayer.TCP.layer)
        }

        Storage.setBoolean("SettingsFragment:RANDOM_PORT_ENABLED", fragment.useRandomButtonSwitch!!.isChecked, fragment.context)
        // Empty or non-numeric port text saves the default instead: -1 for the random port and
        // 49868 for the domain port.
        Storage.setInt("SettingsFragment:RANDOM_PORT", fragment.randomPortEditText!!.text.toString().toIntOrNull() ?: -1, fragment.context)
        // Text that parses as an Int is kept as typed, so "5060" stays "5060" while "abc" becomes
        // "49868"; unlike the random port, this port is stored as a string.
        val domainPort = fragment.domainPortEditText!!.text.toString().takeIf { it.toIntOrNull() != null } ?: "49868"
        Storage.setString("SettingsFragment:DOMAIN_PORT", domainPort)
        // Shows the saved port in the domain field, in the same form ResetNetworkConfirmListener
        // writes for the default.
        fragment.domainEditText?.text = "sip.provider.example:$domainPort"
        Storage.setString("SettingsFragment:STUN_URL", fragment.stunUrlEditText!!.text.toString())

        fragment.overlay?.visibility = View.VISIBLE
        alertDialog.dismiss()

        // refresh runs off the UI thread, and only the overlay change is posted back to it.
        AsyncTask.execute {
            fragment.interactionListener?.refresh()
            fragment.activity?.runOnUiThread {
                fragment.overlay!!.visibility = View.GONE
            }
        }
    }

}
