/*
 * Shows one voice message as a row with a play button, a seeded waveform and a time label. The
 * audio is fetched through a FileLoader on the first tap and kept for later taps. All bubbles
 * share one MediaPlayer through static fields, so starting one bubble stops whichever bubble was
 * playing. bind resets the row and bumps a generation counter, which makes loader callbacks from
 * an earlier binding do nothing. While a bubble plays, a Runnable on the main looper redraws its
 * progress every 80 ms, and detaching the playing bubble releases the player.
 */
package ir.jalderex.cornellnotes;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.Locale;
import java.util.function.Consumer;

/**
 * حباب پیام صوتی: موج‌های ثابت، دکمه پخش، تایمر زنده.
 * فایل صوتی از FileLoader می‌آید؛ اینجا فقط نمایش و MediaPlayer است.
 */
final class JazveVoiceBubble extends LinearLayout {

    /**
     * toggle keeps loading set to true until one of the two callbacks arrives, and ignores taps
     * until then. Both callbacks update views directly, so Android requires them to run on the
     * main thread.
     */
    interface FileLoader {
        void load(Consumer<File> onReady, Consumer<String> onError);
    }

    private final JazveViews ui;
    private final TextView playBtn;
    private final WaveformView waveform;
    private final TextView durationTv;

    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * Incremented on every bind. toggle captures the value before it loads, and each callback
     * compares it, so a file or error that arrives after a rebind is ignored.
     */
    private int bindGeneration;
    private FileLoader loader;
    /**
     * Cleared on every bind and checked again with isFile before reuse, so a deleted file leads to
     * a new load.
     */
    private File cachedFile;
    private boolean loading;
    private boolean playing;

    // فقط یک حباب همزمان پخش می‌کند.
    private static JazveVoiceBubble activeOwner;
    /**
     * Set together with activeOwner in startPlayback and cleared through stopPlayback or
     * releaseActivePlayer. Only activeOwner's ticker keeps running.
     */
    private static MediaPlayer activePlayer;

    private final Runnable ticker = new Runnable() {
        @Override
        public void run() {
            // Stops rescheduling once playback has ended or another bubble has taken the shared
            // player.
            if (!playing || activeOwner != JazveVoiceBubble.this || activePlayer == null) return;
            try {
                int pos = activePlayer.getCurrentPosition();
                // Math.max(1, ...) keeps the division defined when getDuration reports 0 or a
                // negative value. Example: position 30000 ms of 60000 gives progress 0.5 and the
                // label 0:30 / 1:00.
                int total = Math.max(1, activePlayer.getDuration());
                waveform.setProgress(pos / (float) total);
                durationTv.setText(formatMs(pos) + " / " + formatMs(total));
                main.postDelayed(this, 80);
            } catch (IllegalStateException ignored) {
                stopPlayback();
            }
        }
    };

    JazveVoiceBubble(Context context, JazveTheme theme) {
        super(context);
        ui = new JazveViews(context, theme);
        setOrientation(HORIZONTAL);
        // With RTL direction the first child, the play button, sits at the right edge and the
        // waveform column sits to its left.
        setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
        setGravity(Gravity.CENTER_VERTICAL);
        setPadding(ui.dp(6), ui.dp(6), ui.dp(8), ui.dp(6));
        setBackground(ui.bordered(theme.surface, theme.line, 1f, 14));

        playBtn = ui.text("▶", 15f, true);
        playBtn.setGravity(Gravity.CENTER);
        playBtn.setTextColor(theme.onAccent);
        playBtn.setBackground(ui.shape(theme.accent, 20));
        addView(playBtn, new LayoutParams(ui.dp(38), ui.dp(38)));

        LinearLayout body = ui.column();
        waveform = new WaveformView(context, theme);
        body.addView(waveform, new LayoutParams(ui.dp(156), ui.dp(26)));
        durationTv = ui.text("پیام صوتی", 10.5f, false);
        durationTv.setTextColor(theme.muted);
        body.addView(durationTv, ui.margin(2));
        LayoutParams bodyLp = new LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        bodyLp.setMarginStart(ui.dp(10));
        addView(body, bodyLp);

        setOnClickListener(v -> toggle());
    }

    /**
     * When this bubble owns the shared player, its playing state and labels are kept so the ticker
     * carries on. Otherwise the row returns to its idle look. The cached file is dropped either
     * way, so the next load goes through the new loader.
     */
    void bind(String voiceId, String playUrl, FileLoader fileLoader) {
        bindGeneration++;
        loader = fileLoader;
        cachedFile = null;
        loading = false;
        // A null id becomes an empty seed, so setSeed never calls hashCode on null.
        waveform.setSeed(voiceId == null ? "" : voiceId);
        if (activeOwner != this) {
            playing = false;
            waveform.setProgress(0f);
            playBtn.setText("▶");
            durationTv.setText("پیام صوتی");
        }
    }

    private void toggle() {
        JazveMotion.hapticTap(this);
        // The checks run in order: ignore taps during a fetch, stop if this bubble is playing,
        // replay a cached file, and only then ask the loader.
        if (loading) return;
        if (playing && activeOwner == this) {
            stopPlayback();
            return;
        }
        if (cachedFile != null && cachedFile.isFile()) {
            startPlayback(cachedFile);
            return;
        }
        if (loader == null) return;
        int gen = bindGeneration;
        loading = true;
        playBtn.setText("…");
        durationTv.setText("در حال دریافت ویس…");
        loader.load(file -> {
            if (gen != bindGeneration) return;
            loading = false;
            cachedFile = file;
            // The file stays cached even when the view is detached, so a later tap plays it
            // without loading again.
            if (isAttachedToWindow()) {
                startPlayback(file);
            } else {
                playBtn.setText("▶");
                durationTv.setText("پیام صوتی");
            }
        }, error -> {
            if (gen != bindGeneration) return;
            loading = false;
            playBtn.setText("▶");
            durationTv.setText("پیام صوتی");
            Toast.makeText(getContext(), error, Toast.LENGTH_SHORT).show();
        });
    }

