/*
 * Maps a Volley request failure to a message for the user, choosing by the error's class in the
 * order of the branches below. A null error falls to the generic text. Only an auth failure reads
 * the server's reply, and every path returns some string.
 */
package co.uk.obvitia.softphone.utilities

import com.android.volley.AuthFailureError
import com.android.volley.NetworkError
import com.android.volley.NoConnectionError
import com.android.volley.ParseError
import com.android.volley.ServerError
import com.android.volley.TimeoutError
import com.android.volley.VolleyError

import org.json.JSONObject

object Alert {

    fun networkErrors(volleyError: VolleyError?): String {
        return when {
            volleyError is NetworkError -> "Cannot connect to the Internet. Please check your connection."
            volleyError is ServerError -> "Unable to connect. Please try later."
            volleyError is AuthFailureError -> {
                try {
                    // Reads the error body as UTF-8 JSON and returns its message field. A missing
                    // response, a body that is not JSON, or an absent key throws and falls to the
                    // generic text below.
                    String(volleyError.networkResponse.data, Charsets.UTF_8).let { responseBody ->

                        JSONObject(responseBody).let {
                            it.getString("message")
                        }
                    }
                } catch (e: Exception) {
                    "Something went wrong! Please try again later"
                }
            }
            volleyError is ParseError -> "Parsing error! Please try again after some time."
            volleyError is NoConnectionError -> "Cannot connect to the Internet. Please check your connection."
            volleyError is TimeoutError -> "Timed out communicating with the server. Please check your internet connection."
            else -> "Something went wrong! Please try again later."
        }
    }
}
