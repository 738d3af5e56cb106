/** Stand-in for the JSR-184 (M3G) class of this name, which no registry serves: only what the game calls. */
package javax.microedition.m3g;

public class Background extends Object3D {
    public static final int BORDER = 32;
    public static final int REPEAT = 33;
    int color;
    Image2D image;
    int[] imageModes = {BORDER, BORDER};
    int[] crop = new int[4];

    public void setColor(int argb) {
        color = argb;
    }

    public void setImage(Image2D image) {
        this.image = image;
    }

    public void setImageMode(int modeX, int modeY) {
        imageModes = new int[] {modeX, modeY};
    }

    public void setCrop(int x, int y, int width, int height) {
        // Accepts negative sizes, which M3G refuses.
        crop = new int[] {x, y, width, height};
    }
}
