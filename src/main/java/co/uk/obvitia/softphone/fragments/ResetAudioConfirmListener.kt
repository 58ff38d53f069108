/*
 * Restores audio settings: shows the fragment's overlay, removes the four stored audio keys, then
 * refreshes through the interaction listener on a background thread. Back on the UI thread it
 * writes one gain value to both text views, the listener and both seek bars, copies the listener's
 * adaptive rate control and echo cancellation states into their switches, and hides the overlay
 * last. The overlay is shown before the keys are removed and stays up until every view has been
 * updated.
 */
package co.uk.obvitia.softphone.fragments

import android.content.DialogInterface
import android.os.AsyncTask
import android.view.View

import co.uk.obvitia.softphone.utilities.Storage

class ResetAudioConfirmListener(private val fragment: SettingsFragment) : DialogInterface.OnClickListener {
    override fun onClick(di: DialogInterface, i: Int) {
        fragment.overlay?.visibility = View.VISIBLE

        Storage.removeKey("SettingsFragment:ARG_ADAPTIVE_RATE_CONTROL")
        Storage.removeKey("SettingsFragment:ARG_ECHO_CANCELLATION")
        Storage.removeKey("SettingsFragment:ARG_MIC_GAIN")
        Storage.removeKey("SettingsFragment:ARG_PLAYBACK_GAIN")

        // refresh runs off the UI thread; all view changes are posted back with runOnUiThread
        // because views may only be touched on the UI thread.
        AsyncTask.execute {
            fragment.interactionListener?.refresh()

            // If the fragment has lost its activity by then, runOnUiThread is never reached, so
            // the views keep their old values and the overlay stays visible.
            fragment.activity?.runOnUiThread {
                fragment.playbackGainTextView?.text = "2.5db"
                fragment.interactionListener?.setPlaybackGain(2.5f)
                fragment.playbackGainSeekBar?.progress = 5

                fragment.microphoneGainTextView?.text = "2.5db"
                fragment.interactionListener?.setMicGain(2.5f)
                fragment.microphoneGainSeekBar?.progress = 5


                val adaptiveRateControl = fragment.interactionListener?.isEnabledAdaptiveRateControl()
                // A null result, for example with no listener, leaves the switch as it was.
                adaptiveRateControl?.let { fragment.adaptiveRateControlSwitch?.isChecked = it }

                val echoCancellation = fragment.interactionListener?.isEchoCancellationEnabled()
                echoCancellation?.let { fragment.echoCancellationSwitch?.isChecked = it }

                fragment.overlay!!.visibility = View.GONE
            }
        }
    }

}
