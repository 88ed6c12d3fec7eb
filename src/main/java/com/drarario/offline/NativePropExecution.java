/*
 * Runs one prop use. On its first step it picks the targets once; after that it feeds each tick to
 * a trigger timeline. It applies the definition's changes to those targets whenever the timeline
 * reports 1 and undoes them when it reports -1. When the definition sets restore, apply records
 * the negated delta of every numeric, immunity and forbid change per unit in three maps. restore
 * adds those deltas back and removes the entries, so restoring the same unit again does nothing.
 * detach lets one unit leave early with its changes undone.
 */
package com.drarario.offline;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;

/** Applies a prop definition to its targets and undoes the changes when it expires. */
final class NativePropExecution {
    /**
     * Per-unit state that props read and change; the immunity and forbidden counts never hold zero
     * or negative values because a key is removed once its count reaches zero.
     */
    static final class Unit {
        /**
         * A missing key reads as 0 through attribute().
         */
        final TreeMap<String, Integer> attributes = new TreeMap<String, Integer>();
        /**
         * Prop id to a reference count; the unit refuses a prop while the count for that id or for
         * -1 is above zero.
         */
        final TreeMap<Integer, Integer> immunity = new TreeMap<Integer, Integer>();
        final TreeMap<Integer, Integer> forbidden = new TreeMap<Integer, Integer>();
        /**
         * Filled from UnchainProps and never cleared here.
         */
        final TreeSet<Integer> unchain = new TreeSet<Integer>();
        int id, team, x, y, direction, health, maxHealth, avatar;
        long harmProtectionMS, avatarMS;
        boolean alive = true;
        NativeSlide slide;

        int attribute(String name) { return attributes.getOrDefault(name, 0); }

        /** Prop id -1 stands for every prop. */
        boolean accepts(int propId) {
            // Both the catch-all -1 count and the prop's own count must be zero; e.g. immunity
            // {-1:1} rejects every id.
            return immunity.getOrDefault(-1, 0) == 0 && immunity.getOrDefault(propId, 0) == 0;
        }

        void immunity(int propId, int count) {
            // The count is clamped at zero, so an extra decrement cannot go negative; e.g. 1 plus
            // -2 gives 0 and removes the key instead of storing -1.
            int next = Math.max(0, immunity.getOrDefault(propId, 0) + count);
            if (next == 0) immunity.remove(propId); else immunity.put(propId, next);
        }

        boolean canUse(int propId) {
            return forbidden.getOrDefault(-1, 0) == 0 && forbidden.getOrDefault(propId, 0) == 0;
        }

        void forbid(int propId, int count) {
            // Same clamping and removal as immunity.
            int next = Math.max(0, forbidden.getOrDefault(propId, 0) + count);
            if (next == 0) forbidden.remove(propId); else forbidden.put(propId, next);
        }

        void tick(long deltaMS) {
            harmProtectionMS = Math.max(0, harmProtectionMS - deltaMS);
            // The avatar is cleared only once avatarMS drops below zero, so reaching exactly 0
            // keeps it until the next tick.
            if (avatar != 0 && (avatarMS -= deltaMS) < 0) avatar = 0;
        }

        void harm(int amount) {
            // Damage is ignored when the unit is dead, the amount is not positive, protection is
            // still running or Invincible is above zero.
            if (alive && amount > 0 && harmProtectionMS <= 0 && attribute("Invincible") <= 0) {
                health = Math.max(0, health - amount);
                alive = health > 0;
                // A hit the unit survives grants 3000 ms of protection, so a second hit 1000 ms
                // later costs no health.
                if (alive) harmProtectionMS = 3000;
            }
        }
    }

    /**
     * Of the numeric fields, this class reads only id, target, shape, factor, affectState,
     * duration, delay, count and restore.
     */
    static final class Definition {
        int id, tier, target, shape, factor, moveType, moveDistance, moveSpeed, destroyObjects,
                trapTarget, trapOffsetX, trapOffsetY, gameMode, affectState, hintShape, hintFactor,
                hitPlayers, count;
        boolean hasMove, igniteBomb, hasTrap, trapHidden, trapDestroyable, destroyMapItem, restore;
        long duration, delay, initialInterval, prepare, cooldown, trapDuration;
        /**
         * Numeric values per attribute name; the prop-id lists for ImmunityProps, ForbidUseProps
         * and UnchainProps are read from rawChanges instead.
         */
        final TreeMap<String, Double> changes = new TreeMap<String, Double>();
        final TreeMap<String, String> rawChanges = new TreeMap<String, String>();
        String prepareEffect = "", gridEffect = "", affectedEffect = "", hintEffect = "", moveEffect = "",
                trapEffect = "", fireEffect = "", prepareSound = "", sceneSound = "",
                affectSound = "", moveSound = "", trapSound = "";
    }

