/*
 * Moves a point in pixels from start to end at speed pixels per second, one tick at a time.
 * Horizontal or vertical moves advance one axis; others advance along the normalized direction.
 * The point snaps to the end once it is within one step. col and row give the 40-pixel cell, tileX
 * and tileY a tile coordinate shifted by half a cell, and visualY lifts type 1 motions along an
 * arc.
 */
package com.drarario.offline;

/** Movement of a skill effect from a start point to an end point, in pixels. */
final class NativeSkillMotion {
    final int startX, startY, endX, endY, speed, type;
    float x, y;
    boolean ended;

    NativeSkillMotion(int startX, int startY, int endX, int endY, int speed, int type) {
        this.startX = startX; this.startY = startY; this.endX = endX; this.endY = endY;
        this.speed = speed; this.type = type; x = startX; y = startY;
        // A zero-length motion starts ended.
        ended = startX == endX && startY == endY;
    }

    void tick(long deltaMS) {
        if (ended) return;
        // E.g. speed 200 over 50 ms moves 10 pixels.
        float step = speed * deltaMS * 0.001f;
        if (startY == endY) {
            x += startX < endX ? step : -step;
            if (Math.abs(endX - x) < step) { x = endX; ended = true; }
        } else if (startX == endX) {
            y += startY < endY ? step : -step;
            if (Math.abs(endY - y) < step) { y = endY; ended = true; }
        } else {
            float dx = endX - startX, dy = endY - startY;
            double length = Math.sqrt(dx * dx + dy * dy);
            x = (float)(x + dx * step / length); y = (float)(y + dy * step / length);
            if (Math.abs(endX - x) < step && Math.abs(endY - y) < step) {
                x = endX; y = endY; ended = true;
            }
        }
    }

    int col() { return (int)x / 40; }
    int row() { return (int)y / 40; }
    float tileX() { return (x - 20f) / 40f; }
    float tileY() { return (y - 20f) / 40f; }

    /** Type 1 motions follow a parabolic arc over a horizontal distance. */
    float visualY() {
        if (type != 1 || startX == endX) return tileY();
        float distance = Math.abs(endX - startX);
        float travelled = x - (endX + startX) * .5f;
        // The lift is zero at both ends and peaks at the midpoint at a quarter of the horizontal
        // distance; e.g. a distance of 160 peaks 40 pixels, one tile, above tileY.
        return tileY() + (-(distance * .25f) * (1 - 4 * travelled * travelled /
                (distance * distance))) / 40f;
    }
}
