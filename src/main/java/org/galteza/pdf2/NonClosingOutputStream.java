package org.galteza.pdf2;

import java.io.FilterOutputStream;
import java.io.OutputStream;

/**
 * A FilterOutputStream whose close() does nothing, so the
 * underlying stream stays open.
 */
class NonClosingOutputStream extends FilterOutputStream
{
  final PdfStream2 owner;
  
  NonClosingOutputStream(PdfStream2 owner, OutputStream os) {
    super(os);
    this.owner = owner;
  }
  
  /**
   * Does nothing, not even flush, so the wrapped stream stays open and its caller keeps ownership
   * of it.
   */
  public void close() {
  }
}