    final Definition definition;
    final Unit caster;
    final int x, y, direction;
    final NativeTriggerTimeline timeline;
    /**
     * Unit keys use identity, since Unit does not override equals; each map holds the summed
     * negated deltas still to be undone.
     */
    final LinkedHashMap<Unit, TreeMap<String, Integer>> inverse = new LinkedHashMap<Unit, TreeMap<String, Integer>>();
    final LinkedHashMap<Unit, TreeMap<Integer, Integer>> immunityInverse = new LinkedHashMap<Unit, TreeMap<Integer, Integer>>();
    final LinkedHashMap<Unit, TreeMap<Integer, Integer>> forbidInverse = new LinkedHashMap<Unit, TreeMap<Integer, Integer>>();
    /**
     * Stays null until the first step.
     */
    List<Unit> lockedTargets;

    NativePropExecution(Definition definition, Unit caster, int x, int y) {
        this.definition = definition;
        this.caster = caster;
        this.x = x;
        this.y = y;
        // Captured once, so the caster turning later does not rotate the area.
        this.direction = caster.direction;
        this.timeline = new NativeTriggerTimeline(definition.duration, definition.delay, definition.count);
    }

    List<Unit> targets(List<Unit> units) {
        // Target 0 means the caster alone, regardless of its alive state or position.
        if (definition.target == 0) {
            return caster.accepts(definition.id)
                    ? Collections.singletonList(caster) : Collections.<Unit>emptyList();
        }
        NativePropArea area = NativePropArea.of(definition.shape, definition.factor, direction, x, y);
        ArrayList<Unit> result = new ArrayList<Unit>();
        for (Unit unit : units) {
            // affectState 3 selects dead units; any other value selects living ones.
            boolean stateMatches = definition.affectState == 3 ? !unit.alive : unit.alive;
            if (!stateMatches || !unit.accepts(definition.id) || !area.contains(unit.x, unit.y)) continue;
            boolean teammate = unit.team == caster.team;
            // Target 5 takes everyone in the area, 1 and 3 take teammates (the caster included), 2
            // and 4 take other teams, and any other code takes no one.
            if (definition.target == 5
                    || ((definition.target == 1 || definition.target == 3) && teammate)
                    || ((definition.target == 2 || definition.target == 4) && !teammate)) {
                result.add(unit);
            }
        }
        return result;
    }

    int step(long deltaMS, boolean alive, List<Unit> units) {
        // Targets are fixed on the first step, so units entering the area later are untouched.
        // They are copied into a list detach can remove from, because targets may return an
        // immutable list.
        if (lockedTargets == null) lockedTargets = new ArrayList<Unit>(targets(units));
        int state = timeline.step(deltaMS, alive);
        // Other states change nothing.
        if (state == 1) for (Unit unit : lockedTargets) apply(unit);
        else if (state == -1) restore();
        return state;
    }

