package org.galteza.pdf2;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.galteza.util.CountingOutputStream;
import org.galteza.util.SeekableInputStream;
import org.galteza.util.SemiSeekableInputStream;

/**
 * A PDF object stream (type ObjStm), either read from an
 * existing stream or built up for output.
 * @see PdfParser
 * 
 */
class ObjectStream extends PdfStream2 {
  /**
   * Create a new ObjectStream from an existing stream.
   * @param pdfstream the existing stream containing the objects.
   * @param pw       the DocumentWriter to use
   * @param op       the OutputProfile to use
   */
  ObjectStream(PdfStream2 pdfstream, DocumentWriter pw, OutputProfile op) throws IOException {
    super(pdfstream);
    final int n = readCount();
    // The header holds 2*N ints, so N above Integer.MAX_VALUE/2 would overflow.
    if (n < 0 || n > Integer.MAX_VALUE/2)
      throw new IOException("Invalid object count "+n);
    final int total = 2*n;
    // Starts at no more than 256 entries and doubles as pairs are read, so a false large N does
    // not allocate up front. For N=300 (600 ints) it grows 256, 512, 600.
    offsets = new int[Math.min(total, 256)];
    final InputStream is = getInputStream();
    if (is instanceof SeekableInputStream)
      parser = new PdfParser((SeekableInputStream)is);
    else
      parser = new PdfParser(new SemiSeekableInputStream(is,4096));
    loader = new ObjectReader(parser, pw, op, null);
    streamNumber = 0;
    int start = getNumber("First").intValue();
    int i = 0;
    // Header holds pairs of object number and offset relative to "First"
    while (i < total) {
      if (i == offsets.length) {
        int[] grown = new int[(int)Math.min(total, 2L*offsets.length)];
        System.arraycopy(offsets, 0, grown, 0, i);
        offsets = grown;
      }
      // Even entries are object numbers. Odd entries are offsets, made relative to the start of
      // the decoded data by adding First.
      offsets[i] = parser.getTokenizer().parseInt();
      if ((i&1)==1)
        offsets[i] += start;
      ++i;
    }
  }
  
  /**
   * Create a new ObjectStream for output.
   * Objects can then be added by passing
   * them to the DocumentWriter instance used to create this.
   * @param pw      the DocumentWriter to use
   */
  ObjectStream(DocumentWriter pw) {
    writer = pw;
    put("Type", PdfNames.valueOf("ObjStm"));
    cacheEntry = ObjectStreamOutput.cache.newEntry(10*1000); // write objects into a cache entry
    OutputStream os = cacheEntry.getOutputStream();
    countingOutput = new CountingOutputStream(os);
    headerBuffer = new ByteArrayOutputStream();
    pw.register(this);
    // Registering first gives this stream an object number, which every compressed xref entry
    // refers to.
    streamNumber = pw.getRecord(this).getNumber();
  }

  int getCount() {
    return count;
  }
  
  void writeObject(DocumentWriter.ObjectRecord record, DocumentWriter.XrefWriter xrw) throws IOException {
    // Type 2 entry: the object is at index count in stream streamNumber, so count is increased
    // only after this.
    xrw.addEntry(record.getNumber(), 2, streamNumber, count);
    // The offset counts from the start of the object data, after the header, matching First, which
    // writeStream sets to the header length.
    record.setOffset(this.countingOutput.tell());
    record.getObject().writeTo(writer,countingOutput,null,0,0);
    PdfObject.writeString(record.getNumber()+" "+record.getOffset()+"\n",headerBuffer);
    // A newline separates consecutive objects in the data.
    countingOutput.write('\n');
    count++;
  }
  
  /**
   * Write the stream object
   * @param os       the OutputStream to write to
   * @param xrw      the corresponding XrefWriter
   * @param eh       the EncryptionHandler to use
   * @exception IOException if there is an IO error writing the output.
   */
  void writeStream(CountingOutputStream os, DocumentWriter.XrefWriter xrw, EncryptionHandler eh) throws IOException {
    // N and First must be set before the dictionary is written below. The stream holds the header
    // first, then the cached object data.
    countingOutput.close();
    headerBuffer.close();
    put("N",NumericObject.valueOf(count));
    put("First",NumericObject.valueOf(headerBuffer.size()));
    ObjectStreamOutput sout = new ObjectStreamOutput(this);
    try {
      headerBuffer.writeTo(sout);
      PdfObject.copy(cacheEntry.getInputStream(),sout);
      sout.complete();
    }
    finally {
      sout.close();
    }

    final DocumentWriter.ObjectRecord record = writer.getRecord(this);
    // Type 1 entry at the byte position where the "n g obj" line starts.
    record.setOffset(os.tell());
    xrw.addEntry(record.getNumber(), 1, os.tell(), record.getGeneration());
    os.write(record.getNumber()+" "+record.getGeneration()+" obj\n");
    record.getObject().writeTo(writer,os,eh,record.getNumber(), record.getGeneration());
    os.write("\nendobj\n");  
  }

  /**
   * Return the number of objects in this stream
   */
  int readCount() {
    return getNumber("N").intValue();
  }
  
  int getObjectNumber(int i) {
    // The even entry of the i-th pair holds the object number from the header.
    return offsets[i*2];
  }
  
  PdfObject nextObject() throws IOException {
    // Objects must be read in header order. Tokens are skipped until the parser reaches the next
    // object's offset. Calling this more than N times runs past the array.
    final int end = offsets[(index*2)+1];
    while (parser.tell() < end)
      parser.readeof();
    index++;
    return loader.readObject();
  }
  
  void close() throws IOException {
    parser.close();
    offsets = null;
  }

  private int index;
  private int[] offsets = null;
  private PdfParser parser;
  private ObjectReader loader;

  /** The written cache entry */
  private Cache.Entry cacheEntry;  
  /** Used to count the length of all the objects */
  private CountingOutputStream countingOutput;
  /** Holds the header of object numbers and offsets */
  private ByteArrayOutputStream headerBuffer;
  /** The stream number (for the xref) */
  private final int streamNumber;
  /** The number of objects in this stream */
  private int count;
  /** The document writer */
  private DocumentWriter writer;
}
