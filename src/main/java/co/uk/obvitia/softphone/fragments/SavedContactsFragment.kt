/*
 * Shows the saved contacts as a list backed by a Cursor from Contact, with a search field and a
 * two-entry filter spinner. Each search, filter change, delete, fetch or activity result asks
 * Contact.getCursor for a new cursor. The new cursor is swapped into the adapter and the list,
 * empty text, search field and spinner are shown or hidden to match. Row callbacks from the
 * adapter come back here: call and transfer go to the host activity, edit and add open
 * AddContactActivity for a result, and delete needs a confirmation plus a server DELETE before the
 * local removal. The fragment registers with Contact in onCreateView so contactsFetched can
 * refresh the list, and it unregisters in onDestroy. The fields cursor, searchString and type are
 * shared by every refresh, so a refresh keeps the current search and filter.
 */
package co.uk.obvitia.softphone.fragments

import android.app.Activity
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.database.Cursor
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.EditText
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.cardview.widget.CardView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import co.uk.obvitia.softphone.R
import co.uk.obvitia.softphone.activities.AddContactActivity
import co.uk.obvitia.softphone.interfaces.VolleyResponseListener
import co.uk.obvitia.softphone.models.Contact
import co.uk.obvitia.softphone.recyclerview.SavedContactsRecyclerViewAdapter
import co.uk.obvitia.softphone.utilities.Network
import co.uk.obvitia.softphone.utilities.Url
import co.uk.obvitia.softphone.utilities.VolleyRequest

import com.android.volley.Request
import com.android.volley.VolleyError
import com.google.android.material.floatingactionbutton.FloatingActionButton

import java.util.ArrayList
import java.util.LinkedHashMap

/**
 * Acts as the adapter's interaction listener and as a Contact lifecycle listener, so it gets row
 * actions and fetch notifications.
 */
