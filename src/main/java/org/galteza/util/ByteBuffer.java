package org.galteza.util;

/**
 * The bytes of one token read by a parser.
 */
public class ByteBuffer {

    private final byte[] data;

    public ByteBuffer(byte[] data) {
        this.data = data;
    }

    /** Return true if the bytes are the ISO-8859-1 characters of s */
    public boolean equalsString(String s) {
        if (s.length() != data.length)
            return false;
        for (int i = 0; i < data.length; i++) {
            if ((data[i] & 0xff) != s.charAt(i))
                return false;
        }
        return true;
    }

    /**
     * Parse the token as a number: an optional sign, digits and at most one point.
     * @exception NumberFormatException if the token is not a number
     */
    public float parseFloat() {
        int i = (data.length > 0 && (data[0] == '+' || data[0] == '-')) ? 1 : 0;
        int digits = 0, points = 0, others = 0;
        for (; i < data.length; i++) {
            if (data[i] >= '0' && data[i] <= '9')
                digits++;
            else if (data[i] == '.')
                points++;
            else
                others++;
        }
        if (digits == 0 || points > 1 || others > 0)
            throw new NumberFormatException(toString());
        return Float.parseFloat(toString());
    }

    public String toString() {
        char[] c = new char[data.length];
        for (int i = 0; i < c.length; i++)
            c[i] = (char)(data[i] & 0xff);
        return new String(c);
    }
}
