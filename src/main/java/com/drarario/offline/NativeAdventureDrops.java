/*
 * Derives repeatable battle drops from a map policy, an NPC group and a battle random value.
 * inventory makes weighted picks from a group's pool without replacement. walls rolls wall items
 * and sums their quantities by id. Both feed an int state through mix, seeded from mapID,
 * battleRandom and a salt constant. A zero seed is swapped for FALLBACK because mix(0) is 0.
 * courage and outcome turn battle stats into point values capped at the unsigned 32-bit maximum.
 * Policy, Group, Pool and Item are mutable holders that callers fill in.
 */
package com.drarario.offline;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.TreeMap;

final class NativeAdventureDrops {
    /**
     * Seed multipliers and the nonzero replacement seed. Changing any of them changes every roll
     * produced for an existing seed.
     */
    static final int FALLBACK = -1556008596, MAP_MIX = -1640531527, NPC_MIX = -2048144789, WALL_MIX = -1028477387;

    /** Integer avalanche hash used to derive deterministic drop rolls. */
    static int mix(int value) {
        int x = value ^ (value >>> 16); x *= 0x7feb352d; x ^= x >>> 15; x *= 0x846ca68b; return x ^ (x >>> 16);
    }

    /**
     * Returns an empty list when the group or its pool is missing or disabled, or when the chance
     * roll fails. Otherwise it returns up to min(pool.count, pool size) distinct items, in pick
     * order.
     */
    static List<Item> inventory(Policy policy, Group group, int battleRandom) {
        ArrayList<Item> result = new ArrayList<>(); Pool pool = group == null ? null : group.pool;
        if (pool == null || !pool.enabled) return result;
        // Multiplication binds tighter than XOR, so this is (mapID*MAP_MIX) ^ battleRandom ^
        // (id*NPC_MIX).
        int state = policy.mapID * MAP_MIX ^ battleRandom ^ group.id * NPC_MIX;
        if (state == 0) state = FALLBACK; state = mix(state);
        // chance is a percentage against an unsigned roll of 0..99. A chance of 100 or more always
        // passes, and 0 or less never does.
        if (Integer.remainderUnsigned(state, 100) >= pool.chance) return result;
        ArrayList<Item> candidates = new ArrayList<>(pool.items);
        int maxPicks = Math.min(pool.count, candidates.size());
        while (result.size() < maxPicks && !candidates.isEmpty()) {
            // If every remaining weight is zero, the loop stops and the picks made so far are
            // returned.
            int total = 0; for (Item item : candidates) total += item.weight; if (total == 0) return result;
            // Each pick is reseeded with its 1-based index, so successive draws differ even when
            // the weights are the same.
            state = mix(state + (result.size() + 1) * NPC_MIX);
            // Weighted pick without replacement
            int cursor = Integer.remainderUnsigned(state, total), pickedIndex = 0;
            // Example: weights 3, 5 and 2 give a total of 10. A cursor of 6 passes the first item
            // (6-3=3), then 3<5 selects index 1.
            for (int i = 0; i < candidates.size(); i++) {
                if (cursor < candidates.get(i).weight) { pickedIndex = i; break; }
                cursor -= candidates.get(i).weight;
            }
            // Removing the picked item keeps later picks distinct and shrinks the total for the
            // next draw.
            result.add(candidates.remove(pickedIndex));
        }
        return result;
    }

    /**
     * Runs wallRolls rolls. Each roll hits with wallChance percent, then picks a wall item
     * uniformly and adds its quantity under its id.
     */
    static LinkedHashMap<Integer, Integer> walls(Policy policy, int battleRandom) {
        LinkedHashMap<Integer, Integer> result = new LinkedHashMap<>();
        if (policy.wallRolls == 0 || policy.wallItems.isEmpty()) return result;
        // This uses a different salt than inventory, so wall rolls and NPC rolls on the same map
        // and battle don't line up.
        int state = battleRandom ^ (policy.mapID * MAP_MIX) ^ 0xc2b2ae35; if (state == 0) state = FALLBACK;
        for (int roll = 1; roll <= policy.wallRolls; roll++) {
            state = mix(state + roll * WALL_MIX);
            if (Integer.remainderUnsigned(state, 100) >= policy.wallChance) continue;
            state = mix(state + NPC_MIX);
            Item item = policy.wallItems.get(Integer.remainderUnsigned(state, policy.wallItems.size()));
            // Repeated hits on one id accumulate. Example: two hits on an item with quantity 3
            // give 6.
            result.put(item.id, result.getOrDefault(item.id, 0) + item.quantity);
        }
        // Keep the order of the policy's wall item list
        LinkedHashMap<Integer, Integer> ordered = new LinkedHashMap<>();
        // Ids come out in wall-list order, not hit order. An id that is listed twice keeps its
        // first position.
        for (Item item : policy.wallItems) if (result.containsKey(item.id)) ordered.put(item.id, result.get(item.id));
        return ordered;
    }

    /**
     * Zero health, damage of 1 or less, or zero speed gives 0; a boss doubles the value, and the
     * result is capped at 0xffffffff.
     */
    static long courage(long health, long damage, long defense, long speed, boolean boss) {
        if (health == 0 || damage <= 1 || speed == 0) return 0;
        // Example: health 100, damage 10, defense 0 and speed 10 give ln100*ln10*1*10/10 ≈ 10.6,
        // which rounds to 11. A boss gets about 21.2, which rounds to 21.
        double value = Math.log(health) * Math.log(damage) * (1D + defense / 100D) * speed / 10D * (boss ? 2 : 1);
        // Negative health or damage makes the log NaN, which maps to 0, as does any non-positive
        // product.
        return Double.isNaN(value) || value <= 0 ? 0 : Math.min(0xffffffffL, Math.round(value));
    }

    /**
     * A win scales points by 3/2 and a loss by 7/10, rounding half up by adding divisor/2.
     * Example: 101 points give (303+1)/2=152 on a win and (707+5)/10=71 on a loss.
     */
    static long outcome(long points, boolean win) { long multiplier = win ? 3 : 7; long divisor = win ? 2 : 10; return Math.min(0xffffffffL, (points * multiplier + divisor / 2) / divisor); }

    /**
     * Per-map drop settings. wallRolls and wallChance (a percent) drive walls, and groups are
     * keyed and sorted by id.
     */
    static final class Policy { final int mapID; final ArrayList<Item> wallItems = new ArrayList<>(); final TreeMap<Integer, Group> groups = new TreeMap<>(); int wallRolls, wallChance; Policy(int mapID) { this.mapID = mapID; } }
    static final class Group { int id, count; long courage; Pool pool; }
    /**
     * chance is the percent needed for any drop, and count is the most distinct items one roll can
     * yield.
     */
    static final class Pool { boolean enabled; int chance, count; final ArrayList<Item> items = new ArrayList<>(); }
    /**
     * inventory uses weight and walls uses quantity. Neither reads dropTime or kind.
     */
    static final class Item { int id, quantity, weight, dropTime; String kind; }
}
