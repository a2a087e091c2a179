// Run once in the global scope by RhinoEngine.initialize

// Return the app object, shared by every document scope
function __createApp(core) {
  return { core: core };
}

// Return the event object of a script, from its JSEvent
function __createEvent(jse, app) {
  return { type: String(jse.getType()), name: String(jse.getName()) };
}
