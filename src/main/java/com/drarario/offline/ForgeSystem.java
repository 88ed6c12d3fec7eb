/*
 * Runs forging of owned items with crystal stones. Forge state is stored as an effect id and a
 * color index in data.forged, keyed by item id. The catalog decides which items can be forged,
 * each item's effect category, the effect definitions and the color names. data.forgeRules holds
 * each stone's success chance and its level and color weights. apply validates everything, rolls
 * with the shared Random, spends one stone and then writes the new state. remove spends the split
 * or revert materials to clear the color or the whole entry, and describe renders the current
 * state.
 */
package com.drarario.offline;

import java.security.SecureRandom;
import java.util.Iterator;
import java.util.Random;
import java.util.TreeSet;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class ForgeSystem {
    final OfflineSystems data;
    final JSONObject catalog;
    /**
     * Every roll comes from this; the three-argument constructor accepts any Random, so a seeded
     * one makes outcomes repeatable.
     */
    final Random random;

    ForgeSystem(final OfflineSystems data, final JSONObject catalog) {
        this(data, catalog, new SecureRandom());
    }

    ForgeSystem(
            final OfflineSystems data, final JSONObject catalog, final Random random) {
        this.data = data;
        this.catalog = catalog;
        this.random = random;
    }

    /**
     * An item is forgeable when the catalog's items object has its id as a string key; that key's
     * value is the item's effect category, which apply compares against effects.
     */
    boolean supports(final int id) {
        return catalog.optJSONObject("items").has(Integer.toString(id));
    }

    /**
     * Resolves the stored effect id to its catalog definition; returns null when the item has no
     * forged state or when effects has no entry for that id.
     */
    JSONObject effect(final int id) {
        final JSONObject state = data.forged.get(id);
        return state == null ? null
                : catalog.optJSONObject("effects")
                .optJSONObject(Integer.toString(state.optInt("effect")));
    }

    /**
     * The label combines the effect level and a color name picked by the stored color index from
     * the six comma-separated names; apply sets index 1 through black_percent.
     */
    String describe(final int id) {
        final JSONObject state = data.forged.get(id);
        if (state == null) {
            return "尚未锻造";
        }
        final JSONObject effect = effect(id);
        final String colors = "白色,黑色,蓝色,红色,绿色,紫色";
        return (effect == null ? "无光效" : "光效 " + effect.optInt("level") + " 级") +
                " · " + colors.split(",")[state.optInt("color")];
    }

    /**
     * Scans forgeRules materials in order and returns the first rule whose item_id matches the
     * stone, or null when none does.
     */
    JSONObject material(final int id) {
        final JSONArray materials = data.forgeRules.optJSONArray("materials");
        for (int i = 0; i < materials.length(); i++) {
            final JSONObject material = materials.optJSONObject(i);
            if (material.optInt("item_id") == id) {
                return material;
            }
        }
        return null;
    }

    /**
     * Picks a key with probability proportional to its weight. A TreeSet walks the keys in string
     * order, so the result does not depend on JSON key order. Example: {"1":60,"2":30,"3":10}
     * gives a total of 100; a roll of 75 drops to 15 after "1" and to -15 after "2", so 2 is
     * returned.
     */
    int weighted(final JSONObject weights) {
        final TreeSet<String> keys = new TreeSet<String>();
        int total = 0;
        for (final Iterator<String> keyIterator = weights.keys(); keyIterator.hasNext(); ) {
            final String key = keyIterator.next();
            final int weight = weights.optInt(key);
            if (weight < 0) {
                throw new IllegalArgumentException("Negative forge weight");
            }
            keys.add(key);
            // addExact throws ArithmeticException instead of letting a very large weight sum wrap.
            total = Math.addExact(total, weight);
        }
        if (total == 0) {
            throw new IllegalArgumentException("Empty forge weights");
        }
        int roll = random.nextInt(total);
        for (final String key : keys) {
            roll -= weights.optInt(key);
            // A zero-weight key never takes the roll below zero, so it is never chosen.
            if (roll < 0) {
                try {
                    return Integer.parseInt(key);
                } catch (final NumberFormatException ignored) {
                    // Non-numeric keys are color names listed in the catalog.
                    final JSONArray colors = catalog.optJSONArray("colors");
                    for (int i = 0; i < colors.length(); i++) {
                        if (colors.optString(i).equals(key)) {
                            // A color's position in the catalog colors array is its color id.
                            return i;
                        }
                    }
                    throw new IllegalArgumentException("Unknown forge color");
                }
            }
        }
        throw new IllegalStateException();
    }

    /**
     * Before any roll or material use, the target must be owned and forgeable, the stone must have
     * a rule and be in the bag, and any existing non-zero effect must match the target's category.
     * A stone is taken only after those checks pass and a new effect, if needed, is found.
     */
    String apply(final int target, final int stone) {
        if (data.count(target) < 1 || !supports(target)) {
            return "这件物品不在原版可锻造列表中";
        }
        final JSONObject rule = material(stone);
        if (rule == null) {
            return "这件物品不是锻造水晶";
        }
        if (data.count(stone) < 1) {
            return "缺少材料：" + data.name(stone);
        }
        final JSONObject old = data.forged.get(target);
        final JSONObject oldEffect = effect(target);
        final String category = catalog.optJSONObject("items")
                .optString(Integer.toString(target));
        if (old != null && old.optInt("effect") != 0 && (oldEffect == null ||
                !category.equals(oldEffect.optString("category")))) {
            return "原锻造状态未通过校验，材料已保留";
        }
        // With success_percent 30, rolls 0 to 29 out of 0 to 99 succeed, which is 30 in 100.
        final boolean success = random.nextInt(100) < rule.optInt("success_percent");
        final JSONObject result = new JSONObject();
        // Starting from the current state means a successful roll that does not raise the level
        // keeps the old effect.
        int effectId = old == null ? 0 : old.optInt("effect");
        int colorId = old == null ? 0 : old.optInt("color");
        if (success) {
            final int level = weighted(rule.optJSONObject("level_weights"));
            // The candidate color is drawn even when the black roll below replaces it, so it still
            // uses up a random value.
            final int candidate = weighted(rule.optJSONObject("color_weights"));
            // The effect changes only when there is none or the rolled level is strictly higher;
            // an equal or lower level keeps the existing effect.
            if (oldEffect == null || level > oldEffect.optInt("level")) {
                final JSONObject effects = catalog.optJSONObject("effects");
                boolean effectFound = false;
                // Takes the first effect, in JSON key order, that has the target's category and
                // the rolled level.
                for (final Iterator<String> keys = effects.keys(); keys.hasNext(); ) {
                    final String key = keys.next();
                    final JSONObject effect = effects.optJSONObject(key);
                    if (category.equals(effect.optString("category")) &&
                            effect.optInt("level") == level) {
                        effectId = Integer.parseInt(key);
                        effectFound = true;
                        break;
                    }
                }
                if (!effectFound) {
                    return "原版光效定义缺失，材料已保留";
                }
            }
            // black_percent is a separate chance of forcing color 1 instead of the weighted
            // candidate.
            colorId = random.nextInt(100) < rule.optInt("black_percent") ? 1 : candidate;
        }
        try {
            result.put("effect", effectId)
                    .put("color", colorId);
        } catch (final JSONException error) {
            return "锻造结果无效，材料已保留";
        }
        // The stone is spent on both outcomes, but the state is written only on success, so a
        // failure leaves the old effect and color in place.
        data.take(stone, 1);
        if (success) {
            data.forged.put(target, result);
        }
        return success ? "锻造成功：" + data.name(target) + "\n" + describe(target) :
                "锻造失败，消耗了 1 颗水晶，原装扮与光效保留";
    }

    /**
     * colorOnly=true strips only the color and keeps the effect. colorOnly=false reverts fully and
     * drops the forged entry.
     */
    String remove(final int target, final boolean colorOnly) {
        if (data.count(target) < 1) {
            return "背包中没有这件物品";
        }
        final JSONObject old = data.forged.get(target);
        // A color-only removal needs a non-zero color; a full revert needs a non-zero effect or a
        // non-zero color.
        if (old == null || (colorOnly ? old.optInt("color") == 0 :
                old.optInt("effect") == 0 && old.optInt("color") == 0)) {
            return colorOnly ? "这件物品没有可分离的颜色" : "这件物品尚未锻造";
        }
        // The cost comes from the catalog's split or revert rule as an item id and a quantity, and
        // the bag must hold at least that many.
        final JSONObject rule = catalog.optJSONObject(colorOnly ? "split" : "revert");
        final int stone = rule.optInt("item_id");
        final int amount = rule.optInt("quantity");
        if (data.count(stone) < amount) {
            return "材料不足：" + data.name(stone) + "（" + data.count(stone) + "/" +
                    amount + "）";
        }
        // The new state is built before materials are taken, so a JSONException returns without
        // spending anything.
        final JSONObject state = new JSONObject();
        try {
            state.put("effect", colorOnly ? old.optInt("effect") : 0)
                    .put("color", 0);
        } catch (final JSONException error) {
            return "锻造状态无效，材料已保留";
        }
        data.take(stone, amount);
        if (colorOnly) {
            data.forged.put(target, state);
        } else {
            data.forged.remove(target);
        }
        return (colorOnly ? "颜色已分离，光效保留：" : "已还原原始装扮：") + data.name(target);
    }
}
