/*
 * Robolectric tests of the call history and the intercom extensions screens, run on a 900dp-tall
 * screen; the row helpers read only rows that are laid out. incoming rings a call in from FarEnd,
 * answers it on the incoming screen if asked, hangs it up and waits for MainActivity to return.
 * log, names, arrow and option read and tap rows of the history list. The history test makes five
 * calls of different kinds and checks their order, names, direction arrows, search and row
 * options. The extensions test checks names, registration colours, filtering, the details screen
 * and calling an extension.
 */
package co.uk.obvitia.softphone.services

import android.content.*
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import co.uk.obvitia.softphone.AppHost
import co.uk.obvitia.softphone.R
import co.uk.obvitia.softphone.activities.*
import co.uk.obvitia.softphone.fragments.*
import co.uk.obvitia.softphone.models.*
import co.uk.obvitia.softphone.utilities.Storage
import org.junit.After
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.linphone.core.Call
import org.linphone.core.FarEnd
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h900dp")
class HistoryAndExtensionsTest {

    private val host = AppHost()
    private val p = Phone(host)

    @After
    fun tearDown() = host.stop()

    private fun incoming(number: String, answer: Boolean): Call {
        val call = FarEnd.ringIncoming(p.core, number, null)
        p.until { host.activity is IncomingCallActivity }
        // Only an answered call waits for StreamsRunning; otherwise the caller hangs up while it
        // still rings, leaving a missed call.
        if (answer) p.click(R.id.incomingCallAnswerButton).also { p.until { call.state == Call.State.StreamsRunning } }
        FarEnd.hangUp(call)
        p.ended(call)
        p.until { host.activity is MainActivity }
        return call
    }

    private fun log(i: Int) = p.row(R.id.callLogsRecyclerView, i)
    /**
     * Reads each row's phoneNumberTextView, which holds the contact's name when the number is
     * known and the number otherwise, as the expected list shows.
     */
    private fun names() = p.rows(R.id.callLogsRecyclerView).indices.map { log(it).findViewById<TextView>(R.id.phoneNumberTextView).text.toString() }
    /**
     * The drawable's resource id tells the call's direction and outcome.
     */
    private fun arrow(i: Int) = shadowOf(log(i).findViewById<ImageView>(R.id.callDirectionImageView).drawable).createdFromResId

    /** Opens the options of log row [i] and taps the one with [id]. */
    private fun option(i: Int, id: Int) {
        // The first tap opens the row's options; the button is then looked up in the same row.
        log(i).findViewById<View>(R.id.callLogViewConstraintLayout).performClick()
        log(i).findViewById<View>(id).performClick()
        host.idle()
    }

