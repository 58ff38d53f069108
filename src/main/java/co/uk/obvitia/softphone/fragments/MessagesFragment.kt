/*
 * Shows one SMS conversation as a chat list and lets the user compose and send messages, either
 * typed or built from a template, from one of the account's numbers. onCreate loads the
 * conversation passed in the arguments, along with its messages, sending numbers and templates.
 * onCreateView then wires up the list, the compose box, the number and template pickers and a
 * local broadcast receiver. The messages list is shared with the adapter, kept newest-first at
 * index 0 and changed in place followed by a notify call, both for sends shown before they finish
 * and for broadcasts of new or sent messages. The receiver and the template listener registered in
 * onCreateView are removed in onDestroyView.
 */
package co.uk.obvitia.softphone.fragments

import android.annotation.SuppressLint
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.provider.ContactsContract
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageButton
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.cardview.widget.CardView
import androidx.fragment.app.Fragment
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import co.uk.obvitia.softphone.R
import co.uk.obvitia.softphone.activities.AddContactActivity
import co.uk.obvitia.softphone.models.Contact
import co.uk.obvitia.softphone.models.Conversation
import co.uk.obvitia.softphone.models.Extension
import co.uk.obvitia.softphone.models.Message
import co.uk.obvitia.softphone.models.Number
import co.uk.obvitia.softphone.models.PhoneContact
import co.uk.obvitia.softphone.models.SmsTemplates
import co.uk.obvitia.softphone.recyclerview.MessagesRecyclerViewAdapter
import co.uk.obvitia.softphone.utilities.Date
import co.uk.obvitia.softphone.utilities.Logger

import com.android.volley.VolleyError

/**
 * Implements SmsTemplates.LifeCycleListener so that templates fetched after the view exists can
 * rebuild the template picker.
 */
class MessagesFragment : Fragment(), SmsTemplates.LifeCycleListener {

    /**
     * Set in onAttach; the host activity handles call requests from the menu.
     */
    private var interactionListener: OnFragmentInteractionListener? = null
    lateinit var viewAdapter: MessagesRecyclerViewAdapter
    lateinit var composeMessageEditText: EditText
    lateinit var numberIndicatorTextView: TextView
    lateinit var recyclerView: RecyclerView
    private lateinit var messageSendImageButton: ImageButton
    private lateinit var numberChooseCardView: CardView
    private lateinit var msgLengthIndicator: TextView
    private lateinit var messageTemplateChooseCardView: CardView
    private lateinit var layoutManager: LinearLayoutManager

    /**
     * Index into numbers of the sending number chosen in the picker; it starts at 0, the first
     * number, and the indicator shows it one-based.
     */
    var selectedNumberIndex = 0
    /**
     * Newest message first; this same list instance is handed to the adapter, so every change must
     * be followed by a matching notify call.
     */
    var messages = ArrayList<Message>()
    var numbers = ArrayList<Number>()
    var smsTemplates = ArrayList<SmsTemplates>()
    /**
     * Picker labels are built in the same order as numbers, so a dialog index maps straight back
     * to numbers.
     */
    var numbersDisplay = ArrayList<String>()
    var smsTemplatesDisplay = ArrayList<String>()
    /**
     * Set from the fragment arguments in onCreate; reading it before then throws.
     */
    lateinit var conversation: Conversation

    override fun onAttach(context: Context) {
        super.onAttach(context)
        if (context is OnFragmentInteractionListener) {
            interactionListener = context
        } else {
            // Fails fast when the host cannot take call requests.
            throw RuntimeException("$context must implement OnFragmentInteractionListener")
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setHasOptionsMenu(true)
        arguments?.let {
            // Expects arguments built by newInstance; without them conversation stays
            // uninitialised.
            conversation = it.getSerializable(ARG_NUMBER) as Conversation
        }

        // A DB failure is only logged and leaves the lists at their initial empty values, so the
        // screen still opens.
        try {
            messages = Message.getMessagesForForeignNumber(conversation.number, activity!!) ?: ArrayList()
            numbers = Number.get(activity!!, true)
            smsTemplates = SmsTemplates.get(activity!!)
        } catch (e: Exception) {
            Logger.error(TAG, "Unable to fetch messages from DB for number ${conversation.number}", e)
        }

        // A label is "name (number)" when a non-blank name exists, else the bare number; for
        // example name Office and number 100 give "Office (100)".
        numbersDisplay = ArrayList<String>().apply {
            addAll(numbers.map { number ->
                number.name?.let {
                    if (it.isNotBlank()) {
                        return@map "$it (${number.number})"
                    }
                }

                return@map number.number
            })
        }

        smsTemplatesDisplay = ArrayList<String>().apply {
            addAll(smsTemplates.map { template -> template.name })
        }

        // Marks the conversation read on the server using the segment of the newest message.
        if (messages.isNotEmpty()) {
            Message.updateReadStatusOnServer(activity!!, conversation.number, messages.first().segment)
        }
    }

    @SuppressLint("SetTextI18n")
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_messages, container, false)

