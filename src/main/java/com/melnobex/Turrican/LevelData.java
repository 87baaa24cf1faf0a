/*
 * Loads the content of a MIDP game into static fields of GameState, GameManager and HudDisplay.
 * startShake is called again and again and does one numbered step per call, building images,
 * animated sprites, the sprite pool and, through five loadLanguage calls, the localized strings,
 * while progress reports how far it has got. loadLevel decodes a binary list of drawing commands
 * into the 256 by 64 GameState.tileData grid through applyCommand and the fill helpers, then
 * rewrites tiles with the per-world rules in postProcess and lets loadWorld swap in that world's
 * tileset and HudDisplay. loadExtended reads a binary trigger file into GameState.triggerRegistry
 * and spawns the player entity. The drawing helpers share scratch fields on the instance, and
 * loadLanguage keeps its stream open between calls, so its chunks must run in order.
 */
package com.melnobex.Turrican;

import java.io.DataInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;

import javax.microedition.lcdui.Image;

/**
 * Instances keep only loader counters, the open language stream and drawing scratch values; every
 * loaded asset goes to static fields elsewhere, so separate instances load into the same places.
 */
public class LevelData {

    /**
     * currentWorld starts at -1, which matches none of the world IDs 0 to 3, so the first
     * loadWorld call always takes the branch that creates images and a HudDisplay.
     */
    public LevelData() {
        maxLoadSteps = 50;
        spinLimit = 10;
        currentWorld = -1;
        retryLimit = 3;
        stageOne = 1;
        stageTwo = 2;
        stageThree = 3;
        stageFour = 4;
        stageFive = 5;
        langStep = 0;
    }

    public boolean busy;
    /**
     * Set by startShake once loadStep reaches 50; after that startShake loads nothing more.
     */
    public boolean loadingDone;
    /**
     * Written by startShake as twice the step number before the step counter advances, so it runs
     * 0, 2, 4 and so on and ends at 98 on the last step.
     */
    public int progress;
    /**
     * Static, so it is shared by every instance; startShake sets it for the length of one step and
     * returns at once when it is already set.
     */
    public static boolean loading = false;
    /**
     * Index of the next startShake step; it only grows, by one per call that gets past the guards.
     */
    private int loadStep;
    private final int maxLoadSteps;

    private final int spinLimit;

    /**
     * Index of the level command being parsed; loadLevel keeps it in a field so its failure
     * message can print how far parsing got, with -1 meaning the failure came before the command
     * count was read.
     */
    int entryIndex;
    int currentWorld;
    /**
     * Failed attempts in the current loadWorld call, compared against retryLimit (3) and also used
     * to lengthen the pause before each retry.
     */
    int retryCount;
    final int retryLimit;

    /**
     * Scratch values for setColumn, fillRow and fillTriangle; because they live on the instance
     * rather than in locals, these helpers on one instance must not run at the same time from two
     * threads.
     */
    int swapTemp;
    int swapTemp2;
    int edgeStepA;
    int edgeXB;
    int swapA;
    int edgeStepB;
    int edgeStepC;
    int edgeXA;
    int rowY;
    int rowCounter;
    int swapB;
    final int stageOne;
    final int stageTwo;
    final int stageThree;
    final int stageFour;
    final int stageFive;

    /**
     * The language file stays open across loadLanguage calls in these fields, and each call reads
     * the next chunk from wherever the previous call stopped. All reads go through langData;
     * langReader wraps the same stream.
     */
    InputStream langStream;
    InputStreamReader langReader;
    DataInputStream langData;
    /**
     * Which of the five language chunks the next loadLanguage call reads; it advances only after a
     * chunk has been read without an exception.
     */
    int langStep;

