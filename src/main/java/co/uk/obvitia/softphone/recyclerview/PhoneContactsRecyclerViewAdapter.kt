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
import android.widget.TextView
import androidx.cardview.widget.CardView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import co.uk.obvitia.softphone.R
import co.uk.obvitia.softphone.activities.MainActivity
import co.uk.obvitia.softphone.fragments.PhoneContactsFragment
import co.uk.obvitia.softphone.models.Number as SoftphoneNumber
import co.uk.obvitia.softphone.models.PhoneContact
import co.uk.obvitia.softphone.utilities.Storage
import java.io.IOException

/**
 * [PhoneContactsRecyclerViewAdapter] is used to bind data to the
 * [RecyclerView] in the Phone Contacts fragment.
 *
 * Extends [CursorRecyclerViewAdapter].
 */
class PhoneContactsRecyclerViewAdapter(
    context: Context?,
    cursor: Cursor?,
    val fragment: PhoneContactsFragment,
    private val selectContact: Boolean,
    private val transferType: String?
) : CursorRecyclerViewAdapter<PhoneContactsRecyclerViewAdapter.ViewHolder>(context, cursor) {

    /**
     * Implemented by the fragment passed in, which receives call and transfer requests from the
     * rows.
     */
    interface InteractionListener {
        fun callNumber(number: String)
        fun transferCall(number: String?, transferType: String?)
    }

    // The fragment handles call and transfer actions.
    private val interactionListener = fragment

    // Numbers loaded for this context; messaging is hidden when there are none.
    private val numbers = SoftphoneNumber.get(context!!, true)

    // A reference back to the layout for a given entry.
    private var expandConstraintLayout: ConstraintLayout? = null

    /**
     * When creating a [RecyclerView] for a Fragment it '[onCreateViewHolder]' will automatically
     * be invoked.
     *
     * It's where we set the layout we're going to use for all the rows in the [RecyclerView].
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        // attachToRoot is false because the RecyclerView attaches the row view itself.
        val view: View = LayoutInflater.from(parent.context)
            .inflate(R.layout.recyclerview_phone_contacts, parent, false)
        return ViewHolder(view)
    }

    /**
     * [ViewHolder] connects to the layout defined by 'recyclerview_phone_contacts.xml' and
     * contains references to all the components within that layout.
     */
    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val contactsConstraintLayout: ConstraintLayout = view.findViewById(R.id.contactsConstraintLayout)

        val contactName: TextView = view.findViewById(R.id.contactNameTextView)
        val contactNumber: TextView = view.findViewById(R.id.contactNumberTextView)
        val initials: TextView = view.findViewById(R.id.contactInitialsTextView)

        val initialsCardView: CardView = view.findViewById(R.id.roundCardView)

        val optionsConstraintLayout: ConstraintLayout = view.findViewById(R.id.optionsConstraintLayout)

        val callImageButton: ImageButton = view.findViewById(R.id.callImageButton)
        val messageImageButton: ImageButton = view.findViewById(R.id.messageImageButton)

        val alphabetTextView: TextView = view.findViewById(R.id.alphabetTextView)
    }

    /**
     * [onBindViewHolder] is where we actually take the data and bind the data to the components
     * defined in the 'recyclerview_phone_contacts.xml' layout.
     *
     * So here we take the cursor and first we make it into a [PhoneContact] so we can access
     * all its properties quickly.
     *
     * We set the options layout to GONE so it's hidden by default.
     *
     * We extract a name from the contact which we assign to [ViewHolder.contactName].
     *
     * We also extract the first two characters of the contact's name and set that as the
     * [ViewHolder.initials].
     *
     * We also get the position of the cursor and color the [ViewHolder.initialsCardView]
     * based on the position.
     *
     * We also extract and format the phone number, keeping only its digits.
     *
     * We then assign the name and phone number to their TextViews.
     *
     * We hide the call button if there is no number associated to the contact, and the
     * message button if the numbers list is empty.
     *
     * We set the [ViewHolder.contactsConstraintLayout]s onClickListener. When not selecting a
     * contact it expands the options menu for the contact by setting it to [View.VISIBLE] and
     * collapses the previously expanded one. When selecting a contact it asks to confirm
     * transferring the call to that contact.
     *
     * We also add an onClickListener to the message button. Once this is clicked we create a
     * new MainActivity intent, set the new task flag and put the number in the extras so the
     * right message conversation is displayed.
     *
     * We finally add an onClickListener to the [ViewHolder.callImageButton]. This one is easy,
     * we just invoke the callNumber method and pass through it the number of the contact.
     *
     * The final snippet of code deals with the alphabetical indexing of the [RecyclerView].
     *
     * For the first contact in the list it shows the '#' symbol if the name contains no letters,
     * otherwise the first character of the name.
     *
     * For any other contact it shows the first character of the name only if it differs from the
     * previous contact's first character and the name contains a letter. Otherwise it's hidden.
     */
    @Throws(IOException::class)
    override fun onBindViewHolder(viewHolder: ViewHolder?, cursor: Cursor?) {
        // Get the phone contact from the cursor which we'll use to set all the fields.
        val phoneContact = PhoneContact.getPhoneContactFromCursor(cursor!!)

        // Hide the options layout by default.
        viewHolder?.optionsConstraintLayout?.visibility = View.GONE

        // Get the contact name.
        val name = phoneContact.name

        // Get the contact initials.
        val initials: String = name?.take(2)?.toUpperCase()!!

        // Set the contact initials.
        viewHolder?.initials?.text = initials

        // Simple calculation to determine a color for the current contact in the list.
        val colorIndex: Int = cursor.position % colorsArray.size

        // Set the background color of the initials to the color calculated above.
        viewHolder?.initialsCardView?.setCardBackgroundColor(Color.parseColor(colorsArray[colorIndex]))

        // Digits only, so "(01) 234-56" becomes "0123456" and a leading "+" is dropped. The value
        // is null only when the contact has no number. An all-symbol number gives an empty string,
        // which keeps the call button.
        val number = phoneContact.number
        // Get the contact number keeping only its digits.
        val digitsOnlyNumber = number?.filter { it.isDigit() }
        viewHolder?.contactName?.text = name
        viewHolder?.contactNumber?.text = digitsOnlyNumber?.replace(" ", "")?.replace("-", "")

        // Hide the call button if there's no number associated with the contact.
        if (digitsOnlyNumber == null) {
            // Hiding here is what lets the call listener below assume a non-null number.
            viewHolder?.callImageButton?.visibility = View.GONE
        } else {
            // Set explicitly because a recycled view may have been hidden for an earlier row.
            viewHolder?.callImageButton?.visibility = View.VISIBLE
        }

        // Hide the message button if the numbers list is empty.
        if (numbers.isEmpty()) {
            // The numbers list is loaded once when the adapter is built, so this applies to every
            // row alike.
            viewHolder?.messageImageButton?.visibility = View.GONE
        }

        // On click open up the options menu for the contact, or confirm a transfer to it.
        viewHolder?.contactsConstraintLayout?.setOnClickListener {
            if (!selectContact) {
                // Only one row shows its options at a time. The previous row is collapsed before
                // this one is expanded and remembered.
                expandConstraintLayout?.visibility = View.GONE
                viewHolder.optionsConstraintLayout.visibility = View.VISIBLE
                expandConstraintLayout = viewHolder.optionsConstraintLayout
            } else {
                // Uses the fragment's context, since a dialog needs a themed UI context.
                val builder: AlertDialog.Builder = AlertDialog.Builder(fragment.context)
                builder.setTitle("Confirm Call Transfer")
                    .setMessage(
                        "Are you sure you want to transfer this call to $name ($digitsOnlyNumber)?"
                    )
                    .setPositiveButton(
                        android.R.string.yes,
                        DialogInterface.OnClickListener { _, _ ->
                            interactionListener.transferCall(digitsOnlyNumber, transferType)
                        }
                    )
                    .setNegativeButton(
                        android.R.string.no,
                        DialogInterface.OnClickListener { _, _ -> }
                    )
                    .show()
            }
        }

        // Send a message to the contact.
        viewHolder?.messageImageButton?.setOnClickListener {
            val intent: Intent = Intent(
                Storage.applicationContext,
                MainActivity::class.java
            )
            // Required because the activity is started from the application context rather than an
            // activity.
            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
            // MainActivity reads this key to pick the conversation. The value is the digits-only
            // number and may be null.
            intent.putExtra(
                "MainActivity:MessageConversationToDisplay",
                digitsOnlyNumber
            )
            ContextCompat.startActivity(Storage.applicationContext!!, intent, null)
        }

        // Call the contact.
        viewHolder?.callImageButton?.setOnClickListener {
            // Safe to assert non-null only while the button is hidden for contacts without a
            // number.
            interactionListener.callNumber(digitsOnlyNumber!!)
        }

        // Show the alphabetical index letter for the first contact of each letter.
        if (cursor.position != 0) {
            // The previous row is read by stepping the shared cursor back, and moveToNext restores
            // it. Skipping the restore would leave the cursor on the wrong row for the caller.
            cursor.moveToPrevious()
            val previousPhoneContact = PhoneContact.getPhoneContactFromCursor(cursor)
            cursor.moveToNext()

            // If the previous name is null, the comparison is false, so the index letter is shown.
            previousPhoneContact.name.let {
                // The index letter is hidden when this row has the same first letter as the
                // previous one (ignoring case). It is also hidden when the name has no ASCII
                // letters; the empty name counts as having none.
                if (it?.take(1).equals(initials.take(1), ignoreCase = true)
                    || name.matches(Regex("[^a-zA-Z]*"))) {
                    viewHolder?.alphabetTextView?.visibility = View.GONE
                } else {
                    viewHolder?.alphabetTextView?.text = initials.take(1)
                    // Set explicitly because a recycled view may have been hidden for an earlier
                    // row.
                    viewHolder?.alphabetTextView?.visibility = View.VISIBLE
                }
            }
        } else {
            // The first row gets "#" when its name has no ASCII letters, so the index always
            // starts with a header.
            if (name.matches(Regex("[^a-zA-Z]*"))) {
                viewHolder?.alphabetTextView?.text = "#"
            } else {
                viewHolder?.alphabetTextView?.text = initials.take(1)
            }

            viewHolder?.alphabetTextView?.visibility = View.VISIBLE
        }
    }

    companion object {
        /**
         * Twelve colours, picked by cursor position modulo 12. Position 13 uses index 1
         * ("#9CCC65"), so a colour follows the row position, not the contact.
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
