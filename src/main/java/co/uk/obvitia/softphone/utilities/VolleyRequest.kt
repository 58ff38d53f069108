package co.uk.obvitia.softphone.utilities

import android.content.Context
import co.uk.obvitia.softphone.interfaces.VolleyResponseListener
import com.android.volley.RequestQueue
import com.android.volley.Response
import com.android.volley.RetryPolicy
import com.android.volley.toolbox.StringRequest
import com.android.volley.toolbox.Volley

/**
 * Makes the app's authorised API requests on one shared queue: params go as a form body, the access
 * token stored when the request is made as "Authorization: Bearer", and the outcome to the
 * VolleyResponseListener.
 */
object VolleyRequest {

    interface LifeCycleListener

    private var requestQueue: RequestQueue? = null

    fun make(
        url: String,
        method: Int,
        context: Context,
        params: Map<String, String>? = null,
        listener: VolleyResponseListener,
        retryPolicy: RetryPolicy? = null
    ) {
        val token = Storage.getAccessToken()
        val request = object : StringRequest(method, url,
            Response.Listener { listener.onResponse(it) },
            Response.ErrorListener { listener.onError(it) }) {

            override fun getParams(): Map<String, String>? = params

            override fun getHeaders(): Map<String, String> {
                if (token == null) return emptyMap()
                return mapOf("Authorization" to "Bearer $token")
            }
        }
        retryPolicy?.let { request.retryPolicy = it }
        getRequestQueue(context).add(request)
    }

    fun getRequestQueue(context: Context): RequestQueue =
        requestQueue ?: Volley.newRequestQueue(context.applicationContext).also { requestQueue = it }

    fun cancelAllRequests() {
        requestQueue?.cancelAll { true }
    }

    fun deleteRequestQueue() {
        requestQueue?.stop()
        requestQueue = null
    }
}
