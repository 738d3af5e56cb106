/** Stand-in for the JSR-184 (M3G) class of this name, which no registry serves: only what the game calls. */
package javax.microedition.m3g;

import javax.microedition.lcdui.Graphics;

/** Renders no geometry: render fills the viewport with the World's Background colour. */
public class Graphics3D {
    private static Graphics3D instance;
    private Graphics target;
    private int[] viewport = new int[4];

    public static Graphics3D getInstance() {
        if (instance == null) {
            instance = new Graphics3D();
        }
        return instance;
    }

    public void bindTarget(Object target) {
        // Rebinds silently; M3G throws IllegalStateException while a target is bound.
        this.target = (Graphics) target;
    }

    public void setViewport(int x, int y, int width, int height) {
        viewport = new int[] {x, y, width, height};
    }

    public void render(World world) {
        target.setColor(world.background == null ? 0 : world.background.color & 0xFFFFFF);
        target.fillRect(viewport[0], viewport[1], viewport[2], viewport[3]);
    }

    public void releaseTarget() {
        target = null;
    }
}
