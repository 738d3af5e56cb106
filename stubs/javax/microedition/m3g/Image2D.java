/** Stand-in for the JSR-184 (M3G) class of this name, which no registry serves: only what the game calls. */
package javax.microedition.m3g;

import javax.microedition.lcdui.Image;

public class Image2D extends Object3D {
    public static final int RGB = 99;
    final int format;
    final Image image;

    /** Throws on a null image, as the real one does. */
    public Image2D(int format, Object image) {
        if (image == null) {
            throw new NullPointerException("image is null");
        }
        // Any format is stored; M3G refuses unknown ones.
        this.format = format;
        this.image = (Image) image;
    }
}
