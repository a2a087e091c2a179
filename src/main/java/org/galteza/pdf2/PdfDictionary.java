package org.galteza.pdf2;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A PDF dictionary: an ordered map of key to value. Values that are indirect references are
 * resolved when they are read.
 */
class PdfDictionary extends PdfObject {
  final Map entries = new LinkedHashMap();

  void put(String key, PdfObject value) {
    entries.put(key, value);
  }

  boolean has(String key) {
    return entries.containsKey(key);
  }

  /** Return the value for key, resolving a reference, or null */
  PdfObject get(String key) {
    PdfObject o = (PdfObject)entries.get(key);
    return o instanceof IndirectReference ? ((IndirectReference)o).resolve() : o;
  }

  /** Return the number held under key, or null if the value is not a number */
  Number getNumber(String key) {
    PdfObject o = get(key);
    return o instanceof NumericObject ? ((NumericObject)o).num : null;
  }

  PdfArray getArray(String key) {
    return (PdfArray)get(key);
  }

  boolean isSimpleValue() {
    return holdsSimpleValuesOnly(entries.values());
  }

  void writeTo(DocumentWriter pw, OutputStream os, EncryptionHandler eh, int obnumber, int gennumber) throws IOException {
    writeString("<<", os);
    for (Iterator i = entries.entrySet().iterator(); i.hasNext();) {
      Map.Entry e = (Map.Entry)i.next();
      os.write(' ');
      PdfNames.valueOf((String)e.getKey()).writeTo(pw, os, eh, obnumber, gennumber);
      os.write(' ');
      ((PdfObject)e.getValue()).writeTo(pw, os, eh, obnumber, gennumber);
    }
    writeString(" >>", os);
  }
}
