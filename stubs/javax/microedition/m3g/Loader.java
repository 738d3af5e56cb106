/** Stand-in for the JSR-184 (M3G) class of this name, which no registry serves: only what the game calls. */
package javax.microedition.m3g;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

/**
 * Reads the JSR-184 file format: the file identifier, uncompressed sections, objects by type and
 * length, references by index (0 is null, the header is 1). Builds Header, Appearance, Group, Mesh
 * and World objects only; any other type is an IOException.
 */
public class Loader {
    private static final byte[] IDENTIFIER = {(byte) 0xAB, 0x4A, 0x53, 0x52, 0x31, 0x38, 0x34, (byte) 0xBB, 0x0D, 0x0A, 0x1A, 0x0A};
    private static final int HEADER = 0, APPEARANCE = 3, GROUP = 9, MESH = 14, WORLD = 22;

    /** The objects that nothing else in the file refers to, Worlds first. */
    public static Object3D[] load(String name) throws IOException {
        InputStream stream = Loader.class.getResourceAsStream(name);
        if (stream == null) {
            throw new IOException("no resource " + name);
        }
        DataInputStream in = new DataInputStream(stream);
        byte[] identifier = new byte[IDENTIFIER.length];
        in.readFully(identifier);
        for (int i = 0; i < IDENTIFIER.length; i++) {
            if (identifier[i] != IDENTIFIER[i]) {
                throw new IOException("not a JSR-184 file: " + name);
            }
        }
        Vector objects = new Vector();
        objects.addElement(null);
        Vector referenced = new Vector();
        int compression;
        while ((compression = in.read()) != -1) {
            if (compression != 0) {
                // The real Loader also reads zlib-compressed sections; this stub throws on them.
                throw new IOException("compressed sections are not read");
            }
            readInt(in);
            byte[] section = new byte[readInt(in)];
            in.readFully(section);
            readInt(in);
            DataInputStream objectsIn = new DataInputStream(new ByteArrayInputStream(section));
            int type;
            while ((type = objectsIn.read()) != -1) {
                byte[] data = new byte[readInt(objectsIn)];
                objectsIn.readFully(data);
                objects.addElement(readObject(type, new DataInputStream(new ByteArrayInputStream(data)), objects, referenced));
            }
        }
        Vector roots = new Vector();
        for (int i = 2; i < objects.size(); i++) {
            Object object = objects.elementAt(i);
            if (!referenced.contains(object)) {
                if (object instanceof World) {
                    roots.insertElementAt(object, 0);
                } else {
                    roots.addElement(object);
                }
            }
        }
        Object3D[] result = new Object3D[roots.size()];
        roots.copyInto(result);
        return result;
    }

    private static Object3D readObject(int type, DataInputStream in, Vector objects, Vector referenced) throws IOException {
        if (type == HEADER) {
            if (in.read() != 1 || in.read() != 0) {
                throw new IOException("not version 1.0");
            }
            return null;
        }
        Object3D object;
        if (type == APPEARANCE) {
            object = new Appearance();
        } else if (type == GROUP) {
            object = new Group();
        } else if (type == WORLD) {
            object = new World();
        } else if (type == MESH) {
            object = null;
        } else {
            throw new IOException("object type " + type + " is not read");
        }
        int userID = readInt(in);
        // Animation track references and user parameters are skipped, so objects from this stub
        // carry neither, unlike the real Loader.
        in.skipBytes(4 * readInt(in));
        for (int count = readInt(in); count > 0; count--) {
            readInt(in);
            in.skipBytes(readInt(in));
        }
        if (type == APPEARANCE) {
            object.userID = userID;
            return object;
        }
        float[] transformable = new float[26];
        transformable[3] = transformable[4] = transformable[5] = 1f;
        if (in.readBoolean()) {
            for (int i = 0; i < 10; i++) {
                transformable[i] = readFloat(in);
            }
        }
        boolean general = in.readBoolean();
        for (int i = 10; general && i < 26; i++) {
            transformable[i] = readFloat(in);
        }
        boolean rendering = in.readBoolean();
        // Picking, alpha factor, scope and any alignment are skipped and stay at their defaults,
        // whereas the real Loader sets them from the file.
        in.skipBytes(6);
        if (in.readBoolean()) {
            in.skipBytes(10);
        }
        if (type == MESH) {
            // Here and in the loop below, the VertexBuffer and IndexBuffer references are read and
            // dropped, so meshes get no geometry, unlike the real Loader.
            readInt(in);
            int submeshes = readInt(in);
            Mesh mesh = new Mesh(submeshes);
            for (int i = 0; i < submeshes; i++) {
                readInt(in);
                mesh.appearances[i] = (Appearance) reference(in, objects, referenced);
            }
            object = mesh;
        } else {
            for (int count = readInt(in); count > 0; count--) {
                ((Group) object).addChild((Node) reference(in, objects, referenced));
            }
        }
        Node node = (Node) object;
        node.userID = userID;
        node.setRenderingEnable(rendering);
        node.setTranslation(transformable[0], transformable[1], transformable[2]);
        node.setScale(transformable[3], transformable[4], transformable[5]);
        node.setOrientation(transformable[6], transformable[7], transformable[8], transformable[9]);
        if (general) {
            float[] matrix = new float[16];
            System.arraycopy(transformable, 10, matrix, 0, 16);
            node.matrix.set(matrix);
        }
        return object;
    }

    private static Object3D reference(DataInputStream in, Vector objects, Vector referenced) throws IOException {
        int index = readInt(in);
        if (index < 0 || index >= objects.size()) {
            throw new IOException("reference to object " + index + " that is not yet read");
        }
        Object3D object = (Object3D) objects.elementAt(index);
        referenced.addElement(object);
        return object;
    }

    private static int readInt(DataInputStream in) throws IOException {
        return Integer.reverseBytes(in.readInt());
    }

    private static float readFloat(DataInputStream in) throws IOException {
        return Float.intBitsToFloat(readInt(in));
    }
}
