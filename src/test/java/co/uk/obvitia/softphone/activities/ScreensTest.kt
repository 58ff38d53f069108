/*
 * One logged-in session visits every bottom-navigation tab, checking the fragment class shown and
 * that it has a view, then starts each listed activity directly and checks for a view from its
 * layout. Last, it feeds the verification page a redirect URL and checks that the code is stored
 * and the activity finishes.
 */
package co.uk.obvitia.softphone.activities

import android.content.Intent
import android.webkit.WebView
import androidx.fragment.app.FragmentActivity
import co.uk.obvitia.softphone.AppHost
import co.uk.obvitia.softphone.R
import co.uk.obvitia.softphone.TestSupport
import co.uk.obvitia.softphone.utilities.Storage
import com.google.android.material.bottomnavigation.BottomNavigationView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Every screen reachable without a call inflates its layout. */
@RunWith(RobolectricTestRunner::class)
class ScreensTest {

    private val host = AppHost()

    @After
    fun tearDown() = host.stop()

    @Test
    fun everyTabAndActivityInflatesItsLayout() {
        host.launch()
        host.logIn()
        val main = host.activity as FragmentActivity
        // Fragments are matched by simple class name, so a renamed class fails here.
        val tabs = mapOf(R.id.navigation_contacts to "ContactsFragment", R.id.navigation_history to "HistoryFragment",
            R.id.navigation_messages to "ConversationsFragment", R.id.navigation_settings to "SettingsFragment",
            R.id.navigation_dialer to "DialerFragment")
        for ((item, fragment) in tabs) {
            main.findViewById<BottomNavigationView>(R.id.nav_view).selectedItemId = item
            // Lets the fragment transaction started by the selection complete before the container
            // is read.
            host.idle()
            val shown = main.supportFragmentManager.findFragmentById(R.id.frame_container)!!
            assertEquals(fragment, shown.javaClass.simpleName)
            assertNotNull(shown.view)
        }

        val screens = mapOf(AboutActivity::class.java to R.id.versionTextView, AddContactActivity::class.java to R.id.addContactsContainer,
            MessagingContactsActivity::class.java to R.id.messagingContactsContainer, ZohoVerificationActivity::class.java to R.id.webView,
            ExtensionDetailsActivity::class.java to R.id.extensionNameTextView)
        for ((screen, view) in screens) {
            // Every screen gets the same two extras; a screen that does not read them ignores
            // them.
            val activity = host.start(Intent(TestSupport.context, screen).putExtra("name", "Reception").putExtra("intercom", "201"))
            // The class name labels the failure, naming the screen whose layout lacked the view.
            assertNotNull(screen.simpleName, activity.findViewById(view))
        }

        // The verification page's redirect, as WebViews below API 24 report it (URL string only).
        val zoho = host.start(Intent(TestSupport.context, ZohoVerificationActivity::class.java))
        val web = zoho.findViewById<WebView>(R.id.webView)
        @Suppress("DEPRECATION")
        shadowOf(web).webViewClient.shouldOverrideUrlLoading(web, "voip-softphone://return-app/?code=zoho-code&location=eu")
        // The code query parameter is stored under ZohoDeviceToken.
        assertEquals("zoho-code", Storage.getString("ZohoDeviceToken"))
        // Handling the redirect finishes the activity.
        assertTrue(zoho.isFinishing)
    }
}
