/*
 * Assigns provisional speaker labels to transcript segments by turning each segment's audio into a
 * unit-length voice vector and clustering those vectors greedily in segment order. The PCM file
 * holds 16 kHz mono 32-bit big-endian floats. Vectors come from SpeakerEmbeddingEngine or, when no
 * engine is given, from a local spectral fallback built from a mel filterbank and a cosine
 * transform. Each cluster is a Voice whose normalised mean is compared with the next vector, so
 * earlier segments shape how later ones are labelled. Labels are numbered slots such as speaker_1,
 * not verified identities.
 */
package ir.jalderex.cornellnotes;

import android.content.Context;

import java.io.File;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Segment-local voice identity without fabricating verified speaker names. */
final class SpeakerDiarizer {
    /**
     * At RATE samples per second, FRAME is 25 ms and HOP is 10 ms; FFT is the next power of two
     * above FRAME, so each frame is zero-padded for the radix-2 transform.
     */
    private static final int RATE = 16_000, FRAME = 400, HOP = 160, FFT = 512, BANDS = 20, COEFFICIENTS = 12;
    /**
     * These are fallback-path thresholds: a cosine of at least SAME_SPEAKER may join an existing
     * voice, and a cosine of at most NEW_SPEAKER may open a new one; scores in between go to
     * review.
     */
    private static final double SAME_SPEAKER = .88, NEW_SPEAKER = .64;
    /**
     * Once four voices exist, a dissimilar segment is flagged for review instead of creating a
     * fifth voice.
     */
    private static final int MAX_SPEAKERS = 4;
    /**
     * Computed once at class load; band b spans MEL_EDGES[b]..MEL_EDGES[b+2] and peaks at
     * MEL_EDGES[b+1].
     */
    private static final int[] MEL_EDGES = melEdges();

    private SpeakerDiarizer() {}

    /**
     * Uses only the spectral fallback, so no model is installed or loaded.
     */
    static void annotate(File pcmFile, JSONArray segments) throws IOException, JSONException {
        annotate(pcmFile, segments, null);
    }

    /**
     * Installs or verifies the embedding model, then releases it when analysis ends, even on
     * failure.
     */
    static void annotate(Context context, File pcmFile, JSONArray segments)
            throws IOException, JSONException {
        try (SpeakerEmbeddingEngine engine = new SpeakerEmbeddingEngine(context)) {
            annotate(pcmFile, segments, engine);
        }
    }

    /**
     * Changes segments in place. Each non-user segment first loses any earlier speaker fields, so
     * a rerun starts clean. Segments flagged for review, segments shorter than 1.15 s or longer
     * than 18 s, and segments whose audio yields no vector stay unlabelled.
     */
    private static void annotate(File pcmFile, JSONArray segments,
                                 SpeakerEmbeddingEngine engine) throws IOException, JSONException {
        List<Voice> voices = new ArrayList<>();
        try (RandomAccessFile pcm = new RandomAccessFile(pcmFile, "r")) {
            // Each sample is four bytes, so this is the sample count used to clamp reads.
            long total = pcm.length() / 4L;
            for (int i = 0; i < segments.length(); i++) {
                if (Thread.currentThread().isInterrupted())
                    throw new InterruptedIOException("Speaker analysis interrupted");
                JSONObject segment = segments.optJSONObject(i);
                // A segment whose label came from the user is left untouched and takes no part in
                // clustering.
                if (segment == null || "user".equals(segment.optString("speakerSource"))) continue;
                segment.remove("speaker"); segment.remove("speakerSource"); segment.remove("speakerModel");
                segment.remove("speakerConfidence");
                segment.remove("speakerReview");
                if (segment.optBoolean("review")) continue;
                double start = segment.optDouble("start", -1), end = segment.optDouble("end", -1);
                if (!LessonEvidence.validTime(start) || end - start < 1.15 || end - start > 18) continue;
                double[] vector = engine == null ? embedding(pcm, total, start, end)
                        : engine.embedding(pcm, total, start, end);
                if (vector == null) continue;
                // Tracks the best and runner-up cosine over all voices, with -1 meaning no score
                // yet.
                int best = -1; double first = -1, second = -1;
                for (int speaker = 0; speaker < voices.size(); speaker++) {
                    double score = cosine(vector, voices.get(speaker).center());
                    if (score > first) { second = first; first = score; best = speaker; }
                    else if (score > second) second = score;
                }
                // The join threshold is .65 with the model and SAME_SPEAKER with the fallback.
                double immature = engine == null ? SAME_SPEAKER : .65;
                // A join also needs a clear lead over the runner-up. With the model, a first of
                // .72 and a second of .60 give a margin of .12, so the segment joins. A first of
                // .72 and a second of .68 give only .04, and .72 is above the .35 new-voice limit,
                // so the segment goes to review.
                double minimumMargin = .08;
                // The first usable segment always founds speaker_1 with confidence 1.
                if (best < 0) { voices.add(new Voice(vector)); identify(segment, 0, 1, engine != null); }
                else if (first >= immature && (second < 0 || first - second >= minimumMargin)) {
                    // Adding the vector shifts that voice's centre for all later segments.
                    voices.get(best).add(vector); identify(segment, best, first, engine != null);
                } else if (first <= (engine == null ? NEW_SPEAKER : .35) && voices.size() < MAX_SPEAKERS) {
                    // Confidence is the distance from the nearest voice, so a best cosine of .2
                    // gives .8.
                    voices.add(new Voice(vector)); identify(segment, voices.size() - 1, 1 - first, engine != null);
                } else segment.put("speakerReview", true).put("speakerConfidence", Math.max(0, first));
            }
        }
    }

