/*
 * Runs the box side of a battle. Boxes that actors push are lifted off the grid into `moving`,
 * carried along a pixel motion, and written back into the same per-cell arrays of `Battle` when
 * they land, or removed with a hazard `Burst` when they stop. `tick` advances the clock and the
 * flying boxes first, then runs regeneration, the corner launchers and the roaming monster. A
 * single-element `randomState` array is shared by every roll so each call to `BattleItems.next`
 * continues the same sequence.
 */
package com.drarario.offline;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;

/** Native box launchers, independent wandering monsters, and box regeneration. */
final class BoxBattle {
    /**
     * A box in flight, holding a copy of every per-cell value it had on the grid so landing can
     * restore it; `owner` is an index into `battle.actors` and is used for hits and pickups.
     */
    static final class Moving {
        int id;
        int flags;
        int owner;
        float x;
        float y;
        /**
         * The last whole cell reached; `tick` compares it with the motion's current cell to count
         * tiles crossed.
         */
        int lastCol;
        int lastRow;
        int layer;
        int attr;
        int exit;
        int hidden;
        int hp;
        int direction;
        /**
         * Tiles the box may still travel; it is reduced by the Manhattan distance crossed on each
         * tick and ends the flight at zero.
         */
        int remaining;
        NativeSkillMotion motion;
        Moving(int id, int flags, int owner, int col, int row) {
            this.id = id;
            this.flags = flags;
            this.owner = owner;
            x = lastCol = col;
            y = lastRow = row;
        }
    }

    /**
     * A short-lived hazard marker at a cell, where `id` is the box id that caused it.
     */
    static final class Burst {
        int x;
        int y;
        int kind;
        int id;
        /**
         * Lifetime in seconds, because `tick` subtracts dt * 0.001 with dt in milliseconds, so a
         * burst lasts 500 ms.
         */
        float left = 0.5f;
        Burst(int x, int y, int kind, int id) {
            this.x = x;
            this.y = y;
            this.kind = kind;
            this.id = id;
        }
    }

    final Battle battle;
    final ArrayList<Moving> moving = new ArrayList<>();
    final ArrayList<Burst> bursts = new ArrayList<>();
    final NativeBoxFire fireTimer = new NativeBoxFire();
    final NativeBoxLauncher[] corners = new NativeBoxLauncher[4];
    final NativeBoxRegeneration regeneration;
    final NativeBoxRoaming roaming = new NativeBoxRoaming();
    /**
     * Kept in an array so the generator can advance the seed in place, and started from the
     * battle's reward seed.
     */
    final int[] randomState;
    BoxCreature creature;
    /**
     * Ids handed to spawned creatures, incremented on each spawn.
     */
    int nextCreature = 20001;
    int clockMS;
    int creaturesDefeated;
    int creaturesSpawned;

    BoxBattle(Battle battle) {
        this.battle = battle;
        randomState = new int[] { battle.rewardSeed };
        regeneration = new NativeBoxRegeneration(specialCounts());
        for (int i = 0; i < corners.length; i++) corners[i] = new NativeBoxLauncher(i, battle);
    }

    /**
     * Counts each of the three special box ids both on the grid and in `moving`, so a box in
     * flight is not counted as missing by the regeneration plan.
     */
    int[] specialCounts() {
        int[] result = new int[3];
        for (int y = 0; y < battle.rows; y++) for (int x = 0; x < battle.cols; x++)
            for (int i = 0; i < 3; i++)
                if (battle.occupied[y][x] == NativeBoxRegeneration.SPECIAL[i]) result[i]++;
        for (Moving item : moving)
            for (int i = 0; i < 3; i++) if (item.id == NativeBoxRegeneration.SPECIAL[i]) result[i]++;
        return result;
    }

    /**
     * The interior cell range that boxes may enter; the border row and column on each side are
     * excluded.
     */
    boolean inside(int x, int y) {
        return x >= 1 && x <= 13 && y >= 1 && y <= 11;
    }

    /**
     * True when any corner launcher currently has its blocker on this cell.
     */
    boolean blocks(int x, int y) {
        for (NativeBoxLauncher corner : corners) {
            if (corner != null && corner.hasBlocker && corner.blockerX == x
                    && corner.blockerY == y)
                return true;
        }
        return false;
    }

    /**
     * Out-of-range coordinates return false instead of indexing the arrays.
     */
    boolean boxAt(int x, int y) {
        return x >= 0 && x < battle.cols && y >= 0 && y < battle.rows
                && (battle.moveFlags[y][x] & 2) != 0
                && battle.footprint[y][x] == 0x0101;
    }

