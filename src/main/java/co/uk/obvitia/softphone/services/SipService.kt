/*
 * Hosts a single Linphone core that registers one SIP account and runs at most two parallel calls,
 * and keeps audio routing, ringing, notifications and call logs in step with the core's events.
 * onCreate builds an unregistered core and the notification channels, and onStartCommand keeps the
 * service in the foreground. initializeLocalProfile then replaces the core, applies stored
 * settings, attaches one CoreListenerStub and starts a timer that runs iterate() on the main
 * thread. The listener moves calls between currentCall, callOnHold and
 * heldCallForAttendedTransfer, and updates the CallLog entries in callLogs. It reports each change
 * to UI listeners held by weak reference, while bound callers drive calls through the public
 * methods reached via LocalBinder.
 */
package co.uk.obvitia.softphone.services

import android.annotation.SuppressLint
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.bluetooth.BluetoothHeadset
import android.bluetooth.BluetoothProfile
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.media.AudioAttributes
import android.media.AudioFocusRequest
import android.media.AudioManager
import android.media.MediaPlayer
import android.media.RingtoneManager
import android.media.ToneGenerator
import android.os.Binder
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.PowerManager
import android.telephony.PhoneStateListener
import android.telephony.TelephonyManager
import android.widget.Toast

import androidx.core.app.NotificationCompat

import co.uk.obvitia.softphone.R
import co.uk.obvitia.softphone.activities.IncomingCallActivity
import co.uk.obvitia.softphone.activities.MainActivity
import co.uk.obvitia.softphone.models.CallLog
import co.uk.obvitia.softphone.models.Extension
import co.uk.obvitia.softphone.models.WebphoneConfiguration
import co.uk.obvitia.softphone.receivers.CallActionReceiver
import co.uk.obvitia.softphone.utilities.LinphoneConfig
import co.uk.obvitia.softphone.utilities.Logger
import co.uk.obvitia.softphone.utilities.Storage
import co.uk.obvitia.softphone.utilities.Url

import java.lang.ref.WeakReference
import java.util.Timer
import java.util.TimerTask

import org.json.JSONArray
import org.linphone.core.AccountCreator
import org.linphone.core.Address
import org.linphone.core.Call
import org.linphone.core.CallParams
import org.linphone.core.Core
import org.linphone.core.CoreListenerStub
import org.linphone.core.EcCalibratorStatus
import org.linphone.core.Factory
import org.linphone.core.PayloadType
import org.linphone.core.ProxyConfig
import org.linphone.core.RegistrationState
import org.linphone.core.TransportType

/**
 * A started and bound service. Bound callers reach this instance through LocalBinder.getService()
 * and call its public methods directly, on the same thread that runs the core's callbacks.
 */
class SipService : Service() {
    /**
     * Each listener is held by weak reference, so the service does not keep a registered UI object
     * alive. Every notification goes through ?.get(), and it is skipped without error when the
     * listener was never set or has been collected.
     */
    private var callLifecycleListener: WeakReference<CallLifecycleListener>? = null
    private var callEndListener: WeakReference<CallEndListener>? = null
    private var registrationListener: WeakReference<RegistrationListener>? = null
    private var echoCalibrationStatusListener: WeakReference<EchoCalibrationStatusListener>? = null
    private var bluetoothStateChangeListener: WeakReference<BluetoothStateChangeListener>? = null
    private var callSwapAvailabilityListener: WeakReference<CallSwapAvailabilityListener>? = null
    /**
     * Only one listener of each kind exists; calling a setter again replaces the previous listener
     * rather than adding a second one.
     */
    fun setCallLifecycleListener(callbacks: CallLifecycleListener) {
        callLifecycleListener = WeakReference(callbacks)
    }

    fun setRegistrationListener(callbacks: RegistrationListener) {
        registrationListener = WeakReference(callbacks)
    }

    fun setEchoCalibrationStatusListener(callbacks: EchoCalibrationStatusListener) {
        echoCalibrationStatusListener = WeakReference(callbacks)
    }

    fun setBluetoothStateChangeListener(callbacks: BluetoothStateChangeListener) {
        bluetoothStateChangeListener = WeakReference(callbacks)
    }

    fun setCallSwapAvailabilityListener(callbacks: CallSwapAvailabilityListener) {
        callSwapAvailabilityListener = WeakReference(callbacks)
    }

    fun setCallEndListener(callbacks: CallEndListener) {
        callEndListener = WeakReference(callbacks)
    }

    /**
     * The call that the UI controls. It is set on IncomingReceived and OutgoingInit, and also in
     * displayCallNotification for incoming states. swapCall exchanges it with callOnHold,
     * holdAndCall clears it before dialling, and Released replaces it with the held call.
     */
    var currentCall          : Call? = null
        private set
    /**
     * The second of two parallel calls. It is set when another call arrives or is dialled while
     * currentCall exists. While both fields are set, any further incoming call is rejected as
     * busy.
     */
    var callOnHold           : Call? = null
        private set
    /**
     * The configuration last handed to initializeLocalProfile. deleteCore resets it to null, so
     * the next profile initialisation never counts as a repeat.
     */
    var activeConfig         : WebphoneConfiguration? = null
        private set
    /**
     * Updated only from registration callbacks and reset to IDLE by deleteCore. initiateCall
     * refuses to dial unless this is READY.
     */
    var sipStatus            : SipStatus = SipStatus.IDLE
        private set
    /**
     * Built in startRinging on API 26 and above, and given back to the AudioManager in
     * releaseMediaPlayer.
     */
    var focusRequest: AudioFocusRequest? = null
    private var focusListener: AudioManager.OnAudioFocusChangeListener? = null
    /**
     * The speakerphone state seen before a call changed it. It is written back to the AudioManager
     * when the last call is released.
     */
    var speakerPhoneState : Boolean = false
    /**
     * Plays a ringback tone instead of the ringtone while a GSM call is running. It is stopped on
     * Connected and on the final Released, and released in onDestroy.
     */
    val toneGenerator: ToneGenerator = ToneGenerator(AudioManager.STREAM_MUSIC, 200)

    private val notificationManager: NotificationManager by lazy {
        getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
    }

    /**
     * The wake lock is created lazily on first use. With ACQUIRE_CAUSES_WAKEUP, acquiring it turns
     * the screen on. An incoming call acquires it with a 30-second timeout, and the final Released
     * or onDestroy releases it if it is still held.
     */
    private val wakeLock: PowerManager.WakeLock by lazy {
        val pm = getSystemService(Context.POWER_SERVICE) as PowerManager
        pm.newWakeLock(
            (PowerManager.FULL_WAKE_LOCK or PowerManager.ACQUIRE_CAUSES_WAKEUP),
            "$TAG:WakeLock"
        )
    }

    companion object {
        const val TAG = "LinphoneService"

        /**
         * Notification ids. The incoming-call and running-call notifications are replaced in place
         * under their fixed ids, and every missed-call update replaces the single missed-call
         * notification.
         */
        const val PERSISTENT_NOTIFICATION_ID            = 1001
        const val INCOMING_CALL_NOTIFICATION_ID         = 1002
        const val RUNNING_CALL_NOTIFICATION_ID          = 1003
        const val MISSED_CALL_NOTIFICATION_ID           = 2001
        /**
         * Channel ids are built from TAG, so they all share the "LinphoneService:" prefix.
         */
        const val PERSISTENT_NOTIFICATION_CHANNEL_ID    = "$TAG:PersistentNotificationChannel"
        const val INCOMING_CALL_NOTIFICATION_CHANNEL_ID = "$TAG:IncomingCallNotificationChannel"
        const val MISSED_CALL_NOTIFICATION_CHANNEL_ID   = "$TAG:MissedCallNotificationChannel"
        const val RUNNING_CALL_NOTIFICATION_CHANNEL_ID  = "$TAG:RunningCallNotificationChannel"
        const val PERSISTENT_NOTIFICATION_TEXT          = "Listening for incoming calls."
        const val PERSISTENT_NOTIFICATION_TITLE         = "App is running in background"
    }

    /**
     * displayName holds a text form of each status for the UI. The registration listener below
     * sends its own strings instead.
     */
    enum class SipStatus(val displayName: String) {
        REGISTERING("Registering"),
        READY("Registered"),
        FAILED("Failed"),
        IDLE("Idle")
    }

    /**
     * layer is compared with the stored TRANSPORT_LAYER setting. Only an exact "TCP" selects TCP;
     * any other value, or no stored value, selects UDP.
     */
    enum class TransportLayer(val layer: String) {
        TCP("TCP"),
        UDP("UDP")
    }

    //region State Management
    private var mCore                  : Core?                                 = null
    /**
     * The one CoreListenerStub attached to the core. Besides registration, it handles call states
     * and echo calibration results. deleteCore detaches it.
     */
    private var registrationStatusListener: CoreListenerStub?                  = null
    private var mAccountCreator        : AccountCreator?                       = null
    /**
     * The audio mode that was active before a call switched to MODE_IN_COMMUNICATION. It is
     * written back when the last call is released, and starts at 0, which is
     * AudioManager.MODE_NORMAL.
     */
    private var mode                   : Int                                   = 0
    var mPhoneStateListener            : PhoneStateListener?                   = null
    var mTelephonyManager              : TelephonyManager?                     = null
    /**
     * Set by the telephony listener through setCallGsmON. It blocks unholding a call and replaces
     * the ringtone with a tone.
     */
    private var gsmCallRunning         : Boolean                               = false
    /**
     * The call that holdAndCall paused before dialling a new one. endCall joins the two calls
     * while it is Paused, and End or Error of the new call resumes it instead.
     */
    private var heldCallForAttendedTransfer : Call?                            = null
    /**
     * Created in initializeLocalProfile only after core.start() succeeds, and cancelled and
     * cleared by deleteCore.
     */
    private var mTimer                 : Timer?                                = null         /**< Timer for regular Liblinphone.iterate() calls. */
    //endregion

