/*
 * Tests the room's system screens (shop, bag, crafting, pets, forge and tasks) by tapping layout
 * points and reading OfflineSystems. Most tests end with a restart to show that the change was
 * saved. Items are given straight into the data with give, or added to its fields, to set up each
 * case. After each restart the fields are bound again to the new activity. Two tests call
 * WorldSave directly: a save that cannot be written must roll back the change, and restore must
 * reject each invalid snapshot without touching the systems.
 */
package com.drarario.offline;

import static org.junit.Assert.*;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** Jobs 5 to 10: shop, bag, crafting, pets, forge and tasks, from the room's nav buttons. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h720dp-land-mdpi")
@GraphicsMode(GraphicsMode.Mode.LEGACY)
public class SystemScreensTest {
    Driver driver;
    GameActivity.GameView game;
    OfflineSystems data;

    @Before
    public void start() { driver = new Driver().start(); bind(); }

    /**
     * The view and the data are read from the current activity; a restart makes new ones, so the
     * fields must be read again.
     */
    void bind() { game = driver.game(); data = game.localSystems; }

    void restart() { driver.restart(); bind(); }

    /**
     * Takes (id, quantity) pairs; for example, give(3201, 2) adds two of 3201. An odd count of
     * arguments throws.
     */
    void give(int... pairs) { for (int i = 0; i < pairs.length; i += 2) data.add(pairs[i], pairs[i + 1]); }

    /** Into the room if needed, then nav button i: 商城 背包 合成 宠物 锻造 任务. */
    void nav(int i) {
        // The room is mode 0, and the nav buttons sit only there.
        if (game.mode != 0) driver.tapLayout(602, 389);
        // Buttons are 82 units apart, so nav(5), the task screen, taps x = 458.
        driver.tapLayout(48 + i * 82, 20);
    }

    /** Taps the grid panel of an entry, paging to it first. */
    void pick(int id) {
        SystemScreens s = game.systemScreens;
        int index = s.visible.indexOf(id);
        assertTrue(index >= 0);
        while (s.page < index / 16) driver.tapLayout(359, 559);
        // Four columns 99 apart and rows 111 apart: index 21 sits on page 1, slot 5, column 1 and
        // row 1, at (164, 241).
        driver.tapLayout(65 + index % 16 % 4 * 99, 130 + index % 16 / 4 * 111);
        assertEquals(index, s.selection);
    }

    /** The action button; returns the result dialog's message and closes it. */
    String act() { driver.tapLayout(600, 560); return ok(); }

    String ok() {
        OriginalDialog dialog = driver.dialog();
        assertNotNull(dialog);
        driver.dialog("确定");
        // The message is read from the spec captured before the dialog was closed.
        return dialog.spec.message;
    }

    /** Whether the view draws the art of this path. */
    boolean drawn(String path) {
        ArrayList<Bitmap> bitmaps = new ArrayList<>();
        // A Canvas subclass records each Bitmap passed to this drawBitmap overload; calls through
        // other overloads are not recorded.
        game.draw(new Canvas() {
            @Override public void drawBitmap(Bitmap b, Rect from, RectF to, Paint p) { bitmaps.add(b); }
        });
        Bitmap art = game.originalArt.image(game.originalArt.info(path));
        assertNotNull(path, art);
        // Compared by reference, so the match holds only if the view drew the very Bitmap that the
        // art cache returned for this path.
        return bitmaps.stream().anyMatch(b -> b == art);
    }

    @Test
    public void shopFiltersBuysAndRefusesWhatIsTooDear() {
        nav(0);
        SystemScreens screens = game.systemScreens;
        driver.tapLayout(284, 60); // strip: 帽子
        // The 帽子 strip filter leaves shop entries 5, 6 and 7.
        assertEquals(List.of(5, 6, 7), screens.visible);
        pick(5);
        assertEquals("已购买：草莓小帽", act());
        assertEquals(4200, data.sugar);
        pick(7);
        // A refused purchase keeps sugar at 4200.
        assertTrue(act().startsWith("糖币不足"));
        assertEquals(4200, data.sugar);
        driver.tapLayout(520, 68);
        driver.dialog("宠物卡");
        assertEquals(List.of(21, 22, 23, 24), screens.visible);
        assertEquals(1, screens.categoryPage);
        pick(21);
        assertEquals("已购买：糖糖兔宠物卡", act());
        // The pet card took 2000 sugar, from 4200 to 2200.
        assertEquals(2200, data.sugar);
        // Shop entries 5 and 21 land in the bag as item ids 2101 and 3101.
        assertEquals("{2101=1, 3101=1}", data.inventory.toString());
        driver.tapLayout(31, 60); // the strip's first page, then 全部
        driver.tapLayout(80, 60);
        // With 全部 chosen, all 45 shop entries are visible again.
        assertEquals(45, screens.visible.size());
        restart();
        assertEquals(2200, data.sugar);
        assertEquals("{2101=1, 3101=1}", data.inventory.toString());
    }

