/*
 * Robolectric tests that run the app through AppHost, log in and wait until SipService reports
 * READY before checking the result. The first test checks the registered extension both in the
 * service and on the settings screen. The second test checks that a stored configuration is
 * replaced from the server on the next launch. tearDown stops the host after each test.
 */
package co.uk.obvitia.softphone.services

import android.widget.TextView
import co.uk.obvitia.softphone.AppHost
import co.uk.obvitia.softphone.R
import co.uk.obvitia.softphone.activities.MainActivity
import co.uk.obvitia.softphone.models.WebphoneConfiguration
import com.google.android.material.bottomnavigation.BottomNavigationView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class RegistrationTest {

    private val host = AppHost()

    @After
    fun tearDown() = host.stop()

    @Test
    fun loginRegistersTheActiveExtensionAndSettingsShowsIt() {
        host.launch()
        host.logIn()
        val sip = host.service<SipService>()
        assertTrue(host.idleUntil { sip.sipStatus == SipService.SipStatus.READY })
        assertEquals("70010201", sip.activeConfig?.eid)

        // Selecting the settings tab through the bottom navigation view, then idling, lets the
        // settings screen render before its texts are read.
        host.activity.findViewById<BottomNavigationView>(R.id.nav_view).selectedItemId = R.id.navigation_settings
        host.idle()
        assertTrue(host.screenTexts().contains("Registered: 70010201"))
    }

    @Test
    fun aStoredConfigurationIsRefreshedFromTheServerAtTheNextStart() {
        host.launch()
        host.logIn()
        assertTrue(host.idleUntil { host.service<SipService>().sipStatus == SipService.SipStatus.READY })
        val fresh = WebphoneConfiguration.global!!
        // Expects WebphoneConfiguration equality and hashing to ignore id, name and is_blocked: a
        // copy that differs only in those fields is found in a set holding the original.
        assertTrue(hashSetOf(fresh).contains(fresh.copy(id = fresh.id + 1, name = "Other", is_blocked = 1)))
        // Only the password is altered, so the wait below can tell the server's copy apart from
        // the stored one.
        WebphoneConfiguration.global = fresh.copy(password = "stale")

        assertTrue(host.launch() is MainActivity)
        assertTrue(host.idleUntil { WebphoneConfiguration.global?.password == fresh.password })
    }
}
