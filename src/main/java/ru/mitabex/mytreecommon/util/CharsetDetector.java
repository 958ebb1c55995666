package ru.mitabex.mytreecommon.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.nio.charset.CodingErrorAction;

/**
 * Picks the charset of a text file: a byte order mark (UTF-8, UTF-16LE, UTF-16BE) wins; otherwise
 * bytes that decode as strict UTF-8 are UTF-8, and anything else is windows-1251.
 */
public class CharsetDetector {

    public Charset detect(File file) {
        byte[] data;
        try (InputStream in = new FileInputStream(file)) {
            data = new byte[(int) Math.min(file.length(), Integer.MAX_VALUE)];
            int n = 0, r;
            while (n < data.length && (r = in.read(data, n, data.length - n)) > 0) n += r;
        } catch (IOException e) {
            return Charset.forName("UTF-8");
        }
        if (data.length >= 3 && (data[0] & 0xff) == 0xEF && (data[1] & 0xff) == 0xBB && (data[2] & 0xff) == 0xBF)
            return Charset.forName("UTF-8");
        if (data.length >= 2 && (data[0] & 0xff) == 0xFF && (data[1] & 0xff) == 0xFE) return Charset.forName("UTF-16LE");
        if (data.length >= 2 && (data[0] & 0xff) == 0xFE && (data[1] & 0xff) == 0xFF) return Charset.forName("UTF-16BE");
        try {
            Charset.forName("UTF-8").newDecoder().onMalformedInput(CodingErrorAction.REPORT)
                    .onUnmappableCharacter(CodingErrorAction.REPORT).decode(ByteBuffer.wrap(data));
            return Charset.forName("UTF-8");
        } catch (CharacterCodingException e) {
            return Charset.forName("windows-1251");
        }
    }
}
