/*
 * Wraps one MediaPlayer so a lesson's audio can be played from a start offset and, optionally,
 * paused automatically at an end offset, reporting every state change through Listener. openRange
 * stores the target offsets and either reuses the current player for the same Uri or builds and
 * prepares a new one asynchronously. Once prepared, the player seeks to the pending offset. The
 * seek-complete callback either retries a far seek that came back near the start or resumes
 * playback. play takes audio focus and starts the stopCheck poll on the main looper, and losing
 * focus pauses. release tears everything down, and fail releases before reporting the error.
 */
package ir.jalderex.cornellnotes;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.io.IOException;

final class LessonPlayer {
    interface Listener {
        void changed();

        void failed(String message);
    }

    private final Context context;
    private final AudioManager audioManager;
    private final Listener listener;
    /**
     * Every focus-loss constant (permanent, transient, and transient-can-duck) is negative, so any
     * loss pauses playback and hands focus back.
     */
    private final AudioManager.OnAudioFocusChangeListener focus = focusChange -> {
        if (focusChange < 0) pause();
    };
    /**
     * The same speech/media attributes are given to the player and to the focus request built on
     * Android O and later.
     */
    private final AudioAttributes attributes = new AudioAttributes.Builder()
            .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
            .setUsage(AudioAttributes.USAGE_MEDIA)
            .build();
    private MediaPlayer player;
    private Uri source;
    private AudioFocusRequest focusRequest;
    /**
     * ready is true only between the prepared callback and release; every query and control method
     * checks it because player may be unprepared or null.
     */
    private boolean ready;
    private boolean hasFocus;
    /**
     * Set by seek when playback should start once the seek completes; pause and release clear it
     * so a late seek completion cannot restart audio.
     */
    private boolean playAfterSeek;
    private boolean retriedSeek;
    /**
     * Millisecond offset to seek to once the player is prepared.
     */
    private long pending;
    /**
     * End point in milliseconds, or -1 for none; stopDeadline is the elapsedRealtime by which to
     * stop even if the reported position lags behind.
     */
    private long stopAt = -1;
    private long stopDeadline = -1;
    /**
     * Last seek target, read by the seek-complete callback to detect a far seek that landed near
     * the start.
     */
    private long requestedSeek = -1;
    private final Handler timer = new Handler(Looper.getMainLooper());
    /**
     * Polls while playing with a delay of 10 to 50 ms. For example, 30 ms remaining gives a 30 ms
     * delay, 500 ms gives 50, and 5 ms gives 10. It stops when the position reaches stopAt or the
     * deadline passes. If the player is paused or not ready, it returns without reposting, which
     * ends the loop.
     */
    private final Runnable stopCheck = new Runnable() {
        @Override
        public void run() {
            if (!ready || stopAt < 0 || !playing()) return;
            long remaining = stopDeadline - SystemClock.elapsedRealtime();
            if (position() < stopAt && remaining > 0) {
                timer.postDelayed(this, Math.max(10, Math.min(50, remaining)));
                return;
            }
            stopAt = -1;
            stopDeadline = -1;
            pause();
        }
    };

    LessonPlayer(Context context, Listener listener) {
        this.context = context;
        this.listener = listener;
        // audioManager may be null; requestFocus then reports success and abandonFocus does
        // nothing.
        audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
    }

    void open(Uri next, double seconds) {
        openRange(next, seconds, -1);
    }

    /**
     * Converts seconds to milliseconds. A start of 12.3456 becomes 12346, while NaN, infinite, or
     * non-positive starts become 0. The end is kept only if it is finite, positive, and after the
     * start, otherwise -1.
     */
    void openRange(Uri next, double startSeconds, double endSeconds) {
        timer.removeCallbacks(stopCheck);
        long nextPosition = Double.isFinite(startSeconds) && startSeconds > 0
                ? Math.round(startSeconds * 1000.0) : 0;
        long nextStop = Double.isFinite(endSeconds) && endSeconds > startSeconds && endSeconds > 0
                ? Math.round(endSeconds * 1000.0) : -1;
        stopAt = nextStop;
        pending = nextPosition;
        requestedSeek = nextPosition;
        retriedSeek = false;

        // Same source with an existing player: the player is reused. If it is still preparing, the
        // prepared callback will seek to the updated pending value.
        if (next.equals(source) && player != null) {
            if (ready) seek(pending, true);
            return;
        }

        // release resets stopAt and the seek fields, so they are assigned again after it.
        release();
        stopAt = nextStop;
        pending = nextPosition;
        requestedSeek = nextPosition;
        retriedSeek = false;
        source = next;
        player = new MediaPlayer();
        try {
            player.setAudioAttributes(attributes);
            player.setDataSource(context, next);
            // Callbacks from a player that has since been replaced are ignored. Returning true
            // marks the error as handled, so the completion callback is not invoked for it.
            player.setOnErrorListener((mp, what, extra) -> {
                if (player == mp) fail("پخش فایل صوتی انجام نشد.");
                return true;
            });
            player.setOnPreparedListener(mp -> {
                if (player != mp) return;
                ready = true;
                // Always resumes, so opening a new source starts playback once it is prepared.
                seek(pending, true);
            });
            player.setOnSeekCompleteListener(mp -> {
                if (player != mp) return;
                // A far seek that landed near the start is retried once.
                if (requestedSeek > 3000 && mp.getCurrentPosition() < 1500 && !retriedSeek) {
                    retriedSeek = true;
                    // Keep the pending play intent across the retry.
                    if (playAfterSeek && !mp.isPlaying() && requestFocus()) mp.start();
                    // The retry uses SEEK_PREVIOUS_SYNC instead of SEEK_CLOSEST. For example, a
                    // 60000 ms request that reported 800 ms is sent once more; if it lands short
                    // again, retriedSeek is already true and the normal path runs.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) mp.seekTo(requestedSeek, MediaPlayer.SEEK_PREVIOUS_SYNC);
                    else mp.seekTo((int) requestedSeek);
                    return;
                }
                if (playAfterSeek) {
                    playAfterSeek = false;
                    play();
                }
                listener.changed();
            });
            // Completion gives up focus but keeps the player ready, so seek or toggle can start it
            // again.
            player.setOnCompletionListener(mp -> {
                if (player != mp) return;
                abandonFocus();
                listener.changed();
            });
            player.prepareAsync();
            listener.changed();
        } catch (IOException | RuntimeException e) {
            fail("فایل صوتی اصلی در دسترس نیست.");
        }
    }

