/*
 * Reads a PFB font file as one continuous byte stream: each segment begins with a 0x80 marker, a
 * type byte and a four-byte length. The single-byte read() parses these headers as it goes and
 * counts down the bytes left in the current segment. The array reads are built on read(), so they
 * see the same stripped data.
 */
package org.galteza.pdf2;

import java.io.EOFException;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * An InputStream wrapped around a PFB (Printer Font Binary) file.
 * It strips the segment headers and returns the contents of the segments.
 */
final class PfbInputStream extends FilterInputStream
{
  /**
   * Bytes still unread in the current segment; zero means the next byte read must be a segment
   * header.
   */
  private int remaining = 0;
  
  PfbInputStream(InputStream in) {
    super(in);
  }
  
  public String toString() {
    return "pfb("+in+")";
  }

  public int read(byte[] b) throws IOException {
    return read(b, 0, b.length);
  }
  
  public int read(byte[] b, int off, int len) throws IOException {
    // A zero-length request returns 0 without touching the stream, as the InputStream contract
    // requires.
    if (len==0)
      return 0;
    int pos = 0;
    while (pos < len) {
      int i = read();
      if (i<0)
        break;
      b[off+pos++] = (byte)i;
    }
    // -1 is returned only when no byte at all could be read; a short count signals end of data on
    // the next call.
    return pos==0 ? -1 : pos;
  }

  public boolean markSupported() {
    // Mark and reset are turned off because segment headers are consumed while reading, and
    // replaying them would confuse the remaining count.
    return false;
  }

  public int read() throws IOException {
    while (remaining==0) {
      int i = in.read();
      if (i<0)
        return -1;
      if (i!=0x80)
        throw new IOException("Missing 0x80 marker: "+Integer.toHexString(i));
      i = in.read();
      // Types 1 and 2 are ASCII and binary data segments and are read alike; type 3 marks the end
      // of the file.
      if (i==1 || i==2)
        ;
      else if (i==3)
        return -1;
      else
        throw new IOException("Unknown PFB block "+i);
      // Segment length, four bytes little-endian
      remaining |= (i = in.read());
      if (i<0) throw new EOFException();
      remaining |= (i = in.read())<<8;
      if (i<0) throw new EOFException();
      remaining |= (i = in.read())<<16;
      if (i<0) throw new EOFException();
      remaining |= (i = in.read())<<24;
      if (i<0) throw new EOFException();
    }
    // Example: the header 0x80 0x01 0x10 0x00 0x00 0x00 sets remaining to 16, so the next 16 calls
    // pass bytes through before another header is parsed.
    remaining--;
    return in.read();
  }
}
