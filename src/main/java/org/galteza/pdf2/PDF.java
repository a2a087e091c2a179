package org.galteza.pdf2;

import java.util.StringTokenizer;

/**
 * A PDF document, for which a script scope is made.
 */
public class PDF {
  /** Logs debug messages on System.err */
  public static final Logger logger = new Logger();

  public static class Logger {
    public void debug(String category, String message) {
      System.err.println("[" + category + "] " + message);
    }
  }

  /**
   * Return true if the system property org.galteza.pdf2.debug, a comma-separated list, names
   * category.
   */
  public static boolean isDebugEnabled(String category) {
    StringTokenizer st = new StringTokenizer(System.getProperty("org.galteza.pdf2.debug", ""), ",");
    while (st.hasMoreTokens()) {
      if (st.nextToken().trim().equals(category))
        return true;
    }
    return false;
  }
}