    /**
     * Each call runs one step of the start-up load, and the caller repeats calls until loadingDone
     * is true. Steps 0 to 41 each create a few assets; steps 42 to 49 match no case and only
     * advance the counter. Every case catches its own exceptions, so a resource that fails to load
     * leaves its target field as it was and the loader still moves on to the next step.
     */
    public void startShake() {
        // A call that arrives while another call is still inside a step returns without doing any
        // work.
        if (loading) {
            return;
        } else {
            loading = true;
        }
        if (!loadingDone) {
            switch (loadStep) {

                case 0:
                    try {
                        GameState.hudBarImage = Image.createImage("/splashTHQ.png");
                        GameState.hudIconImage = Image.createImage("/splashSIEMENS.png");
                    } catch (Exception e) {}
                    break;

                case 1:
                    try {
                        GameManager.scrollBackground = Image.createImage("/logoMain.png");
                        GameManager.scrollTile = Image.createImage("/logoMainBG.png");
                        GameManager.menuBackground = Image.createImage("/logoTurrican.png");
                    } catch (Exception e) {
                        System.out.println("PROBLEM LOADING - BLOCK 1");
                    }
                    break;

                // loadWorld(0) builds world 0's tileset images and HudDisplay and sets
                // currentWorld to 0, so a later loadLevel for world 0 takes loadWorld's short
                // branch that only refreshes HUD notifications.
                case 2:
                    try {
                        loadWorld(0);
                    } catch (Exception e) {
                        System.out.println("PROBLEM LOADING - BLOCK 2");
                    }
                    break;

                case 3:
                    try {
                        GameState.spritePlayer = new AnimatedSprite(new String[]{"/ss_TurricanRunningSplit1.png", "/ss_TurricanRunningSplit2.png",}, 7);
                        GameState.spritePlayer.initStatePool(16);
                        GameState.spritePlayer.setAnimDelay(35);
                        GameState.spritePlayer.setPlayMode(AnimatedSprite.MODE_LOOP);
                        GameState.spritePlayer.setTransform(AnimatedSprite.TRANSFORM_NONE);
                    } catch (Exception e) {}
                    break;

                case 4:
                    try {
                        GameState.spritePlayerRun = new AnimatedSprite("/sf_TurricanStanding.png", 1);
                        GameState.spritePlayerRun.initStatePool(16);
                        GameState.spritePlayerJump = new AnimatedSprite("/sf_TurricanJumping.png", 1);
                        GameState.spritePlayerJump.initStatePool(16);
                    } catch (Exception e) {
                        System.out.println("Something's wrong!");
                        e.printStackTrace();
                    }
                    break;

                case 5:
                    try {
                        GameState.spritePlayerShoot = new AnimatedSprite("/sf_TurricanCrouching.png", 1);
                        GameState.spritePlayerShoot.initStatePool(16);
                    } catch (Exception e) {}
                    break;

                case 6:
                    try {
                        GameState.spriteEnemy1 = new AnimatedSprite("/sf_TurricanJetpack.png", 3);
                        GameState.spriteEnemy1.initStatePool(16);
                        GameState.spriteEnemy1.setAnimDelay(50);
                        GameState.spriteEnemy1.setPlayMode(AnimatedSprite.MODE_LOOP);
                        GameState.spriteEnemy1.setTransform(AnimatedSprite.TRANSFORM_NONE);
                    } catch (Exception e) {}
                    break;

                case 7:
                    try {
                        GameState.spriteEnemy2 = new AnimatedSprite(new String[]{"/ss_TurricanCircleShootSplit1.png", "/ss_TurricanCircleShootSplit2.png", "/ss_TurricanCircleShootSplit3.png", "/ss_TurricanCircleShootSplit4.png"}, 8);
                        GameState.spriteEnemy2.initStatePool(16);
                        GameState.spriteBullet = new AnimatedSprite("/ss_TurricanLaser.png", 4);
                        GameState.spriteBullet.setPlayMode(AnimatedSprite.MODE_FROZEN);
                    } catch (Exception e) {}
                    break;

                case 8:
                    try {
                        GameState.spriteEnemy4 = new AnimatedSprite(new String[]{"/ss_T200WalkingSplit1.png", "/ss_T200WalkingSplit2.png",}, 6);
                        GameState.spriteEnemy4.initStatePool(16);
                        GameState.spriteEnemy4.setAnimDelay(120);
                        GameState.spriteEnemy4.setPlayMode(AnimatedSprite.MODE_LOOP);
                        GameState.spriteEnemy4.setTransform(AnimatedSprite.TRANSFORM_NONE);
                    } catch (Exception e) {}
                    break;

                case 9:
                    try {
                        GameState.spriteEffect1 = new AnimatedSprite("/ss_ED209.png", 4);
                        GameState.spriteEffect1.initStatePool(16);
                        GameState.spriteEffect1.setAnimDelay(150);
                        GameState.spriteEffect1.setPlayMode(AnimatedSprite.MODE_LOOP);
                        GameState.spriteEffect1.setTransform(AnimatedSprite.TRANSFORM_NONE);
                    } catch (Exception e) {}
                    break;

                // Step 2's loadWorld(0) has already put an image from this same resource into
                // spriteSheetImage1; this step replaces that reference with a newly created image.
                case 10:
                    try {
                        GameState.spriteSheetImage1 = Image.createImage("/parallaxtile.png");
                    } catch (Exception e) {}
                    break;

                case 11:
                    try {
                        GameState.spriteUI = new AnimatedSprite("/ss_BoomSmall.png", 5);
                        GameState.spriteUI.setAnimDelay(100);
                    } catch (Exception e) {}
                    break;

                case 12:
                    try {
                        GameState.spriteHud = new AnimatedSprite("/ss_BigBoom.png", 8);
                        GameState.spriteHud.setAnimDelay(200);
                    } catch (Exception e) {}
                    break;

                case 13:
                    try {
                        GameState.spriteText = new AnimatedSprite("/SMOKEbig.png", 5);
                        GameState.spriteText.setAnimDelay(200);
                    } catch (Exception e) {}
                    break;

                case 14:
                    try {
                        GameState.spriteBoss = new AnimatedSprite("/good_particle_gfx.png", 1);
                        GameState.spriteBossArm = new AnimatedSprite("/evil_particle_gfx.png", 1);
                        GameState.spriteExplosion = new AnimatedSprite(new String[]{"/ss_TurricanCircleJerkSplit1.png", "/ss_TurricanCircleJerkSplit2.png", "/ss_TurricanCircleJerkSplit3.png", "/ss_TurricanCircleJerkSplit4.png"}, 8);
                        GameState.spriteExplosion.setPlayMode(AnimatedSprite.MODE_FROZEN);
                    } catch (Exception e) {}
                    break;

                case 15:
                    try {
                        GameState.spriteEffect3 = new AnimatedSprite("/vectorbobHEAD.png", 1);
                        GameState.spriteEffect3.initStatePool(16);
                        GameState.spriteEffect4 = new AnimatedSprite("/vectorbobBODY.png", 1);
                        GameState.spriteEffect4.initStatePool(16);
                    } catch (Exception e) {}
                    break;

                // The SpritePool is created here, after the five environment sprites; step 36
                // registers sprites into this pool, so it depends on this step having reached the
                // last line.
                case 16:
                    try {
                        GameState.spriteCollectible = new AnimatedSprite(new String[]{"/ss_envsteamStrip1.png", "/ss_envsteamStrip2.png"}, 3);
                        GameState.spriteCollectible.setAnimDelay(120);
                        GameState.spriteCollectible.setPlayMode(AnimatedSprite.MODE_ONCE);
                        GameState.spritePowerUp = new AnimatedSprite("/ss_envsteam02.png", 6);
                        GameState.spritePowerUp.setAnimDelay(120);
                        GameState.spritePowerUp.setPlayMode(AnimatedSprite.MODE_ONCE);
                        GameState.spritePlatform = new AnimatedSprite("/ss_envflame.png", 4);
                        GameState.spritePlatform.setAnimDelay(120);
                        GameState.spritePlatform.setPlayMode(AnimatedSprite.MODE_ONCE);
                        GameState.spriteBackground = new AnimatedSprite("/ss_envflame01.png", 4);
                        GameState.spriteBackground.setAnimDelay(120);
                        GameState.spriteBackground.setPlayMode(AnimatedSprite.MODE_ONCE);
                        GameState.spriteTile = new AnimatedSprite("/ss_envlavaspit.png", 5);
                        GameState.spriteTile.setAnimDelay(120);
                        GameState.spriteTile.setPlayMode(AnimatedSprite.MODE_ONCE);
                        GameState.spritePool = new SpritePool();
                    } catch (Exception exception2) {
                        exception2.printStackTrace();
                    }
                    break;

                case 17:
                    try {
                        GameState.spriteEffect2 = new AnimatedSprite("/ss_Drone.png", 3);
                        GameState.spriteEffect2.initStatePool(16);
                        GameState.spriteEffect2.setAnimDelay(250);
                    } catch (Exception e) {}
                    break;

                case 18:
                    try {
                        GameState.spriteSheetImage2 = Image.createImage("/hud.png");
                    } catch (Exception e) {}
                    break;

                case 19:
                    try {
                        GameState.spriteEffect5 = new AnimatedSprite("/spaceship.png", 5);
                        GameState.spriteEffect5.initStatePool(16);
                        GameState.spriteEffect5.setPlayMode(AnimatedSprite.MODE_FROZEN);
                    } catch (Exception e) {}
                    break;

                case 20:
                    try {
                        GameState.spriteEffect7 = new AnimatedSprite("/thefist.png", 1);
                        GameState.spriteEffect7.initStatePool(16);
                        GameState.spriteEffect7.setPlayMode(AnimatedSprite.MODE_FROZEN);
                    } catch (Exception e) {}
                    break;

                case 21:
                    try {
                        GameState.spriteEnemy3 = new AnimatedSprite("/ss_TurricanSphere.png", 4);
                        GameState.spriteEnemy3.initStatePool(16);
                        GameState.spriteEnemy3.setAnimDelay(10);
                    } catch (Exception e) {}
                    break;

                case 22:
                    try {
                        GameState.spriteEnemy5 = new AnimatedSprite("/ss_turretstrip.png", 5);
                        GameState.spriteEnemy5.initStatePool(16);
                        GameState.spriteEnemy5.setPlayMode(AnimatedSprite.MODE_FROZEN);
                        GameState.spriteEnemy6 = new AnimatedSprite(new String[]{"/ss_gunstripSplit1.png", "/ss_gunstripSplit2.png", "/ss_gunstripSplit3.png", "/ss_gunstripSplit4.png"}, 8);
                        GameState.spriteEnemy6.initStatePool(16);
                    } catch (Exception e) {}
                    break;

                case 23:
                    try {
                        GameState.spriteMisc5 = new AnimatedSprite("/ss_powerups.png", 6);
                        GameState.spriteMisc5.initStatePool(16);
                        GameState.spriteMisc5.setPlayMode(AnimatedSprite.MODE_FROZEN);
                    } catch (Exception e) {}
                    break;

                case 24:
                    try {
                        GameState.spriteMisc6 = new AnimatedSprite("/ss_SpaceshipEnemy1.png", 4);
                        GameState.spriteMisc6.initStatePool(16);
                        GameState.spriteMisc6.setAnimDelay(100);
                        GameState.spriteMisc7 = new AnimatedSprite("/ss_SpaceshipEnemy2.png", 4);
                        GameState.spriteMisc7.initStatePool(16);
                        GameState.spriteMisc7.setAnimDelay(100);
                    } catch (Exception e) {}
                    break;

                case 25:
                    try {
                        GameState.spriteEffect8 = new AnimatedSprite("/ss_dragonhand.png", 1);
                        GameState.spriteEffect8.setAnimDelay(100);
                        GameState.spriteEffect8.animComplete = true;
                    } catch (Exception exception4) {
                        exception4.printStackTrace();
                    }
                    break;

                case 26:
                    try {
                        GameState.spriteEffect9 = new AnimatedSprite("/ss_dragonhead.png", 2);
                        GameState.spriteEffect9.setAnimDelay(100);
                        GameState.spriteEffect9.setFrameSequence(new int[]{0, 1, 1, 1, 0});
                        GameState.spriteEffect9.setPlayMode(AnimatedSprite.MODE_ONCE);
                        GameState.spriteEffect9.animComplete = true;
                    } catch (Exception e) {}
                    break;

                case 27:
                    try {
                        GameState.spriteEffect10 = new AnimatedSprite("/ss_dragontail.png", 1);
                        GameState.spriteEffect10.setAnimDelay(100);
                        GameState.spriteEffect10.setPlayMode(AnimatedSprite.MODE_FROZEN);
                    } catch (Exception e) {}
                    break;

                case 28:
                    try {
                        GameState.spriteMisc1 = new AnimatedSprite("/ss_dragonwing.png", 2);
                        GameState.spriteMisc1.setAnimDelay(100);
                        GameState.spriteMisc1.setFrameSequence(new int[]{0, 1, 1, 0, 1, 0, 0, 1, 0, 1, 0});
                        GameState.spriteMisc1.setPlayMode(AnimatedSprite.MODE_ONCE);
                        GameState.spriteMisc1.animComplete = true;
                    } catch (Exception e) {}
                    break;

                case 29:
                    try {
                        GameState.bgImage2 = Image.createImage("/info.png");
                    } catch (Exception e) {}
                    break;

                case 30:
                    try {
                        GameState.spriteMisc8 = new AnimatedSprite("/ss_Limpet.png", 5);
                        GameState.spriteMisc8.initStatePool(16);
                        GameState.spriteMisc8.setPlayMode(AnimatedSprite.MODE_FROZEN);
                    } catch (Exception e) {}
                    break;

                case 31:
                    try {
                        GameState.spriteMisc9 = new AnimatedSprite("/ss_Fly.png", 2);
                        GameState.spriteMisc9.initStatePool(24);
                        GameState.spriteMisc9.setAnimDelay(100);
                        GameState.spriteMisc10 = new AnimatedSprite("/ss_Mine.png", 4);
                        GameState.spriteMisc10.initStatePool(24);
                        GameState.spriteMisc10.setAnimDelay(100);
                    } catch (Exception e) {}
                    break;

                case 32:
                    try {
                        GameState.spriteMisc2 = new AnimatedSprite("/ss_RailBossEngine.png", 1);
                        GameState.spriteMisc2.setPlayMode(AnimatedSprite.MODE_FROZEN);
                    } catch (Exception e) {}
                    break;

                case 33:
                    try {
                        GameState.spriteMisc3 = new AnimatedSprite("/ss_RailBossTurret.png", 1);
                        GameState.spriteMisc3.setPlayMode(AnimatedSprite.MODE_FROZEN);
                    } catch (Exception e) {}
                    break;

                case 34:
                    try {
                        GameState.spriteMisc4 = new AnimatedSprite("/sf_themachine.png", 1);
                        GameState.spriteMisc4.setPlayMode(AnimatedSprite.MODE_FROZEN);
                        GameState.spriteMisc4.initStatePool(2);
                    } catch (Exception e) {}
                    break;

                case 35:
                    try {
                        GameState.worldMapImage = Image.createImage("/numbers.png");
                        GameState.titleImage = Image.createImage("/music.png");
                    } catch (Exception e) {}
                    break;

                // Registration uses the sprites built in steps 7, 11, 12, 13, 14 and 16 and the
                // pool from step 16, which is why it comes after all of them. Slots 1, 5, 6, 7 and
                // 8 reuse spriteBoss with different third arguments, the frame table lists slots 5
                // to 8 registered just above, and slot numbers skip values such as 3, 9 and 11.
                case 36:
                    try {
                        GameState.fontSprite = new AnimatedSprite("/campaignIcons.png", 7);
                        GameState.fontSprite.setPlayMode(AnimatedSprite.MODE_FROZEN);
                        GameState.spriteEffect6 = new AnimatedSprite("/ss_shipdrone.png", 1);
                        GameState.spriteEffect6.setPlayMode(AnimatedSprite.MODE_FROZEN);
                        GameState.spritePool.setReplaceType(0);
                        GameState.spritePool.registerSprite(0, GameState.spriteUI, 0);
                        GameState.spritePool.registerSprite(1, GameState.spriteBoss, 0x40b);
                        GameState.spritePool.registerSprite(2, GameState.spriteBossArm, 1034);
                        GameState.spritePool.registerSprite(4, GameState.spriteBossArm, 0xc0a);
                        GameState.spritePool.registerSprite(5, GameState.spriteBoss, 1051);
                        GameState.spritePool.registerSprite(6, GameState.spriteBoss, 1179);
                        GameState.spritePool.registerSprite(7, GameState.spriteBoss, 1307);
                        GameState.spritePool.registerSprite(8, GameState.spriteBoss, 1435);
                        GameState.spritePool.setFrameTable(new int[]{5, 6, 7, 8});
                        GameState.spritePool.registerSprite(10, GameState.spriteBossArm, 1038);
                        GameState.spritePool.registerSprite(15, GameState.spriteBullet, 0x40b);
                        GameState.spritePool.registerSprite(16, GameState.spriteBullet, 1067);
                        GameState.spritePool.registerSprite(17, GameState.spriteBullet, 1227);
                        GameState.spritePool.registerSprite(18, GameState.spriteBullet, 1259);
                        GameState.spritePool.registerSprite(19, GameState.spriteBullet, 1355);
                        GameState.spritePool.registerSprite(20, GameState.spriteBullet, 1387);
                        GameState.spritePool.registerSprite(21, GameState.spriteBullet, 1483);
                        GameState.spritePool.registerSprite(22, GameState.spriteBullet, 1515);
                        GameState.spritePool.registerSprite(25, GameState.spriteExplosion, 0x40b);
                        GameState.spritePool.registerSprite(32, GameState.spriteHud, 0);
                        GameState.spritePool.registerSprite(33, GameState.spriteText, 0);
                        GameState.spritePool.registerSprite(34, GameState.spriteCollectible, 8);
                        GameState.spritePool.registerSprite(44, GameState.spriteCollectible, 40);
                        GameState.spritePool.registerSprite(36, GameState.spritePowerUp, 8);
                        GameState.spritePool.registerSprite(37, GameState.spritePlatform, 8);
                        GameState.spritePool.registerSprite(40, GameState.spriteBackground, 8);
                        GameState.spritePool.registerSprite(38, GameState.spriteTile, 8);
                        GameState.spritePool.registerSprite(42, GameState.spriteTile, 8);
                    } catch (Exception e) {}
                    break;

                // Steps 37 to 41 each call loadLanguage once, reading chunks 0 to 4 in turn, so
                // string loading is spread over five calls instead of one.
                case 37:
                    try {
                        loadLanguage();
                    } catch (Exception e) {}
                    break;

                case 38:
                    try {
                        loadLanguage();
                    } catch (Exception e) {}
                    break;

                case 39:
                    try {
                        loadLanguage();
                    } catch (Exception e) {}
                    break;

                case 40:
                    try {
                        loadLanguage();
                    } catch (Exception e) {}
                    break;

                case 41:
                    try {
                        loadLanguage();
                    } catch (Exception e) {}
                    break;
            }
            // progress is written before loadStep advances: the step-0 call reports 0 and the
            // step-49 call reports 98.
            try {
                progress = loadStep * 2;
            } catch (Exception exception5) {}
            loadStep++;
            // Completion is tied to 50 calls: steps 42 to 49 have no case, so those eight calls
            // only move progress from 84 to 98.
            if (loadStep == 50) {
                loadingDone = true;
            }
            loading = false;
        }
    }

