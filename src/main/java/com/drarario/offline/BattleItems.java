/*
 * Implements the items of a Battle. pickup applies a collected item to an actor as a timed avatar,
 * a stack of usable actions, a stat change or a timer. use spends one action to place a field,
 * fire a projectile or detonate bombs, and tick advances every item timer once per frame. Each
 * actor holds actions in seven parallel slots (actions and actionCounts), which grant and remove
 * keep packed to the front. Fields and projectiles stay in this object's lists until tick resolves
 * them.
 */
package com.drarario.offline;

import java.util.ArrayList;
import java.util.Iterator;

final class BattleItems {
    /**
     * Cell traps placed by use; tick removes each one after it hits one actor.
     */
    final ArrayList<Field> fields = new ArrayList<>();

    /**
     * Shot from a 44 or 46 action at a grounded bomb; after left seconds it sets that bomb's fuse
     * to zero if the bomb is still in place.
     */
    static final class Projectile {
        Battle.Bomb target;
        int x;
        int y;
        int action;
        int owner;
        float left = 1f;
        float sourceX;
        float sourceY;
    }

    final ArrayList<Projectile> projectiles = new ArrayList<>();

    final Battle battle;

    BattleItems(Battle battle) {
        this.battle = battle;
    }

    static final class Field {
        /**
         * Bitmask of actor ids (bit 1 << id) that the field ignores until they leave its cell, so
         * ids are used as bit positions of an int.
         */
        int pass;
        int x;
        int y;
        int action;
        int owner;
        Field(int x, int y, int action, int owner) {
            this.x = x;
            this.y = y;
            this.action = action;
            this.owner = owner;
        }
    }

    /**
     * Maps an item id to the avatar it transforms into, where 0 means the item is not an avatar
     * item.
     */
    static int avatar(int item) {
        switch (item) {
            case 101: return 43;
            case 104: return 41;
            case 107: return 45;
            case 108: return 46;
            case 109: return 44;
            case 110: return 42;
            case 114: return 54;
            case 115: return 55;
            default: return 0;
        }
    }

    /**
     * Maps an item id to the action it grants, where 0 means none.
     */
    static int action(int item) {
        switch (item) {
            case 21: return 41;
            case 23: return 42;
            case 24: return 63;
            case 25: return 43;
            case 27: return 44;
            case 28: return 64;
            default: return 0;
        }
    }

    /**
     * Inverse of action: turns an action id back into its item id, so 41 gives 21, and actions
     * with no item, such as 46, give 0.
     */
    static int scene(int action) {
        switch (action) {
            case 41: return 21;
            case 42: return 23;
            case 43: return 25;
            case 44: return 27;
            case 63: return 24;
            case 64: return 28;
            default: return 0;
        }
    }

    /**
     * Size of the actor's stack for the action, or 0 when no slot holds it.
     */
    static int count(Battle.Actor actor, int action) {
        for (int index = 0; index < 7; index++) {
            if (actor.actions[index] == action) {
                return actor.actionCounts[index];
            }
        }
        return 0;
    }

    /**
     * An existing stack grows, capped at 255; otherwise the first empty slot takes the action, and
     * when all seven slots are full the grant is lost. The whole row is scanned for a match before
     * the empty slot is used.
     */
    static void grant(Battle.Actor actor, int action, int count) {
        int empty = -1;
        for (int index = 0; index < 7; index++) {
            if (actor.actions[index] == action) {
                actor.actionCounts[index] = Math.min(255, actor.actionCounts[index] + count);
                return;
            }
            if (actor.actions[index] == 0 && empty < 0) {
                empty = index;
            }
        }
        if (empty >= 0) {
            actor.actions[empty] = action;
            actor.actionCounts[empty] = count;
        }
    }

    /**
     * With all false, one use is taken, and the slot stays while its count is still positive. When
     * the slot empties, later slots shift left to keep stacks packed: actions 41 and 42 with
     * counts 1 and 3 become 42 alone with count 3 after removing 41.
     */
    static void remove(Battle.Actor actor, int action, boolean all) {
        for (int index = 0; index < 7; index++) {
            if (actor.actions[index] != action) {
                continue;
            }
            if (!all && --actor.actionCounts[index] > 0) {
                return;
            }
            while (index < 6) {
                actor.actions[index] = actor.actions[index + 1];
                actor.actionCounts[index] = actor.actionCounts[index + 1];
                index++;
            }
            actor.actionCounts[6] = 0;
            actor.actions[6] = 0;
            return;
        }
    }

    /**
     * Status overrides avatar, which overrides the actor's own rate; for avatar 54 the rate
     * depends on direction, with 2 and above giving 5.
     */
    static int speedRate(Battle.Actor actor, int direction) {
        if (actor.status == 1) return 2;
        if (actor.status == 2) return 10;
        if (actor.status == 3) return 8;
        if (actor.avatar == 45 || actor.avatar == 42) return 8;
        if (actor.avatar == 54) return direction >= 2 ? 5 : 2;
        return actor.speedRate;
    }

