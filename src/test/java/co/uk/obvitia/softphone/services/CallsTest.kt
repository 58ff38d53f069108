/*
 * Robolectric tests of placing and handling SIP calls through the app's screens, driven through
 * the Phone helper while FarEnd plays the other side of each call. Phone wraps an AppHost: it
 * reaches the running SipService and its Linphone Core, clicks views, idles the looper and polls
 * with until, which fails the test if its condition does not hold in time. Every test begins with
 * loggedIn, which waits for the service to be READY. Tests that leave calls up end them with
 * hangUpAll before tearDown stops the host. Most actions are followed by host.idle or until, so
 * that posted work and call state changes land before the next assertion.
 */
package co.uk.obvitia.softphone.services

import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import android.bluetooth.BluetoothHeadset
import android.bluetooth.BluetoothProfile
import android.content.*
import android.media.AudioManager
import android.os.Looper
import android.telephony.TelephonyManager
import android.view.View
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import co.uk.obvitia.softphone.AppHost
import co.uk.obvitia.softphone.DeviceContacts
import co.uk.obvitia.softphone.R
import co.uk.obvitia.softphone.TestSupport
import co.uk.obvitia.softphone.activities.*
import co.uk.obvitia.softphone.fragments.*
import co.uk.obvitia.softphone.models.*
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.android.material.floatingactionbutton.FloatingActionButton
import org.junit.After
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.linphone.core.Call
import org.linphone.core.Core
import org.linphone.core.FarEnd
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.time.Duration

/** What the calling tests do as the user, and what they read back; the far phone is FarEnd. */
internal class Phone(private val host: AppHost) {
    val sip get() = host.service<SipService>()
    /**
     * The core sits in a private field of SipService, so it is read by reflection. Being a getter,
     * it is read again on each access from whichever service instance host.service returns at that
     * moment.
     */
    val core get() = SipService::class.java.getDeclaredField("mCore").apply { isAccessible = true }.get(sip) as Core
    /**
     * Only valid while MainActivity is the host's current activity; the cast throws when
     * IncomingCallActivity or another activity is on top.
     */
    val main get() = host.activity as MainActivity
    val audio: AudioManager get() = TestSupport.context.getSystemService(AudioManager::class.java)
    val app get() = TestSupport.context as Application

    fun loggedIn() {
        CallLog.clearMissedCallHashMap() // a process-wide count: a new process starts without it
        // Seeds one device contact before launch, so that calls to 447700900777 are shown under
        // this name; the history test relies on it.
        DeviceContacts().add(1, "Pat Phoneby", "+44 7700 900777", "+447700900777").register()
        host.launch()
        host.logIn()
        // Dialling needs a registered extension: the first test shows that a non-READY service
        // only shows a toast.
        until { sip.sipStatus == SipService.SipStatus.READY }
    }

    /**
     * Polls through the host for up to timeoutMs, 10 s by default, and turns a timeout into a
     * failed assertion rather than a false result.
     */
    fun until(timeoutMs: Long = 10_000, done: () -> Boolean) = assertTrue(host.idleUntil(timeoutMs, done))
    /**
     * Takes the last fragment the manager holds as the screen on top.
     */
    fun top(): Fragment = main.supportFragmentManager.fragments.last()
    fun view(id: Int): View = host.activity.findViewById(id)
    fun text(id: Int) = (view(id) as TextView).text.toString()
    /** The call screen's name and number, and its status. */
    fun caller() = text(R.id.activeCallNameTextView) + " " + text(R.id.activeCallPhoneNumberTextView)
    fun status() = text(R.id.activeCallStatusTextView)
    fun click(id: Int) { view(id).performClick(); host.idle() }
    fun nav(id: Int) { main.findViewById<BottomNavigationView>(R.id.nav_view).selectedItemId = id; host.idle() }
    /**
     * Maps each character to a view id named dialer_key_ plus that character, so "667" clicks
     * dialer_key_6 twice and then dialer_key_7, idling after each tap.
     */
    fun keys(digits: String) = digits.forEach { click(main.resources.getIdentifier("dialer_key_$it", "id", main.packageName)) }

