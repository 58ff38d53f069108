package co.uk.obvitia.softphone.fragments

import android.content.DialogInterface

/**
 * Declining leaves stored network settings as they are.
 */
object ResetNetworkCancelListener : DialogInterface.OnClickListener {
    override fun onClick(di: DialogInterface, i: Int) {
    }

}
