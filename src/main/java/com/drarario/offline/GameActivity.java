/*
 * Runs the whole game in one custom view that an activity hosts. The view's constructor loads the
 * asset catalogs, the world save and the room settings. A self-reposting frame runnable measures
 * elapsed time, steps the battle while mode is BATTLE and asks for a redraw. onDraw and
 * onTouchEvent both pick the title, room, system or task screen, or the battle code, by the same
 * integer mode. A battle starts from the room and steps each frame; on an outcome it settles
 * rewards, writes the world and rolls back to a snapshot if that write fails. Room settings live
 * in shared preferences, apart from the world save, and a failed world load blocks world saving
 * for the whole session.
 */
package com.drarario.offline;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

import org.json.JSONObject;

/** The program's start: a full-screen landscape activity holding the game view. */
public final class GameActivity extends Activity {
    /**
     * Set once in onCreate; a constructor exception is rethrown as IllegalStateException, so the
     * activity never carries on without a view.
     */
    GameView game;

    @Override protected void onCreate(Bundle saved) {
        super.onCreate(saved);
        // The no-title feature has to be requested before setContentView, which is why it comes
        // first; the flags hide the status bar and keep the screen on while playing.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // A failure anywhere in the view's constructor aborts startup with the cause attached; a
        // world save that fails to load is caught inside the constructor and does not reach here.
        try {
            game = new GameView(this);
        } catch (Exception e) {
            throw new IllegalStateException("Game data cannot be loaded", e);
        }
        setContentView(game);
        // Runs after the content view is set and shows a dialog only when the constructor recorded
        // a world load failure.
        game.reportLoadFailure();
    }

    @Override protected void onDestroy() {
        // Frees the MediaPlayer and the SoundPool; the frame loop stops separately when the view
        // detaches from its window.
        game.release();
        super.onDestroy();
    }

    /** A draw command of the battle scene; the scene runs them in ascending depth. */
    static final class SceneDraw {
        /**
         * Sort key: the grid row of the drawn thing plus a fraction, so things in one row order by
         * the fraction; a pickup in row 3 gets 3.2 and an actor in row 3 gets 3.5, drawn over it.
         */
        final float depth;
        /**
         * Captures the canvas and positions when it is built and runs within that same onDraw
         * call.
         */
        final Runnable draw;

        SceneDraw(float depth, Runnable draw) { this.depth = depth; this.draw = draw; }
    }

    /**
     * Draws and touches every screen in a logical space 720 high and logicalWidth wide, scaled to
     * the view. Mode 0 is the room, 2 the system screens, 3 the tasks, TITLE the title screen and
     * BATTLE a battle.
     */
    static final class GameView extends View {
        /**
         * Modes 0, 2 and 3 are written as bare numbers elsewhere in the view; only these two are
         * named.
         */
        static final int TITLE = 1, BATTLE = 4;
        static final long INITIAL_SUGAR = 5000;
        final GameActivity activity;
        /**
         * Chooses both the draw routine and the touch routine; the view starts on the title
         * screen.
         */
        int mode = TITLE;
        /**
         * Holds this value until the first size change, when onSizeChanged sets it to the view
         * width divided by scale.
         */
        int logicalWidth = 960;
        /**
         * Pixels per logical unit; the canvas is scaled up by it and touch coordinates are divided
         * by it.
         */
        float scale = 1;
        final ResourceArt originalArt;
        final OriginalCatalog originalCatalog;
        final ArrayList<JSONObject> originalMaps;
        /**
         * Index into originalMaps, reduced modulo the list size when read from settings.
         */
        int map;
        final AdventureContent adventureContent;
        /**
         * 0 means a free competitive map; a value r above 0 picks adventureContent.routes.get(r -
         * 1), which is why the stored value is taken modulo routes.size() + 1.
         */
        int adventureRoute;
        final OfflineSystems localSystems;
        final WorldSave worldSave;
        /** Set when neither save nor backup loads; nothing is saved then, so both stay as they are. */
        WorldSave.LoadFailure loadFailure;
        final CharacterArt characterArt;
        final SystemScreens systemScreens;
        final TaskScreens taskScreens;
        final StartScreen startScreen;
        final RoomScreen roomScreen;
        final MapPicker mapPicker;
        final ActorCosmetics cosmetics = new ActorCosmetics();
        /**
         * Index into Battle.ROLE_IDS for the player's role, passed to every new Battle.
         */
        int chosen;
        /** Name sprites of the roles; no name art ships, so each is null and none is drawn. */
        final String[] roleNames = new String[Battle.ROLE_IDS.length];
        /**
         * Sum of all frame dt values in seconds; drives animation frames, bomb pulsing and
         * blinking.
         */
        float decorativeTime;
        /**
         * When false, music is prepared but not started and effects are not played.
         */
        boolean audio = true;
        MediaPlayer music;
        /**
         * Up to four effects sound at once.
         */
        final SoundPool sounds = new SoundPool.Builder().setMaxStreams(4).build();
        /**
         * Caches sound ids by file name, including 0 for a file that failed to open, so each
         * missing file is tried only once.
         */
        final HashMap<String, Integer> soundIds = new HashMap<>();
        int clickSound;
        int difficulty;
        int wins, rounds;
        /**
         * Read only for competitive maps: with it on, a battle gets CompetitiveProps unless the
         * map rule is 5.
         */
        boolean competitiveItemMode;
        /** Prop item ids carried into battles, in the order they were chosen. */
        final ArrayList<Integer> carried = new ArrayList<>();
        final SharedPreferences settings;
        final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        /**
         * One rectangle shared by every tile draw call.
         */
        final RectF scratch = new RectF();
        Battle battle;
        /**
         * uptimeMillis of the previous frame; 0 means there was none, so the next dt is 0.
         */
        long frameMillis;
        /**
         * Kept as a single instance so removeCallbacks finds the same Runnable that post queued.
         */
        final Runnable frame = this::frame;
        /**
         * Pointer ids of the fingers on the joystick and on the bomb button, -1 when none.
         */
        int stickPointer = -1, bombPointer = -1;
        /**
         * Joystick direction with each axis clamped to [-1, 1], handed to Battle.step every frame.
         */
        float inputX, inputY;

