/*
 * Drives the contacts screens end to end under Robolectric through one AppHost per test. Each test
 * launches the app, logs in, reaches screens through the bottom navigation and the contacts tabs,
 * and opens rows and taps their buttons as a user would. Every view helper searches the current
 * activity by default, so assertions follow the app into the form, the dialer or a conversation.
 * The server helper changes contacts behind the app through the test server's HTTP API, and
 * results are checked both on screen and in the server's stored data. Tests that need device
 * contacts register them with DeviceContacts before start.
 */
package co.uk.obvitia.softphone.fragments

import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.os.Looper
import android.provider.ContactsContract
import android.view.View
import android.widget.EditText
import android.widget.Spinner
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import co.uk.obvitia.softphone.AppHost
import co.uk.obvitia.softphone.DeviceContacts
import co.uk.obvitia.softphone.R
import co.uk.obvitia.softphone.activities.AddContactActivity
import co.uk.obvitia.softphone.activities.MainActivity
import co.uk.obvitia.softphone.models.Contact
import co.uk.obvitia.softphone.models.ZohoContact
import co.uk.obvitia.softphone.services.SipService
import co.uk.obvitia.softphone.utilities.Storage
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.android.material.tabs.TabLayout
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.linphone.core.Call
import org.linphone.core.FarEnd
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast
import java.net.HttpURLConnection
import java.net.URL
import java.time.Duration
import androidx.appcompat.app.AlertDialog as AppCompatAlertDialog

@RunWith(RobolectricTestRunner::class)
class ContactsTest {

    /**
     * JUnit makes a new test instance for each test method, so each test gets its own host.
     */
    private val host = AppHost()

    /**
     * JUnit runs this after every test, including failed ones.
     */
    @After
    fun tearDown() = host.stop()

    /**
     * Three device contacts, each with a display number and its +44 form; tests that use them
     * register them before start, so they are in place from launch.
     */
    private fun phoneBook() = DeviceContacts()
        .add(1, "Dana Device", "07700 900111", "+447700900111")
        .add(2, "Eli Handset", "+44 7700 900222", "+447700900222")
        .add(3, "Orla Order", "+44 7700 900888", "+447700900888")
        .register()

    /**
     * Launch comes before logIn, and every test here begins with this call.
     */
    private fun start() {
        host.launch()
        host.logIn()
    }

    /**
     * The default root is evaluated on each call, so after the app moves to another activity the
     * search runs in that activity's window.
     */
    private fun <T : View> find(id: Int, root: View = host.activity.window.decorView): T = root.findViewById(id)
    /**
     * Every click is followed by host.idle, so the work it posts has run before the next
     * assertion.
     */
    private fun click(id: Int, root: View = host.activity.window.decorView) { find<View>(id, root).performClick(); host.idle() }
    /**
     * Focuses the field before setting its text, as typing would, then idles so listeners reacting
     * to the change have run.
     */
    private fun type(id: Int, text: String, root: View = host.activity.window.decorView) = find<EditText>(id, root).run { requestFocus(); setText(text); host.idle() }
    /**
     * The last fragment the activity's support manager holds is taken as the screen on top; the
     * cast needs the current activity to be a FragmentActivity.
     */
    private fun top(): Fragment = (host.activity as FragmentActivity).supportFragmentManager.fragments.last()
    /**
     * Setting selectedItemId runs the bottom bar's selection as a tap would.
     */
    private fun nav(item: Int) { find<BottomNavigationView>(R.id.nav_view).selectedItemId = item; host.idle() }
    /**
     * Reads the texts the host finds under the view with that id, for example a whole list.
     */
    private fun texts(id: Int, root: View = host.activity.window.decorView) = host.screenTexts(find(id, root))

    /** The contacts screen on tab [index]: the page's view, once its list [listId] holds a row with [name]. */
    private fun contactsTab(index: Int, listId: Int, name: String): View {
        // Navigation happens only when another screen is on top, so a call made from the contacts
        // screen keeps the current fragment.
        if (top() !is ContactsFragment) nav(R.id.navigation_contacts)
        // The !! fails the test at once when no tab has that index.
        find<TabLayout>(R.id.tabLayout).getTabAt(index)!!.select()
        host.idle()
        // The pager can keep more than one page alive, so the page is chosen as the first child
        // fragment whose view contains the wanted list, not by tab position.
        val page = (top() as ContactsFragment).childFragmentManager.fragments
            .first { it.view?.findViewById<View>(listId) != null }.requireView()
        // Lists fill asynchronously, so the host idles until the row appears; if it never does,
        // the assertion fails here.
        assertTrue(host.idleUntil { texts(listId, page).contains(name) })
        return page
    }

