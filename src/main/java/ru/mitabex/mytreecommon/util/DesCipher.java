package ru.mitabex.mytreecommon.util;

import android.util.Base64;

import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

// DES keyed by the password's SHA-256 (DES ignores the low bit of each key byte, so raw password
// bytes would let "1235" open a file saved with "1234"); the cipher text is Base64 on one line.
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
            // Strict UTF-8: a wrong key that happens to leave valid padding still gives ""
            return StandardCharsets.UTF_8.newDecoder()
                    .decode(ByteBuffer.wrap(cipher.doFinal(Base64.decode(orig, Base64.NO_WRAP)))).toString();
        } catch (GeneralSecurityException | IllegalArgumentException | CharacterCodingException e) {
            return "";
        }
    }

    public static SecretKey deriveKey(CharSequence keyString) {
        byte[] password = (null == keyString ? "" : keyString.toString()).getBytes(StandardCharsets.UTF_8);
        try {
            return new SecretKeySpec(Arrays.copyOf(MessageDigest.getInstance("SHA-256").digest(password), 8), "DES");
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }
}
