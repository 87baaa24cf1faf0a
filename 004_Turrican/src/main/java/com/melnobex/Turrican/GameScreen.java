/*
 * Runs one game screen whose behaviour is chosen by the static state: 0 plays the side-view level
 * built from Game's actors, tile map and trigger table, 1 and 2 play a scrolling shooter with
 * three enemy squadrons, 3 shows a level-select grid, and 4 shows a particle backdrop. changeState
 * seeds each mode's fields, and after that update and paint are expected once per frame in that
 * order. update reads Game's input flags, advances the timers and sets the wave flags for the
 * current tick. paint draws the frame, and in the shooter it also moves the starfield, squadrons
 * and pickup and applies their hits, so skipping paint stalls them. Most state is static and
 * shared with Game, GameCanvas, Actor and MenuScreen, and shooter positions are 16.16 fixed point
 * on a 128 by 128 view.
 */
package com.melnobex.Turrican;

import javax.microedition.lcdui.Graphics;

public final class GameScreen {

    /**
     * Difficulty index 0, 1 or 2. changeState takes spawn budget, lives, energy and shot timing
     * from it, the map hides solid tiles at 2, and the shooter energy bar is scaled by it.
     */
    public static int difficulty = 1;
    /**
     * Mode selector: 2 loads the survival level in changeState, and any value of 2 or more zeroes
     * Actor.lives in the level and limits the shooter to a single ship.
     */
    public static int gameMode;

    /**
     * Cells the level-select cursor walks over; the row count bounds cursorRow, and the row
     * lengths bound cursorCol and the loops over progressGrid.
     */
    public static int levelGrid[][] = {{1, 0, 0, 0, 2}, {1, 0, 0, 0, 2}};

    /**
     * Unlock table read at [cursorRow][cursorCol]: 0 means locked and is drawn as a red cross, any
     * other value lets the cell be started, and 2, 3 and 4 pick their own fill colours.
     */
    public static int progressGrid[][] = {{1, 0, 0, 0, 0}, {0, 0, 0, 0, 0}, {0, 0, 0, 0, 0}};
    /**
     * Number printed under labelN for the cell the level-select cursor is on.
     */
    public static int cellValues[][] = {{0, 0, 0, 0, 0}, {0, 0, 0, 0, 0}, {0, 0, 0, 0, 0}};
    public static int extraGrid[][] = {{0, 0, 0, 0, 0}, {0, 0, 0, 0, 0}, {0, 0, 0, 0, 0}};

    // UI / scoring state
    public static int score;
    public static int bonusCount;
    /**
     * Level-select cell whose text blinks; changeState sets both to -1 for every state except 3,
     * so a value set just before entering state 3 survives.
     */
    public static int highlightRow = -1;
    public static int highlightCol = -1;
    /**
     * 0 level, 1 and 2 shooter, 3 level select, 4 particle backdrop; in this file it is written
     * only by changeState.
     */
    public static int state;        // current screen sub-state
    int cursorCol = 0;
    int cursorRow = 0;
    /**
     * Drawn bottom left, with messageB bottom right, while messageTimer runs; Game.paused swaps
     * the two sides.
     */
    public static String messageA;  // left-side prompt string
    public static String messageB;  // right-side prompt string
    /**
     * Count softkey presses on the level-select screen; the action fires when a counter passes 9,
     * so ten presses are needed, and the counter then returns to 0.
     */
    int menuTickA;
    int menuTickB;
    private int cursorBlink;

    public static int countE;
    public static int countF;
    public static int countG;
    public static String labelE;
    public static String labelF;
    public static String labelG;
    public static String labelH;
    public static String labelI;
    public static String labelJ;
    public static String labelK;
    public static String labelL;
    public static String labelM;
    public static String labelN;
    public static String labelArray[];
    public static int episode;
    public static int level;

    // HUD / time / lives
    public static int timeLeft;
    /**
     * Time of the last timeLeft decrement; update compares it with the clock to step the countdown
     * once per second.
     */
    public static long lastTickMillis;

    /**
     * Set and cleared by trigger zones of type 13; while set the HUD draws the jet-fuel bar sized
     * by Actor.jetFuel.
     */
    public static boolean barVisible;
    /**
     * Health bar value currently drawn; paintHud lowers it by one per frame toward the target so
     * losses show as a draining strip, while gains jump at once.
     */
    public static int barValueShown;
    private int hudX = 0;
    /**
     * The health bar sits at x 25, y 3 and is up to 100 pixels wide, matching the 0..100 range of
     * targetBar.
     */
    private int barX = 25 + hudX;
    private int barY = 3;
    private int barWidth = 100;
    private int barHeight = 5;
    private int barColor = 0xff0000;
    private int barDrainColor = 0xaa2222;
    private int barFillColor = 0x6655dd;
    /**
     * Set per difficulty in changeState: 25, 10 or 5.
     */
    public static int lives;
    /**
     * Frames left to show the softkey prompts in state 0; changeState starts it at 100.
     */
    public int messageTimer;
    /**
     * Counts painted frames; every eleventh one flips blinkOn, which shows or hides the prompts.
     */
    public int blinkCounter;
    public boolean blinkOn;

    // View mode
    public static boolean mapMode;
    /**
     * Map pixels per tile, kept within 1..24 by update; cellSize is recomputed each time it
     * changes.
     */
    int zoom = 2;
    /**
     * Player tile coordinates, recomputed in paint from the player's world position.
     */
    int mapPlayerX;
    int mapY;
    int mapSize = 64;
    /**
     * Centres the 64-pixel map: (128 - 64) >> 1 = 32 across and ((128 - 64) + 16) >> 1 = 40 down,
     * leaving room at the top for the HUD.
     */
    int mapOriginX = (128 - mapSize) >> 1;
    int mapOriginY = ((128 - mapSize) + 16) >> 1;
    /**
     * Tiles shown across the map window: 64 / 2 = 32 at first, 64 at zoom 1, and 2 at zoom 24
     * since integer division drops the rest.
     */
    int cellSize = mapSize / zoom;

    // Loop indices for the starfield and squadron updates.
    int starIndex;
    int segmentIndex;

    // Player ship state (16:16 fixed point positions).
    int playerY;
    /**
     * Start of the shooter clock; update moves it forward after any frame gap longer than a second
     * so tickIndex leaves pauses out.
     */
    long stateStartTime;
    int playerX;
    /**
     * Counts 0..63 in paint and wraps.
     */
    int animTick = 0;
    // Player velocity (16:16 fixed point).
    int velocityX = 0;
    /**
     * Input steps are 20000 horizontally and 24000 vertically, about 0.3 and 0.37 pixels per
     * frame.
     */
    int velocityY = 0;
    // Fire / weapon cooldown ticks.
    int fireCooldown = 0;
    /**
     * Frames between shots; with the decrement in the same frame as a shot, fire held down gives
     * one volley every sixth frame.
     */
    int fireDelay = 6;
    // Cached missile image slot in effects (-1 until first loaded).
    static int explosionSprite = -1;
    // Squadron A..C: each squadron has 8 slots of (y offset, x, x speed, y speed, alive).
    int[][] enemyRowsA = new int[8][8];
    /**
     * Base screen y of squadron A, 28 plus a random draw; each member's oscillating offset is
     * added to it when drawing and when testing hits.
     */
    int enemyOffsetA;
    /**
     * True while any of the six members in use is alive; a new A wave can start only once it is
     * false.
     */
    boolean enemyActiveA = false;
    int[][] enemyRowsB = new int[8][8];
    int enemyOffsetB;
    boolean enemyActiveB = false;
    int[][] enemyRowsC = new int[8][8];
    int enemyOffsetC;
    boolean enemyActiveC = false;
    // Scrolling starfield (speed, x, y) for states 1/2.
    int[][] starField = new int[16][3];
    // Which enemy formation types may spawn next (set on, cleared per tick).
    boolean waveA = false;
    /**
     * Like waveA, these are rebuilt from tickIndex on every update, so each stays set for a whole
     * tick.
     */
    boolean waveB = false;
    boolean waveC = false;
    /**
     * Enables random rising missiles from the bottom of the view.
     */
    boolean shooting = false;
    /**
     * True while a pickup is drifting across the screen.
     */
    boolean bonusVisible = false;

