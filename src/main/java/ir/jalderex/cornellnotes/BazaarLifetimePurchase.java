/*
 * Wraps the Bazaar in-app billing service for a lifetime product and three subscription plans:
 * catalog lookup, buy intents, restoring owned purchases and checking receipts. Every billing call
 * goes through request, which binds the market's service on the main thread, runs one Request on
 * the shared worker pool and posts a single Result back to the main thread. Receipts are checked
 * locally against an allowed product list, and subscription receipts are also confirmed through
 * JazveSocialClient, which supplies a server-side expiry. Failures reach callers as a null value
 * plus a message, never as an exception.
 */
package ir.jalderex.cornellnotes;

import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Base64;

import com.android.vending.billing.IInAppBillingService;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.security.MessageDigest;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

final class BazaarLifetimePurchase {
    /**
     * Product ids sent to the market; PRODUCT is also the fallback sku whenever a caller passes a
     * null or blank id.
     */
    static final String PRODUCT = "jozvesho_lifetime";
    static final String SUB_MONTHLY = "jozvesho_sub_monthly";
    static final String SUB_QUARTERLY = "jozvesho_sub_quarterly";
    static final String SUB_YEARLY = "jozvesho_sub_yearly";
    /**
     * Fixed order of subscription plans; queryCatalog returns plans in this order, and
     * subscription verification accepts only these ids.
     */
    static final List<String> SUBSCRIPTION_PRODUCTS = Collections.unmodifiableList(
        Arrays.asList(SUB_MONTHLY, SUB_QUARTERLY, SUB_YEARLY));
    /**
     * Product type strings sent to the market; everywhere else, any value other than exactly
     * TYPE_SUBS is treated as TYPE_INAPP.
     */
    static final String TYPE_INAPP = "inapp";
    static final String TYPE_SUBS = "subs";
    private static final String MARKET = "com.farsitel.bazaar";
    /**
     * Sixty-four lowercase hex digits, compared with the SHA-256 of each market signer's encoded
     * public key in isOfficialMarketInstalled.
     */
    private static final String MARKET_PIN =
        "1359d65c0ad0c301ff8a60471fb314cb331c47999075b0c25b04cacd19799a56";
    private static final String ACTION = "ir.cafebazaar.pardakht.InAppBillingService.BIND";
    private static final String SERVICE_CLASS = MARKET + ".inappbilling.service.InAppBillingService";
    /**
     * Billing API version passed to every service call.
     */
    private static final int VERSION = 3;
    /**
     * Response codes understood from the market's RESPONSE_CODE; requireSuccess maps each to a
     * user message, and unknown codes fall through to a generic failure.
     */
    private static final int USER_CANCELED = 1;
    private static final int BILLING_UNAVAILABLE = 3;
    private static final int ITEM_UNAVAILABLE = 4;
    private static final int DEVELOPER_ERROR = 5;
    private static final int BILLING_ERROR = 6;
    private static final int ITEM_ALREADY_OWNED = 7;
    private static final int ITEM_NOT_OWNED = 8;
    private static final int BILLING_OK = 0;
    /**
     * Static two-thread pool shared by all instances; it runs service operations and receipt
     * confirmation so they stay off the main thread.
     */
    private static final ExecutorService BILLING_WORKER =
        Executors.newFixedThreadPool(2);

    private final Context context;
    /**
     * Every Result except the early refusals in request is delivered through this main-thread
     * handler.
     */
    private final Handler main = new Handler(Looper.getMainLooper());

    /**
     * Keeps only the application context, because bindings and worker tasks can outlive the
     * caller's Activity.
     */
    BazaarLifetimePurchase(Context context) {
        this.context = context.getApplicationContext();
    }

    /**
     * Immutable view of one market catalog entry; missing title, price or description fields are
     * stored as empty strings, never null.
     */
    static final class ProductDetails {
        final String productId;
        final String type;
        final String title;
        final String price;
        final String description;

        ProductDetails(String productId, String type, String title, String price,
                       String description) {
            this.productId = productId;
            this.type = type;
            this.title = title;
            this.price = price;
            this.description = description;
        }

        boolean isSubscription() { return TYPE_SUBS.equals(type); }
    }

    static final class TrialInfo {
        final boolean available;
        final int trialPeriodDays;

