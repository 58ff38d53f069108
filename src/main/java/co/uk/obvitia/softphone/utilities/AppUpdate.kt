/*
 * Decides whether a newer build exists and drives the Play in-app update for it. checkForUpdate
 * asks the server using this build's version code, stores the server's latest code and update
 * flag, and tells the weakly held listener. update later reads that stored flag to choose an
 * immediate or flexible Play update. For flexible updates, installStateUpdatedListener follows
 * progress and reports a finished download, which installDownloadedUpdate then completes. State
 * lives in this object and in Storage, so checkForUpdate should run before update, and update
 * before installDownloadedUpdate.
 */
package co.uk.obvitia.softphone.utilities

import android.app.Activity
import android.content.Context

import com.android.volley.DefaultRetryPolicy
import com.android.volley.Response
import com.android.volley.toolbox.StringRequest
import com.google.android.play.core.appupdate.AppUpdateManager
import com.google.android.play.core.appupdate.AppUpdateManagerFactory
import com.google.android.play.core.install.InstallStateUpdatedListener
import com.google.android.play.core.install.model.AppUpdateType
import com.google.android.play.core.install.model.InstallStatus
import com.google.android.play.core.install.model.UpdateAvailability

import java.lang.ref.WeakReference

import org.json.JSONObject

object AppUpdate {
    /**
     * Request code passed to startUpdateFlowForResult, so the activity's onActivityResult receives
     * the flow's result under this value.
     */
    private const val UPDATE_REQUEST_CODE = 5001
    /**
     * Storage key for the server's needsUpdate value; when true, update picks IMMEDIATE and
     * checkForUpdate can skip the network.
     */
    private const val HIGH_PRIORITY_UPDATE_AVAILABLE =
        "utilities.AppUpdate:highPriorityUpdateAvailable"
    /**
     * Storage key for the newest version code the server reported, compared against
     * APP_VERSION_CODE.
     */
    private const val LATEST_APP_VERSION = "utilities.AppUpdate:latestAppVersion"
    const val TAG = "utilities.AppUpdate"

    /** Version code of this build */
    private const val APP_VERSION_CODE = 27

    /**
     * Callbacks from this object to the UI, each invoked through the weak reference, so nothing is
     * called once the listener is collected or deregistered.
     */
    interface NewUpdateListener {
        fun updateAvailable(highPriority: Boolean)
        fun flexibleUpdateReadyToInstall()

        /**
         * Optional method
         */
        fun startingHighPriorityUpdate() {
        }
    }

    /**
     * Held weakly so this long-lived object does not keep an Activity alive; there is one slot, so
     * a new registration replaces the old.
     */
    private var updateAvailableListener: WeakReference<NewUpdateListener>? = null
    /**
     * Set only after a server reply arrives and never reset here, so later checks in the same
     * process return early.
     */
    private var checkedInCurrentSession = false

    /**
     * Register listener, usually an Activity
     */
    fun registerUpdateAvailableListener(listener: NewUpdateListener) {
        Logger.debug(TAG, "registerUpdateAvailableListener called")
        updateAvailableListener = WeakReference(listener)
    }

    fun deregisterUpdateAvailableListener(listener: NewUpdateListener) {
        // Clears only if the given listener is the current one, so a stale Activity deregistering
        // cannot drop a newer registration.
        if (updateAvailableListener?.get() == listener) {
            updateAvailableListener = null
        }
    }

    /**
     * Queries server for any new app updates
     */
    fun checkForUpdate(context: Context) {
        val lastKnownAppVersion: Int = Storage.getInt(LATEST_APP_VERSION, 0)
        val highPriorityUpdateAvailable = Storage.getBoolean(HIGH_PRIORITY_UPDATE_AVAILABLE, false)
        /**
         * See if a high priority update is already known to be available
         */
        if (APP_VERSION_CODE < lastKnownAppVersion && highPriorityUpdateAvailable) {
            Logger.debug(TAG, "High priority update already available. Not pinging the server again.")
            updateAvailableListener?.get()?.updateAvailable(true)
            return
        }
        /**
         * Prevent checking multiple times
         */
        if (checkedInCurrentSession) {
            Logger.debug(TAG, "Already checked for update in current session. Not checking again.")
            return
        }
        // Marks the session checked before parsing, so even an unparseable reply stops further
        // requests; a parse failure returns without notifying, though latest may already be
        // stored.
        val listener = Response.Listener<String> { response ->
            /**
             * The server has been checked in this session
             */
            checkedInCurrentSession = true

            val hasUpdate: Boolean
            try {
                val json = JSONObject(response!!)
                /**
                 * Update latest version code from server response
                 */
                Storage.setInt(LATEST_APP_VERSION, json.getInt("latest"), context)

                // needsUpdate is stored under the high-priority key, so any update the server
                // flags becomes IMMEDIATE in update.
                hasUpdate = json.getBoolean("needsUpdate")
                Storage.setBoolean(HIGH_PRIORITY_UPDATE_AVAILABLE, hasUpdate, context)
            } catch (e: Exception) {
                Logger.error(TAG, "Unable to parse JSON response.", e)
                return@Listener
            } //try

            updateAvailableListener?.get()?.updateAvailable(hasUpdate)
        } //Response.Listener

        val errorListener = null

        val request = StringRequest(
            Url.checkUpdate(APP_VERSION_CODE),
            listener,
            errorListener
        ).apply {
            retryPolicy = DefaultRetryPolicy(
                /** initial timeout */
                0,
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT
            )
        }

        // The app's one request queue is reused for every check.
        VolleyRequest.getRequestQueue(context).add(request)
    }

