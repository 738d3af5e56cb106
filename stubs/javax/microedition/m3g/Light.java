/** Stand-in for the JSR-184 (M3G) class of this name, which no registry serves: only what the game calls. */
package javax.microedition.m3g;

public class Light extends Node {
    public static final int AMBIENT = 128;
    int color = 0xFFFFFF;
    float intensity = 1f;
    /**
     * Starts at 0; M3G starts at DIRECTIONAL.
     */
    int mode;

    public void setColor(int rgb) {
        color = rgb;
    }

    public void setIntensity(float intensity) {
        this.intensity = intensity;
    }

    public void setMode(int mode) {
        this.mode = mode;
    }
}