        GameView(GameActivity activity) throws Exception {
            super(activity);
            this.activity = activity;
            originalArt = new ResourceArt(activity.getAssets());
            originalCatalog = new OriginalCatalog(activity.getAssets());
            // The catalog's art is assigned right after construction and before restored() builds
            // the map list.
            originalCatalog.art = originalArt;
            originalMaps = originalCatalog.restored();
            adventureContent = new AdventureContent(activity.getAssets());
            localSystems = new OfflineSystems(activity.getAssets(), INITIAL_SUGAR);
            worldSave = new WorldSave(activity.getFilesDir());
            // A load failure is kept instead of thrown so the game still starts; persistWorld then
            // refuses every write.
            try {
                worldSave.load(localSystems);
            } catch (WorldSave.LoadFailure failure) {
                loadFailure = failure;
            }
            wins = localSystems.profileWins;
            rounds = localSystems.profileRounds;
            characterArt = new CharacterArt(originalArt, localSystems);
            settings = activity.getSharedPreferences("settings", Context.MODE_PRIVATE);
            // floorMod keeps stored indices in range even when a list shrank or the value is
            // negative; for example, a stored map 7 with 5 maps gives 2, and -1 gives 4. An empty
            // map list makes floorMod throw, and onCreate turns that into a startup failure.
            chosen = Math.floorMod(settings.getInt("role", 0), Battle.ROLE_IDS.length);
            map = Math.floorMod(settings.getInt("map", 0), originalMaps.size());
            adventureRoute = Math.floorMod(settings.getInt("route", 0), adventureContent.routes.size() + 1);
            difficulty = settings.getInt("difficulty", 0);
            audio = settings.getBoolean("audio", true);
            competitiveItemMode = settings.getBoolean("item_mode", false);
            // Carried props are stored as comma-separated ids; splitting an empty string yields
            // one empty token, which the isEmpty check skips, while a non-numeric token throws out
            // of the constructor.
            for (String id : settings.getString("carried", "").split(",")) if (!id.isEmpty()) carried.add(Integer.parseInt(id));
            // Each screen receives this view and is created only after the systems, art and
            // settings fields are filled in.
            systemScreens = new SystemScreens(this, localSystems, originalArt);
            taskScreens = new TaskScreens(this);
            startScreen = new StartScreen(this);
            roomScreen = new RoomScreen(this);
            mapPicker = new MapPicker(this);
            // Loaded up front; sound() caches it under its file name.
            clickSound = sound("click.ogg");
        }

        void reportLoadFailure() {
            // Silent after a good load; otherwise it shows a one-button dialog with the failure's
            // cause appended to the message.
            if (loadFailure == null) return;
            new OriginalDialog.Builder(activity).setTitle("存档无法读取")
                    .setMessage("存档和备份都未通过校验，两个文件已原样保留，不会被覆盖。本次游戏的改动不会保存。\n\n"
                            + loadFailure.getCause())
                    .setPositiveButton("确定", null).show();
        }

        JSONObject selectedMap() {
            // On a route the map is that route's first stage map, and the free map index is
            // ignored while the route stays above 0.
            if (adventureRoute > 0) return originalCatalog.map(adventureContent.routes.get(adventureRoute - 1)[0]);
            return originalMaps.get(map);
        }

        /**
         * optString yields an empty string when the map has no name field.
         */
        String mapName() { return selectedMap().optString("name"); }

        /** Keeps the room's settings: role, map, route, difficulty, sound, item mode and carried props. */
        void save() {
            // Builds the comma list the constructor parses; for example, carried [3, 12] becomes
            // "3,12".
            StringBuilder ids = new StringBuilder();
            for (int id : carried) ids.append(ids.length() == 0 ? "" : ",").append(id);
            // commit writes synchronously, so the settings are stored by the time save returns.
            settings.edit().putInt("role", chosen).putInt("map", map).putInt("route", adventureRoute)
                    .putInt("difficulty", difficulty).putBoolean("audio", audio)
                    .putBoolean("item_mode", competitiveItemMode).putString("carried", ids.toString()).commit();
        }

        /** Saves the world; false when that fails, or when a damaged save must be kept as it is. */
        boolean persistWorld() {
            // Writing now would overwrite the files that failed to load, so failure is reported
            // instead; finishBattle answers that by rolling back, while nextStage ignores the
            // result.
            if (loadFailure != null) return false;
            try {
                worldSave.save(localSystems);
                return true;
            } catch (Exception e) {
                return false;
            }
        }

        void releaseTouches() {
            // Also zeroes the joystick so no movement leaks into a screen change or a new battle.
            stickPointer = -1;
            bombPointer = -1;
            inputX = inputY = 0;
        }

        /**
         * Opens the map picker; while it is active the room draws it on top and hands it the taps.
         */
        void chooseMap() { mapPicker.modes(); }

        // ---- sound

        void playMusic(String name, boolean loop) {
            // The previous player is always released first, so at most one MediaPlayer exists at a
            // time.
            if (music != null) music.release();
            music = null;
            // openFd needs the asset stored uncompressed; otherwise it throws, and the catch
            // leaves music null.
            try (AssetFileDescriptor file = activity.getAssets().openFd("sound/" + name)) {
                MediaPlayer player = new MediaPlayer();
                // Assigned before setup so the catch can release a player that failed partway.
                music = player;
                player.setDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
                player.setLooping(loop);
                player.prepare();
                // With audio off the track is prepared but not started here.
                if (audio) player.start();
            } catch (Exception absent) {
                if (music != null) music.release();
                music = null;
            }
        }

        /** Loads a sound effect once; 0 where it is absent. */
        int sound(String name) {
            // Null and empty names give 0 without touching the cache.
            if (name == null || name.isEmpty()) return 0;
            Integer id = soundIds.get(name);
            if (id == null) {
                try (AssetFileDescriptor file = activity.getAssets().openFd("sound/" + name)) {
                    // SoundPool loads asynchronously, so an effect played before loading finishes
                    // may stay silent.
                    id = sounds.load(file, 1);
                } catch (Exception absent) {
                    id = 0;
                }
                soundIds.put(name, id);
            }
            return id;
        }

