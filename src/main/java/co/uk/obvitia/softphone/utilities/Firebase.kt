/*
 * Turns Firebase Cloud Messaging auto-init on, or off together with removing the stored token and
 * the instance ID.
 */
package co.uk.obvitia.softphone.utilities

import android.content.Context
import android.os.AsyncTask

import co.uk.obvitia.softphone.models.FirebaseToken

import com.google.firebase.iid.FirebaseInstanceId
import com.google.firebase.messaging.FirebaseMessaging

object Firebase {
    fun enableFcm() {
        FirebaseMessaging.getInstance().isAutoInitEnabled = true
    }

    fun disableFcm(context: Context) {
        FirebaseMessaging.getInstance().isAutoInitEnabled = false
        FirebaseToken.deleteToken(context.applicationContext)

        // deleteInstanceId blocks on network work, so it runs on a background thread; any failure
        // is only logged.
        AsyncTask.execute {
            try {
                FirebaseInstanceId.getInstance().deleteInstanceId()
            } catch (e: Exception) {
                Logger.error(TAG, "Failed to delete Firebase Instance. Message: ${e.localizedMessage}")
            }
        }
    }

    const val TAG = "utilities.Firebase"
}
