/*
 * Keeps a local SQLite copy of the server's phone numbers and reads it back as Number values.
 * fetchAll sends a GET request, and the response replaces the whole table in one transaction. It
 * then compares the SMS-enabled ids from before and after to find which numbers were added and
 * which were removed. While a request is in flight, further fetchAll calls only queue their
 * listener, and every queued caller is answered when the request ends. Fetch state and listeners
 * live in the companion object, and handleLogout resets all of them.
 */
package co.uk.obvitia.softphone.models

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase

import co.uk.obvitia.softphone.interfaces.VolleyResponseListener
import co.uk.obvitia.softphone.utilities.DatabaseHandler
import co.uk.obvitia.softphone.utilities.Logger
import co.uk.obvitia.softphone.utilities.Url
import co.uk.obvitia.softphone.utilities.VolleyRequest

import com.android.volley.Request
import com.android.volley.VolleyError

import org.json.JSONArray
import org.json.JSONObject

/**
 * The status, sms and smsPermission fields are flags, and the queries treat the value 1 as on.
 */
data class Number(val id:Int, val number:String, val name: String?, val description: String?,
                  val status: Int, val sms: Int,
                  val updatedAt: Long, val smsPermission: Int){

    companion object {
        const val TAG = "models.Number"

        const val TABLE_NAME = "numbers"

        const val KEY_ID = "id"
        const val KEY_NUMBER = "number"
        const val KEY_NAME = "name"
        const val KEY_DESCRIPTION = "description"
        const val KEY_STATUS = "status"
        const val KEY_UPDATED_AT = "updated_at"
        const val KEY_SMS = "sms"
        const val KEY_SMS_PERMISSION = "has_sms_permission"

        /**
         * Set when a request starts and cleared in both the response and error callbacks, which
         * stops two fetches from running at once.
         */
        var isFetching = false

        /**
         * Set only at the end of onResponse, even when parsing failed. It is not set by onError
         * and is cleared by handleLogout.
         */
        var fetchedInCurrentSession = false

        /**
         * Callers waiting for the fetch in flight. The list is replaced with a new one before its
         * members are called.
         */
        private var fetchCompletionListenerQueue = ArrayList<FetchResponseListener>()

        /**
         * Long-lived observers of changes to the SMS number set, told after each successful
         * response. There is no duplicate check, so a listener registered twice is called twice.
         */
        private var lifecycleListeners : ArrayList<LifeCycleListener> = ArrayList()

        //---------------------- register/unregister

        fun registerListener(listener : LifeCycleListener) {
            lifecycleListeners.add(listener)
        }

        fun unregisterListener(listener : LifeCycleListener) {
            lifecycleListeners.remove(listener)
        }

        //---------------------- end

        fun fetchAll(context: Context, responseListener: FetchResponseListener? = null) {

            // The listener is queued even when a fetch is already running, so it gets the result
            // of that earlier request.
            if(responseListener != null) {
                fetchCompletionListenerQueue.add(responseListener)
            }

            if(isFetching) {
                return
            }

            isFetching = true

            val fetchResponseListener = object : VolleyResponseListener {
                override fun onResponse(response: String?) {

                    var newNumbers = ArrayList<Number>()
                    var deletedNumbers = ArrayList<Number>()

                    var success = false

                    // Cleared before processing, so a listener that calls fetchAll from its
                    // callback starts a new request instead of being ignored.
                    isFetching = false

                    try {

                        // The snapshot uses smsOnly, so "added" and "removed" mean entering or
                        // leaving the active SMS-enabled set. For example, a row whose sms flag
                        // goes from 0 to 1 counts as added.
                        val existingNumbers = get(context, true)
                        val existingIds = existingNumbers.map {
                            number -> number.id
                        }

                        // A null response throws here. The outer catch then sends error(null) to
                        // the queued callers.
                        val json = JSONObject(response!!).getJSONArray("data")

                        // An empty data array leaves the table untouched. The before and after
                        // snapshots then match, and nothing is reported as added or removed.
                        if (json.length() > 0) {

                            val database = DatabaseHandler.getInstance(context).writableDatabase
                            database.beginTransaction()

                            try {
                                // The delete and the inserts share one transaction. If an insert
                                // throws, the transaction is never marked successful, so
                                // endTransaction rolls it back and the old rows remain. The
                                // exception is only logged, so success still becomes true.
                                database.delete(TABLE_NAME, null, null)

                                bulkInsert(json, database)

                                database.setTransactionSuccessful()
                            } catch (e : Exception) {
                                Logger.error(TAG, "Error while deleting/inserting in numbers table", e, true)
                            } finally {
                                database.endTransaction()
                            }
                        }

                        val numbers = get(context, true)
                        val fetchedIds = numbers.map{ number -> number.id}

                        // Indexes line up because map keeps list order. Example: before [1,2] and
                        // after [2,3] gives added [3] and removed [1].
                        fetchedIds.forEachIndexed { index, id ->
                            if(!existingIds.contains(id)) {
                                newNumbers.add(numbers[index])
                            }
                        }

                        existingIds.forEachIndexed { index, id ->
                            if(!fetchedIds.contains(id)) {
                                // Removed entries come from the earlier snapshot, because those
                                // rows no longer exist in the table.
                                deletedNumbers.add(existingNumbers[index])
                            }
                        }

                        success = true
                    } catch (e: Exception) {
                        Logger.error(TAG, "Fetching Number unsuccessful.", e)
                    }

                    // Queued callers hear the result before lifecycle listeners are told about
                    // added or removed numbers. The queue is taken and emptied first, so a caller
                    // that fetches again from a listener is queued for that next fetch.
                    val queue = fetchCompletionListenerQueue
                    fetchCompletionListenerQueue = ArrayList()
                    queue.forEach {
                        if(success) {
                            it.success(newNumbers, deletedNumbers)
                        } else {
                            it.error(null)
                        }
                    }

                    // Lifecycle listeners are called only for a non-empty change and never on
                    // failure.
                    if (newNumbers.isNotEmpty()) {
                        lifecycleListeners.forEach { it.smsNumbersAdded(newNumbers) }
                    }

                    if (deletedNumbers.isNotEmpty()) {
                        lifecycleListeners.forEach { it.smsNumbersRemoved(deletedNumbers) }
                    }

                    fetchedInCurrentSession = true
                }

                // A network error leaves the table, fetchedInCurrentSession and lifecycle
                // listeners untouched. Only the queued callers hear about it.
                override fun onError(error: VolleyError?) {

                    isFetching = false

                    val queue = fetchCompletionListenerQueue
                    fetchCompletionListenerQueue = ArrayList()
                    queue.forEach {
                        it.error(error)
                    }
                }
            }

            VolleyRequest.make(Url.numbers(), Request.Method.GET,
                context, listener = fetchResponseListener)
        }

        /**
         * Must run inside the caller's transaction. A missing required key throws JSONException,
         * which rolls back the whole batch. SQLiteDatabase.insert returns -1 on a constraint
         * failure instead of throwing, so that row is skipped.
         */
        private fun bulkInsert(json: JSONArray, db: SQLiteDatabase) {
            for (i in 0 until json.length()) {
                val jsonInstance = json.getJSONObject(i)

                val values = ContentValues().apply {
                    put(KEY_ID, jsonInstance.getInt("id"))
                    put(KEY_NUMBER, jsonInstance.getString("number"))

                    // Absent or JSON-null name and description are left out of the ContentValues
                    // rather than stored as text.
                    if (jsonInstance.has("name") && !jsonInstance.isNull("name"))
                        put(KEY_NAME, jsonInstance.getString("name"))

                    if (jsonInstance.has("description") && !jsonInstance.isNull("description"))
                        put(KEY_DESCRIPTION, jsonInstance.getString("description"))

                    put(KEY_STATUS, jsonInstance.getInt("status"))
                    put(KEY_SMS, jsonInstance.getInt("sms"))
                    // The server field last_updated_at is stored in the updated_at column.
                    put(KEY_UPDATED_AT, jsonInstance.getLong("last_updated_at"))
                    put(KEY_SMS_PERMISSION, jsonInstance.getInt("has_sms_permission"))
                }

                db.insert(TABLE_NAME, null, values)
            }
        }

        /**
         * Always returns only rows with status 1, ordered by id. smsOnly also requires both the
         * sms and permission flags. On a database error it logs the error and returns the rows
         * read so far, possibly none, without throwing.
         */
        fun get(context: Context, smsOnly: Boolean = false) : ArrayList<Number> {

            var cursor : Cursor? = null

            val numbers = ArrayList<Number>()

            var query = "SELECT ${KEY_ID}, ${KEY_NUMBER}, ${KEY_NAME}, ${KEY_DESCRIPTION}, " +
                "${KEY_STATUS}, ${KEY_SMS}, ${KEY_UPDATED_AT}, ${KEY_SMS_PERMISSION} FROM $TABLE_NAME WHERE ${KEY_STATUS} = 1"

            if(smsOnly) {
                query += " AND ${KEY_SMS} = 1 AND ${KEY_SMS_PERMISSION} = 1"
            }

            query += " ORDER BY ${KEY_ID}"

            try {
                val db = DatabaseHandler.getInstance(context).readableDatabase
                cursor = db.rawQuery(query, null)

                if (cursor.moveToFirst()) {
                    do {
                        val id = cursor.getInt(cursor.getColumnIndex(KEY_ID))
                        val number = cursor.getString(cursor.getColumnIndex(KEY_NUMBER))

                        val nameColumnIndex = cursor.getColumnIndex(KEY_NAME)
                        // The explicit null check keeps a SQL NULL as a Kotlin null rather than
                        // relying on how getString handles it.
                        val name = if (cursor.isNull(nameColumnIndex)) null else cursor.getString(nameColumnIndex)

                        val descriptionColumnIndex = cursor.getColumnIndex(KEY_DESCRIPTION)
                        val description = if (cursor.isNull(descriptionColumnIndex)) null else cursor.getString(descriptionColumnIndex)

                        val status = cursor.getInt(cursor.getColumnIndex(KEY_STATUS))
                        val sms = cursor.getInt(cursor.getColumnIndex(KEY_SMS))
                        val updatedAt = cursor.getLong(cursor.getColumnIndex(KEY_UPDATED_AT))
                        val smsPermission = cursor.getInt(cursor.getColumnIndex(KEY_SMS_PERMISSION))

                        numbers.add(Number(id, number, name, description, status, sms, updatedAt, smsPermission))
                    } while (cursor.moveToNext())
                }
            } catch (e : Exception) {
                Logger.error(TAG, "Error while querying numbers table", e, true)
            } finally {
                cursor?.close()
            }

            return numbers
        }

        fun getSmsNumbersIds(context: Context) : ArrayList<Int> {
            var cursor : Cursor? = null

            val smsNumbersIds = ArrayList<Int>()

            try {
                val db = DatabaseHandler.getInstance(context).readableDatabase
                // Uses the same filter as get with smsOnly, but with no ORDER BY, so the order of
                // the ids is not fixed.
                cursor = db.rawQuery("SELECT ${KEY_ID} FROM $TABLE_NAME " +
                        "WHERE ${KEY_STATUS} = 1 AND ${KEY_SMS} = 1 AND ${KEY_SMS_PERMISSION} = 1", null)

                if (cursor.moveToFirst()) {
                    do {
                        val id = cursor.getInt(cursor.getColumnIndex(KEY_ID))
                        smsNumbersIds.add(id)
                    } while (cursor.moveToNext())
                }
            } catch (e : Exception) {
                Logger.error(TAG, "Error while querying sms numbers table", e, true)
            } finally {
                cursor?.close()
            }

            return smsNumbersIds
        }

        /**
         * Queued callers are dropped without being called. Lifecycle listeners must register again
         * after the next login.
         */
        fun handleLogout() {
            fetchedInCurrentSession = false
            isFetching = false
            fetchCompletionListenerQueue.clear()
            lifecycleListeners.clear()
        }
    }

    /**
     * Default empty bodies let an implementer override only the outcome it cares about. On
     * failure, error receives the VolleyError, or null when the response could not be processed.
     */
    interface FetchResponseListener {
        fun success(smsNumbersAdded: ArrayList<Number>, smsNumbersRemoved: ArrayList<Number>) {
        }

        fun error(error: VolleyError?) {
        }
    }

    /**
     * The added and removed lists hold only SMS-enabled active numbers, and neither method is
     * called with an empty list.
     */
    interface LifeCycleListener {
        fun smsNumbersAdded(added: ArrayList<Number>) {}

        fun smsNumbersRemoved(removed: ArrayList<Number>) {}
    }
}
