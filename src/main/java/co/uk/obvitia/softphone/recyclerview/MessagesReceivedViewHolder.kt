/*
 * Holds the four views of a received chat bubble (message text, time, local number label and date
 * header), looked up once so MessagesRecyclerViewAdapter can fill them on each bind.
 */
package co.uk.obvitia.softphone.recyclerview

import android.view.View
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import co.uk.obvitia.softphone.R

class MessagesReceivedViewHolder(view: View) :
    RecyclerView.ViewHolder(view) {
    val messageTextView: TextView = view.findViewById(R.id.messages_chat_receiver_text_view)
    val timeTextView: TextView = view.findViewById(R.id.message_received_time)
    val localNumberTextView: TextView = view.findViewById(R.id.message_received_number_text_view)
    val dateTextView: TextView = view.findViewById(R.id.message_received_date_text_view)
}