    /**
     * A push target is refused if it is outside the interior, occupied, holds a pickup, or holds a
     * living actor that is in a bubble.
     */
    boolean blocked(int x, int y) {
        if (!inside(x, y) || battle.occupied[y][x] != 0 || battle.pickups[y][x] != 0) return true;
        for (Battle.Actor actor : battle.actors)
            if (actor.alive && actor.bubble > 0 && actor.col() == x && actor.row() == y) return true;
        return false;
    }

    /** Pushes the box in front of the actor, or damages it when the cell beyond is blocked. */
    boolean push(Battle.Actor actor) {
        // Bubbled, dead or cooling-down actors cannot push, and nothing is changed in those cases.
        if (!actor.alive || actor.bubble > 0 || actor.cooldown > 0f) return false;
        // Probes 0.55 tiles ahead of the actor's centre and truncates; for example, x = 3.0 facing
        // +x gives 3 + 0.5 + 0.55 = 4.05, so column 4.
        int ahead_x = (int) (actor.x + 0.5f + Battle.DX[actor.direction] * 0.55f);
        int ahead_y = (int) (actor.y + 0.5f + Battle.DY[actor.direction] * 0.55f);
        if ((ahead_x == actor.col() && ahead_y == actor.row()) || !boxAt(ahead_x, ahead_y)) return false;
        int target_x = ahead_x + Battle.DX[actor.direction];
        int target_y = ahead_y + Battle.DY[actor.direction];
        // The cooldown is spent whether the box ends up damaged or pushed.
        actor.cooldown = 0.28f;
        if (blocked(target_x, target_y)) {
            destroyStatic(ahead_x, ahead_y, actor.id);
            return true;
        }
        // Every per-cell value is copied before `clearCell` wipes the cell.
        int id = battle.occupied[ahead_y][ahead_x];
        int flags = battle.moveFlags[ahead_y][ahead_x];
        Moving item = new Moving(id, flags, actor.id, ahead_x, ahead_y);
        item.layer = battle.layers[ahead_y][ahead_x];
        item.attr = battle.nativeAttr[ahead_y][ahead_x];
        item.exit = battle.nativeExit[ahead_y][ahead_x];
        item.hidden = battle.hiddenItems[ahead_y][ahead_x];
        item.hp = battle.durability[ahead_y][ahead_x];
        // The travel distance comes from the actor's effective range via `NativeBoxPush.power`.
        item.remaining = NativeBoxPush.power(battle.effectiveRange(actor));
        clearCell(ahead_x, ahead_y);
        // Converts the actor direction into the box direction used by `tick`, where 0 steps +x, 1
        // steps -y, 2 steps -x and 3 steps +y; for example, actor direction 3 becomes 0.
        int[] nativeDirection = { 3, 1, 2, 0 };
        item.direction = nativeDirection[actor.direction];
        // `destination` takes and returns (row, col), which is why index 1 is used as x below.
        int[] final_cell = NativeBoxPush.destination(ahead_y, ahead_x, item.direction,
                item.remaining);
        // Motion runs in pixels on 40-pixel tiles, from cell centre to cell centre; for example,
        // column 4 becomes 4 * 40 + 20 = 180.
        item.motion = new NativeSkillMotion(ahead_x * 40 + 20, ahead_y * 40 + 20,
                final_cell[1] * 40 + 20, final_cell[0] * 40 + 20, NativeBoxPush.SPEED, 0);
        moving.add(item);
        if (actor.id == 0) battle.placed++;
        return true;
    }

    /**
     * Resets every per-cell array to its empty value. The element life key is `layer * cols * rows
     * + anchor`, the same key that landing and regeneration write.
     */
    void clearCell(int x, int y) {
        int layer = battle.layers[y][x];
        int anchor = battle.anchors[y][x];
        if (layer >= 0 && anchor >= 0) {
            battle.visual[layer][anchor] = 0;
            battle.elementLife.remove(layer * battle.cols * battle.rows + anchor);
        }
        battle.terrain[y][x] = 0;
        battle.durability[y][x] = 0;
        battle.occupied[y][x] = 0;
        battle.hiddenItems[y][x] = 0;
        battle.moveFlags[y][x] = 0;
        battle.footprint[y][x] = 0;
        battle.pandaPushable[y][x] = 0;
        battle.nativeAttr[y][x] = 0x0f0f;
        battle.nativeExit[y][x] = 0x0f;
        battle.layers[y][x] = -1;
        battle.anchors[y][x] = -1;
        battle.refreshOriginalCollision();
    }

