/*
 * Holds Zoho device-authorization data, and its companion object manages the Zoho login state.
 * Verifying a code posts the given params. On success it sets the logged-in flag in Storage, and
 * on failure it removes the flag, so the flag follows the server's answer. Either way, every
 * registered listener is notified. Revoking posts the stored device token and then clears local
 * Zoho contacts and keys.
 */
package co.uk.obvitia.softphone.models

import android.content.Context
import android.widget.Toast
import co.uk.obvitia.softphone.interfaces.VolleyResponseListener
import co.uk.obvitia.softphone.utilities.Storage
import co.uk.obvitia.softphone.utilities.Url
import co.uk.obvitia.softphone.utilities.VolleyRequest
import com.android.volley.Request
import com.android.volley.VolleyError
import java.io.Serializable

data class ZohoCRM(
    var zoho_code: String,
    var interval: Int,
    var expires_in: Int,
    var user_code: String,
    var verification_uri_complete: String,
    var verification_url: String
) : Serializable {
    companion object {
        const val ZOHO_CLIENT_ID = "YOUR_ZOHO_CLIENT_ID"

        const val ZOHO_DATA_CENTER = "ZohoDataCenter"
        const val ZOHO_LOGGED_IN = "ZohoLoggeedIn"
        const val ZOHO_DEVICE_TOKEN = "ZohoDeviceToken"

        /**
         * One list shared by all callers, and duplicates are allowed, so a listener registered
         * twice is notified twice; each unregister removes one entry.
         */
        private val lifecycleListeners = mutableListOf<LifeCycleListener>()

        fun registerListener(listener: ZohoCRM.LifeCycleListener) {
            this.lifecycleListeners += listener
        }

        fun unregisterListener(listener: ZohoCRM.LifeCycleListener) {
            this.lifecycleListeners -= listener
        }

        /**
         * The params become the POST body unchanged, and any successful response counts as
         * authenticated without its body being read.
         */
        fun checkForZohoAuthenticateResponse(context: Context, params: Map<String, String>) {

            VolleyRequest.make(
                Url.verifyZohoCode(),
                Request.Method.POST,
                context,
                params,
                object : VolleyResponseListener {
                    override fun onResponse(response: String) {
                        Storage.setBoolean(ZOHO_LOGGED_IN, true, context)

                        lifecycleListeners.forEach {
                            it.crmAuthenticated()
                        }
                    }

                    // The flag is removed and a short toast is shown before listeners hear of the
                    // failure.
                    override fun onError(error: VolleyError) {
                        Storage.removeKey(ZOHO_LOGGED_IN)
                        Toast.makeText(context, "An error occurred", Toast.LENGTH_SHORT).show()

                        lifecycleListeners.forEach {
                            it.crmAuthenticateError()
                        }
                    }
                }
            )
        }

        fun revokeZohoToken(context: Context) {
            val body = mutableMapOf<String, String>()
            val deviceToken = Storage.getString(ZOHO_DEVICE_TOKEN)

            // With no stored device token, nothing is sent and no local data is cleared.
            if (deviceToken != null) {
                body["code"] = deviceToken
            } else {
                return
            }

            VolleyRequest.make(
                Url.revokeZohoToken(),
                Request.Method.POST,
                context,
                body,
                object : VolleyResponseListener {
                    override fun onResponse(response: String) {

                    }

                    override fun onError(error: VolleyError) {

                    }
                }
            )

            // This cleanup runs right after the request is made, outside its callbacks, so it
            // happens whatever the server answers.
            ZohoContact.deleteAll(context)
            Storage.removeKey(ZOHO_LOGGED_IN)
            Storage.removeKey("ZohoContacts")
            Storage.removeKey(ZOHO_DATA_CENTER)
            Storage.removeKey(ZOHO_DEVICE_TOKEN)
        }
    }

    /**
     * Both callbacks have empty default bodies, so an implementer overrides only the ones it
     * needs.
     */
    interface LifeCycleListener {
        fun crmAuthenticateError() {}
        fun crmAuthenticated() {}
    }
}
