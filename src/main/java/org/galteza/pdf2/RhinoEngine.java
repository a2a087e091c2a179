/*
 * Runs document JavaScript on Mozilla Rhino. The constructor rejects Rhino builds older than the
 * required release. initialize() must be called next: it evaluates app.js to build a shared global
 * scope and app object. createScope() then gives each PDF its own scope, evaluated from doc.js,
 * which execute() runs scripts against and destroyScope() tears down. Every call enters a Rhino
 * Context on the current thread and exits it in a finally block, installing a security controller
 * that limits generated code to a ProtectionDomain.
 */
package org.galteza.pdf2;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.security.AccessControlContext;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.security.ProtectionDomain;

import net.sf.retrotranslator.runtime.java.lang._String;
import org.mozilla.javascript.Callable;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.ContextFactory;
import org.mozilla.javascript.Function;
import org.mozilla.javascript.GeneratedClassLoader;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;
import org.mozilla.javascript.SecurityController;

class RhinoEngine extends ScriptEngine {
  /**
   * One factory serves every call; Rhino Contexts are bound to threads, so each method enters and
   * exits its own.
   */
  private ContextFactory contextFactory = new ContextFactory();
  private SecurityController securityController;
  private String version;
  private Scriptable scope;
  private ScriptableObject appObject;
  private JSCoreMethods coreMethods;

  RhinoEngine() {
    Context c = null;
    try {
      c = contextFactory.enter();
      version = c.getImplementationVersion();
      // The version is matched against Rhino's implementation-version text, and any build matching
      // these patterns is refused.
      if (_String.matches(version, "Rhino 1.[012345].*") || _String.matches(version, "Rhino 1.6 release [12345].*") || _String.matches(version, "Rhino 1.6 release 6 Pre.*"))
        throw new UnsupportedOperationException("Rhino 1.6r6 or later required");
    }
    finally {
      // Exit runs even when the version check throws, so the thread is not left inside a Context.
      Context.exit();
    }
    securityController = new DomainSecurityController();
  }

  String getName() {
    return "rhino";
  }

  String getVersion() {
    return version;
  }
      
  void initialize(JSCoreMethods coreMethods) {
    this.coreMethods = coreMethods;
    Context c = null;
    Reader reader = null;
    try {
      c = contextFactory.enter();
      c.setSecurityController(securityController);
      scope = c.initStandardObjects();
      // The script is read as ISO-8859-1 from the class's own resources.
      reader = new InputStreamReader(getClass().getResourceAsStream("resources/app.js"),"ISO-8859-1");
      c.evaluateReader(scope, reader, "app.js", 1, null);
      final Function f = (Function)scope.get("__createApp",scope);
      // app.js defines __createApp, which builds the app object from the Java core methods; scope
      // and appObject stay null if this fails.
      appObject = (ScriptableObject)f.call(c, scope, scope, new Object[] { Context.javaToJS(coreMethods,scope) });
    }
    catch (IOException e) {
      throw PdfObject.wrap(e);
    }
    catch (Throwable t) {
      t.printStackTrace();
      // Script errors are reported, not rethrown, so a failed initialize leaves the engine
      // unusable without stopping the caller.
      coreMethods.reportThrowable(t);
    }
    finally {
      if (reader!=null) try { reader.close(); } catch (Exception e) { }
      Context.exit();
    }
  }
  
  Object createScope(PDF pdf) {
    Context c = null;
    Reader reader = null;
    try {
      c = contextFactory.enter();
      c.setSecurityController(securityController);
      // Each PDF gets a fresh object whose parent is the shared global scope, so document globals
      // stay separate while the standard objects and app are shared.
      ScriptableObject o = (ScriptableObject)c.newObject(scope);
      o.setParentScope(scope);
      // app is constant in the document scope, so document scripts cannot replace it.
      o.putConst("app", o, appObject);
      o.put("__pdf",o,Context.javaToJS(pdf,o));
      reader = new InputStreamReader(getClass().getResourceAsStream("resources/doc.js"),"ISO-8859-1");
      c.evaluateReader(o, reader, "doc.js", 1, null);
      return o;
    }
    catch (Throwable t) {
      coreMethods.reportThrowable(t);
    }
    finally {
      if (reader!=null) try { reader.close(); } catch (Exception e) { }
      Context.exit();
    }
    // null is returned only when building the scope failed and was reported.
    return null;
  }

