/*
 * Robolectric tests of FcmMessagesService: each test builds the service and feeds it pushes or new
 * tokens, then checks the database, the Messages screen and notifications. Helpers from
 * MessagingTest's companion log the host in, open the messages tab, read list rows and count rows
 * matching an SQL condition. A push's data is a flat string map, and its mode picks the handling:
 * a received SMS, an SMS sent elsewhere, or messages marked read. The token test sends tokens to
 * the host's server, which needs the JVM's HttpURLConnection to accept PATCH.
 */
package co.uk.obvitia.softphone.services

import android.app.NotificationManager
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import co.uk.obvitia.softphone.AppHost
import co.uk.obvitia.softphone.R
import co.uk.obvitia.softphone.TestSupport
import co.uk.obvitia.softphone.fragments.MessagingTest.Companion.count
import co.uk.obvitia.softphone.fragments.MessagingTest.Companion.later
import co.uk.obvitia.softphone.fragments.MessagingTest.Companion.loggedIn
import co.uk.obvitia.softphone.fragments.MessagingTest.Companion.openMessagesTab
import co.uk.obvitia.softphone.fragments.MessagingTest.Companion.rows
import co.uk.obvitia.softphone.models.FirebaseToken
import co.uk.obvitia.softphone.utilities.DatabaseHandler
import co.uk.obvitia.softphone.utilities.Storage
import com.google.firebase.messaging.RemoteMessage
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.lang.reflect.Field
import java.net.HttpURLConnection

@RunWith(RobolectricTestRunner::class)
class FcmMessagesServiceTest {

    private val host = AppHost()

    @After
    fun tearDown() = host.stop()

    /** The service as Firebase creates it for a push. */
    private fun service() = Robolectric.buildService(FcmMessagesService::class.java).create().get()

    /**
     * Wraps the pairs as a RemoteMessage's data and idles, so that the database and list updates
     * land before the test asserts.
     */
    private fun FcmMessagesService.push(vararg data: Pair<String, String>) {
        onMessageReceived(RemoteMessage.Builder("501@fcm.googleapis.com").setData(mapOf(*data)).build())
        host.idle()
    }

    /**
     * Builds a push for the conversation between the fixed local number and 447700900123; the
     * segment and transaction ids derive from id, e.g. 2001 gives "seg-2001" and "tx-2001", and
     * every value is sent as a string.
     */
    private fun sms(mode: Int, id: Int, text: String, direction: String) = arrayOf("mode" to "$mode", "id" to "$id",
        "message" to text, "local_number" to "441632960100", "foreign_number" to "447700900123", "direction" to direction,
        "segment" to "seg-$id", "transaction_id" to "tx-$id", "datetime" to "1767000000", "complete_message_received" to "1")

    /** Android's HttpURLConnection sends PATCH; the JVM's refuses any method missing from its list. */
    private fun httpSendsPatchAsOnAndroid() {
        // The allowed methods sit in a private static array of HttpURLConnection.
        val field = Class.forName(HttpURLConnection::class.java.name).getDeclaredField("methods")
        // Unsafe is reached by reflection; its static field base and offset read the array object
        // itself rather than a copy.
        val unsafe = Class.forName("sun.misc.Unsafe").getDeclaredField("theUnsafe").apply { isAccessible = true }.get(null)
        val u = unsafe.javaClass
        @Suppress("UNCHECKED_CAST")
        val methods = u.getMethod("getObject", Any::class.java, Long::class.java).invoke(unsafe,
            u.getMethod("staticFieldBase", Field::class.java).invoke(unsafe, field),
            u.getMethod("staticFieldOffset", Field::class.java).invoke(unsafe, field)) as Array<String>
        // The shared static array is changed in place, so every later connection in this JVM
        // accepts PATCH and no longer TRACE; the check makes a repeat call change nothing.
        if ("PATCH" !in methods) methods[methods.indexOf("TRACE")] = "PATCH"
    }

