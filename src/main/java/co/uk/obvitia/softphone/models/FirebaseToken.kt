/*
 * Registers this device's push token with the server and records, in local storage, the token the
 * server last accepted. saveTokenToServer sends a POST when nothing is stored, or a PATCH
 * addressed by the stored token otherwise, and stores the new token only when the response carries
 * "success": true. Any failed response or transport error schedules the same call again after 3
 * seconds, with no limit on attempts in this code. deleteToken sends a DELETE for the stored token
 * with a bearer header and ignores the outcome.
 */
package co.uk.obvitia.softphone.models

import android.content.Context
import android.os.AsyncTask
import android.os.Build
import android.os.Handler
import co.uk.obvitia.softphone.interfaces.VolleyResponseListener
import co.uk.obvitia.softphone.utilities.Logger
import co.uk.obvitia.softphone.utilities.Storage
import co.uk.obvitia.softphone.utilities.Url
import co.uk.obvitia.softphone.utilities.VolleyRequest
import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.VolleyError
import com.android.volley.toolbox.StringRequest
import org.json.JSONException
import org.json.JSONObject
import java.lang.ref.WeakReference
import java.util.HashMap

object FirebaseToken {
    private const val TAG = "models.FirebaseToken"
    private const val PERSISTENCE_KEY = "firebase_token"

    /**
     * Null means no token has been accepted yet, which makes saveTokenToServer choose POST instead
     * of PATCH.
     */
    val serverToken: String?
        get() = Storage.getString(PERSISTENCE_KEY)

    /**
     * Saves the Firebase token to the server.
     * 1. Save in local storage once the server reports success.
     * 2. If request fails, then retry Firebase token registration after 3 seconds.
     *
     * @param token firebase token
     */
    fun saveTokenToServer(token: String, contextRef: WeakReference<Context>) {
        // Once the context has been collected, the call returns with no request and no retry,
        // which ends any retry chain.
        val context = contextRef.get() ?: return
        val params: MutableMap<String, String> = HashMap()
        params["token"] = token
        params["platform"] = "android"
        params["device"] = Build.DEVICE
        params["brand"] = Build.BRAND
        params["model"] = Build.MODEL
        params["os"] = Build.VERSION.SDK_INT.toString()
        var method = Request.Method.POST
        var url = Url.saveFirebaseToken()
        // For example, with "abc" stored, the request becomes PATCH to
        // Url.updateFirebaseToken("abc"); with nothing stored it stays POST to
        // Url.saveFirebaseToken().
        val fcmToken = serverToken
        if (fcmToken != null) {
            url = Url.updateFirebaseToken(fcmToken)
            method = Request.Method.PATCH
        }
        VolleyRequest.make(url, method, context, params, object : VolleyResponseListener {
            override fun onResponse(response: String?) {
                var success = false
                try {
                    val json = JSONObject(response!!)
                    success = json.getBoolean("success")
                    // Stored only when the server reports success; a false one is retried below.
                    if (success) Storage.setString(PERSISTENCE_KEY, token)
                } catch (e: JSONException) {
                    Logger.error(
                        TAG,
                        "FirebaseToken.saveTokenToServer.onResponse: Error saving data to server. Response: $response",
                        e
                    )
                }
                // success stays false when the body is not valid JSON, lacks "success", or reports
                // false, so each of these cases is retried.
                if (!success) {
                    // retry after 3 sec
                    Handler().postDelayed({
                        // Each retry re-reads serverToken, so a token stored in the meantime
                        // switches the next attempt to PATCH.
                        AsyncTask.execute {
                            saveTokenToServer(token, contextRef)
                        }
                    }, 3000)
                }
            }

            override fun onError(error: VolleyError?) {
                // retry after 3 sec
                Handler().postDelayed({
                    AsyncTask.execute {
                        saveTokenToServer(
                            token,
                            contextRef
                        )
                    }
                }, 3000)
            }
        })
    }

    /**
     * Does nothing without an access token or a stored token, and leaves the stored token in
     * place.
     */
    fun deleteToken(context: Context) {
        val authToken = Storage.getAccessToken()
        if (authToken == null) {
            // don't have access token
            return
        }
        val fcmToken: String = serverToken ?: return
        val url = Url.deleteFirebaseToken(fcmToken)

        val stringRequest: StringRequest = object : StringRequest(
            Method.DELETE, url,
            Response.Listener {
                // do nothing
            },
            Response.ErrorListener {
                // do nothing
            }
        ) {
            // Volley reads this map when it sends the request, using the access token captured
            // when deleteToken was called.
            override fun getHeaders(): Map<String, String> {
                val params: MutableMap<String, String> = HashMap()
                params["Authorization"] = "Bearer $authToken"
                return params
            }
        }
        VolleyRequest.getRequestQueue(context).add(stringRequest)
    }
}