    /** The row of list [listId] showing [name], opened to its actions. */
    private fun row(listId: Int, name: String, page: View): View {
        val list = find<RecyclerView>(listId, page)
        // Only rows attached to the RecyclerView are searched, so the name must be on screen;
        // first throws when no row matches.
        val row = (0 until list.childCount).map { list.getChildAt(it) }.first { name in host.screenTexts(it) }
        // Tapping the row's layout opens its action buttons, which callers then click inside the
        // returned row.
        click(R.id.contactsConstraintLayout, row)
        return row
    }

    /** The conversation list opens a thread 200 ms after the tap. */
    private fun afterTap() {
        // Advances the main looper's clock so the delayed open runs, then idles for the work it
        // posts.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200))
        host.idle()
    }

    /**
     * Read after a row's call action to see which number was handed to the dial pad.
     */
    private fun dialerNumber() = find<EditText>(R.id.dialer_number_input).text.toString()

    /** A conversation started by a row's message action: a new MainActivity showing the thread. */
    private fun openedConversation() = (top() as MessagesFragment).conversation

    /** Another party changes the account's contacts on the server. */
    private fun server(method: String, path: String, form: String = "") {
        // The request is authorised as the account, with a token issued by the test server, so the
        // app's next sync sees the change as another client's.
        val c = URL(host.server.baseUrl() + "/api/v1/" + path).openConnection() as HttpURLConnection
        c.requestMethod = method
        c.setRequestProperty("Authorization", "Bearer " + host.server.issueToken())
        // A body is written only for a non-empty form, so DELETE sends none; doOutput must be on
        // before the output stream is opened.
        if (form.isNotEmpty()) c.apply { doOutput = true }.outputStream.use { it.write(form.toByteArray()) }
        // Reading responseCode completes the request, and a non-200 answer fails the test at the
        // setup step.
        assertEquals(200, c.responseCode)
    }

    /** Zoho linked as the app links it: the code and data center stored, verified when Settings shows. */
    private fun linkZoho() {
        Storage.setString("ZohoDeviceToken", "zoho-code-1")
        Storage.setString("ZohoDataCenter", "eu")
        // Showing Settings starts the verification and fetch; the wait below ends once the cloud
        // contacts cursor holds three rows, and use closes that cursor after counting.
        nav(R.id.navigation_settings)
        assertTrue(host.idleUntil { ZohoContact.getCursor(host.activity)?.use { it.count } == 3 })
        // Callers therefore start from the dial pad, and contactsTab navigates to contacts itself.
        nav(R.id.navigation_dialer)
    }

    /** The far end hangs up; History lists the call once the service has saved its log. */
    private fun hangUp(call: Call, number: String) {
        FarEnd.hangUp(call)
        assertTrue(host.idleUntil { co.uk.obvitia.softphone.models.CallLog.getLastDialedNumber(host.activity) == number })
    }

    /** An outgoing call from the dial pad to [number], answered by the far end. */
    private fun call(number: String): Call {
        val sip = host.service<SipService>()
        // The dial pad is used only once the SIP service reports READY.
        assertTrue(host.idleUntil { sip.sipStatus == SipService.SipStatus.READY })
        nav(R.id.navigation_dialer)
        // The number is set without focusing the field, unlike type.
        find<EditText>(R.id.dialer_number_input).setText(number)
        click(R.id.dialer_call_button)
        // The service creates the call asynchronously, so currentCall is read only after it is
        // non-null.
        assertTrue(host.idleUntil { sip.currentCall != null })
        val call = sip.currentCall!!
        // The far end answers, and the call counts as up only when its streams run and the
        // active-call screen is on top.
        FarEnd.answer(call)
        assertTrue(host.idleUntil { call.state == Call.State.StreamsRunning && top() is ActiveCallFragment })
        return call
    }

