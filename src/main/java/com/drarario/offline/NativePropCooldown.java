package com.drarario.offline;

import java.util.TreeMap;

/// Local prop tier cooldown clock.
///
/// Records the scene time of the last use per prop tier; a zero or missing
/// entry means the tier has not been used yet.
final class NativePropCooldown {
    final TreeMap<Integer, Long> lastTierUse = new TreeMap<>();

    /**
     * Takes the longer of the wait for the initial interval and the wait for the tier's cooldown.
     * With an initial interval of 3000 at scene time 1000, 2000 remains.
     */
    long remaining(NativePropExecution.Definition definition, long sceneMS) {
        long initialWait = Math.max(0, definition.initialInterval - sceneMS);
        Long lastUse = lastTierUse.get(definition.tier);
        long tierWait = lastUse == null || lastUse == 0 ? 0 :
                Math.max(0, definition.cooldown - (sceneMS - lastUse));
        return Math.max(initialWait, tierWait);
    }

    boolean ready(NativePropExecution.Definition definition, long sceneMS) {
        return ready(definition, sceneMS, false);
    }

    boolean ready(NativePropExecution.Definition definition, long sceneMS, boolean pvp) {
        // Game mode 2 is blocked in PvP, and game mode 1 is blocked outside it.
        if (pvp ? definition.gameMode == 2 : definition.gameMode == 1) {
            return false;
        }
        if (sceneMS < definition.initialInterval) {
            return false;
        }
        Long lastUse = lastTierUse.get(definition.tier);
        // A recorded time of zero counts as unused, so a use at scene time 0 starts no cooldown.
        return lastUse == null || lastUse == 0 || sceneMS - lastUse >= definition.cooldown;
    }

    void used(NativePropExecution.Definition definition, long sceneMS) {
        // Keyed by tier, so every prop of the same tier shares one cooldown.
        lastTierUse.put(definition.tier, sceneMS);
    }
}
