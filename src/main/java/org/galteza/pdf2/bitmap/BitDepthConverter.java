package org.galteza.pdf2.bitmap;

import java.io.IOException;

/**
 * Changes an image to 8 bits a sample. Samples of 1, 2 or 4 bits are scaled to 0..255, except
 * in an indexed image, which keeps its indices; 16-bit samples keep their high byte.
 */
public class BitDepthConverter extends BitmapFilter {

    private final int depth, rowSpan, samplesPerRow;
    private final byte[] rowBuffer;
    private int row, sample;

    public static Bitmap convert(Bitmap b) {
        return new BitDepthConverter(b);
    }

    private BitDepthConverter(Bitmap b) {
        super(b);
        this.depth = b.getBitDepth();
        this.rowSpan = b.getRowSpan();
        this.samplesPerRow = b.getWidth()*b.getPixelSize();
        this.rowBuffer = new byte[rowSpan];
        // Setting sample to samplesPerRow makes the first read load row 0.
        this.sample = samplesPerRow;
    }

    public int getBitDepth() { return 8; }

    public int read() throws IOException {
        while (sample == samplesPerRow) {
            if (row == source.getHeight())
                return -1;
            int offset = 0;
            int c;
            while (offset < rowSpan && (c=source.read(rowBuffer, offset, rowSpan-offset)) >= 0) {
                offset += c;
            }
            // A short source ends the image.
            if (offset < rowSpan) {
                row = source.getHeight();
                return -1;
            }
            row++;
            sample = 0;
        }
        int bit = sample++*depth;
        if (depth >= 8) {
            // 8 bits, or the high byte of 16
            return rowBuffer[bit>>3] & 0xff;
        }
        // Samples are packed from the high bit: with 2 bits, sample 1 is bits 5..4 of byte 0.
        int max = (1<<depth)-1;
        int v = (rowBuffer[bit>>3] >> (8-depth-(bit&7))) & max;
        return isIndexed() ? v : v*255/max;
    }
}
