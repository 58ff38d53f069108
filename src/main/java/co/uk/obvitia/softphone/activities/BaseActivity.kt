/*
 * Launch routing screen: it gives Storage the application context, applies the saved theme, and
 * forwards to the login or main screen depending on whether an access token is stored, then closes
 * itself.
 */
package co.uk.obvitia.softphone.activities

import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.app.AppCompatDelegate
import co.uk.obvitia.softphone.utilities.Storage

class BaseActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Initializing Storage access
        Storage.applicationContext = applicationContext

        // Set Application Theme
        val theme = Storage.getInt("APP_THEME", -1);
        // A stored 0 forces light and 1 forces dark; any other value, including the -1 default
        // when nothing is stored, follows the system setting.
        when (theme) {
            0 -> AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO)
            1 -> AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES)
            else -> AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM)
        }

        // navigate to login activity if user is not logged in
        val intent = if (Storage.getAccessToken() == null) {
            Intent(this, LoginActivity::class.java)
        } else {
            Intent(this, MainActivity::class.java)
        }
        // Clearing the task leaves the chosen screen as the only one, so back never returns here.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
        startActivity(intent)
        finish()
    }
}
