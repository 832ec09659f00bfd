/*
 * Loads bitmaps into ImageViews, either remote attachments resolved through a Source or local
 * preview files, and decodes them on two worker threads before publishing results on the main
 * thread. Each view gets a Binding that starts work when the view is attached and ends it when the
 * view detaches, and bindings with the same scope, id and side share one Job. The jobs and targets
 * maps are touched only on the main thread, while workers read only Job fields and the volatile
 * closed flag. A byte-bounded cache is checked only after a file is authorized, and it is emptied
 * on memory pressure, clear or close.
 */
package ir.jalderex.cornellnotes;

import android.content.ComponentCallbacks2;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;

import ir.jalderex.cornellnotes.thirdparty.telegram.LruCache;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/**
 * Owns binding lifetime, bounded caching, cancellation, revocation, and
 * main-thread publication for images.
 */
final class JazveImageLoader implements ComponentCallbacks2 {
    /**
     * Supplies the current scope, which must be non-empty for remote loads, the file for an
     * attachment id, and a decode capped at a maximum dimension; the loader treats a null bitmap
     * from decode as a failure.
     */
    interface Source {
        String scope();

        File authorizedFile(String id) throws Exception;

        Bitmap decode(File file, int maxDimension) throws Exception;
    }

    private final Context application;
    private final Source source;
    private final Handler main = new Handler(Looper.getMainLooper());
    private final ExecutorService workers = Executors.newFixedThreadPool(2);
    private final LruCache<Bitmap> cache;
    private final Map<String, Job> jobs = new HashMap<>();
    private final WeakHashMap<ImageView, Binding> targets = new WeakHashMap<>();
    /**
     * Volatile because worker threads read it between steps, so they stop caching and publishing
     * once the loader is closed.
     */
    private volatile boolean closed;

    JazveImageLoader(Context context, Source source) {
        // The budget is a 32nd of the heap limit, clamped to 2–16 MiB: a 256 MiB heap gives 8 MiB,
        // a heap of 512 MiB or more gives 16 MiB, and a 48 MiB heap gives 1.5 MiB, which is raised
        // to 2 MiB.
        this(context, source,
                (int) Math.min(16 * 1024 * 1024L, Math.max(2 * 1024 * 1024L,
                        Runtime.getRuntime().maxMemory() / 32)));
    }

    JazveImageLoader(Context context, Source source, int bytes) {
        application = context.getApplicationContext();
        this.source = source;
        cache = new LruCache<Bitmap>(bytes) {
            // Sizing entries by their allocated bytes makes the budget a byte count rather than an
            // entry count.
            @Override
            protected int sizeOf(String key, Bitmap value) {
                return value.getAllocationByteCount();
            }
        };
        // Registered so that onTrimMemory and onLowMemory can empty the cache; close unregisters
        // it.
        application.registerComponentCallbacks(this);
    }

    void load(String attachmentId, int side, ImageView target) {
        bind(attachmentId, side, target, null);
    }

    void loadLocal(File file, int side, ImageView target) {
        // The id changes whenever the path, length or modification time changes, so an edited file
        // gets a fresh cache key; bind rejects it unless these 32 characters are lowercase hex.
        String id = KnowledgeSnapshot.hash(file.getAbsolutePath()
                + ":" + file.length() + ":" + file.lastModified()).substring(0, 32);
        bind(id, side, target, file);
    }

    private void bind(String attachmentId, int side, ImageView target, File local) {
        requireMain();
        // Dropping the previous binding and image first means a rejected request still leaves the
        // view empty, and no older result can land on it.
        cancel(target);
        target.setImageDrawable(null);
        String scope = local == null ? source.scope() : "local-documents";
        if (closed || scope.isEmpty() || attachmentId == null
                || !attachmentId.matches("[0-9a-f]{32}")
                || side < 16 || side > 1024) {
            return;
        }
        Binding binding = new Binding(target, scope, attachmentId,
                side, local);
        targets.put(target, binding);
        target.addOnAttachStateChangeListener(binding);
        // A detached view waits for onViewAttachedToWindow to start its work.
        if (target.isAttachedToWindow()) {
            start(binding);
        }
    }