        TrialInfo(boolean available, int trialPeriodDays) {
            this.available = available;
            // Clamps negative day counts to zero, so trialPeriodDays is never negative; for
            // example, -5 becomes 0.
            this.trialPeriodDays = Math.max(0, trialPeriodDays);
        }
    }

    /**
     * Callback contract: value is null whenever error is non-null. In buy, both may also be null
     * when the item is already owned.
     */
    interface Result<T> { void receive(T value, String error); }
    /**
     * Work run on a billing worker thread against the bound service; any exception it throws
     * becomes the callback error.
     */
    interface Request<T> { T run(IInAppBillingService billing) throws Exception; }

    /**
     * Returns only the lifetime entry of the full catalog; a failed catalog yields a null value
     * with the catalog's error.
     */
    void queryDetails(Result<ProductDetails> result) {
        queryCatalog((catalog, error) -> result.receive(
            catalog == null ? null : catalog.lifetime, error));
    }

    void queryCatalog(Result<Catalog> result) {
        request(billing -> {
            // Unlike subscriptions, missing in-app support fails the whole catalog with a
            // localized message.
            requireBillingSupported(billing, TYPE_INAPP);
            List<ProductDetails> inApp = fetchSkuDetails(billing, TYPE_INAPP,
                Collections.singletonList(PRODUCT));
            // Stays null when the market does not list PRODUCT; the catalog is still returned,
            // just without a lifetime entry.
            ProductDetails lifetime = null;
            for (ProductDetails item : inApp) {
                if (PRODUCT.equals(item.productId)) { lifetime = item; break; }
            }
            // Subscriptions are offered only when the market supports them and
            // subscriptionVerificationReady also agrees. Otherwise the catalog has an empty plan
            // list and no trial.
            boolean subsSupported =
                billing.isBillingSupported(VERSION, context.getPackageName(), TYPE_SUBS)
                    == BILLING_OK && subscriptionVerificationReady();
            List<ProductDetails> subscriptions = new ArrayList<>();
            TrialInfo trial = new TrialInfo(false, 0);
            if (subsSupported) {
                try {
                    List<ProductDetails> fetched = fetchSkuDetails(billing, TYPE_SUBS,
                        SUBSCRIPTION_PRODUCTS);
                    // Reorders fetched plans into SUBSCRIPTION_PRODUCTS order and drops unknown
                    // ids; a plan the market omits is simply absent.
                    for (String id : SUBSCRIPTION_PRODUCTS) {
                        for (ProductDetails item : fetched) {
                            if (id.equals(item.productId)) {
                                subscriptions.add(item); break;
                            }
                        }
                    }
                } catch (Exception ignored) { }
                trial = queryTrialSubscription(billing);
            }
            return new Catalog(lifetime, subscriptions, trial, subsSupported);
        }, result);
    }

    /**
     * Result of queryCatalog; subscriptions is never null and trial defaults to no trial when null
     * is passed.
     */
    static final class Catalog {
        final ProductDetails lifetime;
        final List<ProductDetails> subscriptions;
        final TrialInfo trial;
        final boolean subsSupported;

        Catalog(ProductDetails lifetime, List<ProductDetails> subscriptions,
                TrialInfo trial, boolean subsSupported) {
            this.lifetime = lifetime;
            this.subscriptions = subscriptions == null
                ? Collections.emptyList()
                : Collections.unmodifiableList(subscriptions);
            this.trial = trial == null ? new TrialInfo(false, 0) : trial;
            this.subsSupported = subsSupported;
        }
    }

    /**
     * Queries sku details and parses each JSON entry. A non-OK response or missing DETAILS_LIST
     * gives an empty list, while an unparsable entry throws JSONException to the caller.
     */
    private List<ProductDetails> fetchSkuDetails(IInAppBillingService billing,
                                                 String type, List<String> skus)
        throws Exception {
        if (skus == null || skus.isEmpty()) return Collections.emptyList();
        Bundle products = new Bundle();
        products.putStringArrayList("ITEM_ID_LIST", new ArrayList<>(skus));
        Bundle response = billing.getSkuDetails(VERSION, context.getPackageName(),
            type, products);
        // A response code error returns an empty list rather than throwing; the caller sees it
        // only as missing products.
        if (responseCode(response) != BILLING_OK) return Collections.emptyList();
        ArrayList<String> details = response.getStringArrayList("DETAILS_LIST");
        if (details == null) return Collections.emptyList();
        List<ProductDetails> result = new ArrayList<>();
        for (String raw : details) {
            // Blank entries and entries without a productId are skipped instead of failing the
            // batch.
            if (raw == null || raw.trim().isEmpty()) continue;
            JSONObject item = new JSONObject(raw);
            String productId = item.optString("productId", "").trim();
            if (productId.isEmpty()) continue;
            result.add(new ProductDetails(productId, type,
                item.optString("title", ""),
                item.optString("price", ""),
                item.optString("description", "")));
        }
        return result;
    }

