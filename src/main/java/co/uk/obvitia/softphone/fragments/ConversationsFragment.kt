/*
 * Lists message conversations from Message.getConversations and refreshes that list when the
 * message or contact listeners fire and when a local broadcast about a received or sent message
 * arrives. The fragment and its adapter share one conversations list, so each refresh clears and
 * refills it in place and then notifies the adapter. Listeners and the receiver are registered in
 * onCreateView and removed in onDestroyView. Because callbacks can arrive while no view exists,
 * each one returns early when the view is null. A row tap is passed to the host activity, which
 * onAttach requires to implement OnFragmentInteractionListener.
 */
package co.uk.obvitia.softphone.fragments

import android.content.BroadcastReceiver
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.os.Handler
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.AppCompatTextView
import androidx.fragment.app.Fragment
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import co.uk.obvitia.softphone.R
import co.uk.obvitia.softphone.activities.MessagingContactsActivity
import co.uk.obvitia.softphone.models.Contact
import co.uk.obvitia.softphone.models.Conversation
import co.uk.obvitia.softphone.models.Message
import co.uk.obvitia.softphone.recyclerview.ConversationsRecyclerViewAdapter
import co.uk.obvitia.softphone.utilities.Logger

import com.android.volley.VolleyError
import com.google.android.material.floatingactionbutton.FloatingActionButton

class ConversationsFragment : Fragment(), Message.LifeCycleListener, Contact.LifeCycleListener {

    private lateinit var viewAdapter: RecyclerView.Adapter<*>
    private lateinit var viewManager: RecyclerView.LayoutManager
    private lateinit var newMessageButton: FloatingActionButton
    private lateinit var noMessagesTextView: AppCompatTextView
    internal lateinit var recyclerView: RecyclerView
    internal var interactionListener: OnFragmentInteractionListener? = null
    /**
     * The adapter is given this exact list instance, so later updates must mutate it rather than
     * assign a new list, or the adapter would keep showing the old one.
     */
    var conversations = arrayListOf<Conversation>()
    /**
     * Lets only one row tap through; it is cleared on a tap and set again only in onResume, so
     * further taps are ignored until the fragment resumes.
     */
    internal var tapEnabled = false

    companion object {
        const val TAG = "ConversationsFragment"
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // A host that does not implement the interface makes attaching fail at once instead of
        // losing taps later.
        if (context is OnFragmentInteractionListener)
            interactionListener = context
        else
            throw RuntimeException("$context must implement OnFragmentInteractionListener")
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(R.layout.fragment_conversations, container, false)
        // Registered before the first load so refreshes are not missed; each registration is
        // undone in onDestroyView.
        Message.registerListener(this)
        Contact.registerListener(this)
        try {
            // On failure the list stays empty, so the empty-set message is shown instead.
            conversations = Message.getConversations(activity!!)
        } catch (e: Exception) {
            Logger.error(TAG, "Unable to read conversation numbers.", e)
        }
        noMessagesTextView = view.findViewById(R.id.conversationsNoMessagesTextView)
        newMessageButton = view.findViewById(R.id.newMessageButton)
        recyclerView = view.findViewById<RecyclerView>(R.id.conversationsRecyclerView).apply {
            // use this setting to improve performance if you know that changes
            // in content do not change the layout size of the RecyclerView
            setHasFixedSize(true)

            // use a linear layout manager
            layoutManager = LinearLayoutManager(activity).also { viewManager = it }

            // specify an viewAdapter
            adapter = ConversationsRecyclerViewAdapter(conversations, this@ConversationsFragment.context!!, rowTapListener).also { viewAdapter = it }
        }
        // Only the text is set here; which view is visible is decided by setView in onStart.
        if (conversations.isEmpty())
            noMessagesTextView.text = getString(R.string.messages_empty_set)
        // With no numbers returned, the new-message button is hidden, so a new conversation cannot
        // be started from here.
        val noLocalNumbers = co.uk.obvitia.softphone.models.Number.get(activity!!, true).isEmpty()
        if (noLocalNumbers)
            newMessageButton.visibility = View.GONE
        newMessageButton.setOnClickListener(object: View.OnClickListener {
            override fun onClick(view: View) {
                val intent: Intent = Intent(activity, MessagingContactsActivity::class.java)
                startActivity(intent)
            }
        })

        // Attach a broadcast receiver for receiving messages
        val filter = IntentFilter("ReceiveSmsService:NewMessageAction").also {
            // One receiver handles both the new-message and the message-sent actions with the same
            // reload.
            it.addAction("ReceiveSmsService:MessageSent")
        }
        LocalBroadcastManager.getInstance(activity!!).registerReceiver(mMessageReceiver, filter)

        return view
    }

