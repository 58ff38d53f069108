/*
 * Builds the softphone settings screen: audio controls, codec list, caller-ID choice, a network
 * config dialog, theme and the ZohoCRM link. Each control forwards its changes to the host's
 * OnFragmentInteractionListener, writes them through Storage, or does both. Values come from three
 * places: fragment arguments read by setValues, Storage entries read for caller IDs, theme and
 * network config, and a GET to Url.getCallerIDS whose reply replaces the cached caller-ID list.
 * The host pushes runtime updates through echoCancelerStatus, echoCanceler and registrationStatus,
 * which post to the UI thread. The fragment registers as a ZohoCRM listener for the lifetime of
 * its view, and onResume and zohoSwitch drive authorisation while overlay marks a pending result.
 */
package co.uk.obvitia.softphone.fragments

import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.CompoundButton
import android.widget.EditText
import android.widget.ImageButton
import android.widget.RelativeLayout
import android.widget.SeekBar
import android.widget.Spinner
import android.widget.Switch
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.cardview.widget.CardView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import co.uk.obvitia.softphone.R
import co.uk.obvitia.softphone.activities.AboutActivity
import co.uk.obvitia.softphone.activities.ZohoVerificationActivity
import co.uk.obvitia.softphone.interfaces.VolleyResponseListener
import co.uk.obvitia.softphone.models.Contact
import co.uk.obvitia.softphone.models.Message
import co.uk.obvitia.softphone.models.ZohoCRM
import co.uk.obvitia.softphone.models.ZohoCRM.LifeCycleListener
import co.uk.obvitia.softphone.models.ZohoContact
import co.uk.obvitia.softphone.recyclerview.CodecRecyclerViewAdapter
import co.uk.obvitia.softphone.services.SipService
import co.uk.obvitia.softphone.utilities.Storage
import co.uk.obvitia.softphone.utilities.Url
import co.uk.obvitia.softphone.utilities.VolleyRequest

import com.android.volley.Request
import com.android.volley.VolleyError
import com.google.android.material.button.MaterialButtonToggleGroup

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import org.linphone.core.PayloadType

/**
 * Implementing ZohoCRM.LifeCycleListener lets crmAuthenticated and crmAuthenticateError below
 * receive authorisation outcomes between the registerListener call in onCreateView and the
 * unregisterListener call in onDestroyView.
 */
class SettingsFragment : Fragment(), ZohoCRM.LifeCycleListener {
    /**
     * Holds the host context cast to the callback interface, and stays null when the host does not
     * implement it. The calls in this class check for null first, so without a host the controls
     * only persist to Storage.
     */
    var interactionListener: OnFragmentInteractionListener? = null
    var adaptiveRateControlSwitch: Switch? = null
    var playbackGainSeekBar: SeekBar? = null
    var playbackGainTextView: TextView? = null
    var microphoneGainSeekBar: SeekBar? = null
    var microphoneGainTextView: TextView? = null
    var echoCancellationSwitch: Switch? = null
    private var extensionIdTextView: TextView? = null
    private var codecsCardView: CardView? = null
    private var echoCancelerCalibrationStatusTextView: TextView? = null
    /**
     * Backs the caller-ID spinner, and onItemSelected indexes into it by position. It is replaced
     * by a fresh list each time cached or fetched IDs are loaded, always together with a new
     * adapter over that list, so positions stay aligned.
     */
    var callerIDList: ArrayList<String> = ArrayList()
    /**
     * Assigned in onCreateView before getCallerIDS is started, so the network reply can reach it.
     */
    private lateinit var callerIDSpinner: Spinner
    private var randomPortCardView: CardView? = null
    private lateinit var callerIDTextView: TextView
    /**
     * These config-dialog views (with randomPortCardView, transportLayerToggleGroup and the port
     * and STUN fields) stay null until openConfigSettingsMenu runs. They are rebound to the newest
     * dialog's views each time it opens.
     */
    var randomPortEditText: EditText? = null
    var domainPortEditText: EditText? = null
    var domainEditText: TextView? = null
    var stunUrlEditText: EditText? = null
    var useRandomButtonSwitch: Switch? = null
    var transportLayerToggleGroup: MaterialButtonToggleGroup? = null
    private var configSettingsCardView: CardView? = null
    /**
     * Shown while a ZohoCRM authorisation is pending. crmAuthenticated, crmAuthenticateError, or
     * onResume when no device token is stored, hide it again.
     */
    var overlay: RelativeLayout? = null
    private var zohoSwitch: Switch? = null
    private var themeCardView: CardView? = null
    /**
     * Shows the entry of the theme list at the index stored under APP_THEME.
     */
    var currrentThemeTextView: TextView? = null
    /**
     * Inflates the layout and wires the controls, then shows cached caller IDs, starts the network
     * fetch, sets up the ZohoCRM card and finally applies the arguments. setValues runs after the
     * listeners are attached, so its seek-bar and switch updates fire those listeners whenever a
     * value differs from the current one. This pushes the argument values to the host and to
     * Storage again.
     */
    override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        // Paired with unregisterListener in onDestroyView, so each created view holds exactly one
        // registration.
        ZohoCRM.registerListener(this)

