package org.galteza.pdf2;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * The object table of a document being written: every registered object has a number.
 */
class DocumentWriter {
  private final Map records = new IdentityHashMap();
  private final List objects = new ArrayList();

  /** An object's number, generation and the offset at which it is written */
  static class ObjectRecord {
    private final int number, generation;
    private final PdfObject object;
    private long offset;

    ObjectRecord(int number, int generation, PdfObject object) {
      this.number = number;
      this.generation = generation;
      this.object = object;
    }

    int getNumber() {
      return number;
    }

    int getGeneration() {
      return generation;
    }

    long getOffset() {
      return offset;
    }

    void setOffset(long offset) {
      this.offset = offset;
    }

    PdfObject getObject() {
      return object;
    }
  }

  /**
   * Collects the cross-reference entries, one an object: type 1 holds the byte offset and the
   * generation, type 2 the number of the object stream and the index in it.
   */
  static class XrefWriter {
    /** Object number to {type, field2, field3} */
    final Map entries = new TreeMap();

    void addEntry(int number, int type, long field2, int field3) {
      entries.put(new Integer(number), new long[] { type, field2, field3 });
    }
  }

  /** Give ob the next object number, generation 0, unless it has one already */
  synchronized int register(PdfObject ob) {
    ObjectRecord r = (ObjectRecord)records.get(ob);
    if (r == null) {
      objects.add(ob);
      r = new ObjectRecord(objects.size(), 0, ob);
      records.put(ob, r);
    }
    return r.getNumber();
  }

  synchronized ObjectRecord getRecord(PdfObject ob) {
    return (ObjectRecord)records.get(ob);
  }

  /** Return the object registered under number n, or null */
  synchronized PdfObject getObject(int n) {
    return n >= 1 && n <= objects.size() ? (PdfObject)objects.get(n - 1) : null;
  }
}