    /**
     * Reads trial availability from top-level bundle keys, then from the TRIAL_SUBSCRIPTION_DATA
     * JSON. Any failure or Throwable means no trial.
     */
    private TrialInfo queryTrialSubscription(IInAppBillingService billing) {
        try {
            Bundle response = billing.checkTrialSubscription(context.getPackageName());
            if (response == null || responseCode(response) != BILLING_OK) {
                return new TrialInfo(false, 0);
            }
            // The inner getBoolean supplies the default only when isAvailable is absent. An
            // explicit false for isAvailable is still rechecked from the JSON data.
            boolean available = response.getBoolean("isAvailable",
                response.getBoolean("isTrialSubscriptionAvailable", false));
            int days = response.getInt("trialPeriodDays", 0);
            if (!available) {
                String raw = response.getString("TRIAL_SUBSCRIPTION_DATA");
                if (raw != null && !raw.trim().isEmpty()) {
                    JSONObject data = new JSONObject(raw);
                    available = data.optBoolean("isAvailable",
                        data.optBoolean("isTrialSubscriptionAvailable", false));
                    // The bundle's day count wins unless it is zero or negative. For example,
                    // bundle days 0 and JSON {"isAvailable":true,"trialPeriodDays":7} give
                    // TrialInfo(true, 7).
                    if (days <= 0) days = data.optInt("trialPeriodDays", 0);
                }
            }
            return new TrialInfo(available, days);
        } catch (Throwable unexpected) {
            return new TrialInfo(false, 0);
        }
    }

    /**
     * Raw purchase JSON and Base64 signature from the market, with optional server-confirmed
     * subscription details.
     */
    static final class Receipt {
        final String data;
        final String signature;
        final String type;
        /**
         * Zero means no server confirmation yet; confirmReceipt sends only zero-expiry
         * subscription receipts to the server.
         */
        final long expiresAtMillis;
        /**
         * Null when the server gave no boolean auto_renewing, as opposed to autoRenewing(), which
         * reads the market's purchase JSON.
         */
        final Boolean serverAutoRenewing;

        Receipt(String data, String signature) {
            this(data, signature, TYPE_INAPP);
        }

        Receipt(String data, String signature, String type) {
            this(data, signature, type, 0L);
        }

        Receipt(String data, String signature, String type, long expiresAtMillis) {
            this(data, signature, type, expiresAtMillis, null);
        }

        Receipt(String data, String signature, String type, long expiresAtMillis,
                Boolean serverAutoRenewing) {
            this.data = data;
            this.signature = signature;
            // Normalizes the type: only the exact string TYPE_SUBS stays a subscription, so "SUBS"
            // or null become TYPE_INAPP.
            this.type = TYPE_SUBS.equals(type) ? TYPE_SUBS : TYPE_INAPP;
            this.expiresAtMillis = expiresAtMillis;
            this.serverAutoRenewing = serverAutoRenewing;
        }

        boolean isSubscription() { return TYPE_SUBS.equals(type); }

        String productId() { return field("productId"); }

        String orderId() { return field("orderId"); }

        String purchaseToken() { return field("purchaseToken"); }

        Boolean autoRenewing() {
            if (data == null || data.isEmpty()) return null;
            try {
                JSONObject object = new JSONObject(data);
                // Returns null rather than false when the key is absent, so callers can tell an
                // unknown state apart.
                return object.has("autoRenewing")
                    ? object.optBoolean("autoRenewing")
                    : null;
            } catch (Exception unreadable) {
                return null;
            }
        }

        /**
         * Reads a string field from the purchase JSON, trimmed; empty data, a missing key and
         * unparsable JSON all yield an empty string.
         */
        private String field(String name) {
            if (data == null || data.isEmpty()) return "";
            try {
                return new JSONObject(data).optString(name, "").trim();
            } catch (Exception unreadable) {
                return "";
            }
        }
    }

