package co.uk.obvitia.softphone.activities

import androidx.appcompat.app.AppCompatActivity
import co.uk.obvitia.softphone.utilities.AppUpdate
import com.google.android.material.snackbar.Snackbar

/**
 * Base class for all activities that have to check for app update
 * This class handles overall update structure for the activity (and all the classes extending it)
 */
abstract class AppUpdateActivity : AppCompatActivity(), AppUpdate.NewUpdateListener {
    // Used to ensure listener only listens when activity is in started state
    protected var started = false

    override fun onStart() {
        super.onStart()
        // Set before registering and checking, so an update result delivered during onStart is not
        // ignored by the guard below.
        started = true

        AppUpdate.registerUpdateAvailableListener(this)
        AppUpdate.checkForUpdate(this)
    }

    override fun onStop() {
        super.onStop()
        started = false
    }

    override fun onDestroy() {
        super.onDestroy()
        // Deregistered only here, not in onStop, so results that arrive while stopped still reach
        // this activity and are filtered by started.
        AppUpdate.deregisterUpdateAvailableListener(this)
    }


    /**
     * Listeners
     */
    /**
     * Listener for update available
     * @param highPriority - is this a high priority update or not
     */
    override fun updateAvailable(highPriority: Boolean) {
        // The listener stays registered while stopped, so this guard keeps an update flow from
        // starting while the activity is not visible.
        if(started) {
            AppUpdate.update(this)
        }
    }

    /**
     * Listener which is called when update is downloaded and ready to install
     * Displays a snackbar for optional install
     */
    override fun flexibleUpdateReadyToInstall() {
        // Subclasses must return an id present in their own layout, or there is no view to attach
        // the snackbar to.
        val snackbar = Snackbar.make(
            findViewById(getMainViewId()),
            "An update has just been downloaded.",
            Snackbar.LENGTH_INDEFINITE
        )
        snackbar.setAction("INSTALL") {
            AppUpdate.installDownloadedUpdate()
        }
        snackbar.setActionTextColor(resources.getColor(android.R.color.white))
        snackbar.setTextColor(resources.getColor(android.R.color.white))
        snackbar.show()
    }


    /**
     * Abstract functions that have to be implemented by classes extending this class
     */

    /**
     * returns the view id to which the checker has to attach this snackbar
     */
    abstract fun getMainViewId(): Int
}
