/*
 * Binds each row of a contacts cursor to a card that shows the contact's initials, name, primary
 * number, a public or private marker and a letter header, plus a hidden panel of call, message,
 * edit and delete buttons. Call, edit, delete and transfer actions go to the SavedContactsFragment
 * passed in, through OnFragmentInteractionListener. Messaging instead starts MainActivity directly
 * with the digits of the number. When selectContact is true, tapping a row asks for confirmation
 * and then passes the number and transferType to transferCall instead of opening the panel.
 */
package co.uk.obvitia.softphone.recyclerview

import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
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
import co.uk.obvitia.softphone.fragments.SavedContactsFragment
import co.uk.obvitia.softphone.models.Contact
import co.uk.obvitia.softphone.models.Number
import co.uk.obvitia.softphone.utilities.Storage


class SavedContactsRecyclerViewAdapter(context: Context?, cursor: Cursor?, val fragment: SavedContactsFragment, val selectContact: Boolean, val transferType: String?) :
    CursorRecyclerViewAdapter<SavedContactsRecyclerViewAdapter.ViewHolder>(context, cursor) {

    /**
     * Panel opened by the last row tap, or null before any tap; the next tap hides it before
     * showing its own panel.
     */
    var expandConstraintLayout: ConstraintLayout? = null
    val interactionListener = fragment
    /**
     * Loaded once when the adapter is built; a null context throws here. If the list is empty,
     * binding hides the message button in the row.
     */
    private val numbers = Number.get(context!!, true)

    companion object {
        // Avatar background colours, picked by cursor position modulo the array size, so the
        // sequence repeats every twelve rows.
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

    /**
     * Implemented by the fragment given to the constructor; each row button forwards the contact's
     * primary number, the contact or its id here.
     */
    interface OnFragmentInteractionListener {
        fun deleteContact(id: Int)
        fun editContact(number: String, contact: Contact)
        fun callNumber(number: String)
        fun transferCall(number: String, transferType: String?)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.recyclerview_obvitia_contacts, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(viewHolder: ViewHolder?, cursor: Cursor?) {
        // The cursor must be non-null; the assertion throws otherwise, and every later step reads
        // the contact built from the current row.
        val contact = Contact.getContactFromCursor(cursor!!)
        // The view may be recycled from a row whose panel was open, so each bind starts collapsed.
        viewHolder?.optionsConstraintLayout?.visibility = View.GONE
        val fullName = contact.firstName + " " + (contact.lastName ?: "")
        // For first name "ann" and last name "lee" this gives "AL"; with no last name it gives
        // "A". The trim then drops surrounding whitespace, such as a leading space in the first
        // name.
        var initials = contact.firstName.take(1).capitalize() + (contact.lastName?.take(1)?.capitalize() ?: "")
        initials = initials.trim()

        // Type 1 shows the public icon and any other value the private one; INVISIBLE keeps the
        // hidden icon's space in the layout.
        if (contact.type == 1) {
            viewHolder?.privateContactImageView?.visibility = View.INVISIBLE
            viewHolder?.publicContactImageView?.visibility = View.VISIBLE
        } else {
            viewHolder?.privateContactImageView?.visibility = View.VISIBLE
            viewHolder?.publicContactImageView?.visibility = View.INVISIBLE
        }

        if (numbers.isEmpty()) {
            viewHolder?.messageImageButton?.visibility = View.GONE
        }

        viewHolder?.initials?.text = initials

        // For example, position 13 gives 13 % 12 = 1, which selects "#9CCC65".
        val i = cursor.position % colorsArray.size
        viewHolder?.initialsCardView?.setCardBackgroundColor(Color.parseColor(colorsArray[i]))
        val primaryNumber = contact.primaryNumber

        viewHolder?.contactName?.text = fullName
        viewHolder?.contactNumber?.text = primaryNumber

        viewHolder?.contactsConstraintLayout?.setOnClickListener {
            if (!selectContact) {
                if (expandConstraintLayout != null) {
                    expandConstraintLayout?.visibility = View.GONE
                }
                viewHolder.optionsConstraintLayout.visibility = View.VISIBLE
                expandConstraintLayout = viewHolder.optionsConstraintLayout
            } else {
                // Selection mode: nothing moves until the user confirms, and the negative button
                // only closes the dialog.
                AlertDialog.Builder(fragment.context)
                    .setTitle("Confirm Call Transfer")
                    .setMessage("Are you sure you want to transfer this call to " + fullName + " (" + primaryNumber + ")?")
                    .setPositiveButton(android.R.string.yes,
                        DialogInterface.OnClickListener { dialog, which ->
                            interactionListener.transferCall(primaryNumber, transferType)
                        })
                    .setNegativeButton(android.R.string.no,
                        DialogInterface.OnClickListener { dialog, which -> })
                    .show()
            }
        }

        viewHolder?.messageImageButton?.setOnClickListener {
            val messageIntent = Intent(
                Storage.applicationContext,
                MainActivity::class.java
            )

            messageIntent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
            // Strips everything but digits, so "+1 (555) 010" becomes "1555010".
            val cleanedPrimaryNumber = primaryNumber.filter { it.isDigit() }

            messageIntent.putExtra(
                "MainActivity:MessageConversationToDisplay",
                cleanedPrimaryNumber
            )
            // The application context is not an activity, so the NEW_TASK flag set above lets it
            // start MainActivity; Storage.applicationContext must be non-null or this throws.
            ContextCompat.startActivity(Storage.applicationContext!!, messageIntent, null)
        }
        viewHolder?.callImageButton?.setOnClickListener {
            interactionListener.callNumber(primaryNumber)
        }
        viewHolder?.editContactImageButton?.setOnClickListener {
            interactionListener.editContact(primaryNumber, contact)
        }

        viewHolder?.deleteContactImageButton?.setOnClickListener {
            interactionListener.deleteContact(contact.id)
        }

        // The letter header is shown only where the first letter differs from the previous row
        if (cursor.position != 0) {
            // Steps back to read the previous row, then forward again so the cursor is back on
            // this row for the rest of the bind. The first letters are compared ignoring case, so
            // "adam" after "Alice" shares the "A" header and the header is hidden.
            cursor.moveToPrevious()
            val lastContact = Contact.getContactFromCursor(cursor)
            cursor.moveToNext()

            if (lastContact.firstName.take(1).equals(initials.take(1), true)) {
                viewHolder?.alphabetTextView?.visibility = View.GONE
            } else {
                viewHolder?.alphabetTextView?.text = initials.take(1)
                viewHolder?.alphabetTextView?.visibility = View.VISIBLE
            }
        } else {
            // The first row has no previous row, so it always shows its letter header.
            viewHolder?.alphabetTextView?.text = initials.take(1)
            viewHolder?.alphabetTextView?.visibility = View.VISIBLE
        }
    }

    /**
     * Looks up each view of the row layout once when the row is inflated, so each bind reuses the
     * same references without searching the layout again.
     */
    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val contactsConstraintLayout: ConstraintLayout = view.findViewById(R.id.contactsConstraintLayout)
        val contactName = view.findViewById<TextView>(R.id.contactNameTextView)
        val contactNumber = view.findViewById<TextView>(R.id.contactNumberTextView)
        val initials = view.findViewById<TextView>(R.id.contactInitialsTextView)
        val initialsCardView = view.findViewById<CardView>(R.id.roundCardView)
        val privateContactImageView: ImageView = view.findViewById(R.id.privateContactImageView)
        val publicContactImageView: ImageView = view.findViewById(R.id.publicContactImageView)

        val optionsConstraintLayout: ConstraintLayout = view.findViewById(R.id.optionsConstraintLayout)
        val callImageButton = view.findViewById<ImageButton>(R.id.callImageButton)
        val messageImageButton = view.findViewById<ImageButton>(R.id.messageImageButton)
        val editContactImageButton = view.findViewById<ImageButton>(R.id.editContactImageButton)
        val deleteContactImageButton = view.findViewById<ImageButton>(R.id.deleteContactImageButton)
        val alphabetTextView = view.findViewById<TextView>(R.id.alphabetTextView)
    }

}