    /**
     * Checks the three tab titles in order, that the saved and phone pages fill, and that
     * selecting the middle tab moves the pager to page 1.
     */
    @Test
    fun theContactsScreenHasSavedIntercomAndPhoneTabs() {
        phoneBook()
        start()
        nav(R.id.navigation_contacts)
        val tabs = find<TabLayout>(R.id.tabLayout)
        assertEquals(listOf("Obvitia", "Intercom", "Phone"), (0 until tabs.tabCount).map { tabs.getTabAt(it)!!.text })

        // The saved list shows a contact the test server holds from the start, with no setup here.
        contactsTab(0, R.id.savedContactsRecyclerView, "Casey Demo")
        contactsTab(2, R.id.phoneContactsRecyclerView, "Dana Device")
        // The intercom page is checked only through the pager position, not by its contents.
        tabs.getTabAt(1)!!.select()
        host.idle()
        assertEquals(1, find<ViewPager>(R.id.viewPager).currentItem)
    }

    /**
     * After the first sync the server adds one contact and deletes contact 102 as another client
     * would; the relaunch must bring in the new one and drop the deleted one.
     */
    @Test
    fun savedContactsSyncAtStartAndTheNextStartBringsOnlyTheChanges() {
        start()
        contactsTab(0, R.id.savedContactsRecyclerView, "Casey Demo")
        server("POST", "contact", "firstname=Nina&lastname=New&primary_number=447700900555&contact_type=1")
        server("DELETE", "contact/102")

        // A second launch on the same host, while still logged in, runs the sync of changes.
        host.launch()
        val page = contactsTab(0, R.id.savedContactsRecyclerView, "Casey Demo")
        type(R.id.customNumberEditText, "Nina", page)
        assertTrue(host.idleUntil { texts(R.id.savedContactsRecyclerView, page).contains("Nina New") })
        type(R.id.customNumberEditText, "Riley", page)
        // The search that matches a saved contact in another test now matches nothing, so the
        // deletion reached the device.
        assertEquals(emptyList<String>(), texts(R.id.savedContactsRecyclerView, page))
    }

    /**
     * One session walks the saved list through search, filter and refresh, then through each row
     * action: call, delete with confirmation, and message.
     */
    @Test
    fun savedContactsAreSearchedFilteredAndTheirRowsCallMessageAndDelete() {
        start()
        var page = contactsTab(0, R.id.savedContactsRecyclerView, "Casey Demo")
        val list = find<RecyclerView>(R.id.savedContactsRecyclerView, page)
        type(R.id.customNumberEditText, "Ril", page)
        // Each matching row yields its texts in order: a one-letter label, a two-letter label, the
        // full name and the number.
        assertEquals(listOf("R", "RS", "Riley Sampleton", "447700900456"), texts(R.id.savedContactsRecyclerView, page))
        // Spinner position 1 narrows the list to two rows, and position 0 brings back all four.
        find<Spinner>(R.id.filterSpinner, page).setSelection(1)
        host.idle()
        // Names are read from each row's name view; a contact without a last name shows its first
        // name followed by a trailing space.
        assertEquals(listOf("Jordan ", "Riley Sampleton"), (0 until list.childCount).map { find<TextView>(R.id.contactNameTextView, list.getChildAt(it)).text.toString() })
        find<Spinner>(R.id.filterSpinner, page).setSelection(0)
        host.idle()
        assertEquals(4, list.adapter!!.itemCount)
        // a refresh lists what the spinner chose, not the search the emptied field no longer shows
        server("POST", "contact", "firstname=Nina&lastname=New&primary_number=447700900555&contact_type=1")
        // Contact.fetch refreshes from the server directly, and the list must grow from four rows
        // to five.
        Contact.fetch(host.activity)
        assertTrue(host.idleUntil { list.adapter!!.itemCount == 5 })

        // A saved contact's call action puts its number into the dial pad.
        click(R.id.callImageButton, row(R.id.savedContactsRecyclerView, "Casey Demo", page))
        assertEquals("442079460123", dialerNumber())

        // The call action left the contacts screen, so the page is looked up again.
        page = contactsTab(0, R.id.savedContactsRecyclerView, "Casey Demo")
        click(R.id.deleteContactImageButton, row(R.id.savedContactsRecyclerView, "Casey Demo", page))
        val confirm = ShadowAlertDialog.getLatestDialog() as AppCompatAlertDialog
        assertEquals("Are you sure you want to delete this contact?", find<TextView>(android.R.id.message, confirm.window!!.decorView).text)
        // Here the negative button is the one that goes ahead: after it the row disappears and the
        // server marks the contact deleted.
        confirm.getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        assertTrue(host.idleUntil { "Casey Demo" !in texts(R.id.savedContactsRecyclerView, page) })
        // The server keeps the row and sets date_deleted to 1, so the delete is checked in the
        // server's data, not by the row's absence.
        assertTrue(host.server.dataJson().contains("\"date_deleted\" : 1"))

        // Messaging a contact opens a conversation that carries both the number and the contact.
        click(R.id.messageImageButton, row(R.id.savedContactsRecyclerView, "Jordan ", page))
        assertEquals("447700900999", openedConversation().number)
        assertEquals("Jordan", openedConversation().contact?.firstName)
    }

