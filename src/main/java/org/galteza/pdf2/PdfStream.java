package org.galteza.pdf2;

/**
 * A PDF stream: a dictionary with data.
 */
abstract class PdfStream extends PdfDictionary {
  boolean isSimpleValue() {
    return false;
  }
}
