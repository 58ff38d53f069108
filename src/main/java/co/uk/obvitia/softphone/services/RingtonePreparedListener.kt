/*
 * Starts the ringtone once its MediaPlayer has finished preparing, after first asking the
 * SipService's AudioManager for audio focus. On API 26+ it builds an AudioFocusRequest and stores
 * it on the service, and older versions use the stream-based request. Before forcing the
 * speakerphone on, it saves the earlier speaker state on the service, so that value can be
 * restored later.
 */
package co.uk.obvitia.softphone.services

import android.media.AudioAttributes
import android.media.AudioFocusRequest
import android.media.AudioManager
import android.media.MediaPlayer
import android.net.Uri
import android.os.Build
import co.uk.obvitia.softphone.utilities.Logger

/**
 * Once the ringtone is prepared, request audio focus and play the MediaPlayer ringtone.
 */
internal class RingtonePreparedListener(private val mediaPlayer: MediaPlayer,
                                        private val audioAttributes: AudioAttributes,
                                        private val focusChangeListener: AudioManager.OnAudioFocusChangeListener,
                                        private val service: SipService,
                                        private val ringSound: Uri
): MediaPlayer.OnPreparedListener {
    override fun onPrepared(mp: MediaPlayer) {
        // Acquire focus and then start ringing.
        Logger.info("LinphoneService", "startRinging: Media prepared! Requesting focus.")
        @Suppress("DEPRECATION") // For old Android < API 26.
        val result = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The request is kept on the service because releasing focus on API 26+ takes this
            // same request object.
            service.focusRequest =
                AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
                    .setAudioAttributes(audioAttributes)
                    .setOnAudioFocusChangeListener(focusChangeListener)
                    .build()
            service.mAudioManager.requestAudioFocus(service.focusRequest!!)
        }
        else service.mAudioManager.requestAudioFocus(
                focusChangeListener,
                AudioManager.STREAM_RING,
                AudioManager.AUDIOFOCUS_GAIN
            )

        // A denied request is only logged, and playback still goes ahead.
        if (result != AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
            Logger.warn("LinphoneService", "startRinging: Failed to get AudioFocus.")
        }

        Logger.info("LinphoneService", "startRinging: Focus received. Starting ringtone playback.")
        // The state must be read before the next line overwrites it, or the user's earlier speaker
        // setting is lost.
        service.speakerPhoneState = service.mAudioManager.isSpeakerphoneOn
        service.mAudioManager.isSpeakerphoneOn = true

        mediaPlayer.start()
    }
}
