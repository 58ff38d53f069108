/*
 * Shows the device's contacts in a searchable list, but only once READ_CONTACTS has been granted.
 * onCreateView inflates the layout and chooses which of three views to show: the permission
 * prompt, the no-contacts message or the list. It then builds the adapter over a contacts cursor,
 * which may be null. Typing in the search box while it has focus runs a new contacts query with
 * the typed text and swaps the adapter's cursor. Granting permission later, through
 * onRequestPermissionsResult, builds a new adapter. Calls and transfers picked in the list are
 * passed on to the host activity, which onAttach requires to implement
 * OnFragmentInteractionListener.
 */
package co.uk.obvitia.softphone.fragments

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.database.Cursor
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
import co.uk.obvitia.softphone.models.PhoneContact
import co.uk.obvitia.softphone.recyclerview.PhoneContactsRecyclerViewAdapter
import com.google.android.material.floatingactionbutton.FloatingActionButton

/**
 * Acts as the adapter's InteractionListener, so row actions come back here and are forwarded to
 * the host.
 */
class PhoneContactsFragment : Fragment(), PhoneContactsRecyclerViewAdapter.InteractionListener {

    private var noPermissionTextView: TextView? = null
    private var permissionConstraintLayout: ConstraintLayout? = null
    private var noContactsTextView: TextView? = null
    private var searchEditText: EditText? = null
    private var phoneContactsRecyclerView: RecyclerView? = null
    private var mAdapter: PhoneContactsRecyclerViewAdapter? = null
    /**
     * Holds the latest contacts query result. It is null when permission is missing, when the
     * query threw, or when the query returned null.
     */
    private var cursor: Cursor? = null
    private var interactionListener: OnFragmentInteractionListener? = null
    private var newContactButton: FloatingActionButton? = null
    /**
     * Holds the last text typed while the search box had focus.
     */
    private var searchString = ""

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val v = inflater.inflate(R.layout.fragment_phone_contacts, container, false)

        findAndSetViews(v)

        // Tapping the no-permission text asks the system for READ_CONTACTS. The answer arrives in
        // onRequestPermissionsResult with request code 10.
        noPermissionTextView!!.setOnClickListener {
            requestPermissions(arrayOf(Manifest.permission.READ_CONTACTS), PERMISSION_REQUEST_CODE_CONTACTS)
        }

