/*
 * Keeps the adventure-mode record that is held as JSON in OfflineSystems.adventure. checkpoint
 * snapshots a running AdventureBattle into a "pending" entry, clearedStage adds a map id to the
 * completed list, and settleBase turns the pending entry into points and items and then drops it.
 * checkpoint and settleBase build their result on a copy, run validate on it, and only then assign
 * it back, so a failed check leaves offline.adventure as it was. validate enforces the ranges for
 * points, routes, maps and pending items.
 */
package com.drarario.offline;

import java.io.IOException;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONObject;

final class AdventureProgress {

    /**
     * Result of settleBase: the points credited, the total count of items granted, and whether a
     * pending entry existed. The empty case is 0, 0, false.
     */
    static final class Reward {
        final long points;
        final int items;
        final boolean applied;

        Reward(long points, int items, boolean applied) {
            this.points = points;
            this.items = items;
            this.applied = applied;
        }
    }

    /**
     * Stored points, or 0 when the key is absent.
     */
    static long points(OfflineSystems offline) {
        return offline.adventure.optLong("points", 0L);
    }

    /**
     * The record is deep-copied through toString, so the pending entry reaches the live record
     * only after validate accepts it. Item ids become string keys because JSON object keys are
     * strings, and validate and settleBase parse them back with Integer.parseInt.
     */
    static void checkpoint(OfflineSystems offline, AdventureBattle battle) throws Exception {
        JSONObject adventure = new JSONObject(offline.adventure.toString());
        JSONObject items = new JSONObject();
        for (Map.Entry<Integer, Integer> entry : battle.collectedItems.entrySet()) {
            items.put(Integer.toString(entry.getKey()), entry.getValue());
        }
        // win_locked is true once finalClearAt is non-negative, which makes settleBase treat the
        // battle as won even when it is called with won false.
        JSONObject pending = new JSONObject()
                .put("route", battle.stage.routeId)
                .put("map", battle.stage.id)
                .put("courage", battle.courage)
                .put("items", items)
                .put("win_locked", battle.finalClearAt >= 0L)
                .put("reward_seed", battle.itemSeed);
        adventure.put("pending", pending);
        validate(adventure, offline);
        offline.adventure = adventure;
    }

    /**
     * Rebuilds the completed list, keeping the existing entries in their order, and appends mapId
     * only when it is absent, so calling this twice with 1601 leaves a single 1601. It writes
     * straight into offline.adventure without calling validate.
     */
    static void clearedStage(OfflineSystems offline, int mapId) throws Exception {
        JSONArray old = offline.adventure.optJSONArray("completed");
        JSONArray completed = new JSONArray();
        boolean present = false;
        if (old != null) {
            for (int index = 0; index < old.length(); index++) {
                int id = old.getInt(index);
                completed.put(id);
                present |= id == mapId;
            }
        }
        if (!present) {
            completed.put(mapId);
        }
        offline.adventure.put("completed", completed);
    }

