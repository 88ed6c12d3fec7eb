/*
 * Runs an offline adventure battle on a cell grid. It tracks the player unit, NPCs spawned region
 * by region, prop casts that wind up and then become traps, missiles or immediate effects, plus
 * loot and the stage exit. The host drives it through separate entry points: tick advances timers,
 * effects and casts in milliseconds; moveWorld steers NPCs and starts their casts using seconds;
 * travelWorld and sceneStep apply traps, missiles, flames, pickups and outcomes against the Battle
 * grid. moveWorld and sceneStep both copy the player's cell from battle actor 0 before using it. A
 * single randomState seeded from itemSeed feeds both drop rolls and NPC wandering, so the order of
 * calls changes the results.
 */
package com.drarario.offline;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

final class AdventureBattle {
    final NativePropExecution.Unit player = new NativePropExecution.Unit();
    final ArrayList<Npc> npcs = new ArrayList<Npc>();
    final ArrayList<NativePropExecution> effects = new ArrayList<NativePropExecution>();
    final ArrayList<Cast> preparing = new ArrayList<Cast>();
    final ArrayList<Trap> traps = new ArrayList<Trap>();
    final ArrayList<Missile> missiles = new ArrayList<Missile>();
    final AdventureContent.Stage stage;
    final AdventureContent.Level level;
    final NativeNpcLogic.Regions regions;
    final NativeAdventureAmmo ammo;
    final Map<Integer, NativePropExecution.Definition> definitions;
    final ArrayDeque<String> soundEvents = new ArrayDeque<String>();
    /**
     * Seed for the drop inventories, the wall-loot layout and the initial randomState.
     */
    final int itemSeed;
    /**
     * A one-element array, so that BattleItems.next can advance the shared seed in place between
     * calls.
     */
    final int[] randomState;
    final ArrayList<Loot> loot = new ArrayList<Loot>();
    final TreeMap<Integer, Integer> collectedItems = new TreeMap<Integer, Integer>();
    final HashMap<Integer, List<NativeAdventureDrops.Item>> npcInventories =
        new HashMap<Integer, List<NativeAdventureDrops.Item>>();
    /**
     * Items buried in walls, keyed by y * cols + x; revealLoot moves them into loot.
     */
    final HashMap<Integer, Loot> hiddenLoot = new HashMap<Integer, Loot>();
    final NativePropCooldown playerCooldown = new NativePropCooldown();
    long courage;
    int defeated;
    /**
     * Set by the first prepareWallLoot call, so wall loot is placed only once per battle.
     */
    boolean wallLootReady;
    boolean transitionRequested;
    long sceneMS;
    /**
     * Scene time at which the last stage's exit first opened, or -1 while it is still closed;
     * sceneStep ends the battle 10 seconds after this.
     */
    long finalClearAt = -1L;
    int[][] sceneDamage;
    /**
     * BFS scratch arrays sized on first use to cols * rows and reused by every pathDirection call.
     */
    int[] pathFirst;
    int[] pathQueue;

    AdventureBattle(AdventureContent.Stage stage, AdventureContent.Level level, int x, int y) {
        this(stage, level, x, y, Collections.<Integer, NativePropExecution.Definition>emptyMap());
    }

    AdventureBattle(AdventureContent.Stage stage, AdventureContent.Level level, int x, int y,
            Map<Integer, NativePropExecution.Definition> definitions) {
        // Uses 100 as the default item seed when none is given.
        this(stage, level, x, y, definitions, 100);
    }

    AdventureBattle(AdventureContent.Stage stage, AdventureContent.Level level, int x, int y,
            Map<Integer, NativePropExecution.Definition> definitions, int itemSeed) {
        this.stage = stage;
        this.level = level;
        regions = stage.newRegions();
        ammo = new NativeAdventureAmmo(level.bombs, level.resume);
        this.itemSeed = itemSeed;
        randomState = new int[] {itemSeed};
        this.definitions = definitions;
        // The player is always unit 0 on team 0, and NPCs get index + 1 on team 1, so team
        // comparisons separate them.
        player.id = 0;
        player.team = 0;
        player.x = x;
        player.y = y;
        player.direction = 3;
        player.maxHealth = level.health;
        player.health = level.health;
        player.attributes.put("PVEBombPower", level.power);
        if (stage.drops != null) {
            for (NativeAdventureDrops.Group group : stage.drops.groups.values()) {
                // Inventories are rolled once, up front, from itemSeed, and are not reshuffled per
                // kill.
                npcInventories.put(group.id, NativeAdventureDrops.inventory(stage.drops, group, itemSeed));
            }
        }
        // Creates the NPCs of whichever regions are already pending at the start.
        spawnRegion();
    }

