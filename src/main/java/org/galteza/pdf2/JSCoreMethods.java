package org.galteza.pdf2;

/**
 * The methods that the script engine and its scripts call on the library.
 */
public class JSCoreMethods {

  /** Report an error thrown by a script, as one line on System.err */
  public void reportThrowable(Throwable t) {
    System.err.println("JavaScript error: " + t.getMessage());
  }
}
