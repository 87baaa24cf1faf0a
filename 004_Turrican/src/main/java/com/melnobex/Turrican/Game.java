/*
 * Holds the game's shared static state and the routines that work on it: the tile map, the camera,
 * two small actor pools, sprite and effect handles, music and language strings. loadResource is
 * called over and over and does one loading step per call, advancing loadState. Some steps depend
 * on earlier ones: effects are built on the explosion sprite and particle images, and string reads
 * follow the language stream opened at step 80. During play, updateCamera eases cameraX and
 * cameraY toward the player, and spawnEnemies checks the tile map near the player to place actors
 * in free slots. playMusic and updateLights apply the settings flags to the Nokia sound and
 * backlight APIs.
 */
package com.melnobex.Turrican;

import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.DeviceControl;
import com.nokia.mid.ui.DirectGraphics;

import java.io.DataInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Random;

import javax.microedition.lcdui.Image;

public final class Game {
    /**
     * Side of a square map tile in pixels; the pixel-to-tile conversion in spawnEnemies divides by
     * 24 with a fixed multiplier, so it only matches this value.
     */
    public static int tileSize = 24;
    public static boolean paused = false;
    public static MenuScreen resources = new MenuScreen();
    public static GameScreen gameState = new GameScreen();
    public static ParticleSystem effects = new ParticleSystem();
    public static DirectGraphics graphics;
    public static Image tileImage;
    public static int mapWidth = 128;
    public static int mapHeight = 64;
    /**
     * Largest camera offsets: 24 * 128 - 136 = 2936 horizontally and 24 * 64 - 136 = 1400
     * vertically. They are computed once at class load, so later changes to tileSize or the map
     * size do not update them.
     */
    static int maxScrollX = Game.tileSize * Game.mapWidth - 136;
    static int maxScrollY = Game.tileSize * Game.mapHeight - 136;
    /**
     * Tile ids indexed [column][row]; an id indexes map.solidTiles to tell whether the tile
     * blocks.
     */
    public static int[][] tiles = new int[Game.mapWidth][Game.mapHeight];
    public static boolean[][] tileFlags = new boolean[Game.mapWidth][Game.mapHeight];
    public static TileLayer map = new TileLayer(Game.mapWidth, Game.mapHeight, 8, 8, Game.tileSize, Game.tileSize, 18, 36, 52);
    public static int cameraX = 0;
    public static int cameraY = 0;
    /**
     * Pool of four actors that spawnEnemies fills; a state of -1 marks a free slot, and
     * shots[0].facing also chooses which side of the player is probed.
     */
    public static Actor[] shots = new Actor[4];
    /**
     * Second pool of four actors, used by spawnEnemies instead of shots while
     * GameScreen.barVisible is set.
     */
    public static Actor[] shotSprites = new Actor[4];
    public static Actor player;
    public static Sprite turricanSprite;
    public static Sprite sphereSprite;
    public static Sprite badguy1Sprite;
    public static Sprite badguy2Sprite;
    public static Sprite badguy3Sprite;
    public static Image goodParticleImage;
    public static Image bounceParticleImage;
    public static Sprite explosionSprite;
    public static Sprite smokeSprite;
    public static Sprite laserSprite;
    /**
     * Particle types returned by ParticleSystem registration in loadResource. With its fixed step
     * order they come out as explosionHitEffect 8, smokeEffect 9, hitEffect 10, explosionEffect
     * 11, laserEffect 12, goodParticleEffect 0, bounceParticleEffect 1 and bulletEffect 29.
     */
    public static int laserEffect;
    public static int goodParticleEffect;
    public static int bounceParticleEffect;
    public static int explosionEffect;
    public static int hitEffect;
    public static int explosionHitEffect;
    public static int smokeEffect;
    public static int bulletEffect;
    public static Sprite squadronSprite;
    public static Sprite spaceshipSprite;
    public static Image verticalMissileImage;
    public static int loadStep;
    static boolean stateFlag1;
    static boolean stateFlag2;
    static boolean stateFlag3;
    static boolean stateFlag4;
    static boolean stateFlag5;
    static boolean stateFlag6;
    static boolean stateFlag7;
    static boolean stateFlag8;
    static boolean stateFlag9;
    static boolean stateFlag10;
    static boolean stateFlag11;
    static boolean stateFlag12;
    static boolean stateFlag13;
    public static String[] decodedStrings;
    public static boolean lightsOn = true;
    public static boolean soundEnabled = true;
    public static boolean fireEnabled = true;
    public static boolean keysEnabled = true;
    public static boolean musicPlaying = false;
    public static int musicDelay = 0;
    /**
     * Track currently selected; -5 matches no track, so the first playMusic(0) with sound on takes
     * the branch that selects and starts track 0.
     */
    public static int currentMusic = -5;
    /**
     * Tone data handed to the Sound object in the static initializer.
     */
    static final byte[] soundData = new byte[]{2, 74, 58, 64, 4, 0, 113, 32, 85, -124, 16, 85, -124, 16, 77, -124, 88, -125, -116, 32, -61, -116, 73, 22, 16, 97, 22, 32, -45, 8, 48, -45, 8, 48, -45, 8, 48, -45, 8, 0, -126, 8, 49, 36, -104, 65, -124, -96, 66, 4, -96, 65, -124, 32, 74, 4, 32, -125, -112, 32, -61, -112, 73, 86, 16, 97, 88, 16, -127, 88, 16, 65, 8, 21, -127, 6, 16, -127, 86, 16, 97, 88, 16, -127, 88, 0, 0};
    static Sound music;
    static Random random;
    public static int targetX;
    public static int stepX;
    public static int distX;
    /**
     * When nonzero, caps cameraX in updateCamera and makes spawnEnemies return at once; 0 means no
     * cap.
     */
    public static int cameraLimitX;
    public static int targetY;
    public static int stepY;
    public static int distY;
    /**
     * Extra offsets added to the camera targets in updateCamera, so the view can shift without the
     * player moving.
     */
    public static int cameraOffsetY;
    public static int cameraOffsetX;
    /**
     * spawnEnemies increments shotTimer on each call and only does its work when the timer exceeds
     * shotDelay, which is once every shotDelay + 1 calls.
     */
    static int shotDelay;
    static int shotTimer;
    static int randomRoll;
    /**
     * Scratch values of spawnEnemies kept as fields: the probe point in pixels, its tile column
     * and row, and clear, which is set once a free tile has been found.
     */
    static int probeX;
    static int probeY;
    static boolean clear;
    static int probeTileX;
    static int probeTileY;
    /**
     * Step counter for loadResource; each call handles the step it holds and then increments it.
     */
    public static int loadState = 0;
    /**
     * Set while a loadResource step runs, so a call that arrives during it returns false without
     * advancing.
     */
    private static boolean loadBusy = false;
    public static InputStream resourceStream;
    public static DataInputStream dataStream;

