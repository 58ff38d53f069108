/*
 * Each test drives the login screen through AppHost against the stub server, covering a successful
 * login that persists across a new process and two refusals.
 */
package co.uk.obvitia.softphone.activities

import android.app.AlertDialog
import co.uk.obvitia.softphone.AppHost
import co.uk.obvitia.softphone.utilities.Storage
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowAlertDialog

@RunWith(RobolectricTestRunner::class)
class LoginTest {

    private val host = AppHost()

    @After
    fun tearDown() = host.stop()

    /**
     * Null unless the latest dialog is still showing, so a dismissed dialog does not count.
     */
    private fun alertMessage(): String? = ShadowAlertDialog.getLatestAlertDialog()?.let { dialog ->
        (dialog as AlertDialog).takeIf { it.isShowing }?.let { org.robolectric.Shadows.shadowOf(it).message.toString() }
    }

    @Test
    fun loginOpensMainScreenAndTheStoredTokenSkipsItNextTime() {
        assertTrue(host.launch() is LoginActivity)

        host.logIn()

        assertTrue(host.activity is MainActivity)
        assertNotNull(Storage.getAccessToken())

        // launch restarts the process; the stored token alone now skips the login screen.
        assertTrue(host.launch() is MainActivity)
    }

    @Test
    fun theFormAndTheServerRefuseBadCredentials() {
        host.launch()
        host.logIn(loginId = "")
        assertEquals("Please enter Login ID to proceed", alertMessage())

        // A fresh process gives a new login screen for the second attempt.
        host.launch()
        host.logIn(password = "wrong-password")
        assertTrue(host.activity is LoginActivity)
        assertEquals("Invalid login ID or password.", alertMessage())
        // A refused login leaves no token stored.
        assertNull(Storage.getAccessToken())
    }
}
