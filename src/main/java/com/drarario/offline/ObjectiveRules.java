/*
 * Keeps the objective state for team modes, chosen by the layout's rule (kind 1 when there is no
 * layout), and decides when a battle ends. The constructor sets up teams, bases, starting
 * trophies, the clock and seeded items. collect, death and revive change what each actor holds as
 * it picks up items, dies and returns. update moves loose items, trophies and sculpture pieces
 * between actors and bases and checks the win conditions, while pathScore turns the same state
 * into movement targets. Team ids index every per-team array, so they run from 0 to the highest id
 * in use.
 */
package com.drarario.offline;

import java.util.ArrayList;
import java.util.Collections;

final class ObjectiveRules {
    final Battle battle;
    final int kind;
    /**
     * Team of each actor, indexed by actor id.
     */
    final int[] team;
    /**
     * What each actor holds; 0 means nothing. Under kind 3, a trophy taken from a base is stored
     * as 1000 plus its owner team.
     */
    final int[] carried;
    /**
     * Per-actor counts of ids 150, 151 and 152 under kind 5.
     */
    final int[][] gems;
    /**
     * Highest team id plus one; ids with no members in between still get slots.
     */
    final int count;
    final int[] members;
    final int[] score;
    /**
     * stored[holder][owner] is how many of owner's trophies the holder keeps.
     */
    final int[][] stored;
    /**
     * Base cell of each team, as column then row.
     */
    final int[][] bases;
    final int[] lastDepositorRole;
    /**
     * Per-team stack of deposited sculpture pieces under kind 6; its size must equal the team's
     * score.
     */
    final ArrayList<ArrayList<Integer>> installed = new ArrayList<>();
    /**
     * Items lying on open ground rather than hidden in walls.
     */
    final ArrayList<Loose> loose = new ArrayList<>();

    ObjectiveRules(Battle battle) {
        this.battle = battle;
        kind = battle.original == null ? 1 : battle.original.rule;
        team = new int[battle.actors.length];
        carried = new int[team.length];
        gems = new int[team.length][3];
        for (int i = 0; i < team.length; i++) {
            // Without team data, each actor is its own team.
            team[i] = battle.original != null && battle.original.teams != null ? battle.original.teams[i] : i;
        }
        int maxTeam = 0;
        for (int value : team) maxTeam = Math.max(maxTeam, value);
        count = maxTeam + 1;
        members = new int[count];
        score = new int[count];
        stored = new int[count][count];
        bases = new int[count][2];
        lastDepositorRole = new int[count];
        for (int i = 0; i < count; i++) installed.add(new ArrayList<>());
        for (int i = 0; i < team.length; i++) {
            members[team[i]]++;
            // When several actors share a team, the last one's spawn cell becomes the base.
            bases[team[i]] = new int[]{battle.actors[i].col(), battle.actors[i].row()};
        }
        // Objective positions from the layout override the spawn-derived bases.
        if (battle.original != null) {
            // Only teams that have an objective entry are overridden; the others keep the spawn
            // cell.
            for (int i = 0; i < count && i < battle.original.objectives.length; i++) {
                bases[i] = battle.original.objectives[i].clone();
            }
        }
        if (kind == 3) {
            // Every team starts holding its own trophies, one per member.
            for (int i = 0; i < count; i++) stored[i][i] = members[i];
        }
        if (kind == 4 || kind == 5) battle.time = 180;
        if (kind == 5) {
            int largest = 1;
            for (int value : members) largest = Math.max(largest, value);
            // Gem counts scale with the largest team: a largest team of 2 gives 16, 8 and 4 of ids
            // 150, 151 and 152.
            seed(150, largest * 8); seed(151, largest * 4); seed(152, largest * 2);
        }
        if (kind == 6) {
            seed(161, 6);
            // Six pieces of id 161, plus one of 162, 163 or 164 chosen by the reward seed modulo
            // 3, taken unsigned.
            seed(162 + Integer.remainderUnsigned(battle.rewardSeed, 3), 1);
        }
    }

    static boolean supported(int rule) { return rule == 1 || rule == 2 || rule == 3 || rule == 4 || rule == 5 || rule == 6 || rule == 8 || rule == 13; }
    /**
     * Only these kinds use respawn, update and the time-out win. A missing layout gives kind 1,
     * which is never timed, so the timed paths always have a layout.
     */
    boolean timed() { return kind == 3 || kind == 4 || kind == 5 || kind == 6 || kind == 13; }
    boolean enemies(Battle.Actor a, Battle.Actor other) { return a.id != other.id && team[a.id] != team[other.id]; }
    int score(int teamId) {
        // Kind 3 counts every trophy a team holds, its own included.
        if (kind == 13 && battle.tank != null) return battle.tank.bases[teamId].health;
        if (kind == 3) { int total = 0; for (int value : stored[teamId]) total += value; return total; }
        return score[teamId];
    }

