package org.galteza.pdf2;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Holds data that is written once and read back later, in memory.
 */
class Cache {

  /** One piece of cached data */
  static class Entry {
    private final ByteArrayOutputStream data;

    Entry(int expectedSize) {
      data = new ByteArrayOutputStream(expectedSize);
    }

    OutputStream getOutputStream() {
      return data;
    }

    /** Return what was written to the OutputStream */
    InputStream getInputStream() {
      return new ByteArrayInputStream(data.toByteArray());
    }
  }

  Entry newEntry(int expectedSize) {
    return new Entry(expectedSize);
  }
}
