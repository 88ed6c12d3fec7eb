package com.drarario.offline;

/**
 * Per-player slide state. Every 33 ms the position is compared with the previous
 * one and the slide stops once the player no longer changes cell.
 */
final class NativeSlide {
    static final int SPEED_RATE = 10;

    final int direction;
    /**
     * Countdown to the next cell check, reset to 33 ms after each check.
     */
    int remaining = 33;
    boolean active = true;

    NativeSlide(int direction) {
        if (direction < 0 || direction > 3) {
            throw new IllegalArgumentException("Invalid native slip direction");
        }
        this.direction = direction;
    }

    boolean step(int deltaMS, float frontX, float frontY, float x, float y) {
        if (deltaMS < 0) throw new IllegalArgumentException("Negative slip clock");
        if (!active) return false;
        if ((remaining -= deltaMS) <= 0) {
            remaining = 33;
            // Compares the integer cells of the front point and the position; once inactive, step
            // always returns false, so sliding again needs a new object.
            active = (int)frontX != (int)x || (int)frontY != (int)y;
        }
        return active;
    }
}
