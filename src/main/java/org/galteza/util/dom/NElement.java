package org.galteza.util.dom;

import java.util.HashMap;
import java.util.Map;

/**
 * An element node, holding named attributes.
 */
public class NElement extends NNode {

    /** Decides whether a node is one that is looked for */
    public interface Matcher {
        boolean matches(NNode node);
    }

    private final Map attributes = new HashMap();

    /** Return the value of the attribute, or null if it is not set */
    public String getAttribute(String name) {
        return (String)attributes.get(name);
    }

    public void setAttribute(String name, String value) {
        attributes.put(name, value);
    }
}
