/*
 * Wraps a source Bitmap and forwards every property and every sample read to it, so a subclass
 * overrides only what it changes. getRowSpan and getPixelSize in Bitmap are built from the
 * overridable getters. A subclass that reports another bit depth or indexing therefore changes the
 * row layout callers expect.
 */
package org.galteza.pdf2.bitmap;

import java.awt.color.ColorSpace;
import java.io.IOException;

/**
 * A Bitmap over another one: everything goes to the source until a subclass overrides it.
 */
public abstract class BitmapFilter extends Bitmap {

    protected final Bitmap source;

    public BitmapFilter(Bitmap source) {
        this.source = source;
    }

    public int getWidth() { return source.getWidth(); }
    public int getHeight() { return source.getHeight(); }
    public int getComponents() { return source.getComponents(); }
    public int getBitDepth() { return source.getBitDepth(); }
    public ColorSpace getColorSpace() { return source.getColorSpace(); }
    public boolean isIndexed() { return source.isIndexed(); }
    public boolean hasAlpha() { return source.hasAlpha(); }
    public boolean isPremultiplied() { return source.isPremultiplied(); }
    public int getPaletteSize() { return source.getPaletteSize(); }
    public int getPaletteEntry(int index, int component) { return source.getPaletteEntry(index, component); }
    /**
     * Forwarded reads mean a filter that leaves read alone passes the source's packed rows
     * unchanged.
     */
    public int read() throws IOException { return source.read(); }
}
