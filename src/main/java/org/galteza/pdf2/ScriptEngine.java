package org.galteza.pdf2;

import java.security.AccessControlContext;
import java.util.StringTokenizer;

/**
 *  A JavaScript engine used to run the scripts of documents.
 * @see RhinoEngine
 *
 */
abstract class ScriptEngine
{
  /** Return the name of this script engine, ie. "rhino" for Mozilla Rhino */
  abstract String getName();
  /** Return the version of this script engine */
  abstract String getVersion();

  /**
   * Initialize this engine. This must be called before this class is used.
   * @param ja the core methods made available to the scripts
   */
  abstract void initialize(JSCoreMethods ja);

  /**
   * Create a new JavaScript scope for a PDF
   * @param pdf The PDF to create a scope for
   */
  abstract Object createScope(PDF pdf);
  
  /**
   * Remove the scope created by a prior call to <code>createScope</code>
   * @param jsobject What the prior call to createScope returned
   * @param pdf The PDF to destroy a scope for
   */
  void destroyScope(Object jsobject, PDF pdf) {
    // Do nothing
  }

  /**
   * Evaluate a block of code in the context of something
   * @param target What to execute the code against. Could be null, which should be taken to mean the global scope.
   * @param jse The JSEvent associated with the execution of this code
   * @param js The code to execute
   * @param ac The access control context of the caller
   */
  abstract void execute(Object target, JSEvent jse, String js, AccessControlContext ac);
  
  /**
   * Logs only when JavaScript debugging is enabled, one log line per source line, each prefixed
   * with the event type and name. StringTokenizer drops empty lines. jse is read only in that
   * case.
   */
  void logScript(JSEvent jse, String js) {
    if (js!=null && PDF.isDebugEnabled("JavaScript")) {
      StringTokenizer st = new StringTokenizer(js,"\n");
      while (st.hasMoreTokens())
        PDF.logger.debug("JavaScript","JS "+jse.getType()+"/"+jse.getName()+"> "+st.nextToken());
    }
  }
}