        val view = inflater.inflate(R.layout.fragment_settings, container, false)

        val logoutTextView: TextView = view.findViewById(R.id.logoutTextView)
        extensionIdTextView = view.findViewById(R.id.extensionIdTextView)
        domainEditText = view.findViewById(R.id.domainEditText)

        // as? yields null instead of throwing when the host context does not implement the
        // interface.
        interactionListener = context as? OnFragmentInteractionListener
        logoutTextView.setOnClickListener(LogoutClickListener(this))

        val aboutTextView: TextView = view.findViewById(R.id.aboutTextView)
        aboutTextView.setOnClickListener(
                object : View.OnClickListener {
                    override fun onClick(v: View?) {
                        val intent = Intent(context, AboutActivity::class.java)
                        startActivity(intent)
                    }
                }
        )

        adaptiveRateControlSwitch = view.findViewById(R.id.adaptiveRateControlSwitch)
        if (adaptiveRateControlSwitch != null) {
            // Toggling sends the state to the host and stores it under ARG_ADAPTIVE_RATE_CONTROL,
            // the same key setValues reads from the arguments.
            adaptiveRateControlSwitch!!.setOnCheckedChangeListener(
                    object : CompoundButton.OnCheckedChangeListener {
                        override fun onCheckedChanged(buttonView: CompoundButton?, isChecked: Boolean) {
                            if (interactionListener != null) interactionListener!!.enableAdaptiveRateControl(
                                    isChecked
                            )
                            Storage.setBoolean(ARG_ADAPTIVE_RATE_CONTROL, isChecked, context)
                        }
                    }
            )
        }


        playbackGainTextView = view.findViewById(R.id.playbackGainTextView)
        playbackGainSeekBar = view.findViewById(R.id.playbackGainSeekBar)
        if (playbackGainSeekBar != null) {
            // Set before any listener is attached, so this starting value of 5 (2.5 dB) does not
            // reach the host or Storage.
            playbackGainSeekBar!!.progress = 5
        }
        // Local flag captured by the listener below, so the high-gain warning appears at most once
        // per view creation.
        var playbackGainWarningShown = false
        if (playbackGainSeekBar != null) {
            playbackGainSeekBar!!.setOnSeekBarChangeListener(
                    object : SeekBar.OnSeekBarChangeListener {
                        override fun onProgressChanged(
                                seekBar: SeekBar,
                                progress: Int,
                                fromUser: Boolean
                        ) {
                            // Each step is half a decibel. For example, progress 9 gives 4.5,
                            // which is shown as "4.5db" and sent to the host and Storage as 4.5f.
                            val floatProgress = progress * 0.5
                            if (playbackGainTextView != null) playbackGainTextView!!.text =
                                    "${floatProgress}db"
                            if (interactionListener != null) interactionListener!!.setPlaybackGain(
                                    floatProgress.toFloat()
                            )
                            Storage.setFloat(ARG_PLAYBACK_GAIN, floatProgress.toFloat())
                        }

                        override fun onStartTrackingTouch(seekBar: SeekBar) {

                        }

                        override fun onStopTrackingTouch(seekBar: SeekBar) {
                            // Checked only when the drag ends, so passing the threshold mid-drag
                            // raises nothing. Ending at progress 15 or more (7.5 dB and up) shows
                            // the warning.
                            if (seekBar.progress > 14) {
                                if (!playbackGainWarningShown) {
                                    AlertDialog.Builder(requireContext())
                                            .setTitle(R.string.warning)
                                            .setMessage("High Playback-gain may reduce call quality")
                                            .setPositiveButton(
                                                    "Okay",
                                                    PlaybackGainDismissListener
                                            )
                                            .setIcon(android.R.drawable.ic_dialog_alert)
                                            .show()
                                    playbackGainWarningShown = true
                                }
                            }
                        }
                    }
            )
        }


        microphoneGainTextView = view.findViewById(R.id.microphoneGainTextView)
        var micGainWarningShown = false
        microphoneGainSeekBar = view.findViewById(R.id.microphoneGainSeekBar)
        if (microphoneGainSeekBar != null) {
            microphoneGainSeekBar!!.progress = 5
        }

        if (microphoneGainSeekBar != null) {
            microphoneGainSeekBar!!.setOnSeekBarChangeListener(
                    object : SeekBar.OnSeekBarChangeListener {
                        override fun onProgressChanged(
                                seekBar: SeekBar,
                                progress: Int,
                                fromUser: Boolean
                        ) {
                            // Uses the same half-decibel scale as playback gain, stored under
                            // ARG_MIC_GAIN. Progress 4 becomes 2.0 dB.
                            val floatProgress = progress * 0.5
                            if (microphoneGainTextView != null) microphoneGainTextView!!.text =
                                    "${floatProgress}db"
                            if (interactionListener != null) interactionListener!!.setMicGain(
                                    floatProgress.toFloat()
                            )
                            Storage.setFloat(ARG_MIC_GAIN, floatProgress.toFloat())
                        }

                        override fun onStartTrackingTouch(seekBar: SeekBar) {

                        }

                        override fun onStopTrackingTouch(seekBar: SeekBar) {
                            // Follows the playback rule: ending at progress 15 (7.5 dB) or more
                            // warns once per view.
                            if (seekBar.progress > 14) {
                                if (!micGainWarningShown) {
                                    AlertDialog.Builder(requireContext())
                                            .setTitle(R.string.warning)
                                            .setMessage("High Mic-gain may reduce call quality")
                                            .setPositiveButton("Okay", MicGainDismissListener)
                                            .setIcon(android.R.drawable.ic_dialog_alert)
                                            .show()
                                    micGainWarningShown = true
                                }
                            }
                        }
                    }
            )
        }