    /**
     * Flags and id are read before `damageOriginal` so the hazard uses the box's own values even
     * if that call changes the cell.
     */
    void destroyStatic(int x, int y, int source) {
        int flags = battle.moveFlags[y][x];
        int id = battle.occupied[y][x];
        // Boxes without positive durability take no damage and raise no hazard.
        if (battle.durability[y][x] <= 0) return;
        battle.damageOriginal(x, y, source);
        hazard(x, y, flags, source, id);
    }

    /**
     * Picks a box id by the same flag precedence as the five-argument overload, for callers that
     * have no id.
     */
    void hazard(int x, int y, int flags, int source) {
        hazard(x, y, flags, source, (flags & 0x04) != 0 ? 14105
                : (flags & 0x08) != 0 ? 14100 : 14115);
    }

    void hazard(int x, int y, int flags, int source, int boxId) {
        int kind = 0;
        // Bit 0x04 wins over 0x08, so a box with both bits set gives kind 4.
        if ((flags & 0x04) != 0) kind = 4;
        else if ((flags & 0x08) != 0) kind = 5;
        bursts.add(new Burst(x, y, kind, boxId));
        // A kind 0 burst is still recorded, but it affects nobody.
        if (kind == 0) return;
        for (Battle.Actor actor : battle.actors) {
            if (actor.alive && actor.immune <= 0 && covered(actor.x, actor.y, x, y)) {
                if (kind == 4) battle.hit(actor, source);
                else {
                    actor.status = 1;
                    actor.statusLeft = 10;
                }
            }
        }
        // The creature has no immunity check; kind 4 defeats it and kind 5 slows it for 10000 ms.
        if (creature != null && covered(creature.x, creature.y, x, y)) {
            if (kind == 4) defeatCreature();
            else creature.slowMS = 10000;
        }
    }

    static boolean covered(float actor_x, float actor_y, int center_x, int center_y) {
        return NativeBoxHazard.covered(actor_x, actor_y, center_x, center_y);
    }

