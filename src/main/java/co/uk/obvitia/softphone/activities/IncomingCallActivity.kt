/*
 * Incoming call prompt that shows the caller's name and number from intent extras, turns the
 * screen on and appears over the lock screen. It binds to SipService while started and unbinds
 * when stopped. The answer, reject, hold-and-answer and end-and-answer controls all go through
 * sendResultToService, which needs the binding, so taps before the service connects do nothing.
 * The activity finishes after an answer or a reject, when the service reports callEnded, or on
 * connect if the service has no current call. Key presses only silence the ringtone.
 */
package co.uk.obvitia.softphone.activities

import android.app.AlertDialog
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.Build
import android.os.Bundle
import android.os.IBinder
import android.view.KeyEvent
import android.view.View
import android.view.Window
import android.view.WindowManager
import android.widget.ImageButton
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import co.uk.obvitia.softphone.R
import co.uk.obvitia.softphone.services.SipService

class IncomingCallActivity : AppCompatActivity(), SipService.CallEndListener {

    /**
     * Set only in onServiceConnected; read it only while mBound is true, since a lateinit property
     * throws before its first assignment.
     */
    private lateinit var mService: SipService
    /**
     * True from onServiceConnected until onStop or a service disconnect; every call into mService
     * is gated on it.
     */
    private var mBound: Boolean = false
    private var fromTextView: TextView? = null
    private var incomingCallFromSubTextView: TextView? = null
    private var displayNameTextView: TextView? = null
    private var answerButton: ImageButton? = null
    private var rejectButton: ImageButton? = null
    private var holdAndAnswerRelativeLayout: RelativeLayout? = null
    private var endAndAnswerRelativeLayout: RelativeLayout? = null

    companion object {
        // TAG for logging
        const val TAG = "IncomingCallActivity"

        // Intent Keys for receiving data from calling intent
        const val EXTRA_CALLER_NAME = "callerIdName"
        const val EXTRA_CALLER_NUMBER = "callerIdNumber"
        const val EXTRA_CALLER_DISPLAY_NAME = "callerIdDisplayName"
        /**
         * Extra that is true when another call is already held, which replaces the answer button
         * with the hold-and-answer and end-and-answer choices.
         */
        const val IS_CALL_HELD = "callHeld"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        requestWindowFeature(Window.FEATURE_NO_TITLE)

        // Set the layout of view
        setContentView(R.layout.activity_incoming_call)

        // Fetch the caller metadata
        val name = intent.getStringExtra(EXTRA_CALLER_NAME)
        val number = intent.getStringExtra(EXTRA_CALLER_NUMBER)
        val displayName = intent.getStringExtra(EXTRA_CALLER_DISPLAY_NAME)

        fromTextView = findViewById(R.id.incomingCallFromTextView)
        incomingCallFromSubTextView = findViewById(R.id.incomingCallFromSubTextView)
        displayNameTextView = findViewById(R.id.displayName)

        // Without a name, the number takes the main line; with a name, the name is the main line
        // and the number goes underneath.
        if (name == null)
            fromTextView!!.text = number
        else {
            fromTextView!!.text = name
            incomingCallFromSubTextView!!.text = number
        }
        // The display name is shown only when present and different from the name, so the same
        // text is never shown twice.
        if (displayName != null && displayName!=name)
            displayNameTextView!!.text = displayName

        // Set action on answer button
        answerButton = findViewById(R.id.incomingCallAnswerButton)
        answerButton!!.setOnClickListener { sendResultToService(true) }

        // Set action on reject button
        rejectButton = findViewById(R.id.incomingCallHangupButton)
        rejectButton!!.setOnClickListener { sendResultToService(false) }

        // Set action for when another call is already held
        holdAndAnswerRelativeLayout = findViewById(R.id.holdAndAnswerRelativeLayout)
        // Takes the same path as the answer button; nothing here touches the held call.
        holdAndAnswerRelativeLayout!!.setOnClickListener { sendResultToService(true) }

        endAndAnswerRelativeLayout = findViewById(R.id.endAndAnswerRelativeLayout)
        // Ends the held call first, then accepts; while unbound both steps are skipped.
        endAndAnswerRelativeLayout!!.setOnClickListener {
            endCall()
            sendResultToService(true)
        }

        // Check if calls are already on hold
        if (intent.getBooleanExtra(IS_CALL_HELD, false)) {
            // Set visibility of hold and release button
            holdAndAnswerRelativeLayout?.visibility = View.VISIBLE
            // INVISIBLE rather than GONE keeps the answer button's space in the layout, so the
            // views around it do not shift.
            answerButton?.visibility = View.INVISIBLE
            endAndAnswerRelativeLayout?.visibility = View.VISIBLE
        }
    }

