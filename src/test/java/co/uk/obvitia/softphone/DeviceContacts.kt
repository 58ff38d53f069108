package co.uk.obvitia.softphone

import android.content.ContentProvider
import android.content.ContentValues
import android.database.sqlite.SQLiteDatabase
import android.net.Uri
import android.provider.ContactsContract
import org.robolectric.shadows.ShadowContentResolver

/**
 * The device's contacts as the contacts provider answers Phone.CONTENT_URI: the app's selection on a
 * table. Robolectric has none; the run registers it, as the device would have it, not the app.
 */
class DeviceContacts : ContentProvider() {
    private val db = SQLiteDatabase.create(null).apply {
        execSQL("CREATE TABLE phone (_id INTEGER PRIMARY KEY, contact_id INTEGER, display_name TEXT, data1 TEXT, data4 TEXT)")
    }

    /** The cursors the app was given, to see that it closes them. */
    val opened = ArrayList<android.database.Cursor>()

    fun add(id: Int, name: String, number: String?, normalized: String?) = apply {
        db.insert("phone", null, ContentValues().apply {
            put("contact_id", id); put("display_name", name); put("data1", number); put("data4", normalized)
        })
    }

    /** Makes these the device's contacts. */
    fun register() = ShadowContentResolver.registerProviderInternal(ContactsContract.AUTHORITY, this)

    override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, sort: String?) =
        db.query("phone", projection, selection, args, null, null, sort).also { opened += it }
    override fun onCreate() = true
    override fun getType(uri: Uri): String? = null
    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    override fun delete(uri: Uri, selection: String?, args: Array<String>?) = 0
    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?) = 0
}
