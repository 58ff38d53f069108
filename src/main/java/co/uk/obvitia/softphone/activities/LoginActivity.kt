/*
 * Two-step sign-in screen: the user enters a login ID, the card animates to a password step, and
 * submitting checks the network, validates the password and makes sure SIP and microphone
 * permissions are granted before posting the credentials. A returned access token is stored, the
 * credentials are offered to Smart Lock for saving, then the profile is fetched and MainActivity
 * opens. Smart Lock can also supply stored credentials at start, which skip the form and go
 * straight to the login request. inputMode tracks the visible step, and the companion's request
 * codes route permission and Smart Lock results back to the right stage.
 */
package co.uk.obvitia.softphone.activities

import android.Manifest
import android.app.AlertDialog
import android.content.Intent
import android.content.IntentSender
import android.content.pm.PackageManager
import android.os.Bundle
import android.text.InputType
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.view.animation.Transformation
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.cardview.widget.CardView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintSet
import androidx.core.app.ActivityCompat

import co.uk.obvitia.softphone.R
import co.uk.obvitia.softphone.models.Profile
import co.uk.obvitia.softphone.models.ProfileFetchResponseListener
import co.uk.obvitia.softphone.utilities.Alert
import co.uk.obvitia.softphone.utilities.InputValidator
import co.uk.obvitia.softphone.utilities.Logger
import co.uk.obvitia.softphone.utilities.Network
import co.uk.obvitia.softphone.utilities.Storage
import co.uk.obvitia.softphone.utilities.Url

import com.android.volley.DefaultRetryPolicy
import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.RequestQueue
import com.android.volley.VolleyError
import com.android.volley.toolbox.StringRequest
import com.android.volley.toolbox.Volley
import com.google.android.gms.auth.api.credentials.Credential
import com.google.android.gms.auth.api.credentials.CredentialRequest
import com.google.android.gms.auth.api.credentials.CredentialRequestResponse
import com.google.android.gms.auth.api.credentials.Credentials
import com.google.android.gms.auth.api.credentials.CredentialsClient
import com.google.android.gms.auth.api.credentials.CredentialsOptions
import com.google.android.gms.common.api.CommonStatusCodes
import com.google.android.gms.common.api.ResolvableApiException
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task

import org.json.JSONException
import org.json.JSONObject

/**
 * Duration in milliseconds of the card expand and collapse animation started in setFields.
 */
private const val CARD_VIEW_ANIMATION_TIME = 400

/**
 * Names for the two input steps; inputMode holds the same strings, "LOGIN_ID" at start and
 * "PASSWORD" once the ID is accepted.
 */
private const val LOGIN_ID = "LOGIN_ID"
private const val PASSWORD = "PASSWORD"