    /** Android's frames and timers: the main looper's clock moves on. */
    fun frames() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
    /**
     * Advances the clock before reading, so that the RecyclerView has laid out its children; i
     * counts laid-out children, not adapter positions.
     */
    fun row(id: Int, i: Int, root: View = host.activity.window.decorView): View = root.findViewById<RecyclerView>(id).also { frames() }.getChildAt(i)
    /**
     * Gives the texts of each laid-out row, one list per row, so rows scrolled out of view are not
     * included.
     */
    fun rows(id: Int, root: View = host.activity.window.decorView) = root.findViewById<RecyclerView>(id).also { frames() }.let { l -> (0 until l.childCount).map { host.screenTexts(l.getChildAt(it)) } }
    /** Selects tab [i] of the contacts screen and gives its page's fragment. */
    fun tab(i: Int): Fragment {
        val pager = (top() as ContactsFragment).viewPager!!
        (top() as ContactsFragment).tabLayout!!.getTabAt(i)!!.select()
        host.idle(); frames()
        // The page fragment is taken from the pager's adapter after selecting the tab and letting
        // layout and timers run.
        return pager.adapter!!.instantiateItem(pager, i) as Fragment
    }
    /**
     * Reads the latest alert's message before tapping its positive button, so the test can check
     * the wording of the prompt it has just accepted.
     */
    fun confirm(): String {
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        val message = shadowOf(dialog).message.toString()
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick(); host.idle()
        return message
    }
    fun pick(item: Int) {
        // Expects the latest dialog to be an AppCompat AlertDialog with a list; item is used both
        // as the position and as the row id.
        val dialog = ShadowDialog.getLatestDialog() as androidx.appcompat.app.AlertDialog
        dialog.listView.performItemClick(dialog.listView, item, item.toLong()); host.idle()
    }
    fun colour(fab: View) = (fab as FloatingActionButton).backgroundTintList!!.defaultColor
    fun colourOf(id: Int) = ContextCompat.getColor(TestSupport.context, id)

    /** [number] (none: what the dial pad holds) called: the call screen is up and the far end has the call. */
    fun dial(number: String): Call {
        // An empty number skips the switch to the dial pad, so whatever the pad already holds is
        // called, as happens after tapping a contact row.
        if (number.isNotEmpty()) nav(R.id.navigation_dialer)
        keys(number)
        click(R.id.dialer_call_button)
        until { top() is ActiveCallFragment }
        // The far end's most recent call on this core is the one just placed.
        return FarEnd.lastCall(core)!!
    }
    /** The far end answers; the service is done with it when the call's log says answered. */
    fun answered(call: Call) {
        FarEnd.ring(call)
        FarEnd.answer(call)
        until { sip.logForCall(call)?.callStatus == CallLog.CallStatus.ANSWERED }
        host.idle()
    }
    /** Released, and the service is done with it: its log saved and dropped. */
    fun ended(call: Call) {
        // Both conditions are needed: the call can reach Released before the service has saved and
        // dropped its log.
        until { call.state == Call.State.Released && sip.logForCall(call) == null }
        host.idle()
    }

    /** The far end hangs up what is left: the service is not destroyed with calls live (see the report). */
    fun hangUpAll() = core.calls.forEach { FarEnd.hangUp(it); ended(it) }

    /**
     * Null when nothing is posted under that id, which tests use to check that a notification was
     * cancelled.
     */
    fun notification(id: Int): Notification? = shadowOf(TestSupport.context.getSystemService(NotificationManager::class.java)).getNotification(id)
    /**
     * Joins title and text with a slash, e.g. "Ongoing Call / Morgan Testwell"; null when no such
     * notification is posted.
     */
    fun titleAndText(id: Int) = notification(id)?.extras?.let { "${it.getCharSequence(Notification.EXTRA_TITLE)} / ${it.getCharSequence(Notification.EXTRA_TEXT)}" }
}

/**
 * JUnit makes a new instance for each test, so each test gets its own AppHost and Phone.
 */
@RunWith(RobolectricTestRunner::class)
class CallsTest {

    private val host = AppHost()
    private val p = Phone(host)

    @After
    fun tearDown() = host.stop()

