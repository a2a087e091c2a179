package org.galteza.pdf2;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;

import org.galteza.util.ByteBuffer;
import org.galteza.util.SeekableInputStream;

/**
 * Splits PDF syntax, or PostScript calculator code, into tokens. Whitespace and comments are
 * skipped; [ ] { } ( ) < > << >> are tokens of their own, and / starts a name token.
 */
class PdfParser {
  private static final String DELIMITERS = "[]{}()<>/%";
  private final SeekableInputStream in;

  PdfParser(SeekableInputStream in) {
    this.in = in;
  }

  /**
   * @param kind 1 for PostScript calculator code, which is split by the same rules as PDF objects
   */
  PdfParser(SeekableInputStream in, int kind) {
    this(in);
  }

  PdfParser getTokenizer() {
    return this;
  }

  private static boolean isWhitespace(int c) {
    return c == ' ' || c == '\n' || c == '\r' || c == '\t' || c == '\f' || c == 0;
  }

  /** Return the next token, or null at the end of the data */
  ByteBuffer nextToken() throws IOException {
    int c = in.read();
    while (isWhitespace(c) || c == '%') {
      if (c == '%') {
        while (c >= 0 && c != '\n' && c != '\r')
          c = in.read();
      }
      else
        c = in.read();
    }
    if (c < 0)
      return null;
    ByteArrayOutputStream token = new ByteArrayOutputStream();
    token.write(c);
    if ((c == '<' || c == '>') && !unread(in.read(), c))
      token.write(c);
    else if (c == '/' || DELIMITERS.indexOf(c) < 0) {
      while (!unread(c = in.read(), -1))
        token.write(c);
    }
    return new ByteBuffer(token.toByteArray());
  }

  /**
   * Step back over c unless it is the byte wanted or, with wanted -1, a regular character.
   * @return true if c was stepped back over or is the end of the data
   */
  private boolean unread(int c, int wanted) throws IOException {
    if (c >= 0 && (c == wanted || (wanted < 0 && !isWhitespace(c) && DELIMITERS.indexOf(c) < 0)))
      return false;
    if (c >= 0)
      in.seek(in.tell() - 1);
    return true;
  }

  /**
   * Read the next token as an integer.
   * @exception IOException if it is missing or not an integer
   */
  int parseInt() throws IOException {
    ByteBuffer token = nextToken();
    try {
      return Integer.parseInt(String.valueOf(token));
    }
    catch (NumberFormatException e) {
      throw new IOException("Expected an integer, not " + token);
    }
  }

  long tell() {
    return in.tell();
  }

  void seek(long pos) throws IOException {
    in.seek(pos);
  }

  /**
   * Read one byte.
   * @exception EOFException at the end of the data
   */
  int readeof() throws IOException {
    int c = in.read();
    if (c < 0)
      throw new EOFException();
    return c;
  }

  void close() throws IOException {
    in.close();
  }
}
