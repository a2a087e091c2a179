package org.galteza.pdf2;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * A PDF array. Values that are indirect references are resolved when they are read.
 */
class PdfArray extends PdfObject {
  final List items = new ArrayList();

  int size() {
    return items.size();
  }

  PdfObject getObject(int i) {
    PdfObject o = (PdfObject)items.get(i);
    return o instanceof IndirectReference ? ((IndirectReference)o).resolve() : o;
  }

  Number getNumberAt(int i) {
    return ((NumericObject)getObject(i)).num;
  }

  /** Fill a with the numbers of this array, or a new array if a is null */
  float[] toFloatArray(float[] a) {
    if (a == null)
      a = new float[size()];
    int i = 0;
    for (Iterator it = iterator(); it.hasNext();)
      a[i++] = ((NumericObject)it.next()).num.floatValue();
    return a;
  }

  Iterator iterator() {
    return new PdfArrayIterator(this, items.iterator());
  }

  boolean isSimpleValue() {
    return holdsSimpleValuesOnly(items);
  }

  void writeTo(DocumentWriter pw, OutputStream os, EncryptionHandler eh, int obnumber, int gennumber) throws IOException {
    os.write('[');
    for (int i = 0; i < items.size(); i++) {
      if (i > 0)
        os.write(' ');
      ((PdfObject)items.get(i)).writeTo(pw, os, eh, obnumber, gennumber);
    }
    os.write(']');
  }
}
