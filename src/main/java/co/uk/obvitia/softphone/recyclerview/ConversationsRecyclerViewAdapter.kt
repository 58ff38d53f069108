/*
 * Each bind reads the conversation at its position from the shared list and fills three views,
 * looking up the last message anew; the tap listener is fixed per row when the holder is created.
 */
package co.uk.obvitia.softphone.recyclerview

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import co.uk.obvitia.softphone.R
import co.uk.obvitia.softphone.models.Conversation
import co.uk.obvitia.softphone.models.Message

/**
 * Lists the conversations of the list instance the fragment refills: the contact's name or the
 * number, the last message and the unread count. Taps go to the fragment's listener, which finds
 * the row from its itemView.
 */
class ConversationsRecyclerViewAdapter(
    private val conversations: ArrayList<Conversation>,
    private val context: Context,
    private val rowTapListener: View.OnClickListener
) : RecyclerView.Adapter<ConversationsRecyclerViewAdapter.ViewHolder>() {

    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val name: TextView = view.findViewById(R.id.conversation_name)
        val lastMessage: TextView = view.findViewById(R.id.conversation_last_message)
        val unreadCount: TextView = view.findViewById(R.id.conversation_unread_count)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.recyclerview_conversation, parent, false)
        // Set once per created row rather than per bind, so the listener receives only the view
        // and must work out its position itself.
        view.setOnClickListener(rowTapListener)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val conversation = conversations[position]
        val contact = conversation.contact
        // The name falls back in order: the contact's full name, then zohoName, then the bare
        // number.
        holder.name.text = if (contact != null) "${contact.firstName} ${contact.lastName ?: ""}".trim()
            else conversation.zohoName ?: conversation.number
        // Looked up on every bind; with no stored message the line is empty.
        holder.lastMessage.text = Message.getlastMessageForNumber(conversation.number, context)?.message ?: ""
        holder.unreadCount.text = conversation.unreadCount.toString()
        // Hidden rather than showing 0 when nothing is unread.
        holder.unreadCount.visibility = if (conversation.unreadCount > 0) View.VISIBLE else View.GONE
    }

    override fun getItemCount() = conversations.size
}
