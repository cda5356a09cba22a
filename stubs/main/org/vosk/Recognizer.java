// Stand-in for Vosk's Recognizer (see Model): it recognises no words, so its texts are empty, but
// it finds the end of an utterance in the audio it is given as an endpointer does: sound, then
// the trailing silence set by setEndpointerDelays; or no sound for the leading silence; or an
// utterance that reaches the longest length. Results have Vosk's JSON shapes.
package org.vosk;

public class Recognizer implements AutoCloseable {

    // A sample under this amplitude counts as silence.
    private static final int SILENCE_AMPLITUDE = 500;

    private final float sampleRate;
    private float leadingSilenceSec = 5.0f;
    private float trailingSilenceSec = 0.5f;
    private float maxUtteranceSec = 20.0f;

    private long samplesInUtterance = 0;
    private long silentSamplesInARow = 0;
    private boolean heardSound = false;

    public Recognizer(Model model, float sampleRate) {
        this.sampleRate = sampleRate;
    }

    public Recognizer(Model model, float sampleRate, String grammar) {
        // The grammar is ignored here, whereas Vosk's recognizer limits the words it recognises to
        // it.
        this(model, sampleRate);
    }

    public void setEndpointerDelays(float tStartMax, float tEnd, float tMax) {
        leadingSilenceSec = tStartMax;
        trailingSilenceSec = tEnd;
        maxUtteranceSec = tMax;
    }

    /** True at the end of an utterance, whose (empty) text getResult then gives. */
    public boolean acceptWaveForm(short[] data, int len) {
        for (int i = 0; i < len; i++) {
            samplesInUtterance++;
            if (Math.abs(data[i]) < SILENCE_AMPLITUDE) {
                silentSamplesInARow++;
            } else {
                silentSamplesInARow = 0;
                heardSound = true;
            }
        }
        float silenceSec = silentSamplesInARow / sampleRate;
        boolean end = heardSound
            ? silenceSec >= trailingSilenceSec || samplesInUtterance / sampleRate >= maxUtteranceSec
            : silenceSec >= leadingSilenceSec;
        if (end) {
            samplesInUtterance = 0;
            silentSamplesInARow = 0;
            heardSound = false;
        }
        return end;
    }

    public String getResult() {
        return "{\"text\": \"\"}";
    }

    public String getPartialResult() {
        return "{\"partial\": \"\"}";
    }

    @Override
    public void close() {}
}
