/*
 * Simulates a grid bomb battle in which actors move in continuous cell coordinates, drop bombs
 * with fuses, and are trapped in bubbles or eliminated by the flames those bombs throw along the
 * four grid directions. Without a Layout it generates a 15 by 13 map with terrain codes 0 open, 1
 * solid and 2 breakable. With a Layout, per-cell attribute masks, multi-cell elements with shared
 * life, hidden items and rule helpers decide movement, blasts and pickups. Each step clamps the
 * frame time, runs the countdown, ticks timers and helpers, applies player input, rebuilds the
 * danger grid, runs the AI, detonates bombs, applies flames, pickups and rules, and finally
 * settles the outcome. The AI reads that danger grid of flame arrival times through a
 * breadth-first search over walkable cells.
 */
package com.drarario.offline;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Random;
import java.util.TreeMap;

public final class Battle {
    public static final int COLS = 15, ROWS = 13;
    /**
     * Direction indices used throughout: 0 steps +y, 1 steps -y, 2 steps -x and 3 steps +x, so
     * DX[d] and DY[d] give the unit offset for direction d.
     */
    public static final int[] DX = {0, 0, -1, 1}, DY = {1, -1, 0, 0};
    /**
     * Only the length is read: random.nextInt(ROLE_IDS.length) yields 0..19, and PROFILES has
     * exactly 20 rows, so a randomly chosen AI character is always a valid PROFILES index.
     */
    public static final int[] ROLE_IDS = {1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 13, 14, 15, 16, 18, 19, 20, 21, 22};
    // Capacity, max capacity, range, max range, speed rate and max speed rate per character.
    static final int[][] PROFILES = {
            {2, 6, 2, 8, 4, 7},
            {2, 6, 3, 9, 4, 6},
            {1, 5, 2, 9, 5, 7},
            {1, 7, 3, 9, 4, 7},
            {2, 7, 3,8,  3, 7},
            {1, 6, 2,7,  5, 8},
            {1, 8, 3, 9, 3, 8},
            {1, 7, 2,6,  5, 8},
            {2, 6, 3,7,  5, 8},
            {3, 8, 4,9,  5, 8},
            {3, 8, 4,9,  5, 8},
            {2, 8, 3,7, 4, 6},
            {1, 7, 2,6,  5, 8},
            {2, 7, 3,9, 4, 8},
            {1, 8, 3,9, 4, 8},
            {1, 6, 1,6,  5, 8},
            {2, 8, 1,6, 4, 7},
            {2, 6, 1, 5, 4, 6},
            {2, 8, 1, 5, 3, 6},
            {2, 6, 3,7,  5, 8}
    };
    /**
     * Indexed by speed rate and read as cells per second in layout mode; with 11 entries every
     * rate is clamped to 0..10, so rate 4 moves 4.0 cells per second and rate 10 moves 13.
     */
    static final float[] SPEED = {0f, 1.0f, 1.8f, 3.5f, 4.0f, 4.5f, 5.1f, 5.8f, 6.7f, 8f, 13f};
    /**
     * One bit per direction index; OPPOSITE_BITS[d] equals BITS of the reverse direction, so
     * OPPOSITE_BITS[0] is 4, the bit of direction 1. The low nibble of a cell's attribute gates
     * walking, and the same bits shifted left by 8 gate flames.
     */
    static final int[] BITS = {1, 4, 2, 8}, OPPOSITE_BITS = {4, 1, 8, 2};

