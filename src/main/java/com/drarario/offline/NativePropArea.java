package com.drarario.offline;

/// Rectangular effect area for one battle prop.
///
/// Shape zero covers the square of the given radius around the user. Shape one
/// covers a straight line from the adjacent cell up to `magnitude` cells in the
/// given direction. Shapes two and three cover a line perpendicular to the
/// direction; shape two shifts it one cell along the direction.
final class NativePropArea {
    final int minX;
    final int maxX;
    final int minY;
    final int maxY;

    NativePropArea(int minX, int maxX, int minY, int maxY) {
        this.minX = minX;
        this.maxX = maxX;
        this.minY = minY;
        this.maxY = maxY;
    }

    /**
     * All four bounds are inclusive.
     */
    boolean contains(int x, int y) {
        return minX <= x && x <= maxX && minY <= y && y <= maxY;
    }

    /**
     * Direction 0 points to +x, 1 to -y, 2 to -x and 3 to +y. Shape 1 at (5, 5) with magnitude 3
     * and direction 0 covers x 6..8 at y 5, leaving out the user's cell.
     */
    static NativePropArea of(int originalShape, int magnitude, int nativeDirection, int x, int y) {
        int minX;
        int maxX;
        int minY;
        int maxY;
        if (originalShape == 0) {
            minX = x - magnitude;
            maxX = x + magnitude;
            minY = y - magnitude;
            maxY = y + magnitude;
        } else if (originalShape == 1) {
            switch (nativeDirection) {
                case 0 -> { minX = x + 1; maxX = x + magnitude; minY = maxY = y; }
                case 1 -> { minX = maxX = x; minY = y - magnitude; maxY = y - 1; }
                case 2 -> { minX = x - magnitude; maxX = x - 1; minY = maxY = y; }
                case 3 -> { minX = maxX = x; minY = y + 1; maxY = y + magnitude; }
                default -> throw new IllegalArgumentException("Invalid native direction");
            }
        } else if (originalShape == 2 || originalShape == 3) {
            if (nativeDirection == 0 || nativeDirection == 2) {
                minY = y - magnitude;
                maxY = y + magnitude;
                // Shape 2 moves the line one cell toward the direction, and shape 3 keeps it
                // through the user's cell.
                minX = x + (originalShape == 2 ? (nativeDirection == 0 ? 1 : -1) : 0);
                maxX = minX;
            } else if (nativeDirection == 1 || nativeDirection == 3) {
                minX = x - magnitude;
                maxX = x + magnitude;
                minY = y + (originalShape == 2 ? (nativeDirection == 3 ? 1 : -1) : 0);
                maxY = minY;
            } else {
                throw new IllegalArgumentException("Invalid native direction");
            }
        } else {
            throw new IllegalArgumentException("Unsupported original shape");
        }
        // Bounds are narrowed to short, so values outside that range wrap.
        return new NativePropArea((short) minX, (short) maxX, (short) minY, (short) maxY);
    }
}
