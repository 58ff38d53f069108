/*
 * Shows the call in progress and turns its buttons into requests to the host activity. onAttach
 * makes the host the OnFragmentInteractionListener and throws if it is not one. onCreate reads the
 * caller details that newInstance stored in the arguments, and onCreateView binds the views and
 * wires the buttons. Mute, hold and speaker clicks flip a state field, and that field's setter
 * repaints its icon before the request goes to the listener. The host pushes changes back through
 * setStatus, callHoldChangeSuccessful, callSwapAvailable, bluetoothStateChanged and
 * updateCallerDetails. A proximity wake lock is held from onStart to onStop, and the screen is set
 * to turn on and show over the lock screen from onCreateView to onDestroyView.
 */
package co.uk.obvitia.softphone.fragments

import android.annotation.SuppressLint
import android.content.Context
import android.content.DialogInterface
import android.media.AudioManager
import android.os.Build
import android.os.Bundle
import android.os.PowerManager
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.cardview.widget.CardView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.Fragment

import co.uk.obvitia.softphone.R
import co.uk.obvitia.softphone.utilities.LinphoneConfig

/**
 * A fragment that displays information and actions for the call in progress
 */
class ActiveCallFragment: Fragment()
{
    /**
     * Contract the host activity must implement. The fragment sends every call action through it
     * and reads the hold state back through isCallOnHold in onResume.
     */
    interface OnFragmentInteractionListener
    {
        fun endCall()
        fun setMic(shouldMute: Boolean)
        fun setSpeaker(on: Boolean)
        // The returned Boolean decides the hold icon: false makes the hold click flip callHeld
        // back to its previous value.
        fun setHold(shouldHold: Boolean): Boolean
        fun sendDTMF(dtmf: Char)
        fun openContacts(transferType: String)
        fun swapCall()
        fun isCallOnHold(): Boolean
    }

    /**
     * These lateinit views are assigned in onCreateView. Methods that use them, such as
     * callSwapAvailable, callHoldChangeSuccessful and updateCallerDetails, throw
     * UninitializedPropertyAccessException if they are called before the view exists.
     */
    private lateinit var hangupImageButton: ImageButton
    private lateinit var nameTextView: TextView
    private lateinit var numberTextView: TextView
    private lateinit var switchCallsTextView: TextView
    private lateinit var callTransferButtonLayout: ConstraintLayout

    /**
     * Read only once, in onCreateView, so it must be set before the view is created to show the
     * swap bar at first display. Later changes go through callSwapAvailable.
     */
    var callSwap = false
    private lateinit var callSwapConstraintLayout: ConstraintLayout
    private lateinit var holdCallNameTextView: TextView

    /**
     * These nullable views are used with safe calls. A state setter that runs before onCreateView
     * therefore only stores the value and paints nothing.
     */
    private var statusTextView: TextView? = null
    private var muteImageView: ImageView? = null
    private var holdImageView: ImageView? = null
    private var speakerImageView: ImageView? = null
    private var speakerTextView: TextView? = null
    private var displayNameTextView: TextView? = null
    private var bluetoothImageView: ImageView? = null
    private var bluetoothTextView: TextView? = null
    private var outputToggleImageView: ImageView? = null
    private lateinit var muteButton: ConstraintLayout
    private lateinit var holdButton: ConstraintLayout
    private lateinit var speakerButton: ConstraintLayout
    private lateinit var dtmfDialerButtonLayout: ConstraintLayout
    private lateinit var dtmfHideCardView: CardView
    private lateinit var dialerConstraintLayout: ConstraintLayout

    private var numberEditText: TextView? = null
    private var dialpadDigit0: LinearLayout? = null
    private var dialpadDigit1: LinearLayout? = null
    private var dialpadDigit2: LinearLayout? = null
    private var dialpadDigit3: LinearLayout? = null
    private var dialpadDigit4: LinearLayout? = null
    private var dialpadDigit5: LinearLayout? = null
    private var dialpadDigit6: LinearLayout? = null
    private var dialpadDigit7: LinearLayout? = null
    private var dialpadDigit8: LinearLayout? = null
    private var dialpadDigit9: LinearLayout? = null
    private var dialpadAsterisk: LinearLayout? = null
    private var dialpadHash: LinearLayout? = null