    private void start(Binding binding) {
        if (closed || binding.job != null
                || !validScope(binding.scope, binding.local)) {
            return;
        }
        // Views that ask for the same scope, id and side join the running job instead of decoding
        // the image again.
        Job existing = jobs.get(binding.key);
        if (existing != null) {
            existing.bindings.add(binding);
            binding.job = existing;
            return;
        }
        Job job = new Job(binding.scope, binding.attachmentId, binding.side, binding.key,
                binding.local);
        job.bindings.add(binding);
        binding.job = job;
        jobs.put(job.key, job);
        job.future = workers.submit(() -> {
            Bitmap bitmap = null;
            Exception error = null;
            try {
                // Resolving the file can be slow, so cancellation, close and scope are checked
                // again afterwards; returning here still reaches finally, which posts a finish
                // with no bitmap and no error.
                File file = job.local == null
                        ? source.authorizedFile(job.attachmentId)
                        : authorizedLocal(job.local);
                if (job.cancelled || closed
                        || !validScope(job.scope, job.local)) {
                    return;
                }
                // The cache is consulted only after the file has been authorized, so a cache hit
                // never skips that check.
                bitmap = cache.get(job.key);
                if (bitmap == null) {
                    bitmap = source.decode(file, job.side);
                    if (bitmap == null) {
                        throw new IOException("Image decode failed");
                    }
                    // A bitmap larger than the whole budget is still delivered but is never
                    // cached.
                    if (!job.cancelled && !closed
                            && validScope(job.scope, job.local)
                            && bitmap.getAllocationByteCount()
                            <= cache.maxSize()) {
                        cache.put(job.key, bitmap);
                    }
                }
            } catch (Exception e) {
                error = e;
            } finally {
                final Bitmap result = bitmap;
                final Exception failure = error;
                main.post(() -> finish(job, result, failure));
            }
        });
    }

    private boolean validScope(String scope, File local) {
        // Local previews are never tied to the source's scope, while remote work stays valid only
        // as long as the source reports the same scope it started with.
        return local != null || scope.equals(source.scope());
    }

    private File authorizedLocal(File file) throws IOException {
        // Canonical paths resolve '..' and symbolic links, and the appended separator keeps a
        // sibling such as document-previews-old from passing the prefix test; files over 12 MiB
        // are refused.
        File root = new File(application.getCacheDir(), "document-previews")
                .getCanonicalFile();
        File canonical = file.getCanonicalFile();
        if (!canonical.getPath().startsWith(root.getPath() + File.separator)
                || !canonical.isFile()
                || canonical.length() > 12 * 1024 * 1024L) {
            throw new IOException("Invalid local preview");
        }
        return canonical;
    }

    private void finish(Job job, Bitmap bitmap, Exception error) {
        // A job cancelled by its last view, or replaced under the same key, is no longer the one
        // in the map, so its late result is dropped.
        if (jobs.get(job.key) != job) {
            return;
        }
        jobs.remove(job.key);
        boolean scoped = !closed && !job.cancelled
                && validScope(job.scope, job.local);
        if (error instanceof JazveSocialClient.ApiException) {
            int status = ((JazveSocialClient.ApiException) error).statusCode;
            // These statuses purge every cached side of the attachment and blank all views bound
            // to it.
            if (status == 401 || status == 403 || status == 404) {
                revoke(job.scope, job.attachmentId);
            }
        }
        for (Binding binding : new ArrayList<>(job.bindings)) {
            binding.job = null;
            ImageView target = binding.target.get();
            // A view is updated only if it is still bound to this exact binding and attached, so a
            // view rebound in the meantime keeps its newer request.
            if (target != null && targets.get(target) == binding
                    && target.isAttachedToWindow()) {
                if (scoped && error == null) {
                    target.setImageBitmap(bitmap);
                } else {
                    target.setImageDrawable(null);
                }
            }
        }
        job.bindings.clear();
    }

