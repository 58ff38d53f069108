/*
 * Turns call-log rows from a cursor into list items for the history screen, each showing a name, a
 * direction arrow, the duration and time, an optional day header and action buttons. Each bind
 * reads the row through CallLog.getCallLogFromCursor and, when the log has no stored name, looks
 * the peer number up in phone contacts. Call and add-contact taps go to the HistoryFragment, while
 * message taps start MainActivity. One field shared by every row tracks the open options panel, so
 * opening one collapses the previous one. The day header compares each row with the row before it,
 * so binding briefly moves the shared cursor back and forth.
 */
package co.uk.obvitia.softphone.recyclerview

import android.content.Context
import android.content.Intent
import android.database.Cursor
import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView

import androidx.cardview.widget.CardView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView

import co.uk.obvitia.softphone.R
import co.uk.obvitia.softphone.activities.MainActivity
import co.uk.obvitia.softphone.fragments.HistoryFragment
import co.uk.obvitia.softphone.models.CallLog
import co.uk.obvitia.softphone.models.Number
import co.uk.obvitia.softphone.models.PhoneContact
import co.uk.obvitia.softphone.utilities.Date
import co.uk.obvitia.softphone.utilities.Formatter

import java.util.ArrayList

/**
 * The `recyclerView` for the Call Logs
 */