    /**
     * Allows a prop only if it is defined, the unit permits it and its cooldown has passed. A
     * living player cannot use a self-targeted affectState 3 prop, and a dead player can use only
     * such a prop that carries a Relive change. The CanUseItemKey gate must be non-negative, which
     * fails while another cast is being prepared.
     */
    boolean canUsePlayerProp(int id) {
        NativePropExecution.Definition definition = definitions.get(id);
        if (definition == null || !player.canUse(id)) {
            return false;
        }
        boolean alive = player.alive && (definition.target != 0 || definition.affectState != 3)
            && player.attribute("CanUseItemKey") >= 0;
        boolean revival = !player.alive && definition.target == 0 && definition.affectState == 3
            && definition.changes.containsKey("Relive");
        return (alive || revival) && playerCooldown.ready(definition, sceneMS);
    }

    boolean usePlayerProp(int id) {
        if (!canUsePlayerProp(id)) {
            return false;
        }
        NativePropExecution.Definition definition = definitions.get(id);
        // Player casts land on the player's own cell and are never targeted; they fire from tick
        // once the prepare time has passed.
        preparing.add(new Cast(null, player, playerCooldown, definition, player.x, player.y, false));
        // Locks movement, bombs and items during the wind-up; tick or close adds the 1 back.
        prepareGates(player, -1);
        sound(definition.prepareSound);
        return true;
    }

    void spawnRegion() {
        for (int index : regions.pending()) {
            npcs.add(new Npc(index, stage.npcs.get(index)));
            regions.created(index);
        }
    }

    List<NativePropExecution.Unit> units() {
        ArrayList<NativePropExecution.Unit> result = new ArrayList<NativePropExecution.Unit>();
        result.add(player);
        for (Npc npc : npcs) {
            if (npc.unit.alive) {
                result.add(npc.unit);
            }
        }
        return result;
    }

    /**
     * Advances scene time and then runs a fixed sequence: stock sync, ammo, unit timers, effect
     * steps, unchain detachment, cast completion, NPC trigger state, and finally defeat
     * collection. Effects see the living units from the start of the tick, so a unit that dies
     * mid-tick still counts as a target until the next tick.
     */
    void tick(long deltaMS) {
        if (deltaMS < 0L) {
            throw new IllegalArgumentException("Negative adventure tick");
        }
        sceneMS += deltaMS;
        syncPlayerStock();
        ammo.tick(deltaMS);
        List<NativePropExecution.Unit> targets = units();
        for (NativePropExecution.Unit unit : targets) {
            unit.tick(deltaMS);
        }
        for (Iterator<NativePropExecution> iterator = effects.iterator(); iterator.hasNext(); ) {
            NativePropExecution effect = iterator.next();
            // An elapsed time of zero means this is the effect's first step, so its scene sound
            // plays exactly once.
            if (effect.timeline.elapsed == 0L) {
                sound(effect.definition.sceneSound);
            }
            // A step result of 1 with locked targets plays the affect sound, and -1 means the
            // effect has finished and is dropped.
            int result = effect.step(deltaMS, true, targets);
            if (result == 1 && !effect.lockedTargets.isEmpty()) {
                sound(effect.definition.affectSound);
            }
            if (result == -1) {
                iterator.remove();
            }
        }
        for (NativePropExecution.Unit unit : targets) {
            if (unit.unchain.isEmpty()) {
                continue;
            }
            for (NativePropExecution effect : effects) {
                // An unchain entry of -1 detaches the unit from every effect; any other value
                // detaches it only from the effect with that definition id.
                if (unit.unchain.contains(-1) || unit.unchain.contains(effect.definition.id)) {
                    effect.detach(unit);
                }
            }
            unit.unchain.clear();
        }
        for (Iterator<Cast> iterator = preparing.iterator(); iterator.hasNext(); ) {
            Cast cast = iterator.next();
            cast.elapsed += deltaMS;
            // A cast completes when its caster has died (unless the cast is the player's own
            // revival) or once elapsed strictly exceeds the prepare time. With prepare 500 and 16
            // ms ticks, the 32nd tick (512 ms) releases it.
            if ((!cast.caster.alive && !selfRevival(cast)) || cast.elapsed > cast.definition.prepare) {
                prepareGates(cast.caster, 1);
                // A cast whose caster died is discarded without consuming its cooldown, but its
                // gates are still restored.
                if (cast.caster.alive || selfRevival(cast)) {
                    cast.cooldown.used(cast.definition, sceneMS);
                    if (cast.definition.hasTrap) {
                        traps.add(new Trap(cast));
                        sound(cast.definition.trapSound);
                    } else {
                        afterTrap(cast);
                    }
                }
                iterator.remove();
            }
        }
        for (Npc npc : npcs) {
            npc.triggerState.sceneMS = sceneMS;
            npc.triggerState.health = npc.unit.health;
            npc.animation += deltaMS * 0.006f;
        }
        // Synced again so that attribute changes made by this tick's effects affect bomb stock
        // right away.
        syncPlayerStock();
        collectDefeated();
    }

