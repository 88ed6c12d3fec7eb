/*
 * Runs competitive props beside a Battle by mirroring each actor into a prop unit with the same id
 * and moving every cast through preparing, then an optional trap, then an optional missile, then
 * an effect. use queues a cast once canUse passes; tick advances the scene clock, steps effects
 * and turns finished casts into traps or launches; travel springs traps and moves missiles until
 * they trigger. sync must run before any unit state is read, which use, tick and travel do
 * themselves. Sound names pile up in soundEvents, and close releases every pending cast and
 * restores every live effect.
 */
package com.drarario.offline;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

// Runs competitive prop casts, traps, missiles and effects on top of a regular battle.
final class CompetitiveProps {
    final Battle battle; final Map<Integer, NativePropExecution.Definition> definitions;
    final NativePropExecution.Unit[] propUnits; final NativePropCooldown[] cooldowns;
    final ArrayList<AdventureBattle.Cast> preparing = new ArrayList<>();
    final ArrayList<AdventureBattle.Trap> traps = new ArrayList<>();
    final ArrayList<AdventureBattle.Missile> missiles = new ArrayList<>();
    final ArrayList<NativePropExecution> effects = new ArrayList<>();
    final ArrayDeque<String> soundEvents = new ArrayDeque<>();
    /**
     * previousX and previousY hold actor grid positions saved by rememberMovement; sceneMS is the
     * scene clock, advanced only by tick, that cooldowns are checked against.
     */
    final float[] previousX, previousY; long sceneMS;

    CompetitiveProps(Battle battle, Map<Integer, NativePropExecution.Definition> definitions) {
        this.battle = battle; this.definitions = definitions;
        // All per-actor arrays are sized once and indexed by actor id, so ids must stay within
        // 0..propUnits.length-1.
        this.propUnits = new NativePropExecution.Unit[battle.actors.length];
        cooldowns = new NativePropCooldown[propUnits.length];
        previousX = new float[propUnits.length]; previousY = new float[propUnits.length];
        for (int id = 0; id < propUnits.length; id++) {
            propUnits[id] = new NativePropExecution.Unit(); propUnits[id].id = id;
            // Every unit starts at 1 of 1 health with its own cooldown tracker.
            propUnits[id].maxHealth = propUnits[id].health = 1; cooldowns[id] = new NativePropCooldown();
        }
        // sync runs last because it writes into the units created by the loop above.
        sync();
    }

    NativePropExecution.Unit unit(Battle.Actor actor) { return propUnits[actor.id]; }

    /**
     * Must be called before the battle moves actors, so finishMovement can slide from the old
     * position to the new one.
     */
    void rememberMovement() {
        for (Battle.Actor actor : battle.actors) { previousX[actor.id] = actor.x; previousY[actor.id] = actor.y; }
    }

    void finishMovement(int delta) {
        for (Battle.Actor actor : battle.actors) {
            NativePropExecution.Unit unit = unit(actor);
            // Slides step in pixels: a cell index times 40 plus 20 is the cell centre, so column 2
            // gives 100. The slide is dropped once step returns false.
            if (unit.slide != null && !unit.slide.step(delta, previousX[actor.id] * 40 + 20,
                    previousY[actor.id] * 40 + 20, actor.x * 40 + 20, actor.y * 40 + 20)) unit.slide = null;
        }
    }

    void sync() {
        for (Battle.Actor actor : battle.actors) {
            NativePropExecution.Unit unit = unit(actor); unit.team = battle.rules.team[actor.id];
            // The facing table maps actor direction 0, 1, 2, 3 to unit direction 3, 1, 2, 0. There
            // is no floorMod here, so actor.direction must already be 0..3.
            unit.x = actor.col(); unit.y = actor.row(); unit.direction = new int[] {3, 1, 2, 0}[actor.direction];
            unit.alive = actor.alive;
        }
    }

    int attribute(Battle.Actor actor, String name) { return unit(actor).attribute(name); }

