/** Stand-in for the JSR-184 (M3G) class of this name, which no registry serves: only what the game calls. */
package javax.microedition.m3g;

public class Texture2D extends Transformable {
    final Image2D image;

    public Texture2D(Image2D image) {
        if (image == null) {
            throw new NullPointerException("image is null");
        }
        // Accepts any size; M3G needs powers of two.
        this.image = image;
    }
}