    /**
     * Positions are in cell units with cell centres on whole numbers, and col and row round to the
     * nearest cell. Timers such as bubble, immune, cooldown, think and respawn count down in
     * seconds.
     */
    public static final class Actor {
        public final int id, character; public float x, y; public int direction = 0;
        /**
         * bubble is the time left trapped; when it runs out while the actor is still alive, step
         * eliminates it and credits trappedBy.
         */
        public float bubble = 0, immune = 0, moving = 0, anim = 0, cooldown = 0, think = 0, respawn = 0;
        /**
         * deathLeft runs down from 1.2 s after elimination and keeps the death animation advancing
         * meanwhile.
         */
        float deathLeft; public int range = 2, capacity = 2, maxRange = 7, maxCapacity = 6; public float speed = 3.15f;
        public int speedRate = 4, maxSpeedRate = 7; public int needles = 1, shields = 0; public int trappedBy = -1;
        public boolean alive = true; public int avatar = 0; public int status = 0;
        /**
         * lifeLayers serves as hit points in tank mode and for rules 7 and 8, where each hit
         * removes one.
         */
        public int oxygen = 6000; int lifeLayers = 4;
        public float transformLeft, statusLeft, four, detector;
        /**
         * basicDelta counts pickups of items 1, 2 and 3 that reach the built-in stat handling in
         * applyOriginalPickup.
         */
        public final int[] actions = new int[7], actionCounts = new int[7], basicDelta = new int[3];
        /**
         * goalX and goalY hold the AI's next cell; a non-null slide overrides the chosen direction
         * in move.
         */
        public int goalX, goalY; NativeSlide slide;
        /**
         * The goal starts on the spawn cell, so updateAI treats a fresh actor as arrived and plans
         * on its first call.
         */
        Actor(int id, int character, int x, int y) { this.id = id; this.character = character; this.x = x; this.y = y; deathLeft = 0; goalX = x; goalY = y; }
        public int col() { return Math.round(x); } public int row() { return Math.round(y); }
    }
    /**
     * exitMask keeps one bit per actor id that may still stand on the bomb's cell. flight counts
     * down while a kicked bomb travels from fromX, fromY; during it the bomb is not solid and
     * cannot explode.
     */
    public static final class Bomb {
        public int x, y, range, owner, harm; public float fromX, fromY;
        public float fuse = 2.45f, flight = 0; int nativeType = 1;
        public final boolean fourEffect; public int exitMask;
        boolean transparent, sceneLauncher;
        int placedMS;
        /**
         * range copies the owner's raw range, but place and safeToBomb overwrite it with bombArm.
         * The owner's bit starts set in exitMask so it can walk off.
         */
        Bomb(int x, int y, Actor actor) { this.x = x; this.y = y; owner = actor.id; range = actor.range;
            exitMask = 1 << actor.id; fourEffect = actor.four > 0; }
    }
    /**
     * part selects the flame piece: 1 at the centre, 5, 3, 4, 2 along the arm of direction 0 to 3,
     * and 9, 7, 8, 6 at each arm's tip.
     */
    public static final class Flame { public int x, y, owner, harm;
        public float left = 0.55f, life = 0.55f; public int part = 1;
        /**
         * impacted is set after the first step a flame exists; in layout mode only that first step
         * can hit actors.
         */
        boolean impacted = false;
        Flame(int x, int y, int owner) { this.x = x; this.y = y; this.owner = owner; } }
    /**
     * Visual particle only: step moves it by its velocity, adds 2 per second to vy, and drops it
     * when left reaches zero.
     */
    public static final class Spark { public float x, y, vx, vy, life, left; public int kind;
        Spark(float x, float y, float vx, float vy, float life, int kind) { this.x = x; this.y = y; this.vx = vx; this.vy = vy; this.life = life; left = life; this.kind = kind; } }
    public final int theme, difficulty;
    final int rewardSeed;
    public final Layout original; public final int cols, rows;
    /**
     * These per-cell grids are indexed [row][column]; removed and visual instead hold
     * [layer][cell] with cell equal to row times cols plus column.
     */
    public final int[][] terrain, pickups, durability, nativeAttr, nativeExit, occupied, hiddenItems;
    public final boolean[][] removed;
    // Seconds until a flame reaches each cell; 1000 when none is expected.
    private final float[][] danger;
    /**
     * anchors holds, for each cell an element covers, the flat index of that element's origin
     * cell, and layers its layer 0 or 1; refreshOriginalCollision sets both to -1 where nothing
     * stands.
     */
    final int[][] anchors, layers, pushCounter, moveFlags, footprint, pandaPushable, visual;
    public final Actor[] actors; public final ArrayList<Bomb> bombs = new ArrayList<>();
    public final ArrayList<Flame> flames = new ArrayList<>(); public final ArrayList<Spark> sparks = new ArrayList<>();
    /**
     * Counts of items 96 to 98 collected by actor 0, kept sorted by item.
     */
    final TreeMap<Integer, Integer> collectedInventory = new TreeMap<>();
    /**
     * Remaining element life keyed by layer times rows times cols plus origin cell; damage
     * survives refreshOriginalCollision rebuilds because they read it from here.
     */
    final Map<Integer, Integer> elementLife = new HashMap<>();
    public final ObjectiveRules rules;
    TankBattle tank; BoxBattle box;
    AdventureBattle adventure;
    long matchPoints;
    CompetitiveProps props;
    /**
     * time is the match clock in seconds and countdown the pre-start delay. outcome stays 0 while
     * running, then becomes 1, -1 or 2 at the end of step.
     */
    public float time = 150, countdown = 2.4f, elapsed = 0; public float outcomeDelay = 0; public int outcome = 0;
    /**
     * destroyed, kills, rescues and placed count only actions by actor 0; destroyed and kills feed
     * settlementSugar.
     */
    public int destroyed = 0, kills = 0, rescues = 0, placed = 0, reward = 0;
    public int matchSugar = 0; public int boomSerial = 0, pickupSerial = 0;
    public final Random random; public final BattleItems items; final NativeSupply supply;
    public Battle(int theme, int heroCharacter, int difficulty, long seed) { this(theme, heroCharacter, difficulty, seed, null); }
    public Battle(int theme, int heroCharacter, int difficulty, long seed, Layout source) {
        // rewardSeed keeps the low 32 bits of the seed and drives both reward rolling and
        // hidden-slot shuffling, separately from random.
        this.theme = theme; this.difficulty = difficulty; rewardSeed = (int) seed; original = source; random = new Random(seed); items = new BattleItems(this); supply = new NativeSupply(this);
        // Generated maps use COLS by ROWS, a Layout supplies its own size, and every grid below is
        // sized from these.
        cols = source == null ? COLS : source.width;
        rows = source == null ? ROWS : source.height;
        terrain = new int[rows][cols]; pickups = new int[rows][cols];
        durability = new int[rows][cols]; nativeAttr = new int[rows][cols];
        nativeExit = new int[rows][cols]; occupied = new int[rows][cols];
        hiddenItems = new int[rows][cols]; removed = new boolean[2][rows * cols];
        danger = new float[rows][cols];
        anchors = new int[rows][cols]; layers = new int[rows][cols];
        pushCounter = new int[rows][cols]; moveFlags = new int[rows][cols];
        footprint = new int[rows][cols]; pandaPushable = new int[rows][cols];
        visual = new int[2][rows * cols];
        // Layout mode: the actor count comes from the layout, the clock is 240 s with a 3 s
        // countdown, and the constructor returns from inside this branch.
        actors = new Actor[source == null ? 4 : source.players]; if (source != null) {
            time = 240; countdown = 3;
            // visual stays all zero when the layout has none, which leaves
            // refreshOriginalCollision nothing to place.
            for (int layer = 0; layer < 2; ++layer) if (source.visual != null) visual[layer] = source.visual[layer].clone();
            // Each visual id that has an Element definition gets a life entry under layer times
            // rows times cols plus cell; a negative defined life is stored as 0.
            for (int layer = 0; layer < 2; ++layer) for (int cell = 0; cell < rows * cols; ++cell) { Element definition = source.elements.get(visual[layer][cell]); if (definition != null) elementLife.put(layer * rows * cols + cell, Math.max(0, definition.life)); }
            // Unpacks row-major layout arrays; with cols 15, flat cell 17 becomes row 1, column 2.
            for (int cell = 0; cell < rows * cols; ++cell) {
                int row = cell / cols, col = cell % cols;
                terrain[row][col] = source.terrain[cell]; durability[row][col] = source.hp[cell];
                nativeAttr[row][col] = source.attr[cell]; nativeExit[row][col] = source.exit[cell]; occupied[row][col] = source.occupied[cell];
                anchors[row][col] = source.anchor[cell]; layers[row][col] = source.layer[cell];
                moveFlags[row][col] = source.moveFlags[cell]; footprint[row][col] = source.footprint[cell];
                pandaPushable[row][col] = source.pandaPushable[cell];
            }
            // Rule 1 rolls rewards through NativeWallItems. Other rules read drops rows as item,
            // minimum, maximum and chance, so a row 5, 1, 3, 0.5 adds one to three copies of item
            // 5 half of the time.
            ArrayList<Integer> rewards = new ArrayList<>();
            if (source.rule == 1) {
                rewards = NativeWallItems.roll(source, rewardSeed);
            } else {
                for (float[] rule : source.drops) if (random.nextFloat() < rule[3]) {
                    int minimum = (int) rule[1], span = (int) (rule[2] - rule[1]);
                    int amount = minimum + random.nextInt(span + 1);
                    for (int index = 0; index < amount; ++index) rewards.add((int) rule[0]);
                }
            }
            // Each shuffled slot is an x, y pair. Rewards are laid into slots in order, so surplus
            // rewards are dropped and surplus slots stay empty.
            int[][] slots = NativeSupply.shuffled(rewardSeed, source.hidden);
            for (int index = 0; index < Math.min(rewards.size(), slots.length); ++index) hiddenItems[slots[index][1]][slots[index][0]] = rewards.get(index);
            for (int index = 0; index < actors.length; ++index) {
                // source.starts needs one x, y entry per player. The hero's character and each
                // random AI character index PROFILES directly, so heroCharacter must lie in 0..19
                // here.
                int[] start = source.starts[index]; Actor actor = new Actor(index, index == 0 ? heroCharacter : random.nextInt(ROLE_IDS.length), start[0], start[1]);
                actors[index] = actor; int[] profile = PROFILES[actor.character];
                actor.capacity = profile[0]; actor.maxCapacity = profile[1];
                // Layout actors take capacity, range and speed-rate limits from their profile and
                // their speed from SPEED, and they start with no needles.
                actor.range = profile[2]; actor.maxRange = profile[3]; actor.speedRate = profile[4]; actor.maxSpeedRate = profile[5]; actor.speed = SPEED[actor.speedRate]; actor.needles = 0;
            }
            // Tank and box helpers are created after rules. Danger is built once so the AI has a
            // grid before the first step.
            rules = new ObjectiveRules(this); if (source.rule == 13) tank = new TankBattle(this); if (source.rule == 8) box = new BoxBattle(this); recalculateDanger(null); return;
        }
        // Generated map: pillars (1) on every cell with odd row and odd column, plus, for theme 2,
        // a row of them at row 6, columns 5 to 9 except 7. Any other cell becomes breakable (2)
        // with a theme-dependent chance.
        for (int row = 0; row < rows; ++row) for (int column = 0; column < cols; ++column)
            if ((row % 2 == 1 && column % 2 == 1) || (theme == 2 && row == 6 && column > 4 && column < 10 && column != 7)) terrain[row][column] = 1;
            else if (random.nextFloat() < (theme == 0 ? 0.60f : theme == 1 ? 0.53f : 0.57f)) terrain[row][column] = 2;
        // Actor 0 starts top left, 1 bottom right, 2 top right and 3 bottom left.
        int[][] starts = {{0, 0}, {cols - 1, rows - 1}, {cols - 1, 0}, {0, rows - 1}};
        for (int id = 0; id < 4; ++id) { int x = starts[id][0], y = starts[id][1];
            // AI characters are hero plus id modulo 6. Actors on row 0 face direction 0, the rest
            // direction 1. AI speed is 2.40 on difficulty 0 and 2.90 otherwise, below the hero's
            // 3.15.
            actors[id] = new Actor(id, id == 0 ? heroCharacter : (heroCharacter + id) % 6, x, y); actors[id].direction = y == 0 ? 0 : 1; actors[id].speed = id == 0 ? 3.15f : difficulty == 0 ? 2.40f : 2.90f;
            // Clears every cell within Manhattan distance 2 of each start, pillars included; for
            // start 0, 0 that is six cells, among them the pillar at 1, 1.
            for (int yy = 0; yy < rows; ++yy) for (int xx = 0; xx < cols; ++xx) if (Math.abs(xx - x) + Math.abs(yy - y) <= 2) terrain[yy][xx] = 0;
        } rules = new ObjectiveRules(this); recalculateDanger(null);
    }

