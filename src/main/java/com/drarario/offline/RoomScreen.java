/*
 * Draws the offline room screen and maps taps on it back to actions. Both draw and touch work in
 * an 800x600 design space that is scaled by 1.2 and centred horizontally, so every hit rectangle
 * in touch must stay aligned with the art drawn at the same coordinates in draw. The screen reads
 * and writes shared state on GameView (chosen role, difficulty, audio, selected map) and saves
 * after changes. The page field is the screen's own state for the three-role carousel.
 */
package com.drarario.offline;

import android.graphics.Canvas;
import android.graphics.Paint;

import org.json.JSONObject;

final class RoomScreen {
    final GameActivity.GameView game;
    final ResourceArt art;
    final SystemScreens ui;
    int page;

    RoomScreen(GameActivity.GameView game) {
        // The starting page is chosen / 3, so the carousel opens on the page that holds the
        // current role; chosen 7 gives page 2, which shows roles 6 to 8.
        this.game = game; art = game.originalArt; ui = game.systemScreens; page = game.chosen / 3;
    }

    void draw(Canvas c) {
        // 800 design pixels times 1.2 is 960, so the offset (logicalWidth - 960) / 2 centres the
        // scaled area; touch undoes the same transform.
        c.save(); c.translate((game.logicalWidth - 960) / 2f, 0); c.scale(1.2f, 1.2f);
        art.fit(c, "object/ui/bg/bg_room.img", 0, 0, 800, 600, 0);
        String[] nav = {"商城", "背包", "合成", "宠物", "锻造", "任务"};
        String[] icon = {"object/ui/guidebar/btn_shop.img", "object/ui/room/btn_storage.img", null,
                "object/ui/guidebar/btn_pet.img", null, "object/ui/guidebar/btn_task.img"};
        // Entries with an icon path use that art; null entries fall back to a text button in the
        // same 82-pixel column.
        for (int i = 0; i < nav.length; i++) {
            if (icon[i] != null) art.fit(c, icon[i], 10 + i * 82, 3, 76, 34, 0);
            else ui.button(c, 10 + i * 82, 5, 76, 31, nav[i]);
        }
        // An adventure route takes precedence over map rule 5, which takes precedence over the
        // competitive item flag.
        ui.button(c, 516, 5, 270, 31, game.adventureRoute > 0 ? "探险携带道具"
                : game.selectedMap().optInt("rule") == 5 ? "夺宝场 · 携带道具禁用"
                : game.competitiveItemMode ? "道具场 · 携带道具设置" : "无道具场 · 点击设置");
        JSONObject map = game.selectedMap();
        ui.text(c, "QQ堂 · 离线房间    " + OriginalCatalog.ruleName(map.optInt("rule")), 17, 72, 15, 0xffffffff, true);
        // Slots beyond the map's player limit are shown closed.
        int allowed = game.adventureRoute > 0 ? 1 : map.optInt("player_limit");
        for (int i = 0; i < 8; i++) {
            // Slots form a 4x2 grid, so slot 5 sits at x = 13 + 1 * 123 = 136 and y = 104 + 1 *
            // 180 = 284.
            float x = 13 + (i % 4) * 123, y = 104 + (i / 4) * 180;
            art.fit(c, i < 4 ? "object/ui/room/btn_playerup.img" : "object/ui/room/btn_playerdown.img", x, y, 120, 145, 0);
            if (i >= allowed) {
                art.fit(c, "object/ui/room/img_roomstop.img", x + 25, y + 48, 68, 68, 0);
                continue;
            }
            // Slot 0 is the player and gets an animated portrait; every other open slot shows the
            // random-character icon and a ready marker.
            if (i == 0) game.characterArt.portrait(c, Battle.ROLE_IDS[game.chosen], (int) (game.decorativeTime * 4), x + 57, y + 121, 1.05f);
            else art.fit(c, "object/ui/room/char/icon_random.img", x + 27, y + 45, 65, 65, 0);
            if (i == 0) {
                game.characterArt.namecard(c, x + 6, y + 4, 109, 28, (int) (game.decorativeTime * 6));
                art.fit(c, "object/ui/room/img_master.img", x + 5, y + 83, 24, 24, 0);
            }
            ui.text(c, i == 0 ? "我的角色" : "电脑 " + i, x + 60, y + 29, 14, 0xffedfbff, true, Paint.Align.CENTER);
            ui.text(c, i == 0 ? "房主" : "已准备", x + 60, y + 161, 12, i == 0 ? 0xffffde6a : 0xffc7f6ff, true, Paint.Align.CENTER);
            if (i > 0) art.fit(c, "object/ui/room/img_ready.img", x + 96, y + 77, 17, 39, 0);
        }
        art.fit(c, "map/" + map.optString("thumbnail"), 18, 501, 62, 46, 0);
        ui.label(c, game.mapName(), 89, 524, 277, 16, 0xffffffff);
        art.fit(c, "object/ui/room/btn_selmap.img", 387, 505, 109, 39, 0);
        ui.button(c, 14, 550, 155, 34, game.adventureRoute > 0 ? "原版探险难度"
                : game.difficulty == 0 ? "电脑：轻松" : "电脑：普通");
        ui.button(c, 180, 550, 112, 34, game.audio ? "声音：开" : "声音：关");
        ui.text(c, "胜场 " + game.wins + " / " + game.rounds + "   糖币 " + game.localSystems.sugar, 308, 573, 13,
                0xffffffff, false);
        // Roles without a mapped illustration get an animated portrait instead.
        String illustration = illustration(Battle.ROLE_IDS[game.chosen]);
        if (illustration != null) art.fit(c, "object/ui/room/char/" + illustration + ".img", 520, 52, 109, 125, 0);
        else game.characterArt.portrait(c, Battle.ROLE_IDS[game.chosen], (int) (game.decorativeTime * 4), 574, 174, 1.1f);
        if (game.roleNames[game.chosen] != null) game.drawSprite(c, game.roleNames[game.chosen], 0, 0, 709, 90, 1.2f, 255);
        int[] profile = Battle.PROFILES[game.chosen];
        ui.text(c, "糖泡  " + profile[0] + " / " + profile[1], 642, 122, 15, 0xff28617f, true);
        ui.text(c, "威力  " + profile[2] + " / " + profile[3], 642, 146, 15, 0xff28617f, true);
        ui.text(c, "速度  " + profile[4] + " / " + profile[5], 642, 170, 15, 0xff28617f, true);

        for (int slot = 0; slot < 3; slot++) {
            // The last page may be partial, so the loop stops at the first index past the role
            // list.
            int role = page * 3 + slot;
            if (role >= Battle.ROLE_IDS.length) break;
            float x = 546 + slot * 72;
            if (role == game.chosen) ui.panel(c, x - 1, 221, 68, 96, 0x50ffd968, 0xffffe99a);
            game.characterArt.draw(c, Battle.ROLE_IDS[role], "stand", 0, (int) (game.decorativeTime * 4),
                    x + 32, 293, .8f, role == game.chosen, 255);
            if (game.roleNames[role] != null) game.drawSprite(c, game.roleNames[role], 0, 0, x + 32, 314, .9f, 255);
        }
        // Equipment slots: three in the upper row and four in the lower row.
        String[] slots = {"cap", "cladorn", "npack", "fpack", "eye", "bomb", "footprint"};
        for (int slot = 0; slot < slots.length; slot++) {
            Integer owned = game.localSystems.equipment.get(slots[slot]);
            // Empty equipment slots are skipped; a filled slot holds the key used to look the item
            // up in items.
            if (owned == null) continue;
            // Slots 0 to 2 start at x 593 in the top row and slots 3 to 6 start at x 532 in the
            // row below, so slot 4 lands at 532 + 61 = 593, y 445.
            float ex = slot < 3 ? 593 + slot * 61 : 532 + (slot - 3) * 61;
            float ey = slot < 3 ? 389 : 445;
            art.fit(c, game.localSystems.iconPath(game.localSystems.items.get(owned), art), ex + 5, ey + 3, 46, 46, 0);
        }
        ui.text(c, "Lv." + NativeProgression.degree(game.localSystems.points) + " "
                + NativeProgression.title(game.localSystems.points) + " · " + game.localSystems.points,
                532, 521, 13, 0xff28617f, true);
        art.fit(c, "object/ui/room/btn_start.img", 603, 531, 114, 54, 0);
        c.restore();
    }

