/*
 * Receives a fetch outcome: the parsed configuration, or a possibly null error.
 */
package co.uk.obvitia.softphone.models

import com.android.volley.VolleyError

interface WebphoneConfigurationFetchResponseListener {
    fun success(response: WebphoneConfiguration)
    fun error(error: VolleyError?)
}
