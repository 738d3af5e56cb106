/** Stand-in for the JSR-184 (M3G) class of this name, which no registry serves: only what the game calls. */
package javax.microedition.m3g;

/** Keeps the translation T, orientation R (a unit quaternion), scale S and general matrix M apart. */
public abstract class Transformable extends Object3D {
    float[] translation = new float[3];
    float[] scale = {1f, 1f, 1f};
    float[] rotation = {0f, 0f, 0f, 1f};
    Transform matrix = new Transform();

    public void setTranslation(float x, float y, float z) {
        translation[0] = x;
        translation[1] = y;
        translation[2] = z;
    }

    public void translate(float x, float y, float z) {
        setTranslation(translation[0] + x, translation[1] + y, translation[2] + z);
    }

    public void getTranslation(float[] xyz) {
        // An array shorter than three gives ArrayIndexOutOfBoundsException here, while M3G throws
        // IllegalArgumentException.
        System.arraycopy(translation, 0, xyz, 0, 3);
    }

    public void setScale(float x, float y, float z) {
        scale[0] = x;
        scale[1] = y;
        scale[2] = z;
    }

    public void setOrientation(float angle, float ax, float ay, float az) {
        rotation = quaternion(angle, ax, ay, az);
    }

    public void postRotate(float angle, float ax, float ay, float az) {
        float[] q = quaternion(angle, ax, ay, az);
        float[] r = rotation;
        rotation = new float[] {
            r[3] * q[0] + r[0] * q[3] + r[1] * q[2] - r[2] * q[1],
            r[3] * q[1] - r[0] * q[2] + r[1] * q[3] + r[2] * q[0],
            r[3] * q[2] + r[0] * q[1] - r[1] * q[0] + r[2] * q[3],
            r[3] * q[3] - r[0] * q[0] - r[1] * q[1] - r[2] * q[2]};
    }

    /** The orientation as angle (degrees) and axis. */
    public void getOrientation(float[] angleAxis) {
        // An array shorter than four gives ArrayIndexOutOfBoundsException here, while M3G throws
        // IllegalArgumentException.
        float w = Math.max(-1f, Math.min(1f, rotation[3]));
        float s = (float) Math.sqrt(1 - w * w);
        angleAxis[0] = (float) Math.toDegrees(2 * Math.acos(w));
        for (int i = 0; i < 3; i++) {
            angleAxis[i + 1] = s < 1e-6f ? (i == 2 ? 1f : 0f) : rotation[i] / s;
        }
    }

    public void setTransform(Transform transform) {
        matrix = transform == null ? new Transform() : new Transform(transform);
    }

    /** The composite T R S M. */
    public void getTransform(Transform transform) {
        float x = rotation[0], y = rotation[1], z = rotation[2], w = rotation[3];
        float[] trs = {
            (1 - 2 * (y * y + z * z)) * scale[0], 2 * (x * y - z * w) * scale[1], 2 * (x * z + y * w) * scale[2], translation[0],
            2 * (x * y + z * w) * scale[0], (1 - 2 * (x * x + z * z)) * scale[1], 2 * (y * z - x * w) * scale[2], translation[1],
            2 * (x * z - y * w) * scale[0], 2 * (y * z + x * w) * scale[1], (1 - 2 * (x * x + y * y)) * scale[2], translation[2],
            0, 0, 0, 1};
        transform.set(trs);
        transform.postMultiply(matrix);
    }

    private static float[] quaternion(float angle, float ax, float ay, float az) {
        float length = (float) Math.sqrt(ax * ax + ay * ay + az * az);
        // A zero axis with a nonzero angle gives the identity rotation in this stub, while M3G
        // throws IllegalArgumentException in setOrientation and postRotate.
        if (length == 0 || angle == 0) {
            return new float[] {0f, 0f, 0f, 1f};
        }
        double half = Math.toRadians(angle) / 2;
        float s = (float) Math.sin(half) / length;
        return new float[] {ax * s, ay * s, az * s, (float) Math.cos(half)};
    }
}
