/** Stand-in for the JSR-184 (M3G) class of this name, which no registry serves: only what the game calls. */
package javax.microedition.m3g;

/** Holds one Appearance per submesh; there is no geometry to hold. */
public class Mesh extends Node {
    final Appearance[] appearances;

    Mesh(int submeshes) {
        appearances = new Appearance[submeshes];
    }

    public Appearance getAppearance(int index) {
        return appearances[index];
    }

    public void setAppearance(int index, Appearance appearance) {
        appearances[index] = appearance;
    }

    Object3D[] references() {
        return (Object3D[]) appearances.clone();
    }
}