    /**
     * Advances one frame. ix and iy are stick input for actor 0, and bomb asks it to place; every
     * other actor is driven by updateAI.
     */
    public void step(float dt, float ix, float iy, boolean bomb) {
        // Nothing moves once an outcome is set or an adventure transition is pending. dt is
        // clamped to 0..0.05, so a 0.2 s frame advances only 0.05 s.
        if (outcome != 0 || adventure != null && adventure.transitionRequested) return; dt = Math.min(0.05f, Math.max(0, dt)); elapsed += dt;
        // The countdown consumes the whole step, and play starts on the step after it reaches
        // zero.
        if (countdown > 0) { countdown = Math.max(0, countdown - dt); return; }
        if (adventure == null) time = Math.max(0, time - dt);
        rules.revive(dt);
        // A bubble that runs out here eliminates its actor in favour of trappedBy, before any
        // flame of this frame is checked.
        for (Actor actor : actors) { actor.deathLeft = Math.max(0, actor.deathLeft - dt);
            if (!actor.alive && actor.deathLeft > 0) actor.anim += dt * 6;
            actor.immune = Math.max(0, actor.immune - dt); actor.cooldown = Math.max(0, actor.cooldown - dt); actor.moving = 0;
            if (actor.alive && actor.bubble > 0) { actor.bubble -= dt; if (actor.bubble <= 0) eliminate(actor, actor.trappedBy); } }
        Actor player = actors[0]; // Timers advance before movement and input processing.
        // Helpers take milliseconds, so a dt of 0.016 becomes 16.
        if (adventure != null) adventure.tick(Math.max(0, Math.round(dt * 1000)));
        if (props != null) props.tick(Math.max(0, Math.round(dt * 1000)));
        if (tank != null) { tank.tick(Math.round(dt * 1000)); tank.rememberMovement(); }
        if (props != null) props.rememberMovement();
        // The start position is kept for the slide step below. The bomb is placed before moving,
        // so it lands on the cell held at frame start.
        float startX = player.x, startY = player.y; if (player.alive && player.bubble <= 0 && bomb && player.cooldown <= 0) place(player);
        // Direction priority: the actor's own slide, then the adventure slide, then the props
        // slide, then status 2 (keep walking the facing direction), then stick input past a 0.18
        // dead zone. Slide directions are remapped through 3, 1, 2, 0, so slide direction 0 moves
        // along direction 3.
        if (player.alive && player.bubble <= 0
                && (adventure == null || adventure.player.attribute("CanUseMoveKey") >= 0)
                && (props == null || props.attribute(player, "CanUseMoveKey") >= 0)) {
            if (player.slide != null)
                move(player, new int[] {3, 1, 2, 0}[player.slide.direction], dt);
            else if (adventure != null && adventure.player.slide != null)
                move(player, new int[] {3, 1, 2, 0}[adventure.player.slide.direction], dt);
            else if (props != null && props.unit(player).slide != null)
                move(player, new int[] {3, 1, 2, 0}[props.unit(player).slide.direction], dt);
            else if (player.status == 2) move(player, player.direction, dt);
            else if (Math.abs(ix) > 0.18f || Math.abs(iy) > 0.18f) {
                // The larger axis wins and ties go vertical; ix 0.5 with iy -0.6 gives direction
                // 1.
                int direction = Math.abs(ix) > Math.abs(iy) ? ix < 0 ? 2 : 3 : iy < 0 ? 1 : 0;
                // Reversal swaps 0 with 1 and 2 with 3. Avatar 42 always reverses; otherwise the
                // adventure attribute decides.
                if (player.avatar != 42
                        && adventure != null
                        && adventure.player.attribute("IsReversalControl") > 0)
                    direction = new int[] {1, 0, 3, 2}[direction];
                else if (player.avatar == 42)
                    direction = new int[] {1, 0, 3, 2}[direction];
                move(player, direction, dt);
            }
        }
        // The slide works in pixels at 40 per cell, with a cell centre at cell times 40 plus 20,
        // and it is dropped once its step returns false.
        if (adventure != null && adventure.player.slide != null && !adventure.player.slide.step(
                Math.round(dt * 1000), startX * 40 + 20, startY * 40 + 20,
                player.x * 40 + 20, player.y * 40 + 20)) adventure.player.slide = null;
        // Clears an actor's exit bit once its body no longer overlaps the bomb cell; from then on
        // the bomb blocks that actor.
        for (Bomb liveBomb : bombs) for (Actor actor : actors) if (!overlapsBombCell(actor, liveBomb)) liveBomb.exitMask &= ~(1 << actor.id);
        // Danger is rebuilt after the player's bomb and movement and before the AI runs, so AI
        // decisions see this frame's new bomb.
        recalculateDanger(null); for (int index = 1; index < actors.length; ++index) updateAI(actors[index], dt);
        if (box != null) box.tick(Math.round(dt * 1000)); if (tank != null) tank.finishMovement(Math.round(dt * 1000)); if (props != null) { props.finishMovement(Math.round(dt * 1000)); props.travel(Math.round(dt * 1000)); }
        if (adventure != null) { adventure.moveWorld(this, dt); adventure.travelWorld(this, Math.round(dt * 1000)); }
        items.tick(dt);
        for (Bomb liveBomb : bombs) { liveBomb.fuse -= dt; liveBomb.flight = Math.max(0, liveBomb.flight - dt); }
        // Bombs go off only with the fuse spent and the flight over. explode removes the bomb, so
        // the index advances only when nothing was removed. Chained bombs later in the list go off
        // in this same pass, earlier ones on the next step.
        for (int index = 0; index < bombs.size(); ) if (bombs.get(index).fuse <= 0 && bombs.get(index).flight <= 0) explode(bombs.get(index)); else index++;
        supply.tick(dt);
        // Flames hit only outside adventures. Generated maps use a 0.63 box around the flame;
        // layout maps need the actor's rounded cell to match, and only on the flame's first step.
        // hit applies further filters.
        for (Flame flame : flames) {
            flame.left -= dt;
            if (adventure == null && flame.left > 0
                    && (original == null || !flame.impacted)) for (Actor actor : actors)
                if (actor.alive && actor.immune <= 0
                        && (original == null
                        ? Math.abs(actor.x - flame.x) < 0.63f && Math.abs(actor.y - flame.y) < 0.63f
                        : actor.col() == flame.x && actor.row() == flame.y))
                    hit(actor, flame.owner);
            flame.impacted = true;
        } if (box != null) box.flameDamage();
        if (adventure != null) adventure.sceneStep(this);
        for (int index = 0; index < flames.size(); ) if (flames.get(index).left <= 0) flames.remove(index); else index++;
        for (Actor actor : actors) if (actor.alive) {
            // Animation advances 9 per second when moving, 6 while trapped and 4 otherwise.
            actor.anim += dt * (actor.moving > 0 ? 9 : actor.bubble > 0 ? 6 : 4);
            // A trapped actor touched by a free living actor is eliminated if they are enemies,
            // otherwise freed with 1.6 s immunity. Generated maps test centre distance under 0.57;
            // layout maps need the toucher moving and within 1.025 on both axes. Only the first
            // match counts.
            if (actor.bubble > 0) for (Actor other : actors)
                if (other.alive && other.id != actor.id && other.bubble <= 0
                        && (original == null
                                ? distance(actor, other) < 0.57f
                                : other.moving > 0
                        && Math.abs(actor.x - other.x) < 1.025f
                        && Math.abs(actor.y - other.y) < 1.025f)) { if (rules.enemies(actor, other)) { eliminate(actor, other.id); break; }
                    // A rescue made by actor 0 counts toward rescues.
                    if (other.id == 0) rescues++; actor.bubble = 0; actor.immune = 1.6f; break; }
            // Pickups are taken from the rounded cell by free actors other than avatar 41 when
            // adventure and props allow it, and then only if the rules agree.
            if (actor.bubble <= 0
                    && actor.avatar != 41
                    && (adventure == null
                        || adventure.player.attribute("CanGetItem") >= 0)
                    && (props == null
                        || props.attribute(actor, "CanGetItem") >= 0)
                    && inside(actor.col(), actor.row()) && pickups[actor.row()][actor.col()] != 0) {
                int item = pickups[actor.row()][actor.col()];
                if (rules.canCollect(actor, item)) {
                pickups[actor.row()][actor.col()] = 0; pickupSerial++;
                // Generated maps: item 1 raises range to at most 7, item 2 capacity to at most 6,
                // and anything else speed by 0.25 up to 5. Layout maps use applyOriginalPickup.
                if (original == null) if (item == 1) actor.range = Math.min(7, actor.range + 1);
                else if (item == 2) actor.capacity = Math.min(6, actor.capacity + 1);
                else actor.speed = Math.min(5f, actor.speed + 0.25f);
                else applyOriginalPickup(actor, item); particles(actor.x, actor.y, 10, 2); } }
        } rules.update(); for (Iterator<Spark> iterator = sparks.iterator(); iterator.hasNext(); ) { Spark item = iterator.next(); item.left -= dt; if (item.left <= 0) iterator.remove(); else { item.x += item.vx * dt; item.y += item.vy * dt; item.vy += 2 * dt; } }
        int living = 0; for (Actor actor : actors) if (actor.alive) living++;
        // Copies the hero's cell and direction to the adventure player, remapping directions 0, 1,
        // 2, 3 to 3, 1, 2, 0.
        if (adventure != null) { adventure.player.x = player.col(); adventure.player.y = player.row();
            adventure.player.direction = new int[] {3, 1, 2, 0}[player.direction]; }
        // Outside adventures and timed rules, the match ends when the hero is down, one or no
        // actor lives, or time runs out. The condition must hold for more than 1.2 s in a row,
        // since any step without it resets outcomeDelay. Then a living hero as sole survivor gives
        // 1, a fallen hero -1, and anything else 2.
        if (adventure == null && !rules.timed() && (!actors[0].alive || living <= 1 || time <= 0)) {
            outcomeDelay += dt;
            if (outcomeDelay > 1.2f) { outcome = actors[0].alive && living == 1 ? 1 : !actors[0].alive ? -1 : 2; reward = settlementSugar(); }
        } else outcomeDelay = 0;
    }

