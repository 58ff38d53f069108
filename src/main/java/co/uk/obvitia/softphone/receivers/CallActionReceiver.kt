package co.uk.obvitia.softphone.receivers

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

import co.uk.obvitia.softphone.services.SipService

/**
 * Takes the Accept/Decline actions of the incoming-call notification (extra "action" = "answer" or
 * "decline") and hands them to SipService as its Boolean "Call" extra: true accepts, false rejects.
 */
class CallActionReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        val accept = when (intent.getStringExtra("action")) {
            "answer" -> true
            "decline" -> false
            else -> return
        }
        context.startService(Intent(context, SipService::class.java).putExtra("Call", accept))
    }
}