        void effect(int sound) {
            // An id of 0 means no sound, so failed loads play nothing; the call uses full volume
            // on both sides, priority 0, no loop and normal rate.
            if (audio && sound > 0) sounds.play(sound, 1, 1, 0, 0, 1);
        }

        void release() {
            if (music != null) music.release();
            music = null;
            // The pool cannot play after release, which is why this runs only from onDestroy.
            sounds.release();
        }

        /** Draws a sprite centred on (x, y). */
        void drawSprite(Canvas canvas, String path, int image, int frame, float x, float y, float scale, int alpha) {
            JSONObject info = originalArt.info(path);
            // A path with no art info draws nothing.
            if (info == null) return;
            // The shared paint's alpha is put back afterwards so later draws are not faded.
            int old = originalArt.paint.getAlpha();
            originalArt.paint.setAlpha(alpha);
            // The top-left corner is offset by half the scaled size; for example, a 64-wide image
            // at scale 1.5 centred at x 200 starts at 200 - 48 = 152.
            originalArt.draw(canvas, path, image, frame, x - info.optInt("width") * scale / 2f,
                    y - info.optInt("height") * scale / 2f, scale);
            originalArt.paint.setAlpha(old);
        }

        // ---- frames, drawing and touches

        @Override protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
            // Every screen is laid out 720 units high and the width follows the aspect ratio; a
            // 2400×1080 view gives scale 1.5 and logicalWidth 1600.
            scale = height / 720f;
            logicalWidth = Math.round(width / scale);
        }

        @Override protected void onAttachedToWindow() {
            super.onAttachedToWindow();
            // Resetting the timestamp makes the first frame after reattaching use dt 0 rather than
            // the whole detached time.
            frameMillis = 0;
            post(frame);
        }

        @Override protected void onDetachedFromWindow() {
            // Stops the loop, which would otherwise keep reposting itself.
            removeCallbacks(frame);
            super.onDetachedFromWindow();
        }

        /** One frame, about 60 a second: the battle steps, the animations advance, the view redraws. */
        void frame() {
            long now = SystemClock.uptimeMillis();
            // dt is capped at 0.1 s, so a 500 ms stall steps the game by only 0.1 s instead of
            // jumping ahead.
            float dt = frameMillis == 0 ? 0 : Math.min(0.1f, (now - frameMillis) / 1000f);
            frameMillis = now;
            decorativeTime += dt;
            characterArt.time = decorativeTime;
            // Only battles advance with time; other screens animate only through decorativeTime.
            if (mode == BATTLE && battle != null) stepBattle(dt);
            invalidate();
            // Reposting after the work gives roughly 60 frames a second; the true rate is measured
            // by dt.
            postDelayed(frame, 16);
        }

        @Override protected void onDraw(Canvas canvas) {
            // Cleared in device pixels before scaling, so any area outside the logical frame is
            // filled too.
            canvas.drawColor(0xff0b2233);
            canvas.save();
            canvas.scale(scale, scale);
            if (mode == TITLE) startScreen.draw(canvas);
            else if (mode == 0) {
                roomScreen.draw(canvas);
                // The picker overlays the room, so the room is drawn first.
                if (mapPicker.active) mapPicker.draw(canvas);
            } else if (mode == 2) systemScreens.draw(canvas);
            else if (mode == 3) taskScreens.draw(canvas);
            else if (mode == BATTLE && battle != null) drawBattle(canvas);
            canvas.restore();
        }

        @Override public boolean onTouchEvent(MotionEvent event) {
            int action = event.getActionMasked(), index = event.getActionIndex();
            // In battle every action counts (moves, second fingers, lifts); on other screens only
            // a first finger going down is a tap.
            if (mode == BATTLE) {
                battleTouch(event, action, index);
                return true;
            }
            // Other actions are ignored but still return true, so the view keeps receiving the
            // gesture.
            if (action != MotionEvent.ACTION_DOWN) return true;
            // Converted to logical units, the same units the screens draw in.
            float x = event.getX() / scale, y = event.getY() / scale;
            if (mode == TITLE) startScreen.touch(x, y);
            else if (mode == 0) {
                // While the picker is open, the room underneath gets no taps.
                if (mapPicker.active) mapPicker.touch(x, y);
                else roomScreen.touch(x, y);
            } else if (mode == 2) systemScreens.touch(x, y);
            else if (mode == 3) taskScreens.touch(x, y);
            // Requests a redraw at once instead of waiting for the next frame.
            invalidate();
            return true;
        }

        // ---- carried items

        /** The room's item setting: item mode and props for competitive rooms, props for routes. */
        void chooseCarriedItems() {
            // Clears held input, because the dialog takes the touches that would have ended it.
            releaseTouches();
            // On a competitive room a rule 5 map refuses carried props with a message, matching
            // startBattle, which never gives rule 5 battles competitive props.
            if (adventureRoute == 0 && selectedMap().optInt("rule") == 5) {
                new OriginalDialog.Builder(activity).setTitle("携带道具")
                        .setMessage("夺宝场禁用携带道具。").setPositiveButton("确定", null).show();
                return;
            }
            // offered follows the inventory's key order, and rows uses that same order, so a
            // tapped row maps back to the right id.
            ArrayList<Integer> offered = new ArrayList<>();
            for (int id : localSystems.inventory.keySet()) if (carriable(id)) offered.add(id);
            ArrayList<String> rows = new ArrayList<>();
            // On a competitive room the first row toggles item mode, so item rows start at index
            // 1; a route has no toggle row.
            if (adventureRoute == 0) rows.add(competitiveItemMode ? "道具场：开（点击关闭）" : "无道具场（点击开启道具场）");
            for (int id : offered) {
                // Each row shows a check mark when the prop is carried, then its name and the
                // count in the bag.
                rows.add((carried.contains(id) ? "✓ " : "") + localSystems.name(id) + " ×" + localSystems.count(id));
            }
            // Offset from row index to offered index; on a competitive room, tapping row 3 picks
            // offered.get(2).
            int first = adventureRoute == 0 ? 1 : 0;
            new OriginalDialog.Builder(activity).setTitle(adventureRoute > 0 ? "探险携带道具" : "道具场 · 携带道具")
                    .setMessage(offered.isEmpty() ? "背包中没有可携带的道具。" : null)
                    .setItems(rows.isEmpty() ? null : rows.toArray(new String[0]), (dialog, which) -> {
                        if (which < first) competitiveItemMode = !competitiveItemMode;
                        else {
                            // A boxed Integer makes remove take the id itself rather than an
                            // index; removing a carried id unchecks it, and a missing id is
                            // appended at the end.
                            Integer id = offered.get(which - first);
                            if (!carried.remove(id)) carried.add(id);
                        }
                        // The change is saved at once, then the method calls itself to show the
                        // rows again with the new state.
                        save();
                        invalidate();
                        chooseCarriedItems();
                    })
                    .setPositiveButton("完成", null).show();
        }

