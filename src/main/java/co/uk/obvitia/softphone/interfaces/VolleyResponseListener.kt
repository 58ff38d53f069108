package co.uk.obvitia.softphone.interfaces

import com.android.volley.VolleyError

interface VolleyResponseListener {
    fun onResponse(response: String)
    fun onError(error: VolleyError)
}
