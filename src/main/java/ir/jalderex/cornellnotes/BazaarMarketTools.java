package ir.jalderex.cornellnotes;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import com.farsitel.bazaar.ILoginCheckService;
import com.farsitel.bazaar.IUpdateCheckService;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;

final class BazaarMarketTools {
    private static final String MARKET = "com.farsitel.bazaar";
    private static final String UPDATE_ACTION = "com.farsitel.bazaar.service.UpdateCheckService.BIND";
    private static final String LOGIN_ACTION = "com.farsitel.bazaar.service.LoginCheckService.BIND";
    private static final long TIMEOUT_MS = 8000L;
    /**
     * One thread serves every binder call, so checks run one at a time and a slow service call
     * delays later ones; TIMEOUT_MS still ends each check after eight seconds.
     */
    private static final ExecutorService WORKER = Executors.newSingleThreadExecutor();
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    private BazaarMarketTools() {
    }

    static boolean isBazaarInstalled(Context context) {
        if (context == null) return false;
        try {
            // Both the launch intent and BazaarLifetimePurchase.isOfficialMarketInstalled must
            // pass; any exception from either counts as not installed.
            return context.getPackageManager().getLaunchIntentForPackage(MARKET) != null
                    && BazaarLifetimePurchase.isOfficialMarketInstalled(context);
        } catch (Exception ignored) {
            return false;
        }
    }

    static boolean openAppPage(Context context) {
        if (context == null) return false;
        String packageName = context.getPackageName();
        Intent marketIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("bazaar://details?id=" + packageName))
                .setPackage(MARKET);
        if (tryStart(context, marketIntent)) return true;

