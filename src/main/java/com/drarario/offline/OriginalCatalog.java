/*
 * Loads the offline map catalog from bundled assets, turns individual map files into battle
 * layouts, and draws map elements. The constructor parses catalog.json once, keeping the element
 * table and the full map list. ordinary() and restored() filter that list into the order maps are
 * offered in. load() reads one map file and builds a Layout from it, passing in the element table.
 * drawTile() renders one element, first through the optional ResourceArt and otherwise from a
 * bundled image that is decoded once and then kept in a small cache.
 */
package com.drarario.offline;

import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.LruCache;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/** Original map/element JSON reader. */
final class OriginalCatalog {
    final AssetManager assets;
    final JSONObject elements;
    /**
     * LruCache with the default sizeOf counts entries, so at most 64 decoded tile bitmaps are
     * kept, keyed by element id.
     */
    final LruCache<Integer, Bitmap> images = new LruCache<Integer, Bitmap>(64);
    /**
     * The constructor leaves this null; while it is null, drawTile uses only the bundled tile
     * images.
     */
    ResourceArt art;
    final ArrayList<JSONObject> maps = new ArrayList<JSONObject>();

    /**
     * Throws if the catalog is missing or lacks the "elements" object or the "maps" array, because
     * the getJSON* calls fail on absent keys.
     */
    OriginalCatalog(AssetManager assets) throws Exception {
        this.assets = assets;
        JSONObject root = read("original/catalog.json");
        elements = root.getJSONObject("elements");
        JSONArray list = root.getJSONArray("maps");
        for (int i = 0; i < list.length(); i++) maps.add(list.getJSONObject(i));
    }

