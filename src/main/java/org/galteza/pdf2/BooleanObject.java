package org.galteza.pdf2;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Represent a single boolean value, <code>true</code> or <code>false</code>.
 *
 */
final class BooleanObject extends PdfObject {
  private boolean value;
  /**
   * Only these two instances exist, as the constructor is private. So equals compares identity,
   * and hashCode is 0 for TRUE and 1 for FALSE.
   */
  static final BooleanObject TRUE = new BooleanObject(true);
  static final BooleanObject FALSE = new BooleanObject(false);

  private static final byte[] TRUE_BYTES = PdfObject.getBytes("true");
  private static final byte[] FALSE_BYTES = PdfObject.getBytes("false");

  private BooleanObject(boolean b) {
    value = b;
  }
  
  /**
   * Returns <code>true</code> if this object represents the value <code>true</code>, otherwise returns <code>false</code>.
   * @return <code>true</code> if the value of this object is true
   */
  boolean booleanValue() {
    return value;
  }

  void writeTo(DocumentWriter pw, OutputStream os, EncryptionHandler eh, int obnumber, int gennumber) throws IOException {
    if (value)
      os.write(TRUE_BYTES, 0, TRUE_BYTES.length);
    else
      os.write(FALSE_BYTES, 0, FALSE_BYTES.length);
  }

  boolean isSimple(PdfObject ob) {
    // True for any argument that is not a dictionary, stream or array. For those it depends on
    // isSimpleValue. The receiver's own value is not used.
    return !((ob instanceof PdfDictionary2) || (ob instanceof PdfStream) || (ob instanceof PdfArray)) || ob.isSimpleValue();
  }

  public int hashCode() {
    return (this==TRUE)?0:1;
  }

  public boolean equals(Object o) {
    return (o==this);
  }

  public String toString() {
    return this.value ? "true" : "false";
  }
  
  String getTypeName() {
    return "boolean";
  }
}