    @Test
    public void bagEquipsUsesCardFeedsTeachesAndLearns() {
        give(2101, 1, 2401, 1, 3101, 1, 3201, 2, 3301, 1, 3401, 1);
        nav(1);
        pick(2101);
        // Choosing an equipped item again takes it off: the cap goes on, the glasses go on, then
        // the cap comes off, leaving only the eye slot.
        assertEquals("已装备：草莓小帽", act());
        pick(2401);
        assertEquals("已装备：圆框眼镜", act());
        pick(2101);
        assertEquals("已卸下：草莓小帽", act());
        assertEquals("{eye=2401}", data.equipment.toString());
        pick(3101);
        assertEquals("已领养：糖糖兔", act());
        // Using the pet card hatches a pet, and the new pet at index 0 becomes the active one.
        assertEquals(0, data.activePet);
        pick(3201);
        assertTrue(act().startsWith("喂养完成"));
        pick(3301);
        assertEquals("宠物已学会：勇气守护", act());
        pick(3401);
        assertEquals("已学会：糖霜王冠", act());
        // Equipped and unequipped clothes stay in the bag, while the card, the skill book and one
        // of the two feeds are used up.
        assertEquals("{2101=1, 2401=1, 3201=1, 3401=1}", data.inventory.toString());
        // Back to the room, where drawn() checks what the equipment slot and the portrait draw.
        driver.tapLayout(706, 68);
        // the room's equipment slot and portrait show the glasses, not the cap
        assertTrue(drawn("res/uires/icon/eye/eye1.img"));
        assertTrue(drawn("object/eye/eye1_stand.img"));
        assertFalse(drawn("res/uires/icon/cap/cap1.img"));
        assertFalse(drawn("object/cap/cap1_stand.img"));
        restart();
        assertEquals("{eye=2401}", data.equipment.toString());
        JSONObject pet = data.pets.get(0);
        // One feed gave 30 experience, and the taught skill is saved as 49.
        assertEquals(30, pet.optInt("experience"));
        assertEquals("[49]", pet.optJSONArray("skills").toString());
        assertEquals("[3401]", data.learnedRecipes.toString());
    }

    @Test
    public void craftingNeedsALearnedBookAndMaterials() {
        give(3401, 1, 3501, 4, 3502, 2);
        nav(2);
        // Without a learned book, crafting stops at the first check and reports the book.
        assertEquals("请先在背包中学习配方书：糖霜王冠配方", act());
        data.learnedRecipes.add(3401);
        // The message gives held/needed counts, 4/5, and the failed attempt takes nothing.
        assertEquals("材料不足：糖晶碎片（4/5）", act());
        assertEquals("{3401=1, 3501=4, 3502=2}", data.inventory.toString());
        data.add(3501, 1);
        assertEquals("合成成功：糖霜王冠", act());
        // A success turns the materials into 2104 and keeps the recipe book.
        assertEquals("{2104=1, 3401=1}", data.inventory.toString());
        restart();
        assertEquals("{2104=1, 3401=1}", data.inventory.toString());
    }

    @Test
    public void petsGoToBattleRestAndAreRenamed() {
        give(3101, 1, 3102, 1);
        data.hatch(3101);
        data.hatch(3102);
        nav(3);
        assertEquals("已设置出战宠物：糖糖兔", act());
        assertEquals(0, data.activePet);
        // The same action toggles the first pet between battle and rest; resting sets the active
        // index to -1.
        assertEquals("宠物开始休息", act());
        assertEquals(-1, data.activePet);
        driver.tapLayout(520, 68);
        // A name of only spaces is refused with the length rule, and the old name stays.
        driver.type("  ");
        driver.dialog("确定");
        assertEquals("宠物名最多 6 个汉字或 12 个英文字母", ok());
        assertEquals("糖糖兔", data.pets.get(0).optString("name"));
        driver.tapLayout(520, 68);
        driver.type("小白");
        driver.dialog("确定");
        assertEquals("已更名：小白", ok());
        restart();
        assertEquals("小白", data.pets.get(0).optString("name"));
    }

