/*
 * Shows cloud contacts from a cursor supplied by ZohoContact in a RecyclerView, with search and
 * pull-to-refresh. The fragment is registered as ZohoContact's listener while its view exists. A
 * refresh calls fetchContacts, and results arrive through contactsFetched or contactsFetchError;
 * the first requeries the cursor with the current search text, and both reset the refresh UI once
 * loading ends. Row actions come back through the adapter's InteractionListener and are forwarded
 * to the host activity, which onAttach requires to implement OnFragmentInteractionListener.
 */
package co.uk.obvitia.softphone.fragments

import android.content.Context
import android.database.Cursor
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.Toast

import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import co.uk.obvitia.softphone.R
import co.uk.obvitia.softphone.models.ZohoContact
import co.uk.obvitia.softphone.recyclerview.CloudContactsRecyclerViewAdapter

import com.android.volley.VolleyError

class CloudContactsFragment : Fragment(), ZohoContact.LifeCycleListener, CloudContactsRecyclerViewAdapter.InteractionListener {
    private var mAdapter: CloudContactsRecyclerViewAdapter? = null
    /**
     * True from the start of a refresh until the last page arrives or an error occurs; it blocks
     * overlapping fetches.
     */
    private var isLoading = false
    private var cloudContactsRecyclerView: RecyclerView? = null
    private var swipeRefreshLayout: SwipeRefreshLayout? = null
    private var searchEditText: EditText? = null
    private var contactsCursor: Cursor? = null
    /**
     * Current search text, reused when fetched results requery the cursor so that the filter
     * survives a refresh.
     */
    private var searchString = ""

    interface OnFragmentInteractionListener {
        fun callNumber(number: String)
        fun transferCall(number: String, transferType: String?)
    }

    private var interactionListener: OnFragmentInteractionListener? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view: View = inflater.inflate(R.layout.fragment_cloud_contacts, container, false)
        // Registered here and removed in onDestroyView, so callbacks follow the view's lifetime;
        // the callbacks still check view and context before acting.
        ZohoContact.registerListener(this)

        cloudContactsRecyclerView = view.findViewById(R.id.cloudContactsRecyclerView)
        swipeRefreshLayout = view.findViewById(R.id.swipeRefreshLayout)
        searchEditText = view.findViewById(R.id.searchEditText)
        cloudContactsRecyclerView?.layoutManager = LinearLayoutManager(requireContext())
        cloudContactsRecyclerView?.itemAnimator = DefaultItemAnimator()
        contactsCursor = ZohoContact.getCursor(context!!)
        mAdapter = CloudContactsRecyclerViewAdapter(contactsCursor, context!!, this)
        cloudContactsRecyclerView!!.adapter = mAdapter
        // Disabling the layout while loading stops further pulls. It is re-enabled in
        // contactsFetched once hasMore is false, or in contactsFetchError.
        swipeRefreshLayout!!.setOnRefreshListener {
            if (!isLoading) {
                isLoading = true
                swipeRefreshLayout!!.isRefreshing = true
                swipeRefreshLayout!!.isEnabled = false
                ZohoContact.fetchContacts(context!!)
            }
        }

        searchEditText?.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                // Only changes made while the field has focus trigger a query; text changes
                // without focus are ignored.
                if (searchEditText!!.hasFocus()) {
                    searchString = s.toString()
                    contactsCursor = ZohoContact.getCursor(activity!!, searchString, contactsCursor)
                    contactsCursor = ZohoContact.getCursor(activity!!, searchString, contactsCursor)
                    // A null cursor hides the list without calling changeCursor, so the adapter
                    // keeps its previous cursor.
                    if (contactsCursor == null) {
                        cloudContactsRecyclerView!!.visibility = View.GONE
                    } else {
                        mAdapter?.changeCursor(contactsCursor!!)
                        mAdapter?.notifyDataSetChanged()
                        cloudContactsRecyclerView!!.visibility = View.VISIBLE
                    }
                }
            }

            override fun afterTextChanged(s: Editable?) {}
        })

        return view
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        if (context is OnFragmentInteractionListener) {
            interactionListener = context
        } else {
            // Attaching to a host that lacks OnFragmentInteractionListener throws, so every
            // successful attach sets interactionListener.
            throw RuntimeException("$context must implement OnFragmentInteractionListener")
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        ZohoContact.unregisterListener(this)
        if (contactsCursor != null)
            // The cursor is closed together with the view; a later onCreateView obtains a new one.
            ZohoContact.closeCursor(contactsCursor!!)
    }

    /**
     * May be called once per page. With hasMore true only the list is refreshed: pages 1 and 2 of
     * 3 keep the spinner, and page 3 with hasMore false ends loading.
     */
    override fun contactsFetched(response: String?, hasMore: Boolean, page: Int) {
        if (view != null && context != null) {
            if (!hasMore) {
                isLoading = false
                swipeRefreshLayout!!.isRefreshing = false
                swipeRefreshLayout!!.isEnabled = true
            }

            val cursor = ZohoContact.getCursor(context!!, searchString, contactsCursor)
            // The query runs on the calling thread; only the adapter and visibility changes are
            // posted to the UI thread.
            activity!!.runOnUiThread {
                if (cursor == null) {
                    cloudContactsRecyclerView!!.visibility = View.GONE
                } else {
                    // contactsCursor is replaced only on a non-null result, so a failed query
                    // keeps the last cursor for closing in onDestroyView.
                    contactsCursor = cursor
                    mAdapter?.changeCursor(cursor)
                    mAdapter?.notifyDataSetChanged()
                    cloudContactsRecyclerView?.visibility = View.VISIBLE
                }
            }
        }
    }

    override fun contactsFetchError(error: VolleyError?) {
        if (view != null && context != null) {
            isLoading = false
            swipeRefreshLayout!!.isRefreshing = false
            swipeRefreshLayout!!.isEnabled = true
            Toast.makeText(context!!, "An error occurred", Toast.LENGTH_SHORT).show()
        }
    }

    override fun callNumber(number: String) {
        interactionListener?.callNumber(number)
    }

    override fun transferCall(number: String, transferType: String) {
        interactionListener?.transferCall(number, transferType)
    }
}
