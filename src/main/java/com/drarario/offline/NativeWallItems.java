/*
 * Turns a layout's drop table into a reproducible count of each hidden item for its destructible
 * walls, given a seed. Each drop row is read as id, minimum, maximum and chance. quantities draws
 * counts for base items (ids 1 to 3) from one shared xorshift state, evens them out toward per-row
 * floors and caps them to the wall count. It then fills any leftover walls from the other rows
 * with a rotated round robin. roll flattens the result into a list of ids.
 */
package com.drarario.offline;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Deterministic hidden-item quotas for a layout's destructible walls.
 */
final class NativeWallItems {
    // xorshift32 step on a one-element state array.
    static int next(int[] state) {
        // A zero state stays zero forever, which is why quantities replaces a zero seed before any
        // step.
        int x = state[0];
        x ^= x << 13;
        x ^= x >>> 17;
        x ^= x << 5;
        state[0] = x;
        return x;
    }

    /**
     * Base items are the rows whose id lies between 1 and 3; every later stage handles them apart
     * from the rest.
     */
    static boolean base(float[] drop) {
        return drop[0] >= 1f && drop[0] <= 3f;
    }

    /**
     * Returns a count between the row's minimum and maximum, or 0 when the chance test fails or
     * the range is empty. A minimum of 0 with a positive maximum is lifted to 1, so a passing roll
     * never yields 0: minimum 0 and maximum 3 give start 1, span 3 and a count of 1 plus the draw
     * modulo 3.
     */
    static int roll(float[] drop, double chance, int[] state, int rule) {
        if (chance <= 0) return 0;
        int start = (int)drop[1];
        int end = (int)drop[2];
        if (start == 0 && end > 0) start = 1;
        if (start > end || end == 0) return 0;
        // The draw is read as an unsigned fraction in [0, 1); a chance of 1 or more skips this
        // draw, so the state advances one step less.
        if (chance < 1 && Integer.toUnsignedLong(next(state)) / 4294967296d >= chance) return 0;
        int span = end - start + 1;
        // A second draw is used only when the range holds more than one value.
        int count = start + (span > 1 ? Integer.remainderUnsigned(next(state), span) : 0);
        // Under rule 1, ids 26 and 62 are zeroed only after their draws, so the shared state
        // advances as usual and later rows roll the same values.
        if (rule == 1 && (drop[0] == 26 || drop[0] == 62)) return 0;
        return count;
    }

    // Moves one item at a time from the fullest base class to the base class
    // furthest below its floor, until no such move is possible.
    static int[] rebalance(float[][] drops, int[] amounts, int[] floors) {
        // Works on a copy, so the array passed in is not changed. Each move takes from a row at
        // least 2 above the target, so the gap shrinks and the loop ends: values 5 and 1 with
        // floors 3 and 3 become 4 and 2, then 3 and 3, then stop.
        int[] values = amounts.clone();
        while (true) {
            int source = -1;
            int target = -1;
            for (int i = 0; i < drops.length; i++) {
                // The target is a base row with a positive floor that is still below it; the
                // lowest value wins, and ties go to the smaller id.
                if (!base(drops[i]) || floors[i] <= 0 || values[i] >= floors[i]) continue;
                if (target < 0 || values[i] < values[target] ||
                    (values[i] == values[target] && drops[i][0] < drops[target][0])) target = i;
            }
            if (target < 0) return values;
            for (int i = 0; i < drops.length; i++) {
                // The source is another floored base row at least 2 above the target, whether or
                // not it is above its own floor; the highest value wins, and ties go to the larger
                // id.
                if (i == target || !base(drops[i]) || floors[i] <= 0 ||
                    values[i] - values[target] < 2) continue;
                if (source < 0 || values[i] > values[source] ||
                    (values[i] == values[source] && drops[i][0] > drops[source][0])) source = i;
            }
            if (source < 0) return values;
            values[source]--;
            values[target]++;
        }
    }

    /**
     * Gives one unit per pass to each base row, in level order 1, 2, 3, so a short limit spreads
     * across levels instead of filling one row first. For requests 2 and 1 at levels 1 and 2 with
     * a limit of 2, each row gets 1. Non-base rows stay 0.
     */
    static int[] allocateBase(float[][] drops, int[] requested, int limit) {
        var allocated = new int[requested.length];
        while (limit > 0) {
            boolean changed = false;
            for (int level = 1; level <= 3 && limit > 0; level++) {
                for (int i = 0; i < drops.length && limit > 0; i++) {
                    if (drops[i][0] != level || allocated[i] >= requested[i]) continue;
                    allocated[i]++;
                    limit--;
                    changed = true;
                }
            }
            if (!changed) break;
        }
        return allocated;
    }

    /**
     * Same round robin for the non-base requests, but the order starts at an offset taken from the
     * seed. With three eligible rows and seed 7, the order is second, third, first.
     */
    static int[] allocateOthers(int[] requested, int limit, int seed) {
        var allocated = new int[requested.length];
        var eligible = new ArrayList<Integer>();
        for (int i = 0; i < requested.length; i++) if (requested[i] > 0) eligible.add(i);
        if (eligible.isEmpty()) return allocated;
        int start = Integer.remainderUnsigned(seed, eligible.size());
        while (limit > 0) {
            boolean changed = false;
            for (int step = 0; step < eligible.size() && limit > 0; step++) {
                int i = eligible.get((start + step) % eligible.size());
                if (allocated[i] >= requested[i]) continue;
                allocated[i]++;
                limit--;
                changed = true;
            }
            if (!changed) break;
        }
        return allocated;
    }

