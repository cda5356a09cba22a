/*
 * Runs offline speech recognition from a Capacitor app using a Vosk model on disk. loadModel
 * validates and opens a model directory and keeps the model, its locale, a grammar-support flag
 * and an optional vocabulary set until unloadModel or the next load replaces them. start builds a
 * Recognizer and a 16 kHz AudioRecord, then hands both to a background thread whose captureLoop
 * reads PCM and emits audioLevel and partialResult events. The listening flag is shared between
 * plugin calls and that thread: stop, unloadModel, loadModel and start clear it through
 * stopCaptureBlocking. The thread's finally block then releases the mic and recognizer and emits
 * the stopped state.
 */
package org.obmevik.localasr

import android.Manifest
import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaRecorder
import android.os.SystemClock
import android.util.Log
import com.getcapacitor.JSObject
import com.getcapacitor.Plugin
import com.getcapacitor.PluginCall
import com.getcapacitor.PluginMethod
import com.getcapacitor.annotation.CapacitorPlugin
import com.getcapacitor.annotation.Permission
import java.io.File
import java.util.concurrent.atomic.AtomicBoolean
import org.json.JSONArray
import org.json.JSONObject
import org.vosk.Model
import org.vosk.Recognizer

/**
 * Log tag used only by the capture loop's warning.
 */
private const val TAG = "LocalAsr"

// Capture format: 16 kHz mono, 16-bit PCM.
private const val SAMPLE_RATE = 16000

// How long stop()/unloadModel() will wait for the capture thread to drain and
// release the mic before returning anyway.
private const val STOP_JOIN_TIMEOUT_MS = 2_000L

@CapacitorPlugin(
    name = "LocalAsr",
    permissions = [
        Permission(alias = "microphone", strings = [Manifest.permission.RECORD_AUDIO]),
    ],
)
/**
 * Model fields persist across calls, while recognizer, audioRecord and captureThread describe the
 * one session that start sets up and the capture thread tears down.
 */
class LocalAsrPlugin : Plugin() {
    private var model: Model? = null
    private var modelLocale: String? = null
    /**
     * True only when the graph directory holds both HCLr.fst and Gr.fst; it is reported to the
     * caller alongside the locale.
     */
    private var supportsGrammar = false
    /**
     * Null when words.txt is missing or unreadable, which makes checkVocabulary answer with
     * verified false.
     */
    private var vocabulary: Set<String>? = null

    private var recognizer: Recognizer? = null
    private var audioRecord: AudioRecord? = null
    private var captureThread: Thread? = null
    /**
     * Atomic because the plugin-call thread writes it and the capture thread polls it before every
     * read, so clearing it ends the loop once the current read returns.
     */
    private val listening = AtomicBoolean(false)

    @PluginMethod
    fun loadModel(call: PluginCall) {
        val modelPath = call.getString("modelPath")
        val locale = call.getString("locale")
        if (modelPath.isNullOrEmpty() || locale.isNullOrEmpty()) {
            call.reject("loadModel: 'modelPath' and 'locale' are required", "MODEL_INVALID")
            return
        }
        val dir = File(modelPath)
        if (!isValidModelDir(dir)) {
            call.reject(
                "loadModel: '$modelPath' is not a usable Vosk model directory",
                "MODEL_INVALID",
            )
            return
        }

        // Loading happens before any existing state is touched, so a failed load leaves the
        // previous model and session in place.
        val loaded: Model = try {
            Model(modelPath)
        } catch (e: Exception) {
            call.reject(
                "loadModel: failed to load model at '$modelPath': ${e.message}",
                "MODEL_INVALID",
            )
            return
        }

        // Tear down any in-flight capture before swapping in the new model.
        stopCaptureBlocking()
        // The old model is closed only after the bounded wait, so a capture thread that unwinds
        // within the timeout has already closed its recognizer built on this model.
        model?.close()

        model = loaded
        modelLocale = locale
        supportsGrammar = modelSupportsGrammar(dir)
        vocabulary = readWordsTxt(dir)?.let { VoskSession.parseWordsTxt(it) }

        call.resolve(
            JSObject()
                .put("locale", locale)
                .put("supportsGrammar", supportsGrammar),
        )
    }

    @PluginMethod
    fun unloadModel(call: PluginCall) {
        stopCaptureBlocking()
        model?.close()
        model = null
        modelLocale = null
        supportsGrammar = false
        vocabulary = null
        call.resolve()
    }

