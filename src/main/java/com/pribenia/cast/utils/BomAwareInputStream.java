package com.pribenia.cast.utils;

import java.io.IOException;
import java.io.InputStream;
import java.io.PushbackInputStream;

/**
 * An input stream that can drop a leading UTF-8 byte order mark, so that text decoders see only the text.
 */
public class BomAwareInputStream extends PushbackInputStream {
    private static final int[] UTF8_BOM = {0xEF, 0xBB, 0xBF};

    public BomAwareInputStream(InputStream in) {
        super(in, UTF8_BOM.length);
    }

    /** Skips a UTF-8 byte order mark at the start of the stream, if there is one. */
    public void skipBom() throws IOException {
        byte[] head = new byte[UTF8_BOM.length];
        int n = 0;
        int r;
        while (n < head.length && (r = read(head, n, head.length - n)) != -1) {
            n += r;
        }
        boolean bom = n == head.length;
        for (int i = 0; bom && i < head.length; i++) {
            bom = (head[i] & 0xFF) == UTF8_BOM[i];
        }
        if (!bom && n > 0) {
            unread(head, 0, n);
        }
    }
}
