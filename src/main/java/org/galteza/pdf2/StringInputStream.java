package org.galteza.pdf2;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;

// An InputStream returning the characters of a string,
// one character per read().

final class StringInputStream extends InputStream {
  final String text;
  StringReader reader;
  
  StringInputStream(String text) {
    this.text = text;
    reader = new StringReader(this.text);
  }

  /**
   * Returns each char's 16-bit value, not encoded bytes, and -1 at the end.
   */
  public int read() throws IOException {
    return reader.read();
  }
}