    /**
     * Sets the display backlight (light 0) to level 100 when lightsOn is set, otherwise to 0; it
     * only applies the flag, so call it after changing lightsOn.
     */
    public static final void updateLights() {
        if (Game.lightsOn) {
            DeviceControl.setLights(0, 100);
        } else {
            DeviceControl.setLights(0, 0);
        }
    }

    /**
     * Starts, keeps or stops music id, where -1 stops whatever plays; only track 0, the tone in
     * music, has a case. Calls are throttled: after a call gets past the delay check, the next 20
     * calls return at once, so a request made in that window has no effect unless the caller
     * repeats it.
     */
    public static final void playMusic(int id) {
        if (Game.musicDelay > 0) {
            --Game.musicDelay;
            return;
        }
        // A sound state other than 0 is taken to mean the tone has ended, so musicPlaying is
        // cleared and a request for the same id restarts it below.
        if (Game.soundEnabled && Game.music.getState() != 0) {
            Game.musicPlaying = false;
        }
        Game.musicDelay = 20;
        // Nothing happens when sound is off and nothing plays, or when -1 is asked for while
        // nothing plays.
        if ((Game.musicPlaying || Game.soundEnabled) && (id != -1 || Game.musicPlaying)) {
            // Same track already playing: keep it. If it has stopped, control falls through to the
            // play switch and restarts it without stopping it first.
            if (Game.soundEnabled && Game.currentMusic == id && id != -1) {
                if (Game.musicPlaying && Game.soundEnabled) {
                    return;
                }
            } else {
                // Switching tracks or stopping: the current track is halted first. Example:
                // playMusic(-1) while track 0 plays stops it and returns at the next check,
                // leaving currentMusic at 0.
                switch (Game.currentMusic) {
                    case 0: {
                        Game.music.stop();
                        break;
                    }
                }
                Game.musicPlaying = false;
                if (!Game.soundEnabled || id == -1) {
                    return;
                }
                Game.currentMusic = id;
            }
            if (Game.soundEnabled) {
                switch (Game.currentMusic) {
                    case 0: {
                        Game.music.play(0);
                        Game.musicPlaying = true;
                        break;
                    }
                }
            }
        }
    }