    /**
     * Labels are 1-based and confidence is clamped to [0, 1]; source and model record which vector
     * path produced the label.
     */
    private static void identify(JSONObject segment, int index, double confidence, boolean embedding)
            throws JSONException {
        segment.put("speaker", "speaker_" + (index + 1)).put("speakerSource", embedding ? "embedding" : "acoustic")
                .put("speakerModel", embedding ? SpeakerEmbeddingEngine.MODEL : "spectral-fallback")
                .put("speakerConfidence", Math.max(0, Math.min(1, confidence)));
    }

    /**
     * Returns a unit-length 12-value cepstral vector, or null in three cases: fewer than 2000
     * samples remain after trimming half a frame from each end, fewer than 8 frames are loud
     * enough, or the result has no energy.
     */
    private static double[] embedding(RandomAccessFile pcm, long total, double start, double end)
            throws IOException {
        long first = Math.max(0, (long) (start * RATE) + FRAME / 2), last = Math.min(total, (long) (end * RATE) - FRAME / 2);
        if (last - first < FRAME * 5L) return null;
        double[] energy = new double[BANDS], raw = new double[FFT], imaginary = new double[FFT], frame = new double[FRAME];
        // Buffers are reused across frames, and energy sums the log band powers of every voiced
        // frame.
        byte[] bytes = new byte[FRAME * 4]; int frames = 0;
        // Frames are centred on each sample position, stepping by HOP
        for (long sample = first + FRAME / 2, iteration = 0; sample + FRAME / 2 < last; sample += HOP, iteration++) {
            // The interrupt check runs only every 32 frames, so it adds little per-frame cost.
            if ((iteration & 31) == 0 && Thread.currentThread().isInterrupted())
                throw new InterruptedIOException("Speaker analysis interrupted");
            pcm.seek((sample - FRAME / 2) * 4L); pcm.readFully(bytes); double rms = readFrame(bytes, frame);
            // Frames with an RMS below .006 count as silence and are left out of the average.
            if (rms < .006) continue;
            // Applies a Hann window to the 400 samples and pads with zeros up to 512. imaginary
            // must be cleared each time because fft works in place.
            for (int i=0;i<FFT;i++) { raw[i] = i < FRAME ? frame[i]*(.5-.5*Math.cos(2*Math.PI*i/(FRAME-1))) : 0; imaginary[i]=0; }
            fft(raw, imaginary);
            for (int band = 0; band < BANDS; band++) {
                int left = MEL_EDGES[band], center = MEL_EDGES[band + 1], right = MEL_EDGES[band + 2];
                double power = 0;
                // The triangular weight rises from left to center and falls to right; where two
                // edges are equal, the weight is 1 instead of a division by zero.
                for (int i = left; i <= right && i <= FFT/2; i++) {
                    double weight = i <= center ? (center == left ? 1 : (double) (i - left)/(center - left)) :
                            (right == center ? 1 : (double) (right - i)/(right - center));
                    power += weight * (raw[i] * raw[i] + imaginary[i] * imaginary[i]);
                }
                // Dividing by rms squared times FRAME, which is the frame's sum of squares,
                // removes overall loudness, so the vector follows spectral shape.
                energy[band] += Math.log1p(power / (rms * rms * FRAME));
            }
            frames++;
        }
        if (frames < 8) return null;
        for (int i=0;i<BANDS;i++) energy[i] /= frames;
        double[] value = new double[COEFFICIENTS]; double norm = 0;
        // Takes the DCT-II of the averaged log energies, skipping coefficient 0 and keeping
        // coefficients 1 to 12.
        for (int coefficient=1; coefficient<=COEFFICIENTS; coefficient++) {
            double sum = 0;
            for (int band=0; band<BANDS; band++)
                sum += energy[band] * Math.cos(Math.PI * coefficient * (band+.5) / BANDS);
            value[coefficient-1] = sum * Math.sqrt(2.0/BANDS);
        }
        for (double item: value) norm += item*item;
        if (norm < 1e-10) return null;
        // Unit length lets cosine treat a plain dot product as the similarity.
        norm = Math.sqrt(norm); for (int i=0;i<value.length;i++) value[i]/=norm;
        return value;
    }