    /**
     * The server deletes contact 103 first, so the app's own delete fails, and the screen is left
     * before the answer arrives; the error toast must still appear.
     */
    @Test
    fun aDeleteThatFailsAfterTheScreenWasLeftIsReported() {
        start()
        val page = contactsTab(0, R.id.savedContactsRecyclerView, "Casey Demo")
        server("DELETE", "contact/103")
        click(R.id.deleteContactImageButton, row(R.id.savedContactsRecyclerView, "Casey Demo", page))
        // the screen is left while the request is on its way
        (ShadowAlertDialog.getLatestDialog() as AppCompatAlertDialog).getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        // The item is selected without idling, so the contacts screen is replaced before the
        // failed response is handled.
        find<BottomNavigationView>(R.id.nav_view).selectedItemId = R.id.navigation_dialer
        assertTrue(host.idleUntil { ShadowToast.getTextOfLatestToast() == "An Error Occurred" })
    }

    /**
     * The form is submitted several times to check its errors in order, then adds one contact and
     * edits another, checking the toast, the list and the server's data each time.
     */
    @Test
    fun theFormRefusesBadFieldsThenAddsWithPostAndEditsWithPut() {
        start()
        var page = contactsTab(0, R.id.savedContactsRecyclerView, "Casey Demo")
        click(R.id.newContactButton, page)
        assertTrue(host.activity is AddContactActivity)
        // An empty submit marks both required fields at once.
        click(R.id.submitButton)
        assertEquals("Name is required", find<EditText>(R.id.firstnameEditText).error)
        assertEquals("Primary Number is required", find<EditText>(R.id.primaryNumberEditText).error)
        find<EditText>(R.id.firstnameEditText).setText("Alice")
        find<EditText>(R.id.primaryNumberEditText).setText("447700900777")
        find<EditText>(R.id.emailEditText).setText("alice-at-example")
        find<EditText>(R.id.websiteEditText).setText("not a site")
        // With email and website both bad, only the email error is checked; the website error is
        // checked after the email is fixed.
        click(R.id.submitButton)
        assertEquals("Invalid Email", find<EditText>(R.id.emailEditText).error)
        find<EditText>(R.id.emailEditText).setText("alice@example.com")
        click(R.id.submitButton)
        assertEquals("Invalid Website URL", find<EditText>(R.id.websiteEditText).error)
        find<EditText>(R.id.websiteEditText).setText("https://alice.example.com")
        // No idle after this click: the save finishes asynchronously, and the wait below ends when
        // the app is back in MainActivity.
        find<View>(R.id.submitButton).performClick()
        assertTrue(host.idleUntil { host.activity is MainActivity })
        assertEquals("Contact Added", ShadowToast.getTextOfLatestToast())
        // A contact saved without a last name is listed with a trailing space after its first
        // name.
        assertTrue(texts(R.id.savedContactsRecyclerView, page).contains("Alice "))
        assertTrue(host.server.dataJson().contains("\"website\" : \"https://alice.example.com\""))

        click(R.id.editContactImageButton, row(R.id.savedContactsRecyclerView, "Casey Demo", page))
        // The same form opens for editing, with a different first text and the stored fields
        // filled in.
        assertEquals("Update Contact", host.screenTexts().first())
        assertEquals("Demo", find<EditText>(R.id.lastnameEditText).text.toString())
        find<EditText>(R.id.lastnameEditText).setText("Demoson")
        find<View>(R.id.submitButton).performClick()
        assertTrue(host.idleUntil { host.activity is MainActivity })
        assertEquals("Contact Updated", ShadowToast.getTextOfLatestToast())
        assertTrue(texts(R.id.savedContactsRecyclerView, page).contains("Casey Demoson"))
        assertTrue(host.server.dataJson().contains("\"last_name\" : \"Demoson\""))
    }

