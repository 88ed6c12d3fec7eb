/*
 * Counts placements against a capacity and gives one back each time more than resumeSeconds passes
 * since the last placement or restore.
 */
package com.drarario.offline;

final class NativeAdventureAmmo {
    int capacity;
    float resumeSeconds;
    int used;
    long elapsedMS;

    NativeAdventureAmmo(final int capacity, final float resumeSeconds) {
        if (capacity < 0 || resumeSeconds < 0f) {
            throw new IllegalArgumentException("Negative native stock setting");
        }
        this.capacity = capacity;
        this.resumeSeconds = resumeSeconds;
    }

    int available() { return Math.max(0, capacity - used); }

    boolean place() {
        if (available() == 0) return false;
        used++;
        elapsedMS = 0;
        return true;
    }

    void tick(final long deltaMS) {
        if (deltaMS < 0) {
            throw new IllegalArgumentException("Negative stock tick");
        }
        // The threshold is checked before the delta is added: with 2 seconds and 500 ms ticks, the
        // sixth tick sees 2500 > 2000 and restores one.
        if (elapsedMS > (long) (resumeSeconds * 1000f)) {
            elapsedMS = 0;
            if (used >= 1) {
                used--;
            }
        }
        elapsedMS += deltaMS;
    }
}