    // Elapsed-time tick; drives wave spawns and bonus pickups.
    int tickIndex;
    /**
     * Ships left in the shooter, set per difficulty; the HUD shows lifeCount - 1 pips.
     */
    int lifeCount = 4;
    /**
     * Shooter hit points; each squadron contact costs 1, particle hits cost what collideParticles
     * returns, and at 0 or below the ship falls.
     */
    int energy;

    int maxEnergy = 100;
    // Invulnerability-frame countdown after respawn.
    int respawnDelay = 0;
    /**
     * Set at the last tick of each wave schedule and not cleared by update, so it lasts until
     * changeState; it ignores left steering, drops the side clamps and pushes the ship right until
     * the level ends.
     */
    boolean superShot = false;

    /**
     * Milliseconds between the last two shooter updates, used to spot pauses.
     */
    long frameDelta;
    long lastFrameTime;
    /**
     * Weapon tier 0..5, raised by pickups and read by the fire switch and the pickup icon.
     */
    int bonusLevel = 0;
    int bonusX = 0;
    int bonusY = 0;
    /**
     * tickIndex at which the last pickup spawned, so at most one appears per tick.
     */
    int lastTick = 0;
    int lastHitTime = 0;
    /**
     * Bar length the HUD is moving toward, 0..100 in the shooter.
     */
    int targetBar;
    int livesShown;

    private int gridOffsetX = 0;

    /**
     * Switches mode and seeds that mode's fields; the shared resets (auto-fire, star toggle,
     * score, bonus count and jet-fuel bar) happen for every target state before the per-state
     * setup.
     */
    public final void changeState(int state) {
        GameCanvas.autoFire = false;
        GameCanvas.starToggle = false;
        GameScreen.state = state;
        GameScreen.score = 0;
        GameScreen.bonusCount = 0;
        barVisible = false;
        // The highlighted cell is kept only when entering level select, where paint blinks it.
        if (GameScreen.state != 3) {
            highlightRow = -1;
            highlightCol = -1;
        }

        switch (GameScreen.state) {
            case 0:
                Game.effects.reset();

                int i;
                int j;

                // Show the softkey prompts for the first 100 painted frames of the level.
                messageTimer = 100;
                i = 0;
                // Clear every tile flag; the map draws flagged tiles green, so flags left from a
                // previous level would show.
                do {
                    if (i >= Game.tileFlags.length) break;

                    j = 0;
                    do {
                        if (j >= Game.tileFlags[0].length) break;

                        Game.tileFlags[i][j] = false;
                        j++;
                    } while (true);
                    i++;
                } while (true);

                // Per-difficulty table; a value outside 0..2 leaves these settings as the previous
                // level left them.
                switch (difficulty) {
                    case 0:
                        Game.spawnBudget = 80;
                        lives = 25;
                        Actor.shotInterval = 75;
                        Actor.bounceSpeed = -16;
                        Actor.lives = 3;
                        break;

                    case 1:
                        Game.spawnBudget = 60;
                        lives = 10;
                        Actor.shotInterval = 50;
                        Actor.bounceSpeed = -16;
                        Actor.lives = 3;
                        break;

                    case 2:
                        Game.spawnBudget = 20;
                        lives = 5;
                        Actor.shotInterval = 25;
                        Actor.bounceSpeed = -15;
                        Actor.lives = 2;
                        break;
                }

                int idx = 0;
                // Create any missing actor and deactivate every slot so the level starts with an
                // empty pool and nothing from the previous level stays active.
                do {
                    if (idx >= Game.shots.length) break;
                    if (Game.shots[idx] == null) Game.shots[idx] = new Actor();
                    Game.shots[idx].deactivate();
                    idx++;
                } while (true);

                for (idx = 0; idx < Game.shotSprites.length; idx++) {
                    if (Game.shotSprites[idx] == null) Game.shotSprites[idx] = new Actor();
                    Game.shotSprites[idx].deactivate();
                }

                // Slot 0 is the player throughout the level; update never deactivates slot 0 when
                // its update throws.
                Game.player = Game.shots[0];
                // Survival mode loads a fixed map and pre-spawns three actors at fixed world
                // positions; other modes name the file pair from episode and level, e.g. episode
                // 1, level 3 gives "/e1l3.ptr_optb" and "/e1l3.ptr_optbx".
                if (GameScreen.gameMode == 2) {
                    Actor.maxFallSpeed = 13;
                    Game.map.loadLevel("/survival.ptr_optb");
                    Game.map.loadSpriteTable("/survival.ptr_optbx");
                    Game.shots[1].spawn(3, 1512, 528, 0, null);
                    Game.shots[2].spawn(1, 1248, 360, 0, null);
                    Game.shots[3].spawn(1, 1752, 336, 0, null);
                } else {
                    Actor.maxFallSpeed = 13;
                    Game.map.loadLevel("/e" + episode + "l" + level + ".ptr_optb");
                    Game.map.loadSpriteTable("/e" + episode + "l" + level + ".ptr_optbx");
                }

                // Start the HUD bar at the player's health so it does not visibly drain on the
                // first frame.
                barValueShown = Game.player.health;
                if (GameScreen.gameMode >= 2) Actor.lives = 0;

                // Start the countdown from now; update removes one of the 300 seconds for each
                // second that passes.
                lastTickMillis = System.currentTimeMillis();
                timeLeft = 300;
                break;

            case 1:
            case 2:
                starIndex = 0;
                // Each of the sixteen stars gets a speed of nextRandom(4) + 2 and random x and y
                // in plain pixels; paint moves and redraws only the first eight.
                do {
                    if (starIndex >= starField.length) break;

                    starField[starIndex][0] = Game.nextRandom(4) + 2;
                    starField[starIndex][1] = Game.nextRandom(128 + Game.nextRandom(128));
                    starField[starIndex][2] = Game.nextRandom(128);
                    starIndex++;
                } while (true);

                // 128 << 15 equals 64 << 16, so the ship starts at pixel (64, 64) in 16.16 fixed
                // point.
                playerY = 128 << 15;
                playerX = 128 << 15;
                velocityX = 0;
                velocityY = 0;
                bonusLevel = 0;
                bonusX = 0;
                bonusY = 0;
                lastTick = 0;
                lastHitTime = 0;
                Game.effects.reset();
                Game.cameraX = 0;
                Game.cameraY = 0;
                // The missile image is registered with the effects system once and kept in a
                // static slot, so later entries into the shooter reuse it.
                if (explosionSprite == -1)
                    explosionSprite = Game.effects.addImage(27, Game.verticalMissileImage);
                animTick = 0;
                waveA = waveB = waveC = shooting = false;
                // Energy and difficulty pair so the HUD bar starts full: it draws energy <<
                // (difficulty + 1), giving 50 << 1 = 100, 25 << 2 = 100 and 13 << 3 = 104, which
                // is capped to 100.
                if (difficulty == 0) {
                    lifeCount = 4;
                    maxEnergy = 50;
                }
                if (difficulty == 1) {
                    lifeCount = 3;
                    maxEnergy = 25;
                }
                if (difficulty == 2) {
                    maxEnergy = 13;
                    lifeCount = 2;
                }
                energy = maxEnergy;
                enemyActiveA = enemyActiveB = enemyActiveC = false;
                score = 0;
                superShot = false;
                // Both clocks start at the same moment so the first frameDelta is about zero and
                // tickIndex starts at 0.
                stateStartTime = System.currentTimeMillis();
                System.currentTimeMillis();
                frameDelta = 0L;
                lastFrameTime = stateStartTime;
                // Modes 2 and up give a single ship whatever the difficulty.
                if (GameScreen.gameMode >= 2) lifeCount = 1;
                break;

            case 3:
                break;

            case 4:
                // The backdrop state sets the shared camera to (10, 10).
                Game.cameraX = Game.cameraY = 10;
                break;
        }
    }

