/*
 * Evaluates NPC skill triggers against a battle state and tracks which spawn region is active.
 * eligible combines the time, hp, group and enmity checks with the readiness of the skill's prop.
 * firstReadyTrigger returns the first eligible trigger in list order, and firstReady returns its
 * skill or 0. Regions holds spawn points and a current region index. pending lists uncreated
 * spawns inside the current region, and created marks one. advance moves on only when the region
 * is clear.
 */
package com.drarario.offline;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

final class NativeNpcLogic {
  static final class Trigger {
    int skill, target, timeMode, timeLower, timeUpper, hpMode, hpLower, hpUpper, groupMode, groupLower, groupUpper, enmityMode, enmityLower, enmityUpper;
    /**
     * When defined is false, eligible is false whatever the other checks give.
     */
    boolean defined = true;
  }
  static final class State {
    long sceneMS, alertMS; int health, groupEnmity; int[] enmities = new int[0];
  }
  static boolean time(Trigger trigger, State state) {
    // timeMode 1 measures from scene time; every other mode uses alert time.
    long elapsed = trigger.timeMode == 1 ? state.sceneMS : state.alertMS;
    // Mode 0 never passes. Modes 1 and 2 need timeLower ≤ elapsed < timeUpper, with both bounds
    // read as unsigned. Any other mode passes with no range check. Example: bounds 1000 and 5000
    // reject an elapsed time of 5000.
    return trigger.timeMode != 0 && (trigger.timeMode != 1 && trigger.timeMode != 2
        || Integer.toUnsignedLong(trigger.timeLower) <= elapsed && elapsed < Integer.toUnsignedLong(trigger.timeUpper));
  }
  /**
   * Health is read as a signed 16-bit value. Mode 0 passes, modes 1, 2 and 3 test above, equal to
   * and below hpLower, and any other mode fails.
   */
  static boolean hp(Trigger trigger, State state) { int health = (short) state.health;
    return trigger.hpMode == 0 || trigger.hpMode == 1 && health > trigger.hpLower || trigger.hpMode == 2 && health == trigger.hpLower
        || trigger.hpMode == 3 && health < trigger.hpLower; }
  static boolean group(Trigger trigger, State state) { return switch (trigger.groupMode) {
    // Mode 2 overwrites state.groupEnmity with groupLower and passes when that value is nonzero.
    // Later checks on the same State see the new value.
    case 0 -> true; case 1 -> state.groupEnmity > trigger.groupLower; case 2 -> { state.groupEnmity = trigger.groupLower; yield state.groupEnmity != 0; }
    case 3 -> state.groupEnmity < trigger.groupLower; default -> false; }; }
  static boolean enmity(Trigger trigger, State state) { int highest = 0, lowest = Integer.MAX_VALUE;
    // highest starts at 0, so an empty or all-negative list gives 0. With an empty list, lowest
    // stays Integer.MAX_VALUE, so mode 3 passes unless enmityLower is MAX_VALUE, and mode 4 fails.
    for (int value : state.enmities) { highest = Math.max(highest, value); lowest = Math.min(lowest, value); }
    return switch (trigger.enmityMode) { case 0 -> true; case 1 -> highest > trigger.enmityLower; case 2 -> highest < trigger.enmityLower;
      case 3 -> lowest > trigger.enmityLower; case 4 -> lowest < trigger.enmityLower; default -> false; }; }
  // Non-short-circuit so every check runs, including group's side effect
  static boolean eligible(Trigger trigger, State state, boolean propReady) {
    return trigger.defined & time(trigger, state) & hp(trigger, state) & group(trigger, state) & enmity(trigger, state) & propReady; }
  static Trigger firstReadyTrigger(List<Trigger> triggers, State state, Set<Integer> readyProps) {
    // Every trigger is evaluated even after a match, so group writes from later triggers still
    // happen, and earlier writes affect later triggers. Only the first eligible trigger is kept.
    Trigger chosen = null; for (Trigger trigger : triggers) { if (eligible(trigger, state, readyProps.contains(trigger.skill)) && chosen == null) chosen = trigger; }
    return chosen; }
  static int firstReady(List<Trigger> triggers, State state, Set<Integer> readyProps) {
    // 0 means no trigger was ready, which cannot be told apart from a ready trigger whose skill is
    // 0.
    Trigger trigger = firstReadyTrigger(triggers, state, readyProps); return trigger == null ? 0 : trigger.skill; }

  static final class Region { final int x, y, width, height;
    Region(int x, int y, int width, int height) { this.x = x; this.y = y; this.width = width; this.height = height; }
    /**
     * Bounds are inclusive on every edge. Example: x 0 with width 10 accepts spawnX 0 and 10.
     */
    boolean containsSpawn(int spawnX, int spawnY) { return x <= spawnX && spawnX <= x + width && y <= spawnY && spawnY <= y + height; } }
  static final class Spawn { final int x, y; boolean created, alive;
    Spawn(int x, int y) { this.x = x; this.y = y; } }
  static final class Regions { final Region[] regions; final Spawn[] npcs; int current;
    /**
     * At least one region is required because pending reads regions[current].
     */
    Regions(Region[] regions, Spawn[] npcs) { if (regions.length == 0) throw new IllegalArgumentException("No native battle region");
      this.regions = regions; this.npcs = npcs; }
    List<Integer> pending() { ArrayList<Integer> result = new ArrayList<>();
      Region region = regions[current]; for (int i = 0; i < npcs.length; i++) if (!npcs[i].created && region.containsSpawn(npcs[i].x, npcs[i].y)) result.add(i); return result; }
    void created(int npc) { npcs[npc].created = true; npcs[npc].alive = true; }
    /**
     * An alive spawn in any region blocks clearing, not only spawns in the current one.
     */
    boolean clear() { for (Spawn npc : npcs) if (npc.alive) return false; return pending().isEmpty(); }
    /**
     * Returns false at the last region, so current never exceeds regions.length-1.
     */
    boolean advance() { if (!clear() || current + 1 >= regions.length) return false; current++; return true; }
    boolean allCreated() { for (Spawn npc : npcs) if (!npc.created) return false; return true; } }
}
