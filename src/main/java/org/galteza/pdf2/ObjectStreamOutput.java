package org.galteza.pdf2;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.zip.DeflaterOutputStream;

/**
 * An OutputStream that Flate-compresses what is written, to become the data of a stream.
 */
class ObjectStreamOutput extends DeflaterOutputStream {
  /** Holds the object data of object streams while they are built */
  static Cache cache = new Cache();

  private final PdfStream2 stream;

  ObjectStreamOutput(PdfStream2 stream) {
    super(new ByteArrayOutputStream());
    this.stream = stream;
  }

  /** Store the compressed bytes as the stream's data, with /Filter /FlateDecode */
  void complete() throws IOException {
    finish();
    stream.data = ((ByteArrayOutputStream)out).toByteArray();
    stream.put("Filter", PdfNames.valueOf("FlateDecode"));
  }
}
