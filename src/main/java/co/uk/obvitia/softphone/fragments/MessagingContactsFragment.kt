/*
 * Lists the user's messaging contacts, lets typing filter them, and offers a raw-number row and a
 * device contact picker for starting a conversation. In onCreateView the adapter is built from
 * Contact.get and shared with the text watcher, which filters it and shows the custom-number row
 * only for digit-only input. The picker button first checks READ_CONTACTS. Without it,
 * onRequestPermissionsResult opens the picker once access is granted, and onActivityResult then
 * queries the picked contact's phone rows and shows a choice dialog. Both the custom-number row
 * and the dialog open MainActivity with the chosen number in the
 * "MainActivity:MessageConversationToDisplay" extra.
 */
package co.uk.obvitia.softphone.fragments

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.database.Cursor
import android.net.Uri
import android.os.Bundle
import android.provider.ContactsContract
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import co.uk.obvitia.softphone.R
import co.uk.obvitia.softphone.activities.MainActivity
import co.uk.obvitia.softphone.models.Contact
import co.uk.obvitia.softphone.recyclerview.MessagingContactsRecyclerViewAdapter
import co.uk.obvitia.softphone.utilities.Storage
import com.google.android.material.snackbar.Snackbar
import kotlin.text.Regex

class MessagingContactsFragment : Fragment() {

    companion object {
        const val TAG = "MessagingContactsFragment"
    }

    /**
     * Set from the inflated layout in onCreateView; stays null until then, so all later uses go
     * through safe calls.
     */
    var messageContactsRecyclerView: RecyclerView? = null
    /**
     * Left null when Contact.get returns null; the text watcher's safe call then makes filtering a
     * no-op.
     */
    private var mAdapter: MessagingContactsRecyclerViewAdapter? = null
    /**
     * Identifies the picker result in onActivityResult; it must differ from the permission request
     * code so the two callbacks never act on each other's results.
     */
    private val REQUEST_CODE_CONTACTS = 10
    private val PERMISSION_REQUEST_CODE_CONTACTS = 100

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // Inflate the contact layout for listing messaging contacts
        val view = inflater.inflate(R.layout.fragment_messaging_contacts, container, false)

        messageContactsRecyclerView = view.findViewById(R.id.messageContactsRecyclerView)

        // The non-null assertion makes inflation fail at once if the layout lacks this button.
        var messagingContactsButton = view.findViewById<View>(
            R.id.messagingContactsButton
        )!!