    boolean selfRevival(Cast cast) {
        return cast.caster == player && cast.definition.target == 0
            && cast.definition.affectState == 3 && cast.definition.changes.containsKey("Relive");
    }

    /**
     * Checked before declaring defeat: a dead player is kept in play while a Relive cast is
     * winding up or a self Relive effect has not yet fired.
     */
    boolean revivalPending() {
        for (Cast cast : preparing) {
            if (selfRevival(cast)) {
                return true;
            }
        }
        for (NativePropExecution effect : effects) {
            if (effect.caster == player && effect.definition.target == 0
                && effect.definition.changes.containsKey("Relive") && effect.timeline.fired == 0) {
                return true;
            }
        }
        return false;
    }

    void syncPlayerStock() {
        // Capacity is the level's bomb count plus BombCountDel, floored at 0. Resume time drops by
        // 0.01 s per BombResumeSpeed point, so a resume of 3 with 50 points gives 2.5 s.
        ammo.capacity = Math.max(0, level.bombs + player.attribute("BombCountDel"));
        ammo.resumeSeconds = level.resume - player.attribute("BombResumeSpeed") * .01f;
    }

    NativePropExecution trigger(NativePropExecution.Definition definition,
            NativePropExecution.Unit caster, int x, int y) {
        NativePropExecution execution = new NativePropExecution(definition, caster, x, y);
        // Targets are chosen once, from the living units at the moment of creation, and stay
        // locked for the effect's lifetime.
        execution.lockedTargets = new ArrayList<NativePropExecution.Unit>(execution.targets(units()));
        effects.add(execution);
        return execution;
    }

    void sound(String event) {
        // Empty event names mean the definition has no sound and are not queued.
        if (!event.isEmpty()) {
            soundEvents.add(event);
        }
    }

    /**
     * The final stage of a cast: a moving prop becomes a missile, and anything else triggers at
     * the cast cell straight away.
     */
    void afterTrap(Cast cast) {
        if (cast.definition.hasMove) {
            missiles.add(new Missile(cast));
            sound(cast.definition.moveSound);
        } else {
            trigger(cast.definition, cast.caster, cast.x, cast.y);
        }
    }

    void finishMissile(Missile missile) {
        Cast cast = missile.cast;
        // Targeted casts resolve at the aimed cell wherever the missile stopped; untargeted ones
        // resolve at the missile's final cell.
        NativePropExecution execution = trigger(cast.definition, cast.caster,
            cast.targeted ? cast.x : missile.motion.col(), cast.targeted ? cast.y : missile.motion.row());
        for (NativePropExecution.Unit hit : missile.hits) {
            // Units struck in flight are added to the locked targets unless already there or they
            // refuse this prop id.
            if (hit.accepts(cast.definition.id) && !execution.lockedTargets.contains(hit)) {
                execution.lockedTargets.add(hit);
            }
        }
    }

    /**
     * Updates traps and missiles against the battle grid using the living units captured on entry.
     */
    void travelWorld(Battle battle, long deltaMS) {
        List<NativePropExecution.Unit> targets = units();
        for (Iterator<Trap> iterator = traps.iterator(); iterator.hasNext(); ) {
            Trap trap = iterator.next();
            trap.elapsed += deltaMS;
            // A trap that outlives trapDuration vanishes without firing.
            if (trap.elapsed > trap.cast.definition.trapDuration) {
                iterator.remove();
                continue;
            }
            // At most one unit springs a trap per call; the trap is removed and this loop breaks
            // on the first unit that qualifies.
            for (NativePropExecution.Unit unit : targets) {
                if (!unit.alive || unit.x != trap.x || unit.y != trap.y) {
                    continue;
                }
                int filter = trap.cast.definition.trapTarget;
                boolean ally = unit.team == trap.cast.caster.team;
                // Filters 1/3 spring only for allies, 2/4 only for opponents, anything else for all.
                if (((filter != 1 && filter != 3) || ally)
                    && ((filter != 2 && filter != 4) || !ally)) {
                    afterTrap(trap.cast);
                    iterator.remove();
                    break;
                }
            }
        }
        for (Iterator<Missile> iterator = missiles.iterator(); iterator.hasNext(); ) {
            Missile missile = iterator.next();
            missile.elapsed += deltaMS;
            missile.motion.tick(deltaMS);
            boolean finished = missile.motion.ended;
            int x = missile.motion.col();
            int y = missile.motion.row();
            NativePropExecution.Definition definition = missile.cast.definition;
            // Contact and destruction count only when the missile has moved into a new cell, so a
            // missile that stays in one cell for several ticks is counted once.
            boolean entered = missile.lastX != x || missile.lastY != y;
            // Units are hit only when the definition allows at least one player hit. The caster
            // itself is never hit.
            if (!finished && definition.hitPlayers > 0 && entered) {
                for (NativePropExecution.Unit unit : targets) {
                    if (unit.alive && unit != missile.cast.caster && unit.x == x && unit.y == y) {
                        if (!missile.hits.contains(unit)) missile.hits.add(unit);
                        // hits keeps distinct units, while hitCount counts every contact toward
                        // hitPlayers: one for each cell the missile enters on a unit.
                        if (++missile.hitCount >= definition.hitPlayers) {
                            finished = true;
                            break;
                        }
                    }
                }
                missile.lastX = x;
                missile.lastY = y;
            }
            // Any occupied cell counts toward destroyObjects, but only cells with durability left
            // are damaged. With destroyObjects 2, the missile ends on the second occupied cell it
            // enters.
            if (!finished && definition.destroyObjects > 0
                && missile.destroyed < definition.destroyObjects
                && x >= 0 && y >= 0 && x < battle.cols && y < battle.rows
                && entered
                && battle.occupied[y][x] != 0) {
                missile.lastX = x;
                missile.lastY = y;
                if (battle.durability[y][x] > 0) {
                    battle.damageOriginal(x, y, -1);
                }
                finished = ++missile.destroyed >= definition.destroyObjects;
            }
            // Crossing a bomb that has landed sets its fuse to 0 and ends the missile there.
            if (!finished && definition.igniteBomb) {
                for (Battle.Bomb bomb : battle.bombs) {
                    if (bomb.flight <= 0f && bomb.x == x && bomb.y == y) {
                        bomb.fuse = 0f;
                        finished = true;
                        break;
                    }
                }
            }
            // Every ending, whether from running out of motion, reaching the hit limit, reaching
            // the destroy limit or touching a bomb, goes through finishMissile, so the effect
            // still triggers.
            if (finished) {
                finishMissile(missile);
                iterator.remove();
            }
        }
    }