    /**
     * Returns whether a bomb was placed; box mode replaces bombs with box.push.
     */
    public boolean place(Actor owner) {
        if (!owner.alive || owner.bubble > 0 || countdown > 0 || owner.cooldown > 0) return false;
        if (adventure != null && adventure.player.attribute("CanUseBombKey") < 0) return false;
        if (props != null && props.attribute(owner, "CanUseBombKey") < 0) return false;
        if (box != null) return box.push(owner);
        // The actor must stand on an open cell, free of elements in layout mode, within 0.38 of
        // its centre on both axes.
        int x = owner.col(), y = owner.row(); if (!inside(x, y) || terrain[y][x] != 0
                || (original != null && occupied[y][x] != 0)
                || Math.abs(owner.x - x) > 0.38f || Math.abs(owner.y - y) > 0.38f) return false;
        // Counts the owner's live bombs and refuses a cell that already holds one.
        int already = 0; for (Bomb bomb : bombs) { if (bomb.owner == owner.id) already++; if (bomb.x == x && bomb.y == y) return false; }
        // Capacity limits bombs outside adventures; inside an adventure, the ammo count does.
        if (adventure == null ? already >= effectiveCapacity(owner)
                : adventure.ammo.available() == 0) return false;
        Bomb bomb = new Bomb(x, y, owner); bomb.placedMS = Math.round(elapsed * 1000);
        bomb.range = bombArm(owner);
        if (props != null) bomb.transparent = props.attribute(owner, "TransparentBombPower") > 0;
        if (adventure != null) bomb.harm = adventure.player.attribute("PVEBombPower");
        // Layout bombs burn 3 s instead of 2.45 s.
        if (original != null) bomb.fuse = 3f;
        // Bombs of the statue rule are type 9, the type that knocks pieces off a statue.
        if (original != null && original.rule == 6) bomb.nativeType = 9;
        // Every living actor within 0.65 of the cell centre gets an exit bit, so nobody standing
        // there is stuck on the new bomb.
        for (Actor actor : actors)
            if (actor.alive && Math.abs(actor.x - x) < 0.65 && Math.abs(actor.y - y) < 0.65)
                bomb.exitMask |= 1 << actor.id;
        bombs.add(bomb);
        if (adventure != null) adventure.ammo.place();
        // The 0.28 s cooldown stops one press from placing on consecutive frames.
        owner.cooldown = 0.28f; if (owner.id == 0) placed++; return true; }
    /**
     * BattleItems capacity plus the props modifier, never below zero.
     */
    int effectiveCapacity(Actor owner) {
        return Math.max(0, BattleItems.capacity(owner)
                + (props == null ? 0 : props.attribute(owner, "BombCountDel")));
    }
    /**
     * A props modifier can shrink range, but never below 1.
     */
    int effectiveRange(Actor owner) {
        return Math.max(1, owner.range + (props == null
                ? 0 : props.attribute(owner, "BombPowerDel")));
    }
    /**
     * The hero's adventure bonus is added before layout maps convert the range through
     * NativeBombRange.arm.
     */
    int bombArm(Actor owner) {
        int range = effectiveRange(owner)
                + (adventure != null && owner.id == 0
                ? adventure.player.attribute("BombPowerDel") : 0);
        return original == null ? range : NativeBombRange.arm(range);
    }
    /**
     * Any active slide forces NativeSlide.SPEED_RATE. Otherwise item, adventure and props rates
     * add up and are clamped to a SPEED index, so a sum of 12 reads SPEED[10].
     */
    int effectiveSpeedRate(Actor owner, int direction) {
        if (owner.slide != null || adventure != null
                && owner.id == 0 && adventure.player.slide != null
                || props != null && props.unit(owner).slide != null)
            return NativeSlide.SPEED_RATE;
        int rate = BattleItems.speedRate(owner, direction)
                + (adventure == null ? 0 : adventure.player.attribute("SpeedDel"))
                + (props == null ? 0 : props.attribute(owner, "SpeedDel"));
        return Math.max(0, Math.min(SPEED.length - 1, rate));
    }

