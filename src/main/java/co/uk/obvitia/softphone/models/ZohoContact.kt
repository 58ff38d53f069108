/*
 * Keeps a local SQLite table of contacts in step with a remote contacts API and answers lookups
 * from it. fetchContacts asks for pages of 50 and empties the table on page 1. It inserts each
 * page in one transaction, then calls itself for the next page while the response's more_records
 * is true, notifying registered listeners after each page. The shared isLoading flag and listener
 * list live in the companion, and handleLogout resets both. The read helpers hand out cursors that
 * callers must release through closeCursor.
 */
package co.uk.obvitia.softphone.models

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.widget.Toast

import co.uk.obvitia.softphone.interfaces.VolleyResponseListener
import co.uk.obvitia.softphone.utilities.DatabaseHandler
import co.uk.obvitia.softphone.utilities.Logger
import co.uk.obvitia.softphone.utilities.Storage
import co.uk.obvitia.softphone.utilities.Url
import co.uk.obvitia.softphone.utilities.VolleyRequest

import com.android.volley.Request
import com.android.volley.VolleyError

import org.json.JSONArray
import org.json.JSONObject

/**
 * One stored row. The property names match the column names used by the queries below, and only id
 * is non-null.
 */
data class ZohoContact(
    var First_Name: String?,
    var Email: String?,
    var Last_Name: String?,
    var Phone: String?,
    var id: String
) {

    interface LifeCycleListener {
        /**
         * Both callbacks have empty default bodies, so a listener overrides only the ones it
         * needs.
         */
        fun contactsFetched(response: String? = null, hasMore: Boolean, page: Int) {}

        fun contactsFetchError(error: VolleyError? = null) {}
    }

    companion object {

        /**
         * Shared by every fetch. A listener stays referenced until it is unregistered or
         * handleLogout clears the list.
         */
        private var lifecycleListeners: ArrayList<LifeCycleListener> = arrayListOf()

        fun registerListener(listener: LifeCycleListener) {
            lifecycleListeners.add(listener)
        }

        fun unregisterListener(listener: LifeCycleListener) {
            lifecycleListeners.remove(listener)
        }

        const val TABLE_NAME: String = "zohocontacts"
        const val KEY_FNAME: String = "First_Name"
        const val KEY_LNAME: String = "Last_Name"
        const val KEY_EMAIL: String = "Email"
        const val KEY_ID: String = "id"
        const val KEY_PHONE: String = "Phone"
        const val ZOHO_CONTACTS: String = "ZohoContacts"

        /**
         * Set before each request and cleared at the start of both callbacks. A fetchContacts call
         * made while a request is in flight returns without doing anything.
         */
        var isLoading: Boolean = false

        /**
         * getString throws on a missing key, which rolls back the whole page. A JSON null comes
         * back from getString as the text "null", so the first name is only stored when it is
         * real.
         */
        private fun getContentValues(jsonObject: JSONObject): ContentValues {
            val values = ContentValues()
            values.put(KEY_ID, jsonObject.getString(KEY_ID))
            values.put(KEY_EMAIL, jsonObject.getString(KEY_EMAIL))
            values.put(KEY_LNAME, jsonObject.getString(KEY_LNAME))
            if (jsonObject.getString(KEY_FNAME) != "null")
                values.put(KEY_FNAME, jsonObject.getString(KEY_FNAME))
            // Keeps digits only, so "+1 (555) 010" is stored as "1555010". getNameFromNumber
            // matches against this exact form.
            values.put(KEY_PHONE, jsonObject.getString(KEY_PHONE).filter { it.isDigit() })
            return values
        }

        private fun bulkInsert(json: JSONArray, db: SQLiteDatabase) {
            val len = json.length()
            for (i in 0 until len) {
                val jsonObject = json.getJSONObject(i)
                db.insert(TABLE_NAME, null, getContentValues(jsonObject))
            }
        }

        fun fetchContacts(context: Context, page: Int = 1) {

            if (isLoading) return

            isLoading = true

            VolleyRequest.make(Url.getZohoContacts(page, Storage.getString("ZohoDeviceToken"), 50), Request.Method.GET, context, null, object : VolleyResponseListener {
                override fun onResponse(response: String?) {

                    // Cleared before parsing so that the recursive call for the next page gets
                    // past the guard above.
                    isLoading = false

                    if (response == null) {
                        lifecycleListeners.forEach { it.contactsFetchError() }
                        return
                    }

                    val jsonObject = JSONObject(response)
                    if (!jsonObject.has("data")) {
                        lifecycleListeners.forEach { it.contactsFetchError() }
                        return
                    }

                    // Clear extension contact names cache
                    Extension.clearCacheForNumbers()


                    // Delete all contacts before inserting if it's first page,
                    // this way we don't have old contacts in db that have been deleted in zoho contacts
                    if( page == 1 ) deleteAll(context)

                    // A first-page error after deleteAll leaves the table empty, because the
                    // delete runs outside the transaction.
                    val arr = jsonObject.getJSONArray("data")

                    // Add all contacts to the DB
                    val db = DatabaseHandler.getInstance(context).writableDatabase
                    // Each page is committed as one unit. If any row throws, for example a missing
                    // key in getString, the whole page is rolled back and listeners get
                    // contactsFetchError; no further page is requested.
                    db.beginTransaction()
                    try {
                        bulkInsert(arr, db)
                        db.setTransactionSuccessful()
                    } catch (e: Exception) {
                        Logger.error("models.Contact", "Could not delete/insert contacts in db", e, true)
                        lifecycleListeners.forEach { it.contactsFetchError() }
                        return
                    } finally {
                        db.endTransaction()
                    }

                    val hasMore = jsonObject.getJSONObject("info").getBoolean("more_records")

                    // The next page is requested before the current page's listeners are notified,
                    // so listeners receive hasMore together with that page number.
                    if (hasMore) fetchContacts(context, page + 1)

                    lifecycleListeners.forEach { it.contactsFetched(response, hasMore, page) }

                }

                override fun onError(error: VolleyError) {
                    isLoading = false

                    // Volley failures also show a short toast, but null or malformed responses do
                    // not.
                    Toast.makeText(context, "An error occurred", Toast.LENGTH_SHORT).show()
                    lifecycleListeners.forEach { it.contactsFetchError() }
                }
            })
        }

        /**
         * Reads the row the cursor points at by column name. The cursor must already be
         * positioned, for example one returned by getCursor.
         */
        fun getContactForCursor(cursor: Cursor): ZohoContact {
            return ZohoContact(
                cursor.getString(cursor.getColumnIndex(KEY_FNAME)),
                cursor.getString(cursor.getColumnIndex(KEY_EMAIL)),
                cursor.getString(cursor.getColumnIndex(KEY_LNAME)),
                cursor.getString(cursor.getColumnIndex(KEY_PHONE)),
                cursor.getString(cursor.getColumnIndex(KEY_ID))
            )
        }

        /**
         * With a name, single quotes are stripped from the search term before it is spliced into
         * LIKE patterns over first name, last name and phone, so "O'Neil" searches "ONeil". The
         * method returns a cursor already on its first row, or null when there are no rows or on
         * failure.
         */
        fun getCursor(context: Context, name: String? = null, cursor: Cursor? = null): Cursor? {
            var c: Cursor?
            var raw = "SELECT * FROM $TABLE_NAME "
            if (name != null) {
                val term = name.replace("'", "")
                raw = "SELECT * FROM $TABLE_NAME WHERE ($KEY_FNAME LIKE '%$term%' OR $KEY_LNAME LIKE '%$term%' OR $KEY_PHONE LIKE '%$term%') "
            }
            // Case-insensitive ordering. In SQLite, rows whose first name is NULL sort ahead of
            // the rest.
            raw += "ORDER BY First_Name COLLATE NOCASE"
            val db = DatabaseHandler.getInstance(context).readableDatabase
            try {
                c = db?.rawQuery(raw, null)
                // Sends a null result down the same logged path as other failures.
                if (c == null) throw NullPointerException()
                if (c.moveToFirst()) {
                    return c
                }
                c.close()
            } catch (e: Exception) {
                Logger.error("models.Contact", "Could not zoho get contacts cursor from db", e, true)
                return null
            }
            return null
        }

        /**
         * Only the first exact match on the stored digits is used, so the caller must pass the
         * same digits-only form. First "Ann" and last " Lee " give "Ann Lee". A missing first name
         * gives just the trimmed last name.
         */
        fun getNameFromNumber(foreignNumber: String?, context: Context): String? {
            if (foreignNumber == null)
                return null

            val cursor = DatabaseHandler.getInstance(context).writableDatabase
                .rawQuery("SELECT First_Name, Last_Name FROM $TABLE_NAME WHERE $KEY_PHONE = ? ", arrayOf(foreignNumber))

            if (cursor.moveToFirst()) {
                // A first name stored as the literal text "null" is treated as missing.
                if (cursor.getString(0) != null && cursor.getString(0) != "null") {
                    return (cursor.getString(0) + " " + cursor.getString(1)?.trim()).also { cursor.close() }
                } else {
                    return cursor.getString(1)?.trim().also { cursor.close() }
                }
            } else {
                cursor.close()
                return null
            }
        }

        /**
         * Failures are logged and swallowed, so a fetch goes on to insert the new page anyway.
         */
        fun deleteAll(context: Context) {
            try {
                DatabaseHandler.getInstance(context).writableDatabase.delete(TABLE_NAME, null, null)
            } catch (e: Exception) {
                Logger.error(ZOHO_CONTACTS, "Could not delete all zoho contacts", e, true)
            }
        }

        fun closeCursor(cursor: Cursor) {
            cursor.close()
        }

        /**
         * Lets a fetch start again after logout. A response still in flight will write to the
         * table but notify no one.
         */
        fun handleLogout(){
            isLoading = false
            lifecycleListeners.clear()
        }

    }
}
