/**
 * Reads a whole resource held in memory: big-endian numbers, and strings of one char a byte
 * ended by a 0 byte.
 */
public final class DataReader {
    public byte[] data;
    public int pos;

    public final byte readByte() {
        return data[pos++];
    }

    public final int readUnsignedByte() {
        return data[pos++] & 255;
    }

    public final short readShort() {
        return (short) (readUnsignedByte() << 8 | readUnsignedByte());
    }

    public final int readInt() {
        return readShort() << 16 | readShort() & 65535;
    }

    public final void skip(int n) {
        pos += n;
    }

    /**
     * Reads up to the next 0 byte and leaves the position just after it.
     */
    public final String readString() {
        StringBuffer text = new StringBuffer();
        for (int c; (c = readUnsignedByte()) != 0;) {
            text.append((char) c);
        }
        return text.toString();
    }
}