    void sceneHarm(Npc npc, int rawHarm) {
        // Harm is the gap between current health and the health NativePveDamage says remains after
        // defence. The true flag is used for NPCs, and the player overload passes false with zero
        // defence.
        npc.unit.harm(npc.unit.health - NativePveDamage.sceneHealth(
            npc.unit.health, rawHarm, npc.unit.attribute("Defence"), true));
        // Collects right away so a kill is counted and its loot dropped in the same step.
        collectDefeated();
    }

    void sceneHarm(int rawHarm) {
        player.harm(player.health - NativePveDamage.sceneHealth(
            player.health, rawHarm, 0, false));
    }

    void contact(Npc npc) {
        if (npc.unit.alive && player.x == npc.unit.x && player.y == npc.unit.y) {
            // Touch damage applies only while the NPC's rounded cell equals the player's cell.
            player.harm(npc.unit.attribute("TouchHarmValue"));
        }
    }

    void collectDefeated() {
        for (Npc npc : npcs) {
            // The region record's alive flag makes each NPC count once, even though this method
            // runs several times per frame.
            if (!npc.unit.alive && regions.npcs[npc.index].alive) {
                regions.npcs[npc.index].alive = false;
                defeated++;
                if (stage.drops != null) {
                    NativeAdventureDrops.Group group =
                        stage.drops.groups.get(npc.original.baseID);
                    if (group != null) {
                        // Courage saturates at the unsigned 32-bit maximum instead of growing past
                        // it.
                        courage = Math.min(0xFFFFFFFFL,
                            courage + group.courage);
                    }
                }
                List<NativeAdventureDrops.Item> inventory =
                    npcInventories.get(npc.original.baseID);
                if (inventory == null || inventory.isEmpty()) {
                    continue;
                }
                ArrayList<NativeAdventureDrops.Item> remaining =
                    new ArrayList<NativeAdventureDrops.Item>(inventory);
                // Draws at least one item and at most the whole inventory, without replacement.
                // For example, with 3 items and a first draw of 7, 7 % 3 + 1 = 2 items drop on the
                // NPC's cell.
                int rolls = BattleItems.next(randomState) % remaining.size() + 1;
                for (int roll = 0; roll < rolls; roll++) {
                    NativeAdventureDrops.Item item = remaining.remove(
                        BattleItems.next(randomState) % remaining.size());
                    loot.add(new Loot(item.id, item.quantity, npc.unit.x, npc.unit.y));
                }
            }
        }
    }

    void prepareWallLoot(Battle battle) {
        if (wallLootReady) {
            return;
        }
        wallLootReady = true;
        if (stage.drops == null) {
            return;
        }
        // Hidden wall cells are shuffled by itemSeed, so the same seed always places the same
        // items in the same walls.
        int[][] cells = NativeSupply.shuffled(itemSeed, battle.original.hidden);
        int cell = 0;
        for (Map.Entry<Integer, Integer> entry
                : NativeAdventureDrops.walls(stage.drops, itemSeed).entrySet()) {
            // Each entry maps an item id to how many walls hide it. Placement stops quietly once
            // the shuffled cells run out.
            for (int count = 0; count < entry.getValue() && cell < cells.length;
                    count++) {
                // Skip cells that already hide an item.
                while (cell < cells.length
                        && battle.hiddenItems[cells[cell][1]][cells[cell][0]]
                        != 0) {
                    cell++;
                }
                if (cell >= cells.length) {
                    break;
                }
                int[] placement = cells[cell++];
                // The key uses battle.cols as the row stride; revealLoot must be given the same
                // column count to find it.
                hiddenLoot.put(placement[1] * battle.cols + placement[0],
                    new Loot(entry.getKey(), 1, placement[0], placement[1]));
            }
        }
    }

