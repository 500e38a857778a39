/*
 * Mutable grid of bytes stored row by row as cells[y][x], so callers pass x first even though the
 * array is indexed by row first. No bounds are checked, so an x or y out of range throws
 * ArrayIndexOutOfBoundsException.
 */
package app.codec.bytes;

/**
 * Two-dimensional grid of byte values, addressed by x (column) and y (row).
 */
public final class BitGrid {
    public final byte[][] cells;
    public final int width;
    public final int height;

    public BitGrid(int width, int height) {
        this.cells = new byte[height][width];
        this.width = width;
        this.height = height;
    }

    public byte get(int x, int y) {
        return cells[y][x];
    }

    public void set(int x, int y, int value) {
        // The int is cut to its low 8 bits; for example, 256 stores 0.
        cells[y][x] = (byte) value;
    }

    public void setBit(int x, int y, boolean value) {
        cells[y][x] = (byte) (value ? 1 : 0);
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder(2 * this.width * this.height + 2);
        for (int y = 0; y < this.height; y++) {
            final byte[] row = cells[y];
            for (int x = 0; x < this.width; x++) {
                // Each cell prints as two characters: " 0", " 1", or two spaces for any other
                // value such as 2.
                sb.append(row[x] == 0 ? " 0" : (row[x] == 1 ? " 1" : "  "));
            }
            sb.append('\n');
        }
        return sb.toString();
    }
}