        /** Props for the chosen room: adventure props (game mode 1 is competitive only) on a route. */
        boolean carriable(int id) {
            // Ids without a skill definition are never carriable.
            NativePropExecution.Definition definition = adventureContent.skills.get(id);
            // On a route any definition whose gameMode is not 1 qualifies; on a competitive room
            // PreparedItems decides.
            return definition != null && (adventureRoute > 0 ? definition.gameMode != 1 : PreparedItems.competitive(id));
        }

        /** The battle's carried props that the bag still holds; none in a competitive battle without props. */
        ArrayList<Integer> carriedInBag() {
            ArrayList<Integer> result = new ArrayList<>();
            // A competitive battle without CompetitiveProps gets an empty list, so no prop buttons
            // are drawn or hit.
            if (battle.adventure == null && battle.props == null) return result;
            // Filtered on every call and kept in carried order, so a prop used up mid-battle
            // vanishes and the buttons below move up one slot.
            for (int id : carried) if (localSystems.count(id) > 0 && carriable(id)) result.add(id);
            return result;
        }

        // ---- battle

        /** The room's start button: the selected map, or the chosen route's first stage. */
        void startBattle() {
            try {
                // Route battles start through startStage, which sets battle; competitive ones
                // build a Battle from the map layout with a time-based seed.
                if (adventureRoute > 0) startStage(adventureContent.routes.get(adventureRoute - 1)[0], null);
                else {
                    OriginalCatalog.Layout layout = originalCatalog.load(selectedMap());
                    battle = new Battle(0, chosen, difficulty, System.nanoTime(), layout.battle);
                    // Rule 5 maps never get competitive props, even with item mode on.
                    if (competitiveItemMode && layout.battle.rule != 5) battle.props = new CompetitiveProps(battle, adventureContent.skills);
                }
                // Runs for both kinds once battle is set; an exception here also aborts the start.
                localSystems.taskSystem.seedSceneItems(battle, System.currentTimeMillis());
            } catch (Exception e) {
                // On failure the mode is left as it was and the error message is shown.
                battle = null;
                new OriginalDialog.Builder(activity).setMessage("地图无法载入：" + e.getMessage()).setPositiveButton("确定", null).show();
                return;
            }
            // The mode switches only after everything has loaded, so a failed start leaves the
            // room as it was.
            releaseTouches();
            mode = BATTLE;
            playMusic("battle.ogg", true);
            invalidate();
        }

        /** Starts an adventure stage; the previous stage's courage and items carry on. */
        void startStage(int stageId, AdventureBattle previous) throws Exception {
            // A stage id names both the stage data and its map.
            AdventureContent.Stage stage = adventureContent.stages.get(stageId);
            OriginalCatalog.Layout layout = originalCatalog.load(originalCatalog.map(stageId));
            // One seed feeds the battle, and its low 31 bits, masked to stay non-negative, feed
            // the adventure; a seed ending in 0xFFFFFFFF gives 0x7FFFFFFF.
            long seed = System.nanoTime();
            Battle next = new Battle(0, chosen, difficulty, seed, layout.battle);
            // The player begins at the layout's first start cell.
            int[] start = layout.battle.starts[0];
            next.adventure = new AdventureBattle(stage, adventureContent.level(AdventureProgress.points(localSystems)),
                    start[0], start[1], adventureContent.skills, (int) (seed & 0x7fffffff));
            if (previous != null) {
                // Courage carries over unchanged; the previous collected items are merged into the
                // new stage's map.
                next.adventure.courage = previous.courage;
                next.adventure.collectedItems.putAll(previous.collectedItems);
            }
            // Assigned only after the new battle is fully built.
            battle = next;
        }

        void stepBattle(float dt) {
            // Held locally because nextStage and finishBattle replace battle during this call.
            Battle current = battle;
            // The bomb counts as pressed for as long as a finger is held on its button.
            current.step(dt, inputX, inputY, bombPointer >= 0);
            cosmetics.update(current, dt);
            ArrayList<String> events = new ArrayList<>();
            // The event lists are cleared once copied, so each sound event plays once.
            if (current.adventure != null) { events.addAll(current.adventure.soundEvents); current.adventure.soundEvents.clear(); }
            if (current.props != null) { events.addAll(current.props.soundEvents); current.props.soundEvents.clear(); }
            for (String event : events) effect(sound(event));
            try {
                // A stage transition is handled before an outcome in the same frame.
                if (current.adventure != null && current.adventure.transitionRequested) nextStage(current.adventure);
                else if (current.outcome != 0) finishBattle(current);
            } catch (Exception e) {
                // A failing stage change or settlement drops the battle and returns to the room
                // with an error dialog.
                battle = null;
                mode = 0;
                new OriginalDialog.Builder(activity).setMessage("结算失败：" + e.getMessage()).setPositiveButton("确定", null).show();
            }
        }

