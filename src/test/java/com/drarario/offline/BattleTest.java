/*
 * Plays competitive rules end to end through the emulated screen, and tests single rule branches
 * on battles built straight from map assets. The screen test loops over RULES: each pass accepts
 * the first task afresh, chooses a mode tile and its map, and drives the joystick and the bomb
 * button until the game leaves BATTLE mode. It then checks rounds, points and the task counter,
 * both before and after a restart. The direct tests use battle(id), which freezes the computer
 * players and skips the countdown, then place actors by hand and step the simulation in 0.05 s
 * ticks.
 */
package com.drarario.offline;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** Job 12: competitive battles from the room's start button to the saved settlement, and the rule branches. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h720dp-land-mdpi")
public class BattleTest {
    /**
     * Rule ids in the order of the picker's mode tiles: index i selects tile i and map 1001 + i.
     */
    static final int[] RULES = {1, 2, 3, 4, 5, 6, 13, 8};

    @Test
    public void eachRuleIsPlayedToASavedSettlement() {
        Driver driver = new Driver().start();
        for (int i = 0; i < RULES.length; i++) {
            String rule = "rule " + RULES[i] + " " + OriginalCatalog.ruleName(RULES[i]);
            driver.tapLayout(602, 389);                               // title: enter the room
            GameActivity.GameView game = driver.game();
            // Accepting the task again resets its counter to 0, so a finished battle must leave it
            // at exactly 1.
            acceptFirstTask(driver);
            driver.tapLayout(259, 523);                               // map area -> picker
            // Tiles sit in three columns 207 apart and in rows 122 apart; for example i = 4 gives
            // (397, 284), the middle tile of the second row.
            driver.tapLayout(190 + i % 3 * 207, 162 + i / 3 * 122);   // the mode
            driver.tapLayout(187, 166);                               // its map
            assertEquals(rule, 1001 + i, game.selectedMap().optInt("id"));
            OfflineSystems world = game.localSystems;
            int rounds = world.profileRounds;
            long points = world.points;
            driver.tapLayout(659, 559);                               // start
            assertEquals(rule, GameActivity.GameView.BATTLE, game.mode);
            assertEquals(rule, RULES[i], game.battle.original.rule);
            // drag takes screen pixels, so layout units are multiplied by game.scale; the bomb
            // button sits 115 units in from the right edge.
            float s = game.scale, bombX = (game.logicalWidth - 115) * s;
            // Each chunk lasts 300 + 4700 = 5000 ms, so 50 chunks allow 250 s.
            for (int chunk = 0; game.mode == GameActivity.GameView.BATTLE; chunk++) {
                assertTrue(rule + ": no outcome after 250 s", chunk < 50);
                driver.drag(bombX, 600 * s, bombX, 600 * s, 300);    // bomb button (a push on 推箱子)
                int[] way = {1, 0, -1, 0, 1};                         // joystick: right, up, left, down
                // The pair way[k], way[k + 1] gives the stick direction: chunk 1 reads (0, -1) and
                // pushes the stick 90 units up.
                driver.drag(130 * s, 585 * s, (130 + 90 * way[chunk % 4]) * s, (585 + 90 * way[chunk % 4 + 1]) * s, 4700);
            }
            assertEquals(rule, 0, game.mode);
            assertNotNull(rule, driver.dialog());
            assertEquals(rule, "战斗结算", driver.dialog().spec.title);
            assertEquals(rule, rounds + 1, world.profileRounds);
            assertTrue(rule, world.points > points);
            // The task counter counted this match once.
            assertEquals(rule, 1, matches(world));
            long settled = world.points;
            driver.dialog("确定");
            // After the restart the values must come back from the save, not from memory.
            driver.restart();
            world = driver.game().localSystems;
            assertEquals(rule + " saved", rounds + 1, world.profileRounds);
            assertEquals(rule + " saved", settled, world.points);
            assertEquals(rule + " saved", 1, matches(world));
        }
    }

    @Test
    public void aSettlementThatCannotBeSavedIsRolledBack() {
        Driver driver = new Driver().start();
        GameActivity.GameView game = driver.game();
        driver.tapLayout(602, 389);
        assertTrue(new java.io.File(game.worldSave.current, "blocker").mkdirs());   // the save's rename fails
        driver.tapLayout(659, 559);
        game.battle.actors[0].alive = false;                                          // out: the round is lost
        // Waits 4.5 s for the lost round to settle; the failed save must leave rounds and points
        // at zero, and the dialog reports it.
        driver.waitMs(4500);
        assertEquals(0, game.mode);
        assertTrue(driver.dialog().spec.message.contains("未保留"));
        assertEquals(0, game.localSystems.profileRounds);
        assertEquals(0, game.localSystems.points);
    }

