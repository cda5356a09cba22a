/*
 * A bound Android service that streams raw audio to Google Cloud Speech-to-Text and passes
 * transcripts to registered listeners. Callers bind, get the instance through fromBinder and call
 * setCredentials. They then call startRecognizing, feed audio through sendAudio and end with
 * stopRecognizing. startRecognizing opens a bidirectional stream whose first request carries the
 * recognition config, and later requests carry audio. The response observer keeps the streaming
 * flag current and sends each transcript to every listener. onDestroy reads the recognizing and
 * streaming flags to decide whether to shut the client down at once or three seconds later.
 */
package org.tordanor.tordanor.cloudstt

import auth.CredentialsSource

import android.app.Service
import android.content.Intent
import android.os.Binder
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.text.TextUtils

import com.google.api.gax.rpc.ClientStream
import com.google.api.gax.rpc.ResponseObserver
import com.google.api.gax.rpc.StreamController
import com.google.auth.oauth2.GoogleCredentials
import com.google.cloud.speech.v1.RecognitionConfig
import com.google.cloud.speech.v1.SpeechClient
import com.google.cloud.speech.v1.SpeechSettings
import com.google.cloud.speech.v1.StreamingRecognitionConfig
import com.google.cloud.speech.v1.StreamingRecognitionResult
import com.google.cloud.speech.v1.StreamingRecognizeRequest
import com.google.cloud.speech.v1.StreamingRecognizeResponse
import com.google.protobuf.ByteString

import java.util.concurrent.CopyOnWriteArrayList
import java.util.Locale

import lazyinit.LazyFactory
import lazyinit.LazyValue

import logging.Logger

class SpeechRecognitionService : Service() {

    interface RecognitionListener {
        fun onTranscript(text: String, isFinal: Boolean)
    }

    private lateinit var credentials: CredentialsSource
    private val binder: LocalBinder = LocalBinder()
    /**
     * The copy-on-write list lets listeners be added or removed while onResponse is iterating over
     * it, without throwing.
     */
    private val listeners: MutableList<RecognitionListener> = CopyOnWriteArrayList()

    /**
     * Set and cleared only by startRecognizing and stopRecognizing; sendAudio drops all audio
     * while it is false.
     */
    private var recognizing: Boolean = false

    private var sampleRate: Int = 16000

    private var recognitionStream: ClientStream<StreamingRecognizeRequest>? = null
    /**
     * Owned by the response observer: true from onStart until onComplete or onError. It can still
     * be true after stopRecognizing, because closeSend only half-closes the stream.
     */
    private var streaming: Boolean = false
    /**
     * The client is built on first getClient call. Its credentials provider calls
     * createCredentials, which reads the lateinit credentials, so setCredentials must run before
     * any call that needs the client.
     */
    private val client: LazyValue<SpeechClient> = LazyFactory.create {
        SpeechClient
            .create(SpeechSettings.newBuilder()
                .setCredentialsProvider { createCredentials(this) }
                .build())
    }

    private val responseObserver = object : ResponseObserver<StreamingRecognizeResponse> {
        override fun onComplete() {
            Logger.logger.debug("stream closed")
            streaming = false
        }

        // Only the first result and its first alternative are used. A response with no results or
        // no alternatives leaves text null, and listeners are not called.
        override fun onResponse(response: StreamingRecognizeResponse) {
            var text: String? = null
            var isFinal = false
            if (response.resultsCount > 0) {
                val result: StreamingRecognitionResult = response.getResults(0)
                isFinal = result.isFinal
                if (result.alternativesCount > 0) {
                    text = result.getAlternatives(0).transcript
                }
            }

            Logger.logger.debug("stream response:  " + text + ", final: " + isFinal)

            text?.let { transcript ->
                listeners.forEach {
                    it.onTranscript(transcript, isFinal)
                }
            }
        }

        override fun onError(t: Throwable) {
            Logger.logger.error(t, "stream error occurred")
            streaming = false
        }

        override fun onStart(controller: StreamController) {
            Logger.logger.debug("stream start")
            streaming = true
        }

    }

