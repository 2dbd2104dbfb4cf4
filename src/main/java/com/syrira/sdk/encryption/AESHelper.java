package com.syrira.sdk.encryption;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES-128 in CBC mode. The key is the first 16 bytes of the SHA-256 of the given bytes; each
 * value gets a random IV, stored in front of the cipher text, and comes out as one line of Base64.
 */
public class AESHelper {

    private static final String TRANSFORMATION = "AES/CBC/PKCS5Padding";
    private static final int IV_LENGTH = 16;

    private final SecretKeySpec mKey;
    private final SecureRandom mRandom = new SecureRandom();

    private AESHelper(SecretKeySpec key) {
        mKey = key;
    }

    public static AESHelper getInstance(byte[] key) {
        try {
            // SHA-256 gives 32 bytes and the first 16 make the AES-128 key, so a key of any length
            // works.
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(key);
            return new AESHelper(new SecretKeySpec(Arrays.copyOf(digest, 16), "AES"));
        } catch (GeneralSecurityException e) {
            // Every Java platform must provide SHA-256, so this is not expected to happen.
            throw new IllegalStateException(e);
        }
    }

    public String encrypt(String value) throws GeneralSecurityException {
        byte[] iv = new byte[IV_LENGTH];
        mRandom.nextBytes(iv);
        // Each call gets a new Cipher because Cipher objects are not thread-safe, while mKey is
        // shared.
        Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        cipher.init(Cipher.ENCRYPT_MODE, mKey, new IvParameterSpec(iv));
        byte[] encrypted = cipher.doFinal(value.getBytes(StandardCharsets.UTF_8));
        // The output is the IV followed by the cipher text. For example, a 5-byte value pads to 16
        // bytes, so the output is 32 bytes, or 44 Base64 characters.
        byte[] out = Arrays.copyOf(iv, IV_LENGTH + encrypted.length);
        System.arraycopy(encrypted, 0, out, IV_LENGTH, encrypted.length);
        return Base64.encodeToString(out, Base64.NO_WRAP);
    }

    /**
     * Returns an empty string for a value that this key did not encrypt.
     */
    public String decrypt(String value) {
        try {
            byte[] in = Base64.decode(value, Base64.NO_WRAP);
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            // The IV is the first 16 bytes. Shorter input throws IllegalArgumentException, which
            // the catch below takes.
            cipher.init(Cipher.DECRYPT_MODE, mKey, new IvParameterSpec(in, 0, IV_LENGTH));
            return new String(cipher.doFinal(in, IV_LENGTH, in.length - IV_LENGTH),
                    StandardCharsets.UTF_8);
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            // A value that encrypted the empty string also comes back as "", so callers cannot
            // tell the two cases apart.
            return "";
        }
    }
}
