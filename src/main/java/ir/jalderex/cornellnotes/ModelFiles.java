/*
 * Describes each model file by name, display label, expected byte size, SHA-256 digest and source,
 * and checks a file on disk against that size and digest before it is used. It also picks which
 * writer model to load: a stored preference turns on the larger tier, which is used only when its
 * file is present and large enough, while supportsProTier reports whether device RAM meets the
 * threshold. ensureWriterAdapter copies the adapter out of the app assets into a ".lora" file
 * beside the chosen base model, going through a temporary file and verifying both before and after
 * the copy.
 */
package ir.jalderex.cornellnotes;

import android.app.ActivityManager;
import android.content.Context;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

final class ModelFiles {
    /**
     * Immutable descriptor whose size and sha256 drive isVerified; sha256 must be lowercase hex,
     * because isVerified builds a lowercase string and compares it exactly.
     */
    static final class Model {
        final String fileName;
        final String label;
        final long size;
        final String sha256;
        final String url;

        Model(String fileName, String label, long size, String sha256, String url) {
            this.fileName = fileName;
            this.label = label;
            this.size = size;
            this.sha256 = sha256;
            this.url = url;
        }

        /**
         * Partial downloads use a separate name so an incomplete file is kept apart from the final
         * fileName.
         */
        String pendingName() {
            return fileName + ".download";
        }

        /**
         * Cheap checks run first: a missing path, a directory or a wrong length returns false
         * without reading any bytes. The file is then hashed in 128 KiB chunks, and an
         * InterruptedIOException is thrown between chunks once the thread is interrupted, so a
         * cancelled caller stops hashing hundreds of megabytes early; read errors propagate as
         * IOException.
         */
        boolean isVerified(File file) throws IOException {
            if (!file.isFile() || file.length() != size) return false;
            MessageDigest digest;
            try {
                digest = MessageDigest.getInstance("SHA-256");
            } catch (NoSuchAlgorithmException e) {
                // Every conforming Android runtime provides SHA-256.
                throw new AssertionError(e);
            }
            try (InputStream input = new BufferedInputStream(new FileInputStream(file))) {
                byte[] buffer = new byte[128 * 1024];
                for (int read; (read = input.read(buffer)) >= 0; ) {
                    if (Thread.currentThread().isInterrupted()) throw new InterruptedIOException();
                    digest.update(buffer, 0, read);
                }
            }
            // Each digest byte becomes two lowercase hex digits; masking with 0xff stops sign
            // extension, so byte 0xAB (-85) gives 171, and 171 >>> 4 = 10 becomes 'a' and 171 &
            // 0x0f = 11 becomes 'b'.
            StringBuilder hex = new StringBuilder(64);
            for (byte b : digest.digest()) {
                hex.append(Character.forDigit((b & 0xff) >>> 4, 16));
                hex.append(Character.forDigit(b & 0x0f, 16));
            }
            return sha256.contentEquals(hex);
        }
    }

    static final Model SPEECH = new Model(
            "speech-persian-v3-turbo-q5_0.bin",
            "مدل تشخیص گفتار فارسی (۵۷۴ مگابایت)",
            574041195L,
            "d832fe5cd81c756bc1962765cff4a33cacde00a7701809837875245870b6d5a8",
            "https://huggingface.co/example-user/whisper-large-v3-turbo-persian-ggml-q5_0/"
                    + "resolve/d1ee8515dc87215becad31f80c21a1cca6430906/"
                    + "ggml-persian-v3-turbo-q5_0.bin");

    static final Model WRITER = new Model(
            "writer-qwen35-2b.gguf",
            "مدل جزوه نویسی",
            1280835840L,
            "aaf42c8b7c3cab2bf3d69c355048d4a0ee9973d48f16c731c0520ee914699223",
            "https://huggingface.co/unsloth/Qwen3.5-2B-GGUF/resolve/"
                    + "f6d5376be1edb4d416d56da11e5397a961aca8ae/Qwen3.5-2B-Q4_K_M.gguf");

    static final Model WRITER_ADAPTER = new Model(
            "writer-lora.gguf",
            "آداپتور جزوه نویسی فارسی (۸ لایه)",
            14553568L,
            "79a1a12f027fa5d49cabd8cd536469964619d86fc7d8be2d07cd9d0f8c2ce55f",
            "");

