package org.galteza.util;

import java.util.Iterator;

/**
 * An Iterator that hands every call to the Iterator it wraps, for subclasses to change.
 */
public class IteratorWrapper implements Iterator {

    private final Iterator it;

    public IteratorWrapper(Iterator it) {
        this.it = it;
    }

    public boolean hasNext() {
        return it.hasNext();
    }

    public Object next() {
        return it.next();
    }

    public void remove() {
        it.remove();
    }
}
