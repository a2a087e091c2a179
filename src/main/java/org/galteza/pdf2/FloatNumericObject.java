/*
 * A numeric PDF object that is always written in float form, both when serialized to a document
 * and when turned into a string.
 */
package org.galteza.pdf2;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * A numeric value that is written out as a float.
 * 
 */
 
final class FloatNumericObject extends NumericObject
{
  FloatNumericObject(Number i) {
    super(i);
  }
  
  void writeTo(DocumentWriter pw, OutputStream os, EncryptionHandler eh, int obnumber, int gennumber) throws IOException {
    // The value is narrowed with floatValue(), so a double or long wider than float precision is
    // written rounded.
    writeNumber(this.num.floatValue(), os, true);
  }
  
  public String toString() {
    try {
      // An in-memory buffer is used so toString shares writeNumber's formatting; its IOException
      // cannot really happen here and is rethrown unchecked.
      ByteArrayOutputStream out = new ByteArrayOutputStream(12);
      writeNumber(num.floatValue(), out, true);
      return getString(out.toByteArray());
    }
    catch (IOException e) {
      throw PdfObject.wrap(e);
    }
  }
}