    /**
     * Maps each item id to its hidden count, with base ids inserted first. All rolls share one
     * state, so reordering rows changes every later draw.
     */
    static LinkedHashMap<Integer, Integer> quantities(Battle.Layout layout, int seed) {
        var results = new LinkedHashMap<Integer, Integer>();
        int sites = layout.hidden.length;
        if (sites <= 0) return results;
        float[][] drops = layout.drops;
        int count = drops.length;
        int players = Math.max(1, layout.players);
        // Mixing in the map id makes one seed give different results on different maps.
        int[] state = {seed ^ (layout.mapID * NativeAdventureDrops.MAP_MIX)};
        if (state[0] == 0) state[0] = NativeAdventureDrops.FALLBACK;

        var raw = new int[count];
        var floors = new int[count];
        for (int i = 0; i < count; i++) {
            float[] drop = drops[i];
            // Rows with no chance, no maximum or an inverted range keep a raw count and floor of
            // 0.
            if (!base(drop) || drop[3] <= 0 || drop[2] <= 0 || drop[1] > drop[2]) continue;
            raw[i] = roll(drop, Math.min(1d, drop[3]), state, layout.rule);
            // The floor grows with players but never exceeds the row's maximum: 4 players give 5 /
            // 2 + 3 = 5, cut to 3 when the maximum is 3.
            floors[i] = Math.min((players + 1) / 2 + 3, (int)drop[2]);
        }
        raw = rebalance(drops, raw, floors);
        boolean floorUnmet = false;
        for (int i = 0; i < count; i++) {
            if (floors[i] > 0 && raw[i] < floors[i]) floorUnmet = true;
        }
        // If evening out leaves any floor unmet, every count is raised to its floor, but base
        // items are then limited to half the walls.
        if (floorUnmet) for (int i = 0; i < count; i++) raw[i] = Math.max(raw[i], floors[i]);
        var quantities = allocateBase(drops, raw, floorUnmet ? sites / 2 : sites);
        int baseTotal = 0;
        for (int i = 0; i < count; i++) if (base(drops[i])) baseTotal += quantities[i];

        int remaining = sites - baseTotal;
        if (remaining > 0) {
            var others = new int[count];
            for (int i = 0; i < count; i++) {
                float[] drop = drops[i];
                if (base(drop)) continue;
                // A chance below 1 is raised when base items have used some walls. With chance
                // 0.5, 16 walls and 4 left, the exponent is sqrt(4) = 2 and the chance becomes 1 -
                // 0.25 = 0.75.
                double chance = drop[3] <= 0 ? 0d : drop[3] >= 1 || remaining >= sites ?
                    Math.min(drop[3], 1d) :
                    1d - Math.pow(1d - drop[3], Math.sqrt(sites / (double)remaining));
                others[i] = roll(drop, chance, state, layout.rule);
            }
            // The rotation uses its own seed, so it draws nothing from the shared state.
            var allocated = allocateOthers(others, remaining, seed ^ layout.mapID ^ 0xa17e4e5d);
            for (int i = 0; i < count; i++) if (!base(drops[i])) quantities[i] = allocated[i];
        }

        // Base items are inserted first, then the others, so the map's order is stable.
        for (boolean baseItems : new boolean[] { true, false }) {
            for (int i = 0; i < count; i++) {
                if (quantities[i] <= 0 || base(drops[i]) != baseItems) continue;
                // Rows that share an id are summed into one entry.
                results.merge((int)drops[i][0], quantities[i], Integer::sum);
            }
        }
        // Rule 1 moves up to (players + 3) / 4 items from each base id to the id 5 higher, minus
        // what that id already holds; 5 players give a cap of 2. Only levels that some row offers
        // with a positive chance are moved.
        if (layout.rule == 1) {
            int advanceCap = (players + 3) / 4;
            for (int level = 1; level <= 3; level++) {
                boolean available = false;
                for (float[] drop : drops) if (drop[0] == level && drop[3] > 0) available = true;
                if (!available) continue;
                int advanced = level + 5;
                int movable = Math.min(results.getOrDefault(level, 0), Math.max(0, advanceCap - results.getOrDefault(advanced, 0)));
                if (movable > 0) {
                    results.put(level, results.get(level) - movable);
                    results.merge(advanced, movable, Integer::sum);
                }
            }
        }
        // Drops entries that the move left at zero.
        results.values().removeIf(value -> value <= 0);
        return results;
    }

    /**
     * Expands the map into one list entry per item, in the map's order.
     */
    static ArrayList<Integer> roll(Battle.Layout layout, int seed) {
        var result = new ArrayList<Integer>();
        for (Map.Entry<Integer, Integer> entry : quantities(layout, seed).entrySet()) {
            for (int i = 0; i < entry.getValue(); i++) result.add(entry.getKey());
        }
        return result;
    }
}
