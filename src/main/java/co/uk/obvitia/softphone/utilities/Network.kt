package co.uk.obvitia.softphone.utilities

import android.content.Context
import android.net.ConnectivityManager

object Network {

    /**
     * True when a network is connected. A null context has no network.
     */
    fun checkInternetConnection(context: Context?): Boolean {
        val connectivityManager =
            context?.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager ?: return false
        return connectivityManager.activeNetworkInfo?.isConnected == true
    }
}
