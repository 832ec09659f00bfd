/*
 * Runs one stored lesson job on the calling thread and returns a Result with a user message, a
 * completion flag and a retry time. run loads the lesson from LessonArchive and builds its
 * vocabulary. It layers a text hint from page text, academic anchors, glossary, verified online
 * context and weak concepts, and collects image and PDF attachments with their audio times. It
 * then calls the engine's generateHandout. Engine progress passes through progress(), and each
 * finished chapter is saved as a preview by savePreview. On success the lesson entry gets notes,
 * transcript and a measurements profile, and loses its partial-run keys. Failures become user
 * messages and, for quota or network causes, a retry time.
 */
package ir.jalderex.cornellnotes;

import android.app.ActivityManager;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Build;
import android.os.PowerManager;
import android.os.SystemClock;
import android.util.Log;

import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.net.ConnectException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Extends ContextWrapper so the runner itself is the Context handed to the archive, glossary and
 * engine calls. maxReportedPercent is never reset, so a second run on the same instance keeps the
 * earlier peak.
 */
final class LessonJobRunner extends ContextWrapper {
    /**
     * Outcome of run. complete is true only when the handout was saved, because every catch branch
     * sets it to false.
     */
    static final class Result {
        final String message;
        final boolean complete;

        /**
         * Epoch milliseconds from retryAt. It is 0 on success, on a pause, on a quality failure
         * and when no cause in the chain matched.
         */
        final long retryAtMillis;

        Result(String message, boolean complete, long retryAtMillis) {
            this.message = message;
            this.complete = complete;
            this.retryAtMillis = retryAtMillis;
        }
    }

    /**
     * Walks the cause chain and returns at the first match. Quota exhaustion gives its reset time
     * plus 2 seconds, and a socket, timeout, unknown-host or EOF failure gives now plus 30
     * seconds. Example: a wrapper around a SocketTimeoutException at now = 1,000,000 returns
     * 1,030,000. The outermost match wins, so a quota error wrapped inside a socket error gets the
     * 30-second time.
     */
    private static long retryAt(Throwable failure) {
        for (Throwable current = failure; current != null; current = current.getCause()) {
            if (current instanceof JozveshoEngine.QuotaExhaustedException) {
                return ((JozveshoEngine.QuotaExhaustedException) current).resetAtMillis + 2000L;
            }
            if (current instanceof SocketException
                    || current instanceof SocketTimeoutException
                    || current instanceof UnknownHostException
                    || current instanceof EOFException) {
                return System.currentTimeMillis() + 30_000L;
            }
        }
        return 0L;
    }

    private final String job;
    private final JozveshoEngine.Progress callback;

    /**
     * Highest percent sent so far. It is only touched inside the synchronized progress, so the
     * engine callback and savePreview cannot interleave an update of it.
     */
    private int maxReportedPercent = 0;

    /**
     * Clamps to 0..99 and keeps the maximum, so the caller never sees progress drop or reach 100
     * from here. Example: inputs 40, 35 and 150 report 40, 40 and 99. The message is always the
     * newest one, even when the percent is held.
     */
    private synchronized void progress(int percent, String message) {
        maxReportedPercent = Math.max(maxReportedPercent, Math.max(0, Math.min(99, percent)));
        if (callback != null) callback.update(maxReportedPercent, message);
    }

    /**
     * Held for every change to the profile object and for every save of the lesson while it
     * contains that object. The lesson stores the same instance under processingProfile, so
     * serializing it must not overlap a mutation.
     */
    final Object measurementsLock = new Object();

    /**
     * Set inside measurementsLock to the very object run keeps adding to, and left pointing at it
     * after run returns.
     */
    volatile JSONObject liveMeasurements;

    LessonJobRunner(Context context, String job, JozveshoEngine.Progress callback) {
        super(context);
        this.job = job;
        this.callback = callback;
        // The original context, not this wrapper, is bound before any engine work starts.
        FreeEducationalImageEngine.bindContext(context);
    }

