/*
 * Tracks one tank base. hit removes 10 health, or 5 while shielded, and returns that negative
 * change. repair adds 30 up to 100 unless the base is destroyed or full. protect shields it for 10
 * seconds, and tick counts the shield down.
 */
package com.drarario.offline;

/** Center tank base with health, a temporary shield and a damage-stage image. */
final class NativeTankBase {
    final int color;
    int health = 100, shieldMS;
    boolean shield, destroyed;

    NativeTankBase(int color) { this.color = color; }

    int hit() {
        if (destroyed) return 0;
        // E.g. 7 health unshielded gives max(-10, -7) = -7.
        int decrease = Math.max(shield ? -5 : -10, -health);
        health = Math.max(0, health + decrease);
        if (health == 0) destroyed = true;
        return decrease;
    }

    boolean repair() {
        if (health <= 0 || health >= 100) return false;
        health = Math.min(100, health + 30);
        return true;
    }

    void protect() { if (health > 0) { shield = true; shieldMS = 10000; } }

    void tick(int deltaMS) {
        if (deltaMS < 0) throw new IllegalArgumentException("Negative tank base tick");
        if ((shieldMS -= deltaMS) < 0) shield = false;
    }

    String image() {
        // Health of 71 or more shows stage 0, 41 to 70 stage 1, 1 to 40 stage 2, and 0 stage 3.
        int stage = health == 0 ? 3 : health < 41 ? 2 : health < 71 ? 1 : 0;
        return "object/misc/misc" + ((color == 0 ? 627 : 623) + stage) + "_stand.img";
    }
}
