/** Stand-in for the JSR-184 (M3G) class of this name, which no registry serves: only what the game calls. */
package javax.microedition.m3g;

import java.util.Vector;

public class Group extends Node {
    final Vector children = new Vector();

    /** A node can have one parent only, as in the real API. */
    public void addChild(Node child) {
        // Accepts a World or an ancestor; M3G throws.
        if (child == null || child == this || child.parent != null) {
            throw new IllegalArgumentException("child is null, this group or already has a parent");
        }
        child.parent = this;
        children.addElement(child);
    }

    public void removeChild(Node child) {
        if (child != null && children.removeElement(child)) {
            child.parent = null;
        }
    }

    Object3D[] references() {
        Object3D[] refs = new Object3D[children.size()];
        children.copyInto(refs);
        return refs;
    }
}
