/*
 * Keeps a local SQLite table of contacts in step with a paged server list and answers lookups from
 * it. The public fetch picks an incremental or full sync from two stored values, then the internal
 * fetch asks for pages one after another. Each non-empty page is written in one transaction that
 * deletes the page's ids and reinserts live rows through bulkInsert and getContentValues, which
 * also refresh entries already in the Extension call-details cache. Registered LifeCycleListeners
 * hear about each stored page or failure. Reads query the table, and getContactFromCursor turns
 * rows into Contact values, filling defaults for columns a query does not select.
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
import co.uk.obvitia.softphone.utilities.T9Search
import co.uk.obvitia.softphone.utilities.Url
import co.uk.obvitia.softphone.utilities.VolleyRequest

import com.android.volley.Request
import com.android.volley.VolleyError

import java.io.Serializable

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * One contact row in memory. The type default of 2 matches the fallback getContactFromCursor uses
 * when the type column is not selected, and the createdAt and updatedAt defaults are taken when
 * each instance is built.
 */
data class Contact(
    val id: Int,
    val userId: Int,
    val primaryNumber: String,
    val firstName: String,
    val lastName: String? = null,
    val alternateNumber: String? = null,
    val company: String? = null,
    val gender: String? = null,
    val type: Int? = 2,
    val email: String? = null,
    val birthday: Long? = null,
    val description: String? = null,
    val groupName: String? = null,
    val address: String? = null,
    val nickname: String? = null,
    val website: String? = null,
    val relationship: String? = null,
    val createdAt: Long = System.currentTimeMillis(),
    val updatedAt: Long = System.currentTimeMillis(),
    val deletedAt: Long? = null,
    val added_by: Int? = null
) : Serializable, T9Search.T9Searchable {

    /**
     * Joins first name, last name and number with single spaces, and trim only cuts the ends. For
     * example "Ann", null and "0123" give "Ann  0123", with two spaces in the middle.
     */
    override fun t9SearchableString(): String {
        return "$firstName ${lastName ?: ""} $primaryNumber".trim()
    }

    /**
     * Both callbacks have empty default bodies, so an implementer overrides only what it needs.
     * contactsFetched runs once for each non-empty page stored; contactsFetchError gets the
     * VolleyError on a network failure and null when a response could not be parsed or stored.
     */
    interface LifeCycleListener {

        fun contactsFetched() {}

        fun contactsFetchError(error: VolleyError? = null) {}
    }

    companion object {

        /**
         * Storage key for the time of the last page of the last completed sync.
         */
        private const val LAST_UPDATED_AT = "contacts_last_updated_at"

        /**
         * Stored int: 1 means the next fetch wipes the table and asks for the full list. An unset
         * value reads as 1, so the first sync is always a full one. It is set back to 0 after the
         * last page is stored and set to 1 by resetAndRefetch.
         */
        private const val FORCE_UPDATE_CONTACTS = "force_update_contacts"

        const val TAG = "models.Contact"

        const val TABLE_NAME = "contacts"

        const val KEY_ID = "id"

        const val KEY_USER_ID = "user_id"

        const val KEY_NUMBER = "number"

        const val KEY_FIRST_NAME = "first_name"

        const val KEY_LAST_NAME = "last_name"

        const val KEY_NUMBER_ALTERNATE = "number_alternate"

        const val KEY_COMPANY = "company"

        const val KEY_GENDER = "gender"

        const val KEY_TYPE = "type"

        const val KEY_EMAIL = "email"

        const val KEY_BIRTHDAY = "birthday"

        const val KEY_DESCRIPTION = "description"

        const val KEY_GROUP_NAME = "group_name"

        const val KEY_ADDRESS = "address"

        const val KEY_NICKNAME = "nickname"

        const val KEY_WEBSITE = "website"

        const val KEY_ADDED_BY = "added_by"

        const val KEY_RELATIONSHIP = "relationship"

        const val KEY_CREATED_AT = "created_at"

        const val KEY_UPDATED_AT = "updated_at"

        /**
         * Checked only by the public fetch, so a second call while a request is out returns at
         * once. Each response or error clears it, including between pages.
         */
        private var isFetching: Boolean = false

        /**
         * Listeners are told in the order they registered. The same listener added twice is called
         * twice, and unregisterListener removes one occurrence.
         */
        private var lifecycleListeners: ArrayList<LifeCycleListener> = arrayListOf()

        fun registerListener(listener: LifeCycleListener) {
            lifecycleListeners.add(listener)
        }

        fun unregisterListener(listener: LifeCycleListener) {
            lifecycleListeners.remove(listener)
        }

        /**
         * The force flag is read before the busy check, and the stored time of 0 or less counts as
         * never synced. Both branches end with a null time when forced, so a forced run asks for
         * everything after deleteAll empties the table.
         */
        fun fetch(context: Context) {
            val forceFetch = Storage.getInt(FORCE_UPDATE_CONTACTS, 1)
            if (isFetching) return
            isFetching = true
            var lastUpdatedAt: Long? = Storage.getLong(LAST_UPDATED_AT, 0)

            if (lastUpdatedAt!! <= 0L || forceFetch == 1) {
                lastUpdatedAt = null
            }

            // A forced update or a local copy older than 30 days is rebuilt from scratch
            if (lastUpdatedAt != null && Date.daysBetweenDates(System.currentTimeMillis(), lastUpdatedAt) >= 30 || forceFetch == 1) {
                deleteAll(context)
                lastUpdatedAt = null
            }

            // Starts at the first page: a null lastId, and the time or null as chosen above.
            fetch(context, lastUpdatedAt, null)
        }

        /**
         * Asks for one page after lastId, changed since lastUpdatedAt when that is not null. The
         * same lastUpdatedAt is passed on to every later page of this sync, so all pages share one
         * time filter.
         */
        internal fun fetch(context: Context, lastUpdatedAt: Long?, lastId: Int?) {
            VolleyRequest.make(
                Url.getContacts(
                    lastId,
                    1,
                    lastUpdatedAt,
                    100
                ),
                Request.Method.GET,
                context,
                listener = object : VolleyResponseListener {
                    // A network failure ends the sync at this page; pages already stored stay, and
                    // the stored time and force flag are left unchanged.
                    override fun onError(error: VolleyError?) {
                        isFetching = false
                        for (listener in lifecycleListeners) {
                            listener.contactsFetchError(error)
                        }
                    }

                    override fun onResponse(response: String?) {
                        isFetching = false
                        var success = false
                        var hasMore = false
                        var lastId: Int? = null

                        try {
                            // A null response throws here, is caught below and ends as a fetch
                            // error with a null argument.
                            val result = JSONObject(response!!)
                            val data = result.getJSONArray("data")

                            // An empty data array still counts as success, but lastId stays null,
                            // so no listener is told and paging stops. The stored time is also
                            // left as it was.
                            if (data.length() > 0) {
                                hasMore = result.getBoolean("hasMore")
                                // The id of the last element becomes the start point of the next
                                // page. For example, a page ending with id 250 makes the next
                                // request ask from 250.
                                lastId = data.getJSONObject(data.length() - 1).getInt(KEY_ID)

                                val db = DatabaseHandler.getInstance(context).writableDatabase
                                db.beginTransaction()
                                try {
                                    // Removing every id in the page first lets changed contacts be
                                    // reinserted without clashing with their old rows, and it
                                    // removes contacts the server marks deleted, since bulkInsert
                                    // skips those. The ids come from JSON.idsFromJsonArray.
                                    db.delete(
                                        "contacts",
                                        "id" + " IN (" + JSON.idsFromJsonArray(data).joinToString() + ")",
                                        null
                                    )
                                    bulkInsert(data, db)
                                    // Stored inside the transaction, so it is reached only after
                                    // the delete and insert both succeed, and only on the last
                                    // page: until every page is stored, the next fetch still asks
                                    // from the old time, or for the full list when forced. The
                                    // time comes from the local clock.
                                    if (!hasMore) {
                                        Storage.setLong(LAST_UPDATED_AT, System.currentTimeMillis())
                                        Storage.setInt(FORCE_UPDATE_CONTACTS, 0, context)
                                    }
                                    db.setTransactionSuccessful()
                                } catch (e: Exception) {
                                    // Without setTransactionSuccessful this page is rolled back.
                                    // Rethrown, so listeners get contactsFetchError and paging
                                    // stops.
                                    Logger.error(TAG, "Could not delete/insert contacts in db", e, true)
                                    throw e
                                } finally {
                                    db.endTransaction()
                                }
                            }
                            // Reached only when parsing and storing both finished without
                            // throwing; an empty page also gets here.
                            success = true
                        } catch (e: Exception) {
                            Logger.error(TAG, "Fetching Contacts unsuccessful.", e)
                        }

                        // success is false when the response could not be parsed or stored.
                        if (!success) {
                            for (listener in lifecycleListeners) {
                                listener.contactsFetchError()
                            }
                            return
                        }

                        // Paging goes on only when listeners were told about a stored page and the
                        // server said more are left. The loop calls the internal fetch directly,
                        // so it does not pass the isFetching check.
                        if (lastId != null) {
                            for (listener in lifecycleListeners) {
                                listener.contactsFetched()
                            }
                            // Continue paging from the last received id
                            if (hasMore) fetch(context, lastUpdatedAt, lastId)
                        }
                    }
                }
            )
        }

        /**
         * Rows with a non-null date_deleted are not inserted, and any cached call-details entry
         * for their id is dropped. Rows without an id, first_name or number are skipped silently.
         * A missing user_id makes getContentValues throw a JSONException, which rolls back the
         * caller's transaction.
         */
        @Throws(JSONException::class)
        internal fun bulkInsert(json: JSONArray, db: SQLiteDatabase) {
            for (i in 0 until json.length()) {
                val contactData = json.getJSONObject(i)
                if (contactData.has("date_deleted") && !contactData.isNull("date_deleted")) {
                    if (Extension.cachedCallsDetailsHashmap.get(contactData.getInt("id")) != null) Extension.cachedCallsDetailsHashmap.remove(contactData.getInt("id"))
                    continue
                }

                if (!contactData.has("id") || contactData.isNull("id") || !contactData.has("first_name") || contactData.isNull("first_name") || !contactData.has("number") || contactData.isNull("number")) {
                    continue
                }

                // Inserted rows rely on the delete in the caller's transaction having cleared the
                // same ids.
                db.insert(TABLE_NAME, null, getContentValues(contactData))
            }
        }

        /**
         * Checks the same rules as bulkInsert, but throws instead of skipping. No row is deleted
         * first and no transaction is opened, so this writes one row directly.
         */
        @Throws(JSONException::class)
        fun singleInsert(json: JSONObject, context: Context) {
            if (json.has("date_deleted") && !json.isNull("date_deleted") || !json.has("id") || json.isNull("id") || !json.has("first_name") || json.isNull("first_name") || !json.has("number") || json.isNull("number")) {
                throw Exception("Invalid data for contact creation")
            }

            val db = DatabaseHandler.getInstance(context).writableDatabase
            db.insert(TABLE_NAME, null, getContentValues(json))
        }

        /**
         * The id is placed straight into the where clause. Keys missing from hashMap are written
         * as empty strings, except type, so a partial map clears the other columns. For example, a
         * map without "email" sets email to "".
         */
        fun update(hashMap: HashMap<String, String>, context: Context, id: Int) {
            val db = DatabaseHandler.getInstance(context).writableDatabase
            db.update(TABLE_NAME, getContentValues(hashMap), "id = $id", null)
        }

        @Throws(JSONException::class)
        private fun getContentValues(jsonObject: JSONObject): ContentValues {
            val contentValues = ContentValues()
            contentValues.put(KEY_ID, jsonObject.getInt(KEY_ID))
            contentValues.put(KEY_NUMBER, jsonObject.getString(KEY_NUMBER))
            contentValues.put(KEY_USER_ID, jsonObject.getInt(KEY_USER_ID))
            contentValues.put(KEY_FIRST_NAME, jsonObject.getString(KEY_FIRST_NAME))
            addStringToContentValuesIfExists(
                jsonObject,
                KEY_LAST_NAME,
                KEY_LAST_NAME,
                contentValues
            )
            addStringToContentValuesIfExists(
                jsonObject,
                KEY_NUMBER_ALTERNATE,
                KEY_NUMBER_ALTERNATE,
                contentValues
            )
            addStringToContentValuesIfExists(jsonObject, KEY_COMPANY, KEY_COMPANY, contentValues)
            addStringToContentValuesIfExists(jsonObject, KEY_GENDER, KEY_GENDER, contentValues)
            addStringToContentValuesIfExists(jsonObject, KEY_EMAIL, KEY_EMAIL, contentValues)
            addStringToContentValuesIfExists(jsonObject, KEY_DESCRIPTION, KEY_DESCRIPTION, contentValues)
            addStringToContentValuesIfExists(jsonObject, KEY_GROUP_NAME, KEY_GROUP_NAME, contentValues)
            addStringToContentValuesIfExists(jsonObject, KEY_ADDRESS, KEY_ADDRESS, contentValues)
            addStringToContentValuesIfExists(jsonObject, KEY_NICKNAME, KEY_NICKNAME, contentValues)
            addStringToContentValuesIfExists(jsonObject, KEY_WEBSITE, KEY_WEBSITE, contentValues)
            addStringToContentValuesIfExists(jsonObject, KEY_RELATIONSHIP, KEY_RELATIONSHIP, contentValues)

            if (jsonObject.has(KEY_TYPE) && !jsonObject.isNull(KEY_TYPE)) contentValues.put(KEY_TYPE, jsonObject.getInt(KEY_TYPE))

            if (jsonObject.has("added_by") && !jsonObject.isNull("added_by")) contentValues.put("added_by", jsonObject.getInt("added_by"))

            // The server's times are multiplied by 1000 before storing, so a value of 60 is stored
            // as 60000. The same scaling applies to date_created and date_updated below.
            if (jsonObject.has("birthday") && !jsonObject.isNull("birthday")) contentValues.put(KEY_BIRTHDAY, jsonObject.getLong("birthday")*1000)

            if (jsonObject.has("date_created") && !jsonObject.isNull("date_created")) contentValues.put(KEY_CREATED_AT, jsonObject.getLong("date_created")*1000)

            if (jsonObject.has("date_updated") && !jsonObject.isNull("date_updated")) contentValues.put(KEY_UPDATED_AT, jsonObject.getLong("date_updated")*1000)

            // Only ids already in the call-details cache are refreshed with the new first name and
            // number. Ids not yet cached are not added.
            if (Extension.cachedCallsDetailsHashmap.get(jsonObject.getInt(KEY_ID)) != null){
                Extension.cachedCallsDetailsHashmap.set(jsonObject.getInt(KEY_ID), arrayOf(jsonObject.getString(KEY_FIRST_NAME), jsonObject.getString(KEY_NUMBER)))
            }

            return contentValues
        }

        /**
         * Reads a differently named key set from the JSON form: "firstname", "primary_number",
         * "alternate_number", "contact_type" and "groupName". Every value goes in as a string, so
         * birthday is stored as given, with no scaling by 1000.
         */
        private fun getContentValues(contact: HashMap<String, String>): ContentValues {
            val contentValues = ContentValues()
            contentValues.put(KEY_ID, contact["id"])
            contentValues.put(KEY_NUMBER, contact["primary_number"])
            contentValues.put(KEY_FIRST_NAME, contact["firstname"])
            addStringToContentValuesIfExists(contact, "lastname", KEY_LAST_NAME, contentValues)
            addStringToContentValuesIfExists(contact, "alternate_number", KEY_NUMBER_ALTERNATE, contentValues)
            addStringToContentValuesIfExists(contact, "company", KEY_COMPANY, contentValues)
            addStringToContentValuesIfExists(contact, "gender", KEY_GENDER, contentValues)
            addStringToContentValuesIfExists(contact, "email", KEY_EMAIL, contentValues)
            addStringToContentValuesIfExists(contact, "description", KEY_DESCRIPTION, contentValues)
            addStringToContentValuesIfExists(contact, "groupName", KEY_GROUP_NAME, contentValues)
            addStringToContentValuesIfExists(contact, "address", KEY_ADDRESS, contentValues)
            addStringToContentValuesIfExists(contact, "nickname", KEY_NICKNAME, contentValues)
            addStringToContentValuesIfExists(contact, "website", KEY_WEBSITE, contentValues)
            addStringToContentValuesIfExists(contact, "contact_type", KEY_TYPE, contentValues)
            addStringToContentValuesIfExists(contact, "birthday", KEY_BIRTHDAY, contentValues)
            addStringToContentValuesIfExists(contact, "relationship", KEY_RELATIONSHIP, contentValues)

            // A non-numeric "id" makes toInt throw here, and that is not caught in this method.
            // The 0 fallback is reached only when "id" is absent, after the null lookup.
            if (Extension.cachedCallsDetailsHashmap.get(contact["id"]?.toInt()) != null){
                Extension.cachedCallsDetailsHashmap.set(contact["id"]?.toInt() ?: 0, arrayOf(contact["firstname"], contact["primary_number"]))
            }

            return contentValues
        }

        /**
         * Resets the busy flag and drops all listeners. Stored rows, the last-sync time and the
         * force flag stay as they are.
         */
        fun handleLogout() {
            isFetching = false
            lifecycleListeners.clear()
        }

        /**
         * A missing key or a JSON null leaves the column out of the values, so a null in the
         * server data is never written as text.
         */
        private fun addStringToContentValuesIfExists(
            jsonObject: JSONObject,
            jsonKey: String,
            contentValuesKey: String,
            contentValues: ContentValues
        ): ContentValues {
            if (jsonObject.has(jsonKey) && !jsonObject.isNull(jsonKey)) contentValues.put(contentValuesKey, jsonObject.getString(jsonKey))
            return contentValues
        }

        /**
         * Unlike the JSON form, a missing key writes an empty string, so an update clears that
         * column. The one exception is type, which is left out so its current value is kept.
         */
        private fun addStringToContentValuesIfExists(
            hashMap: HashMap<String, String>,
            hashmapKey: String,
            contentValuesKey: String,
            contentValues: ContentValues
        ): ContentValues {
            if (hashMap.containsKey(hashmapKey)) {
                contentValues.put(contentValuesKey, hashMap[hashmapKey])
            } else if (contentValuesKey != KEY_TYPE) {
                contentValues.put(contentValuesKey, "")
            }
            return contentValues
        }

        /**
         * Failures are only logged, so fetch goes on to request data even when the old rows could
         * not be removed.
         */
        private fun deleteAll(context: Context) {
            try {
                DatabaseHandler.getInstance(context).writableDatabase.delete(
                    TABLE_NAME,
                    null,
                    null
                )
            } catch (e: Exception) {
                Logger.error(TAG, "Could not delete all contacts", e, true)
            }
        }

        /**
         * Needs an exact number match and uses the first matching row. First and last name are
         * joined and trimmed, so "Ann" with a null last name gives "Ann". No match, a closed
         * database or any error gives null, and the finally block closes the cursor even on the
         * early return.
         */
        fun getNameForNumber(number: String, context: Context): String? {
            val query =
                "SELECT $KEY_FIRST_NAME, $KEY_LAST_NAME FROM $TABLE_NAME WHERE $KEY_NUMBER = ?"
            var cursor: Cursor? = null
            return try {
                val db = DatabaseHandler.getInstance(context).readableDatabase
                cursor = db.rawQuery(query, arrayOf(number))
                if (!db.isOpen || !cursor.moveToFirst()) {
                    return null
                }

                val firstName = cursor.getString(0)
                val lastName = if (cursor.isNull(1)) null else cursor.getString(1)
                "$firstName ${lastName ?: ""}".trim()
            } catch (e: Exception) {
                Logger.error(TAG, "Could not get name for number: $number", e, true)
                null
            } finally {
                cursor?.close()
            }
        }

        /**
         * Returns an open cursor already moved to its first row, or null when nothing matches or
         * the query fails. The caller must close a non-null result, for example through
         * closeCursor. The contactName column holds first and last name joined by a space.
         */
        fun getCursor(
            name: String?,
            context: Context,
            type: Int? = null,
            cursor: Cursor?
        ): Cursor? {
            var query = "SELECT * , first_name||' '||ifnull(last_name,'') as contactName FROM $TABLE_NAME "
            if (name != null) {
                // Single quotes are stripped because the text is put between the quotes of each
                // LIKE pattern, so "O'Neil" is searched as "ONeil".
                val formattedQueryString = name.replace("'", "")
                // A name matches on first name, last name, number or the joined contactName. For
                // example, "Jo" with type 1 builds WHERE (... LIKE '%Jo%' ...) AND type = '1'
                // before the ORDER BY.
                query =
                    "SELECT * , first_name||' '||ifnull(last_name,'') as contactName FROM $TABLE_NAME WHERE (" +
                        "$KEY_FIRST_NAME LIKE '%$formattedQueryString%' OR " +
                        "$KEY_LAST_NAME LIKE '%$formattedQueryString%' OR " +
                        "$KEY_NUMBER LIKE '%$formattedQueryString%' OR " +
                        "contactName LIKE '%$formattedQueryString%') "

                if (type != null) {
                    query += "AND $KEY_TYPE = '$type' "
                }
            } else if (type != null) {
                query = "SELECT * , first_name||' '||ifnull(last_name,'') as contactName FROM $TABLE_NAME WHERE $KEY_TYPE = '$type' "
            }

            // Every branch ends with this clause, so results are sorted by first name without
            // regard to case. With no name and no type, all rows are returned in this order.
            query += "ORDER BY $KEY_FIRST_NAME COLLATE NOCASE"

            val db = DatabaseHandler.getInstance(context).readableDatabase
            return try {
                val cursorObj: Cursor = db.rawQuery(query, null)
                if (!cursorObj.moveToFirst()) {
                    cursorObj.close()
                    null
                } else {
                    cursorObj
                }
            } catch (e: Exception) {
                Logger.error(TAG, "Could not get contacts cursor from db", e, true)
                null
            }
        }

        /**
         * The order matters: handleLogout clears isFetching so a sync already running cannot block
         * the new one, and it drops all listeners, so this new fetch reports to none. Setting the
         * flag to 1 makes fetch do a full rebuild, which runs deleteAll a second time.
         */
        fun resetAndRefetch(context: Context) {
            deleteAll(context)
            handleLogout()
            Storage.setInt(FORCE_UPDATE_CONTACTS, 1, context)
            fetch(context)
        }

        fun closeCursor(cursor: Cursor, context: Context) {
             cursor.close()
        }

        /**
         * The name is bound as an argument, so % and _ in it still act as LIKE wildcards. No
         * matching rows gives null rather than an empty list. Only six columns are selected, so
         * each Contact gets the defaults from getContactFromCursor for the rest, such as type 2
         * and createdAt set to now.
         */
        fun get(name: String?, context: Context): ArrayList<Contact>?{
            var query = "SELECT id, user_id, number, first_name, last_name, nickname FROM $TABLE_NAME "
            var selectionArgs: Array<String>? = null
            if (name != null){
                query = "SELECT id, user_id, number, first_name, last_name, nickname FROM $TABLE_NAME WHERE " +
                        "$KEY_FIRST_NAME LIKE ? OR " +
                        "$KEY_LAST_NAME LIKE ? "
                selectionArgs = arrayOf("%$name%", "%$name%")
            }
            val contacts = ArrayList<Contact>()
            var cursor: Cursor? = null
            return try {
                val db = DatabaseHandler.getInstance(context).readableDatabase
                cursor = db.rawQuery(query, selectionArgs)
                // The return inside try still runs the finally block, so the cursor is closed on
                // this path too.
                if (!db.isOpen || !cursor.moveToFirst()) {
                    return null
                }

                do {
                    contacts.add(getContactFromCursor(cursor))
                } while (cursor.moveToNext())
                contacts
            } catch (e: Exception) {
                Logger.error(TAG, "Could not get contacts arrayList from db", e, true)
                null
            } finally {
                cursor?.close()
            }
        }

        /**
         * getColumnIndex returns -1 for a column the query did not select, and each field then
         * takes a fallback: 0 for userId, an empty string for number and first name, 2 for type,
         * the current time for createdAt and updatedAt, and null for the rest. id has no such
         * check, so the cursor must include the id column. deletedAt is never read and stays null.
         */
        fun getContactFromCursor(cursor: Cursor): Contact{
            return Contact(
                id = cursor.getInt(cursor.getColumnIndex(KEY_ID)),
                userId = if (cursor.getColumnIndex(KEY_USER_ID) != -1) cursor.getInt(cursor.getColumnIndex(KEY_USER_ID)) else 0,
                primaryNumber = if (cursor.getColumnIndex(KEY_NUMBER) != -1) cursor.getString(cursor.getColumnIndex(KEY_NUMBER)) else "",
                firstName = if (cursor.getColumnIndex(KEY_FIRST_NAME) != -1) cursor.getString(cursor.getColumnIndex(KEY_FIRST_NAME)) else "",
                lastName = if (cursor.getColumnIndex(KEY_LAST_NAME) != -1) (if (cursor.isNull(cursor.getColumnIndex(KEY_LAST_NAME))) null else cursor.getString(
                    cursor.getColumnIndex(KEY_LAST_NAME)
                )) else null,
                alternateNumber = if (cursor.getColumnIndex(KEY_NUMBER_ALTERNATE) != -1) (if (cursor.isNull(cursor.getColumnIndex(
                        KEY_NUMBER_ALTERNATE)))
                    null
                else
                    cursor.getString(
                        cursor.getColumnIndex(KEY_NUMBER_ALTERNATE)
                    )) else null,
                company = if (cursor.getColumnIndex(KEY_COMPANY) != -1) (if (cursor.isNull(cursor.getColumnIndex(KEY_COMPANY)))
                    null
                else
                    cursor.getString(
                        cursor.getColumnIndex(KEY_COMPANY)
                    )) else null,
                gender = if (cursor.getColumnIndex(KEY_GENDER) != -1) (if (cursor.isNull(
                        cursor.getColumnIndex(
                            KEY_GENDER)))
                    null
                else
                    cursor.getString(
                        cursor.getColumnIndex(
                            KEY_GENDER
                        )
                    )) else null,
                type = if (cursor.getColumnIndex(KEY_TYPE) != -1) cursor.getInt(cursor.getColumnIndex(KEY_TYPE)) else 2,
                email = if (cursor.getColumnIndex(KEY_EMAIL) != -1) (if (cursor.isNull(
                        cursor.getColumnIndex(
                            KEY_EMAIL)))
                    null
                else
                    cursor.getString(
                        cursor.getColumnIndex(
                            KEY_EMAIL
                        )
                    )) else null,
                birthday = if (cursor.getColumnIndex(KEY_BIRTHDAY) != -1) (if (cursor.isNull(
                        cursor.getColumnIndex(
                            KEY_BIRTHDAY))) null else cursor.getLong(
                    cursor.getColumnIndex(
                        KEY_BIRTHDAY
                    )
                )) else null,
                description = if (cursor.getColumnIndex(KEY_DESCRIPTION) != -1) (if (cursor.isNull(
                        cursor.getColumnIndex(
                            KEY_DESCRIPTION)))
                    null
                else
                    cursor.getString(
                        cursor.getColumnIndex(
                            KEY_DESCRIPTION
                        )
                    )) else null,
                groupName = if (cursor.getColumnIndex(KEY_GROUP_NAME) != -1) (if (cursor.isNull(
                        cursor.getColumnIndex(
                            KEY_GROUP_NAME)))
                    null
                else
                    cursor.getString(
                        cursor.getColumnIndex(
                            KEY_GROUP_NAME
                        )
                    )) else null,
                address = if (cursor.getColumnIndex(KEY_ADDRESS) != -1) (if (cursor.isNull(
                        cursor.getColumnIndex(
                            KEY_ADDRESS)))
                    null
                else
                    cursor.getString(
                        cursor.getColumnIndex(
                            KEY_ADDRESS
                        )
                    )) else null,
                nickname = if (cursor.getColumnIndex(KEY_NICKNAME) != -1) (if (cursor.isNull(
                        cursor.getColumnIndex(
                            KEY_NICKNAME)))
                    null
                else
                    cursor.getString(
                        cursor.getColumnIndex(
                            KEY_NICKNAME
                        )
                    )) else null,
                website = if (cursor.getColumnIndex(KEY_WEBSITE) != -1) (if (cursor.isNull(
                        cursor.getColumnIndex(
                            KEY_WEBSITE)))
                    null
                else
                    cursor.getString(
                        cursor.getColumnIndex(
                            KEY_WEBSITE
                        )
                    )) else null,
                added_by = if (cursor.getColumnIndex(KEY_ADDED_BY) != -1) (if (cursor.isNull(
                        cursor.getColumnIndex(
                            KEY_ADDED_BY))) null else cursor.getInt(
                    cursor.getColumnIndex(
                        KEY_ADDED_BY
                    )
                )) else null,
                relationship = if (cursor.getColumnIndex(KEY_RELATIONSHIP) != -1) (if (cursor.isNull(
                        cursor.getColumnIndex(
                            KEY_RELATIONSHIP)))
                    null
                else
                    cursor.getString(
                        cursor.getColumnIndex(
                            KEY_RELATIONSHIP
                        )
                    )) else null,
                createdAt = if (cursor.getColumnIndex(KEY_CREATED_AT) != -1) cursor.getLong(cursor.getColumnIndex(
                    KEY_CREATED_AT)) else System.currentTimeMillis(),
                updatedAt = if (cursor.getColumnIndex(KEY_UPDATED_AT) != -1) cursor.getLong(cursor.getColumnIndex(
                    KEY_UPDATED_AT)) else System.currentTimeMillis()
            )
        }

        /**
         * The id is placed straight into the where clause as a quoted value, and errors are only
         * logged. The call-details cache is not touched here, unlike the deleted-row path in
         * bulkInsert.
         */
        fun deleteContact(id: Int, context: Context){
            try {
                DatabaseHandler.getInstance(context).writableDatabase.delete(
                    TABLE_NAME,
                    "$KEY_ID = '$id'",
                    null
                )
            } catch (e: Exception) {
                Logger.error(TAG, "Could not delete contact from db", e, true)
            }
        }
    }
}