    /**
     * These defaults match the fallbacks in onCreate, so a missing argument or a null argument
     * gives the same text.
     */
    private var status: String = "Connecting"
    private var fromNumber: String? = null
    private var fromName: String = "Unknown"
    private var displayName: String? = null
    private var heldCallerName: String? = null
    var interactionListener: OnFragmentInteractionListener? = null
    /**
     * The setter runs on every assignment, even with an unchanged value, so assigning a field
     * again forces its icon to repaint.
     */
    private var micMuted: Boolean = false
        set(value) {
            field = value
            setImageViewBackground(muteImageView, value)
        }
    /**
     * Public, so the host may set it directly. The setter keeps the hold icon in step either way.
     */
    var callHeld: Boolean = false
        set(value) {
            field = value
            setImageViewBackground(holdImageView, value)
        }
    private var speakerOn: Boolean = false
        set(value) {
            field = value
            setImageViewBackground(speakerImageView, value)
        }
    var bluetoothOn: Boolean = false
        set(value) {
            field = value
            setImageViewBackground(bluetoothImageView, value)
        }

    /**
     * Created in onCreate. That is before onStart acquires it, because the fragment lifecycle
     * always runs onCreate first.
     */
    private lateinit var mWakeLock: PowerManager.WakeLock

    /**
     * Assigns the interactionListener as context
     */
    override fun onAttach(context: android.content.Context)
    {
        super.onAttach(context)

        // Fails fast at attach time so that later listener calls have a host to reach.
        if (context is OnFragmentInteractionListener)
        {
            interactionListener = context
        }
        else
        {
            throw RuntimeException("$context must implement OnFragmentInteractionListener")
        }
    }

