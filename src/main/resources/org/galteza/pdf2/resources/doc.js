// Run in each document's scope by RhinoEngine.createScope

// Called by RhinoEngine.destroyScope
function __destroy() {
  delete __pdf;
}