        void nextStage(AdventureBattle adventure) throws Exception {
            // Progress is recorded and written before the old stage closes; the result of the
            // write is not checked here.
            AdventureProgress.checkpoint(localSystems, adventure);
            AdventureProgress.clearedStage(localSystems, adventure.stage.id);
            persistWorld();
            adventure.close();
            // Passes the old adventure so courage and collected items carry into the next stage.
            startStage(adventure.stage.next, adventure);
            releaseTouches();
        }

        void finishBattle(Battle finished) throws Exception {
            // The battle is cleared and the mode set to the room first, so later frames do not
            // step it again.
            battle = null;
            mode = 0;
            releaseTouches();
            // The snapshot comes before any reward is applied, so a failed write can restore the
            // state from before settlement.
            JSONObject snapshot = worldSave.snapshot(localSystems);
            String message;
            if (finished.adventure != null) {
                AdventureProgress.checkpoint(localSystems, finished.adventure);
                // Outcome 1 counts as success and any other value as failure.
                AdventureProgress.Reward reward = AdventureProgress.settleBase(localSystems, finished.outcome == 1);
                finished.adventure.close();
                message = (finished.outcome == 1 ? "探险成功！" : "探险失败") + "\n勇气值 +" + reward.points + "\n获得材料 " + reward.items + " 件";
            } else {
                // Balances read before the reward call give the gains shown; for example, 120
                // points before and 150 after shows +30.
                long points = localSystems.points, sugar = localSystems.sugar;
                NativeCompetitiveRewards.apply(localSystems, finished, System.currentTimeMillis());
                message = (finished.outcome == 1 ? "胜利！" : finished.outcome == -1 ? "失败" : "平局")
                        + "\n积分 +" + (localSystems.points - points) + "\n糖币 +" + (localSystems.sugar - sugar);
            }
            if (finished.props != null) finished.props.close();
            // A settlement that cannot be saved is rolled back, like every other change.
            if (!persistWorld()) {
                worldSave.restore(snapshot, localSystems);
                message += "\n（存档未能写入，本局结算未保留）";
            }
            // Read after any rollback, so the room shows the profile as it now stands.
            wins = localSystems.profileWins;
            rounds = localSystems.profileRounds;
            // The room music restarts, looping.
            playMusic("sene1.ogg", true);
            new OriginalDialog.Builder(activity).setTitle("战斗结算").setMessage(message).setPositiveButton("确定", null).show();
            invalidate();
        }

        /** Cell size and the map's top-left corner in logical units. */
        float cell() { return Math.min(720f / battle.rows, (logicalWidth - 360f) / battle.cols); }
        /**
         * Centres the grid horizontally; with 13 rows and 15 columns on width 1600, cell() is
         * min(720 / 13, 1240 / 15) ≈ 55.4, and origin x is (1600 - 15 × 55.4) / 2 ≈ 384.6, with
         * origin y 0.
         */
        float originX() { return (logicalWidth - battle.cols * cell()) / 2f; }
        float originY() { return (720f - battle.rows * cell()) / 2f; }

        // Controls, in logical units: the joystick bottom left, the bomb button bottom right, the
        // needle above it, item slots down the right edge and carried props down the left edge.
        float bombX() { return logicalWidth - 115f; }
        /**
         * The joystick and bomb positions are fixed logical values; only the bomb's x follows the
         * width.
         */
        static final float STICK_X = 130, STICK_Y = 585, BOMB_Y = 600, STICK_RADIUS = 95, BOMB_RADIUS = 72;

