/*
 * Dialog button handler that just dismisses its dialog, whichever button fired.
 */
package co.uk.obvitia.softphone.fragments

import android.content.DialogInterface

object CancelDialogListener : DialogInterface.OnClickListener {
    override fun onClick(di: DialogInterface, i: Int) {
        di.dismiss()
    }
}