    /**
     * Reads in the value passed to the fragment
     */
    override fun onCreate(savedInstanceState: Bundle?)
    {
        super.onCreate(savedInstanceState)

        // If the fragment has no arguments, the field defaults stay. A null string stored by
        // newInstance falls back to "Unknown" or "Connecting".
        arguments?.let {
            fromNumber = it.getString(ARG_FROM_NUMBER)
            fromName = it.getString(ARG_FROM_NAME) ?: "Unknown"
            status = it.getString(ARG_STATUS) ?: "Connecting"
            displayName = it.getString(ARG_DISPLAY_NAME)

            heldCallerName = it.getString(HELD_CALLER_NAME)
        }

        // From Lollipop on, the proximity lock turns the screen off while something is near the
        // sensor. Older releases get a partial lock, which only keeps the CPU running.
        mWakeLock = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
        {
            (requireActivity().getSystemService(Context.POWER_SERVICE) as PowerManager)
                .newWakeLock(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK, WAKE_LOCK_TAG)
        }
        else
        {
            (requireActivity().getSystemService(Context.POWER_SERVICE) as PowerManager)
                .newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, WAKE_LOCK_TAG)
        }
    }

    /**
     * Assigns the layout widgets into variables and assigns buttons functionality
     * If the user presses the end call button, the interactionListener's endCall() method is called
     * If the user presses the mute button, the interactionListener's setMic() method is called with the new state and the icon changes
     * If the user presses the hold button, the interactionListener's setHold() method is called with the new state and the icon changes
     * If the user presses the speaker button, the interactionListener's setSpeaker() method is called with the new state and the icon changes
     */
    @SuppressLint("ClickableViewAccessibility")
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View?
    {
        val view = inflater.inflate(R.layout.fragment_active_call, container, false)

        // The order of this list fixes the dialog indexes: 0 is blind transfer and 1 is attended
        // transfer.
        val transferOptions: MutableList<CharSequence> = mutableListOf()
        transferOptions.add("Blind Transfer")
        transferOptions.add("Attended Transfer")

        hangupImageButton = view.findViewById(R.id.activeCallHangupButton)
        hangupImageButton.setOnClickListener {
            interactionListener?.endCall() //Trigger the interaction listener method
        }

        nameTextView = view.findViewById(R.id.activeCallNameTextView)
        numberTextView = view.findViewById(R.id.activeCallPhoneNumberTextView)
        displayNameTextView = view.findViewById(R.id.activeCallDisplayNameTextView)

        callSwapConstraintLayout = view.findViewById(R.id.callSwapConstraintLayout)
        holdCallNameTextView = view.findViewById(R.id.holdCallNameTextView)

        numberTextView.text = fromNumber ?: ""
        nameTextView.text = fromName
        // The extra line appears only when displayName is set and differs from fromName. For
        // example, "Alice" with "Alice" hides it, and "Alice" with "Reception" shows it. GONE
        // removes the line from the layout.
        if (displayName != fromName && displayName != null)
        {
            displayNameTextView!!.text = displayName
            displayNameTextView!!.visibility = View.VISIBLE
        }
        else
        {
            displayNameTextView!!.visibility = View.GONE
        }

        statusTextView = view.findViewById(R.id.activeCallStatusTextView)
        statusTextView!!.text = status

        muteImageView = view.findViewById(R.id.activeCallMuteImageView)

        muteButton = view.findViewById(R.id.activeCallMuteButtonLayout)
        muteButton.setOnClickListener {
            micMuted = !micMuted
            interactionListener?.setMic(micMuted) //Trigger the interaction listener method
        }

        speakerImageView = view.findViewById(R.id.activeCallSpeakerImageView)
        speakerButton = view.findViewById(R.id.activeCallSpeakerButtonLayout)
        bluetoothImageView = view.findViewById(R.id.bluetoothImageView)
        bluetoothTextView = view.findViewById(R.id.bluetoothTextView)
        outputToggleImageView = view.findViewById(R.id.outputToggleImageView)
        speakerTextView = view.findViewById(R.id.speakerTextView)

        // At startup the Bluetooth icon replaces the speaker icon only if a headset is connected
        // and audio is not already on the loudspeaker.
        val speakerphoneOn = (requireActivity().getSystemService(Context.AUDIO_SERVICE) as AudioManager).isSpeakerphoneOn
        if (LinphoneConfig.isBluetoothHeadsetConnected() && !speakerphoneOn)
        {
            outputToggleImageView?.visibility = View.VISIBLE
            toggleToBluetooth(true)
            bluetoothOn = true
        }

        speakerButton.setOnClickListener {
            // With a headset connected and the speaker on, this click turns the speaker off, so
            // audio goes back to the headset icon. Every other click shows the speaker icon and
            // flips speakerOn. Trace with a headset: speakerOn false takes the else branch, giving
            // speaker on and setSpeaker(true). The next click takes the first branch, giving
            // speaker off and the Bluetooth icon.
            if ((LinphoneConfig.isBluetoothHeadsetConnected()) && (speakerOn))
            {
                toggleToBluetooth(true)
                speakerOn = !speakerOn
                bluetoothOn = true
            }
            else
            {
                toggleToBluetooth(false)
                speakerOn = !speakerOn
                bluetoothOn = false
            }

            interactionListener?.setSpeaker(speakerOn) //Trigger the interaction listener method
        }

        holdImageView = view.findViewById(R.id.activeCallHoldImageView)

        holdButton = view.findViewById(R.id.activeCallHoldButtonLayout)
        holdButton.setOnClickListener {
            // Optimistic update: the icon flips first and flips back if the listener returns
            // false. With no listener the safe call yields null, not false, so the flip stays.
            callHeld = !callHeld
            if (interactionListener?.setHold(callHeld) == false) //Trigger the interaction listener method, revert the icon if it failed
            {
                callHeld = !callHeld
            }
        }

        switchCallsTextView = view.findViewById(R.id.switchCallsTextView)
        switchCallsTextView.setOnClickListener {
            interactionListener?.swapCall()
        }

        // One-time check of callSwap when the view is built. heldCallerName comes from the
        // arguments.
        if (callSwap)
        {
            callSwapConstraintLayout.visibility = View.VISIBLE
            holdCallNameTextView.text = heldCallerName
        }

        dialerConstraintLayout = view.findViewById(R.id.dialerConstraintLayout)

        callTransferButtonLayout = view.findViewById(R.id.callTransferButtonLayout)
        callTransferButtonLayout.setOnClickListener { view ->
            //Display a simple picker dialog allowing the user choose the transfer option
            val alertBuilder = AlertDialog.Builder(requireContext())
            alertBuilder.setTitle("Transfer Call")

            val items: Array<CharSequence> = transferOptions.toTypedArray()

            // i is the tapped row index in items, so it follows the order set in transferOptions.
            alertBuilder.setItems(items, DialogInterface.OnClickListener { dialogInterface, i ->
                if (i == 0) //i == 0 indicates that the user chose the Blind transfer option
                {
                    interactionListener?.openContacts(TransferType.BLIND_TRANSFER.type)
                }
                else //The only other option is an Attended transfer
                {
                    interactionListener?.openContacts(TransferType.ATTENDED_TRANSFER.type)
                }
            })

            alertBuilder.show()
        }

        dtmfHideCardView = view.findViewById(R.id.dtmfHideCardView)
        // This listener refers to dtmfDialerButtonLayout, which is assigned further down. That
        // works because the click can only run after onCreateView has finished.
        dtmfHideCardView.setOnClickListener{
            dialerConstraintLayout.visibility = View.INVISIBLE
            holdButton.visibility = View.VISIBLE
            speakerButton.visibility = View.VISIBLE
            muteButton.visibility = View.VISIBLE
            dtmfDialerButtonLayout.visibility = View.VISIBLE
            dtmfHideCardView.visibility = View.INVISIBLE
            callTransferButtonLayout.visibility = View.VISIBLE
        }

        dtmfDialerButtonLayout = view.findViewById(R.id.dtmfDialerButtonLayout)
        // Swaps the control row for the dialpad; dtmfHideCardView undoes exactly these visibility
        // changes.
        dtmfDialerButtonLayout.setOnClickListener{
            dialerConstraintLayout.visibility = View.VISIBLE
            holdButton.visibility = View.INVISIBLE
            speakerButton.visibility = View.INVISIBLE
            muteButton.visibility = View.INVISIBLE
            dtmfDialerButtonLayout.visibility = View.INVISIBLE
            callTransferButtonLayout.visibility = View.INVISIBLE
            dtmfHideCardView.visibility = View.VISIBLE
        }

        // View id's for dialer buttons and number edit text
        numberEditText = view.findViewById(R.id.dialerNumberEditText)
        // Keeps the soft keyboard from opening, so digits can only come from the dialpad buttons.
        numberEditText!!.showSoftInputOnFocus = false

        // Every dialpad button shares one listener, which reads the digit from the button's tag.
        // dialpadTouchListener is a property initialiser, so it already exists when onCreateView
        // runs.
        dialpadDigit0 = view.findViewById(R.id.dialer_button_0)
        dialpadDigit0!!.setOnClickListener(dialpadTouchListener)
        dialpadDigit1 = view.findViewById(R.id.dialer_button_1)
        dialpadDigit1?.setOnClickListener(dialpadTouchListener)
        dialpadDigit2 = view.findViewById(R.id.dialer_button_2)
        dialpadDigit2?.setOnClickListener(dialpadTouchListener)
        dialpadDigit3 = view.findViewById(R.id.dialer_button_3)
        dialpadDigit3?.setOnClickListener(dialpadTouchListener)
        dialpadDigit4 = view.findViewById(R.id.dialer_button_4)
        dialpadDigit4?.setOnClickListener(dialpadTouchListener)
        dialpadDigit5 = view.findViewById(R.id.dialer_button_5)
        dialpadDigit5?.setOnClickListener(dialpadTouchListener)
        dialpadDigit6 = view.findViewById(R.id.dialer_button_6)
        dialpadDigit6?.setOnClickListener(dialpadTouchListener)
        dialpadDigit7 = view.findViewById(R.id.dialer_button_7)
        dialpadDigit7?.setOnClickListener(dialpadTouchListener)
        dialpadDigit8 = view.findViewById(R.id.dialer_button_8)
        dialpadDigit8?.setOnClickListener(dialpadTouchListener)
        dialpadDigit9 = view.findViewById(R.id.dialer_button_9)
        dialpadDigit9?.setOnClickListener(dialpadTouchListener)
        dialpadAsterisk = view.findViewById(R.id.dialer_button_asterisk)
        dialpadAsterisk?.setOnClickListener(dialpadTouchListener)
        dialpadHash = view.findViewById(R.id.dialer_button_hash)
        dialpadHash?.setOnClickListener(dialpadTouchListener)

        // speakerOn is read from the system here only when a headset is connected. Otherwise it
        // stays false until onResume reads it.
        if (LinphoneConfig.isBluetoothHeadsetConnected())
        {
            speakerOn = (requireContext().getSystemService(Context.AUDIO_SERVICE) as AudioManager).isSpeakerphoneOn
        }
        //Get microphone mute value
        micMuted = (requireContext().getSystemService(Context.AUDIO_SERVICE) as AudioManager).isMicrophoneMute
            
        // Assigning true again runs the setter, which paints the hold icon now that holdImageView
        // exists.
        if (callHeld)
            callHeld = true

        // Paired with the call in onDestroyView, which clears the same settings.
        setScreenTurnOnAndShowWhenLocked(true)

        return view
    }

    override fun onResume()
    {
        super.onResume()

        // Each resume re-syncs mute and speaker from AudioManager and hold from the host. Hold
        // falls back to not held when there is no listener.
        micMuted = (requireContext().getSystemService(Context.AUDIO_SERVICE) as AudioManager).isMicrophoneMute
        speakerOn = (requireContext().getSystemService(Context.AUDIO_SERVICE) as AudioManager).isSpeakerphoneOn
        callHeld = interactionListener?.isCallOnHold() ?: false
    }

    /*
    * Creates a click listener for the Dialer buttons
    */
    private val dialpadTouchListener = View.OnClickListener { view ->
        addNumberToDialer(view.tag as? String ?: "")
    }

    /**
     * Adds the given digit to the dialer number edit text and sends it as a DTMF tone
     */
    private fun addNumberToDialer(digit: String)
    {
        // view is the fragment's root view, which is null before onCreateView and after
        // onDestroyView. In that case a tap does nothing.
        if (view != null && numberEditText != null)
        {
            val number: String = numberEditText!!.text.toString()

            // Only the first character goes out as the DTMF tone, and then the whole tag is
            // appended. For example, text "12" and tag "3" send '3' and show "123".
            interactionListener?.sendDTMF(digit.first())

            numberEditText?.text = "$number$digit"
        }
    }

    /**
     * Shows the bluetooth icon and label instead of the speaker ones when isBluetooth is true,
     * and the speaker ones otherwise
     */
    private fun toggleToBluetooth(isBluetooth: Boolean)
    {
        // Speaker and Bluetooth share one slot. Each one is made INVISIBLE rather than GONE, so
        // the layout does not shift.
        if (isBluetooth)
        {
            speakerImageView?.visibility = View.INVISIBLE
            bluetoothImageView?.visibility = View.VISIBLE
            speakerTextView?.visibility = View.INVISIBLE
            bluetoothTextView?.visibility = View.VISIBLE
        }
        else
        {
            speakerImageView?.visibility = View.VISIBLE
            bluetoothImageView?.visibility = View.INVISIBLE
            speakerTextView?.visibility = View.VISIBLE
            bluetoothTextView?.visibility = View.INVISIBLE
        }
    }

    /**
     * Called by the host when headset connection changes, and ignored while the fragment has no
     * activity. When a headset connects with the speaker off, it shows the Bluetooth icon and
     * sends setSpeaker(true) and then setSpeaker(false), so speaker off is the last request. When
     * the speaker is on, only the toggle appears. A disconnect restores the speaker icon and hides
     * the toggle.
     */
    fun bluetoothStateChanged(connected: Boolean)
    {
        if (activity != null)
        {
            // This local speakerOn shadows the field and is a fresh reading from AudioManager. The
            // field and its icon are not changed here.
            val speakerOn = (activity?.getSystemService(Context.AUDIO_SERVICE) as AudioManager).isSpeakerphoneOn
            if (connected)
            {
                outputToggleImageView?.visibility = View.VISIBLE
                if (!speakerOn)
                {
                    toggleToBluetooth(true)
                    bluetoothOn = true

                    interactionListener?.setSpeaker(true)
                    interactionListener?.setSpeaker(false)
                }
            }
            else
            {
                toggleToBluetooth(false)
                bluetoothOn = false
                outputToggleImageView?.visibility = View.INVISIBLE
            }
        }
    }

    /**
     * Activates the proximity wake lock
     */
    override fun onStart()
    {
        super.onStart()
        // The wake lock is held only while the fragment is started.
        activateProximitySensor()
    }

    /**
     * Deactivates the proximity wake lock
     */
    override fun onStop()
    {
        super.onStop()
        // Releases the lock taken in onStart, so the proximity lock does not outlive a visible
        // call screen.
        deactivateProximitySensor()
    }

    override fun onDestroyView()
    {
        super.onDestroyView()

        // Undoes the flags set in onCreateView.
        setScreenTurnOnAndShowWhenLocked(false)
    }

    /**
     * Call this method to update the status of the call
     * e.g - setStatus("Active")
     */
    fun setStatus(text: String)
    {
        // Before the view exists statusTextView is null, so the text is dropped. It is not stored
        // for later.
        statusTextView?.text = text
    }

    /**
     * Enables the call screen to turn on and show when locked if isEnabled is set to true
     */
    @Suppress("DEPRECATION")
    private fun setScreenTurnOnAndShowWhenLocked(isEnabled: Boolean)
    {
        // After O_MR1 the Activity methods are used. Older releases set or clear the same two
        // window flags together, combined with a bitwise or.
        if(Build.VERSION.SDK_INT > Build.VERSION_CODES.O_MR1)
        {
            activity?.setTurnScreenOn(isEnabled)
            activity?.setShowWhenLocked(isEnabled)
        }
        else
        {
            val window = activity?.window

            if (isEnabled)
            {
                window?.addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON or WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED)
            }
            else
            {
                window?.clearFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON or WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED)
            }
        }
    }

    /**
     * Method is called to immediately change the hold icon based on the result of the hold and resume call
     */
    fun callHoldChangeSuccessful(isHeld: Boolean)
    {
        // The setter repaints the hold icon to the result the host reports.
        callHeld = isHeld

        // Uses the lateinit holdButton, so this must not be called before onCreateView.
        holdButton.isEnabled = true
    }

    fun callSwapAvailable(on: Boolean, heldCallerName: String?)
    {
        // This updates only the view, not the callSwap field. When on is false the held name is
        // left as it was, and INVISIBLE keeps the bar's space.
        if (on)
        {
            callSwapConstraintLayout.visibility = View.VISIBLE

            holdCallNameTextView.text = heldCallerName
        }
        else
        {
            callSwapConstraintLayout.visibility = View.INVISIBLE
        }
    }

    /**
     * Changes the background of the ImageView to white when selected is true
     * changes to transparent when selected is false
     */
    @Suppress("DEPRECATION")
    private fun setImageViewBackground(img: ImageView?,selected: Boolean)
    {
        // The resources getter requires an attached context and throws without one, so a detached
        // fragment skips the repaint.
        if (context != null)
        {
            // isSelected is set as well as the background, so a selector drawable on the view can
            // also reflect the state.
            img?.isSelected = selected

            if (selected)
            {
                img?.background = resources.getDrawable(R.drawable.circle_white, context?.theme)
            }
            else
            {
                img?.background = resources.getDrawable(R.drawable.circle_transparent, context?.theme)
            }
        }
    }

    /**
     * Acquires the proximity wake lock for up to an hour if it is not already held
     */
    @Suppress("DEPRECATION")
    private fun activateProximitySensor()
    {
        // The isHeld check avoids a second acquire. Wake locks are reference counted by default
        // and would then need two releases.
        if (!mWakeLock.isHeld)
        {
            // 60*60*1000L is 3,600,000 ms, so the lock releases itself after one hour even if
            // onStop never runs.
            mWakeLock.acquire(60*60*1000L)
        }
    }

    /**
     * Releases the proximity wake lock if it is held
     */
    @Suppress("DEPRECATION")
    private fun deactivateProximitySensor()
    {
        if (mWakeLock.isHeld)
        {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                // With this flag the screen stays off until the object near the sensor moves away,
                // instead of lighting up at once.
                mWakeLock.release(PowerManager.RELEASE_FLAG_WAIT_FOR_NO_PROXIMITY)
            else
                mWakeLock.release()
        }
    }

    fun updateCallerDetails(fromNumber: String?, fromName: String?, displayName: String?, heldCallerName: String? = null)
    {
        // A null number shows as empty text and a null name as "Unknown".
        numberTextView.text = fromNumber ?: ""
        nameTextView.text = fromName ?: "Unknown"
        // This compares against the raw fromName parameter, not the "Unknown" fallback. So with
        // fromName null, a non-null displayName is shown.
        if (displayName != fromName && displayName != null)
        {
            displayNameTextView!!.text = displayName
            displayNameTextView!!.visibility = View.VISIBLE
        }
        else
        {
            displayNameTextView!!.visibility = View.GONE
        }

        //Get loudspeaker state
        speakerOn = (requireActivity().getSystemService(Context.AUDIO_SERVICE) as AudioManager).isSpeakerphoneOn
        //Get microphone mute state
        micMuted = (requireActivity().getSystemService(Context.AUDIO_SERVICE) as AudioManager).isMicrophoneMute
        // heldCallerName defaults to null, so a call that omits it clears the held caller label.
        holdCallNameTextView.text = heldCallerName
    }

    /**
     * Every key is prefixed with TAG so that it is distinct inside the arguments Bundle.
     */
    companion object
    {
        private const val TAG = "ActiveCallFragment"
        const val WAKE_LOCK_TAG = "$TAG:proximityWakeLockTag"

        private const val ARG_FROM_NUMBER = "$TAG:ARG_FROM_NUMBER"
        private const val ARG_FROM_NAME = "$TAG:ARG_FROM_NAME"
        private const val ARG_DISPLAY_NAME = "$TAG:ARG_DISPLAY_NAME"
        private const val ARG_STATUS = "$TAG:ARG_STATUS"
        private const val HELD_CALLER_NAME = "$TAG:HELD_CALLER_NAME"

        // type is the string passed to openContacts for the choice made in the transfer dialog.
        enum class TransferType(val type: String)
        {
            BLIND_TRANSFER("BlindTransfer"),
            ATTENDED_TRANSFER("AttendedTransfer")
        }

        /**
         * Creates a new instance of the ActiveCallFragment using the parameters
         */
        fun newInstance(fromName: String? = "Unknown", fromNumber: String?, displayName: String? = null, status: String? = null, heldCallerName: String) : ActiveCallFragment
        {
            // Stores the values in arguments, where onCreate reads them. A null status or name is
            // stored as null and replaced there by its default.
            return ActiveCallFragment().apply {
                arguments = Bundle().apply {
                    putString(ARG_FROM_NUMBER, fromNumber)
                    putString(ARG_FROM_NAME, fromName)
                    putString(ARG_DISPLAY_NAME, displayName)
                    putString(ARG_STATUS, status)
                    putString(HELD_CALLER_NAME, heldCallerName)
                }
            }
        }
    }
}