    @Test
    fun theDialPadNarrowsContactsAndCallsAndTheCallScreenFollowsTheCall() {
        p.loggedIn()
        p.keys("667")
        // The dial pad filters loaded contacts, so the test waits until all four have loaded
        // before reading the list.
        p.until { Contact.get(null, p.main)?.size == 4 }
        // After 667 only one contact is left, shown with its number.
        assertEquals(listOf(listOf("Morgan Testwell", "447700900123")), p.rows(R.id.dialer_contacts_list))
        p.row(R.id.dialer_contacts_list, 0).performClick()
        assertEquals("447700900123", p.text(R.id.dialer_number_input))
        val call = p.dial("")
        // The screen reads Connecting until the far end starts ringing.
        assertEquals("Morgan Testwell 447700900123 Connecting", p.caller() + " " + p.status())
        FarEnd.ring(call)
        p.until { p.status() == "Ringing" }
        FarEnd.answer(call)
        // Each poll moves the clock on, so the call timer ticks; the status then shows a duration
        // between 00:01 and 00:09.
        p.until { p.frames(); p.status().matches(Regex("00:0[1-9]")) }

        p.nav(R.id.navigation_history)
        // On another tab a bar leads back to the running call.
        assertTrue(p.view(R.id.returnToCallTextView).isShown)
        p.click(R.id.returnToCallTextView)
        assertTrue(p.top() is ActiveCallFragment)
        // Back from a tab returns to the call screen.
        p.nav(R.id.navigation_history)
        p.main.onBackPressed(); host.idle()
        assertTrue(p.top() is ActiveCallFragment)
        p.click(R.id.activeCallHangupButton)
        p.ended(call)
        p.until { p.top() !is ActiveCallFragment }

        // Registration lost: the call button only says so.
        p.sip.initializeLocalProfile(p.sip.activeConfig!!.copy(password = ""), true)
        // The dial attempt comes only after the service reports FAILED, so the button's toast path
        // is the one taken.
        p.until { p.sip.sipStatus == SipService.SipStatus.FAILED }
        p.nav(R.id.navigation_dialer)
        p.keys("202")
        p.click(R.id.dialer_call_button)
        assertEquals("Extension Not Registered", ShadowToast.getTextOfLatestToast())
        // No call reaches the core.
        assertEquals(0, p.core.callsNb)
    }

    @Test
    fun inCallMuteSpeakerBluetoothHoldKeypadAndASecondCallToSwapWith() {
        p.loggedIn()
        val first = p.dial("447700900123")
        // A call ringing in while ours still rings out is turned away busy; ours stays the only call.
        FarEnd.ring(first)
        p.until { p.status() == "Ringing" }
        p.ended(FarEnd.ringIncoming(p.core, "447700900456", null))
        p.answered(first)
        // The running-call notification names the contact the call went to.
        assertEquals("Ongoing Call / Morgan Testwell", p.titleAndText(SipService.RUNNING_CALL_NOTIFICATION_ID))
        p.click(R.id.activeCallMuteButtonLayout)
        p.click(R.id.activeCallSpeakerButtonLayout)
        // One click each turns on mute and the speaker.
        assertTrue(p.audio.isMicrophoneMute && p.audio.isSpeakerphoneOn)
        // The speaker goes off again; the broadcast then fakes a headset connecting, which moves
        // audio to Bluetooth SCO and shows the Bluetooth label.
        p.click(R.id.activeCallSpeakerButtonLayout)
        p.main.sendBroadcast(Intent(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED).putExtra(BluetoothProfile.EXTRA_STATE, BluetoothProfile.STATE_CONNECTED))
        host.idle()
        assertTrue(p.view(R.id.bluetoothTextView).isShown && p.audio.isBluetoothScoOn && !p.audio.isSpeakerphoneOn)

        p.click(R.id.activeCallHoldButtonLayout)
        // The hold button toggles: the first click pauses the call and the notification says On
        // Hold, and the second resumes it.
        p.until { first.state == Call.State.Paused }
        assertEquals("On Hold / Morgan Testwell", p.titleAndText(SipService.RUNNING_CALL_NOTIFICATION_ID))
        p.click(R.id.activeCallHoldButtonLayout)
        p.until { first.state == Call.State.StreamsRunning }
        // Idling after the resume lets the call screen redraw before its caller line is read.
        host.idle()
        assertEquals("Morgan Testwell 447700900123", p.caller())

        p.click(R.id.dtmfDialerButtonLayout)
        p.click(R.id.dialer_button_1)
        p.click(R.id.dialer_button_hash)
        // Keypad taps are sent as DTMF on the current call in order and echoed in the keypad's own
        // field.
        assertEquals(listOf('1', '#'), first.sentDtmfs)
        assertEquals("1#", p.text(R.id.dialerNumberEditText))

        // Dialling a second number puts the first call on hold; the screen then shows the new call
        // as active and the first one as held.
        val second = p.dial("447700900456")
        p.answered(second)
        assertEquals(Call.State.Paused, first.state)
        assertEquals("Riley Sampleton Morgan Testwell", p.text(R.id.activeCallNameTextView) + " " + p.text(R.id.holdCallNameTextView))
        p.click(R.id.switchCallsTextView)
        // The swap pauses the active call and resumes the held one.
        p.until { first.state == Call.State.StreamsRunning && second.state == Call.State.Paused }
        host.idle()
        assertEquals("Morgan Testwell 447700900123 Riley Sampleton", p.caller() + " " + p.text(R.id.holdCallNameTextView))

        // Registering again (as a settings change does) ends both calls; two can be up again after.
        p.sip.initializeLocalProfile(p.sip.activeConfig!!, true)
        p.until { p.sip.sipStatus == SipService.SipStatus.READY }
        val again = p.dial("447700900123")
        p.answered(again)
        // Placing the second call holds the first, as before the re-registration.
        p.answered(p.dial("447700900456"))
        assertEquals(Call.State.Paused, again.state)
        p.hangUpAll()
    }

