/*
 * Tests adventure play two ways: through the emulated screen, where Driver taps layout coordinates
 * from the title through the room and map picker to a route, and directly, where stage() builds a
 * Battle and its AdventureBattle from the bundled assets. The screen tests follow a route through
 * stage changes, loot pickup, courage, the settlement dialog and what is still there after
 * driver.restart(). The direct tests step the battle by hand to check missiles, field spawning,
 * drops and level thresholds. The helpers change the live battle's state in place, and moveTo then
 * waits so the running game loop reacts to the change.
 */
package com.drarario.offline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** Jobs 14 and 13 (adventure part): routes from the room to their settlement, props on a route, the rule branches. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h720dp-land-mdpi")
public class AdventureTest {
    /**
     * The tests accept a collected or dropped id only if it is in this list.
     */
    static final List<Integer> SLIME = Arrays.asList(20001, 3501, 3502);  // server-rules pool of monster 101

    /** Room -> map picker -> 探险 (9th mode) -> route 1. */
    static GameActivity.GameView routeOne(Driver driver) {
        driver.tapLayout(602, 389);
        driver.tapLayout(259, 523);
        driver.tapLayout(604, 408);
        driver.tapLayout(187, 166);
        // Checking the route here makes a drift in the tap coordinates fail at its source rather
        // than in a later assertion.
        assertEquals(1, driver.game().adventureRoute);
        return driver.game();
    }

    /** Kills every monster through the flame-damage path. */
    static void defeatAll(AdventureBattle adventure) {
        // Only monsters already in npcs are hit, so a field that has not spawned yet is untouched
        // by one call.
        for (AdventureBattle.Npc npc : adventure.npcs) adventure.sceneHarm(npc, 1000);
    }

    /**
     * Puts the player straight on a cell, then waits 50 ms so the game loop handles the new
     * position; this is how loot is picked up and the exit is entered.
     */
    static void moveTo(Driver driver, int x, int y) {
        Battle.Actor player = driver.game().battle.actors[0];
        player.x = x;
        player.y = y;
        driver.waitMs(50);
    }

    @Test
    public void routeOneReachesItsSecondStageAndSettlesAWin() throws Exception {
        Driver driver = new Driver().start();
        GameActivity.GameView game = routeOne(driver);
        OfflineSystems world = game.localSystems;
        driver.tapLayout(659, 559);  // start
        AdventureBattle first = game.battle.adventure;
        assertEquals(1601, first.stage.id);
        assertEquals(3, first.npcs.size());
        driver.waitMs(3200);  // the countdown
        // the seed is System.nanoTime: the slime pool's roll is made to hit so the kills drop loot
        first.npcInventories.put(101, new ArrayList<>(first.stage.drops.groups.get(101).pool.items));
        defeatAll(first);
        assertEquals(6, first.courage);  // 3 x 2
        assertFalse(first.loot.isEmpty());
        // Iterates a copy because stepping onto loot removes it from first.loot during the loop.
        for (AdventureBattle.Loot loot : new ArrayList<>(first.loot)) moveTo(driver, loot.x, loot.y);
        assertTrue(first.loot.isEmpty());
        // Snapshot taken before the exit, so the second stage can be shown to carry the same items
        // over.
        TreeMap<Integer, Integer> collected = new TreeMap<>(first.collectedItems);
        assertTrue(SLIME.containsAll(collected.keySet()));
        moveTo(driver, 14, 12);  // the open exit
        AdventureBattle second = game.battle.adventure;
        assertEquals(1602, second.stage.id);
        assertEquals(4, second.npcs.size());
        assertEquals(6, second.courage);
        assertEquals(collected, second.collectedItems);
        // Clearing 1601 is written to the save data as soon as the exit is taken, while the map
        // stays under pending until the route settles.
        assertEquals("[1601]", world.adventure.getJSONArray("completed").toString());
        assertEquals(1601, world.adventure.getJSONObject("pending").getInt("map"));
        // Expected counts after settlement are the current bag plus what was collected, computed
        // before the win so the check after restart compares against the bag before settlement.
        Map<Integer, Integer> bag = new TreeMap<>();
        for (int id : collected.keySet()) bag.put(id, world.count(id) + collected.get(id));
        driver.waitMs(3200);
        defeatAll(second);  // 2 x 2 + 2 x 4 courage
        driver.waitMs(9000);  // won 10 s after the exit opens
        // Right after the win the game is still in BATTLE; the settlement follows about a second
        // later.
        assertEquals(GameActivity.GameView.BATTLE, game.mode);
        driver.waitMs(1200);
        assertEquals(0, game.mode);
        assertEquals("战斗结算", driver.dialog().spec.title);
        // Sums the collected counts, since the dialog reports how many items there are, not how
        // many ids; courage here is 6 + 4 + 8 = 18.
        int items = 0;
        for (int count : collected.values()) items += count;
        assertEquals("探险成功！\n勇气值 +27\n获得材料 " + items + " 件", driver.dialog().spec.message);  // 18 x 3 / 2
        driver.dialog("确定");
        // The restart reloads the world, so the checks below cover what the settlement saved.
        driver.restart();
        world = driver.game().localSystems;
        assertEquals(27, AdventureProgress.points(world));
        assertEquals("[1]", world.adventure.getJSONArray("completed_routes").toString());
        assertFalse(world.adventure.has("pending"));
        for (int id : bag.keySet()) assertEquals(bag.get(id).intValue(), world.count(id));
    }

