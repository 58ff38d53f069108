/*
 * A form for creating a new contact or editing an existing one, which sends the fields to the
 * server through VolleyRequest, then saves the result locally with Contact and tells the host
 * activity it has finished. onCreateView binds the views and fills both spinners before reading
 * the intent extras, because fillFields sets spinner selections and searches the gender labels.
 * The date picker writes into a shared Calendar, and updateDateEditText formats that Calendar into
 * the birth-date field. On submit the fields are validated; a null id sends a POST and a known id
 * sends a PUT, and the response handler then inserts or updates the local contact.
 */
package co.uk.obvitia.softphone.fragments

import android.app.DatePickerDialog
import android.content.Context
import android.os.Bundle
import android.text.format.DateUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.DatePicker
import android.widget.EditText
import android.widget.RelativeLayout
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast

import androidx.fragment.app.Fragment

import co.uk.obvitia.softphone.R
import co.uk.obvitia.softphone.interfaces.VolleyResponseListener
import co.uk.obvitia.softphone.models.Contact
import co.uk.obvitia.softphone.models.Profile
import co.uk.obvitia.softphone.utilities.Date
import co.uk.obvitia.softphone.utilities.InputValidator
import co.uk.obvitia.softphone.utilities.Logger
import co.uk.obvitia.softphone.utilities.Network
import co.uk.obvitia.softphone.utilities.Url
import co.uk.obvitia.softphone.utilities.VolleyRequest

import com.android.volley.Request
import com.android.volley.VolleyError

import java.text.SimpleDateFormat
import java.util.Calendar

import org.json.JSONObject

class AddContactFragment : Fragment() {

    private lateinit var contactTypeTextView: TextView
    private lateinit var dobEditText: EditText
    private lateinit var firstNameEditText: EditText
    private lateinit var lastNameEditText: EditText
    private lateinit var websiteEditText: EditText
    private lateinit var emailEditText: EditText
    private lateinit var descriptionEditText: EditText
    private lateinit var primaryNumberEditText: EditText
    private lateinit var addressEditText: EditText
    private lateinit var companyEditText: EditText
    private lateinit var relationshipEditText: EditText
    private lateinit var alternateNumberEditText: EditText
    private lateinit var nicknameEditText: EditText
    private lateinit var groupNameEditText: EditText

    private lateinit var genderSpinner: Spinner
    private lateinit var contactTypeSpinner: Spinner
    private lateinit var submitButton: Button
    private lateinit var relativeLayout: RelativeLayout