    @Test
    fun blindAndAttendedTransferGoToTheContactPickedOnTheContactsScreen() {
        p.loggedIn()
        // The transfer picker lists contacts and extensions, so the test waits up to 30 s for both
        // to load.
        p.until(30_000) { Contact.get(null, p.main)?.size == 4 && Extension.get(p.main)?.size == 3 }
        val blind = p.dial("447700900123")
        p.answered(blind)
        val other = p.dial("447700900456")
        p.answered(other)
        p.click(R.id.switchCallsTextView)
        p.until { blind.state == Call.State.StreamsRunning && other.state == Call.State.Paused }
        host.idle()
        p.click(R.id.callTransferButtonLayout)
        // Item 0 of the transfer dialog gives the blind transfer and item 1 the attended one, as
        // the two halves of this test show.
        p.pick(0)
        p.row(R.id.savedContactsRecyclerView, 0).findViewById<View>(R.id.contactsConstraintLayout).performClick()
        // The first saved contact row is Casey Demo.
        assertEquals("Are you sure you want to transfer this call to Casey Demo (442079460123)?", p.confirm())
        p.ended(blind)
        // The far end records where the call was sent.
        assertEquals("442079460123", blind.transferTarget)
        // The held call stays and is resumed as the current call.
        p.until { other.state == Call.State.StreamsRunning }
        assertSame(other, p.sip.currentCall)
        p.hangUpAll()
        // Waits for the call screen to close and the transfer target's name to leave the screen
        // before the next call.
        p.until { p.top() !is ActiveCallFragment && "Casey Demo" !in host.screenTexts() }

        val held = p.dial("447700900123")
        p.answered(held)
        p.click(R.id.callTransferButtonLayout)
        p.pick(1)
        // Page 1 of the contacts screen is the intercom list; its row 1 is extension 202.
        val intercom = p.tab(1)
        p.row(R.id.extensionsRecylerView, 1, intercom.requireView()).performClick()
        assertEquals("Are you sure you want to transfer this call to Sam Sample (202)?", p.confirm())
        // An attended transfer holds the current call and opens a consultation call to the
        // extension.
        p.until { held.state == Call.State.Paused && p.top() is ActiveCallFragment }
        val consultation = FarEnd.lastCall(p.core)!!
        assertEquals("Sam Sample 202", p.caller())
        p.answered(consultation)
        // Hanging up the consultation ends both calls, and the held caller's number becomes the
        // consultation's transfer target.
        p.click(R.id.activeCallHangupButton)
        p.ended(held)
        p.ended(consultation)
        assertEquals("447700900123", consultation.transferTarget)

        // The held caller hangs up during the consultation, then it ends too: both calls are logged
        // and the call's notification goes.
        val left = p.dial("447700900123")
        p.answered(left)
        p.click(R.id.callTransferButtonLayout)
        p.pick(1)
        p.row(R.id.extensionsRecylerView, 1, p.tab(1).requireView()).performClick()
        p.confirm()
        p.until { left.state == Call.State.Paused && p.top() is ActiveCallFragment }
        val consulted = FarEnd.lastCall(p.core)!!
        p.answered(consulted)
        FarEnd.hangUp(left)
        p.ended(left)
        FarEnd.hangUp(consulted)
        p.ended(consulted)
        // With the last call gone the running-call notification is cancelled.
        assertNull(p.notification(SipService.RUNNING_CALL_NOTIFICATION_ID))
    }

    @Test
    fun aGsmCallGoingOffHookHoldsTheCallAndIdleResumesIt() {
        p.loggedIn()
        val call = p.dial("447700900123")
        p.answered(call)
        // The service's TelephonyManager is shadowed, so the GSM call state is set directly: off
        // hook holds the call with a toast, idle resumes it.
        shadowOf(p.sip.mTelephonyManager).setCallState(TelephonyManager.CALL_STATE_OFFHOOK)
        p.until { call.state == Call.State.Paused }
        assertEquals("Putting Obvitia call on hold", ShadowToast.getTextOfLatestToast())
        shadowOf(p.sip.mTelephonyManager).setCallState(TelephonyManager.CALL_STATE_IDLE)
        p.until { call.state == Call.State.StreamsRunning }
        p.hangUpAll()
    }
}
