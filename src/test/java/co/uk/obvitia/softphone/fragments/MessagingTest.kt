/*
 * Tests the messaging screens against the test server: the start-up sync into the local database,
 * the conversation list, an open thread with sending, templates and its menu, the new-message
 * contact picker, and MainActivity opened with extras. Most tests start with loggedIn, which
 * resets the app's process-wide model state, launches, logs in and waits until the database holds
 * the server's seeded rows. Local state is read with count queries on the app's database and
 * remote state by parsing the server's JSON, so a test can check both sides of a sync. Delays in
 * the app are crossed with later, which advances the main looper's clock.
 */
package co.uk.obvitia.softphone.fragments

import android.app.Activity
import android.app.Application
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.content.pm.ProviderInfo
import android.database.MatrixCursor
import android.graphics.drawable.GradientDrawable
import android.net.Uri
import android.os.Looper
import android.provider.ContactsContract
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.RecyclerView
import co.uk.obvitia.softphone.AppHost
import co.uk.obvitia.softphone.R
import co.uk.obvitia.softphone.TestSupport
import co.uk.obvitia.softphone.activities.AddContactActivity
import co.uk.obvitia.softphone.activities.MainActivity
import co.uk.obvitia.softphone.activities.MessagingContactsActivity
import co.uk.obvitia.softphone.models.Contact
import co.uk.obvitia.softphone.models.Message
import co.uk.obvitia.softphone.models.Number
import co.uk.obvitia.softphone.models.SmsTemplates
import co.uk.obvitia.softphone.utilities.DatabaseHandler
import co.uk.obvitia.softphone.utilities.Storage
import com.google.android.material.bottomnavigation.BottomNavigationView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import java.net.HttpURLConnection
import java.net.URL
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class MessagingTest {

    /**
     * Each test gets its own host, which tearDown stops after the test.
     */
    private val host = AppHost()

    @After
    fun tearDown() = host.stop()

    companion object {
        /** The app's process-wide fetch flags and listeners as a new process has them: the host leaves them as the last test left them. */
        fun freshModels() {
            Number.handleLogout(); Message.handleLogout(); SmsTemplates.handleLogout(); Contact.handleLogout()
        }

        // The argument follows FROM, so a caller can pass a table name with a WHERE clause, as in
        // "messages WHERE read = 0"; the count is the first column of the single result row, and
        // use closes the cursor.
        fun count(sql: String) = DatabaseHandler.getInstance(TestSupport.context).readableDatabase
            .rawQuery("SELECT COUNT(*) FROM $sql", null).use { it.moveToFirst(); it.getInt(0) }

        // The defaults match the seeded server: 6 messages, 3 templates, 4 contacts and 2 numbers;
        // the idleUntil result is returned for the caller to assert.
        fun AppHost.synced(messages: Int = 6) = idleUntil {
            count("messages") == messages && count("smsTemplates") == 3 && count("contacts") == 4 && count("numbers") == 2
        }

        /** Launch, log in and wait for the start-up sync. */
        fun AppHost.loggedIn(messages: Int = 6) {
            // The reset comes before launch, so the launch's sync starts from the state a new
            // process has.
            freshModels()
            launch()
            logIn()
            // A test that added messages on the server passes the larger total, and the wait fails
            // if the sync stops short of it.
            assertTrue(synced(messages))
        }

        /** Lets [ms] of the main looper's clock pass (delayed taps, menu invalidation). */
        fun AppHost.later(ms: Long = 300) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))
            // Idles after the clock moves, so work posted by the delayed tasks runs too.
            idle()
        }

        fun AppHost.openMessagesTab() {
            // The item's view is clicked as a tap, then the clock is advanced for the delayed
            // work.
            activity.findViewById<View>(R.id.navigation_messages).performClick()
            later()
        }

        // One list of texts per attached row, in child order.
        fun AppHost.rows(id: Int): List<List<String>> = activity.findViewById<RecyclerView>(id).let { rv ->
            (0 until rv.childCount).map { screenTexts(rv.getChildAt(it)) }
        }

        // Only attached rows are searched, and first throws when no row shows the text.
        fun AppHost.tapRow(id: Int, text: String) {
            val rv = activity.findViewById<RecyclerView>(id)
            (0 until rv.childCount).map { rv.getChildAt(it) }.first { text in screenTexts(it) }.performClick()
            later()
        }
    }

    private fun dialogItems(): List<String> {
        // Reads the items of the newest AppCompat dialog through its list adapter, as strings.
        val list = (ShadowDialog.getLatestDialog() as androidx.appcompat.app.AlertDialog).listView
        return (0 until list.adapter.count).map { list.adapter.getItem(it).toString() }
    }

    private fun chooseDialogItem(index: Int) {
        val list = (ShadowDialog.getLatestDialog() as androidx.appcompat.app.AlertDialog).listView
        // The adapter's own view for the item is passed, so the click listener receives a real
        // item view, a position and an id.
        list.performItemClick(list.adapter.getView(index, null, list), index, index.toLong())
        host.later()
    }

    /**
     * Parses the server's stored data and returns its messages array as objects, in array order.
     */
    private fun serverMessages() = org.json.JSONObject(host.server.dataJson()).getJSONArray("messages")
        .let { a -> (0 until a.length()).map { a.getJSONObject(it) } }

    /**
     * The toolbar's menu on the current activity, used to check item visibility and to fire items.
     */
    private fun menu() = host.activity.findViewById<Toolbar>(R.id.main_toolbar).menu

    /** Another client of the account sends [n] SMS from number 31 (the server's own API). */
    private fun sendElsewhere(n: Int) = repeat(n) { i ->
        val c = URL(host.server.baseUrl() + "/api/v1/sms/send").openConnection() as HttpURLConnection
        c.requestMethod = "POST"
        c.doOutput = true
        c.setRequestProperty("Authorization", "Bearer " + host.server.issueToken())
        // The plus in "Bulk+$i" is form encoding for a space, so the message texts are Bulk 0,
        // Bulk 1 and so on.
        c.outputStream.use { it.write("message=Bulk+$i&from_number=31&to_number=447700900777".toByteArray()) }
        // A non-200 answer fails the test while it is still being set up.
        assertEquals(200, c.responseCode)
    }

    /**
     * Checks the paged sync, template storage, and that a later sync drops the messages of a
     * number the server no longer lists.
     */
    @Test
    fun syncAtStartPagesMessagesStoresTemplatesAndDropsMessagesOfRemovedNumbers() {
        // These are sent before login, so they are on the server when the first sync runs: 6
        // seeded messages plus 101 gives 107.
        sendElsewhere(101)
        // 107 messages come in two pages of at most 100, the second after last_id.
        host.loggedIn(messages = 107)

        // A number of an earlier session that the server no longer lists, with a message.
        val db = DatabaseHandler.getInstance(TestSupport.context).writableDatabase
        // Values are positional, so they must follow the tables' column order.
        db.execSQL("INSERT INTO numbers VALUES (33, '441632960999', 'Old', NULL, 1, 1, 0, 1)")
        db.execSQL("INSERT INTO messages VALUES (5000, 'Old line', 's-5000', '441632960999', '447700900123', 't', 0, 1, 1)")
        // Relaunching runs the sync again against the same database.
        host.launch()
        assertTrue(host.idleUntil { count("messages WHERE local_number = '441632960999'") == 0 })
        // The total stays at 107, so only the message of the removed number was dropped.
        assertEquals(107, count("messages"))
    }

    /**
     * Each row lists the contact name or the bare number, then the last message and a third text;
     * tapping opens the thread, and back returns to the list with its new-message button.
     */
    @Test
    fun conversationsListNewestFirstOpensThreadsAndNewMessage() {
        host.loggedIn()
        host.openMessagesTab()

        assertEquals(listOf(listOf("447700900888", "Thanks, noted.", "2"), listOf("Morgan Testwell", "Great, thank you!", "1")),
            host.rows(R.id.conversationsRecyclerView))
        host.tapRow(R.id.conversationsRecyclerView, "Morgan Testwell")
        assertTrue(host.screenTexts().containsAll(listOf("Morgan Testwell", "Hi, is the engineer still coming today?", "Great, thank you!")))

        host.activity.onBackPressed()
        host.later()
        assertTrue(host.activity.findViewById<View>(R.id.newMessageButton).isShown)
        host.activity.findViewById<View>(R.id.newMessageButton).performClick()
        host.idle()
        assertTrue(host.activity is MessagingContactsActivity)
    }

    /**
     * Answers only a phone-number query for contact 7, with two rows of types 2 and 3; any other
     * query gets an empty cursor with the same columns, and writes change nothing.
     */
    class PhoneContacts : ContentProvider() {
        override fun onCreate() = true
        override fun query(uri: Uri, p: Array<out String>?, sel: String?, args: Array<out String>?, o: String?) =
            MatrixCursor(arrayOf("contact_id", "data2", "data1", "display_name")).apply {
                // The match needs the exact selection string and argument, so it depends on how
                // the app builds its query.
                if (uri == ContactsContract.CommonDataKinds.Phone.CONTENT_URI && sel == "contact_id = ?" && args?.toList() == listOf("7")) {
                    addRow(arrayOf(7, 2, "020 7946 0111", "Pat Phone"))
                    addRow(arrayOf(7, 3, "+44 7700 900123", "Pat Phone"))
                }
            }
        override fun getType(uri: Uri): String? = null
        override fun insert(uri: Uri, values: ContentValues?): Uri? = null
        override fun delete(uri: Uri, s: String?, a: Array<out String>?) = 0
        override fun update(uri: Uri, v: ContentValues?, s: String?, a: Array<out String>?) = 0
    }

    /**
     * Opens the new-message screen from the messages tab and returns that activity, so its views
     * stay reachable after the host moves on.
     */
    private fun openMessagingContacts(): Activity {
        host.openMessagesTab()
        host.activity.findViewById<View>(R.id.newMessageButton).performClick()
        host.idle()
        return host.activity.also { assertTrue(it is MessagingContactsActivity) }
    }

    /**
     * Three ways into a thread from the new-message screen: filtering and tapping a contact,
     * typing a number, and picking a phone contact's number.
     */
    @Test
    fun messagingContactsFilterTypeOrPickAPhoneContactToOpenItsThread() {
        host.loggedIn()
        var contacts = openMessagingContacts()
        contacts.findViewById<EditText>(R.id.customNumberEditText).setText("mor")
        // Filtering by part of a name leaves one row: initials, name and number.
        assertTrue(host.idleUntil { host.rows(R.id.messageContactsRecyclerView) == listOf(listOf("MT", "Morgan Testwell", "447700900123")) })
        host.tapRow(R.id.messageContactsRecyclerView, "Morgan Testwell")
        assertTrue(host.activity is MainActivity && "Great, thank you!" in host.screenTexts())

        contacts = openMessagingContacts()
        // A typed number shows a separate view for that number, which opens its thread when
        // clicked.
        contacts.findViewById<EditText>(R.id.customNumberEditText).setText("447700900888")
        host.idle()
        val typed = contacts.findViewById<View>(R.id.customNumberView)
        assertEquals(listOf("44", "447700900888"), host.screenTexts(typed))
        typed.performClick()
        host.later()
        assertTrue(host.activity is MainActivity && "Thanks, noted." in host.screenTexts())

        // The phone's contacts app answers ACTION_PICK with a contact Uri its provider knows.
        Robolectric.buildContentProvider(PhoneContacts::class.java).create(ProviderInfo().apply { authority = ContactsContract.AUTHORITY })
        // The provider is registered under the contacts authority before the pick, so the app's
        // query for contact 7 reaches PhoneContacts.
        contacts = openMessagingContacts()
        contacts.findViewById<View>(R.id.messagingContactsButton).performClick()
        // The pick intent is taken from the application's shadow and answered with a result
        // carrying contact 7's Uri.
        val pick = shadowOf(TestSupport.context as Application).nextStartedActivity
        assertEquals(Intent.ACTION_PICK, pick.action)
        shadowOf(contacts).receiveResult(pick, Activity.RESULT_OK,
            Intent().setData(Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI, "7")))
        host.idle()
        val choose = ShadowAlertDialog.getLatestAlertDialog()
        // Phone types 2 and 3 are labelled Mobile and Work, and each number is shown as the
        // provider gave it.
        assertEquals(listOf("Mobile: 020 7946 0111", "Work: +44 7700 900123"),
            (0 until choose.listView.adapter.count).map { choose.listView.adapter.getItem(it).toString() })
        // The second number, +44 7700 900123, opens the same thread as the stored 447700900123, so
        // the picked number is matched in that form.
        shadowOf(choose).clickOnItem(1)
        host.later()
        assertTrue(host.activity !== contacts && "Great, thank you!" in host.screenTexts())
    }

    /**
     * Checks an open thread end to end: marking read on both sides, the number and template
     * pickers, the length counter, sending with its bubble colours, and the menu's call and
     * add-contact items.
     */
    @Test
    fun threadSendsCountsInsertsTemplatesMarksReadAndOffersCallAndAddContact() {
        host.loggedIn()
        host.openMessagesTab()
        host.tapRow(R.id.conversationsRecyclerView, "Morgan Testwell")
        // Opening marks the conversation read, here and on the server.
        assertTrue(host.idleUntil { count("messages WHERE read = 0 AND foreign_number = '447700900123'") == 0 })
        // Opening the thread also marks the message with id 1003 read on the server.
        assertEquals(1, serverMessages().first { it.getInt("id") == 1003 }.getInt("msg_read"))
        val main = host.activity
        val rv = main.findViewById<RecyclerView>(R.id.messages_recycler_view)
        // Rows are read in child order, newest first, each from the sender or the receiver text
        // view as chosen by its view holder type.
        assertEquals(listOf("Great, thank you!", "Yes, between 2 and 4pm.", "Hi, is the engineer still coming today?"),
            (0 until rv.childCount).map { rv.getChildAt(it).findViewById<TextView>(
                if (rv.getChildViewHolder(rv.getChildAt(it)) is co.uk.obvitia.softphone.recyclerview.MessagesSentViewHolder)
                    R.id.messages_chat_sender_text_view else R.id.messages_chat_receiver_text_view).text.toString() })

        main.findViewById<View>(R.id.message_compose_number_round_card_view).performClick()
        host.idle()
        // The picker offers the account's sending numbers by label and number, one here.
        assertEquals(listOf("Main line (441632960100)"), dialogItems())
        chooseDialogItem(0)
        assertEquals("1", main.findViewById<TextView>(R.id.message_compose_number_text_view).text.toString())

        val compose = main.findViewById<EditText>(R.id.message_compose_edit_text)
        val counter = main.findViewById<TextView>(R.id.msgLengthIndicator)
        // The counter's output is checked for 145 and for 310 characters; it updates as soon as
        // setText changes the field, with no idle.
        compose.setText("x".repeat(145))
        assertEquals("5", counter.text.toString())
        compose.setText("x".repeat(310))
        assertEquals("310(3)", counter.text.toString())

        main.findViewById<View>(R.id.message_templates_round_card_view).performClick()
        host.idle()
        assertEquals(listOf("Greeting", "Missed call", "Appointment"), dialogItems())
        // The field is emptied first, so the result is the chosen template alone, filled with the
        // contact's name and number.
        compose.setText("")
        chooseDialogItem(1)
        assertEquals("Hi Morgan Testwell, we tried to call you on 447700900123. Please call us back.", compose.text.toString())

        // Adapter position 0 is the newest message, which after sending is the outgoing one.
        fun bubble() = rv.findViewHolderForAdapterPosition(0)!!.itemView.findViewById<TextView>(R.id.messages_chat_sender_text_view)
        fun colour() = (bubble().background as GradientDrawable).color!!.defaultColor
        main.findViewById<View>(R.id.message_send_image_button).performClick()
        // A layout pass as the next frame draws it, before the server's answer is delivered.
        rv.requestLayout()
        // Measuring and laying out at the current size binds the new bubble before any idle, so
        // its sending colour can be checked before the server answers.
        rv.measure(View.MeasureSpec.makeMeasureSpec(rv.width, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(rv.height, View.MeasureSpec.EXACTLY))
        rv.layout(rv.left, rv.top, rv.right, rv.bottom)
        assertEquals(main.getColor(R.color.bubble_sending), colour())
        // The colour turns to the sent colour once the server's answer has been handled.
        assertTrue(host.idleUntil { colour() == main.getColor(R.color.bubble_sent) })
        assertEquals("Hi Morgan Testwell, we tried to call you on 447700900123. Please call us back.", bubble().text.toString())
        // Exactly one outgoing row with that text is stored locally, and the server's last message
        // goes to the contact's number.
        assertEquals(1, count("messages WHERE direction = 1 AND message LIKE 'Hi Morgan%'"))
        assertEquals("447700900123 Hi Morgan", serverMessages().last().let { it.getString("foreign_number") + " " + it.getString("message").take(9) })

        // The add-contact item is hidden for a saved contact and shown for a number without one.
        assertFalse(menu().findItem(R.id.menu_add_contact).isVisible)
        menu().performIdentifierAction(R.id.menu_call, 0)
        host.later()
        // The call item leaves the thread for the dial pad, with the conversation's number filled
        // in.
        assertEquals("447700900123", main.findViewById<EditText>(R.id.dialer_number_input).text.toString())

        host.openMessagesTab()
        host.tapRow(R.id.conversationsRecyclerView, "447700900888")
        assertTrue(menu().findItem(R.id.menu_add_contact).isVisible)
        menu().performIdentifierAction(R.id.menu_add_contact, 0)
        host.idle()
        // Adding a contact offers two destinations; the first opens the form with the number
        // filled in.
        assertEquals(listOf("Examplecorp Contacts", "Phone Contacts"), dialogItems())
        chooseDialogItem(0)
        assertTrue(host.activity is AddContactActivity)
        assertEquals("447700900888", host.activity.findViewById<EditText>(R.id.primaryNumberEditText).text.toString())
    }

    /**
     * Templates that arrive after a thread has opened make its templates button appear without
     * reopening the thread.
     */
    @Test
    fun templatesFetchedWhileAThreadIsOpenAreOffered() {
        host.loggedIn()
        // none synced yet
        DatabaseHandler.getInstance(TestSupport.context).writableDatabase.execSQL("DELETE FROM smsTemplates")
        // The last-updated time is reset together with the table, so no earlier fetch is recorded.
        Storage.setLong("sms_templates_last_updated_at", 0)
        host.openMessagesTab()
        host.tapRow(R.id.conversationsRecyclerView, "Morgan Testwell")
        val templates = host.activity.findViewById<View>(R.id.message_templates_round_card_view)
        // With no templates stored, the button is hidden.
        assertFalse(templates.isShown)

        SmsTemplates.fetch(host.activity)
        assertTrue(host.idleUntil { templates.isShown })
        templates.performClick()
        host.idle()
        assertEquals(listOf("Greeting", "Missed call", "Appointment"), dialogItems())
    }

    /**
     * MainActivity started with a conversation extra opens that thread under the messages item,
     * and the two view flags select messages or history.
     */
    @Test
    fun mainActivityOpenedWithAConversationOrAViewFlagShowsIt() {
        host.loggedIn()
        // The lambda reads host.activity on each call, so it sees whichever activity host.start
        // created last.
        val nav = { host.activity.findViewById<BottomNavigationView>(R.id.nav_view).selectedItemId }

        host.start(Intent(TestSupport.context, MainActivity::class.java)
            .putExtra(MainActivity.EXTRA_MESSAGE_CONVERSATION_TO_DISPLAY, "447700900123"))
        host.later()
        assertTrue(host.screenTexts().containsAll(listOf("Hi, is the engineer still coming today?", "Great, thank you!")))
        assertEquals(R.id.navigation_messages, nav())
        host.activity.onBackPressed()
        host.later()
        // The row now has two texts: the third it shows on a fresh list, 1 for this contact, is
        // gone after the thread was opened.
        assertEquals(listOf("Morgan Testwell", "Great, thank you!"), host.rows(R.id.conversationsRecyclerView)[1])

        host.start(Intent(TestSupport.context, MainActivity::class.java).putExtra(MainActivity.EXTRA_SHOW_CONVERSATIONS_VIEW, true))
        host.later()
        assertEquals(R.id.navigation_messages, nav())
        // Both seeded conversations are listed.
        assertEquals(2, host.rows(R.id.conversationsRecyclerView).size)

        host.start(Intent(TestSupport.context, MainActivity::class.java).putExtra(MainActivity.EXTRA_SHOW_HISTORY_VIEW, true))
        host.later()
        assertEquals(R.id.navigation_history, nav())
        // The history flag also puts HistoryFragment last in the fragment manager, so it is the
        // screen on top.
        assertTrue((host.activity as MainActivity).supportFragmentManager.fragments.last() is HistoryFragment)
    }
}