    /**
     * Adds a number to contacts from two places, a History row and an open conversation, and
     * checks that each place then shows the new name.
     */
    @Test
    fun aNumberFromHistoryOrAConversationIsAddedThroughTheFormAndNamedThere() {
        start()
        // A real call is made and hung up, so History has exactly one row.
        hangUp(call("447700900444"), "447700900444")
        nav(R.id.navigation_history)
        val history = find<RecyclerView>(R.id.callLogsRecyclerView)
        // If the wait fails, the message lists the screen's texts.
        assertTrue("rows: " + host.screenTexts(), host.idleUntil { history.childCount == 1 })
        click(R.id.addContactImageButton, history.getChildAt(0))
        (ShadowAlertDialog.getLatestDialog() as AppCompatAlertDialog).listView.performItemClick(null, 0, 0)
        host.idle()
        // Choosing the dialog's first entry opens the form with the call's number already filled
        // in.
        assertEquals("447700900444", find<EditText>(R.id.primaryNumberEditText).text.toString())
        find<EditText>(R.id.firstnameEditText).setText("Hana")
        find<View>(R.id.submitButton).performClick()
        assertTrue(host.idleUntil { host.activity is MainActivity })
        // Once saved, the History row shows the first name with its trailing space.
        assertTrue(host.idleUntil { "Hana " in host.screenTexts(history) })

        nav(R.id.navigation_messages)
        val conversations = find<RecyclerView>(R.id.conversationsRecyclerView)
        // No device contacts are registered in this test, so that conversation is listed under its
        // bare number.
        assertTrue(host.idleUntil { "447700900888" in host.screenTexts(conversations) })
        (0 until conversations.childCount).map { conversations.getChildAt(it) }.first { "447700900888" in host.screenTexts(it) }.performClick()
        afterTap()
        val main = host.activity as MainActivity
        // The action bar titles the thread with the number while no contact is saved for it.
        assertEquals("447700900888", main.supportActionBar!!.title)
        shadowOf(main).clickMenuItem(R.id.menu_add_contact)
        (ShadowAlertDialog.getLatestDialog() as AppCompatAlertDialog).listView.performItemClick(null, 0, 0)
        host.idle()
        assertEquals("447700900888", find<EditText>(R.id.primaryNumberEditText).text.toString())
        find<EditText>(R.id.firstnameEditText).setText("Ivor")
        find<View>(R.id.submitButton).performClick()
        assertTrue(host.idleUntil { host.activity is MainActivity })
        // After saving, the open thread's title changes to the new first name without reopening
        // the thread.
        assertEquals("Ivor", main.supportActionBar!!.title)
    }

    /**
     * Covers the device phone book: listing, search by name or by digits, the call and message
     * actions, and the new-contact button that hands off to the system editor.
     */
    @Test
    fun phoneContactsAreListedSearchedCalledMessagedAndAddedInTheSystemEditor() {
        phoneBook()
        start()
        var page = contactsTab(2, R.id.phoneContactsRecyclerView, "Dana Device")
        type(R.id.searchEditText, "Eli", page)
        // Searching by name gives the row's two labels, the name and the number, with the number
        // in its +44 form without the plus.
        assertEquals(listOf("E", "EL", "Eli Handset", "447700900222"), texts(R.id.phoneContactsRecyclerView, page))
        // A search on digits of the display number also finds the contact.
        type(R.id.searchEditText, "900111", page)
        click(R.id.callImageButton, row(R.id.phoneContactsRecyclerView, "Dana Device", page))
        // The dial pad receives the display number with its space removed, 07700 900111 becoming
        // 07700900111, not the +44 form.
        assertEquals("07700900111", dialerNumber())

        page = contactsTab(2, R.id.phoneContactsRecyclerView, "Dana Device")
        click(R.id.newContactButton, page)
        // host.otherApps records intents sent to other apps; the new-contact button sends
        // ACTION_INSERT with the raw-contact type.
        assertEquals(Intent.ACTION_INSERT, host.otherApps.last().action)
        assertEquals(ContactsContract.RawContacts.CONTENT_TYPE, host.otherApps.last().type)
        click(R.id.messageImageButton, row(R.id.phoneContactsRecyclerView, "Eli Handset", page))
        // The message action uses the +44 form without its plus: +447700900222 becomes
        // 447700900222.
        assertEquals("447700900222", openedConversation().number)
    }