        void battleTouch(MotionEvent event, int action, int index) {
            // A new finger is tested against the bomb button, then the HUD buttons, then the
            // joystick area, and the first hit wins.
            if (action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_POINTER_DOWN) {
                int pointer = event.getPointerId(index);
                float x = event.getX(index) / scale, y = event.getY(index) / scale;
                if (Math.hypot(x - bombX(), y - BOMB_Y) <= BOMB_RADIUS) { bombPointer = pointer; return; }
                if (battleButton(x, y)) return;
                // The joystick takes any unclaimed touch in the left half below y 300 and reads
                // its first direction at once.
                if (x < logicalWidth / 2f && y > 300) { stickPointer = pointer; stick(x, y); }
            } else if (action == MotionEvent.ACTION_MOVE) {
                // A move event carries every pointer, so the joystick finger is found by its id.
                for (int i = 0; i < event.getPointerCount(); i++) {
                    if (event.getPointerId(i) == stickPointer) stick(event.getX(i) / scale, event.getY(i) / scale);
                }
            } else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_POINTER_UP) {
                int pointer = event.getPointerId(index);
                // Lifting the joystick finger stops movement; lifting any other finger leaves the
                // direction alone.
                if (pointer == stickPointer) { stickPointer = -1; inputX = inputY = 0; }
                if (pointer == bombPointer) bombPointer = -1;
            } else if (action == MotionEvent.ACTION_CANCEL) releaseTouches();
        }

        void stick(float x, float y) {
            // Offset from the stick centre divided by its radius, then clamped; a touch at x 177.5
            // gives (177.5 - 130) / 95 = 0.5, and one at x 400 clamps to 1.
            inputX = Math.max(-1, Math.min(1, (x - STICK_X) / STICK_RADIUS));
            inputY = Math.max(-1, Math.min(1, (y - STICK_Y) / STICK_RADIUS));
        }

        /** Item slots, the needle and the carried props; true when the touch hit one. */
        boolean battleButton(float x, float y) {
            Battle.Actor player = battle.actors[0];
            // Seven slots run down the right edge, 62 units apart; an empty slot (action 0) takes
            // no touch.
            for (int slot = 0; slot < 7; slot++) {
                if (player.actions[slot] != 0 && systemScreens.hit(x, y, logicalWidth - 150, 20 + slot * 62, 135, 54)) {
                    battle.items.use(player, player.actions[slot]);
                    return true;
                }
            }
            // The needle circle tries rescue first and shields only when rescue returns false.
            if (Math.hypot(x - (logicalWidth - 250f), y - 655) <= 45) {
                if (!battle.rescue()) battle.shield();
                return true;
            }
            // Uses the same list and layout that drawHud uses, so the button under the finger is
            // the prop it shows.
            ArrayList<Integer> props = carriedInBag();
            for (int i = 0; i < props.size(); i++) {
                if (!systemScreens.hit(x, y, 15, 20 + i * 62, 200, 54)) continue;
                int id = props.get(i);
                // Adventure props go through the adventure, competitive props through
                // CompetitiveProps for actor 0.
                boolean used = battle.adventure != null ? battle.adventure.usePlayerProp(id)
                        : battle.props != null && battle.props.use(0, id);
                // One is taken from the bag only when the use succeeded, but a hit on a button
                // always consumes the touch.
                if (used) localSystems.take(id, 1);
                return true;
            }
            return false;
        }

        /** Milliseconds until the carried prop is ready again, for the player. */
        long propCooldown(int id) {
            NativePropExecution.Definition definition = adventureContent.skills.get(id);
            // Adventure and competitive cooldowns are tracked by different objects, each against
            // its own scene clock.
            if (battle.adventure != null) return battle.adventure.playerCooldown.remaining(definition, battle.adventure.sceneMS);
            if (battle.props != null) return battle.props.cooldowns[0].remaining(definition, battle.props.sceneMS);
            // 0 when the battle has neither.
            return 0;
        }

        void drawBattle(Canvas canvas) {
            Battle b = battle;
            // unit is cell / 40, so a 55.4 cell gives about 1.385 for the tile and character
            // drawing.
            float cell = cell(), left = originX(), top = originY(), unit = cell / 40f;
            // Eight animation frames a second.
            int frame = (int) (decorativeTime * 8);
            paint.setColor(0xff4f8a3c);
            canvas.drawRect(left, top, left + b.cols * cell, top + b.rows * cell, paint);
            int cells = b.rows * b.cols;
            // The map's third layer is its floor, drawn under everything.
            if (b.original.visual.length > 2) for (int anchor = 0; anchor < cells; anchor++) {
                // Anchors are row-major: anchor a sits at column a % cols and row a / cols, so
                // anchor 37 with 15 columns is column 7, row 2.
                if (b.original.visual[2][anchor] > 0) originalCatalog.drawTile(canvas, originalArt.paint, scratch, b.original.visual[2][anchor],
                        left + anchor % b.cols * cell, top + anchor / b.cols * cell, unit, frame);
            }
            ArrayList<SceneDraw> draws = new ArrayList<>();
            for (int layer = 0; layer < 2; layer++) for (int anchor = 0; anchor < cells; anchor++) {
                int element = b.visual[layer][anchor];
                // Empty elements and removed cells are skipped.
                if (element <= 0 || b.removed[layer][anchor]) continue;
                float x = left + anchor % b.cols * cell, y = top + anchor / b.cols * cell;
                // Layer 0 is drawn at once as ground; layer 1 joins the depth sort at row + 0.5.
                if (layer == 0) originalCatalog.drawTile(canvas, originalArt.paint, scratch, element, x, y, unit, frame);
                else draws.add(new SceneDraw(anchor / b.cols + 0.5f, () -> originalCatalog.drawTile(canvas, originalArt.paint, scratch, element, x, y, unit, frame)));
            }
            for (int row = 0; row < b.rows; row++) for (int col = 0; col < b.cols; col++) {
                float x = left + col * cell, y = top + row * cell;
                // A visible pickup fills 80% of its cell, centred.
                if (b.pickups[row][col] != 0) {
                    String path = "battle/pickup/" + b.pickups[row][col] + ".img";
                    draws.add(new SceneDraw(row + 0.2f, () -> originalArt.fit(canvas, path, x + cell * 0.1f, y + cell * 0.1f, cell * 0.8f, cell * 0.8f, frame)));
                }
                // A hidden item shows only when BattleItems.detected allows it for the player; it
                // is faded to alpha 120 and sorted late in its row.
                if (b.hiddenItems[row][col] != 0 && BattleItems.detected(b.actors[0], col, row)) {
                    String path = "battle/pickup/" + b.hiddenItems[row][col] + ".img";
                    draws.add(new SceneDraw(row + 0.9f, () -> {
                        originalArt.paint.setAlpha(120);
                        originalArt.fit(canvas, path, x + cell * 0.2f, y + cell * 0.2f, cell * 0.6f, cell * 0.6f, frame);
                        // Full alpha is restored for the later draws that share this paint.
                        originalArt.paint.setAlpha(255);
                    }));
                }
            }
            for (ObjectiveRules.Loose loose : b.rules.loose) {
                draws.add(new SceneDraw(loose.y + 0.2f, () -> originalArt.fit(canvas, "battle/pickup/" + loose.item + ".img",
                        left + loose.x * cell + cell * 0.1f, top + loose.y * cell + cell * 0.1f, cell * 0.8f, cell * 0.8f, frame)));
            }
            // Rule 6 maps draw a statue at each team's base: a body and, when the name is not
            // empty, a head.
            if (b.original != null && b.original.rule == 6) {
                for (int team = 0; team < b.rules.count; team++) {
                    int[] base = b.rules.bases[team];
                    String body = b.rules.statueBody(team), head = b.rules.statueHead(team);
                    draws.add(new SceneDraw(base[1] + 0.6f, () -> {
                        originalArt.fit(canvas, body, left + (base[0] - 0.5f) * cell, top + (base[1] - 1.5f) * cell, cell * 2, cell * 2.4f, frame);
                        if (!head.isEmpty()) originalArt.fit(canvas, head, left + (base[0] - 0.25f) * cell, top + (base[1] - 2.3f) * cell, cell * 1.5f, cell, frame);
                    }));
                }
            }
            if (b.tank != null) {
                for (int team = 0; team < b.tank.bases.length; team++) {
                    // Tank bases reuse the rule bases' cells by team index.
                    int[] base = b.rules.bases[team];
                    String image = b.tank.bases[team].image();
                    draws.add(new SceneDraw(base[1] + 0.6f, () -> originalArt.fit(canvas, image, left + base[0] * cell, top + base[1] * cell, cell, cell, frame)));
                }
            }
            if (b.box != null) {
                for (BoxBattle.Moving box : b.box.moving) {
                    draws.add(new SceneDraw(box.y + 0.5f, () -> originalCatalog.drawTile(canvas, originalArt.paint, scratch, box.id,
                            left + box.x * cell, top + box.y * cell, unit, frame)));
                }
                BoxCreature creature = b.box.creature;
                if (creature != null) draws.add(new SceneDraw(creature.y + 0.7f, () -> originalArt.fit(canvas,
                        "object/npc/npc" + creature.model + "_stand.img", left + creature.x * cell, top + (creature.y - 0.3f) * cell, cell, cell * 1.3f, frame)));
            }
            for (Battle.Bomb bomb : b.bombs) {
                // A kicked bomb in flight is drawn on its way from its start to its cell.
                float progress = bomb.flight > 0 ? Math.max(0, 1 - bomb.flight / 0.5f) : 1;
                float x = bomb.flight > 0 ? bomb.fromX + (bomb.x - bomb.fromX) * progress : bomb.x;
                float y = bomb.flight > 0 ? bomb.fromY + (bomb.y - bomb.fromY) * progress : bomb.y;
                // The bomb's size pulses between 0.77 and 0.93 of a cell and stays centred in it.
                float pulse = 0.85f + 0.08f * (float) Math.sin(decorativeTime * 10);
                draws.add(new SceneDraw(y + 0.4f, () -> originalArt.fit(canvas, "battle/bomb.img",
                        left + (x + 0.5f - pulse / 2) * cell, top + (y + 0.5f - pulse / 2) * cell, cell * pulse, cell * pulse, frame)));
            }
            for (Battle.Flame flame : b.flames) {
                draws.add(new SceneDraw(flame.y + 0.45f, () -> originalArt.fit(canvas, "battle/flame.img",
                        left + flame.x * cell, top + flame.y * cell, cell, cell, frame)));
            }
            for (Battle.Actor actor : b.actors) {
                // A dead actor keeps drawing while deathLeft is positive.
                if (!actor.alive && actor.deathLeft <= 0) continue;
                // Death takes priority over bubble, bubble over walking, and walking over
                // standing.
                String state = !actor.alive ? "die" : actor.bubble > 0 ? "bubble" : actor.moving > 0 ? "walk" : "stand";
                boolean player = actor.id == 0;
                // Immune actors blink between alpha 150 and 255 eight times a second.
                int alpha = actor.immune > 0 && (int) (decorativeTime * 8) % 2 == 0 ? 150 : 255;
                draws.add(new SceneDraw(actor.y + 0.5f, () -> {
                    // Characters are placed by the bottom centre of their cell.
                    characterArt.draw(canvas, Battle.ROLE_IDS[actor.character], state, actor.direction, (int) actor.anim,
                            left + (actor.x + 0.5f) * cell, top + (actor.y + 1f) * cell, unit * 0.9f, player, alpha);
                    if (player) {
                        // A yellow dot above the head marks the player.
                        paint.setColor(0xffffe14d);
                        canvas.drawCircle(left + (actor.x + 0.5f) * cell, top + (actor.y - 0.45f) * cell, cell * 0.1f, paint);
                    }
                }));
            }
            // Cosmetics add their entries to the same depth-sorted list.
            cosmetics.draw(canvas, characterArt, left, top, cell, draws);
            if (b.adventure != null) drawAdventure(canvas, b.adventure, left, top, cell, frame, draws);
            if (b.props != null) drawCasts(canvas, b.props.preparing, b.props.traps, b.props.missiles, b.props.effects, left, top, cell, frame, draws);
            // The list sort is stable, so entries with equal depth keep the order they were added
            // in.
            draws.sort((one, other) -> Float.compare(one.depth, other.depth));
            for (SceneDraw draw : draws) draw.draw.run();
            // The HUD is drawn after the sorted scene, over it.
            drawHud(canvas, b);
        }

        void drawAdventure(Canvas canvas, AdventureBattle adventure, float left, float top, float cell, int frame, ArrayList<SceneDraw> draws) {
            // The exit is drawn at once, under every depth-sorted entry.
            if (adventure.exitOpen()) originalArt.fit(canvas, "battle/exit.img", left + adventure.stage.exitX * cell, top + adventure.stage.exitY * cell, cell, cell, frame);
            for (AdventureBattle.Loot loot : adventure.loot) {
                JSONObject item = localSystems.items.get(loot.id);
                // An empty icon path falls back to the generic loot image.
                String path = localSystems.iconPath(item, originalArt);
                draws.add(new SceneDraw(loot.y + 0.2f, () -> originalArt.fit(canvas, path.isEmpty() ? "battle/pickup/loot.img" : path,
                        left + loot.x * cell + cell * 0.15f, top + loot.y * cell + cell * 0.15f, cell * 0.7f, cell * 0.7f, frame)));
            }
            for (AdventureBattle.Npc npc : adventure.npcs) {
                if (!npc.unit.alive) continue;
                String path = "object/npc/npc" + npc.original.model + "_stand.img";
                // Direction 2 mirrors the canvas around the NPC's centre column; the health bar is
                // drawn after the restore, so it is not mirrored.
                boolean flip = npc.direction == 2;
                draws.add(new SceneDraw(npc.y + 0.55f, () -> {
                    canvas.save();
                    if (flip) canvas.scale(-1, 1, left + (npc.x + 0.5f) * cell, 0);
                    originalArt.fit(canvas, path, left + (npc.x - 0.1f) * cell, top + (npc.y - 0.3f) * cell, cell * 1.2f, cell * 1.3f, frame);
                    canvas.restore();
                    // The health bar is one cell wide at full health, clamped at 0 and guarded
                    // against a zero maximum; 30 of 120 health gives a quarter cell.
                    float width = cell * Math.max(0, npc.unit.health) / Math.max(1, npc.unit.maxHealth);
                    paint.setColor(0xffe53935);
                    canvas.drawRect(left + npc.x * cell, top + (npc.y - 0.4f) * cell, left + npc.x * cell + width, top + (npc.y - 0.32f) * cell, paint);
                }));
            }
            drawCasts(canvas, adventure.preparing, adventure.traps, adventure.missiles, adventure.effects, left, top, cell, frame, draws);
        }

        /** Preparing casts, traps, missiles and running effects, shared by adventure and competitive props. */
        void drawCasts(Canvas canvas, ArrayList<AdventureBattle.Cast> preparing, ArrayList<AdventureBattle.Trap> traps,
                ArrayList<AdventureBattle.Missile> missiles, ArrayList<NativePropExecution> effects,
                float left, float top, float cell, int frame, ArrayList<SceneDraw> draws) {
            for (AdventureBattle.Cast cast : preparing) {
                draws.add(new SceneDraw(cast.y + 0.95f, () -> originalArt.fit(canvas, "battle/prepare.img",
                        left + cast.x * cell, top + cast.y * cell, cell, cell, frame)));
            }
            for (AdventureBattle.Trap trap : traps) {
                // A hidden trap is drawn only when the caster is on team 0.
                if (trap.cast.definition.trapHidden && trap.cast.caster.team != 0) continue;
                draws.add(new SceneDraw(trap.y + 0.1f, () -> originalArt.fit(canvas, "battle/trap.img",
                        left + trap.x * cell, top + trap.y * cell, cell, cell, frame)));
            }
            for (AdventureBattle.Missile missile : missiles) {
                // Missiles are drawn at their visual y but sorted by their tile row.
                float x = missile.motion.tileX(), y = missile.motion.visualY();
                draws.add(new SceneDraw(missile.motion.tileY() + 0.95f, () -> originalArt.fit(canvas, "battle/missile.img",
                        left + (x + 0.2f) * cell, top + (y + 0.2f) * cell, cell * 0.6f, cell * 0.6f, frame)));
            }
            for (NativePropExecution effect : effects) {
                draws.add(new SceneDraw(effect.y + 0.96f, () -> originalArt.fit(canvas, "battle/effect.img",
                        left + effect.x * cell, top + effect.y * cell, cell, cell, frame)));
            }
        }

        void drawHud(Canvas canvas, Battle b) {
            Battle.Actor player = b.actors[0];
            // Time is rounded up, so 65.2 s shows 1:06.
            int seconds = (int) Math.ceil(b.time);
            systemScreens.text(canvas, String.format(Locale.ROOT, "%d:%02d", seconds / 60, seconds % 60), 15, 330, 28, 0xffffffff, true);
            if (b.adventure != null) {
                AdventureBattle adventure = b.adventure;
                systemScreens.text(canvas, "生命 " + adventure.player.health + " / " + adventure.player.maxHealth, 15, 362, 18, 0xffffffff, true);
                systemScreens.text(canvas, "糖泡 " + adventure.ammo.available() + "   勇气 " + adventure.courage, 15, 390, 18, 0xffffffff, true);
            } else {
                StringBuilder scores = new StringBuilder();
                // Team scores are joined with " : ", for example 3 : 1.
                for (int team = 0; team < b.rules.count; team++) scores.append(team == 0 ? "" : " : ").append(b.rules.score(team));
                systemScreens.text(canvas, OriginalCatalog.ruleName(b.rules.kind), 15, 362, 18, 0xffffffff, true);
                // The score label prefix appears only for timed rules.
                systemScreens.text(canvas, (b.rules.timed() ? "比分 " : "") + scores, 15, 390, 18, 0xffffffff, true);
            }
            // Uses the same slot layout that battleButton tests.
            for (int slot = 0; slot < 7; slot++) {
                if (player.actions[slot] == 0) continue;
                float x = logicalWidth - 150, y = 20 + slot * 62;
                OriginalUi.button(originalArt, canvas, x, y, 135, 54, "", paint);
                originalArt.fit(canvas, "battle/pickup/" + BattleItems.scene(player.actions[slot]) + ".img", x + 6, y + 6, 42, 42, 0);
                systemScreens.text(canvas, "×" + player.actionCounts[slot], x + 60, y + 36, 20, 0xff123a52, true);
            }
            ArrayList<Integer> props = carriedInBag();
            for (int i = 0; i < props.size(); i++) {
                int id = props.get(i);
                long cooldown = propCooldown(id);
                OriginalUi.button(originalArt, canvas, 15, 20 + i * 62, 200, 54,
                        localSystems.name(id) + " ×" + localSystems.count(id) + (cooldown > 0 ? " " + (cooldown + 999) / 1000 + "秒" : ""), paint);
            }
            paint.setColor(0x55ffffff);
            canvas.drawCircle(STICK_X, STICK_Y, STICK_RADIUS, paint);
            paint.setColor(0xccffffff);
            // The knob moves at most 0.6 of the radius from the centre; input 1 puts it 57 units
            // out.
            canvas.drawCircle(STICK_X + inputX * STICK_RADIUS * 0.6f, STICK_Y + inputY * STICK_RADIUS * 0.6f, 38, paint);
            // The bomb button turns a lighter colour while a finger holds it.
            paint.setColor(bombPointer >= 0 ? 0xffff7043 : 0xffe53935);
            canvas.drawCircle(bombX(), BOMB_Y, BOMB_RADIUS, paint);
            // Box battles use a different label on the bomb button.
            systemScreens.text(canvas, b.box != null ? "推" : "糖泡", bombX(), BOMB_Y + 9, 26, 0xffffffff, true, Paint.Align.CENTER);
            paint.setColor(0xff7e57c2);
            canvas.drawCircle(logicalWidth - 250f, 655, 45, paint);
            systemScreens.text(canvas, "针", logicalWidth - 250f, 665, 26, 0xffffffff, true, Paint.Align.CENTER);
            // The countdown and the outcome text share one spot in the middle of the screen.
            if (b.countdown > 0) systemScreens.text(canvas, Integer.toString((int) Math.ceil(b.countdown)), logicalWidth / 2f, 380, 90, 0xffffe14d, true, Paint.Align.CENTER);
            if (b.outcome != 0) systemScreens.text(canvas, b.outcome == 1 ? "胜利" : b.outcome == -1 ? "失败" : "平局", logicalWidth / 2f, 380, 90, 0xffffe14d, true, Paint.Align.CENTER);
        }
    }
}
