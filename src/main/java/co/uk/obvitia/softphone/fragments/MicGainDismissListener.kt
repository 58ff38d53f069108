/*
 * Stateless dialog button handler for the microphone gain dialog that just dismisses it.
 */
package co.uk.obvitia.softphone.fragments

import android.content.DialogInterface

object MicGainDismissListener : DialogInterface.OnClickListener {
    override fun onClick(di: DialogInterface, i: Int) {
        di.dismiss()
    }
}
