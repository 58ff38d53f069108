/*
 * Robolectric tests of how incoming calls reach the user: in the background as a notification with
 * Accept and Decline, in the foreground as IncomingCallActivity, and when unanswered as a
 * missed-call notification with a count. ring starts a call from FarEnd and waits until either the
 * incoming screen or the incoming-call notification is up. The tests also cover answering while a
 * call runs, by ending or holding it, a caller turned away busy, taps that come after the caller
 * has gone, and audio focus for the ringtone taken and then given back.
 */
package co.uk.obvitia.softphone.services

import android.media.AudioAttributes
import android.media.RingtoneManager
import android.view.View
import co.uk.obvitia.softphone.AppHost
import co.uk.obvitia.softphone.R
import co.uk.obvitia.softphone.TestSupport
import co.uk.obvitia.softphone.activities.*
import co.uk.obvitia.softphone.fragments.*
import co.uk.obvitia.softphone.models.*
import org.junit.After
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.linphone.core.Call
import org.linphone.core.FarEnd
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource

@RunWith(RobolectricTestRunner::class)
class IncomingCallsTest {

    private val host = AppHost()
    private val p = Phone(host)

    @After
    fun tearDown() = host.stop()

    private fun ring(number: String, name: String? = null): Call {
        val call = FarEnd.ringIncoming(p.core, number, name)
        p.until { host.activity is IncomingCallActivity || p.notification(SipService.INCOMING_CALL_NOTIFICATION_ID) != null }
        return call
    }

    @Test
    fun inTheBackgroundTheCallRingsAndItsNotificationOpensTheCallScreenAnswersAndDeclines() {
        // The device's ringtone, which the app plays through MediaPlayer.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(TestSupport.context, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE)), ShadowMediaPlayer.MediaInfo(30_000, 0))
        p.loggedIn()
        // With the app in the background the call arrives as a notification rather than the
        // incoming screen.
        host.home()
        val declined = ring("447700900456", "Riley")
        // The notification title uses the contact's name for the number, not the caller's own
        // display name, which the screen shows third.
        assertEquals("Riley Sampleton / Incoming Call", p.titleAndText(SipService.INCOMING_CALL_NOTIFICATION_ID))
        val notification = p.notification(SipService.INCOMING_CALL_NOTIFICATION_ID)!!
        assertEquals(listOf("Accept", "Decline"), notification.actions.map { it.title })
        // Ringing takes audio focus with the ringtone usage.
        p.until { shadowOf(p.audio).lastAudioFocusRequest?.audioFocusRequest?.audioAttributes?.usage == AudioAttributes.USAGE_NOTIFICATION_RINGTONE }
        notification.fullScreenIntent.send()
        host.idle()
        assertTrue(host.activity is IncomingCallActivity)
        assertEquals(listOf("Riley Sampleton", "447700900456", "Riley"), host.screenTexts().take(3))
        // Action 1 is Decline; sending it ends the call and cancels the notification.
        notification.actions[1].actionIntent.send()
        p.ended(declined)
        p.until { host.activity !is IncomingCallActivity }
        assertNull(p.notification(SipService.INCOMING_CALL_NOTIFICATION_ID))

        // Accept tapped just after the caller hung up: there is nothing left to answer.
        val gone = ring("447700900999")
        val accept = p.notification(SipService.INCOMING_CALL_NOTIFICATION_ID)!!.actions[0].actionIntent
        FarEnd.hangUp(gone)
        p.ended(gone)
        accept.send()
        host.idle()

        val accepted = ring("447700900123")
        p.notification(SipService.INCOMING_CALL_NOTIFICATION_ID)!!.actions[0].actionIntent.send()
        p.until { accepted.state == Call.State.StreamsRunning && p.titleAndText(SipService.RUNNING_CALL_NOTIFICATION_ID) == "Ongoing Call / Morgan Testwell" }
        // Answering abandons the same focus request the ringtone took.
        assertEquals(shadowOf(p.audio).lastAudioFocusRequest!!.audioFocusRequest, shadowOf(p.audio).lastAbandonedAudioFocusRequest)
        p.hangUpAll()
    }

