package org.galteza.pdf2;

/**
 * The event that a script runs for, such as type "Field" and name "Keystroke".
 */
public class JSEvent {
  private final String type, name;

  public JSEvent(String type, String name) {
    this.type = type;
    this.name = name;
  }

  public String getType() {
    return type;
  }

  public String getName() {
    return name;
  }

  /** Return type/name, the script's name in error messages */
  public String toString() {
    return type + "/" + name;
  }
}