    /**
     * Launch handle returned by buy; exactly one field is set, depending on whether the market
     * returned a PendingIntent or a plain Intent.
     */
    static final class BuyFlow {
        final PendingIntent pendingIntent;
        final Intent intent;

        BuyFlow(PendingIntent pendingIntent, Intent intent) {
            this.pendingIntent = pendingIntent;
            this.intent = intent;
        }
    }

    void buy(Result<BuyFlow> result) {
        buy(PRODUCT, TYPE_INAPP, result);
    }

    /**
     * Starts a purchase. A blank id falls back to PRODUCT and an unknown type falls back to
     * TYPE_INAPP, so buy("  ", "SUBS", r) buys the lifetime product.
     */
    void buy(String productId, String productType, Result<BuyFlow> result) {
        String sku = productId == null || productId.trim().isEmpty()
            ? PRODUCT : productId.trim();
        String type = TYPE_SUBS.equals(productType) ? TYPE_SUBS : TYPE_INAPP;
        // Computed on the calling thread before binding; the same payload is later required by
        // verifiedNewPurchase.
        String payload = LifetimeAccess.purchasePayload(context);
        request(billing -> {
            requireBillingSupported(billing, type);
            // Subscription buys stop before any payment UI when server verification isn't ready,
            // since the receipt could not be confirmed afterwards.
            if (TYPE_SUBS.equals(type) && !subscriptionVerificationReady()) {
                throw new IOException("فروش اشتراک تا اتصال حساب و فعال شدن اعتبارسنجی بازار آماده نیست؛ پرداختی شروع نشد.");
            }
            boolean v2 = false;
            try {
                // Older market versions may lack getPurchaseConfig or throw; any failure falls
                // back to the original getBuyIntent call.
                Bundle config = billing.getPurchaseConfig(VERSION);
                v2 = config != null && config.getBoolean("INTENT_V2_SUPPORT", false);
            } catch (Throwable unsupported) { v2 = false; }
            Bundle intent = v2
                ? billing.getBuyIntentV2(VERSION, context.getPackageName(), sku, type, payload)
                : billing.getBuyIntent(VERSION, context.getPackageName(), sku, type, payload);
            // Already owned returns a null flow with no error. Callers must treat that pair as
            // "restore instead", not as a failure.
            if (responseCode(intent) == ITEM_ALREADY_OWNED) return null;
            requireSuccess(intent);
            Object extra = intent.getParcelable("BUY_INTENT");
            // The returned intent is used only if it comes from the market package: a
            // PendingIntent by its creator package, a plain Intent by its target package or
            // component.
            if (extra instanceof PendingIntent) {
                PendingIntent pending = (PendingIntent) extra;
                if (!MARKET.equals(pending.getCreatorPackage())) {
                    throw new IOException("Invalid payment intent");
                }
                return new BuyFlow(pending, null);
            }
            if (extra instanceof Intent) {
                Intent actual = (Intent) extra;
                String pkg = actual.getPackage();
                if (pkg == null && actual.getComponent() != null) {
                    pkg = actual.getComponent().getPackageName();
                }
                if (!MARKET.equals(pkg)) {
                    throw new IOException("Invalid payment intent");
                }
                return new BuyFlow(null, actual);
            }
            // Reached when BUY_INTENT is missing or of another type; because the message has no
            // Arabic-script text, request replaces it with its generic localized error.
            throw new IOException("Invalid payment intent");
        }, result);
    }

    /**
     * True only when the account state is known, the client is signed in and the public config
     * enables billing verification. Any exception yields false.
     */
    private boolean subscriptionVerificationReady() {
        try {
            JazveSocialClient client = new JazveSocialClient(context);
            return JazveAccountState.known(context)
                && client.signedIn()
                && client.publicConfig().optBoolean("billing_verification_available",
                    false);
        } catch (Exception unavailable) {
            return false;
        }
    }