    /**
     * Reads a big-endian binary file: a byte count, trigger records, then four ints describing the
     * player start. Each trigger record is a condition type byte with its payload followed by an
     * action type byte with its payload, and each finished GameTrigger goes to
     * GameState.triggerRegistry. Returns false if any read or call throws an Exception; triggers
     * added before that point stay registered and the camera pan target is not set.
     */
    public boolean loadExtended(String extFile) {

        try {
            InputStream extStream = getClass().getResourceAsStream(extFile);
            DataInputStream dataStream = new DataInputStream(extStream);
            // readByte is signed, so a stored count above 127 comes back negative and the loop
            // body never runs. The loop starts ci at 1: with a count of 4, passes run for ci 1, 2
            // and 3, reading three records.
            byte chunkCount = dataStream.readByte();
            for (int ci = 1; ci < chunkCount; ci++) {
                // A fresh GameTrigger is made per record and left in GameState.startTrigger; after
                // the loop that field holds the last one read.
                GameState.startTrigger = new GameTrigger();
                int conditionType = 0;
                conditionType = dataStream.readByte();
                // Type 1 reads one byte for vibrate, type 2 one long for initGame, and every other
                // value, 0 included, reads four shorts for a position condition.
                switch (conditionType) {

                    default:
                        // Java evaluates arguments left to right, so the four shorts are taken
                        // from the file in parameter order.
                        GameState.startTrigger.addPositionCondition(dataStream.readShort(), dataStream.readShort(), dataStream.readShort(), dataStream.readShort());
                        break;

                    case 1:
                        GameState.startTrigger.vibrate(dataStream.readByte());
                        break;

                    case 2:
                        GameState.startTrigger.initGame(dataStream.readLong());
                        break;
                }
                byte actionType = dataStream.readByte();
                // Action payloads: 0 is an object spawn list, 1 a tile list, 2, 10, 12, 13 and 14
                // carry one int, 11 carries two, and any other type carries nothing.
                switch (actionType) {

                    case 0:
                        // The count is a signed byte: 0 gives empty arrays, and a stored value
                        // above 127 becomes negative, so the array allocation throws and the
                        // method returns false.
                        byte objectCount = dataStream.readByte();
                        int[] objectTypes = new int[objectCount];
                        int[] objectX = new int[objectCount];
                        int[] objectY = new int[objectCount];
                        int[] objectState = new int[objectCount];
                        int[] initDirection = new int[objectCount];
                        int[] initSpeed = new int[objectCount];
                        // Each object is 11 bytes: type byte, x short, y short, state int,
                        // direction byte and speed byte, read into parallel arrays indexed by oi.
                        for (int oi = 0; oi < objectCount; oi++) {
                            objectTypes[oi] = dataStream.readByte();
                            objectX[oi] = dataStream.readShort();
                            objectY[oi] = dataStream.readShort();
                            objectState[oi] = dataStream.readInt();
                            initDirection[oi] = dataStream.readByte();
                            initSpeed[oi] = dataStream.readByte();
                        }
                        GameState.startTrigger.setSpawnAction(objectTypes, objectX, objectY, objectState, initDirection, initSpeed);
                        break;

                    case 1:
                        // Same signed-byte count rule as the spawn list; each tile entry is 5
                        // bytes, an x short, a y short and a value byte.
                        int tileCount = dataStream.readByte();
                        int[] tileX = new int[tileCount];
                        int[] tileY = new int[tileCount];
                        int[] tileValue = new int[tileCount];
                        for (int ti = 0; ti < tileCount; ti++) {
                            tileX[ti] = dataStream.readShort();
                            tileY[ti] = dataStream.readShort();
                            tileValue[ti] = dataStream.readByte();
                        }
                        GameState.startTrigger.setTileAction(tileX, tileY, tileValue);
                        break;

                    case 2:
                    case 10:
                    case 12:
                    case 13:
                    case 14:
                        // The action type is passed on unchanged, so one setRawAction call serves
                        // all five of these types.
                        GameState.startTrigger.setRawAction(actionType, new int[]{dataStream.readInt()});
                        break;

                    case 11:
                        int val = dataStream.readInt();
                        int val2 = dataStream.readInt();
                        GameState.startTrigger.setRawAction(actionType, new int[]{val, val2});
                        break;

                    default:
                        // No bytes are read for unlisted action types; setRawAction still receives
                        // a one-element array, whose entry is 0.
                        GameState.startTrigger.setRawAction(actionType, new int[1]);
                        break;
                }
                // Each record is added to the registry as soon as it is complete, so a later
                // failure does not remove earlier ones.
                GameState.triggerRegistry.addTrigger(GameState.startTrigger);
            }
            int playerX = 0;
            int playerY = 0;
            int hexCount = 0;
            int oiTemp = 0;
            // The trailer is four big-endian ints: player x, player y, a value passed through to
            // spawnEntity as its last argument, and a start mode.
            playerX = dataStream.readInt();
            playerY = dataStream.readInt();
            hexCount = dataStream.readInt();
            oiTemp = dataStream.readInt();
            // The start mode picks the entity type and the initial held-input flags. Example: mode
            // 2 spawns type 261 with only leftHeld set; mode 1 spawns type 256 with only jumpHeld
            // set; mode 0 spawns type 256 with all three flags cleared.
            switch (oiTemp) {

                // Any other mode value is used directly as the entity type, and the held-input
                // flags keep whatever values they had.
                default:
                    break;

                case 0:
                    oiTemp = 256;
                    GameState.jumpHeld = false;
                    GameState.rightHeld = false;
                    GameState.leftHeld = false;
                    break;

                case 1:
                    oiTemp = 256;
                    GameState.jumpHeld = true;
                    GameState.rightHeld = false;
                    GameState.leftHeld = false;
                    break;

                case 2:
                    oiTemp = 261;
                    GameState.jumpHeld = false;
                    GameState.rightHeld = false;
                    GameState.leftHeld = true;
                    break;
            }
            // The same id, 828758, is passed here and to focusOnEntity on the next line; the two
            // calls must use the same id.
            GameState.entityManager.spawnEntity(oiTemp, playerX, playerY, 828758, hexCount);
            GameState.camera.focusOnEntity(828758);
            GameState.player.startAction();
        } catch (Exception e) {
            System.out.println("Extended data load failed!");
            return false;
        }

        // Reached only when every read and call above succeeded.
        GameState.camera.setPanTarget(1, 1, 3072, 1536);
        return true;
    }

    /**
     * Rebuilds GameState.tileData from a big-endian level file: a short command count, then that
     * many commands, each a type byte followed by byte operands made non-negative with Math.abs.
     * When parsing ends, postProcess rewrites tiles with world-specific rules and loadWorld makes
     * sure that world's tileset is loaded. An exception stops the parse at the failing command,
     * prints its index and skips both postProcess and loadWorld, leaving the commands already
     * drawn in the grid.
     */
    public void loadLevel(String levelFile, int worldID) {
        try {
            InputStream levelstream = getClass().getResourceAsStream(levelFile);
            DataInputStream levelData = new DataInputStream(levelstream);
            // Set to -1 so that a failure before the command count has been read prints -1.
            entryIndex = -1;
            // Clears columns 0 to 255 and rows 0 to 63 to 0 before drawing, so tiles from an
            // earlier level do not carry over.
            for (int x = 0; x < 256; x++) {
                for (int y = 0; y < 64; y++) {
                    GameState.tileData[x][y] = 0;
                }
            }
            short commandCount = levelData.readShort();
            entryIndex = 0;
            int blockType = 0;
            int cmdX = 0;
            int cmdY = 0;
            int cmdMidX = 0;
            int cmdMidY = 0;
            int cmdX2 = 0;
            int cmdY2 = 0;
            int cmdValue = 0;
            int cmdMidValue = 0;
            int cmdFillMode = 0;
            // Each pass consumes exactly one type byte plus that type's operands, so the file
            // layout must match the operand counts below.
            while (entryIndex < commandCount) {
                blockType = levelData.readByte();
                switch (blockType) {

                    // Types 1 (block) and 2 (circle) share a 6-byte layout: x, y, x2, y2, tile and
                    // alternate tile.
                    case 1:
                    case 2:
                        // readByte is signed and Math.abs folds negatives back: a stored 0xF0
                        // reads as -16 and becomes 16, so every operand lands in 0 to 128.
                        cmdX = Math.abs(levelData.readByte());
                        cmdY = Math.abs(levelData.readByte());
                        cmdX2 = Math.abs(levelData.readByte());
                        cmdY2 = Math.abs(levelData.readByte());
                        cmdValue = Math.abs(levelData.readByte());
                        cmdFillMode = Math.abs(levelData.readByte());
                        applyCommand(blockType, cmdX, cmdY, 0, 0, cmdX2, cmdY2, cmdValue, 0, cmdFillMode);
                        break;

                    // Type 3 (column) is 6 bytes: x, start y, end y, end tile, middle tile and
                    // start tile; no x2 is read.
                    case 3:
                        cmdX = Math.abs(levelData.readByte());
                        cmdY = Math.abs(levelData.readByte());
                        cmdY2 = Math.abs(levelData.readByte());
                        cmdValue = Math.abs(levelData.readByte());
                        cmdMidValue = Math.abs(levelData.readByte());
                        cmdFillMode = Math.abs(levelData.readByte());
                        applyCommand(blockType, cmdX, cmdY, 0, 0, 0, cmdY2, cmdValue, cmdMidValue, cmdFillMode);
                        break;

                    // Type 4 (triangle) is 8 bytes: three vertices as x,y pairs, then tile and
                    // alternate tile.
                    case 4:
                        cmdX = Math.abs(levelData.readByte());
                        cmdY = Math.abs(levelData.readByte());
                        cmdMidX = Math.abs(levelData.readByte());
                        cmdMidY = Math.abs(levelData.readByte());
                        cmdX2 = Math.abs(levelData.readByte());
                        cmdY2 = Math.abs(levelData.readByte());
                        cmdValue = Math.abs(levelData.readByte());
                        cmdFillMode = Math.abs(levelData.readByte());
                        applyCommand(blockType, cmdX, cmdY, cmdMidX, cmdMidY, cmdX2, cmdY2, cmdValue, 0, cmdFillMode);
                        break;

                    // Type 5 (single tile) is 3 bytes: x, y and tile.
                    case 5:
                        cmdX = Math.abs(levelData.readByte());
                        cmdY = Math.abs(levelData.readByte());
                        cmdValue = Math.abs(levelData.readByte());
                        applyCommand(blockType, cmdX, cmdY, 0, 0, 0, 0, cmdValue, 0, 0);
                        break;
                }
                // An unknown type reads no operands but still counts as a command, so the next
                // byte is taken as the next command's type.
                entryIndex++;
            }
            // postProcess runs on the finished grid first, then loadWorld loads the tileset for
            // worldID, reusing it when it is already current.
            postProcess(worldID);
            loadWorld(worldID);
        } catch (Exception e) {
            System.out.println("LOAD BORKED!" + entryIndex);
            e.printStackTrace();
        }
        return;
    }

