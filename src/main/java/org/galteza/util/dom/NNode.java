package org.galteza.util.dom;

/**
 * A node of a document tree.
 */
public class NNode {
}