    static int capacity(Battle.Actor actor) {
        return actor.avatar == 42 || actor.avatar == 46 ? 8 : actor.capacity;
    }

    /**
     * True while the viewer's detector timer runs and the cell lies in the 3 by 3 block around the
     * viewer.
     */
    static boolean detected(Battle.Actor viewer, int col, int row) {
        return viewer.detector > 0f && Math.abs(viewer.col() - col) <= 1
                && Math.abs(viewer.row() - row) <= 1;
    }

    /**
     * Advances seed[0] in place, so repeated calls continue one sequence. The first step gives 11
     * bits and each later step gives 10, stacked into a value from 0 to 2^31 - 1, so it is never
     * negative and callers can take % safely.
     */
    static int next(int[] seed) {
        // Three linear congruential steps combined into one value.
        seed[0] = seed[0] * 1103515245 + 12345;
        int first = seed[0];
        seed[0] = seed[0] * 1103515245 + 12345;
        int second = seed[0];
        seed[0] = seed[0] * 1103515245 + 12345;
        return ((((first >>> 16) % 2048) << 10 ^ ((second >>> 16) % 1024)) << 10)
                ^ ((seed[0] >>> 16) % 1024);
    }

    /**
     * Returns false only for items it does not recognise. Avatar items replace any current avatar
     * for 30 seconds and clear immunity; leaving avatar 55 removes its whole action 46 stack, and
     * becoming 55 resets that stack to exactly 9.
     */
    boolean pickup(Battle.Actor actor, int item) {
        int avatarId = avatar(item);
        if (avatarId != 0) {
            if (actor.avatar == 55) remove(actor, 46, true);
            actor.avatar = avatarId; actor.transformLeft = 30f; actor.immune = 0f;
            if (avatarId == 55) { remove(actor, 46, true); grant(actor, 46, 9); }
            return true;
        }
        int actionId = action(item);
        if (actionId != 0) {
            // Item 25 grants three uses, 27 grants two, and every other item grants one.
            grant(actor, actionId, item == 25 ? 3 : item == 27 ? 2 : 1);
            return true;
        }
        if (item == 5) {
            // Randomly raises or lowers capacity, range or speed by one level.
            int index = actor.row() * Battle.COLS + actor.col();
            // The seed is the actor's cell index, so the same cell always yields the same draws.
            // The first value picks capacity, range or speed through % 3, and the second's low bit
            // picks +1 or -1; each stat is clamped to 1 through its maximum.
            int[] rand = {index};
            int type = next(rand) % 3;
            int delta = (next(rand) & 1) == 1 ? 1 : -1;
            if (type == 0) {
                actor.capacity = Math.max(1, Math.min(actor.maxCapacity, actor.capacity + delta));
            } else if (type == 1) {
                actor.range = Math.max(1, Math.min(actor.maxRange, actor.range + delta));
            } else {
                actor.speedRate = Math.max(1, Math.min(actor.maxSpeedRate, actor.speedRate + delta));
                // Speed is refreshed from the table so that it follows the new rate.
                actor.speed = Battle.SPEED[actor.speedRate];
            }
            actor.basicDelta[type] += delta;
            return true;
        }
        if (item == 4) { actor.four = 30f; return true; }
        if (item == 61) { actor.detector = 10f; return true; }
        if (item == 26 || item == 62) { actor.oxygen += 1000; return true; }
        if (item == 47) { actor.status = 3; actor.statusLeft = 10f; return true; }
        return false;
    }

    /**
     * Ends any avatar and grants three seconds of immunity.
     */
    void recover(Battle.Actor actor) {
        if (actor.avatar == 55) remove(actor, 46, true);
        actor.avatar = 0; actor.transformLeft = 0f; actor.immune = 3f;
    }