        // reverseLayout is true, so position 0 sits at the bottom, which matches messages being
        // newest-first.
        layoutManager = LinearLayoutManager(activity!!, LinearLayoutManager.VERTICAL, true)
        // The adapter gets the user's own bare numbers, not the picker labels.
        viewAdapter = MessagesRecyclerViewAdapter(messages, ArrayList<String>().apply {
            addAll(numbers.map { it.number })
        }, activity!!)
        view.findViewById<RecyclerView>(R.id.messages_recycler_view).apply {
            setHasFixedSize(true)
            layoutManager = this@MessagesFragment.layoutManager
            adapter = viewAdapter
            recyclerView = this
        }
        // Paired with unregisterListener in onDestroyView.
        SmsTemplates.registerListener(this)
        composeMessageEditText = view.findViewById(R.id.message_compose_edit_text)
        messageSendImageButton = view.findViewById(R.id.message_send_image_button)
        messageSendImageButton.setOnClickListener {
            // Without any sending number the send is refused with an alert; blank text is silently
            // ignored.
            if (numbers.isEmpty()) {
                showNoNumbersAlert()
                return@setOnClickListener
            }

            val messageString: String = composeMessageEditText.text.toString()
            if (messageString.isBlank()) return@setOnClickListener

            // Returns a local message at once while sending continues; the listener later finds
            // that entry again by messageSendPendingId.
            val message = Message.createAndSend(
                activity!!, messageString, numbers[selectedNumberIndex], conversation.number, object : Message.MessageSendResponseListener {
                    override fun success(message: Message) { // sms send success, so update message object in array
                        // Acts only while the view exists. It scans just the 20 newest entries for
                        // the pending id, replaces the entry shown during sending with the
                        // returned message and returns out of success on the first match.
                        view?.let { view ->
                            message.messageSendPendingId?.let { id ->
                                messages.take(20).forEachIndexed { index, pendingMessage ->
                                    if (pendingMessage.messageSendPendingId == id) {
                                        message.message = message.message.replace("<br />", "")
                                        messages[index] = message
                                        viewAdapter.notifyItemChanged(index)
                                        return
                                    }
                                }
                            }
                        }
                    }

                    override fun error(message: Message, error: VolleyError?) { // sms send error, so remove from collection and notify about error
                        // Removes the matching entry from the 20 newest and shows an alert. The
                        // text goes back into the compose box only if the user has not typed
                        // something new.
                        for ((index, pendingMessage) in messages.take(20).withIndex()) {
                            if (pendingMessage.messageSendPendingId == message.messageSendPendingId) {
                                messages.removeAt(index)
                                viewAdapter.notifyItemRemoved(index)
                                break
                            }
                        }
                        showMessageSendingError()
                        if (composeMessageEditText.text.isNullOrBlank()) {
                            composeMessageEditText.setText(message.message, TextView.BufferType.EDITABLE)
                        }
                    }
                })
            // Same "<br />" stripping as the success callback and the receiver use, so the list
            // shows plain text.
            message.message = message.message.replace("<br />", "")
            // Inserted at 0 before sending completes, so the user sees it immediately; the compose
            // box is cleared afterwards.
            messages.add(0, message)
            viewAdapter.notifyItemInserted(0)
            recyclerView.smoothScrollToPosition(0)
            composeMessageEditText.setText("", TextView.BufferType.EDITABLE)
        }