    /**
     * Maps a role id to an illustration file name; ids not listed, such as 10, return null, and
     * draw then falls back to a portrait.
     */
    String illustration(int id) {
        switch (id) {
            case 1: return "xwk"; case 2: return "tt"; case 3: return "xq"; case 4: return "cl";
            case 5: return "bbl"; case 6: return "hy"; case 7: return "mly"; case 8: return "hwz";
            case 9: return "ge"; case 11: return "kl"; case 13: return "nz"; case 14: return "wll";
            case 15: return "yy"; case 18: return "yd"; default: return null;
        }
    }

    boolean touch(float rawX, float rawY) {
        // This is the inverse of the draw transform: with logicalWidth 1200 the offset is 120, so
        // raw x 720 maps to (720 - 120) / 1.2 = 500.
        float x = (rawX - (game.logicalWidth - 960) / 2f) / 1.2f, y = rawY / 1.2f;
        for (int i = 0; i < 6; i++) {
            if (ui.hit(x, y, 10 + i * 82, 5, 76, 31)) {
                // The sixth nav entry opens the task screen; the other five pass their index to
                // the system screens.
                if (i == 5) game.taskScreens.open();
                else game.systemScreens.open(i);
                return true;
            }
        }
        if (ui.hit(x, y, 516, 5, 270, 31)) { game.chooseCarriedItems(); return true; }
        // This rectangle spans the map thumbnail, the map name and the select button.
        if (ui.hit(x, y, 14, 503, 490, 41)) { game.chooseMap(); return true; }
        if (ui.hit(x, y, 14, 550, 155, 34)) {
            // Difficulty flips between 0 and 1 only outside adventure mode, but the game is saved
            // either way.
            if (game.adventureRoute == 0) game.difficulty = 1 - game.difficulty; game.save(); return true;
        }
        if (ui.hit(x, y, 180, 550, 112, 34)) {
            game.audio = !game.audio; game.save();
            if (game.music != null) { if (game.audio) game.music.start(); else game.music.pause(); }
            return true;
        }
        if (ui.hit(x, y, 532, 535, 254, 48)) { game.effect(game.clickSound); game.startBattle(); return true; }
        // (len + 2) / 3 rounds up to whole pages; with 10 roles that gives 4 pages, and floorMod
        // turns page 0 - 1 into 3.
        if (ui.hit(x, y, 518, 210, 26, 113)) { page = Math.floorMod(page - 1, (Battle.ROLE_IDS.length + 2) / 3); return true; }
        if (ui.hit(x, y, 769, 210, 25, 113)) { page = (page + 1) % ((Battle.ROLE_IDS.length + 2) / 3); return true; }
        for (int slot = 0; slot < 3; slot++) {
            // The bounds check keeps empty cells on a partial last page from selecting a role that
            // does not exist.
            if (page * 3 + slot < Battle.ROLE_IDS.length
                    && ui.hit(x, y, 544 + slot * 72, 218, 70, 103)) {
                game.chosen = page * 3 + slot; game.effect(game.clickSound); game.save(); return true;
            }
        }
        // Taps on the equipment area open the same system screen as the second nav button.
        if (ui.hit(x, y, 524, 374, 263, 136)) { game.systemScreens.open(1); return true; }
        // Every tap is reported as handled, even one that hits nothing.
        return true;
    }
}