    /**
     * Consumes a shield: returns false with nothing changed when BombShield is not positive,
     * otherwise detaches every effect that grants BombShield and zeroes it.
     */
    boolean absorb(Battle.Actor actor) {
        NativePropExecution.Unit unit = unit(actor);
        if (unit.attribute("BombShield") <= 0) return false;
        for (NativePropExecution execution : effects) if (execution.definition.changes.containsKey("BombShield")) execution.detach(unit);
        unit.attributes.put("BombShield", 0); return true;
    }

    boolean recoverAvatar(Battle.Actor actor) {
        NativePropExecution.Unit unit = unit(actor);
        // Returns false when the unit has no avatar. Otherwise it clears the avatar and its timer,
        // detaches avatar effects and sets the actor's immune counter to 3.
        if (unit.avatar == 0) return false;
        unit.avatar = 0; unit.avatarMS = 0;
        for (NativePropExecution effect : effects) if (effect.definition.changes.containsKey("SpecialAvatarType")) effect.detach(unit);
        actor.immune = 3;
        return true;
    }

    boolean canUse(int slot, int itemID) {
        if (!PreparedItems.competitive(itemID) || slot < 0 || slot >= propUnits.length || battle.countdown > 0
                || battle.outcome != 0) return false;
        NativePropExecution.Definition definition = definitions.get(itemID); if (definition == null) return false;
        Battle.Actor actor = battle.actors[slot]; NativePropExecution.Unit unit = propUnits[slot];
        // affectState 2 allows use only while the actor is bubbled; any other value allows it only
        // while not bubbled.
        if (!actor.alive || (definition.affectState == 2 ? actor.bubble <= 0 : actor.bubble > 0)
                || unit.attribute("CanUseItemKey") < 0 || !unit.canUse(itemID)) return false;
        return cooldowns[slot].ready(definition, sceneMS, true);
    }

    boolean use(int slot, int itemID) {
        // Syncs first so canUse and the cast's starting cell see the actor's current position.
        sync();
        if (!canUse(slot, itemID)) return false;
        NativePropExecution.Unit unit = propUnits[slot];
        NativePropExecution.Definition definition = definitions.get(itemID);
        preparing.add(new AdventureBattle.Cast(null, unit, cooldowns[slot], definition, unit.x, unit.y, false));
        // prepareGates with -1 is balanced by +1 when the cast leaves preparing in tick, or in
        // close.
        AdventureBattle.prepareGates(unit, -1); sound(definition.prepareSound); return true;
    }

    void sound(String name) { if (!name.isEmpty()) soundEvents.add(name); }

    List<NativePropExecution.Unit> units() { return Arrays.asList(propUnits); }

    void tick(long delta) {
        if (delta < 0) throw new IllegalArgumentException("Negative competitive prop tick");
        // Units tick before effects step, so effects see attributes updated for this delta.
        sync(); sceneMS += delta; for (NativePropExecution.Unit unit : propUnits) unit.tick(delta);
        for (Iterator<NativePropExecution> it = effects.iterator(); it.hasNext(); ) {
            NativePropExecution effect = it.next();
            // An elapsed time of 0 marks an effect's first step, so its scene sound queues once.
            if (effect.timeline.elapsed == 0) sound(effect.definition.sceneSound);
            int result = effect.step(delta, true, units());
            // Result 1 applies the effect; its affect sound plays only when it locked at least one
            // target. Result -1 ends the effect.
            if (result == 1) { if (!effect.lockedTargets.isEmpty()) sound(effect.definition.affectSound); callbacks(effect); }
            if (result == -1) it.remove();
        }
        for (NativePropExecution.Unit unit : propUnits) {
            if (!unit.alive) {
                // Dead units lose every effect, their slide and their avatar.
                for (NativePropExecution effect : effects) effect.detach(unit);
                unit.slide = null; unit.avatar = 0;
            }
            if (unit.unchain.isEmpty()) continue;
            for (NativePropExecution effect : effects) {
                // An unchain entry of -1 detaches all effects; other entries match effect
                // definition ids.
                if (unit.unchain.contains(-1) || unit.unchain.contains(effect.definition.id)) {
                    effect.detach(unit); if (effect.definition.changes.containsKey("IsSlip")) unit.slide = null;
                }
            }
            unit.unchain.clear();
        }
        for (Iterator<AdventureBattle.Cast> it = preparing.iterator(); it.hasNext(); ) {
            AdventureBattle.Cast cast = it.next(); cast.elapsed += delta;
            // A cast waits while its caster lives and elapsed is within prepare. With prepare 500
            // and ticks of 200, elapsed reaches 200, 400 and 600, and it fires on the third tick.
            if (cast.caster.alive && cast.elapsed <= cast.definition.prepare) continue;
            AdventureBattle.prepareGates(cast.caster, 1);
            // A caster who died while preparing gets its gate back but starts no cooldown, trap or
            // effect.
            if (cast.caster.alive) {
                cast.cooldown.used(cast.definition, sceneMS);
                if (cast.definition.hasTrap) { traps.add(new AdventureBattle.Trap(cast)); sound(cast.definition.trapSound); }
                else afterTrap(cast);
            }
            it.remove();
        }
    }