    /**
     * Returns a value in 0..limit-1. Random.nextInt can be negative, so the remainder can be too:
     * -7 % 10 = -7, and adding 10 gives 3. limit must be positive, and 0 throws
     * ArithmeticException.
     */
    public static final int nextRandom(final int limit) {
        int result;
        if ((result = Game.random.nextInt() % limit) < 0) {
            result += limit;
        }
        return result;
    }

    /**
     * Moves the camera one step toward a target derived from the player, then clamps it. Ignoring
     * cameraOffsetX, the target puts the player at screen x 24 when facing is 0, and at screen x
     * 104 (128 - 24) otherwise.
     */
    public static final void updateCamera() {
        if (Game.player.facing == 0) {
            Game.targetX = Game.player.posX - Game.tileSize + Game.cameraOffsetX;
        } else {
            Game.targetX = Game.player.posX + Game.tileSize - 128 + Game.cameraOffsetX;
        }
        Game.distX = Math.abs(Game.cameraX - Game.targetX);
        // The step grows with distance, from 1 px at 2 or less to 16 px beyond 80. No band's step
        // exceeds its smallest distance, so the camera never overshoots: 50 px away gives a 12 px
        // step, which leaves 38.
        if (Game.distX > 80) {
            Game.stepX = 16;
        } else if (Game.distX > 64) {
            Game.stepX = 14;
        } else if (Game.distX > 48) {
            Game.stepX = 12;
        } else if (Game.distX > 24) {
            Game.stepX = 10;
        } else if (Game.distX > 16) {
            Game.stepX = 8;
        } else if (Game.distX > 8) {
            Game.stepX = 6;
        } else if (Game.distX > 4) {
            Game.stepX = 4;
        } else if (Game.distX > 2) {
            Game.stepX = 2;
        } else {
            Game.stepX = 1;
        }
        if (Game.cameraX > Game.targetX) {
            Game.cameraX -= Game.stepX;
        } else if (Game.cameraX < Game.targetX) {
            Game.cameraX += Game.stepX;
        }
        // Clamps run in order: 0 first, then cameraLimitX when set, then the map maximums at the
        // end, which win over both.
        if (Game.cameraX < 0) {
            Game.cameraX = 0;
        }
        if (Game.cameraLimitX != 0 && Game.cameraX > Game.cameraLimitX) {
            Game.cameraX = Game.cameraLimitX;
        }
        // Ignoring cameraOffsetY, the vertical target puts the player 64 + 16 + 6 = 86 px below
        // the top of the view, whatever the facing.
        Game.targetY = Game.player.posY - 64 - 16 + Game.cameraOffsetY - 6;
        Game.distY = Math.abs(Game.cameraY - Game.targetY);
        if (Game.distY > 80) {
            Game.stepY = 16;
        } else if (Game.distY > 64) {
            Game.stepY = 14;
        } else if (Game.distY > 48) {
            Game.stepY = 12;
        } else if (Game.distY > 24) {
            Game.stepY = 10;
        } else if (Game.distY > 16) {
            Game.stepY = 8;
        } else if (Game.distY > 8) {
            Game.stepY = 6;
        } else if (Game.distY > 4) {
            Game.stepY = 4;
        } else if (Game.distY > 2) {
            Game.stepY = 2;
        } else {
            Game.stepY = 1;
        }
        if (Game.cameraY > Game.targetY) {
            Game.cameraY -= Game.stepY;
        } else if (Game.cameraY < Game.targetY) {
            Game.cameraY += Game.stepY;
        }
        if (Game.cameraY < 0) {
            Game.cameraY = 0;
        }
        if (Game.cameraX > Game.maxScrollX) {
            Game.cameraX = Game.maxScrollX;
        }
        if (Game.cameraY > Game.maxScrollY) {
            Game.cameraY = Game.maxScrollY;
        }
    }

