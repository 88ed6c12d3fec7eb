/*
 * Returns true only if all four corner points, 3 units either side of the player's centre on a
 * 40-unit grid, lie within one cell of the box.
 */
package com.drarario.offline;

final class NativeBoxHazard {
    static boolean covered(float playerX, float playerY, int boxX, int boxY) {
        for (int i = 0; i < 4; i++) {
            int pointX = (int) ((playerX * 40F + 20F) + (i % 2 == 0 ? -3 : 3)) / 40;
            int pointY = (int) ((playerY * 40F + 20F) + (i >= 2 ? 3 : -3)) / 40;
            if (Math.abs(pointX - boxX) >= 2 || Math.abs(pointY - boxY) >= 2) return false;
        }
        return true;
    }
}