    boolean active() {
        return player != null;
    }

    boolean ready() {
        return ready;
    }

    boolean playing() {
        return ready && player.isPlaying();
    }

    int duration() {
        return ready ? Math.max(0, player.getDuration()) : 0;
    }

    int position() {
        return ready ? Math.max(0, player.getCurrentPosition()) : 0;
    }

    void toggle() {
        if (!ready) return;
        if (playing()) pause();
        else play();
    }

    /**
     * Clamps the target to [0, duration] when the duration is known. With a duration of 90000, a
     * request of 120000 becomes 90000 and -50 becomes 0. Seeking to or past stopAt drops the end
     * point.
     */
    void seek(long milliseconds, boolean resume) {
        if (!ready) return;
        int length = duration();
        long clamped = Math.max(0, length > 0
                ? Math.min(milliseconds, length) : milliseconds);
        requestedSeek = clamped;
        retriedSeek = false;
        if (stopAt >= 0 && clamped >= stopAt) {
            stopAt = -1;
            stopDeadline = -1;
        } else if (stopAt >= 0) {
            stopDeadline = SystemClock.elapsedRealtime() + (stopAt - clamped);
        }
        playAfterSeek = resume;
        // Moves under 250 ms are not sent to the player.
        if (Math.abs(clamped - position()) < 250) {
            // For example, at position 10100 a request for 10000 differs by 100 ms, so playback
            // just resumes in place without calling seekTo.
            playAfterSeek = false;
            if (resume) play();
            listener.changed();
            return;
        }
        // SEEK_CLOSEST asks for the exact position on O and later; older APIs take only an int
        // offset.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) player.seekTo(clamped, MediaPlayer.SEEK_CLOSEST);
        else player.seekTo((int) clamped);
        listener.changed();
    }

    /**
     * If focus is denied, the whole player is released through fail. With stopAt 30000 and
     * position 25000, the deadline is now + 5000 ms. Removing stopCheck before posting keeps a
     * single poll loop.
     */
    private void play() {
        if (!ready) return;
        if (!requestFocus()) {
            fail("فعلاً پخش صدا در دسترس نیست.");
            return;
        }
        stopDeadline = stopAt >= 0 ? SystemClock.elapsedRealtime() + Math.max(0, stopAt - position()) : -1;
        player.start();
        timer.removeCallbacks(stopCheck);
        if (stopAt >= 0) timer.post(stopCheck);
        listener.changed();
    }

    private void pause() {
        timer.removeCallbacks(stopCheck);
        playAfterSeek = false;
        if (playing()) player.pause();
        abandonFocus();
        listener.changed();
    }

    /**
     * Already holding focus, or having no audio manager, counts as granted. On O and later the
     * request object is kept because abandoning focus needs that same object.
     */
    private boolean requestFocus() {
        if (hasFocus || audioManager == null) return true;
        int result;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            focusRequest = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK)
                    .setAudioAttributes(attributes)
                    .setOnAudioFocusChangeListener(focus)
                    .build();
            result = audioManager.requestAudioFocus(focusRequest);
        } else {
            result = audioManager.requestAudioFocus(focus, AudioManager.STREAM_MUSIC,
                    AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK);
        }
        hasFocus = result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
        return hasFocus;
    }

    private void abandonFocus() {
        if (!hasFocus || audioManager == null) return;
        hasFocus = false;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            audioManager.abandonAudioFocusRequest(focusRequest);
        } else {
            audioManager.abandonAudioFocus(focus);
        }
    }

    /**
     * player is nulled before the old instance is released, so any callback from it fails the
     * player == mp check. Calling it again only resets the fields.
     */
    void release() {
        timer.removeCallbacks(stopCheck);
        stopAt = -1;
        stopDeadline = -1;
        MediaPlayer old = player;
        player = null;
        ready = false;
        source = null;
        playAfterSeek = false;
        abandonFocus();
        if (old != null) old.release();
    }

    /**
     * Releases first, so the listener sees an inactive player when it receives the message.
     */
    private void fail(String message) {
        release();
        listener.failed(message);
    }
}
