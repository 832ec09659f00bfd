/*
 * Wraps a sherpa-onnx speaker embedding extractor that turns a span of the shared PCM file into a
 * unit-length vector for SpeakerDiarizer. The constructor first ensures app storage holds a model
 * file whose size and SHA-256 digest match, copying it from the app's assets when needed. Only
 * then does it load the extractor. The engine must be closed to free the extractor, while each
 * embedding call creates and releases its own stream.
 */
package ir.jalderex.cornellnotes;

import android.content.Context;

import com.k2fsa.sherpa.onnx.OnlineStream;
import com.k2fsa.sherpa.onnx.SpeakerEmbeddingExtractor;
import com.k2fsa.sherpa.onnx.SpeakerEmbeddingExtractorConfig;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.RandomAccessFile;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/** Local CAM++ speaker embeddings with checksum-gated model install. */
final class SpeakerEmbeddingEngine implements AutoCloseable {
    static final String MODEL = "campplus-zh-en-16k";
    private static final String SHA256 = "53cab20ba8f2eb2f6e2d89ecc18e88ef3222169b61b4419cbc13666744a4574b";
    private final SpeakerEmbeddingExtractor extractor;

    /**
     * The copy goes to a temporary file that is synced, checked, and only then renamed to the
     * model name. A failed check deletes the temporary copy and leaves the model path unchanged.
     */
    SpeakerEmbeddingEngine(Context context) throws IOException {
        File directory = new File(context.getFilesDir(), "speaker-model");
        if (!directory.isDirectory() && !directory.mkdirs())
            throw new IOException("Speaker model storage unavailable");
        File model = new File(directory, "speaker-campplus.onnx");
        if (!verified(model)) {
            File partial = new File(directory, "speaker-campplus.tmp");
            try (InputStream in = context.getAssets().open("models/speaker-campplus.onnx");
                 FileOutputStream out = new FileOutputStream(partial)) {
                byte[] buffer = new byte[65536];
                for (int count; (count = in.read(buffer)) != -1; ) {
                    if (Thread.currentThread().isInterrupted())
                        throw new InterruptedIOException();
                    out.write(buffer, 0, count);
                }
                out.getFD().sync();
            }
            if (!verified(partial)) {
                partial.delete();
                throw new IOException("Speaker model checksum mismatch");
            }
            // The existing model has already failed verification, so it is removed to clear the
            // way for the rename.
            if (model.exists() && !model.delete())
                throw new IOException("Invalid speaker model cannot be replaced");
            if (!partial.renameTo(model)) throw new IOException("Cannot install speaker model");
        }
        // Loads the model from the installed file path on the CPU provider.
        extractor = new SpeakerEmbeddingExtractor(null,
                new SpeakerEmbeddingExtractorConfig(model.getAbsolutePath(), 2, false, "cpu"));
    }

    /**
     * Unlike the fallback, the span is not trimmed. After clamping to the file it must hold 16 000
     * to 320 000 samples (1 to 20 s), or the method returns null.
     */
    double[] embedding(RandomAccessFile pcm, long total, double start, double end)
            throws IOException {
        long first = Math.max(0, (long) (start * 16_000));
        long last = Math.min(total, (long) (end * 16_000));
        long samples = last - first;
        if (samples < 16_000 || samples > 320_000) return null;
        float[] audio = new float[(int) samples];
        pcm.seek(first * 4L);
        for (int i=0;i<audio.length;i++) {
            if ((i & 4095) == 0 && Thread.currentThread().isInterrupted())
                throw new InterruptedIOException();
            // RandomAccessFile.readFloat reads big-endian, which matches the fallback's decoding.
            audio[i] = pcm.readFloat();
        }
        OnlineStream stream = extractor.createStream();
        try {
            // The whole span is fed at once and the stream is marked finished before a result is
            // requested.
            stream.acceptWaveform(audio, 16_000);
            stream.inputFinished();
            if (!extractor.isReady(stream)) return null;
            float[] raw = extractor.compute(stream);
            double energy = 0;
            // Any NaN or infinite value discards the segment, so it cannot skew a voice centre.
            for (float value: raw) if (!Float.isFinite(value)) return null; else energy += value * value;
            if (energy < 1e-10) return null;
            // Normalised to unit length, which SpeakerDiarizer's dot-product cosine expects.
            double[] output = new double[raw.length]; double norm = Math.sqrt(energy);
            for (int i=0;i<output.length;i++) output[i] = raw[i]/norm;
            return output;
        } finally { stream.release(); }
    }

    /**
     * Frees the native extractor; no embedding call may follow.
     */
    @Override public void close() { extractor.release(); }

    /**
     * The size check rejects a wrong-length file before any hashing; the digest is written as
     * lowercase hex and compared with SHA256.
     */
    private static boolean verified(File file) throws IOException {
        if (!file.isFile() || file.length() != 28_281_165L) return false;
        try (FileInputStream input = new FileInputStream(file)) {
            // SHA-256 support is required on every Java platform, so its absence is treated as
            // impossible.
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            byte[] buffer = new byte[65536]; for (int count; (count=input.read(buffer)) != -1; )
                digest.update(buffer, 0, count);
            StringBuilder hex = new StringBuilder();
            for (byte value: digest.digest()) hex.append(Character.forDigit((value&255)>>>4,16)).append(Character.forDigit(value&15,16));
            return SHA256.contentEquals(hex);
        } catch (NoSuchAlgorithmException impossible) { throw new AssertionError(impossible); }
    }
}
