/*
 * Models one call record and stores it in the cdr table through DatabaseHandler. A record is
 * either built in memory during a call and then written with save, or read back from a query. For
 * reading, getCursor builds the list query, getCallLogFromCursor turns each row into a CallLog,
 * and closeCursor releases the cursor afterwards. Reading depends on the extensionName,
 * contactName and zohoContactName aliases, which only getCursor's query produces. The companion
 * also holds missedCallHashMap, which every caller in the process shares.
 */
package co.uk.obvitia.softphone.models

import android.content.ContentValues
import android.content.Context
import android.database.Cursor

import co.uk.obvitia.softphone.utilities.DatabaseHandler
import co.uk.obvitia.softphone.utilities.Formatter
import co.uk.obvitia.softphone.utilities.Logger

import java.util.UUID

import org.linphone.core.Call

/**
 * The defaults describe an incoming missed call that starts now, and answerDate and endDate stay
 * null until they are set. The call field holds the live call object, and save never writes it.
 */
data class CallLog(
    val id : UUID = UUID.randomUUID(),
    val localNumber: String = "Unknown",
    val peerNumber: String = "Unknown",
    val name: String? = null,
    val called_id_with_prefix: String? = null,
    var transfer_to: String? = null,
    var startDate: Long = System.currentTimeMillis(),
    var answerDate: Long? = null,
    var endDate: Long? = null,
    var callDirection: CallDirection = CallDirection.INCOMING,
    var callStatus: CallStatus = CallStatus.MISSED,
    var hangupCause: HangupCause = HangupCause.NORMAL,
    var call: Call? = null

) {
    companion object {
        const val TAG = "CallLog"
        const val TABLE_NAME = "cdr"
        const val KEY_ID = "id"
        const val KEY_PEER_NUMBER = "peer_number"
        const val KEY_CALLER_ID = "caller_id_with_prefix"
        const val KEY_LOCAL_NUMBER = "local_number"
        const val KEY_START_DATE = "start_date"
        const val KEY_ANSWER_DATE = "answer_date"
        const val KEY_END_DATE = "end_date"
        const val KEY_TRANSFER_TO = "transfer_to"
        const val KEY_DIRECTION = "direction"
        const val KEY_CALL_STATUS = "call_status"
        const val KEY_HANGUP_CAUSE = "hangup_cause"
        /**
         * This map lives in the companion, so every CallLog shares one instance; in this file it
         * is only emptied, by clearMissedCallHashMap.
         */
        val missedCallHashMap: HashMap<String, Int> = HashMap()

        /**
         * Returns a cursor over the matching rows, newest end date first, or null when no readable
         * database is available or the query throws. The caller owns the cursor and must close it.
         */
        fun getCursor(searchString: String?, context: Context, cursor: Cursor?, phoneContactNumbers: Set<String?>? = null): Cursor? {
            var cursor: Cursor? = null
            var selectionArgs: Array<String>? = null
            // The LEFT JOINs keep calls whose peer number matches no extension or contact, with
            // the name columns then null. An extension matches on either its id or its intercom
            // number.
            var sql =
                "SELECT " + TABLE_NAME + ".*, " + "e.name as extensionName, " + "c.first_name||' '||ifnull(c.last_name,'') as contactName, " +
                        "ifnull(z.First_Name,'') ||' '||z.Last_Name as zohoContactName " +
                        " FROM " + TABLE_NAME + " LEFT JOIN " + Extension.TABLE_NAME + " e ON (" + TABLE_NAME + "." + KEY_PEER_NUMBER + " = e." + Extension.KEY_EID +
                        " OR " + TABLE_NAME + "." + KEY_PEER_NUMBER + " = e." + Extension.KEY_INTERCOM + " )" +
                        "LEFT JOIN contacts c ON (" + TABLE_NAME + "." + KEY_PEER_NUMBER + " = c.number OR " + TABLE_NAME + "." + KEY_PEER_NUMBER + " = c.number_alternate) " +
                        "LEFT JOIN zohocontacts z ON (" + TABLE_NAME + "." + KEY_PEER_NUMBER + " = z.Phone) "
            // Matching is by substring: a search of 12 becomes the argument %12%, which also
            // matches 0121.
            if (searchString != null) {
                sql += "WHERE extensionName LIKE ? " +
                        "OR contactName LIKE ? " +
                        "OR zohoContactName LIKE ? " +
                        "OR " + TABLE_NAME + "." + KEY_PEER_NUMBER + " LIKE ? " +
                        "OR " + KEY_CALLER_ID + " LIKE ?"
                // One argument per placeholder above
                selectionArgs = Array(5) { "%$searchString%" }
            }
            if (phoneContactNumbers != null) {
                // One placeholder per number in each list; without a search string this starts the WHERE
                val numbers = phoneContactNumbers.filterNotNull()
                // For numbers 100 and 200 this adds local_number in (?, ?) OR peer_number in (?,
                // ?), and the arguments 100, 200, 100, 200 are appended after any search
                // arguments.
                sql += (if (searchString != null) " OR " else "WHERE ") + TABLE_NAME + "." + KEY_LOCAL_NUMBER + " in (${numbers.joinToString { "?" }})" +
                       " OR " + TABLE_NAME + "." + KEY_PEER_NUMBER + " in (${numbers.joinToString { "?" }})"
                selectionArgs = (selectionArgs ?: arrayOf()) + numbers + numbers
            }
            // Grouping by id collapses the extra rows produced when one peer number matches
            // several extensions or contacts.
            sql += " GROUP BY " + TABLE_NAME + "." + KEY_ID + " ORDER BY " + TABLE_NAME + "." + KEY_END_DATE + " DESC"
            val dbHandler = DatabaseHandler.getInstance(context)
            val database = dbHandler.readableDatabase
            if (database != null) {
                try {
                    cursor = database.rawQuery(sql, selectionArgs)
                } catch (e: Exception) {
                    Logger.error(TAG, "Could not get logs from db", e, true)
                }
            }
            return cursor
            }

        fun closeCursor(cursor: Cursor, context: Context) {
            cursor.close()
        }

        /**
         * Expects a cursor from getCursor positioned on a row, because it reads the joined name
         * aliases. The name is the first non-null of the extension alias, the contact alias and
         * the last alias. contactName is null when there is no first name, and the last alias is
         * null when there is no last name. The enum lookups use first, which throws if a stored
         * integer matches no constant.
         */
        fun getCallLogFromCursor(cursor: Cursor): CallLog {
            return CallLog(
                UUID.fromString(cursor.getString(cursor.getColumnIndex(KEY_ID))),
                cursor.getString(cursor.getColumnIndex(KEY_LOCAL_NUMBER)),
                cursor.getString(cursor.getColumnIndex(KEY_PEER_NUMBER)),
                cursor.getString(cursor.getColumnIndex("extensionName"))
                    ?: cursor.getString(cursor.getColumnIndex("contactName"))
                    ?: cursor.getString(cursor.getColumnIndex("zohoContactName")),
                cursor.getString(cursor.getColumnIndex(KEY_CALLER_ID)),
                cursor.getString(cursor.getColumnIndex(KEY_TRANSFER_TO)),
                cursor.getLong(cursor.getColumnIndex(KEY_START_DATE)),
                cursor.getLong(cursor.getColumnIndex(KEY_ANSWER_DATE)),
                cursor.getLong(cursor.getColumnIndex(KEY_END_DATE)),

                CallDirection.values().first() { it.saveValue == cursor.getInt(cursor.getColumnIndex(KEY_DIRECTION)) },
                CallStatus.values().first() { it.saveValue == cursor.getInt(cursor.getColumnIndex(KEY_CALL_STATUS)) },
                HangupCause.values().first() { it.saveValue == cursor.getInt(cursor.getColumnIndex(KEY_HANGUP_CAUSE)) }


            )
        }

        /**
         * Removes every stored call record, and any failure is logged instead of thrown.
         */
        fun deleteAll(context: Context) {
            try {
                DatabaseHandler.getInstance(context).writableDatabase.let { database ->
                    database.delete(TABLE_NAME, null, null)
                }
            } catch (e: Exception) {
                Logger.error(TAG, "Could not delete logs from db", e, true)
            }
        }

        /**
         * Returns the peer number of the record with the latest end date, whatever its direction.
         * It returns null when the table is empty or the query fails.
         */
        fun getLastDialedNumber(context: Context): String? {
            var sql = "SELECT $KEY_PEER_NUMBER FROM $TABLE_NAME ORDER BY $KEY_END_DATE DESC LIMIT 1"
            val dbHandler = DatabaseHandler.getInstance(context)
                val database = dbHandler.readableDatabase
                    try {
                        val cursor  = database.rawQuery(sql, null)
                        if(database.isOpen && cursor != null && cursor.moveToFirst()){
                            val phoneNumber = cursor.getString(cursor.getColumnIndex(KEY_PEER_NUMBER))
                            cursor.close()
                            return phoneNumber
                        }
                        cursor?.close()

                    } catch (e: Exception) {
                        Logger.error(TAG, "Could not get last dialed number from db", e, true)
                    }
            return null
        }
        fun clearMissedCallHashMap(){
            missedCallHashMap.clear()
        }
    }

    /**
     * saveValue in this enum and the two below is what save stores and what getCallLogFromCursor
     * matches on, so changing a value makes existing rows unreadable.
     */
    enum class CallDirection(val displayName: String, val saveValue: Int) {
        INCOMING("Incoming", 0),
        OUTGOING("Outgoing", 1)
    }

    enum class CallStatus(val displayName: String, val saveValue: Int) {
        MISSED("Missed", 0),
        ANSWERED("Answered", 1)
    }

    enum class HangupCause(val displayName: String, val saveValue: Int) {
        NORMAL("Normal", 0),
        BUSY("Busy", 1),
        FAILED("Failed", 2)
    }

    /**
     * Writes every stored column, but not name, because reading recomputes it from the joins.
     * Returns whatever DatabaseHandler.save returns.
     */
    fun save(context: Context): Long {
        val values = ContentValues()
        values.put(KEY_ID, id.toString())
        values.put(KEY_PEER_NUMBER, peerNumber)
        values.put(KEY_CALLER_ID, called_id_with_prefix)
        values.put(KEY_LOCAL_NUMBER, localNumber)
        values.put(KEY_START_DATE, startDate)
        values.put(KEY_ANSWER_DATE, answerDate)
        values.put(KEY_TRANSFER_TO, transfer_to)
        // An unfinished call is stored with the current time as its end, while this object's
        // endDate stays null.
        values.put(KEY_END_DATE, endDate ?: System.currentTimeMillis())
        values.put(KEY_DIRECTION, callDirection.saveValue)
        values.put(KEY_CALL_STATUS, callStatus.saveValue)
        values.put(KEY_HANGUP_CAUSE, hangupCause.saveValue)
        return DatabaseHandler.getInstance(context).save(values, TABLE_NAME)


    }
    /**
     * Missed or unfinished calls report zero. Otherwise the time runs from the answer, or from the
     * start if the call was never answered. For example, start 1000, answer 4000 and end 64000
     * give 60000 ms.
     */
    fun getDuration(): String {
        return Formatter.millisecondsToHuman(if (callStatus == CallStatus.MISSED || endDate == null) 0 else  endDate!! - (answerDate ?: startDate))
    }


}
