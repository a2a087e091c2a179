/*
 * Turns the tokens of a PdfParser into PdfObject values, reading arrays, dictionaries and streams
 * by calling readObject recursively on each token. The parser's position is shared state. Stream
 * data and string contents are read byte by byte from it, and tell/seek undo each lookahead, so
 * that after any read the parser sits just after the object. Indirect references are given the
 * DocumentWriter, which resolves them later.
 */
package org.galteza.pdf2;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;

import org.galteza.retrotranslator.net.sf.retrotranslator.runtime.java.lang._Float;
import org.galteza.util.ByteBuffer;

/**
 * Reads PDF objects from a PdfParser. References are resolved through the DocumentWriter.
 */
class ObjectReader {
  private final PdfParser parser;
  private final DocumentWriter writer;
  private final OutputProfile profile;
  private final EncryptionHandler handler;

  ObjectReader(PdfParser parser, DocumentWriter writer, OutputProfile profile, EncryptionHandler handler) {
    this.parser = parser;
    this.writer = writer;
    this.profile = profile;
    this.handler = handler;
  }

  /**
   * Read the next object; the parser is left right after it.
   * @return the object, or null for the null object
   */
  PdfObject readObject() throws IOException {
    // next() throws EOFException when no token is left, so a document that ends inside an array or
    // dictionary fails rather than returning part of an object.
    return readObject(next());
  }

  private ByteBuffer next() throws IOException {
    ByteBuffer token = parser.nextToken();
    if (token == null)
      throw new EOFException();
    return token;
  }

  private static boolean isInteger(String s) {
    // A sign counts only when more characters follow: "-12" is an integer, but "+" and "" are not.
    int i = s.length() > 1 && (s.charAt(0) == '+' || s.charAt(0) == '-') ? 1 : 0;
    while (i < s.length() && Character.isDigit(s.charAt(i)))
      i++;
    return i == s.length() && s.length() > 0;
  }

  private PdfObject readObject(ByteBuffer token) throws IOException {
    String s = token.toString();
    if (s.equals("[")) {
      PdfArray a = new PdfArray();
      // Each item's first token is passed in, so nested arrays and dictionaries recurse until
      // their own closing token.
      while (!(token = next()).equalsString("]"))
        a.items.add(readObject(token));
      return a;
    }
    else if (s.equals("<<")) {
      PdfDictionary d = new PdfDictionary2();
      while (!(token = next()).equalsString(">>")) {
        String key = token.toString();
        if (!key.startsWith("/"))
          throw new IOException("Expected a name, not " + key);
        PdfObject value = readObject(next());
        // A null value leaves the key out, so "/K null" makes no entry.
        if (value != null)
          d.put(decodeName(key), value);
      }
      // Only a "stream" token right after ">>" makes a stream; otherwise the peeked token is given
      // back.
      long pos = parser.tell();
      token = parser.nextToken();
      if (token == null || !token.equalsString("stream")) {
        parser.seek(pos);
        return d;
      }
      PdfStream2 stream = new PdfStream2();
      stream.entries.putAll(d.entries);
      // The end of line after "stream" is CRLF or LF. Any other byte, including a lone CR's
      // successor, is stepped back over so that it becomes data.
      int c = parser.readeof();
      if (c == '\r')
        c = parser.readeof();
      if (c != '\n')
        parser.seek(parser.tell() - 1);
      // Length goes through getNumber, so "/Length 7 0 R" is resolved through the writer. The
      // bytes are kept as stored, still encoded.
      stream.data = new byte[stream.getNumber("Length").intValue()];
      for (int i = 0; i < stream.data.length; i++)
        stream.data[i] = (byte)parser.readeof();
      if (!next().equalsString("endstream"))
        throw new IOException("Missing endstream");
      return stream;
    }
    else if (s.startsWith("/"))
      return PdfNames.valueOf(decodeName(s));
    else if (s.equals("("))
      return readLiteralString();
    else if (s.equals("<"))
      return readHexString();
    else if (s.equals("true"))
      return BooleanObject.TRUE;
    else if (s.equals("false"))
      return BooleanObject.FALSE;
    else if (s.equals("null"))
      return null;
    else if (isInteger(s)) {
      // "n g R" is a reference; otherwise step back to just after the integer
      long pos = parser.tell();
      // Two more tokens are read ahead. "12 0 R" gives a reference, while in "[1 2 3]" the token
      // "3" is not R, so the parser returns to just after "1".
      ByteBuffer g = parser.nextToken();
      if (g != null && isInteger(g.toString())) {
        ByteBuffer r = parser.nextToken();
        if (r != null && r.equalsString("R"))
          return new IndirectReference(Integer.parseInt(s), Integer.parseInt(g.toString()), writer);
      }
      parser.seek(pos);
      return new NumericObject(Integer.valueOf(s));
    }
    // Anything else must be a real number. "1.5" and "-.5" parse, but "abc" or "1.2.3" become an
    // IOException.
    try {
      return new FloatNumericObject(_Float.valueOf(token.parseFloat()));
    }
    catch (NumberFormatException e) {
      throw new IOException("Unexpected token " + s);
    }
  }