    public static final void spawnEnemies() {
        if (Game.cameraLimitX != 0) {
            return;
        }
        // With shotDelay 30 the rest runs on every 31st call, and the timer restarts from 0.
        if (++Game.shotTimer <= Game.shotDelay) {
            return;
        }
        Game.shotTimer = 0;
        if (GameScreen.gameMode != 2) {
            Game.clear = false;
            if (Game.shots[0].facing == 0) {
                Game.probeX = Game.player.posX + 128;
            } else {
                Game.probeX = Game.player.posX - 128;
            }
            Game.probeY = Game.player.posY - 8;
            int step = 0;
            // Climbs in up to six 35-pixel steps looking for a non-solid tile; leaving the map,
            // hitting row or column 0, or finding only solid tiles ends this round without
            // spawning. Example: probeX 240 gives 240 * 2731 >> 16 = 10, tile column 10.
            while (step < 6) {
                // pixel position to tile index (divide by 24)
                Game.probeTileX = Game.probeX * 2731 >> 16;
                Game.probeTileY = Game.probeY * 2731 >> 16;
                if (Game.probeTileX <= 0 || Game.probeTileY <= 0 || Game.probeTileX >= Game.tiles.length || Game.probeTileY >= Game.tiles[0].length) {
                    return;
                }
                if (!Game.map.solidTiles[Game.tiles[Game.probeTileX][Game.probeTileY]]) {
                    Game.clear = true;
                    break;
                }
                Game.probeY -= 35;
                ++step;
            }
            if (!Game.clear) {
                return;
            }
        } else {
            // gameMode 2 uses this fixed spawn point instead of probing.
            Game.probeX = 1512;
            Game.probeY = 288;
        }
        // While the bar is visible the shotSprites pool spawns kind 2 actors: one at the probe
        // point, a second 128 px further from the player if the tile 6 columns past the probe is
        // free, and a third 192 px out if the tile 10 columns past is free. Each slot is used only
        // if its state is -1.
        if (GameScreen.barVisible) {
            if (Game.shots[0].facing == 0) {
                if (Game.shotSprites[0].state == -1) {
                    Game.shotSprites[0].spawn(2, Game.probeX, Game.probeY, 1, null);
                }
                Game.probeTileX += 6;
                if (Game.probeTileX < Game.tiles.length && !Game.map.solidTiles[Game.tiles[Game.probeTileX][Game.probeTileY]] && Game.shotSprites[1].state == -1) {
                    Game.shotSprites[1].spawn(2, Game.probeX + 128, Game.probeY - 8, 1, null);
                }
                Game.probeTileX += 4;
                if (Game.probeTileX < Game.tiles.length && !Game.map.solidTiles[Game.tiles[Game.probeTileX][Game.probeTileY]] && Game.shotSprites[2].state == -1) {
                    Game.shotSprites[2].spawn(2, Game.probeX + 192, Game.probeY - 16, 1, null);
                    return;
                }
            } else {
                if (Game.shotSprites[0].state == -1) {
                    Game.shotSprites[0].spawn(2, Game.probeX, Game.probeY, 1, null);
                }
                Game.probeTileX -= 6;
                // Mirror of the case above with columns counted leftward; each column checked must
                // stay above 0.
                if (Game.probeTileX > 0 && !Game.map.solidTiles[Game.tiles[Game.probeTileX][Game.probeTileY]] && Game.shotSprites[1].state == -1) {
                    Game.shotSprites[1].spawn(2, Game.probeX - 128, Game.probeY - 8, 1, null);
                }
                Game.probeTileX -= 4;
                if (Game.probeTileX > 0 && !Game.map.solidTiles[Game.tiles[Game.probeTileX][Game.probeTileY]] && Game.shotSprites[2].state == -1) {
                    Game.shotSprites[2].spawn(2, Game.probeX - 192, Game.probeY - 16, 1, null);
                    return;
                }
            }
        } else {
            // A roll of 0-4, half the time, spawns a kind 3 actor in shots[3] at the probe point
            // and ends the round; if that slot is busy, nothing spawns this round.
            Game.randomRoll = nextRandom(10);
            if (Game.randomRoll < 5) {
                if (Game.shots[3].state == -1) {
                    Game.shots[3].spawn(3, Game.probeX, Game.probeY, 1, null);
                    return;
                }
            } else if (Game.shots[0].facing == 0) {
                if (Game.shots[1].state == -1) {
                    Game.shots[1].spawn(1, Game.probeX, Game.probeY, 1, null);
                }
                Game.probeTileX += 6;
                Game.probeTileY -= 5;
                if (Game.probeTileX < Game.tiles.length && Game.probeTileY > 0 && !Game.map.solidTiles[Game.tiles[Game.probeTileX][Game.probeTileY]] && Game.shots[2].state == -1) {
                    Game.shots[2].spawn(1, Game.probeX + 128, Game.shots[0].posY - 72, 1, null);
                }
                Game.probeTileX += 4;
                if (Game.probeTileX < Game.tiles.length && Game.probeTileY > 0 && !Game.map.solidTiles[Game.tiles[Game.probeTileX][Game.probeTileY]] && Game.shots[3].state == -1) {
                    Game.shots[3].spawn(1, Game.probeX + 192, Game.shots[0].posY - 80, 1, null);
                    return;
                }
            } else {
                if (Game.shots[1].state == -1) {
                    Game.shots[1].spawn(1, Game.probeX, Game.probeY, 0, null);
                }
                Game.probeTileX -= 6;
                Game.probeTileY -= 5;
                if (Game.probeTileX > 0 && Game.probeTileY > 0 && !Game.map.solidTiles[Game.tiles[Game.probeTileX][Game.probeTileY]] && Game.shots[2].state == -1) {
                    Game.shots[2].spawn(1, Game.probeX - 128, Game.shots[0].posY - 72, 0, null);
                }
                Game.probeTileX -= 3;
                if (Game.probeTileX > 0 && Game.probeTileY > 0 && !Game.map.solidTiles[Game.tiles[Game.probeTileX][Game.probeTileY]] && Game.shots[3].state == -1) {
                    Game.shots[3].spawn(1, Game.probeX - 192, Game.shots[0].posY - 80, 0, null);
                }
            }
        }
    }

