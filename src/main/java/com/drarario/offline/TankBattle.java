/*
 * Adds base-defence rules on top of a Battle that must have exactly two teams. Each team has one
 * NativeTankBase, which takes damage when its cell is hit and ends the round once destroyed.
 * Tank-specific pickups are applied to actors, and actors glide between cells. The glide depends
 * on call order: rememberMovement must save positions before actors move, so that finishMovement
 * can interpolate from the old cell to the new one. Two AI helpers check for a line of fire onto
 * the enemy base and score cells by how close they are to it.
 */
package com.drarario.offline;

import java.util.ArrayList;

/** Two-team base battle: each team defends its own base and attacks the other's. */
final class TankBattle {
    final Battle battle;
    final NativeTankBase[] bases;
    final float[] previousX, previousY;

    TankBattle(Battle b) {
        battle = b;
        bases = new NativeTankBase[b.rules.count];
        if (bases.length != 2) throw new IllegalArgumentException("Original tank map needs two teams");
        for (int i = 0; i < bases.length; i++) {
            int[] base = b.rules.bases[i];
            // Base entries are {col, row}, so occupied is indexed [row][col]; the flag passed to
            // the base depends on which tile sits on that cell.
            bases[i] = new NativeTankBase(b.occupied[base[1]][base[0]] == 19031 ? 1 : 0);
        }
        previousX = new float[b.actors.length];
        previousY = new float[b.actors.length];
        // Every actor starts with one life layer, and pickup 117 adds more up to 5.
        for (Battle.Actor actor : b.actors) actor.lifeLayers = 1;
    }

    void tick(int elapsedMS) {
        for (NativeTankBase base : bases) base.tick(elapsedMS);
    }

    void rememberMovement() {
        for (Battle.Actor actor : battle.actors) {
            previousX[actor.id] = actor.x;
            previousY[actor.id] = actor.y;
        }
    }

    /** Finish movement after this frame's target has been known. */
    void finishMovement(int elapsedMS) {
        for (Battle.Actor actor : battle.actors) {
            if (actor.slide == null) continue;
            // Cell coordinates become the pixel centres of 40-pixel cells, so column 3 maps to 3 *
            // 40 + 20 = 140.
            boolean running = actor.slide.step(elapsedMS, previousX[actor.id] * 40 + 20,
                    previousY[actor.id] * 40 + 20, actor.x * 40 + 20, actor.y * 40 + 20);
            if (!running) actor.slide = null;
        }
    }

    /** Damages the base at a cell; a destroyed base ends the round in favour of the other team. */
    int damageCell(int col, int row) {
        for (int i = 0; i < bases.length; i++) {
            int[] base = battle.rules.bases[i];
            if (base[0] == col && base[1] == row) {
                int damage = bases[i].hit();
                if (bases[i].destroyed) battle.rules.finish(1 - i);
                return damage;
            }
        }
        // A cell that holds no base takes no damage.
        return 0;
    }

    boolean canCollect(Battle.Actor actor, int id) {
        return id != 117 || actor.lifeLayers < 5;
    }

    boolean collect(Battle.Actor actor, int id) {
        // The team value indexes bases directly, so it must be 0 or 1.
        int camp = battle.rules.team[actor.id];
        switch (id) {
            case 116: {
                ArrayList<int[]> cells = battle.supply.dropCells(1);
                // If no drop cell is free, the pickup is still consumed and has no effect.
                if (!cells.isEmpty()) {
                    int[] cell = cells.get(0);
                    battle.pickups[cell[1]][cell[0]] = 118;
                }
                return true;
            }
            case 117: actor.lifeLayers = Math.min(5, actor.lifeLayers + 1); return true;
            case 118:
                actor.avatar = 58;
                actor.transformLeft = 30;
                return true;
            case 119: bases[camp].repair(); return true;
            case 120: bases[camp].protect(); return true;
            case 201: return true;
            case 203:
                // The actor's facing is remapped through {3, 1, 2, 0} before the slide starts, so
                // facing 0 slides as direction 3.
                actor.slide = new NativeSlide(new int[]{3, 1, 2, 0}[actor.direction]);
                if (battle.props != null) battle.props.unit(actor).slide = null;
                return true;
            case 204: actor.status = 1; actor.statusLeft = 10; return true;
            // Ids not handled here return false.
            default: return false;
        }
    }

    boolean attackOpportunity(Battle.Actor actor) {
        int enemy = 1 - battle.rules.team[actor.id];
        int[] base = battle.rules.bases[enemy];
        for (int direction = 0; direction < 4; direction++) {
            int x = actor.col(), y = actor.row();
            for (int power = 1; power <= battle.bombArm(actor); power++) {
                int nextX = actor.col() + Battle.DX[direction] * power;
                int nextY = actor.row() + Battle.DY[direction] * power;
                // A step needs the current cell to carry the opposite-direction bit, shifted up by
                // 8, in its attribute. The base is matched before the next cell's own bit is
                // tested, so a blocking base cell still counts as reachable.
                if (nextX < 0 || nextY < 0 || nextX >= battle.cols || nextY >= battle.rows
                        || (battle.nativeAttr[y][x] & (Battle.OPPOSITE_BITS[direction] << 8)) == 0) break;
                if (nextX == base[0] && nextY == base[1]) return true;
                if ((battle.nativeAttr[nextY][nextX] & (Battle.BITS[direction] << 8)) == 0) break;
                x = nextX; y = nextY;
            }
        }
        return false;
    }

    float pathScore(Battle.Actor actor, int col, int row) {
        int enemy = 1 - battle.rules.team[actor.id];
        int[] base = battle.rules.bases[enemy];
        // Twice the Manhattan distance is subtracted from 25, so a cell 3 columns and 4 rows away
        // scores 25 - 14 = 11, and far cells score below zero.
        return 25 - (Math.abs(col - base[0]) + Math.abs(row - base[1])) * 2;
    }
}
