/*
 * Drives the title, the room, the map picker and saving through the real activity, with a restart
 * wherever a choice must outlive the process. One test writes damaged bytes into both save files
 * to check that load fails with a report, and that later changes neither apply nor overwrite
 * either file.
 */
package com.drarario.offline;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.media.MediaPlayer;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;

/** Jobs 1 to 4 and 15: the start, the title, the room, the map picker and the kept world. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h720dp-land-mdpi")
public class StartTest {
    Driver driver;

    @Before
    public void start() {
        // Gives the shadow media player a 1000 ms clip with no preparation delay for any source,
        // so the room's music can be prepared and played.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        driver = new Driver().start();
    }

    @Test
    public void titleEntersTheRoomWithMusicAndOpensHelp() {
        GameActivity.GameView game = driver.game();
        assertEquals(GameActivity.GameView.TITLE, game.mode);
        // The title's help control opens the 游戏帮助 dialog; closing it leaves the title in place.
        driver.tapLayout(558, 506);
        assertEquals("游戏帮助", driver.dialog().spec.title);
        driver.dialog("确定");
        assertEquals(GameActivity.GameView.TITLE, game.mode);
        driver.tapLayout(602, 389);
        // Mode 0 is the room.
        assertEquals(0, game.mode);
        MediaPlayer music = game.music;
        assertNotNull(music);
        assertTrue(music.isPlaying());
        assertTrue(music.isLooping());
    }

    @Test
    public void quitFinishesTheActivity() {
        driver.tapLayout(659, 506);
        assertTrue(driver.activity.isFinishing());
    }

    @Test
    public void roleAndMapChoicesSurviveARestart() {
        driver.tapLayout(602, 389);
        // the roster's third role, then the map picker: mode 比武 (4), its first map
        driver.tapLayout(544 + 2 * 72 + 30, 260);
        driver.tapLayout(259, 523);
        assertTrue(driver.game().mapPicker.active);
        driver.tapLayout(190, 112 + 122 + 50);
        assertEquals(4, driver.game().mapPicker.rule);
        driver.tapLayout(187, 166);
        assertFalse(driver.game().mapPicker.active);
        assertEquals(4, driver.game().selectedMap().optInt("rule"));
        String name = driver.game().mapName();
        driver.restart();
        // After the restart, the chosen role and the map name are read back from the save.
        assertEquals(2, driver.game().chosen);
        assertEquals(name, driver.game().mapName());
    }

    @Test
    public void aPurchaseIsKeptAcrossARestart() throws Exception {
        GameActivity.GameView game = driver.game();
        driver.tapLayout(602, 389);
        driver.tapLayout(48, 20);
        assertEquals(2, game.mode);
        int id = game.systemScreens.visible.get(0);
        // The price is read from the shop data for the selected first tile, so the sugar check
        // does not depend on one value.
        long price = game.localSystems.shop.get(id).getJSONObject("price").getLong("sugar");
        driver.tapLayout(600, 560);
        assertTrue(driver.dialog().spec.message.startsWith("已购买"));
        long sugar = game.localSystems.sugar;
        // Sugar drops by exactly the price.
        assertEquals(GameActivity.GameView.INITIAL_SUGAR - price, sugar);
        // Once the purchase is made, the backup file exists on disk.
        assertTrue(game.worldSave.backup.exists());
        assertTrue(game.worldSave.backup.exists());
        driver.restart();
        assertEquals(sugar, driver.game().localSystems.sugar);
        assertFalse(driver.game().localSystems.inventory.isEmpty());
    }

    @Test
    public void aDamagedSaveAndBackupAreReportedAndKept() throws Exception {
        GameActivity.GameView game = driver.game();
        // Saves twice, the second time with a changed sugar value.
        assertTrue(game.persistWorld());
        game.localSystems.sugar = 1;
        assertTrue(game.persistWorld());
        // A wrapper whose sha256 field cannot be the digest of its payload, written over both
        // files so that neither one loads.
        byte[] damaged = "{\"payload\":\"{}\",\"sha256\":\"0\"}".getBytes(StandardCharsets.UTF_8);
        File current = game.worldSave.current, backup = game.worldSave.backup;
        Files.write(current.toPath(), damaged);
        Files.write(backup.toPath(), damaged);
        driver.restart();
        // The failure is shown as a dialog on start instead of silently starting a new world.
        assertEquals("存档无法读取", driver.dialog().spec.title);
        game = driver.game();
        assertNotNull(game.loadFailure);
        // a change is refused and rolled back, and neither file is written over
        driver.dialog("确定");
        driver.tapLayout(602, 389);
        driver.tapLayout(48, 20);
        long sugar = game.localSystems.sugar;
        driver.tapLayout(600, 560);
        // While the load has failed, a purchase shows no dialog and leaves sugar unchanged.
        assertNull(driver.dialog());
        assertEquals(sugar, game.localSystems.sugar);
        // Byte-for-byte checks show that both damaged files are left exactly as written.
        assertArrayEquals(damaged, Files.readAllBytes(current.toPath()));
        assertArrayEquals(damaged, Files.readAllBytes(backup.toPath()));
    }
}