    /**
     * Generated maps pay matchSugar plus 2 per block, 20 per kill, and 60 for a win or 15
     * otherwise; 10 blocks and 2 kills in a win give 20 + 40 + 60 = 120 on top of matchSugar.
     * Layout maps pay matchSugar only.
     */
    int settlementSugar() {
        return original == null ? matchSugar + destroyed * 2 + kills * 20 + (outcome == 1 ? 60 : 15)
                : matchSugar;
    }
    /**
     * Layout mode hands the rescue to items with item 63. Generated mode spends a needle to pop
     * the hero's bubble and grants 1.6 s immunity.
     */
    public boolean rescue() { if (original != null) return items.use(actors[0], 63);
        Actor actor = actors[0]; if (actor.alive && actor.bubble > 0 && actor.needles > 0) { actor.needles--; actor.bubble = 0; actor.immune = 1.6f; particles(actor.x, actor.y, 18, 2); return true; } return false; }
    /**
     * Spends a needle for 4 s of immunity; refused while shields is nonzero or while trapped.
     */
    public boolean shield() { Actor actor = actors[0]; if (actor.alive && actor.shields == 0 && actor.needles > 0 && actor.bubble <= 0) { actor.needles--; actor.immune = 4; particles(actor.x, actor.y, 12, 2); return true; } return false; }
    /**
     * Moves at most one step of speed times dt in the given direction, and records that direction
     * as facing even when blocked.
     */
    private void move(Actor actor, int direction, float dt) { if (!actor.alive || actor.bubble > 0) return;
        // Slides and props may replace the direction; props reversal swaps 0 with 1 and 2 with 3.
        if (actor.slide != null) direction = new int[] {3, 1, 2, 0}[actor.slide.direction];
        if (props != null && props.attribute(actor, "CanUseMoveKey") < 0) return;
        if (props != null && props.unit(actor).slide != null)
            direction = new int[] {3, 1, 2, 0}[props.unit(actor).slide.direction];
        else if (props != null && props.attribute(actor, "IsReversalControl") > 0)
            direction = new int[] {1, 0, 3, 2}[direction];
        actor.direction = direction; int effectiveRate = effectiveSpeedRate(actor, direction);
        float directionX = DX[direction], directionY = DY[direction];
        // Generated maps use the actor's own speed; layout maps read SPEED at the effective rate.
        float movementSpeed = original == null ? actor.speed : SPEED[Math.max(0, Math.min(SPEED.length - 1, effectiveRate))];
        // When moving along one axis, the other coordinate is pulled toward the nearest lane if
        // within alignRange. On a generated map, y 2.2 moving right is within 0.30 of lane 2 and
        // approaches it by step.
        float step = movementSpeed * dt, alignRange = original == null ? 0.30f : 0.15f;
        if (directionX != 0) { float lane = Math.round(actor.y); if (Math.abs(actor.y - lane) < alignRange) actor.y = approach(actor.y, lane, step); }
        if (directionY != 0) { float lane = Math.round(actor.x); if (Math.abs(actor.x - lane) < alignRange) actor.x = approach(actor.x, lane, step); }
        // Kicking applies under rule 2, in box mode or to avatar 44; pushing elements applies on
        // any layout map outside box mode. Both run before the move check.
        if (original != null && (original.rule == 2 || box != null || actor.avatar == 44)) kick(actor, direction);
        if (original != null && box == null) push(actor, direction, dt);
        float nextX = actor.x + directionX * step, nextY = actor.y + directionY * step;
        // Either the whole step is taken or none of it; a blocked step ends status 2 walking.
        if (canOccupy(actor, nextX, nextY)) {
            actor.x = nextX;
            actor.y = nextY;
            actor.moving = 1;
        } else if (actor.status == 2) {
            actor.status = 0;
        }
    }
    /**
     * Half-size of the actor's collision box in cells.
     */
    private float actorRadius() { return original == null ? 0.26f : 0.475f; }
    /**
     * floor(v + 0.5) rounds to the nearest cell, so this tests whether the bomb cell lies within
     * the cells spanned by the actor's box.
     */
    private boolean overlapsBombCell(Actor actor, Bomb bomb) {
        float radius = actorRadius();
        return Math.floor(actor.x - radius + 0.5f) <= bomb.x
                && Math.floor(actor.x + radius + 0.5f) >= bomb.x
                && Math.floor(actor.y - radius + 0.5f) <= bomb.y
                && Math.floor(actor.y + radius + 0.5f) >= bomb.y;
    }
    /**
     * Tests the four corners of the actor's box at the proposed position. Generated maps need
     * terrain 0. Layout maps need the facing direction's entry bit in nativeAttr, unless the actor
     * is avatar 41 or has positive ThroughMapItemPower on a cell with durability left. A grounded
     * bomb blocks unless the actor's exit bit is still set.
     */
    private boolean canOccupy(Actor actor, float nextX, float nextY) {
        float radius = actorRadius();
        for (int corner = 0; corner < 4; ++corner) { int x = (int) Math.floor(nextX + (corner % 2 == 0 ? -radius : radius) + 0.5f), y = (int) Math.floor(nextY + (corner < 2 ? -radius : radius) + 0.5f);
            if (!inside(x, y) || box != null && box.blocks(x, y)) return false;
            if (original == null) { if (terrain[y][x] != 0) return false; }
            else if (actor.avatar != 41 && (nativeAttr[y][x] & BITS[actor.direction]) == 0)
                if (props == null || props.attribute(actor, "ThroughMapItemPower") <= 0
                        || durability[y][x] <= 0) return false;
            for (Bomb bomb : bombs) if (bomb.flight <= 0 && bomb.x == x && bomb.y == y && (bomb.exitMask & (1 << actor.id)) == 0) return false; }
        // Layout maps also check the current cell's nativeExit for the opposite of the facing
        // direction, with the same exemptions.
        if (original != null && actor.avatar != 41
                && (nativeExit[actor.row()][actor.col()] & OPPOSITE_BITS[actor.direction]) == 0) {
            if (props == null || props.attribute(actor, "ThroughMapItemPower") <= 0
                    || durability[actor.row()][actor.col()] <= 0) return false;
        }
        return true;
    }
    /**
     * Whole-cell walkability used by the path search; mover may be null, which takes the strictest
     * case.
     */
    private boolean open(int x, int y, Actor mover) {
        if (box != null && box.blocks(x, y)) return false; if (!inside(x, y)) return false;
        if (terrain[y][x] != 0 && (mover == null || mover.avatar != 41)) {
            if (mover == null || props == null
                    || props.attribute(mover, "ThroughMapItemPower") <= 0
                    || durability[y][x] <= 0) return false;
        }
        // A grounded bomb is passable if the mover still holds its exit bit or, where kicking
        // applies, if the bomb has somewhere to land.
        for (Bomb bomb : bombs) if (bomb.flight <= 0 && bomb.x == x && bomb.y == y) {
            if (mover != null && (bomb.exitMask & (1 << mover.id)) != 0) continue;
            int direction = 1;
            if (mover != null && original != null && (original.rule == 2 || box != null || mover.avatar == 44)) {
                // The kick direction follows the cell's position relative to the mover; direction
                // 1 is the default when the cell is neither right, left nor below.
                if (x > mover.col()) direction = 3; else if (x < mover.col()) direction = 2;
                else if (y > mover.row()) direction = 0;
                if (kickTarget(bomb, direction) != null) continue;
            }
            return false; } return true; }
    /**
     * Scans from 8 cells out back to 1 and returns the first open, unoccupied cell. A kicked bomb
     * therefore lands on the farthest such cell within 8, whatever lies between; null when there
     * is none.
     */
    int[] kickTarget(Bomb bomb, int direction) {
        for (int distance = 8; distance >= 1; --distance) { int x = bomb.x + DX[direction] * distance, y = bomb.y + DY[direction] * distance;
            if (inside(x, y) && terrain[y][x] == 0 && occupied[y][x] == 0 && (box == null || !box.blocks(x,y))) return new int[] {x, y}; } return null; }
    /**
     * Looks 0.55 cells ahead, so only a neighbouring grounded bomb can be kicked. The bomb's cell
     * moves to the target at once, then it flies for 0.4 s with an empty exit mask.
     */
    boolean kick(Actor actor, int direction) {
        if (original == null || original.rule != 2 && box == null && actor.avatar != 44
                || !actor.alive || actor.bubble > 0) return false;
        int x = Math.round(actor.x + DX[direction] * 0.55f), y = Math.round(actor.y + DY[direction] * 0.55f);
        if (x == actor.col() && y == actor.row()) return false;
        for (Bomb bomb : bombs) if (bomb.flight <= 0 && bomb.x == x && bomb.y == y) { int[] target = kickTarget(bomb, direction);
            if (target == null) return false; bomb.fromX = bomb.x; bomb.fromY = bomb.y; bomb.x = target[0]; bomb.y = target[1]; bomb.flight = 0.4f;
            bomb.exitMask = 0; return true; } return false; }
    /**
     * Pushes a 1 by 1 element one cell: footprint 0x0101 is width 1 times 256 plus height 1. The
     * element must be pushable (pandaPushable for avatar 44, move flag 2 otherwise), and the
     * target cell must be free of elements, terrain, items, actors, bombs and fields.
     */
    boolean push(Actor actor, int direction, float dt) {
        int x = Math.round(actor.x + DX[direction] * 0.55f), y = Math.round(actor.y + DY[direction] * 0.55f);
        int targetX = x + DX[direction], targetY = y + DY[direction];
        if (!inside(x, y) || !inside(targetX, targetY) || occupied[y][x] == 0
                || footprint[y][x] != 0x0101
                || (actor.avatar == 44
                        ? pandaPushable[y][x] == 0
                        : (moveFlags[y][x] & 0x0002) == 0)
                || occupied[targetY][targetX] != 0 || terrain[targetY][targetX] != 0
                || pickups[targetY][targetX] != 0 || hiddenItems[targetY][targetX] != 0)
            return false;
        for (Actor other : actors) if (other.alive && other.col() == targetX && other.row() == targetY) return false;
        for (Bomb bomb : bombs) if (bomb.flight <= 0 && bomb.x == targetX && bomb.y == targetY) return false;
        for (BattleItems.Field field : items.fields) if (field.x == targetX && field.y == targetY) return false;
        // Adds 2 for each 0.05 s boundary that elapsed crossed this frame. After seven boundaries
        // the counter reaches 14 and passes 12, so the push happens.
        pushCounter[y][x] += ((int) (elapsed / 0.05f) - (int) ((elapsed - dt) / 0.05f)) * 2;
        if (pushCounter[y][x] <= 12) return false;
        // Only layer 0 or 1 elements can move, and the visual id moves with them.
        int layer = layers[y][x], source = y * cols + x, destination = targetY * cols + targetX;
        if (layer < 0 || layer > 1) return false;
        visual[layer][destination] = visual[layer][source]; visual[layer][source] = 0;
        removed[layer][source] = false; removed[layer][destination] = false;
        // Without element definitions, every per-cell grid is moved by hand and the vacated cell
        // is opened. With them, element life and the hidden item move, and collision is rebuilt
        // from visual.
        if (original.elements.isEmpty()) {
            int[][][] fields = {
                    terrain, durability, nativeAttr, nativeExit, occupied,
                    hiddenItems, pickups, moveFlags, footprint, pandaPushable
            };
            for (int[][] field : fields) {
                field[targetY][targetX] = field[y][x]; field[y][x] = 0;
            }
            // Vacated cells get the open attribute 0xf0f and exit 0x00f, the same values a
            // destroyed cell receives.
            nativeAttr[y][x] = 0xf0f;
            nativeExit[y][x] = 0x00f;
            // The moved cell becomes its own anchor at the destination index.
            anchors[targetY][targetX] = destination; layers[targetY][targetX] = layer; anchors[y][x] = layers[y][x] = -1;
            pushCounter[targetY][targetX] = pushCounter[y][x] = 0;
        } else {
            int life = durability[y][x];
            elementLife.remove(layer * rows * cols + source);
            elementLife.put(layer * rows * cols + destination, life);
            hiddenItems[targetY][targetX] = hiddenItems[y][x]; hiddenItems[y][x] = 0;
            refreshOriginalCollision();
            pushCounter[targetY][targetX] = pushCounter[y][x] = 0;
        } return true; }

