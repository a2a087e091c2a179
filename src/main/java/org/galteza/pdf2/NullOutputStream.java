package org.galteza.pdf2;

import java.io.OutputStream;

/**
 * An OutputStream that discards everything written to it.
 */
 class NullOutputStream extends OutputStream
{
  final PdfStream2 owner;

  NullOutputStream(PdfStream2 owner) {
    this.owner = owner;
  }
  
  /**
   * No argument checks: any array, offset and length are accepted and ignored.
   */
  public void write(byte b[], int off, int len) {
  }

  public void write(byte b[]) {
  }

  public void write(int b) {
  }
}
