/*
 * Looks up the views of one recyclerview_messaging_contact row once, when the holder is created.
 * The adapter's onBindViewHolder can then set the name, number, initials, avatar colour and click
 * listener without searching the view tree again.
 */
package co.uk.obvitia.softphone.recyclerview

import android.view.View
import android.widget.TextView

import androidx.cardview.widget.CardView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView

import co.uk.obvitia.softphone.R

class MessagingContactsViewHolder(view: View) : RecyclerView.ViewHolder(view) {
    val contactsConstraintLayout: ConstraintLayout = view.findViewById(R.id.savedContactsConstraintLayout)
    val contactName: TextView = view.findViewById(R.id.contactNameTextView)
    val contactNumber: TextView = view.findViewById(R.id.contactNumberTextView)
    val initials: TextView = view.findViewById(R.id.contactInitialsTextView)
    val initialsCardView: CardView = view.findViewById(R.id.roundCardView)
}
