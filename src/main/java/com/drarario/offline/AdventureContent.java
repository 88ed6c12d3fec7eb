/*
 * Loads adventure content from assets once, at construction: prop definitions, stages with
 * regions, NPCs and skill triggers, level thresholds, routes, and drop policies from a server
 * rules file. The parsing order matters because later steps use earlier tables. Tier cooldowns
 * feed the prop definitions, trigger flags check the prop definitions, and drop rules attach to
 * stages that are already built, keyed by map id. A missing required key, a schema mismatch or an
 * NPC count mismatch throws, so construction either finishes or fails as a whole. Other code reads
 * the results through the public collections, level(...) and Stage.newRegions().
 */
package com.drarario.offline;

import android.content.res.AssetManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class AdventureContent {

    final JSONObject catalog;
    final JSONObject props;
    /**
     * Keyed by map id, iterated in ascending id order.
     */
    final TreeMap<Integer, Stage> stages = new TreeMap<>();
    /**
     * Prop definitions keyed by their numeric id.
     */
    final TreeMap<Integer, NativePropExecution.Definition> skills = new TreeMap<>();
    /**
     * Kept in catalog order; level(...) picks the last qualifying entry in this order, so the
     * order decides the result.
     */
    final ArrayList<Level> levels = new ArrayList<>();
    /**
     * Each route is the array of map ids exactly as listed.
     */
    final ArrayList<int[]> routes = new ArrayList<>();

    AdventureContent(AssetManager assets) throws Exception {
        // Both asset files are read and parsed eagerly; malformed JSON throws out of the
        // constructor.
        catalog = new JSONObject(OfflineSystems.read(assets, "original/pve/catalog.json"));
        props = new JSONObject(OfflineSystems.read(assets, "systems/prop-states.json"));
        TreeMap<Integer, Long> cooldowns = new TreeMap<>();
        // Each interval row maps a tier, encoded in its tag, to a cooldown value.
        JSONArray intervals = props.getJSONObject("fire_intervals").getJSONArray("children");
        for (int i = 0; i < intervals.length(); ++i) {
            JSONObject row = intervals.getJSONObject(i);
            // The tier is the tag text after its first five characters. A shorter tag or a
            // non-numeric remainder throws.
            cooldowns.put(Integer.parseInt(row.getString("tag").substring(5)),
                    Long.parseLong(row.getString("value")));
        }
        JSONObject definitions = props.getJSONObject("definitions");
        for (Iterator<String> names = definitions.keys(); names.hasNext(); ) {
            JSONObject item = definitions.getJSONObject(names.next());
            JSONObject states = item.getJSONObject("states");
            // TriggerState, PrepareState and PickedUpState must exist for every definition,
            // because getJSONObject throws when they are absent; MoveState and TrapState are
            // optional.
            JSONObject trigger = states.getJSONObject("TriggerState");
            JSONObject attributes = trigger.getJSONObject("attributes");
            JSONObject prepare = states.getJSONObject("PrepareState").getJSONObject("attributes");
            NativePropExecution.Definition definition = new NativePropExecution.Definition();
            definition.id = item.getInt("id");
            // optInt, optLong and optString yield 0 or an empty string for absent attributes, so
            // missing data silently becomes zero values.
            definition.shape = attributes.optInt("PropAffectShap");
            definition.factor = attributes.optInt("AffectFactor");
            definition.target = attributes.optInt("PropAffectObject");
            definition.affectState = attributes.optInt("PropAffectState");
            definition.count = attributes.optInt("AffectCount");
            definition.duration = attributes.optLong("AffectTime");
            definition.delay = attributes.optLong("Delay");
            // Flags stored as integers become booleans: any nonzero value is true.
            definition.restore = attributes.optInt("RestorePlayerAttr") != 0;
            JSONObject picked = states.getJSONObject("PickedUpState").getJSONObject("attributes");
            definition.tier = item.optInt("Tier");
            definition.gameMode = picked.optInt("GameMode");
            definition.initialInterval = picked.optLong("InitialInterval");
            // Tiers without an interval row get a cooldown of 0.
            definition.cooldown = cooldowns.getOrDefault(definition.tier, 0L);
            definition.hasMove = states.has("MoveState");
            definition.hasTrap = states.has("TrapState");
            definition.destroyMapItem = attributes.optInt("DestroyMapItem") != 0;
            definition.prepare = prepare.optLong("PrepareTime");
            definition.prepareEffect = prepare.optString("PrepareAnim");
            definition.gridEffect = attributes.optString("GridsAnim");
            definition.affectedEffect = attributes.optString("AffectAnim");
            definition.hintEffect = prepare.optString("HintAinm");
            definition.hintShape = prepare.optInt("HintShape");
            definition.hintFactor = prepare.optInt("HintFactor");
            definition.prepareSound = prepare.optString("SoundRes");
            definition.sceneSound = attributes.optString("SceneSoundRes");
            definition.affectSound = attributes.optString("AffectSoundRes");
            definition.fireEffect = attributes.optString("FireAnim");
            // Move and trap fields are filled only when their state exists; otherwise they keep
            // their field defaults.
            if (definition.hasMove) {
                JSONObject move = states.getJSONObject("MoveState").getJSONObject("attributes");
                definition.moveDistance = move.optInt("MaxMoveDistance");
                definition.moveSpeed = move.optInt("MoveSpeed");
                definition.moveType = move.optInt("MoveType");
                definition.hitPlayers = move.optInt("HitPlayerPower");
                definition.destroyObjects = move.optInt("DestroyMapItemPower");
                definition.igniteBomb = move.optInt("IsIgniteBomb") != 0;
                definition.moveEffect = move.optString("AnimID");
                definition.moveSound = move.optString("SoundRes");
            }
            if (definition.hasTrap) {
                JSONObject trap = states.getJSONObject("TrapState").getJSONObject("attributes");
                definition.trapDuration = trap.optLong("AffectTime");
                definition.trapTarget = trap.optInt("PropAffectObject");
                definition.trapHidden = trap.optInt("IsHide") != 0;
                definition.trapDestroyable = trap.optInt("CanDestroyed") != 0;
                definition.trapEffect = trap.optString("TrapEffect");
                definition.trapSound = trap.optString("SoundRes");
                definition.trapOffsetX = trap.optInt("OffsetX");
                definition.trapOffsetY = trap.optInt("OffsetY");
            }
            // Each trigger child is an attribute change. Every change is kept as raw text, and
            // only plain decimals are also stored as numbers.
            JSONArray changes = trigger.optJSONArray("children");
            if (changes != null) {
                for (int i = 0; i < changes.length(); ++i) {
                    JSONObject child = changes.getJSONObject(i);
                    String value = child.optString("value");
                    String tag = child.getString("tag");
                    definition.rawChanges.put(tag, value);
                    // Accepts an optional sign, digits and an optional fraction: "-5" and "+1.25"
                    // parse, while "1e3", ".5" or an empty value stay raw-only.
                    if (value.matches("[+-]?[0-9]+(?:\\.[0-9]+)?"))
                        definition.changes.put(tag, Double.parseDouble(value));
                }
            }
            skills.put(definition.id, definition);
        }

        JSONObject maps = catalog.getJSONObject("stages");
        for (Iterator<String> names = maps.keys(); names.hasNext(); ) {
            JSONObject map = maps.getJSONObject(names.next());
            JSONObject settings = map.getJSONObject("settings");
            Stage stage = new Stage();
            stage.id = map.getInt("map_id");
            // rawNext is the map's own setting; next is the successor already resolved along the
            // route by the catalog.
            stage.rawNext = settings.optInt("NextMapIndex");
            stage.next = map.getInt("route_next");
            stage.routeIndex = map.getInt("route_index");
            stage.routeId = map.getInt("route_id");
            // The exit cell stores its column as x and its row as y.
            stage.exitX = settings.optInt("LevelCol");
            stage.exitY = settings.optInt("LevelRow");
            JSONArray fields = map.getJSONArray("fields");
            stage.regions = new NativeNpcLogic.Region[fields.length()];
            for (int i = 0; i < fields.length(); ++i) {
                JSONObject region = fields.getJSONObject(i);
                // Each region is built from an origin (ox, oy) and a size (w, h).
                stage.regions[i] = new NativeNpcLogic.Region(region.getInt("ox"), region.getInt("oy"),
                        region.getInt("w"), region.getInt("h"));
            }
            JSONArray npcs = map.getJSONArray("npcs");
            for (int i = 0; i < npcs.length(); ++i) {
                JSONObject npc = npcs.getJSONObject(i);
                JSONObject info = npc.getJSONObject("info");
                JSONObject bounds = npc.getJSONObject("bounds");
                Npc value = new Npc();
                value.baseID = info.getInt("NPCID");
                value.model = info.getInt("ImageID");
                // The birth cell is later used as this NPC's spawn by newRegions().
                value.x = info.getInt("BornCol");
                value.y = info.getInt("BornRow");
                value.health = info.getInt("HP");
                value.defense = info.getInt("Defense");
                value.harm = info.getInt("Harm");
                value.speed = info.getInt("Speed");
                value.view = info.getInt("View");
                value.moveStrategy = info.getInt("MoveStrategy");
                value.battleStrategy = info.getInt("BattleStrategy");
                value.boss = info.getInt("IsBoss") != 0;
                value.name = info.getString("NickName");
                // Begin/end bounds become origin plus extent, e.g. BeginCol 2 and EndCol 6 give
                // width 4.
                value.bounds = new NativeNpcLogic.Region(bounds.getInt("BeginCol"), bounds.getInt("BeginRow"),
                        bounds.getInt("EndCol") - bounds.getInt("BeginCol"),
                        bounds.getInt("EndRow") - bounds.getInt("BeginRow"));
                // This local shadows the skills field and holds only this NPC's trigger rows.
                JSONArray skills = npc.getJSONArray("skills");
                for (int s = 0; s < skills.length(); ++s) {
                    JSONObject source = skills.getJSONObject(s);
                    NativeNpcLogic.Trigger trigger = new NativeNpcLogic.Trigger();
                    trigger.skill = source.getInt("SkiLLID");
                    trigger.target = source.optInt("SkillTrigger");
                    trigger.timeMode = source.optInt("TimeTrigger");
                    trigger.timeLower = source.optInt("TimeLower");
                    trigger.timeUpper = source.optInt("TimeUpper");
                    trigger.hpMode = source.optInt("HPTrigger");
                    trigger.hpLower = source.optInt("HPLower");
                    trigger.hpUpper = source.optInt("HPUpper");
                    trigger.groupMode = source.optInt("GEnmityTrigger");
                    trigger.groupLower = source.optInt("GEnmityLower");
                    trigger.groupUpper = source.optInt("GEnmityUpper");
                    trigger.enmityMode = source.optInt("EnmityTrigger");
                    trigger.enmityLower = source.optInt("EnmityLower");
                    trigger.enmityUpper = source.optInt("EnmityUpper");
                    // Records whether the trigger's skill id has a prop definition, checked by its
                    // string key.
                    trigger.defined = props.getJSONObject("definitions")
                            .has(Integer.toString(trigger.skill));
                    value.skills.add(trigger);
                }
                stage.npcs.add(value);
            }
            stages.put(stage.id, stage);
        }

        // Level rows are appended in file order.
        JSONArray loadedLevels = catalog.getJSONArray("levels");
        for (int i = 0; i < loadedLevels.length(); ++i) {
            JSONObject row = loadedLevels.getJSONObject(i);
            Level level = new Level();
            level.level = row.getInt("level");
            level.points = row.getLong("point");
            level.bombs = row.getInt("bombnum");
            level.power = row.getInt("bombpow");
            level.resume = (float) row.getDouble("resspeed");
            level.health = row.getInt("hp");
            level.speed = row.getInt("speed");
            levels.add(level);
        }
        JSONArray loadedRoutes = catalog.getJSONArray("routes");
        for (int i = 0; i < loadedRoutes.length(); ++i) {
            JSONArray source = loadedRoutes.getJSONObject(i).getJSONArray("maps");
            int[] route = new int[source.length()];
            for (int s = 0; s < route.length; ++s) route[s] = source.getInt(s);
            routes.add(route);
        }

        // Server rules are versioned, and any schema_version other than 5 aborts loading.
        JSONObject server = new JSONObject(OfflineSystems.read(assets,
                "original/pve/server-rules.json"));
        if (server.getInt("schema_version") != 5)
            throw new IllegalArgumentException("Original server adventure schema differs");
        // NPC drop pools are indexed by string id so that map rows can refer to them.
        HashMap<String, NativeAdventureDrops.Pool> originalNpcPools = new HashMap<>();
        JSONArray npcPools = server.getJSONArray("npc_drop_pools");
        for (int i = 0; i < npcPools.length(); ++i) {
            JSONObject row = npcPools.getJSONObject(i);
            NativeAdventureDrops.Pool pool = new NativeAdventureDrops.Pool();
            pool.enabled = row.getBoolean("enabled");
            pool.count = row.getInt("max_drop_count");
            pool.chance = row.getInt("drop_chance_percent");
            JSONArray items = row.getJSONArray("normal_items");
            // Normal items are appended in file order through dropItem.
            for (int s = 0; s < items.length(); ++s) pool.items.add(dropItem(items.getJSONObject(s)));
            originalNpcPools.put(row.getString("id"), pool);
        }
        // Wall pools stay raw JSON because their items are filtered for each map below.
        HashMap<String, JSONObject> originalWallPools = new HashMap<>();
        JSONArray wallPools = server.getJSONArray("wall_drop_pools");
        for (int i = 0; i < wallPools.length(); ++i) {
            JSONObject row = wallPools.getJSONObject(i);
            originalWallPools.put(row.getString("id"), row);
        }
        JSONArray dropMaps = server.getJSONArray("maps");
        for (int i = 0; i < dropMaps.length(); ++i) {
            JSONObject row = dropMaps.getJSONObject(i);
            Stage stage = stages.get(row.getInt("map_id"));
            // Every server map must match a loaded stage with exactly as many NPCs as the expected
            // deaths; otherwise loading fails.
            if (stage == null || stage.npcs.size() != row.getInt("expected_npc_deaths"))
                throw new IllegalArgumentException("Server/client NPC registry differs");
            stage.drops = new NativeAdventureDrops.Policy(stage.id);
            // The referenced wall pool must exist; an unknown id gives null, and the following
            // getInt then throws.
            JSONObject pool = originalWallPools.get(row.getString("wall_drop_pool"));
            stage.drops.wallRolls = pool.getInt("rolls");
            stage.drops.wallChance = pool.getInt("drop_chance_percent");
            JSONArray items = pool.getJSONArray("items");
            for (int s = 0; s < items.length(); ++s) {
                NativeAdventureDrops.Item item = dropItem(items.getJSONObject(s));
                // Only items of kind "material" are kept for walls; other kinds are skipped.
                if ("material".equals(item.kind)) stage.drops.wallItems.add(item);
            }
            JSONArray groups = row.getJSONArray("npc_drop_groups");
            for (int s = 0; s < groups.length(); ++s) {
                JSONObject value = groups.getJSONObject(s);
                NativeAdventureDrops.Group group = new NativeAdventureDrops.Group();
                group.id = value.getInt("boss_id");
                group.count = value.getInt("boss_count");
                // An unknown drop_pool id leaves the group's pool null.
                group.pool = originalNpcPools.get(value.getString("drop_pool"));
                JSONArray profiles = value.getJSONArray("combat_profiles");
                // Sums count times courage over all combat profiles of the group.
                long weighted = 0;
                for (int p = 0; p < profiles.length(); ++p) {
                    JSONObject profile = profiles.getJSONObject(p);
                    weighted += profile.getInt("count") * NativeAdventureDrops.courage(
                            profile.getLong("health"), profile.getLong("damage"),
                            profile.getLong("defense"), profile.getLong("speed"),
                            profile.getBoolean("is_boss"));
                }
                // Takes the mean per boss, rounded half up by adding half the count before
                // dividing, and caps it at the unsigned 32-bit maximum; e.g. a total of 10 over 4
                // bosses gives (10 + 2) / 4 = 3. A boss_count of 0 throws ArithmeticException.
                group.courage = Math.min(0xFFFFFFFFL, (weighted + group.count / 2) / group.count);
                stage.drops.groups.put(group.id, group);
            }
        }

    }

    /**
     * Weight defaults to 1 when absent, drop_time to 0 and kind to an empty string.
     */
    static NativeAdventureDrops.Item dropItem(JSONObject row) throws JSONException {
        NativeAdventureDrops.Item value = new NativeAdventureDrops.Item();
        value.id = row.getInt("item_id");
        value.quantity = row.getInt("quantity");
        value.weight = row.optInt("weight", 1);
        value.dropTime = row.optInt("drop_time");
        value.kind = row.optString("kind");
        return value;
    }

    /**
     * Returns the last level in list order whose point threshold is at or below points, or the
     * first level when none qualifies. E.g. thresholds 0, 100, 300 with 150 points give the 100
     * level. An empty list throws on get(0).
     */
    Level level(long points) {
        Level result = levels.get(0);
        for (Level level : levels) if (points >= level.points) result = level;
        return result;
    }

    static final class Stage {
        int id, rawNext, next, exitX, exitY;
        int routeIndex, routeId;
        NativeNpcLogic.Region[] regions;
        final ArrayList<Npc> npcs = new ArrayList<>();
        NativeAdventureDrops.Policy drops;

        /**
         * Pairs the stage's regions with one spawn per NPC at its birth cell, in NPC order, so
         * spawn i belongs to npcs.get(i).
         */
        NativeNpcLogic.Regions newRegions() {
            NativeNpcLogic.Spawn[] spawns = new NativeNpcLogic.Spawn[npcs.size()];
            for (int i = 0; i < spawns.length; ++i)
                spawns[i] = new NativeNpcLogic.Spawn(npcs.get(i).x, npcs.get(i).y);
            return new NativeNpcLogic.Regions(regions, spawns);
        }
    }

    static final class Npc {
        int baseID, model, x, y, health, defense, harm, speed, view, moveStrategy,
                battleStrategy;
        boolean boss;
        NativeNpcLogic.Region bounds;
        String name;
        final ArrayList<NativeNpcLogic.Trigger> skills = new ArrayList<>();
    }

    static final class Level {
        int level, bombs, power, health, speed;
        long points;
        /**
         * Read from the catalog's resspeed value.
         */
        float resume;
    }

}
