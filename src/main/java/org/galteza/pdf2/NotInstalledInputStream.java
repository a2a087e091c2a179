package org.galteza.pdf2;

import java.io.IOException;
import java.io.InputStream;

/**
 * An InputStream used where the JPEG2000 decoder classes are
 * not available. Every attempt to read or skip throws an exception.
 */
class NotInstalledInputStream extends InputStream
{
  /**
   * One exception instance is created per stream and rethrown by every read and skip, so its stack
   * trace shows where the stream was created.
   */
  IOException notInstalledError = new IOException("Support classes for JPEG2000 decoding not installed");
  
  final PdfStream2 owner;
  
  NotInstalledInputStream(PdfStream2 owner) {
    this.owner = owner;
  }

  public long skip(long n) throws IOException {
    throw notInstalledError;
  }
  
  public int read() throws IOException {
    throw notInstalledError;
  }
  
  public int read(byte[] b) throws IOException {
    throw notInstalledError;
  }
  
  public int read(byte[] b, int off, int len) throws IOException {
    throw notInstalledError;
  }
}
