/*
 * Tests the bitmap filters ScaleUpImage, IndexedImage and SoftAlphaImage. Each filter wraps a
 * source Bitmap and is read one sample at a time with read(), which returns -1 at the end. A small
 * in-memory Img supplies the source samples, and each test compares the filter's output and
 * properties with values worked out by hand.
 */
package org.galteza.pdf2.bitmap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.awt.color.ColorSpace;

import org.junit.Test;

public class BitmapFiltersTest {

    /** A grey or RGB image over the given sample bytes. */
    static class Img extends Bitmap {
        /**
         * pos only ever advances, so an Img can be read through just once.
         */
        int w, h, numc, bpc, pos;
        int[] data;
        Img(int w, int h, int numc, int bpc, int[] data) {
            this.w = w; this.h = h; this.numc = numc; this.bpc = bpc; this.data = data;
        }
        public int getWidth() { return w; }
        public int getHeight() { return h; }
        public int getComponents() { return numc; }
        public int getBitDepth() { return bpc; }
        public ColorSpace getColorSpace() {
            return ColorSpace.getInstance(numc == 1 ? ColorSpace.CS_GRAY : ColorSpace.CS_sRGB);
        }
        /**
         * Returns each sample value as given, so packed low bit depths arrive as whole bytes.
         */
        public int read() { return pos < data.length ? data[pos++] : -1; }
    }

    @Test
    public void scaleUp() throws Exception {
        // Scaling 2 columns to 5 gives the first source pixel 3 columns and the second one 2, and
        // the source row is repeated for both output rows.
        Bitmap b = ScaleUpImage.create(new Img(2, 1, 1, 8, new int[] {10, 20}), 5, 2);
        assertEquals(5, b.getWidth());
        assertEquals(2, b.getHeight());
        int[] want = {10, 10, 10, 20, 20, 10, 10, 10, 20, 20};
        for (int i = 0; i < want.length; i++) assertEquals(want[i], b.read());
        assertEquals(-1, b.read());
        // 1 bit, unpacked and scaled to 0..255
        b = ScaleUpImage.create(new Img(2, 1, 1, 1, new int[] {0x80}), 5, 2);
        want = new int[] {255, 255, 255, 0, 0, 255, 255, 255, 0, 0};
        for (int i = 0; i < want.length; i++) assertEquals(want[i], b.read());
        assertEquals(-1, b.read());
        // 16 bits keep the high byte
        b = ScaleUpImage.create(new Img(1, 1, 1, 16, new int[] {0x12, 0x34}), 2, 1);
        assertEquals(0x12, b.read());
        assertEquals(0x12, b.read());
        assertEquals(-1, b.read());
    }

    @Test
    public void indexed() throws Exception {
        // At 2 bits per pixel, 0x1b packs the indices 0, 1, 2 and 3, and the grey palette spaces
        // its four entries evenly as i * 255 / 3.
        Bitmap b = IndexedImage.create(new Img(4, 1, 1, 2, new int[] {0x1b}), false);
        assertTrue(b.isIndexed());
        assertEquals(1, b.getComponents());
        assertEquals(4, b.getPaletteSize());
        int[] want = {0, 85, 170, 255};
        for (int i = 0; i < 4; i++) assertEquals(want[i], b.getPaletteEntry(i, 0));
        // The packed sample byte passes through unchanged; only the palette is added.
        assertEquals(0x1b, b.read());
        assertEquals(-1, b.read());
        // With true, the palette has three components, each set to the grey level.
        b = IndexedImage.create(new Img(1, 1, 1, 2, new int[] {0}), true);
        assertEquals(3, b.getComponents());
        for (int c = 0; c < 3; c++) {
            assertEquals(0, b.getPaletteEntry(0, c));
            assertEquals(255, b.getPaletteEntry(3, c));
        }
    }

    @Test
    public void softAlpha() throws Exception {
        Bitmap mask = new Img(2, 1, 1, 8, new int[] {128, 255});
        // Each pixel's mask sample follows its colour components, which gives four components per
        // pixel.
        Bitmap b = SoftAlphaImage.create(new Img(2, 1, 3, 8, new int[] {1, 2, 3, 4, 5, 6}), mask);
        assertEquals(4, b.getComponents());
        assertTrue(b.hasAlpha());
        int[] want = {1, 2, 3, 128, 4, 5, 6, 255};
        for (int i = 0; i < want.length; i++) assertEquals(want[i], b.read());
        assertEquals(-1, b.read());
        // Indexed: the palette colours, each followed by its mask sample
        mask = new Img(2, 1, 1, 8, new int[] {128, 255});
        // 0x40 gives the pixel indices 0 and 1, which expand to the palette colours black and
        // white before the alpha is added.
        b = SoftAlphaImage.create(IndexedImage.create(new Img(2, 1, 1, 1, new int[] {0x40}), true), mask);
        want = new int[] {0, 0, 0, 128, 255, 255, 255, 255};
        for (int i = 0; i < want.length; i++) assertEquals(want[i], b.read());
        assertEquals(-1, b.read());
    }

    @Test
    public void errors() {
        Bitmap grey = new Img(2, 1, 1, 8, new int[2]);
        Bitmap rgb = new Img(2, 1, 3, 8, new int[6]);
        // A target smaller than the 2 by 1 source is rejected.
        try { ScaleUpImage.create(grey, 1, 1); fail(); } catch (IllegalArgumentException e) { }
        // An indexed image cannot be indexed again, and an RGB source cannot be indexed at all.
        try { IndexedImage.create(IndexedImage.create(grey, false), false); fail(); } catch (IllegalArgumentException e) { }
        try { IndexedImage.create(rgb, false); fail(); } catch (IllegalArgumentException e) { }
        try {
            SoftAlphaImage.create(rgb, new Img(1, 1, 1, 8, new int[1]));
            fail();
        } catch (IllegalArgumentException e) {
            assertEquals("Images have different dimensions", e.getMessage());
        }
        try {
            SoftAlphaImage.create(rgb, rgb);
            fail();
        } catch (IllegalArgumentException e) {
            assertEquals("Mask has numc!=1", e.getMessage());
        }
    }
}
