/*
 * The view's lifetime frames the state: onCreateView builds the T9 search over the stored
 * contacts, registers for contact updates and wires the keys, and onDestroyView ends the
 * registration and drops the field. Every change to the field, whether from a key, backspace, a
 * row tap or the start argument, passes through the text watcher into narrowContacts, which
 * replaces the list the inner adapter draws. The host is reached only through callStarter, held
 * between onAttach and onDetach.
 */
package co.uk.obvitia.softphone.fragments

import android.content.Context
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView

import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import co.uk.obvitia.softphone.R
import co.uk.obvitia.softphone.models.CallLog
import co.uk.obvitia.softphone.models.Contact
import co.uk.obvitia.softphone.utilities.T9Search

/**
 * The dial pad. The typed digits narrow the saved contacts (T9Search), and a contact's row puts its
 * number in the field. The call button hands the number to the host's SipCallStarter; with an empty
 * field it recalls the last dialled number instead.
 */
class DialerFragment : Fragment(), Contact.LifeCycleListener {

    /**
     * Implemented by the host activity; if it is not, the call button does nothing for a typed
     * number.
     */
    interface SipCallStarter {
        fun initiateCall(toNumber: String)
    }

    private var callStarter: SipCallStarter? = null
    private var numberEditText: EditText? = null
    private var t9Search: T9Search<Contact>? = null
    private var matches = ArrayList<Contact>()
    private val matchesAdapter = MatchesAdapter()

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // The safe cast leaves callStarter null, instead of throwing, when the host does not
        // implement SipCallStarter.
        callStarter = context as? SipCallStarter
    }

    override fun onDetach() {
        super.onDetach()
        callStarter = null
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.fragment_dialer, container, false)
        // A null contact list becomes an empty one, so the search object exists once a view is
        // built.
        t9Search = T9Search(Contact.get(null, requireContext()) ?: arrayListOf())
        // Paired with unregisterListener in onDestroyView, so updates reach this fragment only
        // while it has a view.
        Contact.registerListener(this)

        view.findViewById<RecyclerView>(R.id.dialer_contacts_list).apply {
            layoutManager = LinearLayoutManager(context)
            adapter = matchesAdapter
        }

        val numberEditText = view.findViewById<EditText>(R.id.dialer_number_input)
        this.numberEditText = numberEditText
        // Attached before the field gets its start text, so a number passed to newInstance narrows
        // the list at once.
        numberEditText.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) = narrowContacts(s.toString())
        })
        numberEditText.setText(arguments?.getString(ARG_NUMBER))

        for (key in KEYS) {
            // Each key's tag must be a String, the character it appends; appending fires the
            // watcher, so every press narrows the matches.
            view.findViewById<View>(key).setOnClickListener { numberEditText.append(it.tag as String) }
        }
        // Removes only the last character; on an empty field it does nothing.
        view.findViewById<View>(R.id.dialer_backspace).setOnClickListener {
            numberEditText.text.let { if (it.isNotEmpty()) it.delete(it.length - 1, it.length) }
        }
        view.findViewById<View>(R.id.dialer_call_button).setOnClickListener {
            val number = numberEditText.text.toString()
            // An empty field gets the last dialled number without calling; a second press then
            // calls it.
            if (number.isEmpty()) {
                numberEditText.setText(CallLog.getLastDialedNumber(requireContext()))
            } else {
                callStarter?.initiateCall(number)
            }
        }
        return view
    }

    override fun onDestroyView() {
        super.onDestroyView()
        Contact.unregisterListener(this)
        numberEditText = null
    }

    /** Contacts fetched after the dial pad was built (the first start) are searched too. */
    override fun contactsFetched() {
        // Rebuilds the search on the new contacts, then reruns the current field text so the shown
        // matches include them.
        t9Search = T9Search(Contact.get(null, requireContext()) ?: arrayListOf())
        numberEditText?.let { narrowContacts(it.text.toString()) }
    }

    /** Narrows from the whole list again, since the field may change anywhere, not only at its end. */
    private fun narrowContacts(number: String) {
        val search = t9Search ?: return
        var narrowed = search.getOriginal()
        // Each character is fed in turn and the result of the last addDigit call is kept: for
        // "12", addDigit("1") and then addDigit("2").
        number.forEach { narrowed = search.addDigit(it.toString()) }
        // An empty field shows no rows rather than every contact.
        matches = if (number.isEmpty()) ArrayList() else narrowed
        matchesAdapter.notifyDataSetChanged()
    }

    private inner class MatchesAdapter : RecyclerView.Adapter<MatchesAdapter.ViewHolder>() {
        inner class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
            val name: TextView = view.findViewById(android.R.id.text1)
            val number: TextView = view.findViewById(android.R.id.text2)
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = ViewHolder(
            LayoutInflater.from(parent.context).inflate(android.R.layout.simple_list_item_2, parent, false))

        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            val contact = matches[position]
            // trim drops the trailing space when lastName is null: "Ann" gives "Ann " and then
            // "Ann".
            holder.name.text = "${contact.firstName} ${contact.lastName ?: ""}".trim()
            holder.number.text = contact.primaryNumber
            // Setting the field fires the watcher, narrowing the list to contacts matching that
            // number.
            holder.itemView.setOnClickListener { numberEditText?.setText(contact.primaryNumber) }
        }

        override fun getItemCount() = matches.size
    }

    companion object {
        private const val ARG_NUMBER = "DialerFragment:number"

        private val KEYS = intArrayOf(
            R.id.dialer_key_0, R.id.dialer_key_1, R.id.dialer_key_2, R.id.dialer_key_3, R.id.dialer_key_4,
            R.id.dialer_key_5, R.id.dialer_key_6, R.id.dialer_key_7, R.id.dialer_key_8, R.id.dialer_key_9,
            R.id.dialer_key_asterisk, R.id.dialer_key_hash
        )

        /** A dial pad whose field holds [number], if given. */
        fun newInstance(number: String? = null) = DialerFragment().apply {
            // A null number is stored too; getString then returns null and the field starts empty.
            arguments = Bundle().apply { putString(ARG_NUMBER, number) }
        }
    }
}
