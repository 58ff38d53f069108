/*
 * Acts as the softphone's main screen and the go-between for its fragments and the bound
 * SipService: fragments call the interface methods here, which forward to the service, and service
 * callbacks come back here to update whichever fragment is on top. onCreate exits through logout
 * when no access token is stored; otherwise it starts and binds the service and starts the number,
 * message, contact, template, push-token and socket fetches. SIP registration waits for the
 * service connection, and then checkAndRegisterWebphone finds or fetches a WebphoneConfiguration.
 * A shared Handler redraws the call duration while shouldUpdateDuration is set, and
 * activeCallFragmentInstance lets the call screen be reused.
 */
package co.uk.obvitia.softphone.activities

import android.app.NotificationManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.AsyncTask
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.IBinder
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.WindowManager
import android.view.inputmethod.InputMethodManager
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentTransaction

import co.uk.obvitia.softphone.R
import co.uk.obvitia.softphone.fragments.ActiveCallFragment
import co.uk.obvitia.softphone.fragments.CloudContactsFragment
import co.uk.obvitia.softphone.fragments.ContactsFragment
import co.uk.obvitia.softphone.fragments.ConversationsFragment
import co.uk.obvitia.softphone.fragments.DialerFragment
import co.uk.obvitia.softphone.fragments.ExtensionsFragment
import co.uk.obvitia.softphone.fragments.HistoryFragment
import co.uk.obvitia.softphone.fragments.MessagesFragment
import co.uk.obvitia.softphone.fragments.PhoneContactsFragment
import co.uk.obvitia.softphone.fragments.SavedContactsFragment
import co.uk.obvitia.softphone.fragments.SettingsFragment
import co.uk.obvitia.softphone.interfaces.VolleyResponseListener
import co.uk.obvitia.softphone.models.CallLog
import co.uk.obvitia.softphone.models.Contact
import co.uk.obvitia.softphone.models.Conversation
import co.uk.obvitia.softphone.models.Extension
import co.uk.obvitia.softphone.models.FirebaseToken
import co.uk.obvitia.softphone.models.Message
import co.uk.obvitia.softphone.models.Number
import co.uk.obvitia.softphone.models.PhoneContact
import co.uk.obvitia.softphone.models.Profile
import co.uk.obvitia.softphone.models.ProfileFetchResponseListener
import co.uk.obvitia.softphone.models.SmsTemplates
import co.uk.obvitia.softphone.models.WebphoneConfiguration
import co.uk.obvitia.softphone.models.WebphoneConfigurationFetchResponseListener
import co.uk.obvitia.softphone.models.ZohoCRM
import co.uk.obvitia.softphone.models.ZohoContact
import co.uk.obvitia.softphone.services.SipService
import co.uk.obvitia.softphone.utilities.AppUpdate
import co.uk.obvitia.softphone.utilities.DatabaseHandler
import co.uk.obvitia.softphone.utilities.Firebase
import co.uk.obvitia.softphone.utilities.Formatter
import co.uk.obvitia.softphone.utilities.Logger
import co.uk.obvitia.softphone.utilities.Storage
import co.uk.obvitia.softphone.utilities.Url
import co.uk.obvitia.softphone.utilities.VolleyRequest

import com.android.volley.Request
import com.android.volley.VolleyError
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.firebase.iid.FirebaseInstanceId

import io.socket.client.IO
import io.socket.client.Socket
import io.socket.emitter.Emitter

import java.lang.ref.WeakReference

import org.json.JSONException
import org.json.JSONObject
import org.linphone.core.Call
import org.linphone.core.PayloadType

/**
 * Implements the interaction interfaces of its fragments and the listener interfaces of
 * SipService, so fragments reach the SIP stack only through the overrides below, and service
 * events reach fragments only through this activity.
 */
