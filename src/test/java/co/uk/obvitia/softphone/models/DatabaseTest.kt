/*
 * Exercises the model classes directly against the app's SQLite database, with no network. Rows
 * are written through the models or by raw inserts, then read back through the models' own
 * queries. Each test starts from TestSupport.freshApp(), and db is fetched from the
 * DatabaseHandler singleton on every use, so the tests work on the same handler the models use.
 * The checks cover schema repair, conversation grouping and unread counts, call log order,
 * duration and search, contact search by name, number and type, a malformed extensions update, and
 * deletes that leave the shared database open.
 */
package co.uk.obvitia.softphone.models

import android.content.ContentValues
import co.uk.obvitia.softphone.TestSupport
import co.uk.obvitia.softphone.utilities.DatabaseHandler
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DatabaseTest {

    private val context = TestSupport.context

    @Before
    fun setUp() {
        TestSupport.freshApp()
    }

    /**
     * A getter, not a stored value, so after close() the next access opens the database again and
     * runs the open-time checks.
     */
    private val db get() = DatabaseHandler.getInstance(context).writableDatabase

    /**
     * Builds a message in the server's JSON shape. id also fixes the default text m<id> and
     * transaction id t<id>, which later assertions use to tell messages apart.
     */
    private fun message(id: Int, foreign: String, direction: String, read: Int, datetime: Long, text: String = "m$id", local: String = "441234000001") =
        JSONObject(mapOf("id" to id, "message" to text, "local_number" to local, "foreign_number" to foreign,
            "direction" to direction, "segment" to "1", "transaction_id" to "t$id", "datetime" to datetime, "msg_read" to read))

    /**
     * Inserts straight into the table, bypassing the model, so tests set id and type themselves.
     * type defaults to 2.
     */
    private fun addContact(id: Int, first: String, last: String?, number: String, type: Int = 2) {
        db.insert("contacts", null, ContentValues().apply {
            put("id", id); put("user_id", 1); put("first_name", first); put("last_name", last); put("number", number)
            put("type", type); put("created_at", 0L); put("updated_at", 0L)
        })
    }

    @Test
    fun schemaHasEveryTableAtTheCurrentVersion() {
        // A table missing at the current version is created again when the database next opens.
        db.execSQL("DROP TABLE zohocontacts")
        // Closing forces the next db access to reopen the database, which is when the dropped
        // table is created again.
        DatabaseHandler.getInstance(context).close()
        assertEquals(DatabaseHandler.DATABASE_VERSION, db.version)
        // Reads every table name from SQLite's catalogue. The sequence ends after the cursor's
        // last row.
        val tables = db.rawQuery("SELECT name FROM sqlite_master WHERE type = 'table'", null).use {
            generateSequence { if (it.moveToNext()) it.getString(0) else null }.toSet()
        }
        assertEquals(true, tables.containsAll(listOf("cdr", "messages", "numbers", "contacts", "extensions", "smsTemplates", "zohocontacts")))
        // A call log row is written so clearDb has something to remove, and the last dialed number
        // must then be null.
        db.insert("cdr", null, ContentValues().apply { put("id", "x"); put("local_number", "1"); put("peer_number", "2")
            put("start_date", 0); put("end_date", 0); put("direction", 0); put("call_status", 0); put("hangup_cause", 0) })
        DatabaseHandler.clearDb(context)
        assertNull(CallLog.getLastDialedNumber(context))
    }

    @Test
    fun conversationsAreNewestFirstWithUnreadCountsAndNames() {
        addContact(1, "Ann", "Lee", "447700900001")
        Message.bulkInsert(JSONArray(listOf(
            message(1, "447700900001", "received", 0, 100),
            message(2, "447700900001", "received", 0, 300),
            message(3, "447700900001", "sent", 0, 200),
            message(4, "447700900002", "received", 1, 400),
        )), db)

        val conversations = Message.getConversations(context)
        // Ordered by newest message: the second number's message at 400 comes before 300.
        assertEquals(listOf("447700900002", "447700900001"), conversations.map { it.number })
        // The second number's only message is read, giving 0. The first has two unread received
        // messages, and its unread sent one at 200 is not counted, giving 2.
        assertEquals(listOf(0, 2), conversations.map { it.unreadCount })
        assertEquals("Ann", conversations[1].contact?.firstName)
        // m2 at 300 is the latest message, newer than the sent m3 at 200.
        assertEquals("m2", Message.getlastMessageForNumber("447700900001", context)?.message)

        // Messages of a removed number go, whatever the number's form.
        Message.bulkInsert(JSONArray(listOf(message(5, "447700900003", "received", 1, 500, local = "+441234000002"))), db)
        Message.deleteMessagesForNumbers(arrayOf(Number(2, "+441234000002", null, null, 1, 1, 0, 1)), context)
        assertNull(Message.getlastMessageForNumber("447700900003", context))

        Message.setMessagesRead("447700900001", context)
        assertEquals(0, Message.getConversationForNumber("447700900001", context)?.unreadCount)
    }

    @Test
    fun callLogListsNamesDirectionAndSearch() {
        addContact(1, "Ann", null, "447700900001")
        val answered = CallLog(localNumber = "1001", peerNumber = "447700900001", callDirection = CallLog.CallDirection.OUTGOING,
            callStatus = CallLog.CallStatus.ANSWERED, startDate = 1_000, answerDate = 2_000, endDate = 67_000)
        val missed = CallLog(localNumber = "1001", peerNumber = "447700900009", transfer_to = "01632960100", endDate = 90_000)
        answered.save(context)
        missed.save(context)

        val cursor = CallLog.getCursor(null, context, null)!!
        val logs = cursor.use { generateSequence { if (it.moveToNext()) CallLog.getCallLogFromCursor(it) else null }.toList() }
        assertEquals(listOf("447700900009", "447700900001"), logs.map { it.peerNumber })
        // First and last name are joined by a space, so a null last name leaves a trailing space.
        assertEquals("Ann ", logs[1].name)
        assertEquals("01:05", logs[1].getDuration())
        assertEquals("00:00", logs[0].getDuration())
        assertEquals("447700900009", CallLog.getLastDialedNumber(context))
        assertEquals("01632960100", logs[0].transfer_to)
        // The set limits the cursor to calls with those peer numbers.
        assertEquals(1, CallLog.getCursor(null, context, null, setOf("447700900009"))!!.use { it.count })

        // A name search finds the call whose peer number belongs to Ann.
        val found = CallLog.getCursor("Ann", context, null)!!.use { it.count }
        assertEquals(1, found)
    }

    @Test
    fun contactsSearchByNameOrNumberAndType() {
        addContact(1, "Ann", "Lee", "447700900001")
        addContact(2, "bob", null, "447700900002", type = 1)
        addContact(3, "Cal", null, "447700900003")

        // The cursor is already on its first row, so the sequence reads that row before moving on.
        assertEquals(listOf("Ann", "bob", "Cal"), Contact.getCursor(null, context, null, null)!!.use { c ->
            generateSequence(Contact.getContactFromCursor(c)) { if (c.moveToNext()) Contact.getContactFromCursor(c) else null }.map { it.firstName }.toList()
        })
        assertEquals(1, Contact.getCursor("Ann Lee", context, null, null)!!.use { it.count })
        // A number fragment matches within type 1, where the second contact is. With type 2
        // nothing matches and null is returned rather than an empty cursor.
        assertEquals(1, Contact.getCursor("0900002", context, 1, null)!!.use { it.count })
        assertNull(Contact.getCursor("0900002", context, 2, null))
        assertEquals("Ann Lee", Contact.getNameForNumber("447700900001", context))
    }

    @Test
    fun anExtensionsUpdateWithAMalformedEntryKeepsTheStoredExtensions() {
        val ext = { id: Int -> JSONObject(mapOf("id" to id, "name" to "E$id", "eid" to "7001$id", "email" to "e$id@example.com",
            "caller_id" to "1", "intercom" to "20$id", "is_blocked" to 0, "registered_at" to "")) }
        Extension.updateExtensions(arrayOf(JSONArray(listOf(ext(1), ext(2)))), context)
        // The second update has an entry without eid. Both stored extensions must still be there
        // afterwards.
        Extension.updateExtensions(arrayOf(JSONArray(listOf(ext(1), ext(2).apply { remove("eid") }))), context)
        assertEquals(listOf("E1", "E2"), Extension.get(context)?.map { it.name })
    }

    @Test
    fun deletingContactsAndCallLogsLeavesTheSharedDatabaseOpen() {
        addContact(1, "Ann", "Lee", "447700900001")
        for (delete in listOf({ Contact.deleteContact(1, context) }, { ZohoContact.deleteAll(context) }, { CallLog.deleteAll(context) })) {
            // Taken before each delete so the check covers the connection that was open before
            // that delete ran.
            val shared = db
            delete()
            assertTrue(shared.isOpen)
        }
        // Once the only contact is deleted, Contact.get returns null rather than an empty list.
        assertNull(Contact.get(null, context))
    }
}