    private var appUpdateManager: AppUpdateManager? = null

    /**
     * Utilise Google's in-app update API after determining we have an update
     */
    fun update(activity: Activity) {
        // Created once and kept, because installStateUpdatedListener and installDownloadedUpdate
        // use the same instance; the application context avoids holding the Activity.
        if (appUpdateManager == null) {
            appUpdateManager = AppUpdateManagerFactory.create(activity.applicationContext)
        }
        val appUpdateManager = appUpdateManager!!

        // Reads the flag stored by checkForUpdate; if none has been stored, the default false
        // gives FLEXIBLE.
        val updateType = when (Storage.getBoolean(HIGH_PRIORITY_UPDATE_AVAILABLE, false)) {
            true -> AppUpdateType.IMMEDIATE
            else -> AppUpdateType.FLEXIBLE
        }

        // The branches below run only when Play's update info arrives.
        appUpdateManager.appUpdateInfo.addOnSuccessListener { appUpdateInfo ->
            when (appUpdateInfo.updateAvailability()) {
                UpdateAvailability.UNKNOWN -> {
                    Logger.info(TAG, "Unknown updateAvailability status.")
                }
                UpdateAvailability.UPDATE_NOT_AVAILABLE -> {
                    Logger.debug(TAG, "No update available")
                    // Clears stored state so checkForUpdate's early high-priority return no longer
                    // fires once the installed build is current.
                    Storage.removeKey(LATEST_APP_VERSION)
                    Storage.removeKey(HIGH_PRIORITY_UPDATE_AVAILABLE)
                    appUpdateManager.unregisterListener(installStateUpdatedListener)
                    // no update available
                }
                UpdateAvailability.UPDATE_AVAILABLE -> {
                    // Check that the requested update type is allowed
                    if (!appUpdateInfo.isUpdateTypeAllowed(updateType)) {
                        Logger.error(
                            TAG,
                            "Update available, but isUpdateTypeAllowed returned false"
                        )
                        appUpdateManager.unregisterListener(installStateUpdatedListener)

                        return@addOnSuccessListener
                    }

                    /**
                     * Request the update.
                     */
                    when {
                        // Example: FLEXIBLE with staleness 9 registers the progress listener and
                        // starts; staleness 3 or null skips; IMMEDIATE starts regardless of
                        // staleness.
                        updateType == AppUpdateType.FLEXIBLE &&
                            appUpdateInfo.clientVersionStalenessDays() != null &&
                            appUpdateInfo.clientVersionStalenessDays()!! >= 7 -> {
                            // Flexible update at least a week old: follow the install progress
                            appUpdateManager.registerListener(installStateUpdatedListener)
                        }
                        updateType == AppUpdateType.IMMEDIATE -> {
                            // Immediate updates are always started
                        }
                        else -> {
                            Logger.info(TAG, "Skipping non priority update for now")
                            return@addOnSuccessListener // don't start update
                        }
                    }

                    try {
                        if (updateType == AppUpdateType.IMMEDIATE) {
                            // Tells the UI before the full-screen flow starts; this callback has
                            // an empty default, so listeners may ignore it.
                            updateAvailableListener?.get()?.startingHighPriorityUpdate()
                        }
                        appUpdateManager.startUpdateFlowForResult(
                            appUpdateInfo,
                            updateType,
                            activity,
                            UPDATE_REQUEST_CODE
                        )
                    } catch (e: Exception) {
                        Logger.error(
                            TAG,
                            "Error in startUpdateFlowForResult: ${e.localizedMessage}",
                            e
                        )
                    }
                }
                // Resumes with the type from storage, without the allowed-type and staleness
                // checks used for a new update.
                UpdateAvailability.DEVELOPER_TRIGGERED_UPDATE_IN_PROGRESS -> {
                    // If an in-app update is already running, resume it.
                    try {
                        appUpdateManager.startUpdateFlowForResult(
                            appUpdateInfo,
                            updateType,
                            activity,
                            UPDATE_REQUEST_CODE
                        )
                    } catch (e: Exception) {
                        Logger.error(
                            TAG,
                            "Error in startUpdateFlowForResult: ${e.localizedMessage}",
                            e
                        )
                    }
                }
            }
        }
    }

    /**
     * Unregisters itself once an install finishes, fails or is cancelled, and reports a
     * downloaded flexible update to the listener.
     */
    private val installStateUpdatedListener: InstallStateUpdatedListener = InstallStateUpdatedListener { state ->
        when (state.installStatus()) {
            // Terminal states: the listener removes itself; it is registered again only by a later
            // stale flexible update in update.
            InstallStatus.CANCELED, InstallStatus.INSTALLED, InstallStatus.FAILED -> {
                appUpdateManager?.unregisterListener(installStateUpdatedListener)
            }
        } //when

        // DOWNLOADED is where a flexible update waits for installDownloadedUpdate; the listener
        // stays registered until INSTALLED, FAILED or CANCELED.
        if (state.installStatus() == InstallStatus.DOWNLOADED) {
            updateAvailableListener?.get()?.flexibleUpdateReadyToInstall()
        }
    } //InstallStateUpdatedListener

    /**
     * Uses the manager created in update; before update has run the manager is null and this does
     * nothing.
     */
    fun installDownloadedUpdate() {
        appUpdateManager?.completeUpdate()
    }
}
