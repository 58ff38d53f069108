/*
 * Binds each row of a cloud contact cursor into a list row. The row's data is turned into a
 * contact, and from it come the name, the initials, a colored badge and which action buttons show.
 * Tapping a row opens its options panel and closes the panel opened last; expandConstraintLayout
 * holds that one panel for all rows. Call requests go to the owning fragment as its
 * InteractionListener. Message opens MainActivity on a conversation, and mail builds a send
 * intent. The numbers list is loaded once, when the adapter is built, and decides whether message
 * buttons appear.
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
import android.widget.TextView

import androidx.cardview.widget.CardView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView

import co.uk.obvitia.softphone.R
import co.uk.obvitia.softphone.activities.MainActivity
import co.uk.obvitia.softphone.fragments.CloudContactsFragment
import co.uk.obvitia.softphone.models.Number
import co.uk.obvitia.softphone.models.ZohoContact
import co.uk.obvitia.softphone.utilities.Storage

class CloudContactsRecyclerViewAdapter(contactCursor: Cursor?, val context: Context, val fragment: CloudContactsFragment) : CursorRecyclerViewAdapter<CloudContactsRecyclerViewAdapter.ViewHolder>(context,contactCursor) {
    //The listener interface for receiving events.
    interface InteractionListener {
        /**
         * Receives the contact's phone number with every non-digit character removed (see the call
         * button below).
         */
        fun callNumber(number: String)
        fun transferCall(number:String, transferType: String)
    }

    companion object {
        //The colors of the initial CardViews
        private val colorsArray = arrayOf("#5E97F6","#9CCC65","#FF8A65","#9E9E9E","#9FA8DA","#90A4AE","#AED581","#F6BF26","#FFA726","#4DD0E1","#BA68C8","#A1887F")
    }

    //Listeners
    private val interactionListener = fragment

    //The constraint layout that will have its visibility changed
    private var expandConstraintLayout: ConstraintLayout? = null

    /**
     * Only its emptiness is read: when empty, every row hides the message button.
     */
    private val numbers = Number.get(context,true)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        // attachToRoot is false because the RecyclerView attaches the row itself.
        val view = LayoutInflater.from(parent.context).inflate(R.layout.recyclerview_phone_contacts, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder?, cursor: Cursor?) {
        if (holder != null) {
            // A null holder skips binding silently, but a null cursor throws.
            if (cursor == null) {
                throw NullPointerException()
            }

            // Fields may hold the literal text "null" as well as a real null. In the names it is
            // read as a real null here; the other fields check both below.
            val contact = ZohoContact.getContactForCursor(cursor)
            if (contact.First_Name == "null") contact.First_Name = null
            if (contact.Last_Name == "null") contact.Last_Name = null
            // Holders are reused, so the panel is closed on every bind; otherwise a recycled row
            // could show the options left open for another contact.
            holder.optionsConstraintLayout.visibility = View.GONE

            //Full name of the contact
            val contactFullName = if (contact.First_Name != "null" && contact.First_Name != null) {
                "${contact.First_Name} ${contact.Last_Name ?: ""}"
            } else {
                "${contact.Last_Name ?: ""}"
            }

            //Initials from the full name
            val contactInitials = when {
                // Examples: "ann" and "smith" give "AS"; a missing first name and "smith" give
                // "SM"; both missing give "".
                contact.First_Name != null -> {
                    "${contact.First_Name?.take(1)?.capitalize()}${contact.Last_Name?.take(1)?.capitalize() ?: ""}".trim()
                }
                else -> {
                    contact.Last_Name?.take(2)?.toUpperCase()?.trim() ?: ""
                }
            }
            //Setting the initials
            holder.initials.text = contactInitials
            //Setting the background color of the CardView
            val index = cursor.position % colorsArray.count()
            // Colors repeat every 12 rows, for example cursor position 13 gives index 1,
            // "#9CCC65".
            holder.initialsCardView.setCardBackgroundColor(Color.parseColor(colorsArray[index]))
            //Setting the phone number
            if (contact.Phone != null && contact.Phone != "null" && contact.Phone != "") {
                holder.callImageButton.visibility = View.VISIBLE
                holder.contactNumber.text = contact.Phone
                holder.contactNumber.visibility = View.VISIBLE
            } else {
                // INVISIBLE keeps the number's space in the layout, while the call button is
                // removed entirely.
                holder.callImageButton.visibility = View.GONE
                holder.contactNumber.visibility = View.INVISIBLE
            }
            //Checking we have at least one enabled extension
            if (numbers.isEmpty() || contact.Phone == "null") holder.messageImageButton.visibility = View.GONE
            else holder.messageImageButton.visibility = View.VISIBLE
            //Setting the mail button visibility
            if (contact.Email != "null" && contact.Email != null) {
                holder.mailImageButton.visibility = View.VISIBLE
            } else {
                holder.mailImageButton.visibility = View.GONE
            }
            //Setting the full name
            holder.contactName.text = contactFullName

            //Click listeners
            holder.contactsConstraintLayout.setOnClickListener(object: View.OnClickListener {
                override fun onClick(view: View?) {
                    // Closes the panel opened last before recording this row's panel as the open
                    // one.
                    if (expandConstraintLayout != null) {
                        expandConstraintLayout?.visibility = View.GONE
                    }
                    holder.optionsConstraintLayout.visibility = View.VISIBLE
                    expandConstraintLayout = holder.optionsConstraintLayout
                }
            })

            holder.messageImageButton.setOnClickListener(object: View.OnClickListener {
                override fun onClick(view: View?) {
                    // NEW_TASK is required because the activity is started from an application
                    // context, not from an activity.
                    val intent = Intent(Storage.applicationContext, MainActivity::class.java).apply {flags = Intent.FLAG_ACTIVITY_NEW_TASK}
                    // Keeps digits only, so "+1 (555) 010" becomes "1555010"; a null phone passes
                    // a null extra.
                    val conversationId = contact.Phone?.filter { it.isDigit() }
                    //Telling MainActivity which conversation to display
                    intent.putExtra("MainActivity:MessageConversationToDisplay",conversationId)
                    ContextCompat.startActivity(Storage.applicationContext!!, intent, null)
                }
            })

            holder.callImageButton.setOnClickListener(object: View.OnClickListener {
                override fun onClick(view: View?) {
                    // The non-null assertion holds because this button is visible only when Phone
                    // is non-null, not "null" and not empty.
                    interactionListener.callNumber(contact.Phone!!.filter { it.isDigit() })
                }
            })

            holder.mailImageButton.setOnClickListener(object: View.OnClickListener {
                override fun onClick(view: View?) {
                    val emailIntent = Intent(Intent.ACTION_SEND).apply {
                        type = "plain/text"
                        putExtra(Intent.EXTRA_EMAIL, arrayOf(contact.Email))
                        // Limits the send intent to activities in one named package.
                        `package` = "com.google.android.gm"
                    }
                    context.startActivity(Intent.createChooser(emailIntent, "Send mail"))
                }
            })
        }
    }

    /**
     * Views are looked up once per holder, so binding does not search the view tree each time.
     */
    class ViewHolder(view: View) : RecyclerView.ViewHolder(view)  {
        //Contacts Layout
        val contactsConstraintLayout: ConstraintLayout = view.findViewById(R.id.contactsConstraintLayout)

        //Contact Information
        val contactName: TextView = view.findViewById(R.id.contactNameTextView)
        val contactNumber: TextView = view.findViewById(R.id.contactNumberTextView)
        val initials: TextView = view.findViewById(R.id.contactInitialsTextView)
        val initialsCardView: CardView = view.findViewById(R.id.roundCardView)

        //Options Layout
        val optionsConstraintLayout: ConstraintLayout = view.findViewById(R.id.optionsConstraintLayout)
        //Buttons
        val callImageButton: ImageButton = view.findViewById(R.id.callImageButton)
        val messageImageButton: ImageButton = view.findViewById(R.id.messageImageButton)
        val mailImageButton: ImageButton = view.findViewById(R.id.mailImageButton)
    }
}