    /**
     * Confirms a subscription receipt through the server and returns a copy with the server
     * expiry. In-app receipts pass through unchanged, and inactive or already-expired
     * subscriptions give null.
     */
    private Receipt confirmSubscription(Receipt receipt) throws Exception {
        if (!receipt.isSubscription()) return receipt;
        JazveSocialClient client = new JazveSocialClient(context);
        // Throws rather than returning null, so a signed-out user aborts the whole restore scan
        // with this localized message.
        if (!client.signedIn()) {
            throw new IOException("برای بررسی اعتبار اشتراک، با همان حساب دانشجویی وارد شو و بازیابی خرید را بزن.");
        }
        JSONObject request = new JSONObject()
            .put("data", receipt.data)
            .put("signature", receipt.signature)
            .put("type", receipt.type);
        JSONObject response = client.request("POST", "/v1/billing/verify", request);
        if (!response.optBoolean("active", false)) return null;
        // A missing expires_at_ms reads as 0, which fails the next check, so an active response
        // without an expiry still yields null.
        long expiresAt = response.optLong("expires_at_ms", 0L);
        if (expiresAt <= System.currentTimeMillis()) return null;
        // Only a JSON boolean is kept; strings or numbers become null.
        Object autoRenewing = response.opt("auto_renewing");
        return new Receipt(receipt.data, receipt.signature, receipt.type, expiresAt,
            autoRenewing instanceof Boolean ? (Boolean) autoRenewing : null);
    }

    /**
     * Checks a receipt on the worker pool without binding the market service, and posts the
     * outcome to the main thread.
     */
    void confirmReceipt(Receipt receipt, Result<Receipt> result) {
        BILLING_WORKER.execute(() -> {
            try {
                // The local signature and product check comes first; a null receipt or a failed
                // check ends with the localized invalid-receipt error.
                if (receipt == null || !verifies(context, receipt.data,
                    receipt.signature, receipt.type)) {
                    throw new IOException("رسید خرید معتبر نیست.");
                }
                // Only subscriptions lacking a server expiry reach the server; receipts already
                // carrying expiresAtMillis are returned as they are.
                Receipt confirmed = receipt.isSubscription()
                    && receipt.expiresAtMillis <= 0L
                    ? confirmSubscription(receipt) : receipt;
                main.post(() -> result.receive(confirmed, confirmed == null
                    ? "اشتراک فعال یافت نشد؛ در صورت خرید جدید بازیابی را دوباره امتحان کن."
                    : null));
            } catch (Exception failure) {
                String detail = failure.getMessage();
                // Messages containing Arabic-script characters (U+0600 to U+06FF) are shown as
                // given; others, such as English IOException texts, are replaced with a generic
                // localized message.
                if (detail == null || !detail.matches(".*[\\u0600-\\u06FF].*")) {
                    detail = "اعتبار خرید بررسی نشد؛ بازیابی خرید را بزن.";
                }
                final String message = detail;
                main.post(() -> result.receive(null, message));
            }
        });
    }

    /**
     * Lifetime ownership is checked first and wins. Subscriptions are searched only when the
     * lifetime product isn't found and the market supports them.
     */
    void restore(Result<Receipt> result) {
        request(billing -> {
            requireBillingSupported(billing, TYPE_INAPP);
            Receipt lifetime = findOwnedPurchase(billing, TYPE_INAPP);
            if (lifetime != null) return lifetime;
            if (billing.isBillingSupported(VERSION, context.getPackageName(), TYPE_SUBS)
                == BILLING_OK) {
                return findOwnedPurchase(billing, TYPE_SUBS);
            }
            return null;
        }, result);
    }

    /**
     * Pages through owned purchases of one type and returns the first that verifies locally and,
     * for subscriptions, is confirmed active by the server.
     */
    private Receipt findOwnedPurchase(IInAppBillingService billing, String type)
        throws Exception {
        String continuation = null;
        // Remembers continuation tokens already requested so that a market repeating a token
        // cannot loop forever.
        HashSet<String> pages = new HashSet<>();
        do {
            Bundle response = billing.getPurchases(VERSION, context.getPackageName(),
                type, continuation);
            requireSuccess(response);
            ArrayList<String> data = response.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
            ArrayList<String> signatures = response.getStringArrayList(
                "INAPP_DATA_SIGNATURE_LIST");
            // Data and signatures are paired by index, so mismatched lengths fail the restore
            // instead of checking data against the wrong signature.
            if (data == null || signatures == null || data.size() != signatures.size()) {
                throw new IOException("Invalid purchase response");
            }
            for (int i = 0; i < data.size(); i++) {
                if (verifies(context, data.get(i), signatures.get(i), type)) {
                    // In-app receipts come back unchanged; a subscription the server reports
                    // inactive gives null and the scan moves on.
                    Receipt receipt = confirmSubscription(
                        new Receipt(data.get(i), signatures.get(i), type));
                    if (receipt != null) return receipt;
                }
            }
            // The loop continues only for a non-empty token seen for the first time. If the same
            // token "p2" comes twice, add fails, the loop stops and the check below throws.
            continuation = response.getString("INAPP_CONTINUATION_TOKEN");
        } while (continuation != null && !continuation.isEmpty()
            && pages.add(continuation));
        // Leaving the loop with a non-empty token can only mean a repeated page, since an
        // exhausted list ends with a null or empty token.
        if (continuation != null && !continuation.isEmpty()) {
            throw new IOException("Repeated purchase page");
        }
        return null;
    }

