/*
 * Dialog button handler with an empty body, so a click has no effect beyond the dialog's own
 * handling.
 */
package co.uk.obvitia.softphone.fragments

import android.content.DialogInterface

object ResetAudioCancelListener : DialogInterface.OnClickListener {
    override fun onClick(di: DialogInterface, i: Int) {

    }

}
