/** Stand-in for the JSR-184 (M3G) class of this name, which no registry serves: only what the game calls. */
package javax.microedition.m3g;

public class Camera extends Node {
    float[] perspective = new float[4];

    public void setPerspective(float fovy, float aspectRatio, float near, float far) {
        // Stored unchecked; M3G refuses bad values.
        perspective = new float[] {fovy, aspectRatio, near, far};
    }
}