    /**
     * Called with the elapsed seconds; timers clamp at zero, and only statuses 1 and 3 expire
     * here.
     */
    void tick(float dt) {
        for (Battle.Actor actor : battle.actors) {
            actor.four = Math.max(0f, actor.four - dt);
            actor.detector = Math.max(0f, actor.detector - dt);
            if (actor.status == 1 || actor.status == 3) {
                actor.statusLeft -= dt;
                if (actor.statusLeft < 0f) actor.status = 0;
            }
            // Avatar 58 has no timer and ends as soon as the actor dies, moves or is bubbled.
            if (actor.avatar == 58) {
                if (!actor.alive || actor.moving > 0f || actor.bubble > 0f) {
                    actor.avatar = 0; actor.transformLeft = 0f;
                }
            } else if (actor.avatar != 0) {
                actor.transformLeft -= dt;
                // Avatar 41 only reverts once its cell is free.
                if (actor.transformLeft < 0f && !(actor.avatar == 41
                        && (battle.terrain[actor.row()][actor.col()] != 0
                        || battle.occupied[actor.row()][actor.col()] != 0))) {
                    recover(actor);
                }
            }
        }
        for (Iterator<Projectile> it = projectiles.iterator(); it.hasNext();) {
            Projectile shot = it.next();
            // A shot takes effect only if its bomb still exists and has not moved from the
            // recorded cell.
            if ((shot.left -= dt) > 0f) continue;
            if (battle.bombs.contains(shot.target) && shot.target.x == shot.x
                    && shot.target.y == shot.y) shot.target.fuse = 0f;
            it.remove();
        }
        // A field hits the first actor, in battle.actors order, that stands on its cell and is
        // alive, moving, unbubbled, not immune and not in pass. An actor standing elsewhere loses
        // its pass bit, so the placer can be caught after stepping away and back.
        for (Iterator<Field> it = fields.iterator(); it.hasNext();) {
            Field field = it.next();
            boolean hit = false;
            for (Battle.Actor actor : battle.actors) {
                if (actor.col() == field.x && actor.row() == field.y) {
                    if (actor.alive && actor.bubble <= 0f && actor.immune <= 0f
                            && (field.pass & (1 << actor.id)) == 0 && actor.moving > 0f) {
                        if (field.action == 41) battle.hit(actor, field.owner);
                        else {
                            // Action 42 sets status 2, which tick never times out, and 43 sets
                            // status 1 for 10 seconds.
                            actor.status = field.action == 42 ? 2 : 1;
                            actor.statusLeft = field.action == 43 ? 10f : 0f;
                        }
                        hit = true; break;
                    }
                } else field.pass &= ~(1 << actor.id);
            }
            if (hit) it.remove();
        }
    }

    /**
     * Returns true only when a use was spent. It fails while the actor is dead, during the
     * countdown, without a stack, when props forbid item keys, or, when battle.original is set,
     * while the actor's cell is blocked.
     */
    boolean use(Battle.Actor actor, int action) {
        if (!actor.alive || battle.countdown > 0f || count(actor, action) == 0) return false;
        if (battle.props != null && battle.props.attribute(actor, "CanUseItemKey") < 0) return false;
        if (battle.original != null && (battle.terrain[actor.row()][actor.col()] != 0
                || battle.occupied[actor.row()][actor.col()] != 0)) {
            return false;
        }
        // A bubbled actor can use only 63, which frees it, and 63 does nothing otherwise.
        if (actor.bubble > 0f) {
            if (action != 63) return false;
            actor.bubble = 0f; actor.trappedBy = -1;
            remove(actor, action, false); return true;
        }
        if (action == 63) return false;
        if (action >= 41 && action <= 43) {
            // Every live actor within 0.975 of the cell is added to pass, so the field does not
            // hit whoever stands on it when it is placed.
            Field field = new Field(actor.col(), actor.row(), action, actor.id);
            for (Battle.Actor other : battle.actors) {
                if (other.alive && Math.abs(other.x - field.x) < 0.975f
                        && Math.abs(other.y - field.y) < 0.975f) {
                    field.pass |= 1 << other.id;
                }
            }
            fields.add(field);
        } else if (action == 44 || action == 46) {
            int x = actor.col(), y = actor.row(), hit = 0;
            Battle.Bomb target = null;
            // Walks cell by cell in the facing direction while the edge bits (nativeAttr shifted
            // by 8) of both cells allow passage, stopping at the first grounded bomb (flight 0 or
            // less). If the first step is blocked the use fails and nothing is spent; if the walk
            // moves but finds no bomb, the use is still spent with no shot.
            for (int i = 1; i < Math.max(battle.cols, battle.rows); i++) {
                int nx = x + Battle.DX[actor.direction], ny = y + Battle.DY[actor.direction];
                if (nx < 0 || ny < 0 || nx >= battle.cols || ny >= battle.rows
                        || (battle.nativeAttr[y][x] & (Battle.OPPOSITE_BITS[actor.direction]
                        << 8)) == 0 || (battle.nativeAttr[ny][nx] & (Battle.BITS[actor.direction]
                        << 8)) == 0) break;
                x = nx; y = ny; hit = 1; target = null;
                for (Battle.Bomb bomb : battle.bombs) {
                    if (bomb.x == x && bomb.y == y && bomb.flight <= 0f) { target = bomb; break; }
                }
                if (target != null) break;
            }
            if (hit == 0) return false;
            if (target != null) {
                Projectile shot = new Projectile();
                shot.target = target; shot.x = x; shot.y = y;
                shot.action = action; shot.owner = actor.id;
                shot.sourceX = actor.x; shot.sourceY = actor.y; projectiles.add(shot);
            }
        } else if (action == 64) {
            // Detonates every bomb the actor owns at once.
            for (Battle.Bomb bomb : battle.bombs) if (bomb.owner == actor.id) bomb.fuse = 0f;
        } else return false;
        remove(actor, action, false); return true;
    }
}
