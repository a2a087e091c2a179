/*
 * Presents a single-channel, non-indexed bitmap as an indexed one, with each sample value acting
 * as an index into a palette. The constructor builds the whole palette once. In RGB mode, each
 * level is converted through the source colour space to RGB and scaled to 0..255. Otherwise it is
 * a linear 0..255 ramp kept in the source colour space. Callers then read colours through
 * getPaletteEntry.
 */
package org.galteza.pdf2.bitmap;

import java.awt.Color;
import java.awt.color.ColorSpace;

/**
 * A simple Bitmap filter that changes a single-component bitmap into an indexed one,
 * with a palette in either RGB or the colour space of the source bitmap.
 */
public class IndexedImage extends BitmapFilter {

    private final int[] palette;
    private final int components;
    private final int paletteSize;
    private ColorSpace colorSpace;

    public static Bitmap create(Bitmap b, boolean rgb) {
        return new IndexedImage(b,rgb);
    }

    private IndexedImage(Bitmap b, boolean rgb) {
        super(b);
        if (b.isIndexed()) {
            throw new IllegalArgumentException("indexed");
        }
        if (b.getComponents()>1) {
            throw new IllegalArgumentException("numc != 1");
        }
        // One entry per possible sample value; for example, a bit depth of 4 gives 16 entries.
        paletteSize = 1<<b.getBitDepth();
        if (rgb) {
            palette = new int[3*paletteSize];
            for (int i=0;i<paletteSize;i++) {
                // Level i is normalised to 0..1 before conversion; with 16 entries, i=5 becomes
                // 1/3 and i=15 becomes 1.0.
                float[] colorSpaceArray = new float[] { (float)i/(paletteSize-1) };
                float[] rgbArray = b.getColorSpace().toRGB(colorSpaceArray);
                for (int j=0;j<3;j++)
                    palette[i*3+j] = (int)(rgbArray[j]*255+0.5f);
            }
            this.colorSpace = Color.red.getColorSpace();
            this.components = 3;
        }
        else {
            palette = new int[paletteSize];
            for (int i=0;i<paletteSize;i++) {
                // The 0.5 rounds to nearest; a bit depth of 2 gives the ramp 0, 85, 170, 255.
                palette[i] = (int)((i*255.0f)/(paletteSize-1)+0.5f);
            }
            this.colorSpace = b.getColorSpace();
            this.components = 1;
        }
    }

    public boolean isIndexed() { return true; }
    public int getComponents() { return components; }
    public int getPaletteSize() { return paletteSize; }
    public ColorSpace getColorSpace() { return colorSpace; }
    public int getPaletteEntry(int index, int channel) {
        // The palette is flat, holding `components` values per index; in RGB mode, index 2 channel
        // 1 is element 7.
        return palette[index*components+channel];
    }
    public boolean isPremultiplied() { return false; }
    public String toString() { return "[Index("+source.toString()+")="+super.toString()+"]"; }

}
