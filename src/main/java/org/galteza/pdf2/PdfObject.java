package org.galteza.pdf2;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.Collection;
import java.util.Iterator;

/**
 * The base of every PDF value.
 */
abstract class PdfObject {

  /**
   * Write this value in PDF syntax.
   * @param pw       the DocumentWriter the value is written for
   * @param os       the OutputStream to write to
   * @param eh       the EncryptionHandler to use, or null
   * @param obnumber the number of the object being written
   * @param gennumber the generation of the object being written
   */
  abstract void writeTo(DocumentWriter pw, OutputStream os, EncryptionHandler eh, int obnumber, int gennumber) throws IOException;

  /**
   * Return false for a stream, and for a dictionary or array holding a dictionary, array or
   * stream; otherwise true.
   */
  boolean isSimpleValue() {
    return true;
  }

  /** Return false if values holds a dictionary, array or stream */
  static boolean holdsSimpleValuesOnly(Collection values) {
    for (Iterator i = values.iterator(); i.hasNext();) {
      Object o = i.next();
      if (o instanceof PdfDictionary || o instanceof PdfArray)
        return false;
    }
    return true;
  }

  static byte[] getBytes(String s) {
    try {
      return s.getBytes("ISO-8859-1");
    }
    catch (UnsupportedEncodingException e) {
      throw new RuntimeException(e);
    }
  }

  static String getString(byte[] b) {
    try {
      return new String(b, "ISO-8859-1");
    }
    catch (UnsupportedEncodingException e) {
      throw new RuntimeException(e);
    }
  }

  static void writeString(String s, OutputStream os) throws IOException {
    os.write(getBytes(s));
  }

  static void copy(InputStream in, OutputStream os) throws IOException {
    byte[] buf = new byte[4096];
    int n;
    while ((n = in.read(buf)) >= 0)
      os.write(buf, 0, n);
  }

  /** Return an unchecked exception carrying e */
  static RuntimeException wrap(IOException e) {
    return new RuntimeException(e);
  }

  static RuntimeException wrapExceptionWithMessage(String message, IOException e) {
    return new RuntimeException(message, e);
  }
}
