package com.drarario.offline;

/** PVE combat effects. */
final class NativePveDamage {
    /** Returns health after summed damage; only the low 16 bits of the sum count. */
    static int sceneHealth(int currentHealth, int totalAttack, int defence, boolean applyDefence) {
        // For example a sum of 65546 counts as 10.
        int attack = totalAttack & 0xffff;
        // Defence is subtracted only when applyDefence is set, and the floor of 0 keeps it from healing.
        if (applyDefence) attack = Math.max(0, attack - defence);
        return Math.max(0, currentHealth - attack);
    }

    /** Contact subtracts npcHarm directly, with no defense applied. */
    static int contactHealth(int currentHealth, int npcHarm) {
        return Math.max(0, currentHealth - npcHarm);
    }

    /** True when at least four of five sample points around the position fall on a non-zero scene cell. */
    static boolean covered(float x, float y, int[][] scene) {
        int hits = 0;
        for (int sample = 0; sample < 5; sample++) {
            float ox = sample == 0 ? 0f : sample <= 2 ? -.1f : .1f;
            float oy = sample == 0 ? 0f : sample == 1 || sample == 3 ? -.1f : .1f;
            // Adding .5 moves to the cell centre and the integer divide yields the cell; sample
            // points sit 0.1 tile off in each diagonal, and points off the grid never count.
            int mapX = (int)((x + .5f + ox) * 40) / 40;
            int mapY = (int)((y + .5f + oy) * 40) / 40;
            if (mapY >= 0 && mapY < scene.length && mapX >= 0
                    && mapX < scene[mapY].length && scene[mapY][mapX] != 0) hits++;
        }
        return hits >= 4;
    }
}
