package app.codec.bytes;

/**
 * Paar aus zwei Byte-Arrays.
 */
public final class BytePair {
    public final byte[] first;
    public final byte[] second;

    /**
     * Both arrays are stored as given, not copied, so the caller and this pair share them.
     */
    public BytePair(byte[] first, byte[] second) {
        this.first = first;
        this.second = second;
    }
}
