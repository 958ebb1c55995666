package ru.mitabex.mytreecommon.util;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

// DES with the password's bytes as the key; the cipher text is Base64 on one line.
public final class DesCipher {

    private static final String TRANSFORMATION = "DES/ECB/PKCS5Padding";

    private DesCipher() {
    }

    public static String encrypt(String orig, SecretKey key) {
        try {
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(Cipher.ENCRYPT_MODE, key);
            return Base64.encodeToString(cipher.doFinal(orig.getBytes(StandardCharsets.UTF_8)), Base64.NO_WRAP);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    // "" when the key is wrong or the text is no cipher text
    public static String decrypt(String orig, SecretKey key) {
        try {
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(Cipher.DECRYPT_MODE, key);
            return new String(cipher.doFinal(Base64.decode(orig, Base64.NO_WRAP)), StandardCharsets.UTF_8);
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            return "";
        }
    }

    public static SecretKey deriveKey(CharSequence keyString) {
        byte[] password = (null == keyString ? "" : keyString.toString()).getBytes(StandardCharsets.UTF_8);
        return new SecretKeySpec(Arrays.copyOf(password, 8), "DES");
    }
}
