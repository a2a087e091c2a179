/*
 * Tests two input streams in this package. ARC4InputStream decrypts the bytes it reads; the tests
 * cover its bulk and single-byte reads, skip, key-length checks and damage reporting.
 * SemiSeekableInputStream is tested with seeks both forward and back, including one too far back
 * that must fail.
 */
package org.galteza.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.junit.Test;

public class SeekableStreamsTest {

    /**
     * ISO-8859-1 maps each char to one byte, so key and text lengths in chars equal their lengths
     * in bytes.
     */
    private static byte[] bytes(String s) throws IOException {
        return s.getBytes("ISO-8859-1");
    }

    /**
     * Reads all the output either one read() at a time or in one bulk read, so both paths must
     * give the same bytes. The final read must return -1 at the end.
     */
    private static byte[] decrypt(String key, String text, boolean byByte) throws IOException {
        InputStream in = new ARC4InputStream(new ByteArrayInputStream(bytes(text)), bytes(key));
        byte[] out = new byte[text.length()];
        for (int i = 0; i < out.length; i++)
            out[i] = byByte ? (byte)in.read() : 0;
        if (!byByte)
            assertEquals(out.length, in.read(out));
        assertEquals(-1, in.read());
        return out;
    }

    @Test
    public void arc4() throws IOException {
        byte[] plaintext = { (byte)0xbb, (byte)0xf3, 0x16, (byte)0xe8, (byte)0xd9, 0x40, (byte)0xaf, 0x0a, (byte)0xd3 };
        assertArrayEquals(plaintext, decrypt("Key", "Plaintext", true));
        assertArrayEquals(plaintext, decrypt("Key", "Plaintext", false));
        byte[] pedia = { 0x10, 0x21, (byte)0xbf, 0x04, 0x20 };
        assertArrayEquals(pedia, decrypt("Wiki", "pedia", true));
        assertArrayEquals(pedia, decrypt("Wiki", "pedia", false));
        InputStream skipping = new ARC4InputStream(new ByteArrayInputStream(bytes("Plaintext")), bytes("Key"));
        // Skipping must still advance the key stream, so the byte read next is the fifth decrypted
        // byte.
        assertEquals(4, skipping.skip(4));
        // & 0xff turns the signed byte into read()'s 0 to 255 form.
        assertEquals(plaintext[4] & 0xff, skipping.read());
        // The loop tries key lengths 0 and 33, and the constructor must reject both.
        for (int len = 0; len <= 33; len += 33) {
            try {
                new ARC4InputStream(new ByteArrayInputStream(new byte[1]), new byte[len]);
                fail();
            }
            catch (IllegalArgumentException e) {
            }
        }
        // A one-element array, so the anonymous stream can read a flag that the test changes
        // later.
        final boolean[] damaged = { false };
        SeekableInputStream in = new SemiSeekableInputStream(new ByteArrayInputStream(new byte[1])) {
            public boolean isDamaged() {
                return damaged[0];
            }
        };
        ARC4InputStream arc4 = new ARC4InputStream(in, bytes("Key"));
        assertFalse(arc4.isDamaged());
        damaged[0] = true;
        // ARC4InputStream reports the wrapped stream's state at each call, not a value taken when
        // it was built.
        assertTrue(arc4.isDamaged());
    }

    @Test
    public void semiSeekable() throws IOException {
        byte[] data = new byte[3000];
        for (int i = 0; i < data.length; i++)
            data[i] = (byte)(i * 7);
        SemiSeekableInputStream in = new SemiSeekableInputStream(new ByteArrayInputStream(data), 1024);
        assertEquals(100, in.read(new byte[100], 0, 100));
        in.seek(10);
        assertEquals(data[10] & 0xff, in.read());
        // A forward seek past the bytes read so far must land exactly at 2000.
        in.seek(2000);
        assertEquals(2000, in.tell());
        assertEquals(data[2000] & 0xff, in.read());
        in.seek(1000);
        byte[] b = new byte[30];
        assertEquals(30, in.read(b, 0, 30));
        assertEquals(data[1000], b[0]);
        assertEquals(data[1029], b[29]);
        // skipped bytes can be sought back into
        assertEquals(1500, in.skip(1500));
        in.seek(2520);
        assertEquals(data[2520] & 0xff, in.read());
        try {
            // Position 0 is too far behind to return to, so this seek must fail.
            in.seek(0);
            fail();
        }
        catch (IOException e) {
        }
        in.close();
        // After close, reads must throw.
        try {
            in.read();
            fail();
        }
        catch (IOException e) {
        }
    }
}
