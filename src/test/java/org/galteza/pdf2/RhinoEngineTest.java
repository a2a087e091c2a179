/*
 * Tests how RhinoEngine runs scripts in scopes it creates for a PDF. The tests check how the event
 * and app objects are exposed, how script errors and debug logging are written to System.err, and
 * that destroying a scope removes its __pdf entry.
 */
package org.galteza.pdf2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.After;
import org.junit.Test;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;

public class RhinoEngineTest {
  private final RhinoEngine engine = new RhinoEngine();
  private final JSEvent keystroke = new JSEvent("Field", "Keystroke");
  private final ByteArrayOutputStream err = new ByteArrayOutputStream();
  private final PrintStream systemErr = System.err;

  /**
   * System.err is redirected to err for the call and restored in finally, even if execute throws.
   * err is never reset, so the returned text covers every run so far in the test.
   */
  private String run(Object scope, String script) {
    System.setErr(new PrintStream(err, true));
    try {
      engine.execute(scope, keystroke, script, null);
    }
    finally {
      System.setErr(systemErr);
    }
    return err.toString();
  }

  @After
  public void clearDebug() {
    // The debug property is global, so it is cleared after each test to keep it from affecting the
    // others.
    System.clearProperty("org.galteza.pdf2.debug");
  }

  @Test
  public void runScript() {
    engine.initialize(new JSCoreMethods());
    assertEquals("rhino", engine.getName());
    assertTrue(engine.getVersion(), engine.getVersion().startsWith("Rhino 1.7"));
    PDF pdf = new PDF();
    Scriptable scope = (Scriptable)engine.createScope(pdf);
    assertTrue(scope.has("__pdf", scope));
    // Assigning to app inside the script does not replace it, since app is still cast to
    // ScriptableObject below.
    assertEquals("", run(scope, "var s = event.type + '/' + event.name + ' ' + typeof app; app = 1;"));
    assertEquals("Field/Keystroke object", scope.get("s", scope).toString());
    // event is defined only while a script is running.
    assertFalse(scope.has("event", scope));
    ScriptableObject app = (ScriptableObject)scope.get("app", scope);
    // Null and empty scripts must run without error.
    run(scope, null);
    run(scope, "");
    // With a null scope, the variable lands on the app object, not on the page's scope.
    run(null, "var t = 2;");
    assertFalse(scope.has("t", scope));
    assertEquals(new Integer(2), app.get("t", app));
    engine.destroyScope(scope, pdf);
    assertFalse(scope.has("__pdf", scope));
  }

  @Test
  public void reportsError() {
    engine.initialize(new JSCoreMethods());
    Scriptable scope = (Scriptable)engine.createScope(new PDF());
    String out = run(scope, "undefinedFunction()");
    assertTrue(out, out.startsWith("JavaScript error: ") && out.indexOf("undefinedFunction") > 0);
    // The error is reported on a single line, and the scope stays usable afterwards.
    assertEquals(1, out.split("\n").length);
    run(scope, "var u = 3;");
    assertEquals(new Integer(3), scope.get("u", scope));
  }

  @Test
  public void debugLogging() {
    engine.initialize(new JSCoreMethods());
    Scriptable scope = (Scriptable)engine.createScope(new PDF());
    assertEquals("", run(scope, "var a = 1;\n\nvar b = 2;"));
    // The property holds a comma-separated list of categories. JavaScript turns on the echo of
    // each script line, and blank lines are left out of the echo.
    System.setProperty("org.galteza.pdf2.debug", "Fonts,JavaScript");
    String out = run(scope, "var a = 1;\n\nvar b = 2;");
    // The first run printed nothing, so err holds only the two echoed lines.
    assertEquals("[JavaScript] JS Field/Keystroke> var a = 1;\n[JavaScript] JS Field/Keystroke> var b = 2;\n", out);
  }
}
