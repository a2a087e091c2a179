package org.galteza.pdf2;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.InflaterInputStream;

/**
 * A stream holding its dictionary and its stored (encoded) bytes.
 */
class PdfStream2 extends PdfStream {
  /** The stored bytes, encoded by the stream's filter */
  byte[] data = new byte[0];

  PdfStream2() {
  }

  PdfStream2(PdfStream2 stream) {
    entries.putAll(stream.entries);
    data = stream.data;
  }

  /**
   * Return the stored bytes decoded by the stream's filter.
   * @exception IOException if the filter is not supported
   */
  InputStream getInputStream() throws IOException {
    PdfObject filter = get("Filter");
    InputStream in = new ByteArrayInputStream(data);
    if (filter == null)
      return in;
    else if (filter == PdfNames.valueOf("FlateDecode"))
      return new InflaterInputStream(in);
    else if (filter == PdfNames.valueOf("JPXDecode"))
      return new NotInstalledInputStream(this);
    throw new IOException("Unsupported filter " + filter);
  }

  void writeTo(DocumentWriter pw, OutputStream os, EncryptionHandler eh, int obnumber, int gennumber) throws IOException {
    put("Length", NumericObject.valueOf(data.length));
    super.writeTo(pw, os, eh, obnumber, gennumber);
    writeString("\nstream\n", os);
    os.write(data);
    writeString("\nendstream", os);
  }
}
