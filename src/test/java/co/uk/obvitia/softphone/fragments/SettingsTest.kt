/*
 * Drives the settings screen of a running, registered app under Robolectric and checks that each
 * setting reaches the SIP core, storage or the test server. Most tests begin with registered(),
 * which launches, logs in and waits for READY. They then switch to the settings tab and act on
 * views, dialogs and seek bars through the small helpers below, each of which idles the host so
 * assertions see settled state. Changes that need a new registration are checked with
 * registeredAgain, which compares the core read by reflection before and after the action.
 * tearDown stops the host after every test.
 */
package co.uk.obvitia.softphone.fragments

import android.app.Dialog
import android.content.res.Configuration
import android.content.DialogInterface
import android.net.Uri
import android.view.View
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.widget.CheckBox
import android.widget.CompoundButton
import android.widget.EditText
import android.widget.SeekBar
import android.widget.Spinner
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatDelegate
import androidx.recyclerview.widget.RecyclerView
import co.uk.obvitia.softphone.AppHost
import co.uk.obvitia.softphone.R
import co.uk.obvitia.softphone.TestSupport
import co.uk.obvitia.softphone.activities.AboutActivity
import co.uk.obvitia.softphone.activities.LoginActivity
import co.uk.obvitia.softphone.activities.MainActivity
import co.uk.obvitia.softphone.activities.ZohoVerificationActivity
import co.uk.obvitia.softphone.models.Contact
import co.uk.obvitia.softphone.models.ZohoCRM
import co.uk.obvitia.softphone.models.ZohoContact
import co.uk.obvitia.softphone.services.FcmMessagesService
import co.uk.obvitia.softphone.services.SipService
import co.uk.obvitia.softphone.utilities.AppUpdate
import co.uk.obvitia.softphone.utilities.Storage
import co.uk.obvitia.softphone.utilities.Url
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.sun.net.httpserver.HttpServer
import org.json.JSONObject
import java.net.InetSocketAddress
import java.security.Permission
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.linphone.core.Core
import org.linphone.core.FarEnd
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class SettingsTest {

    /**
     * JUnit builds a new instance for each test method, so each test gets its own host, and
     * tearDown stops it.
     */
    private val host = AppHost()

    @After
    fun tearDown() = host.stop()

    /**
     * Looked up again on every access rather than kept in a field, so a test never holds an
     * earlier service instance.
     */
    private val sip get() = host.service<SipService>()

    /** The core SipService registered with (the app keeps it private). */
    private fun core(): Core = SipService::class.java.getDeclaredField("mCore").apply { isAccessible = true }.get(sip) as Core

    /**
     * Every test except the update check starts here, and it fails at once if the service never
     * reports READY.
     */
    private fun registered() {
        host.launch()
        host.logIn()
        assertTrue(host.idleUntil { sip.sipStatus == SipService.SipStatus.READY })
    }

    /**
     * Setting selectedItemId runs the same selection handling as a tap. The idle lets the fragment
     * switch finish before views are searched.
     */
    private fun navigate(item: Int) {
        host.activity.findViewById<BottomNavigationView>(R.id.nav_view).selectedItemId = item
        host.idle()
    }

    /**
     * By default this searches the activity window. Dialog views are not in that hierarchy, so
     * callers pass the dialog's own decor view as root.
     */
    private fun <T : View> view(id: Int, root: View = host.activity.window.decorView): T = root.findViewById(id)
    private fun text(id: Int) = view<TextView>(id).text.toString()
    private fun click(id: Int, root: View = host.activity.window.decorView) {
        view<View>(id, root).performClick()
        host.idle()
    }

    /**
     * This is the most recently shown dialog, so it must be read right after the click that opened
     * it. Once a newer dialog shows, the older one is no longer returned here.
     */
    private fun dialog(): Dialog = ShadowDialog.getLatestDialog()
    private fun message() = dialog().findViewById<TextView>(android.R.id.message).text.toString()
    /**
     * which is one of the DialogInterface.BUTTON_* constants. Clicking the real button runs the
     * app's own listener for it.
     */
    private fun answer(which: Int) {
        (dialog() as AlertDialog).getButton(which).performClick()
        host.idle()
    }

    /** Registered again: a new core has reached READY. */
    private fun registeredAgain(before: Core) =
        host.idleUntil { sip.sipStatus == SipService.SipStatus.READY && core() !== before && view<View>(R.id.overlayRelativeLayout).visibility == View.GONE }

    /** A drag of the seek bar's thumb to [progress], as the user's touch reports it. */
    private fun drag(id: Int, progress: Int) {
        val bar = view<SeekBar>(id)
        // Taken from the shadow because SeekBar offers no getter for its change listener.
        val listener = shadowOf(bar).onSeekBarChangeListener
        // Setting progress in code alone reports a change not made by the user. Wrapping it in
        // start and stop tracking calls reproduces the sequence a finger drag produces.
        listener.onStartTrackingTouch(bar)
        bar.progress = progress
        listener.onStopTrackingTouch(bar)
        host.idle()
    }

    /**
     * Leaves a call in progress. Callers end it with FarEnd.hangUp and then wait for currentCall
     * to become null.
     */
    private fun dial(number: String) {
        navigate(R.id.navigation_dialer)
        view<EditText>(R.id.dialer_number_input).setText(number)
        click(R.id.dialer_call_button)
        assertTrue(host.idleUntil { sip.currentCall != null })
    }

    @Test
    fun statusShowsTheRegistrationAndRefreshRegistersAgain() {
        registered()
        navigate(R.id.navigation_settings)
        assertEquals("Registered: 70010201", text(R.id.extensionIdTextView))

        // READY already holds before the refresh, so the old core is kept to tell a rebuilt
        // registration from the existing one.
        val before = core()
        click(R.id.refreshImageButton)
        assertTrue(registeredAgain(before))
        // Polled rather than read once, since the label may update some idles after the new core
        // is READY.
        assertTrue(host.idleUntil { text(R.id.extensionIdTextView) == "Registered: 70010201" })
    }

    /**
     * uiMode also carries the UI mode type bits, so only the masked night bits decide whether dark
     * mode is in effect.
     */
    private fun night() = host.activity.resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK == Configuration.UI_MODE_NIGHT_YES

    @Test
    fun theChosenThemeIsShownAndAppliedAtTheNextStart() = try {
        registered()
        navigate(R.id.navigation_settings)
        assertEquals("System default", text(R.id.currrentThemeTextView))
        click(R.id.themeCardView)
        // Item 1 of the theme list is the choice the settings screen then labels Dark.
        shadowOf((dialog() as AlertDialog).listView).performItemClick(1)
        host.idle()
        assertTrue(night())
        navigate(R.id.navigation_settings)
        assertEquals("Dark", text(R.id.currrentThemeTextView))

        // a new process starts with the default night mode, until BaseActivity applies the stored theme
        host.startProcess()
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM)
        // Starts through the launcher intent, as a tap on the app icon would.
        host.start(TestSupport.context.packageManager.getLaunchIntentForPackage(TestSupport.context.packageName)!!)
        // The default was reset to follow-system just before the start, so night() can only be
        // true if the stored choice was applied.
        assertTrue(host.activity is MainActivity && night())
    } finally {
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM)
    }

    @Test
    fun audioSettingsReachTheCoreWithWarningsPastTheirLimits() {
        registered()
        navigate(R.id.navigation_settings)
        // 2.5db is the microphone gain before any change. The reset test below expects this value
        // back.
        assertEquals("2.5db", text(R.id.microphoneGainTextView))

        // Progress maps to half its value in dB here: 16 gives 8.0db and 18 gives 9.0db, as the
        // assertions below show, and both trigger the high-gain warning.
        drag(R.id.microphoneGainSeekBar, 16)
        assertEquals("High Mic-gain may reduce call quality", message())
        // Confirming the warning keeps the dragged value, which both labels and the service report
        // below.
        answer(DialogInterface.BUTTON_POSITIVE)
        drag(R.id.playbackGainSeekBar, 18)
        assertEquals("High Playback-gain may reduce call quality", message())
        answer(DialogInterface.BUTTON_POSITIVE)
        assertEquals(listOf("8.0db", "9.0db"), listOf(text(R.id.microphoneGainTextView), text(R.id.playbackGainTextView)))
        assertEquals(listOf(8f, 9f), listOf(sip.getMicGain(), sip.getPlayBackGain()))

        // Read first so the test holds whatever the defaults are: each click must flip the current
        // value.
        val echo = sip.isEchoCancelationEnabled()
        val adaptive = sip.isAdaptiveControlEnabled()
        click(R.id.echoCancellationSwitch)
        click(R.id.adaptiveRateControlSwitch)
        assertEquals(listOf(!echo, !adaptive), listOf(sip.isEchoCancelationEnabled(), sip.isAdaptiveControlEnabled()))

        click(R.id.echoCancelerCalibrationCardView)
        // Calibration reports later, so the status text is polled.
        assertTrue(host.idleUntil { text(R.id.echoCancelerCalibrationStatusTextView) == "Calibrated in 120 ms" })
        // After calibration the echo cancellation switch is checked, even where the toggle above
        // had just turned it off.
        assertTrue(view<CompoundButton>(R.id.echoCancellationSwitch).isChecked)
    }

    @Test
    fun codecChoicesAreAppliedAtRegistrationAndResetAudioRestoresTheDefaults() {
        registered()
        navigate(R.id.navigation_settings)
        click(R.id.codecsCardView)
        val codecs = dialog()
        val rows = codecs.findViewById<RecyclerView>(R.id.codecsRecyclerView)
        // The recycler view is measured and laid out by hand with a fixed size so it creates its
        // rows. Without a layout pass childCount stays zero and no names could be read.
        rows.measure(0, 0)
        rows.layout(0, 0, 1000, 2000)
        val names = (0 until rows.childCount).map { rows.getChildAt(it).findViewById<TextView>(R.id.codecNameTextView).text.toString() }
        assertEquals(listOf("opus", "PCMU", "PCMA", "G722"), names)
        // Unchecks the first row, opus. After the re-registration it shows up as the first payload
        // type disabled.
        rows.getChildAt(0).findViewById<CheckBox>(R.id.payloadCheckBox).performClick()
        click(R.id.doneTextView, codecs.window!!.decorView)
        assertFalse(codecs.isShowing)

        val before = core()
        click(R.id.refreshImageButton)
        assertTrue(registeredAgain(before))
        // The codec choice reaches the core only with the rebuilt registration, hence the refresh
        // before this check.
        assertEquals(listOf(false, true, true, true), sip.getPayloadTypes()!!.map { it.enabled() })

        // Moved off the default so the reset has something to restore.
        drag(R.id.microphoneGainSeekBar, 12)
        click(R.id.resetAudioSettingsTextView)
        assertEquals("Are you sure you want to reset audio settings?", message())
        val beforeReset = core()
        answer(DialogInterface.BUTTON_POSITIVE)
        // Resetting audio settings also rebuilds the registration, and the gain returns to 2.5db
        // in both the label and the service.
        assertTrue(registeredAgain(beforeReset))
        assertTrue(host.idleUntil { text(R.id.microphoneGainTextView) == "2.5db" })
        assertEquals(2.5f, sip.getMicGain())
    }

    @Test
    fun networkSettingsAreSavedAfterConfirmationAndRegisteredWith() {
        registered()
        navigate(R.id.navigation_settings)
        click(R.id.configSettingsCardView)
        var config = dialog()
        // Reads from whatever dialog config holds at the time of the call, so after the dialog is
        // reopened and config reassigned, the same helpers see the new dialog.
        fun configTexts() = listOf(R.id.randomPortEditText, R.id.domainPortEditText, R.id.stunEditText)
            .map { view<EditText>(it, config.window!!.decorView).text.toString() }
        fun randomPort() = view<CompoundButton>(R.id.useRandomPortControlSwitch, config.window!!.decorView)
        assertTrue(randomPort().isChecked)
        // Defaults: random port on, shown as -1, domain port 49868, and the default STUN server.
        assertEquals(listOf("-1", "49868", "stun.zoiper.com:3478"), configTexts())

        click(R.id.tcpButton, config.window!!.decorView)
        // Turning random port off reveals the port field.
        randomPort().performClick()
        assertEquals(View.VISIBLE, view<View>(R.id.randomPortCardView, config.window!!.decorView).visibility)
        view<EditText>(R.id.randomPortEditText, config.window!!.decorView).setText("5070")
        view<EditText>(R.id.domainPortEditText, config.window!!.decorView).setText("5080")
        view<EditText>(R.id.stunEditText, config.window!!.decorView).setText("stun.example.net:3478")
        click(R.id.saveButton, config.window!!.decorView)
        // Save only asks for confirmation. The values are checked after the answer.
        assertEquals("Modifying these settings may render the service unusable. Are you sure you want to continue?", message())
        val before = core()
        answer(DialogInterface.BUTTON_POSITIVE)
        // After confirmation the dialog is gone and the service registers again with the new
        // values.
        assertFalse(config.isShowing)
        assertTrue(registeredAgain(before))
        assertEquals("sip.provider.example:5080", text(R.id.domainEditText))
        // 5080 ends up as the port of both the domain label and the proxy domain. The proxy also
        // switches to TCP.
        assertEquals(listOf("tcp", "sip.voip.example:5080"), core().defaultProxyConfig.let { listOf(it.transport, it.domain) })
        // 5070 becomes the TCP listening port, and the STUN server is the one typed.
        assertEquals(listOf(5070, "stun.example.net:3478"), listOf(core().transports.tcpPort, core().stunServer))

        click(R.id.resetNetworkSettingsTextView)
        assertEquals("Are you sure you want to reset network settings?", message())
        val beforeReset = core()
        answer(DialogInterface.BUTTON_POSITIVE)
        assertTrue(registeredAgain(beforeReset))
        // The reset returns to UDP on port 49868, with udpPort -1 for the random port and the
        // default STUN server.
        assertEquals(listOf("udp", "sip.voip.example:49868"), core().defaultProxyConfig.let { listOf(it.transport, it.domain) })
        assertEquals(listOf(-1, "stun.zoiper.com:3478"), listOf(core().transports.udpPort, core().stunServer))
        click(R.id.configSettingsCardView)
        config = dialog()
        assertTrue(randomPort().isChecked)
        assertEquals(listOf("-1", "49868", "stun.zoiper.com:3478"), configTexts())

        // emptied port fields save their defaults
        randomPort().performClick()
        // With random port off, both port fields are left blank before saving.
        view<EditText>(R.id.randomPortEditText, config.window!!.decorView).setText("")
        view<EditText>(R.id.domainPortEditText, config.window!!.decorView).setText("")
        click(R.id.saveButton, config.window!!.decorView)
        val beforeEmpty = core()
        answer(DialogInterface.BUTTON_POSITIVE)
        assertTrue(registeredAgain(beforeEmpty))
        assertEquals("sip.voip.example:49868", core().defaultProxyConfig.domain)
        click(R.id.configSettingsCardView)
        config = dialog()
        // Reopening reads what was stored, so these defaults come from the saved settings rather
        // than from the emptied fields.
        assertEquals(listOf("-1", "49868", "stun.zoiper.com:3478"), configTexts())
    }

    @Test
    fun aCallerIdReplyWithoutItsListIsReportedAsAnError() {
        registered()
        // Port 0 lets the OS pick a free port, which is read back from server.address.
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        // Every path gets HTTP 200 with a body lacking the list. The error toast must therefore
        // come from the body's content, not from an HTTP failure.
        server.createContext("/") { exchange ->
            val body = "{\"success\":false}".toByteArray()
            exchange.sendResponseHeaders(200, body.size.toLong())
            exchange.responseBody.use { it.write(body) }
        }
        server.start()
        try {
            // The app takes its server base URL from this property, so requests sent after this
            // line reach the local server. The finally puts back the host server's URL.
            System.setProperty("softphone.server", "http://127.0.0.1:${server.address.port}")
            navigate(R.id.navigation_settings)
            // Opening settings triggers the caller ID request, and its reply is reported by a
            // toast.
            assertTrue(host.idleUntil { ShadowToast.getTextOfLatestToast() == "An error occurred. Please try again later." })
        } finally {
            System.setProperty("softphone.server", host.server.baseUrl())
            server.stop(0)
        }
    }

    @Test
    fun theChosenCallerIdGoesOutWithTheNextCall() {
        registered()
        navigate(R.id.navigation_settings)
        val spinner = view<Spinner>(R.id.callerIDSpinner)
        // Waits until the fetched list has filled the adapter with two numbers and the spinner is
        // shown.
        assertTrue(host.idleUntil { spinner.adapter?.count == 2 && spinner.visibility == View.VISIBLE })
        assertEquals(listOf("441632960100", "442079460555"), (0..1).map { spinner.adapter.getItem(it) })
        spinner.setSelection(1)
        host.idle()

        dial("2001")
        val call = sip.currentCall!!
        // The chosen caller ID travels as a custom SIP header on the outgoing call.
        assertEquals("442079460555", call.params.getCustomHeader("X-Caller-Id"))
        FarEnd.hangUp(call)
        assertTrue(host.idleUntil { sip.currentCall == null })
        navigate(R.id.navigation_settings)
        // Coming back to settings shows the earlier choice still selected, not the first item.
        assertTrue(host.idleUntil { view<Spinner>(R.id.callerIDSpinner).selectedItem == "442079460555" })
    }

    @Test
    fun clearingCallLogsAfterConfirmationEmptiesTheHistory() {
        registered()
        // One finished call gives the history exactly one row to clear.
        dial("2001")
        FarEnd.hangUp(sip.currentCall!!)
        assertTrue(host.idleUntil { sip.currentCall == null })
        navigate(R.id.navigation_history)
        assertEquals(1, view<RecyclerView>(R.id.callLogsRecyclerView).adapter!!.itemCount)

        navigate(R.id.navigation_settings)
        click(R.id.clearCallLogsCardView)
        assertEquals("Are you sure you want to clear call logs", message())
        // In this dialog BUTTON_NEGATIVE is the one that clears, as the empty history below shows.
        answer(DialogInterface.BUTTON_NEGATIVE)
        navigate(R.id.navigation_history)
        assertEquals(0, view<RecyclerView>(R.id.callLogsRecyclerView).adapter!!.itemCount)
    }

    @Test
    fun aboutShowsTheVersionOfTheManifest() {
        registered()
        navigate(R.id.navigation_settings)
        click(R.id.aboutTextView)
        assertTrue(host.activity is AboutActivity)
        // The About screen shows the version name from the manifest.
        assertTrue(host.screenTexts().contains("Version 1.27"))
    }

    /**
     * Reads the test server's state afresh on every call, so polling sees changes made by the
     * app's requests.
     */
    private fun zoho() = JSONObject(host.server.dataJson()).getJSONObject("zoho")

    @Test
    fun zohoConnectsThroughTheRedirectAndDisconnectRevokes() {
        registered()
        navigate(R.id.navigation_settings)
        click(R.id.zohoSwitch)
        val verification = host.activity as ZohoVerificationActivity
        val webView = verification.findViewById<WebView>(R.id.webView)
        // The switch opens the verification activity, whose WebView first loads the authorization
        // URL.
        assertEquals(Url.getZohoCode(), shadowOf(webView).lastLoadedUrl)

        // the Zoho page's redirect, as the WebView hands it to its client
        val redirect = Uri.parse(Uri.parse(Url.getZohoCode()).getQueryParameter("redirect_uri") +
                "?code=1000.zoho-code&location=eu&accounts-server=https%3A%2F%2Faccounts.zoho.eu")
        // The client is called directly with a hand-built request, as the WebView would on the
        // redirect. The code and location parameters reappear as code and dc in the server state
        // below.
        shadowOf(webView).webViewClient.shouldOverrideUrlLoading(webView, object : WebResourceRequest {
            override fun getUrl() = redirect
            override fun isForMainFrame() = true
            override fun isRedirect() = true
            override fun hasGesture() = false
            override fun getMethod() = "GET"
            override fun getRequestHeaders() = emptyMap<String, String>()
        })
        // Handling the redirect finishes the verification activity, and returnFromFinished brings
        // back the screen below it.
        assertTrue(verification.isFinishing)
        host.returnFromFinished()

        assertTrue(host.idleUntil { ShadowToast.getTextOfLatestToast() == "Approved" })
        assertEquals(listOf(true, "1000.zoho-code", "eu"), zoho().let { listOf(it.getBoolean("linked"), it.getString("code"), it.getString("dc")) })
        // Once linked, CRM contacts resolve numbers to names. This is polled because those
        // contacts arrive after approval.
        assertTrue(host.idleUntil { ZohoContact.getNameFromNumber("447700900321", host.activity) == "Taylor Crmfield" })
        assertTrue(view<CompoundButton>(R.id.zohoSwitch).isChecked)

        // A second click unlinks on the server, and the same number then resolves to no name.
        click(R.id.zohoSwitch)
        assertTrue(host.idleUntil { !zoho().getBoolean("linked") })
        assertEquals(null, ZohoContact.getNameFromNumber("447700900321", host.activity))
    }

    @Test
    fun atStartTheAppAsksTheServerForAnUpdateAndFollowsItsAnswer() {
        // a new process has not asked yet
        AppUpdate::class.java.getDeclaredField("checkedInCurrentSession").apply { isAccessible = true }.setBoolean(AppUpdate, false)
        // The update check runs at launch and stores the server's answer in Storage under these
        // keys. The first key is polled because it is written when the reply arrives.
        host.launch()
        assertTrue(host.idleUntil { Storage.containsKey("utilities.AppUpdate:latestAppVersion") })
        assertEquals(27, Storage.getInt("utilities.AppUpdate:latestAppVersion"))
        assertFalse(Storage.getBoolean("utilities.AppUpdate:highPriorityUpdateAvailable"))
        // the Play flow it starts then ends where Play is absent, and the login goes on
        host.idle()
        assertTrue(host.activity is LoginActivity && ShadowDialog.getLatestDialog() == null)
        host.logIn()
        assertTrue(host.activity is MainActivity)
    }

    /**
     * Runs [action] and waits for the app's process to exit (System.exit), as Android ends it: the
     * exit ends the exiting thread here instead of the JVM.
     */
    private fun untilProcessExit(action: () -> Unit): Boolean {
        // Counted down from the exit hook, which may run on another thread, so the caller can wait
        // for it.
        val exited = CountDownLatch(1)
        // Both checkPermission overloads do nothing, so installing this manager blocks nothing
        // else. Only checkExit acts.
        System.setSecurityManager(object : SecurityManager() {
            override fun checkPermission(perm: Permission) {}
            override fun checkPermission(perm: Permission, context: Any?) {}
            override fun checkExit(status: Int) {
                exited.countDown()
                // ThreadDeath stops only the exiting thread. The default uncaught handler ignores
                // ThreadDeath silently, so no error is printed.
                @Suppress("DEPRECATION") throw ThreadDeath()
            }
        })
        try {
            action()
            // Returns false if no exit comes within ten seconds.
            return exited.await(10, TimeUnit.SECONDS)
        } finally {
            // Removed in finally so no test after this one runs with this manager installed.
            System.setSecurityManager(null)
        }
    }

    @Test
    fun logoutAfterConfirmationClearsEverythingAndComesBackAtTheLoginScreen() {
        registered()
        // Hands a push token to the messaging service so the server holds one that logout must
        // remove.
        Robolectric.buildService(FcmMessagesService::class.java).create().get().onNewToken("push-token-1")
        Storage.setString(ZohoCRM.ZOHO_DEVICE_TOKEN, "1000.zoho-code")
        // Links Zoho without the WebView flow by passing the code and location that the redirect
        // would carry.
        ZohoCRM.checkForZohoAuthenticateResponse(host.activity, mapOf("code" to "1000.zoho-code", "dc" to "eu"))
        assertTrue(host.idleUntil { zoho().getBoolean("linked") && host.server.firebaseTokens() == listOf("push-token-1") })
        assertTrue(host.idleUntil { Contact.get(null, host.activity)?.isNotEmpty() == true })

        navigate(R.id.navigation_settings)
        click(R.id.logoutTextView)
        assertEquals("Are you sure you want to log out?", message())
        val main = host.activity
        // BUTTON_NEGATIVE confirms the logout here. The answer must end in a process exit within
        // ten seconds.
        assertTrue(untilProcessExit { answer(DialogInterface.BUTTON_NEGATIVE) })
        // Before exiting, the main activity is finishing and the SIP service has stopped itself.
        assertTrue(main.isFinishing && shadowOf(sip).isStoppedBySelf)

        // Android starts a new process for the launcher activity the app started before it exited
        host.startProcess()
        host.idle()
        assertTrue(host.activity is LoginActivity)
        // The access token and local contacts are gone. The server's Zoho link and push tokens are
        // then cleared, which is polled because it happens through requests.
        assertEquals(null, Storage.getAccessToken())
        assertTrue(Contact.get(null, host.activity).isNullOrEmpty())
        assertTrue(host.idleUntil { !zoho().getBoolean("linked") && host.server.firebaseTokens().isEmpty() })
    }
}