class CallLogRecyclerViewAdapter(context: Context,
                                 cursor: Cursor?,
                                 fragment: HistoryFragment,
                                 extensions: ArrayList<String>?
) : CursorRecyclerViewAdapter<CallLogRecyclerViewAdapter.ViewHolder>(context, cursor) {

    private val context: Context = context
    private val extensionsList: ArrayList<String>? = extensions
    /**
     * Loaded once at construction and never refreshed; only its emptiness is used, to decide
     * whether the message button shows.
     */
    private val numbers = Number.get(this.context, true)

    /**
     * The options panel currently expanded across the whole list, or null when none is open.
     */
    private var expandConstraintLayout: ConstraintLayout? = null

    private val interactionListener: HistoryFragment = fragment

    /**
     * `ViewHolder` holds the layout data for the items
     * in the `recyclerView`
     */
    class ViewHolder(view: View) : RecyclerView.ViewHolder(view){

        /**
         * date and dateTextView both look up R.id.dateTextView, so they are the same view; the
         * header code sets text through one and visibility through the other.
         */
        val callDirection: ImageView = view.findViewById(R.id.callDirectionImageView)
        val phoneNumber: TextView = view.findViewById(R.id.phoneNumberTextView)
        val callDuration: TextView = view.findViewById(R.id.callDurationTextView)
        val date: TextView = view.findViewById(R.id.dateTextView)

        val optionsConstraintLayout: ConstraintLayout = view.findViewById(R.id.menuConstraintLayout)
        val callLogViewConstraintLayout: ConstraintLayout = view.findViewById(R.id.callLogViewConstraintLayout)

        val contactInitialsTextView: TextView = view.findViewById(R.id.contactInitialsTextView)
        val callImageButton: ImageButton = view.findViewById(R.id.callImageButton)
        val phoneContactImageView: ImageView = view.findViewById(R.id.phoneContactImageView)
        val messageImageButton: ImageButton = view.findViewById(R.id.messageImageButton)
        val addContactImageButton: ImageButton = view.findViewById(R.id.addContactImageButton)
        val initialsCardView: CardView = view.findViewById(R.id.roundCardView)
        val dateTextView: TextView = view.findViewById(R.id.dateTextView)
        val displayName: TextView = view.findViewById(R.id.displayNameTextView)
    }

    /**
     * The item is inflated with attachToRoot false because RecyclerView attaches it itself.
     */
    override fun onCreateViewHolder(parent: ViewGroup,
                                    viewType: Int): ViewHolder
    {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.recyclerview_call_log, parent, false)

        return ViewHolder(view)
    }

    override fun onBindViewHolder(viewHolder: ViewHolder?,
                                  cursor: Cursor?)
    {
        // A null cursor throws here. The options panel is hidden on every bind so a recycled
        // holder does not keep a panel that was expanded for another row.
        val callLog = CallLog.getCallLogFromCursor(cursor!!)
        viewHolder?.optionsConstraintLayout?.visibility = View.GONE

        var name: String? = callLog.name
        val callerIdWithPrefix = callLog.called_id_with_prefix

        // The contact icon shows only when the lookup finds a name, and a lookup exception is
        // swallowed and treated as no match. The add-contact button shows whenever the log has no
        // stored name, even if the number is in contacts.
        if (name == null) {
            // Check if this number exists in the PhoneContacts database
            try {
                name = PhoneContact.getNameFromPhoneContacts(callLog.peerNumber, context)
            } catch (e: Exception) { }

            if (name != null) {
                viewHolder?.phoneContactImageView?.visibility = View.VISIBLE
            } else {
                viewHolder?.phoneContactImageView?.visibility = View.GONE
            }
            viewHolder?.addContactImageButton?.visibility = View.VISIBLE
        } else {
            viewHolder?.addContactImageButton?.visibility = View.GONE
        }

        // Display the caller ID if it exists and differs from the contact name
        if (callerIdWithPrefix != null && name != null && callerIdWithPrefix != name) {
            viewHolder?.displayName?.text = callerIdWithPrefix
            viewHolder?.displayName?.visibility = View.VISIBLE
        } else {
            viewHolder?.displayName?.visibility = View.GONE
        }

        // Fallback order: resolved name, then caller ID, then raw peer number; with no name and no
        // caller ID the number itself is shown.
        viewHolder?.phoneNumber?.text = name ?: (callerIdWithPrefix ?: callLog.peerNumber)

        // Built from the log's own name, or a fresh contact lookup, or the peer number, then
        // uppercased and cut to two characters, so "alice" gives "AL" and "0123" gives "01".
        viewHolder?.contactInitialsTextView?.text = (
                callLog.name ?: (
                        try {
                            PhoneContact.getNameFromPhoneContacts(callLog.peerNumber, context)
                        } catch (e: Exception) {
                            null
                        } ?: callLog.peerNumber)
                )
                    .toUpperCase().take(2)
        viewHolder?.callDuration?.text = "${callLog.getDuration()} | ${Date.timeFromEpoch(callLog.startDate)}"

        // Hide the messageImageButton if there are no numbers to message from
        if (numbers.isEmpty()) {
            viewHolder?.messageImageButton?.visibility = View.GONE
        } else {
            viewHolder?.messageImageButton?.visibility = View.VISIBLE
        }

        // Red arrows for missed calls, green otherwise; the direction picks the incoming or outgoing arrow
        when (callLog.callStatus) {
            CallLog.CallStatus.MISSED -> {
                if (callLog.callDirection == CallLog.CallDirection.INCOMING) {
                    viewHolder?.callDirection?.setImageResource(R.drawable.ic_arrow_incoming_red)
                } else {
                    viewHolder?.callDirection?.setImageResource(R.drawable.ic_arrow_outgoing_red)
                }
            }
            else -> {
                if (callLog.callDirection == CallLog.CallDirection.INCOMING) {
                    viewHolder?.callDirection?.setImageResource(R.drawable.ic_arrow_incoming_green)
                } else {
                    viewHolder?.callDirection?.setImageResource(R.drawable.ic_arrow_outgoing_green)
                }
            }
        }

        // Runs after the earlier visibility settings so it overrides them; a null extensions list
        // throws here.
        if (extensionsList!!.contains(callLog.peerNumber)) {
            // The Number is an Extension
            viewHolder?.messageImageButton?.visibility = View.GONE
            viewHolder?.addContactImageButton?.visibility = View.GONE
        }

        // Trace: tapping A with nothing open shows A and stores it. Tapping A again shows it,
        // hides the stored A and clears the field, so it collapses. Tapping B while A is open
        // shows B, hides A and stores B.
        viewHolder?.callLogViewConstraintLayout?.setOnClickListener {

            viewHolder.optionsConstraintLayout.visibility = View.VISIBLE

            if (expandConstraintLayout != null) {
                expandConstraintLayout?.visibility = View.GONE
            }

            expandConstraintLayout = if (
                expandConstraintLayout != viewHolder.optionsConstraintLayout)
            {
                viewHolder.optionsConstraintLayout
            } else {
                null
            }
        }

        viewHolder?.messageImageButton?.setOnClickListener {
            val intent = Intent(context, MainActivity::class.java)
            // NEW_TASK lets the start work when the adapter's context is not an Activity.
            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
            val peerNumber = callLog.peerNumber

            // Only digits are passed, so "+1 (555) 010" becomes "1555010".
            intent.putExtra(
                "MainActivity:MessageConversationToDisplay",
                peerNumber.filter { it.isDigit() })

            // Start the MainActivity with the conversation to display
            ContextCompat.startActivity(context, intent, null)
        }

        viewHolder?.callImageButton?.setOnClickListener {
            interactionListener.callNumber(callLog.peerNumber)
        }

        // isSavedInDevice mirrors the contact icon, so it is true only when this bind's lookup
        // found a name.
        viewHolder?.addContactImageButton?.setOnClickListener {
            interactionListener.addContact(
                callLog.peerNumber,
                viewHolder.phoneContactImageView.visibility == View.VISIBLE)
        }

        // Date header for the call logs
        if (cursor.position != 0) {
            cursor.moveToPrevious()
            val oldCallLog = CallLog.getCallLogFromCursor(cursor)
            cursor.moveToNext()

            // If the calls have the same date, don't display the date
            if (Date.dateCompare(callLog.startDate, oldCallLog.startDate)) {
                viewHolder?.dateTextView?.visibility = View.GONE
            } else {
                // If they have a different date, display the date
                viewHolder?.date?.text =
                    Formatter.getContextAwareDateTimeFromMillis(
                        callLog.startDate,
                        "MMM d, yyyy",
                        "Today"
                    )
                viewHolder?.dateTextView?.visibility = View.VISIBLE
            }
        } else {
            /*
            * The first item in the list always
            * displays the date indicator
            **/
            viewHolder?.date?.text =
                Formatter.getContextAwareDateTimeFromMillis(
                    callLog.startDate,
                    "MMM d, yyyy",
                    "Today"
                )
            viewHolder?.dateTextView?.visibility = View.VISIBLE
        }

        // The color follows list position, not the contact, cycling every twelve rows: position 13
        // gives index 1, "#9CCC65".
        viewHolder?.initialsCardView?.setCardBackgroundColor(Color.parseColor(colorsArray[cursor.position % colorsArray.size]))
    }

    /**
     * Interactions triggered from the call log items
     */
    interface OnFragmentInteractionListener {

        /**
         * Receives the row's peer number unchanged, unlike the digit-only number sent with message
         * taps.
         */
        fun callNumber(number: String)
        /**
         * isSavedInDevice tells whether the number was found in device contacts when the row was
         * bound.
         */
        fun addContact(number: String, isSavedInDevice: Boolean)
    }

    companion object {

        /**
         * Twelve hex colors for the initials circle, indexed by cursor position modulo the array
         * size.
         */
        private val colorsArray = arrayOf(
            "#5E97F6",
            "#9CCC65",
            "#FF8A65",
            "#9E9E9E",
            "#9FA8DA",
            "#90A4AE",
            "#AED581",
            "#F6BF26",
            "#FFA726",
            "#4DD0E1",
            "#BA68C8",
            "#A1887F"
        )
    }
}