    /**
     * Loads the tileset image, parallax image and HudDisplay for a world, or, when that world is
     * already current, keeps them and only rebuilds the HUD notification list. currentWorld
     * records which world's images are in place.
     */
    private void loadWorld(int pWorldID) {
        if (currentWorld != pWorldID) {
            retryCount = 0;
            // Up to retryLimit (3) attempts: each drops the old references, runs the garbage
            // collector and pauses, then creates the new objects; an exception counts as a failed
            // attempt and the loop tries again with a longer pause.
            while (currentWorld != pWorldID && retryCount < retryLimit) {
                try {
                    // The old images and HUD are released before the new ones are created so that
                    // the collector can reclaim them; otherwise both worlds' images would be
                    // referenced at once.
                    GameState.bgImage1 = null;
                    GameState.spriteSheetImage1 = null;
                    HudDisplay.bgLayer1 = null;
                    HudDisplay.bgLayer2 = null;
                    HudDisplay.bgLayer3 = null;
                    GameState.hud = null;
                    // The pauses total 1000 ms on the first attempt, then 1500 and 2000 ms,
                    // because the second sleep grows by 500 ms per retry.
                    System.gc();
                    try {
                        Thread.sleep(500);
                    } catch (Exception exception) {
                    }
                    System.gc();
                    try {
                        Thread.sleep(500 + retryCount * 500);
                    } catch (Exception exception1) {
                    }
                    GameState.FLAG_ALL = 0xffff;
                    // Only IDs 0 to 3 have a case; each case ends by setting currentWorld, which
                    // is what ends the loop.
                    switch (pWorldID) {

                        case 0:
                            GameState.bgImage1 = Image.createImage("/tiles_ACADEMY.png");
                            GameState.spriteSheetImage1 = Image.createImage("/parallaxtile.png");
                            GameState.hud = new HudDisplay(128, 64, 7, 7, 24, 24, 29, 105, 200);
                            GameState.hud.bossHealth = 0x60b8d;
                            GameState.spriteCount = 3;
                            GameState.hud.resetNotifications();
                            GameState.hud.addNotification(0x39, new int[]{0x39, 0x3a, 0x3b}, 500L);
                            GameState.hud.addNotification(0x3c, new int[]{0x3c, 0x3d, 0x3e}, 500L);
                            GameState.hud.addNotification(0x3f, new int[]{0x3f, 0x40, 0x41}, 500L);
                            GameState.hud.addNotification(0x42, new int[]{0x42, 0x43, 0x44}, 500L);
                            GameState.hud.addNotification(0x21, new int[]{0x21, 0x22, 0x23}, 50L);
                            GameState.hud.addNotification(0x29, new int[]{0x29, 0x2a, 0x2b}, 100L);
                            GameState.hud.addNotification(0x31, new int[]{0x31, 0x32, 0x33}, 100L);
                            GameState.hud.clearEffects();
                            GameState.hud.setTextDuration(3000);
                            GameState.hud.setScroll(7, 12, -20, 36, 0, -8);
                            GameState.GRAVITY = -4;
                            GameState.TERMINAL_VELOCITY = -1;
                            GameState.SPRITE_ID_A = 121;
                            GameState.SPRITE_ID_B = 122;
                            GameState.hud.setMapEntry(1, 1, 0);
                            GameState.hud.setMapEntry(2, -1, 24);
                            GameState.hud.setMapIndex(9, 1);
                            GameState.hud.setMapIndex(10, 2);
                            // currentWorld is set only after every object of the case has been
                            // created, so an exception part-way through leaves it unchanged and
                            // the while loop tries again.
                            currentWorld = 0;
                            break;

                        case 1:
                            GameState.bgImage1 = Image.createImage("/tiles_DESERT.png");
                            GameState.spriteSheetImage1 = Image.createImage("/parallaxtileDesert.png");
                            GameState.hud = new HudDisplay(128, 64, 7, 7, 24, 24, 41, 100, 200);
                            GameState.spriteCount = 1;
                            GameState.hud.resetNotifications();
                            GameState.hud.addNotification(0x29, new int[]{0x29, 0x2a, 0x2b}, 50L);
                            GameState.hud.addNotification(0x31, new int[]{0x31, 0x32, 0x33}, 76L);
                            GameState.hud.addNotification(0x39, new int[]{0x39, 0x3a, 0x3b}, 50L);
                            GameState.hud.addNotification(0x2c, new int[]{0x2c, 0x2d, 0x2e}, 50L);
                            GameState.hud.addNotification(0x34, new int[]{0x34, 0x35, 0x36}, 83L);
                            GameState.hud.addNotification(0x35, new int[]{0x35, 0x36, 0x34}, 50L);
                            GameState.hud.addNotification(0x36, new int[]{0x36, 0x34, 0x35}, 50L);
                            GameState.hud.addNotification(0x3c, new int[]{0x3c, 0x3d, 0x3e}, 50L);
                            GameState.hud.clearEffects();
                            GameState.hud.setTextDuration(3000);
                            GameState.hud.setScroll(7, 36, 12, 34, 8, 0);
                            GameState.hud.setScroll(8, -12, 12, 44, -8, 0);
                            GameState.hud.setScroll(15, 12, -20, 36, 0, -8);
                            GameState.hud.setScroll(16, 14, -6, 42, 0, 0);
                            GameState.hud.setScroll(31, 12, -12, 40, 0, 0);
                            GameState.GRAVITY = -8;
                            GameState.TERMINAL_VELOCITY = -1;
                            GameState.SPRITE_ID_A = 1000;
                            GameState.SPRITE_ID_B = 1001;
                            GameState.hud.setMapEntry(1, 1, 0);
                            GameState.hud.setMapEntry(2, -1, 24);
                            GameState.hud.setMapIndex(1, 1);
                            GameState.hud.setMapIndex(6, 2);
                            currentWorld = 1;
                            break;

                        case 2:
                            GameState.bgImage1 = Image.createImage("/tiles_INDUSTRIAL.png");
                            GameState.spriteSheetImage1 = Image.createImage("/parallaxtileIndustrial.png");
                            GameState.hud = new HudDisplay(128, 64, 7, 7, 24, 24, 49, 121, 200);
                            GameState.spriteCount = 3;
                            GameState.hud.resetNotifications();
                            GameState.hud.addNotification(0x41, new int[]{0x41, 0x42, 0x43, 0x44, 0x45, 0x46}, 50L);
                            GameState.hud.addNotification(0x49, new int[]{0x49, 0x4b, 0x4d, 0x4f}, 50L);
                            GameState.hud.addNotification(0x4a, new int[]{0x4a, 0x4c, 0x4e, 0x50}, 50L);
                            GameState.hud.addNotification(0x51, new int[]{0x51, 0x53, 0x55, 0x57}, 50L);
                            GameState.hud.addNotification(0x52, new int[]{0x52, 0x54, 0x56, 0x58}, 50L);
                            GameState.hud.addNotification(0x59, new int[]{0x59, 0x5a, 0x5b, 0, 0, 0x5b, 0x5b, 0x5a, 0x5a}, 150L);
                            GameState.hud.addNotification(0x61, new int[]{0x61, 0x62, 0x63, 0x64, 0x64, 0x63, 0x63, 0x62, 0x62}, 150L);
                            GameState.hud.clearEffects();
                            GameState.hud.setTextDuration(3000);
                            GameState.hud.setScroll(-7, 12, 12, 33, 0, 0);
                            GameState.GRAVITY = -1;
                            GameState.TERMINAL_VELOCITY = -1;
                            GameState.SPRITE_ID_A = 1000;
                            GameState.SPRITE_ID_B = 1001;
                            currentWorld = 2;
                            break;

                        case 3:
                            GameState.bgImage1 = Image.createImage("/tiles_WATERWORLD.png");
                            GameState.spriteSheetImage1 = Image.createImage("/parallaxtileWater.png");
                            GameState.hud = new HudDisplay(128, 64, 7, 7, 24, 24, 41, 97, 200);
                            GameState.hud.bossHealth = 0x60b8d;
                            GameState.spriteCount = 2;
                            GameState.hud.resetNotifications();
                            GameState.hud.addNotification(0x34, new int[]{0x34, 0x35, 0x36}, 50L);
                            GameState.hud.addNotification(0x35, new int[]{0x35, 0x36, 0x34}, 50L);
                            GameState.hud.addNotification(0x36, new int[]{0x36, 0x34, 0x35}, 50L);
                            GameState.hud.addNotification(0x2c, new int[]{0x2c, 0x2d, 0x2e}, 50L);
                            GameState.hud.addNotification(0x3c, new int[]{0x3c, 0x3d, 0x3e}, 50L);
                            GameState.hud.addNotification(0x31, new int[]{0x31, 0x32, 0x33}, 150L);
                            GameState.hud.addNotification(0x32, new int[]{0x32, 0x33, 0x31}, 150L);
                            GameState.hud.addNotification(0x33, new int[]{0x33, 0x31, 0x32}, 150L);
                            GameState.hud.addNotification(0x51, new int[]{0x51, 0x52, 0x53, 0x52}, 250L);
                            GameState.hud.addNotification(0x54, new int[]{0x54, 0x55, 0x56}, 100L);
                            GameState.hud.clearEffects();
                            GameState.hud.setTextDuration(3000);
                            GameState.hud.setScroll(23, 36, 12, 34, 8, 0);
                            GameState.hud.setScroll(24, -12, 12, 44, -8, 0);
                            GameState.hud.setScroll(31, 12, -20, 36, 0, -8);
                            GameState.GRAVITY = 1000;
                            GameState.TERMINAL_VELOCITY = 1001;
                            GameState.SPRITE_ID_A = 1000;
                            GameState.SPRITE_ID_B = 1001;
                            GameState.hud.setMapEntry(1, 1, 0);
                            GameState.hud.setMapEntry(2, -1, 24);
                            GameState.hud.setMapIndex(1, 1);
                            GameState.hud.setMapIndex(6, 2);
                            currentWorld = 3;
                            break;
                    }

                } catch (Exception e) {
                    // retryCount rises only on a caught exception; an attempt that completes sets
                    // currentWorld instead.
                    retryCount++;
                    System.gc();
                }

            }

            // Reached when all three attempts threw; soundEnabled is set to true and currentWorld
            // still holds the previous value.
            if (retryCount >= retryLimit) {
                GameState.soundEnabled = true;
            }
        } else {

            // Same world: the existing images and HudDisplay are kept and only the notification
            // list is rebuilt. These lists repeat the ones in the loading branch above, so a
            // change to a world's notifications has to be made in both places.
            GameState.hud.resetNotifications();
            switch (pWorldID) {

                case 0:
                    GameState.hud.addNotification(0x39, new int[]{0x39, 0x3a, 0x3b}, 500L);
                    GameState.hud.addNotification(0x3c, new int[]{0x3c, 0x3d, 0x3e}, 500L);
                    GameState.hud.addNotification(0x3f, new int[]{0x3f, 0x40, 0x41}, 500L);
                    GameState.hud.addNotification(0x42, new int[]{0x42, 0x43, 0x44}, 500L);
                    GameState.hud.addNotification(0x21, new int[]{0x21, 0x22, 0x23}, 50L);
                    GameState.hud.addNotification(0x29, new int[]{0x29, 0x2a, 0x2b}, 100L);
                    GameState.hud.addNotification(0x31, new int[]{0x31, 0x32, 0x33}, 100L);
                    break;

                case 1:
                    GameState.hud.addNotification(0x29, new int[]{0x29, 0x2a, 0x2b}, 50L);
                    GameState.hud.addNotification(0x31, new int[]{0x31, 0x32, 0x33}, 76L);
                    GameState.hud.addNotification(0x39, new int[]{0x39, 0x3a, 0x3b}, 50L);
                    GameState.hud.addNotification(0x2c, new int[]{0x2c, 0x2d, 0x2e}, 50L);
                    GameState.hud.addNotification(0x34, new int[]{0x34, 0x35, 0x36}, 83L);
                    GameState.hud.addNotification(0x35, new int[]{0x35, 0x36, 0x34}, 50L);
                    GameState.hud.addNotification(0x36, new int[]{0x36, 0x34, 0x35}, 50L);
                    GameState.hud.addNotification(0x3c, new int[]{0x3c, 0x3d, 0x3e}, 50L);
                    break;

                case 2:
                    GameState.hud.addNotification(0x41, new int[]{0x41, 0x42, 0x43, 0x44, 0x45, 0x46}, 50L);
                    GameState.hud.addNotification(0x49, new int[]{0x49, 0x4b, 0x4d, 0x4f}, 50L);
                    GameState.hud.addNotification(0x4a, new int[]{0x4a, 0x4c, 0x4e, 0x50}, 50L);
                    GameState.hud.addNotification(0x51, new int[]{0x51, 0x53, 0x55, 0x57}, 50L);
                    GameState.hud.addNotification(0x52, new int[]{0x52, 0x54, 0x56, 0x58}, 50L);
                    GameState.hud.addNotification(0x59, new int[]{0x59, 0x5a, 0x5b, 0, 0, 0x5b, 0x5b, 0x5a, 0x5a}, 150L);
                    GameState.hud.addNotification(0x61, new int[]{0x61, 0x62, 0x63, 0x64, 0x64, 0x63, 0x63, 0x62, 0x62}, 150L);
                    break;

                case 3:
                    GameState.hud.addNotification(0x34, new int[]{0x34, 0x35, 0x36}, 50L);
                    GameState.hud.addNotification(0x35, new int[]{0x35, 0x36, 0x34}, 50L);
                    GameState.hud.addNotification(0x36, new int[]{0x36, 0x34, 0x35}, 50L);
                    GameState.hud.addNotification(0x2c, new int[]{0x2c, 0x2d, 0x2e}, 50L);
                    GameState.hud.addNotification(0x3c, new int[]{0x3c, 0x3d, 0x3e}, 50L);
                    GameState.hud.addNotification(0x31, new int[]{0x31, 0x32, 0x33}, 150L);
                    GameState.hud.addNotification(0x32, new int[]{0x32, 0x33, 0x31}, 150L);
                    GameState.hud.addNotification(0x33, new int[]{0x33, 0x31, 0x32}, 150L);
                    GameState.hud.addNotification(0x51, new int[]{0x51, 0x52, 0x53, 0x52}, 250L);
                    GameState.hud.addNotification(0x54, new int[]{0x54, 0x55, 0x56}, 100L);
                    break;
            }
        }
        return;
    }