        val refreshImageButton: ImageButton = view.findViewById(R.id.refreshImageButton)
        refreshImageButton.setOnClickListener(
                object : View.OnClickListener {
                    override fun onClick(v: View?) {
                        if (interactionListener != null) interactionListener!!.refresh()
                    }
                }
        )


        // Also flipped by the host through echoCanceler(). That change fires this listener too,
        // which sends the value back to the host and stores it.
        echoCancellationSwitch = view.findViewById(R.id.echoCancellationSwitch)
        if (echoCancellationSwitch != null) {
            echoCancellationSwitch!!.setOnCheckedChangeListener(
                    object : CompoundButton.OnCheckedChangeListener {
                        override fun onCheckedChanged(buttonView: CompoundButton?, isChecked: Boolean) {
                            if (interactionListener != null) interactionListener!!.enableEchoCancellation(
                                    isChecked
                            )
                            Storage.setBoolean(ARG_ECHO_CANCELLATION, isChecked, context)
                        }
                    }
            )
        }

        val echoCancelerCalibrationCardView: CardView =
                view.findViewById(R.id.echoCancelerCalibrationCardView)
        echoCancelerCalibrationCardView.setOnClickListener(
                object : View.OnClickListener {
                    override fun onClick(v: View?) {
                        // The status text view looked up below is updated separately through
                        // echoCancelerStatus.
                        if (interactionListener != null) interactionListener!!.calibrateEchoCanceler()
                    }
                }
        )
        echoCancelerCalibrationStatusTextView =
                view.findViewById(R.id.echoCancelerCalibrationStatusTextView)

        codecsCardView = view.findViewById(R.id.codecsCardView)
        // Asks the host for the payload types on every tap. A missing host or a null or empty
        // result hides this card instead of opening a dialog (see insertCodecs).
        codecsCardView!!.setOnClickListener(
                object : View.OnClickListener {
                    override fun onClick(v: View?) {
                        insertCodecs(interactionListener?.getPayloadTypes(), activity!!)
                    }
                }
        )

        val clearContactsCacheCardView: CardView =
                view.findViewById(R.id.clearContactsCacheCardView)
        clearContactsCacheCardView.setOnClickListener(
                object : View.OnClickListener {
                    override fun onClick(v: View?) {
                        // Both cache cards hand the reset to the model class and confirm with a
                        // short toast. Neither changes any state held by this fragment.
                        Contact.resetAndRefetch(requireContext())
                        Toast.makeText(context, "Contacts Cache Cleared", Toast.LENGTH_SHORT)
                                .show()
                    }
                }
        )

        val clearMessagesCacheCardView: CardView =
                view.findViewById(R.id.clearMessagesCacheCardView)
        clearMessagesCacheCardView.setOnClickListener(
                object : View.OnClickListener {
                    override fun onClick(v: View?) {
                        Message.resetAndRefetch(requireContext())
                        Toast.makeText(context, "Messages Cache Cleared", Toast.LENGTH_SHORT)
                                .show()
                    }
                }
        )

        val clearCallLogsCardView: CardView =
                view.findViewById(R.id.clearCallLogsCardView)
        clearCallLogsCardView.setOnClickListener(ClearLogsClickListener(this))

        configSettingsCardView = view.findViewById(R.id.configSettingsCardView)
        // Opens a new config dialog on each tap, built by openConfigSettingsMenu.
        configSettingsCardView!!.setOnClickListener(
                object : View.OnClickListener {
                    override fun onClick(v: View?) {
                        openConfigSettingsMenu(requireContext())
                    }
                }
        )
        overlay = view.findViewById(R.id.overlayRelativeLayout)


        // Each info spinner gets a one-entry adapter whose only item is the explanation text.
        // Opening the spinner shows the help, and picking the item changes nothing.
        val echoCancellationInfoArrayAdapter = ArrayAdapter(
                requireContext(), R.layout.spinner_custom_layout, arrayOf(
                "If enabled improves voice quality by preventing echos from being captured or created"
        )
        )

        val echoCancellerCalibrationArrayAdapter = ArrayAdapter(
                requireContext(), R.layout.spinner_custom_layout, arrayOf(
                "A five seconds audio test which consists in playing small beeps to the receiver while the microphone input is recorded. If the device is subject to echo, then beeps recorded by the microphone will be detected and a measurement of echo delay will be computed, thereby improving voice quality"
        )
        )