class LoginActivity : AppUpdateActivity() {
    /**
     * Created in onCreate, then used both to request stored credentials at start and to save them
     * after a successful login.
     */
    var mCredentialsClient: CredentialsClient? = null
    /**
     * submitForm only submits while this is "PASSWORD"; the back arrow resets it to "LOGIN_ID".
     */
    private var inputMode = "LOGIN_ID"
    private var mLoginIdEditText: EditText? = null
    /**
     * Filled by the validators or from a Smart Lock credential; getParams sends them only when
     * both are set.
     */
    private var enteredLoginId: String? = null
    private var mPasswordEditText: EditText? = null
    private var password: String? = null
    private var nextTextView: TextView? = null
    private var loginLabelTextView: TextView? = null
    private var showPasswordImageButton: ImageButton? = null
    private var hidePasswordImageButton: ImageButton? = null
    private var submitTextView: TextView? = null
    private var previousImageView: ImageView? = null
    /**
     * Shown while the login request runs and hidden again by handleLoginError; after a successful
     * login it stays up until this activity finishes.
     */
    private var callDashboardOverlay: RelativeLayout? = null
    private var cardView: CardView? = null
    private var cardViewLayout: ConstraintLayout? = null
    /**
     * Rebuilt on every setFields call that changes the card's size.
     */
    private var cardExpandAnimation: Animation? = null
    /**
     * Anchor view for the update snackbar shown by AppUpdateActivity.
     */
    override fun getMainViewId(): Int {
        return R.id.loginContainerConstraintLayout
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        setContentView(R.layout.activity_login)
        findViews()
        // Keyboard Next on the ID field advances to the password step, and Done on the password
        // field submits; returning true for every action stops the keyboard's default handling.
        val keyListener = TextView.OnEditorActionListener { textView, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_NEXT && textView === mLoginIdEditText) {
                validateLoginIdAndShowPassword()
            } else if (actionId == EditorInfo.IME_ACTION_DONE && textView === mPasswordEditText) {
                submitForm()
            }
            true
        }
        mLoginIdEditText!!.setOnEditorActionListener(keyListener)
        mPasswordEditText!!.setOnEditorActionListener(keyListener)
        // The back arrow works only in the password step; setFields enables it on expand and
        // disables it on collapse.
        previousImageView!!.isEnabled = false
        nextTextView!!.setOnClickListener { validateLoginIdAndShowPassword() }
        previousImageView!!.setOnClickListener {
            // Going back hides both eye buttons, because toggling password visibility only applies
            // to the password step.
            hidePasswordImageButton?.visibility = View.INVISIBLE
            showPasswordImageButton?.visibility = View.INVISIBLE
            setFields(
                "Login To Softphone", mLoginIdEditText, mPasswordEditText,
                nextTextView, submitTextView,
                changeCardDimensions = true, expandCard = false
            )
            inputMode = "LOGIN_ID"
        }
        submitTextView!!.setOnClickListener { submitForm() }
        // First request at start; onRequestPermissionsResult does not handle this code, so a
        // denial here is acted on only when the user submits and the retry request runs.
        val permissions = ungrantedPermissions
        if (permissions != null && permissions.isNotEmpty()) {
            ActivityCompat.requestPermissions(
                this,
                permissions,
                PERMISSIONS_REQUEST_FIRST_TRY
            )
        }
        showPasswordImageButton!!.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                // Switching to a visible-text type shows the password; resetting the selection to
                // the end keeps the cursor after the last character once the type changes.
                mPasswordEditText!!.inputType = InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD
                mPasswordEditText!!.setSelection(mPasswordEditText!!.text.length)
                showPasswordImageButton!!.visibility = View.INVISIBLE
                hidePasswordImageButton!!.visibility = View.VISIBLE
            }
        })
        hidePasswordImageButton!!.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                // Restores the masked password type, and the eye buttons swap so only the one for
                // the other state is visible.
                mPasswordEditText!!.inputType = InputType.TYPE_CLASS_TEXT or
                        InputType.TYPE_TEXT_VARIATION_PASSWORD
                mPasswordEditText!!.setSelection(mPasswordEditText!!.text.length)
                showPasswordImageButton!!.visibility = View.VISIBLE
                hidePasswordImageButton!!.visibility = View.INVISIBLE
            }
        })

        //Smart Lock
        val savePassword = CredentialsOptions.Builder()
            .forceEnableSaveDialog()
            .build()
        // Options with the save dialog forced on; the same client serves both the request below
        // and the save after login.
        mCredentialsClient = Credentials.getClient(this, savePassword)
        mCredentialsClient!!.disableAutoSignIn()
        val request = CredentialRequest.Builder()
            .setPasswordLoginSupported(true)
            .build()
        mCredentialsClient!!.request(request)
            .addOnCompleteListener(object : OnCompleteListener<CredentialRequestResponse> {
                override fun onComplete(task: Task<CredentialRequestResponse>) {
                    val exception = task.exception
                    // Only a resolvable failure is acted on: SIGN_IN_REQUIRED returns without
                    // showing anything, otherwise the picker opens and its pick arrives in
                    // onActivityResult under SMART_LOCK_RETRIEVE_REQUEST; a picker that fails to
                    // launch leaves the form as it is.
                    if (exception is ResolvableApiException) {
                        try {
                            if (exception.statusCode == CommonStatusCodes.SIGN_IN_REQUIRED) {
                                return
                            }
                            exception.startResolutionForResult(
                                this@LoginActivity,
                                SMART_LOCK_RETRIEVE_REQUEST
                            )
                        } catch (_: IntentSender.SendIntentException) {
                        }
                    }
                }
            })
    }

    /**
     * A null account type marks a password credential; only such a credential fills the ID and
     * password and sends the login request at once, skipping the password step and the permission
     * retry.
     */
    private fun onCredentialRetrieved(credential: Credential) {
        if (credential.accountType == null) {
            enteredLoginId = credential.id
            password = credential.password
            checkLogin()
        }
    }

    /**
     * Any non-empty ID passes; the card then expands to the password field, and the submit button
     * takes the next button's place.
     */
    private fun validateLoginIdAndShowPassword() {
        val validLoginId = loginIdValidation()
        if (!validLoginId) {
            showAlert("Error", "Please enter Login ID to proceed", nextTextView)
            return
        }
        showPasswordImageButton!!.visibility = View.VISIBLE
        setFields(
            "Enter Password", mPasswordEditText, mLoginIdEditText,
            submitTextView, nextTextView,
            changeCardDimensions = true, expandCard = true
        )
        inputMode = "PASSWORD"
    }

    private fun loginIdValidation(): Boolean {
        // The ID is stored exactly as typed, with no trimming, so a single space counts as
        // non-empty.
        enteredLoginId = mLoginIdEditText!!.text.toString()
        return enteredLoginId!!.isNotEmpty()
    }

    /**
     * Length is checked first so that too short and too long each get their own message: "a" fails
     * the first test, a 31-character entry the second, and anything InputValidator then rejects
     * within 2 to 30 characters is reported as a spacing problem.
     */
    private fun passwordValidation(): Boolean {
        password = mPasswordEditText!!.text.toString()
        if (password!!.length < 2) {
            showAlert("Error", "Please enter at least 2 characters", submitTextView)
            return false
        } else if (password!!.length > 30) {
            showAlert("Error", "Please enter at most 30 characters", submitTextView)
            return false
        } else if (!InputValidator.isValidPassword(password!!, 2, 30)) {
            showAlert("Error", "Please check for spaces", submitTextView)
            return false
        }
        return true
    }

    private fun submitForm() {
        // Hides the keyboard of whichever view has focus; with nothing focused this step is
        // skipped.
        var imm: InputMethodManager
        if (currentFocus != null) {
            imm = getSystemService(INPUT_METHOD_SERVICE) as InputMethodManager
            imm.hideSoftInputFromWindow(currentFocus!!.windowToken, 0)
        }
        // When offline, the keyboard is hidden again through the password field, and submission
        // stops with an alert.
        if (!Network.checkInternetConnection(this)) {
            imm = getSystemService(INPUT_METHOD_SERVICE) as InputMethodManager
            imm.hideSoftInputFromWindow(mPasswordEditText?.windowToken, 0)
            showAlert(
                "No internet connection",
                "Internet not connected, please check your internet connection and try again",
                submitTextView
            )
            return
        }
        // In the ID step nothing is submitted; in the password step a valid password leads to a
        // permission retry if any permission is still missing, otherwise straight to the login
        // request.
        if (inputMode == "PASSWORD" && passwordValidation()) {
            val permissions = ungrantedPermissions
            if (permissions != null && permissions.isNotEmpty()) {
                ActivityCompat.requestPermissions(
                    this,
                    permissions,
                    PERMISSIONS_REQUEST_RETRY
                )
            } else {
                checkLogin()
            }
        }
    }

    private fun checkLogin() {
        // The overlay goes up before the request is queued, so the form is covered while it runs.
        callDashboardOverlay!!.visibility = View.VISIBLE
        val loginApiUrl = Url.login()
        val loginRequest: StringRequest = object : StringRequest(
            Request.Method.POST, loginApiUrl, Response.Listener { response ->
                try {
                    val jsonObject = JSONObject(response)
                    // A response without access_token throws JSONException and is reported through
                    // handleLoginError with no Volley error.
                    val accessToken = jsonObject.getString("access_token")
                    // The token is stored before the Smart Lock save, and every outcome of that
                    // save then leads to fetchProfile.
                    Storage.setAccessToken(accessToken)
                    val credential = Credential.Builder(enteredLoginId!!)
                        .setPassword(password)
                        .build()
                    // On success the profile is fetched; a resolvable failure shows the save
                    // prompt, whose result in onActivityResult also fetches the profile; a prompt
                    // that fails to launch, or any other failure, fetches it directly.
                    mCredentialsClient!!.save(credential).addOnCompleteListener(object :
                        OnCompleteListener<Void> {
                        override fun onComplete(task: Task<Void>) {
                            if (task.isSuccessful) {
                                fetchProfile()
                            } else {
                                val exception = task.exception
                                if (exception is ResolvableApiException) {
                                    try {
                                        exception.startResolutionForResult(
                                            this@LoginActivity,
                                            SMART_LOCK_SAVE_REQUEST
                                        )
                                    } catch (_: IntentSender.SendIntentException) {
                                        fetchProfile()
                                    }
                                } else {
                                    fetchProfile()
                                }
                            }
                        }
                    })
                } catch (e: JSONException) {
                    Logger.error(TAG, "Error fetching token.", e)
                    handleLoginError()
                }
            }, Response.ErrorListener { error -> handleLoginError(error) }) {
            // Form-encoded body, which Volley builds from getParams.
            override fun getBodyContentType(): String {
                return "application/x-www-form-urlencoded; charset=utf-8"
            }

            override fun getParams(): Map<String, String> {
                val params: MutableMap<String, String> = HashMap()
                // Both values go in together or not at all; if either is null the POST has an
                // empty body.
                if (enteredLoginId != null && password != null) {
                    params["login_id"] = enteredLoginId!!
                    params["password"] = password!!
                }
                return params
            }
        }
        // Volley grows the timeout by the multiplier after each retry, so 10000 ms, 2 retries and
        // 1f give three attempts waiting 10 s, 20 s and 40 s.
        loginRequest.retryPolicy =
            DefaultRetryPolicy(10000, 2, 1f)
        val queue: RequestQueue = Volley.newRequestQueue(this)
        queue.add(loginRequest)
    }

    /**
     * error is null when the response could not be parsed; Alert.networkErrors builds the message
     * either way. Hiding the overlay hands the form back to the user, and the shake lands on the
     * next button.
     */
    private fun handleLoginError(error: VolleyError? = null) {
        callDashboardOverlay!!.visibility = View.GONE
        showAlert("Error", Alert.networkErrors(error), nextTextView)
    }

    /**
     * Runs once the token is stored and the Smart Lock save has settled; only a successful profile
     * fetch moves on to MainActivity, while an error shows the alert and keeps the user here.
     */
    fun fetchProfile() {
        Profile.fetch(this, object : ProfileFetchResponseListener {
            override fun success(response: Profile) {
                login()
            }

            override fun error(error: VolleyError?) {
                handleLoginError(error)
            }

        })
    }

    /**
     * Finishing removes the login screen, so back from MainActivity does not return to it.
     */
    private fun login() {
        val mainActivityIntent = Intent(this, MainActivity::class.java)
        startActivity(mainActivityIntent)
        finish()
    }

    private fun findViews() {
        mLoginIdEditText = findViewById(R.id.loginIdEditText)
        mPasswordEditText = findViewById(R.id.passwordEditText)
        callDashboardOverlay = findViewById(R.id.callDashboardOverlay)
        nextTextView = findViewById(R.id.nextTextView)
        loginLabelTextView = findViewById(R.id.loginLabelTextView)
        hidePasswordImageButton = findViewById(R.id.hidePasswordImageButton)
        showPasswordImageButton = findViewById(R.id.showPasswordImageButton)
        submitTextView = findViewById(R.id.submitTextView)
        previousImageView = findViewById(R.id.previousImageView)
        cardView = findViewById(R.id.cardView)
        cardViewLayout = findViewById(R.id.cardViewLayout)
    }

    /**
     * A hidden view is also made transparent and disabled; a shown view is brought in front of its
     * siblings.
     */
    private fun setVisible(view: View, visible: Boolean) {
        if (visible) {
            view.alpha = 1f
            view.visibility = View.VISIBLE
            view.bringToFront()
        } else {
            view.alpha = 0f
            view.visibility = View.INVISIBLE
        }
        view.isEnabled = visible
    }

    /**
     * Switches the form between steps: it shows and focuses enableTextField, hides
     * disableTextField, slides the new field in and swaps the two buttons. With
     * changeCardDimensions it also animates the label margin and the back arrow.
     */
    private fun setFields(
        heading: String, enableTextField: EditText?, disableTextField: EditText?,
        enableButton: TextView?, disableButton: TextView?, changeCardDimensions: Boolean,
        expandCard: Boolean
    ) {
        loginLabelTextView!!.text = heading
        setVisible(disableTextField!!, false)
        setVisible(enableTextField!!, true)
        enableTextField.requestFocus()
        disableTextField.clearFocus()
        val textAnimation =
            AnimationUtils.loadAnimation(applicationContext, R.anim.right_to_left)
        // fillAfter keeps the field at the animation's end position after it finishes.
        textAnimation.fillAfter = true
        enableTextField.startAnimation(textAnimation)
        enableButton!!.visibility = View.VISIBLE
        disableButton!!.visibility = View.GONE
        if (!changeCardDimensions) {
            return
        }

        //Expanding or collapsing card
        val constraintSet = ConstraintSet()
        constraintSet.clone(cardViewLayout)
        val loginLabelLP = loginLabelTextView!!.layoutParams as ViewGroup.MarginLayoutParams
        // Read at the start of each run, and ConstraintSet.applyTo writes the animated margin back
        // to the label, so an expand followed by a collapse goes from 30 to 80 and back to 30.
        val originalMargin = loginLabelLP.topMargin
        cardExpandAnimation = object : Animation() {
            override fun applyTransformation(interpolatedTime: Float, t: Transformation) {
                // The offset grows from 0 to 50 over the run; at interpolatedTime 0.5 it is 25.
                val animationDifference = (50 * interpolatedTime).toInt()
                val newTopMargin = if (expandCard) {
                    originalMargin + animationDifference
                } else {
                    originalMargin - animationDifference
                }
                // Reconnecting the label's top to the card layout's top with the new margin moves
                // the label on every frame.
                constraintSet.connect(
                    loginLabelTextView!!.id,
                    ConstraintSet.TOP, cardViewLayout!!.id,
                    ConstraintSet.TOP, newTopMargin
                )
                constraintSet.applyTo(cardViewLayout)
                // The back arrow fades in while the card expands and fades out while it collapses,
                // in step with the margin.
                if (expandCard) {
                    previousImageView!!.alpha = 1.0f * interpolatedTime
                } else {
                    previousImageView!!.alpha = 1.0f - interpolatedTime
                }
            }
        }
        cardExpandAnimation!!.duration = CARD_VIEW_ANIMATION_TIME.toLong()
        cardViewLayout!!.startAnimation(cardExpandAnimation)
        // Set when the animation starts, not when it ends, so the arrow's tap state changes at
        // once.
        previousImageView!!.isEnabled = expandCard
    }

    /**
     * Alerts are dropped once the activity is finishing; otherwise the given view, if any, shakes
     * before the dialog opens, and the dialog's button only closes it.
     */
    private fun showAlert(title: String, message: String, textView: TextView?) {
        if (!isFinishing) {
            if (textView != null) {
                val animShake =
                    AnimationUtils.loadAnimation(applicationContext, R.anim.shake)
                textView.startAnimation(animShake)
            }
            AlertDialog.Builder(this)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(
                    android.R.string.yes
                ) { dialog, which -> }
                .setIcon(android.R.drawable.ic_dialog_alert)
                .show()
        }
    }

    /**
     * Lists whichever of USE_SIP and RECORD_AUDIO is not yet granted, and returns null rather than
     * an empty array when both are.
     */
    private val ungrantedPermissions: Array<String>?
        get() {
            val requiredPermissions: MutableList<String> = ArrayList()
            if (ActivityCompat.checkSelfPermission(
                    this,
                    Manifest.permission.USE_SIP
                ) != PackageManager.PERMISSION_GRANTED
            ) {
                requiredPermissions.add(Manifest.permission.USE_SIP)
            }
            if (ActivityCompat.checkSelfPermission(
                    this,
                    Manifest.permission.RECORD_AUDIO
                ) != PackageManager.PERMISSION_GRANTED
            ) {
                requiredPermissions.add(Manifest.permission.RECORD_AUDIO)
            }
            val permissions = requiredPermissions.toTypedArray<String>()
            return if (permissions.isEmpty()) null else permissions
        }

    /**
     * Results are handled by request code: FIRST_TRY results are ignored; a denial on RETRY
     * explains the need and asks once more as FINAL_TRY; a denial on FINAL_TRY explains and closes
     * the activity, while full approval on FINAL_TRY goes on to the login request.
     */
    override fun onRequestPermissionsResult(
        requestCode: Int, permissions: Array<String>, grantResults: IntArray
    ) {
        Logger.debug(TAG, "onRequestPermissionsResult")
        // An empty result means the request was interrupted, so nothing is decided.
        if (grantResults.isEmpty()) return
        // A single denial is enough to count the whole request as not granted.
        var allGranted = true
        for (res in grantResults) {
            if (res == PackageManager.PERMISSION_DENIED) {
                allGranted = false
                break
            }
        }
        if (requestCode == PERMISSIONS_REQUEST_RETRY) {
            if (!allGranted) {
                AlertDialog.Builder(this)
                    .setTitle(getString(R.string.permission_required_title))
                    .setMessage("Telephone and Microphone permissions are required for the proper functioning of this app. Kindly grant them.")
                    .setPositiveButton(
                        android.R.string.ok
                    ) { dialog, which ->
                        val stillUngranted = ungrantedPermissions
                        // The permissions from the RETRY request are asked for again, but only if
                        // at least one is still missing when OK is tapped.
                        if (stillUngranted != null && stillUngranted.isNotEmpty()) {
                            ActivityCompat.requestPermissions(
                                this@LoginActivity,
                                permissions,
                                PERMISSIONS_REQUEST_FINAL_TRY
                            )
                        }
                    }
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .show()
            }
        } else if (requestCode == PERMISSIONS_REQUEST_FINAL_TRY) {
            if (!allGranted) {
                AlertDialog.Builder(this)
                    .setTitle(getString(R.string.permission_required_title))
                    .setMessage("Unable to continue without Telephone and Microphone permissions. Exiting app.")
                    .setPositiveButton(
                        android.R.string.ok
                    ) { dialog, which -> finish() }
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .show()
            } else {
                checkLogin()
            }
        }
    }

    /**
     * After the save prompt the profile is fetched whatever the user chose; after the picker, only
     * a confirmed pick that carries a credential signs in.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, intent: Intent?) {
        super.onActivityResult(requestCode, resultCode, intent)
        if (requestCode == SMART_LOCK_SAVE_REQUEST) {
            fetchProfile()
        } else if (requestCode == SMART_LOCK_RETRIEVE_REQUEST && resultCode == RESULT_OK) {
            val credential = intent?.getParcelableExtra<Credential>(Credential.EXTRA_KEY)
            credential?.let { onCredentialRetrieved(it) }
        }
    }

    companion object {
        const val TAG = "LoginActivity"
        /**
         * Distinct codes let the permission and activity result callbacks tell the stages apart.
         */
        const val PERMISSIONS_REQUEST_FIRST_TRY = 1000
        const val PERMISSIONS_REQUEST_RETRY = 1001
        const val PERMISSIONS_REQUEST_FINAL_TRY = 1002
        const val SMART_LOCK_RETRIEVE_REQUEST = 1003
        const val SMART_LOCK_SAVE_REQUEST = 1004
    }
}