    void revealLoot(int x, int y, int columns) {
        // Removing the entry means each wall reveals its item only once.
        Loot item = hiddenLoot.remove(y * columns + x);
        if (item != null) {
            loot.add(item);
        }
    }

    /** One gameplay/damage tick. */
    void sceneStep(Battle battle) {
        // Takes the player's cell from actor 0 so that the damage checks, pickups and exit tests
        // use the rendered position.
        Battle.Actor actor = battle.actors[0];
        player.x = actor.col();
        player.y = actor.row();
        if (sceneDamage == null) {
            sceneDamage = new int[battle.rows][battle.cols];
        }
        // Rebuilt every step: active flames add their harm, so two overlapping flames of 10 put 20
        // on the cell.
        for (int[] row : sceneDamage) Arrays.fill(row, 0);
        for (Battle.Flame flame : battle.flames) {
            if (flame.left > 0f) {
                sceneDamage[flame.y][flame.x] += flame.harm;
            }
        }
        // Destroyable traps are removed by any flame on their cell before they can spring.
        traps.removeIf(trap -> trap.cast.definition.trapDestroyable
            && sceneDamage[trap.y][trap.x] != 0);
        // Coverage uses the actor's exact position, while the harm is read from its rounded cell.
        if (NativePveDamage.covered(actor.x, actor.y, sceneDamage)) {
            sceneHarm(sceneDamage[player.y][player.x]);
        }
        for (Npc npc : npcs) {
            if (!npc.unit.alive) {
                continue;
            }
            if (NativePveDamage.covered(npc.x, npc.y, sceneDamage)) {
                sceneHarm(npc, sceneDamage[npc.unit.y][npc.unit.x]);
            }
            contact(npc);
        }
        // Mirrors life and the remaining harm protection (milliseconds converted to seconds) back
        // onto the actor for the battle.
        actor.alive = player.alive;
        actor.immune = player.harmProtectionMS / 1000f;
        if (player.alive && player.attribute("CanGetItem") >= 0) {
            for (Iterator<Loot> iterator = loot.iterator(); iterator.hasNext(); ) {
                Loot item = iterator.next();
                if (item.x == player.x && item.y == player.y) {
                    // addExact throws ArithmeticException if a stack's total would overflow an
                    // int.
                    collectedItems.put(item.id, Math.addExact(
                        collectedItems.getOrDefault(item.id, 0), item.quantity));
                    // Increments once per item picked up.
                    battle.pickupSerial++;
                    iterator.remove();
                }
            }
        }
        // The battle is lost only if the player is dead, the final exit has not opened and no
        // revival is pending. Returning here skips the region and exit updates.
        if (!player.alive && finalClearAt < 0L && !revivalPending()) {
            battle.outcome = -1;
            return;
        }
        advanceRegion();
        // A stage with next == 0 is the last one: once its exit opens the battle ends 10,000 ms
        // later. Other stages request a transition only when the player stands on the exit cell.
        if (stage.next == 0 && exitOpen()) {
            if (finalClearAt < 0L) {
                finalClearAt = sceneMS;
            }
            if (sceneMS - finalClearAt >= 10_000L) {
                battle.outcome = 1;
            }
        } else if (atExit()) {
            transitionRequested = true;
        }
    }

