/*
 * Prepares Linphone configuration files in the app's private files directory and reports whether a
 * Bluetooth headset is connected. setContext must run first: it records the context and the files
 * directory path, then copies raw resources there. Until then the path getters return paths such
 * as "/.linphonerc" with an empty base. The factory config is copied only when it is missing,
 * while the assistant config is rewritten on every call. Copy failures are logged, not thrown.
 */
package co.uk.obvitia.softphone.utilities

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothProfile
import android.content.Context
import co.uk.obvitia.softphone.R
import java.io.File
import java.io.IOException

object LinphoneConfig {

    var mContext: Context? = null

    private const val LINPHONE_DEFAULT_RC = "/.linphonerc"

    var mBasePath = ""
    fun getLinphoneDefaultConfig() : String {

        return mBasePath + LINPHONE_DEFAULT_RC

    }

    private const val DEFAULT_ASSISTANT_RC = "/default_assistant_create.rc"
    fun getDefaultDynamicConfigFile(): String {
        return mBasePath + DEFAULT_ASSISTANT_RC
    }

    fun setContext(c: Context) {

        mContext = c

       // openFileOutput writes into this same directory, so the paths built from mBasePath match
       // the copied files.
       mBasePath = c.filesDir.absolutePath

        try {

            copyAssetsFromPackage()

        } catch (ex: IOException) { Logger.error("utilities.LinphoneConfig", "Could not copy the config files", ex) }
    }

    @Throws(IOException::class)
    private fun copyAssetsFromPackage() {

        copyIfNotExist(R.raw.softfonefactory, getLinphoneDefaultConfig())

        copyFromPackage(R.raw.softphonerc, File(getDefaultDynamicConfigFile()).name)
    }

    @Throws(IOException::class)
    private fun copyIfNotExist(resourceId: Int, target: String) {

        val lFileToCopy = File(target)

        if (!lFileToCopy.exists()) copyFromPackage(
                resourceId,
                lFileToCopy.name)

    }

    @Throws(IOException::class)
    private fun copyFromPackage(resourceId: Int, name: String) {

        // With no context set, nothing is copied and no error is raised.
        mContext?.let {

            val lOutputStream = it.openFileOutput(name, Context.MODE_PRIVATE)
            val lInputStream = it.resources.openRawResource(resourceId)

            var readByte: Int
            val buff = ByteArray(8048)
            while (lInputStream.read(buff).also { readByte = it } != -1) {

                lOutputStream.write(buff, 0, readByte)

            }

            lOutputStream.flush()
            lOutputStream.close()
            lInputStream.close()
        }
    }

    fun isBluetoothHeadsetConnected(): Boolean {

        val bluetoothAdapter = BluetoothAdapter.getDefaultAdapter()

        // False when the device has no Bluetooth adapter or Bluetooth is switched off.
        return bluetoothAdapter != null && bluetoothAdapter.isEnabled && bluetoothAdapter.getProfileConnectionState(BluetoothProfile.HEADSET) == BluetoothProfile.STATE_CONNECTED

    }

}
