/*
 * Holds the game's shared static state, and the routines that act on it between frames: images and
 * sprites, tile map arrays, camera scroll, sound and option flags. loadNextResource is called
 * repeatedly and does one numbered loading step per call, filling the image, sprite, particle
 * effect and text fields. Its text steps read a single DataInputStream in a fixed order. During
 * play, updateScroll eases scrollX/scrollY toward a point set by the player's position and facing.
 * updateEnemyFire probes the tile arrays to place enemy shots near the player, and playSound
 * throttles the single tone sound.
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

public final class GameState
{
    /**
     * Pixel size of a map tile. The scroll limits and tileMap below are computed from it once at
     * class load, so changing it later does not update them.
     */
    public static int tileSize = 24;

    public static boolean paused = false;
    //-------------------------------------

    public static TextStrings textStrings = new TextStrings();

    public static Settings settings = new Settings();

    public static ParticleManager particles = new ParticleManager();

    //-------------------------------------
    //  Graphics object
    public static DirectGraphics graphics;

    //-------------------------------------
    //  Tiled map icons index and data

    public static Image tilesImage;
    public static Image magmaTilesImage;
    public static Image waterTilesImage;
    //-------------------------------------

    //-------------------------------------
    //  Parallax background strip
    public static Image parallaxImage;
    public static Image magmaParallaxImage;
    public static Image waterParallaxImage;
    public static Image spaceParallaxImage;

    public static int backgroundColor = 0xFB8712;
    public static int[] palette = { 0xFB8712, 0x012159, 0x000000 };

    //------------------------------------------------------
    //  Tiled stage frame sizes:

    public static int mapWidth = 128;
    public static int mapHeight = 64;
    /**
     * Largest scroll offsets: 24*128-136 = 2936 horizontally and 24*64-136 = 1400 vertically.
     * updateScroll applies them after all other clamps.
     */
    static int maxScrollX = (tileSize * mapWidth) - 136;
    static int maxScrollY = (tileSize * mapHeight) - 136;

    /**
     * Indexed [column][row], so tiles.length is the map width (128) and tiles[0].length is its
     * height (64). updateEnemyFire uses each entry as an index into tileMap.solidTiles.
     */
    public static int tiles[][] = new int[mapWidth][mapHeight];
    public static boolean tileBlocked[][] = new boolean[mapWidth][mapHeight];
    public static TileMap tileMap = new TileMap( mapWidth, mapHeight, 8, 8, GameState.tileSize, GameState.tileSize, 18, 36, 52 );

    /**
     * Camera position in map pixels; updateScroll moves it toward its targets and keeps it within
     * 0 and the max values.
     */
    public static int scrollX = 0, scrollY = 0;

    //------------------------------------------------------
    //  Game resources used during gameplay

    public static ResourceLoader[] enemyShots = new ResourceLoader[5];
    public static ResourceLoader[] specialShots = new ResourceLoader[4];

    /**
     * updateScroll and updateEnemyFire read its x, y and direction, so it must be set before
     * either of them runs.
     */
    public static ResourceLoader player;
    public static Image splashImage;      // starting logo/splash image
    public static AnimatedSprite playerSprite;
    public static AnimatedSprite sphereSprite;
    public static AnimatedSprite badguy1Sprite;
    public static AnimatedSprite badguy2Sprite;
    public static AnimatedSprite badguy3Sprite;
    public static AnimatedSprite badguy4Sprite;

    public static Image goodParticleImage;
    public static Image bounceParticleImage;

    public static AnimatedSprite explosionSprite;
    public static AnimatedSprite smokeSprite;

    public static AnimatedSprite laserSprite;

    public static int laserEffectId;
    public static int goodParticleEffectId;
    public static int bounceParticleEffectId;
    public static int explosionEffectId;
    public static int explosionEffectId16;
    public static int explosionEffectId12;
    public static int smokeEffectId;
    public static int sparkEffectId;

    public static AnimatedSprite squadronSprite;
    public static AnimatedSprite spaceshipSprite;
    public static Image verticalMissileImage;

    public static int unusedCounter;

    //------------------------------------------------------
    //  Various flags used during gameplay

    static boolean turricanInSphereMode;

    static boolean noStageFrame;

    static boolean scrollPointsActive;

    static boolean gotShip;

    static boolean badGuy3Waiting;

    static boolean badGuy4Hit;

    static boolean markerOnRightWall;

    static boolean weapon1Used;
    static boolean weapon7Used;

    static boolean bossScrollingStopped;

    static boolean playerDead;
    static boolean badGuy4Waiting;

    static boolean turricanEnabled;
    static boolean waterHitReceived;

    /**
     * Shared output of text parsing; loadStrings returns this field after each parse.
     */
    public static String[] strings;

    static
    {
        // created when the class loads; the image is not kept
        Image.createImage( 192, 128 );
    }

    public static boolean lightsOn = true;
    public static boolean soundOn = true;
    public static boolean musicOn = true;
    public static boolean effectsOn = true;

    //---------------------------------------------------
    //  Sound effects

    public static boolean soundPlaying = false;
    /**
     * Number of upcoming playSound calls that will only count down. Every call that gets past the
     * countdown sets it back to 20.
     */
    public static int soundCooldown = 0;
    /**
     * Index of the last requested sound. It starts at -5, which no branch of playSound matches, so
     * the first real request is handled as a change of sound.
     */
    public static int currentSound = -5;

    final static byte soundData [] = new byte [] 
    {
        2, 74, 58, 64, 4, 0, 113, 32, 85, -124, 16, 85, -124, 16, 77, -124, 88, -125, -116, 32,
        -61, -116, 73, 22, 16, 97, 22, 32, -45, 8, 48, -45, 8, 48, -45, 8, 48, -45, 8, 0,
        -126, 8, 49, 36, -104, 65, -124, -96, 66, 4, -96, 65, -124, 32, 74, 4, 32, -125, -112, 32,
        -61, -112, 73, 86, 16, 97, 88, 16, -127, 88, 16, 65, 8, 21, -127, 6, 16, -127, 86, 16,
        97, 88, 16, -127, 88, 0, 0
    };

    /**
     * The only Sound instance. playSound only has a case for index 0, which plays this tone.
     */
    static Sound sound = new Sound( soundData, Sound.FORMAT_TONE );

    public static final void setLights()
    {
        // Sets light 0 to level 100 when lights are on and to level 0 when they are off.
        if ( lightsOn )
        {
            DeviceControl.setLights( 0, 100 );
        }
        else
        {
            DeviceControl.setLights( 0, 0 );
        }
    }

    public static final void playSound( int soundIndex )
    {
        // After a call passes this point, the next 20 calls only count down and return, so at most
        // one call in 21 can start or stop a sound.
        if ( soundCooldown > 0 )
        {
            soundCooldown--;
            return;
        }

        // Refreshes soundPlaying from the device state, so a tone that has finished counts as
        // stopped.
        if ( soundOn && sound.getState() != Sound.SOUND_PLAYING )
        {
            soundPlaying = false;
        }

        // Set before the checks below, so even a call that ends without playing starts a new
        // countdown.
        soundCooldown = 20;

        // With sound off and nothing playing there is nothing to do. A stop request (-1) only
        // continues when a sound is playing.
        if ( soundPlaying || soundOn )
        {
            if ( soundIndex == -1 )
            {
                if ( soundPlaying )
                {
                    // -1 only stops a sound that is playing
                }
                else
                {
                    return;
                }
            }
        }
        else
        {
            return;
        }

        // If the same sound is still playing, it is left running. If the same index has already
        // finished, this branch skips the else and the sound is replayed below. Any other request
        // stops the current sound first and, for -1, starts nothing new.
        if ( soundOn && currentSound == soundIndex && soundIndex != -1 )
        {
            if ( soundPlaying && soundOn )
            {
                return;
            }
        }
        else
        {
            switch ( currentSound )
            {
            case 0:
                sound.stop();
                break;
            }

            soundPlaying = false;

            if ( soundOn )
            {
                if ( soundIndex == -1 )
                {
                    return;
                }
            }
            else
            {
                return;
            }

            currentSound = soundIndex;
        }

        // Only index 0 has a case, so other indices become currentSound but play nothing.
        if ( soundOn )
        {
            switch ( currentSound )
            {
            case 0:
                sound.play( 0 );
                soundPlaying = true;
                break;
            }
        }
    }//playSound()


    static Random random = new Random( System.currentTimeMillis() | 0xFACE0FFL );

    public static final int randomInt( int n )
    {
        // nextInt can be negative, and Java's % keeps the dividend's sign, so a negative remainder
        // is shifted up by n; for example, -7 % 10 = -7 becomes 3. The result lies in 0..n-1 for
        // positive n; an n of 0 throws ArithmeticException.
        int i = random.nextInt() % n;

        if ( i < 0 )
        {
            i += n;
        }

        return i;
    } //randomInt()


    public static int targetScrollX;
    public static int scrollStepX;
    public static int scrollDistX;
    /**
     * A scrollLimitX of 0 means no horizontal limit other than maxScrollX. updateEnemyFire also
     * stays idle while it is non-zero.
     */
    public static int scrollLimitX;

    public static int targetScrollY;
    public static int scrollStepY;
    public static int scrollDistY;

    /**
     * Extra offsets added to the vertical and horizontal camera targets.
     */
    public static int scrollOffsetY;
    public static int scrollOffsetX;

    public static final void updateScroll()
    {
        // camera target depends on the direction the player faces
        if ( player.direction == 0 )
        {
            // Facing 0 keeps the player one tile in from the left edge; the other facing keeps it
            // one tile in from the right edge of the 128-pixel view. For example, player.x 500
            // with zero offset gives 476 or 396.
            targetScrollX = ( player.x - tileSize ) + scrollOffsetX;
        }
        else
        {
            targetScrollX = ( ( player.x + tileSize ) - 128 ) + scrollOffsetX;
        }

        scrollDistX = Math.abs( scrollX - targetScrollX );

        // The step grows with distance, and for every distance it is smaller than that distance (1
        // for distances up to 2), so the camera never passes its target. Example: scrollX 100
        // heading for 150 is 50 away, which gives step 12, so scrollX is 112 on the next call.
        if ( scrollDistX > 80 )
        {
            scrollStepX = 16;
        }
        else if ( scrollDistX > 64 )
        {
            scrollStepX = 14;
        }
        else if ( scrollDistX > 48 )
        {
            scrollStepX = 12;
        }
        else if ( scrollDistX > 24 )
        {
            scrollStepX = 10;
        }
        else if ( scrollDistX > 16 )
        {
            scrollStepX = 8;
        }
        else if ( scrollDistX > 8 )
        {
            scrollStepX = 6;
        }
        else if ( scrollDistX > 4 )
        {
            scrollStepX = 4;
        }
        else if ( scrollDistX > 2 )
        {
            scrollStepX = 2;
        }
        else
        {
            scrollStepX = 1;
        }

        if ( scrollX > targetScrollX )
        {
            scrollX -= scrollStepX;
        }
        else if ( scrollX < targetScrollX )
        {
            scrollX += scrollStepX;
        }

        // Lower clamp first, then scrollLimitX when one is set; the maxScrollX clamp is applied
        // after the vertical update.
        if ( scrollX < 0 )
        {
            scrollX = 0;
        }

        if ( ( scrollLimitX != 0 ) && ( scrollX > scrollLimitX ) )
        {
            scrollX = scrollLimitX;
        }

        // The vertical target sits 86 pixels above the player plus scrollOffsetY (player.y 400
        // gives 314), whatever the facing.
        targetScrollY = ( player.y - 64 - 16 + scrollOffsetY ) - 6;

        scrollDistY = Math.abs( scrollY - targetScrollY );

        // Same step table as the horizontal axis, so the vertical camera cannot overshoot either.
        if ( scrollDistY > 80 )
        {
            scrollStepY = 16;
        }
        else if ( scrollDistY > 64 )
        {
            scrollStepY = 14;
        }
        else if ( scrollDistY > 48 )
        {
            scrollStepY = 12;
        }
        else if ( scrollDistY > 24 )
        {
            scrollStepY = 10;
        }
        else if ( scrollDistY > 16 )
        {
            scrollStepY = 8;
        }
        else if ( scrollDistY > 8 )
        {
            scrollStepY = 6;
        }
        else if ( scrollDistY > 4 )
        {
            scrollStepY = 4;
        }
        else if ( scrollDistY > 2 )
        {
            scrollStepY = 2;
        }
        else
        {
            scrollStepY = 1;
        }

        if ( scrollY > targetScrollY )
        {
            scrollY -= scrollStepY;
        }
        else if ( scrollY < targetScrollY )
        {
            scrollY += scrollStepY;
        }

        if ( scrollY < 0 )
        {
            scrollY = 0;
        }

        // Map-edge clamps for both axes, applied after all movement.
        if ( scrollX > maxScrollX )
        {
            scrollX = maxScrollX;
        }

        if ( scrollY > maxScrollY )
        {
            scrollY = maxScrollY;
        }
    } //updateScroll()


    /**
     * Working state for updateEnemyFire, kept in statics between calls. probeCol/probeRow hold the
     * last probed tile and are shifted to test the positions of follow-up shots.
     */
    static int fireDelay;
    static int fireTimer;
    static int fireRoll;
    static int fireX, fireY;

    static boolean fireClear;
    static int probeCol, probeRow;

    public static final void updateEnemyFire()
    {
        // No enemy fire happens while a horizontal scroll limit is set.
        if ( scrollLimitX != 0 )
        {
            return;
        }

        // Counts calls: with a fireDelay of d, one firing attempt happens every d+1 calls, and the
        // timer resets even if that attempt spawns nothing.
        if ( ++fireTimer <= fireDelay )
        {
            return;
        }

        fireTimer = 0 ;

        // Outside game mode 2, the spawn point is 128 pixels from the player on the side given by
        // enemyShots[0].direction (0 means to the right) and 8 pixels above player.y.
        if ( Settings.gameMode != 2 )
        {
            fireClear = false;

            if ( enemyShots[ 0 ].direction == 0 )
            {
                fireX = player.x + 128;
            }
            else
            {
                fireX = player.x - 128;
            }

            fireY = player.y - 8;

            // Searches upward for open space with up to six probes, each 35 pixels higher, and
            // stops at the first non-solid tile. Example: fireX 300 gives (300*2731)>>16 = column
            // 12. Leaving the map, or reaching column or row 0, ends the whole call.
            for ( int depth = 0; depth < 6; depth++ )
            {
                // 2731 / 65536 is about 1 / 24: pixel position to tile index
                probeCol = ( fireX * 2731 ) >> 16;
                probeRow = ( fireY * 2731 ) >> 16;

                if ( probeCol <= 0 || probeRow <= 0
                        || probeCol >= tiles.length || probeRow >= tiles[ 0 ].length )
                {
                    return;
                }

                if ( !tileMap.solidTiles[ tiles[ probeCol ][ probeRow ] ] )
                {
                    fireClear = true;
                    break;
                }

                fireY -= 35;
            }

            if ( !fireClear )
            {
                // no free tile found above the spawn point
                return;
            }
        }
        else
        {
            // Mode 2 uses a fixed spawn point instead of probing.
            fireX = 1512;
            fireY = 288;
        }

        // The spread shot fills specialShots slots 0 to 2. The first shot goes at the spawn point;
        // the others go 128 and 192 pixels further out and 8 and 16 pixels higher. Each of those
        // is added only if its slot is free and the tile 6 or 10 columns further along the probed
        // row is not solid.
        if( Settings.spreadShot )
        {
            if ( enemyShots[ 0 ].direction == 0 )
            {
                if ( specialShots[ 0 ].kind == -1 )
                {
                    specialShots[ 0 ].spawn( 2, fireX, fireY, 1, null );
                }

                probeCol += 6;

                if ( probeCol < tiles.length && !tileMap.solidTiles[ tiles[ probeCol ][ probeRow ] ]
                        && specialShots[ 1 ].kind == -1 )
                {
                    specialShots[ 1 ].spawn( 2, fireX + 128, fireY - 8, 1, null );
                }

                probeCol += 4;

                if ( probeCol < tiles.length && !tileMap.solidTiles[ tiles[ probeCol ][ probeRow ] ]
                        && specialShots[ 2 ].kind == -1 )
                {
                    specialShots[ 2 ].spawn( 2, fireX + 192, fireY - 16, 1, null );
                }
            }
            else
            {
                if ( specialShots[ 0 ].kind == -1 )
                {
                    specialShots[ 0 ].spawn( 2, fireX, fireY, 1, null );
                }

                probeCol -= 6;

                if ( probeCol > 0 && !tileMap.solidTiles[ tiles[ probeCol ][ probeRow ] ]
                        && specialShots[ 1 ].kind == -1 )
                {
                    specialShots[ 1 ].spawn( 2, fireX - 128, fireY - 8, 1, null );
                }

                probeCol -= 4;

                if ( probeCol > 0 && !tileMap.solidTiles[ tiles[ probeCol ][ probeRow ] ]
                        && specialShots[ 2 ].kind == -1 )
                {
                    specialShots[ 2 ].spawn( 2, fireX - 192, fireY - 16, 1, null );
                }
            }
        }
        else
        {
            // The roll picks the pattern. A 1 or 3 (2 in 10) gives one shot spawned with kind
            // argument 3; a 7 or 8 (2 in 10) gives that shot plus a kind-4 shot 16 pixels further
            // right. Any other value (6 in 10) gives up to three kind-1 shots.
            fireRoll = randomInt( 10 );

            switch ( fireRoll )
            {
            case 1:
            case 3:
                if ( enemyShots[ 3 ].kind == -1 )
                {
                    enemyShots[ 3 ].spawn( 3, fireX, fireY, 1, null );
                }
                return;
            case 7:
            case 8:
                if ( enemyShots[ 3 ].kind == -1 )
                {
                    enemyShots[ 3 ].spawn( 3, fireX, fireY, 1, null );
                }

                // Before the second shot, only the map width is checked; its tile is not tested
                // for solidity.
                probeCol += 2;

                if ( probeCol < tiles.length && enemyShots[ 4 ].kind == -1 )
                {
                    enemyShots[ 4 ].spawn( 4, fireX + 16, fireY, 1, null );
                }
                return;
            default:
                // The fan puts one shot at the spawn point and up to two more 128 and 192 pixels
                // out, placed relative to enemyShots[0].y. The extra shots are checked against the
                // tile 5 rows up and 6 or 10 columns out. Their direction argument is 1 when
                // facing 0 and 0 otherwise.
                if ( enemyShots[ 0 ].direction == 0 )
                {
                    if ( enemyShots[ 1 ].kind == -1 )
                    {
                        enemyShots[ 1 ].spawn( 1, fireX, fireY, 1, null );
                    }

                    probeCol += 6;
                    probeRow -= 5;

                    if ( probeCol < tiles.length && probeRow > 0 && !tileMap.solidTiles[ tiles[ probeCol ][ probeRow ] ]
                            && enemyShots[ 2 ].kind == -1 )
                    {
                        enemyShots[ 2 ].spawn( 1, fireX + 128, enemyShots[ 0 ].y - 72, 1, null );
                    }

                    probeCol += 4;

                    if ( probeCol < tiles.length && probeRow > 0 && !tileMap.solidTiles[ tiles[ probeCol ][ probeRow ] ]
                            && enemyShots[ 3 ].kind == -1 )
                    {
                        enemyShots[ 3 ].spawn( 1, fireX + 192, enemyShots[ 0 ].y - 80, 1, null );
                    }
                }
                else
                {
                    if ( enemyShots[ 1 ].kind == -1 )
                    {
                        enemyShots[ 1 ].spawn( 1, fireX, fireY, 0, null );
                    }

                    probeCol -= 6;
                    probeRow -= 5;

                    if ( probeCol > 0 && probeRow > 0 && !tileMap.solidTiles[ tiles[ probeCol ][ probeRow ] ]
                            && enemyShots[ 2 ].kind == -1 )
                    {
                        enemyShots[ 2 ].spawn( 1, fireX - 128, enemyShots[ 0 ].y - 72, 0, null );
                    }

                    probeCol -= 4;

                    if ( probeCol > 0 && probeRow > 0 && !tileMap.solidTiles[ tiles[ probeCol ][ probeRow ] ]
                            && enemyShots[ 3 ].kind == -1 )
                    {
                        enemyShots[ 3 ].spawn( 1, fireX - 192, enemyShots[ 0 ].y - 80, 0, null );
                    }
                }
                return;
            }
        }
    } //updateEnemyFire()


    public static int loadStep = 0;
    /**
     * Set for the length of one step, so a call that arrives while a step is running returns false
     * without advancing.
     */
    private static boolean loading = false;

    public static InputStream resourceStream;
    public static DataInputStream dataStream;

    /**
     * Runs one step per call, chosen by loadStep; step numbers without a case still use up a call.
     * The text steps from 80 onward must keep their order, because each one reads the next entries
     * of dataStream.
     */
    public static final boolean loadNextResource()
    {
        if ( loading )
        {
            // a load step is already in progress
            return false;
        }

        loading = true;

        try
        {
            switch ( loadStep )
            {
            case 0:
                splashImage = Image.createImage( "/splashTHQ.png" ); // splash image
                break;

            case 1:
                magmaTilesImage = Image.createImage( "/tilesPlatformMAGMA.png" );
                // The magma tileset starts out as the active one.
                tilesImage = magmaTilesImage;
                break;

            case 2:
                // Nine 24x30 cells in a single row, anchored at 12,29, the bottom centre of a
                // cell.
                playerSprite = new AnimatedSprite( "/turrican.png", 9, 1, 24, 30, 12, 29 );

                // Seven sequences. Sequence 3 shows cells 3 to 8 for two steps each, a 12-step
                // cycle.
                playerSprite.frames = new int[][]
                    {
                        { 0 },
                        { 1 },
                        { 2 },
                        { 3, 3, 4, 4, 5, 5, 6, 6, 7, 7, 8, 8 },
                        { },
                        { 0 },
                        { 2 }
                    };

                playerSprite.setSequence( 0 );
                break;

            case 3:
                explosionSprite = new AnimatedSprite( "/tur_explosion16x.png", 2, 1, 14, 14, 7, 7 );

                // A six-step cycle that holds each of the two cells for two steps.
                explosionSprite.frames = new int[][]
                    {
                        { 0, 0, 1, 1, 0, 0 }
                    };

                explosionSprite.setFrame( 0 );

                // The same explosion sprite is registered again at steps 53 and 54, with last
                // arguments 16 and 24.
                explosionEffectId12 = particles.addEffect( 3, explosionSprite, 0, 12 );
                break;

            case 4:
                sphereSprite = new AnimatedSprite( "/turrican_sphere.png", 2, 1, 16, 16, 8, 15 );

                sphereSprite.frames = new int[][]
                    {
                        { 0, 1 }
                    }; // animation sequence

                sphereSprite.setSequence( 0 );
                break;

            case 5:
                smokeSprite = new AnimatedSprite( "/tur_smoke.png", 2, 1, 7, 7, 4, 4 );

                smokeSprite.frames = new int[][]
                    {
                        { 0, 0, 1, 1 }
                    };

                smokeSprite.setFrame( 0 );

                smokeEffectId = particles.addEffect( 7, smokeSprite, 0, 16 );
                break;

            case 6:
                badguy1Sprite = new AnimatedSprite( "/badguy1.png", 2, 1, 20, 16, 10, 15 );

                badguy1Sprite.frames = new int[][]
                    {
                        { 0, 0, 0, 1, 1, 1 },
                        { 0, 0, 1, 1 }
                    }; // animation sequence

                badguy1Sprite.setSequence( 0 );
                break;

            case 8:
                // Step 54 registers these two images as particle effects, so this step has to run
                // before it.
                goodParticleImage = Image.createImage( "/tur_goodparticle.png" );
                bounceParticleImage = Image.createImage( "/tur_bounceparticle.png" );
                break;

            case 9:
                badguy2Sprite = new AnimatedSprite( "/badguy2.png", 2, 1, 19, 10, 10, 9 );

                badguy2Sprite.frames = new int[][]
                    {
                        { 0, 0, 0, 1, 1, 1 }
                    }; // animation sequence

                badguy2Sprite.setSequence( 0 );
                break;

            case 10:
                badguy3Sprite = new AnimatedSprite( "/badguy3.png", 1, 1, 16, 15, 8, 14 );
                break;

            case 11:
                spaceshipSprite = new AnimatedSprite( "/tur_spaceship.png", 1, 1, 28, 9, 14, 4 );

                spaceshipSprite.frames = new int[][]
                    {
                        { 0 },
                        { 0 },
                        { 0 }
                    }; // animation sequence

                spaceshipSprite.setSequence( 0 );
                break;

            case 12:
                waterTilesImage = Image.createImage( "/tilesPlatformWATER.png" );
                break;

            case 13:
                badguy4Sprite = new AnimatedSprite( "/badguy4.png", 4, 1, 16, 16, 8, 15 );
                break;

            case 15:
                magmaParallaxImage = Image.createImage( "/parallaxMAGMA.png" );

                // Number of strip copies used for the 128-pixel view plus spares; a 48-pixel-wide
                // strip gives 128/48 + 2 = 4.
                TileMap.parallaxRepeat = 128 / magmaParallaxImage.getWidth() + 2;

                parallaxImage = magmaParallaxImage;
                break;

            case 16:
                waterParallaxImage = Image.createImage( "/parallaxWATER.png" );
                break;

            case 17:
                spaceParallaxImage = Image.createImage( "/parallaxSPACE.png" );
                break;

            case 40:
                // From this step on splashImage is null, so anything that draws it must run before
                // step 40.
                splashImage = null; // delete splash image
                System.gc();
                break;

            case 53:
                // Depends on explosionSprite, which is created at step 3.
                explosionEffectId16 = particles.addEffect( 3, explosionSprite, 0, 16 );
                break;

            case 54:
                explosionEffectId = particles.addEffect( 3, explosionSprite, 0, 24 );
                goodParticleEffectId = particles.addEffect( 27, goodParticleImage );
                bounceParticleEffectId = particles.addEffect( 27, bounceParticleImage );

                particles.configureEffect( 7, 0, 20, 5, 255, 255, 0, 255, 0, 0, 32 );
                particles.configureEffect( 3, 0, 5, 50, 0, 0, 0, 255, 255, 255, 32 );
                particles.configureEffect( 3, 1, 5, 50, 0, 0, 0, 255, 255, 255, 32 );
                particles.configureEffect( 3, 2, 5, 50, 0, 0, 0, 255, 255, 255, 32 );
                particles.configureEffect( 3, 3, 5, 50, 0, 0, 0, 255, 255, 255, 32 );
                sparkEffectId = particles.configureEffect( 7, 4, 5, 50, 255, 255, 0, 255, 0, 0, 32 );
                break;

            case 58:
                verticalMissileImage = Image.createImage( "/tur_verticalmissile01.png" );
                break;

            case 63:
                squadronSprite = new AnimatedSprite( "/squadron_large.png", 1, 1, 15, 15, 8, 8 );
                squadronSprite.frames = new int[][] { { 0, 0, 0 } };
                break;

            case 73:
                laserSprite = new AnimatedSprite( "/laser1.png", 1, 1, 12, 7, 6, 3 );

                laserSprite.frames = new int [][]
                    {
                        { 0 }
                    };

                laserSprite.setFrame( 0 );

                laserEffectId = particles.addEffect( 27 + 512, laserSprite, 0, 24 );
                break;

            case 79:
                // Goes through playSound, so it is subject to the cooldown and the sound option.
                playSound( 0 );
                break;

            case 80:
            {
                try
                {
                    // open the language file of the selected language
                    resourceStream = textStrings.getClass().getResourceAsStream( "/lang/" + Language.languages[ Language.languageIndex ] + ".lng" );

                    // getResourceAsStream returns null for a missing resource, and the
                    // InputStreamReader constructor throws on a null stream. So a missing language
                    // file, like a bad languageIndex, lands in the catch.
                    new InputStreamReader( resourceStream );
                    dataStream = new DataInputStream( resourceStream );
                }
                catch ( Exception ex )
                {
                    // fall back to English
                    resourceStream = textStrings.getClass().getResourceAsStream( "/lang/en.lng" );
                    new InputStreamReader( resourceStream );
                    dataStream = new DataInputStream( resourceStream );
                }
            }
            break;

            case 81:
                // Reads 20 strings in file order: seven for group 0 after a fixed empty entry,
                // four each for groups 2, 4 and 6, and one for group 3. Groups 1 and 5 stay empty.
                TextStrings.menuStrings = new String[][][]
                    {
                        {
                            {
                                ""
                            },

                            loadStrings( dataStream.readUTF() ),
                            loadStrings( dataStream.readUTF() ),
                            loadStrings( dataStream.readUTF() ),
                            loadStrings( dataStream.readUTF() ),
                            loadStrings( dataStream.readUTF() ),
                            loadStrings( dataStream.readUTF() ),
                            loadStrings( dataStream.readUTF() )
                        },

                        new String[][] {},

                        {
                            loadStrings( dataStream.readUTF() ),
                            loadStrings( dataStream.readUTF() ),
                            loadStrings( dataStream.readUTF() ),
                            loadStrings( dataStream.readUTF() )
                        },

                        {
                            loadStrings( dataStream.readUTF() )
                        },

                        {
                            loadStrings( dataStream.readUTF() ),
                            loadStrings( dataStream.readUTF() ),
                            loadStrings( dataStream.readUTF() ),
                            loadStrings( dataStream.readUTF() )
                        },

                        new String[][] {
                        },

                        {
                            loadStrings( dataStream.readUTF() ),
                            loadStrings( dataStream.readUTF() ),
                            loadStrings( dataStream.readUTF() ),
                            loadStrings( dataStream.readUTF() )
                        }
                    };
                break;

            case 82:
                // Three help strings come first, then eight button labels. Slots 8 and 9 start out
                // empty and are filled at step 92.
                TextStrings.helpStrings = new String[]
                    {
                        dataStream.readUTF(), dataStream.readUTF(), dataStream.readUTF(),
                    };

                TextStrings.buttonLabels = new String[]
                    {
                        dataStream.readUTF(),
                        dataStream.readUTF(),
                        dataStream.readUTF(),
                        dataStream.readUTF(),
                        dataStream.readUTF(),
                        dataStream.readUTF(),
                        dataStream.readUTF(),
                        dataStream.readUTF(), "", ""
                    };
                break;

            case 83:
                TextStrings.title = dataStream.readUTF();
                break;

            case 84:
                TextStrings.subtitle = loadStrings( dataStream.readUTF() );
                break;

            case 86:
                // The version and a fixed support line are appended to the text read from the file
                // before parsing.
                TextStrings.copyright = loadStrings( dataStream.readUTF() + TurricanMidlet.version + "^^For game support contact support@games.example" );
                break;

            case 88:
                TextStrings.credits = loadStrings( dataStream.readUTF() + "^^QA Testers^Sample Testing^Test Studio" );
                break;

            case 90:
                TextStrings.notice = loadStrings( dataStream.readUTF() );
                break;

            case 92:
                Settings.creditsLine1 = dataStream.readUTF();
                Settings.creditsLine2 = dataStream.readUTF();
                TextStrings.buttonLabels[ 9 ] = Settings.creditsLine1;
                TextStrings.buttonLabels[ 8 ] = Settings.creditsLine2;
                break;

            case 93:
                Settings.creditsLine3 = dataStream.readUTF();
                Settings.creditsLine4 = dataStream.readUTF();
                break;

            case 94:
                Settings.legalLine1 = dataStream.readUTF();
                Settings.legalLine2 = dataStream.readUTF();
                Settings.legalLine3 = dataStream.readUTF();
                break;

            case 95:
                Settings.legalLine4 = dataStream.readUTF();
                Settings.legalLine5 = dataStream.readUTF();
                Settings.legalLine6 = dataStream.readUTF();
                Settings.legalLine7 = dataStream.readUTF();
                break;

            case 96:
                Settings.infoText = loadStrings( dataStream.readUTF() );
                break;

            case 97:
                Settings.footerText = dataStream.readUTF();
                break;

            default:
                break;
            }
        }
        catch ( final Exception ex )
        {
            // a failed step is skipped
        }

        // The flag is cleared and the counter advanced even after a failure, so a failed step is
        // never retried. If step 80 leaves dataStream null, every later read step fails the same
        // way.
        loading = false;

        // Returns true on the call that finishes step 100 and on every later call, since loadStep
        // keeps growing.
        if ( ++loadStep > 100 )
        {
            return true;
        }

        return false;
    }

    public static final String[] loadStrings( String sReference )
    {
        // parse gets the text, 104 and the shared encoding. The method then returns the strings
        // field as it stands after parse has run.
        textStrings.parse( sReference, 104, TextStrings.encoding );
        return strings;
    }
}
