/*
 * Keeps SMS messages in the local "messages" table in step with the server and turns those rows
 * into Message and Conversation objects for callers. Sending starts in createAndSend, which builds
 * a SENDING placeholder with a random UUID reference and posts it through sendToServer; the
 * server's reply becomes a new SENT Message for the caller, and its row is inserted unless a
 * Firebase push already stored that id through fromFirebase. Receiving pages through the server
 * per number id in fetchMessagesForNumber, using a last-synced id kept in Storage, and replaces
 * those rows inside one transaction. The only shared in-memory state is the companion's
 * lifecycleListeners list: fetch and delete events go to it, and handleLogout empties it.
 */
package co.uk.obvitia.softphone.models

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import co.uk.obvitia.softphone.interfaces.VolleyResponseListener
import co.uk.obvitia.softphone.utilities.DatabaseHandler
import co.uk.obvitia.softphone.utilities.JSON
import co.uk.obvitia.softphone.utilities.Logger
import co.uk.obvitia.softphone.utilities.Storage
import co.uk.obvitia.softphone.utilities.Url
import co.uk.obvitia.softphone.utilities.VolleyRequest
import com.android.volley.DefaultRetryPolicy
import com.android.volley.Request
import com.android.volley.VolleyError
import java.io.Serializable
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

/**
 * A message built locally by createAndSend has id 0 and "pending" transactionId and segment until
 * the server answers. Messages read back from the DB carry the server id. date is in milliseconds
 * and read is 0 or 1.
 */
