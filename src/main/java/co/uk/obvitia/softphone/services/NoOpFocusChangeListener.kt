package co.uk.obvitia.softphone.services

import android.media.AudioManager

/**
 * Audio focus change listener for the ringtone. Does nothing.
 */
internal object NoOpFocusChangeListener : AudioManager.OnAudioFocusChangeListener {
    /**
     * Focus changes are ignored, so ringing is never paused or ducked.
     */
    override fun onAudioFocusChange(focusChange: Int) = Unit
}