    boolean verified(String data, String signature) {
        return verifies(context, data, signature, TYPE_INAPP);
    }

    /**
     * Checks a fresh purchase against the current purchasePayload as well as its signature, unlike
     * verified and verifies, which pass no payload.
     */
    boolean verifiedNewPurchase(String data, String signature) {
        return verifiedNewPurchase(data, signature, PRODUCT, TYPE_INAPP);
    }

    boolean verifiedNewPurchase(String data, String signature, String productId,
                                String productType) {
        String payload = LifetimeAccess.purchasePayload(context);
        // A subscription id outside SUBSCRIPTION_PRODUCTS is rejected before any signature work.
        if (TYPE_SUBS.equals(productType)) {
            if (!SUBSCRIPTION_PRODUCTS.contains(productId)) return false;
            return verifiesProduct(context, data, signature,
                Collections.singletonList(productId), payload);
        }
        // For in-app purchases, the requested sku is the only allowed product, with a blank id
        // meaning PRODUCT.
        String sku = productId == null || productId.trim().isEmpty()
            ? PRODUCT : productId.trim();
        return verifiesProduct(context, data, signature,
            Collections.singletonList(sku), payload);
    }

    static boolean verifies(Context context, String data, String signature) {
        return verifies(context, data, signature, TYPE_INAPP);
    }

    static boolean verifies(Context context, String data, String signature,
                            String productType) {
        return verifies(context, data, signature, productType, null);
    }

    /**
     * Picks the allowed product list from the type: every subscription plan for TYPE_SUBS,
     * otherwise only PRODUCT.
     */
    private static boolean verifies(Context context, String data, String signature,
                                    String productType, String payload) {
        return verifiesProduct(context, data, signature,
            TYPE_SUBS.equals(productType)
                ? SUBSCRIPTION_PRODUCTS
                : Collections.singletonList(PRODUCT), payload);
    }

    /**
     * Delegates matching to BazaarReceiptVerifier with the decoded signature, allowed skus, this
     * app's package name and the payload. Invalid Base64 raises IllegalArgumentException, which
     * counts as not verified.
     */
    private static boolean verifiesProduct(Context context, String data,
                                           String signature,
                                           List<String> allowedSkus,
                                           String payload) {
        // No Bazaar public key is configured in this build, so nothing verifies.
        if (signature == null || "".isEmpty()) return false;
        try {
            return BazaarReceiptVerifier.matchesAnyProduct(data,
                Base64.decode(signature, Base64.DEFAULT),
                Base64.decode("", Base64.DEFAULT),
                allowedSkus, context.getPackageName(), payload);
        } catch (IllegalArgumentException malformed) { return false; }
    }

    /**
     * Fallback display titles for when the catalog lacks a product. An unknown id gets the generic
     * subscription title or the lifetime title, depending on subscription.
     */
    static String defaultPlanTitle(String productId, boolean subscription) {
        if (PRODUCT.equals(productId)) return "دسترسی دائمی جزوه شو";
        if (SUB_MONTHLY.equals(productId)) return "اشتراک ماهانه (۳۰ روزه)";
        if (SUB_QUARTERLY.equals(productId)) return "اشتراک فصلی (۹۰ روزه)";
        if (SUB_YEARLY.equals(productId)) return "اشتراک سالانه (۳۶۵ روزه)";
        return subscription ? "اشتراک فعال کافه بازار" : "دسترسی دائمی جزوه شو";
    }

