package org.galteza.pdf2;

/**
 * Encrypts what is written. Only passed along by this code, which writes unencrypted.
 */
class EncryptionHandler {
}