        val microphoneGainInfoArrayAdapter = ArrayAdapter(
                requireContext(), R.layout.spinner_custom_layout, arrayOf(
                "Increases the amplitude of your microphone, increase this if your voice isn't audible to the other person"
        )
        )

        val playbackGainInfoArrayAdapter = ArrayAdapter(
                requireContext(), R.layout.spinner_custom_layout, arrayOf(
                "Increases the amplitude of the other persons voice, increase this if you can't hear the other person"
        )
        )

        val adaptiveRateInfoArrayAdapter = ArrayAdapter(
                requireContext(), R.layout.spinner_custom_layout, arrayOf(
                "If enabled adapts the audio codec bit-rates to the available bandwidth, and hence optimize audio & video quality"
        )
        )

        // The lookups are nullable, so a layout that lacks one of these spinners leaves it without
        // help text instead of failing.
        val echoCancellationInfoSpinner: Spinner? = view.findViewById(R.id.echoCancellationInfoSpinner)
        echoCancellationInfoSpinner?.let {
            it.adapter = echoCancellationInfoArrayAdapter
        }

        val echoCancellerInfoSpinner: Spinner? = view.findViewById(R.id.echoCancelerInfoSpinner)
        echoCancellerInfoSpinner?.let {
            it.adapter = echoCancellerCalibrationArrayAdapter
        }

        val microphoneGainInfoSpinner: Spinner? = view.findViewById(R.id.microphoneGainInfoSpinner)
        microphoneGainInfoSpinner?.let {
            it.adapter = microphoneGainInfoArrayAdapter
        }

        val playbackGainInfoSpinner: Spinner? = view.findViewById(R.id.playbackGainInfoSpinner)
        playbackGainInfoSpinner?.let {
            it.adapter = playbackGainInfoArrayAdapter
        }

        val adaptiveRateSpinner: Spinner? = view.findViewById(R.id.adaptiveRateInfoSpinner)
        adaptiveRateSpinner?.let {
            it.adapter = adaptiveRateInfoArrayAdapter
        }

        val resetAudioSettingsTextView: TextView =
                view.findViewById(R.id.resetAudioSettingsTextView)
        // Both reset actions go through a yes/no confirmation dialog before anything is reset.
        resetAudioSettingsTextView.setOnClickListener(
                object : View.OnClickListener {
                    override fun onClick(v: View?) {
                        resetAudioSettings()
                    }
                }
        )

        val resetNetworkSettingsTextView: TextView =
                view.findViewById(R.id.resetNetworkSettingsTextView)
        resetNetworkSettingsTextView.setOnClickListener(
                object : View.OnClickListener {
                    override fun onClick(v: View?) {
                        resetNetworkSettings()
                    }
                }
        )
        callerIDSpinner = view.findViewById(R.id.callerIDSpinner)
        // Persists the chosen ID under SELECTED_CALLER_ID. The position indexes callerIDList,
        // which is replaced alongside the adapter.
        callerIDSpinner.onItemSelectedListener =
                object : AdapterView.OnItemSelectedListener {
                    override fun onItemSelected(
                            parent: AdapterView<*>?,
                            view: View?,
                            position: Int,
                            id: Long
                    ) {
                        val item = callerIDList[position]
                        Storage.setString(SELECTED_CALLER_ID, item)
                    }

                    override fun onNothingSelected(parent: AdapterView<*>?) {
                    }
                }
        callerIDTextView = view.findViewById(R.id.callerIDTextView)

        // Cached IDs let the spinner appear before the network reply arrives. A stored selection
        // of "-1" is the marker getCallerIDS writes when the server returned no IDs, and it hides
        // the row.
        val callerIDS = Storage.getString(CALLER_IDS)
        val selectedCallerID = Storage.getString(SELECTED_CALLER_ID)
        if (selectedCallerID != null && selectedCallerID == "-1") {
            callerIDTextView.visibility = View.GONE
            callerIDSpinner.visibility = View.GONE
        }

        // getCallerIDS stores CALLER_IDS as a JSONArray string, which parses here. With no cache
        // and no "-1" marker, the row keeps the visibility from the layout.
        if (callerIDS != null && selectedCallerID != "-1") {
            callerIDTextView.visibility = View.VISIBLE
            callerIDSpinner.visibility = View.VISIBLE
            val jsonArray = JSONArray(callerIDS)
            callerIDList = ArrayList()
            for (i in 0 until jsonArray.length()) {
                callerIDList.add(jsonArray.getString(i))
            }
            val arrayAdapter: ArrayAdapter<String> =
                    ArrayAdapter(
                            requireContext(),
                            R.layout.support_simple_spinner_dropdown_item,
                            callerIDList
                    )
            arrayAdapter.setDropDownViewResource(R.layout.support_simple_spinner_dropdown_item)
            callerIDSpinner.adapter = arrayAdapter

            // Selects the stored ID when it is in the list, and otherwise leaves the spinner's
            // default position. If an ID appears twice, the last match wins.
            for (i in 0 until jsonArray.length()) {
                if (selectedCallerID != null && selectedCallerID == jsonArray.getString(i)) {
                    callerIDSpinner.setSelection(i)
                }
            }
        }

