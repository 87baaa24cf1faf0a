/*
 * Loads the game's resources in small steps and builds level tile maps. loadNextBlock runs one
 * numbered step per call and stores images, sprites, a ParticleManager and localized text in
 * static fields of Game and other classes. The text arrives over five loadLanguage calls, whose
 * stream and stage persist in fields between calls. loadLevelMap clears Game.tileGrid and replays
 * a byte stream of shape commands into it through applyOp. It then rewrites raw tiles into edge
 * variants in postProcess and calls loadLevel, which swaps the tile sheet and TileMap in
 * Game.weapons and records currentLevel. loadObjects separately reads trigger records and level
 * start values.
 */
package com.melnobex.Turrican;

import java.io.DataInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;

import javax.microedition.lcdui.Image;

/**
 * Loaded assets go into static fields of Game, LogoAssets and TileMap rather than being kept here.
 * The instance holds only progress, the current level, the language stage and scratch ints that
 * the drawing helpers overwrite on every call.
 */
public class ResourceLoader {
    public boolean started = false;
    /**
     * Becomes true on the call that raises step to stepLimit; from then on loadNextBlock returns
     * before touching any resource.
     */
    public boolean finished = false;
    /**
     * Set to step * 2 before step is incremented, so over the fifty calls it reads 0, 2, 4 and so
     * on up to 98; this class does not set it to 100.
     */
    public int progress;

    /**
     * Static, so shared by every ResourceLoader: loadNextBlock returns at once while it is true,
     * sets it on entry and clears it after a step has completed.
     */
    public static boolean busy = false;

    /**
     * Index of the step the next loadNextBlock call will run; steps 0 to 41 load something, and
     * steps 42 to 49 only advance the counter and progress.
     */
    private int step = 0;
    /**
     * Number of loadNextBlock calls after which finished is set; with steps numbered from 0, the
     * last one run is step 49.
     */
    private final int stepLimit = 50;
    private final int spareCount = 10;

    int entryIndex;
    /**
     * Level whose tile sheet and TileMap are currently in Game.spriteSheet and Game.weapons; the
     * constructor's -1 means none, so the first loadLevel call for levels 0 to 3 takes the loading
     * branch.
     */
    int currentLevel;
    /**
     * Failed attempts in loadLevel's loading loop; it also lengthens the pause before each further
     * attempt.
     */
    int retries;
    final int spareKind;
    /**
     * Temporary for swapping the two row ends in setColumn.
     */
    int swapTemp;
    /**
     * Temporary for swapping the two span ends in fillCheckered.
     */
    int cursorX;
    /**
     * In drawTriangle, the 16.16 fixed-point x of one edge, passed as the first span end; fixedX
     * >> 16 gives the column.
     */
    int fixedX;
    /**
     * Row counter that bounds drawTriangle's two scan loops, compared against y1 and then against
     * y2.
     */
    int lineIndex;
    /**
     * Holds a 16.16 x position in drawTriangle: the second span end, following the edge that
     * fixedX does not track.
     */
    int fixedY;
    /**
     * Row passed to fillCheckered in drawTriangle; unlike lineIndex, it is reset to y1 when the
     * scan changes from one short edge to the next.
     */
    int cursorY;
    /**
     * 16.16 x change per row along the edge from the top vertex to the middle one after sorting; 0
     * when that edge is horizontal.
     */
    int slopeA;
    /**
     * The same for the long edge from the top vertex to the bottom vertex.
     */
    int slopeB;
    /**
     * The same for the lower short edge from the middle vertex to the bottom one.
     */
    int slopeEnd;
    /**
     * Swap temporaries for a vertex's x (scratch) and y (scratchB) while drawTriangle sorts its
     * three points by row.
     */
    int scratch;
    int scratchB;

    final int kindA;
    final int kindB;
    final int kindC;
    final int kindD;
    final int kindE;

    /**
     * The language resource stream and its wrappers are kept in fields so that each loadLanguage
     * chunk continues reading where the previous chunk stopped.
     */
    InputStream languageStream;
    InputStreamReader languageReader;
    DataInputStream languageData;
    /**
     * Next loadLanguage chunk, 0 to 4. It advances only after all of a chunk's reads succeed, and
     * values above 4 match no case, so further calls do nothing.
     */
    int languageStage;

    /**
     * Sets currentLevel to -1 so that no level counts as loaded and the language reader starts at
     * its first chunk; the kind constants are fixed here.
     */
    public ResourceLoader() {

        currentLevel = -1;
        spareKind = 3;
        kindA = 1;
        kindB = 2;
        kindC = 3;
        kindD = 4;
        kindE = 5;
        languageStage = 0;
    }