    /**
     * Hides id in up to count destructible walls that hold nothing yet, taken in an order shuffled
     * by battle.random. Any shortfall becomes loose items on free open cells, reusing cells in
     * turn when there are too few: 5 missing items over 3 cells land on the first, second, third,
     * first and second. With no free cell, the rest is not placed.
     */
    void seed(int id, int count) {
        var cells = new ArrayList<int[]>();
        for (int y = 0; y < battle.rows; y++) for (int x = 0; x < battle.cols; x++) {
            if (battle.durability[y][x] > 0 && battle.hiddenItems[y][x] == 0) cells.add(new int[]{x, y});
        }
        Collections.shuffle(cells, battle.random);
        int done = 0;
        for (int[] cell : cells) {
            if (done >= count) break;
            battle.hiddenItems[cell[1]][cell[0]] = id;
            done++;
        }
        if (done < count) {
            cells.clear();
            for (int y = 0; y < battle.rows; y++) for (int x = 0; x < battle.cols; x++) {
                if (battle.terrain[y][x] == 0 && battle.occupied[y][x] == 0) cells.add(new int[]{x, y});
            }
            Collections.shuffle(cells, battle.random);
            for (int index = done; index < count && !cells.isEmpty(); index++) {
                int[] cell = cells.get((index - done) % cells.size());
                loose.add(new Loose(cell[0], cell[1], id));
            }
        }
    }

    boolean canCollect(Battle.Actor actor, int id) {
        // Under kind 6, an actor already carrying something cannot pick up another piece; the tank
        // rules, when present, can also refuse.
        return (kind != 6 || id < 161 || id > 165 || carried[actor.id] == 0) && (battle.tank == null || battle.tank.canCollect(actor, id));
    }

    boolean collect(Battle.Actor actor, int id) {
        // Returns true when the item is used up. The tank rules get the first chance at it.
        if (battle.tank != null && battle.tank.collect(actor, id)) return true;
        if (kind == 5 && id >= 150 && id <= 152) {
            // A gem adds its value to the team: 1 for id 150, up to 3 for id 152.
            gems[actor.id][id - 150]++; score[team[actor.id]] += id - 149; return true;
        }
        if (kind == 6 && id >= 161 && id <= 165) { carried[actor.id] = id; return true; }
        return false;
    }

    void death(Battle.Actor actor, int killer) {
        if (!timed()) return;
        // Only kind 4 scores kills, and only for a killer on another team; a killer index out of
        // range counts as no killer.
        if (killer >= 0 && killer < battle.actors.length && team[killer] != team[actor.id] && kind == 4) score[team[killer]]++;
        // A carried item drops on the cell where the actor dies.
        if (carried[actor.id] != 0) { loose.add(new Loose(actor.col(), actor.row(), carried[actor.id])); carried[actor.id] = 0; }
        if (kind == 5) {
            for (int index = 0; index < 3; index++) {
                // Each gem's value is taken back from the team score, and each gem drops as its
                // own loose item on the death cell.
                score[team[actor.id]] -= gems[actor.id][index] * (index + 1);
                for (int number = 0; number < gems[actor.id][index]; number++) loose.add(new Loose(actor.col(), actor.row(), 150 + index));
                gems[actor.id][index] = 0;
            }
        }
        actor.respawn = kind == 3 ? 10 : 5;
    }

    void revive(float delta) {
        if (!timed()) return;
        // The timer runs only while the actor is dead. At zero, the actor goes back to its layout
        // start with immune set to 2.
        for (var actor : battle.actors) if (!actor.alive && actor.respawn > 0) {
            actor.respawn -= delta;
            if (actor.respawn <= 0) {
                int[] start = battle.original.starts[actor.id];
                actor.x = actor.goalX = start[0]; actor.y = actor.goalY = start[1]; actor.alive = true;
                actor.bubble = 0; actor.immune = 2; actor.cooldown = 0; actor.think = 0; actor.slide = null;
                if (kind == 13) actor.lifeLayers = 1;
            }
        }
    }