    NativePropExecution trigger(AdventureBattle.Cast cast, int x, int y) {
        NativePropExecution effect = new NativePropExecution(cast.definition, cast.caster, x, y);
        // Targets are fixed when the effect is created, from units as they stand now.
        effect.lockedTargets = new ArrayList<>(effect.targets(units())); effects.add(effect); return effect;
    }

    void afterTrap(AdventureBattle.Cast cast) {
        if (cast.definition.hasMove) {
            AdventureBattle.Missile missile = new AdventureBattle.Missile(cast);
            missile.lastX = cast.caster.x; missile.lastY = cast.caster.y;
            missiles.add(missile); sound(cast.definition.moveSound);
        } else trigger(cast, cast.x, cast.y);
    }

    // Applies an effect's rescue and explosion changes to the battle actors, and destroys map
    // items inside its area.
    void callbacks(NativePropExecution effect) {
        NativePropExecution.Definition definition = effect.definition;
        // Saved pops a bubble and clears trappedBy; BeExplode hits only an actor who is alive, not
        // bubbled and not immune. Both flags are then removed from the unit.
        for (NativePropExecution.Unit unit : new ArrayList<>(effect.lockedTargets)) {
            Battle.Actor actor = battle.actors[unit.id];
            if (definition.changes.containsKey("Saved")) {
                if (actor.bubble > 0) { actor.bubble = 0; actor.trappedBy = -1; }
                unit.attributes.remove("Saved");
            }
            if (definition.changes.containsKey("BeExplode")) {
                if (actor.alive && actor.bubble <= 0 && actor.immune <= 0)
                    battle.hit(actor, effect.caster.id);
                unit.attributes.remove("BeExplode");
            }
        }
        if (!definition.destroyMapItem) return;
        NativePropArea area = NativePropArea.of(definition.shape, definition.factor,
                effect.direction, effect.x, effect.y);
        // The area's bounds are clamped to the grid, and only cells the shape contains that still
        // have durability take damage.
        for (int row = Math.max(0, area.minY); row <= Math.min(battle.rows - 1, area.maxY); row++)
            for (int col = Math.max(0, area.minX); col <= Math.min(battle.cols - 1, area.maxX); col++)
                if (area.contains(col, row) && battle.durability[row][col] > 0)
                    battle.damageOriginal(col, row, effect.caster.id);
    }