    Result run() {
        String message;
        boolean complete = true;
        long retryAtMillis = 0L;
        // Start of totalMs. elapsedRealtime is monotonic and keeps counting in deep sleep, so
        // wall-clock changes do not distort the duration.
        final long startedAt = SystemClock.elapsedRealtime();
        final PowerManager.WakeLock wakeLock = getSystemService(PowerManager.class)
                .newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "jozvesho:lesson");
        // The timeout is 6 × 60 × 60 × 1000 = 21,600,000 ms (six hours). It caps how long the CPU
        // is held, and the finally block releases the lock earlier on every exit.
        wakeLock.acquire(6L * 60L * 60L * 1000L);
        try {
            final LessonArchive archive = LessonArchive.open(LessonJobRunner.this);
            final JSONObject lesson = archive.load(job);
            // Thrown as an IOException, so it takes the generic failure path and retryAt returns
            // 0.
            if (lesson == null) throw new IOException("Missing lesson");
            LessonDetails details = LessonDetails.from(lesson);
            JSONArray vocabulary = lesson.optJSONArray("courseVocabulary");
            final JSONArray attachments = lesson.optJSONArray("attachments");
            // Vocabulary is built and enriched only when the lesson has none stored. Putting it
            // into the in-memory lesson lets the later saves persist it.
            if (vocabulary == null) {
                vocabulary = CourseGlossary.forLesson(this, details.title());
                OnlineKnowledgeLookup.enrichCourseGlossary(
                        vocabulary,
                        details.course,
                        details.session,
                        details.field
                );
                lesson.put("courseVocabulary", vocabulary);
            }
            // Board terms are added to the same array, whether it was loaded or freshly built.
            if (attachments != null && attachments.length() > 0) {
                ImageNotePipeline.extractBoardVocabulary(attachments, vocabulary);
            }
            String glossary = CourseMemoryBrain.buildAndMergeGlossary(
                    archive, lesson, vocabulary, details.language == LessonDetails.Language.ENGLISH
            );
            SelfEvolvingKnowledgeBrain.enrichGlossaryWithVerifiedTerms(
                    this, details, vocabulary
            );
            String canonicalTextbooks = CourseGlossary.canonicalTextbooksFor(this, details.title());
            // The field is tried only when the title lookup gives an empty string and a field
            // exists.
            if (canonicalTextbooks.isEmpty() && !details.field.isEmpty()) {
                canonicalTextbooks = CourseGlossary.canonicalTextbooksFor(this, details.field);
            }
            String academicAnchor = AcademicKnowledgeBase.promptReferenceAnchor(
                    details.course,
                    details.session,
                    details.field,
                    canonicalTextbooks,
                    AcademicKnowledgeBase.load(this),
                    details.language == LessonDetails.Language.ENGLISH
            );
            // Taken after all the glossary steps above, so it includes everything they added to
            // vocabulary.
            String promptContext = CourseGlossary.hintedWords(vocabulary);
            JSONObject measurements = lesson.optJSONObject("processingProfile");
            // The start sample is recorded only once. A rerun keeps the original device info and
            // start sample, and only finish, timings and totalMs are overwritten.
            if (measurements == null) {
                measurements = new JSONObject()
                        .put("device", Build.MODEL).put("android", Build.VERSION.SDK_INT)
                        .put("start", systemSample());
                lesson.put("processingProfile", measurements);
            }
            synchronized (measurementsLock) {
                measurements.put("speechEngine", "JozveshoEngine").put("writerEngine", "JozveshoEngine");
                liveMeasurements = measurements;
            }
            final long writerStartedAt = SystemClock.elapsedRealtime();
            Uri audioUri = null;
            String audioUriText = lesson.optString("audioUri");
            if (!audioUriText.isEmpty()) {
                audioUri =
                        Uri.parse(audioUriText);
            }
            JSONObject fingerprint = null;
            if (audioUri != null) {
                fingerprint = SourceFingerprint.read(LessonJobRunner.this, audioUri);
                lesson.put("audioFingerprint", fingerprint);
                // The fingerprint is saved at once, before the long engine call, so a paused or
                // failed run keeps it. The lock is needed because the lesson holds the live
                // profile object.
                synchronized (measurementsLock) {
                    archive.save(lesson);
                }
            }
            // audioFiles receives the image and PDF attachment files. The three lists are appended
            // together, so index i refers to the same attachment in each.
            final List<File> audioFiles = new ArrayList<>();
            final List<Double> remappedAudioTimes = new ArrayList<>();
            final JSONArray processedSourceUris = new JSONArray();
            // 0 when the lesson has no createdAt. It is passed to resolveAudioTimeSec with each
            // attachment's own capture time.
            final long capturedAt = lesson.optLong("createdAt", 0L);
            if (attachments != null) for (int i = 0; i < attachments.length(); i++) {
                JSONObject attachment = attachments.optJSONObject(i);
                String source = attachment == null ? "" : attachment.optString("source");
                if (attachment == null) continue;
                // Only image and PDF attachments are used as board sources.
                if (!"image".equals(source) && !"pdf".equals(source)) continue;
                File file = LessonAttachment.file(LessonJobRunner.this, attachment);
                // Missing or empty files are skipped without error and leave no entry in any of
                // the lists.
                if (file.isFile() && file.length() > 0) {
                    audioFiles.add(file);
                    processedSourceUris.put(file.getName());
                    // -1 is passed when audioTime is absent or not numeric.
                    double sourceAudioSeconds =
                            attachment.has("audioTime")
                            ? attachment.optDouble("audioTime", -1)
                            : -1;
                    remappedAudioTimes.add(BoardTimelineLinker.resolveAudioTimeSec(
                            sourceAudioSeconds,
                            attachment.optLong("capturedAtMs", 0L),
                            capturedAt,
                            0
                    ));
                }
            }
            double[] boardAudioSeconds = new double[remappedAudioTimes.size()];
            for (int i = 0; i < remappedAudioTimes.size(); i++) {
                boardAudioSeconds[i] = remappedAudioTimes.get(i);
            }

            String boardHint = lesson.optString("boardHint", "").trim();
            JSONArray boardHintPages = lesson.optJSONArray("documentSources");
            // Page text goes into the hint only for lessons without audio. The 28000 limit is
            // checked before each page, so the last page can overshoot it. Example: 27,900
            // characters plus a 500-character page ends near 28,400. Pages are labelled with their
            // slide value, or i + 1 when absent.
            if (audioUri == null && boardHintPages != null
                    && boardHintPages.length() > 0) {
                final StringBuilder materials = new StringBuilder();
                for (int i = 0; i < boardHintPages.length()
                        && materials.length() < 28000; i++) {
                    JSONObject page = boardHintPages.optJSONObject(i);
                    String pageText = page == null ? ""
                            : page.optString("text", "").trim();
                    if (!pageText.isEmpty()) {
                        int number = page.optInt("slide", i + 1);
                        materials.append("\n--- صفحه/اسلاید ").append(number).append(" ---\n")
                                .append(pageText);
                    }
                }
                if (materials.length() > 0) {
                    String labeled = "متن کامل اسلایدها و سند منبع برای تبدیل به جزوه کامل درسی:\n"
                            + materials;
                    boardHint = boardHint.isEmpty() ? labeled : boardHint + "\n\n" + labeled;
                }
            }
            // Hint sections join with a blank line, in this order, and each only when non-empty:
            // stored hint, page text, academic anchor, token anchor, glossary, verified online
            // context, weak concepts.
            if (!academicAnchor.isEmpty()) {
                boardHint = boardHint.isEmpty() ? academicAnchor : boardHint + "\n\n" + academicAnchor;
            }

            // Only the first 600 characters of the hint so far are passed, with a budget argument
            // of 950.
            String tokenAcademicAnchor =
                    AcademicVault.buildTokenBudgetedPromptAnchor(
                            LessonJobRunner.this,
                            details.course,
                            details.session,
                            details.field,
                            boardHint.length() > 600 ? boardHint.substring(0, 600) : boardHint,
                            details.language == LessonDetails.Language.ENGLISH,
                            950
                    );
            if (!tokenAcademicAnchor.isEmpty()) {
                boardHint = boardHint.isEmpty()
                        ? tokenAcademicAnchor
                        : boardHint + "\n\n" + tokenAcademicAnchor;
            }
            if (!glossary.isEmpty()) {
                boardHint = boardHint.isEmpty() ? glossary
                        : boardHint + "\n\n" + glossary;
            }
            String verifiedOnlineContext =
                    SelfEvolvingKnowledgeBrain.retrieveVerifiedPromptContext(
                            LessonJobRunner.this,
                            details,
                            vocabulary,
                            details.language == LessonDetails.Language.ENGLISH
                    );
            if (!verifiedOnlineContext.isEmpty()) {
                boardHint = boardHint.isEmpty()
                        ? verifiedOnlineContext
                        : boardHint + "\n\n" + verifiedOnlineContext;
            }
            String weakConcepts = WeakConceptMemory.promptPacket(
                    LessonJobRunner.this,
                    details.course.isEmpty() ? details.title() : details.course,
                    details.language == LessonDetails.Language.ENGLISH
            );
            final String persistentBoardHint = weakConcepts.isEmpty()
                    ? boardHint
                    : boardHint.isEmpty() ? weakConcepts : boardHint + "\n\n" + weakConcepts;
            // A board-only lesson whose source files are all missing fails before the engine runs.
            // Its Persian message passes the script check in the catch and is shown as is.
            if (audioUri == null && lesson.has("boardHint") && audioFiles.isEmpty()) {
                throw new IOException("عکس های منبع این جزوه در دسترس نیستند.");
            }
            // Pause point before the engine call, which is the longest stage.
            checkPaused();
            // Percent updates go through progress() for the clamp. chapterReady writes a preview
            // instead of reaching the caller.
            JozveshoEngine.Output output = JozveshoEngine.generateHandout(
                    LessonJobRunner.this,
                    audioUri,
                    audioFiles,
                    details,
                    promptContext,
                    persistentBoardHint,
                    lesson.optJSONArray("documentSources"),
                    boardAudioSeconds,
                    new JozveshoEngine.Progress() {
                        @Override
                        public void update(int percent, String message) {
                            LessonJobRunner.this.progress(percent, message);
                        }

                        // Forwarded to the caller directly, without the percent clamp of progress().
                        @Override
                        public void chapterSettled(int done, int total, boolean full, boolean retry) {
                            if (callback != null) callback.chapterSettled(done, total, full, retry);
                        }

                        @Override
                        public void etaWorkload(String workload) {
                            if (callback != null) callback.etaWorkload(workload);
                        }

                        @Override
                        public void finalizing() {
                            if (callback != null) callback.finalizing();
                        }

                        @Override
                        public void chapterReady(int ready, int total, JSONObject notes, JSONArray transcript) {
                            // savePreview catches its own exceptions, so a failed preview never
                            // aborts the engine run.
                            savePreview(ready, total, notes, transcript);
                        }
                    }
            );
            JSONObject notes = output.notes;
            // Board handouts are verified in place. Other notes are replaced by the enriched
            // object.
            if (!notes.optBoolean("boardHandout")) {
                notes = LessonSynthesizer.enrich(notes, vocabulary);
            } else {
                ScientificVerifier.verifyAndHealNotes(notes);
            }
            if (lesson.optBoolean("boardImportIncomplete")) {
                notes.put("boardCoverageIncomplete", true);
            }
            // handoutNotes is what gets both checked for export and stored. The raw notes object
            // is not saved.
            JSONObject handoutNotes = LessonText.forHandout(notes);
            JSONArray transcript;
            // Transcript fallback order: the engine's repaired transcript, then the one already
            // stored on the lesson, then an empty array.
            if (output.transcript != null && output.transcript.length() > 0) {
                transcript = LessonSynthesizer.repairTranscript(output.transcript, vocabulary);
            } else if (lesson.optJSONArray("transcript") != null) {
                transcript = lesson.optJSONArray("transcript");
            } else {
                transcript = new JSONArray();
            }
            checkPaused();
            // Without exportable notes the run never saves notes. With no transcript either, an
            // IOException gives the generic failure. Otherwise the transcript is saved and the
            // quality exception is raised.
            if (!OnDevicePipeline.canExportNotes(handoutNotes)) {
                if (transcript.length() <= 0) {
                    throw new IOException("از این ورودی محتوای قابل استفاده برای جزوه استخراج نشد.");
                }
                // The lesson is reloaded, so previews saved by savePreview during the run are not
                // overwritten by the older lesson object.
                JSONObject saved = archive.load(job);
                if (saved == null) saved = lesson;
                saved.put("transcript", transcript);
                archive.save(saved);
                // The transcript is kept; the unusable notes are reported as a quality failure.
                throw new OnDevicePipeline.NoteQualityException();
            }
            // Reloaded for the same reason. Preview data written meanwhile is then removed below,
            // on purpose.
            JSONObject current = archive.load(job);
            if (current == null) current = lesson;
            current.put("courseVocabulary", vocabulary);
            if (fingerprint != null) {
                current.put("audioFingerprint", fingerprint);
            }
            // Records the names of the files actually processed, or clears any earlier record when
            // none were.
            if (processedSourceUris.length() > 0) {
                BoardSources.save(current, processedSourceUris);
            } else {
                BoardSources.clear(current);
            }
            final JSONObject measurementsToPersist;
            synchronized (measurementsLock) {
                measurements.put("finish", systemSample())
                        .put("cloudTiming", output.timings)
                        .put("cloudModel", output.modelUsed)
                        .put("totalMs", SystemClock.elapsedRealtime() - startedAt);
                // new JSONObject(String) parses a separate copy. The saved profile therefore
                // cannot change after the lock is released.
                measurementsToPersist = new JSONObject(measurements.toString());
            }
            current.put("processingProfile", measurementsToPersist)
                    .put("transcript", transcript).put("notes", handoutNotes)
                    .put("apiUsage", output.usage).put("processingPending", false)
                    .put("writerMs", SystemClock.elapsedRealtime() - writerStartedAt);
            // Removing these keys leaves the stored lesson without any partial-run state from this
            // or earlier runs.
            current.remove("processingPreview"); current.remove("speechCheckpoint");
            current.remove("writerCheckpoint");
            current.remove("notesStale");
            current.remove("changedSpeechSources");
            current.remove("fullSpeechRewrite");
            archive.save(current);
            message = handoutNotes.optBoolean("audioCoverageNeedsReview")
                    ? "جزوه ذخیره شد. پوشش بعضی بخش های صدا نیاز به بازبینی دارد."
                    : "جزوه آماده است.";
            // Learning and the completed mark happen only after the final save succeeded.
            SelfEvolvingKnowledgeBrain.learnFromVerifiedHandoutAsync(
                    LessonJobRunner.this,
                    details,
                    handoutNotes
            );
            LifetimeAccess.completed(LessonJobRunner.this, job);
        } catch (InterruptedException paused) {
            complete = false;
            message = "پردازش متوقف شد. از آخرین نقطه ذخیره می توانی ادامه بدهی.";
        } catch (OnDevicePipeline.NoteQualityException lowQuality) {
            complete = false;
            message = "متن کلاس ذخیره شد. برای ساخت جزوه، بخش های نامطمئن را بازبینی کن.";
            // Only the quality path tidies the writer checkpoint. The other failure paths leave it
            // for a later resume.
            clearEmptyWriterCheckpoint();
        } catch (Exception | LinkageError failure) {
            complete = false;
            retryAtMillis = retryAt(failure);
            if (Thread.currentThread().isInterrupted()) {
                message = "پردازش متوقف شد. از آخرین نقطه ذخیره می توانی ادامه بدهی.";
            } else {
                // Only the exception class name is logged, never its message.
                Log.e("Jozvesho", "Lesson processing failed: "
                        + failure.getClass().getSimpleName());
                // Look through the cause chain for a credit or network failure with a known message.
                String specificMessage = failure.getMessage();
                // The first match in the chain wins. An insufficient-credit API error keeps its
                // own message, and an unknown host or refused connection gets the mapped network
                // message. A ConnectException also makes retryAt return a 30-second retry, since
                // it is a SocketException.
                for (Throwable current = failure;
                     current != null && current.getCause() != current;
                     current = current.getCause()) {
                    if (current instanceof JozveshoEngine.ApiHttpException
                            && ((JozveshoEngine.ApiHttpException) current).failure
                            == ApiFailure.INSUFFICIENT_CREDIT) {
                        specificMessage = current.getMessage();
                        break;
                    }
                    if (current instanceof UnknownHostException
                            || current instanceof ConnectException) {
                        specificMessage = ApiErrorMapper.apiFailureMessage(
                                ApiFailure.NETWORK,
                                0,
                                null
                        );
                        break;
                    }
                }
                // Only Persian messages are shown to the user; anything else gets the generic text.
                boolean appOrCloudMessage = specificMessage != null
                        && Pattern.compile("[\\u0600-\\u06ff]")
                        .matcher(specificMessage).find();
                message = appOrCloudMessage
                        ? specificMessage.replace("\u200C", " ").trim()
                        : "ساخت جزوه کامل نشد. بخش های ذخیره شده برای ادامه پردازش در دسترس هستند.";
            }
        } finally {
            // After the six-hour timeout the lock is no longer held, and the check skips release
            // in that case.
            if (wakeLock.isHeld()) wakeLock.release();
        }
        return new Result(message, complete, retryAtMillis);
    }

    /**
     * Saves a chapter preview and reports progress only after the save succeeded. Any exception is
     * logged and dropped, so the engine run continues.
     */
    private void savePreview(
            int ready,
            int total,
            JSONObject notes,
            JSONArray transcript
    ) {
        try {
            LessonArchive archive = LessonArchive.open(LessonJobRunner.this);
            // The preview is written against the loaded state and skipped if saveEdit refuses it.
            JSONObject observedLesson = archive.load(job);
            if (observedLesson == null) return;

            // A parsed copy keeps observedLesson exactly as loaded, for the comparison inside
            // saveEdit.
            JSONObject updatedLesson = new JSONObject(observedLesson.toString());
            updatedLesson.put(
                    "processingPreview",
                    new JSONObject()
                            .put("completedChapters", ready)
                            .put("totalChapters", total)
                            .put("notes", notes)
                            .put("transcript", transcript)
                            .put(
                                    "quickReview",
                                    QuickStudyPreview.build(
                                            updatedLesson,
                                            notes,
                                            transcript
                                    )
                            )
            );
            if (!archive.saveEdit(observedLesson, updatedLesson)) return;

            // The percent comes from chapterStartPercent and still goes through the clamp.
            // Example: a lower value than an earlier report leaves the shown percent unchanged.
            progress(
                    JozveshoEngine.chapterStartPercent(ready, total),
                    JozveshoEngine.persianDigits(ready)
                            + " از "
                            + JozveshoEngine.persianDigits(total)
                            + " بخش آماده خواندن است"
            );
        } catch (Exception preserveLectureProcessing) {
            Log.w("Jozvesho", "Chapter preview could not be saved");
        }
    }

    /**
     * Drops a writer checkpoint that has no failed batches after a quality failure. It returns
     * early when the lesson is gone, or when its notes are exportable and not stale, so a usable
     * earlier handout keeps its checkpoint. A checkpoint listing failed batches is always kept.
     */
    private void clearEmptyWriterCheckpoint() {
        try {
            LessonArchive archive = LessonArchive.open(LessonJobRunner.this);
            JSONObject lesson = archive.load(job);
            if (lesson == null || (
                    !lesson.optBoolean("notesStale")
                    && OnDevicePipeline.canExportNotes(lesson.optJSONObject("notes"))
            )) return;
            JSONObject checkpoint = lesson.optJSONObject("writerCheckpoint");
            if (checkpoint != null && checkpoint.optJSONArray("failedBatches") != null
                    && checkpoint.optJSONArray("failedBatches").length() > 0) {
                return;
            }
            lesson.remove("writerCheckpoint");
            archive.save(lesson);
        } catch (Exception preservePerformanceProfile) {
            Log.w("Jozvesho", "Could not reset unsuccessful writer batches");
        }
    }

    /**
     * Collects free memory, usable storage, battery percent, temperature and thermal status.
     * registerReceiver with a null receiver only reads the sticky battery intent.
     */
    private JSONObject systemSample() throws Exception {
        ActivityManager.MemoryInfo memory = new ActivityManager.MemoryInfo();
        getSystemService(ActivityManager.class).getMemoryInfo(memory);
        JSONObject sample = new JSONObject()
                .put("availableMemory", memory.availMem)
                .put("availableStorage", getFilesDir().getUsableSpace());
        Intent battery = registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        if (battery != null) {
            int level = battery.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
            int scale = battery.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
            // Integer percent. Example: level 45 with scale 50 gives 90. Fields that are missing
            // or invalid are left out.
            if (scale > 0 && level >= 0) sample.put("battery", level * 100 / scale);
            int celsius = battery.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, Integer.MIN_VALUE);
            // The extra is in tenths of a degree, so 312 becomes 31.2.
            if (celsius != Integer.MIN_VALUE) sample.put("temperature", celsius / 10d);
        }
        // getCurrentThermalStatus exists from API 29, so older devices omit the field.
        if (Build.VERSION.SDK_INT >= 29) {
            sample.put("thermalStatus", getSystemService(PowerManager.class).getCurrentThermalStatus());
        }
        return sample;
    }

    /**
     * isInterrupted does not clear the flag. The flag therefore stays set for the thread's caller
     * after run returns.
     */
    private void checkPaused() throws InterruptedException {
        if (Thread.currentThread().isInterrupted()) {
            throw new InterruptedException();
        }
    }
}
