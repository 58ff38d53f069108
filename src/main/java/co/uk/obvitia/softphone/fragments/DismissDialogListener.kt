/*
 * Click listener that dismisses the dialog given at construction, whatever dialog or button raised
 * the click.
 */
package co.uk.obvitia.softphone.fragments

import android.app.Dialog
import android.content.DialogInterface

class DismissDialogListener(private val alertDialog: Dialog): DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface, which: Int){
        alertDialog.dismiss()
    }
}
