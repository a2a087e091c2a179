package org.galteza.util;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Stream wrapper for decrypting given input using the ARC4/RC4/Arcfour
 * encryption method.
 */

public class ARC4InputStream extends FilterInputStream implements DamageSensing {

    private int[] s;
    private int x, y;
    
    public ARC4InputStream(InputStream in, byte[] key) {
        // A null key gives length 0, which the range check rejects before the key is read.
        this(in, key, 0, key==null ? 0 : key.length);
    }

    /**
     * Create an ARC4InputStream over incoming InputStream with 
     * key to decrypt with. Key can be between 1 and 32 bytes
     * long.
     */
    public ARC4InputStream(InputStream in, byte[] key, int off, int len) {
        super(in);
        if (len<1 || len>32)
            throw new IllegalArgumentException("number of bytes must be between 1 and 32");
        // These locals shadow the fields, so the fields x and y stay 0 after key setup, as the
        // keystream requires.
        int y, x;
        this.s = new int[256];
        for (int i = 0; i < s.length; i++) {
            this.s[i] = i;
        }
        y = x = 0;
        for(int i = 0; i < s.length; i++) {
            y = (key[off+x] & 0xFF) + s[i] + y;
            y %= 256;
            int tmp = s[i];
            s[i] = s[y];
            s[y] = tmp;
            // The key is reused cyclically: a 5-byte key feeds bytes 0..4, then 0..4 again, across
            // all 256 steps.
            x = (x + 1) % len;
        }
    }

    public int read() throws IOException {
        int v = super.read();
        // The keystream advances only when a byte actually arrives, so end of stream leaves the
        // cipher state unchanged.
        if (v < 0) {
            return v;
        }
        int a = s[x = (x + 1) & 0xff];
        y = (a + y) & 0xff;
        s[x] = s[y];
        s[y] = a;

        return (s[(s[x] + s[y]) & 0xff]) ^ v;
    }

    public int read(byte[] b) throws IOException {
        return read(b, 0, b.length);
    }

    public int read(byte[] b, int off, int len) throws IOException {
        for (int i = 0;i < len; i++) {
            int c = read();
            // At end of stream this returns the count already copied, or -1 if none.
            if (c < 0) {
                return (i == 0) ? c : i;
            }
            b[off + i] = (byte) c;
        }
        return len;
    }
    /**
     * Skipped bytes are read and decrypted, so the keystream stays in step with the ciphertext.
     */
    public long skip(long n) throws IOException {
        long i = 0;
        while (i < n && read() >= 0)
            i++;
        return i;
    }

    /**
     * The keystream state cannot be rewound, so mark and reset are not offered.
     */
    public boolean markSupported() {
        return false;
    }

    public boolean isDamaged() {
        return (in instanceof DamageSensing && ((DamageSensing)in).isDamaged());
    }
}
