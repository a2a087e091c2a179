/*
 * Tests how PdfFunction evaluates the exponential, stitching, sampled and PostScript calculator
 * function types, and the errors it raises. Each function is written as PDF bytes, then parsed
 * through ObjectReader against a shared DocumentWriter so that indirect references in /Functions
 * resolve. The function is then applied to a single input.
 */
package org.galteza.pdf2;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.zip.DeflaterOutputStream;

import org.galteza.util.SemiSeekableInputStream;
import org.junit.Test;

public class PdfFunctionTest {
  private final DocumentWriter pw = new DocumentWriter();

  private PdfObject read(byte[] pdf) throws IOException {
    return new ObjectReader(new PdfParser(new SemiSeekableInputStream(new ByteArrayInputStream(pdf))), pw, null, null).readObject();
  }

  /**
   * dict is passed without its closing ">>" so that /Length, taken from the data, can be appended
   * before it.
   */
  private static byte[] stream(String dict, byte[] data) throws IOException {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    PdfObject.writeString(dict + " /Length " + data.length + " >>\nstream\n", out);
    out.write(data);
    PdfObject.writeString("\nendstream", out);
    return out.toByteArray();
  }

  /**
   * Every function in these tests has one input; outputs sets the size of the result array.
   */
  private float[] apply(byte[] pdf, int outputs, float x) throws IOException {
    float[] out = new float[outputs];
    PdfFunction.parse(read(pdf)).apply(new float[] { x }, out);
    return out;
  }

  /**
   * Wraps the PostScript code in a type 4 function on domain [0 1], with range -10 to 10 for each
   * output, so results up to 10 are not clipped.
   */
  private float[] calc(String code, int outputs, float x) throws IOException {
    String range = outputs == 1 ? "[-10 10]" : "[-10 10 -10 10]";
    return apply(stream("<< /FunctionType 4 /Domain [0 1] /Range " + range, PdfObject.getBytes(code)), outputs, x);
  }

  @Test
  public void exponential() throws IOException {
    byte[] f = PdfObject.getBytes("<< /FunctionType 2 /Domain [0 1] /C0 [0 0 0] /C1 [1 0.5 0] /N 2 >>");
    // Each output is C0 + x^N (C1 - C0). At 0.5 with N = 2, x^N is 0.25, which gives 0.25, 0.125
    // and 0.
    assertArrayEquals(new float[] { 0.25f, 0.125f, 0 }, apply(f, 3, 0.5f), 1e-6f);
    // The input 2 lies outside the domain and is clipped to 1, which yields C1.
    assertArrayEquals(new float[] { 1, 0.5f, 0 }, apply(f, 3, 2), 1e-6f);
  }

  @Test
  public void stitching() throws IOException {
    // The two registered functions become objects 1 and 2: the first rises from 0 to 1 and the
    // second falls from 1 to 0.
    pw.register(read(PdfObject.getBytes("<< /FunctionType 2 /Domain [0 1] /C0 [0] /C1 [1] /N 1 >>")));
    pw.register(read(PdfObject.getBytes("<< /FunctionType 2 /Domain [0 1] /C0 [1] /C1 [0] /N 1 >>")));
    byte[] f = PdfObject.getBytes("<< /FunctionType 3 /Domain [0 1] /Functions [1 0 R 2 0 R] /Bounds [0.5] /Encode [0 1 0 1] >>");
    // Bounds [0.5] splits the domain, and Encode maps each half onto [0 1]. So 0.1 becomes 0.2 in
    // the first function, and 0.75 becomes 0.5 in the second, which gives 1 - 0.5.
    assertEquals(0.2f, apply(f, 1, 0.1f)[0], 1e-6f);
    assertEquals(0.5f, apply(f, 1, 0.25f)[0], 1e-6f);
    assertEquals(0.5f, apply(f, 1, 0.75f)[0], 1e-6f);
  }