    /**
     * Writes one cell with no bounds check; with the grid at 256 by 64, an x above 255 or a y
     * above 63 throws ArrayIndexOutOfBoundsException, which ends loadLevel's parse at that
     * command.
     */
    private void setTile(int x, int y, int tileType) {
        GameState.tileData[x][y] = (short) tileType;
    }

    /**
     * Fills the inclusive rectangle row by row through fillRow, so the two tiles alternate in
     * fillRow's pattern; a reversed rectangle draws nothing rather than being swapped. Example:
     * (2,3) to (4,5) fills three rows of three cells.
     */
    private void fillBlock(int blockX, int blockY, int blockX2, int blockY2, int tileA, int tileB) {
        if (blockX > blockX2 || blockY > blockY2) {
            return;
        }
        for (int y = blockY; y < blockY2 + 1; y++) {
            fillRow(blockX, blockX2, y, tileA, tileB);
        }

    }

    /**
     * Draws a vertical run at colX: every cell gets midTile, then the lower end (larger y) gets
     * endTile and the upper end gets startTile. Example: rows 5 to 8 give startTile at 5, midTile
     * at 6 and 7, and endTile at 8.
     */
    private void setColumn(int colX, int colstartY, int colendY, int endTile, int midTile, int startTile) {
        // Reversed ends are swapped, so the upper end receives startTile whichever order the
        // command gave.
        if (colstartY > colendY) {
            swapTemp = colstartY;
            colstartY = colendY;
            colendY = swapTemp;
        }
        // Out-of-range runs are dropped whole, not clipped; column 0 is rejected as well as
        // columns past 255.
        if (colstartY < 0 || colendY >= 64 || colendY < 0 || colstartY >= 64 || colX <= 0 || colX >= 256) {
            return;
        }
        for (int y = colstartY; y <= colendY; y++) {
            GameState.tileData[colX][y] = (short) midTile;
        }

        // The end cells are written after the middle loop and startTile last, so a one-cell run,
        // with start equal to end, ends up holding startTile.
        GameState.tileData[colX][colendY] = (short) endTile;
        GameState.tileData[colX][colstartY] = (short) startTile;
    }

    // Fills one row, alternating the two tiles in a checkerboard pattern.
    private void fillRow(int rowstartX, int rowendX, int rowY, int tileA, int tileB) {
        // Reversed spans are swapped, which lets callers such as plotCircle pass the right end
        // first.
        if (rowstartX > rowendX) {
            swapTemp2 = rowstartX;
            rowstartX = rowendX;
            rowendX = swapTemp2;
        }
        // Rows outside 0 to 63 and spans wholly right of the grid are dropped; a span whose right
        // end is at column 0 or further left is also dropped.
        if (rowY < 0 || rowY >= 64 || rowstartX >= 256 || rowendX <= 0) {
            return;
        }
        // Spans that cross an edge are clipped to columns 0 to 255 rather than rejected.
        if (rowstartX < 0) {
            rowstartX = 0;
        }
        if (rowendX > 255) {
            rowendX = 255;
        }
        for (int x = rowstartX; x <= rowendX; x++) {
            // The tile depends on the parity of x + y: even gives tileA, odd gives tileB. Example:
            // row 2, column 4 gives tileA; row 3, column 4 gives tileB. When both tiles are equal
            // the result is a solid fill.
            if ((rowY & 1) == 0) {
                if ((x & 1) == 0) {
                    GameState.tileData[x][rowY] = (short) tileA;
                } else {
                    GameState.tileData[x][rowY] = (short) tileB;
                }
                continue;
            }
            if ((x & 1) == 0) {
                GameState.tileData[x][rowY] = (short) tileB;
            } else {
                GameState.tileData[x][rowY] = (short) tileA;
            }
        }
    }

    /**
     * Draws a filled disk of tiles using integer midpoint-circle stepping over one octant;
     * plotCircle mirrors each step into horizontal spans. Radius 0 gives a single tile at the
     * centre.
     */
    private void drawCircle(int centreX, int centreY, int radius, int tileA, int tileB) {
        // The initial decision value is (5 - 4r) / 4, rounded down by the arithmetic shift.
        // Example: radius 3 gives (5 - 12) >> 2 = -2.
        int dpad2 = (5 - (radius << 2)) >> 2;
        int cx = 0;
        int cy = radius;
        plotCircle(centreX, centreY, cx, cy, tileA, tileB);
        // Trace for radius 3: (0,3) is plotted first; cx becomes 1 and d, being -2, rises to 1 and
        // (1,3) is plotted; cx becomes 2 and d, being 1, makes cy drop to 2 and d rise to 2, and
        // (2,2) is plotted; cx is then no longer below cy and the loop ends.
        while (cx < cy) {
            cx++;
            if (dpad2 < 0) {
                dpad2 += (cx << 1) + 1;
            } else {
                cy--;
                dpad2 += 3 * (cx - cy) + 1;
            }
            plotCircle(centreX, centreY, cx, cy, tileA, tileB);
        }
    }

    /**
     * Turns one octant point into horizontal spans across the disk. For radius 3 the points (0,3),
     * (1,3) and (2,2) give the centre row and rows ±1 a width of 7, rows ±2 a width of 5 and rows
     * ±3 a width of 3.
     */
    void plotCircle(int centreX, int centreY, int relX, int relY, int tileA, int tileB) {
        // relX is 0 only for the first point; that call fills the centre row out to the radius.
        if (relX == 0) {
            fillRow(centreX + relY, centreX - relY, centreY, tileA, tileB);
            return;
        }
        // On the diagonal the two mirrored pairs coincide, so only the two rows at ±relY are
        // filled.
        if (relX == relY) {
            fillRow(centreX + relX, centreX - relX, centreY + relY, tileA, tileB);
            fillRow(centreX + relX, centreX - relX, centreY - relY, tileA, tileB);
            return;
        }
        // Off the diagonal, four rows are filled: rows ±relY with half-width relX and rows ±relX
        // with half-width relY. A point with relX above relY draws nothing.
        if (relX < relY) {
            fillRow(centreX + relX, centreX - relX, centreY + relY, tileA, tileB);
            fillRow(centreX + relX, centreX - relX, centreY - relY, tileA, tileB);
            fillRow(centreX + relY, centreX - relY, centreY + relX, tileA, tileB);
            fillRow(centreX + relY, centreX - relY, centreY - relX, tileA, tileB);
        }
    }

    /**
     * Fills a triangle of tiles by scanning rows from the top vertex downwards, keeping the x of
     * two edges in 16.16 fixed point and filling between them with fillRow. Vertices are sorted by
     * y first, so a command may list them in any order.
     */
    private void fillTriangle(int triX1, int triY1, int triX2, int triY2, int triX3, int triY3, int tileA, int tileB) {
        // Four compare-and-swap passes on the pairs 1-2, 2-3, 1-2, 2-3 sort three vertices by y
        // from any starting order; the swap scratch lives in the swapA and swapB fields.
        if (triY1 > triY2 || triY2 > triY3) {
            if (triY1 > triY2) {
                swapA = triX1;
                swapB = triY1;
                triX1 = triX2;
                triY1 = triY2;
                triX2 = swapA;
                triY2 = swapB;
            }
            if (triY2 > triY3) {
                swapA = triX3;
                swapB = triY3;
                triX3 = triX2;
                triY3 = triY2;
                triX2 = swapA;
                triY2 = swapB;
            }
            if (triY1 > triY2) {
                swapA = triX1;
                swapB = triY1;
                triX1 = triX2;
                triY1 = triY2;
                triX2 = swapA;
                triY2 = swapB;
            }
            if (triY2 > triY3) {
                swapA = triX3;
                swapB = triY3;
                triX3 = triX2;
                triY3 = triY2;
                triX2 = swapA;
                triY2 = swapB;
            }
        }
        // Each slope is the x change per row shifted left 16 bits; a flat edge gets 0 so that no
        // division by zero happens. Example: vertices (0,0), (4,2), (0,4) give A = 131072 (2
        // columns per row), B = 0 and C = -131072.
        if (triY2 - triY1 > 0) {
            edgeStepA = ((triX2 - triX1) << 16) / (triY2 - triY1);
        } else {
            edgeStepA = 0;
        }
        if (triY3 - triY1 > 0) {
            edgeStepB = ((triX3 - triX1) << 16) / (triY3 - triY1);
        } else {
            edgeStepB = 0;
        }
        if (triY3 - triY2 > 0) {
            edgeStepC = ((triX3 - triX2) << 16) / (triY3 - triY2);
        } else {
            edgeStepC = 0;
        }
        // Both edges start at the top vertex; rowCounter counts the rows stepped and rowY is the
        // row actually filled.
        edgeXA = triX1 << 16;
        rowY = triY1;
        edgeXB = triX1 << 16;
        rowCounter = triY1;
        // Comparing slopes decides which variable follows the long edge B: when A is greater,
        // edgeXB follows B and edgeXA follows A and then C; otherwise the roles are swapped.
        // fillRow accepts either end first, so the roles only decide which variable tracks which
        // edge.
        if (edgeStepA > edgeStepB) {
            while (rowCounter <= triY2) {
                // Shifting right by 16 floors the fixed-point x, so -98304 (minus one and a half)
                // becomes column -2, which fillRow then clips.
                fillRow(edgeXB >> 16, edgeXA >> 16, rowY, tileA, tileB);
                rowCounter++;
                rowY++;
                edgeXB += edgeStepB;
                edgeXA += edgeStepA;
            }
            edgeXA = triX2 << 16;
            rowY = triY2;
            while (rowCounter <= triY3) {
                fillRow(edgeXB >> 16, edgeXA >> 16, rowY, tileA, tileB);
                rowCounter++;
                rowY++;
                edgeXB += edgeStepB;
                edgeXA += edgeStepC;
            }
        } else {
            while (rowCounter <= triY2) {
                fillRow(edgeXB >> 16, edgeXA >> 16, rowY, tileA, tileB);
                rowCounter++;
                rowY++;
                edgeXB += edgeStepA;
                edgeXA += edgeStepB;
            }
            // As in the other branch, rowY goes back to y2 and the short edge restarts at the
            // middle vertex.
            edgeXB = triX2 << 16;
            rowY = triY2;
            while (rowCounter <= triY3) {
                fillRow(edgeXB >> 16, edgeXA >> 16, rowY, tileA, tileB);
                rowCounter++;
                rowY++;
                edgeXB += edgeStepC;
                edgeXA += edgeStepB;
            }
        }
    }

    /**
     * Dispatches a parsed level command by type: 1 rectangle, 2 disk, 3 column, 4 triangle, 5
     * single tile; other types do nothing. Arguments a type does not use arrive as 0 from
     * loadLevel.
     */
    private void applyCommand(int operation, int startX, int startY, int midX, int midY, int endX, int endY, int tile, int midTile, int altTile) {
        int r = 0;
        switch (operation) {

            case 1: 
                fillBlock(startX, startY, endX, endY, tile, altTile);
                break;

            case 2: 
                // The radius comes from a second point on the same column or row as the centre.
                // Example: centre (10,20) and end (10,14) give r = 6.
                if (startX == endX) {
                    if (endY < startY) {
                        r = startY - endY;
                    } else {
                        r = endY - startY;
                    }
                    drawCircle(startX, startY, r, tile, altTile);
                } else if (startY == endY) {
                    if (startX < endX) {
                        r = endX - startX;
                    } else {
                        r = startX - endX;
                    }
                    drawCircle(startX, startY, r, tile, altTile);
                } else {
                    // When the two points share neither a row nor a column, nothing is drawn and
                    // only the message is printed.
                    System.out.println("INVALID RADIUS");
                }
                break;

            case 3: 
                // endTile comes from tile and startTile from the command's alternate tile, so the
                // file lists the end, middle and start tiles in that order.
                setColumn(startX, startY, endY, tile, midTile, altTile);
                break;

            case 4: 
                fillTriangle(startX, startY, midX, midY, endX, endY, tile, altTile);
                break;

            case 5: 
                setTile(startX, startY, tile);
                break;
        }
    }

