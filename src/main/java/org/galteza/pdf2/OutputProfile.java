package org.galteza.pdf2;

import java.util.HashSet;
import java.util.Set;

/**
 * A set of features that a document must have, and ones it may not have, and a record of the
 * features the document uses.
 */
class OutputProfile {
  final String name;
  final Feature[] required, disallowed;
  final Set used = new HashSet();

  /** A feature that a document may use */
  static class Feature {
    final String name;

    Feature(String name) {
      this.name = name;
    }
  }

  OutputProfile(String name, Feature[] required, Feature[] disallowed) {
    this.name = name;
    this.required = required;
    this.disallowed = disallowed;
  }

  /** Record that the document uses feature */
  public void set(Feature feature) {
    used.add(feature);
  }
}