    @Test
    fun historyListsEachCallWithItsNameDurationAndDateAndCallsBackMessagesAndAddsContacts() {
        p.loggedIn()
        p.until(30_000) { Contact.get(null, p.main)?.size == 4 && Extension.get(p.main)?.size == 3 }
        // Zoho CRM linked: its verification page left the code; Settings confirms it and fetches the CRM contacts.
        Storage.setString("ZohoDeviceToken", "zoho-code")
        Storage.setString("ZohoDataCenter", "eu")
        p.nav(R.id.navigation_settings)
        // Waits until the CRM lookup resolves 447700900321, so that the incoming call from it is
        // named from the CRM contacts.
        p.until { ZohoContact.getNameFromNumber("447700900321", p.main) != null }

        val saved = p.dial("447700900123")
        p.answered(saved)
        p.until { p.frames(); p.status().matches(Regex("00:0[1-9]")) }
        p.click(R.id.activeCallHangupButton)
        p.ended(saved)
        // Extension 202 rings in and is not answered: a missed incoming call, shown as Sam Sample.
        incoming("70010202", answer = false)
        incoming("447700900321", answer = true)
        val phone = p.dial("447700900777")
        // The far end declines, so this outgoing call is logged as not answered.
        FarEnd.decline(phone)
        p.ended(phone)
        val unknown = p.dial("447700900888")
        p.answered(unknown)
        p.click(R.id.activeCallHangupButton)
        p.ended(unknown)

        p.nav(R.id.navigation_history)
        val rows = p.rows(R.id.callLogsRecyclerView)
        // Newest first: the arrows below match, e.g. the declined call to 447700900777 has the red
        // outgoing arrow and the missed call from 202 the red incoming one.
        assertEquals(listOf("447700900888", "Pat Phoneby", "Taylor Crmfield", "Sam Sample", "Morgan Testwell"), names())
        // Only the first row carries the Today date header.
        assertTrue(rows[0][0] == "Today" && rows.drop(1).none { "Today" in it })
        // The oldest row ends with its duration, then a bar and the time.
        assertTrue(rows.last().last().matches(Regex("00:0[1-9] \\| .*")))
        assertEquals(listOf(R.drawable.ic_arrow_outgoing_green, R.drawable.ic_arrow_outgoing_red, R.drawable.ic_arrow_incoming_green,
            R.drawable.ic_arrow_incoming_red, R.drawable.ic_arrow_outgoing_green), (0 until 5).map(::arrow))

        (p.view(R.id.searchEditText) as EditText).setText("Sam")
        // Search matches on the contact's name.
        assertEquals(listOf("Sam Sample"), names())
        (p.view(R.id.searchEditText) as EditText).setText("")

        option(0, R.id.addContactImageButton)
        // Choice 0 opens AddContactActivity with the row's number.
        p.pick(0)
        assertTrue(host.activity is AddContactActivity)
        assertEquals("447700900888", host.activity.intent.getStringExtra("number"))
        host.activity.finish()
        host.idle()

        // The call option fills the dial pad with the row's number without dialling.
        option(4, R.id.callImageButton)
        assertTrue(p.top() is DialerFragment)
        assertEquals("447700900123", p.text(R.id.dialer_number_input))

        p.nav(R.id.navigation_history)
        option(4, R.id.messageImageButton)
        // The message option opens the thread with that number, showing its seeded message.
        p.until { "Hi, is the engineer still coming today?" in host.screenTexts() }
    }

    @Test
    fun theSocketFillsTheIntercomTabAndAnExtensionsDetailsCallAndMailIt() {
        p.loggedIn()
        p.nav(R.id.navigation_contacts)
        val intercom = p.tab(1).requireView()
        // Each poll moves the clock on until the socket has filled the list with three extensions.
        p.until(30_000) { p.frames(); p.rows(R.id.extensionsRecylerView, intercom).size == 3 }
        assertEquals(listOf(listOf("Alex Example", "201"), listOf("Sam Sample", "202"), listOf("Reception", "203")), p.rows(R.id.extensionsRecylerView, intercom))
        val status = { i: Int -> p.colour(p.row(R.id.extensionsRecylerView, i, intercom).findViewById(R.id.extensionStatusFloatingActionButton)) }
        // Green marks a registered extension: only 202 is registered at first.
        assertEquals(listOf(R.color.red_inactive, R.color.green, R.color.red_inactive).map { p.colourOf(it) }, (0..2).map(status))
        host.server.setRegistered("70010203", true)
        // Marking 203 registered on the server recolours its row within 10 s.
        p.until(10_000) { status(2) == p.colourOf(R.color.green) }

        intercom.findViewById<EditText>(R.id.searchEditText).setText("Rec")
        assertEquals(listOf(listOf("Reception", "203")), p.rows(R.id.extensionsRecylerView, intercom))
        p.row(R.id.extensionsRecylerView, 0, intercom).performClick()
        host.idle()
        assertTrue(host.activity is ExtensionDetailsActivity)
        assertEquals(listOf("Reception", "203", "reception@example.com"), host.screenTexts().take(3))
        assertEquals(p.colourOf(R.color.green), p.colour(p.view(R.id.extensionStatusFloatingActionButton)))

        p.view(R.id.extensionEmailImageView).performClick()
        // The email tap starts a chooser, so the ACTION_SEND intent is read from its EXTRA_INTENT.
        val mail = shadowOf(p.app).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(listOf(Intent.ACTION_SEND, "reception@example.com"), listOf(mail.action, mail.getStringArrayExtra(Intent.EXTRA_EMAIL)!!.single()))

        p.click(R.id.callIntercomImageView)
        // The call icon only fills the dial pad; the call button then places the call.
        assertTrue(host.activity is MainActivity && p.top() is DialerFragment)
        assertEquals("203", p.text(R.id.dialer_number_input))
        p.click(R.id.dialer_call_button)
        p.until { p.top() is ActiveCallFragment }
        assertEquals("Reception 203", p.caller())
        p.hangUpAll()
    }
}
