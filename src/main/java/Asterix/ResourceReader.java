/*
 * Loads resources by numeric id through the Resources class. An instance reads one byte resource
 * in order through a DataInputStream, so multi-byte values are big-endian. Reads past the end
 * throw EOFException, which loaders such as GameWorld.loadLevel wrap in a RuntimeException.
 */
package Asterix;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Hashtable;

import javax.microedition.lcdui.Image;

import com.jalvirel.mad.Resources;

public final class ResourceReader {

    private DataInputStream stream = null;
    private static Hashtable cache = new Hashtable();

    /**
     * The stream starts at the first byte of the resource, and each read call advances it.
     */
    ResourceReader(int resourceId) {
        byte bytes[] = Resources.getBytes(resourceId);
        ByteArrayInputStream input = new ByteArrayInputStream(bytes);
        stream = new DataInputStream(input);
    }

    static final Image loadImage(int resourceId) {
        return Resources.getImage(resourceId);
    }

    static final byte[] loadBytes(int resourceId) {
        return Resources.getBytes(resourceId);
    }

    static final String loadString(int resourceId) {
        return Resources.getString(resourceId);
    }

    public static final void clearCache() {
        cache.clear();
    }

    public final int readInto(byte buffer[]) throws IOException {
        return stream.read(buffer);
    }

    public final byte readByte() throws IOException {
        return stream.readByte();
    }

    public final int readUnsignedByte() throws IOException {
        return stream.readUnsignedByte();
    }

    public final short readShort() throws IOException {
        return stream.readShort();
    }
}