    @Test
    fun theIncomingScreenAnswersAndWithACallRunningDeclinesEndsOrHoldsItAndABusyThirdIsTurnedAway() {
        p.loggedIn()
        val first = ring("447700900123")
        assertTrue(host.activity is IncomingCallActivity)
        // With no other call up only the plain answer button shows.
        assertTrue(p.view(R.id.incomingCallAnswerButton).isShown && !p.view(R.id.holdAndAnswerRelativeLayout).isShown)
        p.click(R.id.incomingCallAnswerButton)
        p.until { first.state == Call.State.StreamsRunning && host.activity is MainActivity && p.top() is ActiveCallFragment }
        assertEquals("Morgan Testwell", p.text(R.id.activeCallNameTextView))

        ring("447700900456", "Riley").let { declined ->
            assertTrue(host.activity is IncomingCallActivity)
            // With a call running, the incoming screen offers to hold or end it and answer.
            assertTrue(p.view(R.id.holdAndAnswerRelativeLayout).isShown && p.view(R.id.endAndAnswerRelativeLayout).isShown)
            p.click(R.id.incomingCallHangupButton)
            p.ended(declined)
        }
        // Declining the second caller leaves the first call running.
        assertEquals(Call.State.StreamsRunning, first.state)
        assertTrue(host.activity is MainActivity)

        val second = ring("447700900999")
        p.click(R.id.endAndAnswerRelativeLayout)
        // End-and-answer ends the running call before the new one starts.
        p.ended(first)
        p.until { second.state == Call.State.StreamsRunning && host.activity is MainActivity }

        val third = ring("442079460123")
        p.click(R.id.holdAndAnswerRelativeLayout)
        // Hold-and-answer pauses the running call and makes the new one current.
        p.until { third.state == Call.State.StreamsRunning && second.state == Call.State.Paused && host.activity is MainActivity }
        p.until { p.top() is ActiveCallFragment && p.text(R.id.activeCallNameTextView) == "Casey Demo" }
        assertEquals("Jordan ", p.text(R.id.holdCallNameTextView))

        val busy = FarEnd.ringIncoming(p.core, "447700900456", null)
        // With two calls up, a further caller is turned away and counted as a missed call.
        p.ended(busy)
        assertEquals("Missed Call / Riley Sampleton (1)", p.titleAndText(SipService.MISSED_CALL_NOTIFICATION_ID))
        assertTrue(host.activity is MainActivity)
        p.hangUpAll()
    }

    @Test
    fun anUnansweredCallIsNotifiedAsMissedAndTheNotificationOpensHistoryWhichClearsTheCount() {
        p.loggedIn()
        repeat(2) {
            val missed = ring("447700900123")
            FarEnd.hangUp(missed)
            p.ended(missed)
        }
        // Two missed calls from the same number give a count of two.
        assertEquals("Missed Call / Morgan Testwell (2)", p.titleAndText(SipService.MISSED_CALL_NOTIFICATION_ID))
        p.notification(SipService.MISSED_CALL_NOTIFICATION_ID)!!.contentIntent.send()
        p.until { (host.activity as? MainActivity)?.let { p.top() is HistoryFragment } == true }
        assertEquals(listOf("Morgan Testwell", "Morgan Testwell"), p.rows(R.id.callLogsRecyclerView).map { it.first { t -> "Morgan" in t } })
        // Opening history from the notification clears the missed-call counts.
        assertTrue(CallLog.missedCallHashMap.isEmpty())

        val again = ring("447700900123")
        FarEnd.hangUp(again)
        p.ended(again)
        // After the clear, the count starts again at one.
        assertEquals("Missed Call / Morgan Testwell (1)", p.titleAndText(SipService.MISSED_CALL_NOTIFICATION_ID))

        // Answer tapped before the screen has reached the service, the caller gone: the tap is
        // ignored and the screen closes.
        val early = Robolectric.buildActivity(IncomingCallActivity::class.java).create().start().resume().get()
        early.findViewById<View>(R.id.incomingCallAnswerButton).performClick()
        host.idle()
        // With no call to answer, the tapped screen finishes.
        assertTrue(early.isFinishing)
    }
}