    /** World/animation tick: NPC alertness, skill casting and movement. */
    void moveWorld(Battle battle, float deltaSeconds) {
        // Wall loot needs the battle grid, so it is placed here on the first world step rather
        // than in the constructor.
        prepareWallLoot(battle);
        Battle.Actor actor = battle.actors[0];
        player.x = actor.col();
        player.y = actor.row();
        for (Npc npc : npcs) {
            if (!npc.unit.alive) {
                continue;
            }
            // An NPC reacts only while the living player is inside its spawn bounds.
            boolean active = player.alive && npc.original.bounds.containsSpawn(player.x, player.y);
            int playerEnmity = player.attribute("Enmity");
            // Threat becomes 20 when the player is within view on both axes and the combined
            // threat plus player enmity is exactly 0. Negative enmity can therefore hide the
            // player.
            if (active && npc.threat + playerEnmity == 0
                && (int) Math.abs(actor.x - npc.x) <= npc.original.view
                && (int) Math.abs(actor.y - npc.y) <= npc.original.view) {
                npc.threat = 20;
            }
            int effectiveThreat = Math.max(0, npc.threat + playerEnmity);
            boolean attack = active && effectiveThreat > 0;
            // Switching between idle and attack resets the goal to the current cell and restarts
            // alertMS, so a new path is planned right away.
            if (attack != npc.alert) {
                npc.goalX = npc.unit.x;
                npc.goalY = npc.unit.y;
                npc.triggerState.alertMS = 0L;
                npc.alert = attack;
            }
            npc.triggerState.groupEnmity = active ? effectiveThreat : 0;
            npc.triggerState.enmities = new int[] {effectiveThreat};
            if (attack) {
                npc.triggerState.alertMS += Math.round(deltaSeconds * 1000f);
            } else {
                npc.triggerState.alertMS = 0L;
            }
            npc.moving = false;
            // Only attacking NPCs whose item gate is open cast. The ready set gathers skills that
            // are defined, usable and off cooldown, and firstReadyTrigger picks among them using
            // the trigger state.
            if (attack && npc.unit.attribute("CanUseItemKey") >= 0) {
                HashSet<Integer> ready = new HashSet<Integer>();
                for (NativeNpcLogic.Trigger candidate : npc.original.skills) {
                    NativePropExecution.Definition definition = definitions.get(candidate.skill);
                    if (definition != null && npc.unit.canUse(definition.id)
                        && npc.cooldown.ready(definition, sceneMS)) {
                        ready.add(candidate.skill);
                    }
                }
                NativeNpcLogic.Trigger trigger = NativeNpcLogic.firstReadyTrigger(
                    npc.original.skills, npc.triggerState, ready);
                if (trigger != null) {
                    NativePropExecution.Definition definition = definitions.get(trigger.skill);
                    boolean targeted = trigger.target == 1 || trigger.target == 2;
                    // The caster is snapped to its cell and stops moving while it prepares.
                    // Targets 1 and 2 aim at the player's cell, and others at the NPC's own cell.
                    npc.position(npc.unit.x, npc.unit.y);
                    npc.goalX = npc.unit.x;
                    npc.goalY = npc.unit.y;
                    preparing.add(new Cast(npc, definition, targeted ? player.x : npc.unit.x,
                        targeted ? player.y : npc.unit.y, targeted));
                    prepareGates(npc.unit, -1);
                    sound(definition.prepareSound);
                }
            }
            if (npc.unit.attribute("CanUseMoveKey") < 0) {
                continue;
            }
            // A new goal is chosen only when the NPC is within 0.025 of its current goal, so each
            // step completes one full cell.
            if (Math.abs(npc.x - npc.goalX) < 0.025f && Math.abs(npc.y - npc.goalY) < 0.025f) {
                npc.position(npc.goalX, npc.goalY);
                int targetX;
                int targetY;
                if (attack) {
                    targetX = player.x;
                    targetY = player.y;
                } else {
                    // Idle NPCs try one random neighbour. The two low bits pick a direction,
                    // remapped to a DX/DY index before use.
                    int random = BattleItems.next(randomState) % 1000;
                    int direction = (random & 3);
                    targetX = npc.unit.x + Battle.DX[direction == 0 ? 2 : direction == 1 ? 3 : direction == 2 ? 1 : 0];
                    targetY = npc.unit.y + Battle.DY[direction == 0 ? 2 : direction == 1 ? 3 : direction == 2 ? 1 : 0];
                }
                // Only the first step of the shortest path is used; the path is planned again at
                // every cell.
                int first = pathDirection(battle, npc, targetX, targetY);
                if (first >= 0) {
                    npc.direction = first;
                    npc.goalX = npc.unit.x + Battle.DX[first];
                    npc.goalY = npc.unit.y + Battle.DY[first];
                }
            }
            // The goal is re-checked each frame because a bomb may have landed on it since it was
            // chosen.
            if (!walkable(battle, npc, npc.unit.x, npc.unit.y, npc.goalX, npc.goalY)) {
                npc.goalX = npc.unit.x;
                npc.goalY = npc.unit.y;
                continue;
            }
            // The speed index is the NPC's base speed plus SpeedDel, clamped to the SPEED table
            // bounds.
            int speedIndex = Math.max(0, Math.min(Battle.SPEED.length - 1,
                npc.original.speed + npc.unit.attribute("SpeedDel")));
            float step = Battle.SPEED[speedIndex] * deltaSeconds;
            float x = approach(npc.x, npc.goalX, step);
            float y = approach(npc.y, npc.goalY, step);
            npc.moving = x != npc.x || y != npc.y;
            npc.position(x, y);
            // Maps the DX/DY index back into the unit's direction numbering.
            npc.unit.direction = new int[] {3, 1, 2, 0}[npc.direction];
        }
    }

