/** Stand-in for the JSR-184 (M3G) class of this name, which no registry serves: only what the game calls. */
package javax.microedition.m3g;

/** A 4x4 float matrix, row-major, identity when new. */
public class Transform {
    final float[] m = new float[16];

    public Transform() {
        m[0] = m[5] = m[10] = m[15] = 1f;
    }

    public Transform(Transform transform) {
        set(transform.m);
    }

    public void set(float[] matrix) {
        // Short arrays throw IndexOutOfBoundsException here, IllegalArgumentException in M3G.
        System.arraycopy(matrix, 0, m, 0, 16);
    }

    public void postMultiply(Transform transform) {
        float[] a = (float[]) m.clone();
        float[] b = transform.m;
        for (int row = 0; row < 4; row++) {
            for (int col = 0; col < 4; col++) {
                float sum = 0;
                for (int k = 0; k < 4; k++) {
                    sum += a[row * 4 + k] * b[k * 4 + col];
                }
                m[row * 4 + col] = sum;
            }
        }
    }
}
