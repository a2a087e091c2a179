/*
 * Unit tests for several smaller parts of the PDF code: PFB segment decoding, errors from stream
 * filters, how references in arrays resolve, the LRU cache's eviction order and the name-attribute
 * matcher. Objects are parsed from PDF text through ObjectReader, whose DocumentWriter supplies
 * the objects that indirect references resolve to.
 */
package org.galteza.pdf2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;

import org.galteza.util.SemiSeekableInputStream;
import org.galteza.util.dom.NElement;
import org.galteza.util.dom.NNode;
import org.junit.Test;

public class HelpersTest {

  /**
   * Parses a single PDF object from its text; pw may be null when the object holds no references.
   */
  private static PdfObject read(String pdf, DocumentWriter pw) throws IOException {
    return new ObjectReader(new PdfParser(new SemiSeekableInputStream(new ByteArrayInputStream(PdfObject.getBytes(pdf)))), pw, null, null).readObject();
  }

  /**
   * Takes ints so that values such as 0x80 can be written without casts, then narrows each one to
   * a byte.
   */
  private static InputStream pfb(int[] bytes) {
    byte[] b = new byte[bytes.length];
    for (int i = 0; i < b.length; i++)
      b[i] = (byte)bytes[i];
    return new PfbInputStream(new ByteArrayInputStream(b));
  }

  @Test
  public void pfbSegments() throws IOException {
    // Each segment is a 0x80 marker, a type byte and a four-byte length, low byte first (3, 0, 0,
    // 0 gives 3), then that many data bytes. Types 1 and 2 both deliver their data, and the type 3
    // segment ends the stream.
    InputStream in = pfb(new int[] { 0x80, 1, 3, 0, 0, 0, 'a', 'b', 'c', 0x80, 2, 2, 0, 0, 0, 1, 2, 0x80, 3 });
    byte[] b = new byte[3];
    assertEquals(3, in.read(b));
    assertEquals("abc", PdfObject.getString(b));
    assertEquals(1, in.read());
    assertEquals(2, in.read());
    assertEquals(-1, in.read());
    try {
      // A first byte other than 0x80 is an error, reported with the byte in hex.
      pfb(new int[] { 0x7f, 1 }).read();
      fail();
    }
    catch (IOException e) {
      assertEquals("Missing 0x80 marker: 7f", e.getMessage());
    }
    try {
      // A header cut off inside its length field must raise EOFException rather than return -1.
      pfb(new int[] { 0x80, 1, 3, 0 }).read();
      fail();
    }
    catch (EOFException e) {
    }
  }

  @Test
  public void streamFilters() throws IOException {
    try {
      ((PdfStream2)read("<< /Filter /JPXDecode /Length 1 >>\nstream\nx\nendstream", null)).getInputStream().read();
      fail();
    }
    catch (IOException e) {
      assertEquals("Support classes for JPEG2000 decoding not installed", e.getMessage());
    }
    try {
      ((PdfStream2)read("<< /Filter /LZWDecode /Length 1 >>\nstream\nx\nendstream", null)).getInputStream();
      fail();
    }
    catch (IOException e) {
      assertTrue(e.getMessage(), e.getMessage().indexOf("LZWDecode") >= 0);
    }
  }

  @Test
  public void arrayReferences() throws IOException {
    DocumentWriter pw = new DocumentWriter();
    // Registering makes FALSE object 1, so "1 0 R" resolves to it, while "7 0 R" was never
    // registered and comes back from the iterator as null.
    pw.register(BooleanObject.FALSE);
    PdfArray a = (PdfArray)read("[1 0 R 7 0 R 5]", pw);
    Iterator it = a.iterator();
    assertSame(BooleanObject.FALSE, it.next());
    assertNull(it.next());
    assertEquals(new Integer(5), ((NumericObject)it.next()).num);
    assertFalse(it.hasNext());
  }

  @Test
  public void lruCache() {
    LruCache cache = new LruCache(16, 0.75f, true);
    for (int i = 0; i < 500; i++)
      cache.put(new Integer(i), "v");
    // Reading key 0 makes it the most recently used entry, so the put of key 500 evicts key 1, now
    // the eldest, and the size stays at 500.
    cache.get(new Integer(0));
    cache.put(new Integer(500), "v");
    assertEquals(500, cache.size());
    assertTrue(cache.containsKey(new Integer(0)));
    assertFalse(cache.containsKey(new Integer(1)));
  }

  @Test
  public void nameAttributeMatcher() {
    NElement named = new NElement();
    named.setAttribute("name", "field");
    NElement unnamed = new NElement();
    NameAttributeMatcher matcher = new NameAttributeMatcher(new FieldBinder(), "field");
    assertTrue(matcher.matches(named));
    assertFalse(matcher.matches(unnamed));
    assertFalse(matcher.matches(new NNode()));
    // With a null name, the matcher accepts only elements that lack the attribute; a plain NNode,
    // not being an element, never matches.
    NameAttributeMatcher nullName = new NameAttributeMatcher(new FieldBinder(), null);
    assertTrue(nullName.matches(unnamed));
    assertFalse(nullName.matches(named));
    assertFalse(nullName.matches(new NNode()));
  }
}
