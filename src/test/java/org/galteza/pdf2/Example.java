package org.galteza.pdf2;

import java.io.ByteArrayInputStream;

import org.galteza.util.SemiSeekableInputStream;

/**
 * Reads a function in PDF syntax from the first argument and prints its outputs at the input
 * values that follow, one line per input (a function of n inputs takes n values a line).
 */
public class Example {
  public static void main(String[] args) throws Exception {
    PdfParser parser = new PdfParser(new SemiSeekableInputStream(new ByteArrayInputStream(PdfObject.getBytes(args[0]))));
    PdfDictionary dict = (PdfDictionary)new ObjectReader(parser, new DocumentWriter(), null, null).readObject();
    PdfFunction function = PdfFunction.parse(dict);
    int inputs = dict.getArray("Domain").size() / 2;
    PdfArray outputs = dict.has("Range") ? dict.getArray("Range") : dict.getArray("C0");
    float[] out = new float[outputs == null ? 1 : dict.has("Range") ? outputs.size() / 2 : outputs.size()];
    for (int i = 1; i + inputs <= args.length; i += inputs) {
      float[] in = new float[inputs];
      StringBuffer line = new StringBuffer();
      for (int j = 0; j < inputs; j++) {
        in[j] = Float.parseFloat(args[i + j]);
        line.append(args[i + j]).append(' ');
      }
      function.apply(in, out);
      line.append("->");
      for (int j = 0; j < out.length; j++)
        line.append(' ').append(out[j]);
      System.out.println(line);
    }
  }
}
