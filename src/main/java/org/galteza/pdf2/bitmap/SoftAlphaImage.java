/*
 * Appends a one-channel 8-bit mask to an 8-bit, non-indexed image as an alpha channel. Each output
 * pixel holds the image's components followed by one mask byte. create() expands indexed input and
 * converts bit depth first. The constructor converts the mask the same way and requires matching
 * dimensions and an image without alpha. read() alternates between the two streams using the
 * channel counter.
 */
package org.galteza.pdf2.bitmap;

import java.io.IOException;

/**
 * A simple Bitmap filter that takes an image and a mask, and threads them together. Specifically,
 * this class allows soft-alpha to be added to an image.
 * 
 */
public class SoftAlphaImage extends BitmapFilter {

    private final Bitmap mask;
    private final int numComponents;
    private int channel;

    public static Bitmap create(Bitmap b, Bitmap mask) {
    	if (b.isIndexed())
    		b = IndexedExpander.expand(b);
        if (b.getBitDepth() != 8)
            b = BitDepthConverter.convert(b);
    	return new SoftAlphaImage(b, mask);
    }

    private SoftAlphaImage(Bitmap b, Bitmap mask) {
        super(b);
        if (mask.getBitDepth() != 8)
            mask = BitDepthConverter.convert(mask);
        if (mask.getComponents()!=1)
            throw new IllegalArgumentException("Mask has numc!=1");
        if (mask.getWidth() != b.getWidth() || b.getHeight() != mask.getHeight())
            throw new IllegalArgumentException("Images have different dimensions");
        if (b.hasAlpha())
            throw new IllegalArgumentException("Input has alpha already");
        this.numComponents = b.getComponents();
        this.mask = mask;
    }

    public boolean hasAlpha() { return true; }
    /**
     * One extra component for the alpha taken from the mask.
     */
    public int getComponents() { return numComponents+1; }

    public int read() throws IOException {
        // The comparison uses the value before the increment; with three components, calls return
        // source, source, source, then mask, and the counter resets.
        if (channel++==numComponents) {
            channel = 0;
            return mask.read();
        }
        else {
            return source.read();
        }
    }

    public String toString() { return "[SoftAlpha("+source.toString()+"/"+mask.toString()+")="+super.toString()+"]"; }
}
