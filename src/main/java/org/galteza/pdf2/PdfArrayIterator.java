/*
 * Wraps an array's iterator so callers receive the referenced objects, not IndirectReference
 * entries; every other method is inherited from IteratorWrapper.
 */
package org.galteza.pdf2;

import java.util.Iterator;

import org.galteza.util.IteratorWrapper;

// Iterator that resolves IndirectReference instances

class PdfArrayIterator extends IteratorWrapper {
  final PdfArray owner;
  
  PdfArrayIterator(PdfArray owner, Iterator it) {
    super(it);
    this.owner = owner;
  }
  
  public Object next() {
    Object o = super.next();
    if (o instanceof IndirectReference) {
      IndirectReference ir = (IndirectReference)o;
      // Only one level is resolved here; any other kind of element is returned unchanged.
      o = ir.resolve();
    }
    return o;
  }
}
