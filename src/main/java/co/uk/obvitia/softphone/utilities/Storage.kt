/*
 * Persists app data through one private SharedPreferences file and through Java-serialised files,
 * both reached via applicationContext, which must be set before use. Without a context, readers
 * fall back to null or the given default, whereas the typed setters throw NullPointerException.
 * Writes use apply, so they are committed asynchronously. clearStorage also wipes the app files
 * directory, including serialised objects.
 */
package co.uk.obvitia.softphone.utilities

import android.content.Context
import android.content.SharedPreferences
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.ObjectInputStream
import java.io.ObjectOutputStream

object Storage {

    private const val TAG = "utilities.Storage"

    private const val PREFS_NAME = "ObvitiaSoftphonePreferences"
    private const val ACCESS_TOKEN = "AccessToken"

    /**
     * This is the default for every method, and getSharedPrefs returns null while it is unset.
     */
    var applicationContext: Context? = null

    fun removeAccessToken() {
        getSharedPrefs()?.edit()?.apply {
            remove(ACCESS_TOKEN)
        }?.apply()
    }

    fun getAccessToken(): String? {
        return getSharedPrefs()?.getString(ACCESS_TOKEN, null)
    }

    fun setAccessToken(accessToken: String?) {
        getSharedPrefs()?.edit()?.apply {
            putString(ACCESS_TOKEN, accessToken)
        }?.apply()
    }

    /**
     * Passing an explicit context lets callers write before applicationContext is set. In
     * SharedPreferences, putString with a null value removes the key.
     */
    fun setString(key: String, value: String?, context: Context? = applicationContext) {
        val sharedPrefs = getSharedPrefs(context = context)
        sharedPrefs!!.edit()!!.apply {
            putString(key, value)
        }.apply()
    }

    fun setBoolean(key: String, value: Boolean, context: Context? = applicationContext) {
        val sharedPrefs = getSharedPrefs(context = context)
        sharedPrefs!!.edit()!!.apply {
            putBoolean(key, value)
        }.apply()
    }

    fun setInt(key: String, value: Int, context: Context? = applicationContext) {
        val sharedPrefs = getSharedPrefs(context = context)
        sharedPrefs!!.edit()!!.apply {
            putInt(key, value)
        }.apply()
    }

    fun setLong(key: String, value: Long, context: Context? = applicationContext) {
        val sharedPrefs = getSharedPrefs(context = context)
        sharedPrefs!!.edit()!!.apply {
            putLong(key, value)
        }.apply()
    }

    fun setFloat(key: String, value: Float, context: Context? = applicationContext) {
        val sharedPrefs = getSharedPrefs(context = context)
        sharedPrefs!!.edit()!!.apply {
            putFloat(key, value)
        }.apply()
    }

    fun getString(key: String): String? {
        return getSharedPrefs()?.getString(key, null)
    }

    /**
     * The default is returned both for a missing key and for a missing context. A key stored with
     * another type throws ClassCastException.
     */
    fun getBoolean(key: String, defaultValue: Boolean = false): Boolean {
        return getSharedPrefs()?.getBoolean(key, defaultValue) ?: defaultValue
    }

    fun getInt(key: String, defaultValue: Int = 0): Int {
        return getSharedPrefs()?.getInt(key, defaultValue) ?: defaultValue
    }

    fun getLong(key: String, defaultValue: Long = 0): Long {
        return getSharedPrefs()?.getLong(key, defaultValue) ?: defaultValue
    }

    fun getFloat(key: String, defaultValue: Float = 0F): Float {
        return getSharedPrefs()?.getFloat(key, defaultValue) ?: defaultValue
    }

    fun containsKey(key: String): Boolean {
        return getSharedPrefs()?.contains(key) ?: false
    }

    fun removeKey(key: String) {
        getSharedPrefs()?.edit()?.apply {
            remove(key)
        }?.apply()
    }

    /**
     * Preferences are cleared first. Then the whole files directory is deleted recursively, so
     * anything written through openFileOutput, including saveObject files, is lost.
     */
    fun clearStorage() {
        getSharedPrefs()?.edit()?.clear()?.apply()
        val filesDir = applicationContext?.filesDir
        Logger.info(TAG, "files before: ${filesDir?.listFiles()}")
        filesDir?.deleteRecursively()
    }

    /**
     * Returns false instead of throwing, for instance when the object is not Serializable or no
     * context is set.
     */
    fun saveObject(objectToWrite: Any, fileName: String): Boolean {
        return try {
            val fos: FileOutputStream? = applicationContext?.openFileOutput(fileName, Context.MODE_PRIVATE)
            val oos = ObjectOutputStream(fos)
            // use closes the streams even when writing throws.
            oos.use { it.writeObject(objectToWrite) }
            fos?.close()
            true
        }
        catch(e: Exception) {
             Logger.error(TAG, "Unable to write object to storage", e)
            false
        }
    }

    /**
     * Throws when no context is set, the file does not exist or its contents cannot be
     * deserialised; the caller must cast the result.
     */
    fun readObject(fileName: String): Any {
        val fis: FileInputStream? = applicationContext?.openFileInput(fileName)
        // use closes the file even when reading throws.
        return fis.use { ObjectInputStream(it).readObject() }
    }

    /**
     * MODE_PRIVATE keeps the preferences file readable only by this app.
     */
    private fun getSharedPrefs(prefsName: String = PREFS_NAME, context: Context? = applicationContext): SharedPreferences? {
        return context?.getSharedPreferences(prefsName, Context.MODE_PRIVATE)
    }
}