data class Message(
        val id: Int,
        var message: String,
        val localNumber: String,
        val foreignNumber: String,
        val direction: MessageDirection,
        val transactionId: String,
        val segment: String,
        val date: Long = System.currentTimeMillis(),
        val read: Int = 0,
        val messageSendPendingId: UUID? = null
) : Serializable {

    /**
     * saveValue is the integer written to the direction column, and readers map it back by
     * matching saveValue with first(), which throws for an unknown value. The shown writers store
     * only SENT or RECEIVED; SENDING exists only on in-memory objects.
     */
    enum class MessageDirection(val displayName: String, val saveValue: Int) {
        RECEIVED("Received", 0),
        SENT("Sent", 1),
        SENDING("Sending", 2)
    }

    /**
     * On success, sendToServer passes a new Message built from the server reply. On error it
     * passes the original local message, with the VolleyError for a failed request or null when
     * the reply could not be parsed.
     */
    interface MessageSendResponseListener {
        fun success(message: Message)
        fun error(message: Message, error: VolleyError? = null)
    }

    /**
     * Every method has an empty default body, so an implementer overrides only the events it
     * needs. The events are fired from fetchMessagesForNumber and deleteMessagesForNumbers.
     */
    interface LifeCycleListener {
        /**
         * Called when messages have been refreshed from server
         */
        fun messagesRefreshed() {}

        /**
         * Called when failed to refresh messages from server
         */
        fun messagesFetchError(error: VolleyError? = null) {}

        /**
         * Called when DB messages belonging to [forLocalNumbers] have been deleted.
         */
        fun messagesDeleted(forLocalNumbers: Array<Number>? = null) {}
    }

    /**
     * Sends message to server
     */
    private fun sendToServer(context: Context, fromNumberId: Int, responseListener: MessageSendResponseListener? = null) {
        // This value is the retry count in the DefaultRetryPolicy below, with a 30000 ms timeout
        // and 0 backoff, so a send that times out is reported through onError and is not posted
        // again.
        val retry = 0
        val parameters = HashMap<String, String>()
        parameters["message"] = message
        parameters["from_number"] = fromNumberId.toString()
        parameters["to_number"] = foreignNumber
        // The reference carries the UUID set by createAndSend. The success path asserts it is
        // non-null, and fromFirebase reads the same "reference" key back into
        // messageSendPendingId.
        parameters["reference"] = messageSendPendingId.toString()

        VolleyRequest.make(Url.sendSms(), Request.Method.POST, context, parameters, object : VolleyResponseListener {
            override fun onResponse(response: String?) {

                val messageJsonObject: JSONObject // Used to update DB
                val id: Int

                try {
                    // Create message object
                    messageJsonObject = JSONObject(response!!).getJSONObject("data")
                    val messageString = messageJsonObject.getString("message")
                    val transactionId = messageJsonObject.getString("transaction_id")
                    // The server sends seconds, which are stored as milliseconds; for example
                    // 1700000000 becomes 1700000000000.
                    val date = messageJsonObject.getLong("datetime") * 1000
                    val segment = messageJsonObject.getString("segment")
                    val localNumber = messageJsonObject.getString("local_number")
                    val foreignNumber = messageJsonObject.getString("foreign_number")
                    id = messageJsonObject.getInt("id")

                    // The reply object is marked SENT and read 1 whatever the server's own
                    // direction and msg_read fields say, and it keeps the pending UUID so the
                    // caller can relate it to the placeholder.
                    val message = Message(id, messageString, localNumber, foreignNumber, MessageDirection.SENT, transactionId, segment,
                            date, 1, messageSendPendingId!!)
                    responseListener?.success(message)

                } catch (e: Exception) {
                    // The error callback gets this@Message, the SENDING placeholder, and the early
                    // return skips the DB write.
                    Logger.error(Message.TAG, "Message.sendToServer.onResponse: Unable to send message. Response: $response")
                    responseListener?.error(this@Message)
                    return
                }

                // Update DB with sent message
                try {
                    // success has already been reported at this point, so a failure in this block
                    // is only logged. The id check skips the insert when fromFirebase stored the
                    // same server id first.
                    if (idExists(id, context)) return // Message already added to DB by Firebase
                    // The row is built from the raw JSON through getContentValues, so its
                    // direction and read columns come from the "direction" and "msg_read" fields,
                    // not from the SENT/1 values given to the listener.
                    val contentValues = getContentValues(messageJsonObject)
                    DatabaseHandler.getInstance(context).writableDatabase.insert(Message.TABLE_NAME, null, contentValues)
                } catch (e: Exception) {
                    Logger.error(Message.TAG, "Message.sendToServer.onResponse: Unable to save message object to DB", e, true)
                }

            } // End of onResponse

            // Handle errors
            override fun onError(error: VolleyError?) {
                // This handles transport or HTTP failures, where the VolleyError is forwarded.
                // Unparseable success responses are handled in onResponse instead.
                responseListener?.error(this@Message, error)
                Logger.error(Message.TAG, "Message.sendToServer.onError: Error occurred while sending SMS. Code: ${error?.networkResponse?.statusCode}")
            }
        }, DefaultRetryPolicy(30000, retry, 0f)); // End of VolleyRequest.make(...)
    }

    companion object {

        /**
         * This is used only as the log tag; the KEY_ constants below are the column names of the
         * messages table.
         */
        const val TAG = "models.Message"
        const val TABLE_NAME = "messages"
        const val KEY_ID = "id"
        const val KEY_MESSAGE = "message"
        const val KEY_LOCAL_NUMBER = "local_number"
        const val KEY_FOREIGN_NUMBER = "foreign_number"
        const val KEY_DIRECTION = "direction"
        const val KEY_TRANSACTION_ID = "transaction_id"
        const val KEY_SEGMENT = "segment"
        const val KEY_DATE = "date"
        const val KEY_READ = "read"
        /**
         * This is the prefix of the per-number Storage key, completed with the number's Int id;
         * for example, number id 7 gives "message_last_synced_id_7".
         */
        private const val MESSAGE_LAST_SYNCED_ID = "message_last_synced_id"
        /**
         * A single list is shared by every caller of the companion. handleLogout empties it, so
         * listeners must register again after that.
         */
        private var lifecycleListeners = arrayListOf<LifeCycleListener>()

        /* Life cycle */

        /**
         * Registers [listener] to listen for message life cycle events
         */
        fun registerListener(listener: LifeCycleListener) {
            // Registering the same listener twice adds two entries, and it is then notified twice
            // per event.
            lifecycleListeners.add(listener)
        }

        /**
         * Removes [listener] from message life cycle event listeners
         */
        fun unregisterListener(listener: LifeCycleListener) {
            // ArrayList.remove drops only the first matching entry, so a listener added twice
            // needs two calls.
            lifecycleListeners.remove(listener)
        }

        // Functions
        fun fetchMessagesForNumber(number: Int, context: Context) {
            // This caps one request at 100 messages. Further messages are fetched by calling this
            // method again when the server reports hasMore.
            val itemsPerPage = 100

            // Download messages
            val id = Storage.getInt("${MESSAGE_LAST_SYNCED_ID}_$number")
            // Url.messages takes a list of numbers, so the single id is wrapped.
            val numbers = arrayListOf(number)
            // The stored id is advanced to the last row's id after each stored page, and that is
            // how successive calls move forward.
            val url = Url.messages(id, numbers, 1, limit = itemsPerPage)

            VolleyRequest.make(url, Request.Method.GET, context, listener = object : VolleyResponseListener {
                override fun onResponse(response: String?) {

                    // success becomes true only after parsing and storing finish. latestId stays
                    // null for an empty page, which suppresses both the refreshed event and the
                    // next page.
                    var success = false
                    var latestId: Int? = null
                    var hasMore = false

                    try {
                        val responseJsonObject = JSONObject(response!!)
                        val messageJsonArray = responseJsonObject.getJSONArray("data")
                        val length = messageJsonArray.length()

                        // An empty data array writes nothing and never reads hasMore. It counts as
                        // success, but no listener is notified.
                        if (length > 0) {
                            // The last element's id becomes the sync point, so the server's
                            // ordering of the array decides where the next page starts.
                            latestId = messageJsonArray.getJSONObject(length - 1).getInt(Message.KEY_ID)
                            hasMore = responseJsonObject.getBoolean("hasMore")

                            // Add messages to DB
                            val db = DatabaseHandler.getInstance(context).writableDatabase
                            // The delete and the inserts share one transaction. If bulkInsert
                            // throws, setTransactionSuccessful is skipped, endTransaction rolls
                            // everything back, and the stored sync id is not advanced.
                            db.beginTransaction()
                            try {
                                // Delete potentially out of sync data
                                db.delete(Message.TABLE_NAME, "${Message.KEY_ID} IN (${JSON.idsFromJsonArray(messageJsonArray).joinToString()})", null)

                                // Add messages
                                bulkInsert(messageJsonArray, db)
                                // Storage.setInt runs after the transaction is marked successful.
                                // If it throws, endTransaction still commits the rows, while the
                                // catch below reports a fetch error and the sync id stays at its
                                // old value.
                                db.setTransactionSuccessful()
                                Storage.setInt("${MESSAGE_LAST_SYNCED_ID}_$number", latestId, context)
                            } finally {
                                // This runs on every path, so the transaction never stays open
                                // after a parse or insert exception.
                                db.endTransaction()
                            }
                        }
                        success = true
                    } catch (e: Exception) {
                        Logger.error(TAG, "Fetching new messages unsuccessful.", e, true)
                    }

                    // On failure, listeners get messagesFetchError with no VolleyError, and paging
                    // stops.
                    if (!success) {
                        lifecycleListeners.forEach { it.messagesFetchError() }
                        return
                    } else if (latestId != null) {
                        // This fires once per non-empty page, so a sync spanning three pages
                        // notifies listeners three times.
                        lifecycleListeners.forEach { it.messagesRefreshed() }
                    }
                    // The next call reads the sync id just written to Storage, so it starts after
                    // this page's last id.
                    if (hasMore && latestId != null) {
                        fetchMessagesForNumber(number, context)
                    }
                }

                // Error handler
                override fun onError(error: VolleyError?) {
                    // Network errors also reach listeners without the VolleyError itself, so they
                    // cannot tell this case from a parse failure.
                    lifecycleListeners.forEach {
                        it.messagesFetchError()
                    }
                }
            })
        }

        /* DB */

        /**
         * Bulk inserts messageJsonArray (from server) to db
         */
        internal fun bulkInsert(messageJsonArray: JSONArray, db: SQLiteDatabase) {
            // All ContentValues are built before any insert, so a malformed object throws
            // JSONException before a row is written. SQLiteDatabase.insert reports a conflicting
            // id by returning -1 rather than throwing.
            val length: Int = messageJsonArray.length()
            val contentArray = arrayListOf<ContentValues>()
            for (i in 0 until length) {
                val messageJsonObject = messageJsonArray.getJSONObject(i)
                contentArray.add(getContentValues(messageJsonObject))
            }
            contentArray.forEach {
                db.insert(TABLE_NAME, null, it)
            }
        }

        /**
         * Returns ContentValues from a [messageJsonObject]
         */
        private fun getContentValues(messageJsonObject: JSONObject): ContentValues {
            // getInt, getString and getLong throw JSONException on a missing key, which callers
            // catch. Any direction other than "sent" is stored as RECEIVED.
            val values = ContentValues()
            values.put(KEY_ID, messageJsonObject.getInt("id"))
            values.put(KEY_MESSAGE, messageJsonObject.getString("message"))
            values.put(KEY_LOCAL_NUMBER, messageJsonObject.getString("local_number"))
            values.put(KEY_FOREIGN_NUMBER, messageJsonObject.getString("foreign_number"))
            values.put(KEY_DIRECTION, if (messageJsonObject.getString("direction") == "sent") MessageDirection.SENT.saveValue
            else MessageDirection.RECEIVED.saveValue)
            values.put(KEY_SEGMENT, messageJsonObject.getString("segment"))
            values.put(KEY_TRANSACTION_ID, messageJsonObject.getString("transaction_id"))
            // Server datetime is in seconds; multiplying by 1000 matches the millisecond date used
            // by local messages.
            values.put(KEY_DATE, messageJsonObject.getLong("datetime") * 1000)
            values.put(KEY_READ, messageJsonObject.getInt("msg_read"))
            return values
        }

        /**
         * Returns the Conversation for a foreign number, or null if neither messages nor a contact exist for it
         */
        fun getConversationForNumber(number: String, context: Context): Conversation? {
            // Only received rows with read 0 are counted. For example, rows (received, 0),
            // (received, 1) and (sent, 0) give an unread_count of 1.
            val conversationsQuery = "SELECT $KEY_FOREIGN_NUMBER, SUM(CASE WHEN $KEY_DIRECTION = ${MessageDirection.RECEIVED.saveValue} AND $KEY_READ = 0 THEN 1 ELSE 0 END) as unread_count FROM $TABLE_NAME WHERE $KEY_FOREIGN_NUMBER = ? GROUP BY $KEY_FOREIGN_NUMBER"
            // The LEFT JOIN keeps the conversation even when no contact has this number; the
            // contact columns are then NULL. Column 0 is unread_count, column 1 is the contact id,
            // and columns 2 to 17 are the contact fields read below.
            val query = "SELECT conversations.unread_count, contacts.id, contacts.first_name, contacts.last_name, contacts.nickname, contacts.user_id, contacts.number_alternate, contacts.company, contacts.gender, contacts.type, contacts.email, contacts.birthday, contacts.description, contacts.group_name, contacts.address, contacts.website, contacts.relationship, contacts.added_by FROM ($conversationsQuery) as conversations LEFT JOIN contacts ON conversations.${KEY_FOREIGN_NUMBER} = contacts.number "

            val db = DatabaseHandler.getInstance(context).readableDatabase
            var cursor = db.rawQuery(query, arrayOf(number))
            try {
                // No row means there are no messages for this number.
                if (!cursor.moveToFirst()) {

                    // No messages yet, fall back to the contact itself
                    val contactQuery = "SELECT \'0\' AS unread_count,id, first_name, last_name, nickname, user_id, contacts.number_alternate, contacts.company, contacts.gender, contacts.type, contacts.email, contacts.birthday, contacts.description, contacts.group_name, contacts.address, contacts.website, contacts.relationship, contacts.added_by " +
                            "FROM contacts " +
                            "WHERE number = ? "
                    // The first cursor is closed before the variable is reassigned, so the finally
                    // block only has to close the cursor that is current.
                    cursor.close()
                    // The fallback query selects a literal '0' unread_count and the same column
                    // order, so the index-based reads below work for both queries.
                    cursor = db.rawQuery(contactQuery, arrayOf(number))
                    if (!cursor.moveToFirst()) {
                        // With neither messages nor a contact the result is null, and the finally
                        // block still closes the cursor.
                        return null
                    }

                }

                // Get contact
                val contact: Contact? = if (!cursor.isNull(1)) Contact(
                        id = cursor.getInt(1),
                        userId = cursor.getInt(5),
                        primaryNumber = number,
                        firstName = cursor.getString(2),
                        lastName = if (cursor.isNull(3)) null else cursor.getString(3),
                        alternateNumber = if (cursor.isNull(6)) null else cursor.getString(6),
                        company = if (cursor.isNull(7)) null else cursor.getString(7),
                        gender = if (cursor.isNull(8)) null else cursor.getString(8),
                        type = if (cursor.isNull(9)) null else cursor.getInt(9),
                        email = if (cursor.isNull(10)) null else cursor.getString(10),
                        birthday = if (cursor.isNull(11)) null else cursor.getLong(11),
                        description = if (cursor.isNull(12)) null else cursor.getString(12),
                        groupName = if (cursor.isNull(13)) null else cursor.getString(13),
                        address = if (cursor.isNull(14)) null else cursor.getString(14),
                        nickname = if (cursor.isNull(4)) null else cursor.getString(4),
                        website = if (cursor.isNull(15)) null else cursor.getString(15),
                        relationship = if (cursor.isNull(16)) null else cursor.getString(16),
                        added_by = if (cursor.isNull(17)) null else cursor.getInt(17)
                ) else null

                // Get zoho contact
                val zohoName: String? = if (contact == null) ZohoContact.getNameFromNumber(number, context) else null

                // getInt(0) turns the fallback's text '0' into 0. The zoho name is looked up only
                // when no contact row matched, so contact and zohoName are never both set.
                return Conversation(number, cursor.getInt(0), contact, zohoName)
            } finally {
                // This closes whichever cursor is current, including on the early null return.
                cursor.close()
            }

        }

        /**
         * Returns all Conversations of this account
         */
        fun getConversations(context: Context): ArrayList<Conversation> {
            val conversations: ArrayList<Conversation> = ArrayList()
            // last_message_date is computed only to order the outer query, newest conversation
            // first.
            val conversationsQuery = "SELECT $KEY_FOREIGN_NUMBER, SUM(CASE WHEN $KEY_DIRECTION = ${MessageDirection.RECEIVED.saveValue} AND $KEY_READ = 0 THEN 1 ELSE 0 END) as unread_count, MAX($KEY_DATE) as last_message_date FROM $TABLE_NAME GROUP BY $KEY_FOREIGN_NUMBER "
            // The outer GROUP BY keeps one row per foreign number even when several contacts or
            // zohocontacts rows match it. Columns 19 and 20 are the zoho first and last names.
            val query = "SELECT conversations.foreign_number, conversations.unread_count, contacts.id, contacts.first_name, contacts.last_name, contacts.nickname, contacts.user_id, contacts.number_alternate, contacts.company, contacts.gender, contacts.type, contacts.email, contacts.birthday, contacts.description, contacts.group_name, contacts.address, contacts.website, contacts.relationship, contacts.added_by, zohocontacts.First_Name, zohocontacts.Last_Name FROM ($conversationsQuery) as conversations LEFT JOIN contacts ON conversations.${KEY_FOREIGN_NUMBER} = contacts.number LEFT JOIN zohocontacts ON conversations.${KEY_FOREIGN_NUMBER} = zohocontacts.Phone GROUP BY conversations.foreign_number ORDER BY conversations.last_message_date DESC"

            val db = DatabaseHandler.getInstance(context).readableDatabase
            // The use block closes the cursor on every return path.
            db.rawQuery(query, null).use {
                // A closed database yields an empty list rather than an exception.
                if(!db.isOpen) return conversations
                if (it.moveToFirst()) {
                    do {
                        // Get contact
                        val name: String?
                        val contact: Contact? = if (!it.isNull(2)) {
                            // A matched contact takes precedence, so no zoho name is built.
                            name = null
                            Contact(
                                    id = it.getInt(2),
                                    userId = it.getInt(6),
                                    primaryNumber = it.getString(0),
                                    firstName = it.getString(3),
                                    lastName = if (it.isNull(4)) null else it.getString(4),
                                    alternateNumber = if (it.isNull(7)) null else it.getString(7),
                                    company = if (it.isNull(8)) null else it.getString(8),
                                    gender = if (it.isNull(9)) null else it.getString(9),
                                    type = if (it.isNull(10)) null else it.getInt(10),
                                    email = if (it.isNull(11)) null else it.getString(11),
                                    birthday = if (it.isNull(12)) null else it.getLong(12),
                                    description = if (it.isNull(13)) null else it.getString(13),
                                    groupName = if (it.isNull(14)) null else it.getString(14),
                                    address = if (it.isNull(15)) null else it.getString(15),
                                    nickname = if (it.isNull(5)) null else it.getString(5),
                                    website = if (it.isNull(16)) null else it.getString(16),
                                    relationship = if (it.isNull(17)) null else it.getString(17),
                                    added_by = if (it.isNull(18)) null else it.getInt(18)
                            )
                        } else {
                            // The literal text "null" is treated like SQL NULL. For example, "Ann"
                            // with " Lee " gives "Ann Lee", and a null first name with "Lee" gives
                            // "Lee". A missing last name gives null even when a first name exists.
                            name = if (!it.isNull(20) && it.getString(20) != "null") {
                                if (!it.isNull(19) && it.getString(19) != "null")
                                    "${it.getString(19)} ${it.getString(20).trim()}"
                                else
                                    it.getString(20).trim()
                            } else {
                                null
                            }
                            // This is the contact value for rows with no matching contact.
                            null
                        }

                        // Add to conversations
                        conversations.add(Conversation(it.getString(0), it.getInt(1), contact, name?.trim()))
                    } while (it.moveToNext())
                }
                // This list is empty, not null, when there are no messages.
                return conversations

            }
        }

        /**
         * Returns last message of a conversation history for a [number]
         */
        fun getlastMessageForNumber(number: String, context: Context): Message? {
            // Ordering by date descending with LIMIT 1 picks only the newest row, ignoring segment
            // grouping.
            val query = "SELECT $KEY_MESSAGE, $KEY_LOCAL_NUMBER, $KEY_ID, $KEY_DIRECTION, $KEY_TRANSACTION_ID, $KEY_DATE, $KEY_READ, $KEY_SEGMENT FROM $TABLE_NAME WHERE $KEY_FOREIGN_NUMBER = ? ORDER BY $KEY_DATE DESC LIMIT 1"

            val db = DatabaseHandler.getInstance(context).readableDatabase
            db.rawQuery(query, arrayOf(number)).use {
                // "<br />" markers are stripped from the text. The direction lookup throws if the
                // stored value matches no saveValue.
                return if (db.isOpen && it.moveToFirst()) {
                    // Return a Message object for this conversation
                    Message(it.getInt(2),
                            it.getString(0).replace("<br />", ""),
                            it.getString(1),
                            number,
                            enumValues<MessageDirection>().first { direction -> direction.saveValue == it.getInt(3) },
                            it.getString(4),
                            it.getString(7),
                            it.getLong(5),
                            it.getInt(6)
                    )
                } else {
                    // Null covers both a number with no messages and a closed database.
                    null
                }
            }
        }

        /**
         * Returns true if a message with id [id] already exists in DB, false otherwise
         */
        fun idExists(id: Int, context: Context): Boolean {
            // id is an Int, so putting it straight into the SQL adds no quoting concerns.
            val query = "SELECT 1 FROM $TABLE_NAME WHERE $KEY_ID = $id"
            val db = DatabaseHandler.getInstance(context).readableDatabase
            db.rawQuery(query, null).use {
                // The result is true only if the database is open and at least one row exists.
                return (db.isOpen && it.moveToFirst())
            }
        }

        /**
         * Returns array of [Message] objects of a conversation history for [foreignNumber]
         */
        fun getMessagesForForeignNumber(foreignNumber: String, context: Context): ArrayList<Message>? {
            val messages = ArrayList<Message>()
            // Parts of a multipart message share a segment and are concatenated into one row
            val query = "SELECT $KEY_ID, GROUP_CONCAT($KEY_MESSAGE, '') AS $KEY_MESSAGE, $KEY_LOCAL_NUMBER, $KEY_DIRECTION, $KEY_TRANSACTION_ID, $KEY_DATE, $KEY_READ, $KEY_SEGMENT FROM (SELECT * FROM $TABLE_NAME WHERE $KEY_FOREIGN_NUMBER = ? ORDER BY $KEY_DATE) GROUP BY $KEY_SEGMENT ORDER BY $KEY_DATE DESC"

            // The inner query orders by date before grouping, so GROUP_CONCAT sees the parts in
            // that order. For example, parts "Hel" and "lo" of one segment become "Hello". The
            // outer ORDER BY puts the newest message first.
            val db = DatabaseHandler.getInstance(context).readableDatabase
            db.rawQuery(query, arrayOf(foreignNumber)).use {
                // Each result row becomes one Message, with id, date and read taken from the
                // grouped row.
                if (db.isOpen && it.moveToFirst()) {
                    do {
                        val message = Message(
                                it.getInt(0),
                                it.getString(1).replace("<br />", ""),
                                it.getString(2),
                                foreignNumber,
                                enumValues<MessageDirection>().first { direction ->
                                    direction.saveValue == it.getInt(3)
                                },
                                it.getString(4),
                                it.getString(7),
                                it.getLong(5),
                                it.getInt(6)
                        )
                        messages.add(message)
                    } while (it.moveToNext())
                    // The list is returned only when at least one row was read.
                    return messages
                }
            }
            // This returns null, not an empty list, when there are no messages or the database is
            // closed, so callers must check for null.
            return null
        }

        /**
         * Creates local message object and sends message to server.
         * [context] is required to access database and apply context specific configuration.
         * [message] is the actual message string that is to be sent.
         * [localNumber] is the object of `Number` that is sending this message.
         * [foreignNumber] is the number to which the message is to be sent.
         * [responseListener] - Callback to allow message send related callbacks.
         *
         * @return [Message] created locally and sent to server that you can use immediately
         */
        fun createAndSend(context: Context, message: String, localNumber: Number, foreignNumber: String,
                          responseListener: MessageSendResponseListener? = null): Message {
            // The placeholder is never written to the DB. It has id 0, "pending" markers, SENDING
            // direction and a fresh UUID that sendToServer sends as the reference.
            val localMessage: Message = Message(0, message, localNumber.number, foreignNumber, MessageDirection.SENDING, "pending", "pending", System.currentTimeMillis(), 0, UUID.randomUUID())
            // The returned object is not updated by the reply. The server's version reaches the
            // caller only through responseListener.success.
            localMessage.sendToServer(context, localNumber.id, responseListener)
            return localMessage
        }

        /**
         * Takes firebase message [data], and returns a `Message` object.
         * Adds the firebase message to DB if its id doesn't already exist.
         */
        fun fromFirebase(data: Map<String, String>, context: Context): Message {

            // Define vars
            val id: Int = data["id"]!!.toInt()
            // These stay nullable so that missing fields become NULL columns in the insert below.
            val messageBody: String? = data["message"]
            val localNumber: String? = data["local_number"]
            val foreignNumber: String? = data["foreign_number"]
            // Any value other than "sent", including a missing key, is treated as RECEIVED.
            val direction: MessageDirection = if (data["direction"] == "sent") MessageDirection.SENT
            else MessageDirection.RECEIVED
            val segment: String? = data["segment"]
            val transactionID: String? = data["transaction_id"]
            // A missing datetime fails the assertion before anything is stored. The value is
            // converted from seconds to milliseconds.
            val date: Long = data["datetime"]!!.toLong() * 1000
            // The read state comes from the direction, not from the push data, so sent messages
            // are always marked read.
            val read: Int = if (direction == MessageDirection.SENT) 1 else 0
            // A missing key gives null, and an invalid UUID is logged and also gives null rather
            // than failing the message.
            val messageSendPendingId = if (data.containsKey("reference")) {
                try {
                    UUID.fromString(data["reference"])
                } catch (e: IllegalArgumentException) {
                    Logger.warn(TAG, "Message.fromFirebase: key reference does not contain a valid UUID.")
                    null
                }
            } else null

            // Update DB
            if (!idExists(id, context)) {
                // The row is inserted only when its id is new, so a message already stored by
                // sendToServer or a fetch is left as it is.
                val firebaseValues = ContentValues()
                firebaseValues.put(KEY_ID, id)
                firebaseValues.put(KEY_MESSAGE, messageBody)
                firebaseValues.put(KEY_LOCAL_NUMBER, localNumber)
                firebaseValues.put(KEY_FOREIGN_NUMBER, foreignNumber)
                firebaseValues.put(KEY_DIRECTION, direction.saveValue)
                firebaseValues.put(KEY_SEGMENT, segment)
                firebaseValues.put(KEY_TRANSACTION_ID, transactionID)
                firebaseValues.put(KEY_DATE, date)
                firebaseValues.put(KEY_READ, read)
                DatabaseHandler.getInstance(context).writableDatabase.insert(TABLE_NAME, null, firebaseValues)
            }
            // The assertions run after the insert, so a push without a segment is first stored
            // with a NULL segment and then throws here.
            return Message(id, messageBody!!, localNumber!!, foreignNumber!!, direction, transactionID!!, segment!!, date, read, messageSendPendingId)
        }

        /**
         * Sets messages as read for [foreignNumber] in DB
         */
        fun setMessagesRead(foreignNumber: String, context: Context) {
            // The update covers both directions for this foreign number, skipping rows already at
            // 1.
            val values = ContentValues()
            values.put(Message.KEY_READ, 1)
            DatabaseHandler.getInstance(context).writableDatabase.update(
                    Message.TABLE_NAME,
                    values,
                    "$KEY_READ != 1 AND $KEY_FOREIGN_NUMBER = ?",
                    arrayOf(foreignNumber)
            )
        }

        /**
         * Deletes all messages from messages table
         */
        private fun deleteAll(context: Context) {
            try {
                // The shared database stays open for other users of it.
                DatabaseHandler.getInstance(context).writableDatabase.let {
                    // A null where clause deletes every row in the table.
                    it.delete(TABLE_NAME, null, null)
                }
            } catch (e: Exception) {
                // Failures are logged and swallowed, so resetAndRefetch continues either way.
                Logger.error(TAG, "Could not delete messages", e, true)
            }
        }

        fun deleteMessagesForNumbers(localNumbers: Array<Number>, context: Context) {
            // One "?" is added per number; for example, two numbers give "local_number IN (?, ?)"
            // bound to their number strings.
            val deletedCount: Int = DatabaseHandler.getInstance(context).writableDatabase
                    .delete(TABLE_NAME, "$KEY_LOCAL_NUMBER IN (${(localNumbers.joinToString { "?" })})", localNumbers.map { it.number }.toTypedArray())
            // Remove last synced storage
            localNumbers.forEach {
                // The Storage keys use Number.id, the same suffix fetchMessagesForNumber uses,
                // while the rows above are matched by the number string.
                Storage.removeKey("${MESSAGE_LAST_SYNCED_ID}_${it.id}")
            }
            // Listeners are notified only when at least one row was removed.
            if (deletedCount > 0)
                lifecycleListeners.forEach { it.messagesDeleted(localNumbers) }
        }

        /**
         * Deletes and refetches all messages for all numbers in DB.
         * [context] is required to access database and applications context specific configuration.
         */
        fun resetAndRefetch(context: Context) {
            // The order matters: rows are deleted first, then the listener list is cleared, so
            // listeners registered before this call won't hear the events from the refetch.
            deleteAll(context)
            handleLogout()
            fetchMessages(context)
        }

        /**
         * Re-fetches messages for all numbers belonging to this account.
         * [context] is required to access database and application context specific configuration.
         */
        private fun fetchMessages(context: Context) {
            var smsNumbers: ArrayList<Int>? = null
            try {
                // A failed lookup is only logged, and smsNumbers stays null, so nothing is
                // fetched.
                smsNumbers = Number.getSmsNumbersIds(context)
            } catch (e: Exception) {
                Logger.error(TAG, "fetchMessages: Error fetching smsNumbers from DB", e, true)
            }
            smsNumbers?.let {
                if (it.isEmpty()) return
                for (id in it) {
                    // Removing the key makes the fetch start from whatever Storage.getInt returns
                    // for a missing key, re-downloading that number's history.
                    Storage.removeKey("${MESSAGE_LAST_SYNCED_ID}_$id")
                    fetchMessagesForNumber(id, context)
                }
            }
        }

        /**
         * Updates read status on server.
         * [context] is required to access database and application context specific configuration.
         * [foreignNumber] is the contact number for which messages read status is to be marked read
         */
        fun updateReadStatusOnServer(context: Context, foreignNumber: String, segment: String,
                                     listener: ReadStatusServerUpdateResponseListener? = null) {
            // The server call names a segment, but the local update in onResponse marks every
            // message for the number as read.
            val parameters = HashMap<String, String>()
            parameters["number"] = foreignNumber
            parameters["segment"] = segment

            VolleyRequest.make(Url.setMessageRead(), Request.Method.POST, context, parameters, object : VolleyResponseListener {

                // success is reported before the local update, so a DB failure there is only
                // logged.
                override fun onResponse(response: String?) {
                    // Update DB
                    listener?.success()
                    try {
                        setMessagesRead(foreignNumber, context)
                    } catch (e: Exception) {
                        Logger.error(TAG, "Message.updateReadStatusOnServer.onResponse: Error occurred while setting read status in DB.", e)
                    }
                } // End of onResponse

                // Handle errors
                override fun onError(error: VolleyError?) {
                    // On failure the local read flags are left unchanged.
                    listener?.error(error)
                    Logger.error(TAG, "Message.updateReadStatusOnServer.onError: Error occurred while updating SMS read status. Code: ${error?.networkResponse?.statusCode}")
                } // End of onError

            }) // End of VolleyRequest.make(...)
        } // End of updateReadStatusOnServer()

        /**
         * Only the listener list is cleared; stored messages and sync ids stay until deleted
         * separately.
         */
        fun handleLogout() {
            lifecycleListeners.clear()
        }

    }

    /**
     * This is the callback for updateReadStatusOnServer. error receives the VolleyError of the
     * failed request, if any.
     */
    interface ReadStatusServerUpdateResponseListener {
        fun success()
        fun error(error: VolleyError? = null)
    }
}
