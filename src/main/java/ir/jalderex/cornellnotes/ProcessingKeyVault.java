/*
 * Encrypts and decrypts strings with an AES-256 GCM key kept in the Android keystore under one
 * fixed alias. encrypt creates the key on first use, while decrypt needs it to exist already. The
 * stored form is Base64 of the IV, a dot, then Base64 of the ciphertext with its tag; the dot
 * cannot clash, because Base64 output never contains one.
 */
package ir.jalderex.cornellnotes;

import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyStore;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

final class ProcessingKeyVault {
    private static final String KEYSTORE = "AndroidKeyStore";
    private static final String ALIAS = "jozvesho.processing.connection.v1";
    private static final String AES_GCM = "AES/GCM/NoPadding";
    private static final int GCM_TAG_BITS = 128;

    private ProcessingKeyVault() {
    }

    /**
     * Both methods are synchronized on the class, so two first calls cannot each generate a key
     * under the alias.
     */
    static synchronized String encrypt(String plainText) throws GeneralSecurityException, IOException {
        KeyStore keyStore = openStore();
        SecretKey key = (SecretKey) keyStore.getKey(ALIAS, null);
        if (key == null) {
            KeyGenerator generator = KeyGenerator.getInstance(
                    KeyProperties.KEY_ALGORITHM_AES,
                    KEYSTORE);
            generator.init(new KeyGenParameterSpec.Builder(
                    ALIAS,
                    KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                    .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                    .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                    .setKeySize(256)
                    .build());
            key = generator.generateKey();
        }
        Cipher cipher = Cipher.getInstance(AES_GCM);
        // No IV is passed, so the cipher picks a fresh one on every call; it is read back with
        // getIV and stored beside the ciphertext.
        cipher.init(Cipher.ENCRYPT_MODE, key);
        byte[] encrypted = cipher.doFinal(plainText.getBytes(StandardCharsets.UTF_8));
        return encode(cipher.getIV()) + "." + encode(encrypted);
    }

    static synchronized String decrypt(String encoded) throws GeneralSecurityException, IOException {
        // The -1 limit keeps empty trailing parts, so an input such as abc. still counts as two
        // parts rather than one.
        String[] parts = encoded.split("\\.", -1);
        if (parts.length != 2) {
            throw new GeneralSecurityException("Malformed stored connection");
        }
        KeyStore keyStore = openStore();
        SecretKey key = (SecretKey) keyStore.getKey(ALIAS, null);
        // A missing key is an error here rather than a reason to make a new one, because a new key
        // could not open text sealed with the old one.
        if (key == null) {
            throw new GeneralSecurityException("Device encryption key unavailable");
        }
        Cipher cipher = Cipher.getInstance(AES_GCM);
        byte[] iv;
        byte[] ciphertext;
        try {
            iv = Base64.decode(parts[0], Base64.NO_WRAP);
            ciphertext = Base64.decode(parts[1], Base64.NO_WRAP);
        } catch (IllegalArgumentException exception) {
            throw new GeneralSecurityException("Malformed stored connection", exception);
        }
        // doFinal checks the GCM tag, so altered data or a different key throws
        // AEADBadTagException instead of returning text.
        cipher.init(Cipher.DECRYPT_MODE, key, new GCMParameterSpec(GCM_TAG_BITS, iv));
        return new String(cipher.doFinal(ciphertext), StandardCharsets.UTF_8);
    }

    private static KeyStore openStore() throws GeneralSecurityException, IOException {
        KeyStore keyStore = KeyStore.getInstance(KEYSTORE);
        keyStore.load(null);
        return keyStore;
    }

    private static String encode(byte[] value) {
        return Base64.encodeToString(value, Base64.NO_WRAP);
    }
}
