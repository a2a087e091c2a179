/*
 * A font-output profile that records any attempt to change it by raising a shared flag, leaving
 * its own features as given to the constructor.
 */
package org.galteza.pdf2;

class DirtyOutputProfile extends OutputProfile {
  final boolean[] dirty;
  final DomSupport owner;
  
  DirtyOutputProfile(DomSupport owner, String name, OutputProfile.Feature[] minimum, OutputProfile.Feature[] missing, boolean[] dirty) {
    super(name, minimum, missing);
    this.owner = owner;
    this.dirty = dirty;
  }
  
  public void set(OutputProfile.Feature feature) {
    // The feature is ignored; because the array comes from the caller, the caller sees this flag
    // the next time it checks.
    dirty[0] = true;
  }
}