    private val binder = LocalBinder()
    /**
     * Logs for calls not yet released, each linked to its Call object. Released saves and removes
     * an entry, and deleteCore saves whatever is left. The 3 is only the starting capacity.
     */
    var callLogs: ArrayList<CallLog?> = ArrayList(3)
    /**
     * startRinging replaces this player with a fresh one for each ring, and releaseMediaPlayer
     * leaves the field null.
     */
    private var mMediaPlayer: MediaPlayer? = MediaPlayer()
    internal val mAudioManager: AudioManager by lazy { getSystemService(Context.AUDIO_SERVICE) as AudioManager }
    /**
     * The notification's Accept and Decline buttons target this receiver by class through explicit
     * broadcast PendingIntents.
     */
    private val callActionReceiver = CallActionReceiver()

    /**
     * Turns Bluetooth headset connection broadcasts into true or false for the listener.
     * Connecting and disconnecting states are ignored, and a missing state extra counts as
     * disconnected.
     */
    private val bluetoothReceiver = object: BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            val state = intent.getIntExtra(BluetoothProfile.EXTRA_STATE, BluetoothProfile.STATE_DISCONNECTED)
            when (state) {
                BluetoothProfile.STATE_CONNECTED -> {
                    bluetoothStateChangeListener?.get()?.onBluetoothStateChanged(true)
                }
                BluetoothProfile.STATE_DISCONNECTED -> {
                    bluetoothStateChangeListener?.get()?.onBluetoothStateChanged(false)
                }
            }
        }
    }

    /**
     * Every bind returns the same in-process binder.
     */
    override fun onBind(intent: Intent): IBinder {
        return binder
    }

    /**
     * Gives bound callers in the same process the service instance itself, not a remote interface.
     */
    inner class LocalBinder : Binder() {
        fun getService() : SipService{
            return this@SipService
        }
    }

    /**
     * Checked inside every posted iterate block, so posts already queued on the main thread do
     * nothing once deleteCore has cleared it. It becomes true only after core.start() succeeds.
     */
    private var shouldIterateCore = false;
    override fun onCreate() {
        super.onCreate()
        // The service can be started without any activity, e.g. after the process was killed.
        Storage.applicationContext = applicationContext
        // This filter has no actions. The receiver is registered so that onDestroy can unregister
        // it.
        val filter = IntentFilter()
        registerReceiver(callActionReceiver, filter)

        // The core created here carries no account. Registration only starts when
        // initializeLocalProfile replaces this core with a configured one.
        createCore()

        // Notification channels exist only from API 26. The persistent channel is created
        // separately, each time getNotification runs.
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            setupIncomingNotificationChannel()
            setupRunningCallNotificationChannel()
            setupMissedCallNotificationChannel()
        }

        // Only headset connection changes are received. The receiver is unregistered in onDestroy.
        val bluetoothFilter = IntentFilter()
        bluetoothFilter.addAction(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED)
        registerReceiver(bluetoothReceiver, bluetoothFilter)
    }

    @SuppressLint("BatteryLife", "WakelockTimeout")
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        super.onStartCommand(intent, flags, startId)
        // Runs on every start command, including restarts by the system, so the service goes back
        // into the foreground each time.
        startForeground(1, getNotification())

        // The boolean "Call" extra accepts the incoming call when true and rejects it when false.
        // Without the extra, nothing happens to calls.
        if(intent != null && intent.hasExtra("Call")) {
            acceptRejectIncomingCall(intent.getBooleanExtra("Call", false))
        }
        // START_STICKY makes the system recreate the service after killing it, and it then passes
        // a null intent, which the check above allows for.
        return START_STICKY
    }

    /**
     * The channel is high importance but silent and without vibration, because the ring comes from
     * the MediaPlayer in startRinging, or from the tone during a GSM call.
     */
    private fun setupIncomingNotificationChannel() {
        val incomingCallChannel = NotificationChannel(
            INCOMING_CALL_NOTIFICATION_CHANNEL_ID,
            "Incoming call",
            NotificationManager.IMPORTANCE_HIGH)

        incomingCallChannel.setShowBadge(false)
        incomingCallChannel.enableVibration(false)
        incomingCallChannel.enableLights(false)
        incomingCallChannel.setSound(null, null)

        incomingCallChannel.description = "Notification to show incoming calls. Please do not disable."
        notificationManager.createNotificationChannel(incomingCallChannel)
    }

    /**
     * Unlike the other channels, this one keeps the default sound and enables vibration, lights
     * and badge.
     */
    fun setupMissedCallNotificationChannel() {
        val missedCallChannel = NotificationChannel(
            MISSED_CALL_NOTIFICATION_CHANNEL_ID,
            "Missed Call",
            NotificationManager.IMPORTANCE_HIGH)

        missedCallChannel.setShowBadge(true)
        missedCallChannel.enableVibration(true)
        missedCallChannel.enableLights(true)

        missedCallChannel.description = "Notification to show missed calls. Please do not disable."
        notificationManager.createNotificationChannel(missedCallChannel)
    }

    /**
     * A low-importance, silent channel for the notification shown during dialling, connected,
     * streaming and on-hold states.
     */
    private fun setupRunningCallNotificationChannel() {
        val runningCallChannel = NotificationChannel(
            RUNNING_CALL_NOTIFICATION_CHANNEL_ID,
            "Call Running",
            NotificationManager.IMPORTANCE_LOW)

        runningCallChannel.setShowBadge(false)
        runningCallChannel.enableVibration(false)
        runningCallChannel.enableLights(false)
        runningCallChannel.setSound(null, null)
        runningCallChannel.description = "Notification to show running calls. Please do not disable."
        notificationManager.createNotificationChannel(runningCallChannel)
    }

    /**
     * Builds the foreground notification and, on API 26 and above, first creates or updates its
     * low-importance channel. Tapping the notification opens the app's launch activity with
     * SINGLE_TOP and CLEAR_TOP, so an existing instance is reused. When the package has no launch
     * intent, the notification has no tap action.
     */
    private fun getNotification(): Notification {
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val persistentChannel = NotificationChannel(
                PERSISTENT_NOTIFICATION_CHANNEL_ID,
                "App running notification",
                NotificationManager.IMPORTANCE_LOW
            )

            persistentChannel.setShowBadge(false)
            persistentChannel.enableVibration(false)
            persistentChannel.enableLights(false)
            persistentChannel.setSound(null, null)
            persistentChannel.description =
                "A persistent notification notifying the user that the app is running. Please do not remove this notification, as the the system will kill the app on low resources."
            notificationManager.createNotificationChannel(persistentChannel)
        }

        val context = applicationContext
        val notificationIntent =
            context.packageManager?.getLaunchIntentForPackage(context.packageName)

        val builder = NotificationCompat.Builder(context, PERSISTENT_NOTIFICATION_CHANNEL_ID)
            .setContentTitle(PERSISTENT_NOTIFICATION_TITLE)
            .setContentText(PERSISTENT_NOTIFICATION_TEXT)
            .setOngoing(true)
            .setSmallIcon(R.drawable.ic_app_notification)

        if(notificationIntent != null) {
            notificationIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_CLEAR_TOP)
            // With FLAG_UPDATE_CURRENT, a later call with the same request code updates the
            // existing PendingIntent's extras instead of creating a second one.
            val pendingIntent = PendingIntent.getActivity(context, PERSISTENT_NOTIFICATION_ID, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT)
            builder.setContentIntent(pendingIntent)
        }
        return builder.build()
    }

    //region Communication With Core
    private fun createCore() {
        Logger.debug(TAG, "creating core")

        LinphoneConfig.setContext(this)

        val factory = Factory.instance()
        val linphoneDefaultConfig = LinphoneConfig.getLinphoneDefaultConfig()
        val linphoneDynamicConfig = LinphoneConfig.getDefaultDynamicConfigFile()

        mCore = factory.createCore(linphoneDefaultConfig, linphoneDynamicConfig, applicationContext)

        mCore!!.apply {
            enableKeepAlive(true)
            setUserAgent("Obvitia Softphone/Android", "${Build.MANUFACTURER} ${Build.MODEL}/1.9.1")
        }
        Logger.debug(TAG, "core created")
    }

    /**
     * Tears down calls, notifications, logs, the timer and the core, in that order, and resets
     * status to IDLE. initializeLocalProfile and onDestroy both call it. Calls are terminated
     * while the core still exists, and open logs get the current time as end date before they are
     * saved.
     */
    private fun deleteCore() {
        callOnHold?.terminate()
        currentCall?.terminate()
        currentCall = null
        callOnHold = null
        heldCallForAttendedTransfer = null

        dismissOngoingCallNotification()
        dismissIncomingCallNotification()

        // A copy, as the calls' Released events also remove logs from the list.
        for (log in callLogs.toList()) {
            if (log != null && log.endDate == null) {
                log.endDate = System.currentTimeMillis()
            }
            log?.save(this@SipService)
        }
        callLogs.clear()

        // The timer is cancelled and shouldIterateCore cleared before the core is stopped and
        // dropped. Iterate blocks already posted to the main handler therefore find the flag false
        // and leave the stopped core alone.
        mTimer?.cancel()
        mTimer = null

        shouldIterateCore = false;
        mCore?.stop()
        mCore?.removeListener(registrationStatusListener)
        mCore = null

        // With activeConfig null, the next initializeLocalProfile call never matches the
        // same-configuration check.
        activeConfig = null
        sipStatus = SipStatus.IDLE
    }
    //endregion

    override fun onDestroy() {
        super.onDestroy()

        // Listening for GSM call state stops before the core goes, so setCallGsmON is not driven
        // during teardown.
        notificationManager.cancel(PERSISTENT_NOTIFICATION_ID)

        mTelephonyManager?.listen(mPhoneStateListener, PhoneStateListener.LISTEN_NONE)

        // deleteCore terminates the calls and saves their logs before the wake lock, receivers,
        // tone generator and media player are released below.
        deleteCore()

        if (wakeLock.isHeld) {
            wakeLock.release()
        }
        unregisterReceiver(callActionReceiver)
        toneGenerator.stopTone()
        toneGenerator.release()

        unregisterReceiver(bluetoothReceiver)

        releaseMediaPlayer()
    }

    /**
     * Registers an account on a fresh core. It skips the work when nothing changed, replaces any
     * existing core, builds the account from the configuration and stored settings, attaches the
     * listener and starts the core. The iterate timer and the GSM call listener are only set up
     * when core.start() succeeds.
     */
    @SuppressLint("CommitPrefEdits")
    fun initializeLocalProfile(webphoneConfiguration: WebphoneConfiguration, force: Boolean) {
        // Repeats are skipped only for the same configuration while READY or REGISTERING and
        // without force. For example, the same configuration with status FAILED, or with force
        // true, registers again.
        if (activeConfig == webphoneConfiguration && (sipStatus == SipStatus.READY || sipStatus == SipStatus.REGISTERING) && !force) {
            Logger.debug(TAG, "initializeLocalProfile: Same config received. Not registering again.")
            return
        }

        if(mCore != null) {
            Logger.debug(TAG, "initializeLocalProfile: Closing previous registration.")
            deleteCore()
        }
        // After deleteCore has run, activeConfig is null. The method therefore stops here only
        // when no core existed and this same configuration was already stored.
        if(activeConfig == webphoneConfiguration) return
        activeConfig = webphoneConfiguration

        createCore()

        // A stored domain port wins; otherwise the fixed port string below is appended to the SIP
        // domain.
        var domainPort = Storage.getString("SettingsFragment:DOMAIN_PORT")
        if(domainPort == null) {
            domainPort = "49868"
        }
        mAccountCreator = mCore?.createAccountCreator(null)
        mAccountCreator?.username = webphoneConfiguration.eid
        mAccountCreator?.password = webphoneConfiguration.password
        // The domain takes the form "<Url.getSipDomain()>:<port>", so the port travels inside the
        // domain string.
        mAccountCreator?.domain = "${Url.getSipDomain()}:${domainPort}"

        // Random local ports are the default when the setting was never stored. -1 is the value
        // that isUseRandomPortEnabled and getRandomPort later read back as random.
        val useRandomPort = Storage.getBoolean("SettingsFragment:RANDOM_PORT_ENABLED", true)
        val transport = Storage.getString("SettingsFragment:TRANSPORT_LAYER")
        val transports = mCore?.transports

        // Only the port of the chosen transport is changed. The other transport keeps whatever
        // port the core's configuration gave it.
        if (transport == TransportLayer.TCP.layer) {
            mAccountCreator?.transport = TransportType.Tcp
            if (useRandomPort) {
                transports?.tcpPort = -1
            } else {
                transports?.tcpPort = Storage.getInt("SettingsFragment:RANDOM_PORT", -1)
            }
        } else {
            mAccountCreator?.transport = TransportType.Udp
            if (useRandomPort) {
                transports?.udpPort = -1
            } else {
                transports?.udpPort = Storage.getInt("SettingsFragment:RANDOM_PORT", -1)
            }
        }
        val proxyConfig = mAccountCreator?.createProxyConfig()
        // Registration expiry for the account, in seconds, applied to the proxy config before it
        // becomes the default.
        proxyConfig?.expires = 60;

        // A stored user choice always wins. Without one, software echo cancellation is switched on
        // only when the device lacks a built-in canceller; otherwise the core's configured value
        // stays.
        if (Storage.containsKey("SettingsFragment:ARG_ECHO_CANCELLATION")) {
            mCore?.enableEchoCancellation(
                Storage.getBoolean("SettingsFragment:ARG_ECHO_CANCELLATION"))
        } else {
            if (mCore?.hasBuiltinEchoCanceller() == false) {
                mCore?.enableEchoCancellation(true);
            }
        }

        // A stored STUN_URL replaces the fixed default server.
        if (Storage.containsKey("SettingsFragment:STUN_URL")) {
            mCore?.stunServer = Storage.getString("SettingsFragment:STUN_URL")
        } else {
            mCore?.stunServer = "stun.zoiper.com:3478"
        }

        // The stored value is a JSON array of objects with "name", "clock" and "enabled". Each
        // entry is matched against every audio payload type by MIME type and clock rate. For
        // example, {"name":"opus","clock":48000,"enabled":false} disables only opus at 48000 Hz.
        // Unmatched entries are ignored, and payload types that are not listed keep their state.
        // Parsing happens outside the try block below, so a JSONException leaves this method
        // before the core is started.
        if (Storage.containsKey("SettingsFragment:Codecs")) {
            val jsonValue = Storage.getString("SettingsFragment:Codecs")
            val codecsArray = JSONArray(jsonValue)
            for (i in 0 until codecsArray.length()) {
                for (payloadType in mCore!!.audioPayloadTypes) {
                    val codecObject = codecsArray.getJSONObject(i)
                    val mimeType = codecObject.getString("name")
                    if (mimeType == payloadType.mimeType &&
                        codecObject.getInt("clock") == payloadType.clockRate) {
                        payloadType.enable(codecObject.getBoolean("enabled"))
                    }
                }
            }
        }
        // Gains are in dB, with 2.5 used when nothing is stored. getMicGain and getPlayBackGain
        // fall back to the same value.
        mCore?.setMicGainDb(Storage.getFloat("SettingsFragment:ARG_MIC_GAIN", 2.5f))
        mCore?.setPlaybackGainDb(Storage.getFloat("SettingsFragment:ARG_PLAYBACK_GAIN", 2.5f))

        mCore?.defaultProxyConfig = proxyConfig
        // Hands the transports object with the port changes above back to the core.
        mCore?.setTransports(transports)

        mCore?.enableAdaptiveRateControl(Storage.getBoolean("SettingsFragment:ARG_ADAPTIVE_RATE_CONTROL"))

        // The core plays no ringtone of its own, not even during incoming early media. The service
        // rings through startRinging instead, and incTimeout sets the incoming call timeout in
        // seconds.
        mCore?.ring = null
        mCore?.setRingDuringIncomingEarlyMedia(false)
        mCore?.incTimeout = 600

        Logger.debug(TAG, "Setting registrationStatusListener")
        // A single listener handles registration, call-state and echo-calibration events. The eid
        // in its messages comes from the webphoneConfiguration argument of this call.
        registrationStatusListener = object : CoreListenerStub() {
            override fun onRegistrationStateChanged(
                core: Core,
                cfg: ProxyConfig,
                state: RegistrationState,
                message: String
            ) {
                // Registration states map onto sipStatus and a status text for the listener, for
                // example "Registered: <eid>". States outside the four branches change nothing.
                when (state) {
                    RegistrationState.Ok -> {
                        sipStatus = SipStatus.READY

                        // run on a nullable receiver: when no listener is set, this is null and
                        // the safe call skips the notification.
                        registrationListener?.get().run {
                            this?.onRegistrationChanged("Registered: ${webphoneConfiguration.eid}")
                        }
                    }

                    RegistrationState.None, RegistrationState.Cleared -> {
                        sipStatus = SipStatus.IDLE
                        registrationListener?.get().run {
                            this?.onRegistrationChanged("Idle")
                        }
                    }

                    RegistrationState.Progress -> {
                        sipStatus = SipStatus.REGISTERING
                        registrationListener?.get().run {
                            this?.onRegistrationChanged("Registering: ${webphoneConfiguration.eid}")
                        }
                    }

                    RegistrationState.Failed -> {
                        sipStatus = SipStatus.FAILED
                        registrationListener?.get().run {
                            this?.onRegistrationChanged("Failed: ${webphoneConfiguration.eid}")
                        }
                    }
                    else -> {}
                }
            }

            // Every call event of the core arrives here on the main thread, because iterate() is
            // posted there. It first filters out third calls and busy cases, then updates the
            // notification, and then handles the state. The local fields move on IncomingReceived,
            // OutgoingInit, Error, End and Released, and most other states are only forwarded to
            // the lifecycle listener.
            override fun onCallStateChanged(
                core: Core?,
                call: Call?,
                state: Call.State,
                message: String?
            ) {
                Logger.debug(TAG, "onCallStateChanged state: ${state.name}. Message: $message")

                // With two calls tracked, any event of another call stops here. For example, with
                // A current and B on hold, an incoming C is terminated, logged as MISSED with
                // cause BUSY and shown as missed. C's own later End and Released events then
                // return here too.
                if (currentCall != null &&
                    call != currentCall &&
                    callOnHold != null &&
                    callOnHold != call) {
                    if (call != null && call.state == Call.State.IncomingReceived) {
                        call.terminate()
                        postMissedCallNotification(call.remoteAddress.username)
                        CallLog(
                            localNumber = webphoneConfiguration.eid,
                            peerNumber = call.remoteAddress?.username ?: "Unknown",
                            callDirection = CallLog.CallDirection.INCOMING,
                            callStatus = CallLog.CallStatus.MISSED,
                            hangupCause = CallLog.HangupCause.BUSY
                        ).save(this@SipService)
                    }
                    Logger.debug(TAG, "Call not equal to 2 running calls. Returning.")
                    return;
                }

                // A second call arrived or is being placed: remember the running one as held
                if (currentCall != null &&
                    call != currentCall &&
                    (call?.state == Call.State.IncomingReceived ||
                            call?.state == Call.State.OutgoingInit)) {
                    callOnHold = currentCall
                }

                // Handle case where an outgoing call is in ringing state when incoming call arrives
                if (callOnHold?.state == Call.State.OutgoingRinging &&
                    call != null && call.state == Call.State.IncomingReceived) {
                    call.terminate()
                    // The ringing call stays the only one: undo its move to callOnHold above.
                    callOnHold = null

                    postMissedCallNotification(call.remoteAddress.username)
                    CallLog(
                        localNumber = webphoneConfiguration.eid,
                        peerNumber = call.remoteAddress?.username ?: "Unknown",
                        callDirection = CallLog.CallDirection.INCOMING,
                        callStatus = CallLog.CallStatus.MISSED,
                        hangupCause = CallLog.HangupCause.BUSY
                    ).save(this@SipService)
                    Logger.debug(TAG, "Call not reported, current call in ringing state")
                    return
                }

                // For incoming states, displayCallNotification also sets currentCall, before the
                // when below sets it again.
                displayCallNotification(call)

                when (state) {
                    Call.State.IncomingReceived -> {
                        // The mode is saved only if it is not already MODE_IN_COMMUNICATION, so a
                        // second call does not overwrite the mode from before the first.
                        if (mAudioManager.mode != AudioManager.MODE_IN_COMMUNICATION) {
                            mode = mAudioManager.mode
                        }
                        // During a GSM call, speaker and microphone are left untouched. Otherwise
                        // they are reset only for a first call, so an active call on hold keeps
                        // its routing.
                        if(!isGsmCallRunning()) {
                            if (speakerPhoneState != mAudioManager.isSpeakerphoneOn) {
                                speakerPhoneState = mAudioManager.isSpeakerphoneOn
                            }
                            if (callOnHold == null) {
                                mAudioManager.isSpeakerphoneOn = false
                                mAudioManager.isMicrophoneMute = false
                            }
                        }
                        currentCall = call
                        // No ringtone plays when another call is held; the call is only announced
                        // through the notification or the UI.
                        if(callOnHold == null)
                            startRinging()
                        // The lookup prevents a second log entry if this state is reported again
                        // for the same call.
                        if (logForCall(call) == null) {
                            callLogs.add(
                                CallLog(
                                    localNumber = webphoneConfiguration.eid,
                                    peerNumber =
                                    call?.remoteAddress.let { address -> address?.username }
                                        .let { username -> username ?: "Unknown" },
                                    call = call,
                                    name =
                                    call?.remoteAddress.let { address -> address?.displayName },
                                    callDirection = CallLog.CallDirection.INCOMING
                                )
                            )
                        }
                        // The 30-second timeout releases the lock on its own if the call is
                        // neither answered nor released before then.
                        if(!wakeLock.isHeld) wakeLock.acquire(30_000L)
                    }

                    // An outgoing call always resets speaker and mute and adds a new log entry. It
                    // does not check for an existing log the way the incoming branch does.
                    Call.State.OutgoingInit -> {
                        if (mAudioManager.mode != AudioManager.MODE_IN_COMMUNICATION) {
                            mode = mAudioManager.mode;
                        }
                        speakerPhoneState = mAudioManager.isSpeakerphoneOn
                        mAudioManager.isSpeakerphoneOn = false
                        mAudioManager.isMicrophoneMute = false

                        currentCall = call

                        callLogs.add(
                            CallLog(
                                localNumber = webphoneConfiguration.eid,
                                peerNumber =
                                    call?.remoteAddress.let { address -> address?.username }
                                        .let { username -> username ?: "Unknown" },
                                call = call,
                                callDirection = CallLog.CallDirection.OUTGOING
                            )
                        )
                        callLifecycleListener?.get().run {
                            this?.onOutgoingInit()
                        }
                    }

                    // Passes the dialled number, its extension name, the display name and the held
                    // caller's name. An empty number is looked up when no call is held.
                    Call.State.OutgoingProgress -> {
                        callLifecycleListener?.get().run {
                            this?.onOutgoingProgress(
                                call?.remoteAddress?.username,
                                Extension.getNameForNumber(
                                    call?.remoteAddress?.username!!,
                                    this@SipService
                                ),
                                call?.remoteAddress?.displayName,
                                Extension.getNameForNumber(
                                    callOnHold?.remoteAddress?.username ?: "",
                                    this@SipService,
                                    true
                                )
                            )
                        }
                    }

                    Call.State.OutgoingRinging -> {
                        callLifecycleListener?.get().run {
                            this?.onOutgoingRinging()
                        }
                    }

                    Call.State.OutgoingEarlyMedia -> {
                        callLifecycleListener?.get().run {
                            this?.onOutgoingEarlyMedia()
                        }
                    }

                    // The call end listener is told here as well as on End and on the final
                    // Released. Ringing, the tone and the incoming notification all stop once a
                    // call connects.
                    Call.State.Connected -> {
                        callEndListener?.get().run {
                            this?.callEnded()
                        }
                        dismissIncomingCallNotification()
                        toneGenerator.stopTone()
                        releaseMediaPlayer()

                        speakerPhoneState = mAudioManager.isSpeakerphoneOn
                        mAudioManager.mode = AudioManager.MODE_IN_COMMUNICATION

                        // With a call on hold, mute and speaker routing keep their current state;
                        // otherwise the microphone is unmuted and setSpeaker(false) moves audio to
                        // the earpiece or Bluetooth SCO.
                        if (callOnHold == null) {
                            mAudioManager.isMicrophoneMute = false
                            setSpeaker(false)
                        }

                        // The same timestamp becomes the log's answer date and the start time
                        // passed to onConnected.
                        val time  = System.currentTimeMillis()
                        logForCall(call)?.answerDate = time


                        callLifecycleListener?.get().run {
                            this?.onConnected(
                                Extension.getNameForNumber(
                                    call?.remoteAddress?.username!!,
                                    this@SipService
                                ),
                                call.remoteAddress?.username,
                                call.remoteAddress.displayName,
                                time,
                                Extension.getNameForNumber(
                                    callOnHold?.remoteAddress?.username ?: "",
                                    this@SipService,
                                    true) ?: ""
                            )
                        }

                        // Call swap becomes available whenever a held call exists; its caller name
                        // comes from the extension lookup.
                        callSwapAvailabilityListener?.get().run {
                            this?.onCallSwapStateChanged(
                                callOnHold != null,
                                Extension.getNameForNumber(
                                    callOnHold?.remoteAddress?.username ?: "",
                                    this@SipService,
                                    true
                                )
                            )
                        }
                    }

                    // When holdAndCall left a paused call waiting, a failing new call is closed in
                    // its log and the paused call becomes current again and is resumed. The early
                    // return means onError is not reported in that case.
                    Call.State.Error -> {
                        if(heldCallForAttendedTransfer != null && heldCallForAttendedTransfer!!.state == Call.State.Paused) {
                            logForCall(call)?.endDate = System.currentTimeMillis()
                            currentCall = heldCallForAttendedTransfer
                            currentCall!!.resume()
                            heldCallForAttendedTransfer = null;
                            return
                        }

                        // Only a call that matches both tracked slots is reported. With two calls
                        // tracked, no call can equal both, so a failing call stays unreported
                        // until only one call remains.
                        if ((currentCall == null || call == currentCall) &&
                            (callOnHold == null || call == callOnHold)) {

                            callLifecycleListener?.get().run {
                                this?.onError()
                            }
                        }
                        // A call that never reached StreamsRunning has no status yet and is logged
                        // as MISSED.
                        if(logForCall(call)?.callStatus == null) {
                            logForCall(call)?.callStatus = CallLog.CallStatus.MISSED
                        }
                        logForCall(call)?.endDate = System.currentTimeMillis()
                        Logger.error(TAG, "${state.name}: $message")
                    }

                    Call.State.End -> {
                        // Same attended-transfer restore as in Error: the paused call is resumed
                        // as current, and the end of the new call is not reported to the
                        // listeners.
                        if(heldCallForAttendedTransfer != null && heldCallForAttendedTransfer!!.state == Call.State.Paused) {
                            logForCall(call)?.endDate = System.currentTimeMillis()
                            currentCall = heldCallForAttendedTransfer
                            currentCall!!.resume()
                            heldCallForAttendedTransfer = null;
                            return
                        }

                        // The same single-call rule as in Error decides whether the UI hears about
                        // the end and whether Bluetooth SCO is stopped.
                        if ((currentCall == null || call == currentCall) &&
                            (callOnHold == null || call == callOnHold)) {

                            callEndListener?.get().run {
                                this?.callEnded()
                            }
                            callLifecycleListener?.get().run {
                                this?.onEnd()
                            }

                            mAudioManager.stopBluetoothSco()
                            mAudioManager.isBluetoothScoOn = false
                        }

                        dismissIncomingCallNotification()

                        // The missed-call notification follows the core's own call log status, not
                        // the local CallLog.
                        if (call != null && call.callLog?.status == Call.Status.Missed) {
                            postMissedCallNotification(call.remoteAddress.username)
                        }

                        logForCall(call)?.endDate = System.currentTimeMillis()
                    }

                    // Only the current call's pause is reported. After swapCall, the call moved to
                    // callOnHold pauses without a callback to the UI.
                    Call.State.Paused -> {
                        if (currentCall == call) {
                            callLifecycleListener?.get().run {
                                this?.onPaused()
                            }
                        }
                    }

                    Call.State.Pausing -> {
                        callLifecycleListener?.get().run {
                            this?.onPausing()
                        }
                    }

                    Call.State.PausedByRemote -> {
                        callLifecycleListener?.get().run {
                            this?.onPausedByRemote()
                        }
                    }

                    Call.State.IncomingEarlyMedia -> {
                        callLifecycleListener?.get().run {
                            this?.onIncomingEarlyMedia()
                        }
                    }

                    Call.State.Updating -> {
                        callLifecycleListener?.get().run {
                            this?.onUpdating()
                        }
                    }

                    Call.State.UpdatedByRemote -> {
                        callLifecycleListener?.get().run {
                            this?.onUpdatedByRemote()
                        }
                    }

                    Call.State.Released -> {
                        // A released held call, or the call held for an attended transfer, is
                        // forgotten first. A released current call is replaced by the held call,
                        // which is resumed, so a single remaining call always sits in currentCall.
                        if (call == callOnHold)
                            callOnHold = null
                        if (call == heldCallForAttendedTransfer)
                            heldCallForAttendedTransfer = null

                        if (call == currentCall) {
                            currentCall = null

                            if (callOnHold != null) {
                                callOnHold?.resume()

                                currentCall = callOnHold
                                callOnHold = null
                            }
                        }

                        // Swap availability is re-sent after the fields above settle, so the UI
                        // drops the swap option once one call is left.
                        callSwapAvailabilityListener?.get().run {
                            this?.onCallSwapStateChanged(
                                callOnHold != null,
                                Extension.getNameForNumber(
                                    callOnHold?.remoteAddress?.username ?: "",
                                    this@SipService,
                                    true
                                )
                            )
                        }

                        // While a call is held for an attended transfer, only the ringtone player
                        // is stopped, and the method returns before the teardown and log save
                        // below.
                        if(heldCallForAttendedTransfer != null) {
                            mMediaPlayer?.stop()
                            return
                        }

                        // Teardown happens only when no call is left: the audio mode and
                        // speakerphone from before the calls are restored, ringing and tones stop,
                        // the wake lock is released and the ongoing notification disappears.
                        if (currentCall == null && callOnHold == null) {
                            mAudioManager.mode = mode

                            callEndListener?.get().run {
                                this?.callEnded()
                            }
                            callLifecycleListener?.get().run {
                                this?.onReleased()
                            }
                            callLifecycleListener?.get().run {
                                this?.onEnd()
                            }

                            mAudioManager.isSpeakerphoneOn = speakerPhoneState
                            releaseMediaPlayer()
                            toneGenerator.stopTone()

                            if(wakeLock.isHeld)
                                wakeLock.release()
                            dismissOngoingCallNotification()
                        }

                        // The log is saved before it is removed, because the removal drops the
                        // only reference the list holds.
                        logForCall(call)?.save(applicationContext)
                        callLogs.remove(logForCall(call))
                    }

                    Call.State.Referred -> {
                        callLifecycleListener?.get().run {
                            this?.onReferred()
                        }
                    }

                    // Resuming reports the resumed call's name, number and display name plus the
                    // held caller's name, and stops any ringtone.
                    Call.State.Resuming -> {
                        callLifecycleListener?.get().run {
                            this?.onResuming(
                                Extension.getNameForNumber(call?.remoteAddress?.username!!, this@SipService),
                                call.remoteAddress?.username,
                                call.remoteAddress.displayName,
                                Extension.getNameForNumber(
                                    callOnHold?.remoteAddress?.username ?: "",
                                    this@SipService,
                                    true
                                )
                            )
                        }
                        releaseMediaPlayer()
                    }

                    // Streaming audio forces communication mode and marks the log ANSWERED. Error
                    // and End check this status to decide whether the call counts as missed.
                    Call.State.StreamsRunning -> {
                        if(mAudioManager.mode != AudioManager.MODE_IN_COMMUNICATION)
                            mAudioManager.mode = AudioManager.MODE_IN_COMMUNICATION;

                        callLifecycleListener?.get().run {
                            this?.onStreamsRunning()
                        }
                        logForCall(call)?.callStatus = CallLog.CallStatus.ANSWERED
                    }

                    Call.State.EarlyUpdating -> {
                        callLifecycleListener?.get().run {
                            this?.onEarlyUpdating()
                        }
                    }

                    Call.State.EarlyUpdatedByRemote -> {
                        callLifecycleListener?.get().run {
                            this?.onEarlyUpdatedByRemote()
                        }
                    }

                    Call.State.Idle -> {
                        callLifecycleListener?.get().run {
                            this?.onIdle()
                        }
                    }
                    else -> {}
                }
            }

            // InProgress results and a null status return early. Done, DoneNoEcho and Failed each
            // send a status text. Echo cancellation is then reported as on for every result except
            // DoneNoEcho, and the audio is switched to normal mode with the speaker on.
            override fun onEcCalibrationResult(
                lc: Core?,
                status: EcCalibratorStatus?,
                delayMs: Int
            ) {
                if (status == EcCalibratorStatus.InProgress) return
                when(status) {
                    EcCalibratorStatus.DoneNoEcho -> {
                        echoCalibrationStatusListener?.get().run {
                            this?.onStatusChanged("No echo")
                        }
                    }
                    EcCalibratorStatus.Done -> {
                        echoCalibrationStatusListener?.get().run {
                            this?.onStatusChanged("Calibrated in $delayMs ms")
                        }
                    }
                    EcCalibratorStatus.Failed -> {
                        echoCalibrationStatusListener?.get().run {
                            this?.onStatusChanged("Failed")
                        }
                    }
                    else -> return
                }
                echoCalibrationStatusListener?.get().run {
                    this?.onEchoCancellatioChanged(status != EcCalibratorStatus.DoneNoEcho)
                }
                mAudioManager.mode = AudioManager.MODE_NORMAL
                mAudioManager.isSpeakerphoneOn = true
            }
        }
        mCore?.addListener(registrationStatusListener)

        // start() may throw. In that case the error is logged, no timer exists and
        // shouldIterateCore stays false, so the core is never iterated.
        try {
            mCore?.start()
            shouldIterateCore = true;
            // Only enable iterate when Core is started
            mTimer = Timer("Linphone scheduler")
            // Delay 0, period 20 ms, so iterate() runs about 50 times a second. The timer only posts
            // it to the main thread, where the rest of the service uses the core and the calls.
            val mainHandler = Handler(mainLooper)
            mTimer!!.schedule(object : TimerTask() {
            override fun run() {
                mainHandler.post {
                    if(shouldIterateCore)
                        mCore?.iterate()
                }
            }
        }, 0 , 20L)
            // The telephony listener is attached only once the core has started, on each
            // successful profile initialisation.
            setUpCallListeners(this)
        } catch (e: java.lang.Exception) {
            Logger.error(TAG, "Connection error", e)
        }
    }

    /**
     * Returns the first log linked to the call, or null. A null call matches a log whose call is
     * also null.
     */
    fun logForCall(call : Call?): CallLog? {
        for (log in callLogs) {
            if (log?.call == call) {
                return log
            }
        }
        return null
    }

    /**
     * Dials a number when the account is registered and fewer than two calls exist. It returns
     * false with a toast for each refused case. Otherwise it returns true once the number resolves
     * to an address, even before the call's state events arrive.
     */
    fun initiateCall(toNumber: String): Boolean {
        if (toNumber.isEmpty()) {
            Logger.warn(TAG, "initiateCall: Empty toNumber")
            return false
        }

        if (sipStatus != SipStatus.READY) {
            Toast.makeText(this, "Extension Not Registered", Toast.LENGTH_SHORT).show()
            Logger.error(TAG, "initiateCall: sipProfile null or not registered", null, false)
            return false
        }

        // A current call in End state has not been released yet, so dialling waits until Released
        // clears it.
        if ((currentCall != null) && (currentCall?.state == Call.State.End)) {
            Toast.makeText(this, "Please wait for a few seconds...", Toast.LENGTH_SHORT).show()
            Logger.warn(TAG, "initiateCall: current call not released")
            return false
        }
        // Dialling is refused only when both slots are taken; one free slot is enough.
        if (!((currentCall == null) || (callOnHold == null))) {
            Toast.makeText(
                this,
                "Maximum number of supported calls are already running",
                Toast.LENGTH_SHORT
            ).show()
            Logger.warn(TAG, "initiateCall: sipCall not null. 2 Calls already in progress.")
            return false
        }

        return try {
            val callDest: Address? = mCore?.interpretUrl(toNumber)
            val params: CallParams? = mCore?.createCallParams(null)
            // A stored caller id is sent as the custom X-Caller-Id header of the INVITE.
            val customCallerId = Storage.getString("SettingsFragment:SELECTED_CALLER_ID")
            if (customCallerId != null && params != null) {
                params.addCustomHeader("X-Caller-Id", customCallerId)
            }

            if (callDest != null) {
                mCore?.inviteAddressWithParams(callDest, params)
            }
            // The result only tells whether the number resolved to an address. Whether the invite
            // succeeded shows later through call states.
            callDest != null
        } catch (e: Exception) {
            Logger.error(TAG, "initiateCall error: ${e.localizedMessage}", e)
            // On an exception, endCall terminates whatever call is current.
            endCall()
            false
        }
    }

    /**
     * Mute is the global AudioManager microphone mute, applied only while a current call exists.
     * endCall clears it again.
     */
    fun setMic(shouldMute: Boolean) {
        if(currentCall != null)
            mAudioManager.isMicrophoneMute = shouldMute
    }

    /**
     * Only currentCall is inspected. A call in callOnHold does not make this return true.
     */
    fun isCallOnHold(): Boolean {
        return when {
            currentCall != null -> {
                currentCall!!.state == Call.State.Paused || currentCall!!.state == Call.State.Pausing
            }
            else -> false
        }
    }

    /**
     * A blind transfer is allowed only from StreamsRunning. The target is written into the call's
     * log before the transfer is requested, and true means only that the request was sent.
     */
    fun transferCall(number: String) : Boolean {
        val call = currentCall
        if (call != null) {
            if(call.state != Call.State.StreamsRunning){
                Toast.makeText(
                    this,
                    "Please wait until the call is connected",
                    Toast.LENGTH_SHORT
                ).show()
                return false
            }
            val log = logForCall(call)
            log?.transfer_to = number
            call.transfer(number)
            Toast.makeText(
                this,
                "Call Transferred",
                Toast.LENGTH_SHORT
            ).show()
            return true
        }
        return false
    }

    /**
     * Connects the current call to the call paused by holdAndCall. The field is cleared right
     * away, so Released of either call no longer triggers the attended-transfer paths.
     */
    private fun attendedTransferCall(call: Call) {
        call.transferToAnother(heldCallForAttendedTransfer)
        heldCallForAttendedTransfer = null;
    }

    /**
     * Starts an attended transfer: the current call is paused and parked, and the field is cleared
     * so that initiateCall's limit check passes and the new call's OutgoingInit becomes current
     * without filling callOnHold. With no current call, nothing happens.
     */
    fun holdAndCall(number: String) {
        if (currentCall != null) {
            heldCallForAttendedTransfer = currentCall;
            currentCall!!.pause()
            currentCall = null;
            // Nothing was dialled: the paused call is the current one again.
            if (!initiateCall(number)) {
                currentCall = heldCallForAttendedTransfer
                heldCallForAttendedTransfer = null
            }
        }
    }

    /**
     * Sends the digit on the current call and plays a 50 ms local tone through the core as
     * feedback.
     */
    fun sendDTMF(dtmf : Char) {
        if(currentCall != null) {
            currentCall!!.sendDtmf(dtmf)
            mCore?.playDtmf(dtmf, 50)
        }
    }

    /**
     * Pausing works only from StreamsRunning and resuming only from Pausing or Paused; in any
     * other state nothing changes, yet true is still returned. Resuming is refused while a GSM
     * call is running.
     */
    fun setHold(shouldHold: Boolean) : Boolean {
        val call = currentCall

        if (call != null) {
            if (!shouldHold && isGsmCallRunning()) {
                Toast.makeText(
                    this,
                    "Please end the ongoing call to unhold obvitia call",
                    Toast.LENGTH_SHORT
                ).show()
                return false
            }
            val status = call.state
            Logger.debug(TAG, "setHold: Call state: $status")
            // Handle Hold
            if (shouldHold && status == Call.State.StreamsRunning) {
                call.pause()
            // Handle Resume
            } else if (!shouldHold && (status == Call.State.Pausing || status == Call.State.Paused)) {
                call.resume()
            }
            return true
        }
        return false
    }

    /**
     * Ends the current call, with a special case for attended transfer. If the new call is
     * streaming and the parked call is still Paused, the two are transferred to each other instead
     * of hanging up. If the parked call is in any other state, it is forgotten and only the
     * current call is terminated. The microphone is unmuted on every path.
     */
    fun endCall() {
        if(currentCall != null && currentCall!!.state == Call.State.StreamsRunning && heldCallForAttendedTransfer != null) {
            if (heldCallForAttendedTransfer!!.state == Call.State.Paused) {
                attendedTransferCall(currentCall!!)
                mAudioManager.isMicrophoneMute = false;
                return
            }
            heldCallForAttendedTransfer = null;
            currentCall!!.terminate()
            mAudioManager.isMicrophoneMute = false;
            return;

        }
        // A call already in End state gets a toast and is terminated again.
        if(currentCall?.state == Call.State.End) {
            Toast.makeText(this, "Ending call, please wait...", Toast.LENGTH_SHORT).show()
        }
        currentCall?.terminate()
        mAudioManager.isMicrophoneMute = false;

    }

    /**
     * Speaker off means Bluetooth SCO is requested, which falls back to the earpiece when no
     * headset is connected; speaker on stops SCO. The echo settings follow the speaker state read
     * back from the AudioManager: the echo limiter runs on speaker and echo cancellation on the
     * earpiece.
     */
    fun setSpeaker(on: Boolean) {
        mAudioManager.isSpeakerphoneOn = on

        if(!on) {
            mAudioManager.isBluetoothScoOn = true
            mAudioManager.startBluetoothSco()
        } else {
            mAudioManager.stopBluetoothSco()
            mAudioManager.isBluetoothScoOn = false
        }

        if (mAudioManager.isSpeakerphoneOn) {
            mCore?.enableEchoLimiter(true)
            mCore?.enableEchoCancellation(false)
        } else {
            mCore?.enableEchoLimiter(false)
            mCore?.enableEchoCancellation(true)
        }
    }

    /**
     * Stops and frees any ringtone player and gives up audio focus. With no player, only the focus
     * is given up; on API 26 and above, only when a focus request was made.
     */
    fun releaseMediaPlayer() {
        if (mMediaPlayer != null) {
            if (mMediaPlayer!!.isPlaying) mMediaPlayer!!.stop()
            mMediaPlayer!!.reset()
            mMediaPlayer!!.release()
        }
        mMediaPlayer = null

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if(focusRequest != null)
                mAudioManager.abandonAudioFocusRequest(focusRequest!!)
        } else {
            mAudioManager.abandonAudioFocus(focusListener)
        }
    }

    /**
     * Stops ringing and removes the incoming notification before acting. Accepting pauses any held
     * call first, then answers the current call with parameters derived from it; rejecting goes
     * through endCall.
     */
    @SuppressLint("Wakelock", "WakelockTimeout")
    fun acceptRejectIncomingCall(accept: Boolean) {
        releaseMediaPlayer()
        toneGenerator.stopTone()

        dismissIncomingCallNotification()

        if(accept) {
            if (callOnHold == null) {
                val params = mCore?.createCallParams(currentCall)
                currentCall?.acceptWithParams(params)
            } else {
                callOnHold?.pause()
                val params = mCore?.createCallParams(currentCall)
                currentCall?.acceptWithParams(params)
            }
        } else {
            endCall()
        }
    }

    /**
     * Silences only the ringtone of a call still in IncomingReceived; the call keeps ringing at
     * the other end.
     */
    fun muteRingtone() {
        if(currentCall != null && currentCall!!.state == Call.State.IncomingReceived) {
            releaseMediaPlayer()
        }
    }

    /**
     * The field is cleared at once, so the terminated call's later Released event no longer
     * matches callOnHold.
     */
    fun endHeldCall() {
        callOnHold?.terminate()
        callOnHold = null
    }

    /**
     * After the swap, the paused call sits in callOnHold and the previously held call is current.
     * An empty callOnHold leaves currentCall null after the swap.
     */
    fun swapCall() {
        // Hold current call and connect call on hold
        currentCall?.pause()

        val temp = callOnHold
        callOnHold = currentCall
        currentCall = temp
        currentCall?.resume()
    }

    fun enableEchoCancellation(on: Boolean) {
        mCore?.enableEchoCancellation(on)
    }

    /**
     * Reports "Calibrating", then runs calibration in communication mode with the speaker off and
     * the music stream at full volume. The volume is restored as soon as
     * startEchoCancellerCalibration returns. The result arrives later in onEcCalibrationResult,
     * which sets normal mode and the speaker.
     */
    fun calibrateEchoCanceler() {
        echoCalibrationStatusListener?.get().run {
            this?.onStatusChanged("Calibrating")
        }

        mAudioManager.isSpeakerphoneOn = false
        mAudioManager.mode = AudioManager.MODE_IN_COMMUNICATION

        val previousVol = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC)
        val maxVol = mAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC)
        mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, maxVol, 0)
        mCore?.startEchoCancellerCalibration()
        mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, previousVol, 0)
    }

    /**
     * These setters change only the running core; nothing is stored here, and a missing core
     * ignores the call.
     */
    fun setMicGain(value : Float) {
        mCore?.setMicGainDb(value)
    }

    fun setPlaybackGain(value : Float) {
        mCore?.setPlaybackGainDb(value)
    }

    fun enableAdaptiveRateControl(on: Boolean) {
        mCore?.enableAdaptiveRateControl(on)
    }

    /**
     * The getters read the live core when one exists; otherwise they read the stored settings,
     * using the same defaults as initializeLocalProfile.
     */
    fun getMicGain() : Float {
        return if (mCore != null) mCore!!.micGainDb else Storage.getFloat("SettingsFragment:ARG_MIC_GAIN", 2.5f)
    }

    fun getPlayBackGain() : Float {
        return if (mCore != null) mCore!!.playbackGainDb  else Storage.getFloat("SettingsFragment:ARG_PLAYBACK_GAIN", 2.5f)
    }

    fun isEchoCancelationEnabled() : Boolean {
        return if(mCore != null) mCore!!.echoCancellationEnabled() else Storage.getBoolean("SettingsFragment:ARG_ECHO_CANCELLATION")
    }

    fun isAdaptiveControlEnabled() :Boolean {
        return if(mCore != null) mCore!!.adaptiveRateControlEnabled() else Storage.getBoolean("SettingsFragment:ARG_ADAPTIVE_RATE_CONTROL")
    }

    /**
     * True only when both ports are -1. initializeLocalProfile sets only the chosen transport's
     * port, so the result also depends on the other port from the core's configuration. For
     * example, tcpPort -1 with udpPort 40000 gives false.
     */
    fun isUseRandomPortEnabled() : Boolean {
        val transports = if (mCore != null) mCore!!.transports else null
        return if (transports != null) transports.tcpPort == -1 && transports.udpPort == -1 else false
    }

    /**
     * Only a proxy transport of exactly "udp" yields UDP. Any other value, or no core or proxy
     * config, yields TCP.
     */
    fun getTransportLayer() : Int {
        val proxyConfig = if (mCore != null) mCore!!.defaultProxyConfig else null

        return if (proxyConfig?.transport == "udp") TransportType.Udp.toInt() else TransportType.Tcp.toInt()
    }

    fun getDomainPort() : Int {
        val port = Storage.getString("SettingsFragment:DOMAIN_PORT")
        // A missing setting gives the default port; a stored value that is not a number makes
        // parseInt throw NumberFormatException.
        return port?.let { Integer.parseInt(it) } ?: 49868
    }

    /**
     * When the TCP port is -1, the UDP port is returned; otherwise the TCP port. For example, tcp
     * -1 and udp 40000 give 40000. Without a core, the result is null.
     */
    fun getRandomPort() : Int? {
        val transports = if (mCore != null) mCore!!.transports else null
        return if (transports?.tcpPort == -1) transports!!.udpPort  else transports?.tcpPort
    }

    /**
     * The core's STUN server wins, then the stored setting, and finally an empty string.
     */
    fun getStunURL() : String {
        return (mCore?.stunServer ?: Storage.getString("SettingsFragment:STUN_URL")) ?: ""
    }

    /**
     * Null when no core exists; otherwise the core's audio payload types as used for the codec
     * settings.
     */
    fun getPayloadTypes() : Array<PayloadType>? {
        return mCore?.audioPayloadTypes
    }

    /**
     * Only removes the notification; the per-number counts in CallLog.missedCallHashMap stay as
     * they are.
     */
    fun dismissMissedCallNotification() {
        notificationManager.cancel(MISSED_CALL_NOTIFICATION_ID)
    }

    /**
     * Counts the miss for the number in the shared CallLog.missedCallHashMap, then rebuilds the
     * single missed-call notification from the whole map. With one number, it shows that number's
     * name and count. With several, for example counts of 2, 1, 1 and 3 for four numbers, it lists
     * the first three in the map's iteration order, adds "+1 more" and titles it "7 Missed Calls".
     * This file only adds to the map.
     */
    private fun postMissedCallNotification(number: String) {
        if(CallLog.missedCallHashMap.containsKey(number)) {
            CallLog.missedCallHashMap.put(number, CallLog.missedCallHashMap.get(number)!! + 1)
        } else {
            CallLog.missedCallHashMap.put(number, 1)
        }
        val context = this;

        val notificationIntent = Intent(context, MainActivity::class.java)
        notificationIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        notificationIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)
        notificationIntent.putExtra("MainActivity:ShowHistoryView", true)
        // Tapping opens MainActivity on the history view. The fixed id and request code make each
        // update replace the previous notification and intent.
        val pendingIntent = PendingIntent.getActivity(context, MISSED_CALL_NOTIFICATION_ID, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT)

        val builder = NotificationCompat.Builder(context, MISSED_CALL_NOTIFICATION_CHANNEL_ID)
        builder.setSmallIcon(R.drawable.ic_app_notification)
        builder.setCategory(NotificationCompat.CATEGORY_MESSAGE)
        builder.setAutoCancel(true)
        builder.setContentIntent(pendingIntent)
        val description: String
        if(CallLog.missedCallHashMap.size == 1){
            description = "Missed Call"
            builder.setContentTitle(description)
            builder.setContentText(
                "${Extension.getNameForNumber(number, context)?: number} (${CallLog.missedCallHashMap[number]})"
            )
        } else {
            var totalMissedCalls = 0
            var itemCount = 0
            val maxNumberOfEntries = 3
            description = "Missed Calls"
            val style = NotificationCompat.InboxStyle()
            style.setBigContentTitle(description)
            for ((key, value) in CallLog.missedCallHashMap) {
                if (itemCount < maxNumberOfEntries) {
                    style.addLine( "${Extension.getNameForNumber(key, context) ?: key} (${value})")
                }
                totalMissedCalls += value;
                itemCount++
            }
            if(itemCount > maxNumberOfEntries) {
                style.addLine("+${itemCount - maxNumberOfEntries} more")
            }
            builder.setContentTitle("$totalMissedCalls Missed Calls")
            builder.setStyle(style)
        }

        builder.build().run {
            notificationManager.notify(MISSED_CALL_NOTIFICATION_ID, this)
        }
    }

    fun isGsmCallRunning() : Boolean {
        return gsmCallRunning
    }

    /**
     * Records whether a GSM call is active and adjusts any current call to match. While a GSM call
     * rings, a tone plays. When it goes off-hook with holdCall, a streaming call is paused and the
     * tone stops. At idle, the tone stops and a Pausing or Paused current call is resumed, whoever
     * paused it.
     */
    private fun setCallGsmON(on: Boolean, holdCall: Boolean = false) {
        gsmCallRunning = on
        if(currentCall != null) {
            if(on) {
                toneGenerator.startTone(ToneGenerator.TONE_CDMA_EMERGENCY_RINGBACK)
            } else {
                toneGenerator.stopTone()
                if(currentCall?.state == Call.State.Pausing || currentCall?.state == Call.State.Paused) {
                    currentCall!!.resume()
                }
            }
            if(gsmCallRunning) {
                if(currentCall?.state == Call.State.StreamsRunning && holdCall) {
                    Toast.makeText(
                        this,
                        "Putting Obvitia call on hold",
                        Toast.LENGTH_LONG
                    ).show()
                    currentCall!!.pause()
                    toneGenerator.stopTone()
                }
            }
        }
    }

    /**
     * The telephony listener object is created once and reused; each profile initialisation
     * registers it again for call-state changes. onDestroy unregisters it with LISTEN_NONE.
     */
    private fun setUpCallListeners(context: Context) {
        mTelephonyManager = context.getSystemService(TELEPHONY_SERVICE) as TelephonyManager
        if (mPhoneStateListener == null) {
            mPhoneStateListener = object : PhoneStateListener() {
                override fun onCallStateChanged(state : Int, phoneNumber : String?) {
                    when(state) {
                        // IDLE ends the GSM state, OFFHOOK marks it and holds the VoIP call, and
                        // RINGING marks it without holding.
                        TelephonyManager.CALL_STATE_IDLE -> {
                            setCallGsmON(false)
                        }
                        TelephonyManager.CALL_STATE_OFFHOOK -> {
                            setCallGsmON(true, true)
                        }
                        TelephonyManager.CALL_STATE_RINGING -> {
                            setCallGsmON(true)
                        }
                    } }
            }
        }
        mTelephonyManager!!.listen(mPhoneStateListener, PhoneStateListener.LISTEN_CALL_STATE)
    }

    private fun dismissIncomingCallNotification(){
        val notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        notificationManager.cancel(INCOMING_CALL_NOTIFICATION_ID)
    }

    private fun dismissOngoingCallNotification() {
        val notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        notificationManager.cancel(RUNNING_CALL_NOTIFICATION_ID)
    }

    /**
     * During a GSM call, a tone replaces the ringtone. Otherwise a new looping player is built on
     * the default ringtone. Transient audio focus is requested once the player is prepared, and
     * playback starts only then. The focus listener ignores every change, and any failure is
     * logged and the player released.
     */
    private fun startRinging() {
        val ringtoneUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE)
        if(isGsmCallRunning()) {
            toneGenerator.startTone(ToneGenerator.TONE_CDMA_EMERGENCY_RINGBACK)
            return
        }
        try {
            mMediaPlayer?.release()
            mMediaPlayer = null
            val focusChangeListener = AudioManager.OnAudioFocusChangeListener { focusChange: Int ->
                when (focusChange) {
                    AudioManager.AUDIOFOCUS_LOSS -> {}
                    AudioManager.AUDIOFOCUS_LOSS_TRANSIENT -> {}
                    AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK -> {}
                    AudioManager.AUDIOFOCUS_GAIN -> {}
                }
            }
            mMediaPlayer = MediaPlayer().apply {
                setDataSource(applicationContext, ringtoneUri)
                val attribute = AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
                    .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                    .build()
                setAudioAttributes(attribute)
                isLooping = true
                setOnPreparedListener {
                    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                        focusRequest =
                            AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT).run {
                                setAudioAttributes(attribute)
                                setAcceptsDelayedFocusGain(true)
                                setWillPauseWhenDucked(true)
                                setOnAudioFocusChangeListener(focusChangeListener)
                                build()
                            }
                        mAudioManager.requestAudioFocus(focusRequest!!);
                    } else {
                        focusListener = focusChangeListener
                        @Suppress("DEPRECATION") mAudioManager.requestAudioFocus(
                            focusChangeListener,
                            AudioManager.STREAM_RING,
                            AudioManager.AUDIOFOCUS_GAIN_TRANSIENT,
                        )
                    }
                    it.start()
                }
                prepare()
            }
        } catch (e: Exception) {
            Logger.error(TAG, "Unable to play ringtone.", e)
            releaseMediaPlayer()
        }
    }

    /**
     * Chooses the screen to open from the call state, builds launch, accept and decline intents
     * and posts one notification. For incoming states, the full-screen incoming notification is
     * posted unless a lifecycle listener handles the call; otherwise the running-call notification
     * replaces any earlier one. States missing from either mapping post nothing, and errors while
     * posting are ignored.
     */
    fun displayCallNotification(call: Call?) {
        if(call == null) return

        val username = call.remoteAddress?.username
        val displayName = call.remoteAddress?.displayName
        val displayTitle = Extension.getNameForNumber(username!!, this@SipService)
        // Incoming states open IncomingCallActivity and also make this call current. The listed
        // outgoing and active states open MainActivity, and any other state ends the method
        // without a notification.
        val intentClass : Class<*> = when(call.state) {
            Call.State.IncomingReceived, Call.State.IncomingEarlyMedia -> {
                currentCall = call;
                IncomingCallActivity::class.java
            }

            Call.State.OutgoingInit,
            Call.State.OutgoingProgress,
            Call.State.OutgoingRinging,
            Call.State.OutgoingEarlyMedia,
            Call.State.StreamsRunning,
            Call.State.Connected,
            Call.State.Pausing,  -> {
                MainActivity::class.java
            }

            else -> return
        }


        val launchIntent = Intent(this, intentClass).apply {
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            putExtra("callerIdNumber", username)
            putExtra("callerIdName", displayTitle)
            putExtra("callerIdDisplayName", displayName)
            putExtra("callHeld", callOnHold != null)

            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)
            addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS)
        }

        // Request codes 0, 1 and 2 keep the launch, accept and decline PendingIntents apart;
        // FLAG_UPDATE_CURRENT refreshes their extras on each notification.
        val pendingIntent = PendingIntent.getActivity(this, 0, launchIntent, PendingIntent.FLAG_UPDATE_CURRENT)
        val answerIntent = Intent(this, CallActionReceiver::class.java).apply {
            putExtra("action", "answer")
        }
        val answerPendingIntent = PendingIntent.getBroadcast(this, 1, answerIntent, PendingIntent.FLAG_UPDATE_CURRENT)

        val declineIntent = Intent(this, CallActionReceiver::class.java).apply {
            putExtra("action", "decline")
        }
        val declinePendingIntent = PendingIntent.getBroadcast(this, 2, declineIntent, PendingIntent.FLAG_UPDATE_CURRENT)
        // OutgoingProgress, OutgoingEarlyMedia and IncomingEarlyMedia pass the first mapping but
        // have no status text, so they return here without changing the notification.
        val callStatus = when(call.state) {
            Call.State.OutgoingInit -> "Connecting"
            Call.State.Connected -> "Connected"
            Call.State.OutgoingRinging -> "Ringing"
            Call.State.IncomingReceived -> "Incoming Call"
            Call.State.Pausing -> "On Hold"
            Call.State.StreamsRunning -> "Ongoing Call"
            else -> return
        }
        try {
            if(intentClass == IncomingCallActivity::class.java)
            {
                // A listener that returns true has shown the call itself. Without a listener, or
                // with the default false, the full-screen notification is posted. Accept and
                // Decline appear only when no call is held.
                if(callLifecycleListener?.get()?.onIncomingReceived() != true) {
                    val builder = NotificationCompat.Builder(
                        this@SipService, INCOMING_CALL_NOTIFICATION_CHANNEL_ID
                    ).apply {
                        setSmallIcon(R.drawable.ic_app_notification)
                        setContentTitle(displayTitle ?: call.remoteAddress.username ?: "Unknown")
                        setContentText(callStatus)
                        priority = NotificationCompat.PRIORITY_HIGH
                        setCategory(NotificationCompat.CATEGORY_CALL)
                        setFullScreenIntent(pendingIntent, true)
                        setOngoing(true)
                        if (callOnHold == null) {
                            addAction(R.drawable.ic_call, "Accept", answerPendingIntent)
                            addAction(R.drawable.ic_call_end_black, "Decline", declinePendingIntent)
                        }
                    }
                    (getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).notify(
                        INCOMING_CALL_NOTIFICATION_ID,
                        builder.build()
                    )
                    return
                }
            }

            // Also reached for an incoming call that a listener handled, so that call gets the
            // low-importance running notification with a single Decline action.
            val builder = NotificationCompat.Builder(
                this@SipService, RUNNING_CALL_NOTIFICATION_CHANNEL_ID
            ).apply {
                setAutoCancel(false)
                setSmallIcon(R.drawable.ic_app_notification)
                setContentText(displayTitle ?: displayName ?: "$username")
                setContentTitle(callStatus)
                setContentIntent(pendingIntent)
                priority = NotificationCompat.PRIORITY_HIGH
                setWhen(System.currentTimeMillis())
                setShowWhen(true)
                setOngoing(true)

                addAction(R.drawable.ic_call, "Decline", declinePendingIntent)
            }

            (getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).notify(
                RUNNING_CALL_NOTIFICATION_ID,
                builder.build()
            )
        } catch (e : Exception) {}
    }

    /**
     * Every method has an empty default, so a listener overrides only the states it needs.
     * onIncomingReceived returns false by default, which leaves the incoming notification to the
     * service.
     */
    interface CallLifecycleListener {
        fun onIncomingReceived() : Boolean {
            return false
        }
        fun onOutgoingInit() {}
        fun onOutgoingProgress(callerNumber: String?, callerName: String?, displayName: String?, heldCallerName: String?) {}
        fun onOutgoingRinging() {}
        fun onOutgoingEarlyMedia() {}
        fun onStreamsRunning() {}
        fun onPaused() {}
        fun onPausing() {}
        fun onPausedByRemote() {}
        fun onUpdatedByRemote() {}
        fun onIncomingEarlyMedia() {}
        fun onUpdating() {}
        fun onReleased() {}
        fun onEnd() {}
        fun onError() {}
        fun onEarlyUpdatedByRemote() {}
        fun onEarlyUpdating() {}
        fun onConnected(peerName: String?, peerNumber: String?, displayName: String?, startTime: Long, heldCallerName: String){}
        fun onReferred() {}
        fun onResuming(peerName: String?, peerNumber: String?, displayName: String?, heldCallerName: String?) {}
        fun onIdle() {}
    }

    /**
     * Fired on Connected, on End of a tracked call and on the final Released.
     */
    interface CallEndListener {
        fun callEnded(){}
    }

    /**
     * Receives the status texts built in the registration callback, such as "Registering: <eid>"
     * or "Idle".
     */
    interface RegistrationListener {
        fun onRegistrationChanged(status: String)
    }

    /**
     * onStatusChanged gets "Calibrating", "No echo", "Calibrated in <n> ms" or "Failed";
     * onEchoCancellatioChanged gets false only for a no-echo result.
     */
    interface EchoCalibrationStatusListener {
        fun onStatusChanged(status: String)
        fun onEchoCancellatioChanged(on: Boolean)
    }

    /**
     * true on headset connected and false on disconnected, as sent by bluetoothReceiver.
     */
    interface BluetoothStateChangeListener {
        fun onBluetoothStateChanged(connected: Boolean)
    }

    /**
     * Called on Connected and Released with whether a held call exists and the held caller's
     * extension name.
     */
    interface CallSwapAvailabilityListener {
        fun onCallSwapStateChanged(callSwapAvailable: Boolean, heldCallerName: String?)
    }
}
