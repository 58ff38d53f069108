/*
 * Holds the views of a sent chat bubble and switches the bubble background between a sending and a
 * sent drawable, so a message still going out looks different from one already sent.
 */
package co.uk.obvitia.softphone.recyclerview

import android.view.View
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import co.uk.obvitia.softphone.R

class MessagesSentViewHolder(view: View) : RecyclerView.ViewHolder(view) {
    val messageTextView: TextView = view.findViewById(R.id.messages_chat_sender_text_view)
    val timeTextView: TextView = view.findViewById(R.id.message_sent_time)
    val localNumberTextView: TextView = view.findViewById(R.id.message_sent_number_text_view)
    val dateTextView: TextView = view.findViewById(R.id.message_sent_date_text_view)
    /**
     * Both branches set the background, so the result depends only on the flag and not on what the
     * view showed before.
     */
    fun setLoading(loading: Boolean) {
        if (loading) {
            messageTextView.background = itemView.resources
                .getDrawable(R.drawable.message_bubble_sending)
        } else {
            messageTextView.background = itemView.resources
                .getDrawable(R.drawable.message_bubble_sent)
        }
    }
}