    /**
     * Rewrites raw tile codes into their final variants for world IDs 0 to 3 by looking at
     * neighbouring cells; other IDs leave the grid as drawn. Each scan edits the grid in place in
     * row-major order, so a rule sees the already rewritten cells above and to its left and the
     * original cells below and to its right.
     */
    void postProcess(int worldID) {
        if (worldID == 0) {
            // Scanning rows 1 to 62 and columns 1 to 254 keeps every x ± 1 and y ± 1 access inside
            // the grid; cells on the outer border are never the centre of a rule.
            for (int y = 1; y < 63; y++) {
                for (int x = 1; x < 255; x++) {
                    // World 0, tile 1: a neighbour counts as clear when it is 0 or above 10, and
                    // the first match wins: clear above and left gives 2, above and right 4, above
                    // only 3, below 8, left 5, right 6. The new codes are nonzero and at most 10,
                    // so rewriting a 1 does not change how it counts for the cells scanned after
                    // it.
                    if (GameState.tileData[x][y] == 1) {
                        if (((GameState.tileData[x][y - 1] == 0) || (GameState.tileData[x][y - 1] > 10)) && ((GameState.tileData[x - 1][y] == 0) || (GameState.tileData[x - 1][y] > 10))) {
                            GameState.tileData[x][y] = 2;
                        } else if (((GameState.tileData[x][y - 1] == 0) || (GameState.tileData[x][y - 1] > 10)) && ((GameState.tileData[x + 1][y] == 0) || (GameState.tileData[x + 1][y] > 10))) {
                            GameState.tileData[x][y] = 4;
                        } else if (((GameState.tileData[x][y - 1] == 0) || (GameState.tileData[x][y - 1] > 10))) {
                            GameState.tileData[x][y] = 3;
                        } else if (((GameState.tileData[x][y + 1] == 0) || (GameState.tileData[x][y + 1] > 10))) {
                            GameState.tileData[x][y] = 8;
                        } else if (((GameState.tileData[x - 1][y] == 0) || (GameState.tileData[x - 1][y] > 10))) {
                            GameState.tileData[x][y] = 5;
                        } else if (((GameState.tileData[x + 1][y] == 0) || (GameState.tileData[x + 1][y] > 10))) {
                            GameState.tileData[x][y] = 6;
                        }
                    }
                    // Empty cells around a tile 84 are filled: 76 below, 100 above, 91 to the
                    // right and 88 to the left; occupied neighbours are kept.
                    if (GameState.tileData[x][y] == 84) {
                        if (GameState.tileData[x][y + 1] == 0) {
                            GameState.tileData[x][y + 1] = 76;
                        }
                        if (GameState.tileData[x][y - 1] == 0) {
                            GameState.tileData[x][y - 1] = 100;
                        }
                        if (GameState.tileData[x + 1][y] == 0) {
                            GameState.tileData[x + 1][y] = 91;
                        }
                        if (GameState.tileData[x - 1][y] == 0) {
                            GameState.tileData[x - 1][y] = 88;
                        }
                    }

                }

            }

            // Second world-0 pass over the codes placed around 84: it adds outer pieces beside 76
            // and 100, adjusts 76, 91 and 88 where they touch 84 or 100, and turns a row of 88,
            // 84, 91 with no 84 below into 81, 82, 83.
            for (int y = 1; y < 63; y++) {
                for (int x = 1; x < 255; x++) {
                    if (GameState.tileData[x][y] == 76 && GameState.tileData[x + 1][y] == 0) {
                        GameState.tileData[x + 1][y + 0] = 93;
                    } else if (GameState.tileData[x][y] == 76 && GameState.tileData[x - 1][y] == 0) {
                        GameState.tileData[x - 1][y + 0] = 92;
                    } else if (GameState.tileData[x][y] == 100 && GameState.tileData[x + 1][y] == 0) {
                        GameState.tileData[x + 1][y + 0] = 95;
                    } else if (GameState.tileData[x][y] == 100 && GameState.tileData[x - 1][y] == 0) {
                        GameState.tileData[x - 1][y + 0] = 94;
                    }
                    if (GameState.tileData[x][y] == 76 && GameState.tileData[x - 1][y] == 84) {
                        GameState.tileData[x][y] = 75;
                    }
                    if (GameState.tileData[x][y] == 76 && GameState.tileData[x + 1][y] == 84) {
                        GameState.tileData[x][y] = 80;
                    }
                    if (GameState.tileData[x][y] == 91 && GameState.tileData[x + 1][y] == 100) {
                        GameState.tileData[x][y] = 99;
                    }
                    if (GameState.tileData[x][y] == 88 && GameState.tileData[x - 1][y] == 100) {
                        GameState.tileData[x][y] = 104;
                    }
                    if (GameState.tileData[x][y] == 84
                            && GameState.tileData[x + 1][y] == 91
                            && GameState.tileData[x - 1][y] == 88
                            && GameState.tileData[x][y + 1] != 84) {
                        GameState.tileData[x - 1][y + 0] = 81;
                        GameState.tileData[x - 0][y + 0] = 82;
                        GameState.tileData[x + 1][y + 0] = 83;
                    }
                }
            }
        }

        // World 1 treats codes 1 to 22, tested as nonzero and at most 22, as one family and
        // reshapes each tile 10 by which of its eight neighbours belong to that family.
        if (worldID == 1) {
            for (int y = 1; y < 63; y++) {
                for (int x = 1; x < 255; x++) {
                    // Nested tests, first failure wins: no family tile below, right or below-right
                    // gives 22; none below, left or below-left gives 17; none above, left or
                    // above-left gives 1; when above, right and above-right are all outside the
                    // family the tile becomes 6; otherwise it stays 10.
                    if (GameState.tileData[x][y] == 10) {
                        if ((GameState.tileData[x][y + 1] <= 22 && GameState.tileData[x][y + 1] != 0) || (GameState.tileData[x + 1][y] <= 22 && GameState.tileData[x + 1][y] != 0) || (GameState.tileData[x + 1][y + 1] <= 22 && GameState.tileData[x + 1][y + 1] != 0)) {
                            if ((GameState.tileData[x][y + 1] <= 22 && GameState.tileData[x][y + 1] != 0) || (GameState.tileData[x - 1][y] <= 22 && GameState.tileData[x - 1][y] != 0) || (GameState.tileData[x - 1][y + 1] <= 22 && GameState.tileData[x - 1][y + 1] != 0)) {
                                if ((GameState.tileData[x][y - 1] <= 22 && GameState.tileData[x][y - 1] != 0) || (GameState.tileData[x - 1][y] <= 22 && GameState.tileData[x - 1][y] != 0) || (GameState.tileData[x - 1][y - 1] <= 22 && GameState.tileData[x - 1][y - 1] != 0)) {
                                    if (((GameState.tileData[x][y - 1] > 22) || (GameState.tileData[x][y - 1] == 0)) && ((GameState.tileData[x + 1][y] > 22) || (GameState.tileData[x + 1][y] == 0)) && ((GameState.tileData[x + 1][y - 1] > 22) || (GameState.tileData[x + 1][y - 1] == 0))) {
                                        GameState.tileData[x][y] = 6;
                                    }
                                } else {
                                    GameState.tileData[x][y] = 1;
                                }
                            } else {
                                GameState.tileData[x][y] = 17;
                            }
                        } else {
                            GameState.tileData[x][y] = 22;
                        }
                        // A result still in 1 to 22 with family tiles both above and below is then
                        // marked by its open side: a left neighbour outside the family gives 9,
                        // otherwise a right neighbour outside gives 14.
                        if ((GameState.tileData[x][y] < 23) && (GameState.tileData[x][y] > 0) && (((GameState.tileData[x - 1][y] > 22) || (GameState.tileData[x - 1][y] == 0))) && (((GameState.tileData[x][y + 1] < 23) && (GameState.tileData[x][y + 1] > 0))) && (((GameState.tileData[x][y - 1] < 23) && (GameState.tileData[x][y - 1] > 0)))) {
                            GameState.tileData[x][y] = 9;
                        } else if ((GameState.tileData[x][y] < 23) && (GameState.tileData[x][y] > 0) && (((GameState.tileData[x + 1][y] > 22) || (GameState.tileData[x + 1][y] == 0))) && (((GameState.tileData[x][y + 1] < 23) && (GameState.tileData[x][y + 1] > 0))) && (((GameState.tileData[x][y - 1] < 23) && (GameState.tileData[x][y - 1] > 0)))) {
                            GameState.tileData[x][y] = 14;
                        }
                    }
                }
            }

            // Lays repeating sequences along rows. A cell with no family tile above, after a 1, 5
            // or 10, becomes 2, and its successors 3, 4, 5, with 5 restarting at 2; cells with no
            // family tile below, after a 17, 21 or 10, repeat 18, 19, 20, 21 the same way.
            // Example: a 1 followed by six such cells yields 1, 2, 3, 4, 5, 2, 3. A 15 or 16 sets
            // the cell to its right to 2 and is itself kept.
            for (int y = 1; y < 63; y++) {
                for (int x = 1; x < 255; x++) {
                    if ((GameState.tileData[x][y] < 23) && (GameState.tileData[x][y] > 0) && (GameState.tileData[x][y] != 6) && (GameState.tileData[x][y] != 22)) {
                        if (GameState.tileData[x][y] == 15 || GameState.tileData[x][y] == 16 || GameState.tileData[x][y] == 31) {
                            GameState.tileData[x + 1][y] = 2;
                        } else if (((GameState.tileData[x - 1][y] == 1) || (GameState.tileData[x - 1][y] == 5) || (GameState.tileData[x - 1][y] == 10)) && !((GameState.tileData[x][y - 1] <= 22) && (GameState.tileData[x][y - 1] != 0))) {
                            GameState.tileData[x][y] = 2;
                        } else if ((GameState.tileData[x - 1][y] == 2) && ((GameState.tileData[x][y - 1] > 22) || (GameState.tileData[x][y - 1] == 0))) {
                            GameState.tileData[x][y] = 3;
                        } else if ((GameState.tileData[x - 1][y] == 3) && ((GameState.tileData[x][y - 1] > 22) || (GameState.tileData[x][y - 1] == 0))) {
                            GameState.tileData[x][y] = 4;
                        } else if ((GameState.tileData[x - 1][y] == 4) && ((GameState.tileData[x][y - 1] > 22) || (GameState.tileData[x][y - 1] == 0))) {
                            GameState.tileData[x][y] = 5;
                        } else if (((GameState.tileData[x - 1][y] == 17) || ((GameState.tileData[x - 1][y] == 21)) || (GameState.tileData[x - 1][y] == 10)) && !((GameState.tileData[x][y + 1] <= 22) && (GameState.tileData[x][y + 1] != 0))) {
                            GameState.tileData[x][y] = 18;
                        } else if ((GameState.tileData[x - 1][y] == 18) && ((GameState.tileData[x][y + 1] > 22) || (GameState.tileData[x][y + 1] == 0))) {
                            GameState.tileData[x][y] = 19;
                        } else if ((GameState.tileData[x - 1][y] == 19) && ((GameState.tileData[x][y + 1] > 22) || (GameState.tileData[x][y + 1] == 0))) {
                            GameState.tileData[x][y] = 20;
                        } else if ((GameState.tileData[x - 1][y] == 20) && ((GameState.tileData[x][y + 1] > 22) || (GameState.tileData[x][y + 1] == 0))) {
                            GameState.tileData[x][y] = 21;
                        }
                    }
                }
            }

            // Third world-1 pass stamps fixed neighbour patterns around special codes; several
            // rules write into the next column or row, which the scan then reaches and may rewrite
            // again.
            for (int y = 1; y < 63; y++) {
                for (int x = 1; x < 255; x++) {

                    if (GameState.tileData[x][y] == 31) {
                        GameState.tileData[x - 1][y] = 2;
                        GameState.tileData[x + 1][y] = 3;
                    }

                    // A 49 spreads rightwards: each following cell becomes 49 and the cell above
                    // it is cleared, until a 57 stops the run or the scan passes column 254.
                    if ((GameState.tileData[x - 1][y] == 49) && GameState.tileData[x][y] != 57) {
                        GameState.tileData[x][y] = 49;
                        GameState.tileData[x][y - 1] = 0;
                    }

                    // A 41 also starts such a run, because it writes 49 into the cell to its
                    // right.
                    if (GameState.tileData[x][y] == 41) {
                        GameState.tileData[x][y - 1] = 24;
                        GameState.tileData[x - 1][y] = 10;
                        GameState.tileData[x][y + 1] = 10;
                        GameState.tileData[x + 1][y] = 49;
                        GameState.tileData[x + 1][y - 1] = 0;
                    }

                    if (GameState.tileData[x][y] == 57) {
                        GameState.tileData[x][y - 1] = 23;
                        GameState.tileData[x + 1][y] = 10;
                        GameState.tileData[x][y + 1] = 10;
                    }

                    // A 52 spreads downwards through its column as 53, 54, 52, 53 and so on,
                    // overwriting whatever was there, until a 60 or the last scanned row stops it.
                    // The 44 rule below writes the 52 that starts such a column.
                    if ((GameState.tileData[x][y - 1] == 52) && GameState.tileData[x][y] != 60) {
                        GameState.tileData[x][y] = 53;
                    }

                    if ((GameState.tileData[x][y - 1] == 53) && GameState.tileData[x][y] != 60) {
                        GameState.tileData[x][y] = 54;
                    }

                    if ((GameState.tileData[x][y - 1] == 54) && GameState.tileData[x][y] != 60) {
                        GameState.tileData[x][y] = 52;
                    }

                    // A 44 gets a fixed frame: 11 above it and above-left, 13 above-right, 52
                    // below, and 17 or 12 on its left and 22 or 13 on its right depending on
                    // whether that side was empty.
                    if (GameState.tileData[x][y] == 44) {
                        if (GameState.tileData[x - 1][y] == 0) {
                            GameState.tileData[x - 1][y] = 17;
                        } else {
                            GameState.tileData[x - 1][y] = 12;
                        }
                        if (GameState.tileData[x + 1][y] == 0) {
                            GameState.tileData[x + 1][y] = 22;
                        } else {
                            GameState.tileData[x + 1][y] = 13;
                        }
                        GameState.tileData[x - 1][y - 1] = 11;
                        GameState.tileData[x + 1][y - 1] = 13;
                        GameState.tileData[x - 0][y - 1] = 11;
                        GameState.tileData[x - 0][y + 1] = 52;
                    }

                    // A 60 ends a 52 column and takes 1 or 12 on its left, 6 or 13 on its right,
                    // and 10 below.
                    if (GameState.tileData[x][y] == 60) {
                        if (GameState.tileData[x - 1][y] == 0) {
                            GameState.tileData[x - 1][y] = 1;
                        } else {
                            GameState.tileData[x - 1][y] = 12;
                        }
                        if (GameState.tileData[x + 1][y] == 0) {
                            GameState.tileData[x + 1][y] = 6;
                        } else {
                            GameState.tileData[x + 1][y] = 13;
                        }
                        GameState.tileData[x - 0][y + 1] = 10;
                    }

                }
            }
        }

        // World 2 turns horizontal runs of three codes into end pieces and marks cells under and
        // beside some other codes.
        if (worldID == 2) {
            for (int y = 1; y < 63; y++) {
                for (int x = 1; x < 255; x++) {
                    // A 2 always writes 12 into the cell below. In a run of 2s the first cell
                    // becomes 1 and the last becomes 5, with 3 or 4 instead when the code above is
                    // 125, 127, 128 or 123, 124. Example: three 2s on a row become 1, 2, 5; a lone
                    // 2 with no such code above stays 2.
                    if (GameState.tileData[x][y] == 2) {
                        GameState.tileData[x - 0][y + 1] = 12;
                        if ((GameState.tileData[x - 1][y] != 2) && (GameState.tileData[x - 1][y] != 1) && (GameState.tileData[x + 1][y] == 2)) {
                            GameState.tileData[x][y] = 1;
                        } else if ((GameState.tileData[x + 1][y] != 2) && (GameState.tileData[x - 1][y] == 2)) {
                            GameState.tileData[x][y] = 5;
                        }
                        if ((GameState.tileData[x][y - 1] == 125) || (GameState.tileData[x][y - 1] == 127) || (GameState.tileData[x][y - 1] == 128)) {
                            GameState.tileData[x][y] = 3;
                        } else if ((GameState.tileData[x][y - 1] == 123) || (GameState.tileData[x][y - 1] == 124)) {
                            GameState.tileData[x][y] = 4;
                        }
                    }
                    // The same end rule uses 6 and 8 for runs of 7 and 9 and 11 for runs of 10.
                    if (GameState.tileData[x][y] == 7) {
                        if ((GameState.tileData[x - 1][y] != 7) && (GameState.tileData[x - 1][y] != 6) && (GameState.tileData[x + 1][y] == 7)) {
                            GameState.tileData[x][y] = 6;
                        } else if ((GameState.tileData[x + 1][y] != 7) && (GameState.tileData[x - 1][y] == 7)) {
                            GameState.tileData[x][y] = 8;
                        }
                    }
                    if (GameState.tileData[x][y] == 10) {
                        if ((GameState.tileData[x - 1][y] != 10) && (GameState.tileData[x - 1][y] != 9) && (GameState.tileData[x + 1][y] == 10)) {
                            GameState.tileData[x][y] = 9;
                        } else if ((GameState.tileData[x + 1][y] != 10) && (GameState.tileData[x - 1][y] == 10)) {
                            GameState.tileData[x][y] = 11;
                        }
                    }
                    // The top cell of a vertical stack of 123 becomes 124; cells below it then see
                    // 124 above and stay 123.
                    if ((GameState.tileData[x][y] == 123) && (GameState.tileData[x][y - 1] != 123) && (GameState.tileData[x][y - 1] != 124)) {
                        GameState.tileData[x][y] = 124;
                    }
                    // 125 and 127 each put a 126 to their right, and the 126 rule then keeps
                    // copying 126 rightwards until the next cell is 125, 127 or 128, or the scan
                    // ends the row.
                    if ((GameState.tileData[x][y] == 125)) {
                        GameState.tileData[x + 1][y] = 126;
                    }
                    if ((GameState.tileData[x][y] == 127)) {
                        GameState.tileData[x + 1][y] = 126;
                    }
                    if ((GameState.tileData[x][y] == 126) && (GameState.tileData[x + 1][y] != 125) && (GameState.tileData[x + 1][y] != 127) && (GameState.tileData[x + 1][y] != 128)) {
                        GameState.tileData[x + 1][y] = 126;
                    }
                }
            }
        }

        // World 3 follows world 1's scheme with a family of 1 to 31, skipping 23, 24 and 31 as
        // centres, and with 30 and 25 where world 1 has 22 and 17.
        if (worldID == 3) {
            for (int y = 1; y < 63; y++) {
                for (int x = 1; x < 255; x++) {
                    // Same nested neighbour tests as world 1: none below, right or below-right
                    // gives 30; none below, left or below-left gives 25; none above, left or
                    // above-left gives 1; above, right and above-right all outside gives 6.
                    if ((GameState.tileData[x][y] < 32) && (GameState.tileData[x][y] > 0) && (GameState.tileData[x][y] != 23) && (GameState.tileData[x][y] != 24) && (GameState.tileData[x][y] != 31)) {
                        if ((((GameState.tileData[x][y + 1] <= 31) && (GameState.tileData[x][y + 1] != 0)) || ((GameState.tileData[x + 1][y] <= 31) && (GameState.tileData[x + 1][y] != 0)) || ((GameState.tileData[x + 1][y + 1] <= 31) && (GameState.tileData[x + 1][y + 1] != 0)))) {
                            if ((((GameState.tileData[x][y + 1] <= 31) && (GameState.tileData[x][y + 1] != 0)) || ((GameState.tileData[x - 1][y] <= 31) && (GameState.tileData[x - 1][y] != 0)) || ((GameState.tileData[x - 1][y + 1] <= 31) && (GameState.tileData[x - 1][y + 1] != 0)))) {
                                if ((((GameState.tileData[x][y - 1] <= 31) && (GameState.tileData[x][y - 1] != 0)) || ((GameState.tileData[x - 1][y] <= 31) && (GameState.tileData[x - 1][y] != 0)) || ((GameState.tileData[x - 1][y - 1] <= 31) && (GameState.tileData[x - 1][y - 1] != 0)))) {
                                    if (((GameState.tileData[x][y - 1] > 31) || (GameState.tileData[x][y - 1] == 0)) && ((GameState.tileData[x + 1][y] > 31) || (GameState.tileData[x + 1][y] == 0)) && ((GameState.tileData[x + 1][y - 1] > 31) || (GameState.tileData[x + 1][y - 1] == 0))) {
                                        GameState.tileData[x][y] = 6;
                                    }
                                } else {
                                    GameState.tileData[x][y] = 1;
                                }
                            } else {
                                GameState.tileData[x][y] = 25;
                            }
                        } else {
                            GameState.tileData[x][y] = 30;
                        }
                        // Side marking alternates down a column: a left neighbour outside the
                        // family with family tiles above and below gives 9, or 17 when the cell
                        // above is already 9; a right neighbour outside with family above and
                        // below gives 14, or 22 when the cell above is 14. Example: a column of
                        // such left-edge cells reads 9, 17, 9, 17.
                        if ((((GameState.tileData[x - 1][y] <= 31) && (GameState.tileData[x - 1][y] != 0)) || (GameState.tileData[x][y + 1] >= 32) || (GameState.tileData[x][y + 1] <= 0) || (GameState.tileData[x][y - 1] >= 32) || (GameState.tileData[x][y - 1] <= 0))) {
                            if (((GameState.tileData[x + 1][y] > 31) || (GameState.tileData[x + 1][y] == 0)) && ((GameState.tileData[x][y + 1] < 32) && (GameState.tileData[x][y + 1] > 0)) && ((GameState.tileData[x][y - 1] < 32) && (GameState.tileData[x][y - 1] > 0))) {
                                if (GameState.tileData[x][y - 1] == 14) {
                                    GameState.tileData[x][y] = 22;
                                } else {
                                    GameState.tileData[x][y] = 14;
                                }
                            }
                        } else if (((GameState.tileData[x][y - 1] == 9))) {
                            GameState.tileData[x][y] = 17;
                        } else {
                            GameState.tileData[x][y] = 9;
                        }
                    }
                }
            }

            // Same row sequences as world 1, with 31 as the threshold: 2, 3, 4, 5 repeating where
            // the cell above is outside the family, and 26, 27, 28, 29 repeating, started by 25,
            // 29 or 10, where the cell below is outside; a 31 writes 2 to its right.
            for (int y = 1; y < 63; y++) {
                for (int x = 1; x < 255; x++) {
                    if (GameState.tileData[x][y] == 31) {
                        GameState.tileData[x + 1][y] = 2;
                    } else if ((GameState.tileData[x][y] < 32) && (GameState.tileData[x][y] > 0) && (GameState.tileData[x][y] != 6) && (GameState.tileData[x][y] != 30) && (GameState.tileData[x][y] != 23) && (GameState.tileData[x][y] != 24) && (GameState.tileData[x][y] != 31)) {
                        if (((GameState.tileData[x - 1][y] == 1) || (GameState.tileData[x - 1][y] == 5) || (GameState.tileData[x - 1][y] == 10)) && !((GameState.tileData[x][y - 1] <= 31) && (GameState.tileData[x][y - 1] != 0))) {
                            GameState.tileData[x][y] = 2;
                        } else if ((GameState.tileData[x - 1][y] == 2) && ((GameState.tileData[x][y - 1] > 31) || (GameState.tileData[x][y - 1] == 0))) {
                            GameState.tileData[x][y] = 3;
                        } else if ((GameState.tileData[x - 1][y] == 3) && ((GameState.tileData[x][y - 1] > 31) || (GameState.tileData[x][y - 1] == 0))) {
                            GameState.tileData[x][y] = 4;
                        } else if ((GameState.tileData[x - 1][y] == 4) && ((GameState.tileData[x][y - 1] > 31) || (GameState.tileData[x][y - 1] == 0))) {
                            GameState.tileData[x][y] = 5;
                        } else if (((GameState.tileData[x - 1][y] == 25) || (GameState.tileData[x - 1][y] == 29) || (GameState.tileData[x - 1][y] == 10)) && !((GameState.tileData[x][y + 1] <= 31) && (GameState.tileData[x][y + 1] != 0))) {
                            GameState.tileData[x][y] = 26;
                        } else if ((GameState.tileData[x - 1][y] == 26) && ((GameState.tileData[x][y + 1] > 31) || (GameState.tileData[x][y + 1] == 0))) {
                            GameState.tileData[x][y] = 27;
                        } else if ((GameState.tileData[x - 1][y] == 27) && ((GameState.tileData[x][y + 1] > 31) || (GameState.tileData[x][y + 1] == 0))) {
                            GameState.tileData[x][y] = 28;
                        } else if ((GameState.tileData[x - 1][y] == 28) && ((GameState.tileData[x][y + 1] > 31) || (GameState.tileData[x][y + 1] == 0))) {
                            GameState.tileData[x][y] = 29;
                        }
                    }
                }
            }

            // Final world-3 pass cycles numbered variants along runs of repeated codes.
            for (int y = 1; y < 63; y++) {
                for (int x = 1; x < 255; x++) {
                    // A run of 10 along a row cycles 10, 11, 12, 13, 10; a 10 whose upper
                    // neighbour still holds 10 becomes 18 instead and starts an 18, 19, 20, 21
                    // cycle along its row. Example: five 10s in a row become 10, 11, 12, 13, 10.
                    if (GameState.tileData[x][y] == 10) {
                        if (GameState.tileData[x][y - 1] == 10) {
                            GameState.tileData[x][y] = 18;
                        } else if (GameState.tileData[x - 1][y] == 10) {
                            GameState.tileData[x][y] = 11;
                        } else if (GameState.tileData[x - 1][y] == 11) {
                            GameState.tileData[x][y] = 12;
                        } else if (GameState.tileData[x - 1][y] == 12) {
                            GameState.tileData[x][y] = 13;
                        } else if (GameState.tileData[x - 1][y] == 13) {
                            GameState.tileData[x][y] = 10;
                        } else if (GameState.tileData[x - 1][y] == 18) {
                            GameState.tileData[x][y] = 19;
                        } else if (GameState.tileData[x - 1][y] == 19) {
                            GameState.tileData[x][y] = 20;
                        } else if (GameState.tileData[x - 1][y] == 20) {
                            GameState.tileData[x][y] = 21;
                        } else if (GameState.tileData[x - 1][y] == 21) {
                            GameState.tileData[x][y] = 18;
                        }
                    }
                    // A run of 49 cycles 49, 50, 51 along the row, and each cell that was 49 turns
                    // a neighbour with a code under 32 into 33 on its left and 36 on its right.
                    if (GameState.tileData[x][y] == 49) {
                        if (GameState.tileData[x - 1][y] == 49) {
                            GameState.tileData[x][y] = 50;
                        } else if (GameState.tileData[x - 1][y] == 50) {
                            GameState.tileData[x][y] = 51;
                        } else if (GameState.tileData[x - 1][y] == 51) {
                            GameState.tileData[x][y] = 49;
                        }
                        if (GameState.tileData[x - 1][y] < 32) {
                            GameState.tileData[x - 1][y] = 33;
                        }
                        if (GameState.tileData[x + 1][y] < 32) {
                            GameState.tileData[x + 1][y] = 36;
                        }
                    }
                    // Same downward 52, 53, 54 cycle as world 1, stopped by a 60, written here as
                    // one else-if chain.
                    if ((GameState.tileData[x][y - 1] == 52) && GameState.tileData[x][y] != 60) {
                        GameState.tileData[x][y] = 53;
                    } else if ((GameState.tileData[x][y - 1] == 53) && GameState.tileData[x][y] != 60) {
                        GameState.tileData[x][y] = 54;
                    } else if ((GameState.tileData[x][y - 1] == 54) && GameState.tileData[x][y] != 60) {
                        GameState.tileData[x][y] = 52;
                    }
                    // A vertical run of 119 cycles 119, 127, 104, 112 going down; each cell that
                    // was 119 becomes 120 instead when the code below it is under 97.
                    if (GameState.tileData[x][y] == 119) {
                        if (GameState.tileData[x][y - 1] == 119) {
                            GameState.tileData[x][y] = 127;
                        } else if (GameState.tileData[x][y - 1] == 127) {
                            GameState.tileData[x][y] = 104;
                        } else if (GameState.tileData[x][y - 1] == 104) {
                            GameState.tileData[x][y] = 112;
                        } else if (GameState.tileData[x][y - 1] == 112) {
                            GameState.tileData[x][y] = 119;
                        }
                        if (GameState.tileData[x][y + 1] < 97) {
                            GameState.tileData[x][y] = 120;
                        }
                    }
                }
            }
        }

    }