  /** Decode the #xx escapes of a name token, dropping its leading / */
  private static String decodeName(String s) {
    // The loop starts at 1 to drop the "/", and "/A#20B" becomes "A B". A "#" with fewer than two
    // characters after it is kept as it is.
    StringBuffer sb = new StringBuffer();
    for (int i = 1; i < s.length(); i++) {
      if (s.charAt(i) == '#' && i + 2 < s.length()) {
        sb.append((char)Integer.parseInt(s.substring(i + 1, i + 3), 16));
        i += 2;
      }
      else
        sb.append(s.charAt(i));
    }
    return sb.toString();
  }

  /** Read a literal string after its opening parenthesis */
  private PdfString readLiteralString() throws IOException {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    // Depth counts parentheses that are not escaped, so "(a(b)c)" yields a(b)c, with the inner
    // pair kept as data.
    int depth = 1;
    while (true) {
      int c = parser.readeof();
      if (c == '(')
        depth++;
      else if (c == ')' && --depth == 0)
        return new PdfString(out.toByteArray());
      else if (c == '\r') {
        // An end of line in the string is read as \n
        c = '\n';
        // CR and CRLF both become one \n.
        if (parser.readeof() != '\n')
          parser.seek(parser.tell() - 1);
      }
      else if (c == '\\') {
        c = parser.readeof();
        // Other escaped characters, such as \\, \( and \), fall through and are written as the
        // character itself.
        int e = "nrtbf".indexOf(c);
        if (e >= 0)
          c = "\n\r\t\b\f".charAt(e);
        else if (c >= '0' && c <= '7') {
          // An octal escape takes at most three digits: "\0531" is byte 43 followed by "1". The
          // byte that stops the loop is given back, and "\777" keeps only its low 8 bits, 255.
          int v = c - '0';
          for (int i = 0; i < 2 && (c = parser.readeof()) >= '0' && c <= '7'; i++)
            v = v * 8 + c - '0';
          if (c < '0' || c > '7')
            parser.seek(parser.tell() - 1);
          c = v & 0xff;
        }
        else if (c == '\r' || c == '\n') {
          // A backslash at the end of a line continues the string on the next
          if (c == '\r' && parser.readeof() != '\n')
            parser.seek(parser.tell() - 1);
          // Skips the write, so the line break adds nothing to the string.
          continue;
        }
      }
      out.write(c);
    }
  }

  /** Read a hexadecimal string after its opening angle bracket */
  private PdfString readHexString() throws IOException {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    int v = -1, c;
    // Whitespace and other bytes that are not hex digits are skipped.
    while ((c = parser.readeof()) != '>') {
      int d = Character.digit((char)c, 16);
      if (d < 0)
        continue;
      if (v < 0)
        v = d << 4;
      else {
        out.write(v | d);
        v = -1;
      }
    }
    // An odd last digit is padded with 0: "<ABC>" gives bytes AB C0.
    if (v >= 0)
      out.write(v);
    return new PdfString(out.toByteArray());
  }
}