    @Test
    public void aDeathSettlesALossAtTheLevelOfThePoints() throws Exception {
        Driver driver = new Driver().start();
        GameActivity.GameView game = routeOne(driver);
        OfflineSystems world = game.localSystems;
        world.adventure.put("points", 50);  // level 3: 340 health, 3 bombs
        driver.tapLayout(659, 559);
        AdventureBattle adventure = game.battle.adventure;
        assertEquals(3, adventure.level.level);
        assertEquals(340, adventure.player.maxHealth);
        assertEquals(3, adventure.ammo.capacity);
        driver.waitMs(3200);
        adventure.sceneHarm(adventure.npcs.get(0), 1000);  // courage 2
        adventure.sceneHarm(1000);  // the player dies
        // One 50 ms wait is enough for the loss to settle, unlike the delayed win.
        driver.waitMs(50);
        assertEquals(0, game.mode);
        assertEquals("探险失败\n勇气值 +1\n获得材料 0 件", driver.dialog().spec.message);
        assertEquals(51, AdventureProgress.points(world));  // (2 x 7 + 5) / 10
        // A loss records no completed route and still clears the pending stage.
        assertFalse(world.adventure.has("completed_routes"));
        assertFalse(world.adventure.has("pending"));
    }

    @Test
    public void aCarriedPropIsUsedOnARoute() {
        Driver driver = new Driver().start();
        driver.tapLayout(602, 389);
        driver.tapLayout(48, 20);  // shop: 疾风糖 (3701) is the first tile
        driver.tapLayout(600, 560);
        driver.dialog("确定");
        driver.tapLayout(700, 68);
        GameActivity.GameView game = driver.game();
        game.localSystems.add(3702, 1);  // 爆爆糖: competitive only
        driver.tapLayout(259, 523);
        driver.tapLayout(604, 408);
        driver.tapLayout(187, 166);
        driver.tapLayout(651, 20);  // carried items
        assertEquals("探险携带道具", driver.dialog().spec.title);
        // 3702 is owned but not offered, so the carry list leaves out the competitive-only prop.
        assertEquals(Arrays.asList("疾风糖 ×3"), Arrays.asList(driver.dialog().spec.items));
        driver.dialog("疾风糖 ×3");
        driver.dialog("完成");
        assertEquals(Arrays.asList(3701), game.carried);
        driver.tapLayout(659, 559);
        AdventureBattle adventure = game.battle.adventure;
        driver.waitMs(3200);
        driver.tap(100, 45);  // the first prop button
        // The prop is spent on the tap, before its preparation ends.
        assertEquals(2, game.localSystems.count(3701));
        assertEquals(1, adventure.preparing.size());
        driver.waitMs(400);  // 200 ms preparation, then the effect
        assertEquals(3701, adventure.effects.get(0).definition.id);
        assertEquals(2, adventure.player.attribute("SpeedDel"));
        assertTrue(game.propCooldown(3701) > 0);
        // A second tap during the cooldown spends nothing, so the count stays at 2.
        driver.tap(100, 45);
        assertEquals(2, game.localSystems.count(3701));
    }