    /**
     * A contact without a number and one with a number share a row through recycling; the row used
     * for the second must show its call button, and leaving must close every cursor the phone book
     * handed out.
     */
    @Test
    fun aPhoneContactRowRecycledFromOneWithoutANumberOffersTheCallAndLeavingClosesTheQueries() {
        // The first contact has neither a display nor a normalised number.
        val book = DeviceContacts().add(1, "Pat Nonumber", null, null).add(2, "Pat Phone", "07700 900111", "+447700900111")
        book.register()
        start()
        val page = contactsTab(2, R.id.phoneContactsRecyclerView, "Pat Phone")
        // Narrowing the search to the second contact rebinds a row, so its call button must be
        // made visible again.
        type(R.id.searchEditText, "Pat P", page)
        assertTrue(find<View>(R.id.callImageButton, row(R.id.phoneContactsRecyclerView, "Pat Phone", page)).isShown)
        nav(R.id.navigation_dialer)
        // book.opened holds each cursor opened on this phone book; none may remain open after the
        // screen is left.
        assertEquals(0, book.opened.count { !it.isClosed })
    }

    /**
     * After linking, a fourth tab titled Cloud lists the cloud contacts, and its search, call and
     * message actions behave as on the other tabs.
     */
    @Test
    fun zohoContactsOnceLinkedAreFetchedListedSearchedCalledAndMessaged() {
        start()
        linkZoho()
        nav(R.id.navigation_contacts)
        assertEquals("Cloud", find<TabLayout>(R.id.tabLayout).getTabAt(3)!!.text)
        var page = contactsTab(3, R.id.cloudContactsRecyclerView, "Quayside Ltd")
        type(R.id.searchEditText, "Tay", page)
        // Cloud rows carry a two-letter label, the name and the number, with no one-letter label.
        assertEquals(listOf("TC", "Taylor Crmfield", "447700900321"), texts(R.id.cloudContactsRecyclerView, page))
        click(R.id.callImageButton, row(R.id.cloudContactsRecyclerView, "Taylor Crmfield", page))
        assertEquals("447700900321", dialerNumber())

        page = contactsTab(3, R.id.cloudContactsRecyclerView, "Avery Leadsworth")
        click(R.id.messageImageButton, row(R.id.cloudContactsRecyclerView, "Avery Leadsworth", page))
        assertEquals("442079460999", openedConversation().number)
        // A conversation opened from a cloud row carries that contact's name in zohoName.
        assertEquals("Avery Leadsworth", openedConversation().zohoName)
    }

    /**
     * During an answered call, the transfer button's first choice opens contacts in selection
     * mode; tapping a row asks for confirmation and then transfers the call to that row's number.
     */
    @Test
    fun aCallTransferOpensContactsToSelectAndTheChosenRowTransfersTheCall() {
        start()
        val call = call("441632960999")
        click(R.id.callTransferButtonLayout)
        (ShadowAlertDialog.getLatestDialog() as AppCompatAlertDialog).listView.performItemClick(null, 0, 0)
        host.idle()
        // The screen on top was opened with Contact_select true in its arguments.
        assertEquals(true, top().arguments?.getBoolean("Contact_select"))

        // In selection mode the row tap raises a confirmation that names the contact and its
        // number.
        row(R.id.savedContactsRecyclerView, "Casey Demo", contactsTab(0, R.id.savedContactsRecyclerView, "Casey Demo"))
        val confirm = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals("Are you sure you want to transfer this call to Casey Demo (442079460123)?", shadowOf(confirm).message)
        // Unlike the delete dialog, this confirmation is a framework AlertDialog and goes ahead on
        // its positive button.
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        assertTrue(host.idleUntil { call.transferTarget == "442079460123" })
    }

    /**
     * A number that matches a cloud contact is named on the call screen and in History; a
     * conversation whose number matches only a device contact is listed by number but titled with
     * that contact's name once opened.
     */
    @Test
    fun knownNumbersAreNamedOnTheCallScreenInHistoryAndInConversations() {
        phoneBook()
        start()
        linkZoho()
        val call = call("442079460999")
        assertTrue(host.screenTexts().contains("Avery Leadsworth"))
        hangUp(call, "442079460999")
        nav(R.id.navigation_history)
        assertTrue(host.idleUntil { host.screenTexts().contains("Avery Leadsworth") })

        nav(R.id.navigation_messages)
        val conversations = find<RecyclerView>(R.id.conversationsRecyclerView)
        assertTrue(host.idleUntil { host.screenTexts(conversations).containsAll(listOf("Morgan Testwell", "447700900888")) })
        (0 until conversations.childCount).map { conversations.getChildAt(it) }.first { "447700900888" in host.screenTexts(it) }.performClick()
        afterTap()
        assertEquals("Orla Order", (host.activity as MainActivity).supportActionBar!!.title)
    }
}
