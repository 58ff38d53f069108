/*
 * Shows the call log in a RecyclerView with a search box and lets a row start a call or save its
 * number as a contact. onCreateView loads the first CallLog cursor, collects extension numbers for
 * CallLogRecyclerViewAdapter and asks the host to clear missed-call state. Each keystroke
 * re-queries CallLog with the typed text plus the numbers of contacts whose names match it. The
 * callLogCursor field is shared by the search, onActivityResult and onDestroy. Calls and
 * missed-call clearing go to the host activity through OnFragmentInteractionListener.
 */
package co.uk.obvitia.softphone.fragments

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.database.Cursor
import android.os.Bundle
import android.provider.ContactsContract
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import co.uk.obvitia.softphone.R
import co.uk.obvitia.softphone.activities.AddContactActivity
import co.uk.obvitia.softphone.models.CallLog
import co.uk.obvitia.softphone.models.Extension
import co.uk.obvitia.softphone.models.PhoneContact
import co.uk.obvitia.softphone.recyclerview.CallLogRecyclerViewAdapter

import java.util.ArrayList

class HistoryFragment : Fragment(), CallLogRecyclerViewAdapter.OnFragmentInteractionListener {

    private var viewAdapter: CallLogRecyclerViewAdapter? = null
    private lateinit var viewManager: RecyclerView.LayoutManager
    private var recyclerView: RecyclerView? = null
    private var interactionListener: OnFragmentInteractionListener? = null
    private var callLogCursor : Cursor ? = null
    private var searchString = ""
    private var searchEditText: EditText? = null

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        val root =inflater.inflate(R.layout.fragment_history, container, false)
        searchEditText = root.findViewById(R.id.searchEditText)

        /* Get the cursor for all call logs*/
        callLogCursor?.close()
        // The first query has no search text and no earlier cursor, and it uses the application
        // context.
        callLogCursor = CallLog.getCursor(null, activity!!.applicationContext, null)

        // The search box is hidden when the cursor is null or has no rows, so it shows only when
        // there is history to search.
        if (callLogCursor != null && callLogCursor!!.count > 0) {
        }
        else{
            searchEditText?.visibility = View.GONE
        }

        // Each extension adds its phoneIntercom and, when present, its eid, so each extension adds
        // one or two numbers. A null result from Extension.get leaves the list empty.
        val listOfNumbers = ArrayList<String>()
        val extensions = Extension.get(requireContext())
        extensions?.forEach {
            if(it.eid != null){
                listOfNumbers.add(it.eid!!)
            }
            listOfNumbers.add(it.phoneIntercom)
        }
        viewManager = LinearLayoutManager(activity)
        viewAdapter = CallLogRecyclerViewAdapter(activity!!.applicationContext, callLogCursor, this, listOfNumbers)

        /*Get the UI listener interface*/
        if(context is OnFragmentInteractionListener) interactionListener = context as OnFragmentInteractionListener
        // Runs every time the view is created, so opening this screen asks the host to clear
        // missed calls.
        interactionListener?.clearMissedCallsHashMapAndDismissNotification()


        recyclerView = root.findViewById<RecyclerView>(R.id.callLogsRecyclerView).apply {
            setHasFixedSize(true)
            layoutManager = viewManager
            adapter = viewAdapter
        }

        searchEditText?.addTextChangedListener(object: TextWatcher {
            override fun afterTextChanged(s: Editable?) {
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                searchString = s.toString()
                // Stays null when the contact-name lookup throws, so the call-log search then uses
                // only the typed text.
                var nameNumberSet : Set<String>? = null
                try{
                    nameNumberSet = PhoneContact.getNumbersFromName(searchString, requireContext())
                }catch (ex : Exception){
                    // Search without contact-name matches if the lookup fails
                }

                callLogCursor = CallLog.getCursor(searchString, activity!!, callLogCursor, nameNumberSet)
                // A null cursor leaves the adapter showing its previous results.
                callLogCursor?.let {
                    viewAdapter?.changeCursor(it)
                    viewAdapter?.notifyDataSetChanged()
                }
            }
        })

        return root
    }

    override fun callNumber(number: String) {
        interactionListener?.callNumber(number)
    }

    override fun addContact(number: String, isSavedInDevice: Boolean) {
        // A number already saved on the device goes straight to AddContactActivity. Otherwise the
        // user picks a destination from PhoneContact.options.
        if (isSavedInDevice) {
            val intent = Intent(context, AddContactActivity::class.java)
            intent.putExtra("number", number)
            startActivityForResult(intent, REQUEST_CODE_ADD_CONTACT)
        } else {
            // The options are built on first use and reused afterwards.
            if (PhoneContact.options.isEmpty()) {
                PhoneContact.setUpOptions()
            }
            val builder = AlertDialog.Builder(requireContext())
            builder.setTitle("Add Contact To")
            // Index 0 opens AddContactActivity. Any other index opens the system contact editor
            // with the number filled in, under request code 1.
            builder.setItems(PhoneContact.options.toTypedArray(),
                DialogInterface.OnClickListener { di, i ->
                    if (i == 0) {
                        val intent = Intent(context, AddContactActivity::class.java)
                        intent.putExtra("number", number)
                        startActivityForResult(intent, REQUEST_CODE_ADD_CONTACT)
                    } else {
                        val insertIntent = Intent(Intent.ACTION_INSERT)
                        insertIntent.type = ContactsContract.RawContacts.CONTENT_TYPE
                        insertIntent.putExtra(ContactsContract.Intents.Insert.PHONE, number)
                        startActivityForResult(insertIntent, 1)
                    }
                })
            builder.show()
        }

    }

    override fun onDestroy() {
        super.onDestroy()
        // The last cursor is closed in onDestroy. A recreated view of this same fragment closes the
        // one before it when it opens its own.
        callLogCursor?.let { CallLog.closeCursor(it, activity!!) }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Any successful result re-queries the call log with no search text. Only
        // REQUEST_CODE_ADD_CONTACT swaps the new cursor into the adapter and shows the toast, so a
        // result for request code 1 updates only the field.
        if(activity != null && resultCode == Activity.RESULT_OK){
            callLogCursor = CallLog.getCursor(null, activity!!.applicationContext, callLogCursor)
            when(requestCode){
                REQUEST_CODE_ADD_CONTACT ->{
                    viewAdapter?.changeCursor(callLogCursor!!)
                    viewAdapter?.notifyDataSetChanged()
                    Toast.makeText(activity, "Contact Added", Toast.LENGTH_SHORT).show()
                }
            }
        }
    }

    companion object {
        const val TAG = "HistoryFragment"
        /**
         * Tells AddContactActivity results apart from the system editor's, which use request code
         * 1.
         */
        private const val REQUEST_CODE_ADD_CONTACT = 100
    }

    /**
     * The host activity implements this; if it does not, call requests and missed-call clearing
     * are dropped.
     */
    interface OnFragmentInteractionListener {
        fun callNumber(number: String)
        fun clearMissedCallsHashMapAndDismissNotification()
    }
}
