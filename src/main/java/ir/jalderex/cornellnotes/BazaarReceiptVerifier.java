/*
 * Checks a Cafe Bazaar purchase receipt: the signed JSON text must verify against the given RSA
 * public key, and its fields must match the expected package, product and optional payload. Both
 * matchesPurchase overloads wrap one product id in a single-element list and delegate to
 * matchesAnyProduct. That method does all the work and returns false rather than throwing on any
 * bad input.
 */
package ir.jalderex.cornellnotes;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.Collection;
import java.util.Collections;

import org.json.JSONException;
import org.json.JSONObject;

final class BazaarReceiptVerifier {
    static boolean matchesPurchase(String signedData, byte[] signature,
                                   byte[] publicKey, String itemId,
                                   String packageName) {
        // A null payload means the payload field is not checked.
        return matchesPurchase(signedData, signature, publicKey, itemId,
                packageName, null);
    }

    static boolean matchesPurchase(String signedData, byte[] signature,
                                   byte[] publicKey, String itemId,
                                   String packageName,
                                   String developerPayload) {
        // A blank id is rejected here, because matchesAnyProduct only rejects an empty collection.
        if (itemId == null || itemId.trim().isEmpty()) return false;
        return matchesAnyProduct(signedData, signature, publicKey,
                Collections.singletonList(itemId), packageName, developerPayload);
    }

    // Verifies the RSA signature, then requires a purchased receipt (state 0) for
    // this package with one of the accepted product ids, an order id and a
    // purchase token, plus the developer payload when one is given.
    static boolean matchesAnyProduct(String signedData, byte[] signature,
                                     byte[] publicKey,
                                     Collection<String> acceptedItems,
                                     String packageName,
                                     String developerPayload) {
        if (signedData == null || signature == null || publicKey == null
                || signature.length == 0 || publicKey.length == 0
                || packageName == null || packageName.isEmpty()
                || acceptedItems == null || acceptedItems.isEmpty()) return false;
        try {
            Signature verifier = Signature.getInstance("SHA1withRSA");
            // publicKey holds an X.509 encoded RSA key; a malformed key raises a
            // GeneralSecurityException, caught below as false.
            verifier.initVerify(KeyFactory.getInstance("RSA")
                    .generatePublic(new X509EncodedKeySpec(publicKey)));
            // The signature covers the exact UTF-8 bytes of signedData, so the JSON is parsed only
            // after it verifies.
            verifier.update(signedData.getBytes(StandardCharsets.UTF_8));
            if (!verifier.verify(signature)) return false;
            JSONObject receipt = new JSONObject(signedData);
            Object rawItem = receipt.opt("productId");
            if (!(rawItem instanceof String)) return false;
            // The receipt's id is trimmed but the accepted ids are compared as given, so an
            // accepted id with surrounding spaces never matches.
            String receiptItem = ((String) rawItem).trim();
            if (receiptItem.isEmpty() || !acceptedItems.contains(receiptItem)) return false;
            Object state = receipt.opt("purchaseState");
            Object purchaseToken = receipt.opt("purchaseToken");
            Object orderId = receipt.opt("orderId");
            // An empty expected payload is treated like null and skips the check; otherwise the
            // receipt field must be a String equal to it.
            if (developerPayload != null && !developerPayload.isEmpty()) {
                Object acquiredPayload = receipt.opt("developerPayload");
                if (!(acquiredPayload instanceof String)
                        || !developerPayload.equals(acquiredPayload)) return false;
            }
            return packageName.equals(receipt.opt("packageName"))
                    && state instanceof Number
                    && ((Number) state).doubleValue() == 0.0
                    && orderId instanceof String
                    && !((String) orderId).trim().isEmpty()
                    && purchaseToken instanceof String
                    && !((String) purchaseToken).trim().isEmpty();
        } catch (GeneralSecurityException | JSONException ignored) {
            return false;
        }
    }

    private BazaarReceiptVerifier() {
    }
}