  void destroyScope(Object scope, PDF pdf) {
    Context c = contextFactory.enter();
    c.setSecurityController(securityController);
    try {
      // Teardown is left to the __destroy function that the scope's scripts define; the scope must
      // be one returned by createScope.
      c.evaluateString((ScriptableObject)scope,"__destroy()","destroy",1,null);
    } finally {
      Context.exit();
    }
  }
  
  void execute(Object jsobject, JSEvent jse, String js, AccessControlContext ac) {
    // Null or empty scripts are skipped before logging or entering a Context.
    if (js==null || js.length()<=0)
      return;
    logScript(jse, js);
    Context c = null;
    ScriptableObject target = jsobject==null ? appObject : (ScriptableObject)jsobject;
    // Locking on the target keeps two threads from overwriting each other's "event" property on
    // the same scope.
    synchronized (target) {
      try {
        c = contextFactory.enter();
        c.setSecurityController(securityController);
        // A fresh event object is built by the global __createEvent for each run and set as
        // "event" only while the script runs.
        target.put("event", target, ((Function)scope.get("__createEvent",scope)).call(c,target,target,new Object[] { Context.javaToJS(jse,target), appObject }));
        // The event's string form serves as the source name in Rhino's error messages.
        c.evaluateString(target,js,jse.toString(),1,null);
        target.delete("event");
      }
      catch (Throwable t) {
        coreMethods.reportThrowable(t);
      }
      finally {
        Context.exit();
      }
    }
  }

  /*
   * SecurityController that uses a ProtectionDomain as the security
   * domain: generated classes are defined in it, and calls made with it
   * run under an AccessControlContext limited to it.
   */
  private static class DomainSecurityController extends SecurityController {
    
    /**
     * The dynamic domain is always expected to be a ProtectionDomain, so classes Rhino compiles
     * are defined with that domain's permissions.
     */
    public GeneratedClassLoader createClassLoader(ClassLoader cl, Object dynamicDomain) {
      ProtectionDomain pd = (ProtectionDomain)dynamicDomain;
      return new DomainClassLoader(cl,pd);
    }
    
    private static class DomainClassLoader extends ClassLoader implements GeneratedClassLoader {
      private ProtectionDomain domain;
      
      DomainClassLoader(ClassLoader parent, ProtectionDomain domain) {
        // A null parent falls back to the system class loader.
        super(parent==null ? getSystemClassLoader() : parent);
        this.domain = domain;
      }
  
      public Class defineClass(String name, byte[] data) {
        return super.defineClass(name, data, 0, data.length, domain);
      }
  
      public void linkClass(Class cl) {
        resolveClass(cl);
      }
    }

    public Object getDynamicSecurityDomain(Object securityDomain) {
      // The domain is passed through unchanged, so compiled code keeps the caller's
      // ProtectionDomain.
      return securityDomain;
    }

    public Object callWithDomain(Object securityDomain, final Context cx, final Callable callable, final Scriptable scope, final Scriptable thisObj, final Object[] args) {
      ProtectionDomain pd = (ProtectionDomain)securityDomain;
      // The access context holds only the given domain, so code run inside doPrivileged gets no
      // more permission than that domain allows.
      AccessControlContext acc = new AccessControlContext(new ProtectionDomain[] { pd });
      return AccessController.doPrivileged(new PrivilegedAction() {
        public Object run() {
          return callable.call(cx, scope, thisObj, args);
        }
      }, acc);
    }
  }
}