    /**
     * Moves toward goal by at most step without overshooting, so approach(1.9, 2, 0.3) gives 2,
     * not 2.2.
     */
    static float approach(float current, float goal, float step) {
        return current < goal ? Math.min(goal, current + step)
            : Math.max(goal, current - step);
    }

    /**
     * The destination must be on the grid and inside the NPC's spawn bounds. A move onto the same
     * cell is always allowed. Otherwise the destination must accept entry from the move's
     * direction and the source must allow leaving toward it. The direction is worked out from the
     * x difference first, so the check is only meaningful for single orthogonal steps.
     */
    boolean walkable(Battle battle, Npc npc, int fromX, int fromY, int x, int y) {
        if (x < 0 || y < 0 || x >= battle.cols || y >= battle.rows
            || !npc.original.bounds.containsSpawn(x, y)) {
            return false;
        }
        if (x == fromX && y == fromY) {
            return true;
        }
        int direction = x > fromX ? 3 : x < fromX ? 2 : y > fromY ? 0 : 1;
        if ((battle.nativeAttr[y][x] & Battle.BITS[direction]) == 0
            || (battle.nativeExit[fromY][fromX] & Battle.OPPOSITE_BITS[direction]) == 0) {
            return false;
        }
        // A resting bomb blocks the cell.
        for (Battle.Bomb bomb : battle.bombs) {
            if (bomb.flight <= 0f && bomb.x == x && bomb.y == y) {
                return false;
            }
        }
        return true;
    }

    /** Breadth-first pathfinder; returns the first step direction towards the target, or -1. */
    int pathDirection(Battle battle, Npc npc, int targetX, int targetY) {
        // Rejects targets that are off-grid, outside the spawn bounds, have none of the low four
        // attribute bits set, or hold a resting bomb, before any search is done.
        if (targetX < 0 || targetY < 0 || targetX >= battle.cols || targetY >= battle.rows
            || !npc.original.bounds.containsSpawn(targetX, targetY)
            || (battle.nativeAttr[targetY][targetX] & 0x0F) == 0) {
            return -1;
        }
        for (Battle.Bomb bomb : battle.bombs) {
            if (bomb.flight <= 0f && bomb.x == targetX && bomb.y == targetY) {
                return -1;
            }
        }
        int total = battle.cols * battle.rows;
        int start = npc.unit.y * battle.cols + npc.unit.x;
        int goal = targetY * battle.cols + targetX;
        // Returns -1 if the NPC already stands on the target, the same value as for an unreachable
        // target.
        if (start == goal) {
            return -1;
        }
        if (pathFirst == null) {
            pathFirst = new int[total];
            pathQueue = new int[total];
        }
        int[] first = pathFirst;
        int[] queue = pathQueue;
        // In first, -2 marks an unvisited cell and -1 marks the start. Every other cell stores the
        // direction of the first step from the start toward it, copied from its parent.
        Arrays.fill(first, -2);
        first[start] = -1;
        queue[0] = start;
        for (int read = 0, written = 1; read < written; ) {
            int current = queue[read++];
            int x = current % battle.cols;
            int y = current / battle.cols;
            for (int direction = 0; direction < 4; direction++) {
                int nx = x + Battle.DX[direction];
                int ny = y + Battle.DY[direction];
                if (!walkable(battle, npc, x, y, nx, ny)) {
                    continue;
                }
                int next = ny * battle.cols + nx;
                if (first[next] != -2) {
                    continue;
                }
                // Neighbours of the start record their own direction, and later cells inherit it.
                // Breadth-first order makes the first route that reaches the goal a shortest one.
                first[next] = current == start ? direction : first[current];
                if (next == goal) {
                    return first[next];
                }
                queue[written++] = next;
            }
        }
        return -1;
    }

    /**
     * Defeats are collected before checking the regions, so a kill earlier this frame can open the
     * next region at once.
     */
    boolean advanceRegion() {
        collectDefeated();
        if (!regions.advance()) {
            return false;
        }
        spawnRegion();
        return true;
    }

    boolean exitOpen() {
        collectDefeated();
        // The exit opens only once every region has been created and all of its NPCs are cleared.
        return regions.allCreated() && regions.clear();
    }

    boolean atExit() {
        return player.alive && exitOpen()
            && player.x == stage.exitX && player.y == stage.exitY;
    }

    /**
     * Adds delta to the three action gates. Casting subtracts 1 and completion adds it back; gates
     * are open at zero or above, so overlapping casts stay locked until all of them finish.
     */
    static void prepareGates(NativePropExecution.Unit unit, int delta) {
        for (String gate : new String[] {"CanUseMoveKey", "CanUseBombKey", "CanUseItemKey"}) {
            unit.attributes.put(gate, unit.attribute(gate) + delta);
        }
    }

