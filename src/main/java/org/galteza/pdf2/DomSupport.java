package org.galteza.pdf2;

/**
 * The owner of the DOM helpers, NodeListWrapper and DirtyOutputProfile.
 */
class DomSupport {
}
