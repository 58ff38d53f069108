/*
 * Shows contacts in a RecyclerView with a text search, and opens a message conversation when a row
 * is tapped. contactListFiltered is the list the adapter displays: getItemCount and
 * onBindViewHolder read it, and the filter's publishResults replaces it. contactList stays the
 * full source that every search runs against. On a tap, the row's number is reduced to digits and
 * passed to MainActivity as an intent extra.
 */
package co.uk.obvitia.softphone.recyclerview

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.Filter
import android.widget.Filterable

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView

import co.uk.obvitia.softphone.R
import co.uk.obvitia.softphone.activities.MainActivity
import co.uk.obvitia.softphone.models.Contact
import co.uk.obvitia.softphone.utilities.Storage

class MessagingContactsRecyclerViewAdapter(private val contactList: ArrayList<Contact>, val context: Context) :
    RecyclerView.Adapter<MessagingContactsViewHolder>(), Filterable {

    companion object {
        /**
         * Avatar colours are picked by row position modulo 12. Position 13 gives 13 % 12 = 1, the
         * second colour. A contact's colour can therefore change when filtering moves it to
         * another position.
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

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MessagingContactsViewHolder =
        MessagingContactsViewHolder(
            LayoutInflater.from(parent.context).inflate(
                R.layout.recyclerview_messaging_contact,
                parent,
                false
            )
        )

    override fun onBindViewHolder(holder: MessagingContactsViewHolder, position: Int) {
        val currentContact: Contact = contactListFiltered[position]
        // When lastName is null this still ends in a space, so "Ann" gives "Ann ".
        val contactName: String = "${currentContact.firstName} ${currentContact.lastName ?: ""}"
        // For example, "ann" and "lee" give "AL", and "ann" with no last name gives "A".
        val contactInitials: String =
            "${currentContact.firstName.take(1).capitalize()}${currentContact.lastName?.take(1)?.capitalize() ?: ""}".trim()
        holder.initials.text = contactInitials
        holder.initialsCardView.setCardBackgroundColor(Color.parseColor(colorsArray[position % colorsArray.size]))
        val contactNumber: String = currentContact.primaryNumber
        holder.contactName.text = contactName
        holder.contactNumber.text = contactNumber
        holder.contactsConstraintLayout.setOnClickListener {
            // Starting from the application context rather than an Activity is why
            // FLAG_ACTIVITY_NEW_TASK is set. Android requires that flag when starting an activity
            // from outside an Activity.
            val mainActivityIntent: Intent = Intent(Storage.applicationContext, MainActivity::class.java)
            mainActivityIntent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
            // Keep only the digits of the number
            val cleansedNumber: String = contactNumber.filter { char -> char.isDigit() }
            mainActivityIntent.putExtra("MainActivity:MessageConversationToDisplay", cleansedNumber)
            // The !! throws if Storage.applicationContext is null when the row is tapped.
            ContextCompat.startActivity(Storage.applicationContext!!, mainActivityIntent, null)
        }
    }

    override fun getItemCount(): Int = contactListFiltered.size

    /**
     * This starts as the same list object as contactList, so the full list is shown until a filter
     * publishes results.
     */
    var contactListFiltered: ArrayList<Contact> = contactList

    override fun getFilter(): Filter =
        object : Filter() {
            override fun performFiltering(charSequence: CharSequence): FilterResults {
                // Match on first name, last name, full name or number. This runs on a background
                // thread, so the shown list is replaced only in publishResults.
                val filteredList = if (charSequence.isEmpty()) {
                    // An empty query restores the whole unfiltered list.
                    contactList
                } else {
                    val resultList: ArrayList<Contact> = ArrayList()
                    for (contact: Contact in contactList) {
                        // Name checks are case-insensitive. The full-name check lets a query span
                        // the space, so "ann l" matches Ann Lee. The number is checked against
                        // primaryNumber as stored, without removing non-digits.
                        if (
                            contact.firstName.toLowerCase().contains(charSequence.toString().toLowerCase()) ||
                            contact.lastName?.toLowerCase()?.contains(charSequence.toString().toLowerCase()) == true ||
                            "${contact.firstName.toLowerCase()} ${contact.lastName?.toLowerCase() ?: ""}".contains(charSequence.toString().toLowerCase()) ||
                            contact.primaryNumber.contains(charSequence)
                        ) {
                            resultList.add(contact)
                        }
                    }
                    resultList
                }

                val filterResults: FilterResults = FilterResults()
                filterResults.values = filteredList

                return filterResults
            }

            override fun publishResults(charSequence: CharSequence, filterResults: FilterResults) {
                // Swapping in the new list and then calling notifyDataSetChanged redraws every row
                // from the new list.
                contactListFiltered = filterResults.values as ArrayList<Contact>
                notifyDataSetChanged()
            }
        }
}
