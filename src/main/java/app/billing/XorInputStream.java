/*
 * Wraps a stream and XORs each byte with a repeating key, indexed by the number of bytes already
 * delivered, so applying it twice with the same key restores the data. Both read methods advance
 * the same position, so single-byte and bulk reads can be mixed and stay aligned with the key.
 */
package app.billing;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

public class XorInputStream extends FilterInputStream {
    private final byte[] key;
    private final int keyLength;
    private int position;

    /**
     * key must be non-empty; a zero length makes the first modulo throw ArithmeticException.
     */
    public XorInputStream(InputStream in, byte[] key) {
        super(in);
        this.key = key;
        this.keyLength = key.length;
        this.position = 0;
    }

    public int read() throws IOException {
        int value = in.read();
        if (value != -1) {
            value ^= key[position % keyLength];
            position++;
        }
        return value;
    }

    public int read(byte[] b, int off, int len) throws IOException {
        int read = in.read(b, off, len);
        if (read > 0) {
            for (int i = off; i < off + read; i++) {
                // The key index continues from position: with a 3-byte key and 4 bytes already
                // read, the first byte of this read uses key[1].
                b[i] ^= key[(position + i - off) % keyLength];
            }
            position += read;
        }
        return read;
    }
}