    /**
     * Throws a localized message that tells the user to update the market; the text depends on
     * whether subscriptions or in-app billing is missing.
     */
    private void requireBillingSupported(IInAppBillingService billing, String type)
        throws Exception {
        if (billing.isBillingSupported(VERSION, context.getPackageName(), type)
            != BILLING_OK) {
            String message = TYPE_SUBS.equals(type)
                ? "نسخه کافه بازار روی گوشی شما از سرویس اشتراک پشتیبانی نمی کند؛ لطفا کافه بازار را به روزرسانی کن."
                : "نسخه کافه بازار روی گوشی شما از پرداخت درون برنامه ای پشتیبانی نمی کند؛ لطفا بازار را به روزرسانی کن.";
            throw new IOException(message);
        }
    }

    /**
     * Returns -1 for a null bundle or a non-numeric code, so requireSuccess reports both as a
     * generic failure. An Integer 7 gives 7, while a String "0" gives -1.
     */
    private static int responseCode(Bundle bundle) {
        if (bundle == null) return -1;
        Object value = bundle.get("RESPONSE_CODE");
        return value instanceof Number ? ((Number) value).intValue() : -1;
    }

    /**
     * Returns normally only for BILLING_OK; each known failure code throws its own localized
     * message.
     */
    private static void requireSuccess(Bundle bundle) throws IOException {
        int code = responseCode(bundle);
        if (code == BILLING_OK) return;
        if (code == USER_CANCELED) {
            throw new IOException("عملیات پرداخت توسط کاربر لغو شد.");
        }
        if (code == BILLING_UNAVAILABLE) {
            throw new IOException("نسخه کافه بازار روی گوشی نیاز به به روزرسانی دارد.");
        }
        if (code == ITEM_UNAVAILABLE) {
            throw new IOException("این محصول در حال حاضر در کافه بازار در دسترس نیست.");
        }
        if (code == DEVELOPER_ERROR) {
            throw new IOException("تنظیمات پرداخت یا امضای این نسخه در پیشخان کافه بازار تایید نشده است.");
        }
        if (code == BILLING_ERROR) {
            throw new IOException("خطا در انجام عملیات پرداخت کافه بازار. دوباره امتحان کن.");
        }
        if (code == ITEM_NOT_OWNED) {
            throw new IOException("این محصول در مالکیت حساب کافه بازار شما نیست.");
        }
        // Unknown codes, including -1, produce an English message that request then swaps for its
        // generic localized error.
        throw new IOException("Bazaar request failed (" + code + ")");
    }