    companion object {

        /**
         * The cast throws ClassCastException unless the binder came from this service's onBind.
         */
        fun fromBinder(binder: IBinder): SpeechRecognitionService {
            return (binder as LocalBinder).getService()
        }

        /**
         * Runs on the main looper 3000 ms after onDestroy and shuts the client down whether or not
         * the stream has finished by then.
         */
        private fun shutdownDelayed(service: SpeechRecognitionService) {
            Logger.logger.debug("onDestroy: delayed shutdown")
            service.getClient().shutdownNow()
        }

        /**
         * Opens the credentials stream, and use closes it once GoogleCredentials has parsed it,
         * even if parsing throws.
         */
        private fun createCredentials(service: SpeechRecognitionService): com.google.auth.Credentials {
            val stream = service.credentials!!.openStream()
            return stream.use { GoogleCredentials.fromStream(it) }
        }
    }

    fun addListener(listener: RecognitionListener) {
        listeners.add(listener)
    }

    fun setCredentials(credentials: CredentialsSource) {
        this.credentials = credentials
    }

    /**
     * Only the first size bytes of buffer are copied into the request, so the caller may reuse
     * buffer after the call. If recognitionStream is null, nothing is sent.
     */
    fun sendAudio(buffer: ByteArray, size: Int) {
        if (!recognizing) {
            return
        }

        val request: StreamingRecognizeRequest.Builder = StreamingRecognizeRequest.newBuilder()
            .setAudioContent(ByteString.copyFrom(buffer, 0, size))

        recognitionStream?.send(request.build())
    }

    fun removeListener(listener: RecognitionListener) {
        listeners.remove(listener)
    }

    override fun onBind(intent: Intent): IBinder {
        return binder;
    }

    override fun onDestroy() {
        super.onDestroy()
        Logger.logger.debug("onDestroy")

        // Without credentials, getClient would try to build a client whose provider fails, so
        // cleanup is skipped.
        if (!hasCredentials()) {
            Logger.logger.debug("Service was not set up, skip cleanup")
            return
        }

        if (recognizing) {
            Logger.logger.debug("onDestroy: Still recognizing, force stop")
            stopRecognizing()
        }

        // stopRecognizing above only half-closes the stream. If the server has not yet completed
        // it, the shutdown is deferred by 3000 ms.
        if (streaming) {
            Logger.logger.debug("onDestroy: still streaming, delaying shutdown");
            Handler(Looper.getMainLooper()).postDelayed({ shutdownDelayed(this) }, 3000L)
        } else {
            getClient().shutdownNow()
        }
    }

    /**
     * Builds a BCP-47 style tag from the default locale, for example language "en" with country
     * "US" gives "en-US", and an empty country gives just "en".
     */
    private fun getLanguageCode(): String {
        val locale = Locale.getDefault()
        val languageTag = StringBuilder(locale.language)
        val country = locale.country
        if (!TextUtils.isEmpty(country)) {
            languageTag.append("-").append(country)
        }
        return languageTag.toString()
    }

    private fun getClient(): SpeechClient {
        return client.getValue()
    }

    private fun hasCredentials(): Boolean {
        return this::credentials.isInitialized
    }

    /**
     * A second call while recognizing is ignored, even with a different sample rate. Interim
     * results are enabled, so listeners also receive non-final transcripts with isFinal false.
     */
    fun startRecognizing(sampleRate: Int) {
        if (recognizing) {
            return
        }

        Logger.logger.debug("Start recognizing")

        this.sampleRate = sampleRate
        recognizing = true

        val recognitionConfig: StreamingRecognitionConfig.Builder = StreamingRecognitionConfig.newBuilder()
            .setConfig(RecognitionConfig.newBuilder()
                .setLanguageCode(getLanguageCode())
                .setEncoding(RecognitionConfig.AudioEncoding.LINEAR16)
                .setSampleRateHertz(sampleRate)
                .build())
            .setInterimResults(true)

        // splitCall returns the send side of the stream, and all responses and errors go to
        // responseObserver.
        recognitionStream = getClient().streamingRecognizeCallable().splitCall(responseObserver)


        // The config is sent as the first request, before any audio from sendAudio.
        recognitionStream?.send(StreamingRecognizeRequest.newBuilder()
            .setStreamingConfig(recognitionConfig)
            .build())
    }

    /**
     * Clearing recognizing first makes later sendAudio calls return early. Nulling the stream
     * makes repeated calls harmless.
     */
    fun stopRecognizing() {
        Logger.logger.debug("stop recognizing")

        recognizing = false
        recognitionStream?.closeSend()
        recognitionStream = null
    }

    /**
     * An inner class, so getService can return the enclosing service instance.
     */
    private inner class LocalBinder : Binder() {
        fun getService() : SpeechRecognitionService {
            return this@SpeechRecognitionService;
        }
    }

}