    void update() {
        if (!timed()) return;
        for (var actor : battle.actors) {
            // Actors in a bubble cannot pick up or deposit.
            if (!actor.alive || !(actor.bubble <= 0)) continue;
            int own = team[actor.id];
            for (var iterator = loose.iterator(); iterator.hasNext(); ) {
                var item = iterator.next();
                if (item.x == actor.col() && item.y == actor.row()) {
                    if (kind == 3) {
                        // An actor carries one trophy at a time.
                        if (carried[actor.id] != 0) continue;
                        carried[actor.id] = item.item; iterator.remove();
                        battle.pickupSerial++; continue;
                    }
                    // An item leaves the ground only when collect accepts it.
                    if (canCollect(actor, item.item) && collect(actor, item.item)) { iterator.remove(); battle.pickupSerial++; }
                }
            }
            if (kind == 3 && carried[actor.id] == 0) {
                // An empty-handed actor near an enemy base takes one of that team's own trophies,
                // at most one per update.
                for (int other = 0; other < count; other++) if (other != own && nearBase(actor, other) && stored[other][other] > 0) {
                    stored[other][other]--; carried[actor.id] = 1000 + other; break;
                }
            }
            // Depositing requires being near the actor's own base. A trophy goes into stored under
            // its owner; a piece goes onto the team's stack, adds 1 to the score and records the
            // depositor's role for statueHead.
            if ((kind == 3 || kind == 6) && carried[actor.id] != 0 && nearBase(actor, own)) {
                if (kind == 3) stored[own][carried[actor.id] - 1000]++;
                else { installed.get(own).add(carried[actor.id]); score[own]++; lastDepositorRole[own] = Battle.ROLE_IDS[actor.character]; }
                carried[actor.id] = 0; battle.pickupSerial++;
            }
        }
        for (int teamId = 0; teamId < count; teamId++) {
            if (kind == 3) {
                boolean complete = true;
                // A team wins kind 3 once it holds at least as many trophies from every other team
                // as that team has members; count > 1 stops a lone team from winning at once.
                for (int other = 0; other < count; other++) if (other != teamId && stored[teamId][other] < members[other]) complete = false;
                if (complete && count > 1) { finish(teamId); return; }
            }
            // Under kind 5 the target is 22 per member. For example, 2 members need 44. A team id
            // with no members never wins.
            if ((kind == 5 && members[teamId] > 0 && score[teamId] >= members[teamId] * 22) || (kind == 6 && score[teamId] >= 4)) { finish(teamId); return; }
        }
        // At time out, the highest score wins and a shared top score is a draw. A later, higher
        // score clears the tie: scores 5, 5, 7 give team 2, while 3, 5, 5 give a draw.
        if (battle.time <= 0) {
            int best = -1; int winner = -1; boolean tie = false;
            for (int teamId = 0; teamId < count; teamId++) {
                int value = score(teamId);
                if (value > best) { best = value; winner = teamId; tie = false; }
                else if (value == best) tie = true;
            }
            finish(tie ? -1 : winner);
        }
    }

    /**
     * Uses the actor's exact position, so the actor must be within 1.2 cells of the base cell on
     * both axes.
     */
    boolean nearBase(Battle.Actor actor, int teamId) { return Math.abs(actor.x - bases[teamId][0]) <= 1.2f && Math.abs(actor.y - bases[teamId][1]) <= 1.2f; }
    String statueBody(int teamId) {
        // The image id depends on score and team parity: 0 gives 222 on even teams and 221 on odd,
        // 4 or more gives 229, and a score of 2 gives 227 on even teams and 224 on odd.
        int value = score[teamId], side = teamId & 1;
        int id = value == 0 ? (side == 0 ? 222 : 221) : value >= 4 ? 229 : (side == 0 ? 225 : 222) + value;
        return "object/misc/misc" + id + "_stand.img";
    }
    String statueHead(int teamId) {
        // The head appears only once the statue is complete. The first installed piece from 162 to
        // 165 chooses it; otherwise the last depositor's role does.
        if (score[teamId] < 4) return "";
        for (int item : installed.get(teamId)) {
            if (item >= 162 && item <= 165) return "object/misc/misc" + (239 + item - 162) + "_stand.img";
        }
        int role = lastDepositorRole[teamId];
        int id = role + 230;
        // Ids that would reach 248 use role + 225 instead: role 20 gives 245.
        if (id >= 248) id = role + 225;
        return "object/misc/misc" + id + "_stand.img";
    }