        // If no market activity accepts the deep link, the web page for the same package id is
        // tried with no package restriction, so any handler may open it.
        Intent webIntent = new Intent(Intent.ACTION_VIEW,
                Uri.parse("https://cafebazaar.ir/app/" + packageName));
        return tryStart(context, webIntent);
    }

    static boolean openUpdateModal(Context context) {
        if (context == null) return false;
        String packageName = context.getPackageName();
        Intent marketIntent = new Intent(Intent.ACTION_VIEW,
                Uri.parse("bazaar://details/modal?id=" + packageName))
                .setPackage(MARKET);
        if (tryStart(context, marketIntent)) return true;

        // Falls back to the plain details page, so false means neither the market nor a web
        // handler could be started.
        return openAppPage(context);
    }

    static boolean openRateComment(Context context) {
        if (context == null) return false;
        String packageName = context.getPackageName();
        Intent marketIntent = new Intent(Intent.ACTION_EDIT,
                Uri.parse("bazaar://details?id=" + packageName))
                .setPackage(MARKET);
        if (tryStart(context, marketIntent)) return true;

        return openAppPage(context);
    }

    static boolean openBazaarLogin(Context context) {
        if (context == null) return false;
        Intent marketIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("bazaar://login"))
                .setPackage(MARKET);
        if (tryStart(context, marketIntent)) return true;

        return openAppPage(context);
    }

    static void checkForUpdate(Context context, Consumer<Long> callback) {
        if (context == null || callback == null) return;
        // The application context is what the binding and callbacks hold for up to TIMEOUT_MS, so
        // an Activity passed in is not kept.
        Context app = context.getApplicationContext();
        if (!isBazaarInstalled(app)) {
            // Posted rather than called directly so the callback runs on the main thread, the same
            // as on the bound path.
            MAIN.post(() -> callback.accept(-1L));
            return;
        }
        long installed = installedVersionCode(app);
        bindOnce(app, UPDATE_ACTION, binder -> {
            IUpdateCheckService service = IUpdateCheckService.Stub.asInterface(binder);
            long available = service.getVersionCode(app.getPackageName());
            // -1 means no newer version or unknown: installed 41 with available 42 yields 42,
            // while 41, 40 or 0 from the service yield -1.
            return available > 0L && available > installed ? available : -1L;
        }, -1L, callback);
    }

    static void checkLoginStatus(Context context, Consumer<Boolean> callback) {
        if (context == null || callback == null) return;
        Context app = context.getApplicationContext();
        if (!isBazaarInstalled(app)) {
            // null signals an unknown state, distinct from a false answer from the service.
            MAIN.post(() -> callback.accept(null));
            return;
        }
        bindOnce(app, LOGIN_ACTION, binder ->
                ILoginCheckService.Stub.asInterface(binder).isLoggedIn(), null, callback);
    }

    private interface BinderCall<T> {
        T call(IBinder binder) throws Exception;
    }

    private static long installedVersionCode(Context context) {
        try {
            PackageInfo info = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0);
            // getLongVersionCode exists from API 28; older releases only expose the int
            // versionCode. Returning 0 on failure makes any positive available code count as
            // newer.
            return Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                    ? info.getLongVersionCode()
                    : info.versionCode;
        } catch (Exception ignored) {
            return 0L;
        }
    }

    // Binds to the market service once, runs the call off the main thread and
    // delivers exactly one result (or the fallback) on the main thread.
    private static <T> void bindOnce(Context app, String action, BinderCall<T> call,
                                     T fallback, Consumer<T> callback) {
        // One instance per request; its monitor guards finished and bound, so whichever of result,
        // timeout, disconnect or bind failure comes first wins and the rest are ignored.
        class OneShot implements ServiceConnection {
            final Runnable timeout = () -> finish(fallback);
            boolean finished;
            boolean bound;

            void start() {
                boolean ok;
                synchronized (this) {
                    if (finished) return;
                    try {
                        Intent service = new Intent(action).setPackage(MARKET);
                        ok = app.bindService(service, this, Context.BIND_AUTO_CREATE);
                    } catch (SecurityException | IllegalArgumentException ignored) {
                        ok = false;
                    }
                    bound = ok;
                }
                // The timeout is armed only after a successful bind, outside the lock; a failed
                // bind finishes at once with the fallback.
                if (ok) MAIN.postDelayed(timeout, TIMEOUT_MS);
                else finish(fallback);
            }

            void finish(T result) {
                boolean shouldUnbind;
                synchronized (this) {
                    if (finished) return;
                    finished = true;
                    // bound is cleared under the lock so only one caller ever unbinds.
                    shouldUnbind = bound;
                    bound = false;
                }
                MAIN.removeCallbacks(timeout);
                if (shouldUnbind) {
                    try {
                        app.unbindService(this);
                    } catch (IllegalArgumentException ignored) {
                    }
                }
                // Always posted, so the callback runs on the main thread even when finish is
                // reached from the worker.
                MAIN.post(() -> callback.accept(result));
            }

            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                synchronized (this) {
                    // A connection arriving after the result was delivered is released and
                    // ignored; unbinding a connection that is no longer registered throws
                    // IllegalArgumentException, which is swallowed.
                    if (finished) {
                        try {
                            app.unbindService(this);
                        } catch (IllegalArgumentException ignored) {
                        }
                        return;
                    }
                }
                // The binder call may block, so it runs on WORKER; any throwable, including a
                // remote failure, yields the fallback.
                WORKER.execute(() -> {
                    try {
                        finish(call.call(service));
                    } catch (Throwable ignored) {
                        finish(fallback);
                    }
                });
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                finish(fallback);
            }

            @Override
            public void onNullBinding(ComponentName name) {
                finish(fallback);
            }

            @Override
            public void onBindingDied(ComponentName name) {
                finish(fallback);
            }
        }
        OneShot shot = new OneShot();
        // Binding and the timeout bookkeeping start on the main thread; from any other thread
        // start is posted there.
        if (Looper.myLooper() == Looper.getMainLooper()) shot.start();
        else MAIN.post(shot::start);
    }

    private static boolean tryStart(Context context, Intent intent) {
        try {
            if (!(context instanceof Activity)) {
                // Starting an activity from a non-Activity context requires a new task.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }
            context.startActivity(intent);
            return true;
        } catch (ActivityNotFoundException | SecurityException ignored) {
            return false;
        }
    }
}