class SavedContactsFragment : Fragment(), SavedContactsRecyclerViewAdapter.OnFragmentInteractionListener,
    Contact.LifeCycleListener {

    var savedContactsRecyclerView : RecyclerView? = null
    var searchEditText : EditText? = null
    var mAdapter: SavedContactsRecyclerViewAdapter? = null
    var noContactsTextView: TextView? = null
    /**
     * The cursor currently bound to mAdapter; each refresh replaces it and passes the old one to
     * Contact.getCursor.
     */
    var cursor: Cursor? = null
    /**
     * Null when all contacts are listed and 2 when the spinner is on its second entry; passed to
     * every getCursor call so refreshes keep the filter.
     */
    var type: Int? = null
    var filterContactsSpinner: Spinner? = null
    private var contactCardView: CardView? = null
    private var contactNumberTextView: TextView? = null
    private var contactInitialsTextView: TextView? = null
    /**
     * Taken from the parent fragment's "Contact_select" argument; when true, typing only digits
     * offers a card that transfers to the typed number.
     */
    private var selectContact = false
    private var interactionListener: OnFragmentInteractionListener? = null
    /**
     * Last text typed while the search field had focus; it is reset to null when the filter
     * changes.
     */
    var searchString: String? = null


    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {

        val mView = inflater.inflate(R.layout.fragment_saved_contacts, container, false)

        // Registered before the first query so a later contactsFetched can refresh this list;
        // onDestroy removes it.
        Contact.registerListener(this)

        savedContactsRecyclerView = mView.findViewById(R.id.savedContactsRecyclerView)
        searchEditText = mView.findViewById(R.id.customNumberEditText)
        val newContactButton = mView.findViewById<FloatingActionButton>(R.id.newContactButton)
        noContactsTextView = mView.findViewById(R.id.noContactsTextView)
        filterContactsSpinner = mView.findViewById(R.id.filterSpinner)
        contactCardView = mView.findViewById(R.id.contactCardView)
        contactNumberTextView = mView.findViewById(R.id.recentCallNumberTextView)
        contactInitialsTextView = mView.findViewById(R.id.recentCallInitialsTextView)

        savedContactsRecyclerView?.layoutManager = LinearLayoutManager(requireContext())

        savedContactsRecyclerView?.itemAnimator = DefaultItemAnimator()

        // A recreated view replaces the cursor of the view before, which is closed first.
        cursor?.close()
        cursor = Contact.getCursor(null, requireContext(), null, null)

        // A null or empty result leaves only the no-contacts text visible, with no search or
        // filter offered.
        if ((cursor == null) || (cursor!!.count <= 0)) {
            savedContactsRecyclerView?.visibility = View.GONE
            noContactsTextView?.visibility = View.VISIBLE
            searchEditText?.visibility = View.GONE
            filterContactsSpinner?.visibility = View.GONE
        }
        // Both flags are read from the parent fragment's arguments, not this fragment's own, and
        // default to false or null when absent.
        selectContact = parentFragment?.arguments?.getBoolean("Contact_select") ?: false

        val transferType = parentFragment?.arguments?.getString("Transfer_type")

        // The adapter gets this fragment as its listener, so row taps arrive at callNumber,
        // editContact, deleteContact and transferCall below.
        mAdapter = SavedContactsRecyclerViewAdapter(context, cursor, this, selectContact, transferType)

        // The host activity is optional; if it does not implement the interface, callNumber and
        // transferCall do nothing.
        if (context is OnFragmentInteractionListener)
            interactionListener = context as OnFragmentInteractionListener

        savedContactsRecyclerView?.adapter = mAdapter

        /**Code to set up the filter spinner*/
        val drop: MutableMap<String, String> = LinkedHashMap()
        // LinkedHashMap keeps insertion order, so "All contacts" is position 0 and "Only me" is
        // position 1, which the spinner handler relies on.
        val filter: MutableList<String> = ArrayList()
        drop["all"] = "All contacts"
        drop["me"] = "Only me"

        for ((_, value) in drop) {
            filter.add(value)
        }

        val adapter: ArrayAdapter<String> =
            ArrayAdapter<String>(context!!, android.R.layout.simple_spinner_dropdown_item, filter)
        filterContactsSpinner?.adapter = adapter

        searchEditText?.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(charSequence: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                // Only edits made while the field has focus re-query, so the spinner handler's
                // clearFocus then setText("") does not trigger a second query here.
                if (searchEditText!!.hasFocus()){
                    searchString = s.toString()
                    cursor = Contact.getCursor(searchString, activity!!, type, cursor)

                    // A null cursor only hides the list; the no-contacts text is left as it was.
                    if (cursor == null) {
                        savedContactsRecyclerView?.visibility = View.INVISIBLE
                    } else {
                        noContactsTextView?.visibility = View.GONE
                        savedContactsRecyclerView?.visibility = View.VISIBLE
                        mAdapter?.changeCursor(cursor!!)
                        mAdapter?.notifyDataSetChanged()
                    }

                    // An empty field hides the card. Any edit that leaves text in it is checked.
                    if (selectContact && s.isNotEmpty()) {
                        val number = s.toString()
                        // Regex.matches needs the whole string to match, so only all-digit input
                        // passes: "0712" shows the card with initials "07", while "07a" hides it.
                        val regex = Regex("^[0-9]*")
                        if (regex.matches(number)) {
                            contactNumberTextView?.text = searchEditText?.text
                            contactInitialsTextView?.text = contactNumberTextView?.text.toString().take(2)
                            contactCardView?.visibility = View.VISIBLE
                            // Returning skips the hide below, so the card stays visible.
                            return
                        }

                    }
                    contactCardView?.visibility = View.GONE
                }
            }

            override fun afterTextChanged(s: Editable?) {
            }
        })

        // The card transfers to the raw typed text, using the transfer type from the parent's
        // arguments.
        contactCardView?.setOnClickListener(
            object : View.OnClickListener{
                override fun onClick(v: View?) {
                    transferCall(searchEditText?.text.toString(), transferType)
                }
            }
        )

        filterContactsSpinner?.onItemSelectedListener = object : AdapterView.OnItemSelectedListener{
            override fun onItemSelected(parent: AdapterView<*>, view: View?, position: Int, id: Long) {

                // Focus is cleared before the text so the TextWatcher ignores the cleared field
                // and this handler does the single re-query.
                searchEditText?.clearFocus()
                searchEditText?.setText("")
                searchString = null

                // Position 1 selects type 2; any other position clears the filter. Both branches
                // drop the search string.
                cursor = if (position == 1) { //If only the saved contacts are to be displayed.
                    type = 2
                    Contact.getCursor(null, activity!!, type, cursor)
                } else {
                    type = null
                    Contact.getCursor(null, activity!!, type, cursor)
                }

                if (cursor == null) {
                    savedContactsRecyclerView?.visibility = View.INVISIBLE
                } else {
                    savedContactsRecyclerView?.visibility = View.VISIBLE
                    mAdapter?.changeCursor(cursor!!)
                    mAdapter?.notifyDataSetChanged()
                }
            }

            override fun onNothingSelected(parent: AdapterView<*>) {

            }


        }

        // The result comes back to onActivityResult under REQUEST_CODE_ADD_CONTACT.
        newContactButton.setOnClickListener(
            object : View.OnClickListener{
                override fun onClick(v: View?) {
                    val goToNewContact = Intent(activity!!.applicationContext, AddContactActivity::class.java)

                    startActivityForResult(goToNewContact, REQUEST_CODE_ADD_CONTACT)
                }
            }
        )

        // Any touch on the list hides the soft keyboard; returning false leaves the touch for the
        // RecyclerView to scroll or click.
        savedContactsRecyclerView?.setOnTouchListener(
            object : View.OnTouchListener {
                override fun onTouch(v: View?, event: MotionEvent?): Boolean {
                    val inputManager = activity!!.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                    inputManager.hideSoftInputFromWindow(activity!!.window.decorView.rootView.windowToken, 0)
                    return false
                }
            }
        )

        savedContactsRecyclerView?.addOnScrollListener(
            object : RecyclerView.OnScrollListener() {
                override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                    super.onScrolled(recyclerView, dx, dy)
                    // Scrolling down hides the button and scrolling up shows it; a zero dy leaves
                    // it unchanged.
                    if (dy > 0)
                        newContactButton.hide()
                    else if (dy < 0) {
                        newContactButton.show()
                    }
                }
            }
        )

        return mView
    }

    override fun callNumber(number: String) {
        interactionListener?.callNumber(number)
    }

    /**
     * Opens the same activity used for adding, carrying the number and contact as extras, with a
     * distinct request code so the result toast differs.
     */
    override fun editContact(number: String, contact: Contact) {
        val goToEditContact = Intent(activity!!.applicationContext, AddContactActivity::class.java)
        goToEditContact.putExtra("number", number)
        goToEditContact.putExtra("contact", contact)
        startActivityForResult(goToEditContact, REQUEST_CODE_EDIT_CONTACT)
    }

    /**
     * Returns early with no view or activity, and with only a toast when Network reports no
     * connection, so no dialog or request is made offline.
     */
    override fun deleteContact(id: Int) {
        if (view == null) return
        val activity = activity ?: return

        if (!Network.checkInternetConnection(activity)) {
            Toast.makeText(activity, "No internet connection", Toast.LENGTH_SHORT).show()
            return
        }

        AlertDialog.Builder(requireContext())
            .setTitle(R.string.warning)
            .setMessage("Are you sure you want to delete this contact?")
            .setNegativeButton("Yes",
                object : DialogInterface.OnClickListener{
                    override fun onClick(dialog: DialogInterface?, which: Int) {
                        val url = Url.deleteContacts(id)

                        VolleyRequest.make(url, Request.Method.DELETE, context!!, null,
                            object : VolleyResponseListener{
                                // The local row is removed only after the server answers, then the
                                // list is re-queried with the current search and filter and
                                // updated on the UI thread.
                                override fun onResponse(response: String?) {
                                    Contact.deleteContact(id, activity.applicationContext)
                                    val newCursor = Contact.getCursor(searchString, activity, type, cursor)
                                    activity.runOnUiThread(
                                        Runnable {
                                            if (newCursor != null) {
                                                cursor = newCursor
                                                mAdapter?.changeCursor(newCursor)
                                                mAdapter?.notifyDataSetChanged()
                                                savedContactsRecyclerView?.visibility = View.VISIBLE
                                                noContactsTextView?.visibility = View.GONE
                                                searchEditText?.visibility = View.VISIBLE
                                            } else {
                                                noContactsTextView?.visibility = View.VISIBLE
                                                savedContactsRecyclerView?.visibility = View.GONE

                                                // When a search or filter emptied the list, the
                                                // search field and spinner stay visible so the user
                                                // can change them; otherwise both are hidden.
                                                if (searchString == null && type == null){
                                                    searchEditText?.visibility = View.GONE
                                                    filterContactsSpinner?.visibility = View.GONE
                                                }
                                            }
                                        }
                                    )

                                }

                                // On failure only a toast appears; the local contact and the list
                                // are left unchanged.
                                override fun onError(error: VolleyError?) {
                                    Toast.makeText(activity, "An Error Occurred", Toast.LENGTH_SHORT).show()
                                }

                            })

                    }
                })
            .setPositiveButton("No") { dialog, which ->
                dialog.dismiss()
            }
            .setIcon(android.R.drawable.ic_dialog_alert)
            .show()

    }

    override fun transferCall(number: String, transferType: String?) {
        interactionListener?.transferCall(number, transferType)
    }

    /**
     * Called by Contact when contacts have been fetched; it is ignored once the fragment has no
     * activity or view, and the UI changes are posted to the UI thread.
     */
    override fun contactsFetched() {
        super.contactsFetched()

        activity ?: return
        if (view == null) return

        // The query uses the current search and filter so the refreshed list matches what the user
        // had selected.
        val newCursor = Contact.getCursor(searchString, activity!!, type, cursor)

        activity!!.runOnUiThread(
            Runnable {
                if (newCursor != null) {
                    cursor = newCursor
                    mAdapter?.changeCursor(newCursor)
                    mAdapter?.notifyDataSetChanged()
                    savedContactsRecyclerView?.visibility = View.VISIBLE
                    noContactsTextView?.visibility = View.GONE
                    searchEditText?.visibility = View.VISIBLE
                } else {
                    noContactsTextView?.visibility = View.VISIBLE
                    savedContactsRecyclerView?.visibility = View.GONE
                    // As after a delete, the search field stays while a search or filter emptied
                    // the list, so it can be changed.
                    if (searchString == null && type == null)
                        searchEditText?.visibility = View.GONE
                }
            }
        )
    }

    /**
     * Unregistering stops further contactsFetched calls, and the current cursor is closed through
     * Contact.
     */
    override fun onDestroy() {
        super.onDestroy()

        Contact.unregisterListener(this)

        if (cursor != null){
            Contact.closeCursor(cursor!!, activity!!)
        }
    }

    /**Function to take care of what happens when we get a result back from a new activity */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {

        activity ?: return

        if (resultCode == Activity.RESULT_OK){

            // After an add or edit, the list is reset to all contacts with no search. That is why
            // the spinner returns to position 0 and the text is cleared below.
            cursor = Contact.getCursor(null, activity!!.applicationContext, null, cursor)

            // A null cursor here throws instead of showing an empty list.
            if (cursor == null) throw NullPointerException()

            savedContactsRecyclerView?.visibility = View.VISIBLE
            noContactsTextView?.visibility = View.GONE
            searchEditText?.visibility = View.VISIBLE
            filterContactsSpinner?.visibility = View.VISIBLE
            filterContactsSpinner?.setSelection(0)
            searchEditText?.setText("")

            // Both request codes rebind the adapter the same way and differ only in the toast
            // text.
            when(requestCode){
                REQUEST_CODE_ADD_CONTACT -> {
                    mAdapter?.changeCursor(cursor!!)
                    mAdapter?.notifyDataSetChanged()
                    Toast.makeText(activity, "Contact Added", Toast.LENGTH_SHORT).show()
                }
                REQUEST_CODE_EDIT_CONTACT -> {
                    mAdapter?.changeCursor(cursor!!)
                    mAdapter?.notifyDataSetChanged()
                    Toast.makeText(activity, "Contact Updated", Toast.LENGTH_SHORT).show()
                }
            }
        }

    }

    /**An interface used for the parent activity to implement the methods in this class */
    interface OnFragmentInteractionListener {
        /**
         * Called for a tapped contact's number when the host activity implements this interface.
         */
        fun callNumber(number: String)
        /**
         * Receives the number and the transfer type taken from the parent fragment's arguments.
         */
        fun transferCall(number: String, transferType: String?)
    }

    companion object {
        const val TAG = "ContactsFragment"

        /**
         * These codes let onActivityResult tell an add result from an edit result.
         */
        private const val REQUEST_CODE_ADD_CONTACT = 100
        private const val REQUEST_CODE_EDIT_CONTACT = 101
    }
}