    /** Accepts 初来乍到 (2 matches of any rule) afresh on the task screen, abandoning it first if active. */
    static void acceptFirstTask(Driver driver) {
        // Opens the task screen; its first visible entry must be 初来乍到.
        driver.tapLayout(458, 20);
        assertEquals("初来乍到", driver.game().localSystems.taskSystem.name(driver.game().taskScreens.visible.get(0)));
        // A non-null state means task 1 is already accepted, so it is abandoned first and the
        // acceptance below starts its counts at 0.
        if (driver.game().localSystems.taskSystem.state(1) != null) {
            driver.tapLayout(715, 549);
            driver.dialog("放弃");
            driver.dialog("确定");
        }
        driver.tapLayout(500, 549);
        driver.dialog("确定");
        assertEquals(0, matches(driver.game().localSystems));
        // Closes the task screen and returns to the room.
        driver.tapLayout(707, 33);
    }

    /**
     * Task 1 must be accepted, otherwise state(1) is null.
     */
    static int matches(OfflineSystems world) {
        return world.taskSystem.state(1).optJSONArray("counts").optInt(0);
    }

    /** A battle on map id with the computer players frozen in place and the countdown over. */
    static Battle battle(int id) throws Exception {
        OriginalCatalog catalog = new OriginalCatalog(RuntimeEnvironment.getApplication().getAssets());
        Battle battle = new Battle(0, 0, 0, 7, catalog.load(catalog.map(id)).battle);
        battle.countdown = 0;
        // A think delay of 1e6 s is far longer than any test steps, so the computer players never
        // act.
        for (int i = 1; i < battle.actors.length; i++) battle.actors[i].think = 1e6f;
        return battle;
    }

    static void at(Battle.Actor actor, int x, int y) { actor.x = x; actor.y = y; }

    @Test
    public void aBombWalkedIntoOnKickRuleFliesToTheFarthestFreeCell() throws Exception {
        Battle battle = battle(1002);
        Battle.Actor player = battle.actors[0];
        at(player, 0, 0);
        Battle.Bomb bomb = new Battle.Bomb(1, 0, battle.actors[1]);
        // With exitMask cleared, the player's move right meets the bomb instead of passing over
        // it.
        bomb.exitMask = 0;
        battle.bombs.add(bomb);
        battle.step(0.05f, 1, 0, false);
        assertEquals(8, bomb.x);                    // (2..7, 0) hold blocks between, (8, 0) is the farthest free in 8
        assertEquals(0, bomb.y);
        assertTrue(bomb.flight > 0);
    }

    @Test
    public void trophiesRaidedFromTheEnemyBaseScoreAndWinOnBunRule() throws Exception {
        Battle battle = battle(1003);
        ObjectiveRules rules = battle.rules;
        Battle.Actor player = battle.actors[0];
        for (int raid = 1; raid <= 2; raid++) {
            at(player, 12, 6);                       // beside team 1's base (13, 6)
            battle.step(0.05f, 0, 0, false);
            assertEquals(1001, rules.carried[0]);
            at(player, 2, 6);                        // beside our base (1, 6)
            battle.step(0.05f, 0, 0, false);
            assertEquals(0, rules.carried[0]);
            // Each return moves one point from team 1 to team 0: from 2 and 2, raid 1 gives 3 and
            // 1, and raid 2 gives 4 and 0.
            assertEquals(2 + raid, rules.score(0));
            assertEquals(2 - raid, rules.score(1));
        }
        assertEquals(1, battle.outcome);             // both enemy trophies held
    }

    @Test
    public void aGemTeamIdWithNoMembersDoesNotWinAtOnce() throws Exception {
        OriginalCatalog catalog = new OriginalCatalog(RuntimeEnvironment.getApplication().getAssets());
        Battle.Layout layout = catalog.load(catalog.map(1005)).battle;
        for (int i = 0; i < layout.teams.length; i++) layout.teams[i] = i % 2 * 2;   // teams 0 and 2: id 1 is empty
        Battle battle = new Battle(0, 0, 0, 7, layout);
        battle.countdown = 0;
        battle.step(0.05f, 0, 0, false);
        // Team 0 holds no gems, but that alone must not decide the round.
        assertEquals(0, battle.outcome);
    }