    /**
     * Buffers the whole asset in memory, decodes it as UTF-8 and parses it as one JSON object;
     * try-with-resources closes both streams even when parsing throws.
     */
    JSONObject read(String path) throws Exception {
        try (java.io.InputStream in = assets.open(path); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) != -1; ) out.write(buffer, 0, n);
            return new JSONObject(new String(out.toByteArray(), StandardCharsets.UTF_8));
        }
    }

    ArrayList<JSONObject> ordinary() {
        ArrayList<JSONObject> result = new ArrayList<JSONObject>();
        // A map qualifies only with rule 1, selectable set to true, and exactly Battle.COLS by
        // Battle.ROWS cells; because missing keys read as 0 or false, incomplete entries are
        // skipped.
        for (JSONObject map : maps) if (map.optInt("rule") == 1 && map.optBoolean("selectable") && map.optInt("width") == Battle.COLS && map.optInt("height") == Battle.ROWS) result.add(map);
        return result;
    }

    /**
     * Builds the menu order: standard-size rule 1 maps, then rules 3 to 6 interleaved in catalog
     * order, then rule 2, then rule 13 and finally rule 8. Rules 13 and 8 appear only when
     * ObjectiveRules supports them. Apart from rule 1, no group is filtered by size, and rules 7,
     * 9 and 12 are never included.
     */
    ArrayList<JSONObject> restored() {
        ArrayList<JSONObject> result = ordinary();
        // Append the other rule groups after the ordinary maps.
        for (JSONObject map : maps) {
            int rule = map.optInt("rule");
            if (rule >= 3 && rule <= 6 && map.optBoolean("selectable")) result.add(map);
        }
        for (JSONObject map : maps) if (map.optInt("rule") == 2 && map.optBoolean("selectable")) result.add(map);
        for (int rule : new int[] {13, 8}) for (JSONObject map : maps)
            if (map.optInt("rule") == rule && ObjectiveRules.supported(rule) && map.optBoolean("selectable")) result.add(map);
        return result;
    }

    /**
     * Display label for a rule code; codes without a case, such as 10 or 11, get the default
     * label.
     */
    static String ruleName(int rule) {
        switch (rule) {
            case 1: return "普通对战";
            case 2: return "踢泡";
            case 3: return "抢包子";
            case 4: return "比武";
            case 5: return "夺宝";
            case 6: return "英雄传说";
            case 7: return "机械世界";
            case 8: return "推箱子";
            case 9: return "练习";
            case 12: return "探险";
            case 13: return "坦克";
            default: return "未知规则";
        }
    }

    /**
     * Holds the raw map JSON, the Battle.Layout built from it, and three per-cell visual layers.
     */
    final static class Layout {
        final JSONObject data;
        final Battle.Layout battle;
        final int[][] layers;
        /**
         * Without an element table, battle.elements stays empty and the per-cell footprint and
         * pandaPushable are never written.
         */
        Layout(JSONObject map) throws Exception { this(map, null); }
        Layout(JSONObject map, JSONObject elements) throws Exception {
            data = map;
            int width = map.getInt("width"), height = map.getInt("height"), cells = width * height;
            // The 80 by 80 cap limits cells to 6400, so the width * height product computed above
            // cannot overflow.
            if (width < 1 || height < 1 || width > 80 || height > 80) throw new IllegalArgumentException("Invalid original map dimensions");
            battle = new Battle.Layout(width, height);
            layers = new int[3][cells];
            battle.rule = map.getInt("rule");
            battle.name = map.getString("name");
            battle.mapID = map.getInt("id");
            battle.players = Math.min(8, map.getInt("player_limit"));
            // Expose the original element table to the battle layout.
            if (elements != null) for (java.util.Iterator<String> it = elements.keys(); it.hasNext();) {
                String id = it.next(); JSONObject e = elements.getJSONObject(id); JSONArray fp = e.getJSONArray("footprint"), attr = e.getJSONArray("grid_attrs");
                int[] grid = new int[attr.length()]; for (int i = 0; i < grid.length; i++) grid[i] = attr.getInt(i);
                battle.elements.put(Integer.parseInt(id), new Battle.Element(Integer.parseInt(id), e.optInt("hp"), e.optInt("can_move"), fp.getInt(0), fp.getInt(1), grid));
            }
            JSONArray rows = map.getJSONArray("cells");
            if (rows.length() != cells) throw new IllegalArgumentException("Original map cell count differs");
            for (int i = 0; i < cells; i++) {
                JSONObject cell = rows.getJSONObject(i);
                battle.terrain[i] = cell.getInt("terrain");
                battle.hp[i] = cell.getInt("hp"); battle.attr[i] = cell.getInt("attr"); battle.exit[i] = cell.getInt("exit"); battle.occupied[i] = cell.getInt("occupied"); battle.anchor[i] = cell.getInt("anchor"); battle.layer[i] = cell.optInt("layer", -1); battle.moveFlags[i] = cell.optInt("can_move");
                // A cell whose occupied id is not in the element table keeps whatever footprint
                // and pandaPushable values Battle.Layout starts with.
                JSONObject element = elements == null ? null : elements.optJSONObject(Integer.toString(battle.occupied[i]));
                if (element != null) {
                    JSONArray footprint = element.optJSONArray("footprint");
                    // Packs width and height into one int; for a footprint of [2,3] this gives
                    // 2*256+3 = 515, so the second value must stay below 256 to be separable.
                    battle.footprint[i] = footprint.optInt(0) * 256 + footprint.optInt(1);
                    // A missing hp reads as -1, giving 0; any hp of 0 or more, including 0, marks
                    // the cell as pushable.
                    battle.pandaPushable[i] = element.optInt("hp", -1) >= 0 ? 1 : 0;
                }
            }
            JSONArray encoded = map.getJSONArray("layers");
            for (int z = 0; z < 3; z++) {
                JSONArray layer = encoded.getJSONArray(z); if (layer.length() != cells) throw new IllegalArgumentException("Original layer cell count differs");
                for (int i = 0; i < cells; i++) layers[z][i] = layer.getInt(i);
            }
            // battle.visual refers to the same arrays as layers, so a change made through either
            // one is seen by both.
            battle.visual = layers;
            // Collect distinct spawn slots; ordered rules take the team from the spawn table,
            // other rules give every slot its own team.
            ArrayList<int[]> starts = new ArrayList<int[]>(); ArrayList<Integer> teams = new ArrayList<Integer>();
            boolean ordered = battle.rule == 3 || battle.rule == 6 || battle.rule == 13;
            String[] spawnNames = {"spawn_a", "spawn_b"};
            for (String name : spawnNames) {
                JSONArray spawn = map.getJSONArray(name);
                // Duplicates are dropped by coordinate across both tables. For example, spawn_a
                // [[1,1],[2,2]] and spawn_b [[2,2],[5,5]] give starts (1,1),(2,2),(5,5); ordered
                // rules assign teams 0,0,1, and other rules assign 0,1,2.
                for (int i = 0; i < spawn.length(); i++) { JSONArray p = spawn.getJSONArray(i); int x = p.getInt(0), y = p.getInt(1); boolean fresh = true; for (int[] old : starts) if (old[0] == x && old[1] == y) fresh = false; if (fresh) { teams.add(ordered ? (name.equals("spawn_a") ? 0 : 1) : starts.size()); starts.add(new int[]{x, y}); } }
            }
            // Practice maps have a single player.
            if (battle.rule == 9) battle.players = 1;
            // Unselectable maps are capped at their distinct spawn count.
            else if (!map.optBoolean("selectable", true)) battle.players = Math.min(battle.players, starts.size());
            // Teams are taken from the first players entries, but starts keeps every distinct
            // spawn.
            if (battle.players < 1 || starts.size() < battle.players) throw new IllegalArgumentException("Original spawn table is incomplete"); battle.starts = starts.toArray(new int[0][]); battle.teams = new int[battle.players]; for (int i = 0; i < battle.players; i++) battle.teams[i] = teams.get(i);
            JSONArray objectives = map.getJSONArray("objectives"); battle.objectives = new int[objectives.length()][2]; for (int i = 0; i < objectives.length(); i++) { JSONArray c = objectives.getJSONArray(i); battle.objectives[i] = new int[]{c.getInt(0), c.getInt(1)}; }
            // Each drop row stores id, minimum, maximum and probability, all as floats.
            JSONArray drops = map.getJSONArray("drops"); battle.drops = new float[drops.length()][4]; for (int i = 0; i < drops.length(); i++) { JSONObject d = drops.getJSONObject(i); battle.drops[i] = new float[]{d.getInt("id"), d.getInt("minimum"), d.getInt("maximum"), (float) d.getDouble("probability")}; }
            JSONArray hidden = map.getJSONArray("hidden"); battle.hidden = new int[hidden.length()][2]; for (int i = 0; i < hidden.length(); i++) { JSONArray c = hidden.getJSONArray(i); battle.hidden[i] = new int[]{c.getInt(0), c.getInt(1)}; }
        }
    }

    /**
     * Linear scan; the first map with a matching id wins, and null is returned when there is no
     * match.
     */
    JSONObject map(int id) {
        for (JSONObject map : maps) if (map.optInt("id") == id) return map;
        return null;
    }

    /**
     * The map's "file" name is resolved under original/maps/ and parsed with the element table.
     */
    Layout load(JSONObject map) throws Exception { return new Layout(read("original/maps/" + map.getString("file") + ".json"), elements); }

    void drawTile(Canvas canvas, Paint paint, RectF scratch, int element, float left, float top, float scale, int frame) {
        JSONObject data = elements.optJSONObject(Integer.toString(element)); if (data == null) return;
        // Prefer the resource atlas; fall back to the bundled tile image.
        ResourceArt art = this.art;
        // The atlas position is shifted back by the element's origin offsets; if draw returns
        // false, drawing falls through to the bundled image.
        if (art != null && art.draw(canvas, data.optString("source"), 0, frame, left - data.optInt("origin_offset_x") * scale, top - data.optInt("origin_offset_y") * scale, scale)) return;
        Bitmap bitmap = images.get(element);
        // A decode that returns null or throws leaves the cache empty and skips the tile, so the
        // decode is tried again on the next call.
        if (bitmap == null) try (java.io.InputStream in = assets.open(data.getString("file"))) {
            bitmap = BitmapFactory.decodeStream(in); if (bitmap == null) return; images.put(element, bitmap);
        } catch (Exception ignored) { return; }
        // The x and y offsets are multiplied by scale, so they are given in unscaled tile units.
        left += data.optInt("x") * scale; top += data.optInt("y") * scale;
        scratch.set(left, top, left + bitmap.getWidth() * scale, top + bitmap.getHeight() * scale);
        canvas.drawBitmap(bitmap, null, scratch, paint);
    }
}
