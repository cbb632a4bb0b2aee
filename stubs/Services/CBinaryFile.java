/*
 * Stand-in for the game engine's reader of an object's stored data (the engine is not part of this
 * project). With bUnicode a character is 2 bytes, UTF-16LE; without, 1 byte.
 */
package Services;

public class CBinaryFile {

    public boolean bUnicode;
    private final byte[] data;
    private int pointer;

    public CBinaryFile(byte[] data) {
        this.data = data;
    }

    public byte readByte() {
        return data[pointer++];
    }

    /** Reads a string up to its NUL. */
    public String readString() {
        StringBuilder s = new StringBuilder();
        for (char c = readChar(); c != 0; c = readChar()) {
            s.append(c);
        }
        return s.toString();
    }

    /** Reads a field of size characters and returns it up to its first NUL. */
    public String readString(int size) {
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < size; i++) {
            s.append(readChar());
        }
        int end = s.indexOf("\0");
        return end < 0 ? s.toString() : s.substring(0, end);
    }

    private char readChar() {
        if (!bUnicode) {
            return (char) (readByte() & 0xFF);
        }
        return (char) ((readByte() & 0xFF) | (readByte() & 0xFF) << 8);
    }
}