    // Upgrade tier: Qwen3.5-4B, ~2.7 GB. Strictly opt-in on high-RAM devices only.
    static final Model WRITER_PRO_4B = new Model(
            "writer-qwen35-4b.gguf",
            "مدل حرفه ای جزوه نویسی (Qwen3.5-4B · رم ۶+)",
            2740937888L,
            "00fe7986ff5f6b463e62455821146049db6f9313603938a70800d1fb69ef11a4",
            "https://huggingface.co/unsloth/Qwen3.5-4B-GGUF/resolve/"
                    + "e87f176479d0855a907a41277aca2f8ee7a09523/Qwen3.5-4B-Q4_K_M.gguf");

    /**
     * Only the speech and standard writer models are listed and counted in TOTAL_BYTES; the
     * adapter and the larger writer are left out of both.
     */
    static final Model[] ALL = {SPEECH, WRITER};
    static final long TOTAL_BYTES = SPEECH.size + WRITER.size;

    /**
     * Compared against ActivityManager.MemoryInfo.totalMem in supportsProTier, so the check uses
     * total device memory, not free memory.
     */
    private static final long PRO_MIN_RAM_BYTES = 5_500_000_000L;
    private static final String PREFS = "jozvesho-preferences";
    private static final String KEY_PRO_TIER = "use_pro_writer_4b";

    private ModelFiles() {
    }

    /**
     * A null context or an unavailable ActivityManager reports no support rather than throwing.
     */
    static boolean supportsProTier(Context context) {
        if (context == null) return false;
        ActivityManager activity = context.getSystemService(ActivityManager.class);
        if (activity == null) return false;
        ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo();
        activity.getMemoryInfo(info);
        return info.totalMem >= PRO_MIN_RAM_BYTES;
    }

    /**
     * Defaults to false when the flag was never written or the context is null.
     */
    static boolean isProTierEnabled(Context context) {
        return context != null
                && context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .getBoolean(KEY_PRO_TIER, false);
    }

    /**
     * apply() writes the flag asynchronously; a null context makes this a no-op.
     */
    static void setProTierEnabled(Context context, boolean enabled) {
        if (context == null) return;
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .edit().putBoolean(KEY_PRO_TIER, enabled).apply();
    }

    /**
     * Uses only the file length, not isVerified: with the tier enabled, a larger-model file over
     * 100,000,000 bytes is returned, so a 50 MB partial file falls back to the standard file. The
     * standard path is returned without checking that it exists.
     */
    static java.io.File activeWriterFile(Context context, java.io.File modelDir) {
        java.io.File standard = new java.io.File(modelDir, WRITER.fileName);
        if (isProTierEnabled(context)) {
            java.io.File pro = new java.io.File(modelDir, WRITER_PRO_4B.fileName);
            // Length-only check here (no SHA recompute on the hot path).
            if (pro.isFile() && pro.length() > 100_000_000L) return pro;
        }
        return standard;
    }

    /**
     * Static synchronized, so concurrent callers cannot write the same ".lora.tmp" at once. The
     * adapter path is the base model's absolute path plus ".lora". An adapter that already
     * verifies is reused as is, and an I/O error while checking it returns null.
     */
    static synchronized java.io.File ensureWriterAdapter(Context context, java.io.File baseModel) {
        if (context == null || baseModel == null) return null;
        File destination = new File(baseModel.getAbsolutePath() + ".lora");
        try {
            if (WRITER_ADAPTER.isVerified(destination)) return destination;
        } catch (IOException e) {
            return null;
        }
        // Copies the asset into a temporary sibling and syncs the descriptor before the stream
        // closes, so the bytes are on disk before they are hashed and renamed into place.
        File temporary = new File(baseModel.getAbsolutePath() + ".lora.tmp");
        try (InputStream input = context.getAssets().open("models/" + WRITER_ADAPTER.fileName);
             FileOutputStream output = new FileOutputStream(temporary)) {
            byte[] buffer = new byte[64 * 1024];
            for (int read; (read = input.read(buffer)) >= 0;) output.write(buffer, 0, read);
            output.getFD().sync();
        } catch (IOException e) {
            temporary.delete();
            return null;
        }
        try {
            // A copy whose size or digest does not match is deleted and null is returned, so a bad
            // asset copy never reaches the ".lora" name.
            if (!WRITER_ADAPTER.isVerified(temporary)) {
                temporary.delete();
                return null;
            }
            // Any existing destination is removed first because File.renameTo may fail when the
            // target exists; if the rename still fails, the temporary copy is cleaned up and null
            // is returned.
            if (destination.exists()) destination.delete();
            if (!temporary.renameTo(destination)) {
                temporary.delete();
                return null;
            }
            return destination;
        } catch (IOException e) {
            return null;
        }
    }
}
