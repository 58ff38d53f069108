/*
 * Wraps the Android contacts provider: it queries phone rows by name or number, turns cursor rows
 * into PhoneContact values, and maps numbers to names and names to digit-only number sets. Lookups
 * by number and by name use process-wide in-memory caches in the companion object. These caches
 * also record misses as null entries, so results stay as first found until clearCacheForNumbers
 * empties both. To walk search results, a caller gets a cursor from getPhoneContactsCursor,
 * already on its first row, and passes it to getPhoneContactFromCursor for each row.
 */
package co.uk.obvitia.softphone.models

import android.content.ContentResolver
import android.content.Context
import android.database.Cursor
import android.provider.ContactsContract
import java.io.IOException

/**
 * One phone row from the contacts provider; id is the contact id, so several rows with different
 * numbers can share it.
 */
data class PhoneContact
    (
    val name: String?,
    val id: Int,
    val number: String?
) {
    companion object {
        /**
         * Maps a number to a display name; a null value records a lookup that found nothing, which
         * containsKey tells apart from a number never looked up.
         */
        private var cachedContactDetails = hashMapOf<String, String?>()
        private var cachedContactNumberDetails = hashMapOf<String, Set<String>?>()
        var options = arrayListOf<String>()
        /**
         * Matches the search string anywhere in the normalized number, display name or raw number,
         * sorted by name ascending.
         */
        fun getPhoneContactsCursor(context: Context, searchString: String = ""): Cursor? {
            val cursor: Cursor? = context.contentResolver.query(
                ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                arrayOf(
                    ContactsContract.Data.DISPLAY_NAME,
                    ContactsContract.Data.CONTACT_ID,
                    ContactsContract.CommonDataKinds.Phone.NUMBER
                ),
                "${ContactsContract.CommonDataKinds.Phone.NORMALIZED_NUMBER} LIKE ? OR ${ContactsContract.Data.DISPLAY_NAME} LIKE ? OR ${ContactsContract.CommonDataKinds.Phone.NUMBER} LIKE ? ",
                arrayOf("%$searchString%", "%$searchString%", "%$searchString%"),
                "${ContactsContract.Data.DISPLAY_NAME} ASC", null
            )
            // Returns null rather than an empty cursor, so a non-null result is already positioned
            // on its first row; the caller closes it.
            if (cursor == null || !cursor.moveToFirst()) return null
            return cursor
        }

        /**
         * Reads the cursor's current row and needs the three columns projected by
         * getPhoneContactsCursor; a null display name stays null instead of being read.
         */
        fun getPhoneContactFromCursor(cursor: Cursor): PhoneContact {
            var columnIndex = cursor.getColumnIndex(ContactsContract.Data.DISPLAY_NAME)
            var name: String? = null
            if (!cursor.isNull(columnIndex))
                name = cursor.getString(cursor.getColumnIndex(ContactsContract.Data.DISPLAY_NAME))
            var id = cursor.getInt(cursor.getColumnIndex(ContactsContract.Data.CONTACT_ID))
            var number = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER))
            return PhoneContact(name, id, number)
        }

        /**
         * Resolves a number to a contact name, answering from the cache when it can; with
         * returnNumber true, a miss gives back the number itself, so a caller can show either one.
         */
        fun getNameFromPhoneContacts(number: String, context: Context, returnNumber: Boolean = false): String? {
            if (cachedContactDetails.containsKey(number)) {
                // Example: "5550100" was looked up before and not found, so its cached value is
                // null; with returnNumber true the call returns "5550100" without querying.
                if (cachedContactDetails[number] == null && returnNumber) {
                    return number
                }
                return cachedContactDetails[number]
            }

            // The patterns have no wildcards, so each must match a whole stored value; only the
            // name on the first matching row is used.
            val cr: ContentResolver = context.contentResolver
            // Also match numbers stored with a leading "+" or the "+91" prefix
            val cur: Cursor? = cr.query(
                ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                null,
                "${ContactsContract.CommonDataKinds.Phone.NORMALIZED_NUMBER} LIKE ? OR ${ContactsContract.CommonDataKinds.Phone.NORMALIZED_NUMBER} LIKE ? OR ${ContactsContract.CommonDataKinds.Phone.NORMALIZED_NUMBER} LIKE ? OR ${ContactsContract.CommonDataKinds.Phone.NUMBER} LIKE ?",
                arrayOf(number, "+" + number, "+91" + number, number),
                null,
                null
            )
            if (cur != null && cur.moveToFirst()) {
                val name: String = cur.getString(cur.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME))
                cur.close()
                cachedContactDetails[number] = name
                return name
            }
            cur?.close()
            // Caching null means later calls for an unknown number skip the provider query.
            cachedContactDetails[number] = null
            if (returnNumber) {
                return number
            }
            return null
        }

        /**
         * Collects the digit-only numbers of every phone row whose display name contains name; the
         * result, including null when nothing matches, is cached by name.
         */
        @Throws(IOException::class)
        fun getNumbersFromName(name: String, context: Context): Set<String>? {
            if (cachedContactNumberDetails.containsKey(name)) {
                return cachedContactNumberDetails[name]
            }

            var numbers: Set<String> = setOf()

            val cr: ContentResolver = context.contentResolver
            val cur: Cursor? = cr.query(
                ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                null,
                "${ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME} LIKE ? ",
                arrayOf("%" + name + "%"),
                null,
                null
            )
            if (cur != null && cur.moveToFirst()) {
                do {
                    // Each number is cut to its digits, e.g. "(020) 555-01" becomes "02055501".
                    // Numbers that are equal after stripping collapse into one set entry.
                    numbers += cur.getString(cur.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER))
                        .filter { c -> c.isDigit() }
                } while (cur.moveToNext())
                cur.close()
                cachedContactNumberDetails[name] = numbers
                return numbers
            }
            cur?.close()
            cachedContactNumberDetails[name] = null
            return null
        }

        /**
         * Empties both lookup caches so the next calls query the provider again, including for
         * numbers and names cached as not found.
         */
        fun clearCacheForNumbers() {
            cachedContactDetails.clear()
            cachedContactNumberDetails.clear()
        }

        /**
         * Appends the two option labels to the shared options list.
         */
        fun setUpOptions() {
            options.add("Examplecorp Contacts")
            options.add("Phone Contacts")
        }
    }
}