    /**
     * Decodes FRAME big-endian floats (ByteBuffer's default order) and returns their root mean
     * square.
     */
    private static double readFrame(byte[] bytes, double[] output) {
        ByteBuffer buffer = ByteBuffer.wrap(bytes); double energy=0;
        for (int i=0;i<output.length;i++) { output[i]=buffer.getFloat(); energy+=output[i]*output[i]; }
        return Math.sqrt(energy/output.length);
    }

    /**
     * Spaces BANDS+2 points evenly on the mel scale from 0 to 8000 Hz. Each point is converted to
     * Hz and then to the bin floor(hz*(FFT+1)/RATE), clamped to 0..256; the top point maps to
     * floor(256.5) = 256.
     */
    private static int[] melEdges() {
        int[] points = new int[BANDS+2]; double maxMel = 2595*Math.log10(1+8000.0/700);
        for (int i=0;i<points.length;i++) {
            points[i] = Math.max(0, Math.min(FFT/2, (int) Math.floor((700*(Math.pow(10,maxMel*i/(BANDS+1)/2595)-1))*(FFT+1)/RATE)));
        }
        return points;
    }

    /**
     * An in-place iterative radix-2 transform over exactly FFT points. A bit-reversal permutation
     * comes first, then butterfly passes of doubling size whose twiddle factor advances by complex
     * multiplication.
     */
    private static void fft(double[] real, double[] imaginary) {
        for (int i=1,j=0;i<FFT;i++) { int bit=FFT>>1; while((j&bit)!=0){j^=bit;bit>>=1;} j^=bit;
            if (i<j) { double t=real[i]; real[i]=real[j]; real[j]=t; t=imaginary[i]; imaginary[i]=imaginary[j]; imaginary[j]=t; } }
        for (int size=2; size<=FFT; size<<=1) {
            double angle=-2*Math.PI/size, stepReal=Math.cos(angle), stepImag=Math.sin(angle);
            for (int start=0; start<FFT; start+=size) { double wr=1, wi=0;
                for (int offset=0; offset<size/2; offset++) {
                    int even=start+offset, odd=even+size/2;
                    double tr=real[odd]*wr-imaginary[odd]*wi, ti=real[odd]*wi+imaginary[odd]*wr;
                    real[odd]=real[even]-tr; imaginary[odd]=imaginary[even]-ti; real[even]+=tr; imaginary[even]+=ti;
                    double next=wr*stepReal-wi*stepImag; wi=wr*stepImag+wi*stepReal; wr=next;
                }
            }
        }
    }

    /**
     * A plain dot product, which equals cosine similarity only because every vector and centre
     * passed in has unit length.
     */
    private static double cosine(double[] a, double[] b) {
        double sum=0; for(int i=0;i<a.length;i++) sum+=a[i]*b[i]; return sum;
    }

    /**
     * Keeps the running sum of member vectors; center returns their mean rescaled to unit length
     * and returns an all-zero mean unchanged.
     */
    private static final class Voice {
        final double[] sum; int samples;
        Voice(double[] first) { sum=first.clone(); samples=1; }
        void add(double[] next) { for(int i=0;i<sum.length;i++) sum[i]+=next[i]; samples++; }
        double[] center() {
            double[] mean=new double[sum.length]; double norm=0;
            for(int i=0;i<mean.length;i++){mean[i]=sum[i]/samples;norm+=mean[i]*mean[i];}
            norm=Math.sqrt(norm); if(norm>0) for(int i=0;i<mean.length;i++) mean[i]/=norm; return mean;
        }
    }
}