    private void startPlayback(File file) {
        // Stopping any active bubble first, this one included, releases the old player before a
        // new one is created.
        stopAnyActive();
        MediaPlayer player = null;
        try {
            player = new MediaPlayer();
            player.setDataSource(file.getAbsolutePath());
            // prepare runs synchronously on this thread, and an unreadable file throws into the
            // catch below.
            player.prepare();
            player.setOnCompletionListener(mp -> stopPlayback());
            player.start();
            activePlayer = player;
            activeOwner = this;
            playing = true;
            playBtn.setText("❚❚");
            durationTv.setText(formatMs(0) + " / " + formatMs(activePlayer.getDuration()));
            main.post(ticker);
        } catch (Exception e) {
            // If the failure comes before activePlayer is assigned, only this local refers to the
            // player, so it is released here. stopPlayback then resets the row.
            if (player != null) {
                try { player.release(); } catch (Exception ignored) { }
            }
            stopPlayback();
            Toast.makeText(getContext(), "پخش پیام صوتی انجام نشد.", Toast.LENGTH_SHORT).show();
        }
    }

    private void stopPlayback() {
        // Removing the ticker first keeps a queued tick from redrawing after the reset.
        main.removeCallbacks(ticker);
        // Only the owner releases the shared player, so a call from a non-owner resets just its
        // own row.
        if (activeOwner == this) {
            releaseActivePlayer();
            activeOwner = null;
        }
        playing = false;
        playBtn.setText("▶");
        waveform.setProgress(0f);
        durationTv.setText("پیام صوتی");
    }

    /** پخش جاری را، از هر حبابی که باشد، قطع می‌کند. */
    static void stopAnyActive() {
        // With no owner, a leftover player is still released.
        if (activeOwner != null) {
            activeOwner.stopPlayback();
        } else {
            releaseActivePlayer();
        }
    }

    private static void releaseActivePlayer() {
        MediaPlayer p = activePlayer;
        // The field is cleared before stop and release. Each call has its own catch, so release
        // still runs when stop throws.
        activePlayer = null;
        if (p != null) {
            try { p.stop(); } catch (Exception ignored) { }
            try { p.release(); } catch (Exception ignored) { }
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        // Only the owning bubble stops, so a detached idle bubble leaves another bubble's playback
        // alone.
        if (activeOwner == this) stopPlayback();
        super.onDetachedFromWindow();
    }

    private static String formatMs(int ms) {
        // Example: 75500 ms gives 75 s and "1:15". A negative input shows "0:00". Locale.US keeps
        // Latin digits whatever the device locale is.
        int sec = Math.max(0, ms / 1000);
        return String.format(Locale.US, "%d:%02d", sec / 60, sec % 60);
    }

    /** موج‌های ثابت ساخته‌شده از روی seed. */
    private static final class WaveformView extends View {
        private static final int BARS = 28;
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        /**
         * Bar heights as fractions of the view height, filled by setSeed.
         */
        private final float[] heights = new float[BARS];
        private float progress;
        private final JazveTheme theme;

        WaveformView(Context context, JazveTheme theme) {
            super(context);
            this.theme = theme;
            // Seeding in the constructor gives the bars a shape before the first bind.
            setSeed("default");
        }

        void setSeed(String seed) {
            int h = seed.hashCode();
            for (int i = 0; i < BARS; i++) {
                // A linear congruential step in which int overflow wraps, so the same seed always
                // yields the same bars.
                h = h * 1_664_525 + 1_013_904_223;
                // base follows a sine hump, from about 0.51 at the end bars to nearly 1.0 in the
                // middle.
                float base = (float) Math.sin((i + 1) * Math.PI / (BARS + 1)) * 0.55f + 0.45f;
                // jitter takes bits 16 to 23 of h, which scale to 0 through 0.78, so every height
                // stays between 0.22 and 1.0.
                float jitter = (((h >>> 16) & 0xFF) / 255f) * 0.78f;
                heights[i] = 0.22f + jitter * base;
            }
            invalidate();
        }

        void setProgress(float fraction) {
            progress = Math.max(0f, Math.min(1f, fraction));
            invalidate();
        }

        @Override
        protected void onDraw(Canvas canvas) {
            float w = getWidth();
            float h = getHeight();
            if (w <= 0 || h <= 0) return;
            float slot = w / BARS;
            float barW = Math.max(2f, slot * 0.56f);
            float r = barW / 2f;
            // Example: progress 0.5 lights round(14), which is 14 of the 28 bars.
            int lit = Math.round(progress * BARS);
            for (int i = 0; i < BARS; i++) {
                paint.setColor(i < lit ? theme.accent : theme.line);
                // A bar is never shorter than its width, so a low bar draws as a round dot. Bars
                // are centred vertically with at least a 1 px margin. Example: a width of 280 px
                // gives a slot of 10, a bar width of 5.6 and a first bar at x 2.2.
                float barH = Math.max(barW, heights[i] * (h - 2f));
                float x = i * slot + (slot - barW) / 2f;
                float y = (h - barH) / 2f;
                canvas.drawRoundRect(x, y, x + barW, y + barH, r, r, paint);
            }
        }
    }
}