    /**
     * Advances one frame of the current state; menu-style presses are consumed by clearing their
     * Game flags once handled, so one press acts once.
     */
    public final void update() {
        switch (state) {
            case 0:
                // Select or confirm leaves the level for screen 2 after recording the current
                // screen and closing the map; back toggles the map view.
                if (!Game.selectPressed && !Game.confirmPressed) {
                    if (Game.backPressed) {
                        Game.backPressed = false;
                        mapMode = !mapMode;
                    }
                } else {
                    mapMode = false;
                    Game.selectPressed = false;
                    Game.confirmPressed = false;
                    Game.resources.rememberScreen(GameCanvas.screenState);
                    GameCanvas.screenState = 2;
                }
                // While the map is open only the zoom changes, and the early returns skip the
                // world update, so actors, triggers and the countdown stand still.
                if (mapMode) {
                    if (Game.upPressed) {
                        zoom++;
                        if (zoom > 24) {
                            zoom = 24;
                        }
                        cellSize = mapSize / zoom;
                        return;
                    }
                    if (Game.downPressed) {
                        zoom--;
                        if (zoom < 1) {
                            zoom = 1;
                        }
                        cellSize = mapSize / zoom;
                        return;
                    }
                } else {
                    // Each decrement also resets lastTickMillis, so a stall of several seconds
                    // costs only one second; e.g. closing the map after 5 seconds removes 1 from
                    // timeLeft on the next frame.
                    if (System.currentTimeMillis() - lastTickMillis > 1000L) {
                        timeLeft--;
                        if (timeLeft < 0) {
                            timeLeft = 0;
                        }
                        lastTickMillis = System.currentTimeMillis();
                    }
                    // Scroll locks are cleared before the actors update, so only actors that set
                    // them this frame affect the camera.
                    Game.scrollLockA = 0;
                    Game.scrollLockB = 0;
                    Game.scrollLockC = 0;
                    Game.effects.update();
                    // Slot 1 is prepared before the loop updates every slot, itself included.
                    Game.shots[1].prepareUpdate();

                    int l = 0;
                    // An exception from an actor's update deactivates that actor, except the
                    // player in slot 0, so one failing actor does not stop the rest of the frame.
                    do {
                        if (l >= Game.shots.length) break;
                        try {
                            Game.shots[l].update();
                        } catch (Exception e) {
                            if (l != 0) Game.shots[l].deactivate();
                        }
                        l++;
                    } while (true);

                    l = 0;
                    do {
                        if (l >= Game.shotSprites.length) break;
                        // Exceptions from shot sprites are swallowed and the sprite is left as it
                        // is.
                        try {
                            Game.shotSprites[l].update();
                        } catch (Exception e) {
                        }
                        l++;
                    } while (true);

                    l = 0;
                    // Trigger zones: each spriteTable row holds a box (left, top, right, bottom),
                    // then a type and a parameter, and the player must be strictly inside. Type 13
                    // with parameter 1 shows the jet-fuel bar, 0 hides it and 55 ends the level;
                    // other types and parameters do nothing here.
                    do {
                        if (l >= TileLayer.spriteCount) break;

                        if (Game.player.posX > TileLayer.spriteTable[l][0]
                                && Game.player.posX < TileLayer.spriteTable[l][2]
                                && Game.player.posY > TileLayer.spriteTable[l][1]
                                && Game.player.posY < TileLayer.spriteTable[l][3]) {
                            switch (TileLayer.spriteTable[l][4]) {
                                case 13:
                                    switch (TileLayer.spriteTable[l][5]) {
                                        case 1:
                                            barVisible = true;
                                            break;

                                        case 0:
                                            barVisible = false;
                                            break;

                                        case 55:
                                            Game.resources.endLevel();
                                            break;
                                    }
                                    break;
                            }
                        }
                        l++;
                    } while (true);

                    // Spawning and the camera run after all actors and triggers, so the camera
                    // uses the player's final position for this frame.
                    Game.spawnEnemies();
                    Game.updateCamera();
                }
                return;

            case 1:
            case 2:
                // Same exit to screen 2 as in the level; back is only consumed.
                if (!Game.selectPressed && !Game.confirmPressed) {
                    if (Game.backPressed) {
                        Game.backPressed = false;
                    }
                } else {
                    Game.selectPressed = false;
                    Game.confirmPressed = false;
                    Game.resources.rememberScreen(GameCanvas.screenState);
                    GameCanvas.screenState = 2;
                }

                // Advance the timer (skipping pauses over a second) and spawn a
                // bonus pickup when the elapsed-time tick changes.
                frameDelta = System.currentTimeMillis() - lastFrameTime;
                // A gap over one second pushes the start forward by the whole gap; e.g. a 2500 ms
                // stall adds 2500, so elapsed time leaves it out.
                if (frameDelta > 1000L) stateStartTime += frameDelta;
                lastFrameTime = System.currentTimeMillis();
                // One tick per 16384 ms, about 16.4 seconds; e.g. 40000 ms elapsed gives 40000 >>
                // 14 = 2.
                tickIndex = (int) (lastFrameTime - stateStartTime >> 14);
                // A pickup appears when the tick changes; from tier 2 on it also needs score more
                // than 1500 above lastHitTime. Starting at x 160 puts it off the right edge.
                if (tickIndex != lastTick && (bonusLevel < 2 || score - lastHitTime > 1500)) {
                    bonusVisible = true;
                    lastTick = tickIndex;
                    bonusX = 160;
                    bonusY = Game.nextRandom(64) + 32;
                }

                // Which formations spawn at this tick depends on the state
                // and episode.
                waveA = waveB = waveC = shooting = false;
                // State 1 and every other shooter state each have their own schedule per episode,
                // each ending with superShot.
                switch (state) {
                    case 1:
                        switch (episode) {
                            case 0:
                                switch (tickIndex) {
                                    case 0:
                                        shooting = true;
                                        break;
                                    case 1:
                                        waveA = true;
                                        break;
                                    case 2:
                                        waveB = true;
                                        break;
                                    case 3:
                                        waveC = true;
                                        break;
                                    case 4:
                                        superShot = true;
                                        break;
                                }
                                break;

                            case 1:
                                switch (tickIndex) {
                                    case 0:
                                        waveA = true;
                                        break;
                                    case 1:
                                        waveC = true;
                                        shooting = true;
                                        break;
                                    case 2:
                                        waveA = true;
                                        break;
                                    case 3:
                                        waveA = true;
                                        waveB = true;
                                        break;
                                    case 4:
                                        waveB = true;
                                        waveC = true;
                                        break;
                                    case 5:
                                        superShot = true;
                                        break;
                                }
                                break;

                            case 2:
                                switch (tickIndex) {
                                    case 0:
                                        waveA = waveB = true;
                                        break;
                                    case 1:
                                        shooting = true;
                                        break;
                                    case 2:
                                        waveA = true;
                                        break;
                                    case 3:
                                        waveA = waveB = true;
                                        break;
                                    case 4:
                                        waveB = waveC = true;
                                        break;
                                    case 5:
                                        waveA = true;
                                        break;
                                    case 6:
                                        waveB = true;
                                        break;
                                    case 7:
                                        waveC = true;
                                        break;
                                    case 8:
                                        superShot = true;
                                        break;
                                }
                                break;
                        }
                        break;

                    default:
                        switch (episode) {
                            case 0:
                                switch (tickIndex) {
                                    case 0:
                                        waveA = true;
                                        break;
                                    case 1:
                                        waveC = true;
                                        break;
                                    case 2:
                                        shooting = true;
                                        break;
                                    case 3:
                                        waveB = waveC = true;
                                        break;
                                    case 4:
                                        waveA = waveB = true;
                                        break;
                                    case 5:
                                        superShot = true;
                                        break;
                                }
                                break;

                            case 1:
                                switch (tickIndex) {
                                    case 0:
                                        waveC = true;
                                        break;
                                    case 1:
                                        waveB = true;
                                        break;
                                    case 2:
                                        waveA = shooting = true;
                                        break;
                                    case 3:
                                        waveA = waveB = true;
                                        break;
                                    case 4:
                                        waveA = waveB = waveC = true;
                                        break;
                                    case 5:
                                        waveA = waveC = true;
                                        break;
                                    case 6:
                                        waveA = waveC = true;
                                        break;
                                    case 7:
                                        waveB = true;
                                        break;
                                    case 8:
                                        superShot = true;
                                        break;
                                }
                                break;

                            case 2:
                                switch (tickIndex) {
                                    case 0:
                                        waveA = waveB = waveC = true;
                                        break;
                                    case 1:
                                        waveC = true;
                                        break;
                                    case 2:
                                        waveA = waveB = waveC = true;
                                        break;
                                    case 3:
                                        waveB = true;
                                        break;
                                    case 4:
                                        waveA = waveB = waveC = true;
                                        break;
                                    case 5:
                                        waveA = shooting = true;
                                        break;
                                    case 6:
                                        waveC = shooting = true;
                                        break;
                                    case 7:
                                        waveB = shooting = true;
                                        break;
                                    case 8:
                                        waveC = shooting = true;
                                        break;
                                    case 9:
                                        superShot = true;
                                        break;
                                }
                                break;
                        }
                        break;
                }

                // Player movement & fire.
                if (energy > 0) {
                    // Stop or hold cancels all direction keys for this frame, so the ship coasts
                    // and the damping below applies.
                    if (Game.stopPressed || Game.holdPressed) {
                        Game.leftPressed = false;
                        Game.rightPressed = false;
                        Game.upPressed = false;
                        Game.downPressed = false;
                    }

                    // The else-if chain handles one direction per frame, in the order left, right,
                    // down, up; a reversal first zeroes velocity pointing the other way so the
                    // turn is immediate.
                    if (Game.leftPressed) {
                        if (superShot) {
                        } else {
                            if (velocityX > 0) {
                                velocityX = 0;
                            }
                            velocityX -= 20000;
                        }
                        // super mode ignores left steering
                    } else if (Game.rightPressed) {
                        if (velocityX < 0) {
                            velocityX = 0;
                        }
                        velocityX += 20000;
                    } else if (Game.downPressed) {
                        if (velocityY < 0) {
                            velocityY = 0;
                        }
                        velocityY += 24000;
                        Game.spaceshipSprite.setAnimation(2);   // dive animation
                    } else if (Game.upPressed) {
                        if (velocityY > 0) {
                            velocityY = 0;
                        }
                        velocityY -= 24000;
                        Game.spaceshipSprite.setAnimation(1);   // climb animation
                    }

                    // Inertia damping: bleed horizontal speed toward 0.
                    if (!Game.leftPressed && !Game.rightPressed) {
                        // Trace: 40000 becomes 30000, then 20000, then 10000, which is under 15000
                        // and snaps to 0. A velocity of 0 takes the else branch, and 10000 is
                        // above -15000, so it stays 0.
                        if (velocityX > 0) {
                            velocityX -= 10000;
                            if (velocityX < 15000) velocityX = 0;
                        } else {
                            velocityX += 10000;
                            if (velocityX > -15000) velocityX = 0;
                        }
                    }

                    // Inertia damping: vertical.
                    if (!Game.upPressed && !Game.downPressed) {
                        // Same damping and thresholds as the horizontal axis, applied only while
                        // neither up nor down is held.
                        if (velocityY > 0) {
                            velocityY -= 10000;
                            if (velocityY < 15000) velocityY = 0;
                        } else {
                            velocityY += 10000;
                            if (velocityY > -15000) velocityY = 0;
                        }
                    }

                    // Fire button: spawn projectiles based on the current
                    // weapon tier (0..5).
                    if (Game.firePressed && fireCooldown == 0) {
                        // Tier 0 fires one forward laser from 12 px ahead at 8 px per frame; 1
                        // adds a backward shot; 2 makes it two backward shots angled up and down;
                        // 3 doubles the laser at ±4 px; 4 fires three lasers; 5 adds a slower
                        // straight-back shot.
                        switch (bonusLevel) {
                            case 0:
                                Game.effects.addParticle(Game.laserEffect, (playerX >> 16) + 12, playerY >> 16, 8 << 16, 0, 24);
                                break;
                            case 1:
                                Game.effects.addParticle(Game.laserEffect, (playerX >> 16) + 12, playerY >> 16, 8 << 16, 0, 24);
                                Game.effects.addParticle(Game.goodParticleEffect, playerX >> 16, playerY >> 16, -8 << 16, 0, 20);
                                break;
                            case 2:
                                Game.effects.addParticle(Game.laserEffect, (playerX >> 16) + 12, playerY >> 16, 8 << 16, 0, 24);
                                Game.effects.addParticle(Game.goodParticleEffect, playerX >> 16, playerY >> 16, -8 << 16, 2 << 16, 20);
                                Game.effects.addParticle(Game.goodParticleEffect, playerX >> 16, playerY >> 16, -8 << 16, -2 << 16, 20);
                                break;
                            case 3:
                                Game.effects.addParticle(Game.laserEffect, (playerX >> 16) + 12, (playerY >> 16) - 4, 8 << 16, 0, 24);
                                Game.effects.addParticle(Game.laserEffect, (playerX >> 16) + 12, (playerY >> 16) + 4, 8 << 16, 0, 24);
                                Game.effects.addParticle(Game.goodParticleEffect, playerX >> 16, playerY >> 16, -8 << 16, 2 << 16, 20);
                                Game.effects.addParticle(Game.goodParticleEffect, playerX >> 16, playerY >> 16, -8 << 16, -2 << 16, 20);
                                break;
                            case 4:
                            case 5:
                                if (bonusLevel == 5)
                                    Game.effects.addParticle(Game.goodParticleEffect, playerX >> 16, playerY >> 16, -6 << 16, 0, 20);
                                Game.effects.addParticle(Game.laserEffect, (playerX >> 16) + 12, (playerY >> 16) - 5, 8 << 16, 0, 24);
                                Game.effects.addParticle(Game.laserEffect, (playerX >> 16) + 14, playerY >> 16, 8 << 16, 0, 24);
                                Game.effects.addParticle(Game.laserEffect, (playerX >> 16) + 12, (playerY >> 16) + 5, 8 << 16, 0, 24);
                                Game.effects.addParticle(Game.goodParticleEffect, playerX >> 16, playerY >> 16, -8 << 16, 2 << 16, 20);
                                Game.effects.addParticle(Game.goodParticleEffect, playerX >> 16, playerY >> 16, -8 << 16, -2 << 16, 20);
                                break;
                        }
                        fireCooldown = fireDelay;
                    }

                    // Trace: firing sets 6 and this line makes it 5; it reaches 0 five frames
                    // later, so the next volley comes on the sixth frame.
                    if (fireCooldown > 0) fireCooldown--;
                    // Return to the neutral animation whenever no vertical key is down.
                    if (!Game.upPressed && !Game.downPressed) Game.spaceshipSprite.setAnimation(0);
                } else {
                    // No energy: plummet out of the sky.
                    velocityY += 1 << 14;
                    // Debris is scattered around the ship at an offset of 10 - nextRandom(20) on
                    // each axis; a draw of 0 adds none that frame.
                    switch (Game.nextRandom(4)) {
                        case 1:
                            Game.effects.addParticle(Game.explosionEffect,
                                    (playerX >> 16) + (10 - Game.nextRandom(20)),
                                    (playerY >> 16) + (10 - Game.nextRandom(20)), 0, 0, 24);
                            break;
                        case 2:
                            Game.effects.addParticle(Game.hitEffect,
                                    (playerX >> 16) + (10 - Game.nextRandom(20)),
                                    (playerY >> 16) + (10 - Game.nextRandom(20)), 0, 0, 16);
                            break;
                        case 3:
                            Game.effects.addParticle(Game.explosionHitEffect,
                                    (playerX >> 16) + (10 - Game.nextRandom(20)),
                                    (playerY >> 16) + (10 - Game.nextRandom(20)), 0, 0, 12);
                            break;
                    }
                    // Below pixel 256 a ship is used up: with ships left it respawns at (40, 64)
                    // with full energy, no speed and 64 frames of respawnDelay, and on the last
                    // one the loss goes to resources.loseLife.
                    if (playerY >> 16 > 256) {
                        lifeCount--;
                        if (lifeCount > 0) {
                            playerX = 40 << 16;
                            playerY = 64 << 16;
                            velocityX = 0;
                            velocityY = 0;
                            energy = maxEnergy;
                            respawnDelay = 64;
                        } else {
                            Game.resources.loseLife();
                        }
                    }
                }

                // Apply horizontal & vertical velocity.
                playerX += velocityX;
                playerY += velocityY;

                // Clamp to the screen (or, in super-shot mode, drift right
                // until past the screen edge).
                if (!superShot) {
                    // Normal play keeps x within 16..112 pixels and zeroes velocity at the wall so
                    // the ship stops instead of pressing into it.
                    if (playerX < 16 << 16) {
                        playerX = 16 << 16;
                        velocityX = 0;
                    }
                    if (playerX > 112 << 16) {
                        playerX = 112 << 16;
                        velocityX = 0;
                    }
                } else {
                    // In super-shot mode 32768, half a pixel per frame, is added to rightward
                    // speed each frame, and the level ends once x passes 228, 100 pixels beyond
                    // the 128-wide view.
                    velocityX += 32768;
                    if (playerX >> 16 > 228) {
                        Game.resources.endLevel();   // past the right edge of the screen
                    }
                }
                // The vertical clamp to 28..122 holds only while energy remains, which lets a ship
                // with no energy fall below 256 and reach the ship-loss check.
                if (energy > 0) {
                    if (playerY > 122 << 16) {
                        playerY = 122 << 16;
                        velocityY = 0;
                    }
                    if (playerY < 28 << 16) {
                        playerY = 28 << 16;
                        velocityY = 0;
                    }
                }

                // Random rising missiles while the shooting flag is set.
                if (shooting && Game.nextRandom(100) > 95)
                    Game.effects.spawnParticle(explosionSprite, Game.nextRandom(128), 138, 0, -6 << 16, 40, 42);

                Game.effects.update();
                return;

            case 3:
                // Each left softkey press counts up; on the tenth the screen sets
                // Game.exitRequested and moves to screen 2. Only reaching ten resets the counter
                // in this method, so the presses need not be consecutive.
                if (Game.softkeyLeft) {
                    Game.softkeyLeft = false;
                    menuTickA++;
                    if (menuTickA > 9) {
                        Game.exitRequested = true;
                        menuTickA = 0;
                        GameCanvas.screenState = 2;
                        return;
                    }
                }
                // On the tenth right softkey press every cell at 0 in the rows counted by
                // levelGrid becomes 1 and so selectable; cells already above 0 keep their value.
                if (Game.softkeyRight) {
                    Game.softkeyRight = false;
                    menuTickB++;
                    if (menuTickB > 9) {
                        for (int i = 0; i < levelGrid.length; i++)
                            for (int k = 0; k < levelGrid[episode].length; k++)
                                if (progressGrid[i][k] == 0) progressGrid[i][k] = 1;

                        menuTickB = 0;
                        return;
                    }
                }

                // Each press moves the cursor one cell and clamps at the grid edges; the flags are
                // cleared so a held key does not keep moving it.
                if (Game.leftPressed) {
                    cursorCol--;
                    if (cursorCol < 0) {
                        cursorCol = 0;
                    }
                    Game.leftPressed = false;
                } else if (Game.rightPressed) {
                    cursorCol++;
                    if (cursorCol >= levelGrid[cursorRow].length) {
                        cursorCol = levelGrid[cursorRow].length - 1;
                    }
                    Game.rightPressed = false;
                }

                if (Game.upPressed) {
                    cursorRow--;
                    if (cursorRow < 0) {
                        cursorRow = 0;
                    }
                    Game.upPressed = false;
                } else if (Game.downPressed) {
                    cursorRow++;
                    if (cursorRow >= levelGrid.length) {
                        cursorRow = levelGrid.length - 1;
                    }
                    Game.downPressed = false;
                }

                // Back returns to screen 2 with the resources menu selection set to column 0, row
                // 2.
                if (Game.backPressed) {
                    Game.backPressed = false;
                    Game.resources.selectedCol = 0;
                    Game.resources.selectedRow = 2;
                    GameCanvas.screenState = 2;
                    return;
                }

                // Selecting a level only works if the cell is unlocked.
                if (Game.confirmPressed || Game.firePressed) {
                    Game.confirmPressed = false;
                    Game.firePressed = false;
                    // The row becomes the episode and the column the level, the values state 0's
                    // setup uses to name the level files.
                    if (progressGrid[cursorRow][cursorCol] != 0) {
                        episode = cursorRow;
                        level = cursorCol;
                        Game.resources.startLevel();
                    }
                }
                return;

            // Particle-only menu backdrop.
            case 4:
                // Two particles per frame start anywhere with a small random drift, and a third
                // starts below the view at y 160 and rises.
                Game.effects.addParticle(Game.bulletEffect, Game.nextRandom(128), Game.nextRandom(128), (Game.nextRandom(8) - 4) << 16, (Game.nextRandom(8) - 4) << 16, 16);
                Game.effects.addParticle(Game.bulletEffect, Game.nextRandom(128), Game.nextRandom(128), (Game.nextRandom(8) - 4) << 16, (Game.nextRandom(8) - 4) << 16, 16);
                Game.effects.addParticle(Game.bulletEffect, Game.nextRandom(128), 160, (Game.nextRandom(4) - 2) << 16, (-16 + Game.nextRandom(8)) << 16, 32);
                Game.effects.update();
                break;
        }
    }