    /**
     * Runs one operation against a bound market service and delivers one result through finish.
     * Binding always happens on the main thread, and the operation always runs on BILLING_WORKER.
     */
    private <T> void request(final Request<T> operation, final Result<T> result) {
        // Billing stays disabled while no Bazaar public key is configured.
        if ("".isEmpty()) {
            result.receive(null, "پرداخت بازار در این نسخه تنظیم نشده است.");
            return;
        }
        // The market's signing key must match the pin before anything is bound. This refusal, like
        // the one above, calls result synchronously on the caller's thread.
        if (!officialMarketInstalled()) {
            result.receive(null, "برای پرداخت، نسخه رسمی کافه بازار را نصب یا به روز کن.");
            return;
        }
        // Per-request connection state; finished and bound are read and changed under the object's
        // lock so a timeout, a disconnect and a completion can race without double delivery.
        class Connection implements ServiceConnection {
            volatile boolean finished;
            volatile boolean bound;
            /**
             * Timeout task posted when binding starts and removed once the service connects or the
             * request finishes.
             */
            final Runnable deadline = () -> finish(null,
                "اتصال به بازار برقرار نشد. دوباره امتحان کن.");

            /**
             * Idempotent: only the first call delivers a result and unbinds; later calls return at
             * once. The unbind decision is taken under the lock, while the unbind and the callback
             * run outside it.
             */
            void finish(T value, String error) {
                final boolean unbind;
                synchronized (this) {
                    if (finished) return;
                    finished = true;
                    unbind = bound;
                    bound = false;
                }
                main.removeCallbacks(deadline);
                if (unbind) {
                    try { context.unbindService(this); }
                    catch (IllegalArgumentException ignored) { }
                }
                result.receive(value, error);
            }

            /**
             * Does nothing if already finished. A false bindService result or a SecurityException
             * finishes immediately with a localized error and without unbinding.
             */
            void bind() {
                boolean attempted;
                synchronized (this) {
                    if (finished) return;
                    try {
                        attempted = context.bindService(new Intent(ACTION)
                                .setClassName(MARKET, SERVICE_CLASS), this,
                            Context.BIND_AUTO_CREATE);
                    } catch (SecurityException blocked) { attempted = false; }
                    bound = attempted;
                }
                // Allows twelve seconds for onServiceConnected; if nothing arrives, deadline
                // finishes with a connection error.
                if (attempted) main.postDelayed(deadline, 12000L);
                else finish(null, "برای پرداخت، کافه بازار را نصب یا به روز کن.");
            }

            @Override public void onServiceConnected(ComponentName name,
                                                     IBinder service) {
                // Cancels the timeout before the operation runs, so a slow operation is never cut
                // off by it.
                main.removeCallbacks(deadline);
                // A connection arriving after the timeout is unbound again; finish may already
                // have unbound it, hence the caught IllegalArgumentException.
                if (finished) {
                    try { context.unbindService(this); }
                    catch (IllegalArgumentException ignored) { }
                    return;
                }
                // The service call runs on the worker pool, and both success and failure are
                // posted back so finish runs on the main thread.
                BILLING_WORKER.execute(() -> {
                    try {
                        final T value =
                            operation.run(IInAppBillingService.Stub.asInterface(service));
                        main.post(() -> finish(value, null));
                    } catch (Exception failure) {
                        // Same Arabic-script test as confirmReceipt: localized messages from
                        // helpers such as requireSuccess reach the caller, while other text
                        // becomes a generic retry message.
                        String detail = failure.getMessage();
                        if (detail == null || !detail.matches(".*[\\u0600-\\u06FF].*")) {
                            detail = "پاسخ خرید بازار دریافت نشد. دوباره امتحان کن.";
                        }
                        final String message = detail;
                        main.post(() -> finish(null, message));
                    }
                });
            }

            /**
             * A lost connection ends the request with an error; if the result was already
             * delivered, finish ignores it.
             */
            @Override public void onServiceDisconnected(ComponentName name) {
                finish(null, "ارتباط با بازار قطع شد.");
            }

            /**
             * A null binding and a dead binding are handled exactly like a disconnect.
             */
            @Override public void onNullBinding(ComponentName name) {
                onServiceDisconnected(name);
            }

            @Override public void onBindingDied(ComponentName name) {
                onServiceDisconnected(name);
            }
        }
        final Connection connection = new Connection();
        // Binds directly when already on the main looper, otherwise posts the bind there.
        if (Looper.myLooper() == Looper.getMainLooper()) connection.bind();
        else main.post(connection::bind);
    }

    private boolean officialMarketInstalled() {
        return isOfficialMarketInstalled(context);
    }

    /**
     * True only if the market package exists and every signer's public-key SHA-256 equals
     * MARKET_PIN. A missing package, missing signers or any exception gives false.
     */
    static boolean isOfficialMarketInstalled(Context context) {
        try {
            PackageManager manager = context.getPackageManager();
            Signature[] signatures;
            // API 28 and later read signers from signingInfo; older versions use the deprecated
            // signatures field.
            if (Build.VERSION.SDK_INT >= 28) {
                PackageInfo info = manager.getPackageInfo(MARKET,
                    PackageManager.GET_SIGNING_CERTIFICATES);
                signatures = info.signingInfo.getApkContentsSigners();
            } else {
                PackageInfo info = manager.getPackageInfo(MARKET,
                    PackageManager.GET_SIGNATURES);
                signatures = info.signatures;
            }
            // An empty signer list counts as not installed, since the loop below would otherwise
            // return true without checking anything.
            if (signatures == null || signatures.length == 0) return false;
            CertificateFactory factory = CertificateFactory.getInstance("X.509");
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            for (Signature signature : signatures) {
                Certificate certificate =
                    factory.generateCertificate(new ByteArrayInputStream(
                        signature.toByteArray()));
                // Hashes the certificate's encoded public key, not the whole certificate.
                byte[] hash = digest.digest(
                    certificate.getPublicKey().getEncoded());
                // Builds lowercase hex two digits per byte; for example, byte 0xA3 becomes "a3",
                // matching the format of MARKET_PIN.
                StringBuilder value = new StringBuilder(64);
                for (byte item : hash) {
                    value.append(Character.forDigit((item >>> 4) & 0x0f, 16));
                    value.append(Character.forDigit(item & 0x0f, 16));
                }
                // A single mismatching signer rejects the market, even if other signers match.
                if (!MARKET_PIN.contentEquals(value)) return false;
            }
            return true;
        } catch (Exception ignored) { return false; }
    }
}
