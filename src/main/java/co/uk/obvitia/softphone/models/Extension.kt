/*
 * Keeps a local SQLite copy of the extensions sent by the server and resolves display names for
 * phone numbers. updateExtensions parses the server payload, rewrites rows inside one transaction
 * through bulkInsert and getContentValues, then calls every registered LifeCycleListener. Readers
 * use get for a full list, or getCursor together with getExtensionFromCursor, which relies on the
 * column order of getCursor's SELECT. getNameForNumber tries an in-memory cache, then the
 * extensions, contacts and optional zohocontacts tables, then the phone's contacts. All state
 * lives in the companion object and is shared process-wide; handleLogout resets the fetch flag and
 * drops listeners.
 */
package co.uk.obvitia.softphone.models

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase

import co.uk.obvitia.softphone.utilities.DatabaseHandler
import co.uk.obvitia.softphone.utilities.JSON
import co.uk.obvitia.softphone.utilities.Logger
import co.uk.obvitia.softphone.utilities.Storage

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * The constructor is private, so instances come only from database rows read by the companion's
 * get and getExtensionFromCursor.
 */
data class Extension private constructor(
    var name: String,
    var phoneIntercom: String,
    var email: String,
    var uri: String?,
    var eid: String?,
    var calledId: String?
) {
    /**
     * The method has an empty default body, so implementers override it only if they care about
     * changes.
     */
    interface LifeCycleListener {
        fun extensionsChanged() {}
    }

    companion object {
        val TAG = "models.Extensions"
        val TABLE_NAME = "extensions"
        val KEY_ID = "id"
        val KEY_NAME = "name"
        val KEY_EMAIL = "email"
        val KEY_EID = "eid"
        val KEY_CALLER_ID = "called_id"
        val KEY_INTERCOM = "intercom"
        val KEY_IS_BLOCKED = "is_blocked"
        val KEY_URI = "uri"
        /**
         * Only ever reset to false here, by handleLogout.
         */
        private var isFetching = false
        // Looked-up names by row id: [name, number]
        var cachedCallsDetailsHashmap: HashMap<Int, Array<String?>> = HashMap()
        /**
         * Starts false, so the first updateExtensions wipes the table; after that, calls replace
         * rows by id. handleLogout does not reset it.
         */
        var extensionsSaved = false
        private var lifecycleListeners = ArrayList<LifeCycleListener>()


        fun registerListener(listener: LifeCycleListener) {
            lifecycleListeners.add(listener)
        }

        fun unregisterListener(listener: LifeCycleListener) {
            lifecycleListeners.remove(listener)
        }

        /**
         * A null search returns all rows; a search of "12" binds "%12%" to both placeholders,
         * matching names or intercoms containing 12. Returns null, after closing the cursor, when
         * no row matches. If the query throws, the error is logged and the passed-in cursor is
         * returned unchanged.
         */
        fun getCursor(search: String?, context: Context, cursor: Cursor?): Cursor? {
            var cursor = cursor
            var selectQuery = "SELECT " + KEY_ID + ", " + KEY_NAME + ", " + KEY_INTERCOM +
                    ", " + KEY_EMAIL + ", " + KEY_URI + ", " + KEY_EID + ", " + KEY_CALLER_ID +
                    " FROM " + TABLE_NAME
            var selectionArgs: Array<String>? = null
            if (search != null) {
                selectQuery += " WHERE " + KEY_NAME + " LIKE ? OR " + KEY_INTERCOM + " LIKE ?"
                selectionArgs = arrayOf("%$search%", "%$search%")
            }
            // GROUP BY id yields one row per extension id; rows are ordered by intercom.
            selectQuery += " GROUP BY " + KEY_ID + " ORDER BY " + KEY_INTERCOM
            val db = DatabaseHandler.getInstance(context).readableDatabase
            try {
                cursor = db?.rawQuery(selectQuery, selectionArgs)
                if (!cursor!!.moveToFirst()) {
                    cursor.close()
                    return null
                }
            } catch (e: Exception) {
                Logger.error(
                    TAG,
                    "Could not get extensions cursor from db",
                    e,
                    true
                )
            }
            return cursor
        }

        /**
         * Indices follow getCursor's SELECT (id, name, intercom, email, uri, eid, caller_id),
         * where uri is at 4 and eid at 5; this does not match the column order used in get.
         */
        fun getExtensionFromCursor(cursor: Cursor): Extension {
            val name = cursor.getString(1)
            val phoneIntercom = cursor.getString(2)
            val email = cursor.getString(3)
            val eid = cursor.getString(5)
            val uri = cursor.getString(4)
            val calledId = cursor.getString(6)
            return Extension(
                name,
                phoneIntercom,
                email,
                uri,
                eid,
                calledId
            )
        }

        /**
         * Every entry is converted before any insert, so a JSONException in any entry throws
         * before this call writes a row.
         */
        @Throws(JSONException::class)
        private fun bulkInsert(
            extensions: JSONArray,
            db: SQLiteDatabase,
            context: Context
        ) {
            var db = db
            val extensionCount = extensions.length()
            val valuesList = ArrayList<ContentValues>()
            for (i in 0 until extensionCount) {
                val extension: JSONObject = extensions.getJSONObject(i)
                valuesList.add(getContentValues(extension))
            }
            for (values in valuesList) {
                if (!db.isOpen) {
                    db = DatabaseHandler.getInstance(context).writableDatabase
                }
                db.insert(TABLE_NAME, null, values)
            }
        }

        /**
         * The server's "registered_at" value is stored in the uri column. getString and getInt
         * throw JSONException when a key is absent, which aborts the whole batch.
         */
        @Throws(JSONException::class)
        private fun getContentValues(extension: JSONObject): ContentValues {
            val values = ContentValues()
            values.put(KEY_ID, extension.getInt("id"))
            values.put(KEY_NAME, extension.getString("name"))
            values.put(KEY_EID, extension.getString("eid"))
            values.put(KEY_EMAIL, extension.getString("email"))
            values.put(KEY_CALLER_ID, extension.getString("caller_id"))
            values.put(KEY_INTERCOM, extension.getString("intercom"))
            values.put(KEY_IS_BLOCKED, extension.getString("is_blocked"))
            values.put(KEY_URI, extension.getString("registered_at"))
            return values
        }

        /**
         * Returns null for an empty table and a list in query order otherwise. On an exception the
         * error is logged and whatever was collected so far is returned.
         */
        fun get(context: Context): ArrayList<Extension>? {
            val arrayList = ArrayList<Extension>()
            val selectQuery = "SELECT " + KEY_NAME + ", " + KEY_INTERCOM + ", " + KEY_EMAIL +
                    ", " + KEY_URI + ", " + KEY_EID + ", " + KEY_CALLER_ID + " FROM " + TABLE_NAME
            var cursor: Cursor? = null
            try {
                val db = DatabaseHandler.getInstance(context).readableDatabase
                cursor = db.rawQuery(selectQuery, null)
                if (cursor.moveToFirst()) {
                    do {
                        val name = cursor.getString(0)
                        val phoneIntercom = cursor.getString(1)
                        val email = cursor.getString(2)
                        val uri = cursor.getString(3)
                        val eid = cursor.getString(4)
                        val calledId = cursor.getString(5)
                        val extension = Extension(
                            name,
                            phoneIntercom,
                            email,
                            uri,
                            eid,
                            calledId
                        )
                        arrayList.add(extension)
                    } while (cursor.moveToNext())
                    return arrayList
                }
                return null
            } catch (e: Exception) {
                Logger.error(
                    TAG,
                    "Could not get extensions arrayList from db",
                    e,
                    true
                )
            } finally {
                cursor?.close()
            }
            return arrayList
        }

        /**
         * extensionsSaved and the cached names are left as they are.
         */
        fun handleLogout() {
            isFetching = false
            lifecycleListeners.clear()
        }

        /**
         * Stores the extensions received from the server. Once extensions have been saved,
         * the received ones replace the stored rows with the same ids; otherwise all stored
         * extensions are deleted before inserting. Registered listeners are notified afterwards.
         *
         * @param args - Object array whose first element is the JSON array of extensions
         * @param context - Android context
         */
        fun updateExtensions(args: Array<out Any>, context: Context) {
            val db = DatabaseHandler.getInstance(context).writableDatabase
            try {
                // The args array is wrapped as a JSON array; its first element must be a string
                // holding the extensions JSON, which is parsed a second time, e.g. args =
                // ["[{\"id\":5,...}]"].
                val argsArray = JSONArray(args)
                val response = JSONArray(argsArray.getString(0))

                // After the first full save, only rows whose ids arrive are replaced; other stored
                // rows remain. Delete and insert share one transaction, so an entry that cannot be
                // stored leaves the stored rows as they were.
                db.beginTransaction()
                try {
                    if (extensionsSaved) {
                        val ids = JSON.idsFromJsonArray(response)
                        // joinToString uses ", ", so ids [3, 7] produce the clause id IN (3, 7).
                        db.delete(TABLE_NAME, "$KEY_ID IN (${ids.joinToString()})", null)
                        bulkInsert(response, db, context)
                    } else {
                        deleteAll(context)
                        try {
                            bulkInsert(response, db, context)
                        } finally {
                            // The flag is set even when bulkInsert throws, so the next call takes
                            // the replace-by-id branch.
                            extensionsSaved = true
                        }
                    }
                    db.setTransactionSuccessful()
                } finally {
                    db.endTransaction()
                }
                // Reached only when no exception escaped the transaction block, so listeners are
                // not told about a failed update.
                for (listener in lifecycleListeners) {
                    listener.extensionsChanged()
                }
            } catch (e: JSONException) {
            } catch (e: Exception) {
                // A JSONException from parsing or bulkInsert is caught silently by the clause
                // above; only other failures reach the log.
                Logger.error(TAG, "Could not add/update extensions in db", e, true)
            }
        }

        /**
         * Lookup order: cache, then the SQL union, then phone contacts. With returnNumber set, a
         * miss or error returns the number itself instead of null.
         */
        fun getNameForNumber(
            number: String,
            context: Context,
            returnNumber: Boolean = false
        ): String? {
            // An empty number returns an empty string before any cache or database work.
            if (number == "") {
                return ""
            }
            // A linear scan over cached values, matched on the stored number. An entry whose name
            // was null still returns null here without querying again.
            for ((_, details) in cachedCallsDetailsHashmap) {
                if (details[1] == number) {
                    return details[0]
                }
            }
            var contactPhoneDetails: Cursor? = null
            // Extensions match on eid or intercom, contacts on number; the three placeholders are
            // all bound to the same number. UNION removes duplicate rows.
            var selectQuery = "SELECT e.id, e.name as contactName FROM " + TABLE_NAME + " e " +
                    "WHERE e." + KEY_EID + " == ? OR e." + KEY_INTERCOM + " == ?" +
                    " UNION " +
                    "SELECT c.id, c.first_name||' '||ifnull(c.last_name,'') as contactName FROM contacts c " +
                    "WHERE c.number = ? "
            val selectionArgs = arrayListOf(number, number, number)
            // With the Zoho token present a fourth placeholder is appended, so the arguments
            // become [n, n, n, n] for number n.
            if (Storage.containsKey("ZohoDeviceToken")) {
                selectQuery += "UNION SELECT z.id, z.First_Name||' '||ifnull(z.Last_Name,'') as contactName FROM zohocontacts z " +
                        "WHERE z.Phone = ?"
                selectionArgs.add(number)
            }

            try {
                contactPhoneDetails = DatabaseHandler.getInstance(context)
                    .readableDatabase.rawQuery(selectQuery, selectionArgs.toTypedArray())
                // Only the first returned row is used and cached under its id.
                if (contactPhoneDetails.moveToFirst()) {
                    val id = contactPhoneDetails.getInt(0)
                    val name = if (contactPhoneDetails.isNull(1)) null else
                        contactPhoneDetails.getString(1)
                    cachedCallsDetailsHashmap[id] = arrayOf(name, number)
                    return name
                }
            } catch (e: Exception) {
                Logger.error(
                    TAG,
                    "Could not get extensionName for $number",
                    e, true
                )
                // On a database error the phone-contacts fallback is skipped.
                return if (returnNumber) number else null
            } finally {
                contactPhoneDetails?.close()
            }
            // Exceptions from the phone-contacts lookup are ignored and fall through to the
            // default return.
            try {
                return PhoneContact.getNameFromPhoneContacts(number, context, returnNumber)
            } catch (e: Exception) {
            }
            return if (returnNumber) number else null
        }

        /**
         * The cache has no expiry, so renamed or deleted contacts keep their old names until this
         * is called.
         */
        fun clearCacheForNumbers() {
            cachedCallsDetailsHashmap.clear()
        }

        /**
         * Errors are logged rather than thrown, so updateExtensions goes on to insert even if the
         * delete failed.
         */
        private fun deleteAll(context: Context) {
            val db = DatabaseHandler.getInstance(context).writableDatabase
            try {
                db.delete(TABLE_NAME, null, null)
            } catch (e: Exception) {
                Logger.error(TAG, "Could not delete extensions", e, true)
            }
        }
    }
}