    private boolean inside(int x, int y) { return x >= 0 && y >= 0 && x < cols && y < rows; }
    /**
     * Moves value toward target by at most amount without passing it.
     */
    private static float approach(float value, float target, float amount) { return value < target ? Math.min(target, value + amount) : Math.max(target, value - amount); }
    private static float distance(Actor left, Actor right) { return (float) Math.hypot(left.x - right.x, left.y - right.y); }

    /**
     * Props may absorb the hit first. In layout mode a trapped actor ignores flames, rules 7, 8
     * and 13 ignore dead or immune actors, and avatars and tank life layers soak hits. Rules 7 and
     * 8 count life layers down to elimination. Otherwise a free actor is trapped and a trapped one
     * is eliminated.
     */
    void hit(Actor victim, int source) {
        if (props != null && (props.absorb(victim) || props.recoverAvatar(victim))) return;
        if (original != null) { if (victim.bubble > 0) return;
            if ((rules.kind == 7 || rules.kind == 8
                    || rules.kind == 13) && (!victim.alive || victim.immune > 0)) return;
            victim.status = 0; victim.direction = 0;
            if (victim.avatar != 0) { items.recover(victim); return; }
            if (tank != null && victim.lifeLayers > 1) { victim.lifeLayers--; victim.immune = 3; return; }
            if (rules.kind == 7 || rules.kind == 8) { victim.lifeLayers = Math.max(0, victim.lifeLayers - 1);
                if (victim.lifeLayers == 0) eliminate(victim, source); else { victim.immune = 3; particles(victim.x, victim.y, 10, 1); } return; } }
        // The 0.8 s of immunity outlasts a generated flame's 0.55 s, so the flame that trapped an
        // actor cannot also eliminate it.
        if (victim.bubble > 0) eliminate(victim, source); else { victim.bubble = 3.6f; victim.anim = 0; victim.trappedBy = source; victim.immune = 0.8f; particles(victim.x, victim.y, 10, 1); } }
    /**
     * Does nothing for an actor already out, so repeated hits count once; supply.death runs before
     * the actor is marked dead.
     */
    private void eliminate(Actor actor, int source) { if (!actor.alive) return; supply.death(actor);
        // kills counts only actor 0's eliminations of enemies.
        actor.alive = false; actor.bubble = 0; actor.anim = 0; actor.deathLeft = 1.2f; if (source == 0 && rules.enemies(actors[0], actor)) kills++;
        rules.death(actor, source); particles(actor.x, actor.y, 20, 0); }
    /**
     * Each spark gets a random heading, a speed of 1 to 3 and a life of 0.3 to 0.65 s, all drawn
     * from the shared random.
     */
    private void particles(float x, float y, int amount, int kind) { for (int index = 0; index < amount; ++index) { double angle = random.nextDouble() * Math.PI * 2; float speed = 1 + random.nextFloat() * 2; sparks.add(new Spark(x, y, (float) Math.cos(angle) * speed, (float) Math.sin(angle) * speed, 0.3f + random.nextFloat() * 0.35f, kind)); } }

    /**
     * Generated blast: each arm runs up to range, stopping before a pillar and at the first
     * breakable block. That block is destroyed with a 48 percent chance of leaving item 1, 2 or 3.
     * Flames clear pickups on their cells and set other bombs' fuses to zero.
     */
    private void explode(Bomb bomb) { if (original != null) { explodeOriginal(bomb); return; } if (!bombs.remove(bomb)) return; boomSerial++; addFlame(bomb.x, bomb.y, bomb.owner);
        for (int direction = 0; direction < 4; ++direction) { Flame tip = null; for (int distance = 1; distance <= bomb.range; ++distance) { int x = bomb.x + DX[direction] * distance, y = bomb.y + DY[direction] * distance;
                if (!inside(x, y)) break; int tile = terrain[y][x]; if (tile == 1) break; boolean soft = tile == 2;
                tip = addFlame(x, y, bomb.owner); tip.part = new int[] {5, 3, 4, 2}[direction]; pickups[y][x] = 0;
                for (Bomb next : bombs) if (next.x == x && next.y == y) next.fuse = 0;
                if (!soft) continue; terrain[y][x] = 0; if (bomb.owner == 0) destroyed++; particles(x, y, 8, 0);
                if (random.nextFloat() < 0.48f) pickups[y][x] = 1 + random.nextInt(3); break; }
            if (tip != null) tip.part = new int[] {9, 7, 8, 6}[direction]; } }

    /**
     * Items 96 to 98 only count toward actor 0's inventory. Rules and items get first claim. The
     * rest raise stats up to profile maxima, with items 6, 7 and 8 adding 8 before clamping, or
     * give sugar and points to actor 0. Points are capped at 4294967295, the largest unsigned
     * 32-bit value.
     */
    void applyOriginalPickup(Actor actor, int item) {
        if (item >= 96 && item <= 98) {
            if (actor.id == 0) collectedInventory.put(item, Math.addExact(collectedInventory.getOrDefault(item, 0), 1));
            return;
        }
        if (rules.collect(actor, item)) return;
        if (items.pickup(actor, item)) return;
        if (item == 1 || item == 6)
            actor.capacity = Math.min(actor.maxCapacity, actor.capacity + (item == 6 ? 8 : 1));
        else if (item == 2 || item == 7)
            actor.range = Math.min(actor.maxRange, actor.range + (item == 7 ? 8 : 1));
        else if (item == 3 || item == 8) {
            actor.speedRate = Math.min(actor.maxSpeedRate,
                    actor.speedRate + (item == 8 ? 8 : 1));
            // Speed follows the new rate through SPEED.
            actor.speed = SPEED[actor.speedRate];
        } else if (item >= 81 && item <= 85 && actor.id == 0)
            matchSugar += new int[] {50, 100, 200, 500, 1000}[item - 81];
        else if (item >= 86 && item <= 89 && actor.id == 0)
            matchPoints = Math.min(4294967295L,
                    matchPoints + new int[] {20, 50, 100, 200}[item - 86]);
        else if ((item == 93 || item == 94) && actor.id == 0)
            matchSugar += item == 93 ? 1000 : 500;
        // Reached only when rules and items did not claim the item.
        if (item >= 1 && item <= 3) actor.basicDelta[item - 1]++;
    }

    /**
     * Layout blast: damages any statue, then walks each arm. The arm advances only while the
     * previous cell has OPPOSITE_BITS[direction] shifted by 8 set. A new cell lets flames continue
     * only with BITS[direction] shifted by 8. A grounded bomb on the path is set off and ends the
     * arm.
     */
    private void explodeOriginal(Bomb bomb) { if (!bombs.remove(bomb)) return;
        boomSerial++;
        rules.damageStatue(bomb);
        supply.blast(bomb.x, bomb.y);
        addFlame(bomb.x, bomb.y, bomb.owner, bomb.harm);
        for (int direction = 0; direction < 4; ++direction) {
            int previousX = bomb.x, previousY = bomb.y;
            Flame tip = null;
            for (int distance = 1; distance <= bomb.range; ++distance) {
                int x = bomb.x + DX[direction] * distance;
                int y = bomb.y + DY[direction] * distance;
                if (!inside(x, y) || box != null && box.blocks(x, y) || (nativeAttr[previousY][previousX]
                        & (OPPOSITE_BITS[direction] << 8)) == 0) break;
                previousX = x; previousY = y;
                int life = durability[y][x];
                boolean through = (nativeAttr[y][x] & (BITS[direction] << 8)) != 0;
                if (tank != null) tank.damageCell(x, y);
                if (life > 0 || through) supply.blast(x, y);
                // A blocking cell with life shows a flame on itself, takes one damage and stops
                // the arm; a blocking cell without life stops it with no flame.
                if (life > 0) { damageOriginal(x, y, bomb.owner);
                    if (!through) { tip = addFlame(x, y, bomb.owner, bomb.harm); break; } }
                if (!through) break;
                tip = addFlame(x, y, bomb.owner, bomb.harm);
                tip.part = new int[] {5, 3, 4, 2}[direction];
                boolean detonated = false;
                for (Bomb next : bombs)
                    if (next.flight <= 0 && next.x == x && next.y == y) {
                        next.fuse = 0;
                        detonated = true;
                    }
                // A chained bomb still gets a flame on its cell, but it ends this arm.
                if (detonated) break;
            } if (tip != null) tip.part = new int[] {9, 7, 8, 6}[direction];
        } }

