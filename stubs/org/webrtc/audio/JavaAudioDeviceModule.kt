/*
 * STAND-IN — not part of the app (see ../PeerConnectionFactory.kt): an audio device module that
 * opens no microphone or speaker.
 */
package org.webrtc.audio

import android.content.Context

class JavaAudioDeviceModule private constructor() : AudioDeviceModule {
    override fun getNativeAudioDeviceModulePointer(): Long = 0L
    override fun release() = Unit
    override fun setSpeakerMute(mute: Boolean) = Unit
    override fun setMicrophoneMute(mute: Boolean) = Unit

    class Builder internal constructor(private val context: Context) {
        fun createAudioDeviceModule(): JavaAudioDeviceModule = JavaAudioDeviceModule()
    }

    companion object {
        @JvmStatic
        fun builder(context: Context): Builder = Builder(context)
    }
}
