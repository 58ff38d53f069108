/*
 * Holds one webphone account's connection settings and keeps a single shared copy in the companion
 * object. That copy is cached in memory and backed by Storage under a fixed key. Reading global
 * falls back to storage when the cache is empty, and setting it writes through to storage. fetch
 * sends at most one GET at a time: listeners that arrive while a request is running are queued,
 * each gets the single outcome, and then the queue is emptied. handleLogout resets that fetch
 * state.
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

data class WebphoneConfiguration (
    val id: Int,
    val name: String?,
    val eid: String,
    val host: String,
    val port: String,
    val password: String,
    val is_blocked: Int
) : Serializable {

    /**
     * Equality looks only at eid, password, host and port, so two configurations that differ only
     * in id, name or is_blocked compare equal.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other?.javaClass != javaClass) return false

        other as WebphoneConfiguration

        return other.eid == eid &&
                other.password == password &&
                other.host == host &&
                other.port == port
    }

    override fun hashCode(): Int {
        // Built from the same fields that equals compares.
        var result = eid.hashCode()

        // Uses the usual 31-multiplier chain in the order eid, host, port, password, so objects
        // that are equal always hash alike.
        result = 31 * result + host.hashCode()
        result = 31 * result + port.hashCode()
        result = 31 * result + password.hashCode()

        return result
    }

    override fun toString(): String {
        return "WebphoneConfiguration(id=$id, name=$name, eid=$eid, host=$host, port=$port, password=$password, is_blocked=$is_blocked)"
    }

    companion object {
        private const val PERSISTENCE_KEY = "webphone_configuration"
        private const val TAG = "models.WebphoneConfig"

        /**
         * Memory cache for global; it stays null until it is assigned or a stored copy is loaded.
         */
        private var globalWebphoneConfig: WebphoneConfiguration? = null
        var global: WebphoneConfiguration?
            get() {
                // A cached value wins; otherwise loadFromStorage fills the cache if it can and
                // returns whatever the cache then holds.
                if (globalWebphoneConfig != null) {
                    return globalWebphoneConfig
                }

                return loadFromStorage()
            }
            set(value) {
                // Assigning null clears the cache, but save then writes nothing, so the copy in
                // storage stays and the next read reloads it.
                globalWebphoneConfig = value
                save()
            }

        /**
         * True while a request is outstanding; it is public, so other code can read or reset it.
         */
        var isFetching = false
        /**
         * Listeners waiting for the running request; each is told the result once and then
         * removed.
         */
        private var completionQueue: MutableList<WebphoneConfigurationFetchResponseListener> = mutableListOf()

        private fun loadFromStorage(): WebphoneConfiguration? {
            // A missing file is logged only as a warning and any other failure as an error; in
            // both cases the result is not a configuration, so the cache is left unchanged.
            val stored = try {
                Storage.readObject(PERSISTENCE_KEY)
            } catch (err: FileNotFoundException) {
                Logger.warn(TAG, "Unable to read WebphoneConfiguration from storage.")
            } catch (err: Exception) {
                Logger.error(TAG, "Unable to read WebphoneConfiguration from storage.", err)
            }

            // The cache is replaced only when the stored object has the right type.
            if (stored is WebphoneConfiguration) {
                globalWebphoneConfig = stored
            }

            return globalWebphoneConfig
        }

        /**
         * Returns the Storage result, or false when there is nothing in memory to save.
         */
        private fun save(): Boolean {
            val configuration = globalWebphoneConfig

            if (configuration != null) {
                return Storage.saveObject(configuration, PERSISTENCE_KEY)
            }

            return false
        }

        /**
         * When no extension is passed, the default is the eid of global, which may trigger a read
         * from storage.
         */
        fun fetch(
            context: Context,
            forExtension: String? = global?.eid,
            responseListener: WebphoneConfigurationFetchResponseListener? = null
        ) {
            // A null or blank extension fails at once with a null error, and the listener is never
            // queued.
            if (forExtension.isNullOrBlank()) {
                responseListener?.error(null)
                return
            }

            // The listener is queued before the in-progress check, so a caller that joins a
            // running request still hears its result.
            responseListener?.let { completionQueue.add(it) }

            // Already in progress
            if (isFetching) return

            isFetching = true

            VolleyRequest.make(
                Url.webphoneConfig(forExtension),
                Request.Method.GET,
                context,
                null,
                object : VolleyResponseListener {
                    override fun onResponse(response: String) {
                        // The flag is cleared before parsing, so a parse failure also ends the
                        // in-flight state.
                        isFetching = false
                        var responseItem: WebphoneConfiguration? = null

                        try {
                            // Gson matches JSON keys to field names, for example is_blocked;
                            // assigning global both caches and persists the result.
                            responseItem =
                                Gson().fromJson(response, WebphoneConfiguration::class.java)
                            global = responseItem
                        } catch (err: JsonSyntaxException) {
                            Logger.error(
                                TAG,
                                "Fetching ${this::class.java} unsuccessful. Data received: ${response}",
                                err
                            )
                        }

                        // When parsing fails, every listener gets error(null), because there is no
                        // VolleyError to pass on.
                        completionQueue.forEach {
                            if (responseItem == null) {
                                it.error(null)
                            } else {
                                it.success(responseItem)
                            }
                        }

                        // Clearing the queue lets the next fetch start with no leftover listeners.
                        completionQueue.clear()
                    }

                    override fun onError(error: VolleyError) {
                        isFetching = false

                        completionQueue.forEach {
                            it.error(error)
                        }

                        completionQueue.clear()
                    }
                }
            )
        }

        /**
         * Only the fetch state is reset; global and the stored copy are left as they are.
         */
        fun handleLogout() {
            isFetching = false
            completionQueue.clear()
        }
    }
}
