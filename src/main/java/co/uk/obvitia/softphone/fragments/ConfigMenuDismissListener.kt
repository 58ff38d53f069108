/*
 * View click handler that dismisses the dialog given at construction, whichever view was clicked.
 */
package co.uk.obvitia.softphone.fragments

import android.app.Dialog
import android.view.View

class ConfigMenuDismissListener(private val alertDialog: Dialog) : View.OnClickListener {
    override fun onClick(view: View) {
        alertDialog.dismiss()
    }

}
