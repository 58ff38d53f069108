/*
 * Receives Firebase Cloud Messaging data messages and sends each one to a handler chosen by its
 * "mode" key. For a new SMS, Message.fromFirebase builds a Message from the payload. Only when the
 * payload marks the message as complete is it broadcast inside the app and shown as a
 * high-priority notification that opens MainActivity on that conversation. A sent SMS is built the
 * same way and broadcast under its own action, and a messages-read payload marks one conversation
 * as read by its foreign number. onCreate sets up the Storage context and the notification channel
 * before any message arrives, and new tokens are handed to FirebaseToken.
 */
package co.uk.obvitia.softphone.services

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import androidx.annotation.RequiresApi
import androidx.core.app.NotificationCompat
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import co.uk.obvitia.softphone.R
import co.uk.obvitia.softphone.activities.MainActivity
import co.uk.obvitia.softphone.models.Extension
import co.uk.obvitia.softphone.models.FirebaseToken
import co.uk.obvitia.softphone.models.Message
import co.uk.obvitia.softphone.utilities.Logger
import co.uk.obvitia.softphone.utilities.Storage
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import java.lang.ref.WeakReference

class FcmMessagesService : FirebaseMessagingService() {
    /**
     * This is resolved lazily because the service's Context cannot be used while fields are being
     * initialised. It is first used in onCreate on API 26+, or when a notification is posted.
     */
    private val notificationManager by lazy {
        getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
    }

    override fun onNewToken(token: String) {
        // The service is wrapped in a WeakReference so that FirebaseToken holds no strong
        // reference to it.
        FirebaseToken.saveTokenToServer(token, WeakReference(this))
    }

    override fun onCreate() {
        super.onCreate()
        // Firebase may start the service in a new process, before any activity has set Storage up.
        if (Storage.applicationContext == null) Storage.applicationContext = applicationContext
        // Notification channels exist only from API 26. The channel must exist before
        // postNewMessageNotification uses its ID, and creating an existing channel again keeps the
        // user's settings.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) setupNewMessageNotificationChannel()
    }

    override fun onMessageReceived(message: RemoteMessage) {
        // The mode arrives as a string and is compared with the Int constants as text, so "100"
        // selects messages-read. A missing or unknown mode is ignored without any log.
        when (message.data["mode"]) {
            MODE_NEW_SMS_RECEIVED.toString() -> handleNewSms(message.data)
            MODE_SMS_SENT.toString() -> handleSmsSent(message.data)
            MODE_MESSAGES_READ.toString() -> handleMessagesRead(message.data)
        }
    }

    private fun handleNewSms(data: Map<String, String>) {
        // If building the Message throws, the handler returns before the completeness check, so
        // nothing is broadcast or notified.
        val newMessage = try {
            Message.fromFirebase(data, this)
        } catch (exc: Exception) {
            Logger.error(TAG, "handleNewSms: Saving message to DB.", exc)
            return
        }

        // A missing or "0" flag ends the handler here, after the Message is built but before any
        // broadcast or notification.
        if (data["complete_message_received"] != "1") return // Return if the complete message has not been received.

        // A 100-character message is cut to its first 40 characters, and a shorter one is kept
        // whole.
        val messagePreview = newMessage.message.take(40) // A preview of the message to be sent in notification.
        var notificationTitle = newMessage.foreignNumber // The notification title. Caller's name/number.

        try {
            // Read name of foreign number from the database. If found, replace the default notification-title.
            val fetchedContactName = Extension.getNameForNumber(newMessage.foreignNumber, this)
            // A failed lookup or an empty name leaves the foreign number as the title.
            if (!fetchedContactName.isNullOrEmpty()) notificationTitle = fetchedContactName
        }
        catch (exc: Exception) {
            Logger.error(TAG, "handleNewSms: Error getting contact name from DB.", exc)
        }

        val conversationNumber = newMessage.foreignNumber

        // Broadcast new SMS received and post notification.
        broadcastNewMessage(newMessage)
        postNewMessageNotification(notificationTitle, messagePreview, conversationNumber)
    }

    /**
     * The broadcast stays in this process. Receivers match NEW_MESSAGE_BROADCAST_ACTION and read
     * the Message from EXTRA_NEW_MESSAGE_OBJECT, so Message must be Parcelable or Serializable.
     */
    private fun broadcastNewMessage(message: Message) {
        Logger.debug(TAG, "Broadcasting new SMS received")
        val broadcastIntent = Intent(NEW_MESSAGE_BROADCAST_ACTION).also {
            it.putExtra(EXTRA_NEW_MESSAGE_OBJECT, message)
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent)
    }