    /**
     * Order matters here: all motions are advanced before the collision pass so the overlap tests
     * compare positions from the same tick.
     */
    void tick(int dt) {
        clockMS += dt;
        // Bursts are aged first and dropped once their half-second runs out.
        for (Burst burst : bursts) burst.left -= dt * 0.001f;
        bursts.removeIf(burst -> burst.left <= 0f);
        for (Moving item : moving) {
            item.motion.tick(dt);
            item.x = item.motion.tileX();
            item.y = item.motion.tileY();
        }
        // Boxes struck by another moving box; they stop when their turn comes.
        HashSet<Moving> collided = new HashSet<>();
        Iterator<Moving> iterator = moving.iterator();
        while (iterator.hasNext()) {
            Moving item = iterator.next();
            int col = item.motion.col();
            int row = item.motion.row();
            int lastCol = item.lastCol;
            int lastRow = item.lastRow;
            boolean moved = col != lastCol || row != lastRow;
            // Counts tiles crossed this tick, so a box that jumps two cells in one tick loses 2.
            item.remaining -= Math.abs(col - lastCol) + Math.abs(row - lastRow);
            item.lastCol = col;
            item.lastRow = row;
            boolean stop = collided.contains(item);
            boolean wall_reverse = false;
            boolean box_land = false;
            // Leaving the interior makes the box bounce, with the cell clamped back inside the
            // range 1..13 by 1..11.
            if (!inside(col, row)) {
                wall_reverse = true;
                col = Math.max(1, Math.min(13, col));
                row = Math.max(1, Math.min(11, row));
            } else {
                int dx = item.direction == 0 ? 1
                        : item.direction == 2 ? -1 : 0;
                int dy = item.direction == 3 ? 1
                        : item.direction == 1 ? -1 : 0;
                int next_x = col + dx;
                int next_y = row + dy;
                // Hits an occupied current cell, or an occupied next cell once the box is within
                // 0.95 tiles of it. The cell then reverts to the last one reached.
                if (battle.occupied[row][col] != 0
                        || (inside(next_x, next_y) && battle.occupied[next_y][next_x] != 0
                        && Math.abs(item.x - next_x) < 0.95f && Math.abs(item.y - next_y) < 0.95f)) {
                    // Flags 0x0c make the box burst; otherwise flag 0x10 makes it bounce, and any
                    // other box lands.
                    if ((item.flags & 0x0c) != 0) stop = true;
                    else if ((item.flags & 0x10) != 0) wall_reverse = true;
                    else box_land = true;
                    col = lastCol;
                    row = lastRow;
                }
            }
            // Any overlap stops this box, and the other one is added to `collided` so that it
            // stops when the iterator reaches it later in this pass.
            for (Moving other : moving) {
                if (other != item && Math.abs(other.x - item.x) < 0.95f
                        && Math.abs(other.y - item.y) < 0.95f) {
                    collided.add(other);
                    stop = true;
                }
            }
            // On entering a new cell, the owner collects any pickup there except ids 0, 44 and
            // 201. The bounds check skips boxes whose owner is not an actor index.
            if (moved && inside(col, row) && item.owner >= 0
                    && item.owner < battle.actors.length) {
                int pickup = battle.pickups[row][col];
                if (pickup != 0 && pickup != 44
                        && pickup != 201) {
                    battle.pickups[row][col] = 0;
                    battle.applyOriginalPickup(battle.actors[item.owner], pickup);
                    battle.pickupSerial++;
                }
            }
            // An actor within half a tile stops the box. The actor is hit only when flag 0x04 is
            // clear.
            for (Battle.Actor actor : battle.actors) {
                if (actor.alive && actor.immune <= 0
                        && Math.abs(actor.x - item.x) < 0.50f
                        && Math.abs(actor.y - item.y) < 0.50f) {
                    if ((item.flags & 0x04) == 0) battle.hit(actor, item.owner);
                    stop = true;
                }
            }
            if (creature != null && Math.abs(creature.x - item.x) < 0.50f
                    && Math.abs(creature.y - item.y) < 0.50f) {
                defeatCreature();
                stop = true;
            }
            // A stopped box is removed rather than landed. Its hidden item drops only onto a cell
            // with no pickup, and its hazard fires at that cell.
            if (stop) {
                if (item.hidden != 0 && battle.pickups[row][col] == 0)
                    battle.pickups[row][col] = item.hidden;
                hazard(col, row, item.flags, item.owner, item.id);
                iterator.remove();
                continue;
            }
            // Reversing (+2 mod 4 swaps 0 with 2 and 1 with 3) restarts the motion from the
            // clamped cell for the remaining tiles. When nothing remains, the box falls through to
            // landing.
            if (wall_reverse && item.remaining > 0) {
                item.direction = (item.direction + 2) % 4;
                int[] destination = NativeBoxPush.destination(row, col, item.direction,
                        item.remaining);
                item.motion = new NativeSkillMotion(col * 40 + 20,
                        row * 40 + 20, destination[1] * 40 + 20,
                        destination[0] * 40 + 20, NativeBoxPush.SPEED, 0);
                item.x = col;
                item.y = row;
                item.lastCol = col;
                item.lastRow = row;
                continue;
            }
            // The box keeps flying until its motion ends, its tiles run out, or it hit a cell and
            // must land.
            if (!item.motion.ended && item.remaining > 0 && !box_land) continue;
            // Land the box only when its final cell is still free.
            if (battle.occupied[row][col] == 0) {
                int cell = row * battle.cols + col;
                // A layer of -1 from a cleared cell is stored as layer 0.
                int restored_layer = Math.max(0, item.layer);
                battle.visual[restored_layer][cell] = item.id;
                battle.removed[restored_layer][cell] = false;
                battle.elementLife.put(restored_layer * battle.cols * battle.rows + cell,
                        item.hp);
                battle.occupied[row][col] = item.id;
                battle.terrain[row][col] = 2;
                battle.durability[row][col] = item.hp;
                battle.nativeAttr[row][col] = item.attr;
                battle.nativeExit[row][col] = item.exit;
                battle.layers[row][col] = restored_layer;
                battle.anchors[row][col] = cell;
                battle.moveFlags[row][col] = item.flags;
                battle.footprint[row][col] = 0x0101;
                battle.hiddenItems[row][col] = item.hidden;
                battle.pandaPushable[row][col] = 1;
                battle.refreshOriginalCollision();
            }
            iterator.remove();
        }
        // Regeneration runs after landings, so cells just filled are no longer free.
        regenerate();
        // The timer returns a bitmask, and bit i fires corner i.
        int launching = fireTimer.update(clockMS,
                () -> BattleItems.next(randomState));
        for (int corner = 0; corner < corners.length; corner++) {
            if ((launching & (1 << corner)) != 0)
                corners[corner].fire(battle, clockMS, 0);
        }
        // The roaming timer is told whether a creature exists and calls `spawnCreature` to make
        // one.
        roaming.update(clockMS, creature == null ? 0 : 1, this::spawnCreature);
        if (creature != null) creature.tick(battle, dt);
    }

