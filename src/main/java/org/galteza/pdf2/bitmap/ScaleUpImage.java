/*
 * Enlarges an 8-bit bitmap (converted first when needed) by repeating source pixels and rows
 * instead of interpolating. The constructor marks, in two BitSets, the output columns and rows at
 * which a new source pixel or row begins. read() then emits output bytes one at a time. It loads a
 * fresh source row into rowBuffer only on marked rows and advances within that buffer only on
 * marked columns, so unmarked rows replay the previous row. The row, column, component and
 * rowOffset fields form the cursor that successive read() calls advance.
 */
package org.galteza.pdf2.bitmap;

import java.io.IOException;
import java.util.BitSet;

/**
 * Scale up an image using a "dumb" algorithm - missing rows and/or columns are
 * duplicated rather than interpolated, which means images are chunky but fast.
 */
public class ScaleUpImage extends BitmapFilter {

    private int width, height;
    private BitSet horizontalIndexes, verticalIndexes;
    private byte[] rowBuffer;
    private int rowOffset, column, row, component, numComponents;
    private int rowSpan;

    public static Bitmap create(Bitmap b, int width, int height) {
        if (b.getBitDepth()!=8) {
            b = BitDepthConverter.convert(b);
        }
        return new ScaleUpImage(b, width, height);
    }

    private ScaleUpImage(Bitmap b, int width, int height) {
        super(b);
        if (height<b.getHeight() || width<b.getWidth()) {
            throw new IllegalArgumentException("scalex or scaley < 1");
        }
        horizontalIndexes = new BitSet(width);
        verticalIndexes = new BitSet(height);

        int count;

        double hx = (double)width/b.getWidth();
        // Marks the rounded start of each source pixel; scaling width 3 to 5 steps by about 1.667
        // and marks columns 0, 2 and 3.
        for (double ix=0; ix<width; ix+=hx) {
            horizontalIndexes.set((int)(ix+0.5));
        }
        double vy = (double)height/b.getHeight();
        for (double iy=0; iy<height; iy+=vy) {
            verticalIndexes.set((int)(iy+0.5));
        }

        count = horizontalIndexes.cardinality();
        // Bit 0 plus one bit per source pixel in 1..width; read() advances only on bits 1..width,
        // so rowOffset moves exactly once per source pixel across a row.
        int target = (b.getWidth()+1);
        if (!horizontalIndexes.get(width)) {
            horizontalIndexes.set(width);
            count++;
        }
        // If the cardinality is wrong, flip other bits until it works
        int i = 0;
        while (count!=target) {
            // Searching starts at index 1, so bit 0 always stays set; too few bits sets the next
            // clear one, too many clears the next set one.
            i = (count<target) ? horizontalIndexes.nextClearBit(i+1) : horizontalIndexes.nextSetBit(i+1);
            horizontalIndexes.flip(i);
            count += (count<target) ? +1 : -1;
        }

        this.width = width;
        this.height = height;
        this.numComponents = b.getPixelSize();
        this.rowSpan = b.getRowSpan();
        this.rowBuffer = new byte[this.rowSpan];
        this.rowOffset = rowSpan;
        // These starting values make the first read() call begin row 0, which is always marked
        // because iy starts at 0.
        this.row = -1;
    }
    public int getWidth() { return width; } 
    public int getHeight() { return height; }

    public int read() throws IOException {
        if (row==height)
            return -1;
        if (rowOffset==rowSpan) {
            row++;
            if (row == height)
                return -1;
            column = 0;
            rowOffset = 0;
            // Unmarked rows skip this block and reuse whatever rowBuffer already holds.
            if (verticalIndexes.get(row)) {
                int offset = 0;
                int c;
                // Loops because one source read may return fewer bytes than requested.
                while (offset < rowSpan && (c=source.read(rowBuffer, offset, rowSpan-offset)) >= 0) {
                    offset += c;
                }
                // A short source row ends the output; row is set to height so later calls return
                // -1 at once.
                if (offset < rowSpan) {
                    row = height;
                    rowOffset = rowSpan;
                    return -1;
                }
            }
        }
        else if (rowOffset > rowSpan) {
            throw new Error("ix="+rowOffset+" rowspan="+rowSpan+" comp="+component+" numc="+numComponents+" y="+row+" outheight="+height+" horizontal="+horizontalIndexes);
        }
        // The mask gives an unsigned value from 0 to 255.
        int v = rowBuffer[rowOffset+component] & 0xff;
        if (++component == numComponents) {
            component = 0;
            // With width 3 scaled to 5 (bits 0, 2, 3, 5), output columns take source pixels 0, 0,
            // 1, 2, 2.
            if (horizontalIndexes.get(++column)) {
                rowOffset += numComponents;
            }
            if (column > width) {
                throw new Error("ix="+rowOffset+" rowspan="+rowSpan+" comp="+component+" numc="+numComponents+" ox="+column+" y="+row+" outwidth="+width+" outheight="+height+" horizontal="+horizontalIndexes);
            }
        }
        return v;
    }


    public String toString() { return "[ScaleUp("+source.toString()+")="+super.toString()+"]"; }
}
