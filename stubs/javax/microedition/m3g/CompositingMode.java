/** Stand-in for the JSR-184 (M3G) class of this name, which no registry serves: only what the game calls. */
package javax.microedition.m3g;

public class CompositingMode extends Object3D {
    public static final int ALPHA = 64;
    public static final int ALPHA_ADD = 65;
    public static final int MODULATE = 66;
    int blending = 68;

    public void setBlending(int mode) {
        // Any mode is stored; M3G refuses unknown ones.
        blending = mode;
    }
}