    /**
     * Draws the current state; in the shooter it also moves stars, squadrons and the pickup and
     * applies their hits, so it must run once per frame after update.
     */
    public final void paint(Graphics g) {
        switch (state) {
            case 0:
                // The clip is reset before each drawing group because the map view and the draw
                // calls may narrow it.
                g.setClip(0, 0, 128, 128);

                if (mapMode) {
                    // Zoom slider beside the map; the knob sits at mapOriginY + 1 + (24 - zoom),
                    // so zoom 24 puts it at the top and zoom 1 puts it 23 pixels lower.
                    g.setColor(50, 50, 50);
                    g.fillRect(mapOriginX - 16, mapOriginY, 8, 30);
                    g.setColor(150, 150, 150);
                    g.fillRect(mapOriginX - 16, mapOriginY, 8, 30);
                    g.setColor(200, 200, 200);
                    g.fillRect(mapOriginX - 15, mapOriginY + 1 + (24 - zoom), 6, 4);

                    // World position becomes a tile index by multiplying by 2731 and shifting
                    // right 16, about one twenty-fourth; e.g. posX 240 gives 655440 >> 16 = 10.
                    mapPlayerX = (Game.shots[0].posX * 2731) >> 16;
                    mapY = (Game.shots[0].posY * 2731) >> 16;

                    // Clip to the map square plus its border pixel so cells past the window are
                    // cut off.
                    g.setClip(mapOriginX, mapOriginY, mapSize + 1, mapSize + 1);
                    g.setColor(0, 0, 0);
                    g.fillRect(mapOriginX, mapOriginY, mapSize, mapSize);

                    int col = 0;
                    int row = 0;
                    // Row 0 is never drawn below, so mapY is raised to at least 1.
                    if (mapY <= 0) mapY = 1;

                    // Walks cellSize tiles centred on the player plus two more on the far side,
                    // placing each at (col, row) times zoom; at zoom 2 that is 34 cells of 2 px, 4
                    // px more than the window, which the clip hides. Only tiles with 0 < tx < 128
                    // and 0 < ty < 64 are drawn.
                    for (int ty = mapY - (cellSize >> 1); ty < mapY + (cellSize >> 1) + 2; ty++) {
                        for (int tx = mapPlayerX - (cellSize >> 1); tx < mapPlayerX + (cellSize >> 1) + 2; tx++) {
                            if (tx > 0 && ty > 0 && tx < 128 && ty < 64) {
                                // Priority per cell: the player's tile in red with a yellow inset,
                                // then flagged tiles in bright green, then solid tiles in dark
                                // green except at difficulty 2, where they stay black.
                                if (tx == mapPlayerX && ty == mapY) {
                                    g.setColor(255, 0, 0);
                                    g.fillRect(mapOriginX + col * zoom, mapOriginY + row * zoom, zoom, zoom);
                                    g.setColor(255, 255, 0);
                                    g.drawRect(mapOriginX + col * zoom + 2, mapOriginY + row * zoom + 2, zoom - 4, zoom - 4);
                                } else if (Game.tileFlags[tx][ty]) {
                                    g.setColor(0, 255, 0);
                                    g.fillRect(mapOriginX + col * zoom, mapOriginY + row * zoom, zoom, zoom);
                                } else if (difficulty != 2 && Game.map.solidTiles[Game.tiles[tx][ty]]) {
                                    g.setColor(40, 90, 0);
                                    g.fillRect(mapOriginX + col * zoom, mapOriginY + row * zoom, zoom, zoom);
                                }
                            }
                            col++;
                        }
                        col = 0;
                        row++;
                    }

                    g.setClip(0, 0, 128, 128);
                    g.setColor(100, 100, 255);
                    g.drawRect(mapOriginX, mapOriginY, mapSize, mapSize);
                } else {
                    // Normal view draws tiles, actors, shot sprites, particles and then the HUD,
                    // so later groups cover earlier ones.
                    Game.map.renderView(g, Game.cameraX, Game.cameraY, false);

                    int l3 = 0;
                    do {
                        if (l3 >= Game.shots.length) break;
                        g.setClip(0, 0, 128, 128);
                        Game.shots[l3].draw(g);
                        l3++;
                    } while (true);

                    l3 = 0;
                    do {
                        if (l3 >= Game.shotSprites.length) break;
                        g.setClip(0, 0, 128, 128);
                        Game.shotSprites[l3].draw(g);
                        l3++;
                    } while (true);

                    g.setClip(0, 0, 128, 128);
                    Game.effects.drawParticles(g);
                    paintHud(g);

                    // Blinking softkey prompts at the bottom
                    if (messageTimer > 0) {
                        messageTimer--;
                        blinkCounter++;
                        if (blinkCounter > 10) {
                            blinkCounter = 0;
                            blinkOn = !blinkOn;
                        }
                        if (blinkOn) {
                            g.setColor(255, 255, 255);
                            if (Game.paused) {
                                g.drawString(messageA, 126, 126, 40);
                                g.drawString(messageB, 2, 126, 36);
                            } else {
                                g.drawString(messageA, 2, 126, 36);
                                g.drawString(messageB, 126, 126, 40);
                            }
                        }
                    }
                }
                return;

            case 1:
            case 2:
                g.setClip(0, 0, 128, 128);
                g.setColor(0);
                g.fillRect(0, 0, 128, 128);
                // animTick runs 0..63 and wraps.
                animTick++;
                if (animTick >= 64) animTick = 0;

                starIndex = 0;
                // Only the first eight stars move here, each left by its own speed in plain
                // pixels; one that passes x -8 gets a new speed and row and restarts 20 or more
                // pixels past the right edge.
                do {
                    if (starIndex >= 8) break;
                    starField[starIndex][1] -= starField[starIndex][0];
                    g.setColor(255, 255, 255);
                    g.drawLine(starField[starIndex][1], starField[starIndex][2], starField[starIndex][1] + 1, starField[starIndex][2] + 1);
                    if (starField[starIndex][1] < -8) {
                        starField[starIndex][0] = Game.nextRandom(4) + 2;
                        starField[starIndex][1] = 128 + (Game.nextRandom(50) + 20);
                        starField[starIndex][2] = Game.nextRandom(128);
                    }
                    starIndex++;
                } while (true);

                // While respawnDelay counts down energy is held at the maximum, so hits during the
                // 64 frames after a respawn cost nothing.
                if (respawnDelay > 0) {
                    respawnDelay--;
                    energy = maxEnergy;
                }

                // Draw the ship, blinking while invulnerable
                if ((respawnDelay & 1) == 0) {
                    Game.spaceshipSprite.nextFrame();
                    Game.spaceshipSprite.draw(g, playerX >> 16, playerY >> 16);
                }

                // Squadron A
                if (!enemyActiveA) {
                    if (waveA) {
                        enemyOffsetA = Game.nextRandom(100) + 28;

                        segmentIndex = 0;
                        do {
                            if (segmentIndex >= 6) break;

                            enemyRowsA[segmentIndex][0] = segmentIndex << 20;
                            enemyRowsA[segmentIndex][1] = 128 + enemyOffsetA + (segmentIndex << 5) << 16;
                            enemyRowsA[segmentIndex][2] = 2 << 16;
                            enemyRowsA[segmentIndex][3] = 2 << 16;
                            enemyRowsA[segmentIndex][4] = 255;

                            enemyActiveA = true;
                            segmentIndex++;
                        } while (true);
                    }
                } else {
                    // The flag is cleared and set again if any member is still alive after moving,
                    // so the squadron goes idle on the frame its last member dies or leaves.
                    enemyActiveA = false;

                    segmentIndex = 0;
                    do {
                        if (segmentIndex >= 6) break;

                        // x moves left by its speed, and the y offset swings because its speed
                        // gains 16384 (a quarter pixel) each frame while below 0 and loses it
                        // while at or above 0; e.g. slot 0 starts at speed 2 px and turns back
                        // after 8 frames.
                        enemyRowsA[segmentIndex][1] -= enemyRowsA[segmentIndex][2];
                        enemyRowsA[segmentIndex][0] += enemyRowsA[segmentIndex][3];
                        if (enemyRowsA[segmentIndex][0] < 0) enemyRowsA[segmentIndex][3] += 16384;
                        else enemyRowsA[segmentIndex][3] -= 16384;

                        // A member more than 32 px past the left edge is dead.
                        if (enemyRowsA[segmentIndex][1] < -32 << 16) enemyRowsA[segmentIndex][4] = 0;
                        if (!enemyActiveA && enemyRowsA[segmentIndex][4] > 0) enemyActiveA = true;

                        // The ship within 16 px of a member on both axes costs one energy and
                        // kills it; a particle in the 24 by 16 box starting 8 px up and left of it
                        // kills it for 127 points.
                        if (enemyRowsA[segmentIndex][4] > 0) {
                            if (playerX >> 16 > (enemyRowsA[segmentIndex][1] >> 16) - 16 && playerX >> 16 < (enemyRowsA[segmentIndex][1] >> 16) + 16 && playerY >> 16 < (enemyRowsA[segmentIndex][0] >> 16) + enemyOffsetA + 16 && playerY >> 16 > (enemyRowsA[segmentIndex][0] >> 16) + enemyOffsetA - 16) {
                                Game.effects.addParticle(Game.explosionHitEffect, enemyRowsA[segmentIndex][1] >> 16, (enemyRowsA[segmentIndex][0] >> 16) + enemyOffsetA, 0, 0, 12);
                                energy--;
                                enemyRowsA[segmentIndex][4] = 0;
                            }

                            if (Game.effects.collideParticles(enemyRowsA[segmentIndex][1] - (8 << 16), enemyRowsA[segmentIndex][0] - (8 << 16) + (enemyOffsetA << 16), 24 << 16, 16 << 16, 42) != 0) {
                                Game.effects.addParticle(Game.hitEffect, enemyRowsA[segmentIndex][1] >> 16, (enemyRowsA[segmentIndex][0] >> 16) + enemyOffsetA, 0, 0, 16);
                                enemyRowsA[segmentIndex][4] = 0;
                                score += 127;
                            }
                            Game.squadronSprite.draw(g, enemyRowsA[segmentIndex][1] >> 16, (enemyRowsA[segmentIndex][0] >> 16) + enemyOffsetA);
                        }
                        segmentIndex++;
                    } while (true);
                }

                // Squadron B
                if (!enemyActiveB) {
                    if (waveB) {
                        enemyOffsetB = Game.nextRandom(100) + 28;

                        segmentIndex = 0;
                        do {
                            if (segmentIndex >= 6) break;

                            enemyRowsB[segmentIndex][0] = segmentIndex << 20;
                            enemyRowsB[segmentIndex][1] = 128 + enemyOffsetB + (segmentIndex << 5) << 16;
                            enemyRowsB[segmentIndex][2] = 2 << 16;
                            enemyRowsB[segmentIndex][3] = 2 << 16;
                            enemyRowsB[segmentIndex][4] = 255;

                            enemyActiveB = true;
                            segmentIndex++;
                        } while (true);
                    }
                } else {
                    enemyActiveB = false;

                    segmentIndex = 0;
                    do {
                        if (segmentIndex >= 6) break;

                        enemyRowsB[segmentIndex][1] -= enemyRowsB[segmentIndex][2];
                        enemyRowsB[segmentIndex][0] += enemyRowsB[segmentIndex][3];
                        if (enemyRowsB[segmentIndex][0] < 0) enemyRowsB[segmentIndex][3] += 16384;
                        else enemyRowsB[segmentIndex][3] -= 16384;

                        if (enemyRowsB[segmentIndex][1] < -32 << 16) enemyRowsB[segmentIndex][4] = 0;
                        if (!enemyActiveB && enemyRowsB[segmentIndex][4] > 0) enemyActiveB = true;

                        if (enemyRowsB[segmentIndex][4] > 0) {
                            if (playerX >> 16 > (enemyRowsB[segmentIndex][1] >> 16) - 16 && playerX >> 16 < (enemyRowsB[segmentIndex][1] >> 16) + 16 && playerY >> 16 < (enemyRowsB[segmentIndex][0] >> 16) + enemyOffsetB + 16 && playerY >> 16 > (enemyRowsB[segmentIndex][0] >> 16) + enemyOffsetB - 16) {
                                Game.effects.addParticle(Game.explosionHitEffect, enemyRowsB[segmentIndex][1] >> 16, (enemyRowsB[segmentIndex][0] >> 16) + enemyOffsetB, 0, 0, 12);
                                energy--;
                                enemyRowsB[segmentIndex][4] = 0;
                            }

                            if (Game.effects.collideParticles(enemyRowsB[segmentIndex][1] - (8 << 16), enemyRowsB[segmentIndex][0] - (8 << 16) + (enemyOffsetB << 16), 24 << 16, 16 << 16, 42) != 0) {
                                Game.effects.addParticle(Game.hitEffect, enemyRowsB[segmentIndex][1] >> 16, (enemyRowsB[segmentIndex][0] >> 16) + enemyOffsetB, 0, 0, 16);
                                enemyRowsB[segmentIndex][4] = 0;
                                score += 127;
                            }
                            Game.squadronSprite.draw(g, enemyRowsB[segmentIndex][1] >> 16, (enemyRowsB[segmentIndex][0] >> 16) + enemyOffsetB);
                        }
                        segmentIndex++;
                    } while (true);
                }

                // Squadron C
                if (!enemyActiveC) {
                    if (waveC) {
                        enemyOffsetC = Game.nextRandom(100) + 28;

                        segmentIndex = 0;
                        do {
                            if (segmentIndex >= 6) break;

                            enemyRowsC[segmentIndex][0] = segmentIndex << 20;
                            // The shift applies to the whole sum; e.g. offset 60, slot 1 gives -30
                            // - 32 = -62 px.
                            enemyRowsC[segmentIndex][1] = -(enemyOffsetC >> 1) - (segmentIndex << 5) << 16;
                            enemyRowsC[segmentIndex][2] = -2 << 16;
                            enemyRowsC[segmentIndex][3] = 2 << 16;
                            enemyRowsC[segmentIndex][4] = 255;

                            enemyActiveC = true;
                            segmentIndex++;
                        } while (true);
                    }
                } else {
                    enemyActiveC = false;

                    segmentIndex = 0;
                    do {
                        if (segmentIndex >= 6) break;

                        enemyRowsC[segmentIndex][1] -= enemyRowsC[segmentIndex][2];
                        enemyRowsC[segmentIndex][0] += enemyRowsC[segmentIndex][3];
                        if (enemyRowsC[segmentIndex][0] < 0) enemyRowsC[segmentIndex][3] += 16384;
                        else enemyRowsC[segmentIndex][3] -= 16384;

                        if (enemyRowsC[segmentIndex][1] > 160 << 16) enemyRowsC[segmentIndex][4] = 0;

                        if (!enemyActiveC && enemyRowsC[segmentIndex][4] > 0) enemyActiveC = true;

                        if (enemyRowsC[segmentIndex][4] > 0) {
                            if (playerX >> 16 > (enemyRowsC[segmentIndex][1] >> 16) - 16 && playerX >> 16 < (enemyRowsC[segmentIndex][1] >> 16) + 16 && playerY >> 16 < (enemyRowsC[segmentIndex][0] >> 16) + enemyOffsetC + 16 && playerY >> 16 > (enemyRowsC[segmentIndex][0] >> 16) + enemyOffsetC - 16) {
                                Game.effects.addParticle(Game.explosionHitEffect, enemyRowsC[segmentIndex][1] >> 16, (enemyRowsC[segmentIndex][0] >> 16) + enemyOffsetC, 0, 0, 12);
                                energy--;
                                enemyRowsC[segmentIndex][4] = 0;
                            }

                            if (Game.effects.collideParticles(enemyRowsC[segmentIndex][1] - (8 << 16), enemyRowsC[segmentIndex][0] - (8 << 16) + (enemyOffsetC << 16), 24 << 16, 16 << 16, 42) != 0) {
                                Game.effects.addParticle(Game.hitEffect, enemyRowsC[segmentIndex][1] >> 16, (enemyRowsC[segmentIndex][0] >> 16) + enemyOffsetC, 0, 0, 16);
                                enemyRowsC[segmentIndex][4] = 0;
                                score += 217;
                            }
                            Game.squadronSprite.draw(g, enemyRowsC[segmentIndex][1] >> 16, (enemyRowsC[segmentIndex][0] >> 16) + enemyOffsetC);
                        }
                        segmentIndex++;
                    } while (true);
                }

                // The pickup drifts left 1 px per frame, icon 4 at tier 5 and icon 3 otherwise.
                // Touching it within 8 px raises the tier, and at the cap of 5 it refills energy
                // instead; it disappears past x -32.
                if (bonusVisible) {
                    if (bonusLevel == 5) drawPickup(g, bonusX, bonusY, 4);
                    else drawPickup(g, bonusX, bonusY, 3);

                    bonusX -= 1;
                    if (playerX >> 16 > bonusX - 8 && playerX >> 16 < bonusX + 8 && playerY >> 16 > bonusY - 8 && playerY >> 16 < bonusY + 8) {
                        bonusVisible = false;
                        bonusLevel++;
                        if (bonusLevel > 5) {
                            bonusLevel = 5;
                            energy = maxEnergy;
                        }
                    }
                    if (bonusX < -32) bonusVisible = false;
                }

                // Particles touching the 32 by 16 box around the ship subtract what
                // collideParticles returns; this runs after squadron contacts, so energy can go
                // below 0 in one frame.
                energy -= Game.effects.collideParticles(playerX - (16 << 16), playerY - (8 << 16), 32 << 16, 16 << 16, 93);

                // Particles draw over the squadrons and ship, and the HUD is drawn last.
                Game.effects.drawParticles(g);
                paintHud(g);
                return;

            case 3:
                g.setClip(0, 0, 128, 128);
                g.setColor(0);
                g.fillRect(0, 0, 128, 128);

                // Cells are Game.tileSize apart from (8, 32): locked cells get a red 16 px cross,
                // unlocked ones a 17 px square coloured by progress value, and the cursor cell a
                // red 18 px frame.
                for (int i = 0; i < levelGrid.length; i++) {
                    for (int l1 = 0; l1 < levelGrid[episode].length; l1++) {
                        if (progressGrid[i][l1] == 0) {
                            g.setColor(255, 75, 75);
                            g.drawLine(gridOffsetX + l1 * Game.tileSize + 8, 32 + Game.tileSize * i, gridOffsetX + l1 * Game.tileSize + 8 + 16, 32 + Game.tileSize * i + 16);
                            g.drawLine(gridOffsetX + l1 * Game.tileSize + 8, 32 + Game.tileSize * i + 16, gridOffsetX + l1 * Game.tileSize + 8 + 16, 32 + Game.tileSize * i);
                        } else {
                            switch (progressGrid[i][l1]) {
                                default:
                                    g.setColor(75, 75, 175);
                                    break;

                                case 3:
                                    g.setColor(0xdeedf0);
                                    break;

                                case 2:
                                    g.setColor(0xcb7d43);
                                    break;

                                case 4:
                                    g.setColor(0xf6e800);
                                    break;
                            }

                            g.fillRect(gridOffsetX + l1 * Game.tileSize + 8, 32 + Game.tileSize * i, 17, 17);
                        }

                        if (i == cursorRow && l1 == cursorCol) {
                            g.setColor(0xff0000);
                            g.drawRect(gridOffsetX + l1 * Game.tileSize + 8 - 1, 32 + Game.tileSize * i - 1, 18, 18);
                        }
                    }
                }

                // Cursor columns 0 and 4 show the spaceship sprite; other columns show
                // turricanSprite animation 3, advanced each frame.
                if (cursorCol != 0 && cursorCol != 4) {
                    Game.turricanSprite.setAnimation(3);
                    Game.turricanSprite.draw(g, 64, 27);
                    Game.turricanSprite.nextFrame();
                } else {
                    Game.spaceshipSprite.draw(g, 64, 16);
                }

                // The back label is always drawn and the start label only for an unlocked cell;
                // Game.paused swaps their sides.
                g.setFont(MenuScreen.smallFont);
                if (Game.paused) {
                    Game.resources.drawText(g, MenuScreen.softkeyLabels[1], 126, 126, 40, 0, 0xffffff);
                } else {
                    Game.resources.drawText(g, MenuScreen.softkeyLabels[1], 2, 126, 36, 0, 0xffffff);
                }
                if (progressGrid[cursorRow][cursorCol] != 0) {
                    if (Game.paused) {
                        Game.resources.drawText(g, MenuScreen.softkeyLabels[0], 2, 126, 36, 0, 0xffffff);
                    } else {
                        Game.resources.drawText(g, MenuScreen.softkeyLabels[0], 126, 126, 40, 0, 0xffffff);
                    }
                }
                // The cell's label and value show steadily unless the cursor is on the highlighted
                // cell, where cursorBlink cycles 0..10 and the text shows while it is below 5,
                // five frames in eleven; anchor 17 is TOP|HCENTER.
                if (cursorRow != highlightRow || cursorCol != highlightCol) {
                    Game.resources.drawText(g, labelN, 64, 80, 17, 0, 0x44ff00);
                    Game.resources.drawText(g, "" + cellValues[cursorRow][cursorCol], 64, 96, 17, 0, 0x44ff00);
                    return;
                }

                cursorBlink++;
                if (cursorBlink > 10) {
                    cursorBlink = 0;
                }
                if (cursorBlink < 5) {
                    Game.resources.drawText(g, labelN, 64, 80, 17, 0, 0x44ff00);
                    Game.resources.drawText(g, "" + cellValues[cursorRow][cursorCol], 64, 96, 17, 0, 0x44ff00);
                    return;
                }
                break;

            case 4:
                // The backdrop paints only the particles that update adds.
                g.setClip(0, 0, 128, 128);
                g.setColor(0);
                g.fillRect(0, 0, 128, 128);
                Game.effects.drawParticles(g);
                break;
        }
        return;
    }

