/*
 * Builds the chat screen for one conversation as a vertical right-to-left stack: a progress strip,
 * pinned bar, older-messages button, message list, status line, typing indicator, reply/edit bar,
 * voice recording bar and composer. Every server or permission operation goes out through the
 * Actions callbacks. The host pushes results back through merge and the apply methods, which
 * update the shared messages list and refresh the Messages adapter. The unsent composer text and
 * its idempotency key are kept per conversation in SharedPreferences. Text sends, edits and voice
 * sends all share one sending flag and the replyingTo/editingMessage context.
 */
package ir.jalderex.cornellnotes;

import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.graphics.drawable.GradientDrawable;
import android.media.MediaRecorder;
import android.os.Build;
import android.os.SystemClock;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * myId must be non-null, because author checks throughout call myId.equals on it. All scheduled
 * work (draft save, typing and highlight timeouts, recording ticks) runs through this view's post
 * and postDelayed.
 */
final class JazveConversationView extends LinearLayout {
    /**
     * Only send and edit report back through a Result. The other calls have no reply path here, so
     * their effects reach the view only when the host calls merge or one of the apply methods.
     */
    interface Actions {
        /**
         * requestId is the idempotency key for this text, and replyToId is null when no reply is
         * active. The same key is reused for unchanged text, so a retried send repeats it.
         */
        void send(String text, String requestId, String replyToId, Result result);
        void forward(JSONObject message);


        void older();
        void refresh();
        void attach();
        void file(JSONObject message);
        /**
         * Called lazily by a voice bubble's loader, with the bubble's own success and error
         * consumers passed through unchanged.
         */
        void loadVoice(JSONObject message, Consumer<File> onFile, Consumer<String> onError);
        /**
         * Receives the temp file recorded into the cache directory. After this hand-off the view
         * does not delete or reference the file again.
         */
        void sendVoice(File audio, String replyToId);
        /** Runs {@code onGranted} once the microphone permission is available. */
        void ensureMicPermission(Runnable onGranted);
        /**
         * Carries the id of the message being edited and the new trimmed body. Success is applied
         * locally through applyEdited.
         */
        void edit(String messageId, String text, Result result);
        void pin(JSONObject message);
        void unpin();
        void report(JSONObject message);
        void react(JSONObject message, String emoji);
        void delete(JSONObject message);
        /**
         * Receives the highest loaded sequence, and only when it is larger than any value reported
         * before.
         */
        void markRead(long seq);
        /**
         * Called at most once per 2.5 s, and only while non-empty text changes outside edit mode.
         */
        void typing();
    }

    /**
     * Exactly one method of a Result is expected per request. Both paths clear sending and
     * re-enable the primary button.
     */
    interface Result {
        void success(JSONObject message);
        void failure(String message);
    }

    /**
     * Order matters: index i pairs with the i-th icon kind in showMessageActions, and
     * iconForReaction maps these same strings back to icons when drawing reaction chips.
     */
    static final String[] QUICK_REACTIONS = {"\ud83d\udc4d", "\u2764\ufe0f", "\ud83d\udd25", "\ud83d\udc4f",
            "\ud83e\udd14", "\u2b50", "\ud83d\ude02", "\ud83c\udf89"};

    private final Actions actions;
    private final JazveViews ui;
    /**
     * One preferences file per conversation id, holding only the keys "text" and "request_id";
     * clearing it removes both.
     */
    private final SharedPreferences draft;
    /**
     * Unique by id and sorted after every merge. The adapter reads positions from this list
     * directly, so it must only change on the UI thread and be followed by notifyDataSetChanged.
     */
    private final ArrayList<JSONObject> messages = new ArrayList<>();
    private final Messages adapter = new Messages();
    private final ListView list;
    private final TextView status;
    private final TextView typingBar;
    private final Button send;
    private final Button older;
    private final ProgressBar loading;
    private final EditText input;
    private final LinearLayout composer;
    private final LinearLayout pinBar;
    private final TextView pinTitle;
    private final TextView pinSnippet;
    private final TextView pinClear;
    private final LinearLayout contextBar;   // reply / edit bar above the composer
    private final TextView contextTitle;
    private final TextView contextSnippet;
    private final LinearLayout recordBar;    // shown instead of the composer while recording
    private final TextView recordTimer;
    private final String myId;
    /**
     * Idempotency key for the next text send. It is replaced only when the typed text changes
     * outside edit mode, so resending the same text reuses it.
     */
    private String requestId;
    /**
     * Composer text outside edit mode. cancelContext restores it into the input after an edit, and
     * the watcher compares against it to decide whether a new key is needed.
     */
    private String lastText;
    /**
     * True from dispatching a send or edit until its Result arrives. It disables the primary
     * button and blocks starting a recording.
     */
    private boolean sending;
    /**
     * At most one of replyingTo and editingMessage is set, because startReply and startEdit each
     * clear the other.
     */
    private JSONObject replyingTo;
    private JSONObject editingMessage;
    private JSONObject pinnedMessage;
    /**
     * Both come from applyMeta. canPin controls the pin row and the pin-clear control; isAdmin
     * allows deleting other people's messages.
     */
    private boolean canPin;
    private boolean isAdmin;
    /**
     * A non-null voiceRecorder means a recording is running. voiceTempFile and recordStartMs
     * belong to that same recording and are cleared together with it.
     */
    private MediaRecorder voiceRecorder;
    private File voiceTempFile;
    private long recordStartMs;

    /** Highest sequence already reported through markRead. */
    private long lastReportedReadSeq;
    /** Highest sequence read by the other side; my messages up to it get double ticks. */
    private long otherReadSeq;

    /**
     * Id of the message outlined in the list. It is set by jumpToMessage and cleared 1.6 s later
     * by clearHighlight.
     */
    private String highlightMessageId;
    /** Users currently typing: user id to display name. */
    private final Map<String, String> typingUsers = new LinkedHashMap<>();
    /**
     * Clears every typing user at once, so each showTyping call restarts a single 5 s timeout
     * shared by everyone shown.
     */
    private final Runnable clearTyping = () -> { typingUsers.clear(); updateTypingUi(); };
    private final Runnable clearHighlight = () -> { highlightMessageId = null; adapter.notifyDataSetChanged(); };
    /**
     * elapsedRealtime of the last typing() call. Starting at 0 means the first non-empty change
     * normally fires at once.
     */
    private long lastTypingSentMs;
    /**
     * Kept as one instance so removeCallbacks can cancel the pending debounced save before a new
     * one is posted.
     */
    private final Runnable saveDraft = this::saveDraft;
    /**
     * The single open action sheet. A new sheet, a picked action or detachment dismisses it and
     * sets this back to null.
     */
    private Dialog openSheet;
    /** Updates the recording timer every 400 ms. */
    private final Runnable recordTick = new Runnable() {
        @Override public void run() {
            if (voiceRecorder == null) return;
            // Elapsed seconds come from the monotonic clock and are clamped at zero. For example,
            // 125 000 ms elapsed gives 125 s, shown as 2:05.
            long sec = Math.max(0, (SystemClock.elapsedRealtime() - recordStartMs) / 1000);
            recordTimer.setText(JazveIcon.inlineLabel(getContext(), JazveIcon.Kind.MIC,
                    ui.theme.danger, 14,
                    String.format(Locale.US, "\u062f\u0631 \u062d\u0627\u0644 \u0636\u0628\u0637 \u067e\u06cc\u0627\u0645 \u0635\u0648\u062a\u06cc \u00b7 %d:%02d", sec / 60, sec % 60)));
            if (sec >= 180) { // recordings stop and send after three minutes
                stopAndSendVoice();
                return;
            }
            // Reschedules itself. The chain ends when stopAndSendVoice or cancelVoiceRecord remove
            // the callback, or when a tick finds voiceRecorder already null.
            postDelayed(this, 400);
        }
    };

