// Stand-in for Google Play licensing (not served by any registry): the members this app calls.
package com.google.android.vending.licensing;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES with a key made from the salt, the application id and the device id. Each value carries
 * its preference key, so a value copied under another key does not read back.
 */
public class AESObfuscator implements Obfuscator {
    private final SecretKeySpec secretKey;
    private final IvParameterSpec iv;

    public AESObfuscator(byte[] salt, String applicationId, String deviceId) {
        try {
            // This stub derives both the AES key and the IV from one PBKDF2WithHmacSHA1 output.
            // The Google Play licensing library instead uses a PBEWITHSHAAND256BITAES-CBC-BC key,
            // a fixed IV and a different plaintext prefix, so values written by one do not read
            // back in the other.
            SecretKeyFactory factory = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1");
            PBEKeySpec spec = new PBEKeySpec((applicationId + deviceId).toCharArray(), salt, 1024, 256);
            byte[] keyBytes = factory.generateSecret(spec).getEncoded();
            secretKey = new SecretKeySpec(keyBytes, 0, 16, "AES");
            iv = new IvParameterSpec(keyBytes, 16, 16);
        } catch (GeneralSecurityException e) {
            throw new RuntimeException(e);
        }
    }

    public String obfuscate(String original, String key) {
        if (original == null) return null;
        try {
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, secretKey, iv);
            byte[] plain = (key + "\n" + original).getBytes(StandardCharsets.UTF_8);
            return Base64.getEncoder().encodeToString(cipher.doFinal(plain));
        } catch (GeneralSecurityException e) {
            throw new RuntimeException(e);
        }
    }

    public String unobfuscate(String obfuscated, String key) throws ValidationException {
        if (obfuscated == null) return null;
        String plain;
        try {
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, secretKey, iv);
            plain = new String(cipher.doFinal(Base64.getDecoder().decode(obfuscated)), StandardCharsets.UTF_8);
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            throw new ValidationException(e.getMessage());
        }
        if (!plain.startsWith(key + "\n")) {
            throw new ValidationException("value not stored under " + key);
        }
        return plain.substring(key.length() + 1);
    }
}
