package org.galteza.pdf2;

import java.io.IOException;
import java.io.OutputStream;

/**
 * A reference "n g R" to the object that a DocumentWriter holds under number n.
 */
final class IndirectReference extends PdfObject {
  private final int number, generation;
  private final DocumentWriter writer;

  IndirectReference(int number, int generation, DocumentWriter writer) {
    this.number = number;
    this.generation = generation;
    this.writer = writer;
  }

  /** Return the object referred to, or null if there is none */
  PdfObject resolve() {
    return writer == null ? null : writer.getObject(number);
  }

  void writeTo(DocumentWriter pw, OutputStream os, EncryptionHandler eh, int obnumber, int gennumber) throws IOException {
    writeString(number + " " + generation + " R", os);
  }
}