        if (ContextCompat.checkSelfPermission(requireContext(),
                        Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED) {
            phoneContactsRecyclerView!!.visibility = View.GONE
            searchEditText!!.visibility = View.GONE
            permissionConstraintLayout!!.visibility = View.VISIBLE
        } else {
            // Any exception from the query is treated the same as a missing cursor, so a failing
            // query shows the no-contacts message instead of propagating.
            cursor = try {
                PhoneContact.getPhoneContactsCursor(requireContext())
            } catch (e: Exception) {
                null
            }

            if (cursor == null) {
                noContactsTextView!!.visibility = View.VISIBLE
                searchEditText!!.visibility = View.GONE
            }
        }

        // Hides the new-contact button while the list scrolls down (dy > 0) and shows it again on
        // upward scroll. When dy is 0 the button stays as it is.
        phoneContactsRecyclerView?.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)
                if (dy > 0) {
                    newContactButton?.hide()
                } else if (dy < 0) {
                    newContactButton?.show()
                }
            }
        })

        newContactButton?.setOnClickListener {
            // ACTION_INSERT with the raw-contact MIME type asks the system to open a new-contact
            // editor. Request code 1 is not handled in this fragment.
            val intent = Intent(Intent.ACTION_INSERT)
            intent.type = ContactsContract.RawContacts.CONTENT_TYPE
            startActivityForResult(intent, 1)
        }

        phoneContactsRecyclerView!!.layoutManager = LinearLayoutManager(requireContext())
        phoneContactsRecyclerView!!.itemAnimator = DefaultItemAnimator()
        // Both values are read from the parent fragment's arguments. With no parent or no
        // arguments, selection mode is off and the transfer type is null.
        val isContactSelect = parentFragment?.arguments?.getBoolean("Contact_select") ?: false
        val transferType  = parentFragment?.arguments?.getString("Transfer_type")

        // The adapter is built even when cursor is null, so the list has an adapter in every
        // branch above.
        mAdapter = PhoneContactsRecyclerViewAdapter(
                context, this.cursor, this@PhoneContactsFragment,isContactSelect,transferType)

        phoneContactsRecyclerView!!.adapter = mAdapter

        searchEditText!!.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                // Only edits made while the field has focus trigger a query, so text changes made
                // without focus do not run one.
                if (searchEditText!!.hasFocus()) {
                    searchString = s.toString()

                    // Each change runs a fresh query on the whole current text. For example,
                    // typing "an" runs one query for "a" and then one for "an".
                    cursor = try {
                        PhoneContact.getPhoneContactsCursor(activity!!, searchString)
                    } catch (e: Exception) {
                        null
                    }

                    // When the query returns null, the adapter keeps its previous cursor and the
                    // list is only hidden.
                    if (cursor == null) {
                        phoneContactsRecyclerView?.visibility = View.INVISIBLE
                    } else {
                        phoneContactsRecyclerView?.visibility = View.VISIBLE
                        mAdapter?.changeCursor(cursor!!)
                        mAdapter?.notifyDataSetChanged()
                    }
                }
            }

            override fun afterTextChanged(s: Editable?) {}
        })

        return v
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // The cursor opened with this view is closed with it.
        cursor?.close()
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)

        // onAttach runs before onCreateView, so interactionListener is set before any row can call
        // back. A host without the interface fails at attach time.
        if (context is OnFragmentInteractionListener) {
            interactionListener = context
        } else {
            throw RuntimeException("$context must implement OnFragmentInteractionListener")
        }
    }

    private fun findAndSetViews(v: View) {
        noPermissionTextView = v.findViewById(R.id.noPermissionTextView)
        permissionConstraintLayout = v.findViewById(R.id.permissionConstraintLayout)
        noContactsTextView = v.findViewById(R.id.noContactsTextView)
        searchEditText = v.findViewById(R.id.searchEditText)
        phoneContactsRecyclerView = v.findViewById(R.id.phoneContactsRecyclerView)
        newContactButton =v.findViewById(R.id.newContactButton)
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {

        // The result can arrive when the fragment has no view, and the view fields would then
        // refer to stale views, so nothing is updated.
        if (view == null) {
            return
        }
        when (requestCode) {
            PERMISSION_REQUEST_CODE_CONTACTS -> {
                // Only the first result is checked, which matches the single permission that is
                // requested.
                if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    permissionConstraintLayout?.visibility = View.GONE

                    cursor = try {
                        PhoneContact.getPhoneContactsCursor(requireContext())
                    } catch (e: Exception) {
                        null
                    }

                    if (cursor == null) {
                        phoneContactsRecyclerView?.visibility = View.GONE
                        noContactsTextView?.visibility = View.VISIBLE
                    } else {
                        // Repeats the argument lookup from onCreateView because a new adapter is
                        // built over the new cursor.
                        val isContactSelect = parentFragment?.arguments?.getBoolean("Contact_select") ?: false
                        val transferType  = parentFragment?.arguments?.getString("Transfer_type")
                        // Replaces the adapter created in onCreateView, which was built with a
                        // null cursor because permission was missing at that time.
                        mAdapter = PhoneContactsRecyclerViewAdapter(
                                context, cursor, this@PhoneContactsFragment,isContactSelect,transferType)

                        phoneContactsRecyclerView?.visibility = View.VISIBLE
                        noContactsTextView?.visibility = View.GONE
                        permissionConstraintLayout?.visibility = View.GONE

                        phoneContactsRecyclerView?.adapter = mAdapter
                        // The search field stays hidden while permission is missing and is shown
                        // again only once contacts have loaded.
                        searchEditText?.visibility = View.VISIBLE
                    }

                } else {
                    // Permanently denied: the prompt can no longer be shown, so hide the retry link
                    if (permissions.isNotEmpty() && !shouldShowRequestPermissionRationale(permissions[0])) {
                        noPermissionTextView?.visibility = View.GONE
                    }
                }
            }
        }
    }

    override fun callNumber(number: String) {
        interactionListener?.callNumber(number)
    }

    /**
     * The number must be non-null here, or the !! throws. The transfer type is passed on even when
     * it is null.
     */
    override fun transferCall(number: String?,transferType: String?) {
        interactionListener?.transferCall(number!!,transferType)
    }

    /**
     * The contract the host activity must implement to receive call and transfer requests from the
     * list.
     */
    interface OnFragmentInteractionListener {
        fun callNumber(number: String)
        fun transferCall(number:String,transferType: String?)
    }

    companion object {
        /**
         * Links the permission request made from the no-permission text to its branch in
         * onRequestPermissionsResult.
         */
        private const val PERMISSION_REQUEST_CODE_CONTACTS = 10
    }
}
