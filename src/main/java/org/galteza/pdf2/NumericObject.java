package org.galteza.pdf2;

import java.io.IOException;
import java.io.OutputStream;
import java.math.BigDecimal;

/**
 * A numeric value. Integers are written as digits, other numbers with a point when needed.
 */
class NumericObject extends PdfObject {
  final Number num;

  NumericObject(Number num) {
    this.num = num;
  }

  static NumericObject valueOf(int i) {
    return new NumericObject(new Integer(i));
  }

  /**
   * Write value in PDF number syntax: no exponent, no trailing zeros, and no point for an
   * integral value. With isFloat the digits are those of the value as a float.
   */
  static void writeNumber(double value, OutputStream os, boolean isFloat) throws IOException {
    String s = isFloat ? Float.toString((float)value) : Double.toString(value);
    writeString(new BigDecimal(s).stripTrailingZeros().toPlainString(), os);
  }

  void writeTo(DocumentWriter pw, OutputStream os, EncryptionHandler eh, int obnumber, int gennumber) throws IOException {
    if (num instanceof Integer || num instanceof Long || num instanceof Short || num instanceof Byte)
      writeString(num.toString(), os);
    else
      writeNumber(num.doubleValue(), os, false);
  }
}
