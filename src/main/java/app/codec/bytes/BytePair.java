package app.codec.bytes;

/**
 * Pair of two byte arrays.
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