    @Test
    public void aBombBesideATankBaseTakesTenHealth() throws Exception {
        Battle battle = battle(1007);
        at(battle.actors[0], 2, 6);                  // team 0's base is at (1, 6)
        // The bomb flag on the first step places the bomb at the player's cell.
        battle.step(0.05f, 0, 0, true);
        assertEquals(1, battle.bombs.size());
        // Up to 100 ticks of 0.05 s, 5 s in all, for the bomb to explode and clear.
        for (int i = 0; i < 100 && !battle.bombs.isEmpty(); i++) battle.step(0.05f, 0, 0, false);
        assertTrue(battle.bombs.isEmpty());
        // Only the base beside the blast lost health, 100 to 90; team 1's base is untouched.
        assertEquals(90, battle.tank.bases[0].health);
        assertEquals(100, battle.tank.bases[1].health);
    }

    @Test
    public void aBombBesideAStatueKnocksOffItsTopPiece() throws Exception {
        Battle battle = battle(1006);
        ObjectiveRules rules = battle.rules;
        rules.score[1] = 1;                          // team 1's statue at (13, 6) holds one piece
        rules.installed.get(1).add(161);
        at(battle.actors[0], 12, 6);
        battle.step(0.05f, 0, 0, true);
        for (int i = 0; i < 100 && !battle.bombs.isEmpty(); i++) battle.step(0.05f, 0, 0, false);
        assertEquals(0, rules.score(1));
        assertEquals(1, rules.loose.size());
        assertEquals(161, rules.loose.get(0).item);
    }

    @Test
    public void aBoxPushedLeftTravelsThePushPower() throws Exception {
        Battle battle = battle(1008);
        BoxBattle box = battle.box;
        // Clearing the boxes at columns 5 and 3 frees the row to the left of the box for its
        // slide.
        box.clearCell(5, 1);
        box.clearCell(3, 1);
        Battle.Actor player = battle.actors[0];
        at(player, 10, 1);
        battle.step(0.05f, -1, 0, false);           // face the box at (9, 1)
        int id = battle.occupied[1][9], power = NativeBoxPush.power(player.range);
        battle.step(0.05f, 0, 0, true);             // the bomb button pushes
        assertEquals(0, battle.occupied[1][9]);
        // The end is the pixel centre of the landing cell, cell × 40 + 20; with a power of 3 that
        // is column 6, 260.
        assertEquals((9 - power) * 40 + 20, box.moving.get(0).motion.endX);
        for (int i = 0; i < 40 && !box.moving.isEmpty(); i++) battle.step(0.05f, 0, 0, false);
        assertEquals(id, battle.occupied[1][9 - power]);
        // every direction moves by the power, clamped to the interior (rows 1..11, columns 1..13)
        assertArrayEquals(new int[] {6, 10}, NativeBoxPush.destination(6, 7, 0, 3));
        assertArrayEquals(new int[] {3, 7}, NativeBoxPush.destination(6, 7, 1, 3));
        assertArrayEquals(new int[] {6, 4}, NativeBoxPush.destination(6, 7, 2, 3));
        assertArrayEquals(new int[] {9, 7}, NativeBoxPush.destination(6, 7, 3, 3));
        // Direction 2 from column 2 would reach -1, so it is clamped to column 1.
        assertArrayEquals(new int[] {6, 1}, NativeBoxPush.destination(6, 2, 2, 3));
    }

    @Test
    public void boxesRegenerateAfterThirtySecondsOnceTheSpecialsAreGone() throws Exception {
        BoxBattle box = battle(1008).box;
        Battle battle = box.battle;
        // Every special box is removed first, so the regeneration condition holds.
        for (int y = 0; y < battle.rows; y++) for (int x = 0; x < battle.cols; x++)
            for (int special : NativeBoxRegeneration.SPECIAL) if (battle.occupied[y][x] == special) box.clearCell(x, y);
        int common = common(battle);
        // 29,999 ms is one short of the 30 s interval, so nothing is added yet.
        box.tick(29_999);
        assertEquals(common, common(battle));
        box.tick(1);                                 // below half the specials: 2 to 4 common boxes
        int added = common(battle) - common;
        assertTrue("added " + added, added >= 2 && added <= 4);
        // The dispatch time is recorded, so the next regeneration is measured from 30,000.
        assertEquals(30_000, box.regeneration.lastDispatch);
    }

    /**
     * Counts the cells that hold any of the common box ids.
     */
    static int common(Battle battle) {
        int count = 0;
        for (int[] row : battle.occupied) for (int id : row) for (int common : NativeBoxRegeneration.COMMON) if (id == common) count++;
        return count;
    }
}