    @PluginMethod
    fun getLoadedModel(call: PluginCall) {
        // A null locale is replaced with JSONObject.NULL because putting a plain null would drop
        // the key instead of sending null to the caller.
        call.resolve(
            JSObject()
                .put("locale", modelLocale ?: JSONObject.NULL)
                .put("supportsGrammar", supportsGrammar),
        )
    }

    @PluginMethod
    fun checkVocabulary(call: PluginCall) {
        if (model == null) {
            call.reject("checkVocabulary: no model loaded", "NO_MODEL")
            return
        }
        // A missing words array becomes an empty list, which resolves with empty known and unknown
        // arrays.
        val words = call.getArray("words")?.toList<String>().orEmpty()
        val vocab = vocabulary
        val result = JSObject()
        if (vocab == null) {
            // verified: false — no words.txt to check against. Reject nothing;
            // the caller decides whether an unverified grammar is acceptable.
            result.put("known", JSONArray(words))
            result.put("unknown", JSONArray())
            result.put("verified", false)
        } else {
            // For example, words ["yes", "nope"] against a vocabulary of {"yes", "no"} give known
            // ["yes"] and unknown ["nope"].
            val (known, unknown) = VoskSession.partitionVocabulary(words, vocab)
            result.put("known", JSONArray(known))
            result.put("unknown", JSONArray(unknown))
            result.put("verified", true)
        }
        call.resolve(result)
    }

    @PluginMethod
    fun start(call: PluginCall) {
        val loaded = model
        if (loaded == null) {
            call.reject("start: no model loaded", "NO_MODEL")
            return
        }
        val requestedLocale = call.getString("locale")
        if (requestedLocale.isNullOrEmpty()) {
            call.reject("start: no model loaded", "NO_MODEL")
            return
        }
        // This is an exact string comparison, so "en-US" against a model loaded as "en-us" is
        // rejected.
        if (requestedLocale != modelLocale) {
            call.reject(
                "start: locale '$requestedLocale' does not match loaded model '$modelLocale'",
                "LOCALE_MISMATCH",
            )
            return
        }

        // Any running session is stopped first, so the previous thread can release the mic before
        // a new AudioRecord is opened.
        stopCaptureBlocking()

        val grammarWords = call.getArray("grammar")?.toList<String>()
        // Partial results are on unless the caller passes false.
        val partialResults = call.getBoolean("partialResults", true) ?: true

        val rec = if (grammarWords.isNullOrEmpty()) {
            Recognizer(loaded, SAMPLE_RATE.toFloat())
        } else {
            // Grammar ["yes", "no"] becomes ["yes","no","[unk]"]; a missing or empty grammar falls
            // back to the unrestricted recognizer above.
            Recognizer(loaded, SAMPLE_RATE.toFloat(), VoskSession.buildGrammarJson(grammarWords))
        }

        call.getDouble("endpointTrailingSilenceSec")?.let { trailing ->
            // Leading silence 5.0 s / trailing silence <knob> / 20 s max — the
            // knob only controls trailing-silence endpointing.
            rec.setEndpointerDelays(5.0f, trailing.toFloat(), 20.0f)
        }

        // AudioRecord reports a negative error code here when the device cannot capture this
        // format, and that case is caught by the check below.
        val minBufferSize = AudioRecord.getMinBufferSize(
            SAMPLE_RATE,
            AudioFormat.CHANNEL_IN_MONO,
            AudioFormat.ENCODING_PCM_16BIT,
        )
        if (minBufferSize <= 0) {
            rec.close()
            call.reject("start: microphone unavailable on this device", "MIC_UNAVAILABLE")
            return
        }
        // The buffer is twice the reported minimum, in bytes, which gives headroom when the loop
        // is slow to read.
        val record = AudioRecord(
            MediaRecorder.AudioSource.VOICE_RECOGNITION,
            SAMPLE_RATE,
            AudioFormat.CHANNEL_IN_MONO,
            AudioFormat.ENCODING_PCM_16BIT,
            minBufferSize * 2,
        )
        if (record.state != AudioRecord.STATE_INITIALIZED) {
            rec.close()
            call.reject("start: could not initialize the microphone", "MIC_UNAVAILABLE")
            return
        }
        record.startRecording()
        if (record.recordingState != AudioRecord.RECORDSTATE_RECORDING) {
            record.release()
            rec.close()
            call.reject("start: could not start recording", "MIC_UNAVAILABLE")
            return
        }

        // These fields and the flag are set before the thread starts; otherwise the loop would see
        // listening false and exit at once.
        recognizer = rec
        audioRecord = record
        listening.set(true)

        val thread = Thread(
            { captureLoop(record, rec, partialResults) },
            "local-asr-capture",
        )
        thread.start()
        captureThread = thread

        // The started event comes from the calling thread, while the matching stopped event comes
        // from the capture thread's finally block.
        notifyListeners("listeningState", JSObject().put("status", "started"))
        call.resolve()
    }

