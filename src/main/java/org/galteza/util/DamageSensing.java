package org.galteza.util;

/**
 * Implemented by streams that can tell whether the data they carry was found to be damaged.
 */
public interface DamageSensing {
    boolean isDamaged();
}
