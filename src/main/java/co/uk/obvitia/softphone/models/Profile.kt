/*
 * Holds the signed-in user's profile as a serializable value and keeps one shared copy in memory,
 * backed by Storage under a fixed key. Reading global loads from storage while the copy is null;
 * writing global saves it. fetch sends one GET to the profile URL at a time and queues every
 * listener that asks while it runs. When the request finishes, it parses the JSON with Gson into
 * global, then notifies the queued listeners and clears the queue. handleLogout drops the queued
 * listeners and the in-progress flag.
 */
package co.uk.obvitia.softphone.models

import android.content.Context
import co.uk.obvitia.softphone.interfaces.VolleyResponseListener
import co.uk.obvitia.softphone.utilities.Logger
import co.uk.obvitia.softphone.utilities.Storage
import co.uk.obvitia.softphone.utilities.Url
import co.uk.obvitia.softphone.utilities.VolleyRequest
import com.android.volley.Request
import com.android.volley.VolleyError
import com.google.gson.Gson
import com.google.gson.JsonSyntaxException
import java.io.FileNotFoundException
import java.io.Serializable

data class Profile(
    val name: String?,
    val email: String?,
    val number: String?,
    val timezone: String?,
    val city: String?,
    val state: String?,
    val country: String?,
    val address: String?,
    val company_name: String?,
    val active_extension_id: String?,
    val user_balance: Float?,
    val currency: String?,
    val user_id: Int?
) : Serializable {

    companion object {
        private const val PERSISTENCE_KEY = "profile"
        private const val TAG = "models.Profile"
        private var globalProfile: Profile? = null
        var isFetching = false
        private var completionQueue = ArrayList<ProfileFetchResponseListener>()

        /**
         * Lazy accessor: while the in-memory copy is null, each read tries storage again.
         */
        var global: Profile?
            get() {
                globalProfile = globalProfile ?: loadFromStorage()
                return globalProfile
            }
            set(value) {
                globalProfile = value
                save()
            }

        private fun loadFromStorage(): Profile? {
            // When reading fails, the catch blocks only log, so the type check below decides
            // whether anything is kept.
            val stored = try {
                Storage.readObject(PERSISTENCE_KEY)
            }
            catch (e: FileNotFoundException) {
                Logger.warn(TAG, "Unable to read profile from storage.")
            }
            catch (e: java.lang.Exception) {
                Logger.error(TAG, "Unable to read profile from storage.", e)
            }
            if (stored is Profile)
                globalProfile = stored
            return globalProfile
        }

        /**
         * Returns false without writing when there is no profile; otherwise it returns the result
         * of Storage.saveObject.
         */
        private fun save(): Boolean {
            val profile = globalProfile
            if (profile != null)
                return Storage.saveObject(profile, PERSISTENCE_KEY)
            return false
        }

        fun fetch(context: Context, responseListener: ProfileFetchResponseListener? = null) {
            if(responseListener != null) completionQueue.add(responseListener)

            // A fetch is already running; the listener just queued is answered when that request
            // finishes.
            if (isFetching) { return }
            isFetching = true
            VolleyRequest.make(Url.profile(), Request.Method.GET, context, null, object :
                VolleyResponseListener {
                override fun onResponse(response: String) {
                    // Cleared first so that a new fetch can start once this response is handled.
                    isFetching = false
                    val profile: Profile? = try {
                        Gson().fromJson(response, Profile::class.java).also {
                            global = it
                        }
                    }
                    catch (e: JsonSyntaxException){
                        Logger.error(TAG, "Fetching Profile unsuccessful. Data received: $response", e)
                        null
                    }

                    // Every queued listener gets the same outcome: success with the parsed
                    // profile, or error(null) when parsing failed.
                    completionQueue.forEach {
                        if(profile == null) {
                            it.error(null)
                            return@forEach
                        }
                        it.success(profile)
                    }
                    completionQueue.clear()
                }

                override fun onError(error: VolleyError) {
                    isFetching = false
                    completionQueue.forEach {
                        it.error(error)
                    }
                    completionQueue.clear()
                }
            })
        }

        /**
         * Resets fetch state; listeners queued so far are dropped and never called.
         */
        fun handleLogout() {
            isFetching = false
            completionQueue.clear()
        }
    }
}
