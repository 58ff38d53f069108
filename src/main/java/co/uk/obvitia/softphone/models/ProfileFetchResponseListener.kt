/*
 * Callback pair that Profile.fetch uses to report a profile or failure.
 */
package co.uk.obvitia.softphone.models

import com.android.volley.VolleyError

interface ProfileFetchResponseListener {
    fun success(response: Profile)
    fun error(error: VolleyError?)
}