  @Test
  public void sampled() throws IOException {
    String dict = "<< /FunctionType 0 /Domain [0 1] /Range [0 1] /Size [3] /BitsPerSample 8";
    // The three samples sit at inputs 0, 0.5 and 1. The input 0.25 falls halfway between the
    // samples 0 and 255, so the interpolated result is 0.5 of the range.
    byte[] samples = { 0, (byte)0xff, 0 };
    ByteArrayOutputStream flate = new ByteArrayOutputStream();
    DeflaterOutputStream dos = new DeflaterOutputStream(flate);
    dos.write(samples);
    dos.close();
    // The same samples, stored raw and through FlateDecode, must give equal results.
    byte[][] functions = { stream(dict, samples), stream(dict + " /Filter /FlateDecode", flate.toByteArray()) };
    for (int i = 0; i < functions.length; i++) {
      assertEquals(0.5f, apply(functions[i], 1, 0.25f)[0], 1e-6f);
      assertEquals(1f, apply(functions[i], 1, 0.5f)[0], 1e-6f);
      assertEquals(0f, apply(functions[i], 1, 1)[0], 1e-6f);
    }
    // 12 bits: two samples in three bytes, 0x000 0xfff 0x800
    byte[] f = stream("<< /FunctionType 0 /Domain [0 1] /Range [0 1] /Size [3] /BitsPerSample 12", new byte[] { 0, 0x0f, (byte)0xff, (byte)0x80, 0 });
    assertEquals(1f, apply(f, 1, 0.5f)[0], 1e-6f);
    // The last sample, 0x800, is scaled by the 12-bit maximum, 4095.
    assertEquals(0x800 / 4095f, apply(f, 1, 1)[0], 1e-6f);
  }

  @Test
  public void postScriptOperators() throws IOException {
    assertEquals(0.6f, calc("{ 2 mul }", 1, 0.3f)[0], 1e-6f);
    // ifelse runs the first procedure when the comparison is true and the second one otherwise.
    String ifelse = "{ dup 0.5 gt { pop 1 } { pop 0 } ifelse }";
    assertEquals(1f, calc(ifelse, 1, 0.7f)[0], 0);
    assertEquals(0f, calc(ifelse, 1, 0.2f)[0], 0);
    // With if alone, 0.2 is replaced by 0 before 1 is added, while 0.8 passes through unchanged
    // and becomes 1.8.
    String ifOnly = "{ dup 0.5 lt { pop 0 } if 1 add }";
    assertEquals(1f, calc(ifOnly, 1, 0.2f)[0], 1e-6f);
    assertEquals(1.8f, calc(ifOnly, 1, 0.8f)[0], 1e-6f);
    // cos and sin take degrees, so cos 60 and sin 30 are both 0.5.
    assertArrayEquals(new float[] { 0.5f, 0.5f }, calc("{ pop 60 cos 30 sin }", 2, 0), 1e-6f);
    // 2 copy duplicates the top two values and the two pops remove the copies, leaving 3 and 4.
    assertArrayEquals(new float[] { 3, 4 }, calc("{ pop 3 4 2 copy pop pop }", 2, 0), 0);
    // or and and each consume two booleans and leave one, which pop then discards.
    assertArrayEquals(new float[] { 5, 7 }, calc("{ pop 5 true false or pop 7 }", 2, 0), 0);
    assertArrayEquals(new float[] { 5, 7 }, calc("{ pop 5 false true and pop 7 }", 2, 0), 0);
  }

  @Test
  public void errors() throws IOException {
    try {
      // An unknown operator raises a RuntimeException whose message names it.
      calc("{ 2 foo }", 1, 0);
      fail();
    }
    catch (RuntimeException e) {
      assertTrue(e.getMessage(), e.getMessage().indexOf("foo") >= 0);
    }
    try {
      apply(PdfObject.getBytes("<< /FunctionType 5 /Domain [0 1] >>"), 1, 0);
      fail();
    }
    catch (IllegalArgumentException e) {
      assertEquals("Unknown function type 5", e.getMessage());
    }
  }
}
