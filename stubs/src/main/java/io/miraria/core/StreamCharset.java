// Stand-in for the host application's StreamCharset: a charset plus an optional byte order mark.
package io.miraria.core;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

import lombok.Getter;

@Getter
public final class StreamCharset {

    public static final StreamCharset UTF8 = new StreamCharset(StandardCharsets.UTF_8, null);
    public static final StreamCharset UTF8_BOM =
            new StreamCharset(StandardCharsets.UTF_8, new byte[] {(byte) 0xEF, (byte) 0xBB, (byte) 0xBF});

    private final Charset charset;
    private final byte[] byteOrderMark;

    private StreamCharset(Charset charset, byte[] byteOrderMark) {
        this.charset = charset;
        this.byteOrderMark = byteOrderMark;
    }

    public byte[] toBytes(String s) {
        var bytes = s.getBytes(charset);
        if (byteOrderMark == null) {
            return bytes;
        }
        var r = new byte[byteOrderMark.length + bytes.length];
        System.arraycopy(byteOrderMark, 0, r, 0, byteOrderMark.length);
        System.arraycopy(bytes, 0, r, byteOrderMark.length, bytes.length);
        return r;
    }
}