    /**
     * Returning true marks every key event as handled here; its only effect is to silence the
     * ringtone, and only once the service is bound.
     */
    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        // Mute ringtone on any button click
        muteRingtone()
        return true
    }

    override fun onStart() {
        super.onStart()
        // Binding to SipService for call
        val sipServiceIntent = Intent(applicationContext, SipService::class.java)
        // BIND_AUTO_CREATE creates the service if it is not running; the binding is released again
        // in onStop.
        bindService(sipServiceIntent, mConnection, Context.BIND_AUTO_CREATE)
        enableScreenTurnOnAndShowWhenLocked()
    }

    override fun onStop() {
        super.onStop()
        // unbinding service if bound
        if (mBound) {
            unbindService(mConnection)
            mBound = false
        }
    }

    /**
     * Used to make the screen visible through lock screen so that the user can see and answer/reject
     * the incoming call
     */
    private fun enableScreenTurnOnAndShowWhenLocked() {
        // API 27 and later offer activity methods for this; earlier versions need the equivalent
        // window flags.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            setTurnScreenOn(true)
            setShowWhenLocked(true)
        } else {
            window.addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON or
                    WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED)

        }
    }

    private fun sendResultToService(shouldAcceptCall: Boolean) {
        // A tap before the service has connected is ignored: there is no service to answer with yet.
        if (!mBound) return
        // While a GSM call is running, accepting is refused with a dialog and the screen stays
        // open so the user can try again after hanging up; rejecting still goes ahead.
        if (mService.isGsmCallRunning() && shouldAcceptCall) {
            val builder = AlertDialog.Builder(this)
            builder.setMessage("Please disconnect the ongoing call before accepting this call")
                .setPositiveButton(android.R.string.ok) { _, _ ->
                    // User clicked OK button
                }
            // Create the AlertDialog object and show it
            val dialog = builder.create()
            dialog.ownerActivity = this
            dialog.show()
            return
        }
        if (shouldAcceptCall) {
            // Only accepting brings MainActivity forward; on reject the activity just finishes.
            val intent = Intent(applicationContext, MainActivity::class.java)
            startActivity(intent)
        }

        // One service call handles both outcomes, and finishing right after closes this screen
        // either way.
        mService.acceptRejectIncomingCall(shouldAcceptCall)
        finish()
    }

    private fun endCall() {
        if (mBound) {
            mService.endHeldCall()
        }
    }


    private fun muteRingtone() {
        if (mBound) {
            mService.muteRingtone()
        }

    }


    /**
     * Service Connection
     */
    private val mConnection = object : ServiceConnection {
        override fun onServiceConnected(className: ComponentName, service: IBinder) {
            val binder = service as SipService.LocalBinder
            mService = binder.getService()
            // Registers this activity so that callEnded closes the screen when the service reports
            // the call has ended.
            mService.setCallEndListener(this@IncomingCallActivity)
            mBound = true
            // The call may have ended before the binding completed; with no current call there is
            // nothing to answer, so the screen closes.
            if (mService.currentCall == null) {
                finish()
            }
        }

        // Called only when the service connection is lost unexpectedly; clearing mBound makes
        // later taps do nothing.
        override fun onServiceDisconnected(className: ComponentName) {
            mBound = false
        }
    }

    /**
     * Invoked by SipService through the listener registered on connect.
     */
    override fun callEnded() {
        finish()
    }
}
