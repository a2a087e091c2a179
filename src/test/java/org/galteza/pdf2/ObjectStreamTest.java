/*
 * Round-trip tests for object streams. Values are registered with a shared DocumentWriter and
 * written into an ObjectStream, which records each value's cross-reference entry in an XrefWriter.
 * The output is then parsed back and compared by its serialized text. Hand-built object streams
 * test the reader on unusual syntax and on a bad object count.
 */
package org.galteza.pdf2;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import org.galteza.util.CountingOutputStream;
import org.galteza.util.SemiSeekableInputStream;
import org.junit.Test;

public class ObjectStreamTest {
  /**
   * Shared by every helper, so object numbers follow the order of registration within a test.
   */
  private final DocumentWriter pw = new DocumentWriter();
  private final DocumentWriter.XrefWriter xrw = new DocumentWriter.XrefWriter();

  private PdfObject read(String pdf) throws IOException {
    return new ObjectReader(new PdfParser(new SemiSeekableInputStream(new ByteArrayInputStream(PdfObject.getBytes(pdf)))), pw, null, null).readObject();
  }

  /**
   * Serializes an object on its own, so values can be compared by text regardless of object
   * identity.
   */
  static String text(PdfObject o) throws IOException {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    o.writeTo(null, out, null, 0, 0);
    return PdfObject.getString(out.toByteArray());
  }

  private String writeStream(PdfObject[] values) throws IOException {
    ObjectStream os = new ObjectStream(pw);
    for (int i = 0; i < values.length; i++) {
      pw.register(values[i]);
      // Each value is registered first, so it has a record and an object number to be written
      // under.
      os.writeObject(pw.getRecord(values[i]), xrw);
    }
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    CountingOutputStream cos = new CountingOutputStream(out);
    // The five-byte "%PDF\n" prefix puts the stream object at offset 5, which the xref entry for
    // object 1 must show; substring(5) removes the prefix again.
    cos.write("%PDF\n");
    os.writeStream(cos, xrw, null);
    return PdfObject.getString(out.toByteArray()).substring(5);
  }

  private PdfObject[] values() throws IOException {
    return new PdfObject[] { BooleanObject.TRUE, NumericObject.valueOf(42), new FloatNumericObject(new Float(0.25f)),
        PdfNames.valueOf("A B"), new PdfString(PdfObject.getBytes("x(y)\\")), read("[1 /N 2.5]"), read("<< /Ref 1 0 R /S (s) >>") };
  }

  @Test
  public void write() throws IOException {
    String s = writeStream(values());
    // The stream itself takes object number 1, so the seven values get numbers 2 to 8.
    assertTrue(s, s.startsWith("1 0 obj\n<< /Type /ObjStm /N 7 /First "));
    assertTrue(s, s.indexOf(" /Filter /FlateDecode /Length ") > 0);
    assertTrue(s, s.endsWith("\nendstream\nendobj\n"));
    // Each value's entry is type 2, inside object stream 1, at index i.
    for (int i = 0; i < 7; i++)
      assertArrayEquals(new long[] { 2, 1, i }, (long[])xrw.entries.get(new Integer(i + 2)));
    // The stream's own entry is at the byte offset of "1 0 obj"
    assertArrayEquals(new long[] { 1, 5, 0 }, (long[])xrw.entries.get(new Integer(1)));
  }

  @Test
  public void readBack() throws IOException {
    PdfObject[] values = values();
    String s = writeStream(values);
    // Parsing starts at "<<" to skip the "1 0 obj" line.
    PdfStream2 stored = (PdfStream2)read(s.substring(s.indexOf("<<")));
    ObjectStream os = new ObjectStream(stored, pw, new OutputProfile("profile", null, null));
    assertEquals(values.length, os.readCount());
    for (int i = 0; i < values.length; i++) {
      assertEquals(i + 2, os.getObjectNumber(i));
      PdfObject o = os.nextObject();
      assertEquals(text(values[i]), text(o));
      // The float value must come back as a FloatNumericObject.
      if (i == 2)
        assertTrue(o instanceof FloatNumericObject);
      // The /Ref 1 0 R inside the dictionary must resolve to the very object the writer holds as
      // number 1.
      if (i == 6)
        assertSame(pw.getObject(1), ((PdfDictionary)o).get("Ref"));
    }
    os.close();
  }

  private static String objStm(String n, String[] objects) {
    // Each header pair is an object number, counting up from 10, and that object's offset within
    // the data. /First is the header length, so offsets count from the start of the data. For
    // example, the two objects "(x)" and "1" give the header "10 0 11 4 ".
    String header = "", data = "";
    for (int i = 0; i < objects.length; i++) {
      header += (10 + i) + " " + data.length() + " ";
      data += objects[i] + "\n";
    }
    String body = header + data;
    return "<< /Type /ObjStm /N " + n + " /First " + header.length() + " /Length " + body.length() + " >>\nstream\n" + body + "\nendstream";
  }

  @Test
  public void readHandWritten() throws IOException {
    String[] objects = { "(a\\)b (c))", "<41 42 4>", "[ -1.5 /N#20x ]", "<</K/V>>" };
    ObjectStream os = new ObjectStream((PdfStream2)read(objStm("4", objects)), pw, null);
    // Parentheses that were unescaped in the source string are written back escaped.
    assertEquals("(a\\)b \\(c\\))", text(os.nextObject()));
    // An odd final hex digit is read as if a 0 followed it, so 4 becomes 0x40, '@'.
    assertEquals("(AB@)", text(os.nextObject()));
    // The #20 escape in the name is written back as it was, and the spacing inside the array is
    // normalized.
    assertEquals("[-1.5 /N#20x]", text(os.nextObject()));
    assertEquals("<< /K /V >>", text(os.nextObject()));
    // Index 3 holds number 13 because the hand-written header numbers objects from 10.
    assertEquals(13, os.getObjectNumber(3));
  }

  @Test
  public void writeValues() throws IOException {
    assertEquals("false", text(BooleanObject.FALSE));
    // Floats must print in plain decimal, with no exponent and no trailing ".0" on whole numbers,
    // both from writeTo and from toString.
    float[] f = { 0.25f, 0.00001f, 3 };
    String[] expected = { "0.25", "0.00001", "3" };
    for (int i = 0; i < f.length; i++) {
      FloatNumericObject o = new FloatNumericObject(new Float(f[i]));
      assertEquals(expected[i], text(o));
      assertEquals(expected[i], o.toString());
    }
  }

  @Test
  public void invalidCount() throws IOException {
    try {
      // A negative /N must be rejected as soon as the stream is opened.
      new ObjectStream((PdfStream2)read(objStm("-1", new String[0])), pw, null);
      fail();
    }
    catch (IOException e) {
      assertEquals("Invalid object count -1", e.getMessage());
    }
  }
}
