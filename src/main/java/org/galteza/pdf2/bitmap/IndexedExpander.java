/*
 * Turns an indexed image into direct colour. The source is first brought to 8 bits, so each read
 * gives one whole index. Each index is then emitted as getComponents() palette values, one for
 * each read.
 */
package org.galteza.pdf2.bitmap;

import java.io.IOException;

/**
 * Changes an indexed image into a plain 8-bit one, each index replaced by its palette entry.
 */
public class IndexedExpander extends BitmapFilter {

    private final int numComponents;
    private int index, component;

    public static Bitmap expand(Bitmap b) {
        // At 8 bits one byte is one index, even for 1-, 2- or 4-bit palettes, since
        // BitDepthConverter keeps indices unscaled.
        if (b.getBitDepth() != 8)
            b = BitDepthConverter.convert(b);
        return new IndexedExpander(b);
    }

    private IndexedExpander(Bitmap b) {
        super(b);
        this.numComponents = b.getComponents();
    }

    /**
     * Reporting false makes getPixelSize return getComponents, so the row span becomes width ×
     * components bytes.
     */
    public boolean isIndexed() { return false; }

    public int read() throws IOException {
        // A new index is read only at the start of a pixel. With 3 components, index 5 gives
        // entries (5,0), (5,1) and (5,2), and the cycle then starts again.
        if (component == 0) {
            index = source.read();
            if (index < 0)
                return -1;
        }
        int v = source.getPaletteEntry(index, component) & 0xff;
        if (++component == numComponents)
            component = 0;
        return v;
    }
}
