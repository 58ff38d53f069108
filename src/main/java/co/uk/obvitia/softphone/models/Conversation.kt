/*
 * Holds one conversation's number and unread count, optionally linked to a local or Zoho contact.
 */
package co.uk.obvitia.softphone.models

import java.io.Serializable

data class Conversation(
    val number: String,
    val unreadCount: Int,
    val contact: Contact? = null,
    val zohoName: String? = null
) : Serializable {

    companion object {
        const val TAG = "models.Conversation"
    }
}
