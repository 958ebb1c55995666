package ru.mitabex.mytreecommon.util;

import javax.crypto.SecretKey;

public interface CryptoProvider {

    String encrypt(String orig, byte[] keyValue);

    String decrypt(String orig, byte[] keyValue);

    int getKeySize();

    SecretKey deriveKey(CharSequence keyString);

    // Password fields take at most as many characters as the key has bytes
    default int getMaxPasswordLength() {
        return getKeySize();
    }
}