    @PluginMethod
    fun stop(call: PluginCall) {
        stopCaptureBlocking()
        call.resolve()
    }

    @PluginMethod
    fun isListening(call: PluginCall) {
        // This turns false on its own when the capture thread exits after a device error or
        // exception.
        call.resolve(JSObject().put("listening", listening.get()))
    }

    private fun captureLoop(
        record: AudioRecord,
        rec: Recognizer,
        partialResults: Boolean,
    ) {
        try {
            // Mono capture makes frames equal samples, so each read fills up to one internal
            // buffer's worth; coerceAtLeast(1) avoids a zero-length array.
            val bufferSize = record.bufferSizeInFrames.coerceAtLeast(1)
            val buffer = ShortArray(bufferSize)
            var lastLevelEmitMs = 0L
            while (listening.get()) {
                val n = record.read(buffer, 0, buffer.size)
                // Reads of zero are skipped. A negative error code, such as a lost audio device,
                // ends the session, as clearing listening or an exception does.
                if (n < 0) break
                if (n == 0) continue
                val nowMs = SystemClock.elapsedRealtime()
                // Because lastLevelEmitMs starts at 0, the first read always emits; later reads
                // emit at most once per 100 ms.
                if (VoskSession.shouldEmitLevel(lastLevelEmitMs, nowMs)) {
                    lastLevelEmitMs = nowMs
                    notifyListeners(
                        "audioLevel",
                        JSObject().put("level", VoskSession.computeRms(buffer, n)),
                    )
                }
                // acceptWaveForm returns true at an utterance end; getResult then yields that
                // utterance's text, and the recognizer continues with the next utterance.
                if (rec.acceptWaveForm(buffer, n)) {
                    // Utterance-final text is emitted as a partialResult with
                    // isFinal: true.
                    val text = VoskSession.extractText(rec.getResult(), "text")
                    notifyListeners(
                        "partialResult",
                        JSObject().put("text", text).put("isFinal", true),
                    )
                } else if (partialResults) {
                    val text = VoskSession.extractText(rec.getPartialResult(), "partial")
                    notifyListeners(
                        "partialResult",
                        JSObject().put("text", text).put("isFinal", false),
                    )
                }
            }
        } catch (e: Exception) {
            // Only a warning is logged; the finally block still releases resources and reports the
            // stop.
            Log.w(TAG, "local-asr capture loop ended: ${e.message}")
        } finally {
            listening.set(false)
            try {
                // stop can throw on a record in a bad state, so its exception is ignored to let
                // release and close still run.
                record.stop()
            } catch (_: Exception) {
            }
            record.release()
            rec.close()
            audioRecord = null
            recognizer = null
            notifyListeners("listeningState", JSObject().put("status", "stopped"))
        }
    }

    // Stops capture and waits (bounded) for the loop to unwind and release the
    // mic.
    private fun stopCaptureBlocking() {
        // The thread is captured before the flag is cleared, so the join below targets the session
        // being ended.
        val thread = captureThread
        listening.set(false)
        // The wait lasts at most 2 s, and captureThread is cleared even if the thread is still
        // running; with no thread it returns at once.
        thread?.join(STOP_JOIN_TIMEOUT_MS)
        captureThread = null
    }

    /**
     * The directory counts as a model only if it has am, conf and graph subdirectories; their
     * contents are left for the Model constructor to check.
     */
    private fun isValidModelDir(dir: File): Boolean =
        dir.isDirectory &&
            File(dir, "am").isDirectory &&
            File(dir, "conf").isDirectory &&
            File(dir, "graph").isDirectory

    private fun modelSupportsGrammar(dir: File): Boolean =
        File(dir, "graph/HCLr.fst").isFile && File(dir, "graph/Gr.fst").isFile

    private fun readWordsTxt(dir: File): Sequence<String>? {
        val words = File(dir, "graph/words.txt")
        if (!words.isFile) return null
        return try {
            // The whole file is read into memory before parsing, and any I/O error yields null, so
            // the vocabulary is treated as unverified.
            words.readLines().asSequence()
        } catch (_: Exception) {
            null
        }
    }
}
