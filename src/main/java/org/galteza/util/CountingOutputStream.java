package org.galteza.util;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * A FilterOutputStream that counts the bytes written through it.
 */
public class CountingOutputStream extends FilterOutputStream {

    private long count;

    public CountingOutputStream(OutputStream out) {
        super(out);
    }

    /** Return the number of bytes written so far */
    public long tell() {
        return count;
    }

    public void write(int b) throws IOException {
        out.write(b);
        count++;
    }

    public void write(byte[] b, int off, int len) throws IOException {
        out.write(b, off, len);
        count += len;
    }

    /** Write the string as ISO-8859-1 bytes */
    public void write(String s) throws IOException {
        write(s.getBytes("ISO-8859-1"));
    }
}