    /**
     * Makes up to 201 random picks from the hidden slots. A slot is accepted only when it is
     * strictly inside the grid, empty, has terrain 0 and has no launcher blocker. Returns false if
     * a creature already exists or no pick fits.
     */
    boolean spawnCreature() {
        if (creature != null || battle.original.hidden.length == 0) return false;
        for (int attempt = 0; attempt <= 200; attempt++) {
            int[] slot = battle.original.hidden[BattleItems.next(randomState)
                    % battle.original.hidden.length];
            int x = slot[0];
            int y = slot[1];
            if (x > 0 && y > 0 && x < battle.cols && y < battle.rows
                    && battle.occupied[y][x] == 0 && battle.terrain[y][x] == 0
                    && !blocks(x, y)) {
                int roll = BattleItems.next(randomState) % 10;
                // A roll of 0–2 gives model 25, 3–5 gives 26 and 6–9 gives 27.
                int model_id = roll < 3 ? 25 : roll > 5 ? 27 : 26;
                creature = new BoxCreature(nextCreature++, model_id, x, y);
                creaturesSpawned++;
                return true;
            }
        }
        return false;
    }

    void defeatCreature() {
        if (creature == null) return;
        creature = null;
        creaturesDefeated++;
    }

    /**
     * Defeats the creature when a live flame lies on its rounded cell.
     */
    void flameDamage() {
        if (creature == null) return;
        for (Battle.Flame flame : battle.flames) {
            if (flame.left > 0f && flame.x == Math.round(creature.x)
                    && flame.y == Math.round(creature.y)) {
                defeatCreature();
                return;
            }
        }
    }

    /**
     * Refills free drop cells with generated boxes according to the regeneration plan,
     * skipping cells near the creature or a moving box.
     */
    void regenerate() {
        if (battle.original.elements.isEmpty()) return;
        // `plan` holds one count per group: group 0 draws random common ids, and groups 1 to 3 map
        // to `SPECIAL[0..2]`.
        int[] plan = regeneration.plan(clockMS, specialCounts(),
                () -> BattleItems.next(randomState));
        int requested = 0;
        for (int count : plan) requested += count;
        if (requested == 0) return;
        ArrayList<int[]> legal = battle.supply.dropCells(battle.cols * battle.rows);
        // Keeps interior drop cells that are at least one tile from the creature and from every
        // flying box, then removes random cells until no more than the requested total remains.
        legal.removeIf(cell -> !inside(cell[0], cell[1])
                || (creature != null && Math.abs(creature.x - cell[0]) < 1f
                        && Math.abs(creature.y - cell[1]) < 1f)
                || moving.stream().anyMatch(item -> Math.abs(item.x - cell[0]) < 1f
                        && Math.abs(item.y - cell[1]) < 1f));
        while (legal.size() > requested) legal.remove(battle.random.nextInt(legal.size()));
        int placed = 0;
        // Groups are placed whole and in order, and the first group that no longer fits ends the
        // loop. For example, plan {2,1,0,0} with two legal cells places the two common boxes and
        // skips the special one.
        for (int group = 0; group < plan.length && placed + plan[group] <= legal.size(); group++) {
            for (int slot = 0; slot < plan[group]; slot++) {
                int id = 0;
                if (group == 0) id = NativeBoxRegeneration.COMMON[BattleItems.next(randomState)
                        % NativeBoxRegeneration.COMMON.length];
                else id = NativeBoxRegeneration.SPECIAL[group - 1];
                Battle.Element definition = battle.original.elements.get(id);
                if (definition == null)
                    throw new IllegalStateException("Original generated box definition absent: " + id);
                int[] position = legal.get(placed++);
                int x = position[0];
                int y = position[1];
                int cell = y * battle.cols + x;
                battle.visual[0][cell] = id;
                battle.removed[0][cell] = false;
                battle.elementLife.put(cell, Math.max(0, definition.life));
                battle.occupied[y][x] = id;
                // A nonzero low nibble of attr makes terrain 0, otherwise positive life makes 2
                // and other life makes 1.
                battle.terrain[y][x] = (definition.attr & 0x0f) != 0 ? 0 : definition.life > 0
                        ? 2 : 1;
                battle.durability[y][x] = Math.max(0, definition.life);
                battle.nativeAttr[y][x] = definition.attr;
                battle.nativeExit[y][x] = definition.attr;
                battle.layers[y][x] = 0;
                battle.anchors[y][x] = cell;
                battle.moveFlags[y][x] = definition.flags;
                battle.footprint[y][x] = 0x0101;
                battle.pandaPushable[y][x] = definition.life >= 0 ? 1 : 0;
            }
        }
        // The dispatch time only moves when at least one box was placed.
        if (placed > 0) {
            battle.refreshOriginalCollision();
            regeneration.lastDispatch = clockMS;
        }
    }
}
