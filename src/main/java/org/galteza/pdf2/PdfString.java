package org.galteza.pdf2;

import java.io.IOException;
import java.io.OutputStream;

/**
 * A PDF string: the bytes of a literal or hexadecimal string.
 */
final class PdfString extends PdfObject {
  final byte[] value;

  PdfString(byte[] value) {
    this.value = value;
  }

  /** Written as a literal string, with backslash and parentheses escaped */
  void writeTo(DocumentWriter pw, OutputStream os, EncryptionHandler eh, int obnumber, int gennumber) throws IOException {
    os.write('(');
    for (int i = 0; i < value.length; i++) {
      if (value[i] == '\\' || value[i] == '(' || value[i] == ')')
        os.write('\\');
      os.write(value[i]);
    }
    os.write(')');
  }
}