    @Test
    fun pushedSmsAreStoredShownAndNotifiedAndReadMarksApplied() {
        host.loggedIn()
        host.openMessagesTab()
        val fcm = service()

        fcm.push(*sms(FcmMessagesService.MODE_NEW_SMS_RECEIVED, 2001, "Are you there?", "received"))
        // The third text of the row is the unread count, 2 for this conversation after the push.
        assertEquals(listOf("Morgan Testwell", "Are you there?", "2"), host.rows(R.id.conversationsRecyclerView)[0])
        val manager = TestSupport.context.getSystemService(NotificationManager::class.java)
        val notification = shadowOf(manager).getNotification(FcmMessagesService.NEW_MESSAGE_NOTIFICATION_ID)
        assertEquals("Morgan Testwell: Are you there?", "${shadowOf(notification).contentTitle}: ${shadowOf(notification).contentText}")

        // The notification's content intent is started as the next activity and opens the
        // conversation's thread.
        host.start(shadowOf(notification.contentIntent).savedIntent)
        host.later()
        assertTrue(host.screenTexts().containsAll(listOf("Great, thank you!", "Are you there?")))

        fcm.push(*sms(FcmMessagesService.MODE_SMS_SENT, 2002, "Sent from the web", "sent"))
        assertTrue("Sent from the web" in host.screenTexts())
        // The sent push is stored as one row with direction 1.
        assertEquals(1, count("messages WHERE id = 2002 AND direction = 1"))

        // Two unread messages from another number come with the seeded data; the read push clears
        // them by foreign_number.
        assertEquals(2, count("messages WHERE read = 0 AND foreign_number = '447700900888'"))
        fcm.push("mode" to "${FcmMessagesService.MODE_MESSAGES_READ}", "foreign_number" to "447700900888")
        assertEquals(0, count("messages WHERE read = 0 AND foreign_number = '447700900888'"))
        host.activity.onBackPressed()
        host.later()
        // Back on the list, each conversation shows its latest message, Morgan Testwell's now the
        // one sent from the web.
        assertEquals(listOf(listOf("Morgan Testwell", "Sent from the web"), listOf("447700900888", "Thanks, noted.")),
            host.rows(R.id.conversationsRecyclerView))
    }

    @Test
    fun aPushShowsTheConversationListThatWasEmpty() {
        host.loggedIn()
        DatabaseHandler.getInstance(TestSupport.context).writableDatabase.execSQL("DELETE FROM messages")
        host.openMessagesTab()
        val list = host.activity.findViewById<View>(R.id.conversationsRecyclerView)
        // The list stays hidden while there are no messages and is shown once the push stores one.
        assertFalse(list.isShown)
        service().push(*sms(FcmMessagesService.MODE_NEW_SMS_RECEIVED, 2001, "Are you there?", "received"))
        assertTrue(list.isShown)
        assertEquals(listOf("Morgan Testwell", "Are you there?", "1"), host.rows(R.id.conversationsRecyclerView)[0])
    }

    @Test
    fun aTappedConversationOpensThoughAPushReordersTheListBeforeItsThreadShows() {
        host.loggedIn()
        host.openMessagesTab()
        val rows = host.activity.findViewById<RecyclerView>(R.id.conversationsRecyclerView)
        (0 until rows.childCount).map { rows.getChildAt(it) }.first { "Morgan Testwell" in host.screenTexts(it) }.performClick()
        service().push(*sms(FcmMessagesService.MODE_NEW_SMS_RECEIVED, 2001, "Are you there?", "received"))
        host.later()
        assertTrue(host.screenTexts().containsAll(listOf("Great, thank you!", "Are you there?")))
    }

    @Test
    fun aNewPushTokenIsPostedThenPatchedAlsoInAProcessFirebaseStarts() {
        httpSendsPatchAsOnAndroid()
        host.loggedIn()
        service().onNewToken("token-1")
        // serverToken is set once the post has succeeded.
        assertTrue(host.idleUntil { FirebaseToken.serverToken == "token-1" })
        assertEquals(listOf("token-1"), host.server.firebaseTokens())

        // The app is closed; Firebase starts a process for the service alone, where no activity
        // has set Storage up (the host's process start sets it for the unit tests).
        host.startProcess()
        Storage.applicationContext = null
        service().onNewToken("token-2")
        // The second token replaces the first on the server rather than being added beside it.
        assertTrue(host.idleUntil { host.server.firebaseTokens() == listOf("token-2") })
    }
}