    private fun handleSmsSent(data: Map<String, String>) {
        val message = try {
            Message.fromFirebase(data, this)
        } catch (exc: Exception) {
            Logger.error(TAG, "handleSmsSent: Error reading message from DB.", exc)
            return
        }

        // A sent SMS only produces a broadcast and never a notification.
        broadcastSmsSent(message)
    }

    private fun broadcastSmsSent(message: Message) {
        Logger.debug(TAG, "Broadcasting SMS Sent")
        // This uses the same extra key as new messages, so receivers tell the two apart only by
        // the action.
        val broadcastIntent = Intent(MESSAGE_SENT_BROADCAST_ACTION).also {
            it.putExtra(EXTRA_NEW_MESSAGE_OBJECT, message)
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent)
    }

    private fun handleMessagesRead(data: Map<String, String>) {
        val foreignNumber = data["foreign_number"]

        // A null or empty number is logged and skipped. A database failure below is only logged,
        // and nothing is broadcast either way.
        if (foreignNumber.isNullOrEmpty()) {
            Logger.warn(TAG, "handleMessagesRead: Empty foreign_number. Data: $data")
            return
        }

        try {
            Message.setMessagesRead(foreignNumber, this)
        } catch (exc: Exception) {
            Logger.error(TAG, "handleMessagesRead: Error updating read status in DB.", exc)
        }
    }

    @RequiresApi(26)
    private fun setupNewMessageNotificationChannel() {
        // IMPORTANCE_HIGH lets messages on API 26+ appear as heads-up notifications.
        val notificationChannel = NotificationChannel(
            NEW_MESSAGE_NOTIFICATION_CHANNEL_ID, "New message", NotificationManager.IMPORTANCE_HIGH
        ).apply {
            setShowBadge(true)
            enableVibration(true)
            enableLights(true)
            description = "Notification to show new messages. Please do not disable."
        }
        notificationManager.createNotificationChannel(notificationChannel)
    }

    /**
     * Posts a notification for a new Message.
     * @param [notificationTitle] Title to show on notification.
     * @param [messagePreview] Message to show on notification.
     * @param [conversationNumber] Number of the caller or callee to display conversation of on tapping notification.
     */
    private fun postNewMessageNotification(notificationTitle: String, messagePreview: String?, conversationNumber: String) {
        // Intent to open MainActivity if this notification is tapped.
        val mainActivityStartIntent =
            PendingIntent.getActivity(this, 0, Intent(this, MainActivity::class.java).also {
                // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent for every post
                // and overwrites these extras, so a tap opens the most recently notified
                // conversation.
                it.putExtra("MainActivity:MessageConversationToDisplay", conversationNumber)
                it.putExtra("MainActivity:ShowMessagesView", true)
                it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                // REORDER_TO_FRONT brings a running MainActivity forward instead of stacking a new
                // instance.
                it.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)
                it.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS)
            }, PendingIntent.FLAG_UPDATE_CURRENT)

        val newMessageNotification: Notification? = NotificationCompat.Builder(this, NEW_MESSAGE_NOTIFICATION_CHANNEL_ID).also {
            it.setSmallIcon(R.drawable.ic_app_notification)
            it.setContentTitle(notificationTitle)
            it.setContentText(messagePreview)
            // Priority applies only below API 26, where there are no channels to carry an
            // importance.
            it.priority = NotificationCompat.PRIORITY_HIGH
            it.setCategory(Notification.CATEGORY_MESSAGE)
            it.setContentIntent(mainActivityStartIntent)
        }.build()

        // The fixed ID makes each new message replace the previous notification instead of adding
        // another.
        notificationManager.notify(NEW_MESSAGE_NOTIFICATION_ID, newMessageNotification)
    }

    companion object {
        const val TAG = "ReceiveSmsService"

        const val EXTRA_NEW_MESSAGE_OBJECT = "ReceiveSmsService:NEW_MESSAGE_OBJECT"
        const val NEW_MESSAGE_BROADCAST_ACTION = "ReceiveSmsService:NewMessageAction"
        const val NEW_MESSAGE_NOTIFICATION_CHANNEL_ID = "ReceiveSmsService:NewMessageNotificationChannel"
        const val NEW_MESSAGE_NOTIFICATION_ID = 6543
        /**
         * These values are matched against the payload's "mode" string through toString().
         */
        const val MODE_NEW_SMS_RECEIVED = 1
        const val MODE_SMS_SENT = 2
        const val MODE_MESSAGES_READ = 100

        const val MESSAGE_SENT_BROADCAST_ACTION = "ReceiveSmsService:MessageSent"
    }
}
