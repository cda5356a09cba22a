/*
 * Unit tests for pure helpers on the VoskSession Kotlin object, reached through INSTANCE. The
 * helpers build the grammar JSON, parse words.txt, split words into known and unknown, compute
 * audio levels, throttle level events and pull text out of result JSON.
 */
package org.obmevik.localasr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.List;
import java.util.Set;
import kotlin.sequences.SequencesKt;
import org.junit.Test;

public class VoskSessionTest {

    @Test
    public void grammarListsTheWordsInOrderThenUnk() {
        // Words keep their order and duplicates, and "[unk]" is always appended, even to an empty
        // list.
        assertEquals("[\"yes\",\"no\",\"yes\",\"[unk]\"]", VoskSession.INSTANCE.buildGrammarJson(List.of("yes", "no", "yes")));
        assertEquals("[\"[unk]\"]", VoskSession.INSTANCE.buildGrammarJson(List.of()));
    }

    @Test
    public void wordsTxtGivesTheFirstFieldOfEachLine() {
        // Each line keeps its first whitespace-separated field, and blank lines are dropped. The
        // vocabulary match is case-sensitive, so "bye" is unknown while "Bye" is known.
        Set<String> words = VoskSession.INSTANCE.parseWordsTxt(SequencesKt.sequenceOf("hello 42", "\tfoo 3", "a\tb c", "", "   ", "Bye 7"));
        assertEquals(Set.of("hello", "foo", "a", "Bye"), words);
        assertEquals(List.of("Bye"), VoskSession.INSTANCE.partitionVocabulary(List.of("Bye", "bye"), words).getFirst());
    }

    @Test
    public void levelIsTheRmsOfTheSamplesReadOverFullScale() {
        short[] samples = { 16384, -16384, 16384, -16384, 32767 };
        // Only the first 4 samples count, so the 32767 is ignored. A count of 0 gives 0.0, and
        // Short.MIN_VALUE gives exactly 1.0, which shows the divisor is 32768.
        assertEquals(0.5, VoskSession.INSTANCE.computeRms(samples, 4), 1e-9);
        assertEquals(0.0, VoskSession.INSTANCE.computeRms(new short[4], 4), 0);
        assertEquals(0.0, VoskSession.INSTANCE.computeRms(samples, 0), 0);
        assertEquals(1.0, VoskSession.INSTANCE.computeRms(new short[] { Short.MIN_VALUE }, 1), 0);
    }

    @Test
    public void levelsGoOutAtMostOncePerInterval() {
        // 1099 is 99 ms after 1000 and too soon, while 1100 meets the 100 ms interval. A previous
        // time of 0 emits after only 5 ms.
        assertTrue(VoskSession.INSTANCE.shouldEmitLevel(0, 5, 100));
        assertFalse(VoskSession.INSTANCE.shouldEmitLevel(1000, 1099, 100));
        assertTrue(VoskSession.INSTANCE.shouldEmitLevel(1000, 1100, 100));
    }

    @Test
    public void textComesOutOfVoskResultsOrIsEmpty() {
        assertEquals("hello world", VoskSession.INSTANCE.extractText("{\"text\" : \"hello world\"}", "text"));
        assertEquals("hel", VoskSession.INSTANCE.extractText("{\"partial\" : \"hel\"}", "partial"));
        assertEquals("", VoskSession.INSTANCE.extractText("{\"partial\" : \"hel\"}", "text"));
        // A missing key or input that is not JSON yields "" rather than an error.
        assertEquals("", VoskSession.INSTANCE.extractText("not json", "text"));
    }
}
