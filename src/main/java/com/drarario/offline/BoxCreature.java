/*
 * Moves a wandering monster cell by cell toward the nearest living actor and hits the actors it
 * touches. `choose` runs a breadth-first search over cells that `open` accepts and sets a goal one
 * step away. `tick` slides the position toward that goal, and picks the next goal only after
 * snapping onto the current one.
 */
package com.drarario.offline;

import java.util.Arrays;

/** Independent wandering monster. */
final class BoxCreature {
    final int id;
    final int model;
    int goalX;
    int goalY;
    float x;
    float y;
    int direction;
    /**
     * Milliseconds of slowness left, counted down in `tick`.
     */
    int slowMS;
    float animation;
    boolean moving;

    BoxCreature(int id, int model, int x, int y) {
        this.id = id;
        this.model = model;
        goalX = x;
        this.x = x;
        goalY = y;
        this.y = y;
    }

    /**
     * Contact means less than 15 pixels apart on both axes of a 40-pixel tile, which is 0.375
     * tiles.
     */
    static boolean touches(float creature_x, float creature_y, float actor_x, float actor_y) {
        return Math.abs(creature_x - actor_x) * 40f < 15f
                && Math.abs(creature_y - actor_y) * 40f < 15f;
    }

    void tick(Battle battle, int dt) {
        slowMS = Math.max(0, slowMS - dt);
        moving = false;
        // A new goal is chosen only after arriving, which keeps the creature on whole cells
        // between steps.
        if (Math.abs(x - goalX) < 0.001f && Math.abs(y - goalY) < 0.001f) {
            x = goalX;
            y = goalY;
            choose(battle);
        }
        float distance = Math.abs(x - goalX) + Math.abs(y - goalY);
        // The creature uses speed table entry 2 while slowed and 3 otherwise; the step is capped
        // at the remaining distance so it never overshoots the goal.
        float speed = Battle.SPEED[slowMS > 0 ? 2 : 3];
        float step = Math.min(distance, speed * dt * 0.001f);
        if (step > 0f) {
            direction = goalX > x ? 3 : goalX < x ? 2
                    : goalY > y ? 0 : 1;
            // If the goal became closed mid-step, the creature snaps to its rounded cell and
            // abandons that goal.
            if (open(battle, goalX, goalY)) {
                x += Battle.DX[direction] * step;
                y += Battle.DY[direction] * step;
                moving = true;
            } else {
                goalX = Math.round(x);
                goalY = Math.round(y);
                x = goalX;
                y = goalY;
            }
        }
        // Animation advances 9 units per second while moving and 4 while idle.
        animation += dt * 0.001f * (moving ? 9 : 4);
        for (Battle.Actor actor : battle.actors) {
            if (actor.alive && actor.bubble <= 0 && actor.immune <= 0
                    && touches(x, y, actor.x, actor.y))
                battle.hit(actor, -1);
        }
    }

    /**
     * A cell is open when it is inside the grid, has terrain 0, has no launcher blocker and has no
     * bomb with finished flight.
     */
    boolean open(Battle battle, int col, int row) {
        if (col < 0 || row < 0 || col >= battle.cols || row >= battle.rows
                || battle.terrain[row][col] != 0
                || battle.box.blocks(col, row)) return false;
        for (Battle.Bomb bomb : battle.bombs)
            if (bomb.flight <= 0f && bomb.x == col && bomb.y == row) return false;
        return true;
    }

    /**
     * Breadth-first search from the goal cell over open cells. firstStep holds the direction of
     * the first step taken from the start, or -2 when unvisited and -1 at the start.
     */
    void choose(Battle battle) {
        // Each cell is queued at most once, so a queue the size of the grid cannot overflow.
        int cells = battle.cols * battle.rows;
        int start = goalY * battle.cols + goalX;
        int[] queue = new int[cells];
        int[] firstStep = new int[cells];
        Arrays.fill(firstStep, -2);
        int read = 0;
        int write = 0;
        queue[write++] = start;
        firstStep[start] = -1;
        int bestDirection = -1;
        float bestDistance = Float.MAX_VALUE;
        while (read < write) {
            int cell = queue[read++];
            int col = cell % battle.cols;
            int row = cell / battle.cols;
            // The start cell is never scored, so the creature steps whenever a neighbour is open,
            // even if an actor stands on its cell.
            if (cell != start) {
                for (Battle.Actor actor : battle.actors) {
                    if (actor.alive) {
                        float distance = Math.abs(col - actor.x) + Math.abs(row - actor.y);
                        // The strict comparison keeps the first cell found, so on ties the cell
                        // found first in search order wins.
                        if (distance < bestDistance) {
                            bestDistance = distance;
                            bestDirection = firstStep[cell];
                        }
                    }
                }
            }
            for (int dir = 0; dir < 4; dir++) {
                int nx = col + Battle.DX[dir];
                int ny = row + Battle.DY[dir];
                if (!open(battle, nx, ny)) continue;
                int next = ny * battle.cols + nx;
                if (firstStep[next] != -2) continue;
                firstStep[next] = cell == start ? dir : firstStep[cell];
                queue[write++] = next;
            }
        }
        // With no living actor or no open neighbour, the direction stays -1 and the goal is
        // unchanged.
        if (bestDirection >= 0) {
            goalX += Battle.DX[bestDirection];
            goalY += Battle.DY[bestDirection];
        }
    }
}