    /**
     * Returns an empty, unapplied Reward when nothing is pending. Otherwise the stored record is
     * validated first, so a malformed pending entry throws before any reward is computed.
     */
    static Reward settleBase(OfflineSystems offline, boolean won) throws Exception {
        JSONObject pending = offline.adventure.optJSONObject("pending");
        if (pending == null) {
            return new Reward(0L, 0, false);
        }
        validate(offline.adventure, offline);
        // A locked win cannot be downgraded: won false with win_locked true still counts as a win.
        won |= pending.optBoolean("win_locked");
        long courage = NativeAdventureDrops.outcome(pending.getLong("courage"), won);
        courage = NativePetRewards.reward(offline, courage, "勇气", pending.optInt("reward_seed"), 0);
        JSONObject collected = pending.getJSONObject("items");
        TreeMap<Integer, Integer> rewards = new TreeMap<>();
        int materials = 0;
        // Counts are reward-adjusted only for items flagged adventure_material, and the same
        // reward_seed is reused for every item, with the item id passed alongside it.
        for (Iterator<String> keys = collected.keys(); keys.hasNext();) {
            String key = keys.next();
            int item = Integer.parseInt(key);
            int count = collected.getInt(key);
            JSONObject info = offline.items.get(item);
            if (info.optBoolean("adventure_material")) {
                count = Math.toIntExact(NativePetRewards.reward(
                        offline, count, "材料", pending.optInt("reward_seed"), item));
            }
            // The sum is discarded, so this only makes ArithmeticException fire on int overflow of
            // the owned count before anything is granted.
            Math.addExact(offline.count(item), count);
            materials = Math.addExact(materials, count);
            // The TreeMap makes the later grants run in ascending item id order.
            rewards.put(item, count);
        }
        JSONObject adventure = new JSONObject(offline.adventure.toString());
        // Points are capped at 4294967295, the upper bound that validate accepts: 4294967200
        // stored plus 500 courage stores 4294967295, while the Reward still reports 500.
        adventure.put("points", Math.min(4294967295L, points(offline) + courage));
        adventure.remove("pending");
        // On a win, the pending route joins completed_routes once, on a copy of the old array.
        if (won) {
            JSONArray old = adventure.optJSONArray("completed_routes");
            JSONArray completed = old == null ? new JSONArray() : new JSONArray(old.toString());
            int route = pending.getInt("route");
            boolean present = false;
            for (int index = 0; index < completed.length(); index++) {
                present |= completed.getInt(index) == route;
            }
            if (!present) {
                completed.put(route);
            }
            adventure.put("completed_routes", completed);
        }
        // Items are granted and the record is replaced only after this check passes.
        validate(adventure, offline);
        for (Map.Entry<Integer, Integer> entry : rewards.entrySet()) {
            offline.add(entry.getKey(), entry.getValue());
        }
        offline.adventure = adventure;
        return new Reward(courage, materials, true);
    }

    /**
     * Absent keys are allowed: points default to 0, and a missing list or pending entry skips its
     * checks. A value out of range throws IOException, and a value of the wrong type throws from
     * the org.json getters.
     */
    static void validate(JSONObject adventure, OfflineSystems offline) throws Exception {
        long points = adventure.has("points") ? adventure.getLong("points") : 0L;
        if (points < 0 || points > 4294967295L) {
            throw new IOException("Invalid adventure points");
        }
        JSONArray completed = adventure.has("completed") ? adventure.getJSONArray("completed") : null;
        if (completed != null) {
            for (int index = 0; index < completed.length(); index++) {
                validateMap(completed.getInt(index));
            }
        }
        JSONArray routes = adventure.has("completed_routes")
                ? adventure.getJSONArray("completed_routes")
                : null;
        if (routes != null) {
            for (int index = 0; index < routes.length(); index++) {
                // Route ids must lie in 1 through 12.
                if (routes.getInt(index) < 1 || routes.getInt(index) > 12) {
                    throw new IOException("Invalid completed adventure route");
                }
            }
        }
        JSONObject pending = adventure.has("pending") ? adventure.getJSONObject("pending") : null;
        if (pending == null) {
            return;
        }
        validateMap(pending.getInt("map"));
        if (pending.getInt("route") < 1 || pending.getInt("route") > 12
                || pending.getLong("courage") < 0 || pending.getLong("courage") > 4294967295L) {
            throw new IOException("Invalid pending adventure state");
        }
        JSONObject items = pending.getJSONObject("items");
        for (Iterator<String> keys = items.keys(); keys.hasNext();) {
            String key = keys.next();
            int item = Integer.parseInt(key);
            // Every pending item must be a known item id with a positive count.
            if (!offline.items.containsKey(item) || items.getInt(key) <= 0) {
                throw new IOException("Invalid pending adventure item");
            }
        }
    }

    /**
     * Accepts map ids 1601 through 1650, except 1647.
     */
    static void validateMap(int map) throws IOException {
        if (map < 1601 || map > 1650 || map == 1647) {
            throw new IOException("Invalid active adventure stage");
        }
    }
}
