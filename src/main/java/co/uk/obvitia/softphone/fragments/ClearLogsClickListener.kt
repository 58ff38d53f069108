/*
 * On click, asks the user to confirm clearing call logs, and only on YES calls CallLog.deleteAll
 * with the fragment's context.
 */
package co.uk.obvitia.softphone.fragments

import android.view.View

import androidx.appcompat.app.AlertDialog

import co.uk.obvitia.softphone.models.CallLog

class ClearLogsClickListener(private val fragment: SettingsFragment) : View.OnClickListener {
    override fun onClick(view: View) {
        // requireContext throws if the fragment is not attached at click time.
        AlertDialog.Builder(fragment.requireContext())
            .setTitle("Clear Call Logs")
            .setMessage("Are you sure you want to clear call logs")
            .setPositiveButton("NO", ClearLogsCancelListener)
            .setNegativeButton("YES") { di, _ ->
                CallLog.deleteAll(fragment.requireContext())
            }
            .setIcon(android.R.drawable.ic_dialog_alert)
            .show()
    }

}