    @Test
    public void forgeSpendsACrystalSplitsAndRevertsWithGems() throws Exception {
        give(2101, 1, 3601, 1);
        nav(4);
        driver.tapLayout(490, 560);
        driver.dialog("初级锻造水晶");
        String forged = ok();
        // The forge outcome is random, so either message is accepted, and the forged entry matches
        // whichever came out.
        assertTrue(forged, forged.startsWith("锻造成功") || forged.startsWith("锻造失败"));
        assertEquals(forged.startsWith("锻造成功"), data.forged.containsKey(2101));
        // The crystal is spent on success and on failure alike.
        assertEquals(0, data.count(3601));
        driver.tapLayout(490, 560);
        assertEquals("背包中没有锻造水晶，可前往商城购买。", ok());
        // A forged state is set straight into the data, so that the split and the revert below do
        // not depend on chance.
        data.forged.put(2101, new JSONObject("{\"effect\":2,\"color\":3}"));
        driver.tapLayout(610, 560);
        driver.dialog("确定");
        assertEquals("材料不足：璀璨宝石（0/50）", ok());
        assertEquals(3, data.forged.get(2101).optInt("color"));
        // 75 gems against a cost of 50 leave 25, as checked after the restart.
        data.add(3611, 75);
        driver.tapLayout(610, 560);
        driver.dialog("确定");
        assertEquals("颜色已分离，光效保留：草莓小帽", ok());
        restart();
        // The split clears the colour to 0 and keeps the effect.
        assertEquals("{\"effect\":2,\"color\":0}", data.forged.get(2101).toString());
        assertEquals(25, data.count(3611));
        nav(4);
        driver.tapLayout(730, 560);
        driver.dialog("确定");
        assertEquals("已还原原始装扮：草莓小帽", ok());
        assertTrue(data.forged.isEmpty());
        // Reverting removes the forged entry and also leaves no gems out of the 25.
        assertEquals(0, data.count(3611));
    }

    @Test
    public void tasksAreListedAcceptedClaimedAndAbandoned() throws Exception {
        nav(5);
        TaskScreens screen = game.taskScreens;
        NativeTasks tasks = data.taskSystem;
        driver.tapLayout(278, 33);
        // The toggle lists every task definition in key order; a second tap turns it back off.
        assertTrue(screen.all);
        assertEquals(new ArrayList<>(tasks.definitions.keySet()), screen.visible);
        driver.tapLayout(278, 33);
        // Rows are 73 units apart, starting at y = 102 for the first row.
        driver.tapLayout(178, 248); // the third row: 玫瑰传情
        driver.tapLayout(500, 550);
        assertEquals("已接取：玫瑰传情", ok());
        driver.tapLayout(500, 550);
        assertEquals("找回玫瑰 0 / 2 朵\n剩余时间 60 分钟", ok());
        // Grants the task item straight into the task system, so the claim below can succeed.
        tasks.grantItem(96, 2); // as if found in battle
        driver.tapLayout(500, 550);
        // Claiming pays points, reputation and 10 gems, and takes the two task items back out.
        assertEquals("已领取：积分 200、声望 20、璀璨宝石 ×10", ok());
        assertEquals(200, data.points);
        assertEquals(20, data.tasks.optLong("reputation"));
        assertEquals(10, data.count(3611));
        assertEquals(0, tasks.itemCount(96));
        driver.tapLayout(178, 102); // the first row: 初来乍到
        driver.tapLayout(500, 550);
        assertEquals("已接取：初来乍到", ok());
        driver.tapLayout(715, 550);
        assertEquals("放弃这项任务？", driver.dialog().spec.title);
        driver.dialog("放弃");
        assertEquals("已放弃任务，现有物品保留", ok());
        restart();
        assertEquals(200, data.points);
        // Task 3 counts as claimed once after the restart, and the abandoned task 1 is no longer
        // active.
        assertEquals(1, data.taskSystem.claimed(3));
        assertFalse(data.tasks.getJSONObject("active").has("1"));
    }

    @Test
    public void aFailedSaveRollsBackPurchaseAndTask() {
        // a directory the new save cannot be renamed over
        assertTrue(new File(game.worldSave.current, "blocker").mkdirs());
        nav(0);
        driver.tapLayout(600, 560);
        // The purchase shows no dialog, and sugar and the bag stay as they were before the save
        // failed.
        assertNull(driver.dialog());
        assertEquals(GameActivity.GameView.INITIAL_SUGAR, data.sugar);
        assertTrue(data.inventory.isEmpty());
        driver.tapLayout(706, 68);
        nav(5);
        driver.tapLayout(500, 550);
        assertNull(driver.dialog());
        // Accepting a task is rolled back the same way, leaving no active task.
        assertNull(data.taskSystem.active());
        // While the blocking directory exists, every later save also fails.
        assertFalse(game.persistWorld());
    }