        messagingContactsButton.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                // With the permission missing, the picker is not opened here. It is opened from
                // onRequestPermissionsResult only if the user grants access.
                if (ContextCompat.checkSelfPermission(
                        requireContext(),
                        Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED) {
                    requestPermissions(arrayOf(Manifest.permission.READ_CONTACTS), PERMISSION_REQUEST_CODE_CONTACTS)
                } else {
                    val contactPickerIntent = Intent(
                        Intent.ACTION_PICK,
                        ContactsContract.Contacts.CONTENT_URI
                    )

                    // The picked contact comes back through onActivityResult, matched by
                    // REQUEST_CODE_CONTACTS.
                    startActivityForResult(contactPickerIntent, REQUEST_CODE_CONTACTS)
                }
            }
        })

        var customNumberEditText = view.findViewById<EditText>(R.id.customNumberEditText)!!
        var customNumberView = view.findViewById<ConstraintLayout>(R.id.customNumberView)
        var customNumber = view.findViewById<TextView>(R.id.customNumberTextView)
        var contactInitialsTextView = view.findViewById<TextView>(R.id.contactInitialsTextView)
        var noContactsTextView = view.findViewById<TextView>(R.id.noContactsTextView)

        customNumberView.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                // Sends the row's displayed text. The text watcher copies it from the edit field
                // only while the input is all digits, so the extra is always a digit string.
                var contactIntent = Intent(activity!!.getApplicationContext(), MainActivity::class.java)
                contactIntent.putExtra(
                    "MainActivity:MessageConversationToDisplay",
                    customNumber.text.toString()
                )
                startActivity(contactIntent)
            }
        })

        // set a LinearLayoutManager with default vertical orientation.
        messageContactsRecyclerView?.layoutManager = LinearLayoutManager(requireContext())
        messageContactsRecyclerView?.itemAnimator = DefaultItemAnimator()

        // Load the available contacts to display on the UI.
        var contacts = Contact.get(null, activity!!)

        if (contacts != null) {
            noContactsTextView.visibility = View.GONE

            // Use this adapter to create the new views (invoked by the layout manager)
            mAdapter = MessagingContactsRecyclerViewAdapter(contacts, requireContext())

            messageContactsRecyclerView?.visibility = View.VISIBLE
        } else {
            messageContactsRecyclerView?.visibility = View.GONE
            noContactsTextView.visibility = View.VISIBLE
        }

        // Assigned on both branches, so the list has no adapter when contacts is null.
        messageContactsRecyclerView?.adapter = mAdapter

        customNumberEditText.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {}

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                // Every keystroke refilters the list, including non-digit text that hides the
                // custom row below.
                mAdapter?.filter?.filter(s)

                // matches() must match the whole text, so any non-digit hides the custom entry.
                // The emptiness guard also hides it when the field is cleared.
                if (s.isNotEmpty() && s.toString().matches(Regex("^[0-9]*"))) {
                    customNumber.text = customNumberEditText.text
                    // The initials bubble shows the first two digits, for example "07" for
                    // "07700". It shows a single digit when only one has been typed.
                    contactInitialsTextView.setText(customNumber.text.toString().take(2))
                    customNumberView.visibility = View.VISIBLE
                } else {
                    customNumberView.visibility = View.GONE
                }
            }
        })

        return view
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        if (requestCode == REQUEST_CODE_CONTACTS && resultCode == Activity.RESULT_OK) {
            if (data != null) {
                // Without a content URI there is no contact to query, so the method returns early.
                val contactUri: Uri = data.data ?: return

                // The picked contact's last path segment is used as its id. The query below
                // matches it against Phone.CONTACT_ID to get one row per stored phone number.
                val contactId: String = contactUri.lastPathSegment.toString()

                // Query contact number from contact id
                var contactCursor: Cursor? = activity!!.contentResolver.query(
                    ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                    null,
                    "${ContactsContract.CommonDataKinds.Phone.CONTACT_ID} = ?",
                    Array(1) {"$contactId"},
                    null
                )

                // A contact with no phone numbers gives zero rows, so no dialog appears and
                // nothing happens apart from closing the cursor.
                if (contactCursor != null && contactCursor.count > 0) {
                    if (contactCursor.moveToFirst()) {
                        // Sized to the row count, so the index i below fills each slot exactly
                        // once while walking from first to last row.
                        val phoneNumbers = arrayOfNulls<CharSequence>(contactCursor.count)

                        var i = 0

                        while (!contactCursor.isAfterLast()) {
                            // Converts the numeric TYPE column into its display label, such as
                            // "Mobile", and passes an empty custom label.
                            val numberType: String = ContactsContract.CommonDataKinds.Phone.getTypeLabel(
                                resources, contactCursor.getInt(
                                    contactCursor.getColumnIndex(
                                        ContactsContract.CommonDataKinds.Phone.TYPE)
                                    ), "")
                                    .toString()

                            val number: String = contactCursor.getString(
                                contactCursor.getColumnIndexOrThrow(
                                ContactsContract.CommonDataKinds.Phone.NUMBER)).toString()

                            // Builds the "label: number" text that the dialog's click handler
                            // later splits at the first colon.
                            phoneNumbers[i++] = "${numberType}: ${number}"

                            contactCursor.moveToNext()
                        }

                        val builder: AlertDialog.Builder = AlertDialog.Builder(activity!!)

                        // The dialog box title.
                        builder.setTitle("Select number")

                        // The dialog box body.
                        builder.setItems(phoneNumbers, object : DialogInterface.OnClickListener {
                            // i is the position of the tapped item, which indexes the same
                            // phoneNumbers array shown in the dialog.
                            override fun onClick(di: DialogInterface, i: Int) {
                                var number = phoneNumbers[i].toString()
                                var numberIndex = number.indexOf(":")
                                // Relies on the "label: number" format built above. The first
                                // colon plus the following space are skipped. "Mobile: 07700
                                // 900123" becomes "07700 900123", and the filter below turns that
                                // into "07700900123".
                                number = number.substring(numberIndex+2)

                                // Remove anything which is not a valid set of characters.
                                number = number.replace(Regex("[^0-9:#,]"), "")

                                var contactIntent = Intent(Storage.applicationContext, MainActivity::class.java)
                                contactIntent.putExtra("MainActivity:MessageConversationToDisplay", number)
                                // The activity is started from the application context rather than
                                // an Activity, which requires FLAG_ACTIVITY_NEW_TASK.
                                contactIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                                ContextCompat.startActivity(activity!!.getApplicationContext(), contactIntent, null)
                            }
                        })

                        // Create the dialog box.
                        var dialog: AlertDialog = builder.create()
                        // Ties the dialog to the hosting activity.
                        dialog.setOwnerActivity(activity!!)

                        // Show the dialog box.
                        dialog.show()
                    }
                }
                // Runs whether or not a dialog was shown. The dialog reads only the copied
                // phoneNumbers strings, so closing the cursor here does not affect it.
                contactCursor?.close()
            }
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        if (requestCode == PERMISSION_REQUEST_CODE_CONTACTS) {
            // An empty grantResults array means the request was interrupted, so it is handled like
            // a denial.
            if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                val contactPickerIntent = Intent(
                    Intent.ACTION_PICK,
                    ContactsContract.Contacts.CONTENT_URI
                )

                startActivityForResult(contactPickerIntent, REQUEST_CODE_CONTACTS)
            } else {
                // The message attaches to the activity's root content view. It is skipped when the
                // fragment has no activity.
                activity?.findViewById<View>(android.R.id.content)?.let { view ->
                    val snackBar = Snackbar.make(
                        view,
                        "Contacts permission is required to use this feature.",
                        Snackbar.LENGTH_LONG
                    )
                    snackBar.show()
                }
            }
        }
    }
}