    /**
     * Reads the language file in five chunks, one per call, chosen by langStep; chunk 0 opens the
     * file and the later chunks continue on the same stream. Strings are read with
     * DataInputStream.readUTF, each a two-byte length followed by modified UTF-8, and must appear
     * in the file in exactly the order of the reads below.
     */
    public void loadLanguage() {
        try {
            switch (langStep) {

                case 0:
                    // languageOverride, when set, replaces GameState.locale before the file name
                    // is built.
                    if (GameState.languageOverride != null) {
                        GameState.locale = GameState.languageOverride;
                    }
                    System.out.println("LANGUAGE: " + GameState.locale);
                    String langCode = "/lang/en.lng";
                    // No locale means English; otherwise the file is named after the locale code,
                    // so "de" reads /lang/de.lng.
                    if (GameState.locale == null) {
                        langCode = "/lang/en.lng";
                    } else {
                        langCode = "/lang/" + GameState.locale + ".lng";
                        // Only the two Chinese locale codes change these two HudDisplay sizes, to
                        // 108 and 112.
                        if ((GameState.locale.equals("zh")) || (GameState.locale.equals("zh-tw"))) {
                            HudDisplay.bossLineWidth = 108;
                            HudDisplay.bossBarHeight = 112;
                        }
                    }
                
                    // If building the reader or stream throws, the English file is opened instead;
                    // GameState.locale keeps its value.
                    try {
                        langStream = getClass().getResourceAsStream(langCode);
                        langReader = new InputStreamReader(langStream);
                        langData = new DataInputStream(langStream);
                    } catch (Exception e) {
                        langStream = getClass().getResourceAsStream("/lang/en.lng");
                        langReader = new InputStreamReader(langStream);
                        langData = new DataInputStream(langStream);
                    }
                    GameState.textA = langData.readUTF();
                    GameState.textB = langData.readUTF();
                    // Array initialisers evaluate left to right, so each element takes the next
                    // string from the file in the order written.
                    GameState.textListA = new String[]{
                        langData.readUTF(), 
                        langData.readUTF(), 
                        langData.readUTF()
                    };
                    GameState.textListB = new String[]{langData.readUTF(), langData.readUTF(), langData.readUTF(), langData.readUTF(), langData.readUTF(), langData.readUTF(), langData.readUTF(), langData.readUTF(), langData.readUTF()
                    };
                    GameState.textC = langData.readUTF();
                    GameState.textD = langData.readUTF();
                    GameState.textE = langData.readUTF();
                    GameState.textF = langData.readUTF();
                    GameState.textG = langData.readUTF();
                    GameState.textH = langData.readUTF();
                    // langStep advances only at the end of a chunk, so an exception inside a chunk
                    // leaves it unchanged.
                    langStep++;
                    break;

                case 1:
                    // Literal entries consume nothing from the stream: the "-----------" item in
                    // row 8 and the three {""} rows 9 to 11 are fixed, so the file holds strings
                    // only for the other entries.
                    GameState.textTable = (new String[][]{{langData.readUTF(), langData.readUTF(), langData.readUTF(), langData.readUTF(), langData.readUTF(), langData.readUTF(), langData.readUTF()}, {langData.readUTF(), langData.readUTF(), langData.readUTF()}, {langData.readUTF(), langData.readUTF(), langData.readUTF(), langData.readUTF()}, {langData.readUTF(), langData.readUTF(), langData.readUTF()}, {langData.readUTF(), langData.readUTF(), langData.readUTF(), langData.readUTF()}, {langData.readUTF(), langData.readUTF(), langData.readUTF(), langData.readUTF()}, {langData.readUTF(), langData.readUTF()}, {langData.readUTF(), langData.readUTF(), langData.readUTF(), langData.readUTF()}, {langData.readUTF(), langData.readUTF(), "-----------", langData.readUTF()}, {""}, {""}, {""}, {langData.readUTF()}, {langData.readUTF(), langData.readUTF()}, {langData.readUTF(), langData.readUTF()}, {langData.readUTF(), langData.readUTF()}, {langData.readUTF(), langData.readUTF(), langData.readUTF(), langData.readUTF()}, {langData.readUTF()}, {langData.readUTF(), langData.readUTF(), langData.readUTF()}, {langData.readUTF()}, {langData.readUTF(), langData.readUTF()}, {langData.readUTF()}, {langData.readUTF()}, {langData.readUTF()}, {langData.readUTF(), langData.readUTF(), langData.readUTF(), langData.readUTF()}, {langData.readUTF()}, {langData.readUTF()}});
                    GameState.levelPrefix = langData.readUTF();
                    langStep++;
                    break;

                case 2:
                    // The string read here is followed by a fixed marker, GameState.version and a
                    // further fixed suffix before being stored.
                    GameState.textI = new StringBuffer(String.valueOf(langData.readUTF())).append("* *V").append(GameState.version).append("*13.07.2004").toString();
                    GameState.textJ = langData.readUTF();
                    GameState.textK = langData.readUTF();
                    GameState.textL = langData.readUTF();
                    GameState.textM = langData.readUTF();
                    GameState.textN = langData.readUTF();
                    GameState.worldNames = (new String[]{langData.readUTF(), langData.readUTF(), langData.readUTF(), langData.readUTF(), langData.readUTF()});
                    GameState.levelSuffix = langData.readUTF();
                    GameState.textListC = (new String[]{langData.readUTF(), langData.readUTF(), langData.readUTF()});
                    GameState.textListD = (new String[]{langData.readUTF(), langData.readUTF(), langData.readUTF()});
                    langStep++;
                    break;

                case 3:
                    // The last entry of the first row is a literal empty string and reads nothing
                    // from the file.
                    GameState.textTable2 = (new String[][]{{langData.readUTF(), langData.readUTF(), langData.readUTF(), langData.readUTF(), langData.readUTF(), ""}, {langData.readUTF(), langData.readUTF(), langData.readUTF(), langData.readUTF(), langData.readUTF(), langData.readUTF()}, {langData.readUTF(), langData.readUTF(), langData.readUTF(), langData.readUTF(), langData.readUTF(), langData.readUTF()}, {langData.readUTF(), langData.readUTF(), langData.readUTF(), langData.readUTF(), langData.readUTF(), langData.readUTF()}, {langData.readUTF()}});
                    langStep++;
                    break;

                case 4:
                    // Twenty-four strings are read into this array, then twelve more into single
                    // fields.
                    GameState.textListE = new String[]{
                        langData.readUTF(), langData.readUTF(), langData.readUTF(), langData.readUTF(),
                        langData.readUTF(), langData.readUTF(), langData.readUTF(), langData.readUTF(),
                        langData.readUTF(), langData.readUTF(), langData.readUTF(), langData.readUTF(),
                        langData.readUTF(), langData.readUTF(), langData.readUTF(), langData.readUTF(),
                        langData.readUTF(), langData.readUTF(), langData.readUTF(), langData.readUTF(),
                        langData.readUTF(), langData.readUTF(), langData.readUTF(), langData.readUTF()
                    };
                    GameState.textO = langData.readUTF();
                    GameState.textP = langData.readUTF();
                    GameState.textQ = langData.readUTF();
                    GameState.textR = langData.readUTF();
                    GameState.textS = langData.readUTF();
                    GameState.textT = langData.readUTF();
                    GameState.textU = langData.readUTF();
                    GameState.textV = langData.readUTF();
                    GameState.textW = langData.readUTF();
                    GameState.textX = langData.readUTF();
                    GameState.textY = langData.readUTF();
                    GameState.textZ = langData.readUTF();
                    langStep++;
                    break;
            }
        } catch (Exception exception) {
            // The message names the chunk index; the exception is printed and swallowed, so
            // callers see no failure.
            System.out.println("LANGUAGE LOADING EXCEPTION! CHUNK: " + langStep);
            exception.printStackTrace();
        }
        return;
    }
    
}