    private void revoke(String scope, String attachmentId) {
        String prefix = scope + "/" + attachmentId;
        // Cached keys have the form scope/id@side, and the loop rebuilds each full key as the
        // prefix, '@', and one of the strings getFilterKeys returns.
        ArrayList<String> keys = cache.getFilterKeys(prefix);
        if (keys != null) {
            for (String key : keys) {
                cache.remove(prefix + "@" + key);
            }
        }
        for (Map.Entry<ImageView, Binding> entry
                : new ArrayList<>(targets.entrySet())) {
            Binding binding = entry.getValue();
            if (binding.scope.equals(scope)
                    && binding.attachmentId.equals(attachmentId)) {
                entry.getKey().setImageDrawable(null);
            }
        }
    }

    /**
     * Detaching a view also ends its binding here, so a reattached view stays empty until load is
     * called again.
     */
    void cancel(ImageView target) {
        requireMain();
        Binding binding = targets.remove(target);
        if (binding == null) {
            return;
        }
        target.removeOnAttachStateChangeListener(binding);
        Job job = binding.job;
        binding.job = null;
        if (job != null) {
            job.bindings.remove(binding);
            // A shared job keeps running while any view still wants it; only the last view to
            // leave marks it cancelled and interrupts the worker, and the two-argument remove
            // leaves a newer job under the same key untouched.
            if (job.bindings.isEmpty()) {
                job.cancelled = true;
                jobs.remove(job.key, job);
                if (job.future != null) {
                    job.future.cancel(true);
                }
            }
        }
    }

    void clear() {
        requireMain();
        for (ImageView target : new ArrayList<>(targets.keySet())) {
            cancel(target);
            target.setImageDrawable(null);
        }
        cache.evictAll();
    }

    void close() {
        requireMain();
        if (closed) {
            return;
        }
        closed = true;
        clear();
        // shutdownNow interrupts running decodes, and any finish callbacks they still post find
        // their jobs gone from the map and do nothing.
        workers.shutdownNow();
        application.unregisterComponentCallbacks(this);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
    }

    @Override
    public void onLowMemory() {
        cache.evictAll();
    }

    @Override
    public void onTrimMemory(int level) {
        // Evicts at the running-low level and at every more severe level, including when the UI is
        // hidden or the process is in the background.
        if (level >= TRIM_MEMORY_RUNNING_LOW) {
            cache.evictAll();
        }
    }

    private static void requireMain() {
        // jobs and targets are unsynchronized maps, so load, cancel, clear and close all insist on
        // the main thread.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            throw new IllegalStateException(
                    "Image bindings belong to the UI thread");
        }
    }

    private static final class Job {
        final String scope;
        final String attachmentId;
        final int side;
        final String key;
        final File local;
        final List<Binding> bindings = new ArrayList<>();
        Future<?> future;
        /**
         * Volatile because the worker reads it while the main thread sets it in cancel.
         */
        volatile boolean cancelled;

        Job(String scope, String attachmentId, int side, String key,
                File local) {
            this.scope = scope;
            this.attachmentId = attachmentId;
            this.side = side;
            this.key = key;
            this.local = local;
        }
    }

    private final class Binding implements View.OnAttachStateChangeListener {
        final File local;
        /**
         * Held weakly so that a binding kept by a job never keeps a discarded view alive.
         */
        final WeakReference<ImageView> target;
        final String scope;
        final String attachmentId;
        final int side;
        final String key;
        Job job;

        Binding(ImageView target, String scope, String attachmentId,
                int side, File local) {
            this.local = local;
            this.target = new WeakReference<>(target);
            this.scope = scope;
            this.attachmentId = attachmentId;
            this.side = side;
            // For scope local-documents and side 256 the key reads local-documents/<id>@256, and
            // both the job map and the cache use it.
            key = scope + "/" + attachmentId + "@" + side;
        }

        @Override
        public void onViewAttachedToWindow(View view) {
            start(this);
        }

        @Override
        public void onViewDetachedFromWindow(View view) {
            cancel((ImageView) view);
        }
    }
}
