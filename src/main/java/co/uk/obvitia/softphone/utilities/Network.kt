package co.uk.obvitia.softphone.utilities

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities

object Network {

    /**
     * True when the active network is connected to the Internet. A null context has no network.
     */
    fun checkInternetConnection(context: Context?): Boolean {
        val connectivityManager =
            context?.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager ?: return false
        val capabilities = connectivityManager.getNetworkCapabilities(connectivityManager.activeNetwork)
        return capabilities?.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) == true
    }
}