class MainActivity : AppUpdateActivity(),
    DialerFragment.SipCallStarter,
    ActiveCallFragment.OnFragmentInteractionListener,
    ConversationsFragment.OnFragmentInteractionListener,
    MessagesFragment.OnFragmentInteractionListener,
    ExtensionsFragment.OnFragmentInteractionListener,
    HistoryFragment.OnFragmentInteractionListener,
    SettingsFragment.OnFragmentInteractionListener,
    SavedContactsFragment.OnFragmentInteractionListener,
    PhoneContactsFragment.OnFragmentInteractionListener,
    SipService.CallLifecycleListener,
    SipService.RegistrationListener,
    SipService.EchoCalibrationStatusListener,
    Number.LifeCycleListener, SipService.BluetoothStateChangeListener, SipService.CallSwapAvailabilityListener,
    CloudContactsFragment.OnFragmentInteractionListener, VolleyRequest.LifeCycleListener {

    /**
     * Null until onServiceConnected runs, and again after logout or a high priority update; most
     * calls go through ?. so an action made before binding silently does nothing.
     */
    private var mService: SipService? = null
    /**
     * Set to true as soon as the bind is requested in onCreate, not only on connection, so
     * onDestroy, logout and startingHighPriorityUpdate unbind whenever a bind was requested.
     */
    private var mBound: Boolean = false
    private var bottomNavigationView: BottomNavigationView? = null
    /**
     * Counts back presses while the dialer is on top; any other screen, or the 5 second timer,
     * puts it back to 0.
     */
    private var backPressesCount = 0
    /**
     * Created on the main thread, so the duration runnable it posts touches fragments on the UI
     * thread; startDurationRunnable and stopDurationRunnable clear everything queued on it.
     */
    private var handler = Handler()
    private var runnable: Runnable? = null
    /**
     * The duration runnable reposts itself only while this is true, so clearing it in onEnd stops
     * the clock after at most one more tick.
     */
    private var shouldUpdateDuration = false
    /**
     * Rebuilt by each callSocket call and disconnected in onPause, so it is only expected to be
     * connected while the activity is in the foreground.
     */
    var mSocket: Socket? = null
    /**
     * The "data" object from the socket token response, sent as "user_data"; onResume reconnects
     * only once this is set.
     */
    var socketToken: JSONObject? = null
    var overlayRelativeLayout: RelativeLayout? = null
    /**
     * Guards refresh so that only one forced re-registration runs at a time: false until the
     * service connects, cleared by refresh, set again by onRegistrationChanged.
     */
    private var refreshEnabled: Boolean = false

    /**
     * The last ActiveCallFragment created; its presence in the fragment manager decides whether
     * the call screen is popped back to or rebuilt, and closeActiveCallScreen removes it by this
     * reference.
     */
    var activeCallFragmentInstance: Fragment? = null
    var returnToCallTextView: TextView? = null
    /**
     * True only between onResume and onPause; onIncomingReceived, closeActiveCallScreen and
     * closeContactsScreen act only when it is set.
     */
    private var isInForeground = false

    /**
     * Links the activity to SipService; onServiceDisconnected clears only mBound and leaves
     * mService in place.
     */
    private val connection = object : ServiceConnection {
        override fun onServiceDisconnected(name: ComponentName?) {
            mBound = false
        }

        override fun onServiceConnected(name: ComponentName?, binder: IBinder?) {
            // The binder must be SipService.LocalBinder, which holds only for a bind in the same
            // process; any other binder makes this cast throw.
            mService = (binder as SipService.LocalBinder).getService()
            mService!!.setCallLifecycleListener(this@MainActivity)
            mService!!.setRegistrationListener(this@MainActivity)
            mService!!.setEchoCalibrationStatusListener(this@MainActivity)
            mService!!.setBluetoothStateChangeListener(this@MainActivity)
            mService!!.setCallSwapAvailabilityListener(this@MainActivity)
            // Enabling refresh only here means a refresh request made before the service is
            // connected is ignored.
            refreshEnabled = true
            mBound = true

            val currentCall = mService!!.currentCall
            if (null != currentCall) {
                // Restore the active call screen for a call that is already in progress
                val phoneNumber = currentCall.remoteAddress?.username
                val displayName = currentCall.remoteAddress?.displayName
                // Asserts that the remote address and its username are non-null, so a call without
                // them throws here.
                val callerName = Extension.getNameForNumber(currentCall.remoteAddress!!.username!!, this@MainActivity)
                // An empty string stands for "no call on hold" in every call-screen builder below.
                val heldCallerNumber = mService?.callOnHold?.remoteAddress?.username ?: ""
                val heldCallerName = Extension.getNameForNumber((heldCallerNumber), this@MainActivity, true) ?: ""

                // Rebuilds the screen to match the call's state: OutgoingInit and OutgoingProgress
                // show "Connecting", OutgoingRinging shows "Ringing", Connected and StreamsRunning
                // go through onConnected, and any other state, incoming calls included, opens
                // nothing here.
                when (currentCall.state) {
                    Call.State.OutgoingInit,
                    Call.State.OutgoingProgress -> {
                        showActiveCallScreen(callerName, phoneNumber, displayName, "Connecting", heldCallerName)
                    }
                    Call.State.OutgoingRinging -> {
                        showActiveCallScreen(callerName, phoneNumber, displayName, "Ringing", heldCallerName)
                    }
                    Call.State.Connected,
                    Call.State.StreamsRunning -> {
                        // The start time comes from the call log's answerDate, so after the
                        // activity is recreated the clock keeps counting from the real answer
                        // time; only without a log entry does it restart from now.
                        onConnected(
                            callerName,
                            phoneNumber,
                            displayName,
                            mService!!.logForCall(mService!!.currentCall)?.answerDate
                                    ?: System.currentTimeMillis(),
                            heldCallerName
                        )
                    }
                    else -> {
                    }
                }
            }
            // Update the action bar title
            setActionBarTitle()
            // Trigger the initial webphone registration
            checkAndRegisterWebphone()
        }
    }

    /**
     * Relies on setSupportActionBar having run in onCreate; before that supportActionBar is null
     * and the !! throws.
     */
    private fun setActionBarTitle() {
        supportActionBar!!.title = "Demo Dialer"
    }

    /**
     * The order matters: the access token is checked before any view is wired, the service is
     * bound before the service-dependent code runs, and the data fetches run without waiting for
     * the bind.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        // Found before the token check because logout makes this overlay visible.
        overlayRelativeLayout = findViewById(R.id.overlayRelativeLayout)
        // Notifications and the intercom call enter the app here, without BaseActivity.
        Storage.applicationContext = applicationContext
        val accessToken = Storage.getAccessToken()
        // With no usable token the activity logs out and returns at once, so the navigation,
        // toolbar, bind and fetches below never run.
        if (accessToken == null || accessToken.isBlank()) {
            logout()
            return
        }
        // The dialer is the first screen, with no back stack entry, so back from it reaches
        // onBackPressed's exit logic.
        getFragmentTransaction(DialerFragment.newInstance()).commitAllowingStateLoss()

        returnToCallTextView = findViewById(R.id.returnToCallTextView)

        bottomNavigationView = findViewById<BottomNavigationView>(R.id.nav_view)

        // Returning true marks the item as selected; false, for an id not matched below, leaves
        // the bar's selection unchanged.
        bottomNavigationView!!.setOnNavigationItemSelectedListener() { item ->
            var newFragment: Fragment? = null

            //If a call is active, show the return-to-call banner
            if (mService?.currentCall != null) {
                // Leaving the call screen for a tab during a call shows the return-to-call banner.
                showCallBanner(true)
            }
            //If Settings, Then build and load bundle/args
            when (item.itemId) {
                R.id.navigation_contacts -> newFragment = ContactsFragment()
                R.id.navigation_dialer -> newFragment = DialerFragment()
                R.id.navigation_history -> newFragment = HistoryFragment()
                R.id.navigation_messages -> newFragment = ConversationsFragment()
                R.id.navigation_settings -> {
                    newFragment = SettingsFragment()
                    val args = Bundle()
                    // The status shown in settings is "<displayName>: <eid>" only when the service
                    // is READY or REGISTERING and has an extension id; otherwise it is the display
                    // name alone, or null when the service is unbound.
                    if (mService?.sipStatus == SipService.SipStatus.READY || mService?.sipStatus == SipService.SipStatus.REGISTERING) {
                        val extension = mService?.activeConfig?.eid
                        if (extension != null) {
                            args.putString(
                                "SettingsFragment:ARG_STATUS",
                                mService?.sipStatus?.displayName + ": " + mService?.activeConfig?.eid
                            )
                        } else {
                            args.putString("SettingsFragment:ARG_STATUS", mService?.sipStatus?.displayName)
                        }
                    } else {
                        args.putString("SettingsFragment:ARG_STATUS", mService?.sipStatus?.displayName)
                    }

                    // Pass in the service configuration variables
                    if (mService != null) {
                        args.putFloat(
                            "SettingsFragment:ARG_MIC_GAIN",
                            mService!!.getMicGain()
                        )
                        args.putFloat(
                            "SettingsFragment:ARG_PLAYBACK_GAIN",
                            mService!!.getPlayBackGain()
                        )
                        args.putBoolean(
                            "SettingsFragment:ARG_ECHO_CANCELLATION",
                            mService!!.isEchoCancelationEnabled()
                        )
                        args.putBoolean(
                            "SettingsFragment:ARG_ADAPTIVE_RATE_CONTROL",
                            mService!!.isAdaptiveControlEnabled()
                        )
                        args.putBoolean(
                            "SettingsFragment:RANDOM_PORT_ENABLED",
                            mService!!.isUseRandomPortEnabled()
                        )
                        args.putInt(
                            "SettingsFragment:TRANSPORT_LAYER",
                            mService!!.getTransportLayer()
                        )
                        args.putInt(
                            "SettingsFragment:DOMAIN_PORT",
                            mService!!.getDomainPort()
                        )
                        args.putString("SettingsFragment:STUN_URL", mService!!.getStunURL())
                        // When the service has no random port, the value stored under the same key
                        // is used instead.
                        args.putInt(
                            "SettingsFragment:RANDOM_PORT",
                            mService!!.getRandomPort() ?: Storage.getInt("SettingsFragment:RANDOM_PORT")
                        )
                    }

                    newFragment.arguments = args
                }
            }

            // Commits with state loss allowed, so a tab switch after onSaveInstanceState does not
            // throw, but the change may be lost.
            if (null != newFragment) {
                getFragmentTransaction(newFragment).commitAllowingStateLoss()
                setActionBarTitle()
                true
            } else {
                false
            }
        }

        val toolbar = findViewById<Toolbar>(R.id.main_toolbar)
        setSupportActionBar(toolbar)

        //setting title in toolbar
        supportActionBar?.title = "Demo Dialer"

        // Starts the service as well as binding it, so it outlives this activity;
        // onServiceConnected then finishes the setup, including SIP registration.
        if (!mBound) {
            bindService()
            mBound = true
        }

        // Keeps the local SMS data in step with the server's numbers: messages are fetched for
        // newly added numbers and deleted for removed ones.
        Number.fetchAll(
            this@MainActivity,
            object : Number.FetchResponseListener {
                override fun success(
                    smsNumbersAdded: ArrayList<Number>,
                    smsNumbersRemoved: ArrayList<Number>
                ) {
                    var numbersList: ArrayList<Int> = ArrayList()
                    // A number is kept only when both sms and smsPermission are 1; for example a
                    // number with sms 1 and smsPermission 0 gets no messages fetched.
                    smsNumbersAdded.filter { it.sms == 1 && it.smsPermission == 1 }.forEach {
                        numbersList.add(it.id)
                    }
                    // An empty list is non-null, so fetchMessages skips the database lookup and
                    // fetches nothing.
                    fetchMessages(numbersList)

                    try {
                        if (smsNumbersRemoved.isNotEmpty()) {
                            Message.deleteMessagesForNumbers(
                                smsNumbersRemoved.toTypedArray(),
                                this@MainActivity
                            )
                        }
                    } catch (e: Exception) {
                        // A failed delete is only logged; the messages of the removed numbers stay
                        // in the database.
                        Logger.error(TAG, "Could not delete removed sms numbers", e, true)
                    }
                }

                override fun error(error: VolleyError?) {
                    Logger.error(
                        TAG,
                        "onCreate.Number.fetchAll.error: " +
                                "Error fetching numbers from server.",
                        error?.cause
                    )
                }
            })

        Contact.fetch(this)

        Firebase.enableFcm()

        // Sends the push token to the server only when it differs from FirebaseToken.serverToken;
        // the WeakReference keeps this callback from holding the activity alive.
        FirebaseInstanceId.getInstance().instanceId.addOnCompleteListener(OnCompleteListener { task ->
            if (!task.isSuccessful) {
                Logger.error(TAG, "getInstanceId failed", task.exception)
                return@OnCompleteListener
            }
            // Get new Instance ID token
            val token = task.result?.token
            if (null != token && token != FirebaseToken.serverToken) {
                FirebaseToken.saveTokenToServer(token, WeakReference(this))
            }
        })

        // Handles the extras of the launching intent; later intents reach the same method through
        // onNewIntent.
        if (intent != null) {
            showViewForIntent(intent!!)
        }

        // Tapping the banner hides it and reopens the call screen with an empty status, which the
        // duration clock then fills, counting from the answer time.
        returnToCallTextView?.setOnClickListener {
            showCallBanner(false)
            if (mService?.currentCall != null) {
                //Open active call screen for present state logic
                val currentCall = if (mService == null || mService?.currentCall == null) {
                    mService?.callOnHold
                } else {
                    mService?.currentCall
                }
                val number = currentCall?.remoteAddress?.username
                val displayName = currentCall?.remoteAddress?.displayName

                val callerName: String? =
                    Extension.getNameForNumber(currentCall?.remoteAddress!!.username!!, this@MainActivity)
                val heldCallerName: String? =
                    Extension.getNameForNumber(mService?.callOnHold?.remoteAddress?.username ?: "", this@MainActivity, true)
                showActiveCallScreen(
                    (callerName),
                    number,
                    displayName,
                    "",
                    (heldCallerName ?: "")
                )
                startDurationRunnable(
                    mService?.logForCall(currentCall)?.answerDate ?: System.currentTimeMillis()
                )
            }
        }

        // Uses the SMS numbers already stored locally, without waiting for Number.fetchAll to
        // finish.
        fetchMessages()

        getSocketTokenAndCallSocket()

        SmsTemplates.fetch(this)

        // CRM contacts are fetched only when a device token for them has been stored.
        if (Storage.containsKey("ZohoDeviceToken")) {
            ZohoContact.fetchContacts(this)
        }
    }

    /**
     * With a null argument the ids are read from the database; if that read throws, the error is
     * logged and nothing is fetched, and an empty list also fetches nothing. Otherwise one request
     * is made per id, so ids 3 and 7 mean two fetches.
     */
    fun fetchMessages(smsNumbers: ArrayList<Int>? = null) {
        var smsNumbers = smsNumbers
        if (smsNumbers == null) {
            try {
                smsNumbers = Number.getSmsNumbersIds(this)
            } catch (e: Exception) {
                Logger.error(TAG, "fetchMessages: Error fetching smsNumbers from DB", e)
            }
        }
        if (smsNumbers != null && smsNumbers.isNotEmpty()) {
            for (smsNumberId in smsNumbers) {
                Message.fetchMessagesForNumber(smsNumberId, this)
            }
        }
    }

    /**
     * Runs when the activity already exists and receives a new intent, for example from a
     * notification, and routes it the same way as the launch intent.
     */
    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        if (intent != null) {
            showViewForIntent(intent)
        }
    }

    /**
     * A new outgoing call hides the banner and stops the clock of any earlier call before the call
     * screen appears.
     */
    override fun onOutgoingInit() {
        super<SipService.CallLifecycleListener>.onOutgoingInit()
        showCallBanner(false)
        stopDurationRunnable()
    }

    /**
     * A "number" extra opens the dialer prefilled with that number. An empty or missing
     * conversation extra falls back to the boolean extras; if both are set, history is selected
     * last and wins. Any other conversation value must be all digits, because matches tests the
     * whole string: "12345" opens its thread, while a value with "+" or spaces only shows a toast.
     */
    private fun showViewForIntent(intent: Intent) {
        val conversationNumber = intent.getStringExtra(EXTRA_MESSAGE_CONVERSATION_TO_DISPLAY)
        // ExtensionDetailsActivity's call button sends the intercom as "number", for the dial pad
        intent.getStringExtra("number")?.let { callNumber(it) }
        if (conversationNumber.isNullOrEmpty()) {
            if (intent.getBooleanExtra(EXTRA_SHOW_CONVERSATIONS_VIEW, false)) {
                bottomNavigationView?.setSelectedItemId(R.id.navigation_messages)
            }
            if (intent.getBooleanExtra(EXTRA_SHOW_HISTORY_VIEW, false)) {
                bottomNavigationView?.setSelectedItemId(R.id.navigation_history)
            }
        } else if (conversationNumber.matches("^[0-9]*".toRegex())) {
            // Ticks the messages tab through the menu item instead of setSelectedItemId, so the
            // tab listener does not replace the screen built next.
            bottomNavigationView?.menu?.findItem(R.id.navigation_messages)?.isChecked = true
            val fragmentTransaction = getFragmentTransaction(ConversationsFragment())
            // The conversation list goes on the back stack under the thread, so back from the
            // thread returns to the list.
            fragmentTransaction.addToBackStack(null)
            fragmentTransaction.commitAllowingStateLoss()
            val conversation = try {
                Message.getConversationForNumber(conversationNumber, this)
            } catch (e: Exception) {
                Logger.error(TAG, "Unable to get conversation for number: $conversationNumber", e, true)
                null
            }
            // With no stored conversation, or a failed lookup, a new Conversation is built for the
            // number, with its name looked up among the CRM contacts.
            val conversationToShow = conversation ?: Conversation(conversationNumber, 1, null, ZohoContact.getNameFromNumber(conversationNumber, this))
            showThreadForConversation(conversationToShow)
        } else {
            Toast.makeText(this, "Not a valid number for sending SMS", Toast.LENGTH_SHORT).show()
        }
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        val inflater = menuInflater
        inflater.inflate(R.menu.menu_main_actionbar, menu)
        return true
    }

    /**
     * The toolbar's home button closes only a message thread; for any other top fragment it is
     * left to the superclass. fragments.last() throws if the manager holds no fragments, as it
     * does everywhere below.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> {
                val fragments = supportFragmentManager.fragments
                val topFragment = fragments.last()
                if (topFragment is MessagesFragment) {
                    onBackPressed()
                    setActionBarTitle()
                    return true
                }
            }
        }
        return super.onOptionsItemSelected(item)
    }

    override fun refresh() {
        // Does nothing until the service has connected, and while a forced registration is still
        // waiting for its status change.
        if (refreshEnabled) {
            // Cleared first: the registration this starts may end, and enable it again, before
            // checkAndRegisterWebphone returns on the caller's thread.
            refreshEnabled = false
            checkAndRegisterWebphone(force = true)
        }
    }

    /**
     * Null while the service is unbound.
     */
    override fun getPayloadTypes(): Array<PayloadType>? {
        return mService?.getPayloadTypes()
    }

    private fun checkAndRegisterWebphone(force: Boolean = false) {
        // With a stored configuration, it registers with it at once, passing force, and also
        // fetches a fresh one, whose success registers again without force. Without one, it reads
        // the profile, fetching it first if needed, and fetches the configuration for its active
        // extension. A blank extension or a failed profile fetch shows the alert that ends in
        // logout.
        val webphoneConfiguration = WebphoneConfiguration.global
        if (webphoneConfiguration == null) {
            val profile = Profile.global
            if (profile == null) {
                Profile.fetch(this, object : ProfileFetchResponseListener {
                    override fun success(profile: Profile) {
                        val activeExtensionId = profile.active_extension_id
                        if (activeExtensionId.isNullOrBlank()) {
                            showAlertAndExit()
                        } else {
                            WebphoneConfiguration.fetch(
                                this@MainActivity,
                                activeExtensionId,
                                webphoneFetchListener
                            )
                        }
                    }

                    override fun error(error: VolleyError?) {
                        showAlertAndExit()
                    }
                })
            } else {
                val activeExtensionId = profile.active_extension_id
                if (activeExtensionId.isNullOrBlank()) {
                    // alert and logout
                    showAlertAndExit()
                } else {
                    WebphoneConfiguration.fetch(this, activeExtensionId, webphoneFetchListener)
                }
            }
        } else {
            // always fetch fresh data from server, for the stored configuration's extension
            WebphoneConfiguration.fetch(this, responseListener = webphoneFetchListener)
            // register with the stored configuration meanwhile
            registerWebphone(webphoneConfiguration, force)
        }
    }

    /**
     * Reconnects only when a token is known and a socket exists but is not connected; callSocket
     * replaces the socket object rather than reusing it.
     */
    override fun onResume() {
        super.onResume()
        isInForeground = true
        if ((socketToken != null) && (mSocket != null) && (!mSocket!!.connected())) {
            callSocket()
        }
    }

    override fun onPause() {
        super.onPause()
        // Cleared before the socket is dropped, so call-screen closing and incoming-call screens
        // stop acting while the app is in the background.
        isInForeground = false
        mSocket?.disconnect()
    }

    /**
     * Because the service was also started, unbinding here does not stop it by itself, so a call
     * can continue after the activity is destroyed.
     */
    override fun onDestroy() {
        super.onDestroy()
        Extension.clearCacheForNumbers()
        PhoneContact.clearCacheForNumbers()
        stopDurationRunnable()
        if (mBound) {
            unbindService(connection)
            mBound = false
        }
    }

    /**
     * An update starts only when the base class's started flag is set and no call is in progress.
     */
    override fun updateAvailable(highPriority: Boolean) {
        if (started && mService?.currentCall == null) {
            AppUpdate.update(this)
        }
    }

    /**
     * A high priority update ends the current call and stops the service before unbinding, and
     * mService is cleared so later actions become no-ops.
     */
    override fun startingHighPriorityUpdate() {
        if (!started) return

        if (mBound) {
            mService?.endCall()
            mService?.stopSelf()
            unbindService(connection)
            mBound = false
            mService = null
        }
    }

    // Returns the active call screen while a call is in progress, otherwise the dialer
    private fun getMainFragment(): Fragment {
        // Also hides the banner and, for a connected call, starts the clock. The status text is
        // "Ringing" for OutgoingRinging, the log's duration (or "0:00") for Connected or
        // StreamsRunning, and "Connecting" for a null or any other state.
        val currentCall = mService?.currentCall
        val mainFragment: Fragment

        if (currentCall != null) {
            showCallBanner(false)
            val phoneNumber = currentCall.remoteAddress?.username
            val displayName = currentCall.remoteAddress!!.displayName
            val callerName: String? =
                Extension.getNameForNumber(currentCall.remoteAddress!!.username!!, this@MainActivity)
            val callState = currentCall.state
            val duration: String

            val heldCallerName: String =
                Extension.getNameForNumber(mService?.callOnHold?.remoteAddress?.username ?: "", this@MainActivity, true) ?: ""

            duration = if (callState == null) {
                "Connecting"
            } else {
                when (callState) {
                    Call.State.OutgoingRinging -> "Ringing"
                    Call.State.Connected, Call.State.StreamsRunning -> {
                        startDurationRunnable(
                            mService!!.logForCall(
                                mService!!.currentCall
                            )?.answerDate ?: System.currentTimeMillis()
                        )
                        mService!!.logForCall(
                            mService!!.currentCall
                        )?.getDuration() ?: "0:00"
                    }
                    else -> "Connecting"
                }
            }

            // A call screen already on top is returned as it is, so the caller's replace puts the
            // same fragment back.
            val topFragment = supportFragmentManager.fragments.last()
            if (topFragment is ActiveCallFragment) {
                mainFragment = supportFragmentManager.fragments.last()
            } else {
                if (supportFragmentManager.fragments.contains(activeCallFragmentInstance)) {
                    var i = 0
                    // Pops at most 5 entries looking for the call screen; for example, if the
                    // saved instance lies 6 entries down, the loop stops and a fresh fragment is
                    // built.
                    while (supportFragmentManager.fragments.last() !is ActiveCallFragment && i < 5) {
                        supportFragmentManager.popBackStackImmediate()
                        i++
                    }
                    mainFragment = if (supportFragmentManager.fragments.last() is ActiveCallFragment) {
                        supportFragmentManager.fragments.last()
                    } else {
                        // error occurred while trying to redraw active call activity
                        // clear all and create a fresh one
                        val activeCallFragment = ActiveCallFragment.newInstance(
                            callerName,
                            phoneNumber,
                            displayName,
                            duration,
                            heldCallerName
                        )
                        // The call counts as held while it is Pausing or Paused.
                        activeCallFragment.callHeld = (
                            mService?.currentCall?.state == Call.State.Pausing
                                    || mService?.currentCall?.state == Call.State.Paused
                        )
                        // Swapping is offered only when a call is on hold and the current call has
                        // left the outgoing setup states; for example, a second outgoing call that
                        // is still ringing keeps swap off until it connects.
                        activeCallFragment.callSwap = (
                            mService?.callOnHold != null
                                    && mService?.currentCall?.state != Call.State.OutgoingRinging
                                    && mService?.currentCall?.state != Call.State.OutgoingInit
                                    && mService?.currentCall?.state != Call.State.OutgoingProgress
                        )
                        activeCallFragmentInstance = activeCallFragment
                        activeCallFragment
                    }
                } else {
                    // no saved ActiveCallFragment instance, build a fresh one
                    val activeCallFragment = ActiveCallFragment.newInstance(
                        callerName,
                        phoneNumber,
                        displayName,
                        duration,
                        heldCallerName
                    )
                    activeCallFragment.callHeld = (
                        mService?.currentCall?.state == Call.State.Pausing
                                || mService?.currentCall?.state == Call.State.Paused
                    )
                    activeCallFragment.callSwap = (
                        mService?.callOnHold != null
                                && mService?.currentCall?.state != Call.State.OutgoingRinging
                                && mService?.currentCall?.state != Call.State.OutgoingInit
                                && mService?.currentCall?.state != Call.State.OutgoingProgress
                    )
                    activeCallFragmentInstance = activeCallFragment
                    mainFragment = activeCallFragment
                }
            }
        } else {
            mainFragment = DialerFragment.newInstance()
        }
        return mainFragment
    }

    /**
     * Without a bound service the request is only logged, and no call starts.
     */
    override fun initiateCall(toNumber: String) {
        if (mService == null) {
            Logger.error(TAG, "service object empty. Unable to place call", null)
            return
        }
        mService!!.initiateCall(toNumber)
    }

    private fun showAlertAndExit() {
        // No dialog is shown while the activity is finishing; logout runs only when the user
        // presses the button.
        if (!this@MainActivity.isFinishing) {
            AlertDialog.Builder(this@MainActivity)
                .setTitle("Error")
                .setMessage("Softphone configuration not found. Logging out.")
                .setPositiveButton(
                    android.R.string.yes
                ) { _, _ -> logout() }
                .setIcon(android.R.drawable.ic_dialog_alert)
                .show()
        }
    }

    /**
     * Every screen change replaces whatever is in frame_container; callers decide on the back
     * stack and on the commit.
     */
    private fun getFragmentTransaction(fragment: Fragment): FragmentTransaction {
        val fragmentTransaction = supportFragmentManager.beginTransaction()
        fragmentTransaction.replace(R.id.frame_container, fragment)

        return fragmentTransaction
    }

    override fun setSpeaker(on: Boolean) {
        mService?.setSpeaker(on)
    }

    override fun setMic(shouldMute: Boolean) {
        mService?.setMic(shouldMute)
    }

    override fun endCall() {
        mService?.endCall()
    }

    override fun setHold(shouldHold: Boolean): Boolean {
        return mService?.setHold(shouldHold) ?: false
    }

    override fun clearMissedCallsHashMapAndDismissNotification() {
        CallLog.clearMissedCallHashMap()
        mService?.dismissMissedCallNotification()
    }

    /**
     * The top-fragment check runs on the caller's thread, and the rest runs on the UI thread; an
     * existing call screen is reached by popping back when possible and is created only when that
     * fails.
     */
    private fun showActiveCallScreen(
        withName: String? = null,
        withNumber: String?,
        displayName: String?,
        status: String = "Connecting",
        heldCallerName: String = ""
    ) {
        val topFragment = supportFragmentManager.fragments.last()
        if (topFragment is ActiveCallFragment) {
            // the active call screen is already showing
            return
        }
        runOnUiThread {
            // try to return to an existing active call fragment instance first
            if (supportFragmentManager.fragments.contains(activeCallFragmentInstance)) {
                var i = 0
                while (supportFragmentManager.fragments.last() !is ActiveCallFragment && i < 5) {
                    supportFragmentManager.popBackStackImmediate()
                    i++
                }
                // After up to 5 pops the call screen is still not on top, so a fresh one is
                // created on the current stack.
                if (supportFragmentManager.fragments.last() !is ActiveCallFragment) {
                    // error occurred while trying to redraw active call activity
                    // clear all and create a fresh one
                    createActiveCallInstance(name = withName, number = withNumber, displayName = displayName, status = status, heldCallerName = heldCallerName)
                }
            } else {
                createActiveCallInstance(name = withName, number = withNumber, displayName = displayName, status = status, heldCallerName = heldCallerName)
            }
        }
    }

    private fun createActiveCallInstance(
        name: String? = null, number: String?, displayName: String?, status: String = "Connecting", heldCallerName: String = ""
    ) {
        // The hold and swap flags are read from the service at creation time; later changes reach
        // the fragment through onPaused, onResuming and onCallSwapStateChanged.
        val activeCallFragment = ActiveCallFragment.newInstance(name, number, displayName, status, heldCallerName)
        activeCallFragment.callHeld = ((mService?.currentCall?.state == Call.State.Pausing
                || mService?.currentCall?.state == Call.State.Paused)
        )

        activeCallFragment.callSwap = (
            mService?.callOnHold != null
                    && mService?.currentCall?.state != Call.State.OutgoingRinging
                    && mService?.currentCall?.state != Call.State.OutgoingInit
                    && mService?.currentCall?.state != Call.State.OutgoingProgress
        )

        activeCallFragmentInstance = activeCallFragment

        val fragmentTransaction = getFragmentTransaction(activeCallFragment)
        // Added to the back stack so closeActiveCallScreen can pop it and return to the screen
        // that was showing before the call.
        fragmentTransaction.addToBackStack(null)
        try {
            fragmentTransaction.commitAllowingStateLoss()
        } catch (e: java.lang.IllegalStateException) {
            Logger.error(TAG, "Unable to show Active call screen", e)
        }
    }

    /**
     * Swaps both the banner and the status bar colour; clearing FLAG_TRANSLUCENT_STATUS and adding
     * FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS lets statusBarColor take effect.
     */
    private fun showCallBanner(shouldShow: Boolean) {
        runOnUiThread {
            if (shouldShow) {
                returnToCallTextView?.visibility = View.VISIBLE
                window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
                window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
                window.statusBarColor = ContextCompat.getColor(this@MainActivity, R.color.green_call)
            } else {
                returnToCallTextView?.visibility = View.GONE
                window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
                window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
                window.statusBarColor = ContextCompat.getColor(this@MainActivity, R.color.colorPrimaryDark)
            }
        }
    }

    /**
     * Opens contacts in selection mode, with "Contact_select" set and the transfer type passed on;
     * it replaces the screen without a back stack entry and does nothing if contacts is already on
     * top.
     */
    private fun showContacts(transferType: String?) {
        runOnUiThread {
            val fragmentList = supportFragmentManager.fragments
            val topFragment = fragmentList.last()

            if (topFragment is ContactsFragment) {
                return@runOnUiThread
            }

            val contactsFragment = ContactsFragment()
            val args = Bundle()
            args.putBoolean("Contact_select", true)
            args.putString("Transfer_type", transferType)
            contactsFragment.arguments = args

            val fragmentTransaction = getFragmentTransaction(contactsFragment)
            try {
                fragmentTransaction.commitAllowingStateLoss()
            } catch (e: IllegalStateException) {
                Logger.error(TAG, "Unable to show contacts screen", e)
            }
        }
    }

    /**
     * Acts only in the foreground: a call screen on top is popped; otherwise the saved instance is
     * removed if it is still attached. In the background the call screen is left as it is.
     */
    private fun closeActiveCallScreen() {
        runOnUiThread {
            if (isInForeground && supportFragmentManager.fragments.last() is ActiveCallFragment) {
                try {
                    supportFragmentManager.popBackStackImmediate() // pop ActiveCallFragment
                } catch (e: Exception) {
                    Logger.error(TAG, "Unable to close Active call screen", e)
                }
                return@runOnUiThread
            }
            if (isInForeground && supportFragmentManager.fragments.contains(activeCallFragmentInstance)) {
                try {
                    supportFragmentManager.beginTransaction().remove(activeCallFragmentInstance!!).commitAllowingStateLoss()
                } catch (e: Exception) {
                    Logger.error(TAG, "Unable to close Active call screen", e)
                }
            }
        }
    }

    /**
     * Acts only in the foreground and only when contacts is the top fragment.
     */
    private fun closeContactsScreen() {
        runOnUiThread {
            if (isInForeground && supportFragmentManager.fragments.last() is ContactsFragment) {
                try {
                    // The contacts screen has no back stack entry of its own, so the pop alone would leave it
                    supportFragmentManager.beginTransaction().remove(supportFragmentManager.fragments.last()).commitNow()
                    // After the removal, the pop reverses the most recent back stack entry.
                    supportFragmentManager.popBackStackImmediate()
                } catch (e: Exception) {
                    Logger.error(TAG, "Unable to close Contacts screen", e)
                }
            }
        }
    }

    /**
     * Back is ignored on the call screen, needs two presses within 5 seconds to exit from the
     * dialer, pops a message thread, and from any other screen goes back to the call screen or the
     * dialer.
     */
    override fun onBackPressed() {
        val topFragment = supportFragmentManager.fragments.last()

        if (topFragment is ActiveCallFragment) {
            // Ignore back button presses for the Active Call
            backPressesCount = 0
            return
        }

        if (topFragment is DialerFragment) {
            // Require two presses to close from DialerFragment
            if (backPressesCount >= 1) {
                finish()
            } else {
                // The reset is posted on a new Handler, not the shared one, so
                // stopDurationRunnable never cancels it.
                backPressesCount++
                Toast.makeText(this, "Press back again to exit the app.", Toast.LENGTH_LONG).show()
                // reset the count after 5 seconds
                Handler().postDelayed({
                    backPressesCount = 0
                }, 5000)
            }
        } else if (topFragment is MessagesFragment) {
            backPressesCount = 0
            setActionBarTitle()
            super.onBackPressed()
        } else {
            // Go back to the main screen (active call or dialer)
            backPressesCount = 0
            getFragmentTransaction(getMainFragment()).commitAllowingStateLoss()
            // Keeps the bottom bar in step with the dialer or call screen that was just shown,
            // without the item's listener, which would show a fresh dialer over it.
            bottomNavigationView?.menu?.findItem(R.id.navigation_dialer)?.isChecked = true
        }
    }

    private fun bindService() {
        val serviceIntent = Intent(this, SipService::class.java)
        // Android O and later need startForegroundService to start a service from here, and the
        // platform then expects the service to call startForeground soon after.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            startForegroundService(serviceIntent)
        } else {
            startService(serviceIntent)
        }
        // BIND_AUTO_CREATE creates the service if the start above has not yet done so;
        // onServiceConnected runs later on the main thread.
        bindService(serviceIntent, connection, Context.BIND_AUTO_CREATE)
    }

    private fun registerWebphone(webphoneConfiguration: WebphoneConfiguration, force: Boolean = false) {
        // Without a bound service registration is skipped; it runs again from onServiceConnected
        // once the bind completes.
        if (mService == null) {
            Logger.error(TAG, "service object empty. Unable to register webphone", null)
            return
        }
        mService!!.initializeLocalProfile(webphoneConfiguration, force)
    }

    /**
     * Settings pass-throughs: each is a no-op, or returns null, while the service is unbound.
     */
    override fun enableEchoCancellation(on: Boolean) {
        mService?.enableEchoCancellation(on)
    }

    override fun calibrateEchoCanceler() {
        mService?.calibrateEchoCanceler()
    }

    override fun setMicGain(value: Float) {
        mService?.setMicGain(value)
    }

    override fun setPlaybackGain(value: Float) {
        mService?.setPlaybackGain(value)
    }

    override fun enableAdaptiveRateControl(on: Boolean) {
        mService?.enableAdaptiveRateControl(on)
    }

    override fun isEnabledAdaptiveRateControl(): Boolean? {
        return mService?.isAdaptiveControlEnabled()
    }

    override fun isEchoCancellationEnabled(): Boolean? {
        return mService?.isEchoCancelationEnabled()
    }

    /**
     * Echo calibration status reaches the settings screen only when it is on top; otherwise it is
     * dropped.
     */
    override fun onStatusChanged(status: String) {
        echoCalibrationStatus(status)
    }

    override fun onEchoCancellatioChanged(on: Boolean) {
        echoCancelerSwitch(on)
    }

    /**
     * Updates the settings screen only when it is the top fragment.
     */
    private fun echoCalibrationStatus(status: String) {
        val lastfragment = supportFragmentManager.fragments.last()
        if (lastfragment is SettingsFragment) {
            lastfragment.echoCancelerStatus(status)
        }
    }

    private fun echoCancelerSwitch(on: Boolean) {
        val lastfragment = supportFragmentManager.fragments.last()
        if (lastfragment is SettingsFragment) {
            lastfragment.echoCanceler(on)
        }
    }

    /**
     * Tears the session down in order: the overlay covers the UI, pending requests are cancelled
     * and their queue deleted, module state and globals are cleared, push messaging is disabled,
     * and the token is removed. Then the service is stopped and unbound, notifications are
     * cancelled and the socket closed. Storage and the database are cleared on a background
     * thread, after which the app relaunches and the process exits.
     */
    override fun logout() {
        val activityContext: Context = this
        overlayRelativeLayout?.visibility = View.VISIBLE
        // Volley does not deliver responses to cancelled requests, so replies for the old session
        // cannot write into the state cleared below.
        VolleyRequest.cancelAllRequests()
        VolleyRequest.deleteRequestQueue()
        ZohoCRM.revokeZohoToken(activityContext)
        WebphoneConfiguration.global = null
        Profile.global = null
        Message.handleLogout()
        Number.handleLogout()
        Contact.handleLogout()
        Profile.handleLogout()
        ZohoContact.handleLogout()
        WebphoneConfiguration.handleLogout()
        Extension.handleLogout()
        SmsTemplates.handleLogout()
        Firebase.disableFcm(activityContext)
        Storage.removeAccessToken()

        if (mBound) {
            mService?.stopSelf()
            unbindService(connection)
            mBound = false
            mService = null
        }

        val notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        notificationManager.cancelAll()

        mSocket?.disconnect()
        // After clearing, the app's launch activity is started and System.exit ends the process,
        // so the new launch starts with no in-memory state from the old session.
        AsyncTask.execute(Runnable {
            Storage.clearStorage()
            DatabaseHandler.clearDb(applicationContext)

            Logger.info(TAG, "Logout complete")
            val launchIntent = packageManager.getLaunchIntentForPackage(packageName)
            finishAffinity()
            startActivity(launchIntent)
            System.exit(0)
        })
    }

    /**
     * On success the "data" object becomes socketToken and the socket is opened; a JSON error is
     * printed, and a failed request is ignored, which leaves socketToken null so onResume never
     * connects.
     */
    private fun getSocketTokenAndCallSocket() {
        VolleyRequest.make(
            Url.getSocketToken(),
            Request.Method.GET,
            this,
            null,
            object : VolleyResponseListener {
                override fun onResponse(response: String?) {
                    try {
                        val jsonResponse = JSONObject(response!!)
                        socketToken = jsonResponse.getJSONObject("data")

                        callSocket()
                    } catch (e: JSONException) {
                        e.printStackTrace()
                    }
                }

                override fun onError(error: VolleyError?) {
                }
            }
        )
    }

    /**
     * Builds a new socket on each call, queues the token as "user_data", and registers logging
     * listeners along with CallSocketListener and ConnectFailListener before connecting.
     */
    private fun callSocket() {
        mSocket = IO.socket(Url.getSocketURL())
        mSocket?.emit("user_data", socketToken.toString())
        mSocket?.on(Socket.EVENT_CONNECT, Emitter.Listener {
            Logger.info(TAG, "Socket connected")
        })
        mSocket?.on(Socket.EVENT_CONNECT_ERROR, Emitter.Listener {
            Logger.error(TAG, "Socket connection error")
        })
        mSocket?.on(Socket.EVENT_CONNECT, CallSocketListener(this))
        mSocket?.on(Socket.EVENT_CONNECT_ERROR, ConnectFailListener)
        // A freshly built socket is not connected, so in practice connect runs on each call.
        if (mSocket != null && !mSocket!!.connected()) {
            mSocket?.connect()
        }
    }

    /**
     * Any registration change re-enables refresh, so a forced re-registration can run again.
     */
    override fun onRegistrationChanged(status: String) {
        val lastfragment = supportFragmentManager.fragments.last()
        if (lastfragment is SettingsFragment) {
            lastfragment.registrationStatus(status)
        }
        refreshEnabled = true
    }

    /**
     * Opens the call screen with the default status "Connecting"; a null held name becomes the
     * empty string.
     */
    override fun onOutgoingProgress(callerNumber: String?, callerName: String?, displayName: String?, heldCallerName: String?) {
        showActiveCallScreen(callerName, callerNumber, displayName, heldCallerName = heldCallerName ?: "")
    }

    /**
     * Lets the clock stop after its next tick instead of removing its callbacks, then closes the
     * call screen and hides the banner; onError ends the same way.
     */
    override fun onEnd() {
        shouldUpdateDuration = false
        closeActiveCallScreen()
        showCallBanner(false)
    }

    override fun onOutgoingRinging() {
        runOnUiThread {
            // Updates the status only when the call screen is on top; otherwise the change is
            // dropped.
            val activeFragment: ActiveCallFragment? = supportFragmentManager.fragments.last() as? ActiveCallFragment
            activeFragment?.setStatus("Ringing")
        }
    }

    /**
     * Returns true only when the activity is in the foreground and the current call has a remote
     * address, after it has started IncomingCallActivity; false means no screen was opened here.
     */
    override fun onIncomingReceived(): Boolean {
        if (!isInForeground) {
            // app is in background
            return false
        }

        // The screen gets the caller's number, extension name and display name, and whether
        // another call is on hold.
        val currentCall = mService?.currentCall
        // Open the incoming call screen for the current call
        currentCall?.remoteAddress?.let { remoteAddress ->
            val extensionName = Extension.getNameForNumber(remoteAddress.username!!, this@MainActivity)
            val number = remoteAddress.username
            val displayName = remoteAddress.displayName
            val callHeld = mService?.callOnHold
            val incomingCallIntent = Intent(applicationContext, IncomingCallActivity::class.java)
            incomingCallIntent.putExtra("callerIdNumber", number)
            incomingCallIntent.putExtra("callerIdName", extensionName)
            incomingCallIntent.putExtra("callerIdDisplayName", displayName)
            incomingCallIntent.putExtra("callHeld", callHeld != null)

            // NEW_TASK is needed because the intent is started with the application context.
            incomingCallIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            // bring an existing instance to the front instead of starting a new one
            incomingCallIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)
            // keep the incoming call screen out of the recent apps list
            incomingCallIntent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS)
            startActivity(incomingCallIntent)

            return true
        }

        return false
    }

    /**
     * On return from hold the call screen shows the caller again, the clock restarts from the
     * answer time, and the held state is cleared. It does nothing unless the call screen is on
     * top, and it asserts that mService is set.
     */
    override fun onResuming(peerName: String?, peerNumber: String?, displayName: String?, heldCallerName: String?) {
        runOnUiThread {
            shouldUpdateDuration = true
            if (supportFragmentManager.fragments.last() is ActiveCallFragment) {
                var activeFragment: ActiveCallFragment? = supportFragmentManager.fragments.last() as? ActiveCallFragment
                activeFragment?.updateCallerDetails(peerNumber, peerName, displayName, heldCallerName)
                startDurationRunnable(
                    mService!!.logForCall(mService!!.currentCall)?.answerDate ?: System.currentTimeMillis()
                )
                activeFragment = supportFragmentManager.fragments.last() as? ActiveCallFragment
                activeFragment?.callHoldChangeSuccessful(isHeld = false)
            }
        }
    }

    /**
     * Shows the call screen and marks the call as not held, then starts the clock from startTime,
     * so a call answered 90 s earlier starts at 90 s rather than at zero.
     */
    override fun onConnected(peerName: String?, peerNumber: String?, displayName: String?, startTime: Long, heldCallerName: String) {
        showCallBanner(false)
        shouldUpdateDuration = true
        showActiveCallScreen(peerName, peerNumber, displayName, heldCallerName = heldCallerName)
        runOnUiThread {
            val activeFragment: ActiveCallFragment? = supportFragmentManager.fragments.last() as? ActiveCallFragment
            activeFragment?.callHoldChangeSuccessful(isHeld = false)
            val callerDetailsFragment: ActiveCallFragment? = supportFragmentManager.fragments.last() as? ActiveCallFragment
            callerDetailsFragment?.updateCallerDetails(peerNumber, peerName, displayName)
        }
        startDurationRunnable(startTime)
    }

    /**
     * Swap availability reaches the call screen only when it is on top.
     */
    override fun onCallSwapStateChanged(callSwapAvailable: Boolean, heldCallerName: String?) {
        runOnUiThread {
            val activeFragment = supportFragmentManager.fragments.last()
            if (activeFragment is ActiveCallFragment) {
                activeFragment.callSwapAvailable(callSwapAvailable, heldCallerName)
            }
        }
    }

    /**
     * A paused call is shown as held, but only on a call screen that is on top.
     */
    override fun onPaused() {
        super<SipService.CallLifecycleListener>.onPaused()
        runOnUiThread {
            val activeFragment = supportFragmentManager.fragments.last()
            if (activeFragment is ActiveCallFragment) {
                activeFragment.callHoldChangeSuccessful(isHeld = true)
            }
        }
    }

    /**
     * Clears anything queued, then posts a runnable that shows System.currentTimeMillis() -
     * startTime, formatted, as the status of a call screen on top. For example, a startTime 90000
     * ms ago shows the formatted 90000 ms. It reposts every 100 ms while shouldUpdateDuration
     * holds; with the flag false it runs just once.
     */
    private fun startDurationRunnable(startTime: Long) {
        handler.removeCallbacksAndMessages(null)

        runnable = Runnable {
            val time = (System.currentTimeMillis() - startTime)
            val duration = Formatter.millisecondsToHuman(time)
            val lastFragment = supportFragmentManager.fragments.last()
            val activeCallFragment = lastFragment as? ActiveCallFragment
            activeCallFragment?.setStatus(duration)
            if (shouldUpdateDuration) {
                handler.postDelayed(runnable!!, 100)
            }
        }

        handler.post(runnable!!)
    }

    /**
     * Removes every pending tick, but not the exit-confirmation reset, which uses its own Handler.
     */
    private fun stopDurationRunnable() {
        handler.removeCallbacksAndMessages(null)
        runnable = null
    }

    /**
     * The thread goes on the back stack, so back returns to the screen under it.
     */
    override fun showThreadForConversation(conversation: Conversation) {
        val fragmentTransaction = getFragmentTransaction(MessagesFragment.newInstance(conversation))
        fragmentTransaction.addToBackStack(null)
        fragmentTransaction.commitAllowingStateLoss()
    }

    /**
     * Ticks the dialer tab through the menu item, so the tab listener does not replace the
     * prefilled dialer with an empty one.
     */
    override fun callNumber(number: String) {
        getFragmentTransaction(DialerFragment.newInstance(number)).commitAllowingStateLoss()
        bottomNavigationView?.menu?.findItem(R.id.navigation_dialer)?.isChecked = true
        setActionBarTitle()
    }

    override fun sendDTMF(dtmf: Char) {
        mService?.sendDTMF(dtmf)
    }

    override fun swapCall() {
        mService?.swapCall()
    }

    override fun openContacts(transferType: String) {
        showContacts(transferType)
    }

    /**
     * False while the service is unbound.
     */
    override fun isCallOnHold(): Boolean {
        return mService?.isCallOnHold() ?: false
    }

    /**
     * Closes the contact picker, shows the banner if a call is active and hides the keyboard. A
     * blind transfer ends the current call only when the service reports that the transfer
     * succeeded; any other type holds the current call and calls the number.
     */
    override fun transferCall(number: String, transferType: String?) {
        closeContactsScreen()
        if (mService?.currentCall != null) {
            showCallBanner(true)
        }
        val imm = getSystemService(INPUT_METHOD_SERVICE) as InputMethodManager
        imm.hideSoftInputFromWindow(currentFocus?.windowToken, 0)

        if (transferType == ActiveCallFragment.Companion.TransferType.BLIND_TRANSFER.type) {
            if (mService?.transferCall(number) == true) {
                mService?.endCall()
            }
        } else {
            mService?.holdAndCall(number)
        }
    }

    /**
     * Bluetooth changes reach the call screen only when it is on top.
     */
    override fun onBluetoothStateChanged(connected: Boolean) {
        runOnUiThread {
            val lastFragment = supportFragmentManager.fragments.last()
            if (lastFragment is ActiveCallFragment) {
                lastFragment.bluetoothStateChanged(connected)
            }
        }
    }

    override fun onError() {
        onEnd()
    }

    /**
     * Supplies the container view id that the base activity asks for.
     */
    override fun getMainViewId() = R.id.container

    /**
     * Keys for the intent extras read in showViewForIntent; each is prefixed with "MainActivity:".
     */
    companion object {
        const val TAG = "MainActivity"

        const val EXTRA_MESSAGE_CONVERSATION_TO_DISPLAY = "MainActivity:MessageConversationToDisplay"
        const val EXTRA_SHOW_CONVERSATIONS_VIEW = "MainActivity:ShowMessagesView"
        const val EXTRA_SHOW_HISTORY_VIEW = "MainActivity:ShowHistoryView"
    }

    // Create a callback for the web phone fetch
    private val webphoneFetchListener = object : WebphoneConfigurationFetchResponseListener {
        // Fetch results register without force; a failed fetch keeps the existing global
        // configuration if there is one, and otherwise shows the alert that ends in logout.
        override fun success(config: WebphoneConfiguration) {
            registerWebphone(config)
        }

        override fun error(error: VolleyError?) {
            if (null != WebphoneConfiguration.global) {
                Logger.warn(
                    TAG,
                    "Error fetching webphone configuration. " +
                            "SIP profile already exists. Continuing with existing profile"
                )
            } else {
                showAlertAndExit()
            }
        }
    }
}