    /**
     * Without element definitions, damage is per cell: above durability 1 it drops by one;
     * otherwise the whole anchor group is cleared and opened, and its hidden items become pickups.
     */
    void damageOriginal(int x, int y, int source) { if (original.elements.isEmpty()) {
        if (durability[y][x] > 1) { durability[y][x]--; return; }
        int origin = cols * y + x, group = anchors[y][x], layer = layers[y][x];
        if (layer >= 0 && group >= 0) removed[layer][group] = true;
        // Clears the hit cell plus every cell sharing its anchor and layer.
        for (int cell = 0; cell < rows * cols; ++cell) if (cell == origin || anchors[cell / cols][cell % cols] == group
                && layers[cell / cols][cell % cols] == layer) { terrain[cell / cols][cell % cols] = 0;
            occupied[cell / cols][cell % cols] = 0; durability[cell / cols][cell % cols] = 0;
            nativeAttr[cell / cols][cell % cols] = 0x0f0f; nativeExit[cell / cols][cell % cols] = 0x00f;
            pickups[cell / cols][cell % cols] = hiddenItems[cell / cols][cell % cols]; hiddenItems[cell / cols][cell % cols] = 0;
            if (adventure != null) adventure.revealLoot(cell % cols, cell / cols, cols); }
        if (source == 0) destroyed++; particles(x, y, 8, 0); return; }
        // With definitions, every cell of the element shares one life value, so life 3 becomes 2
        // on all of its cells.
        int group = anchors[y][x], layer = layers[y][x];
        if (group < 0 || layer < 0 || durability[y][x] <= 0) return;
        int key = layer * rows * cols + group;
        int life = elementLife.containsKey(key) ? elementLife.get(key) : durability[y][x];
        if (life > 1) { elementLife.put(key, life - 1);
            for (int row = 0; row < rows; ++row) for (int column = 0; column < cols; ++column)
                if (anchors[row][column] == group && layers[row][column] == layer)
                    durability[row][column] = life - 1;
            return; }
        // At the last point of life the element is marked removed and collision is rebuilt; hidden
        // items then surface only on group cells left open.
        removed[layer][group] = true;
        elementLife.remove(key);
        // Group cells are captured before the rebuild, since refreshOriginalCollision resets
        // anchors and layers.
        boolean[] groupCells = new boolean[rows * cols];
        for (int row = 0; row < rows; ++row) for (int column = 0; column < cols; ++column)
            groupCells[row * cols + column] = anchors[row][column] == group && layers[row][column] == layer;
        refreshOriginalCollision(); for (int cell = 0; cell < groupCells.length; ++cell)
            if (groupCells[cell] && terrain[cell / cols][cell % cols] == 0
                    && hiddenItems[cell / cols][cell % cols] != 0) {
                pickups[cell / cols][cell % cols] = hiddenItems[cell / cols][cell % cols];
                hiddenItems[cell / cols][cell % cols] = 0;
            }
        if (adventure != null) for (int cell = 0; cell < groupCells.length; ++cell) if (groupCells[cell]) adventure.revealLoot(cell % cols, cell / cols, cols);
        if (source == 0) destroyed++; particles(x, y, 8, 0); }

    /**
     * Rebuilds every per-cell collision grid from the visual layers, skipping removed elements,
     * and does nothing without element definitions. Layer 1 is applied after layer 0, so its
     * values win where they overlap, except nativeExit, which only layer 0 sets.
     */
    void refreshOriginalCollision() { if (original == null || original.elements.isEmpty()) return;
        for (int row = 0; row < rows; ++row) {
            int[][][] fields = { terrain, durability, occupied, moveFlags, footprint, pandaPushable };
            for (int[][] field : fields) Arrays.fill(field[row], 0);
            Arrays.fill(nativeAttr[row], 0x0f0f); Arrays.fill(nativeExit[row], 0x00f);
            Arrays.fill(anchors[row], -1); Arrays.fill(layers[row], -1); }
        for (int layer = 0; layer < 2; ++layer) for (int anchor = 0; anchor < rows * cols; ++anchor) {
            if (removed[layer][anchor] || visual[layer][anchor] <= 0) continue;
            Element element = original.elements.get(visual[layer][anchor]);
            // A visual id with no definition, or a footprint past the right or bottom edge, stops
            // the rebuild with an exception.
            if (element == null) throw new IllegalStateException("Original map element property missing: " + visual[layer][anchor]);
            int column = anchor % cols, row = anchor / cols;
            int life = elementLife.getOrDefault(layer * rows * cols + anchor,
                    Math.max(0, element.life));
            for (int yy = 0; yy < element.height; ++yy) for (int xx = 0; xx < element.width; ++xx) {
                int x = column + xx, y = row + yy;
                if (x >= cols || y >= rows) throw new IllegalStateException("Original map element footprint outside map");
                int attr = element.attrs[yy * element.width + xx];
                // Terrain is 0 when any low walk bit is set, otherwise 2 if the element has life
                // left, otherwise 1.
                terrain[y][x] = (attr & 0x000f) != 0 ? 0 : life > 0 ? 2 : 1;
                durability[y][x] = life; nativeAttr[y][x] = attr;
                if (layer == 0) nativeExit[y][x] = attr;
                occupied[y][x] = element.id;
                anchors[y][x] = anchor; layers[y][x] = layer;
                moveFlags[y][x] = element.flags;
                // Stores width times 256 plus height, so a 1 by 1 element gives 0x0101, as push
                // expects.
                footprint[y][x] = element.width * 256 + element.height;
                // Elements with a non-negative defined life count as pushable here.
                pandaPushable[y][x] = element.life >= 0 ? 1 : 0;
            } } }
    /**
     * Layout flames last 0.5 s instead of 0.55 s.
     */
    private Flame addFlame(int x, int y, int owner) { Flame flame = new Flame(x, y, owner); if (original != null) flame.left = flame.life = 0.5f; flames.add(flame); return flame; }
    private Flame addFlame(int x, int y, int owner, int harm) {
        Flame flame = addFlame(x, y, owner);
        flame.harm = harm;
        return flame;
    }

    /**
     * Resets every cell to 1000, marks live flames as 0, then marks each bomb's reach by its time
     * to explode. extra adds a bomb that is not in bombs.
     */
    private void recalculateDanger(Bomb extra) { for (float[] row : danger) Arrays.fill(row, 1000f);
        for (Flame flame : flames) if (flame.left > 0) danger[flame.y][flame.x] = 0;
        for (Bomb item : bombs) markDanger(item); if (extra != null) markDanger(extra); }
    /**
     * A kicked bomb counts from the later of landing and fuse end. Layout maps trace arms with the
     * same bit rules as explodeOriginal; a blocking cell with no durability is left unmarked.
     */
    private void markDanger(Bomb bomb) { float expiry = Math.max(bomb.flight, bomb.fuse);
        danger[bomb.y][bomb.x] = Math.min(danger[bomb.y][bomb.x], expiry);
        if (original != null) { for (int direction = 0; direction < 4; ++direction) {
                int previousX = bomb.x, previousY = bomb.y;
                for (int distance = 1; distance <= bomb.range; ++distance) {
                    int x = bomb.x + DX[direction] * distance, y = bomb.y + DY[direction] * distance;
                    if (!inside(x, y) || box != null && box.blocks(x, y) || (nativeAttr[previousY][previousX]
                            & (OPPOSITE_BITS[direction] << 8)) == 0) break;
                    previousX = x; previousY = y;
                    boolean through = (nativeAttr[y][x] & (BITS[direction] << 8)) != 0;
                    if (!through && durability[y][x] == 0) break;
                    danger[y][x] = Math.min(danger[y][x], Math.max(0, expiry));
                    if (!through) break;
                    boolean blockedByBomb = false;
                    for (Bomb other : bombs) if (other != bomb && other.flight <= 0 && other.x == x && other.y == y) blockedByBomb = true;
                    if (blockedByBomb) break; } } return; }
        // Generated maps mark cells up to a pillar, including the first breakable block, by fuse
        // time alone.
        for (int direction = 0; direction < 4; ++direction) for (int distance = 1; distance <= bomb.range; ++distance) { int x = bomb.x + DX[direction] * distance, y = bomb.y + DY[direction] * distance; if (!inside(x, y) || terrain[y][x] == 1) break; danger[y][x] = Math.min(danger[y][x], Math.max(0, bomb.fuse)); if (terrain[y][x] == 2) break; } }

