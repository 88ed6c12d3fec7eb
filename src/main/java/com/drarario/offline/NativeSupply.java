/*
 * Manages ground items in a battle. death scatters a dead actor's collected items onto random free
 * cells. blast clears an exploded cell and, in rule-1 mode, queues what was there in recycled.
 * tick, at least 30 accumulated seconds after the last dispatch, turns that queue into timed
 * landings that drop back onto free cells. dropCells is the shared search for cells clear of
 * terrain, occupants, pickups, the box, living actors, bombs and item fields. Plain drops live in
 * pickups, while ids 42 and 43 become BattleItems fields.
 */
package com.drarario.offline;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;

/** Ordinary-mode item recycling and delayed ground-item supply. */
final class NativeSupply {
    final Battle battle;
    final ArrayList<Integer> recycled = new ArrayList<Integer>();
    final ArrayList<Landing> pending = new ArrayList<Landing>();
    float clock;
    float lastDispatch;

    NativeSupply(Battle battle) { this.battle = battle; }

    /** Shuffles a copy of source by seeded random pair swaps. */
    static int[][] shuffled(int seed, int[][] source) {
        // clone is shallow: the rows are shared with source and only their order changes.
        int[][] result = source.clone();
        int[] state = {seed};
        // The guard avoids a modulo by zero on an empty array.
        if (result.length > 0) {
            for (int index = 0; index < result.length; ++index) {
                int first = BattleItems.next(state) % result.length;
                int second = BattleItems.next(state) % result.length;
                int[] item = result[first];
                result[first] = result[second];
                result[second] = item;
            }
        }
        return result;
    }

    boolean ordinary() {
        return battle.original != null && battle.original.rule == 1;
    }

    ArrayList<int[]> dropCells(int count) {
        ArrayList<int[]> cells = new ArrayList<int[]>();
        if (count <= 0) return cells;
        for (int y = 0; y < battle.rows; ++y) for (int x = 0; x < battle.cols; ++x) {
            if (battle.terrain[y][x] != 0 || battle.occupied[y][x] != 0 || battle.pickups[y][x] != 0) {
                continue;
            }
            if (battle.box != null && battle.box.blocks(x, y)) continue;
            boolean blocked = false;
            for (Battle.Actor actor : battle.actors) {
                // A living actor within 0.975 on both axes blocks the cell.
                if (actor.alive && Math.abs(actor.x - x) < 0.975f && Math.abs(actor.y - y) < 0.975f) {
                    blocked = true;
                    break;
                }
            }
            for (Battle.Bomb bomb : battle.bombs) if (bomb.x == x && bomb.y == y) blocked = true;
            for (BattleItems.Field field : battle.items.fields) {
                if (field.x == x && field.y == y) blocked = true;
            }
            if (!blocked) cells.add(new int[]{x, y});
        }
        while (cells.size() > count) cells.remove(battle.random.nextInt(cells.size()));
        return cells;
    }

    /** Scatters the actor's collected items on free cells and clears its inventory. */
    void death(Battle.Actor actor) {
        // With no original, nothing is scattered or cleared.
        if (battle.original == null) return;
        if (actor.avatar != 0) battle.items.recover(actor);
        ArrayList<Integer> drops = new ArrayList<Integer>();
        for (int color = 0; color < 3; ++color) for (int count = 0;
                count < Math.min(10, Math.max(0, actor.basicDelta[color])) && drops.size() < 64; ++count) {
            drops.add(color + 1);
        }
        for (int slot = 0; slot < 7; ++slot) {
            // Slots whose scene id is 0 add nothing but are still cleared below.
            int drop = BattleItems.scene(actor.actions[slot]);
            if (drop == 0) continue;
            for (int count = 0; count < actor.actionCounts[slot] && drops.size() < 64; ++count) {
                drops.add(drop);
            }
        }
        ArrayList<int[]> cells = dropCells(drops.size());
        // When fewer cells are free than there are drops, the remaining drops are not placed.
        for (int index = 0; index < cells.size(); ++index) {
            int[] cell = cells.get(index);
            battle.pickups[cell[1]][cell[0]] = drops.get(index);
        }
        Arrays.fill(actor.basicDelta, 0);
        Arrays.fill(actor.actions, 0);
        Arrays.fill(actor.actionCounts, 0);
        actor.status = 0;
        actor.immune = 0f;
    }

