/*
 * Boxes a float by always allocating a new Float instance.
 */
package org.galteza.retrotranslator.net.sf.retrotranslator.runtime.java.lang;

public class _Float {
	public static java.lang.Float valueOf(float f) {
		return new java.lang.Float(f);
	}
}
