/*
 * Runs a modal picker with two screens: a grid of game modes, then a paged grid of maps for the
 * chosen rule. Drawing happens in an 800x600 layout that is scaled by 1.2 and centered over a
 * 960-wide area of logicalWidth, and touch maps raw points back through the same transform.
 * Picking a map writes game.map or game.adventureRoute, saves, and closes.
 */
package com.drarario.offline;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;

import java.util.ArrayList;

import org.json.JSONObject;

final class MapPicker {
    final GameActivity.GameView game;
    final ResourceArt art;
    final SystemScreens ui;
    boolean active;
    /**
     * 0 means the mode grid is showing; any other value is the rule whose maps fill entries, and
     * page counts groups of nine entries.
     */
    int rule;
    int page;
    final ArrayList<JSONObject> entries = new ArrayList<JSONObject>();
    /**
     * BUTTONS runs parallel to RULES and names each mode's button image; a null entry is drawn as
     * a plain text button.
     */
    static final int[] RULES = {1, 2, 3, 4, 5, 6, 13, 8, 12}; static final String[] BUTTONS = {null, "bomb", "bun", "match", "treasure", "sculpture", "tank", "box", "pve"};
    MapPicker(GameActivity.GameView game) { this.game = game; art = game.originalArt; ui = game.systemScreens; }
    void modes() { active = true; rule = 0; page = 0; game.releaseTouches(); game.invalidate(); }
    void maps(int selectedRule) {
        active = true;
        rule = selectedRule;
        page = 0;
        entries.clear();
        // Rule 12 lists adventure routes and uses each route's first map for the thumbnail and
        // name, so an entry's index equals its route index.
        if (rule == 12) {
            for (int[] route : game.adventureContent.routes) {
                entries.add(game.originalCatalog.map(route[0]));
            }
        } else {
            for (JSONObject candidate : game.originalMaps) {
                if (candidate.optInt("rule") == rule) entries.add(candidate);
            }
        }
        // The picker opens on the page that holds the selected map; with 20 entries and the
        // selection at index 13, page becomes 13 / 9 = 1.
        for (int index = 0; index < entries.size(); index++) {
            if (entries.get(index).optInt("id") == game.selectedMap().optInt("id")) {
                page = index / 9;
            }
        }
        game.invalidate();
    }
    void close() { active = false; game.invalidate(); }
    void draw(Canvas c) {
        c.save(); c.translate((game.logicalWidth - 960) / 2f, 0); c.scale(1.2f, 1.2f);
        // The overlay is widened in scaled units so it also covers the margins to the left and
        // right of the layout.
        Paint overlay = new Paint(); overlay.setColor(0x99031727); c.drawRect(-(game.logicalWidth - 960) / 2f / 1.2f, 0, 800 + (game.logicalWidth - 960) / 2f / 1.2f, 600, overlay);
        OriginalUi.stretch(art, c, "object/ui/common/dlg_msgbox.img", 54, 35, 692, 530, 28); Bitmap atlas = art.image(art.info("object/ui/common/dlg_msgbox.img"));
        if (atlas != null) c.drawBitmap(atlas, new Rect(220, 27, 280, 59), new RectF(78, 61, 722, 94), art.paint); if (atlas != null) c.drawBitmap(atlas, new Rect(29, 70, 337, 225), new RectF(80, 111, 720, 484), art.paint);
        ui.text(c, rule == 0 ? "选择游戏模式" : OriginalCatalog.ruleName(rule) + " · 选择地图", 400, 81, 19, -1, true, Paint.Align.CENTER); art.fit(c, "object/ui/common/btn_cross.img", 707, 54, 25, 25, 0);
        if (rule == 0) for (int i = 0; i < RULES.length; i++) { float x = 97 + i % 3 * 207, y = 124 + i / 3 * 122; if (BUTTONS[i] == null) OriginalUi.button(art, c, x, y, 186, 54, "普通对战", ui.paint); else art.fit(c, "object/ui/room/map/btn_" + BUTTONS[i] + ".img", x, y, 186, 54, 0); } else for (int i = 0; i < 9 && page * 9 + i < entries.size(); i++) { JSONObject item = entries.get(page * 9 + i); float x = 91 + i % 3 * 213, y = 110 + i / 3 * 122; boolean selected = game.selectedMap().optInt("id") == item.optInt("id"); ui.panel(c, x, y, 193, 112, selected ? 0xFF176AA0 : 0xFF164B6A, selected ? 0xFFFFD54D : 0xFF79CDE4); art.fit(c, "map/" + item.optString("thumbnail"), x + 7, y + 5, 179, 75, 0); ui.label(c, item.optString("name"), x + 8, y + 95, 178, 13, -1); ui.text(c, (rule == 12 ? game.adventureContent.routes.get(page * 9 + i).length + "关" : item.optInt("player_limit") + "人"), x + 180, y + 108, 10, 0xFFA7E6F4, false, Paint.Align.RIGHT); }
        // The page count is a ceiling divide: 10 entries give (10 + 8) / 9 = 2, and an empty list
        // still shows one page.
        if (rule != 0) { art.fit(c, "object/ui/common/btn_left.img", 227, 493, 33, 35, 0); art.fit(c, "object/ui/common/btn_right.img", 538, 493, 33, 35, 0); ui.text(c, (page + 1) + " / " + Math.max(1, (entries.size() + 8) / 9), 400, 516, 16, 0xFF185B7E, true, Paint.Align.CENTER); }
        OriginalUi.button(art, c, rule == 0 ? 348 : 91, 491, 105, 37, rule == 0 ? "返回房间" : "选择模式", ui.paint);
        c.restore();
    }
    boolean touch(float rawX, float rawY) {
        // Inverts the draw transform; with logicalWidth 1200 the offset is 120, so a raw x of 960
        // maps to 700.
        float x = (rawX - (game.logicalWidth - 960) / 2f) / 1.2f, y = rawY / 1.2f;
        if (ui.hit(x, y, 703, 48, 36, 38)) { close(); return true; }
        // Mode hit boxes are larger than the drawn 186x54 buttons, and every touch on the mode
        // grid is consumed.
        if (rule == 0) { for (int i = 0; i < RULES.length; i++) if (ui.hit(x, y, 90 + i % 3 * 207, 112 + i / 3 * 122, 200, 105)) { maps(RULES[i]); game.effect(game.clickSound); return true; } if (ui.hit(x, y, 339, 484, 125, 51)) close(); return true; }
        if (ui.hit(x, y, 81, 485, 125, 49)) { modes(); return true; }
        // floorMod wraps paging, so going left from page 0 lands on the last page.
        if (ui.hit(x, y, 213, 485, 60, 49)) { page = Math.floorMod(page - 1, Math.max(1, (entries.size() + 8) / 9)); return true; }
        if (ui.hit(x, y, 525, 485, 60, 49)) { page = Math.floorMod(page + 1, Math.max(1, (entries.size() + 8) / 9)); return true; }
        // Cells past the last entry end the scan. A normal map clears adventureRoute and sets
        // game.map to the index in originalMaps with the same id, leaving it unchanged if none
        // matches. An adventure pick stores index + 1, so 0 means no route.
        for (int i = 0; i < 9; i++) { int index = page * 9 + i; if (index >= entries.size()) return true; if (ui.hit(x, y, 91 + i % 3 * 213, 110 + i / 3 * 122, 193, 112)) { JSONObject selected = entries.get(index); if (rule != 12) { game.adventureRoute = 0; for (int map = 0; map < game.originalMaps.size(); map++) if (game.originalMaps.get(map).optInt("id") == selected.optInt("id")) { game.map = map; break; } } else game.adventureRoute = index + 1; game.save(); game.effect(game.clickSound); close(); return true; } }
        return true;
    }
}