    void blast(int x, int y) {
        int drop = battle.pickups[y][x];
        if (drop != 0) {
            battle.pickups[y][x] = 0;
            // Outside rule-1 mode the item is simply removed.
            if (ordinary()) recycled.add(drop);
        }
        Iterator<BattleItems.Field> items = battle.items.fields.iterator();
        while (items.hasNext()) {
            BattleItems.Field field = items.next();
            if (field.x == x && field.y == y) {
                // Only fields with action 42 or 43 are recycled; every field on the cell is
                // removed.
                if (ordinary() && (field.action == 42 || field.action == 43))
                    recycled.add(field.action);
                items.remove();
            }
        }
    }

    void tick(float dt) {
        if (!ordinary()) return;
        clock += dt;
        // Dispatch also needs a non-empty queue, so once 30 seconds have passed the next recycled
        // item goes out on the following tick.
        if (clock - lastDispatch >= 30f && !recycled.isEmpty()) {
            lastDispatch = clock;
            ArrayList<int[]> cells = dropCells(recycled.size());
            // base falls in 200 to 399, and sway in -0.125 to 0.124.
            int base = battle.random.nextInt(200) + 200;
            float sway = battle.random.nextInt(250) * 0.001f - 0.125f;
            // At most 64 items land per dispatch, and the queue is cleared afterwards, so any item
            // without a cell is dropped.
            for (int index = 0; index < Math.min(64, cells.size()); ++index) {
                int[] cell = cells.get(index);
                // E.g. column 4 gives (800 - 200) * 5 = 3000, and the next line rounds 3001 up to
                // 3020; columns 19 and above give 0, which rounds to 20.
                int fall = Math.max(0, 800 - (cell[0] + 1) * 40) * 5;
                fall = (fall + 1 + 19) / 20 * 20;
                // E.g. base 300, fall 3020 and sway 0.1 give 360.4, cut to 360, then 360 / 40 = 9.
                // For row 5 that is 4 * 100 = 400 ms, already a multiple of 20.
                int swayTime = (Math.abs((int)(base + fall * 0.2f * sway) / 40 - cell[1]) * 100
                        + 19) / 20 * 20;
                int item = recycled.get(index);
                // A newer landing replaces one still pending on the same cell.
                pending.removeIf(landing -> landing.x == cell[0] && landing.y == cell[1]);
                // Due times are in seconds; e.g. 3020 + 400 ms lands 3.42 s after the current
                // clock.
                pending.add(new Landing(cell[0], cell[1], item, clock + (fall + swayTime) / 1000f));
            }
            recycled.clear();
        }
        Iterator<Landing> iterator = pending.iterator();
        while (iterator.hasNext()) {
            Landing landing = iterator.next();
            if (landing.due > clock) continue;
            // The cell's existing field and pickup are cleared before the new item is placed.
            battle.items.fields.removeIf(field -> field.x == landing.x && field.y == landing.y);
            battle.pickups[landing.y][landing.x] = 0;
            if (landing.scene == 42 || landing.scene == 43)
                battle.items.fields.add(new BattleItems.Field(landing.x, landing.y, landing.scene, -1));
            else battle.pickups[landing.y][landing.x] = landing.scene;
            iterator.remove();
        }
    }

    static final class Landing {
        int x, y, scene; float due;
        Landing(int x, int y, int scene, float due) {
            this.x = x; this.y = y; this.scene = scene; this.due = due;
        }
    }
}
