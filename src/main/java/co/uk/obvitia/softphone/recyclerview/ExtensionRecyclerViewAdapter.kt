/*
 * Lists phone extensions from a cursor and lets a tapped row either open its details or, in
 * contact-selection mode, start a call transfer. Each bind builds an Extension from the current
 * cursor row, fills in the name and intercom number, and tints a status button by whether a URI is
 * present. It also attaches a click handler for that row. A transfer is confirmed in a dialog and
 * then passed to the owning ExtensionsFragment together with the adapter's transferType.
 */
package co.uk.obvitia.softphone.recyclerview

import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.content.res.ColorStateList
import android.database.Cursor
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView

import co.uk.obvitia.softphone.R
import co.uk.obvitia.softphone.activities.ExtensionDetailsActivity
import co.uk.obvitia.softphone.fragments.ExtensionsFragment
import co.uk.obvitia.softphone.models.Extension

import com.google.android.material.floatingactionbutton.FloatingActionButton

class ExtensionRecyclerViewAdapter(
    private val context: Context?,
    cursor: Cursor?,
    fragment: ExtensionsFragment,
    private val selectContact: Boolean,
    private val transferType: String?
) : CursorRecyclerViewAdapter<ExtensionRecyclerViewAdapter.ViewHolder>(context, cursor) {

    /**
     * Receives the confirmed transfer; the fragment given to the constructor is kept so the
     * dialog's positive button can call back into it.
     */
    private val interactionListener: ExtensionsFragment =
        fragment

    /**
     * Declares a transferCall callback taking the number to transfer to and a transfer type.
     */
    interface OnFragmentInteractionListener {
        fun transferCall(number: String, transferType: String?)
    }

    override fun onCreateViewHolder(
        parent: ViewGroup,
        viewType: Int
    ): ViewHolder {
        val view: View = LayoutInflater.from(parent.context)
            .inflate(R.layout.recycerview_extensions, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(
        viewHolder: ViewHolder?,
        cursor: Cursor?
    ) {
        // The base adapter's position-based onBindViewHolder has already moved the cursor to this
        // row.
        val extension: Extension =
            Extension.getExtensionFromCursor(cursor!!)
        viewHolder?.extensionName?.text = extension.name
        viewHolder?.extensionNumber?.text = extension.phoneIntercom
        // A missing URI and the literal text "null" both count as no URI and give the red inactive
        // tint; any other value gives green.
        if (extension.uri == null || extension.uri.equals("null")) {
            viewHolder?.extensionStatusFloatingActionButton?.backgroundTintList =
                ColorStateList.valueOf(
                    ContextCompat.getColor(
                        context!!,
                        R.color.red_inactive
                    )
                )
        } else {
            viewHolder?.extensionStatusFloatingActionButton?.backgroundTintList =
                ColorStateList.valueOf(
                    ContextCompat.getColor(
                        context!!,
                        R.color.green
                    )
                )
        }


        // The listener is set on every bind and captures this row's extension, so a recycled view
        // acts on the extension it currently shows.
        viewHolder?.contactListConstraintLayout?.setOnClickListener {
            // Outside selection mode the tap opens ExtensionDetailsActivity with name, intercom,
            // email and uri as extras; context must be non-null here.
            if (!selectContact) {
                val intent = Intent(context, ExtensionDetailsActivity::class.java)
                intent.putExtra("name", extension.name)
                intent.putExtra("intercom", extension.phoneIntercom)
                intent.putExtra("email", extension.email)
                intent.putExtra("uri", extension.uri)
                context!!.startActivity(intent)
            } else {
                // In selection mode nothing is transferred until the user confirms; the negative
                // button only dismisses the dialog.
                AlertDialog.Builder(context)
                    .setTitle("Confirm Call Transfer")
                    .setMessage("Are you sure you want to transfer this call to ${extension.name} (${extension.phoneIntercom})?")
                    .setPositiveButton(android.R.string.yes) { _, _ ->
                        interactionListener.transferCall(extension.phoneIntercom, transferType)
                    }
                    .setNegativeButton(android.R.string.no) { _, _ -> }
                    .show()
            }
        }
    }

    /**
     * Looks up the row's views once per holder, so binding only sets their contents.
     */
    class ViewHolder(view: View) :
        RecyclerView.ViewHolder(view) {
        val contactListConstraintLayout: ConstraintLayout =
            view.findViewById(R.id.contactListConstraintLayout)
        val extensionName: TextView = view.findViewById(R.id.extensionNameTextView)
        val extensionNumber: TextView = view.findViewById(R.id.extensionNumberTextView)
        val extensionStatusFloatingActionButton: FloatingActionButton = view.findViewById(R.id.extensionStatusFloatingActionButton)
    }
}