    /**
     * A mutation of a snapshot's JSON; it may throw, as the org.json accessors do.
     */
    interface Change { void apply(JSONObject save) throws Exception; }

    @Test
    public void restoreRejectsInvalidSavesAndKeepsTheSystems() throws Exception {
        give(2101, 1, 3401, 1, 3101, 1);
        data.learnedRecipes.add(3401);
        data.equip(2101);
        data.hatch(3101);
        data.forged.put(2101, new JSONObject("{\"effect\":1,\"color\":2}"));
        WorldSave save = game.worldSave;
        // The string form of the snapshot is the baseline that every rejected restore must leave
        // unchanged.
        String before = save.snapshot(data).toString();
        // A valid change is accepted and applied, so the rejections below are not because restore
        // refuses everything.
        save.restore(new JSONObject(before).put("sugar", 1), data);
        assertEquals(1, data.sugar);
        save.restore(new JSONObject(before), data);
        Change[] invalid = {
            s -> s.getJSONObject("equipment").put("eye", 2401),
            s -> s.getJSONArray("inventory").put(new JSONObject().put("id", 2101).put("quantity", 1)),
            s -> s.getJSONArray("pets").getJSONObject(0).put("mood", 101),
            s -> s.getJSONArray("pets").getJSONObject(0).put("skills", new JSONArray("[49,49]")),
            s -> s.put("active_pet", 1),
            s -> s.getJSONObject("forged").getJSONObject("2101").put("effect", 4),
            s -> s.getJSONObject("forged").put("2201", new JSONObject("{\"effect\":0,\"color\":1}")),
            s -> s.getJSONArray("learned_recipes").put(3402),
            s -> s.getJSONObject("tasks").put("claimed", new JSONObject("{\"1\":2}")),
        };
        for (int i = 0; i < invalid.length; i++) {
            JSONObject bad = new JSONObject(before);
            invalid[i].apply(bad);
            // Each change breaks one field of an otherwise valid snapshot, for example an
            // active_pet of 1 when only pet 0 exists, and each one must throw.
            assertThrows("change " + i, Exception.class, () -> save.restore(bad, data));
            // After each rejection the systems still give the same snapshot, so nothing was partly
            // applied.
            assertEquals("change " + i, before, save.snapshot(data).toString());
        }
    }

    @Test
    public void tasksExpireRefuseIncompleteClaimsAndCheckEligibility() throws Exception {
        NativeTasks tasks = data.taskSystem;
        long now = System.currentTimeMillis(), week = 7 * 86_400_000L;
        // a 60-minute task accepted 61 minutes ago is over, roses or not
        tasks.accept(3, now - 61 * 60_000L);
        tasks.grantItem(96, 2);
        // Even with both roses held, the expired task cannot be claimed.
        assertEquals("尚未满足任务条件", tasks.claim(3, now));
        nav(5);
        assertEquals("已超时", game.taskScreens.stateLabel(3, now));
        driver.tapLayout(178, 248);
        driver.tapLayout(500, 550);
        // On screen, the expired task's claim button shows how to recover instead of paying.
        assertEquals("已超过原版时限，可放弃后重新接取", ok());
        assertEquals(0, tasks.claimed(3));
        // no pay before completion; task 2 counts wins on map 1001 only
        tasks.accept(1, now);
        String state = data.tasks.toString();
        assertEquals("尚未满足任务条件", tasks.claim(1, now));
        // A refused claim leaves the task JSON and the points as they were.
        assertEquals(state, data.tasks.toString());
        assertEquals(0, data.points);
        tasks.accept(2, now);
        // A win on map 1002 does not count for task 2; the next win, on 1001, completes it.
        tasks.recordMatch(1, 1002, true, now);
        assertFalse(tasks.complete(2, now));
        tasks.recordMatch(1, 1001, true, now);
        // the 7-day footprint then leaves bag and outfit
        assertTrue(tasks.claim(2, now).startsWith("已领取"));
        data.equip(2702);
        // One ms before the week ends, the timed award stays; at exactly now + week it leaves the
        // bag and the equipment, and its record is removed.
        tasks.expire(now + week - 1);
        assertEquals(1, data.count(2702));
        tasks.expire(now + week);
        assertEquals(0, data.count(2702));
        assertTrue(data.equipment.isEmpty());
        assertFalse(data.tasks.has("timed_awards"));
        // task 4 may be claimed 3 times
        data.tasks.getJSONObject("claimed").put("4", 3);
        // With the limit of 3 claims reached, accepting is refused and no state is created.
        assertEquals("已达到原版任务完成次数", tasks.accept(4, now));
        assertNull(tasks.state(4));
    }
}
