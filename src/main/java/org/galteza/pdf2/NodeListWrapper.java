/*
 * Exposes a plain List of DOM nodes through the W3C NodeList interface, reading the list live
 * rather than copying it.
 */
package org.galteza.pdf2;

import java.util.List;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

class NodeListWrapper implements NodeList {
  final DomSupport owner;
  final List items;
  
  NodeListWrapper(DomSupport owner, List items) {
    this.owner = owner;
    this.items = items;
  }
  
  public int getLength() {
    return items.size();
  }

  public Node item(int i) {
    // Out-of-range indexes give null, as NodeList requires, instead of throwing; a non-Node entry
    // would fail the cast.
    return i>=0 && i<items.size() ? (Node)items.get(i) : null;
  }
}
