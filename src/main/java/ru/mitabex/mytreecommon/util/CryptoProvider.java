package ru.mitabex.mytreecommon.util;

import javax.crypto.SecretKey;

public interface CryptoProvider {

    String encrypt(String orig, byte[] keyValue);

    String decrypt(String orig, byte[] keyValue);

    int getKeySize();

    SecretKey deriveKey(CharSequence keyString);

    // The password is the key itself, so it is as long as the key at most
    default int getMaxPasswordLength() {
        return getKeySize();
    }
}
