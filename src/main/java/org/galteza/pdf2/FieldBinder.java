package org.galteza.pdf2;

/**
 * The owner of NameAttributeMatcher, which finds the nodes a form field is bound to.
 */
class FieldBinder {
}