    /**
     * Children are added top to bottom, so the order of addView calls is the on-screen order.
     * Callbacks that reference views are set only after those views exist.
     */
    JazveConversationView(Context context, JazveTheme theme, String myId, String conversationId, Actions actions) {
        super(context);
        this.actions = actions; this.myId = myId;
        ui = new JazveViews(context, theme);
        // The preferences name includes the conversation id, so each conversation keeps its own
        // draft.
        draft = context.getSharedPreferences("conversation-draft-" + conversationId, Context.MODE_PRIVATE);
        // Reuses a stored key so a restored draft is sent with the same key as before. Otherwise
        // it makes a fresh UUID with the dashes removed.
        requestId = draft.getString("request_id", UUID.randomUUID().toString().replace("-", ""));
        lastText = draft.getString("text", "");
        setOrientation(VERTICAL); setLayoutDirection(View.LAYOUT_DIRECTION_RTL); setBackgroundColor(theme.background);
        loading = new ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal); loading.setIndeterminate(true);
        // A 2 dp indeterminate strip. busy switches it between VISIBLE and INVISIBLE, so the
        // layout below never shifts.
        loading.setIndeterminateTintList(ColorStateList.valueOf(theme.accent)); addView(loading, new LayoutParams(-1, ui.dp(2)));

        // pinned message bar
        pinBar = ui.row(); pinBar.setGravity(Gravity.CENTER_VERTICAL);
        pinBar.setBackgroundColor(theme.surface);
        pinBar.setPadding(ui.dp(12), ui.dp(8), ui.dp(12), ui.dp(8));
        View pinMark = new View(context); pinMark.setBackgroundColor(theme.accent);
        LinearLayout.LayoutParams markLp = new LayoutParams(ui.dp(3), ui.dp(30)); markLp.setMarginEnd(ui.dp(10));
        pinBar.addView(pinMark, markLp);
        LinearLayout pinText = ui.column();
        pinTitle = ui.text("", 12, true); pinTitle.setTextColor(theme.accentText);
        pinTitle.setSingleLine(true); pinTitle.setEllipsize(TextUtils.TruncateAt.END);
        pinSnippet = ui.text("", 12, false); pinSnippet.setTextColor(theme.muted);
        pinSnippet.setSingleLine(true); pinSnippet.setEllipsize(TextUtils.TruncateAt.END);
        pinText.addView(pinTitle); pinText.addView(pinSnippet);
        pinBar.addView(pinText, new LayoutParams(0, -2, 1));
        pinClear = ui.text("\u2715", 16, true); pinClear.setTextColor(theme.muted);
        pinClear.setPadding(ui.dp(10), ui.dp(4), ui.dp(6), ui.dp(4));
        // Only asks the host to unpin. The bar itself hides when the host calls applyPinned with
        // null.
        pinClear.setOnClickListener(v -> actions.unpin()); pinBar.addView(pinClear);
        // Jumps only if the pinned message is loaded; otherwise jumpToMessage shows a toast.
        pinBar.setOnClickListener(v -> { if (pinnedMessage != null) jumpToMessage(pinnedMessage.optString("id")); });
        pinBar.setVisibility(GONE); addView(pinBar, new LayoutParams(-1, -2));

        // Hidden until the host calls more(true). busy disables it, so older pages are not
        // requested twice at once.
        older = ui.button("\u067e\u06cc\u0627\u0645 \u0647\u0627\u06cc \u0642\u0628\u0644", false, actions::older); older.setVisibility(GONE);
        LayoutParams olderLp = new LayoutParams(-1, -2); olderLp.setMargins(ui.dp(12), ui.dp(4), ui.dp(12), ui.dp(4));
        addView(older, olderLp);

        // message list with its empty state
        FrameLayout listHolder = new FrameLayout(context);
        list = new ListView(context); list.setDivider(null); list.setSelector(android.R.color.transparent);
        // Stacking from the bottom with normal transcript mode keeps the newest message in view
        // only while the user is already at the end of the list.
        list.setTranscriptMode(ListView.TRANSCRIPT_MODE_NORMAL); list.setStackFromBottom(true);
        list.setClipToPadding(false); list.setPadding(ui.dp(4), ui.dp(12), ui.dp(4), ui.dp(12));
        list.setAdapter(adapter);
        listHolder.addView(list, new FrameLayout.LayoutParams(-1, -1));
        TextView empty = ui.text("\u0647\u0646\u0648\u0632 \u067e\u06cc\u0627\u0645\u06cc \u062f\u0631 \u0627\u06cc\u0646 \u06af\u0641\u062a\u06af\u0648 \u0646\u06cc\u0633\u062a.", 13, false);
        empty.setTextColor(theme.muted); empty.setGravity(Gravity.CENTER);
        listHolder.addView(empty, new FrameLayout.LayoutParams(-1, -1));
        // The list shows this centered label on its own whenever the adapter count is zero.
        list.setEmptyView(empty);
        // Weight 1 with zero height gives the list all the height left over by the fixed bars.
        addView(listHolder, new LayoutParams(-1, 0, 1));
        // Starts hidden, appears through error() and is hidden again on the next merge. Tapping it
        // asks the host to refresh.
        status = ui.text("", 12, false); status.setTextColor(theme.danger); status.setPadding(ui.dp(16), ui.dp(8), ui.dp(16), ui.dp(8)); status.setVisibility(GONE); status.setOnClickListener(v -> actions.refresh()); addView(status);

        // typing indicator
        typingBar = ui.text("", 12, false); typingBar.setTextColor(theme.accentText);
        typingBar.setBackgroundColor(theme.background);
        typingBar.setPadding(ui.dp(16), ui.dp(4), ui.dp(16), ui.dp(4));
        typingBar.setVisibility(GONE);
        addView(typingBar, new LayoutParams(-1, -2));

        // reply / edit context bar
        contextBar = ui.row(); contextBar.setGravity(Gravity.CENTER_VERTICAL);
        contextBar.setBackgroundColor(theme.surface);
        contextBar.setPadding(ui.dp(12), ui.dp(7), ui.dp(12), ui.dp(7));
        View rMark = new View(context); rMark.setBackgroundColor(theme.accent);
        LinearLayout.LayoutParams rmLp = new LayoutParams(ui.dp(3), ui.dp(30)); rmLp.setMarginEnd(ui.dp(10));
        contextBar.addView(rMark, rmLp);
        LinearLayout rText = ui.column();
        contextTitle = ui.text("", 12, true); contextTitle.setTextColor(theme.accentText); contextTitle.setSingleLine(true);
        contextSnippet = ui.text("", 12, false); contextSnippet.setTextColor(theme.muted);
        contextSnippet.setSingleLine(true); contextSnippet.setEllipsize(TextUtils.TruncateAt.END);
        rText.addView(contextTitle); rText.addView(contextSnippet);
        contextBar.addView(rText, new LayoutParams(0, -2, 1));
        TextView rClear = ui.text("\u2715", 16, true); rClear.setTextColor(theme.muted);
        rClear.setPadding(ui.dp(10), ui.dp(4), ui.dp(6), ui.dp(4));
        rClear.setOnClickListener(v -> cancelContext());
        contextBar.addView(rClear);
        contextBar.setVisibility(GONE);
        addView(contextBar, new LayoutParams(-1, -2));

        // voice recording bar
        recordBar = ui.row(); recordBar.setGravity(Gravity.CENTER_VERTICAL);
        recordBar.setBackgroundColor(theme.surface); recordBar.setPadding(ui.dp(12), ui.dp(10), ui.dp(12), ui.dp(10));
        recordTimer = ui.text("", 13.5f, true);
        recordTimer.setText(JazveIcon.inlineLabel(context, JazveIcon.Kind.MIC,
                theme.danger, 14, "\u062f\u0631 \u062d\u0627\u0644 \u0636\u0628\u0637 \u067e\u06cc\u0627\u0645 \u0635\u0648\u062a\u06cc \u00b7 0:00"));
        recordTimer.setTextColor(theme.danger);
        recordBar.addView(recordTimer, new LayoutParams(0, -2, 1));
        TextView recCancel = ui.text("\u0644\u063a\u0648", 13, true); recCancel.setTextColor(theme.muted);
        recCancel.setPadding(ui.dp(12), ui.dp(8), ui.dp(12), ui.dp(8));
        recCancel.setOnClickListener(v -> cancelVoiceRecord());
        recordBar.addView(recCancel);
        Button recStop = ui.button("\u0627\u0631\u0633\u0627\u0644 \u0648\u06cc\u0633", true, this::stopAndSendVoice);
        LinearLayout.LayoutParams recStopLp = new LayoutParams(-2, ui.dp(42)); recStopLp.setMarginStart(ui.dp(6));
        recordBar.addView(recStop, recStopLp);
        recordBar.setVisibility(GONE);
        addView(recordBar, new LayoutParams(-1, -2));