    /**
     * HUD strip: top row = lives pips and health/energy bar; second row =
     * countdown and jet-fuel bar (state 0 only) and score.
     */
    private void paintHud(Graphics g) {
        g.setClip(0, 0, 128, 128);

        // In the level the bar follows player health, the pips Actor.lives, and the countdown box
        // is drawn; in the shooter the bar is scaled energy and the pips are lifeCount - 1.
        if (state == 0) {
            targetBar = Game.player.health;
            livesShown = Actor.lives;

            if (barVisible) {
                g.setColor(100, 100, 100);
                g.fillRect(barX + 2, 11, 52, MenuScreen.smallFont.getHeight() + 2);
                g.setColor(barFillColor);
                g.fillRect(barX + 3, 12, Actor.jetFuel, MenuScreen.smallFont.getHeight());
            }

            g.setFont(MenuScreen.smallFont);
            g.setColor(100, 100, 100);
            g.fillRect(hudX + 2, 11, 22, MenuScreen.smallFont.getHeight() + 2);
            g.setColor(0xffb233);
            g.drawString("" + timeLeft, hudX + 13, 12, 17);
        } else {
            // Shift binds looser than addition, so this is energy << (difficulty + 1); e.g.
            // difficulty 1 with 12 energy gives 48.
            targetBar = energy << difficulty + 1;
            if (targetBar > 100) targetBar = 100;
            // The ship in play is not counted, so on the last ship all three pips are dark.
            livesShown = lifeCount - 1;
        }

        // Three pips, lit right to left when livesShown is above 2, 1 and 0; e.g. 2 lights the
        // middle and left pips.
        g.setColor(100, 100, 100);
        g.fillRect(hudX + 2, 2, 19, 7);
        if (livesShown > 2) g.setColor(0xffb233);
        else g.setColor(100, 50, 25);

        g.fillRect(hudX + 15, 3, 5, 5);
        if (livesShown > 1) g.setColor(0xffb233);
        else g.setColor(100, 50, 25);

        g.fillRect(hudX + 9, 3, 5, 5);
        if (livesShown > 0) g.setColor(0xffb233);
        else g.setColor(100, 50, 25);

        g.fillRect(hudX + 3, 3, 5, 5);
        g.setColor(100, 100, 100);
        g.fillRect(barX - 1, barY - 1, barWidth + 2, barHeight + 2);

        g.setColor(barColor);

        // When the target drops, the shown value falls by one per frame and the gap is drawn
        // darker from barX + targetBar, scaled by 94/64; e.g. a gap of 10 is 940 >> 6 = 14 px
        // wide. Gains snap at once, and no strip is drawn once targetBar reaches 0.
        if (barValueShown > targetBar) {
            barValueShown--;
            if (barValueShown < 0) barValueShown = 0;
            g.setColor(barDrainColor);
            if (targetBar > 0)
                g.fillRect(barX + targetBar, barY, ((barValueShown - targetBar) * 94) >> 6, barHeight);
        } else if (barValueShown < targetBar) {
            barValueShown = targetBar;
        }

        g.setColor(barColor);

        // The current value is drawn over the bar background at full length in red.
        if (targetBar > 0) g.fillRect(barX, barY, targetBar, barHeight);

        g.setFont(MenuScreen.smallFont);
        g.setColor(100, 100, 100);
        // Score box to the right of the countdown, text centred at its middle.
        g.fillRect(barX + 56, 11, 45, MenuScreen.smallFont.getHeight() + 2);
        g.setColor(0xffb233);
        g.drawString("" + score, barX + 78, 12, 17);
    }