    // Loads one chunk of resources per call; loading is finished after stepLimit calls.
    public final void loadNextBlock() {
        // Returns at once while a step is in progress (busy is set), so the call does nothing and
        // step does not advance.
        if (busy) {
            return;
        }

        busy = true;

        if (finished) {
            return;
        } else {
            // Each case wraps its own loads in try/catch, so a missing resource or a failed
            // constructor leaves that field as it was and the sequence still moves on to the next
            // step; only some cases print a message.
            switch (step) {
                case 0: {
                    try {
                        // Step 0 loads two splash images into Game.logoImage and Game.fontImage; a
                        // failure here prints nothing.
                        Game.logoImage = Image.createImage("/splashTHQ.png");
                        Game.fontImage = Image.createImage("/splashSIEMENS.png");
                    } catch (Exception e) {
                    }

                    break;
                }

                case 1: {
                    try {
                        LogoAssets.mainLogo = Image.createImage("/logoMain.png");
                        LogoAssets.mainLogoBackground = Image.createImage("/logoMainBG.png");
                        LogoAssets.turricanLogo = Image.createImage("/logoTurrican.png");
                    } catch (Exception e) {
                        System.out.println("PROBLEM LOADING - BLOCK 1");
                    }

                    break;
                }

                case 2: {
                    try {
                        // On a fresh loader currentLevel is -1, so loadLevel(0) takes its loading
                        // branch and puts level 0's tile sheet and TileMap in place. A later
                        // loadLevelMap for level 0 then only rebuilds the tile animations.
                        loadLevel(0);
                    } catch (Exception e) {
                        System.out.println("PROBLEM LOADING - BLOCK 2");
                    }

                    break;
                }

                case 3: {
                    try {
                        // If the constructor throws, the configuration calls below are skipped and
                        // Game.turricanRunning keeps its previous value; the same holds for every
                        // multi-call block in these steps.
                        Game.turricanRunning = new AnimatedSprite(new String[]{"/ss_TurricanRunningSplit1.png", "/ss_TurricanRunningSplit2.png"}, 7);
                        Game.turricanRunning.initHistory(16);
                        Game.turricanRunning.setFrameDelay(35);
                        Game.turricanRunning.setLoopMode(AnimatedSprite.LOOP_REPEAT);
                        Game.turricanRunning.setState(AnimatedSprite.MODE_NONE);
                    } catch (Exception e) {
                    }

                    break;
                }

                case 4: {
                    try {
                        Game.turricanStanding = new AnimatedSprite("/sf_TurricanStanding.png", 1);
                        Game.turricanStanding.initHistory(16);
                        Game.turricanJumping = new AnimatedSprite("/sf_TurricanJumping.png", 1);
                        Game.turricanJumping.initHistory(16);
                    } catch (Exception e) {
                        System.out.println("Something's wrong!");
                        e.printStackTrace();
                    }

                    break;
                }

                case 5: {
                    try {
                        Game.turricanCrouching = new AnimatedSprite("/sf_TurricanCrouching.png", 1);
                        Game.turricanCrouching.initHistory(16);
                    } catch (Exception e) {
                    }

                    break;
                }

                case 6: {
                    try {
                        Game.turricanJetpack = new AnimatedSprite("/sf_TurricanJetpack.png", 3);
                        Game.turricanJetpack.initHistory(16);
                        Game.turricanJetpack.setFrameDelay(50);
                        Game.turricanJetpack.setLoopMode(AnimatedSprite.LOOP_REPEAT);
                        Game.turricanJetpack.setState(AnimatedSprite.MODE_NONE);
                    } catch (Exception e) {
                    }

                    break;
                }

                case 7: {
                    try {
                        // turricanLaser, created here, is passed to addActor eight times at step
                        // 36, so that step relies on this one.
                        Game.turricanCircleShoot = new AnimatedSprite(new String[]{"/ss_TurricanCircleShootSplit1.png", "/ss_TurricanCircleShootSplit2.png", "/ss_TurricanCircleShootSplit3.png", "/ss_TurricanCircleShootSplit4.png"}, 8);
                        Game.turricanCircleShoot.initHistory(16);
                        Game.turricanLaser = new AnimatedSprite("/ss_TurricanLaser.png", 4);
                        Game.turricanLaser.setLoopMode(AnimatedSprite.LOOP_OFF);
                    } catch (Exception e) {
                    }

                    break;
                }

                case 8: {
                    try {
                        Game.t200Walking = new AnimatedSprite(new String[]{"/ss_T200WalkingSplit1.png", "/ss_T200WalkingSplit2.png"}, 6);
                        Game.t200Walking.initHistory(16);
                        Game.t200Walking.setFrameDelay(120);
                        Game.t200Walking.setLoopMode(AnimatedSprite.LOOP_REPEAT);
                        Game.t200Walking.setState(AnimatedSprite.MODE_NONE);
                    } catch (Exception e) {
                    }

                    break;
                }

                case 9: {
                    try {
                        Game.ed209 = new AnimatedSprite("/ss_ED209.png", 4);
                        Game.ed209.initHistory(16);
                        Game.ed209.setFrameDelay(150);
                        Game.ed209.setLoopMode(AnimatedSprite.LOOP_REPEAT);
                        Game.ed209.setState(AnimatedSprite.MODE_NONE);
                    } catch (Exception e) {
                    }

                    break;
                }

                case 10: {
                    try {
                        Game.iconImage = Image.createImage("/parallaxtile.png");
                    } catch (Exception e) {
                    }

                    break;
                }

                case 11: {
                    try {
                        // Game.running (step 11), Game.scrollPos (step 12) and Game.maxEnergy
                        // (step 13) receive the sprites that step 36 registers as particle actors
                        // 0, 32 and 33.
                        Game.running = new AnimatedSprite("/ss_BoomSmall.png", 5);
                        Game.running.setFrameDelay(100);
                    } catch (Exception e) {
                    }

                    break;
                }

                case 12: {
                    try {
                        Game.scrollPos = new AnimatedSprite("/ss_BigBoom.png", 8);
                        Game.scrollPos.setFrameDelay(200);
                    } catch (Exception e) {
                    }

                    break;
                }

                case 13: {
                    try {
                        Game.maxEnergy = new AnimatedSprite("/SMOKEbig.png", 5);
                        Game.maxEnergy.setFrameDelay(200);
                    } catch (Exception e) {
                    }

                    break;
                }

                case 14: {
                    try {
                        // goodParticle and evilParticle fill several actor slots at step 36; a
                        // failure in this block skips the constructors after it, including the one
                        // for turricanCircleJerk.
                        Game.goodParticle = new AnimatedSprite("/good_particle_gfx.png", 1);
                        Game.evilParticle = new AnimatedSprite("/evil_particle_gfx.png", 1);
                        Game.turricanCircleJerk = new AnimatedSprite(new String[]{"/ss_TurricanCircleJerkSplit1.png", "/ss_TurricanCircleJerkSplit2.png", "/ss_TurricanCircleJerkSplit3.png", "/ss_TurricanCircleJerkSplit4.png"}, 8);
                        Game.turricanCircleJerk.setLoopMode(AnimatedSprite.LOOP_OFF);
                    } catch (Exception e) {
                    }

                    break;
                }

                case 15: {
                    try {
                        Game.vectorBobHead = new AnimatedSprite("/vectorbobHEAD.png", 1);
                        Game.vectorBobHead.initHistory(16);
                        Game.vectorBobBody = new AnimatedSprite("/vectorbobBODY.png", 1);
                        Game.vectorBobBody.initHistory(16);
                    } catch (Exception e) {
                    }

                    break;
                }

                case 16: {
                    try {
                        // All five environment sprites built here get frame delay 120 and
                        // LOOP_ONCE, and step 36 registers them in several actor slots.
                        Game.envSteamStrip = new AnimatedSprite(new String[]{"/ss_envsteamStrip1.png", "/ss_envsteamStrip2.png"}, 3);
                        Game.envSteamStrip.setFrameDelay(120);
                        Game.envSteamStrip.setLoopMode(AnimatedSprite.LOOP_ONCE);
                        Game.envSteam2 = new AnimatedSprite("/ss_envsteam02.png", 6);
                        Game.envSteam2.setFrameDelay(120);
                        Game.envSteam2.setLoopMode(AnimatedSprite.LOOP_ONCE);
                        Game.envFlame = new AnimatedSprite("/ss_envflame.png", 4);
                        Game.envFlame.setFrameDelay(120);
                        Game.envFlame.setLoopMode(AnimatedSprite.LOOP_ONCE);
                        Game.envFlame1 = new AnimatedSprite("/ss_envflame01.png", 4);
                        Game.envFlame1.setFrameDelay(120);
                        Game.envFlame1.setLoopMode(AnimatedSprite.LOOP_ONCE);
                        Game.startSpeed = new AnimatedSprite("/ss_envlavaspit.png", 5);
                        Game.startSpeed.setFrameDelay(120);
                        Game.startSpeed.setLoopMode(AnimatedSprite.LOOP_ONCE);
                        // Game.level is created last in this step, after the five environment
                        // sprites; if an earlier line throws, it is not created and step 36 fails
                        // on its first call to it.
                        Game.level = new ParticleManager();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    break;
                }

                case 17: {
                    try {
                        Game.drone = new AnimatedSprite("/ss_Drone.png", 3);
                        Game.drone.initHistory(16);
                        Game.drone.setFrameDelay(250);
                    } catch (Exception e) {
                    }

                    break;
                }

                case 18: {
                    try {
                        Game.iconImageAlt = Image.createImage("/hud.png");
                    } catch (Exception e) {
                    }

                    break;
                }

                case 19: {
                    try {
                        Game.spaceship = new AnimatedSprite("/spaceship.png", 5);
                        Game.spaceship.initHistory(16);
                        Game.spaceship.setLoopMode(AnimatedSprite.LOOP_OFF);
                    } catch (Exception e) {
                    }

                    break;
                }

                case 20: {
                    try {
                        Game.theFist = new AnimatedSprite("/thefist.png", 1);
                        Game.theFist.initHistory(16);
                        Game.theFist.setLoopMode(AnimatedSprite.LOOP_OFF);
                    } catch (Exception e) {
                    }

                    break;
                }

                case 21: {
                    try {
                        Game.turricanSphere = new AnimatedSprite("/ss_TurricanSphere.png", 4);
                        Game.turricanSphere.initHistory(16);
                        Game.turricanSphere.setFrameDelay(10);
                    } catch (Exception e) {
                    }

                    break;
                }

                case 22: {
                    try {
                        Game.turretStrip = new AnimatedSprite("/ss_turretstrip.png", 5);
                        Game.turretStrip.initHistory(16);
                        Game.turretStrip.setLoopMode(AnimatedSprite.LOOP_OFF);
                        Game.gunStrip = new AnimatedSprite(new String[]{"/ss_gunstripSplit1.png", "/ss_gunstripSplit2.png", "/ss_gunstripSplit3.png", "/ss_gunstripSplit4.png"}, 8);
                        Game.gunStrip.initHistory(16);
                    } catch (Exception e) {
                    }

                    break;
                }

                case 23: {
                    try {
                        Game.powerups = new AnimatedSprite("/ss_powerups.png", 6);
                        Game.powerups.initHistory(16);
                        Game.powerups.setLoopMode(AnimatedSprite.LOOP_OFF);
                    } catch (Exception e) {
                    }

                    break;
                }

                case 24: {
                    try {
                        Game.spaceshipEnemy1 = new AnimatedSprite("/ss_SpaceshipEnemy1.png", 4);
                        Game.spaceshipEnemy1.initHistory(16);
                        Game.spaceshipEnemy1.setFrameDelay(100);
                        Game.spaceshipEnemy2 = new AnimatedSprite("/ss_SpaceshipEnemy2.png", 4);
                        Game.spaceshipEnemy2.initHistory(16);
                        Game.spaceshipEnemy2.setFrameDelay(100);
                    } catch (Exception e) {
                    }

                    break;
                }

                case 25: {
                    try {
                        Game.dragonHand = new AnimatedSprite("/ss_dragonhand.png", 1);
                        Game.dragonHand.setFrameDelay(100);
                        Game.dragonHand.finished = true;
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    break;
                }

                case 26: {
                    try {
                        Game.dragonHead = new AnimatedSprite("/ss_dragonhead.png", 2);
                        Game.dragonHead.setFrameDelay(100);
                        // The sequence uses only frame indices 0 and 1, matching the two frames
                        // given to the constructor; the wing at step 28 follows the same rule.
                        Game.dragonHead.applySequence(new int[]{0, 1, 1, 1, 0});
                        Game.dragonHead.setLoopMode(AnimatedSprite.LOOP_ONCE);
                        Game.dragonHead.finished = true;
                    } catch (Exception e) {
                    }

                    break;
                }

                case 27: {
                    try {
                        Game.dragonTail = new AnimatedSprite("/ss_dragontail.png", 1);
                        Game.dragonTail.setFrameDelay(100);
                        Game.dragonTail.setLoopMode(AnimatedSprite.LOOP_OFF);
                    } catch (Exception e) {
                    }

                    break;
                }

                case 28: {
                    try {
                        Game.dragonWing = new AnimatedSprite("/ss_dragonwing.png", 2);
                        Game.dragonWing.setFrameDelay(100);
                        Game.dragonWing.applySequence(new int[]{0, 1, 1, 0, 1, 0, 0, 1, 0, 1, 0});
                        Game.dragonWing.setLoopMode(AnimatedSprite.LOOP_ONCE);
                        Game.dragonWing.finished = true;
                    } catch (Exception e) {
                    }

                    break;
                }

                case 29: {
                    try {
                        Game.hudImage = Image.createImage("/info.png");
                    } catch (Exception e) {
                    }

                    break;
                }

                case 30: {
                    try {
                        Game.limpet = new AnimatedSprite("/ss_Limpet.png", 5);
                        Game.limpet.initHistory(16);
                        Game.limpet.setLoopMode(AnimatedSprite.LOOP_OFF);
                    } catch (Exception e) {
                    }

                    break;
                }

                case 31: {
                    try {
                        Game.fly = new AnimatedSprite("/ss_Fly.png", 2);
                        // Fly and mine get initHistory(24), where most sprites in these steps use
                        // 16; theMachine at step 34 uses 2.
                        Game.fly.initHistory(24);
                        Game.fly.setFrameDelay(100);
                        Game.mine = new AnimatedSprite("/ss_Mine.png", 4);
                        Game.mine.initHistory(24);
                        Game.mine.setFrameDelay(100);
                    } catch (Exception e) {
                    }

                    break;
                }

                case 32: {
                    try {
                        Game.railBossEngine = new AnimatedSprite("/ss_RailBossEngine.png", 1);
                        Game.railBossEngine.setLoopMode(AnimatedSprite.LOOP_OFF);
                    } catch (Exception e) {
                    }

                    break;
                }

                case 33: {
                    try {
                        Game.railBossTurret = new AnimatedSprite("/ss_RailBossTurret.png", 1);
                        Game.railBossTurret.setLoopMode(AnimatedSprite.LOOP_OFF);
                    } catch (Exception e) {
                    }

                    break;
                }

                case 34: {
                    try {
                        Game.theMachine = new AnimatedSprite("/sf_themachine.png", 1);
                        Game.theMachine.setLoopMode(AnimatedSprite.LOOP_OFF);
                        Game.theMachine.initHistory(2);
                    } catch (Exception e) {
                    }

                    break;
                }

                case 35: {
                    try {
                        Game.bulletImage = Image.createImage("/numbers.png");
                    } catch (Exception e) {
                    }

                    break;
                }

                case 36: {
                    try {
                        Game.mainSprite = new AnimatedSprite("/campaignIcons.png", 7);
                        Game.mainSprite.setLoopMode(AnimatedSprite.LOOP_OFF);
                        Game.shipDrone = new AnimatedSprite("/ss_shipdrone.png", 1);
                        Game.shipDrone.setLoopMode(AnimatedSprite.LOOP_OFF);
                        // Step 36 wires sprites from steps 7 and 11 to 16 into Game.level, the
                        // ParticleManager from step 16. If Game.level is null, the first call
                        // throws, the catch swallows the exception and no actor is registered. The
                        // first addActor argument is the slot, and the third is passed through as
                        // given.
                        Game.level.setTargetActor(0);
                        Game.level.addActor(0, Game.running, 0);

                        Game.level.addActor(1, Game.goodParticle, 1035);
                        Game.level.addActor(2, Game.evilParticle, 1034);
                        Game.level.addActor(4, Game.evilParticle, 3082);
                        Game.level.addActor(5, Game.goodParticle, 1051);
                        Game.level.addActor(6, Game.goodParticle, 1179);
                        Game.level.addActor(7, Game.goodParticle, 1307);
                        Game.level.addActor(8, Game.goodParticle, 1435);
                        // The table lists slots 5 to 8, which are the four goodParticle actors
                        // registered just above.
                        Game.level.setSourceTable(new int[]{5, 6, 7, 8});
                        Game.level.addActor(10, Game.evilParticle, 1038);
                        Game.level.addActor(15, Game.turricanLaser, 1035);
                        Game.level.addActor(16, Game.turricanLaser, 1067);
                        Game.level.addActor(17, Game.turricanLaser, 1227);
                        Game.level.addActor(18, Game.turricanLaser, 1259);
                        Game.level.addActor(19, Game.turricanLaser, 1355);
                        Game.level.addActor(20, Game.turricanLaser, 1387);
                        Game.level.addActor(21, Game.turricanLaser, 1483);
                        Game.level.addActor(22, Game.turricanLaser, 1515);
                        Game.level.addActor(25, Game.turricanCircleJerk, 1035);

                        Game.level.addActor(32, Game.scrollPos, 0);
                        Game.level.addActor(33, Game.maxEnergy, 0);

                        // One sprite object can fill several slots: envSteamStrip goes to 34 and
                        // 44, startSpeed to 38 and 42, and turricanLaser to slots 15 to 22.
                        Game.level.addActor(34, Game.envSteamStrip, 8);
                        Game.level.addActor(44, Game.envSteamStrip, 40);

                        Game.level.addActor(36, Game.envSteam2, 8);
                        Game.level.addActor(37, Game.envFlame, 8);
                        Game.level.addActor(40, Game.envFlame1, 8);

                        Game.level.addActor(38, Game.startSpeed, 8);
                        Game.level.addActor(42, Game.startSpeed, 8);
                    } catch (Exception e) {
                    }

                    break;
                }

                case 37: {
                    try {
                        // Steps 37 to 41 call loadLanguage five times, once for each chunk 0 to 4.
                        // If a chunk throws, languageStage stays put, and the next of these calls
                        // runs that chunk again from wherever the stream stopped.
                        loadLanguage();
                    } catch (Exception e) {
                    }

                    break;
                }
                case 38: {
                    try {
                        loadLanguage();
                    } catch (Exception e) {
                    }

                    break;
                }
                case 39: {
                    try {
                        loadLanguage();
                    } catch (Exception e) {
                    }

                    break;
                }
                case 40: {
                    try {
                        loadLanguage();
                    } catch (Exception e) {
                    }

                    break;

                }
                case 41: {
                    try {
                        loadLanguage();
                    } catch (Exception e) {
                    }

                    break;
                }
            }

            try {
                // Written before step advances: during the call that runs step 10, progress
                // becomes 20.
                progress = step * 2;
            } catch (Exception e) {
            }

            // Pre-increment: the call that runs step 49 raises step to 50 and sets finished.
            if (++step == stepLimit) {
                finished = true;
            }

            // Cleared only on this path, after the step's work and the counters have been updated.
            busy = false;
        }
    }

    /**
     * Reads trigger records and level start values from the resource and adds each trigger to
     * Game.camera. Any exception prints a message and returns false; otherwise the method sets the
     * HUD bounds and returns true.
     */
    public final boolean loadObjects(String file) {
        try {

            // If the resource is missing, the stream is null and the first read throws, which the
            // catch turns into a false return.
            InputStream stream = getClass().getResourceAsStream(file);
            DataInputStream data = new DataInputStream(stream);

            // The count is a signed byte and the loop starts at 1, so count - 1 records are read.
            // A count of 4 reads three records, and a count of 1, 0 or any negative value reads
            // none before the trailing values.
            byte count = data.readByte();

            for (int i = 1; i < count; i++) {
                // Each record gets a new Trigger in the static Game.emitter; the last one built
                // remains there after the method returns.
                Game.emitter = new Trigger();

                // Condition type byte: 1 carries one flag byte, 2 carries one long, and every
                // other value carries a region of four shorts.
                switch (data.readByte()) {
                    case 1: {
                        Game.emitter.addFlag(data.readByte());
                        break;
                    }

                    case 2: {
                        Game.emitter.addValue(data.readLong());
                        break;
                    }

                    default: {
                        Game.emitter.addRegion(data.readShort(), data.readShort(), data.readShort(), data.readShort());
                        break;
                    }
                }

                // Action kind byte; its value decides how many payload bytes follow, and it is
                // also passed to setActionData.
                byte kind = data.readByte();

                switch (kind) {
                    case 0: {
                        // Spawn list: a count byte, then for each entry a byte, two shorts, an int
                        // and two bytes, 11 bytes in all. A negative count makes the array
                        // allocation throw, and the load returns false.
                        byte dataCount = data.readByte();
                        int[] types = new int[dataCount];
                        int[] xs = new int[dataCount];
                        int[] ys = new int[dataCount];
                        int[] values = new int[dataCount];
                        int[] extras = new int[dataCount];
                        int[] flags = new int[dataCount];

                        for (int n = 0; n < dataCount; n++) {
                            types[n] = data.readByte();
                            xs[n] = data.readShort();
                            ys[n] = data.readShort();
                            values[n] = data.readInt();
                            extras[n] = data.readByte();
                            flags[n] = data.readByte();
                        }

                        Game.emitter.setSpawns(types, xs, ys, values, extras, flags);
                        break;
                    }

                    case 1: {
                        // Tile writes: a count byte, then for each entry two shorts and a byte, 5
                        // bytes each. The parallel arrays keep entry j at index j.
                        byte writeCount = data.readByte();
                        int[] columns = new int[writeCount];
                        int[] rows = new int[writeCount];
                        int[] tiles = new int[writeCount];

                        for (int j = 0; j < writeCount; j++) {
                            columns[j] = data.readShort();
                            rows[j] = data.readShort();
                            tiles[j] = data.readByte();
                        }

                        Game.emitter.setTileWrites(columns, rows, tiles);
                        break;
                    }

                    // These kinds carry one int of payload.
                    case 10:
                    case 2:
                    case 12:
                    case 13:
                    case 14: {
                        int[] args = new int[1];
                        args[0] = data.readInt();
                        Game.emitter.setActionData(kind, args);
                        break;
                    }

                    // Kind 11 carries two ints.
                    case 11: {
                        int[] buf = new int[2];
                        buf[0] = data.readInt();
                        buf[1] = data.readInt();
                        Game.emitter.setActionData(kind, buf);
                        break;
                    }

                    // Any other kind reads no payload and receives a one-element array holding 0,
                    // so the next byte read is the next record's condition type.
                    default: {
                        int[] pbuf = new int[1];
                        Game.emitter.setActionData(kind, pbuf);
                    }
                }

                // Each trigger is added as soon as its record is complete, so a failure later in
                // the file leaves the earlier triggers in Game.camera even though the method
                // returns false.
                Game.camera.add(Game.emitter);
            }

            // Four ints follow the last record; vD is a mode that is mapped below before being
            // passed on.
            int vA = data.readInt();
            int vB = data.readInt();
            int vC = data.readInt();
            int vD = data.readInt();

            // Mode 0 gives 256 with keys unlocked, mode 1 gives 256 with keys locked, and mode 2
            // gives 261 with soundPending set. Any other value goes to configure unchanged and
            // leaves the three flags as they were.
            switch (vD) {
                case 0: {
                    vD = 256;
                    Game.keysLocked = false;
                    Game.musicPending = false;
                    Game.soundPending = false;
                    break;
                }

                case 1: {
                    vD = 256;
                    Game.keysLocked = true;
                    Game.musicPending = false;
                    Game.soundPending = false;
                    break;
                }

                case 2:
                    vD = 256 + 5;
                    Game.keysLocked = false;
                    Game.musicPending = false;
                    Game.soundPending = true;
            }

            // The same constant is passed to configure and to hud.setValue; vA, vB and vC go
            // through as read.
            Game.input.configure(vD, vA, vB, 828758, vC);
            Game.hud.setValue(828758);
            Game.player.reset();
        } catch (Exception e) {
            System.out.println("Extended data load failed!");
            return false;
        }

        // Reached only after a load with no exception, so the HUD bounds are left untouched on
        // failure.
        Game.hud.setBounds(1, 1, 3072, 1536);
        return true;
    }

    /**
     * Builds Game.tileGrid from a command file, auto-tiles it and switches the level graphics.
     * Every failure is caught and printed with the command index reached, so callers get no error
     * signal.
     */
    public final void loadLevelMap(String file, int levelIndex) {
        try {
            InputStream stream = getClass().getResourceAsStream(file);
            DataInputStream data = new DataInputStream(stream);

            // Held at -1 while the grid is cleared and the count is read, so an error message
            // ending in -1 means the file failed before its first command.
            entryIndex = -1;

            // Clears all 256 × 64 cells first, so only cells that the commands write are non-zero
            // when postProcess runs.
            for (int i = 0; i < 256; i++) {
                for (int j = 0; j < 64; j++) {
                    Game.tileGrid[i][j] = 0;
                }
            }

            // Command count as a signed short; zero or a negative value runs no command and goes
            // straight to auto-tiling.
            short count = data.readShort();
            entryIndex = 0;

            while (entryIndex < count) {
                byte op = data.readByte();

                // Every command starts with an op byte. Ops 1 to 5 read a fixed number of argument
                // bytes, and any other op reads none, so the next byte is taken as the next op.
                switch (op) {
                    case 1:
                    case 2: {
                        // Java evaluates arguments left to right, so the six bytes land in x0, y0,
                        // x1, y1 and then the two values, with the unused slots passed as 0.
                        // Math.abs turns a byte of -5 into 5, giving arguments from 0 to 128.
                        applyOp(op, Math.abs(data.readByte()), Math.abs(data.readByte()), 0, 0, Math.abs(data.readByte()), Math.abs(data.readByte()), Math.abs(data.readByte()), 0, Math.abs(data.readByte()));
                        break;
                    }

                    case 3: {
                        // Op 3 reads six bytes: the column, the first row, the second row, then
                        // the end, middle and start values for setColumn.
                        applyOp(op, Math.abs(data.readByte()), Math.abs(data.readByte()), 0, 0, 0, Math.abs(data.readByte()), Math.abs(data.readByte()), Math.abs(data.readByte()), Math.abs(data.readByte()));
                        break;
                    }

                    case 4: {
                        // Op 4 reads eight bytes: three vertices as x, y pairs, followed by the
                        // two fill values.
                        applyOp(op, Math.abs(data.readByte()), Math.abs(data.readByte()), Math.abs(data.readByte()), Math.abs(data.readByte()), Math.abs(data.readByte()), Math.abs(data.readByte()), Math.abs(data.readByte()), 0, Math.abs(data.readByte()));
                        break;
                    }

                    case 5: {
                        // Op 5 reads three bytes: the column, the row and the tile value.
                        applyOp(op, Math.abs(data.readByte()), Math.abs(data.readByte()), 0, 0, 0, 0, Math.abs(data.readByte()), 0, 0);
                        break;
                    }
                }

                entryIndex++;
            }

            // Auto-tiling runs only after every command has been drawn, because it rewrites tiles
            // based on their final neighbours; the graphics switch comes last.
            postProcess(levelIndex);
            loadLevel(levelIndex);
        } catch (Exception e) {
            // Prints the index of the command that failed, or -1 if the failure came before the
            // first command.
            System.out.println(new StringBuffer().append("LOAD BORKED!").append(entryIndex).toString());
            e.printStackTrace();
        }
    }

    /**
     * Takes one of two paths. When levelIndex is already loaded, only the tile animation list of
     * the existing Game.weapons is rebuilt. Otherwise the old graphics are released, and the
     * level's images and TileMap are created in up to three attempts.
     */
    private void loadLevel(int levelIndex) {
        // The animation lists in this branch repeat those set up for the same level in the loading
        // branch below, so reloading a level restores its animations without touching images. A
        // level outside 0 to 3 clears the list and adds nothing.
        if (currentLevel == levelIndex) {
            Game.weapons.clearAnimations();

            switch (levelIndex) {
                case 0: {
                    Game.weapons.addAnimation(57, new int[]{57, 58, 59}, 500L);
                    Game.weapons.addAnimation(60, new int[]{60, 61, 62}, 500L);
                    Game.weapons.addAnimation(63, new int[]{63, 64, 65}, 500L);
                    Game.weapons.addAnimation(66, new int[]{66, 67, 68}, 500L);
                    Game.weapons.addAnimation(33, new int[]{33, 34, 35}, 50L);
                    Game.weapons.addAnimation(41, new int[]{41, 42, 43}, 100L);
                    Game.weapons.addAnimation(49, new int[]{49, 50, 51}, 100L);

                    break;
                }

                case 1: {
                    Game.weapons.addAnimation(41, new int[]{41, 42, 43}, 50L);
                    Game.weapons.addAnimation(49, new int[]{49, 50, 51}, 76L);
                    Game.weapons.addAnimation(57, new int[]{57, 58, 59}, 50L);
                    Game.weapons.addAnimation(44, new int[]{44, 45, 46}, 50L);
                    Game.weapons.addAnimation(52, new int[]{52, 53, 54}, 83L);
                    Game.weapons.addAnimation(53, new int[]{53, 54, 52}, 50L);
                    Game.weapons.addAnimation(54, new int[]{54, 52, 53}, 50L);
                    Game.weapons.addAnimation(60, new int[]{60, 61, 62}, 50L);

                    break;
                }

                case 2: {
                    Game.weapons.addAnimation(65, new int[]{65, 66, 67, 68, 69, 70}, 50L);
                    Game.weapons.addAnimation(73, new int[]{73, 75, 77, 79}, 50L);
                    Game.weapons.addAnimation(74, new int[]{74, 76, 78, 80}, 50L);
                    Game.weapons.addAnimation(81, new int[]{81, 83, 85, 87}, 50L);
                    Game.weapons.addAnimation(82, new int[]{82, 84, 86, 88}, 50L);
                    Game.weapons.addAnimation(89, new int[]{89, 90, 91, 0, 0, 91, 91, 90, 90}, 150L);
                    Game.weapons.addAnimation(97, new int[]{97, 98, 99, 100, 100, 99, 99, 98, 98}, 150L);

                    break;
                }

                case 3: {
                    Game.weapons.addAnimation(52, new int[]{52, 53, 54}, 50L);
                    Game.weapons.addAnimation(53, new int[]{53, 54, 52}, 50L);
                    Game.weapons.addAnimation(54, new int[]{54, 52, 53}, 50L);
                    Game.weapons.addAnimation(44, new int[]{44, 45, 46}, 50L);
                    Game.weapons.addAnimation(60, new int[]{60, 61, 62}, 50L);
                    Game.weapons.addAnimation(49, new int[]{49, 50, 51}, 150L);
                    Game.weapons.addAnimation(50, new int[]{50, 51, 49}, 150L);
                    Game.weapons.addAnimation(51, new int[]{51, 49, 50}, 150L);
                    Game.weapons.addAnimation(81, new int[]{81, 82, 83, 82}, 250L);
                    Game.weapons.addAnimation(84, new int[]{84, 85, 86}, 100L);
                }
            }
        } else {
            // Each pass through the loop is one attempt; currentLevel changes only when an attempt
            // gets through its whole case, which ends the loop.
            retries = 0;

            while ((currentLevel != levelIndex) && (retries < 3)) {
                try {
                    // Release the previous level's graphics before loading the new ones
                    Game.spriteSheet = null;
                    Game.iconImage = null;
                    TileMap.buffer = null;
                    TileMap.cache = null;
                    TileMap.overlay = null;
                    Game.weapons = null;
                    // Collection is requested twice, with a pause after each request, between
                    // dropping the old images and allocating the new ones.
                    System.gc();

                    try {
                        Thread.sleep(500L);
                    } catch (Exception e) {
                    }

                    System.gc();

                    try {
                        // The second pause grows with each attempt: 500, 1000 and 1500 on the
                        // first, second and third attempts (retries 0, 1 and 2).
                        Thread.sleep(500 + 500 * retries);
                    } catch (Exception e) {
                    }

                    // Reset for every level before its case runs; no case below changes it.
                    Game.colorMask = 65535;

                    switch (levelIndex) {
                        case 0: {
                            Game.spriteSheet = Image.createImage("/tiles_ACADEMY.png");
                            Game.iconImage = Image.createImage("/parallaxtile.png");
                            Game.weapons = new TileMap(128, 64, 7, 7, 24, 24, 29, 105, 200);
                            Game.weapons.backgroundColor = 396173;
                            Game.hudIndex = 3;
                            Game.weapons.clearAnimations();
                            Game.weapons.addAnimation(57, new int[]{57, 58, 59}, 500L);
                            Game.weapons.addAnimation(60, new int[]{60, 61, 62}, 500L);
                            Game.weapons.addAnimation(63, new int[]{63, 64, 65}, 500L);
                            Game.weapons.addAnimation(66, new int[]{66, 67, 68}, 500L);
                            Game.weapons.addAnimation(33, new int[]{33, 34, 35}, 50L);
                            Game.weapons.addAnimation(41, new int[]{41, 42, 43}, 100L);
                            Game.weapons.addAnimation(49, new int[]{49, 50, 51}, 100L);
                            Game.weapons.initAnimations();
                            Game.weapons.setInterval(3000);
                            Game.weapons.setTileBounds(7, 12, -20, 36, 0, -8);
                            Game.hitCooldown = -4;
                            Game.activeSlot = -1;
                            Game.groundLevel = 121;
                            Game.ceilingLevel = 122;
                            Game.weapons.setTileOffset(1, 1, 0);
                            Game.weapons.setTileOffset(2, -1, 24);
                            Game.weapons.setTileType(9, 1);
                            Game.weapons.setTileType(10, 2);
                            // currentLevel is assigned last in each case, so an exception from any
                            // image or TileMap call leaves it unchanged and the loop tries again.
                            currentLevel = 0;
                            break;
                        }

                        case 1: {
                            Game.spriteSheet = Image.createImage("/tiles_DESERT.png");
                            Game.iconImage = Image.createImage("/parallaxtileDesert.png");
                            Game.weapons = new TileMap(128, 64, 7, 7, 24, 24, 41, 100, 200);
                            Game.hudIndex = 1;
                            Game.weapons.clearAnimations();
                            Game.weapons.addAnimation(41, new int[]{41, 42, 43}, 50L);
                            Game.weapons.addAnimation(49, new int[]{49, 50, 51}, 76L);
                            Game.weapons.addAnimation(57, new int[]{57, 58, 59}, 50L);
                            Game.weapons.addAnimation(44, new int[]{44, 45, 46}, 50L);
                            Game.weapons.addAnimation(52, new int[]{52, 53, 54}, 83L);
                            Game.weapons.addAnimation(53, new int[]{53, 54, 52}, 50L);
                            Game.weapons.addAnimation(54, new int[]{54, 52, 53}, 50L);
                            Game.weapons.addAnimation(60, new int[]{60, 61, 62}, 50L);
                            Game.weapons.initAnimations();
                            Game.weapons.setInterval(3000);
                            Game.weapons.setTileBounds(7, 36, 12, 34, 8, 0);
                            Game.weapons.setTileBounds(8, -12, 12, 44, -8, 0);
                            Game.weapons.setTileBounds(15, 12, -20, 36, 0, -8);
                            Game.weapons.setTileBounds(16, 14, -6, 42, 0, 0);
                            Game.weapons.setTileBounds(31, 12, -12, 40, 0, 0);
                            Game.hitCooldown = -8;
                            Game.activeSlot = -1;
                            Game.groundLevel = 1000;
                            Game.ceilingLevel = 1001;
                            Game.weapons.setTileOffset(1, 1, 0);
                            Game.weapons.setTileOffset(2, -1, 24);
                            Game.weapons.setTileType(1, 1);
                            Game.weapons.setTileType(6, 2);
                            currentLevel = 1;
                            break;
                        }

                        case 2: {
                            Game.spriteSheet = Image.createImage("/tiles_INDUSTRIAL.png");
                            Game.iconImage = Image.createImage("/parallaxtileIndustrial.png");
                            Game.weapons = new TileMap(128, 64, 7, 7, 24, 24, 49, 121, 200);
                            Game.hudIndex = 3;
                            Game.weapons.clearAnimations();
                            Game.weapons.addAnimation(65, new int[]{65, 66, 67, 68, 69, 70}, 50L);
                            Game.weapons.addAnimation(73, new int[]{73, 75, 77, 79}, 50L);
                            Game.weapons.addAnimation(74, new int[]{74, 76, 78, 80}, 50L);
                            Game.weapons.addAnimation(81, new int[]{81, 83, 85, 87}, 50L);
                            Game.weapons.addAnimation(82, new int[]{82, 84, 86, 88}, 50L);
                            Game.weapons.addAnimation(89, new int[]{89, 90, 91, 0, 0, 91, 91, 90, 90}, 150L);
                            Game.weapons.addAnimation(97, new int[]{97, 98, 99, 100, 100, 99, 99, 98, 98}, 150L);
                            Game.weapons.initAnimations();
                            Game.weapons.setInterval(3000);
                            Game.weapons.setTileBounds(-7, 12, 12, 33, 0, 0);
                            Game.hitCooldown = -1;
                            Game.activeSlot = -1;
                            Game.groundLevel = 1000;
                            Game.ceilingLevel = 1001;
                            currentLevel = 2;
                            break;
                        }

                        case 3: {
                            Game.spriteSheet = Image.createImage("/tiles_WATERWORLD.png");
                            Game.iconImage = Image.createImage("/parallaxtileWater.png");
                            Game.weapons = new TileMap(128, 64, 7, 7, 24, 24, 41, 97, 200);
                            Game.weapons.backgroundColor = 396173;
                            Game.hudIndex = 2;
                            Game.weapons.clearAnimations();
                            Game.weapons.addAnimation(52, new int[]{52, 53, 54}, 50L);
                            Game.weapons.addAnimation(53, new int[]{53, 54, 52}, 50L);
                            Game.weapons.addAnimation(54, new int[]{54, 52, 53}, 50L);
                            Game.weapons.addAnimation(44, new int[]{44, 45, 46}, 50L);
                            Game.weapons.addAnimation(60, new int[]{60, 61, 62}, 50L);
                            Game.weapons.addAnimation(49, new int[]{49, 50, 51}, 150L);
                            Game.weapons.addAnimation(50, new int[]{50, 51, 49}, 150L);
                            Game.weapons.addAnimation(51, new int[]{51, 49, 50}, 150L);
                            Game.weapons.addAnimation(81, new int[]{81, 82, 83, 82}, 250L);
                            Game.weapons.addAnimation(84, new int[]{84, 85, 86}, 100L);
                            Game.weapons.initAnimations();
                            Game.weapons.setInterval(3000);
                            Game.weapons.setTileBounds(23, 36, 12, 34, 8, 0);
                            Game.weapons.setTileBounds(24, -12, 12, 44, -8, 0);
                            Game.weapons.setTileBounds(31, 12, -20, 36, 0, -8);
                            Game.hitCooldown = 1000;
                            Game.activeSlot = 1001;
                            Game.groundLevel = 1000;
                            Game.ceilingLevel = 1001;
                            Game.weapons.setTileOffset(1, 1, 0);
                            Game.weapons.setTileOffset(2, -1, 24);
                            Game.weapons.setTileType(1, 1);
                            Game.weapons.setTileType(6, 2);
                            currentLevel = 3;
                        }
                    }
                } catch (Exception e) {
                    // A failed attempt counts toward the limit of three and requests another
                    // collection before the next attempt.
                    retries++;
                    System.gc();
                }
            }

            // After three failures, currentLevel still holds the previous level and
            // Game.musicEnabled is set.
            if (retries >= 3) {
                Game.musicEnabled = true;
            }
        }
    }

    /**
     * Writes one cell with no range check; a row above 63 throws, and loadLevelMap's catch then
     * ends map loading.
     */
    private void setTile(int x, int y, int value) {
        Game.tileGrid[x][y] = ((short) value);
    }

    /**
     * Fills rows y0 to y1 inclusive with checkered spans. The corners must already be in order,
     * since x0 > x1 or y0 > y1 fills nothing rather than being swapped.
     */
    private void fillRect(int x0, int y0, int x1, int y1, int valueA, int valueB) {
        if ((x0 <= x1) && (y0 <= y1)) {
            for (int row = y0; row < (y1 + 1); row++) {
                fillCheckered(x0, x1, row, valueA, valueB);
            }
        }
    }

    /**
     * Sets column x from row y0 to y1 inclusive: middle cells get middleValue, the larger row
     * y1Value and the smaller row y0Value. The ends are swapped first, so the order in which they
     * arrive does not matter.
     */
    private void setColumn(int x, int y0, int y1, int y1Value, int middleValue, int y0Value) {
        if (y0 > y1) {
            swapTemp = y0;
            y0 = y1;
            y1 = swapTemp;
        }

        // After the swap, a column that reaches outside rows 0 to 63 is skipped entirely instead
        // of being clipped.
        if ((y0 < 0) || (y1 >= 64) || (y1 < 0) || (y0 >= 64)) {
            return;
        }

        // Column 0 is rejected along with columns 256 and above, so a column command at x = 0
        // draws nothing.
        if ((x <= 0) || (x >= 256)) {
            return;
        }

        for (int y = y0; y <= y1; y++) {
            Game.tileGrid[x][y] = ((short) middleValue);
        }

        // The ends are written after the loop and override the middle value; when y0 equals y1,
        // the single cell ends up holding y0Value because it is written last.
        Game.tileGrid[x][y1] = ((short) y1Value);
        Game.tileGrid[x][y0] = ((short) y0Value);
    }

    // Fills row y between the two x positions with values alternating in a checkerboard pattern
    private void fillCheckered(int xStart, int xEnd, int y, int evenValue, int oddValue) {
        // The span may arrive in either order; the ends are swapped so that xStart is the smaller.
        if (xStart > xEnd) {
            cursorX = xStart;
            xStart = xEnd;
            xEnd = cursorX;
        }

        if ((y < 0) || (y >= 64)) {
            return;
        }

        // A span lying wholly right of the grid is dropped, and so is one whose right end is at 0
        // or less, which includes a span of only column 0.
        if (xStart >= 256) {
            return;
        }

        if (xEnd <= 0) {
            return;
        }

        // Partly visible spans are clipped to columns 0 to 255.
        if (xStart < 0) {
            xStart = 0;
        }

        if (xEnd > 255) {
            xEnd = 255;
        }

        // A cell gets evenValue when x + y is even and oddValue otherwise. Row 2, column 3 gives
        // oddValue, and row 1, column 3 gives evenValue; two equal values give a solid fill.
        for (int x = xStart; x <= xEnd; x++) {
            if ((y & 1) == 0) {
                if ((x & 1) == 0) {
                    Game.tileGrid[x][y] = ((short) evenValue);
                    continue;
                } else {
                    Game.tileGrid[x][y] = ((short) oddValue);
                    continue;
                }
            } else if ((x & 1) == 0) {
                Game.tileGrid[x][y] = ((short) oddValue);
                continue;
            } else {
                Game.tileGrid[x][y] = ((short) evenValue);
            }
        }
    }

    // Midpoint circle, filled row by row
    private void drawCircle(int cx, int cy, int radius, int valueA, int valueB) {
        int x, y, d;

        x = 0;
        y = radius;
        // Shift binds more loosely than subtraction, so d = (5 - 4 * radius) >> 2, an arithmetic
        // shift that rounds down. For radius 4, 5 - 16 = -11 and -11 >> 2 = -3.
        d = 5 - (radius << 2) >> 2;

        plotOctant(cx, cy, x, y, valueA, valueB);

        // x walks along the octant until it meets y. For radius 4 the loop plots (1, 4), (2, 3)
        // and (3, 3) while d becomes 0, -2 and 5. A radius of 0 plots only the centre cell and
        // never enters the loop.
        while (x < y) {
            x++;

            // A negative d keeps y; otherwise y steps inward and d takes the larger increment.
            if (d < 0) {
                d += (2 * x) + 1;
            } else {
                y--;
                d += (3 * (x - y)) + 1;
            }

            plotOctant(cx, cy, x, y, valueA, valueB);
        }
    }

    /**
     * Draws the horizontal spans that one octant point (x, y) implies by symmetry. x == 0 gives
     * the centre row of width 2y + 1, and x == y gives two rows at cy ± y of width 2x + 1. x < y
     * gives those two rows plus two rows at cy ± x of width 2y + 1, and x > y draws nothing.
     */
    private final void plotOctant(int cx, int cy, int x, int y, int valueA, int valueB) {
        if (x == 0) {
            fillCheckered(cx + y, cx - y, cy, valueA, valueB);
        } else if (x == y) {
            fillCheckered(cx + x, cx - x, cy + y, valueA, valueB);
            fillCheckered(cx + x, cx - x, cy - y, valueA, valueB);
        } else if (x < y) {
            fillCheckered(cx + x, cx - x, cy + y, valueA, valueB);
            fillCheckered(cx + x, cx - x, cy - y, valueA, valueB);
            fillCheckered(cx + y, cx - y, cy + x, valueA, valueB);
            fillCheckered(cx + y, cx - y, cy - x, valueA, valueB);
        }
    }

    // Scanline triangle fill using 16.16 fixed-point edge slopes
    private void drawTriangle(int x0, int y0, int x1, int y1, int x2, int y2, int valueA, int valueB) {
        // Compare-and-swap passes on the pairs (0,1), (1,2), (0,1), (1,2) leave y0 <= y1 <= y2,
        // moving each x with its y; input that is already sorted skips them all.
        if ((y0 > y1) || (y1 > y2)) {
            if (y0 > y1) {
                scratch = x0;
                scratchB = y0;
                x0 = x1;
                y0 = y1;
                x1 = scratch;
                y1 = scratchB;
            }

            if (y1 > y2) {
                scratch = x2;
                scratchB = y2;
                x2 = x1;
                y2 = y1;
                x1 = scratch;
                y1 = scratchB;
            }

            if (y0 > y1) {
                scratch = x0;
                scratchB = y0;
                x0 = x1;
                y0 = y1;
                x1 = scratch;
                y1 = scratchB;
            }

            if (y1 > y2) {
                scratch = x2;
                scratchB = y2;
                x2 = x1;
                y2 = y1;
                x1 = scratch;
                y1 = scratchB;
            }
        }

        // Edge slopes are 16.16 fixed point, x change per row, and integer division truncates
        // toward zero. For (0,0), (4,4), (0,8): slopeA = (4 << 16) / 4 = 65536, slopeB = 0 and
        // slopeEnd = (-4 << 16) / 4 = -65536. A zero-height edge gets slope 0 instead of a
        // division by zero. Coordinates are 0 to 128, so the shifted differences fit in an int.
        if (y1 - y0 > 0) {
            slopeA = ((x1 - x0) << 16) / (y1 - y0);
        } else {
            slopeA = 0;
        }

        if (y2 - y0 > 0) {
            slopeB = ((x2 - x0) << 16) / (y2 - y0);
        } else {
            slopeB = 0;
        }

        if (y2 - y1 > 0) {
            slopeEnd = ((x2 - x1) << 16) / (y2 - y1);
        } else {
            slopeEnd = 0;
        }

        // Both edge positions start at the top vertex's x; fillCheckered reorders the span ends,
        // so only the slopes decide which edge each field follows.
        fixedY = x0 << 16;
        cursorY = y0;
        fixedX = x0 << 16;
        lineIndex = y0;

        // If edge 0→1 leans further right than edge 0→2, fixedX follows the long edge and fixedY
        // the short edges; the else branch swaps those roles. In the example above, fixedX stays
        // at 0 while fixedY moves through 0, 1, 2, 3, 4 over rows 0 to 4.
        if (slopeA > slopeB) {
            while (lineIndex <= y1) {
                fillCheckered(fixedX >> 16, fixedY >> 16, cursorY, valueA, valueB);
                lineIndex++;
                cursorY++;
                fixedX += slopeB;
                fixedY += slopeA;
            }
            // At the middle vertex the short-edge position restarts exactly at x1, so truncation
            // accumulated along edge 0→1 does not carry into edge 1→2, and cursorY goes back to
            // y1.
            fixedY = x1 << 16;
            cursorY = y1;

            while (lineIndex <= y2) {
                fillCheckered(fixedX >> 16, fixedY >> 16, cursorY, valueA, valueB);
                lineIndex++;
                cursorY++;
                fixedX += slopeB;
                fixedY += slopeEnd;
            }
        } else {
            while (lineIndex <= y1) {
                fillCheckered(fixedX >> 16, fixedY >> 16, cursorY, valueA, valueB);
                lineIndex++;
                cursorY++;
                fixedX += slopeA;
                fixedY += slopeB;
            }
            fixedX = x1 << 16;
            cursorY = y1;

            while (lineIndex <= y2) {
                fillCheckered(fixedX >> 16, fixedY >> 16, cursorY, valueA, valueB);
                lineIndex++;
                cursorY++;
                fixedX += slopeEnd;
                fixedY += slopeB;
            }
        }
    }

    /**
     * Dispatches one map command: value0 to value5 are up to three x, y pairs, and valueA, valueB
     * and valueC are tile values. Op 1 fills a rectangle, 2 a circle, 3 a column, 4 a triangle and
     * 5 one cell; other ops are ignored.
     */
    private void applyOp(int opIndex, int value0, int value1, int value2, int value3, int value4, int value5, int valueA, int valueB, int valueC) {
        switch (opIndex) {
            case 1: {
                fillRect(value0, value1, value4, value5, valueA, valueC);
                break;
            }

            case 2: {
                // The second point fixes the radius and must share the centre's x or y. Centre
                // (10, 20) with (10, 14) gives radius 6, and with (13, 20) gives radius 3; a
                // diagonal point draws nothing and prints a message.
                if (value0 == value4) {
                    if (value5 < value1) {
                        drawCircle(value0, value1, value1 - value5, valueA, valueC);
                    } else {
                        drawCircle(value0, value1, value5 - value1, valueA, valueC);
                    }
                } else if (value1 == value5) {
                    if (value0 < value4) {
                        drawCircle(value0, value1, value4 - value0, valueA, valueC);
                    } else {
                        drawCircle(value0, value1, value0 - value4, valueA, valueC);
                    }
                } else {
                    System.out.println("INVALID RADIUS");
                }
                break;
            }

            case 3: {
                setColumn(value0, value1, value5, valueA, valueB, valueC);
                break;
            }

            case 4: {
                drawTriangle(value0, value1, value2, value3, value4, value5, valueA, valueC);
                break;
            }

            case 5: {
                setTile(value0, value1, valueA);
                break;
            }
        }
    }

    // Replaces raw tiles with edge and corner variants depending on their neighbours
    private final void postProcess(int levelIndex) {
        int xRef = 0;
        int yRef = 0;

        // Each level has its own rules, and every loop covers columns 1 to 254 and rows 1 to 62,
        // so each ±1 neighbour read or write stays inside the 256 × 64 grid. Rows are scanned top
        // to bottom and each row left to right, in place. A cell therefore sees its left and upper
        // neighbours already rewritten, and cells written to the right or below are examined again
        // later in the same pass.
        if (levelIndex == 0) {
            for (int y = 1; y < 63; y++) {
                for (int x = 1; x < 255; x++) {
                    // For level 0, a neighbour counts as open when it is 0 or above 10. A 1
                    // becomes 2 with open top and left, 4 with open top and right, 3 with open top
                    // alone, 8 with open bottom, 5 with open left and 6 with open right; the tests
                    // run in that order and the first match wins.
                    if (Game.tileGrid[x][y] == 1) {
                        if (((Game.tileGrid[x][y - 1] == 0) || (Game.tileGrid[x][y - 1] > 10)) && ((Game.tileGrid[x - 1][y] == 0) || (Game.tileGrid[x - 1][y] > 10))) {
                            Game.tileGrid[x][y] = 2;
                            continue;
                        }

                        if (((Game.tileGrid[x][y - 1] == 0) || (Game.tileGrid[x][y - 1] > 10)) && ((Game.tileGrid[x + 1][y] == 0) || (Game.tileGrid[x + 1][y] > 10))) {
                            Game.tileGrid[x][y] = 4;
                            continue;
                        }

                        if ((Game.tileGrid[x][y - 1] == 0) || (Game.tileGrid[x][y - 1] > 10)) {
                            Game.tileGrid[x][y] = 3;
                            continue;
                        }

                        if ((Game.tileGrid[x][y + 1] == 0) || (Game.tileGrid[x][y + 1] > 10)) {
                            Game.tileGrid[x][y] = 8;
                            continue;
                        }

                        if ((Game.tileGrid[x - 1][y] == 0) || (Game.tileGrid[x - 1][y] > 10)) {
                            Game.tileGrid[x][y] = 5;
                            continue;
                        }

                        if ((Game.tileGrid[x + 1][y] == 0) || (Game.tileGrid[x + 1][y] > 10)) {
                            Game.tileGrid[x][y] = 6;
                        }
                    }

                    // A tile 84 fills its empty neighbours with 76 below, 100 above, 91 to the
                    // right and 88 to the left; only cells holding 0 are written.
                    if (Game.tileGrid[x][y] == 84) {
                        if (Game.tileGrid[x][y + 1] == 0) {
                            Game.tileGrid[x][y + 1] = 76;
                        }

                        if (Game.tileGrid[x][y - 1] == 0) {
                            Game.tileGrid[x][y - 1] = 100;
                        }

                        if (Game.tileGrid[x + 1][y] == 0) {
                            Game.tileGrid[x + 1][y] = 91;
                        }

                        if (Game.tileGrid[x - 1][y] == 0) {
                            Game.tileGrid[x - 1][y] = 88;
                        }
                    }
                }
            }

            // The second pass works on the tiles placed around each 84. It extends 76 and 100
            // sideways into empty cells with 92 to 95, and gives other values to a 76 beside an 84
            // and to a 91 or 88 beside a 100. An 84 flanked by 88 and 91 with no 84 below becomes
            // the row 81, 82, 83.
            for (int y = 1; y < 63; y++) {
                for (int x = 1; x < 255; x++) {
                    if ((Game.tileGrid[x][y] == 76) && (Game.tileGrid[x + 1][y] == 0)) {
                        Game.tileGrid[x + 1][y] = 93;
                    } else if ((Game.tileGrid[x][y] == 76) && (Game.tileGrid[x - 1][y] == 0)) {
                        Game.tileGrid[x - 1][y] = 92;
                    } else if ((Game.tileGrid[x][y] == 100) && (Game.tileGrid[x + 1][y] == 0)) {
                        Game.tileGrid[x + 1][y] = 95;
                    } else if ((Game.tileGrid[x][y] == 100) && (Game.tileGrid[x - 1][y] == 0)) {
                        Game.tileGrid[x - 1][y] = 94;
                    }

                    if ((Game.tileGrid[x][y] == 76) && (Game.tileGrid[x - 1][y] == 84)) {
                        Game.tileGrid[x][y] = 75;
                    }

                    if ((Game.tileGrid[x][y] == 76) && (Game.tileGrid[x + 1][y] == 84)) {
                        Game.tileGrid[x][y] = 80;
                    }

                    if ((Game.tileGrid[x][y] == 91) && (Game.tileGrid[x + 1][y] == 100)) {
                        Game.tileGrid[x][y] = 99;
                    }

                    if ((Game.tileGrid[x][y] == 88) && (Game.tileGrid[x - 1][y] == 100)) {
                        Game.tileGrid[x][y] = 104;
                    }

                    if ((Game.tileGrid[x][y] == 84) && (Game.tileGrid[x + 1][y] == 91) && (Game.tileGrid[x - 1][y] == 88) && (Game.tileGrid[x][y + 1] != 84)) {
                        Game.tileGrid[x - 1][y] = 81;
                        Game.tileGrid[x][y] = 82;
                        Game.tileGrid[x + 1][y] = 83;
                    }
                }
            }

            return;
        }

        // Level 1 treats tiles 1 to 22 as solid, and 0 or anything above 22 as open.
        if (levelIndex == 1) {
            for (int y = 1; y < 63; y++) {
                for (int x = 1; x < 255; x++) {
                    // Tile 10 is classified by its neighbours in order. Nothing solid below, right
                    // or below-right gives 22; otherwise nothing solid below, left or below-left
                    // gives 17; otherwise nothing solid above, left or above-left gives 1.
                    // Otherwise, when above, right and above-right are all open, the tile becomes
                    // 6. Rewritten cells stay within 1 to 22, so they still count as solid for
                    // later cells.
                    if (Game.tileGrid[x][y] == 10) {
                        if (((Game.tileGrid[x][y + 1] <= 22) && (Game.tileGrid[x][y + 1] != 0)) || ((Game.tileGrid[x + 1][y] <= 22) && (Game.tileGrid[x + 1][y] != 0)) || ((Game.tileGrid[x + 1][y + 1] <= 22) && (Game.tileGrid[x + 1][y + 1] != 0))) {
                            if (((Game.tileGrid[x][y + 1] <= 22) && (Game.tileGrid[x][y + 1] != 0)) || ((Game.tileGrid[x - 1][y] <= 22) && (Game.tileGrid[x - 1][y] != 0)) || ((Game.tileGrid[x - 1][y + 1] <= 22) && (Game.tileGrid[x - 1][y + 1] != 0))) {
                                if (((Game.tileGrid[x][y - 1] <= 22) && (Game.tileGrid[x][y - 1] != 0)) || ((Game.tileGrid[x - 1][y] <= 22) && (Game.tileGrid[x - 1][y] != 0)) || ((Game.tileGrid[x - 1][y - 1] <= 22) && (Game.tileGrid[x - 1][y - 1] != 0))) {
                                    if (((Game.tileGrid[x][y - 1] > 22) || (Game.tileGrid[x][y - 1] == 0)) && ((Game.tileGrid[x + 1][y] > 22) || (Game.tileGrid[x + 1][y] == 0)) && ((Game.tileGrid[x + 1][y - 1] > 22) || (Game.tileGrid[x + 1][y - 1] == 0))) {
                                        Game.tileGrid[x][y] = 6;
                                    }
                                } else {
                                    Game.tileGrid[x][y] = 1;
                                }
                            } else {
                                Game.tileGrid[x][y] = 17;
                            }
                        } else {
                            Game.tileGrid[x][y] = 22;
                        }

                        // Checked on the value just assigned or on an unchanged 10. A solid cell
                        // with an open left and solid cells above and below becomes 9; failing
                        // that, one with an open right and solid cells above and below becomes 14.
                        if (((Game.tileGrid[x][y] < 23) && (Game.tileGrid[x][y] > 0)) && ((Game.tileGrid[x - 1][y] > 22) || (Game.tileGrid[x - 1][y] == 0)) && ((Game.tileGrid[x][y + 1] < 23) && (Game.tileGrid[x][y + 1] > 0)) && ((Game.tileGrid[x][y - 1] < 23) && (Game.tileGrid[x][y - 1] > 0))) {
                            Game.tileGrid[x][y] = 9;
                            continue;
                        }

                        if (((Game.tileGrid[x][y] < 23) && (Game.tileGrid[x][y] > 0)) && ((Game.tileGrid[x + 1][y] > 22) || (Game.tileGrid[x + 1][y] == 0)) && ((Game.tileGrid[x][y + 1] < 23) && (Game.tileGrid[x][y + 1] > 0)) && ((Game.tileGrid[x][y - 1] < 23) && (Game.tileGrid[x][y - 1] > 0))) {
                            Game.tileGrid[x][y] = 14;
                        }
                    }
                }
            }

            // The second pass over solid cells other than 6 and 22 lays repeating edge runs. With
            // the cell above open, a cell after 1, 5 or 10 becomes 2 and its successors 3, 4, 5,
            // then 2 again, so a top edge after a 1 reads 2, 3, 4, 5, 2. With the cell below open,
            // cells after 17, 21 or 10 run 18, 19, 20, 21, 18. A 15 or 16 instead writes 2 into
            // its right neighbour.
            for (int y = 1; y < 63; y++) {
                for (int x = 1; x < 255; x++) {
                    if ((Game.tileGrid[x][y] < 23) && (Game.tileGrid[x][y] > 0) && (Game.tileGrid[x][y] != 6) && (Game.tileGrid[x][y] != 22)) {
                        if ((Game.tileGrid[x][y] == 15) || (Game.tileGrid[x][y] == 16) || (Game.tileGrid[x][y] == 31)) {
                            Game.tileGrid[x + 1][y] = 2;
                            continue;
                        }

                        if (((Game.tileGrid[x - 1][y] == 1) || (Game.tileGrid[x - 1][y] == 5) || (Game.tileGrid[x - 1][y] == 10)) && ((Game.tileGrid[x][y - 1] > 22) || (Game.tileGrid[x][y - 1] == 0))) {
                            Game.tileGrid[x][y] = 2;
                            continue;
                        }

                        if ((Game.tileGrid[x - 1][y] == 2) && ((Game.tileGrid[x][y - 1] > 22) || (Game.tileGrid[x][y - 1] == 0))) {
                            Game.tileGrid[x][y] = 3;
                            continue;
                        }

                        if ((Game.tileGrid[x - 1][y] == 3) && ((Game.tileGrid[x][y - 1] > 22) || (Game.tileGrid[x][y - 1] == 0))) {
                            Game.tileGrid[x][y] = 4;
                            continue;
                        }

                        if ((Game.tileGrid[x - 1][y] == 4) && ((Game.tileGrid[x][y - 1] > 22) || (Game.tileGrid[x][y - 1] == 0))) {
                            Game.tileGrid[x][y] = 5;
                            continue;
                        }

                        if (((Game.tileGrid[x - 1][y] == 17) || (Game.tileGrid[x - 1][y] == 21) || (Game.tileGrid[x - 1][y] == 10)) && ((Game.tileGrid[x][y + 1] > 22) || (Game.tileGrid[x][y + 1] == 0))) {
                            Game.tileGrid[x][y] = 18;
                            continue;
                        }

                        if ((Game.tileGrid[x - 1][y] == 18) && ((Game.tileGrid[x][y + 1] > 22) || (Game.tileGrid[x][y + 1] == 0))) {
                            Game.tileGrid[x][y] = 19;
                            continue;
                        }

                        if ((Game.tileGrid[x - 1][y] == 19) && ((Game.tileGrid[x][y + 1] > 22) || (Game.tileGrid[x][y + 1] == 0))) {
                            Game.tileGrid[x][y] = 20;
                            continue;
                        }

                        if ((Game.tileGrid[x - 1][y] == 20) && ((Game.tileGrid[x][y + 1] > 22) || (Game.tileGrid[x][y + 1] == 0))) {
                            Game.tileGrid[x][y] = 21;
                        }
                    }
                }
            }

            // The third pass stamps fixed neighbourhoods around marker tiles; each write that lies
            // right of or below the current cell is seen again by the scan.
            for (int y = 1; y < 63; y++) {
                for (int x = 1; x < 255; x++) {
                    if (Game.tileGrid[x][y] == 31) {
                        Game.tileGrid[x - 1][y] = 2;
                        Game.tileGrid[x + 1][y] = 3;
                    }

                    // A 49 spreads right: each cell whose left neighbour is 49 becomes 49, unless
                    // it holds 57, and has the cell above it cleared, so a run continues until a
                    // 57 or column 254. A 41 starts such a run by writing 49 to its right.
                    if ((Game.tileGrid[x - 1][y] == 49) && (Game.tileGrid[x][y] != 57)) {
                        Game.tileGrid[x][y] = 49;
                        Game.tileGrid[x][y - 1] = 0;
                    }

                    if (Game.tileGrid[x][y] == 41) {
                        Game.tileGrid[x][y - 1] = 24;
                        Game.tileGrid[x - 1][y] = 10;
                        Game.tileGrid[x][y + 1] = 10;
                        Game.tileGrid[x + 1][y] = 49;
                        Game.tileGrid[x + 1][y - 1] = 0;
                    }

                    if (Game.tileGrid[x][y] == 57) {
                        Game.tileGrid[x][y - 1] = 23;
                        Game.tileGrid[x + 1][y] = 10;
                        Game.tileGrid[x][y + 1] = 10;
                    }

                    // Down a column, the cell under 52 becomes 53, under 53 becomes 54 and under
                    // 54 becomes 52, unless it holds 60. Because each written cell sits above the
                    // next row's cell, the cycle runs on to row 62 or until a 60.
                    if ((Game.tileGrid[x][y - 1] == 52) && (Game.tileGrid[x][y] != 60)) {
                        Game.tileGrid[x][y] = 53;
                    }

                    if ((Game.tileGrid[x][y - 1] == 53) && (Game.tileGrid[x][y] != 60)) {
                        Game.tileGrid[x][y] = 54;
                    }

                    if ((Game.tileGrid[x][y - 1] == 54) && (Game.tileGrid[x][y] != 60)) {
                        Game.tileGrid[x][y] = 52;
                    }

                    // A 44 rewrites its 3 × 3 neighbourhood except the bottom corners. Its sides
                    // become 17 and 22 when empty, or 12 and 13 otherwise; the row above becomes
                    // 11, 11, 13; the cell below becomes 52, which starts the downward cycle
                    // above.
                    if (Game.tileGrid[x][y] == 44) {
                        if (Game.tileGrid[x - 1][y] == 0) {
                            Game.tileGrid[x - 1][y] = 17;
                        } else {
                            Game.tileGrid[x - 1][y] = 12;
                        }

                        if (Game.tileGrid[x + 1][y] == 0) {
                            Game.tileGrid[x + 1][y] = 22;
                        } else {
                            Game.tileGrid[x + 1][y] = 13;
                        }

                        Game.tileGrid[x - 1][y - 1] = 11;
                        Game.tileGrid[x + 1][y - 1] = 13;
                        Game.tileGrid[x][y - 1] = 11;
                        Game.tileGrid[x][y + 1] = 52;
                    }

                    // A 60 sets its sides the same way, using 1 and 6 for empty cells, and puts 10
                    // below itself; as a 60, it also stops a 52 cycle coming from above.
                    if (Game.tileGrid[x][y] == 60) {
                        if (Game.tileGrid[x - 1][y] == 0) {
                            Game.tileGrid[x - 1][y] = 1;
                        } else {
                            Game.tileGrid[x - 1][y] = 12;
                        }

                        if (Game.tileGrid[x + 1][y] == 0) {
                            Game.tileGrid[x + 1][y] = 6;
                        } else {
                            Game.tileGrid[x + 1][y] = 13;
                        }

                        Game.tileGrid[x][y + 1] = 10;
                    }
                }
            }


        } else {
            if (levelIndex == 2) {
                for (int y = 1; y < 63; y++) {
                    for (int x = 1; x < 255; x++) {
                        // A 2 writes 12 into the cell below, then runs of 2 get end caps. The
                        // first cell (left neither 2 nor 1, right 2) becomes 1, and the last (left
                        // 2, right not 2) becomes 5. Once the first cell is 1, the second no
                        // longer counts as a start, so a run of four 2s becomes 1, 2, 2, 5 and a
                        // run of two becomes 1, 2.
                        if (Game.tileGrid[x][y] == 2) {
                            Game.tileGrid[x][y + 1] = 12;

                            if ((Game.tileGrid[x - 1][y] != 2) && (Game.tileGrid[x - 1][y] != 1) && (Game.tileGrid[x + 1][y] == 2)) {
                                Game.tileGrid[x][y] = 1;
                            } else {
                                if ((Game.tileGrid[x + 1][y] != 2) && (Game.tileGrid[x - 1][y] == 2)) {
                                    Game.tileGrid[x][y] = 5;
                                }
                            }

                            // A 125, 127 or 128 above overrides the cap with 3; a 123 or 124 above
                            // overrides it with 4.
                            if ((Game.tileGrid[x][y - 1] == 125) || (Game.tileGrid[x][y - 1] == 127) || (Game.tileGrid[x][y - 1] == 128)) {
                                Game.tileGrid[x][y] = 3;
                            } else {
                                if ((Game.tileGrid[x][y - 1] == 123) || (Game.tileGrid[x][y - 1] == 124)) {
                                    Game.tileGrid[x][y] = 4;
                                }
                            }
                        }

                        // Runs of 7 and of 10 get the same capping as runs of 2, with caps 6 and 8
                        // and caps 9 and 11, but nothing is written below them.
                        if (Game.tileGrid[x][y] == 7) {
                            if ((Game.tileGrid[x - 1][y] != 7) && (Game.tileGrid[x - 1][y] != 6) && (Game.tileGrid[x + 1][y] == 7)) {
                                Game.tileGrid[x][y] = 6;
                            } else {
                                if ((Game.tileGrid[x + 1][y] != 7) && (Game.tileGrid[x - 1][y] == 7)) {
                                    Game.tileGrid[x][y] = 8;
                                }
                            }
                        }

                        if (Game.tileGrid[x][y] == 10) {
                            if ((Game.tileGrid[x - 1][y] != 10) && (Game.tileGrid[x - 1][y] != 9) && (Game.tileGrid[x + 1][y] == 10)) {
                                Game.tileGrid[x][y] = 9;
                            } else {
                                if ((Game.tileGrid[x + 1][y] != 10) && (Game.tileGrid[x - 1][y] == 10)) {
                                    Game.tileGrid[x][y] = 11;
                                }
                            }
                        }

                        // A 123 becomes 124 when the cell above is neither 123 nor 124, marking
                        // the top of a vertical run.
                        if ((Game.tileGrid[x][y] == 123) && (Game.tileGrid[x][y - 1] != 123) && (Game.tileGrid[x][y - 1] != 124)) {
                            Game.tileGrid[x][y] = 124;
                        }

                        // A 125 or 127 writes 126 to its right, and a 126 then copies itself right
                        // while the next cell is not 125, 127 or 128. Because the scan moves
                        // right, each new 126 is examined in turn, so a 125 at column 10 fills
                        // columns 11 onward up to a stopping tile or through column 255.
                        if ((Game.tileGrid[x][y] == 125) || (Game.tileGrid[x][y] == 127)) {
                            Game.tileGrid[x + 1][y] = 126;
                        }

                        if ((Game.tileGrid[x][y] == 126) && (Game.tileGrid[x + 1][y] != 125) && (Game.tileGrid[x + 1][y] != 127) && (Game.tileGrid[x + 1][y] != 128)) {
                            Game.tileGrid[x + 1][y] = 126;
                        }
                    }
                }

                return;
            }

            if (levelIndex == 3) {
                for (int y = 1; y < 63; y++) {
                    for (int x = 1; x < 255; x++) {
                        // Level 3 counts 1 to 31 as solid. Every solid cell except 23, 24 and 31
                        // is classified like level 1's tile 10, with 30, 25, 1 and 6 in place of
                        // 22, 17, 1 and 6.
                        if ((Game.tileGrid[x][y] < 32) && (Game.tileGrid[x][y] > 0) && (Game.tileGrid[x][y] != 23) && (Game.tileGrid[x][y] != 24) && (Game.tileGrid[x][y] != 31)) {
                            if (((Game.tileGrid[x][y + 1] <= 31) && (Game.tileGrid[x][y + 1] != 0)) || ((Game.tileGrid[x + 1][y] <= 31) && (Game.tileGrid[x + 1][y] != 0)) || ((Game.tileGrid[x + 1][y + 1] <= 31) && (Game.tileGrid[x + 1][y + 1] != 0))) {
                                if (((Game.tileGrid[x][y + 1] <= 31) && (Game.tileGrid[x][y + 1] != 0)) || ((Game.tileGrid[x - 1][y] <= 31) && (Game.tileGrid[x - 1][y] != 0)) || ((Game.tileGrid[x - 1][y + 1] <= 31) && (Game.tileGrid[x - 1][y + 1] != 0))) {
                                    if (((Game.tileGrid[x][y - 1] <= 31) && (Game.tileGrid[x][y - 1] != 0)) || ((Game.tileGrid[x - 1][y] <= 31) && (Game.tileGrid[x - 1][y] != 0)) || ((Game.tileGrid[x - 1][y - 1] <= 31) && (Game.tileGrid[x - 1][y - 1] != 0))) {
                                        if (((Game.tileGrid[x][y - 1] > 31) || (Game.tileGrid[x][y - 1] == 0)) && ((Game.tileGrid[x + 1][y] > 31) || (Game.tileGrid[x + 1][y] == 0)) && ((Game.tileGrid[x + 1][y - 1] > 31) || (Game.tileGrid[x + 1][y - 1] == 0))) {
                                            Game.tileGrid[x][y] = 6;
                                        }
                                    } else {
                                        Game.tileGrid[x][y] = 1;
                                    }
                                } else {
                                    Game.tileGrid[x][y] = 25;
                                }
                            } else {
                                Game.tileGrid[x][y] = 30;
                            }

                            // Side walls then alternate down a column. A cell with an open right
                            // and solid cells above and below becomes 14, or 22 when the cell
                            // above is 14. A cell with an open left and solid cells above and
                            // below becomes 9, or 17 when the cell above is 9, so a left wall
                            // reads 9, 17, 9, 17 from the top.
                            if (((Game.tileGrid[x - 1][y] <= 31) && (Game.tileGrid[x - 1][y] != 0)) || (Game.tileGrid[x][y + 1] >= 32) || (Game.tileGrid[x][y + 1] <= 0) || (Game.tileGrid[x][y - 1] >= 32) || (Game.tileGrid[x][y - 1] <= 0)) {
                                if (((Game.tileGrid[x + 1][y] > 31) || (Game.tileGrid[x + 1][y] == 0)) && ((Game.tileGrid[x][y + 1] < 32) && (Game.tileGrid[x][y + 1] > 0)) && ((Game.tileGrid[x][y - 1] < 32) && (Game.tileGrid[x][y - 1] > 0))) {
                                    if (Game.tileGrid[x][y - 1] == 14) {
                                        Game.tileGrid[x][y] = 22;
                                    } else {
                                        Game.tileGrid[x][y] = 14;
                                    }
                                }
                            } else {
                                if (Game.tileGrid[x][y - 1] == 9) {
                                    Game.tileGrid[x][y] = 17;
                                } else {
                                    Game.tileGrid[x][y] = 9;
                                }
                            }
                        }
                    }
                }

                // The second pass mirrors level 1's edge runs with this level's codes: top edges
                // run 2, 3, 4, 5 after 1, 5 or 10, and bottom edges run 26, 27, 28, 29 after 25,
                // 29 or 10. A 31 writes 2 into its right neighbour.
                for (int y = 1; y < 63; y++) {
                    for (int x = 1; x < 255; x++) {
                        if (Game.tileGrid[x][y] == 31) {
                            Game.tileGrid[x + 1][y] = 2;
                            continue;
                        }

                        // Cells outside 1 to 31 and the fixed codes 6, 30, 23, 24 and 31 are left
                        // as they are.
                        if ((Game.tileGrid[x][y] >= 32) || (Game.tileGrid[x][y] <= 0) || (Game.tileGrid[x][y] == 6) || (Game.tileGrid[x][y] == 30) || (Game.tileGrid[x][y] == 23) || (Game.tileGrid[x][y] == 24) || (Game.tileGrid[x][y] == 31)) {
                            continue;
                        }

                        if (((Game.tileGrid[x - 1][y] == 1) || (Game.tileGrid[x - 1][y] == 5) || (Game.tileGrid[x - 1][y] == 10)) && ((Game.tileGrid[x][y - 1] > 31) || (Game.tileGrid[x][y - 1] == 0))) {
                            Game.tileGrid[x][y] = 2;
                            continue;
                        }

                        if ((Game.tileGrid[x - 1][y] == 2) && ((Game.tileGrid[x][y - 1] > 31) || (Game.tileGrid[x][y - 1] == 0))) {
                            Game.tileGrid[x][y] = 3;
                            continue;
                        }

                        if ((Game.tileGrid[x - 1][y] == 3) && ((Game.tileGrid[x][y - 1] > 31) || (Game.tileGrid[x][y - 1] == 0))) {
                            Game.tileGrid[x][y] = 4;
                            continue;
                        }

                        if ((Game.tileGrid[x - 1][y] == 4) && ((Game.tileGrid[x][y - 1] > 31) || (Game.tileGrid[x][y - 1] == 0))) {
                            Game.tileGrid[x][y] = 5;
                            continue;
                        }

                        if (((Game.tileGrid[x - 1][y] == 25) || (Game.tileGrid[x - 1][y] == 29) || (Game.tileGrid[x - 1][y] == 10)) && ((Game.tileGrid[x][y + 1] > 31) || (Game.tileGrid[x][y + 1] == 0))) {
                            Game.tileGrid[x][y] = 26;
                            continue;
                        }

                        if ((Game.tileGrid[x - 1][y] == 26) && ((Game.tileGrid[x][y + 1] > 31) || (Game.tileGrid[x][y + 1] == 0))) {
                            Game.tileGrid[x][y] = 27;
                            continue;
                        }

                        if ((Game.tileGrid[x - 1][y] == 27) && ((Game.tileGrid[x][y + 1] > 31) || (Game.tileGrid[x][y + 1] == 0))) {
                            Game.tileGrid[x][y] = 28;
                            continue;
                        }

                        if ((Game.tileGrid[x - 1][y] == 28) && ((Game.tileGrid[x][y + 1] > 31) || (Game.tileGrid[x][y + 1] == 0))) {
                            Game.tileGrid[x][y] = 29;
                        }
                    }
                }

                for (int y = 1; y < 63; y++) {
                    for (int x = 1; x < 255; x++) {
                        // A 10 under a 10 becomes 18. Otherwise its left neighbour picks the next
                        // code of the cycle 10, 11, 12, 13 or 18, 19, 20, 21, so a row of 10s
                        // after an empty cell reads 10, 11, 12, 13, 10, 11.
                        if (Game.tileGrid[x][y] == 10) {
                            if (Game.tileGrid[x][y - 1] == 10) {
                                Game.tileGrid[x][y] = 18;
                            } else if (Game.tileGrid[x - 1][y] == 10) {
                                Game.tileGrid[x][y] = 11;
                            } else if (Game.tileGrid[x - 1][y] == 11) {
                                Game.tileGrid[x][y] = 12;
                            } else if (Game.tileGrid[x - 1][y] == 12) {
                                Game.tileGrid[x][y] = 13;
                            } else if (Game.tileGrid[x - 1][y] == 13) {
                                Game.tileGrid[x][y] = 10;
                            } else if (Game.tileGrid[x - 1][y] == 18) {
                                Game.tileGrid[x][y] = 19;
                            } else if (Game.tileGrid[x - 1][y] == 19) {
                                Game.tileGrid[x][y] = 20;
                            } else if (Game.tileGrid[x - 1][y] == 20) {
                                Game.tileGrid[x][y] = 21;
                            } else if (Game.tileGrid[x - 1][y] == 21) {
                                Game.tileGrid[x][y] = 18;
                            }
                        }

                        // A 49 cycles through 49, 50, 51 along a row in the same way, and a left
                        // or right neighbour below 32 is replaced with 33 or 36.
                        if (Game.tileGrid[x][y] == 49) {
                            if (Game.tileGrid[x - 1][y] == 49) {
                                Game.tileGrid[x][y] = 50;
                            } else {
                                if (Game.tileGrid[x - 1][y] == 50) {
                                    Game.tileGrid[x][y] = 51;
                                } else {
                                    if (Game.tileGrid[x - 1][y] == 51) {
                                        Game.tileGrid[x][y] = 49;
                                    }
                                }
                            }

                            if (Game.tileGrid[x - 1][y] < 32) {
                                Game.tileGrid[x - 1][y] = 33;
                            }

                            if (Game.tileGrid[x + 1][y] < 32) {
                                Game.tileGrid[x + 1][y] = 36;
                            }
                        }

                        // The 52, 53, 54 column cycle works as in level 1, written here as one
                        // else-if chain.
                        if ((Game.tileGrid[x][y - 1] == 52) && (Game.tileGrid[x][y] != 60)) {
                            Game.tileGrid[x][y] = 53;
                        } else if ((Game.tileGrid[x][y - 1] == 53) && (Game.tileGrid[x][y] != 60)) {
                            Game.tileGrid[x][y] = 54;
                        } else if ((Game.tileGrid[x][y - 1] == 54) && (Game.tileGrid[x][y] != 60)) {
                            Game.tileGrid[x][y] = 52;
                        }

                        // A 119 cycles down a column through 119, 127, 104, 112, chosen by the
                        // code above it, and becomes 120 when the cell below holds a value under
                        // 97, such as an empty cell.
                        if (Game.tileGrid[x][y] == 119) {
                            if (Game.tileGrid[x][y - 1] == 119) {
                                Game.tileGrid[x][y] = 127;
                            } else {
                                if (Game.tileGrid[x][y - 1] == 127) {
                                    Game.tileGrid[x][y] = 104;
                                } else {
                                    if (Game.tileGrid[x][y - 1] == 104) {
                                        Game.tileGrid[x][y] = 112;
                                    } else {
                                        if (Game.tileGrid[x][y - 1] == 112) {
                                            Game.tileGrid[x][y] = 119;
                                        }
                                    }
                                }
                            }

                            if (Game.tileGrid[x][y + 1] < 97) {
                                Game.tileGrid[x][y] = 120;
                            }
                        }
                    }
                }

                return;
            }
        }
    }

    // Reads the language file in chunks, one chunk per call
    public final void loadLanguage() {


        // All reads of a chunk sit in one try, so an exception prints the chunk number and leaves
        // languageStage where it was.
        try {


            // Each call runs the one chunk selected by languageStage, and every chunk continues
            // reading the same stream where the previous chunk stopped.
            switch (languageStage) {

                case 0: {

                    // A non-null Game.languageOverride replaces Game.locale before the file is
                    // chosen.
                    if (Game.languageOverride != null) {
                        Game.locale = Game.languageOverride;
                    }

                    System.out.println(new StringBuffer().append("LANGUAGE: ").append(Game.locale).toString());
                    String languageFile;

                    // A null locale picks the English file; otherwise the path is
                    // /lang/<locale>.lng, so a locale of de gives /lang/de.lng.
                    if (Game.locale == null) {
                        languageFile = "/lang/en.lng";
                    } else {
                        languageFile = new StringBuffer().append("/lang/").append(Game.locale).append(".lng").toString();
                    }

                    // If opening or wrapping the chosen file throws, the English file is opened
                    // instead.
                    try {
                        languageStream = getClass().getResourceAsStream(languageFile);
                        // The reader and the DataInputStream wrap the same stream, and every read
                        // below goes through languageData.
                        languageReader = new InputStreamReader(languageStream);
                        languageData = new DataInputStream(languageStream);
                    } catch (Exception e) {
                        languageStream = getClass().getResourceAsStream("/lang/en.lng");
                        languageReader = new InputStreamReader(languageStream);
                        languageData = new DataInputStream(languageStream);
                    }

                    // Each readUTF takes a two-byte length and then that many bytes of modified
                    // UTF-8, so strings must appear in the file in exactly this order. Array
                    // initialisers evaluate left to right, so element order equals file order;
                    // chunk 0 reads 20 strings.
                    Game.textHelp = languageData.readUTF();
                    Game.textQuit = languageData.readUTF();
                    Game.messages = new String[]{languageData.readUTF(), languageData.readUTF(), languageData.readUTF()};
                    Game.menuItems = new String[]{languageData.readUTF(), languageData.readUTF(), languageData.readUTF(), languageData.readUTF(), languageData.readUTF(), languageData.readUTF(), languageData.readUTF(), languageData.readUTF(), languageData.readUTF()};
                    Game.textStart = languageData.readUTF();
                    Game.textOptions = languageData.readUTF();
                    Game.textScore = languageData.readUTF();
                    Game.textLevel = languageData.readUTF();
                    Game.textLives = languageData.readUTF();
                    Game.textTime = languageData.readUTF();
                    // The stage moves on only after the chunk's last read has succeeded.
                    languageStage++;
                    break;
                }

                case 1: {
                    // The table has 27 rows; rows 9 to 11 (counting from zero) are single empty
                    // strings created here that read nothing from the file.
                    Game.textTable = new String[][]{{languageData.readUTF(), languageData.readUTF(), languageData.readUTF(), languageData.readUTF(), languageData.readUTF(), languageData.readUTF(), languageData.readUTF()}, {languageData.readUTF(), languageData.readUTF(), languageData.readUTF()}, {languageData.readUTF(), languageData.readUTF(), languageData.readUTF(), languageData.readUTF()}, {languageData.readUTF(), languageData.readUTF(), languageData.readUTF()}, {languageData.readUTF(), languageData.readUTF(), languageData.readUTF(), languageData.readUTF()}, {languageData.readUTF(), languageData.readUTF(), languageData.readUTF(), languageData.readUTF()}, {languageData.readUTF(), languageData.readUTF()}, {languageData.readUTF(), languageData.readUTF(), languageData.readUTF(), languageData.readUTF()}, {languageData.readUTF(), languageData.readUTF(), languageData.readUTF()}, {""}, {""}, {""}, {languageData.readUTF()}, {languageData.readUTF(), languageData.readUTF()}, {languageData.readUTF(), languageData.readUTF()}, {languageData.readUTF(), languageData.readUTF()}, {languageData.readUTF(), languageData.readUTF(), languageData.readUTF(), languageData.readUTF()}, {languageData.readUTF()}, {languageData.readUTF(), languageData.readUTF(), languageData.readUTF()}, {languageData.readUTF()}, {languageData.readUTF(), languageData.readUTF()}, {languageData.readUTF()}, {languageData.readUTF()}, {languageData.readUTF()}, {languageData.readUTF(), languageData.readUTF(), languageData.readUTF(), languageData.readUTF()}, {languageData.readUTF()}, {languageData.readUTF()}};
                    Game.textPause = languageData.readUTF();
                    languageStage++;
                    break;
                }

                case 2: {
                    // The first string of chunk 2 gets a fixed suffix containing Game.gameVersion
                    // before it is stored.
                    Game.textContinue = new StringBuffer().append(languageData.readUTF()).append("* *V").append(Game.gameVersion).append("*11.05.2004").toString();
                    Game.textOver = languageData.readUTF();
                    Game.textPrompt = languageData.readUTF();
                    Game.textLoad = languageData.readUTF();
                    Game.textSave = languageData.readUTF();
                    Game.textVersion = languageData.readUTF();
                    Game.hints = new String[]{languageData.readUTF(), languageData.readUTF(), languageData.readUTF(), languageData.readUTF(), languageData.readUTF()};
                    Game.textBack = languageData.readUTF();
                    Game.credits = new String[]{languageData.readUTF(), languageData.readUTF(), languageData.readUTF()};
                    Game.levelNames = new String[]{languageData.readUTF(), languageData.readUTF(), languageData.readUTF()};
                    languageStage++;
                    break;
                }

                case 3: {
                    // Row 0 has five strings from the file plus an empty sixth, rows 1 to 3 have
                    // six each and row 4 has one, 24 reads in all.
                    Game.dialogTable = new String[][]{{languageData.readUTF(), languageData.readUTF(), languageData.readUTF(), languageData.readUTF(), languageData.readUTF(), ""}, {languageData.readUTF(), languageData.readUTF(), languageData.readUTF(), languageData.readUTF(), languageData.readUTF(), languageData.readUTF()}, {languageData.readUTF(), languageData.readUTF(), languageData.readUTF(), languageData.readUTF(), languageData.readUTF(), languageData.readUTF()}, {languageData.readUTF(), languageData.readUTF(), languageData.readUTF(), languageData.readUTF(), languageData.readUTF(), languageData.readUTF()}, {languageData.readUTF()}};
                    languageStage++;
                    break;
                }

                case 4: {
                    // This is the last chunk; afterwards languageStage is 5, which matches no
                    // case, so later calls read nothing.
                    Game.dialogs = new String[]{languageData.readUTF(), languageData.readUTF(), languageData.readUTF(), languageData.readUTF(), languageData.readUTF(), languageData.readUTF(), languageData.readUTF(), languageData.readUTF(), languageData.readUTF(), languageData.readUTF(), languageData.readUTF(), languageData.readUTF(), languageData.readUTF(), languageData.readUTF(), languageData.readUTF(), languageData.readUTF(), languageData.readUTF(), languageData.readUTF(), languageData.readUTF(), languageData.readUTF(), languageData.readUTF(), languageData.readUTF(), languageData.readUTF(), languageData.readUTF()};
                    Game.textA = languageData.readUTF();
                    Game.textB = languageData.readUTF();
                    Game.textC = languageData.readUTF();
                    Game.textD = languageData.readUTF();
                    Game.textE = languageData.readUTF();
                    Game.textF = languageData.readUTF();
                    Game.textG = languageData.readUTF();
                    Game.textH = languageData.readUTF();
                    Game.textI = languageData.readUTF();
                    Game.textJ = languageData.readUTF();
                    Game.textK = languageData.readUTF();
                    Game.textL = languageData.readUTF();
                    languageStage++;
                }
            }
        } catch (Exception e) {
            // Prints which chunk failed; fields assigned before the failing read keep their new
            // values.
            System.out.println(new StringBuffer().append("LANGUAGE LOADING EXCEPTION! CHUNK: ").append(languageStage).toString());
            e.printStackTrace();
        }
    }
}