    /**
     * Reopens the gates of casts still preparing, restores every active effect, then drops all
     * pending casts, traps, missiles, sounds and effects.
     */
    void close() {
        for (Cast cast : preparing) {
            prepareGates(cast.caster, 1);
        }
        preparing.clear();
        traps.clear();
        missiles.clear();
        soundEvents.clear();
        for (NativePropExecution effect : effects) {
            effect.restore();
        }
        effects.clear();
    }

    static final class Cast {
        final Npc npc;
        final NativePropExecution.Unit caster;
        final NativePropCooldown cooldown;
        final NativePropExecution.Definition definition;
        final int x;
        final int y;
        final boolean targeted;
        /**
         * Copied from the caster when the cast starts; untargeted missiles fly this way even if
         * the caster turns afterward.
         */
        final int direction;
        /**
         * Milliseconds spent preparing, compared against the definition's prepare time in tick.
         */
        long elapsed;

        Cast(Npc npc, NativePropExecution.Definition definition, int x, int y, boolean targeted) {
            this(npc, npc.unit, npc.cooldown, definition, x, y, targeted);
        }

        Cast(Npc npc, NativePropExecution.Unit caster, NativePropCooldown cooldown,
                NativePropExecution.Definition definition, int x, int y, boolean targeted) {
            this.npc = npc;
            this.caster = caster;
            this.cooldown = cooldown;
            this.definition = definition;
            this.x = x;
            this.y = y;
            this.targeted = targeted;
            direction = caster.direction;
        }
    }

    static final class Npc {
        final int index;
        final AdventureContent.Npc original;
        final NativePropExecution.Unit unit = new NativePropExecution.Unit();
        final NativeNpcLogic.State triggerState = new NativeNpcLogic.State();
        final NativePropCooldown cooldown = new NativePropCooldown();
        /**
         * Smooth grid position used for movement. position rounds it into unit.x and unit.y for
         * the rules that work on cells.
         */
        float x;
        float y;
        /**
         * The adjacent cell the NPC is walking toward, or its own cell when idle.
         */
        int goalX;
        int goalY;
        int direction;
        boolean moving;
        /** Player-only enmity accumulated by this NPC. */
        int threat;
        boolean alert;
        /**
         * Advanced by 0.006 per millisecond in tick.
         */
        float animation;

        Npc(int index, AdventureContent.Npc original) {
            this.index = index;
            this.original = original;
            x = original.x;
            y = original.y;
            goalX = original.x;
            goalY = original.y;
            unit.id = index + 1;
            unit.team = 1;
            unit.x = original.x;
            unit.y = original.y;
            unit.direction = 3;
            unit.maxHealth = original.health;
            unit.health = original.health;
            unit.attributes.put("Defence", original.defense);
            unit.attributes.put("TouchHarmValue", original.harm);
        }

        void position(float x, float y) {
            this.x = x;
            this.y = y;
            unit.x = Math.round(x);
            unit.y = Math.round(y);
        }
    }

    static final class Trap {
        final Cast cast;
        final int x;
        final int y;
        long elapsed;
        Trap(Cast cast) {
            this.cast = cast;
            // The trap sits where the caster stands when the wind-up finishes, not at the aimed
            // cell.
            x = cast.caster.x;
            y = cast.caster.y;
        }
    }

    static final class Missile {
        final Cast cast;
        final NativeSkillMotion motion;
        final ArrayList<NativePropExecution.Unit> hits =
            new ArrayList<NativePropExecution.Unit>();
        /**
         * -1 lies outside the grid, so the missile's first cell always counts as entered.
         */
        int lastX = -1;
        int lastY = -1;
        /**
         * Counts contacts including repeats, whereas hits holds distinct units.
         */
        int hitCount;
        int destroyed;
        long elapsed;
        Missile(Cast cast) {
            this.cast = cast;
            // Cells are scaled by 40 and offset by 20 for motion, so cell 2 becomes 100.
            int sourceX = cast.caster.x * 40 + 20;
            int sourceY = cast.caster.y * 40 + 20;
            int targetX = cast.x * 40 + 20;
            int targetY = cast.y * 40 + 20;
            if (!cast.targeted) {
                // An untargeted missile heads moveDistance cells along the cast direction. For
                // example, 3 cells from cell 1 along +x ends at 60 + 120 = 180.
                int index = new int[] {3, 1, 2, 0}[cast.direction];
                targetX = sourceX + Battle.DX[index] * cast.definition.moveDistance
                    * 40;
                targetY = sourceY + Battle.DY[index] * cast.definition.moveDistance
                    * 40;
            }
            motion = new NativeSkillMotion(sourceX, sourceY, targetX, targetY,
                cast.definition.moveSpeed, cast.definition.moveType);
        }
    }

    static final class Loot {
        final int id;
        final int quantity;
        final int x;
        final int y;

        /**
         * A quantity of items of one id lying on a cell until the player steps onto it.
         */
        Loot(int id, int quantity, int x, int y) {
            this.id = id;
            this.quantity = quantity;
            this.x = x;
            this.y = y;
        }
    }

}