        // The order matters because APP_THEME stores a position in this list. The default 2 gives
        // "System default", and a stored value outside 0..2 makes the lookup below throw
        // IndexOutOfBoundsException.
        val themeArrayList = arrayListOf("Light", "Dark", "System default")
        themeCardView = view.findViewById(R.id.themeCardView)
        themeCardView!!.setOnClickListener(ThemeClickListener(this, themeArrayList))
        currrentThemeTextView = view.findViewById(R.id.currrentThemeTextView)
        currrentThemeTextView!!.text = themeArrayList[Storage.getInt("APP_THEME", 2)]
        // Runs after the cached list is shown, and its reply replaces that list.
        getCallerIDS()
        // zohoSwitch must be looked up before setUpZohoCard, which dereferences it with !!.
        zohoSwitch = view.findViewById(R.id.zohoSwitch)
        setUpZohoCard()
        setValues()
        return view
    }

    /**
     * Undoes the registration from onCreateView, and the next onCreateView registers again.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        ZohoCRM.unregisterListener(this)
    }


    /**
     * Copies the launch arguments into the views on the UI thread. Without arguments, each value
     * stays null, the status reads IDLE and the controls keep their defaults. With arguments, a
     * missing key reads as 0f, false or 0 rather than null, so each control is set.
     */
    private fun setValues() {
        val bundle = arguments
        var micGain: Float? = null
        var playbackGain: Float? = null
        var adaptiveRateControl: Boolean? = null
        var echoCancellation: Boolean? = null
        var status = "IDLE"
        var domainPort: Int? = null
        if (bundle != null) {
            micGain = bundle.getFloat(ARG_MIC_GAIN)
            playbackGain = bundle.getFloat(ARG_PLAYBACK_GAIN)
            echoCancellation = bundle.getBoolean(ARG_ECHO_CANCELLATION)
            adaptiveRateControl = bundle.getBoolean(ARG_ADAPTIVE_RATE_CONTROL)
            status = bundle.getString(ARG_STATUS, "IDLE")
            domainPort = bundle.getInt(DOMAIN_PORT)
        }

        // When the fragment is detached, activity is null and nothing is applied.
        activity?.runOnUiThread(
                object : Runnable {
                    override fun run() {
                        if (extensionIdTextView != null) extensionIdTextView!!.text = status
                        if (micGain != null) {
                            // This is the inverse of the half-decibel scale: 3.5 dB becomes
                            // progress 7. toInt truncates, so 3.3 becomes 6 while the label still
                            // reads "3.3db".
                            if (microphoneGainSeekBar != null) microphoneGainSeekBar!!.progress =
                                    (micGain * 2).toInt()
                            if (microphoneGainTextView != null) microphoneGainTextView!!.text =
                                    "${micGain}db"
                        }

                        if (playbackGain != null) {
                            if (playbackGainSeekBar != null) playbackGainSeekBar!!.progress =
                                    (playbackGain * 2).toInt()
                            if (playbackGainTextView != null) playbackGainTextView!!.text =
                                    "${playbackGain}db"
                        }

                        if (echoCancellation != null) {
                            if (echoCancellationSwitch != null) echoCancellationSwitch!!.setChecked(
                                    echoCancellation
                            )
                        }

                        if (adaptiveRateControl != null) {
                            if (adaptiveRateControlSwitch != null) adaptiveRateControlSwitch!!.setChecked(
                                    adaptiveRateControl
                            )
                        }

                        // domainPort is null only without arguments. A missing key reads as 0, so
                        // the label then ends in ":0".
                        if (domainPort != null) {
                            if (domainEditText != null) domainEditText!!.text =
                                    "sip.provider.example:$domainPort"
                        }
                    }
                }
        )
    }

    /**
     * Called by the host to show calibration progress. Posting through runOnUiThread lets it be
     * called from a background thread, and once detached it does nothing.
     */
    fun echoCancelerStatus(status: String) {
        activity?.runOnUiThread { echoCancelerCalibrationStatusTextView?.text = status }
    }

    /**
     * Changing the switch fires its listener when the state actually changes, so the value is also
     * sent back to the host and stored.
     */
    fun echoCanceler(on: Boolean) {
        activity?.runOnUiThread { echoCancellationSwitch?.isChecked = on }
    }

    /**
     * Shares extensionIdTextView with the ARG_STATUS value written by setValues, so whichever runs
     * last is shown.
     */
    fun registrationStatus(status: String) {
        activity?.runOnUiThread { extensionIdTextView?.text = status }
    }

    /**
     * Shows the codec list in a full-width dialog anchored to the bottom. Each payload is mirrored
     * into a JSON object holding its mime type, clock rate and enabled flag, and the adapter gets
     * both arrays with matching indexes. A null or empty array hides the codecs card for the rest
     * of this view instead.
     */
    private fun insertCodecs(payloadTypes: Array<PayloadType>?, context: Context) {
        val jsonArray = JSONArray()

        if (payloadTypes != null) {
            if (payloadTypes.isEmpty()) {
                if (codecsCardView != null) codecsCardView!!.visibility = View.GONE
            } else {
                for (payload in payloadTypes) {
                    val jsonObject = JSONObject()
                    jsonObject.put("name", payload.mimeType)
                    jsonObject.put("clock", payload.clockRate)
                    jsonObject.put("enabled", payload.enabled())
                    jsonArray.put(jsonObject)
                }
                val alertDialog = Dialog(context, R.style.DialogNoMargin)
                alertDialog.setContentView(R.layout.codecs_custom_dialog)
                alertDialog.window!!.setGravity(Gravity.BOTTOM)
                alertDialog.window!!.setLayout(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT
                )
                val codecsRecyclerView: RecyclerView = alertDialog.findViewById(R.id.codecsRecyclerView)
                codecsRecyclerView.layoutManager = LinearLayoutManager(requireContext())
                codecsRecyclerView.itemAnimator = DefaultItemAnimator()
                val codecRecyclerViewAdapter =
                        CodecRecyclerViewAdapter(context, payloadTypes, jsonArray)

                codecsRecyclerView.adapter = codecRecyclerViewAdapter

                codecsRecyclerView.addOnScrollListener(CodecsScrollListener(codecsRecyclerView))

                val doneTextView: TextView = alertDialog.findViewById(R.id.doneTextView)
                doneTextView.setOnClickListener(CodecsDismissListener(alertDialog))
                alertDialog.show()
            }
        } else {
            if (codecsCardView != null) codecsCardView!!.visibility = View.GONE
        }
    }

    /**
     * Builds a new dialog on each call and rebinds the config view fields to it.
     * setConfigSettingValues must run after these lookups because it writes through those fields.
     */
    private fun openConfigSettingsMenu(context: Context) {
        val alertDialog = Dialog(context, R.style.DialogNoMargin)
        alertDialog.setContentView(R.layout.config_settings_dialog)
        alertDialog.window!!.setGravity(Gravity.BOTTOM)
        alertDialog.window!!.setLayout(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        )
        // Looked up in the dialog, not the fragment view. An id missing from
        // config_settings_dialog leaves its field null, and the !! uses below would then throw.
        transportLayerToggleGroup = alertDialog.findViewById(R.id.transportLayerToggleGroup)
        randomPortCardView = alertDialog.findViewById(R.id.randomPortCardView)
        randomPortEditText = alertDialog.findViewById(R.id.randomPortEditText)
        useRandomButtonSwitch = alertDialog.findViewById(R.id.useRandomPortControlSwitch)
        domainPortEditText = alertDialog.findViewById(R.id.domainPortEditText)
        stunUrlEditText = alertDialog.findViewById(R.id.stunEditText)

        val cancelTextView: TextView = alertDialog.findViewById(R.id.cancelTextView)
        cancelTextView.setOnClickListener(ConfigMenuDismissListener(alertDialog))

        val saveButton: Button = alertDialog.findViewById(R.id.saveButton)
        saveButton.setOnClickListener(
                object : View.OnClickListener {
                    override fun onClick(v: View?) {
                        saveConfigSettings(alertDialog)
                    }
                }
        )

        // Checked means a random port is used, so the card for entering the port is hidden.
        useRandomButtonSwitch!!.setOnCheckedChangeListener(
                object : CompoundButton.OnCheckedChangeListener {
                    override fun onCheckedChanged(buttonView: CompoundButton?, isChecked: Boolean) {
                        if (isChecked) {
                            randomPortCardView!!.visibility = View.GONE
                        } else {
                            randomPortCardView!!.visibility = View.VISIBLE
                        }
                    }
                }
        )

        setConfigSettingValues()
        alertDialog.show()
    }

    /**
     * Reads the stored network settings with these defaults: random port enabled, random port -1,
     * domain port 49868, a built-in STUN host and UDP. A stored DOMAIN_PORT string must parse as
     * an Int, or toInt throws NumberFormatException.
     */
    private fun setConfigSettingValues() {
        val randomPortEnabled = Storage.getBoolean(RANDOM_PORT_ENABLED, true)
        val randomPort = Storage.getInt(RANDOM_PORT, -1)
        val domainPortString = Storage.getString(DOMAIN_PORT)
        val domainPort = if (domainPortString != null)
                domainPortString.toInt()
        else
                49868
        val stunUrlString: String = Storage.getString(STUN_URL) ?: "stun.zoiper.com:3478"
        val transportLayerString: String =
                Storage.getString(TRANSPORT_LAYER) ?: SipService.TransportLayer.UDP.layer

        activity?.runOnUiThread(
                object : Runnable {
                    override fun run() {
                        useRandomButtonSwitch?.let { it.isChecked = randomPortEnabled }

                        // Set explicitly because assigning isChecked fires the switch listener
                        // only on a change. If the switch already matched the stored value, the
                        // card would otherwise keep its layout visibility.
                        if (randomPortEnabled) {
                            randomPortCardView!!.visibility = View.GONE
                        } else {
                            randomPortCardView!!.visibility = View.VISIBLE
                        }

                        domainPortEditText?.let { it.setText(domainPort.toString()) }
                        randomPortEditText?.let { it.setText(randomPort.toString()) }
                        stunUrlEditText?.let { it.setText(stunUrlString) }
                        // Any stored value other than the TCP layer string selects the UDP button.
                        if (transportLayerString == SipService.TransportLayer.TCP.layer)
                                transportLayerToggleGroup?.check(
                                        R.id.tcpButton
                                )
                        else transportLayerToggleGroup?.check(R.id.udpButton)
                    }
                }
        )
    }

    /**
     * Asks for confirmation on top of the config dialog, which is handed to both button listeners
     * together with this fragment.
     */
    private fun saveConfigSettings(alertDialog: Dialog) {
        AlertDialog.Builder(requireContext())
                .setTitle("Warning")
                .setMessage(
                        "Modifying these settings may render the service unusable. Are you sure you want to continue?"
                )
                .setPositiveButton(
                        android.R.string.yes,
                        SaveConfigConfirmListener(this, alertDialog)
                )
                .setNegativeButton(android.R.string.no, DismissDialogListener(alertDialog))
                .setIcon(android.R.drawable.ic_dialog_alert)
                .show()
    }


    private fun resetNetworkSettings() {
        AlertDialog.Builder(requireContext())
                .setTitle("Warning")
                .setMessage("Are you sure you want to reset network settings?")
                .setPositiveButton(
                        android.R.string.yes,
                        ResetNetworkConfirmListener(this)
                )
                .setNegativeButton(android.R.string.no, ResetNetworkCancelListener)
                .setIcon(android.R.drawable.ic_dialog_alert)
                .show()
    }

    private fun resetAudioSettings() {
        AlertDialog.Builder(requireContext())
                .setTitle("Warning")
                .setMessage("Are you sure you want to reset audio settings?")
                .setPositiveButton(android.R.string.yes, ResetAudioConfirmListener(this))
                .setNegativeButton(android.R.string.no, ResetAudioCancelListener)
                .setIcon(android.R.drawable.ic_dialog_alert)
                .show()
    }


    /**
     * Fetches the caller IDs, caches the raw array under CALLER_IDS and rebuilds the spinner. An
     * empty array writes the "-1" marker as the selected ID and hides the row. onCreateView then
     * keeps the row hidden until a reply with IDs shows it again. activity!! means this must be
     * called while the fragment is attached.
     */
    private fun getCallerIDS() {
        val url = Url.getCallerIDS()
        VolleyRequest.make(
                url,
                Request.Method.GET,
                activity!!,
                null,
                object : VolleyResponseListener {
                    override fun onResponse(response: String?) {
                        // The reply can arrive after the fragment has left its activity. In that
                        // case it is dropped and nothing is cached.
                        if (this@SettingsFragment.activity != null) {
                            // A reply that is not JSON or has no "data" array is handled as an
                            // error.
                            val callerIDSArray = try {
                                val responseJson = JSONObject(response!!)
                                responseJson.getJSONArray("data")
                            } catch (e: JSONException) {
                                onError(VolleyError(e))
                                return
                            }
                            // The cache is written before the size check, so an empty reply also
                            // replaces older cached IDs with [].
                            Storage.setString(CALLER_IDS, callerIDSArray.toString())
                            val selectedCallerID = Storage.getString(SELECTED_CALLER_ID)
                            val size = callerIDSArray.length()
                            if (size > 0) {
                                callerIDList = ArrayList()
                                for (i in 0 until size) {
                                    callerIDList.add(callerIDSArray.getString(i))
                                }
                                val arrayAdapter =
                                        ArrayAdapter(
                                                this@SettingsFragment.activity!!,
                                                R.layout.support_simple_spinner_dropdown_item,
                                                callerIDList
                                        )
                                arrayAdapter.setDropDownViewResource(
                                        R.layout.support_simple_spinner_dropdown_item
                                )
                                callerIDSpinner.adapter = arrayAdapter
                                // Applies the same selection rule as the cached path: the last
                                // entry equal to the stored ID is selected.
                                for (i in 0 until size) {
                                    if (selectedCallerID != null && selectedCallerID == callerIDSArray.getString(
                                                    i
                                            )
                                    ) {
                                        callerIDSpinner.setSelection(i)
                                    }
                                }
                                callerIDTextView.visibility = View.VISIBLE
                                callerIDSpinner.visibility = View.VISIBLE
                            } else {
                                Storage.setString(SELECTED_CALLER_ID, "-1")
                                callerIDTextView.visibility = View.GONE
                                callerIDSpinner.visibility = View.GONE
                            }
                        }
                    }

                    // Parse failures from onResponse are routed here too. The toast appears only
                    // while the fragment still has both a view and an activity.
                    override fun onError(error: VolleyError) {
                        if (view != null && activity != null) {
                            Toast.makeText(
                                    activity!!,
                                    "An error occurred. Please try again later.",
                                    Toast.LENGTH_SHORT
                            )
                                    .show()
                        }
                    }
                }
        )
    }

    /**
     * Completes a pending ZohoCRM authorisation on return from the verification screen. If a
     * device token is stored without the login flag and a data center is known, it shows the
     * overlay and passes code and dc to checkForZohoAuthenticateResponse, whose outcome arrives in
     * crmAuthenticated or crmAuthenticateError. With no device token at all, the switch is
     * unchecked and the overlay hidden. When the login flag is present, nothing changes.
     */
    override fun onResume() {
        super.onResume()

        if (!Storage.containsKey("ZohoLoggeedIn") && Storage.containsKey("ZohoDeviceToken")) {
            if (activity?.intent != null) {
                if(Storage.containsKey("ZohoDataCenter")) {
                    val map = hashMapOf<String, String>()
                    overlay!!.visibility = View.VISIBLE
                    // The !! relies on the containsKey checks just above for both keys.
                    map["code"] = Storage.getString("ZohoDeviceToken")!!
                    map["dc"] = Storage.getString("ZohoDataCenter")!!
                    ZohoCRM.checkForZohoAuthenticateResponse(Storage.applicationContext!!, map)
                }
            }
        } else if (!Storage.containsKey("ZohoDeviceToken")) {
            // Unchecking after the listener is attached runs its revoke branch if the switch was
            // on.
            zohoSwitch?.isChecked = false
            overlay!!.visibility = View.GONE
        }
    }

    /**
     * Restores the switch from the stored token before the listener is attached, so reopening the
     * screen does not start a new login.
     */
    private fun setUpZohoCard() {
        if (Storage.getString("ZohoDeviceToken") != null) {
            zohoSwitch!!.isChecked = true
        }

        zohoSwitch!!.setOnCheckedChangeListener { buttonView, isChecked ->
            if (isChecked) {
                overlay!!.visibility = View.VISIBLE
                val zohoLoginIntent = Intent(context, ZohoVerificationActivity::class.java)
                startActivity(zohoLoginIntent)
            } else {
                ZohoCRM.revokeZohoToken(requireContext())
            }
        }
    }

    override fun crmAuthenticateError() {
        overlay?.visibility = View.GONE
        // Unchecking here fires the switch listener's off branch when the switch was on, which
        // calls revokeZohoToken.
        zohoSwitch?.isChecked = false
        Toast.makeText(requireContext(), "An error occurred", Toast.LENGTH_SHORT).show()
    }

    override fun crmAuthenticated() {
        // Runs the interface's default body before this fragment's own handling.
        super<LifeCycleListener>.crmAuthenticated()
        overlay?.visibility = View.GONE
        // The callback can arrive after detachment, and this check stops requireContext from
        // throwing.
        if (context != null) {
            Toast.makeText(requireContext(), "Approved", Toast.LENGTH_SHORT).show()
            ZohoContact.fetchContacts(requireContext())
        }
    }


    /**
     * These keys serve both as Bundle argument keys read in setValues and as Storage keys.
     * DOMAIN_PORT is read as an Int from the arguments but as a String from Storage.
     */
    companion object {
        private const val TAG = "SettingsFragment"
        const val ARG_MIC_GAIN: String = "SettingsFragment:ARG_MIC_GAIN"
        const val ARG_PLAYBACK_GAIN: String = "SettingsFragment:ARG_PLAYBACK_GAIN"
        const val ARG_ECHO_CANCELLATION: String = "SettingsFragment:ARG_ECHO_CANCELLATION"
        const val ARG_STATUS: String = "SettingsFragment:ARG_STATUS"
        const val CODECS: String = "SettingsFragment:Codecs"
        const val ARG_ADAPTIVE_RATE_CONTROL: String = "SettingsFragment:ARG_ADAPTIVE_RATE_CONTROL"
        const val CALLER_IDS: String = "SettingsFragment:CALLER_IDS"
        const val DOMAIN_PORT: String = "SettingsFragment:DOMAIN_PORT"
        const val RANDOM_PORT_ENABLED: String = "SettingsFragment:RANDOM_PORT_ENABLED"
        const val RANDOM_PORT: String = "SettingsFragment:RANDOM_PORT"
        const val SELECTED_CALLER_ID: String = "SettingsFragment:SELECTED_CALLER_ID"
        const val STUN_URL: String = "SettingsFragment:STUN_URL"
        const val TRANSPORT_LAYER: String = "SettingsFragment:TRANSPORT_LAYER"
    }

    /**
     * Contract the host activity implements to apply this screen's changes and answer its queries.
     * onCreateView picks it up from the fragment's context.
     */
    interface OnFragmentInteractionListener {
        fun enableAdaptiveRateControl(on: Boolean)
        fun isEnabledAdaptiveRateControl(): Boolean?
        fun setPlaybackGain(value: Float)
        fun setMicGain(value: Float)
        fun enableEchoCancellation(on: Boolean)
        fun isEchoCancellationEnabled(): Boolean?
        fun getPayloadTypes(): Array<PayloadType>?
        fun calibrateEchoCanceler()
        fun refresh()
        fun logout()
    }
}
