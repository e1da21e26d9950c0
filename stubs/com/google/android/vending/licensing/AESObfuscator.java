// Stand-in for the Google Play licensing library (LVL), which is not served: called members only.
package com.google.android.vending.licensing;

import android.util.Base64;

import java.nio.charset.StandardCharsets;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

/** Encrypts stored licence values with AES under a key bound to this app and device. */
public class AESObfuscator implements Obfuscator {
    /**
     * Derives an AES key from the app and device ids with PBKDF2, and encrypts each value with its
     * name in front. Unlike the licensing library, this stub adds no fixed header.
     */
    private static final byte[] IV = new byte[16];
    private final SecretKeySpec key;

    public AESObfuscator(byte[] salt, String applicationId, String deviceId) {
        try {
            PBEKeySpec spec = new PBEKeySpec((applicationId + deviceId).toCharArray(), salt, 1024, 256);
            byte[] raw = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1").generateSecret(spec).getEncoded();
            key = new SecretKeySpec(raw, "AES");
        } catch (Exception e) {
            throw new RuntimeException("Invalid environment", e);
        }
    }

    private Cipher cipher(int mode) throws Exception {
        Cipher c = Cipher.getInstance("AES/CBC/PKCS5Padding");
        c.init(mode, key, new IvParameterSpec(IV));
        return c;
    }

    @Override
    public String obfuscate(String original, String name) {
        if (original == null) return null;
        try {
            byte[] out = cipher(Cipher.ENCRYPT_MODE).doFinal((name + original).getBytes(StandardCharsets.UTF_8));
            return Base64.encodeToString(out, Base64.NO_WRAP);
        } catch (Exception e) {
            throw new RuntimeException("Invalid environment", e);
        }
    }

    @Override
    public String unobfuscate(String obfuscated, String name) throws ValidationException {
        if (obfuscated == null) return null;
        try {
            String plain = new String(cipher(Cipher.DECRYPT_MODE).doFinal(Base64.decode(obfuscated, Base64.DEFAULT)), StandardCharsets.UTF_8);
            if (!plain.startsWith(name)) throw new ValidationException("Header not found: " + obfuscated);
            return plain.substring(name.length());
        } catch (ValidationException e) {
            throw e;
        } catch (Exception e) {
            throw new ValidationException(e.getMessage() + ": " + obfuscated);
        }
    }
}
