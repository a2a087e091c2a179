package org.galteza.pdf2;

/**
 * A dictionary as read from PDF syntax.
 */
class PdfDictionary2 extends PdfDictionary {
}
