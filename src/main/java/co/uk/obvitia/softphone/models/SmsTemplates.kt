/*
 * Keeps a local SQLite copy of SMS templates in step with the server and reads it back.
 * `fetch(context)` checks the stored last-sync time, wipes the table when that time is stale, then
 * pages through the server 100 rows at a time, using the last id of each page as the cursor for
 * the next. Each page replaces any matching rows inside one transaction, and registered listeners
 * hear of each page or failure. `isFetching` and the listener list are shared state in the
 * companion object, and `get` reads back only templates whose status is 1.
 */
package co.uk.obvitia.softphone.models

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase

import co.uk.obvitia.softphone.interfaces.VolleyResponseListener
import co.uk.obvitia.softphone.utilities.DatabaseHandler
import co.uk.obvitia.softphone.utilities.Date
import co.uk.obvitia.softphone.utilities.JSON
import co.uk.obvitia.softphone.utilities.Logger
import co.uk.obvitia.softphone.utilities.Storage
import co.uk.obvitia.softphone.utilities.Url
import co.uk.obvitia.softphone.utilities.VolleyRequest

import com.android.volley.Request
import com.android.volley.VolleyError

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * One template row, with timestamps in epoch milliseconds that default to the moment of
 * construction.
 */
data class SmsTemplates(
        val id: Int,
        val name: String,
        val message: String,
        val status: Int,
        val createdAt: Long = System.currentTimeMillis(),
        val updatedAt: Long = System.currentTimeMillis(),
        val deletedAt: Long? = null
) {
    /**
     * Both callbacks have empty bodies, so a listener overrides only the ones it needs; the error
     * callback gets null when a response could not be processed and the `VolleyError` on a network
     * failure.
     */
    interface LifeCycleListener {
        fun smsTemplatesFetched() {}
        fun smsTemplatesFetchError(error: VolleyError? = null) {}
    }

    companion object {
        const val TAG = "models.smsTemplates"
        private const val LAST_UPDATED_AT = "sms_templates_last_updated_at"

        const val TABLE_NAME = "smsTemplates"

        const val KEY_ID = "id"
        const val KEY_NAME = "name"
        const val KEY_STATUS = "status"
        const val KEY_MESSAGE = "message"
        const val KEY_CREATED_AT = "created_at"
        const val KEY_UPDATED_AT = "updated_at"

        /**
         * Blocks a second sync from starting while a request is outstanding; it is cleared when a
         * response or error arrives.
         */
        private var isFetching: Boolean = false

        /**
         * Listeners are notified in the order they registered; `handleLogout` empties the list.
         */
        var lifecycleListeners = ArrayList<LifeCycleListener>()

        fun registerListener(listener: LifeCycleListener) {
            lifecycleListeners.add(listener)
        }

        fun unregisterListener(listener: LifeCycleListener) {
            lifecycleListeners.remove(listener)
        }

        fun fetch(context: Context) {
            // A call made while a sync is already running is dropped silently, with no listener
            // notification.
            if (isFetching) return

            isFetching = true

            // get the last update time
            var lastUpdatedAt: Long? = Storage.getLong(LAST_UPDATED_AT, 0)
            // A stored value of 0 means no sync has finished yet, so it becomes null and the
            // request asks for every template.
            lastUpdatedAt = if (lastUpdatedAt!! > 0) lastUpdatedAt else null

            // if 30 days or more, prune first...
            if (lastUpdatedAt != null && Date.daysBetweenDates(System.currentTimeMillis(), lastUpdatedAt) >= 30) {
                // If the last sync was 30 or more days ago, every local template is wiped before
                // fetching all of them again.
                deleteAll(context)
                // Null makes the request below fetch everything, because the table is now empty.
                lastUpdatedAt = null
            }

            fetch(context, lastUpdatedAt, null)
        }

        /**
         * Requests one page of up to 100 templates changed since `lastUpdatedAt` and after
         * `lastId`; both are null for a full first page.
         */
        internal fun fetch(context: Context, lastUpdatedAt: Long?, lastId: Int?) {
            // make the request
            VolleyRequest.make(Url.getSmsTemplates(lastId, lastUpdatedAt, 100), Request.Method.GET, context, listener = object: VolleyResponseListener {
                override fun onResponse(response: String?) {
                    // The flag is cleared as soon as the page arrives, before parsing, so a parse
                    // failure does not leave syncing blocked.
                    isFetching = false
                    var success = false
                    var hasMore = false
                    var lastPositionId: Int? = null

                    // process response...
                    try {
                        val json = JSONObject(response!!)
                        val data = json.getJSONArray("data")
                        val size = data.length()
                        // An empty page writes nothing and still counts as success, but
                        // `lastPositionId` stays null, so no listener is told and no further page
                        // is requested; `LAST_UPDATED_AT` is also left unchanged.
                        if (size > 0) {
                            // get the last position...
                            lastPositionId = data.getJSONObject(size - 1).getInt("id")
                            hasMore = json.getBoolean("hasMore")

                            // create db handler
                            val db = DatabaseHandler.getInstance(context).writableDatabase

                            // perform update/insert in a single transaction
                            db.beginTransaction()
                            try {
                                // delete any items we already have.
                                db.delete(TABLE_NAME, "$KEY_ID IN (${JSON.idsFromJsonArray(data).joinToString()})", null)

                                // insert data
                                bulkInsert(data, db)

                                // update the last updated at time once the last page is in
                                if (!hasMore) Storage.setLong(LAST_UPDATED_AT, System.currentTimeMillis())

                                // commit
                                db.setTransactionSuccessful()
                            } finally {
                                // If an exception skipped `setTransactionSuccessful`, this rolls
                                // back the whole page, and the outer catch then reports the error.
                                db.endTransaction()
                                db.close()
                            }
                        }

                        // mark as success...
                        success = true
                    } catch (ex: Exception) {
                        Logger.error(TAG, "Fetching Sms Templates unsuccessful.", ex)
                    }

                    // Any exception, including a null response failing the `!!`, ends up here and
                    // reports an error with no `VolleyError`.
                    if (!success) {
                        lifecycleListeners.forEach { it.smsTemplatesFetchError() }
                        return
                    }

                    if (lastPositionId != null) {
                        // mark fetch as complete
                        lifecycleListeners.forEach { it.smsTemplatesFetched() }

                        // continue fetching if there's more...
                        if (hasMore) {
                            // The same `lastUpdatedAt` is passed on, so every page of one sync
                            // uses the same change filter.
                            fetch(context, lastUpdatedAt, lastPositionId)
                        }
                    }
                }

                override fun onError(error: VolleyError) {
                    isFetching = false
                    lifecycleListeners.forEach { it.smsTemplatesFetchError(error) }
                }
            })
        }

        @Throws(JSONException::class)
        internal fun bulkInsert(json: JSONArray, db: SQLiteDatabase) {
            for (i in 0 until json.length()) {
                val obj = json.getJSONObject(i)
                // Entries with a `date_deleted` value, or without an id, name or message, are not
                // stored. Status is not checked here, so an entry without one makes
                // `getContentValues` throw, which rolls back the page.
                if (!obj.has("date_deleted") || obj.isNull("date_deleted")) {
                    if (obj.has("id") && !obj.isNull("id") && obj.has("name") && !obj.isNull("name") && obj.has("message") && !obj.isNull("message")) {
                        db.insert(TABLE_NAME, null, getContentValues(obj))
                    }
                }
            }
        }

        @Throws(JSONException::class)
        private fun getContentValues(jsonObject: JSONObject): ContentValues {
            val cv = ContentValues()
            cv.put(KEY_ID, jsonObject.getInt("id"))
            cv.put(KEY_NAME, jsonObject.getString("name"))
            cv.put(KEY_STATUS, jsonObject.getInt("status"))
            cv.put(KEY_MESSAGE, jsonObject.getString("message"))

            if (jsonObject.has("date_created") && !jsonObject.isNull("date_created")) {
                // Server times are seconds and are stored as milliseconds, so 60 becomes 60000.
                cv.put(KEY_CREATED_AT, jsonObject.getLong("date_created") * 1000)
            }
            if (jsonObject.has("date_updated") && !jsonObject.isNull("date_updated")) {
                cv.put(KEY_UPDATED_AT, jsonObject.getLong("date_updated") * 1000)
            }

            return cv
        }

        /**
         * Stops the in-progress guard and drops every listener, so later responses notify no one.
         */
        fun handleLogout() {
            isFetching = false
            lifecycleListeners.clear()
        }

        /**
         * Only the rows are removed; the caller is responsible for treating the stored sync time
         * as unset.
         */
        private fun deleteAll(context: Context) {
            DatabaseHandler.getInstance(context).writableDatabase.let {
                it.delete(TABLE_NAME, null, null)
            }
        }

        fun get(context: Context): ArrayList<SmsTemplates> {
            val templates = ArrayList<SmsTemplates>()
            var db: SQLiteDatabase? = null
            var cursor: Cursor? = null

            try {
                db = DatabaseHandler.getInstance(context).readableDatabase
                // Only status-1 rows are returned, and only id, name and message are selected, so
                // the mapper falls back to defaults for the other fields.
                cursor = db.rawQuery("SELECT $KEY_ID, $KEY_NAME, $KEY_MESSAGE FROM $TABLE_NAME WHERE $KEY_STATUS = 1 ", null)
                if (cursor.moveToFirst()) {
                    do {
                        val template = getSmsTemplateFromCursor(cursor)
                        templates.add(template)
                    } while (cursor.moveToNext())
                }
            } finally {
                cursor?.close()
                db?.close()
            }

            return templates
        }

        /**
         * `getColumnIndex` returns -1 for a column absent from the query, so a missing status
         * becomes 0 and missing timestamps become the current time; `deletedAt` is always null.
         */
        private fun getSmsTemplateFromCursor(c: Cursor): SmsTemplates {
            var date: Long = System.currentTimeMillis()
            if (c.getColumnIndex(KEY_UPDATED_AT) != -1) {
                date = c.getLong(c.getColumnIndex(KEY_UPDATED_AT))
            }

            return SmsTemplates(
                    c.getInt(c.getColumnIndex(KEY_ID)),
                    if (c.getColumnIndex(KEY_NAME) != -1) c.getString(c.getColumnIndex(KEY_NAME)) else "",
                    if (c.getColumnIndex(KEY_MESSAGE) != -1) c.getString(c.getColumnIndex(KEY_MESSAGE)) else "",
                    if (c.getColumnIndex(KEY_STATUS) != -1) c.getInt(c.getColumnIndex(KEY_STATUS)) else 0,
                    if (c.getColumnIndex(KEY_CREATED_AT) != -1) c.getLong(c.getColumnIndex(KEY_CREATED_AT)) else System.currentTimeMillis(),
                    date,
                    null
            )
        }
    }
}
