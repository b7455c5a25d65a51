/*
 * STAND-IN — not part of the app. WebRTC's native media engine (io.getstream:stream-webrtc-android)
 * can't load on these machines, so runs here use plain stand-ins of exactly the org.webrtc members
 * that CallManager and SdpObserverAdapter call; they shadow the real classes on the test class path.
 * Signalling and call states run for real; no media flows and no sound is made.
 */
package org.webrtc

import android.content.Context
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import org.webrtc.audio.AudioDeviceModule

/** Builds peer connections, audio sources and tracks; its callbacks run on one signalling thread. */
class PeerConnectionFactory private constructor() {

    private val signalingThread: ExecutorService = Executors.newSingleThreadExecutor { r ->
        Thread(r, "webrtc-signaling").apply { isDaemon = true }
    }

    fun createPeerConnection(
        rtcConfig: PeerConnection.RTCConfiguration,
        observer: PeerConnection.Observer,
    ): PeerConnection = PeerConnection(rtcConfig, observer, signalingThread)

    fun createAudioSource(constraints: MediaConstraints): AudioSource = AudioSource()

    fun createAudioTrack(id: String, source: AudioSource): AudioTrack = AudioTrack(id)

    class InitializationOptions private constructor(internal val applicationContext: Context) {
        class Builder internal constructor(private val applicationContext: Context) {
            fun createInitializationOptions(): InitializationOptions = InitializationOptions(applicationContext)
        }

        companion object {
            @JvmStatic
            fun builder(applicationContext: Context): Builder = Builder(applicationContext)
        }
    }

    class Builder internal constructor() {
        private var audioDeviceModule: AudioDeviceModule? = null

        fun setAudioDeviceModule(audioDeviceModule: AudioDeviceModule): Builder {
            this.audioDeviceModule = audioDeviceModule
            return this
        }

        fun createPeerConnectionFactory(): PeerConnectionFactory = PeerConnectionFactory()
    }

    companion object {
        /** Loads nothing: there is no native library behind this stand-in. */
        @JvmStatic
        fun initialize(options: InitializationOptions) = Unit

        @JvmStatic
        fun builder(): Builder = Builder()
    }
}
