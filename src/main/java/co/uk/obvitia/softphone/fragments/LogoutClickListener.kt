/*
 * On click, shows a warning dialog asking to confirm logout; the cancel button only dismisses,
 * while the logout button dismisses and then asks the fragment's interaction listener to log out.
 */
package co.uk.obvitia.softphone.fragments

import android.view.View

import androidx.appcompat.app.AlertDialog

import co.uk.obvitia.softphone.R

class LogoutClickListener(private val fragment: SettingsFragment) : View.OnClickListener {
    override fun onClick(view: View) {
        AlertDialog.Builder(fragment.requireContext())
            .setTitle(R.string.warning)
            .setMessage(R.string.confirmation_logout)
            .setPositiveButton(android.R.string.cancel, CancelDialogListener)
            .setNegativeButton(R.string.logout) { di, _ ->
                di.dismiss()
                // With no interaction listener attached, confirming only closes the dialog.
                fragment.interactionListener?.logout()
            }
            .setIcon(android.R.drawable.ic_dialog_alert)
            .show()
    }

}