    /**
     * Set only by fillFields from the contact's birthday; onCreateView splits it on dashes as
     * year, month and day to seed the picker.
     */
    private var dateString: String? = null
    private var interactionListener: OnFragmentInteractionListener? = null
    /**
     * Starts at the current time; the picker listener overwrites its year, month and day, and
     * updateDateEditText formats it.
     */
    private val calendar = Calendar.getInstance()
    private var picker: DatePickerDialog? = null
    /**
     * LinkedHashMap keeps insertion order, so the index of a key matches the spinner position of
     * its label.
     */
    private val genderHashMap = LinkedHashMap<String, String>()
    private val contactTypeHashMap = LinkedHashMap<String, String>()
    /**
     * Stays null for a new contact, which leads to a POST; fillFields sets it, which leads to a
     * PUT and sends it as the "id" parameter.
     */
    var id: Int? = null
    private var gender: String? = null
    /**
     * A key of contactTypeHashMap, sent as "contact_type"; it is replaced whenever a contact type
     * is picked in the spinner.
     */
    private var contactType: String = "1"
    /**
     * Display labels in genderHashMap order; fillFields matches a contact's gender against them.
     */
    private val genderSpinnerItems: ArrayList<String> = arrayListOf()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_add_contact, container, false)
        setViews(view)
        // Must run before the intent is read, since fillFields needs the spinner adapters and the
        // filled genderSpinnerItems.
        setSpinners()

        activity!!.intent.apply {
            if(hasExtra("number"))
                primaryNumberEditText.setText(getStringExtra("number"))

            // Fields are filled only when the extra is really a Contact; an extra of any other
            // type is ignored.
            if(hasExtra("contact")) getSerializableExtra("contact")?.let { contact ->
                if(contact is Contact) fillFields(contact)
            }
        }

        val datePickerListener = DatePickerDialog.OnDateSetListener { _: DatePicker, year: Int, month: Int, day: Int ->
            calendar.set(Calendar.YEAR, year)
            calendar.set(Calendar.MONTH, month)
            calendar.set(Calendar.DAY_OF_MONTH, day)
            updateDateEditText()
        }

        // For example, "1990-05-17" gives year 1990, month 5 and day 17; with no dateString,
        // today's month is shifted by one so that the later minus one lands back on it.
        val dateArray = dateString?.split("-")
        val year = dateArray?.get(0)?.toInt() ?: calendar.get(Calendar.YEAR)
        val month = dateArray?.get(1)?.toInt() ?: calendar.get(Calendar.MONTH) + 1
        val dayOfMonth = dateArray?.get(2)?.toInt() ?: calendar.get(Calendar.DAY_OF_MONTH)

        // DatePickerDialog months are zero-based, so month 5 becomes 4, which is May.
        picker = DatePickerDialog(requireContext(), datePickerListener, year, month - 1, dayOfMonth)
        dobEditText.setOnClickListener {
            // Worked out again on each click, so only dates up to yesterday can be picked even if
            // the dialog is opened much later.
            picker!!.datePicker.maxDate = System.currentTimeMillis() - DateUtils.DAY_IN_MILLIS
            picker!!.show()
        }

        genderSpinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onNothingSelected(parent: AdapterView<*>) {}

            override fun onItemSelected(parent: AdapterView<*>, view: View?, position: Int, id: Long) {
                val item = parent.getItemAtPosition(position).toString()
                // The "Select" label gives a null gender, so no gender parameter is sent;
                // otherwise the position picks the key, so position 2 gives "female".
                gender = if(item != "Select") {
                    val keys = genderHashMap.keys
                    keys.elementAt(position)
                } else null
            }

        }

        contactTypeSpinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onNothingSelected(parent: AdapterView<*>) {}

            override fun onItemSelected(parent: AdapterView<*>, view: View?, position: Int, id: Long) {
                // Position 0 gives "1" and position 1 gives "2".
                contactType = contactTypeHashMap.keys.elementAt(position)
            }
        }

        submitButton.setOnClickListener {
            if(validate()) {
                if(id == null) submit(Request.Method.POST)
                else submit(Request.Method.PUT)
            }
        }

        return view
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // finished() is the only callback, and a host without it fails as soon as it attaches.
        if (context is OnFragmentInteractionListener)
            interactionListener = context
        else throw RuntimeException("$context must implement OnFragmentInteractionListener")
    }

    private fun setViews(view: View) {
        contactTypeTextView = view.findViewById(R.id.contactTypeTextView)
        dobEditText = view.findViewById(R.id.dobEditText)
        firstNameEditText = view.findViewById(R.id.firstnameEditText)
        lastNameEditText = view.findViewById(R.id.lastnameEditText)
        websiteEditText = view.findViewById(R.id.websiteEditText)
        emailEditText = view.findViewById(R.id.emailEditText)
        descriptionEditText = view.findViewById(R.id.descriptionEditText)
        primaryNumberEditText = view.findViewById(R.id.primaryNumberEditText)
        addressEditText = view.findViewById(R.id.addressEditText)
        companyEditText = view.findViewById(R.id.companyEditText)
        relationshipEditText = view.findViewById(R.id.relationshipEditText)
        alternateNumberEditText = view.findViewById(R.id.alternateNumberEditText)
        nicknameEditText = view.findViewById(R.id.nicknameEditText)
        groupNameEditText = view.findViewById(R.id.groupNameEditText)
        genderSpinner = view.findViewById(R.id.genderSpinner)
        contactTypeSpinner = view.findViewById(R.id.contactTypeSpinner)
        submitButton = view.findViewById(R.id.submitButton)
        relativeLayout = view.findViewById(R.id.relativeLayout)
    }

    private fun updateDateEditText() {
        // Writes the dash form that submit sends as "BOD" and passes to Date.dateToEpoch.
        val format = SimpleDateFormat("yyyy-MM-dd")
        dobEditText.setText(format.format(calendar.time))
    }

    private fun submit(method: Int) {
        // Nothing is sent once the fragment is detached from its context.
        val context = context ?: return
        if(!Network.checkInternetConnection(context)) {
            Toast.makeText(context, "No Internet Connection", Toast.LENGTH_SHORT).show()
            return
        }

        // First name, primary number and contact type are always sent; each optional field is
        // added only when it is not empty, so blank fields are left out of the request.
        val params = hashMapOf<String, String>()
        params["firstname"] = firstNameEditText.text.toString().trim()
        params["primary_number"] = primaryNumberEditText.text.toString().trim()
        params["contact_type"] = contactType
        lastNameEditText.text.toString().trim().let { lastname ->
            if(lastname != "") params["lastname"] = lastname
        }
        companyEditText.text.toString().trim().let { company ->
            if(company != "") params["company"] = company
        }
        alternateNumberEditText.text.toString().let { number ->
            if(number != "") params["alternate_number"] = number
        }
        emailEditText.text.toString().trim().let { email ->
            if(email != "") params["email"] = email
        }
        dobEditText.text.toString().let { dob ->
            if(dob != "") {
                // The birth date goes out twice: as the text under "BOD" and as epoch text under
                // "birthday".
                params["BOD"] = dob
                params["birthday"] = Date.dateToEpoch(dob).toString()
            }
        }
        relationshipEditText.text.toString().trim().let { relationship ->
            if(relationship != "") params["relationship"] = relationship
        }
        descriptionEditText.text.toString().trim().let { description ->
            if(description != "") params["description"] = description
        }
        groupNameEditText.text.toString().trim().let { name ->
            if(name != "") params["groupName"] = name
        }
        addressEditText.text.toString().trim().let { address ->
            if(address != "") params["address"] = address
        }
        nicknameEditText.text.toString().trim().let { nickname ->
            if(nickname != "") params["nickname"] = nickname
        }
        websiteEditText.text.toString().trim().let { website ->
            if(website != "") params["website"] = website
        }
        gender?.let {params["gender"] = it }
        id?.let { params["id"] = it.toString() }
        // Made visible while the request runs and hidden again only in onError; on success the
        // host's finished() takes over.
        relativeLayout.visibility = View.VISIBLE
        // Both creating and editing use the same URL; only the HTTP method differs.
        VolleyRequest.make(Url.addContact(), method, activity!!, params, object : VolleyResponseListener {
            override fun onResponse(response: String?) {
                // If the fragment has lost its activity when the response arrives, nothing is
                // saved and finished() is not called.
                activity?.let{ activity ->
                    if(method == Request.Method.POST) {
                        try {
                            // For a POST the contact is taken from the response's "data" object; a
                            // parse or insert failure is only logged.
                            val contactJSON = JSONObject(response!!).getJSONObject("data")
                            Contact.singleInsert(contactJSON, activity)
                        } catch (e: Exception) {
                            Logger.error(TAG, "Unable to save contact returned from add contact API", e)
                        }
                    }
                    else {
                        try {
                            // For a PUT the local row is updated from the parameters that were
                            // sent, not from the response; id is known here because PUT is only
                            // chosen when id is set.
                            Contact.update(params, activity, id!!)
                        } catch (e: Exception) {
                            Logger.error(TAG, "Unable to save updated contact", e)
                        }
                    }
                    // Called after either branch, even when the local save failed and was logged.
                    interactionListener?.finished()
                }
            }

            override fun onError(error: VolleyError?) {
                // Both view and activity are checked, since the error can arrive after the
                // fragment has gone; hiding relativeLayout makes the form usable again.
                if(view != null && activity != null) {
                    relativeLayout.visibility = View.GONE
                    Toast.makeText(activity!!, "An error occurred. Please try again later.", Toast.LENGTH_SHORT).show()
                }
            }
        })
    }

    /**
     * Name, number and email errors are all gathered so each field shows its message, but a bad
     * website returns false at once; an empty name with a bad email shows two errors and returns
     * false.
     */
    private fun validate(): Boolean {
        var valid = true
        if(firstNameEditText.text.isEmpty()) {
            firstNameEditText.error = "Name is required"
            valid = false
        }
        if(primaryNumberEditText.text.isEmpty()) {
            primaryNumberEditText.error = "Primary Number is required"
            valid = false
        }

        if(emailEditText.text.isNotEmpty()) {
            if(!InputValidator.isValidEmail(emailEditText.text.toString())) {
                emailEditText.error = "Invalid Email"
                valid = false
            }
        }
        if(websiteEditText.text.isNotEmpty()) {
            if(!InputValidator.isValidUrl(websiteEditText.text.toString())) {
                websiteEditText.error = "Invalid Website URL"
                return false
            }
        }
        return valid
    }

    private fun setSpinners() {
        // "select" is inserted first so its label sits at position 0, the position the gender
        // listener maps to null.
        genderHashMap["select"] = "Select"
        genderHashMap["male"] = "Male"
        genderHashMap["female"] = "Female"
        genderHashMap["other"] = "Other"
        for(item in genderHashMap) genderSpinnerItems.add(item.value)
        val adapter = ArrayAdapter(context!!, android.R.layout.simple_spinner_dropdown_item, genderSpinnerItems)
        genderSpinner.adapter = adapter

        val contactTypeSpinnerItems = arrayListOf<String>()
        // The keys are sent as contact_type; fillFields picks position type minus one, so type 2
        // selects "Self".
        contactTypeHashMap["1"] = "Visible to others"
        contactTypeHashMap["2"] = "Self"

        for(item in contactTypeHashMap) contactTypeSpinnerItems.add(item.value)
        val contactTypeAdapter = ArrayAdapter(context!!, android.R.layout.simple_spinner_dropdown_item, contactTypeSpinnerItems)
        contactTypeSpinner.adapter = contactTypeAdapter

    }

    private fun fillFields(contact: Contact) {
        // When another user added the contact, the type controls are hidden and the selection is
        // not changed; a null type selects position 0.
        if(contact.added_by != null && Profile.global?.user_id != contact.added_by) {
            contactTypeSpinner.visibility = View.GONE
            contactTypeTextView.visibility = View.GONE
        } else contactTypeSpinner.setSelection((contact.type ?: 1)-1)

        id = contact.id
        firstNameEditText.setText(contact.firstName)
        lastNameEditText.setText(contact.lastName)
        companyEditText.setText(contact.company)
        alternateNumberEditText.setText(contact.alternateNumber)
        emailEditText.setText(contact.email)
        relationshipEditText.setText(contact.relationship)
        descriptionEditText.setText(contact.description)
        groupNameEditText.setText(contact.groupName)
        addressEditText.setText(contact.address)
        nicknameEditText.setText(contact.nickname)
        websiteEditText.setText(contact.website)
        // The converted birthday is kept in dateString so onCreateView can start the picker on
        // that date.
        contact.birthday?.let { epoch ->
            dateString = Date.epochToDateFormat(epoch)
            dobEditText.setText(dateString)
        }
        contact.gender?.let { gender ->
            for(item in genderSpinnerItems) {
                // Matching ignores case, so "MALE" selects "Male" at position 1; a value with no
                // match leaves the spinner on "Select".
                if(gender.toLowerCase() == item.toLowerCase()) {
                    genderSpinner.setSelection(genderSpinnerItems.indexOf(item))
                    break
                }
            }
        }
    }

    /**
     * The host activity implements this; onAttach requires it.
     */
    interface OnFragmentInteractionListener {
        fun finished()
    }

    companion object {
        /**
         * Tag passed to Logger.error for failures while saving the contact locally.
         */
        const val TAG = "AddContactFragment"
    }
}
