package org.obmevik.localasr

import kotlin.math.sqrt
import org.json.JSONArray
import org.json.JSONObject

/**
 * Pure, Android-free logic backing the LocalAsr plugin: the parts of the
 * capture pipeline that can be exercised without a device, a microphone, or a
 * loaded native model. Everything that needs
 * [org.vosk.Model] / [org.vosk.Recognizer] / [android.media.AudioRecord] lives
 * in [LocalAsrPlugin] instead.
 */
object VoskSession {
    /**
     * Default cap on how often an `audioLevel` event is emitted from the
     * capture loop.
     */
    const val DEFAULT_LEVEL_INTERVAL_MS = 100L

    /**
     * Builds the grammar JSON accepted by `Recognizer(model, sampleRate,
     * grammarJson)`: the listed words followed by `[unk]`, so out-of-vocabulary
     * audio can be reported as `[unk]` rather than forced onto a listed word.
     */
    fun buildGrammarJson(words: List<String>): String {
        // Words keep their given order, and duplicates or empty strings pass through unchanged;
        // ["yes","no"] becomes ["yes","no","[unk]"].
        val array = JSONArray()
        for (word in words) array.put(word)
        array.put("[unk]")
        return array.toString()
    }

    /**
     * Parses the contents of a Vosk model's `graph/words.txt` (`word id` per
     * line) into the set of vocabulary tokens. This is what
     * [LocalAsrPlugin.checkVocabulary] grades grammar words against.
     *
     * The token is the first space- or tab-separated field of each trimmed
     * line; empty lines are skipped.
     */
    fun parseWordsTxt(lines: Sequence<String>): Set<String> {
        val vocabulary = HashSet<String>()
        for (line in lines) {
            // "hello 42" gives "hello", "\tfoo 3" gives "foo", and "a\tb c" gives "a".
            val token = line.trim().substringBefore(' ').substringBefore('\t')
            if (token.isNotEmpty()) vocabulary.add(token)
        }
        return vocabulary
    }

    /**
     * Splits grammar [words] into those present in [vocabulary] (`known`) and
     * those absent (`unknown`), preserving input order.
     */
    fun partitionVocabulary(
        words: List<String>,
        vocabulary: Set<String>,
    ): Pair<List<String>, List<String>> {
        val known = ArrayList<String>()
        val unknown = ArrayList<String>()
        for (word in words) {
            // Case-sensitive exact match; a word listed twice is sorted twice.
            if (vocabulary.contains(word)) known.add(word) else unknown.add(word)
        }
        return known to unknown
    }

    /**
     * Normalized RMS level of [length] 16-bit PCM samples in [samples], in
     * 0.0..1.0. Silence is 0.0; returns 0.0 when [length] is not positive.
     */
    fun computeRms(samples: ShortArray, length: Int): Double {
        if (length <= 0) return 0.0
        var sumSquares = 0.0
        // Summing in Double avoids the overflow an Int sum of squared shorts could hit.
        for (i in 0 until length) {
            val sample = samples[i].toDouble()
            sumSquares += sample * sample
        }
        // Scaled by 32768 so full scale is 1.0; a constant 16384 gives 0.5.
        return sqrt(sumSquares / length) / 32768.0
    }

    /**
     * Pulls the string at [field] out of a Vosk result/partial-result JSON
     * document. Returns "" when the field is absent or [resultJson] is not
     * valid JSON.
     */
    fun extractText(resultJson: String, field: String): String =
        try {
            JSONObject(resultJson).optString(field, "")
        } catch (_: Exception) {
            ""
        }

    /**
     * Whether enough time has passed since the last `audioLevel` emission —
     * [lastEmitMs] is when the previous emission happened (0 for "never"),
     * [nowMs] is now, both on any monotonic clock. See
     * [DEFAULT_LEVEL_INTERVAL_MS].
     */
    fun shouldEmitLevel(
        lastEmitMs: Long,
        nowMs: Long,
        intervalMs: Long = DEFAULT_LEVEL_INTERVAL_MS,
    ): Boolean = lastEmitMs == 0L || nowMs - lastEmitMs >= intervalMs
}