        // composer: attach + input + send
        composer = ui.row(); composer.setGravity(Gravity.BOTTOM); composer.setBackgroundColor(theme.surface);
        composer.setPadding(ui.dp(8), ui.dp(8), ui.dp(8), ui.dp(8));
        composer.addView(ui.iconButton(JazveIcon.Kind.PLUS, "\u0641\u0631\u0633\u062a\u0627\u062f\u0646 \u0641\u0627\u06cc\u0644",
                actions::attach), new LayoutParams(ui.dp(48), ui.dp(48)));
        // The draft text is restored before the watcher is attached, so restoring it neither
        // changes requestId nor sends a typing event.
        input = ui.input("\u067e\u06cc\u0627\u0645"); input.setSingleLine(false); input.setInputType(InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_FLAG_MULTI_LINE|InputType.TYPE_TEXT_FLAG_CAP_SENTENCES); input.setMaxLines(5); input.setText(lastText);
        // Keeps the input's first existing filter and adds an 8000-character cap. This relies on
        // ui.input having installed at least one filter.
        input.setFilters(new InputFilter[]{input.getFilters()[0], new InputFilter.LengthFilter(8000)});
        input.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s,int a,int b,int c){}
            public void afterTextChanged(Editable s){}
            public void onTextChanged(CharSequence s,int a,int b,int c){
                String value = s.toString();
                // a changed text gets a fresh idempotency key (not while editing)
                if (editingMessage == null && !value.equals(lastText)) { requestId = UUID.randomUUID().toString().replace("-", ""); lastText = value; }
                // Draft saving and typing notices happen only outside edit mode. Each change
                // cancels the pending save, so prefs are written only after a 300 ms pause.
                if (editingMessage == null) { removeCallbacks(saveDraft); postDelayed(saveDraft, 300);
                // typing notifications are throttled to one per 2.5 s
                if (!value.trim().isEmpty()) { long now = android.os.SystemClock.elapsedRealtime(); if (now - lastTypingSentMs > 2500) { lastTypingSentMs = now; actions.typing(); } }
                } updateSend();
            }
        });
        composer.addView(input, new LayoutParams(0, -2, 1));
        // primary button: send/save with text, microphone when empty
        send = ui.button("", true, this::onPrimaryComposerClick);
        LinearLayout.LayoutParams sendLp = new LayoutParams(ui.dp(68), ui.dp(48)); sendLp.setMarginStart(ui.dp(6));
        // One call sets the initial mic or send state. The null check in updateSend covers any
        // call made before send is assigned.
        composer.addView(send, sendLp); addView(composer); updateSend();
    }

    /**
     * Edit mode shows the save label and needs non-empty text. Non-empty text shows the send
     * label. Empty text shows only a mic icon with a content description. Every state is disabled
     * while sending.
     */
    private void updateSend() {
        if (send == null) return;
        boolean notEmpty = !input.getText().toString().trim().isEmpty();
        send.setContentDescription(null);
        if (editingMessage != null) {
            // Removes the mic icon that the empty state may have left on the button.
            send.setCompoundDrawablesRelativeWithIntrinsicBounds(null, null, null, null);
            send.setText("\u0630\u062e\u06cc\u0631\u0647"); send.setEnabled(!sending && notEmpty);
        } else if (notEmpty) {
            send.setCompoundDrawablesRelativeWithIntrinsicBounds(null, null, null, null);
            send.setText("\u0627\u0631\u0633\u0627\u0644"); send.setEnabled(!sending);
        } else {
            send.setText("");
            send.setCompoundDrawablesRelativeWithIntrinsicBounds(JazveIcon.drawable(
                    getContext(), JazveIcon.Kind.MIC, ui.theme.onAccent, 20), null, null, null);
            send.setCompoundDrawablePadding(0);
            send.setContentDescription("\u0636\u0628\u0637 \u067e\u06cc\u0627\u0645 \u0635\u0648\u062a\u06cc");
            send.setEnabled(!sending);
        }
        // Dims a disabled button to 45 % opacity, so an edit with empty text or a pending send
        // looks inactive.
        send.setAlpha(send.isEnabled() ? 1f : .45f);
    }

    /** Empty composer records a voice message; otherwise sends or saves the edit. */
    private void onPrimaryComposerClick() {
        // Edit mode always goes to send(), which ignores empty text, so an empty edit never starts
        // a recording.
        if (editingMessage != null || !input.getText().toString().trim().isEmpty()) { send(); return; }
        // Recording starts only from the callback the host runs once the permission is available.
        actions.ensureMicPermission(this::startVoiceRecord);
    }
    private void startVoiceRecord() {
        // Refuses to start while a recording already exists or a send is pending. Stopping other
        // voice playback first keeps the microphone and speaker from overlapping.
        if (voiceRecorder != null || sending) return;
        JazveVoiceBubble.stopAnyActive();
        File temp = null; MediaRecorder recorder = null;
        try {
            // The temp file lives in the cache directory and is deleted on every path except a
            // successful hand-off to sendVoice.
            temp = File.createTempFile("voice-msg-", ".m4a", getContext().getCacheDir());
            // API 31 and later use the constructor that takes a context; older releases use the
            // no-argument one.
            recorder = Build.VERSION.SDK_INT >= 31 ? new MediaRecorder(getContext()) : new MediaRecorder();
            recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
            recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
            // AAC in an MPEG-4 container at a 24 kHz sample rate and 48 kbit/s. The ".m4a" suffix
            // matches this container.
            recorder.setAudioSamplingRate(24000); recorder.setAudioEncodingBitRate(48000);
            recorder.setOutputFile(temp.getAbsolutePath());
            recorder.prepare(); recorder.start();
            // The fields are set only after start() succeeds, so a failure leaves voiceRecorder
            // null and later stop calls do nothing.
            voiceRecorder = recorder; voiceTempFile = temp; recordStartMs = android.os.SystemClock.elapsedRealtime();
            composer.setVisibility(View.GONE); recordBar.setVisibility(View.VISIBLE);
            JazveMotion.hapticConfirm(this);
            // Runs the first tick at once, so the timer shows 0:00 before the 400 ms cadence
            // begins.
            post(recordTick);
        } catch (Exception e) {
            // The recorder is reset and released here, not through cancelVoiceRecord, because the
            // fields were never set on this path.
            if (recorder != null) {
                try { recorder.reset(); } catch (Exception ignored) {}
                try { recorder.release(); } catch (Exception ignored) {}
            }
            if (temp != null) temp.delete();
            // With the fields still null, this only swaps the record bar back for the composer.
            cancelVoiceRecord();
            Toast.makeText(getContext(), "\u0634\u0631\u0648\u0639 \u0636\u0628\u0637 \u067e\u06cc\u0627\u0645 \u0635\u0648\u062a\u06cc \u0627\u0646\u062c\u0627\u0645 \u0646\u0634\u062f.", Toast.LENGTH_SHORT).show();
        }
    }
    private void stopAndSendVoice() {
        removeCallbacks(recordTick);
        // The fields are cleared before stopping, so a tick and a button press arriving together
        // cannot stop or send the same recording twice.
        MediaRecorder recorder = voiceRecorder; File audio = voiceTempFile;
        voiceRecorder = null; voiceTempFile = null;
        recordBar.setVisibility(View.GONE); composer.setVisibility(View.VISIBLE);
        if (recorder == null || audio == null) return;
        boolean valid = false;
        // stop() can throw when almost nothing was captured. A file of 800 bytes or less also
        // counts as too short. Both cases delete the file and show a toast.
        try { recorder.stop(); valid = audio.isFile() && audio.length() > 800; }
        catch (Exception error) { valid = false; }
        finally { try { recorder.release(); } catch (Exception ignored) {} }
        if (!valid) { audio.delete(); Toast.makeText(getContext(), "\u067e\u06cc\u0627\u0645 \u0635\u0648\u062a\u06cc \u062e\u06cc\u0644\u06cc \u06a9\u0648\u062a\u0627\u0647 \u0628\u0648\u062f.", Toast.LENGTH_SHORT).show(); return; }
        // A voice message consumes the active reply, the same way a text send does.
        String replyId = replyingTo == null ? null : replyingTo.optString("id", null);
        replyingTo = null; updateContextUi();
        JazveMotion.hapticConfirm(this);
        actions.sendVoice(audio, replyId);
    }
    private void cancelVoiceRecord() {
        removeCallbacks(recordTick);
        MediaRecorder recorder = voiceRecorder; File audio = voiceTempFile;
        voiceRecorder = null; voiceTempFile = null;
        recordBar.setVisibility(View.GONE); composer.setVisibility(View.VISIBLE);
        // Stop and release are wrapped separately, so a failed stop still releases the recorder.
        if (recorder != null) { try { recorder.stop(); } catch (Exception ignored) {} try { recorder.release(); } catch (Exception ignored) {} }
        if (audio != null) audio.delete();
    }
    /**
     * The trimmed text is what gets sent, while the draft keeps the untrimmed input. Empty text or
     * a pending request returns without doing anything.
     */
    private void send() { String text=input.getText().toString().trim(); if(sending||text.isEmpty())return;
        if (editingMessage != null) {
            // The edit path is keyed by message id only; requestId and the draft are not touched.
            final String editId = editingMessage.optString("id"); sending=true; updateSend();
            // On success, cancelContext restores the pre-edit draft into the input and applyEdited
            // replaces the message in the list. On failure, the edited text stays for another try.
            actions.edit(editId, text, new Result(){public void success(JSONObject m){sending=false; cancelContext(); applyEdited(m); updateSend();}
                public void failure(String e){sending=false; updateSend(); error(e);}});
            return;
        }
        // The key and reply id are captured before dispatch. saveDraft stores the text with this
        // key, so a send interrupted by detachment can later be retried with the same key.
        final String sentRequest=requestId; final JSONObject replyTarget = replyingTo; final String replyToId = replyingTo == null ? null : replyingTo.optString("id", null); saveDraft(); sending=true; updateSend();
        actions.send(text,sentRequest,replyToId,new Result(){public void success(JSONObject m){sending=false; if(replyingTo==replyTarget) replyingTo=null; updateContextUi();
                // If the view has detached, or the text changed since (a new requestId), the input
                // is left alone. Only a stored draft that still carries this request's key is
                // dropped.
                if(!isAttachedToWindow() || !requestId.equals(sentRequest)) {
                    // the input has moved on; only drop the stored draft if it still belongs to this request
                    if (sentRequest.equals(draft.getString("request_id", ""))) draft.edit().clear().apply();
                } else if (editingMessage != null) { lastText = ""; draft.edit().clear().apply(); } else { input.setText(""); saveDraft(); } merge(new JSONArray().put(m),false); updateSend();}
                // Text, key and draft are kept as they are, so pressing send again reuses the same
                // requestId.
                public void failure(String e){sending=false; updateSend(); error(e+" \u00b7 \u0645\u062a\u0646 \u067e\u06cc\u0627\u0645 \u062d\u0641\u0638 \u0634\u062f.");}});
    }

    /* reply / edit */
    private void startReply(JSONObject message) { editingMessage=null; replyingTo=message; updateContextUi(); focusInput(); }
    /**
     * editingMessage is set before setText, so the watcher leaves requestId, lastText and the
     * draft alone while the body is loaded.
     */
    private void startEdit(JSONObject message) { replyingTo=null; editingMessage=message; String body=message.optString("body",""); input.setText(body); input.setSelection(input.getText().length()); updateContextUi(); updateSend(); focusInput(); }
    /**
     * With the edit context cleared first, restoring lastText fires the watcher with unchanged
     * text. The key stays the same, but a draft save is scheduled and a typing notice may be sent.
     */
    private void cancelContext() { boolean wasEdit=editingMessage!=null; replyingTo=null; editingMessage=null; if(wasEdit){input.setText(lastText); input.setSelection(input.getText().length());} updateContextUi(); updateSend(); }
    /**
     * Edit mode wins over reply mode. The snippet is at most 80 characters of body or the file
     * name.
     */
    private void updateContextUi() {
        if (editingMessage != null) {
            contextTitle.setText(JazveIcon.inlineLabel(getContext(), JazveIcon.Kind.EDIT,
                    ui.theme.accentText, 14, "\u0648\u06cc\u0631\u0627\u06cc\u0634 \u067e\u06cc\u0627\u0645"));
            contextSnippet.setText(LessonText.display(snippet(editingMessage)));
            contextBar.setVisibility(View.VISIBLE);
        } else if (replyingTo != null) {
            contextTitle.setText(LessonText.display("\u21a9 \u067e\u0627\u0633\u062e \u0628\u0647 "
                    + replyingTo.optString("name","\u06a9\u0627\u0631\u0628\u0631")));
            contextSnippet.setText(LessonText.display(snippet(replyingTo)));
            contextBar.setVisibility(View.VISIBLE);
        } else contextBar.setVisibility(View.GONE);
    }
    /**
     * SHOW_IMPLICIT asks for the keyboard without forcing it; a missing input service is simply
     * skipped.
     */
    private void focusInput() { input.requestFocus(); InputMethodManager im=(InputMethodManager)getContext().getSystemService(Context.INPUT_METHOD_SERVICE); if(im!=null) im.showSoftInput(input,InputMethodManager.SHOW_IMPLICIT); }

    /**
     * busy also disables the older button, so a second page request cannot start while one is
     * loading.
     */
    void busy(boolean value){loading.setVisibility(value?VISIBLE:INVISIBLE); older.setEnabled(!value);} void more(boolean value){older.setVisibility(value?VISIBLE:GONE);}
    void error(String value){status.setText(value); status.setVisibility(VISIBLE);} void requestRefresh(){actions.refresh();}
    /**
     * Gives a cursor for the newest loaded message, with a sequence-based form taking priority.
     * For example, sequence 42 gives "s:42", and without a sequence created_at 17 and id "ab" give
     * "17:ab". Returns null when nothing is loaded.
     */
    String latestCursor(){ if(messages.isEmpty())return null; JSONObject m=messages.get(messages.size()-1); return(m.has("sequence")?("s:"+m.optLong("sequence")):(m.optLong("created_at")+":"+m.optString("id")));}

    /** Updates permissions, the other side's read sequence and the pinned message. */
    void applyMeta(long otherReadSeq, JSONObject pinned, boolean canPin, boolean isAdmin) { this.canPin = canPin; this.isAdmin = isAdmin;
        if (otherReadSeq > this.otherReadSeq) this.otherReadSeq = otherReadSeq; applyPinned(pinned); adapter.notifyDataSetChanged(); }

    /** Shows or hides the pinned message bar. */
    void applyPinned(JSONObject pinned) { pinnedMessage = pinned;
        if (pinned != null && !pinned.optString("id").isEmpty()) {
            pinTitle.setText(JazveIcon.inlineLabel(getContext(), JazveIcon.Kind.PIN_TACK,
                    ui.theme.accentText, 14, LessonText.display("\u067e\u06cc\u0627\u0645 \u0633\u0646\u062c\u0627\u0642 \u0634\u062f\u0647 \u00b7 "
                    + pinned.optString("name", ""))));
            pinSnippet.setText(LessonText.display(snippet(pinned)));
            // The clear control appears only for users who may pin; the bar itself stays tappable
            // for everyone.
            pinClear.setVisibility(canPin ? VISIBLE : GONE); pinBar.setVisibility(VISIBLE);
        } else pinBar.setVisibility(GONE); }

    /**
     * Ignores stale receipts. The list redraws only when ticks can actually change.
     */
    void applyReadReceipt(long seq) { if (seq > otherReadSeq) { otherReadSeq = seq; adapter.notifyDataSetChanged(); } }

    /** Shows a typing indicator for another user; it clears itself after five seconds. */
    void showTyping(String userId, String name) { if (userId == null || userId.equals(myId)) return;
        typingUsers.put(userId, name == null || name.trim().isEmpty() ? "\u06a9\u0627\u0631\u0628\u0631" : name.trim());
        updateTypingUi(); removeCallbacks(clearTyping); postDelayed(clearTyping, 5000); }

    private void updateTypingUi() { if (typingUsers.isEmpty()) { typingBar.setVisibility(GONE); return; }
        // With one typing user their name is shown; with several, only the count. For example,
        // three entries show "3" followed by the plural label.
        String label = typingUsers.size() == 1
                ? (typingUsers.values().iterator().next() + " \u062f\u0631 \u062d\u0627\u0644 \u0646\u0648\u0634\u062a\u0646 \u0627\u0633\u062a\u2026")
                : (typingUsers.size() + " \u0646\u0641\u0631 \u062f\u0631 \u062d\u0627\u0644 \u0646\u0648\u0634\u062a\u0646 \u0647\u0633\u062a\u0646\u062f\u2026");
        typingBar.setText(JazveIcon.inlineLabel(getContext(), JazveIcon.Kind.EDIT,
                ui.theme.muted, 13, LessonText.display(label)));
        typingBar.setVisibility(VISIBLE); }

    /** Replaces an edited message, keeping local reaction flags. */
    void applyEdited(JSONObject edited) {
        if (edited == null) return; String id=edited.optString("id"); if (id.isEmpty()) return;
        String oldId=""; for (int i=0;i<messages.size();i++) { JSONObject old=messages.get(i);
            if(id.equals(old.optString("id"))) { oldId=id; preserveLocalReactionFlags(old, edited); messages.set(i, edited); break; } }
        if (oldId.isEmpty()) return; adapter.notifyDataSetChanged();
        // The pinned copy is a separate object, so only its body is patched and the bar is
        // redrawn.
        if (pinnedMessage!=null && id.equals(pinnedMessage.optString("id"))) { try { pinnedMessage.put("body", edited.optString("body")); applyPinned(pinnedMessage);} catch(Exception ignored) {} }
    }
    /**
     * Walks backwards so removing an element does not skip the next one. Every copy of the id is
     * removed, and a reply or edit aimed at it is cancelled.
     */
    void applyDeleted(String id) { if (id==null||id.isEmpty()) return; boolean changed=false; for(int i=messages.size()-1;i>=0;i--) if(id.equals(messages.get(i).optString("id"))){messages.remove(i); changed=true;}
        if(replyingTo!=null && id.equals(replyingTo.optString("id"))) cancelContext(); if(editingMessage!=null && id.equals(editingMessage.optString("id"))) cancelContext(); if(changed) adapter.notifyDataSetChanged(); }

    /** Applies a reaction update; "me" falls back to the actor's change or the previous local flag. */
    void applyReactions(String messageId, String actorId, String emoji, boolean added, JSONArray reactions) { if (messageId==null||messageId.isEmpty()) return; for (int i=0;i<messages.size();i++) {
        JSONObject m=messages.get(i); if (!messageId.equals(m.optString("id"))) continue;
        try {
            Map<String,Boolean> oldMine=new LinkedHashMap<>(); JSONArray oldReactions=m.optJSONArray("reactions");
            if(oldReactions!=null) for(int j=0;j<oldReactions.length();j++) { JSONObject r=oldReactions.optJSONObject(j); if(r!=null) oldMine.put(r.optString("emoji"),r.optBoolean("me",false)); }
            JSONArray next=new JSONArray(); if(reactions!=null) for(int j=0;j<reactions.length();j++) { JSONObject r=reactions.optJSONObject(j); if(r==null)continue;
                String e=r.optString("emoji"); boolean me=r.has("me") ? r.optBoolean("me",false) : (myId.equals(actorId)&&e.equals(emoji)? added : Boolean.TRUE.equals(oldMine.get(e)));
                next.put(new JSONObject().put("emoji", e).put("count", r.optInt("count",1)).put("me", me)); }
            m.put("reactions", next); adapter.notifyDataSetChanged();
        } catch(Exception ignored) {} return; } }

    /**
     * This applies only when the new message's author is not myId. Each reaction's "me" is
     * overwritten with the old flag for that emoji, or false if there was none; reactions on the
     * user's own messages keep the server's flags.
     */
    private void preserveLocalReactionFlags(JSONObject oldMessage, JSONObject newMessage) { try {
        Map<String,Boolean> mine=new LinkedHashMap<>(); JSONArray old=oldMessage.optJSONArray("reactions");
        if(old!=null) for(int i=0;i<old.length();i++){JSONObject r=old.optJSONObject(i); if(r!=null) mine.put(r.optString("emoji"),r.optBoolean("me",false));}
        JSONArray next=newMessage.optJSONArray("reactions"); if(next!=null) for(int i=0;i<next.length();i++) { JSONObject r=next.optJSONObject(i); if(r!=null && !myId.equals(newMessage.optString("author_id"))) r.put("me", Boolean.TRUE.equals(mine.get(r.optString("emoji")))); }
    } catch(Exception ignored) {} }

    void merge(JSONArray incoming,boolean older){
        // The first visible position and its pixel offset are saved before the list changes, so
        // prepending older messages does not move what the user sees.
        if(incoming==null)return; int top=list.getFirstVisiblePosition(); View anchor=list.getChildAt(0); int offset=anchor==null?0:anchor.getTop();
        // Counts as following the end when the list is empty or the last visible row is one of the
        // last two messages.
        boolean followTail=messages.isEmpty() || list.getLastVisiblePosition()>=messages.size()-2;
        // Keyed by id, so an incoming copy replaces a loaded one. oldSize counts unique ids before
        // the merge and feeds the scroll shift for older pages.
        Map<String,JSONObject> map=new LinkedHashMap<>(); for(JSONObject value:messages)map.put(value.optString("id"),value); int oldSize=map.size();
        // Items with no id are skipped. Any author who has a message in the batch is removed from
        // the typing indicator.
        for(int i=0;i<incoming.length();i++){ JSONObject item=incoming.optJSONObject(i); if(item!=null&&!item.optString("id").isEmpty()) { // a new message from a typing user ends their indicator
            String auid = item.optString("author_id"); if(!auid.isEmpty() && typingUsers.remove(auid)!=null) updateTypingUi();
            map.put(item.optString("id"),item);} }
        messages.clear(); messages.addAll(map.values());
        // Sequenced messages come before unsequenced ones. Each group is ordered by sequence or by
        // created_at, with ties broken by id. For example, sequences 5 and 3 and an unsequenced
        // message at time 10 end up as 3, 5, then the unsequenced one.
        messages.sort((left,right)->{
            boolean l=left.has("sequence"), r=right.has("sequence");
            int result;
            if(l!=r) result=l?-1:1; else result=l?Long.compare(left.optLong("sequence"),right.optLong("sequence")):Long.compare(left.optLong("created_at"),right.optLong("created_at"));
            return result==0?left.optString("id").compareTo(right.optString("id")):result;}); adapter.notifyDataSetChanged(); status.setVisibility(GONE);
        // For an older page the old first row keeps its position and offset: with top 0 and 20 new
        // ids it becomes position 20. Otherwise the list jumps to the last message only if it was
        // already at the end.
        if(older)list.setSelectionFromTop(top+(messages.size()-oldSize),offset); else if(followTail&&!messages.isEmpty())list.setSelection(messages.size()-1);
        // report the highest sequence seen, once per increase
        long maxSeen=0; for(JSONObject m:messages) maxSeen=Math.max(maxSeen, m.optLong("sequence",0));
        // Messages without a sequence count as 0, so they never cause a read report.
        if (maxSeen>lastReportedReadSeq) { lastReportedReadSeq=maxSeen; actions.markRead(maxSeen); }
    }

    /** Scrolls to a loaded message and highlights it briefly. */
    private void jumpToMessage(String id) { if (id==null||id.isEmpty()) return;
        // The highlight timer is restarted, so jumping again within 1.6 s extends the outline.
        for (int i=0;i<messages.size();i++) { if (id.equals(messages.get(i).optString("id"))) { list.setSelection(i);
            highlightMessageId=id; adapter.notifyDataSetChanged(); removeCallbacks(clearHighlight); postDelayed(clearHighlight, 1600); return; } }
        Toast.makeText(getContext(), "\u0627\u06cc\u0646 \u067e\u06cc\u0627\u0645 \u062f\u0631 \u067e\u06cc\u0627\u0645 \u0647\u0627\u06cc \u0642\u0628\u0644 \u062a\u0631 \u0627\u0633\u062a\u061b \u00ab\u067e\u06cc\u0627\u0645 \u0647\u0627\u06cc \u0642\u0628\u0644\u00bb \u0631\u0627 \u0628\u0632\u0646.", Toast.LENGTH_SHORT).show(); }

    /* message action sheet */
    private void showMessageActions(JSONObject message) {
        // Only one sheet is open at a time; the previous one is dismissed before this one is
        // built.
        if (openSheet != null) { try { openSheet.dismiss(); } catch (Exception ignored) {} openSheet = null; }
        final boolean mine = myId.equals(message.optString("author_id"));
        final String body = message.optString("body", "");
        // Compared by id, because the pinned object and the list entry may be different instances.
        final boolean pinned = pinnedMessage != null && message.optString("id").equals(pinnedMessage.optString("id"));
        LinearLayout sheet = ui.column(); sheet.setPadding(ui.dp(16), ui.dp(12), ui.dp(16), ui.dp(14));
        // horizontally scrollable quick reactions
        HorizontalScrollView emojiScroll = new HorizontalScrollView(getContext());
        emojiScroll.setHorizontalScrollBarEnabled(false);
        LinearLayout emojiRow = ui.row();
        emojiRow.setPadding(ui.dp(2), ui.dp(4), ui.dp(2), ui.dp(8));
        JazveIcon.Kind[] reactionKinds = {
                JazveIcon.Kind.EMOJI_THUMBS_UP, JazveIcon.Kind.HEART, JazveIcon.Kind.FIRE,
                JazveIcon.Kind.EMOJI_CLAP, JazveIcon.Kind.EMOJI_THINK, JazveIcon.Kind.BOOKMARK_STAR,
                JazveIcon.Kind.EMOJI_LAUGH, JazveIcon.Kind.EMOJI_PARTY};
        for (int i = 0; i < QUICK_REACTIONS.length; i++) {
            // Each quick reaction is paired with the icon kind at the same index. The modulo only
            // matters if the two arrays ever differ in length.
            final String emoji = QUICK_REACTIONS[i]; final JazveIcon.Kind reaction = reactionKinds[i % reactionKinds.length];
            LinearLayout reactionButton = ui.row();
            reactionButton.setGravity(Gravity.CENTER);
            reactionButton.setPadding(ui.dp(10), ui.dp(8), ui.dp(10), ui.dp(8));
            reactionButton.setBackground(ui.shape(ui.theme.tint, 18));
            reactionButton.addView(new JazveIcon(getContext(), reaction, ui.theme.accentText),
                    new LayoutParams(ui.dp(22), ui.dp(22)));
            LinearLayout.LayoutParams lp = new LayoutParams(-2, -2);
            lp.setMarginEnd(ui.dp(6));
            // The sheet is closed before asking the host to react; the host decides whether that
            // adds or removes the reaction.
            reactionButton.setOnClickListener(v -> { JazveMotion.pop(v); dismissSheet(); actions.react(message, emoji); });
            emojiRow.addView(reactionButton, lp);
        }
        emojiScroll.addView(emojiRow);
        sheet.addView(emojiScroll, new LayoutParams(-1, -2));

        addSheetAction(sheet, JazveIcon.Kind.ARROW, "\u067e\u0627\u0633\u062e (\u0631\u06cc\u067e\u0644\u0627\u06cc)", () -> startReply(message));
        addSheetAction(sheet, JazveIcon.Kind.SHARE, "\u0641\u0648\u0631\u0648\u0627\u0631\u062f \u0628\u0647 \u06af\u0641\u062a\u06af\u0648\u06cc \u062f\u06cc\u06af\u0631", () -> actions.forward(message));
        // Copying is offered only for messages with a body; a pure attachment has nothing to copy.
        if(!body.isEmpty()) addSheetAction(sheet, JazveIcon.Kind.COPY_DOC, "\u06a9\u067e\u06cc \u0645\u062a\u0646 \u067e\u06cc\u0627\u0645", () -> { ClipboardManager cm=(ClipboardManager)getContext().getSystemService(Context.CLIPBOARD_SERVICE); if(cm!=null){cm.setPrimaryClip(ClipData.newPlainText("message", body)); Toast.makeText(getContext(),"\u0645\u062a\u0646 \u067e\u06cc\u0627\u0645 \u06a9\u067e\u06cc \u0634\u062f.", Toast.LENGTH_SHORT).show();} });
        // The pin row toggles: it unpins when this message is the pinned one, and pins it
        // otherwise.
        if(canPin) addSheetAction(sheet, JazveIcon.Kind.PIN_TACK,
                pinned ? "\u0628\u0631\u062f\u0627\u0634\u062a\u0646 \u0633\u0646\u062c\u0627\u0642 \u067e\u06cc\u0627\u0645" : "\u0633\u0646\u062c\u0627\u0642 \u06a9\u0631\u062f\u0646 \u0628\u0627\u0644\u0627\u06cc \u06af\u0641\u062a\u06af\u0648",
                () -> { if(pinned) actions.unpin(); else actions.pin(message); });
        // Only the author may edit, and only messages with text. Delete is offered to the author
        // or an admin, and report only for other people's messages.
        if (mine && !body.isEmpty()) addSheetAction(sheet, JazveIcon.Kind.EDIT, "\u0648\u06cc\u0631\u0627\u06cc\u0634 \u067e\u06cc\u0627\u0645", () -> startEdit(message));
        if (mine || isAdmin) addSheetAction(sheet, JazveIcon.Kind.DELETE, "\u062d\u0630\u0641 \u067e\u06cc\u0627\u0645", () -> actions.delete(message));
        if (!mine) addSheetAction(sheet, JazveIcon.Kind.FLAG_REPORT,
                "\u06af\u0632\u0627\u0631\u0634 \u062a\u062e\u0644\u0641 / \u0645\u0633\u062f\u0648\u062f \u06a9\u0631\u062f\u0646", () -> actions.report(message));
        openSheet = JazveBottomSheet.show(getContext(), ui.theme, null, sheet);
    }
    /** Adds one row to the action sheet; tapping it closes the sheet and runs the action. */
    private void addSheetAction(LinearLayout sheet, JazveIcon.Kind icon, String label, Runnable onPick) {
        TextView item = ui.text(label, 14.5f, false);
        // Delete and report rows get a fixed warning-style icon color; all others use the theme
        // accent text color.
        JazveIcon.setStartIcon(item, icon, icon == JazveIcon.Kind.DELETE
                || icon == JazveIcon.Kind.FLAG_REPORT ? 0xFFC3491B : ui.theme.accentText,
                17, 10);
        item.setPadding(ui.dp(12), ui.dp(12), ui.dp(12), ui.dp(12));
        item.setBackground(ui.borderedRipple(ui.theme.background, ui.theme.line, 12));
        // openSheet is cleared before the action runs, so an action that opens a new sheet is not
        // closed by this one.
        item.setOnClickListener(v -> { JazveMotion.hapticTap(v); dismissSheet(); onPick.run(); });
        sheet.addView(item, ui.margin(7));
    }
    private void dismissSheet() { if (openSheet != null) { try { openSheet.dismiss(); } catch (Exception ignored) {} openSheet = null; } }

    /** Short text for the reply and pin bars; falls back to the file name when there is no body. */
    private static String snippet(JSONObject message) { if (message == null) return "";
        String body = message.optString("body", "").replace('\n', ' ').trim();
        if (!body.isEmpty()) return body.length() > 80 ? body.substring(0, 80) + "\u2026" : body;
        String file = message.optString("source_filename", "").trim();
        return file.isEmpty() ? "\u0641\u0627\u06cc\u0644 \u067e\u06cc\u0648\u0633\u062a" : file; }

    /**
     * Skipped in edit mode, so the body being edited never replaces the saved draft. Empty text
     * clears the whole file, key included, so the next text gets a fresh key.
     */
    private void saveDraft(){ if (editingMessage != null) return; String value=input.getText().toString(); if(value.isEmpty())draft.edit().clear().apply(); else draft.edit().putString("text",value).putString("request_id",requestId).apply(); }
    /**
     * Pending callbacks are cancelled, any recording is discarded without sending and any playback
     * is stopped. The draft is saved last, directly, because the debounced save was just
     * cancelled.
     */
    @Override protected void onDetachedFromWindow(){removeCallbacks(saveDraft); removeCallbacks(clearTyping); removeCallbacks(clearHighlight); cancelVoiceRecord(); JazveVoiceBubble.stopAnyActive(); dismissSheet(); saveDraft(); super.onDetachedFromWindow();}

    /**
     * A message counts as audio only if it has a non-null source_id and either an audio/ mime type
     * or one of the listed file extensions, compared in lowercase.
     */
    private static boolean isAudioAttachment(JSONObject message){ if(message==null||message.isNull("source_id")) return false;
        String mime=message.optString("source_mime","").toLowerCase(Locale.ROOT); if(mime.startsWith("audio/")) return true;
        String name=message.optString("source_filename","").toLowerCase(Locale.ROOT); return name.endsWith(".m4a")||name.endsWith(".mp3")||name.endsWith(".ogg")||name.endsWith(".opus")||name.endsWith(".wav")||name.endsWith(".aac"); }

    /** Horizontal drag on a bubble starts a reply once it passes the trigger distance. */
    private void attachSwipeToReply(View row, final JSONObject message) {
        // A drag starts only after 10 dp of travel that is at least 1.4 times the vertical
        // movement. The bubble follows at 65 % of finger travel, clamped to ±72 dp, and arms at 48
        // dp shown, which takes about 74 dp of finger travel.
        final float trigger = ui.dp(48), max = ui.dp(72), slop = ui.dp(10);
        row.setTranslationX(0f);
        row.setOnTouchListener(new View.OnTouchListener() {
            float downX, downY; boolean dragging, armed;
            @Override public boolean onTouch(View v, android.view.MotionEvent e) {
                switch (e.getActionMasked()) {
                    case android.view.MotionEvent.ACTION_DOWN:
                        // Returning false on down lets the bubble's click and long-click handlers
                        // still receive the gesture.
                        downX = e.getRawX(); downY = e.getRawY(); dragging = false; armed = false; return false;
                    case android.view.MotionEvent.ACTION_MOVE: {
                        float dx = e.getRawX() - downX, dy = e.getRawY() - downY;
                        if (!dragging && Math.abs(dx) > slop && Math.abs(dx) > Math.abs(dy) * 1.4f) {
                            // Stops the ListView from taking over the gesture as a vertical scroll
                            // once a horizontal drag has started.
                            dragging = true; if (v.getParent() != null) v.getParent().requestDisallowInterceptTouchEvent(true);
                            android.view.MotionEvent cancel = android.view.MotionEvent.obtain(e); cancel.setAction(android.view.MotionEvent.ACTION_CANCEL); v.onTouchEvent(cancel); cancel.recycle();
                        }
                        if (dragging) {
                            float shown = Math.max(-max, Math.min(max, dx * 0.65f)); v.setTranslationX(shown);
                            if (!armed && Math.abs(shown) >= trigger) { armed = true; JazveMotion.hapticConfirm(v); }
                            return true;
                        }
                        return false;
                    }
                    case android.view.MotionEvent.ACTION_UP:
                    case android.view.MotionEvent.ACTION_CANCEL:
                        // The bubble always springs back, but a reply starts only when the drag
                        // was armed and ended with a real up; a cancel never replies.
                        if (dragging) { v.animate().translationX(0f).setDuration(180).start(); if (armed && e.getActionMasked() == android.view.MotionEvent.ACTION_UP) startReply(message); dragging = false; return true; }
                        return false;
                }
                return false;
            }
        });
    }

    /**
     * getItemId returns the position, so ids are not stable across merges.
     */
    private final class Messages extends BaseAdapter {
        public int getCount(){return messages.size();} public Object getItem(int i){return messages.get(i);} public long getItemId(int i){return i;}
        public View getView(int index,View convertView,ViewGroup parent){
            // Rows are reused when the recycled view is a FrameLayout already tagged with a Cell;
            // otherwise a new root is made and filled.
            final JSONObject m=messages.get(index); final String messageId=m.optString("id"); final boolean mine=myId.equals(m.optString("author_id")); FrameLayout root=convertView instanceof FrameLayout? (FrameLayout)convertView:new FrameLayout(getContext()); Cell c=root.getTag() instanceof Cell? (Cell)root.getTag():null;
            // The whole bubble view tree is built once per root and cached in Cell; later binds
            // only change its content and visibility.
            if(c==null){c=new Cell(); root.setPadding(ui.dp(8),ui.dp(3),ui.dp(8),ui.dp(3)); c.bubble=ui.column(); c.bubble.setPadding(ui.dp(12),ui.dp(9),ui.dp(12),ui.dp(7)); c.name=ui.text("",12,true); c.name.setTextColor(ui.theme.accentText);
                c.forwarded=ui.text("",11,false); c.forwarded.setTypeface(c.forwarded.getTypeface(), android.graphics.Typeface.ITALIC); c.forwarded.setTextColor(ui.theme.accentText);
                // quoted reply: accent bar, author and snippet
                c.replyBox=ui.row(); c.replyBox.setPadding(ui.dp(8),ui.dp(5),ui.dp(8),ui.dp(5));
                View bar=new View(getContext()); bar.setBackgroundColor(ui.theme.accent);
                LinearLayout.LayoutParams barLp=new LayoutParams(ui.dp(3), -1); barLp.setMarginEnd(ui.dp(8));
                c.replyBox.addView(bar, barLp);
                LinearLayout replyText=ui.column(); c.replyAuthor=ui.text("",11,true); c.replyAuthor.setTextColor(ui.theme.accentText); c.replyAuthor.setSingleLine(true);
                c.replyText=ui.text("",12,false); c.replyText.setTextColor(ui.theme.muted); c.replyText.setSingleLine(true); c.replyText.setEllipsize(TextUtils.TruncateAt.END);
                replyText.addView(c.replyAuthor); replyText.addView(c.replyText);
                c.replyBox.addView(replyText, new LayoutParams(0,-2,1));
                c.content=ui.text("",15,false); c.content.setTextAlignment(View.TEXT_ALIGNMENT_TEXT_START); c.file=ui.button("",false,()->{}); c.voice=new JazveVoiceBubble(getContext(),ui.theme);
                // reactions row, then time and read ticks
                c.reactionsScroll=new HorizontalScrollView(getContext()); c.reactionsScroll.setHorizontalScrollBarEnabled(false);
                c.reactionsRow=ui.row(); c.reactionsScroll.addView(c.reactionsRow);
                c.footer=ui.row(); c.footer.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);
                c.time=ui.text("",10,false); c.time.setTextColor(ui.theme.muted); c.ticks=ui.text("",11,true);
                LinearLayout.LayoutParams ticksLp=new LayoutParams(-2,-2); ticksLp.setMarginStart(ui.dp(5));
                c.footer.addView(c.time); c.footer.addView(c.ticks, ticksLp);
                // Child order fixes the bubble's layout: name, forwarded line, quote, body, voice,
                // file, reactions, then time and ticks.
                c.bubble.addView(c.name,ui.margin(2)); c.bubble.addView(c.forwarded,ui.margin(2)); c.bubble.addView(c.replyBox,ui.margin(4)); c.bubble.addView(c.content,ui.margin(3)); c.bubble.addView(c.voice,ui.margin(4)); c.bubble.addView(c.file,ui.margin(4)); c.bubble.addView(c.reactionsScroll,ui.margin(5)); c.bubble.addView(c.footer,ui.margin(4)); root.addView(c.bubble,new FrameLayout.LayoutParams(-2,-2)); root.setTag(c);}
            // Bubbles are capped at 480 dp or 78 % of the screen width, whichever is smaller. For
            // example, a 1080 px screen at density 3 gives min(1440, 842) = 842 px.
            int maxWidth=Math.min(ui.dp(480),(int)(getResources().getDisplayMetrics().widthPixels*.78)); c.name.setMaxWidth(maxWidth); c.forwarded.setMaxWidth(maxWidth); c.content.setMaxWidth(maxWidth); c.file.setMaxWidth(maxWidth);
            // outlined bubble while the message is highlighted after a jump
            if (messageId.equals(highlightMessageId)) {
                GradientDrawable hl = new GradientDrawable(); hl.setColor(mine ? ui.theme.tint : ui.theme.surface);
                hl.setCornerRadius(ui.dp(16)); hl.setStroke(ui.dp(2), ui.theme.accent); c.bubble.setBackground(hl);
            } else {
                // The background is set on every bind, so a reused row drops the highlight
                // outline.
                c.bubble.setBackground(ui.shape(mine ? ui.theme.tint : ui.theme.surface,16));
            }
            // Absolute right and left are used, so the user's own bubbles stay on the right even
            // in the RTL layout.
            FrameLayout.LayoutParams lp=(FrameLayout.LayoutParams)c.bubble.getLayoutParams(); lp.gravity=mine?Gravity.RIGHT:Gravity.LEFT; c.bubble.setLayoutParams(lp);
            // the author name is shown only on the first of consecutive messages by the same author
            boolean samePrevious = index > 0 && messages.get(index-1).optString("author_id").equals(m.optString("author_id"));
            c.name.setVisibility(!mine && !samePrevious ? VISIBLE:GONE); c.name.setText(LessonText.display(m.optString("name")));
            // A JSON null is checked explicitly, so a null forwarded name hides the line instead
            // of showing a text value.
            String fwdName = m.isNull("forwarded_from_name") ? "" : m.optString("forwarded_from_name","").trim();
            if (!fwdName.isEmpty()) { c.forwarded.setText(LessonText.display("\u21aa \u0641\u0648\u0631\u0648\u0627\u0631\u062f \u0634\u062f\u0647 \u0627\u0632 " + fwdName)); c.forwarded.setVisibility(VISIBLE); } else c.forwarded.setVisibility(GONE);
            // tapping the quoted reply jumps to the original message
            JSONObject quote = m.optJSONObject("reply_to");
            // The click listener is cleared when there is no quote, so a reused row does not keep
            // jumping to a stale target.
            if (quote != null) {
                c.replyBox.setBackground(ui.shape(ui.theme.background, 10));
                c.replyAuthor.setText(LessonText.display(quote.optString("name", "\u06a9\u0627\u0631\u0628\u0631")));
                boolean quoteDeleted = quote.optBoolean("deleted", false);
                // A deleted original shows a fixed label in place of its snippet.
                c.replyText.setText(LessonText.display(quoteDeleted ? "\u067e\u06cc\u0627\u0645 \u062d\u0630\u0641 \u0634\u062f\u0647" : snippet(quote)));
                c.replyBox.setVisibility(VISIBLE);
                final String quoteId = quote.optString("id");
                c.replyBox.setOnClickListener(v -> jumpToMessage(quoteId));
            } else { c.replyBox.setVisibility(GONE); c.replyBox.setOnClickListener(null); }
            String body=m.optString("body"); c.content.setText(LessonText.display(body)); c.content.setVisibility(body.isEmpty()?GONE:VISIBLE);
            // Audio attachments use the voice bubble; any other attachment uses the file button,
            // and without source_id both are hidden.
            boolean hasAttachment=!m.isNull("source_id"); boolean audio=isAudioAttachment(m);
            if(hasAttachment&&audio){ c.voice.setVisibility(VISIBLE); c.file.setVisibility(GONE);
                // The bubble loads audio only through the host, passing this message along with
                // the bubble's consumers.
                c.voice.bind(messageId, m.optString("source_filename","voice.m4a"), (ok,fail)->actions.loadVoice(m,ok,fail));
            } else { c.voice.setVisibility(GONE); c.file.setVisibility(hasAttachment?VISIBLE:GONE);
                c.file.setText(JazveIcon.inlineLabel(getContext(), JazveIcon.Kind.PAPERCLIP,
                        ui.theme.accentText, 14,
                        LessonText.display(m.optString("source_filename", "\u062f\u0631\u06cc\u0627\u0641\u062a \u0641\u0627\u06cc\u0644"))));
                c.file.setOnClickListener(v->actions.file(m)); }
            // reaction chips; my own reactions are filled with the accent color
            JSONArray reactions=m.optJSONArray("reactions"); c.reactionsRow.removeAllViews();
            if(reactions!=null&&reactions.length()>0){
                // Entries with an empty emoji or a count of zero or less are skipped. The count
                // defaults to 0 here, while applyReactions writes 1 when it is missing.
                for(int i=0;i<reactions.length();i++){ JSONObject r=reactions.optJSONObject(i); if(r==null)continue; String emoji=r.optString("emoji"); int count=r.optInt("count",0); if(emoji.isEmpty()||count<=0)continue; boolean onMine=r.optBoolean("me",false);
                    int textColor = onMine ? 0xFFFFFFFF : ui.theme.ink;
                    JazveIcon.Kind reactionKind = iconForReaction(emoji);
                    // A known quick reaction is drawn as its icon plus the count; any other emoji
                    // is shown as raw text plus the count.
                    TextView chip=ui.text("",12,onMine); chip.setText(reactionKind == null
                            ? emoji + " " + count : JazveIcon.inlineLabel(getContext(), reactionKind,
                            textColor, 13.5f, String.valueOf(count)));
                    chip.setPadding(ui.dp(8),ui.dp(3),ui.dp(8),ui.dp(3)); GradientDrawable chipBg=new GradientDrawable(); chipBg.setCornerRadius(ui.dp(12)); chipBg.setColor(onMine? ui.theme.accent : ui.theme.background); chip.setTextColor(textColor); chip.setBackground(chipBg);
                    LinearLayout.LayoutParams chipLp=new LayoutParams(-2,-2); chipLp.setMarginEnd(ui.dp(5));
                    // Tapping a chip sends that emoji to the host, which decides whether it is
                    // added or removed.
                    chip.setOnClickListener(v->actions.react(m, emoji));
                    c.reactionsRow.addView(chip, chipLp);
                }
                c.reactionsScroll.setVisibility(VISIBLE);
            } else c.reactionsScroll.setVisibility(GONE);
            // time, edited marker and read ticks
            String hhmm=android.text.format.DateFormat.format("HH:mm", m.optLong("created_at")*1000).toString();
            boolean edited=!m.isNull("edited_at") && m.optLong("edited_at",0)>0;
            c.time.setText(edited ? ("\u0648\u06cc\u0631\u0627\u06cc\u0634 \u0634\u062f\u0647 \u00b7 "+hhmm) : hhmm);
            // Only the user's own messages show ticks. A message without a sequence always shows a
            // single tick, even after otherReadSeq rises.
            if (mine) { long seq=m.optLong("sequence",0); boolean read = seq>0 && seq<=otherReadSeq;
                c.ticks.setText(read ? "\u2713\u2713" : "\u2713"); c.ticks.setTextColor(read ? ui.theme.accent : ui.theme.muted); c.ticks.setVisibility(VISIBLE);
            } else c.ticks.setVisibility(GONE);
            // Listeners are set again on every bind, so a reused bubble always acts on the message
            // currently bound to it.
            c.bubble.setOnClickListener(v->showMessageActions(m));
            c.bubble.setOnLongClickListener(v->{ JazveMotion.hapticTap(v); showMessageActions(m); return true; });
            attachSwipeToReply(c.bubble, m);
            return root;
        }
        /**
         * Mirrors QUICK_REACTIONS and returns null for any other emoji, so the chip falls back to
         * plain text.
         */
        private JazveIcon.Kind iconForReaction(String emoji) {
            if ("\ud83d\udc4d".equals(emoji)) return JazveIcon.Kind.EMOJI_THUMBS_UP;
            if ("\u2764\ufe0f".equals(emoji)) return JazveIcon.Kind.HEART;
            if ("\ud83d\udd25".equals(emoji)) return JazveIcon.Kind.FIRE;
            if ("\ud83d\udc4f".equals(emoji)) return JazveIcon.Kind.EMOJI_CLAP;
            if ("\ud83e\udd14".equals(emoji)) return JazveIcon.Kind.EMOJI_THINK;
            if ("\u2b50".equals(emoji)) return JazveIcon.Kind.BOOKMARK_STAR;
            if ("\ud83d\ude02".equals(emoji)) return JazveIcon.Kind.EMOJI_LAUGH;
            if ("\ud83c\udf89".equals(emoji)) return JazveIcon.Kind.EMOJI_PARTY;
            return null;
        }
    }
    /**
     * Holds references to one row's child views so getView can rebind without searching the view
     * tree.
     */
    private static final class Cell { LinearLayout bubble; TextView name; TextView forwarded; LinearLayout replyBox; TextView replyAuthor; TextView replyText; TextView content; Button file; JazveVoiceBubble voice; LinearLayout reactionsRow; HorizontalScrollView reactionsScroll; LinearLayout footer; TextView time; TextView ticks; }
}