        numberChooseCardView = view.findViewById(R.id.message_compose_number_round_card_view)
        messageTemplateChooseCardView = view.findViewById(R.id.message_templates_round_card_view)
        numberIndicatorTextView = view.findViewById(R.id.message_compose_number_text_view)
        // With no numbers, the picker shows a red "!" that opens the explanation alert.
        if (numbers.isEmpty()) {
            numberIndicatorTextView.text = "!"
            numberChooseCardView.setCardBackgroundColor(resources.getColor(R.color.red_inactive))
            numberChooseCardView.setOnClickListener { showNoNumbersAlert() }
        } else {
            numberChooseCardView.setOnClickListener {
                val numberChooserBuilder = AlertDialog.Builder(activity!!)
                numberChooserBuilder.setTitle(R.string.messages_choose_number)

                // Choosing an item closes the dialog and shows the choice one-based; for example
                // index 2 shows "3".
                numberChooserBuilder.setSingleChoiceItems(numbersDisplay.toTypedArray(), selectedNumberIndex) { dialogInterface, i ->
                    selectedNumberIndex = i
                    numberIndicatorTextView.text = "${selectedNumberIndex + 1}"
                    dialogInterface.dismiss()
                }
                numberChooserBuilder.show()
            }
        }

        msgLengthIndicator = view.findViewById(R.id.msgLengthIndicator)
        composeMessageEditText.addTextChangedListener(object : TextWatcher {
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                val msgLength: Int = composeMessageEditText.text.length
                // From 140 to 150 characters it shows how many are left in one 150-character part,
                // so 145 shows 5. Above 150 it shows the length and the part count rounded up: 301
                // % 150 = 1, so 301 / 150 + 1 = 3 and the text is "301(3)", while 300 gives
                // "300(2)". Below 140 it is hidden.
                if (140 <= msgLength && 150 >= msgLength) {
                    msgLengthIndicator.text = "${150 - msgLength}"
                    msgLengthIndicator.visibility = View.VISIBLE
                } else if (msgLength > 150) { // message is longer than single message character limit. So, multiple messages will be sent
                    msgLengthIndicator.text = "$msgLength(${if (msgLength % 150 > 0) (msgLength / 150) + 1 else msgLength / 150})"
                    msgLengthIndicator.visibility = View.VISIBLE
                } else {
                    msgLengthIndicator.visibility = View.GONE
                }
            }

            override fun afterTextChanged(s: Editable) {}
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
        })

        // Shows or hides the template card from the templates loaded in onCreate;
        // smsTemplatesFetched rebuilds it later.
        createSmsTemplateSelector()

        recyclerView.scrollToPosition(0)

        // register for new messages or message deliveries in this conversation
        val filter = IntentFilter("ReceiveSmsService:NewMessageAction")
        // Both actions reach the same receiver, which tells a sent confirmation from a new message
        // by its messageSendPendingId.
        filter.addAction("ReceiveSmsService:MessageSent")
        // Unregistered in onDestroyView, so it runs only while the view exists.
        LocalBroadcastManager.getInstance(activity!!).registerReceiver(mMessageReceiver, filter)

        return view
    }

    override fun onStart() {
        super.onStart()
        // Runs on every start, so the title and up arrow come back after onStop clears the up
        // arrow.
        setupActionBar()
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        inflater.inflate(R.menu.menu_messages_actionbar, menu)
        super.onCreateOptionsMenu(menu, inflater)
        // Add contact is offered only when no contact is linked to the conversation.
        menu.findItem(R.id.menu_add_contact).isVisible = conversation.contact == null
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.menu_add_contact -> {
                // The title equals the raw number only when setupActionBar found no name anywhere,
                // phone contacts included; in that case the user picks where to add the contact.
                if ((activity as? AppCompatActivity)?.supportActionBar?.title == conversation.number) {
                    if (PhoneContact.options.isEmpty()) {
                        PhoneContact.setUpOptions()
                    }
                    val builder = AlertDialog.Builder(requireContext())
                    builder.setTitle("Add Contact To")

                    builder.setItems(PhoneContact.options.toTypedArray()) { _, which ->
                        if (which == 0) {
                            val addContactIntent = Intent(context, AddContactActivity::class.java)
                            addContactIntent.putExtra("number", conversation.number)
                            startActivityForResult(addContactIntent, REQUEST_CODE_ADD_CONTACT)
                        } else {
                            val intent = Intent(ContactsContract.Intents.Insert.ACTION)
                            intent.type = ContactsContract.RawContacts.CONTENT_TYPE
                            intent.putExtra(ContactsContract.Intents.Insert.PHONE, conversation.number)
                            startActivityForResult(intent, 1)
                        }
                    }
                    builder.show()
                } else {
                    // When a name was found elsewhere, the in-app screen opens directly.
                    val addContactIntent = Intent(activity!!.applicationContext, AddContactActivity::class.java)
                    addContactIntent.putExtra("number", conversation.number)
                    startActivityForResult(addContactIntent, REQUEST_CODE_ADD_CONTACT)
                }
            }
            R.id.menu_call -> {
                interactionListener?.callNumber(conversation.number)
            }
        }
        // Falls through to the superclass result even for items handled here.
        return super.onOptionsItemSelected(item)
    }

    /**
     * Unable to send message notice
     */
    fun showMessageSendingError() {
        // Does nothing if the view or the activity is gone, for example when a send fails after
        // the user has left the screen.
        view?.apply {
            activity?.also {
                AlertDialog.Builder(it).setTitle("Error").setMessage("Unable to send message right now. Please try again later.")
                    .setPositiveButton(android.R.string.ok) { _, _ -> }.setIcon(android.R.drawable.ic_dialog_alert).show()
            }
        }
    }

    /**
     * Undoes the up arrow set in setupActionBar.
     */
    override fun onStop() {
        super.onStop()

        (activity as? AppCompatActivity)?.supportActionBar?.setDisplayHomeAsUpEnabled(false)
    }

    override fun onDestroyView() {
        // Unregisters before super tears down the view, pairing the registrations made in
        // onCreateView.
        LocalBroadcastManager.getInstance(activity!!).unregisterReceiver(mMessageReceiver)
        super.onDestroyView()
        SmsTemplates.unregisterListener(this)
    }

    /**
     * Called by SmsTemplates after a fetch; skipped when there is no view, since the template card
     * would not exist.
     */
    override fun smsTemplatesFetched() {
        view?.apply {
            activity?.also {
                smsTemplates = SmsTemplates.get(it)
                smsTemplatesDisplay = ArrayList(smsTemplates.map { template -> template.name })
                createSmsTemplateSelector()
            }
        }
    }

    /**
     * Same view and activity guard as showMessageSendingError.
     */
    fun showNoNumbersAlert() {
        view?.apply {
            activity?.also {
                AlertDialog.Builder(it).setTitle(R.string.error).setMessage("No SMS numbers found. Please contact Northwind support.")
                    .setPositiveButton(R.string.dismiss) { dialogInterface, _ ->
                        dialogInterface.dismiss()
                    }.setIcon(android.R.drawable.ic_dialog_alert).show()
            }
        }
    }

    // region Utility methods
    private fun setupActionBar() {
        val actionBar = (activity as? AppCompatActivity)?.supportActionBar
        actionBar?.setDisplayHomeAsUpEnabled(true)
        var actionBarTitle: String?

        conversation.contact?.apply {
            // The contact's name wins: first name plus last name, trimmed so that a missing last
            // name leaves no trailing space.
            actionBarTitle = "$firstName ${lastName ?: ""}".trim()
        } ?: run {
            // Next comes zohoName unless it holds the text "null"; return@run skips the number
            // lookups.
            conversation.zohoName?.also {
                if (it != "null") {
                    actionBarTitle = it
                    return@run
                }
            }

            // Falls back to the number, then to a name from the phone contacts; any lookup
            // exception is swallowed and leaves the number.
            actionBarTitle = conversation.number
            try {
                val number = conversation.number
                actionBarTitle = PhoneContact.getNameFromPhoneContacts(number, requireContext()) ?: conversation.number
            } catch (exception: Exception) {
            }
        }

        // With no action bar this does nothing, since actionBar is null.
        actionBar?.title = actionBarTitle
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (activity != null && resultCode == AppCompatActivity.RESULT_OK) {
            // Reloads the conversation from the DB so that a newly linked contact replaces the
            // number in the title.
            if (requestCode == REQUEST_CODE_ADD_CONTACT || requestCode == REQUEST_CODE_EDIT_CONTACT) {
                try {
                    Message.getConversationForNumber(conversation.number, activity!!)?.also {
                        conversation = it
                        setupActionBar()
                    }
                } catch (e: Exception) {
                    Logger.error(TAG, "Unable to read conversation from DB.", e, true)
                }
            }
        }
    }

    private fun createSmsTemplateSelector() {
        activity?.also { activity ->
            if (smsTemplates.isNullOrEmpty()) {
                // The card is hidden when no templates are loaded.
                messageTemplateChooseCardView.visibility = View.GONE
            } else {
                messageTemplateChooseCardView.visibility = View.VISIBLE
                messageTemplateChooseCardView.setOnClickListener {
                    val templateChooserBuilder = AlertDialog.Builder(activity)
                    templateChooserBuilder.setTitle(R.string.messages_choose_sms_template)

                    templateChooserBuilder.setItems(smsTemplatesDisplay.toTypedArray()) { dialogInterface, i ->
                        composeMessageEditText.append(decodeTemplate(smsTemplates[i].message, conversation.contact))
                        dialogInterface.dismiss()
                    }
                    templateChooserBuilder.show()
                }
            }
        }
    }

    /**
     * Replaces each known {placeholder} with the contact's field, or with an empty string when the
     * contact or field is missing; the first name falls back to Extension.getNameForNumber. For
     * example, "Hi {first_name} {last_name}" with first name Ann and no last name gives "Hi Ann"
     * after trimming.
     */
    fun decodeTemplate(templateString: String, contact: Contact?): String {
        val firstName = contact?.firstName ?: Extension.getNameForNumber(conversation.number, requireContext())
        var template = templateString.replace("{first_name}", firstName ?: "")
        template = template.replace("{last_name}", contact?.lastName ?: "")
        template = template.replace("{address}", contact?.address ?: "")
        template = template.replace("{email}", contact?.email ?: "")
        // The birthday is an epoch value formatted by Date.epochToDateFormat; without one, {dob}
        // is removed.
        template = contact?.birthday?.let { template.replace("{dob}", Date.epochToDateFormat(it)) } ?: template.replace("{dob}", "")
        template = template.replace("{gender}", contact?.gender ?: "")
        template = template.replace("{number}", conversation.number)
        template = template.replace("{description}", contact?.description ?: "")
        template = template.replace("{company}", contact?.company ?: "")
        template = template.replace("{nickname}", contact?.nickname ?: "")
        template = template.trim()
        // An empty result warns the user and is still returned, so appending it adds nothing.
        if (template == "") Toast.makeText(context, "No field of the selected template exists for this contact", Toast.LENGTH_SHORT).show()
        return template
    }
    // endregion

    // region broadcast receiver for new sms message
    private val mMessageReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        // Ignores broadcasts without a Message extra, broadcasts for other conversations, and any
        // that arrive when the view or activity is gone.
        override fun onReceive(context: Context, intent: Intent) {
            // Get extra data included in the Intent
            view?.apply {
                activity?.also {
                    val message = intent.getSerializableExtra("ReceiveSmsService:NEW_MESSAGE_OBJECT") as? Message
                    message?.also { item ->
                        // Return if message is not for this conversation
                        if (item.foreignNumber != conversation.number) return

                        // Update message read status if unread
                        if (item.read == 0) {
                            // Messages arriving while this screen is open are marked read on the
                            // server.
                            Message.updateReadStatusOnServer(it, item.foreignNumber, item.segment)
                        }

                        // Read before inserting: position 0 fully visible means the user is at the
                        // newest message, so the list follows new arrivals; otherwise the scroll
                        // position is kept.
                        val shouldAutoScroll = layoutManager.findFirstCompletelyVisibleItemPosition() == 0

                        // A sent confirmation carries the pending id of the entry shown during
                        // sending; it replaces that entry among the 20 newest and stops.
                        item.messageSendPendingId?.let { id ->
                            messages.take(20).forEachIndexed { index, message ->
                                if (message.messageSendPendingId == id) {
                                    messages[index] = item
                                    viewAdapter.notifyItemChanged(index)
                                    return@onReceive
                                }
                            }
                        }

                        item.message = item.message.replace("<br />", "")
                        // Anything not matched is a new message and goes in at the newest
                        // position.
                        messages.add(0, item)
                        viewAdapter.notifyItemInserted(0)

                        if (shouldAutoScroll) {
                            recyclerView.smoothScrollToPosition(0)
                        }
                    }
                }
            }
        }
    }
    // endregion

    interface OnFragmentInteractionListener {
        /**
         * Implemented by the host activity; used by the call menu item.
         */
        fun callNumber(number: String)
    }

    companion object {

        const val TAG = "MessagesFragment"

        /**
         * Stores the conversation in the arguments that onCreate reads back.
         */
        fun newInstance(conversation: Conversation): MessagesFragment {
            return MessagesFragment().apply {
                arguments = Bundle().apply {
                    putSerializable(ARG_NUMBER, conversation)
                }
            }
        }

        private const val ARG_NUMBER = "MessagesFragment:ARG_NUMBER"

        /**
         * Checked in onActivityResult to decide whether to reload the conversation.
         */
        private const val REQUEST_CODE_ADD_CONTACT = 100
        private const val REQUEST_CODE_EDIT_CONTACT = 101
    }
}