    /**
     * Does one loading step per call, chosen by loadState. Steps with no case only advance the
     * counter. Any exception inside a step is swallowed and the counter still advances, so a
     * failed step leaves its field as it was and later steps that use it run anyway.
     */
    public static final boolean loadResource() {
        if (Game.loadBusy) {
            return false;
        }
        Game.loadBusy = true;
        try {
            switch (Game.loadState) {
                case 1: {
                    Game.tileImage = Image.createImage("/tilesPlatformMAGMA.png");
                    break;
                }
                case 2: {
                    Game.turricanSprite = new Sprite("/turrican.png", 9, 1, 24, 30, 12, 29);
                    Game.turricanSprite.animations = new int[][]{{0}, {1}, {2}, {3, 3, 4, 4, 5, 5, 6, 6, 7, 7, 8, 8}, new int[0], {0}, {2}};
                    Game.turricanSprite.setSequence(0);
                    break;
                }
                case 3: {
                    Game.explosionSprite = new Sprite("/tur_explosion16x.png", 2, 1, 14, 14, 7, 7);
                    Game.explosionSprite.animations = new int[][]{{0, 0, 1, 1, 0, 0}};
                    Game.explosionSprite.setFrame(0);
                    // The explosion sprite becomes type 8, the first sprite row, with flags 3
                    // (moves on both axes). Sequence 0 has 6 frames, and a duration of 12 gives (6
                    // << 16) / 13 = 30247 per tick, so at age 12 the frame is 30247 * 12 >> 16 =
                    // 5, the last one.
                    Game.explosionHitEffect = Game.effects.addSprite(3, Game.explosionSprite, 0, 12);
                    break;
                }
                case 4: {
                    Game.sphereSprite = new Sprite("/turrican_sphere.png", 2, 1, 16, 16, 8, 15);
                    Game.sphereSprite.animations = new int[][]{{0, 1}};
                    Game.sphereSprite.setSequence(0);
                    break;
                }
                case 5: {
                    Game.smokeSprite = new Sprite("/tur_smoke.png", 2, 1, 7, 7, 4, 4);
                    Game.smokeSprite.animations = new int[][]{{0, 0, 1, 1}};
                    Game.smokeSprite.setFrame(0);
                    // Smoke becomes type 9 with flags 7: it moves on both axes and falls under
                    // gravity.
                    Game.smokeEffect = Game.effects.addSprite(7, Game.smokeSprite, 0, 16);
                    break;
                }
                case 6: {
                    Game.badguy1Sprite = new Sprite("/badguy1.png", 2, 1, 20, 16, 10, 15);
                    Game.badguy1Sprite.animations = new int[][]{{0, 0, 0, 1, 1, 1}, {0, 0, 1, 1}};
                    Game.badguy1Sprite.setSequence(0);
                    break;
                }
                case 8: {
                    Game.goodParticleImage = Image.createImage("/tur_goodparticle.png");
                    Game.bounceParticleImage = Image.createImage("/tur_bounceparticle.png");
                    break;
                }
                case 9: {
                    Game.badguy2Sprite = new Sprite("/badguy2.png", 2, 1, 19, 10, 10, 9);
                    Game.badguy2Sprite.animations = new int[][]{{0, 0, 0, 1, 1, 1}};
                    Game.badguy2Sprite.setSequence(0);
                    break;
                }
                case 10: {
                    Game.badguy3Sprite = new Sprite("/badguy3.png", 1, 1, 16, 15, 8, 14);
                    break;
                }
                case 11: {
                    Game.spaceshipSprite = new Sprite("/tur_spaceship.png", 1, 1, 28, 9, 14, 4);
                    Game.spaceshipSprite.animations = new int[][]{{0}, {0}, {0}};
                    Game.spaceshipSprite.setSequence(0);
                    break;
                }
                // Steps 53 and 54 reuse the explosion sprite from step 3 with durations of 16 and
                // 24 ticks, giving types 10 and 11 with slower frame rates; both need step 3 to
                // have succeeded.
                case 53: {
                    Game.hitEffect = Game.effects.addSprite(3, Game.explosionSprite, 0, 16);
                    break;
                }
                case 54: {
                    Game.explosionEffect = Game.effects.addSprite(3, Game.explosionSprite, 0, 24);
                    // Particle images from step 8 become types 0 and 1 with flags 27 = 16 + 8 + 2
                    // + 1: they move, collide and are removed on a hit.
                    Game.goodParticleEffect = Game.effects.addImage(27, Game.goodParticleImage);
                    Game.bounceParticleEffect = Game.effects.addImage(27, Game.bounceParticleImage);
                    // Shape effects take rows 24-29. The first is a filled circle that shrinks
                    // from 20 to 5 px and turns from yellow toward red over 32 ticks. The next
                    // four grow from 5 to 50 px and turn from black to white, for shapes 0-3.
                    // bulletEffect is a shape 4 streak.
                    Game.effects.addEffect(7, 0, 20, 5, 255, 255, 0, 255, 0, 0, 32);
                    Game.effects.addEffect(3, 0, 5, 50, 0, 0, 0, 255, 255, 255, 32);
                    Game.effects.addEffect(3, 1, 5, 50, 0, 0, 0, 255, 255, 255, 32);
                    Game.effects.addEffect(3, 2, 5, 50, 0, 0, 0, 255, 255, 255, 32);
                    Game.effects.addEffect(3, 3, 5, 50, 0, 0, 0, 255, 255, 255, 32);
                    Game.bulletEffect = Game.effects.addEffect(7, 4, 5, 50, 255, 255, 0, 255, 0, 0, 32);
                    break;
                }
                case 58: {
                    Game.verticalMissileImage = Image.createImage("/tur_verticalmissile01.png");
                    break;
                }
                case 63: {
                    Game.squadronSprite = new Sprite("/squadron_large.png", 1, 1, 15, 15, 8, 8);
                    Game.squadronSprite.animations = new int[][]{{0, 0, 0}};
                    break;
                }
                case 73: {
                    Game.laserSprite = new Sprite("/laser1.png", 1, 1, 12, 7, 6, 3);
                    Game.laserSprite.animations = new int[][]{{0}};
                    Game.laserSprite.setFrame(0);
                    // Laser flags 539 = 512 + 16 + 8 + 2 + 1: mirrored when moving left, removed
                    // on a hit, collidable, and moving on both axes; it becomes type 12.
                    Game.laserEffect = Game.effects.addSprite(539, Game.laserSprite, 0, 24);
                    break;
                }
                case 79: {
                    // Starts track 0 through playMusic, subject to its throttle and to
                    // soundEnabled.
                    playMusic(0);
                    break;
                }
                case 80: {
                    try {
                        // Opens the language file named by the selected language code; if that
                        // throws, it falls back to the English file. Every later step reads this
                        // one stream in order.
                        Game.resourceStream = Game.resources.getClass().getResourceAsStream("/lang/" + GameCanvas.languageCodes[GameCanvas.selectedIndex] + ".lng");
                        new InputStreamReader(Game.resourceStream);
                        Game.dataStream = new DataInputStream(Game.resourceStream);
                    } catch (Exception e) {
                        Game.resourceStream = Game.resources.getClass().getResourceAsStream("/lang/en.lng");
                        new InputStreamReader(Game.resourceStream);
                        Game.dataStream = new DataInputStream(Game.resourceStream);
                    }
                    break;
                }
                case 81: {
                    // The readUTF calls run left to right, so this step's 20 strings, then the 11
                    // of step 82 and the rest, must appear in the file in exactly this order.
                    // Groups 1 and 5 stay empty, and group 0 starts with a blank entry.
                    MenuScreen.menuItems = new String[][][]{{{""}, decodeText(Game.dataStream.readUTF()), decodeText(Game.dataStream.readUTF()), decodeText(Game.dataStream.readUTF()), decodeText(Game.dataStream.readUTF()), decodeText(Game.dataStream.readUTF()), decodeText(Game.dataStream.readUTF()), decodeText(Game.dataStream.readUTF())}, new String[0][], {decodeText(Game.dataStream.readUTF()), decodeText(Game.dataStream.readUTF()), decodeText(Game.dataStream.readUTF()), decodeText(Game.dataStream.readUTF())}, {decodeText(Game.dataStream.readUTF())}, {decodeText(Game.dataStream.readUTF()), decodeText(Game.dataStream.readUTF()), decodeText(Game.dataStream.readUTF()), decodeText(Game.dataStream.readUTF())}, new String[0][], {decodeText(Game.dataStream.readUTF()), decodeText(Game.dataStream.readUTF()), decodeText(Game.dataStream.readUTF()), decodeText(Game.dataStream.readUTF())}};
                    break;
                }
                case 82: {
                    MenuScreen.skillNames = new String[]{Game.dataStream.readUTF(), Game.dataStream.readUTF(), Game.dataStream.readUTF()};
                    // Ten slots: the last two start empty and are filled in step 92.
                    MenuScreen.softkeyLabels = new String[]{Game.dataStream.readUTF(), Game.dataStream.readUTF(), Game.dataStream.readUTF(), Game.dataStream.readUTF(), Game.dataStream.readUTF(), Game.dataStream.readUTF(), Game.dataStream.readUTF(), Game.dataStream.readUTF(), "", ""};
                    break;
                }
                case 83: {
                    MenuScreen.storyText = Game.dataStream.readUTF();
                    break;
                }
                case 84: {
                    MenuScreen.worldItems1 = decodeText(Game.dataStream.readUTF());
                    break;
                }
                case 86: {
                    // Fixed lines, including the game version, are appended to the text from the
                    // file before wrapping; step 88 does the same with its own lines.
                    MenuScreen.helpItems = decodeText(Game.dataStream.readUTF() + TurricanMidlet.version + "^^For game support contact support@games.example");
                    break;
                }
                case 88: {
                    MenuScreen.pauseItems = decodeText(Game.dataStream.readUTF() + "^^QA Testers^Bright Check Studio^Northwind Labs");
                    break;
                }
                case 90: {
                    MenuScreen.endItems = decodeText(Game.dataStream.readUTF());
                    break;
                }
                case 92: {
                    GameScreen.messageB = Game.dataStream.readUTF();
                    GameScreen.messageA = Game.dataStream.readUTF();
                    // Needs the ten-slot array from step 82.
                    MenuScreen.softkeyLabels[9] = GameScreen.messageB;
                    MenuScreen.softkeyLabels[8] = GameScreen.messageA;
                    break;
                }
                case 93: {
                    GameScreen.labelE = Game.dataStream.readUTF();
                    GameScreen.labelF = Game.dataStream.readUTF();
                    break;
                }
                case 94: {
                    GameScreen.labelG = Game.dataStream.readUTF();
                    GameScreen.labelH = Game.dataStream.readUTF();
                    GameScreen.labelI = Game.dataStream.readUTF();
                    break;
                }
                case 95: {
                    GameScreen.labelJ = Game.dataStream.readUTF();
                    GameScreen.labelK = Game.dataStream.readUTF();
                    GameScreen.labelL = Game.dataStream.readUTF();
                    GameScreen.labelM = Game.dataStream.readUTF();
                    break;
                }
                case 96: {
                    GameScreen.labelArray = decodeText(Game.dataStream.readUTF());
                    break;
                }
                case 97: {
                    GameScreen.labelN = Game.dataStream.readUTF();
                    break;
                }
                default:
                    break;
            }
        } catch (Exception ex) {
        }
        Game.loadBusy = false;
        // Returns true first on the call that handles step 100, the 101st call when starting from
        // 0, and on every call after it.
        if (++Game.loadState > 100) {
            return true;
        }
        return false;
    }

    /**
     * Wraps text to 106 px lines with the menu font and returns Game.decodedStrings, so it relies
     * on wrapText leaving its result in that field.
     */
    public static final String[] decodeText(final String text) {
        resources.wrapText(text, 106, MenuScreen.font);
        return Game.decodedStrings;
    }

    static {
        // Built at class load from the tone data, with type code 1, so that playMusic can query
        // and play it; the random seed mixes the current time with a constant.
        Game.music = new Sound(Game.soundData, 1);
        Game.random = new Random(System.currentTimeMillis() | 0xFACE0FFL);
    }
}
