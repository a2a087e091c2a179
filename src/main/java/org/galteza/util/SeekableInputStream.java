package org.galteza.util;

import java.io.IOException;
import java.io.InputStream;

/**
 * An InputStream with a position that can be read and set.
 */
public abstract class SeekableInputStream extends InputStream implements DamageSensing {

    /** Return the position of the next byte to be read */
    public abstract long tell();

    /** Move to newpos, so that the next byte read is the one at that position */
    public abstract void seek(long newpos) throws IOException;
}
