/*
 * Checks the room's carried-items dialog, item mode, and item use during battle, by driving the
 * real activity and by calling the battle's prop logic directly. The first two tests tap layout
 * points through Driver and read GameView state: one for a purchase that becomes a usable battle
 * button, one for a rule-5 map that drops props. The third test builds a Battle and
 * CompetitiveProps without any view. It advances scene time by hand to step through the countdown,
 * the preparation window and the tier cooldown.
 */
package com.drarario.offline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** Jobs 11 and 13, competitive part: the room's carried items and item mode, and props in battle. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h720dp-land-mdpi")
public class CarriedItemsTest {
    static final int WIND = 3701;   // 疾风糖, tier 1 (8 s), shop id 1

    /** Opens the room's carried-items dialog and turns item mode on through its first row. */
    static void itemModeOn(Driver driver) {
        // Layout point of the room control that opens the carried-items dialog; the named row is
        // then matched exactly, or else by substring.
        driver.tapLayout(651, 20);
        driver.dialog("点击开启道具场");
    }

    @Test
    public void aPropCarriedInItemModeIsUsedFromItsBattleButton() {
        // Each test starts a fresh activity, so no dialog or mode is left over from another test.
        Driver driver = new Driver().start();
        driver.tapLayout(602, 389);                          // title -> room
        driver.tapLayout(48, 20);                            // shop: its first tile is selected
        driver.tapLayout(600, 560);                          // buy 疾风糖 ×3
        driver.dialog("确定");
        driver.tapLayout(700, 68);                           // back to the room
        // The shop's action buys three at once, so the bag holds 3 before any use.
        assertEquals(3, driver.game().localSystems.count(WIND));
        itemModeOn(driver);
        driver.dialog("疾风糖 ×3");
        // Row 1 gains the tick once chosen; the dialog stays open until 完成 is pressed.
        assertEquals("✓ 疾风糖 ×3", driver.dialog().spec.items[1]);
        driver.dialog("完成");
        // A restart proves the item mode and the carried list come back from the save, not only
        // from memory.
        driver.restart();
        GameActivity.GameView game = driver.game();
        assertTrue(game.competitiveItemMode);
        assertEquals(Arrays.asList(WIND), game.carried);
        driver.tapLayout(602, 389);
        // Rule 1 is the default map's rule here, and it allows carried items, unlike rule 5 in the
        // next test.
        assertEquals(1, game.selectedMap().optInt("rule"));
        driver.tapLayout(659, 559);                          // start
        assertEquals(GameActivity.GameView.BATTLE, game.mode);
        assertNotNull(game.battle.props);
        // 3200 ms covers the pre-battle countdown, and the test checks that it has reached exactly
        // 0.
        driver.waitMs(3200);                                 // the countdown
        assertEquals(0, game.battle.countdown, 0);
        driver.tap(100, 45);                                 // the first prop button, (15, 20, 200, 54)
        // The item is taken from the bag as soon as the button is pressed, before the cast
        // resolves: 3 becomes 2.
        assertEquals(2, game.localSystems.count(WIND));
        driver.waitMs(400);                                  // the 200 ms cast resolves
        assertTrue(game.propCooldown(WIND) > 0);
        // A second press during the cooldown is refused, so the count stays at 2.
        driver.tap(100, 45);
        assertEquals(2, game.localSystems.count(WIND));
    }

    @Test
    public void aTreasureRoomRefusesCarriedItems() {
        Driver driver = new Driver().start();
        driver.tapLayout(602, 389);
        GameActivity.GameView game = driver.game();
        itemModeOn(driver);
        driver.dialog("完成");
        // These three taps open the picker, choose the 夺宝 mode and pick its map.
        driver.tapLayout(259, 523);                          // map picker: 夺宝 (rule 5), its map
        driver.tapLayout(190 + 207, 162 + 122);
        driver.tapLayout(187, 166);
        assertEquals(5, game.selectedMap().optInt("rule"));
        driver.tapLayout(651, 20);
        // Opening the items dialog on this rule shows only a refusal message.
        assertEquals("夺宝场禁用携带道具。", driver.dialog().spec.message);
        driver.dialog("确定");
        // Item mode itself stays on; the refusal affects only this room, and the battle below
        // starts with no props object at all.
        assertTrue(game.competitiveItemMode);
        driver.tapLayout(659, 559);
        assertEquals(GameActivity.GameView.BATTLE, game.mode);
        assertEquals(5, game.battle.original.rule);
        assertNull(game.battle.props);
    }

    @Test
    public void countdownPreparationAndTierCooldownGateAUse() throws Exception {
        // Prop definitions are loaded from the app's assets, so each cooldown and tier comes from
        // the shipped data.
        Map<Integer, NativePropExecution.Definition> skills =
                new AdventureContent(RuntimeEnvironment.getApplication().getAssets()).skills;
        // A battle on map 1001 from the shared test helper; index 0 below is the first player's
        // cooldown slot.
        Battle battle = BattleTest.battle(1001);
        CompetitiveProps props = new CompetitiveProps(battle, skills);
        battle.props = props;
        NativePropExecution.Definition wind = skills.get(WIND);
        NativePropCooldown cooldown = props.cooldowns[0];
        // Any positive countdown blocks use; only 0 opens it.
        battle.countdown = 1;
        assertFalse(props.use(0, WIND));                     // during the countdown
        battle.countdown = 0;
        assertTrue(props.use(0, WIND));
        // Once a use succeeds, the player is in a preparation window, and even another press of
        // the same item is refused.
        assertFalse(props.use(0, WIND));                     // while preparing, item use is closed
        // After 250 ms of scene time the cast has resolved, and the full cooldown starts from that
        // moment, so the remaining time equals the whole definition value.
        props.tick(250);                                     // resolves: tier 1 cools for 8000 ms
        assertEquals(wind.cooldown, cooldown.remaining(wind, props.sceneMS));
        assertFalse(props.use(0, WIND));
        // The cooldown is per tier, so an item of another tier is still allowed while tier 1 cools
        // down.
        assertTrue(props.use(0, 3702));                      // another tier, game mode 1: allowed in PvP
        props.tick(7999);
        // 8000 − 7999 leaves 1 ms, and the use is still refused; one more ms brings it to 0.
        assertEquals(1, cooldown.remaining(wind, props.sceneMS));
        assertFalse(props.use(0, WIND));
        props.tick(1);
        assertEquals(0, cooldown.remaining(wind, props.sceneMS));
        assertTrue(props.use(0, WIND));
    }
}
