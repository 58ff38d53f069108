/*
 * Shows a conversation as chat bubbles, choosing the received or sent layout from each message's
 * direction. The view type is the direction's saveValue. onCreateViewHolder inflates the received
 * bubble only for RECEIVED and the sent bubble for any other value, and onBindViewHolder casts the
 * holder using the same test. Binding fills in the text, an HH:mm time, a label for the local
 * number the message used, and a date header that appears only where the date changes.
 */
package co.uk.obvitia.softphone.recyclerview

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import co.uk.obvitia.softphone.R
import co.uk.obvitia.softphone.models.Message
import co.uk.obvitia.softphone.utilities.Date
import co.uk.obvitia.softphone.utilities.Formatter

import java.util.ArrayList

class MessagesRecyclerViewAdapter(
    private var messages: ArrayList<Message>,
    private val numbers: ArrayList<String>,
    var context: Context
) :
    RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * Returning the saveValue keeps the holder cast in onBindViewHolder in line with the layout
     * chosen in onCreateViewHolder.
     */
    override fun getItemViewType(position: Int): Int {
        return messages[position].direction.saveValue
    }

    override fun onCreateViewHolder(
        parent: ViewGroup,
        viewType: Int
    ): RecyclerView.ViewHolder {
        var viewHolder: RecyclerView.ViewHolder
        if (viewType == Message.MessageDirection.RECEIVED.saveValue) {
            val view: View = LayoutInflater.from(context)
                .inflate(R.layout.chat_bubble_received, parent, false)
            viewHolder =
                MessagesReceivedViewHolder(view)
        } else {
            val view: View = LayoutInflater.from(context)
                .inflate(R.layout.chat_bubble_sent, parent, false)
            viewHolder =
                MessagesSentViewHolder(view)
        }
        return viewHolder
    }


    override fun onBindViewHolder(
        holder: RecyclerView.ViewHolder,
        position: Int
    ) {
        val message: Message =
            messages[position]
        val millis = message.date
        // Hour and minute are formatted separately and parsed back to ints for the %02d pattern;
        // for example, 9 and 5 become "09:05".
        val minutes =
            Formatter.getReadableDateFromMillis(millis, "m").toInt()
        val hours =
            Formatter.getReadableDateFromMillis(millis, "H").toInt()
        val date =
            Formatter.getContextAwareDateTimeFromMillis(millis, "MMM d, yyyy", "Today")
        // The last message has no next message, so its date header is always shown.
        val nextIndex: Int = position + 1
        // The date header is hidden when the next message falls on the same date
        val sameDate: Boolean =
            if (nextIndex < messages.size) Date.dateCompare(
                message.date,
                messages[nextIndex].date
            ) else false
        // The label is the 1-based position of the message's local number in numbers: with numbers
        // [a, b], a message on b shows "2". An unknown number gives indexOf -1, which becomes "0"
        // and is shown as "?".
        var localNumber: String =
            (numbers.indexOf(message.localNumber) + 1).toString()
        if (localNumber == "0") {
            localNumber = "?"
        }
        if (holder.itemViewType == Message.MessageDirection.RECEIVED.saveValue) {
            val receivedHolder: MessagesReceivedViewHolder =
                holder as MessagesReceivedViewHolder
            receivedHolder.messageTextView.text = message.message
            receivedHolder.timeTextView.text = String.format("%02d:%02d", hours, minutes)
            receivedHolder.localNumberTextView.text = localNumber
            if (sameDate) {
                receivedHolder.dateTextView.visibility = View.GONE
            } else {
                receivedHolder.dateTextView.text = date
                receivedHolder.dateTextView.visibility = View.VISIBLE
            }
        } else {
            val sentHolder: MessagesSentViewHolder =
                holder as MessagesSentViewHolder
            sentHolder.messageTextView.text = message.message
            sentHolder.timeTextView.text = String.format("%02d:%02d", hours, minutes)
            sentHolder.localNumberTextView.text = localNumber
            // Only a SENDING message gets the sending bubble; setLoading runs on every bind, so a
            // recycled holder loses that look when it shows another message.
            sentHolder.setLoading(message.direction == Message.MessageDirection.SENDING)
            if (sameDate) {
                sentHolder.dateTextView.visibility = View.GONE
            } else {
                sentHolder.dateTextView.text = date
                sentHolder.dateTextView.visibility = View.VISIBLE
            }
        }
    }

    override fun getItemCount(): Int {
        return messages.size
    }
}