    void travel(long delta) {
        sync();
        for (Iterator<AdventureBattle.Trap> it = traps.iterator(); it.hasNext(); ) {
            AdventureBattle.Trap trap = it.next(); trap.elapsed += delta;
            // A trap expires once elapsed exceeds trapDuration, even if it never sprang.
            if (trap.elapsed > trap.cast.definition.trapDuration) { it.remove(); continue; }
            for (NativePropExecution.Unit unit : propUnits) {
                if (!unit.alive || unit.x != trap.x || unit.y != trap.y) continue;
                int target = trap.cast.definition.trapTarget; boolean ally = unit.team == trap.cast.caster.team;
                // Targets 1 and 3 spring only on allies, 2 and 4 only on opponents.
                if ((target != 1 && target != 3 || ally) && (target != 2 && target != 4 || !ally)) {
                    // A trap springs at most once, so scanning stops at the first unit that
                    // matches.
                    afterTrap(trap.cast); it.remove(); break;
                }
            }
        }
        for (Iterator<AdventureBattle.Missile> it = missiles.iterator(); it.hasNext(); ) {
            AdventureBattle.Missile missile = it.next(); boolean hit = false; missile.elapsed += delta;
            missile.motion.tick(delta); int x = missile.motion.col(), y = missile.motion.row();
            // Every cell between the last checked cell and the new one is tested, so a fast
            // missile cannot skip a cell. From (1,1) to (4,2) there are 3 steps: (2,1), (3,2),
            // (4,2).
            int steps = Math.max(Math.abs(x - missile.lastX), Math.abs(y - missile.lastY));
            int originX = missile.lastX, originY = missile.lastY;
            for (int step = 1; step <= steps && !hit; step++) {
                float ratio = step / (float) steps;
                int cellX = Math.round(originX + (x - originX) * ratio), cellY = Math.round(originY + (y - originY) * ratio);
                hit = missileCell(missile, cellX, cellY); missile.lastX = cellX; missile.lastY = cellY;
            }
            // A missile keeps flying until a cell stops it or its motion ends; it then triggers at
            // the last cell it checked.
            if (!hit && !missile.motion.ended) continue;
            NativePropExecution execution = trigger(missile.cast, missile.lastX, missile.lastY);
            // Units struck on the way join the locked targets if they accept this prop and are not
            // already there.
            for (NativePropExecution.Unit unit : missile.hits) if (unit.accepts(missile.cast.definition.id) && !execution.lockedTargets.contains(unit))
                execution.lockedTargets.add(unit);
            it.remove();
        }
        // A destroyable trap is removed when a flame with time left sits on its cell.
        traps.removeIf(trap -> {
            if (!trap.cast.definition.trapDestroyable) return false;
            for (Battle.Flame flame : battle.flames) if (flame.left > 0 && flame.x == trap.x && flame.y == trap.y) return true;
            return false;
        });
    }

    boolean missileCell(AdventureBattle.Missile missile, int x, int y) {
        // Returns true to stop the missile; leaving the grid always stops it.
        if (x < 0 || y < 0 || x >= battle.cols || y >= battle.rows) return true;
        NativePropExecution.Definition definition = missile.cast.definition;
        // Each unit other than the caster counts once, through missile.hits, toward hitPlayers.
        if (definition.hitPlayers > 0) for (NativePropExecution.Unit unit : propUnits) if (unit.alive &&
                unit != missile.cast.caster && unit.x == x && unit.y == y && !missile.hits.contains(unit)) {
            missile.hits.add(unit); if (++missile.hitCount >= definition.hitPlayers) return true;
        }
        // Any occupied cell counts toward destroyObjects, even one whose durability is already 0
        // and so takes no damage.
        if (definition.destroyObjects > 0 && missile.destroyed < definition.destroyObjects && battle.occupied[y][x] != 0) {
            if (battle.durability[y][x] > 0) battle.damageOriginal(x, y, missile.cast.caster.id);
            if (++missile.destroyed >= definition.destroyObjects) return true;
        }
        // Only a bomb on the ground (flight 0 or less) is set off, by zeroing its fuse, and that
        // stops the missile.
        if (definition.igniteBomb) for (Battle.Bomb bomb : battle.bombs) if (bomb.flight <= 0 && bomb.x == x && bomb.y == y) {
            bomb.fuse = 0; return true;
        }
        return false;
    }

    void close() {
        // Pending casts release their gates before the lists are cleared, keeping prepareGates
        // balanced.
        for (AdventureBattle.Cast cast : preparing) AdventureBattle.prepareGates(cast.caster, 1);
        preparing.clear(); traps.clear(); missiles.clear();
        for (NativePropExecution effect : effects) effect.restore(); effects.clear(); soundEvents.clear();
    }
}
