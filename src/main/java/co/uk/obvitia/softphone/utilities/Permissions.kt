package co.uk.obvitia.softphone.utilities

import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.app.ActivityCompat

object Permissions {


    // Function to check permissions.
    fun hasPermissions(context: Context, allPermissionNeeded: Array<out String>): Boolean {
        // Checking the build version since runtime permissions only exist from Marshmallow on.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

            // An empty array passes.
            for (permission in allPermissionNeeded) {
                // Checking if permission is not granted
                val checkSelfPermission = ActivityCompat.checkSelfPermission(context, permission)

                if (checkSelfPermission != PackageManager.PERMISSION_GRANTED) {

                    return false
                }
            }
        }

        // Below API 23 every permission is granted at install, so this returns true.
        return true
    }

}