    boolean damageStatue(Battle.Bomb bomb) {
        // Only kind 6 statues take damage, and only from bombs of native type 9, at the bomb cell
        // or one of its four neighbours. The first matching base in offset order is the one hit.
        if (kind != 6 || bomb.nativeType != 9) return false;
        int[][] offsets = {{0,0},{1,0},{0,-1},{-1,0},{0,1}};
        for (int[] offset : offsets) for (int teamId = 0; teamId < count; teamId++) {
            if (bases[teamId][0] != bomb.x + offset[0] || bases[teamId][1] != bomb.y + offset[1]) continue;
            // An empty or complete statue takes the hit without losing a piece.
            if (score[teamId] <= 0 || score[teamId] >= 4) return false;
            var pieces = installed.get(teamId);
            if (pieces.size() != score[teamId]) throw new IllegalStateException("Sculpture stack and remaining pieces differ");
            // The last installed piece comes off and the score drops by one.
            int item = pieces.remove(pieces.size() - 1); score[teamId]--;
            // The scatter direction starts from the bomb's placement time.
            int[][] candidates = {{0,0},{1,0},{0,-1},{-1,0},{0,1},{1,-1},{-1,-1},{-1,1},{1,1}};
            int start = bomb.placedMS & 7;
            for (int index = 0; index < candidates.length; index++) {
                // Adding 1 skips offset (0, 0), so the piece never lands on the statue cell.
                // placedMS 13 gives start 5, so offset (-1, -1) is tried first.
                var candidate = candidates[(start + index) % 8 + 1];
                int x = bases[teamId][0] + candidate[0], y = bases[teamId][1] + candidate[1];
                // A cell is rejected if it is off the grid, occupied, or holds a pickup, a loose
                // item or a landed bomb.
                if (x < 0 || y < 0 || x >= battle.cols || y >= battle.rows || battle.occupied[y][x] != 0 || battle.pickups[y][x] != 0) continue;
                boolean used = false;
                for (var existing : loose) if (existing.x == x && existing.y == y) used = true;
                for (var other : battle.bombs) if (other.flight <= 0 && other.x == x && other.y == y) used = true;
                if (!used) { loose.add(new Loose(x, y, item)); return true; }
            }
            // No free cell around the statue: the removed piece is dropped.
            return true;
        }
        return false;
    }
    /**
     * Outcome is 1 when the winner is actor 0's team, -1 for any other winner and 2 for a draw.
     */
    void finish(int winner) { battle.outcome = winner < 0 ? 2 : winner == team[0] ? 1 : -1; battle.reward = battle.settlementSugar(); }

    /**
     * Scores a cell for movement, higher being better. Under kind 3, an empty-handed actor aims at
     * the nearest enemy base that still has trophies, at 35 minus 2.5 per step of Manhattan
     * distance; if there is none, the score falls far below zero. A carrier aims home at 50 minus
     * 3 per step.
     */
    float pathScore(Battle.Actor actor, int tx, int ty) {
        if (battle.tank != null) return battle.tank.pathScore(actor, tx, ty);
        if (kind == 3) {
            int own = team[actor.id]; float best = 1000;
            if (carried[actor.id] == 0) {
                for (int other = 0; other < count; other++) if (other != own && stored[other][other] > 0) best = Math.min(best, Math.abs(tx - bases[other][0]) + Math.abs(ty - bases[other][1]));
                return 35 - best * 2.5f;
            }
            return 50 - (Math.abs(tx - bases[own][0]) + Math.abs(ty - bases[own][1])) * 3f;
        }
        // Kinds 5 and 6 chase the nearest loose item or pickup with id 150 or higher, at 35 minus
        // 2 per step, or score 0 when there is none. A kind 6 carrier heads home instead.
        if (kind == 5 || kind == 6) {
            if (kind == 6 && carried[actor.id] != 0) {
                int own = team[actor.id]; return 50 - (Math.abs(tx - bases[own][0]) + Math.abs(ty - bases[own][1])) * 3f;
            }
            float best = 1000;
            for (var item : loose) best = Math.min(best, Math.abs(tx - item.x) + Math.abs(ty - item.y));
            for (int y = 0; y < battle.rows; y++) for (int x = 0; x < battle.cols; x++) if (battle.pickups[y][x] >= 150) best = Math.min(best, Math.abs(tx - x) + Math.abs(ty - y));
            return best < 1000 ? 35 - best * 2f : 0;
        }
        return 0;
    }

    /**
     * A loose item on the ground: its cell and item id.
     */
    static final class Loose { int x, y, item; Loose(int x, int y, int item) { this.x=x; this.y=y; this.item=item; } }
}