    void apply(Unit unit) {
        for (Map.Entry<String, Double> entry : definition.changes.entrySet()) {
            String attribute = entry.getKey();
            double rawValue = entry.getValue();
            // Truncates toward zero, so 0.5 becomes 0; the percentage cases below use rawValue
            // instead.
            int value = (int) rawValue;
            // These three are applied from rawChanges after the loop.
            if (attribute.equals("ImmunityProps") || attribute.equals("UnchainProps")
                    || attribute.equals("ForbidUseProps")) continue;
            // Only a dead unit is revived, with 1 health and 3000 ms of protection. This case and
            // the others down to SpecialAvatarType record nothing in inverse, so restore does not
            // undo them.
            if (attribute.equals("Relive")) {
                if (value != 0 && !unit.alive) { unit.alive = true; unit.health = 1;
                    unit.harmProtectionMS = 3000; }
                continue;
            }
            // The slide takes the unit's current direction; NativeSlide throws for a direction
            // outside 0 to 3.
            if (attribute.equals("IsSlip")) { if (value != 0) unit.slide = new NativeSlide(unit.direction); continue; }
            if (attribute.equals("Die")) { if (value != 0) { unit.alive = false; unit.health = 0; } continue; }
            // Damage goes through harm, so protection and Invincible apply; healing is capped at
            // maxHealth.
            if (attribute.equals("HP")) { if (value < 0) unit.harm(-value); else
                unit.health = Math.min(unit.maxHealth, unit.health + value); continue; }
            if (attribute.equals("SetCurPercentHP")) {
                // E.g. health 80 and 0.5 give 40; the floor of 1 keeps the unit above zero, and
                // non-positive factors are ignored.
                if (rawValue > 0) unit.health = Math.max(1, Math.min(unit.maxHealth,
                        (int) (unit.health * rawValue)));
                continue;
            }
            if (attribute.equals("SetTotalPercentHP")) {
                // E.g. maxHealth 120 and 0.25 give 30.
                if (rawValue > 0) unit.health = Math.max(0, Math.min(unit.maxHealth,
                        (int) (unit.maxHealth * rawValue)));
                continue;
            }
            if (attribute.equals("SpecialAvatarType")) {
                // The avatar lasts the prop's duration, counted down by Unit.tick.
                if (value > 0) { unit.avatar = value; unit.avatarMS = definition.duration; }
                continue;
            }
            // Flag attributes count up or down by one instead of taking the raw value.
            if (Arrays.asList("CanUseMoveKey", "CanUseBombKey", "CanUseItemKey", "CanGetItem",
                    "TransparentBombPower", "IsReversalControl", "DetectPower",
                    "ThroughMapItemPower").contains(attribute)) value = value == 0 ? -1 : 1;
            // Both spellings add to the single Defence counter.
            if (attribute.equals("Defense")) attribute = "Defence";
            // Values add onto what is already there, so overlapping props stack.
            unit.attributes.put(attribute, unit.attribute(attribute) + value);
            // Repeated applications accumulate; e.g. two firings of +2 record -4, and restore adds
            // -4 back.
            if (definition.restore) inverse.computeIfAbsent(unit, ignored -> new TreeMap<String, Integer>())
                    .put(attribute, inverse.get(unit).getOrDefault(attribute, 0) - value);
        }
        String immunity = definition.rawChanges.get("ImmunityProps");
        // Each listed id gains one immunity reference per application, and one -1 is recorded for
        // undoing.
        if (immunity != null) for (int propId : ids(immunity)) {
            unit.immunity(propId, 1);
            if (definition.restore) immunityInverse.computeIfAbsent(unit,
                    ignored -> new TreeMap<Integer, Integer>()).put(propId, 
                    immunityInverse.get(unit).getOrDefault(propId, 0) - 1);
        }
        String forbidden = definition.rawChanges.get("ForbidUseProps");
        if (forbidden != null) for (int propId : ids(forbidden)) {
            unit.forbid(propId, 1);
            if (definition.restore) forbidInverse.computeIfAbsent(unit,
                    ignored -> new TreeMap<Integer, Integer>()).put(propId,
                    forbidInverse.get(unit).getOrDefault(propId, 0) - 1);
        }
        String unchain = definition.rawChanges.get("UnchainProps");
        // Unchain ids are added only when the timeline's fired counter equals 1, and they are
        // never recorded for restore.
        if (unchain != null && timeline.fired == 1) for (int propId : ids(unchain)) unit.unchain.add(propId);
    }

    /**
     * Splits on commas and trims each part, e.g. " 3, 7" gives {3, 7}; a part that is not an
     * integer, including an empty input, throws NumberFormatException.
     */
    static int[] ids(String raw) {
        String[] parts = raw.split(",");
        int[] result = new int[parts.length];
        for (int index = 0; index < parts.length; ++index) result[index] = Integer.parseInt(parts[index].trim());
        return result;
    }

    void restore(Unit unit) {
        restoreForbidden(unit);
        // remove makes a repeated restore of the same unit a no-op.
        TreeMap<String, Integer> changes = inverse.remove(unit);
        if (changes != null) for (Map.Entry<String, Integer> entry : changes.entrySet())
            unit.attributes.put(entry.getKey(), unit.attribute(entry.getKey()) + entry.getValue());
        TreeMap<Integer, Integer> immunity = immunityInverse.remove(unit);
        if (immunity != null) for (Map.Entry<Integer, Integer> entry : immunity.entrySet())
            unit.immunity(entry.getKey(), entry.getValue());
    }

    void restoreForbidden(Unit unit) {
        TreeMap<Integer, Integer> forbidden = forbidInverse.remove(unit);
        if (forbidden != null) for (Map.Entry<Integer, Integer> entry : forbidden.entrySet())
            unit.forbid(entry.getKey(), entry.getValue());
    }

    /**
     * The unit's changes are undone and it is dropped from the targets, so later firings skip it.
     */
    void detach(Unit unit) { restore(unit); if (lockedTargets != null) lockedTargets.remove(unit); }

    void restore() {
        // The key sets are merged because a unit may appear in only some of the maps; each unit's
        // restore is independent, so HashSet order does not matter.
        HashSet<Unit> units = new HashSet<Unit>(inverse.keySet());
        units.addAll(immunityInverse.keySet());
        units.addAll(forbidInverse.keySet());
        for (Unit unit : units) restore(unit);
    }
}
