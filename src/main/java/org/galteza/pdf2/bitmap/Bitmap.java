package org.galteza.pdf2.bitmap;

import java.awt.color.ColorSpace;
import java.io.IOException;
import java.io.InputStream;

/**
 * The samples of an image, read row by row with each row padded to a whole byte.
 */
public abstract class Bitmap extends InputStream {

    public abstract int getWidth();
    public abstract int getHeight();
    /** The components of a colour: of the palette when indexed. */
    public abstract int getComponents();
    /** The bits a sample: 1, 2, 4, 8 or 16. */
    public abstract int getBitDepth();
    public abstract ColorSpace getColorSpace();
    public abstract int read() throws IOException;

    public boolean isIndexed() { return false; }
    public boolean hasAlpha() { return false; }
    public boolean isPremultiplied() { return false; }
    public int getPaletteSize() { return 0; }

    /**
     * Returns a component of a palette entry. This image has no palette, so it throws.
     */
    public int getPaletteEntry(int index, int component) {
        throw new UnsupportedOperationException("not indexed");
    }

    /** The samples a pixel: 1 when indexed, else the number of components. */
    public int getPixelSize() {
        return isIndexed() ? 1 : getComponents();
    }

    /** The bytes a row, the last one padded. */
    public int getRowSpan() {
        return (getWidth()*getPixelSize()*getBitDepth()+7)/8;
    }

    public String toString() {
        return getWidth()+"x"+getHeight()+" numc="+getComponents()+" bpc="+getBitDepth();
    }
}
