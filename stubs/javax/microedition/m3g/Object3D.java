/** Stand-in for the JSR-184 (M3G) class of this name, which no registry serves: only what the game calls. */
package javax.microedition.m3g;

public abstract class Object3D {
    int userID;

    /** This object, or the first object it refers to, that has the given user ID. */
    public Object3D find(int id) {
        if (userID == id) {
            return this;
        }
        Object3D[] refs = references();
        for (int i = 0; i < refs.length; i++) {
            Object3D found = refs[i] == null ? null : refs[i].find(id);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    Object3D[] references() {
        return new Object3D[0];
    }
}