    interface OnFragmentInteractionListener {
        fun showThreadForConversation(conversation: Conversation)
    }

    override fun onStart() {
        super.onStart()
        setView()
    }

    override fun onResume() {
        super.onResume()
        tapEnabled = true
    }

    /**
     * onCreateView registers again each time the view is rebuilt, so these removals keep listeners
     * from piling up or outliving the view.
     */
    override fun onDestroyView() {
        super.onDestroyView()

        // Unregister the message receiver and the lifecycle listeners
        LocalBroadcastManager.getInstance(activity!!).unregisterReceiver(mMessageReceiver)
        Message.unregisterListener(this)
        Contact.unregisterListener(this)
    }

    override fun messagesRefreshed() {
        reloadConversations()
    }

    /**
     * An error is shown only when nothing is listed; if any conversations are shown, the failure
     * is silently ignored.
     */
    override fun messagesFetchError(error: VolleyError?) {
        view ?: return

        // Notify the user of the error if there are no other messages to show.
        if (conversations.isNotEmpty()) return
        noMessagesTextView.text = getString(R.string.messages_fetch_error)
        setView()
        val title = getString(R.string.error)
        val message = getString(R.string.messages_fetch_error)
        showAlert(title, message)
    }

    /**
     * Any deletion, whatever numbers it covers, triggers a full reload.
     */
    override fun messagesDeleted(forLocalNumbers: Array<co.uk.obvitia.softphone.models.Number>?) {
        this.messagesRefreshed()
    }

    override fun contactsFetched() {
        reloadConversations()
    }

    /**
     * The fresh list is loaded into a local first, so a failed load returns early and leaves the
     * displayed conversations untouched.
     */
    private fun reloadConversations() {
        view ?: return
        val activity = activity ?: return

        val conversations: ArrayList<Conversation>
        try {
            conversations = Message.getConversations(activity)
        } catch (e: Exception) {
            Logger.error(TAG, "Error getting conversations.", e)
            return
        }
        this.conversations.clear()
        for (conversation in conversations)
            this.conversations.add(conversation)
        viewAdapter.notifyDataSetChanged()
        if (this.conversations.isEmpty())
            noMessagesTextView.text = getString(R.string.messages_empty_set)
        setView()
    }

    /**
     * Shows the list when it has items and the empty-state text otherwise, so exactly one of the
     * two is visible.
     */
    private fun setView() {
        view ?: return

        if (conversations.isEmpty()) {
            recyclerView.visibility = View.GONE
            noMessagesTextView.visibility = View.VISIBLE
        } else {
            noMessagesTextView.visibility = View.GONE
            recyclerView.visibility = View.VISIBLE
        }
    }

    private val rowTapListener = object: View.OnClickListener {
        override fun onClick(v: View) {

            if (!tapEnabled) return
            tapEnabled = false

            // Get the selected viewholder and notify the listener
            val viewHolder = recyclerView.getChildViewHolder(v)
            val position = viewHolder.adapterPosition
            // adapterPosition is -1 when the row has no current position, for example during a
            // data change; that and any index past the list end are dropped.
            if (position < 0 || position >= conversations.size) return
            val conversation = conversations[position]
            // A Handler built this way posts to the current thread's looper, which is the main
            // thread for click callbacks.
            val handler = Handler()
            // The thread opens after 200 ms. The conversation is taken at tap time, so a reload
            // within those 200 ms does not change which thread opens.
            handler.postDelayed({
                interactionListener?.showThreadForConversation(conversation)
            }, 200)
        }
    }

    /**
     * Works like reloadConversations but does not set the empty-set text, so the text already
     * shown is kept when the list becomes empty.
     */
    private val mMessageReceiver = object: BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent) {
            view ?: return
            val activity = activity ?: return
            var fetchedConversations = arrayListOf<Conversation>()
            try {
                fetchedConversations = Message.getConversations(activity)
            } catch (e: Exception) {
                Logger.error(TAG, "Error fetching conversations", e, true)
                return
            }
            conversations.clear()
            for (conversation in fetchedConversations)
                conversations.add(conversation)
            viewAdapter.notifyDataSetChanged()
            setView()
        }
    }

    /**
     * Returns without showing anything if the fragment is no longer attached to an activity.
     */
    private fun showAlert(title: String, message: String) {
        val activity = activity ?: return
        AlertDialog.Builder(activity)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(R.string.dismiss, object: DialogInterface.OnClickListener {
                    // Does nothing beyond the dialog's own dismissal when the button is pressed.
                    override fun onClick(di: DialogInterface, i: Int) {
                    }
                })
                .setIcon(android.R.drawable.ic_dialog_alert)
                .show()
    }

}