    /**
     * Draws a 14 by 10 grey box with a dark red border centred on (x, y) and an icon picked by
     * type: 0 to 2 use Game's images and laser sprite, 3 an orange shape, 4 a red cross, and any
     * other type only the box. Anchor 20 is TOP|LEFT and 17 TOP|HCENTER.
     */
    public final void drawPickup(Graphics canvas, int x, int y, int type) {
        canvas.setColor(0xb9b9c8);
        canvas.fillRect(x - 7, y - 5, 14, 10);
        canvas.setColor(0x641919);
        canvas.drawRect(x - 7, y - 5, 14, 10);
        switch (type) {
            case 0:
                canvas.drawImage(Game.goodParticleImage, x - 6, y, 20);
                canvas.drawImage(Game.goodParticleImage, x - 2, y - 4, 20);
                canvas.drawImage(Game.goodParticleImage, x + 2, y, 20);
                break;
            case 1:
                Game.laserSprite.draw(canvas, x, y);
                break;
            case 2:
                canvas.drawImage(Game.bounceParticleImage, x, y - 2, 17);
                break;
            case 3:
                canvas.setColor(255, 128, 0);
                canvas.fillRect(x - 1, y - 2, 3, 6);
                canvas.drawLine(x - 3, y, x + 3, y);
                canvas.drawLine(x - 2, y - 1, x + 2, y - 1);
                canvas.drawLine(x, y - 3, x, y - 3);
                break;
            case 4:
                canvas.setColor(255, 0, 0);
                canvas.fillRect(x - 1, y - 3, 3, 7);
                canvas.fillRect(x - 3, y - 1, 7, 3);
                break;
        }
    }
}
