/*
 * Shows the extension list in a RecyclerView with a search box that filters it. onCreateView loads
 * the first Extension cursor, hands it to ExtensionRecyclerViewAdapter and registers for Extension
 * change callbacks. Typing and extensionsChanged both re-query Extension.getCursor with the
 * current search text and swap the result into the adapter through the shared cursor field.
 * onDestroyView unregisters the listener and closes that cursor. Transfer requests from the
 * adapter go on to the host activity.
 */
package co.uk.obvitia.softphone.fragments

import android.database.Cursor
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView

import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import co.uk.obvitia.softphone.R
import co.uk.obvitia.softphone.models.Extension
import co.uk.obvitia.softphone.recyclerview.ExtensionRecyclerViewAdapter

class ExtensionsFragment : Fragment(), Extension.LifeCycleListener, ExtensionRecyclerViewAdapter.OnFragmentInteractionListener {

    private var extensionRecyclerView: RecyclerView? = null
    private var interactionListener: OnFragmentInteractionListener? = null
    private var cursor :Cursor? = null
    private var mAdapter: ExtensionRecyclerViewAdapter? = null
    private var searchEditText : EditText? = null
    private var searchString = ""
    private var noExtensionTextView : TextView? = null

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // Inflate the layout for this fragment
        val root =inflater.inflate(R.layout.fragment_extensions, container, false)

        // Paired with unregisterListener in onDestroyView, so extensionsChanged callbacks are tied
        // to the life of this view.
        Extension.registerListener(this)

        extensionRecyclerView = root.findViewById(R.id.extensionsRecylerView)
        searchEditText = root.findViewById(R.id.searchEditText)
        noExtensionTextView = root.findViewById(R.id.noExtensionTextview)
        extensionRecyclerView?.layoutManager = LinearLayoutManager(requireContext())
        extensionRecyclerView?.itemAnimator = DefaultItemAnimator()
        cursor = Extension.getCursor(null, requireContext(), null)

        // With rows, the layout's own visibility stays as it is. An empty or null cursor hides the
        // list and the search box and shows the no-extension text.
        if (cursor != null && cursor!!.count > 0) {
        }else if (cursor != null && cursor!!.count == 0){
            extensionRecyclerView?.visibility = View.GONE
            noExtensionTextView?.visibility = View.VISIBLE
            searchEditText?.visibility = View.GONE
        }
        else{
            extensionRecyclerView?.visibility = View.GONE
            noExtensionTextView?.visibility = View.VISIBLE
            searchEditText?.visibility = View.GONE
        }

        // The host activity receives transfers only if it implements
        // OnFragmentInteractionListener; otherwise transferCall does nothing.
        if(context is OnFragmentInteractionListener) interactionListener = context as OnFragmentInteractionListener
        var selectContact = false
        // Selection mode is on only when the parent fragment's arguments hold Contact_select as
        // true. With no parent or no arguments it stays false.
        if(parentFragment?.arguments?.getBoolean("Contact_select") != null && parentFragment!!.arguments!!.getBoolean("Contact_select") ){
            selectContact = true
        }
        // May be null when the parent has no arguments or no Transfer_type entry; it is handed to
        // the adapter as is.
        val transferType = parentFragment?.arguments?.getString("Transfer_type")
        mAdapter = ExtensionRecyclerViewAdapter(requireContext(), cursor, this, selectContact, transferType)
        extensionRecyclerView?.adapter = mAdapter

        searchEditText?.addTextChangedListener(object: TextWatcher{
            override fun afterTextChanged(s: Editable?) {
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                // Kept so that extensionsChanged can re-run the same filter later.
                searchString = s.toString()
                cursor = Extension.getCursor(searchString, activity!!, cursor)
                // A null result hides the list with INVISIBLE, so it keeps its space, and the
                // adapter stays on its old cursor.
                if(cursor == null){
                    extensionRecyclerView?.visibility = View.INVISIBLE
                } else{
                    extensionRecyclerView?.visibility = View.VISIBLE
                    mAdapter?.changeCursor(cursor!!)
                    mAdapter?.notifyDataSetChanged()

                }
            }

        })


        return root
    }

    override fun extensionsChanged() {
        // Skips the refresh once the view or activity is gone.
        if(view!= null && activity != null){
            val cursor = Extension.getCursor(searchString, activity!!, cursor)
            // The query runs on the calling thread, while the view changes are posted through
            // runOnUiThread.
            activity?.runOnUiThread(object : Runnable{
                override fun run(){
                    // A non-null result becomes the shared cursor and shows the list and search
                    // box. Null shows only the no-extension text and leaves the old cursor in
                    // place.
                    if(cursor != null) {
                        this@ExtensionsFragment.cursor = cursor
                        mAdapter?.changeCursor(cursor)
                        mAdapter?.notifyDataSetChanged()
                        extensionRecyclerView?.visibility = View.VISIBLE
                        noExtensionTextView?.visibility = View.GONE
                        searchEditText?.visibility = View.VISIBLE
                    }
                    else{
                        noExtensionTextView?.visibility = View.VISIBLE
                        extensionRecyclerView?.visibility = View.GONE
                        searchEditText?.visibility = View.GONE
                    }
                }
            })
        }

    }

    override fun onDestroyView() {
        super.onDestroyView()
        Extension.unregisterListener(this)
        cursor?.close()
    }

    override fun transferCall(number: String, transferType: String?) {
        // Passes the adapter's request on unchanged.
        interactionListener?.transferCall(number, transferType)
    }

    companion object {
        const val TAG = "ExtensionsFragment"
    }

    interface OnFragmentInteractionListener {
        fun transferCall(number: String, transferType: String?)
    }
}
