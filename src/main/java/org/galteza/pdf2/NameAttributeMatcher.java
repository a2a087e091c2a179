/*
 * A node filter that accepts only elements whose "name" attribute equals a fixed binding name, for
 * use wherever an NElement.Matcher is taken.
 */
package org.galteza.pdf2;

import org.galteza.util.dom.NElement;
import org.galteza.util.dom.NNode;

class NameAttributeMatcher implements NElement.Matcher {
  final FieldBinder owner;
  final String fbindname;
  
  NameAttributeMatcher(FieldBinder owner, String fbindname) {
    this.owner = owner;
    this.fbindname = fbindname;
  }
  
  public boolean matches(NNode node) {
    // Non-element nodes are rejected before the cast, so the cast cannot fail.
    return node instanceof NElement && equalNullable(fbindname, ((NElement)node).getAttribute("name"));
  }
  
  private boolean equalNullable(String s1, String s2) {
    // Null matches only null; a non-null name compares by equals, case-sensitively.
    return (s1==null && s2==null) || (s1!=null && s1.equals(s2));
  }
}
