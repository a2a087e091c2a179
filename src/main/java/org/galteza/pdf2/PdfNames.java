package org.galteza.pdf2;

import java.io.IOException;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;

/**
 * A PDF name. There is one instance for each name, so names compare by identity.
 */
final class PdfNames extends PdfObject {
  private static final Map names = new HashMap();
  private static final String DELIMITERS = "()<>[]{}/%#";
  private final String name;

  private PdfNames(String name) {
    this.name = name;
  }

  static synchronized PdfNames valueOf(String name) {
    PdfNames n = (PdfNames)names.get(name);
    if (n == null) {
      n = new PdfNames(name);
      names.put(name, n);
    }
    return n;
  }

  /**
   * Written as /Name, with #xx for whitespace, delimiters, # and bytes outside printable ASCII.
   */
  void writeTo(DocumentWriter pw, OutputStream os, EncryptionHandler eh, int obnumber, int gennumber) throws IOException {
    byte[] b = getBytes(name);
    StringBuffer sb = new StringBuffer("/");
    for (int i = 0; i < b.length; i++) {
      int c = b[i] & 0xff;
      if (c < 0x21 || c > 0x7e || DELIMITERS.indexOf(c) >= 0)
        sb.append('#').append(Character.forDigit(c >> 4, 16)).append(Character.forDigit(c & 15, 16));
      else
        sb.append((char)c);
    }
    writeString(sb.toString(), os);
  }

  public String toString() {
    return name;
  }
}
