package org.galteza.util;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Turn a non-seekable input stream into a "sorta" seekable one - a finite
 * amount of seeking is available, with the amount going back limited by a
 * buffer allocated at construction time.
 */

public class SemiSeekableInputStream extends SeekableInputStream {

    /**
     * buffer is a ring of the most recent bytes taken from in. writePos is the next slot to fill,
     * and pending is how many of those bytes a backward seek has queued for replay.
     */
    private byte[] buffer;
    private final InputStream in;
    /**
     * position counts bytes consumed from in; tell() subtracts pending.
     */
    private long position;
    private int pending, writePos;
    private boolean closed;

    /** Construct a SemiSeekableInputStream based on in, with a buffer of 1024 bytes */
    public SemiSeekableInputStream(InputStream in) {
        this(in, 1024);
    }

    /** Construct a SemiSeekableInputStream based on in, with a buffer of bufferLength bytes */
    public SemiSeekableInputStream(InputStream in, int bufferLength) {
        if (bufferLength <= 0) {
            throw new IllegalArgumentException("bufsize="+bufferLength);
        }
        this.in = in;
        buffer = new byte[bufferLength];
    }

    public boolean isDamaged() {
        return (in instanceof DamageSensing && ((DamageSensing)in).isDamaged());
    }
    
    public int read() throws IOException {
        if (closed) {
            throw new IOException("Stream is closed");
        }
        int i;
        if (pending > 0) {
            // Replay starts pending bytes behind writePos, wrapping: writePos 10 and pending 20 in
            // a 1024-byte buffer gives 1014.
            int pos = writePos-pending;
            if (pos < 0) {
                pos += buffer.length;
            }
            i = buffer[pos] & 0xff;
            pending--;
        }
        else {
            i = in.read();
            if (i < 0) {
                return i;
            }
            // Every fresh byte is recorded so a later backward seek can replay it.
            buffer[writePos++] = (byte)i;
            if (writePos == buffer.length) {
                writePos = 0;
            }
            position++;
        }
        return i;
    }

    public long skip(long n) throws IOException {
        long l = 0;
        // Replayed bytes are consumed first; of the remainder, the last buffer.length bytes are
        // read into the ring, so a later backward seek replays them.
        if (pending > 0) { // could be optimised but not necessary
            l = Math.min(n, pending);
            pending -= l;
            n -= l;
        }
        if (n > 0) {
            long skipped = n > buffer.length ? in.skip(n - buffer.length) : 0;
            position += skipped;
            int read = read(new byte[(int)Math.min(n - skipped, buffer.length)]);
            l += skipped + Math.max(read, 0);
        }
        return l;
    }
    
    public int read(byte[] b, int off, int len) throws IOException {
        if (closed) {
            throw new IOException("Stream is closed");
        }
        int total = 0;
        // Pending bytes are copied in at most two pieces, split where the ring wraps.
        while (len > 0) {
            int arraySize;
            if (pending > 0) {
                int pos = writePos-pending;
                if (pos < 0) { // Pending data wraps past the end of the buffer: copy up to the end first
                    arraySize = -pos;
                    pos += buffer.length;
                }
                else {
                    arraySize = pending;
                }
                if (len < arraySize)
                    arraySize = len;
                System.arraycopy(buffer, pos, b, off, arraySize);
                off += arraySize;
                total += arraySize;
                len -= arraySize;
                pending -= arraySize;
            }
            else {
                break;
            }
        }
        // Only one read from in is attempted, and it may return fewer than len bytes.
        if (len > 0) {
            int read = in.read(b, off, len);
            if (read < 0) {
                return (total != 0) ? total : -1;
            }
            total += read;
            position += read;
            // A read at least as long as the ring keeps only its last buffer.length bytes,
            // starting at slot 0.
            if (read >= buffer.length) {
                System.arraycopy(b, off+read-buffer.length, buffer, 0, buffer.length);
                writePos = 0;
            }
            else if (read < buffer.length - writePos) {
                System.arraycopy(b, off, buffer, writePos, read);
                writePos += read;
            }
            else {
                int firstPart = buffer.length - writePos;
                System.arraycopy(b, off, buffer, writePos, firstPart);
                System.arraycopy(b, off+firstPart, buffer, 0, read-firstPart);
                writePos = read - firstPart;
            }
        }
        return total;
    }

    public long tell() {
        return position - pending;
    }

    public void seek(long newpos) throws IOException {
        if (closed) {
            throw new IOException("Stream is closed");
        }
        if (newpos < 0) {
            throw new IllegalArgumentException(Long.toString(newpos));
        }
        long adv = newpos - tell();
        
        // This also covers backward seeks: adv is negative and pending grows by the distance.
        // Because newpos >= 0, pending never exceeds position.
        if (adv <= pending) {
            if (pending - adv > buffer.length) {
                throw new IOException("Seek of -"+(position-newpos)+" outruns buffer "+buffer.length);
            }
            pending -= adv;
        }
        else {
            adv -= pending;
            pending = 0;
            // Skips on in while the gap is larger than the ring, and stops if skip makes no
            // progress.
            while (adv > buffer.length) {
                long avail = in.skip(adv-buffer.length);
                if (avail == 0)
                    break;
                adv -= avail;
                position += avail;
            }
            if (adv > buffer.length)
                throw new EOFException("Unable to skip");
            // Can't just seek forwards - create a region and read this 
            if (adv > 0) {
                // The final stretch is read rather than skipped, so it enters the ring and can be
                // sought back into. tmp is at most buffer.length bytes.
                byte[] tmp = new byte[(int)adv];
                int skip;
                // End of stream ends the loop quietly, leaving position short of newpos.
                while (adv > 0 && (skip=read(tmp, 0, (int)adv < tmp.length ? (int)adv : tmp.length))>=0) {
                    adv -= skip;
                }
            }
        }
    }
    
    public void close() throws IOException {
        closed = true;
        in.close();
    }

    public int available() throws IOException {
        // Replayable bytes are available without touching in.
        return in.available() + pending;
    }
}