    @Test
    public void aSlowMissileCountsAMonsterOnceAndFliesOnToTheNext() throws Exception {
        AdventureContent content = new AdventureContent(RuntimeEnvironment.getApplication().getAssets());
        Battle battle = stage(content, 1601, 1);
        AdventureBattle adventure = battle.adventure;
        NativePropExecution.Definition definition = adventure.definitions.get(3703);  // 6 cells at 320 px/s
        // A hit limit of 2 lets the missile pass the first monster and stop at the second.
        definition.hitPlayers = 2;
        NativePropExecution.Unit player = adventure.player, first = adventure.npcs.get(0).unit, second = adventure.npcs.get(1).unit;
        player.x = 2; player.y = 5; player.direction = 0;  // facing right
        first.x = 4; first.y = 5;
        second.x = 6; second.y = 5;
        adventure.afterTrap(new AdventureBattle.Cast(null, player, adventure.playerCooldown, definition, 2, 5, false));
        AdventureBattle.Missile missile = adventure.missiles.get(0);
        // Steps the world in 16 ms slices until the missile is gone, capped at 100 steps (1.6 s)
        // so the test cannot loop forever.
        for (int i = 0; i < 100 && !adventure.missiles.isEmpty(); i++) adventure.travelWorld(battle, 16);
        // Each monster appears once in hits, in the order the missile reached them.
        assertEquals(Arrays.asList(first, second), missile.hits);
        // It ends on column 6, where the second hit uses up the limit, short of the six cells it
        // could fly from column 2.
        assertEquals(6, missile.motion.col());
    }

    /**
     * Builds a stage battle without the screen: the countdown is zeroed so steps act at once, and
     * the AdventureBattle uses the level for 0 points and the given seed, so drops repeat.
     */
    static Battle stage(AdventureContent content, int id, int seed) throws Exception {
        OriginalCatalog catalog = new OriginalCatalog(RuntimeEnvironment.getApplication().getAssets());
        Battle battle = new Battle(0, 0, 0, seed, catalog.load(catalog.map(id)).battle);
        battle.countdown = 0;
        battle.adventure = new AdventureBattle(content.stages.get(id), content.level(0), 0, 0, content.skills, seed);
        return battle;
    }

    @Test
    public void fieldsSpawnInTurnDropsComeFromThePoolsAndLevelsFollowPoints() throws Exception {
        AdventureContent content = new AdventureContent(RuntimeEnvironment.getApplication().getAssets());
        // 1613: the first field (columns 0..6) holds 2 of the 5 monsters; the rest spawn once it is clear
        Battle battle = stage(content, 1613, 1);
        AdventureBattle adventure = battle.adventure;
        assertEquals(2, adventure.npcs.size());
        adventure.sceneHarm(adventure.npcs.get(0), 1000);
        // A step after the first kill spawns nothing: the field still holds a live monster.
        battle.step(0.016f, 0, 0, false);
        assertEquals(2, adventure.npcs.size());
        adventure.sceneHarm(adventure.npcs.get(1), 1000);
        assertFalse(adventure.exitOpen());  // the field is clear, not every field has spawned
        // This step spawns the remaining three, and the list then also holds the two dead ones: 2
        // + 3 = 5.
        battle.step(0.016f, 0, 0, false);
        assertEquals(5, adventure.npcs.size());
        defeatAll(adventure);
        battle.step(0.016f, 0, 0, false);
        assertTrue(adventure.exitOpen());
        // The stage records when its last field was cleared.
        assertTrue(adventure.finalClearAt >= 0);
        // 1601, seed 1: the slime pool holds 2 items for monster 101; a kill drops 1 or 2 on its cell
        battle = stage(content, 1601, 1);
        adventure = battle.adventure;
        battle.step(0.016f, 0, 0, false);  // the first step hides the wall loot
        AdventureBattle.Npc npc = adventure.npcs.get(0);
        adventure.sceneHarm(npc, 1000);
        assertEquals(2, adventure.courage);
        assertTrue(adventure.loot.size() >= 1 && adventure.loot.size() <= 2);
        for (AdventureBattle.Loot loot : adventure.loot) {
            assertTrue(SLIME.contains(loot.id));
            assertEquals(npc.unit.x, loot.x);
            assertEquals(npc.unit.y, loot.y);
        }
        // destroyed walls reveal the loot the meadow pool hid in them
        List<AdventureBattle.Loot> hidden = new ArrayList<>(adventure.hiddenLoot.values());
        assertFalse(hidden.isEmpty());
        for (AdventureBattle.Loot loot : hidden) {
            assertTrue(Arrays.asList(3501, 20001).contains(loot.id));
            while (battle.durability[loot.y][loot.x] > 0) battle.damageOriginal(loot.x, loot.y, 0);
            assertTrue(adventure.loot.contains(loot));
        }
        assertTrue(adventure.hiddenLoot.isEmpty());
        // level thresholds: 0, 20, ..., 1000 points
        assertEquals(1, content.level(19).level);
        assertEquals(2, content.level(20).level);
        assertEquals(10, content.level(1000).level);
    }
}