    /**
     * Trapped or dead actors do nothing, and status 2 keeps walking. Otherwise the actor walks
     * toward its goal cell and plans only after arriving within 0.07 of it.
     */
    private void updateAI(Actor actor, float dt) { if (!actor.alive || actor.bubble > 0) return; if (actor.status == 2) { move(actor, actor.direction, dt); return; } actor.think -= dt;
        if (Math.abs(actor.x - actor.goalX) < 0.07f && Math.abs(actor.y - actor.goalY) < 0.07f) { actor.x = actor.goalX; actor.y = actor.goalY;
            // Plans every 0.14 s on difficulty 0 and every 0.07 s otherwise. A cell whose flame is
            // expected within 2.3 s makes the actor flee.
            if (actor.think > 0) return; actor.think = difficulty == 0 ? 0.14f : 0.07f; int x = actor.col(), y = actor.row(); boolean endangered = danger[y][x] < 2.3f, escape = endangered;
            // In box mode it tries a push in each direction, facing each in turn.
            if (!endangered && actor.cooldown <= 0) { if (box != null) for (int direction = 0; direction < 4; ++direction) { actor.direction = direction; if (box.push(actor)) { actor.cooldown = 1.7f; break; } }
                boolean hasTarget = tank != null && tank.attackOpportunity(actor);
                // A target is a tank attack chance, a breakable neighbour, or a living free enemy
                // within 0.3 of the actor's column or row and within bomb arm plus 0.6.
                for (int direction = 0; direction < 4; ++direction) if (inside(x + DX[direction], y + DY[direction]) && terrain[y + DY[direction]][x + DX[direction]] == 2) hasTarget = true;
                for (Actor other : actors) if (rules.enemies(actor, other) && other.alive && other.bubble <= 0 && (Math.abs(other.x - x) < 0.3f || Math.abs(other.y - y) < 0.3f)
                        && distance(actor, other) <= bombArm(actor) + 0.6f)
                    hasTarget = true;
                // It bombs only if an escape route exists with the bomb counted, and then plans
                // with escape on.
                if (hasTarget && safeToBomb(actor) && place(actor)) { actor.cooldown = 1.7f; recalculateDanger(null); escape = true; } }
            // A negative result keeps the current goal, so the actor stays put.
            int next = choosePath(actor, escape); if (next >= 0) { actor.goalX = x + DX[next]; actor.goalY = y + DY[next]; } return; }
        // Heads along the larger remaining axis, with dt cut to the remaining Manhattan distance
        // over speed so one step does not overshoot.
        int direction = Math.abs(actor.goalX - actor.x) > Math.abs(actor.goalY - actor.y) ? actor.goalX < actor.x ? 2 : 3 : actor.goalY < actor.y ? 1 : 0;
        float beforeX = actor.x, beforeY = actor.y; move(actor, direction, Math.min(dt, (Math.abs(actor.goalX - actor.x) + Math.abs(actor.goalY - actor.y)) / actor.speed));
        if (Math.abs(actor.x - actor.goalX) < 0.08f && Math.abs(actor.y - actor.goalY) < 0.08f) { actor.x = actor.goalX; actor.y = actor.goalY; }
        // If nothing moved, the goal resets to the current cell and planning runs on the next
        // call.
        if (actor.x == beforeX && actor.y == beforeY) { actor.goalX = actor.col(); actor.goalY = actor.row(); actor.think = 0; } }
    /**
     * Builds a bomb that is never added, marks its danger, checks for a safe cell, then restores
     * the grid.
     */
    private boolean safeToBomb(Actor actor) { Bomb fake = new Bomb(actor.col(), actor.row(), actor);
        fake.range = bombArm(actor); if (original != null) fake.fuse = 3f;
        recalculateDanger(fake); boolean safe = choosePath(actor, true) >= 0; recalculateDanger(null); return safe; }
    /**
     * queue is the breadth-first queue, firstStep holds the first direction from the start
     * (-2 unvisited, -1 start), and distance holds the step count. Each cell is queued at most
     * once.
     */
    private int choosePath(Actor actor, boolean needSafe) { int[] queue = new int[cols * rows], firstStep = new int[cols * rows], distance = new int[cols * rows];
        // A random starting direction varies which of several equally scored cells is found first
        // and kept.
        Arrays.fill(firstStep, -2); int start = actor.row() * cols + actor.col(); queue[0] = start; firstStep[start] = -1; int startDir = random.nextInt(4);
        int count = 1, bestDirection = -1; float bestScore = -100000; for (int index = 0; index < count; ++index) { int cell = queue[index], x = cell % cols, y = cell / cols, steps = distance[cell]; float arrival = steps / actor.speed;
            if (cell != start) { float flameTime = danger[y][x];
                if (flameTime > arrival + 0.65f && (!needSafe || flameTime > 900)) { float score = needSafe ? (flameTime > 900 ? 80 : 2 * flameTime) - steps * 3 : 0f;
                    if (!needSafe) { int softNeighbours = 0; for (int direction = 0; direction < 4; ++direction) if (inside(x + DX[direction], y + DY[direction]) && terrain[y + DY[direction]][x + DX[direction]] == 2) softNeighbours++;
                        float nearestEnemy = 100f; for (Actor other : actors) if (rules.enemies(actor, other) && other.alive) nearestEnemy = Math.min(nearestEnemy, Math.abs(other.x - x) + Math.abs(other.y - y));
                        // Free roaming favours cells next to breakable blocks (5 each), close to
                        // enemies (minus 0.7 per cell of Manhattan distance), holding pickups (12)
                        // and few steps away (minus 1.35 per step), plus rule bonuses and up to
                        // 0.6 of noise.
                        score = softNeighbours * 5f - steps * 1.35f - nearestEnemy * 0.7f + (pickups[y][x] > 0 ? 12 : 0)
                                + rules.pathScore(actor, x, y)
                                + random.nextFloat() * 0.6f; }
                    if (score > bestScore) { bestScore = score; bestDirection = firstStep[cell]; } } }
            if (steps > 10) continue; for (int offset = 0; offset < 4; ++offset) { int direction = (offset + startDir) % 4, nextX = x + DX[direction], nextY = y + DY[direction], next = nextY * cols + nextX;
                if (!open(nextX, nextY, actor) || firstStep[next] != -2 || danger[nextY][nextX] < (steps + 1) / actor.speed + 0.28f) continue;
                firstStep[next] = cell == start ? direction : firstStep[cell]; distance[next] = steps + 1; queue[count++] = next; } }
        return bestDirection; }

    /**
     * Flat per-cell arrays are row-major with width times height entries. drops rows hold item,
     * minimum, maximum and chance; starts and hidden hold x, y pairs.
     */
    public static final class Layout {
        public final int width, height; public final int[] terrain, hp, attr, exit, occupied, anchor, layer, moveFlags, footprint, pandaPushable; public float[][] drops;
        public int[][] starts, hidden;
        public String name; public int mapID;
        public int players = 4, rule = 1; public int[] teams; public int[][] objectives = new int[0][];
        public int[][] visual; final Map<Integer, Element> elements = new HashMap<>();
        public Layout() { this(COLS, ROWS); }
        public Layout(int width, int height) { this.width = width; this.height = height; terrain = new int[width * height]; hp = new int[width * height]; attr = new int[width * height];
            exit = new int[width * height]; occupied = new int[width * height]; anchor = new int[width * height]; layer = new int[width * height];
            moveFlags = new int[width * height]; footprint = new int[width * height]; pandaPushable = new int[width * height]; }
    }
    /**
     * attrs holds one attribute per footprint cell, row-major by width, and attr is the first of
     * them. The single-attribute constructor makes a 1 by 1 element.
     */
    static final class Element {
        final int id, life, flags, width, height; final int[] attrs; final int attr;
        Element(int id, int life, int flags, int attr) { this(id, life, flags, 1, 1, new int[] { attr }); }
        Element(int id, int life, int flags, int width, int height, int[] attrs) { this.id = id; this.life = life; this.flags = flags; this.width = width; this.height = height; this.attrs = attrs; this.attr = attrs[0]; }
    }

}
