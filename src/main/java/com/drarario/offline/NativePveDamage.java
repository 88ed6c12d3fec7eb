package com.drarario.offline;

/** PVE combat effects. */
final class NativePveDamage {
    /** Returns health after summed damage; only the low 16 bits of the sum count. */
    static int sceneHealth(int currentHealth, int totalAttack, int muckAtk, boolean normalDifficulty) {
        // For example a sum of 65546 counts as 10.
        int attack = totalAttack & 0xffff;
        // Mitigation applies only on normal difficulty, and the floor of 0 keeps it from healing.
        if (normalDifficulty) attack = Math.max(0, attack - muckAtk);
        return Math.max(0, currentHealth - attack);
    }

    /** Contact subtracts npcHarm directly, with no defense applied. */
    static int contactHealth(int currentHealth, int npcHarm) {
        return Math.max(0, currentHealth - npcHarm);
    }

    /** True when at least four of five sample points around the position fall on a non-zero scene cell. */
    static boolean covered(float x, float y, int[][] scene) {
        int covered = 0;
        for (int id = 0; id < 5; id++) {
            float ox = id == 0 ? 0f : id <= 2 ? -.1f : .1f;
            float oy = id == 0 ? 0f : id == 1 || id == 3 ? -.1f : .1f;
            // Adding .5 moves to the cell centre and the integer divide yields the cell; sample
            // points sit 0.1 tile off in each diagonal, and points off the grid never count.
            int mapX = (int)((x + .5f + ox) * 40) / 40;
            int mapY = (int)((y + .5f + oy) * 40) / 40;
            if (mapY >= 0 && mapY < scene.length && mapX >= 0
                    && mapX < scene[mapY].length && scene[mapY][mapX] != 0) covered++;
        }
        return covered >= 4;
    }
}
