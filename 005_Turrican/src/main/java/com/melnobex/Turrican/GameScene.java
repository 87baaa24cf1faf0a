/*
 * Runs every scene of the game from one object, chosen by sceneState: a tile-map platform level
 * (0), two auto-scrolling shooter sections (1 and 2), a level-select grid (3) and a smoke-effect
 * screen (4). init(newState) prepares a state before run and draw use it: it resets counters,
 * loads layouts and places pooled actors, or pre-renders gradients, stars and model snapshots into
 * GameCanvas's scrollImage and skyImage. run reads the key flags kept in GameCanvas statics and
 * advances input-driven logic. draw renders, but in the shooter states it also moves waves,
 * enemies, boss, tower, hail and power-ups and applies their damage and score, so both must be
 * called for the game to advance. Much state is shared through statics of GameCanvas, Enemy,
 * Engine and this class, such as score, currentWorld, currentLevel, difficulty and the level
 * tables.
 */
package com.melnobex.Turrican;

import javax.microedition.lcdui.Graphics;

/**
 * Per-scene state lives in instance fields, while progress that must outlast one scene (score,
 * world, level, the level tables, difficulty) is held in static fields shared with the rest of the
 * program.
 */
public final class GameScene
{

    /**
     * Sets fixed HUD geometry, colours, map view layout and default flags; init sets many of the
     * same fields again for the shooter states, e.g. lineCount is 14 here but init makes it 16, so
     * a default changed here matters only for fields init leaves alone.
     */
    public GameScene()
    {
        String weatherReports[][] = {
            {
                "Pilot", "No precipitation."
            }, {
                "Ranger", "Light winds."
            }, {
                "Scout", "Heavy rain."
            }, {
                "Warden", "Hurricanes."
            }, {
                "Keeper", "No precipitation."
            }, {
                "Pilot 2", "No precipitation."
            }, {
                "Pilot 3", "Tornados."
            }, {
                "Pilot 4", "Tsunamis."
            }
        };
        // The health bar sits at (45, 175) and is 7 px tall; draw makes its width equal to the
        // player's health value, one pixel per point.
        healthBarX = 45;
        healthBarY = 175;
        healthBarHeight = 7;
        // The weapon bar is drawn right-aligned at x = weaponBarX + 50 = 146, and its y is
        // weaponBarY + 15 - panelOffset, so it slides with the panel image.
        weaponBarX = 96;
        weaponBarY = 160;
        weaponBarHeight = 7;
        // Colours are packed 0xRRGGBB ints for Graphics.setColor(int); 16711680 is 0xFF0000, so
        // the health bar is pure red.
        healthColor = 16711680;
        damageColor = 11149858;
        weaponColor = 3351227;
        // The map starts at 2 pixels per tile; run keeps the zoom within 1 to 24.
        mapZoom = 2;
        mapSize = 112;
        // Shift binds looser than subtraction, so this is (176 - 112) >> 1 = 32, centring the
        // 112-px map on the 176-px screen; mapTop is likewise (208 - 112 - 32) >> 1 = 32, centring
        // it in the height left after taking 32 px off the bottom.
        mapLeft = 176 - mapSize >> 1;
        mapTop = 208 - mapSize - 32 >> 1;
        // Tiles visible across the map at the current zoom: 112 / 2 = 56. run recomputes this
        // whenever the zoom changes, and draw uses it to size the scan window.
        mapCells = mapSize / mapZoom;
        // Fixed rows of the eight shooter enemies, 20 px apart from y 10 to y 150; the enemies
        // only ever move horizontally in draw, along these rows.
        enemyY = (new int[] {
            10, 30, 50, 70, 90, 110, 130, 150
        });
        // Enemy x positions in whole pixels (not 16.16), with enemyType choosing speed and
        // enemyGone marking an empty slot.
        enemyX = new int[8];
        enemyType = new int[8];
        velocityX = 0;
        velocityY = 0;
        enemyGone = new boolean[8];
        // fireDelay 6 together with the decrement in run gives one shot per six run calls while
        // the fire key is held.
        fireCooldown = 0;
        fireDelay = 6;
        // towerFired keeps the tower to one shot per pass across the screen; towerActive keeps it
        // on screen after towerEvent clears.
        towerFired = false;
        towerActive = false;
        // Each wave row holds, in 16.16 fixed point, [vertical offset, x, leftward speed, vertical
        // velocity, alive flag]; draw works on the first six of the eight rows.
        waveA = new int[8][8];
        waveAActive = false;
        waveB = new int[8][8];
        waveBActive = false;
        waveC = new int[8][8];
        waveCActive = false;
        // Star entries are [speed, x, y] in whole pixels, reseeded by draw once a star passes x
        // -8.
        starField = new int[16][3];
        debrisActive = false;
        // Phase-driven event flags; run clears them and sets them again from its phase tables on
        // each call.
        endlessEnemies = false;
        waveAEvent = false;
        waveBEvent = false;
        waveCEvent = false;
        towerEvent = false;
        bubblesActive = false;
        bossEvent = false;
        blimpEvent = false;
        groundVisible = true;
        spaceVisible = false;
        introScroll = false;
        outroScroll = false;
        powerUpVisible = false;
        introProgress = 0;
        outroProgress = 0;
        bossRunning = false;
        // Shooter lives, separate from Enemy.lives used by the platform level; draw blacks out
        // life marks as this falls below 4.
        lives = 4;
        maxEnergy = 100;
        invulnerableTime = 0;
        exiting = false;
        blimpActive = false;
        hailActive = false;
        hailFalling = false;
        smokeDelay = 8;
        weaponLevel = 0;
        powerUpX = 0;
        powerUpY = 0;
        orbitX = 0;
        orbitY = 0;
        // orbitAngle indexes 1024-step sine and cosine tables in Renderer3D; adding 16 per draw
        // call completes a revolution in 64 calls, and the second option starts half a turn (512)
        // away.
        orbitSpeed = 16;
        orbitAngle = 0;
        secondOrbitAngle = 512;
        lastPhase = 0;
        lastPowerUpScore = 0;
        // Ground-grid parameters read by drawColumns: line count, scroll offsets of the top and
        // bottom ends, spacing at the top, vanishing x, horizon y, bottom spread factor and
        // horizon offset.
        lineCount = 14;
        nearShift = 0;
        farShift = 0;
        lineSpacing = 16;
        vanishingX = 88;
        horizonY = 130;
        lineSpread = 3;
        horizonOffset = 16;
    }

    /**
     * Enters scene newState, resetting per-run counters and preparing that state's images, actors
     * and tuning; run and draw read what it sets, so it has to run whenever the scene changes.
     */
    public final void init(int newState)
    {
        // Clears the fire key so a press left over from the previous screen is not acted on by the
        // first run call of the new scene.
        GameCanvas.fireKey = false;
        sceneState = newState;
        score = 0;
        itemsCollected = 0;
        // bossFight is cleared here and set again only by the shooter boss phases in run.
        bossFight = false;
        // Entering level select (3) keeps recordWorld and recordLevel so the new-best cell can
        // blink there; every other state forgets the record.
        if(sceneState != 3)
        {
            recordWorld = -1;
            recordLevel = -1;
        }
        // Default delay for all states; the platform level below raises it to 32.
        Engine.frameDelay = 24;
        switch(sceneState)
        {
        // Platform level: wipes the visited automap, applies difficulty tuning, resets the actor
        // and shot pools, loads the layout and object files and places actors for the chosen world
        // and level.
        case 0:
            Engine.frameDelay = 32;
            messageTimer = 100;
            // Clears the automap's visited grid, which draw paints green in the map view.
            for(int x = 0; x < GameCanvas.visited.length; x++)
            {
                for(int y = 0; y < GameCanvas.visited[0].length; y++)
                    GameCanvas.visited[x][y] = false;

            }

            panelVisible = false;
            // Difficulties 0, 1 and 2 differ in maxLives, GAME_LIFE_MAX, bonusValue and Enemy shot
            // and range tuning; any other value leaves the previous settings in place.
            switch(difficulty)
            {
            case 0:
                GameCanvas.maxLives = 4;
                GameCanvas.GAME_LIFE_MAX = 120;
                bonusValue = 25;
                Enemy.shotInterval = 100;
                Enemy.shotCountTotal = -19;
                Enemy.maxX = 100;
                break;

            case 1:
                GameCanvas.maxLives = 5;
                GameCanvas.GAME_LIFE_MAX = 75;
                bonusValue = 15;
                Enemy.shotInterval = 75;
                Enemy.shotCountTotal = -18;
                Enemy.maxX = 196;
                break;

            case 2:
                GameCanvas.maxLives = 6;
                GameCanvas.GAME_LIFE_MAX = 50;
                bonusValue = 8;
                Enemy.shotInterval = 50;
                Enemy.shotCountTotal = -17;
                Enemy.maxX = 352;
                break;

            default:
                break;
            }
            // Creates pool objects lazily and deactivates the rest, so the same Enemy objects are
            // reused from level to level; run and draw later call update and draw on every slot
            // without null checks, which relies on this loop having filled the arrays.
            for(int index = 0; index < GameCanvas.actors.length; index++)
            {
                if(GameCanvas.actors[index] == null)
                    GameCanvas.actors[index] = new Enemy();
                GameCanvas.actors[index].deactivate();
            }

            for(int index = 0; index < GameCanvas.shots.length; index++)
            {
                if(GameCanvas.shots[index] == null)
                    GameCanvas.shots[index] = new Enemy();
                GameCanvas.shots[index].deactivate();
            }

            // Slot 0 of the actor pool is the player; run does not deactivate slot 0 when its
            // update throws, unlike the other slots.
            GameCanvas.player = GameCanvas.actors[0];
            // gameMode 2 loads one fixed survival layout instead of the world and level files and
            // activates four pool slots.
            if(gameMode == 2)
            {
                GameCanvas.currentBackground = GameCanvas.world1Background;
                GameCanvas.currentForeground = GameCanvas.world1Foreground;
                Enemy.ladderSpeed = 13;
                GameCanvas.tiles.loadLayout("/survival.ptr_optb");
                GameCanvas.tiles.loadObjects("/survival.ptr_optbx");
                // Each priority call activates a pool slot at a fixed map position, passing the
                // first argument through to Enemy as given.
                GameCanvas.actors[14].priority(3, 1744, 350, 0, null);
                GameCanvas.actors[15].priority(3, 2112, 350, 0, null);
                GameCanvas.actors[1].priority(1, 1632, 254, 0, null);
                GameCanvas.actors[2].priority(1, 2240, 254, 0, null);
            } else
            {
                // Worlds differ in background and foreground images, ladder speed, resource files
                // and actor placements.
                switch(currentWorld)
                {
                case 0:
                    GameCanvas.currentBackground = GameCanvas.world1Background;
                    GameCanvas.currentForeground = GameCanvas.world1Foreground;
                    Enemy.ladderSpeed = 13;
                    // World 0 builds its resource names from the numbers, e.g. level 2 gives
                    // "/e0l2.ptr_optb"; the layout and object files share the stem and differ by
                    // the trailing x.
                    GameCanvas.tiles.loadLayout((new StringBuffer()).append("/e").append(currentWorld).append("l").append(currentLevel).append(".ptr_optb").toString());
                    GameCanvas.tiles.loadObjects((new StringBuffer()).append("/e").append(currentWorld).append("l").append(currentLevel).append(".ptr_optbx").toString());
                    // Levels 1 to 3 place actors here; other level numbers load their files but
                    // leave the pool slots deactivated from the loop above.
                    switch(currentLevel)
                    {
                    case 1:
                        GameCanvas.actors[14].priority(8, 560, 704, 0, null);
                        GameCanvas.actors[15].priority(8, 832, 192, 0, null);
                        GameCanvas.actors[18].priority(9, 640, 1344, 0, null);
                        GameCanvas.actors[19].priority(9, 1808, 1312, 0, null);
                        GameCanvas.actors[20].priority(9, 1104, 192, 0, null);
                        break;

                    case 2:
                        GameCanvas.actors[14].priority(8, 320, 1312, 0, null);
                        GameCanvas.actors[15].priority(8, 128, 416, 0, null);
                        GameCanvas.actors[16].priority(8, 2912, 1472, 0, null);
                        GameCanvas.actors[18].priority(9, 704, 1216, 0, null);
                        GameCanvas.actors[19].priority(9, 3184, 1056, 0, null);
                        GameCanvas.actors[20].priority(9, 816, 96, 0, null);
                        break;

                    case 3:
                        GameCanvas.actors[14].priority(8, 1984, 704, 0, null);
                        GameCanvas.actors[15].priority(8, 3648, 288, 0, null);
                        GameCanvas.actors[16].priority(8, 3136, 384, 0, null);
                        GameCanvas.actors[18].priority(9, 3392, 352, 0, null);
                        GameCanvas.actors[19].priority(9, 2304, 864, 0, null);
                        GameCanvas.actors[20].priority(9, 3008, 1216, 0, null);
                        GameCanvas.actors[9].priority(10, 3350, 1430, 0, null);
                        break;

                    default:
                        break;
                    }
                    break;

                // World 1 uses hard-coded file names per level and a ladder speed of 11.
                case 1:
                    GameCanvas.currentBackground = GameCanvas.world2Background;
                    GameCanvas.currentForeground = GameCanvas.world2Foreground;
                    Enemy.ladderSpeed = 11;
                    switch(currentLevel)
                    {
                    case 1:
                        GameCanvas.tiles.loadLayout("/e1l1.ptr_optb");
                        GameCanvas.tiles.loadObjects("/e1l1.ptr_optbx");
                        GameCanvas.actors[14].priority(8, 3168, 224, 0, null);
                        GameCanvas.actors[15].priority(8, 3056, 384, 0, null);
                        GameCanvas.actors[16].priority(8, 3488, 960, 0, null);
                        GameCanvas.actors[17].priority(8, 1536, 1088, 0, null);
                        GameCanvas.actors[18].priority(9, 3408, 480, 0, null);
                        GameCanvas.actors[19].priority(9, 3648, 1024, 0, null);
                        GameCanvas.actors[20].priority(9, 1600, 1216, 0, null);
                        break;

                    case 2:
                        GameCanvas.tiles.loadLayout("/e1l2.ptr_optb");
                        GameCanvas.tiles.loadObjects("/e1l2.ptr_optbx");
                        GameCanvas.actors[14].priority(8, 3712, 160, 0, null);
                        GameCanvas.actors[15].priority(8, 2080, 1056, 0, null);
                        GameCanvas.actors[16].priority(8, 2176, 416, 0, null);
                        GameCanvas.actors[18].priority(9, 3648, 768, 0, null);
                        GameCanvas.actors[19].priority(9, 2624, 1184, 0, null);
                        GameCanvas.actors[20].priority(9, 1408, 480, 0, null);
                        break;

                    case 3:
                        GameCanvas.tiles.loadLayout("/e1l3.ptr_optb");
                        GameCanvas.tiles.loadObjects("/e1l3.ptr_optbx");
                        GameCanvas.actors[14].priority(8, 640, 416, 0, null);
                        GameCanvas.actors[15].priority(8, 1472, 288, 0, null);
                        GameCanvas.actors[16].priority(8, 1696, 992, 0, null);
                        GameCanvas.actors[17].priority(8, 1696, 480, 0, null);
                        GameCanvas.actors[18].priority(9, 640, 192, 0, null);
                        GameCanvas.actors[19].priority(9, 1696, 512, 0, null);
                        GameCanvas.actors[20].priority(9, 1280, 1024, 0, null);
                        GameCanvas.actors[9].priority(10, 2085, 500, 0, null);
                        break;

                    default:
                        break;
                    }
                    break;

                // World 2 has the slowest ladders of the three worlds.
                case 2:
                    GameCanvas.currentBackground = GameCanvas.world3Background;
                    GameCanvas.currentForeground = GameCanvas.world3Foreground;
                    Enemy.ladderSpeed = 7;
                    // Lowers shotCountTotal by 4, e.g. -18 becomes -22 on difficulty 1; for
                    // difficulties 0 to 2 the switch above reassigns the value first, so the
                    // subtraction does not build up across levels.
                    Enemy.shotCountTotal -= 4;
                    switch(currentLevel)
                    {
                    case 1:
                        GameCanvas.tiles.loadLayout("/e2l1.ptr_optb");
                        GameCanvas.tiles.loadObjects("/e2l1.ptr_optbx");
                        GameCanvas.actors[14].priority(8, 256, 384, 0, null);
                        GameCanvas.actors[15].priority(8, 1792, 576, 0, null);
                        GameCanvas.actors[16].priority(8, 2320, 960, 0, null);
                        GameCanvas.actors[18].priority(9, 480, 480, 0, null);
                        GameCanvas.actors[19].priority(9, 1728, 576, 0, null);
                        GameCanvas.actors[20].priority(9, 2464, 1024, 0, null);
                        GameCanvas.actors[9].priority(10, 3485, 736, 0, null);
                        break;

                    case 2:
                        GameCanvas.tiles.loadLayout("/e2l2.ptr_optb");
                        GameCanvas.tiles.loadObjects("/e2l2.ptr_optbx");
                        GameCanvas.actors[14].priority(8, 3040, 896, 0, null);
                        GameCanvas.actors[15].priority(8, 2944, 768, 0, null);
                        GameCanvas.actors[16].priority(8, 3008, 608, 0, null);
                        GameCanvas.actors[17].priority(8, 960, 864, 0, null);
                        GameCanvas.actors[18].priority(9, 2912, 960, 0, null);
                        GameCanvas.actors[19].priority(9, 2848, 800, 0, null);
                        GameCanvas.actors[20].priority(9, 384, 736, 0, null);
                        GameCanvas.actors[9].priority(10, 1632, 704, 0, null);
                        break;

                    case 3:
                        GameCanvas.tiles.loadLayout("/e2l3.ptr_optb");
                        GameCanvas.tiles.loadObjects("/e2l3.ptr_optbx");
                        GameCanvas.actors[14].priority(8, 1392, 544, 0, null);
                        GameCanvas.actors[15].priority(8, 2432, 480, 0, null);
                        GameCanvas.actors[16].priority(8, 2208, 480, 0, null);
                        GameCanvas.actors[17].priority(8, 3392, 1472, 0, null);
                        GameCanvas.actors[18].priority(9, 2016, 1184, 0, null);
                        GameCanvas.actors[19].priority(9, 2464, 736, 0, null);
                        GameCanvas.actors[20].priority(9, 3264, 1088, 0, null);
                        GameCanvas.actors[9].priority(10, 1088, 351, 0, null);
                        break;

                    default:
                        break;
                    }
                    break;

                default:
                    break;
                }
            }
            // Starts the trailing damage bar equal to the player's health so draw shows no damage
            // segment at level start.
            displayedHealth = GameCanvas.player.health;
            // gameMode 2 and above plays with Enemy.lives 0, which draw shows as three blacked-out
            // life marks.
            if(gameMode >= 2)
                Enemy.lives = 0;
            else
                Enemy.lives = 3;
            GameCanvas.worldTheme = GameCanvas.worldThemes[currentWorld];
            // Starts a 300-second countdown; run decrements timeLeft whenever more than 1000 ms
            // have passed since lastSecondTime.
            lastSecondTime = System.currentTimeMillis();
            timeLeft = 300;
            return;

        // Shooter sections: pre-renders the ground strip and a sky gradient, seeds stars, and
        // resets ship, enemies, weapons, grid, blimp, boss, events and the phase clock.
        case 1:
        case 2:
            // The clip is 240 wide so a 64-px background can be drawn four times (x 0 to 255) and
            // still cover the 176-px screen while stripX slides it left by up to 63 px.
            offscreen = GameCanvas.scrollImage.getGraphics();
            offscreen.setClip(0, 0, 240, 208);
            // World 0 and the other worlds differ in grid line colour, background image and
            // gradient step values below it.
            if(currentWorld == 0)
            {
                lineColor = firstWorldLineColor;
                offscreen.drawImage(GameCanvas.world1Background, 0, 0, 20);
                offscreen.drawImage(GameCanvas.world1Background, 64, 0, 20);
                offscreen.drawImage(GameCanvas.world1Background, 128, 0, 20);
                offscreen.drawImage(GameCanvas.world1Background, 192, 0, 20);
                baseRed = 0;
                baseGreen = 0;
                baseBlue = 0;
                redStep = 141154;
                greenStep = 80659;
                blueStep = 20164;
            } else
            {
                lineColor = otherLineColor;
                // Worlds 1 and 2 draw their background 32 px higher, cutting its top 32 rows off
                // the strip.
                offscreen.drawImage(GameCanvas.world2Background, 0, -32, 20);
                offscreen.drawImage(GameCanvas.world2Background, 64, -32, 20);
                offscreen.drawImage(GameCanvas.world2Background, 128, -32, 20);
                offscreen.drawImage(GameCanvas.world2Background, 192, -32, 20);
                baseRed = 0;
                baseGreen = 0;
                baseBlue = 0;
                redStep = 54193;
                greenStep = 66796;
                blueStep = 61755;
            }
            // dithered colour gradient, steps are 16.16 fixed point
            loopIndex = 0;
            // Each of the 104 rows gets (step * row) >> 16 per channel, plus 16 on some rows; for
            // world 0 red at row 50: 141154 * 50 = 7057700, >> 16 = 107, and its low four bits are
            // 4, so 16 is added when random(16) returns more than 4.
            while(loopIndex < 104)
            {
                redAcc = redStep * loopIndex;
                greenAcc = greenStep * loopIndex;
                blueAcc = blueStep * loopIndex;
                // The low four bits of the product decide how often the extra 16 is added, so
                // neighbouring rows break up into a noisy blend instead of hard bands.
                redFrac = redAcc & 0xf;
                greenFrac = greenAcc & 0xf;
                blueFrac = blueAcc & 0xf;
                if(redFrac < GameCanvas.random(16))
                    redDither = 16;
                else
                    redDither = 0;
                if(greenFrac < GameCanvas.random(16))
                    greenDither = 16;
                else
                    greenDither = 0;
                if(blueFrac < GameCanvas.random(16))
                    blueDither = 16;
                else
                    blueDither = 0;
                // Row 103 is the brightest: world 0 reaches red 221, green 126 and blue 31 before
                // dither, so the extra 16 still stays within setColor's 0 to 255 range.
                offscreen.setColor(baseRed + (redAcc >> 16) + redDither, baseGreen + (greenAcc >> 16) + greenDither, baseBlue + (blueAcc >> 16) + blueDither);
                // Gradient rows are drawn from y 127 downwards, under the background images drawn
                // above.
                offscreen.drawLine(0, loopIndex + 127, 240, loopIndex + 127);
                loopIndex++;
            }
            // Seeds the 16 stars: speed random(4) + 2, an x from random(176 + random(176)) that
            // can lie beyond the 176-px screen so stars enter over time, and a y from random(208).
            loopIndex = 0;
            while(loopIndex < 16)
            {
                starField[loopIndex][0] = GameCanvas.random(4) + 2;
                starField[loopIndex][1] = GameCanvas.random(176 + GameCanvas.random(176));
                starField[loopIndex][2] = GameCanvas.random(208);
                loopIndex++;
            }
            // skyImage is filled grey first and then overwritten row by row with a 208-row
            // gradient.
            offscreen = GameCanvas.skyImage.getGraphics();
            offscreen.setColor(128, 128, 128);
            offscreen.setClip(0, 0, 176, 208);
            offscreen.fillRect(0, 0, 176, 208);
            if(currentWorld == 0)
            {
                baseRed = 0;
                baseGreen = 0;
                baseBlue = 0;
                // At the last row, 207, world 0 reaches red 75303 * 207 >> 16 = 237, so with
                // dither it peaks at 253, still a valid channel value.
                redStep = 75303;
                greenStep = 42535;
                blueStep = 5671;
            } else
            {
                baseRed = 0;
                baseGreen = 0;
                baseBlue = 0;
                redStep = 315;
                greenStep = 10397;
                blueStep = 28041;
            }
            loopIndex = 0;
            while(loopIndex < 208)
            {
                redAcc = redStep * loopIndex;
                greenAcc = greenStep * loopIndex;
                blueAcc = blueStep * loopIndex;
                redFrac = redAcc & 0xf;
                greenFrac = greenAcc & 0xf;
                blueFrac = blueAcc & 0xf;
                if(redFrac < GameCanvas.random(16))
                    redDither = 16;
                else
                    redDither = 0;
                if(greenFrac < GameCanvas.random(16))
                    greenDither = 16;
                else
                    greenDither = 0;
                if(blueFrac < GameCanvas.random(16))
                    blueDither = 16;
                else
                    blueDither = 0;
                offscreen.setColor(baseRed + (redAcc >> 16) + redDither, baseGreen + (greenAcc >> 16) + greenDither, baseBlue + (blueAcc >> 16) + blueDither);
                offscreen.drawLine(0, loopIndex, 176, loopIndex);
                loopIndex++;
            }
            // Ship position in 16.16 fixed point: 104 << 16 = 6815744 and 88 << 16 = 5767168, i.e.
            // (88, 104) in pixels.
            playerY = 6815744;
            playerX = 5767168;
            velocityX = 0;
            velocityY = 0;
            // Enemies start right of the screen at 176 + random(128), e.g. 176 + 50 = 226, and
            // marked gone, so none appear until an endlessEnemies phase lets draw respawn them.
            enemyX[0] = 176 + GameCanvas.random(128);
            enemyX[1] = 176 + GameCanvas.random(128);
            enemyX[2] = 176 + GameCanvas.random(128);
            enemyX[3] = 176 + GameCanvas.random(128);
            enemyX[4] = 176 + GameCanvas.random(128);
            enemyX[5] = 176 + GameCanvas.random(128);
            enemyX[6] = 176 + GameCanvas.random(128);
            enemyX[7] = 176 + GameCanvas.random(128);
            enemyType[0] = GameCanvas.random(3);
            enemyType[1] = GameCanvas.random(3);
            enemyType[2] = GameCanvas.random(3);
            enemyType[3] = GameCanvas.random(3);
            enemyType[4] = GameCanvas.random(3);
            enemyType[5] = GameCanvas.random(3);
            enemyType[6] = GameCanvas.random(3);
            enemyType[7] = GameCanvas.random(3);
            enemyGone[0] = true;
            enemyGone[1] = true;
            enemyGone[2] = true;
            enemyGone[3] = true;
            enemyGone[4] = true;
            enemyGone[5] = true;
            enemyGone[6] = true;
            enemyGone[7] = true;
            // Weapon, options and grid scroll are reset so a new run starts unarmed with a fresh
            // power-up schedule.
            hitsTaken = 0;
            weaponLevel = 0;
            powerUpX = 0;
            powerUpY = 0;
            orbitX = 0;
            orbitY = 0;
            orbitSpeed = 16;
            orbitAngle = 0;
            secondOrbitAngle = 512;
            lastPhase = 0;
            lastPowerUpScore = 0;
            // Shooter states draw 16 grid lines, indices -8 to 7 in drawColumns.
            lineCount = 16;
            nearShift = 0;
            farShift = 0;
            lineSpacing = 16;
            sequenceOver = false;
            // Sprite effects from the previous scene are dropped and the tile scroll is reset.
            GameCanvas.sprites.clear();
            GameCanvas.scrollX = 0;
            GameCanvas.scrollY = 0;
            // The bubble sprite id is static and created once, with -1 meaning not yet made, so
            // later inits reuse the same id.
            if(bubbleSpriteId == -1)
                bubbleSpriteId = GameCanvas.sprites.explode(27, GameCanvas.explodeArg);
            stripX = 0;
            // blimpX starts at 480 and is drawn at blimpX >> 1, so the blimp first appears at x
            // 240, right of the screen.
            blimpX = 480;
            debrisActive = false;
            endlessEnemies = false;
            waveAEvent = false;
            waveBEvent = false;
            waveCEvent = false;
            towerEvent = false;
            bubblesActive = false;
            bossEvent = false;
            groundVisible = false;
            spaceVisible = false;
            // run recomputes introScroll and the other event flags from its phase tables on each
            // call.
            introScroll = true;
            introProgress = 0;
            outroProgress = 0;
            lives = 4;
            // Harder difficulties have less energy; draw shows the bar as energy << difficulty, so
            // a full bar is 100 px in each case (100, 50 << 1, 25 << 2).
            if(difficulty == 0)
                maxEnergy = 100;
            if(difficulty == 1)
                maxEnergy = 50;
            if(difficulty == 2)
                maxEnergy = 25;
            energy = maxEnergy;
            waveAActive = false;
            waveBActive = false;
            waveCActive = false;
            bossRunning = false;
            powerUpVisible = false;
            towerActive = false;
            blimpEvent = false;
            blimpActive = false;
            towerActive = false;
            hailFalling = false;
            score = 0;
            exiting = false;
            sequenceOver = false;
            // startTime anchors the phase clock: run computes phase = (now - startTime) >> 14,
            // about 16.4 seconds per phase.
            startTime = System.currentTimeMillis();
            System.currentTimeMillis();
            frameGap = 0L;
            lastFrameTime = startTime;
            // gameMode 2 and above plays the shooter with one life.
            if(gameMode >= 2)
            {
                lives = 1;
                return;
            }
            break;

        // Level-select screen: paints a black skyImage backdrop with randomly placed stamps of six
        // bgLayer frames and eight model snapshots.
        case 3:
            gridLeft = 11;
            spinAngle = 0;
            modelX = 0;
            modelY = 0;
            offscreen = GameCanvas.skyImage.getGraphics();
            offscreen.setColor(0);
            offscreen.setClip(0, 0, 176, 208);
            offscreen.fillRect(0, 0, 176, 208);
            // Frames 0 to 5 get 5, 10, 10, 15, 20 and 25 stamps, 85 in total, each at random(176),
            // random(208).
            GameCanvas.bgLayer.setFrame(0);
            loopIndex = 0;
            while(loopIndex < 5)
            {
                GameCanvas.bgLayer.draw(offscreen, GameCanvas.random(176), GameCanvas.random(208));
                loopIndex++;
            }
            GameCanvas.bgLayer.setFrame(1);
            loopIndex = 0;
            while(loopIndex < 10)
            {
                GameCanvas.bgLayer.draw(offscreen, GameCanvas.random(176), GameCanvas.random(208));
                loopIndex++;
            }
            GameCanvas.bgLayer.setFrame(2);
            loopIndex = 0;
            while(loopIndex < 10)
            {
                GameCanvas.bgLayer.draw(offscreen, GameCanvas.random(176), GameCanvas.random(208));
                loopIndex++;
            }
            GameCanvas.bgLayer.setFrame(3);
            loopIndex = 0;
            while(loopIndex < 15)
            {
                GameCanvas.bgLayer.draw(offscreen, GameCanvas.random(176), GameCanvas.random(208));
                loopIndex++;
            }
            GameCanvas.bgLayer.setFrame(4);
            loopIndex = 0;
            while(loopIndex < 20)
            {
                GameCanvas.bgLayer.draw(offscreen, GameCanvas.random(176), GameCanvas.random(208));
                loopIndex++;
            }
            GameCanvas.bgLayer.setFrame(5);
            loopIndex = 0;
            while(loopIndex < 25)
            {
                GameCanvas.bgLayer.draw(offscreen, GameCanvas.random(176), GameCanvas.random(208));
                loopIndex++;
            }
            // Renders the eight models from modelParams into the backdrop using the face table of
            // the current cursorRow; spinAngle is reloaded per model, so the +2 step inside
            // renderTiltCube does not carry over between them.
            loopIndex = 0;
            while(loopIndex < 8)
            {
                modelX = modelParams[loopIndex][0];
                modelY = modelParams[loopIndex][1];
                // Distance is stored as a short in the renderer, so the table values are cast.
                renderer.distance = (short)modelParams[loopIndex][2];
                spinAngle = modelParams[loopIndex][3];
                tiltAngle = modelParams[loopIndex][5];
                renderTiltCube(offscreen);
                loopIndex++;
            }
            return;

        case 4:
            // The smoke screen offsets the tile scroll by 10 px on both axes.
            GameCanvas.scrollX = 10;
            GameCanvas.scrollY = 10;
            break;

        default:
            break;
        }
    }

    /**
     * Advances the current scene by one step from the key flags; the platform and shooter states
     * also send either outer soft key to the pause flow.
     */
    public final void run()
    {
        switch(sceneState)
        {
        case 0:
            // Either outer soft key records the current Engine state via setReturnState and
            // switches to Engine state 2; the middle key toggles the map and sets drawnZoom to -1
            // so draw repaints it.
            if(!GameCanvas.leftSoftKey && !GameCanvas.rightSoftKey)
            {
                if(GameCanvas.middleSoftKey)
                {
                    GameCanvas.middleSoftKey = false;
                    mapShown = !mapShown;
                    drawnZoom = -1;
                }
            } else
            {
                mapShown = false;
                GameCanvas.leftSoftKey = false;
                GameCanvas.rightSoftKey = false;
                GameCanvas.flow.setReturnState(Engine.state);
                Engine.state = 2;
            }
            // While the map is shown the level does not update; up and down change the zoom by one
            // step and return, and the countdown below is skipped too, so closing the map costs
            // one timeLeft decrement at most.
            if(mapShown)
            {
                if(GameCanvas.upKey)
                {
                    // Zoom 24 shows 112 / 24 = 4 tiles across, zoom 1 shows 112.
                    if(++mapZoom > 24)
                        mapZoom = 24;
                    mapCells = mapSize / mapZoom;
                    return;
                }
                if(GameCanvas.downKey)
                {
                    if(--mapZoom < 1)
                        mapZoom = 1;
                    mapCells = mapSize / mapZoom;
                    return;
                }
                break;
            }
            if(System.currentTimeMillis() - lastSecondTime > 1000L)
            {
                // timeLeft stops at 0 instead of going negative.
                if(--timeLeft < 0)
                    timeLeft = 0;
                lastSecondTime = System.currentTimeMillis();
            }
            GameCanvas.scrollSpeed = 0;
            GameCanvas.startWaveDirection = 0;
            // Update order: sprite effects, then actor 1's updateSpecial, then every actor, then
            // every shot; later steps see the results of earlier ones within the same call.
            GameCanvas.sprites.update();
            GameCanvas.actors[1].updateSpecial();
            // An exception from an actor's update deactivates that actor, except slot 0, the
            // player, which stays active; exceptions from shots are dropped with no action.
            for(int index = 0; index < GameCanvas.actors.length; index++)
                try
                {
                    GameCanvas.actors[index].update();
                }
                catch(Exception ex)
                {
                    if(index != 0)
                        GameCanvas.actors[index].deactivate();
                }

            for(int index = 0; index < GameCanvas.shots.length; index++)
                try
                {
                    GameCanvas.shots[index].update();
                }
                catch(Exception ex) { }

            // Each TileView object row is a rectangle [x1, y1, x2, y2, kind, value] tested with
            // strict bounds against the player's position; kind 13 with value 0 or 1 hides or
            // shows the panel drawn by draw, and value 55 completes the level. The continue
            // statements move on to the next object.
            for(int index = 0; index < TileView.objCount; index++)
            {
                if(GameCanvas.player.x > TileView.objects[index][0] && GameCanvas.player.x < TileView.objects[index][2] && GameCanvas.player.y > TileView.objects[index][1] && GameCanvas.player.y < TileView.objects[index][3])
                {
                    switch(TileView.objects[index][4])
                    {
                    case 13:
                        switch(TileView.objects[index][5])
                        {
                        case 0:
                            panelVisible = false;
                            continue;

                        case 1:
                            panelVisible = true;
                            continue;

                        case 55:
                            GameCanvas.flow.levelComplete();
                            continue;

                        default:
                            continue;
                        }

                    default:
                        break;
                    }
                }
            }

            // Core game and HUD updates run after actors, shots and zones have been processed.
            GameCanvas.updateCore();
            GameCanvas.updateHud();
            return;

        case 1:
        case 2:
            // Same soft-key handling as the platform level: an outer soft key pauses via Engine
            // state 2, the middle key is consumed and ignored.
            if(!GameCanvas.leftSoftKey && !GameCanvas.rightSoftKey)
            {
                if(GameCanvas.middleSoftKey)
                    GameCanvas.middleSoftKey = false;
            } else
            {
                GameCanvas.leftSoftKey = false;
                GameCanvas.rightSoftKey = false;
                GameCanvas.flow.setReturnState(Engine.state);
                Engine.state = 2;
            }
            // time spent paused does not count towards the phase clock
            frameGap = System.currentTimeMillis() - lastFrameTime;
            // A gap above 1000 ms between calls is added to startTime, e.g. a 5000 ms pause shifts
            // the phase clock back 5000 ms; gaps of 1000 ms or less count as play time.
            if(frameGap > 1000L)
                startTime += frameGap;
            lastFrameTime = System.currentTimeMillis();
            // Shifting by 14 divides elapsed milliseconds by 16384, so phase 3 begins after 49152
            // ms.
            phase = (int)(lastFrameTime - startTime >> 14);
            // A new phase drops a power-up at x 208, right of the screen, at y random(144) + 32,
            // if weaponLevel is below 2 or the score is over 1500 above lastPowerUpScore; when
            // that test fails lastPhase is not advanced, so the drop can still happen later in the
            // same phase.
            if(phase != lastPhase && (weaponLevel < 2 || score - lastPowerUpScore > 1500))
            {
                powerUpVisible = true;
                lastPhase = phase;
                powerUpX = 208;
                powerUpY = GameCanvas.random(144) + 32;
            }
            // Event flags are rebuilt on each call, so a flag holds for exactly as long as its
            // phase; longer effects such as waves, boss, blimp and tower keep themselves going
            // through their own Active or Running flags.
            debrisActive = false;
            endlessEnemies = false;
            waveAEvent = false;
            waveBEvent = false;
            waveCEvent = false;
            towerEvent = false;
            bubblesActive = false;
            bossEvent = false;
            blimpEvent = false;
            groundVisible = false;
            spaceVisible = false;
            introScroll = false;
            outroScroll = false;
            // In worlds 0 and 1, state 1 goes from space through the introScroll phase down to the
            // ground, and state 2 starts on the ground and rises to space through the outroScroll
            // phase; world 2 stays in space in both.
            if(sceneState == 1)
            {
                switch(currentWorld)
                {
                // World 0, state 1, ends at phase 4 by setting exiting, which run turns into a
                // flight off the right edge; later phases set no flags in this table.
                case 0:
                    switch(phase)
                    {
                    case 0:
                        debrisActive = true;
                        spaceVisible = true;
                        break;

                    case 1:
                        waveAEvent = true;
                        bubblesActive = true;
                        introScroll = true;
                        break;

                    case 2:
                        endlessEnemies = true;
                        waveBEvent = true;
                        towerEvent = true;
                        groundVisible = true;
                        break;

                    case 3:
                        waveBEvent = true;
                        waveCEvent = true;
                        towerEvent = true;
                        groundVisible = true;
                        break;

                    case 4:
                        exiting = true;
                        groundVisible = true;
                        break;

                    default:
                        break;
                    }
                    break;

                case 1:
                    switch(phase)
                    {
                    case 0:
                        debrisActive = true;
                        waveAEvent = true;
                        spaceVisible = true;
                        break;

                    case 1:
                        waveCEvent = true;
                        bubblesActive = true;
                        introScroll = true;
                        break;

                    case 2:
                        endlessEnemies = true;
                        waveAEvent = true;
                        towerEvent = true;
                        groundVisible = true;
                        break;

                    case 3:
                        waveAEvent = true;
                        waveBEvent = true;
                        towerEvent = true;
                        groundVisible = true;
                        break;

                    case 4:
                        waveBEvent = true;
                        towerEvent = true;
                        blimpEvent = true;
                        groundVisible = true;
                        break;

                    case 5:
                        groundVisible = true;
                        break;

                    // Phase 6 starts the boss; from phase 7 the ground stays visible and the boss
                    // keeps going through bossRunning.
                    case 6:
                        bossEvent = true;
                        bossFight = true;
                        groundVisible = true;
                        break;

                    default:
                        groundVisible = true;
                        break;
                    }
                    break;

                case 2:
                    switch(phase)
                    {
                    case 0:
                        debrisActive = true;
                        waveAEvent = true;
                        spaceVisible = true;
                        break;

                    case 1:
                        bubblesActive = true;
                        spaceVisible = true;
                        break;

                    case 2:
                        endlessEnemies = true;
                        waveCEvent = true;
                        bubblesActive = true;
                        spaceVisible = true;
                        break;

                    case 3:
                        waveAEvent = true;
                        waveBEvent = true;
                        bubblesActive = true;
                        spaceVisible = true;
                        break;

                    case 4:
                        waveCEvent = true;
                        bubblesActive = true;
                        blimpEvent = true;
                        spaceVisible = true;
                        break;

                    case 5:
                        endlessEnemies = true;
                        spaceVisible = true;
                        break;

                    case 6:
                        bubblesActive = true;
                        waveAEvent = true;
                        waveBEvent = true;
                        spaceVisible = true;
                        break;

                    case 7:
                        bubblesActive = true;
                        endlessEnemies = true;
                        waveCEvent = true;
                        spaceVisible = true;
                        break;

                    // World 2 of state 1 ends with an exit at phase 8 after alternating waves,
                    // bubbles and a blimp pass.
                    case 8:
                        exiting = true;
                        spaceVisible = true;
                        break;

                    default:
                        break;
                    }
                    break;

                default:
                    break;
                }
            } else
            {
                switch(currentWorld)
                {
                case 0:
                    switch(phase)
                    {
                    case 0:
                        endlessEnemies = true;
                        blimpEvent = true;
                        groundVisible = true;
                        break;

                    case 1:
                        groundVisible = true;
                        break;

                    case 2:
                        endlessEnemies = true;
                        bubblesActive = true;
                        outroScroll = true;
                        break;

                    case 3:
                        debrisActive = true;
                        waveBEvent = true;
                        waveCEvent = true;
                        spaceVisible = true;
                        break;

                    case 4:
                        waveAEvent = true;
                        waveBEvent = true;
                        spaceVisible = true;
                        break;

                    case 5:
                        exiting = true;
                        spaceVisible = true;
                        break;

                    default:
                        break;
                    }
                    break;

                case 1:
                    switch(phase)
                    {
                    case 0:
                        endlessEnemies = true;
                        groundVisible = true;
                        break;

                    case 1:
                        waveCEvent = true;
                        towerEvent = true;
                        groundVisible = true;
                        break;

                    case 2:
                        endlessEnemies = true;
                        bubblesActive = true;
                        outroScroll = true;
                        break;

                    case 3:
                        debrisActive = true;
                        waveAEvent = true;
                        waveBEvent = true;
                        spaceVisible = true;
                        break;

                    case 4:
                        waveAEvent = true;
                        waveBEvent = true;
                        waveCEvent = true;
                        spaceVisible = true;
                        break;

                    case 5:
                        waveAEvent = true;
                        waveCEvent = true;
                        spaceVisible = true;
                        break;

                    case 6:
                        waveAEvent = true;
                        waveCEvent = true;
                        spaceVisible = true;
                        break;

                    case 7:
                        debrisActive = true;
                        waveBEvent = true;
                        spaceVisible = true;
                        break;

                    case 8:
                        exiting = true;
                        spaceVisible = true;
                        break;

                    default:
                        break;
                    }
                    break;

                case 2:
                    switch(phase)
                    {
                    case 0:
                        endlessEnemies = true;
                        spaceVisible = true;
                        break;

                    case 1:
                        waveCEvent = true;
                        bubblesActive = true;
                        spaceVisible = true;
                        break;

                    case 2:
                        endlessEnemies = true;
                        bubblesActive = true;
                        spaceVisible = true;
                        break;

                    case 3:
                        debrisActive = true;
                        waveAEvent = true;
                        waveBEvent = true;
                        spaceVisible = true;
                        break;

                    case 4:
                        waveAEvent = true;
                        waveBEvent = true;
                        waveCEvent = true;
                        spaceVisible = true;
                        break;

                    case 5:
                        waveAEvent = true;
                        waveCEvent = true;
                        spaceVisible = true;
                        break;

                    case 6:
                        waveAEvent = true;
                        blimpEvent = true;
                        spaceVisible = true;
                        break;

                    case 7:
                        // World 2 of state 2 ends with the boss at phase 7, whose defeat in draw
                        // sets exiting.
                        bossEvent = true;
                        bossFight = true;
                        spaceVisible = true;
                        break;

                    default:
                        spaceVisible = true;
                        break;
                    }
                    break;

                default:
                    break;
                }
            }
            // With energy left, one direction key is acted on per call, tested in the order left,
            // right, down, up; pushing against the current motion zeroes velocity first, then adds
            // 10000 horizontally or 12000 vertically in 16.16 units.
            if(energy > 0)
            {
                // Left is ignored while exiting so the ship cannot turn back once the exit flight
                // has begun.
                if(GameCanvas.leftKey && !exiting)
                {
                    if(velocityX > 0)
                        velocityX = 0;
                    velocityX -= 10000;
                } else
                if(GameCanvas.rightKey)
                {
                    if(velocityX < 0)
                        velocityX = 0;
                    velocityX += 10000;
                } else
                if(GameCanvas.downKey)
                {
                    if(velocityY < 0)
                        velocityY = 0;
                    velocityY += 12000;
                    GameCanvas.playerSprite.setAnimation(2);
                } else
                if(GameCanvas.upKey)
                {
                    if(velocityY > 0)
                        velocityY = 0;
                    velocityY -= 12000;
                    GameCanvas.playerSprite.setAnimation(1);
                }
                // With no horizontal key, speed drops by 10000 per call and snaps to zero once
                // under 15000, e.g. 30000, 20000, 10000, then 0; a velocity of zero takes the else
                // branch, becomes 10000 and is snapped back to 0.
                if(!GameCanvas.leftKey && !GameCanvas.rightKey)
                {
                    if(velocityX > 0)
                    {
                        velocityX -= 10000;
                        if(velocityX < 15000)
                            velocityX = 0;
                    } else
                    {
                        velocityX += 10000;
                        if(velocityX > -15000)
                            velocityX = 0;
                    }
                }
                // Vertical speed decays the same way when neither up nor down is held.
                if(!GameCanvas.upKey && !GameCanvas.downKey)
                {
                    if(velocityY > 0)
                    {
                        velocityY -= 10000;
                        if(velocityY < 15000)
                            velocityY = 0;
                    } else
                    {
                        velocityY += 10000;
                        if(velocityY > -15000)
                            velocityY = 0;
                    }
                }
                // Shots start 12 px ahead of the ship at 16 px per call (1048576); from level 1 a
                // rear beam goes back at 8 px per call, and levels 4 and 5 split it into two rear
                // beams drifting 2 px up and down. Levels 2 and above also get the orbiting
                // options drawn in draw.
                if(GameCanvas.fireKey && fireCooldown == 0)
                {
                    switch(weaponLevel)
                    {
                    case 0:
                        GameCanvas.sprites.spawnSimple(GameCanvas.shotFxA, (playerX >> 16) + 12, playerY >> 16, 1048576, 0, 24);
                        break;

                    case 1:
                        GameCanvas.sprites.spawnSimple(GameCanvas.shotFxB, (playerX >> 16) + 12, playerY >> 16, 1048576, 0, 24);
                        GameCanvas.sprites.spawnSimple(GameCanvas.beamFx, playerX >> 16, playerY >> 16, -524288, 0, 20);
                        break;

                    case 2:
                        GameCanvas.sprites.spawnSimple(GameCanvas.shotFxB, (playerX >> 16) + 12, playerY >> 16, 1048576, 0, 24);
                        GameCanvas.sprites.spawnSimple(GameCanvas.beamFx, playerX >> 16, playerY >> 16, -524288, 0, 20);
                        break;

                    case 3:
                        GameCanvas.sprites.spawnSimple(GameCanvas.shotFxC, (playerX >> 16) + 12, playerY >> 16, 1048576, 0, 24);
                        GameCanvas.sprites.spawnSimple(GameCanvas.beamFx, playerX >> 16, playerY >> 16, -524288, 0, 20);
                        break;

                    case 4:
                        GameCanvas.sprites.spawnSimple(GameCanvas.shotFxC, (playerX >> 16) + 12, playerY >> 16, 1048576, 0, 24);
                        GameCanvas.sprites.spawnSimple(GameCanvas.beamFx, playerX >> 16, playerY >> 16, -524288, 131072, 20);
                        GameCanvas.sprites.spawnSimple(GameCanvas.beamFx, playerX >> 16, playerY >> 16, -524288, -131072, 20);
                        break;

                    case 5:
                        GameCanvas.sprites.spawnSimple(GameCanvas.shotFxD, (playerX >> 16) + 12, playerY >> 16, 1048576, 0, 24);
                        GameCanvas.sprites.spawnSimple(GameCanvas.beamFx, playerX >> 16, playerY >> 16, -524288, 131072, 20);
                        GameCanvas.sprites.spawnSimple(GameCanvas.beamFx, playerX >> 16, playerY >> 16, -524288, -131072, 20);
                        break;

                    default:
                        break;
                    }
                    // Set to 6 and decremented to 5 in the same call, so with fire held the next
                    // shot comes on the sixth call after this one.
                    fireCooldown = fireDelay;
                }
                if(fireCooldown > 0)
                    fireCooldown--;
                // The ship returns to its level animation when no vertical key is held.
                if(!GameCanvas.upKey && !GameCanvas.downKey)
                    GameCanvas.playerSprite.setAnimation(0);
            } else
            {
                // out of energy: the ship falls and smokes
                velocityY += 16384;
                // Gravity adds 0.25 px per call; random(4) values 1 to 3 spawn one of three
                // effects within 10 px of the ship, other values spawn none.
                switch(GameCanvas.random(4))
                {
                case 1:
                    GameCanvas.sprites.spawnSimple(GameCanvas.sfxA, (playerX >> 16) + (10 - GameCanvas.random(20)), (playerY >> 16) + (10 - GameCanvas.random(20)), 0, 0, 24);
                    break;

                case 2:
                    GameCanvas.sprites.spawnSimple(GameCanvas.sfxB, (playerX >> 16) + (10 - GameCanvas.random(20)), (playerY >> 16) + (10 - GameCanvas.random(20)), 0, 0, 16);
                    break;

                case 3:
                    GameCanvas.sprites.spawnSimple(GameCanvas.sfxC, (playerX >> 16) + (10 - GameCanvas.random(20)), (playerY >> 16) + (10 - GameCanvas.random(20)), 0, 0, 12);
                    break;

                default:
                    break;
                }
                // Below y 352 the ship loses a life: with lives left it respawns at (40, 88) with
                // full energy and 64 calls of invulnerability, otherwise sequenceOver is set and
                // flow.gameOver is called.
                if(playerY >> 16 > 352)
                {
                    lives--;
                    if(lives > 0)
                    {
                        playerX = 2621440;
                        playerY = 5767168;
                        velocityX = 0;
                        velocityY = 0;
                        energy = maxEnergy;
                        invulnerableTime = 64;
                    } else
                    {
                        sequenceOver = true;
                        GameCanvas.flow.gameOver();
                    }
                }
            }
            playerX += velocityX;
            playerY += velocityY;
            // Outside the exit the ship is held between x 16 and 160 (1048576 and 10485760 in
            // 16.16); while exiting it accelerates right by 0.5 px per call and the level
            // completes once it passes x 276.
            if(!exiting)
            {
                if(playerX < 1048576)
                {
                    playerX = 1048576;
                    velocityX = 0;
                }
                if(playerX > 10485760)
                {
                    playerX = 10485760;
                    velocityX = 0;
                }
            } else
            {
                velocityX += 32768;
                if(playerX >> 16 > 276)
                {
                    sequenceOver = true;
                    GameCanvas.flow.levelComplete();
                }
            }
            // The vertical limits of 20 to 192 px apply only while energy is left, which lets a
            // drained ship fall past 352 and lose a life.
            if(energy > 0)
            {
                if(playerY > 12582912)
                {
                    playerY = 12582912;
                    velocityY = 0;
                }
                if(playerY < 1310720)
                {
                    playerY = 1310720;
                    velocityY = 0;
                }
            }
            // When random(100) exceeds 95 a debris effect enters at x 208 moving left 8 px per
            // call; the remaining random arguments are passed straight to spawnFull.
            if(debrisActive && GameCanvas.random(100) > 95)
                GameCanvas.sprites.spawnFull(GameCanvas.explosionFx, 208, GameCanvas.random(208), -524288, 0, 32, GameCanvas.random(16), GameCanvas.random(16), GameCanvas.random(12), GameCanvas.random(1023), GameCanvas.random(1023), GameCanvas.random(1023), 42);
            // Bubbles start at y 218, below the screen, and rise 6 px per call (-393216).
            if(bubblesActive && GameCanvas.random(100) > 95)
                GameCanvas.sprites.spawnSprite(bubbleSpriteId, GameCanvas.random(176), 218, 0, -393216, 40, 42);
            // Sprite effects spawned above, including shots, move once per call here.
            GameCanvas.sprites.update();
            return;

        case 3:
            // Ten star-key presses, the counter passing 9, set exitRequested and switch to Engine
            // state 2; the counter persists across calls.
            if(GameCanvas.starKey)
            {
                GameCanvas.starKey = false;
                if(++starPresses > 9)
                {
                    GameCanvas.exitRequested = true;
                    starPresses = 0;
                    Engine.state = 2;
                    return;
                }
            }
            if(GameCanvas.hashKey)
            {
                GameCanvas.hashKey = false;
                // On the tenth hash-key press, cells with status 0 become 1; cells already at 1 to
                // 4 keep their status.
                if(++hashPresses > 9)
                {
                    // unlock every level
                    for(int row = 0; row < levelTypes.length; row++)
                    {
                        for(int column = 0; column < levelTypes[currentWorld].length; column++)
                            if(levelStatus[row][column] == 0)
                                levelStatus[row][column] = 1;

                    }

                    hashPresses = 0;
                    return;
                }
            }
            // Direction keys are cleared after use, so each press moves the cursor one cell; the
            // column is clamped to the current row's length and the row to the number of worlds.
            if(GameCanvas.leftKey)
            {
                if(--cursorColumn < 0)
                    cursorColumn = 0;
                GameCanvas.leftKey = false;
            } else
            if(GameCanvas.rightKey)
            {
                if(++cursorColumn >= levelTypes[cursorRow].length)
                    cursorColumn = levelTypes[cursorRow].length - 1;
                GameCanvas.rightKey = false;
            }
            if(GameCanvas.upKey)
            {
                if(--cursorRow < 0)
                    cursorRow = 0;
                GameCanvas.upKey = false;
            } else
            if(GameCanvas.downKey)
            {
                if(++cursorRow >= levelTypes.length)
                    cursorRow = levelTypes.length - 1;
                GameCanvas.downKey = false;
            }
            // With swapped soft keys the middle key starts the level and right soft or fire
            // returns to menu screen 2; without the swap these two roles are reversed.
            if(GameCanvas.swapSoftKeys)
            {
                if(GameCanvas.middleSoftKey)
                {
                    GameCanvas.middleSoftKey = false;
                    // A level starts only on a cell whose status is not 0; levels of type 0 first
                    // show the intro on scrollImage's graphics, then flow.startLevel runs.
                    if(levelStatus[cursorRow][cursorColumn] != 0)
                    {
                        currentWorld = cursorRow;
                        currentLevel = cursorColumn;
                        if(levelTypes[currentWorld][currentLevel] == 0)
                            GameCanvas.intro.show(GameCanvas.scrollImage.getGraphics());
                        GameCanvas.flow.startLevel();
                        return;
                    }
                    break;
                }
                if(!GameCanvas.rightSoftKey && !GameCanvas.fireKey)
                    break;
                GameCanvas.rightSoftKey = false;
                GameCanvas.fireKey = false;
                GameCanvas.flow.selection = 0;
                GameCanvas.flow.screen = 2;
                Engine.state = 2;
                return;
            }
            if(GameCanvas.middleSoftKey)
            {
                GameCanvas.middleSoftKey = false;
                GameCanvas.flow.selection = 0;
                GameCanvas.flow.screen = 2;
                Engine.state = 2;
                return;
            }
            if(!GameCanvas.rightSoftKey && !GameCanvas.fireKey)
                break;
            GameCanvas.rightSoftKey = false;
            GameCanvas.fireKey = false;
            if(levelStatus[cursorRow][cursorColumn] != 0)
            {
                currentWorld = cursorRow;
                currentLevel = cursorColumn;
                if(levelTypes[currentWorld][currentLevel] == 0)
                    GameCanvas.intro.show(GameCanvas.scrollImage.getGraphics());
                GameCanvas.flow.startLevel();
                return;
            }
            break;

        case 4:
            // Three smoke puffs per call: two at random points drifting by (random(8) - 4) px per
            // call on each axis, e.g. random(8) = 6 gives 2 px, and one from y 240, below the
            // screen, rising at (-16 + random(8)) px per call.
            GameCanvas.sprites.spawnSimple(GameCanvas.smokeFx, GameCanvas.random(176), GameCanvas.random(208), GameCanvas.random(8) - 4 << 16, GameCanvas.random(8) - 4 << 16, 16);
            GameCanvas.sprites.spawnSimple(GameCanvas.smokeFx, GameCanvas.random(176), GameCanvas.random(208), GameCanvas.random(8) - 4 << 16, GameCanvas.random(8) - 4 << 16, 16);
            GameCanvas.sprites.spawnSimple(GameCanvas.smokeFx, GameCanvas.random(176), 240, GameCanvas.random(4) - 2 << 16, -16 + GameCanvas.random(8) << 16, 32);
            GameCanvas.sprites.update();
            break;

        default:
            break;
        }
    }

    /**
     * Renders the current scene; in the shooter states it also moves enemies, waves, boss, tower,
     * hail and power-ups and applies their damage and score, so those parts only advance when draw
     * runs.
     */
    public final void draw(Graphics g)
    {
        switch(sceneState)
        {
        case 0:
            g.setClip(0, 0, 176, 208);
            // The map is repainted only when the zoom differs from drawnZoom, so unchanged calls
            // leave the previous map on screen; forceRedraw skips the map for one call and draws
            // the level instead.
            if(mapShown && !forceRedraw)
            {
                if(drawnZoom == mapZoom)
                    return;
                g.setColor(50, 50, 50);
                // A 30-px slider left of the map: the knob's offset is 24 - mapZoom, so zoom 24
                // puts it at the top and zoom 1 at offset 23, its 6-px height still ending inside
                // the track.
                g.fillRect(mapLeft - 16, mapTop, 8, 30);
                g.setColor(150, 150, 150);
                g.drawRect(mapLeft - 16, mapTop, 8, 30);
                g.setColor(200, 200, 200);
                g.fillRect(mapLeft - 15, mapTop + 1 + (24 - mapZoom), 7, 6);
                // Multiplying by 2048 and shifting by 16 divides by 32, turning the player's
                // position into a tile cell, e.g. x 1000 gives cell 31.
                mapPlayerX = GameCanvas.actors[0].x * 2048 >> 16;
                mapPlayerY = GameCanvas.actors[0].y * 2048 >> 16;
                g.setClip(mapLeft, mapTop, mapSize + 1, mapSize + 1);
                g.setColor(0, 0, 0);
                g.fillRect(mapLeft, mapTop, mapSize, mapSize);
                int cellX = 0;
                int cellY = 0;
                // Scans mapCells + 2 cells around the player, starting mapCells / 2 before it; at
                // zoom 2 that is cells p - 28 to p + 29, 58 cells of 2 px, trimmed by the 113-px
                // clip, with the player near the centre.
                for(int tileY = mapPlayerY - (mapCells >> 1); tileY < mapPlayerY + (mapCells >> 1) + 2; tileY++)
                {
                    for(int tileX = mapPlayerX - (mapCells >> 1); tileX < mapPlayerX + (mapCells >> 1) + 2; tileX++)
                    {
                        // Cells outside columns 1 to 127 and rows 1 to 63 stay black; the player's
                        // cell is red with a yellow inset, visited cells green, and solid tiles
                        // dark green except on difficulty 2.
                        if(tileX > 0 && tileY > 0 && tileX < 128 && tileY < 64)
                        {
                            if(tileX == mapPlayerX && tileY == mapPlayerY)
                            {
                                g.setColor(255, 0, 0);
                                g.fillRect(mapLeft + cellX * mapZoom, mapTop + cellY * mapZoom, mapZoom, mapZoom);
                                g.setColor(255, 255, 0);
                                g.drawRect(mapLeft + cellX * mapZoom + 2, mapTop + cellY * mapZoom + 2, mapZoom - 4, mapZoom - 4);
                            } else
                            if(GameCanvas.visited[tileX][tileY])
                            {
                                g.setColor(0, 255, 0);
                                g.fillRect(mapLeft + cellX * mapZoom, mapTop + cellY * mapZoom, mapZoom, mapZoom);
                            } else
                            if(difficulty != 2 && GameCanvas.tiles.solid[GameCanvas.map[tileX][tileY]])
                            {
                                g.setColor(40, 90, 0);
                                g.fillRect(mapLeft + cellX * mapZoom, mapTop + cellY * mapZoom, mapZoom, mapZoom);
                            }
                        }
                        cellX++;
                    }

                    cellX = 0;
                    cellY++;
                }

                g.setColor(100, 100, 255);
                g.drawRect(mapLeft, mapTop, mapSize, mapSize);
                // Remembering the drawn zoom lets the next call return early until the zoom
                // changes or the map is toggled.
                drawnZoom = mapZoom;
                return;
            }
            if(forceRedraw)
                forceRedraw = false;
            // Draw order: tiles, actors, shots, sprite effects, then panel and HUD; the clip is
            // reset before each actor because actor drawing may change it.
            GameCanvas.tiles.draw(g, GameCanvas.scrollX, GameCanvas.scrollY, false);
            for(int index = 0; index < GameCanvas.actors.length; index++)
            {
                g.setClip(0, 0, 176, 208);
                GameCanvas.actors[index].draw(g);
            }

            for(int index = 0; index < GameCanvas.shots.length; index++)
            {
                g.setClip(0, 0, 176, 208);
                GameCanvas.shots[index].draw(g);
            }

            g.setClip(0, 0, 176, 208);
            GameCanvas.sprites.draw(g);
            g.setClip(0, 0, 176, 208);
            // panelOffset slides by one per call between 0 and 19, the increment being undone past
            // 19 and the decrement below 0, and moves both the panel image and the weapon bar.
            if(panelVisible)
            {
                if(++panelOffset > 19)
                    panelOffset--;
                // Anchor 24 is TOP|RIGHT, so the panel hangs from the right edge just above the
                // HUD image.
                g.drawImage(GameCanvas.panelImage, 176, 208 - GameCanvas.hudImage.getHeight() - panelOffset, 24);
            } else
            {
                if(--panelOffset < 0)
                    panelOffset++;
                g.drawImage(GameCanvas.panelImage, 176, 208 - GameCanvas.hudImage.getHeight() - panelOffset, 24);
            }
            g.setColor(weaponColor);
            // The weapon bar grows leftward from x 146: weapon power 20 fills x 126 to 145.
            g.fillRect(weaponBarX + 50 - Enemy.weaponPower, weaponBarY + 15 - panelOffset, Enemy.weaponPower, weaponBarHeight);
            g.setClip(0, 0, 176, 208);
            // Anchor 36 is BOTTOM|LEFT, so the HUD image sits on the bottom edge, and the score
            // and timer rows are placed 15 px below its top.
            g.drawImage(GameCanvas.hudImage, 0, 208, 36);
            GameCanvas.drawNumber(g, 44, 208 - GameCanvas.hudImage.getHeight() + 15, 7, 12, score);
            GameCanvas.drawNumber(g, 3, 208 - GameCanvas.hudImage.getHeight() + 15, 3, 8, timeLeft);
            g.setClip(0, 0, 176, 208);
            g.setColor(healthColor);
            // Health 40 draws a bar 40 px wide from x 45.
            g.fillRect(healthBarX, healthBarY, GameCanvas.player.health, healthBarHeight);
            // the lost part of the health bar shrinks away one pixel per frame
            if(displayedHealth > GameCanvas.player.health)
            {
                if(--displayedHealth < 0)
                    displayedHealth = 0;
                g.setColor(damageColor);
                // With health 40 and displayedHealth 55 this paints a 15-px damage segment from x
                // 85, shrinking by one pixel per call.
                g.fillRect(healthBarX + GameCanvas.player.health, healthBarY, displayedHealth - GameCanvas.player.health, healthBarHeight);
            } else
            if(displayedHealth < GameCanvas.player.health)
                displayedHealth = GameCanvas.player.health;
            // Enemy.lives below 3, 2 and 1 blacks out the life marks at x 25, 19 and 13 in turn,
            // so the rightmost mark goes first.
            if(Enemy.lives < 3)
            {
                g.setColor(0);
                g.fillRect(25, 175, 5, 5);
            }
            if(Enemy.lives < 2)
            {
                g.setColor(0);
                g.fillRect(19, 175, 5, 5);
            }
            if(Enemy.lives < 1)
            {
                g.setColor(0);
                g.fillRect(13, 175, 5, 5);
            }
            g.setColor(0);
            // Covers the uncollected item slots, three 7-px slots from x 78: with 1 item the black
            // box starts at 85 and is 14 wide, with 3 it has zero width.
            g.fillRect(78 + itemsCollected * 7, 201, 21 - itemsCollected * 7, 7);
            // While messageTimer runs down from 100, visibility toggles once blinkTimer passes 10,
            // every 11 calls; when visible the soft-key labels go in the bottom corners (anchors
            // 36 and 40) and the method returns.
            if(messageTimer > 0)
            {
                messageTimer--;
                if(++blinkTimer > 10)
                {
                    blinkTimer = 0;
                    messageVisible = !messageVisible;
                }
                if(messageVisible)
                {
                    GameCanvas.flow.drawText(g, leftSoftLabel, 2, 206, 36, 0, 16777215);
                    GameCanvas.flow.drawText(g, rightSoftLabel, 174, 206, 40, 0, 16777215);
                    return;
                }
            }
            break;

        case 1:
        case 2:
            // The intro takes about 417 calls: skyImage starts at y 208 and scrollImage at 416,
            // both rising one pixel per call, so the view passes from the star field through the
            // sky gradient to the ground strip, which reaches y 0 at the end.
            if(introScroll)
            {
                if(introProgress <= 416)
                {
                    introProgress++;
                    g.setClip(0, 0, 176, 208);
                    g.setColor(0);
                    g.fillRect(0, 0, 176, 208);
                    g.drawImage(GameCanvas.skyImage, 0, 208 - introProgress, 20);
                    g.drawImage(GameCanvas.scrollImage, stripX, 416 - introProgress, 20);
                    farShift -= 3;
                    nearShift--;
                    stripX--;
                    if(stripX <= -64)
                        stripX = 0;
                    // During a scroll the tower is parked at x 216 and its flags cleared, so it
                    // cannot show up mid-transition.
                    towerX = 216;
                    towerEvent = false;
                    towerActive = false;
                    // nearShift wraps by 32 and farShift by 96, two line spacings at the top (2 *
                    // 16) and at the bottom (2 * 16 * 3); moving them by 1 and 3 per call shifts
                    // both ends by the same fraction of a spacing, so the lines slide without
                    // jumps.
                    if(nearShift <= -32)
                        nearShift += 32;
                    if(farShift <= -96)
                        farShift += 96;
                    // The grid is drawn offset by the same amount as scrollImage so it stays on
                    // the ground strip while it rises.
                    drawColumnsAt(g, lineColor, 416 - introProgress);
                    GameCanvas.bgLayer.setFrame(5);
                    loopIndex = 0;
                    while(loopIndex < 16)
                    {
                        // Intro stars move up and left by their speed and are drawn shifted by
                        // -introProgress so they scroll with the sky; a star past x -8 is reseeded
                        // at x 196 + random(50) with a y that offsets the current introProgress.
                        starField[loopIndex][1] -= starField[loopIndex][0];
                        starField[loopIndex][2] -= starField[loopIndex][0];
                        GameCanvas.bgLayer.draw(g, starField[loopIndex][1], starField[loopIndex][2] - introProgress);
                        if(starField[loopIndex][1] < -8)
                        {
                            starField[loopIndex][0] = GameCanvas.random(4) + 1;
                            starField[loopIndex][1] = 176 + GameCanvas.random(50) + 20;
                            starField[loopIndex][2] = GameCanvas.random(208) - introProgress;
                        }
                        loopIndex++;
                    }
                } else
                {
                    introScroll = false;
                    groundVisible = true;
                }
            }
            // The outro reverses the intro: scrollImage slides down from y 0 and skyImage follows
            // from y -208, and past 416 calls the space view takes over.
            if(outroScroll)
            {
                if(outroProgress > 416)
                {
                    outroScroll = false;
                    spaceVisible = true;
                } else
                {
                    outroProgress++;
                    g.setClip(0, 0, 176, 208);
                    g.setColor(0);
                    g.fillRect(0, 0, 176, 208);
                    g.drawImage(GameCanvas.scrollImage, stripX, outroProgress, 20);
                    g.drawImage(GameCanvas.skyImage, 0, outroProgress - 208, 20);
                    farShift -= 3;
                    nearShift--;
                    stripX--;
                    if(stripX <= -64)
                        stripX = 0;
                    towerX = 216;
                    towerEvent = false;
                    towerActive = false;
                    if(nearShift <= -32)
                        nearShift += 32;
                    if(farShift <= -96)
                        farShift += 96;
                    drawColumnsAt(g, lineColor, outroProgress);
                }
            }
            // stripX wraps at -64 because the strip repeats every 64 px, matching the 64-px steps
            // at which init drew the background.
            if(groundVisible)
            {
                g.setClip(0, 0, 176, 208);
                g.drawImage(GameCanvas.scrollImage, stripX, 0, 20);
                farShift -= 3;
                nearShift--;
                stripX--;
                if(stripX <= -64)
                    stripX = 0;
                if(nearShift <= -32)
                    nearShift += 32;
                if(farShift <= -96)
                    farShift += 96;
                drawColumns(g, lineColor);
            }
            // The space view clears to black and uses the first 8 of the 16 stars, moving them
            // horizontally only.
            if(spaceVisible)
            {
                g.setClip(0, 0, 176, 208);
                g.setColor(0);
                g.fillRect(0, 0, 176, 208);
                stripX--;
                if(stripX <= -64)
                    stripX = 0;
                GameCanvas.bgLayer.setFrame(5);
                loopIndex = 0;
                while(loopIndex < 8)
                {
                    starField[loopIndex][1] -= starField[loopIndex][0];
                    GameCanvas.bgLayer.draw(g, starField[loopIndex][1], starField[loopIndex][2]);
                    if(starField[loopIndex][1] < -8)
                    {
                        starField[loopIndex][0] = GameCanvas.random(4) + 2;
                        starField[loopIndex][1] = 176 + GameCanvas.random(50) + 20;
                        starField[loopIndex][2] = GameCanvas.random(208);
                    }
                    loopIndex++;
                }
            }
            // blimpX moves 1 per call but is drawn at blimpX >> 1, so the blimp crosses at half a
            // pixel per call; smoke starts below x 88 and uses blimpX + 24 as given. Below 32 a
            // hail shower of 16 pillars starts, and past -128 it resets to 480, staying active
            // only if blimpEvent is still set.
            if(blimpEvent || blimpActive)
            {
                if(blimpX >= -128)
                {
                    blimpX--;
                    if(blimpEvent)
                        blimpActive = true;
                }
                if(currentWorld != 1)
                    g.drawImage(GameCanvas.blimpImage, blimpX >> 1, 80, 20);
                else
                    g.drawImage(GameCanvas.blimpImage, blimpX >> 1, 55, 20);
                // After a puff smokeDelay counts down from 16, so puffs appear every 17 calls.
                if(blimpX < 88)
                {
                    if(smokeDelay <= 0)
                    {
                        if(currentWorld != 1)
                            GameCanvas.sprites.spawnSimple(GameCanvas.smokeFx, blimpX + 24, 80, 65536, -786432, 32);
                        else
                            GameCanvas.sprites.spawnSimple(GameCanvas.smokeFx, blimpX + 24, 55, 65536, -786432, 32);
                        smokeDelay = 16;
                    } else
                    {
                        smokeDelay--;
                    }
                }
                if(blimpX < 32 && !hailActive)
                {
                    hailActive = true;
                    hailCount = 16;
                }
                if(blimpX < -128)
                {
                    blimpX = 480;
                    if(!blimpEvent)
                        blimpActive = false;
                    else
                        blimpActive = true;
                }
            }
            // During invulnerability energy is refilled on each call and the ship is drawn only
            // when invulnerableTime is even, so it blinks; once the time reaches 0 it is drawn on
            // every call.
            if(invulnerableTime > 0)
            {
                invulnerableTime--;
                energy = maxEnergy;
            }
            if((invulnerableTime & 1) == 0)
            {
                GameCanvas.playerSprite.animate();
                GameCanvas.playerSprite.draw(g, playerX >> 16, playerY >> 16);
            }
            // orbiting options
            if(weaponLevel > 1)
            {
                // The option's offset is (sin - cos, cos + sin) << 5 in 16.16 units, which traces
                // a circle as orbitAngle turns; its radius follows from the scale of Renderer3D's
                // tables.
                orbitX = Renderer3D.sinTable[orbitAngle] - Renderer3D.cosTable[orbitAngle] << 5;
                orbitY = Renderer3D.cosTable[orbitAngle] + Renderer3D.sinTable[orbitAngle] << 5;
                orbitAngle += orbitSpeed;
                if(orbitAngle > 1023)
                    orbitAngle -= 1024;
                // Anchor 3 is HCENTER|VCENTER, so the option image is centred on its orbit point.
                g.drawImage(GameCanvas.shotCores, playerX + orbitX >> 16, playerY + orbitY >> 16, 3);
                // Options fire two beams forward at 10 px per call, spreading 2 px up and down, on
                // calls where fire is held and fireCooldown is zero, tying them to the main gun's
                // counter.
                if(GameCanvas.fireKey && fireCooldown == 0)
                {
                    GameCanvas.sprites.spawnSimple(GameCanvas.beamFx, playerX + orbitX >> 16, playerY + orbitY >> 16, 655360, 131072, 24);
                    GameCanvas.sprites.spawnSimple(GameCanvas.beamFx, playerX + orbitX >> 16, playerY + orbitY >> 16, 655360, -131072, 24);
                }
            }
            if(weaponLevel > 4)
            {
                // The second option, from level 5, sits half a turn (512 of 1024) from the first.
                secondOrbitAngle = orbitAngle + 512;
                if(secondOrbitAngle > 1023)
                    secondOrbitAngle -= 1024;
                orbitX = Renderer3D.sinTable[secondOrbitAngle] - Renderer3D.cosTable[secondOrbitAngle] << 5;
                orbitY = Renderer3D.cosTable[secondOrbitAngle] + Renderer3D.sinTable[secondOrbitAngle] << 5;
                g.drawImage(GameCanvas.shotCores, playerX + orbitX >> 16, playerY + orbitY >> 16, 3);
                if(GameCanvas.fireKey && fireCooldown == 0)
                {
                    GameCanvas.sprites.spawnSimple(GameCanvas.beamFx, playerX + orbitX >> 16, playerY + orbitY >> 16, 655360, 131072, 24);
                    GameCanvas.sprites.spawnSimple(GameCanvas.beamFx, playerX + orbitX >> 16, playerY + orbitY >> 16, 655360, -131072, 24);
                }
            }
            // Active waves move: x drops by the speed in [2] while velocity [3] is pulled toward
            // the wave's base line by 16384 per call, so ships bob up and down; a ship past x -32
            // is retired.
            if(waveAActive)
            {
                waveAActive = false;
                waveIndex = 0;
                while(waveIndex < 6)
                {
                    waveA[waveIndex][1] -= waveA[waveIndex][2];
                    waveA[waveIndex][0] += waveA[waveIndex][3];
                    if(waveA[waveIndex][0] < 0)
                        waveA[waveIndex][3] += 16384;
                    else
                        waveA[waveIndex][3] -= 16384;
                    if(waveA[waveIndex][1] < -2097152)
                        waveA[waveIndex][4] = 0;
                    // waveAActive is rebuilt from the live ships, so it stays true while one ship
                    // remains, and a new waveAEvent can start a wave only after the last ship is
                    // gone.
                    if(!waveAActive && waveA[waveIndex][4] > 0)
                        waveAActive = true;
                    if(waveA[waveIndex][4] > 0)
                    {
                        // Ship contact, the player's point within 16 px on both axes, costs 1
                        // energy; a collideAll hit with tag 42 over a 24 by 16 px area at the ship
                        // scores 127. Either retires the ship.
                        if(playerX >> 16 > (waveA[waveIndex][1] >> 16) - 16 && playerX >> 16 < (waveA[waveIndex][1] >> 16) + 16 && playerY >> 16 < (waveA[waveIndex][0] >> 16) + waveAOffset + 16 && playerY >> 16 > (waveA[waveIndex][0] >> 16) + waveAOffset - 16)
                        {
                            GameCanvas.sprites.spawnSimple(GameCanvas.sfxC, waveA[waveIndex][1] >> 16, (waveA[waveIndex][0] >> 16) + waveAOffset, 0, 0, 12);
                            energy--;
                            waveA[waveIndex][4] = 0;
                        }
                        if(GameCanvas.sprites.collideAll(waveA[waveIndex][1], waveA[waveIndex][0] + (waveAOffset << 16), 1572864, 1048576, 42) != 0)
                        {
                            GameCanvas.sprites.spawnSimple(GameCanvas.sfxB, waveA[waveIndex][1] >> 16, (waveA[waveIndex][0] >> 16) + waveAOffset, 0, 0, 16);
                            waveA[waveIndex][4] = 0;
                            score += 127;
                        }
                        GameCanvas.shipA.animate();
                        GameCanvas.shipA.draw(g, waveA[waveIndex][1] >> 16, (waveA[waveIndex][0] >> 16) + waveAOffset);
                    }
                    waveIndex++;
                }
            } else
            if(waveAEvent)
            {
                // A new wave: random(178) sets both the start x, 176 + offset + 32 per ship, and
                // the vertical base, with ship i starting i * 16 px below it; offset 40 puts ship
                // 2 at x 280, y 72.
                waveAOffset = GameCanvas.random(178);
                waveIndex = 0;
                while(waveIndex < 6)
                {
                    waveA[waveIndex][0] = waveIndex << 20;
                    waveA[waveIndex][1] = 176 + waveAOffset + (waveIndex << 5) << 16;
                    waveA[waveIndex][2] = 131072;
                    waveA[waveIndex][3] = 131072;
                    waveA[waveIndex][4] = 255;
                    waveAActive = true;
                    waveIndex++;
                }
            }
            // Wave B follows the same rules as wave A with its own offset, ship sprite and arrays.
            if(waveBActive)
            {
                waveBActive = false;
                waveIndex = 0;
                while(waveIndex < 6)
                {
                    waveB[waveIndex][1] -= waveB[waveIndex][2];
                    waveB[waveIndex][0] += waveB[waveIndex][3];
                    if(waveB[waveIndex][0] < 0)
                        waveB[waveIndex][3] += 16384;
                    else
                        waveB[waveIndex][3] -= 16384;
                    if(waveB[waveIndex][1] < -2097152)
                        waveB[waveIndex][4] = 0;
                    if(!waveBActive && waveB[waveIndex][4] > 0)
                        waveBActive = true;
                    if(waveB[waveIndex][4] > 0)
                    {
                        if(playerX >> 16 > (waveB[waveIndex][1] >> 16) - 16 && playerX >> 16 < (waveB[waveIndex][1] >> 16) + 16 && playerY >> 16 < (waveB[waveIndex][0] >> 16) + waveBOffset + 16 && playerY >> 16 > (waveB[waveIndex][0] >> 16) + waveBOffset - 16)
                        {
                            GameCanvas.sprites.spawnSimple(GameCanvas.sfxC, waveB[waveIndex][1] >> 16, (waveB[waveIndex][0] >> 16) + waveBOffset, 0, 0, 12);
                            energy--;
                            waveB[waveIndex][4] = 0;
                        }
                        if(GameCanvas.sprites.collideAll(waveB[waveIndex][1], waveB[waveIndex][0] + (waveBOffset << 16), 1572864, 1048576, 42) != 0)
                        {
                            GameCanvas.sprites.spawnSimple(GameCanvas.sfxB, waveB[waveIndex][1] >> 16, (waveB[waveIndex][0] >> 16) + waveBOffset, 0, 0, 16);
                            waveB[waveIndex][4] = 0;
                            score += 127;
                        }
                        GameCanvas.shipB.animate();
                        GameCanvas.shipB.draw(g, waveB[waveIndex][1] >> 16, (waveB[waveIndex][0] >> 16) + waveBOffset);
                    }
                    waveIndex++;
                }
            } else
            if(waveBEvent)
            {
                waveBOffset = GameCanvas.random(178);
                waveIndex = 0;
                while(waveIndex < 6)
                {
                    waveB[waveIndex][0] = waveIndex << 20;
                    waveB[waveIndex][1] = 176 + waveBOffset + (waveIndex << 5) << 16;
                    waveB[waveIndex][2] = 131072;
                    waveB[waveIndex][3] = 131072;
                    waveB[waveIndex][4] = 255;
                    waveBActive = true;
                    waveIndex++;
                }
            }
            // Wave C enters from the left: x starts at -(offset >> 1) - 32 per ship, its negative
            // speed moves it right 2 px per call, a ship retires past x 208 (13631488), and a kill
            // scores 217.
            if(waveCActive)
            {
                waveCActive = false;
                waveIndex = 0;
                while(waveIndex < 6)
                {
                    waveC[waveIndex][1] -= waveC[waveIndex][2];
                    waveC[waveIndex][0] += waveC[waveIndex][3];
                    if(waveC[waveIndex][0] < 0)
                        waveC[waveIndex][3] += 16384;
                    else
                        waveC[waveIndex][3] -= 16384;
                    if(waveC[waveIndex][1] > 13631488)
                        waveC[waveIndex][4] = 0;
                    if(!waveCActive && waveC[waveIndex][4] > 0)
                        waveCActive = true;
                    if(waveC[waveIndex][4] > 0)
                    {
                        if(playerX >> 16 > (waveC[waveIndex][1] >> 16) - 16 && playerX >> 16 < (waveC[waveIndex][1] >> 16) + 16 && playerY >> 16 < (waveC[waveIndex][0] >> 16) + waveCOffset + 16 && playerY >> 16 > (waveC[waveIndex][0] >> 16) + waveCOffset - 16)
                        {
                            GameCanvas.sprites.spawnSimple(GameCanvas.sfxC, waveC[waveIndex][1] >> 16, (waveC[waveIndex][0] >> 16) + waveCOffset, 0, 0, 12);
                            energy--;
                            waveC[waveIndex][4] = 0;
                        }
                        if(GameCanvas.sprites.collideAll(waveC[waveIndex][1], waveC[waveIndex][0] + (waveCOffset << 16), 1572864, 1048576, 42) != 0)
                        {
                            GameCanvas.sprites.spawnSimple(GameCanvas.sfxB, waveC[waveIndex][1] >> 16, (waveC[waveIndex][0] >> 16) + waveCOffset, 0, 0, 16);
                            waveC[waveIndex][4] = 0;
                            score += 217;
                        }
                        GameCanvas.shipC.animate();
                        GameCanvas.shipC.draw(g, waveC[waveIndex][1] >> 16, (waveC[waveIndex][0] >> 16) + waveCOffset);
                    }
                    waveIndex++;
                }
            } else
            if(waveCEvent)
            {
                waveCOffset = GameCanvas.random(178);
                waveIndex = 0;
                while(waveIndex < 6)
                {
                    waveC[waveIndex][0] = waveIndex << 20;
                    waveC[waveIndex][1] = -(waveCOffset >> 1) - (waveIndex << 5) << 16;
                    waveC[waveIndex][2] = -131072;
                    waveC[waveIndex][3] = 131072;
                    waveC[waveIndex][4] = 255;
                    waveCActive = true;
                    waveIndex++;
                }
            }
            // enemiesPassed counts, within this call, enemies that struck the ship or left the
            // screen outside an endless phase.
            enemiesPassed = 0;
            waveIndex = 0;
            while(waveIndex < 8)
            {
                // In endless phases a killed, struck or departed enemy respawns at once at 176 +
                // random(128) with a new type; otherwise its slot stays gone.
                if(!enemyGone[waveIndex])
                {
                    // Hits are tested at the position from the previous call, before the move
                    // below, over a 16 by 16 px area; each kill scores 53.
                    if(GameCanvas.sprites.collideAll(enemyX[waveIndex] << 16, enemyY[waveIndex] << 16, 1048576, 1048576, 42) != 0)
                    {
                        GameCanvas.sprites.spawnSimple(GameCanvas.sfxB, enemyX[waveIndex], enemyY[waveIndex], 0, 0, 16);
                        if(!endlessEnemies)
                        {
                            enemyGone[waveIndex] = true;
                            score += 53;
                        } else
                        {
                            enemyX[waveIndex] = 176 + GameCanvas.random(128);
                            enemyGone[waveIndex] = false;
                            enemyType[waveIndex] = GameCanvas.random(3);
                            score += 53;
                        }
                    }
                } else
                if(endlessEnemies)
                {
                    enemyX[waveIndex] = 176 + GameCanvas.random(128);
                    enemyGone[waveIndex] = false;
                    enemyType[waveIndex] = GameCanvas.random(3);
                }
                // Contact within 16 px on both axes costs 5 energy and counts a hit unless the
                // sequence is over; types 0 to 2 spawn the same effect.
                if(Math.abs((playerY >> 16) - enemyY[waveIndex]) < 16 && !enemyGone[waveIndex] && Math.abs((playerX >> 16) - enemyX[waveIndex]) < 16)
                {
                    enemyGone[waveIndex] = true;
                    energy -= 5;
                    if(!sequenceOver)
                        hitsTaken++;
                    switch(enemyType[waveIndex])
                    {
                    case 0:
                        GameCanvas.sprites.spawnSimple(GameCanvas.sfxA, enemyX[waveIndex], enemyY[waveIndex] + 8, 0, 0, 24);
                        break;

                    case 1:
                        GameCanvas.sprites.spawnSimple(GameCanvas.sfxA, enemyX[waveIndex], enemyY[waveIndex] + 8, 0, 0, 24);
                        break;

                    case 2:
                        GameCanvas.sprites.spawnSimple(GameCanvas.sfxA, enemyX[waveIndex], enemyY[waveIndex] + 8, 0, 0, 24);
                        break;

                    default:
                        break;
                    }
                    if(endlessEnemies)
                    {
                        enemyX[waveIndex] = 176 + GameCanvas.random(128);
                        enemyGone[waveIndex] = false;
                        enemyType[waveIndex] = GameCanvas.random(3);
                    } else
                    {
                        enemiesPassed++;
                    }
                }
                if(enemyX[waveIndex] < -32)
                {
                    if(endlessEnemies)
                    {
                        enemyX[waveIndex] = 176 + GameCanvas.random(128);
                        enemyGone[waveIndex] = false;
                        enemyType[waveIndex] = GameCanvas.random(3);
                    } else
                    {
                        enemyGone[waveIndex] = true;
                        enemiesPassed++;
                    }
                }
                if(!enemyGone[waveIndex])
                {
                    // Types 0 and 1 move left 2 px per call and type 2 moves 3, all sharing one
                    // enemy sprite.
                    switch(enemyType[waveIndex])
                    {
                    case 0:
                    case 1:
                        enemyX[waveIndex] -= 2;
                        GameCanvas.enemySprite.animate();
                        GameCanvas.enemySprite.draw(g, enemyX[waveIndex], enemyY[waveIndex]);
                        break;

                    case 2:
                        enemyX[waveIndex] -= 3;
                        GameCanvas.enemySprite.animate();
                        GameCanvas.enemySprite.draw(g, enemyX[waveIndex], enemyY[waveIndex]);
                        break;

                    default:
                        break;
                    }
                }
                waveIndex++;
            }
            // The boss is set up once when first triggered: start (276, 96) right of the screen,
            // home (116, 104), 60 health; bossRunning keeps it going after the phase that set
            // bossEvent has passed.
            if(bossEvent || bossRunning)
            {
                if(!bossRunning)
                {
                    bossJaw = 0;
                    bossX = 18087936;
                    bossY = 6291456;
                    bossVX = -32768;
                    bossVY = 0;
                    bossTargetX = 7602176;
                    bossTargetY = 6815744;
                    bossTimer = 0;
                    bossHealth = 60;
                    if(bossEvent)
                        bossRunning = true;
                }
                // Velocity changes by 1 px per call toward the target and is capped at 4 px
                // horizontally and 6 vertically, so the boss overshoots and swings around its
                // target.
                bossX += bossVX;
                bossY += bossVY;
                if(bossX < bossTargetX)
                    bossVX += 65536;
                if(bossX > bossTargetX)
                    bossVX -= 65536;
                if(bossY < bossTargetY)
                    bossVY += 65536;
                if(bossY > bossTargetY)
                    bossVY -= 65536;
                if(bossVY > 393216)
                    bossVY = 393216;
                if(bossVY < -393216)
                    bossVY = -393216;
                if(bossVX > 262144)
                    bossVX = 262144;
                if(bossVX < -262144)
                    bossVX = -262144;
                bossDistX = Math.abs(bossX - playerX) >> 16;
                bossDistY = Math.abs(bossY - playerY) >> 16;
                // Contact when the squared distance is under 3872, within about 62 px; each such
                // call costs 1 energy and, for random(4) values 1 to 3, spawns one of three
                // effects near the ship.
                if(bossDistX * bossDistX + bossDistY * bossDistY < 3872)
                {
                    energy--;
                    switch(GameCanvas.random(4))
                    {
                    case 1:
                        GameCanvas.sprites.spawnSimple(GameCanvas.sfxA, (playerX >> 16) + (10 - GameCanvas.random(20)), (playerY >> 16) + (10 - GameCanvas.random(20)), 0, 0, 24);
                        break;

                    case 2:
                        GameCanvas.sprites.spawnSimple(GameCanvas.sfxB, (playerX >> 16) + (10 - GameCanvas.random(20)), (playerY >> 16) + (10 - GameCanvas.random(20)), 0, 0, 16);
                        break;

                    case 3:
                        GameCanvas.sprites.spawnSimple(GameCanvas.sfxC, (playerX >> 16) + (10 - GameCanvas.random(20)), (playerY >> 16) + (10 - GameCanvas.random(20)), 0, 0, 12);
                        break;

                    default:
                        break;
                    }
                }
                if(bossHealth > 0)
                {
                    // wait, open jaw, fire, close jaw, charge at the player, wait, return
                    switch(bossState)
                    {
                    // States 0, 2 and 5 last 65 calls (timer passing 64) and states 1 and 3 last
                    // 21; the jaw changes by 1 per call but is clamped to 0 to 10 below, so it is
                    // fully open after ten calls of state 1.
                    case 0:
                        bossTimer++;
                        if(bossTimer > 64)
                        {
                            bossTimer = 0;
                            bossState = 1;
                        }
                        break;

                    case 1:
                        bossTimer++;
                        bossJaw++;
                        if(bossTimer > 20)
                        {
                            bossTimer = 0;
                            bossState = 2;
                        }
                        break;

                    case 2:
                        bossTimer++;
                        // Damage is taken only here, as the count collideAll returns over a 36 by
                        // 20 px area at offset (-18, -10); bossPrevHealth is also set only here,
                        // and the body is replaced by a red box while the two values differ.
                        bossPrevHealth = bossHealth;
                        bossHealth -= GameCanvas.sprites.collideAll(bossX - 1179648, bossY - 655360, 2359296, 1310720, 42);
                        // One boss shot per call of this state, from its centre, moving left by
                        // random(10) px and vertically by 6 - random(12) px per call, both shifted
                        // into 16.16.
                        GameCanvas.sprites.spawnSprite(GameCanvas.craftHitFxId, bossX >> 16, bossY >> 16, -GameCanvas.random(10) << 16, 6 - GameCanvas.random(12) << 16, 32, 42);
                        if(bossTimer > 64)
                        {
                            bossTimer = 0;
                            bossState = 3;
                        }
                        break;

                    case 3:
                        bossTimer++;
                        bossJaw--;
                        if(bossTimer > 20)
                        {
                            bossTimer = 0;
                            bossState = 4;
                        }
                        break;

                    case 4:
                        // The charge aims at a snapshot of the player's position taken once in
                        // state 4; steering carries the boss there during state 5 and state 6
                        // sends it home.
                        bossTargetX = playerX;
                        bossTargetY = playerY;
                        bossState = 5;
                        break;

                    case 5:
                        bossTimer++;
                        if(bossTimer > 64)
                        {
                            bossTimer = 0;
                            bossState = 6;
                        }
                        break;

                    case 6:
                        bossTargetX = 7602176;
                        bossTargetY = 6815744;
                        bossState = 0;
                        break;

                    default:
                        break;
                    }
                } else
                {
                    // With health gone the boss sinks toward (88, 308) amid three explosions per
                    // call; past y 308 it awards 1093, clears its flags and sets exiting, which
                    // run turns into the flight off the right edge.
                    bossTargetX = 5767168;
                    bossTargetY = 20185088;
                    GameCanvas.sprites.spawnSimple(GameCanvas.sfxA, (bossX >> 16) + (44 - GameCanvas.random(96)), (bossY >> 16) + (44 - GameCanvas.random(96)), 0, 0, 24);
                    GameCanvas.sprites.spawnSimple(GameCanvas.sfxB, (bossX >> 16) + (44 - GameCanvas.random(96)), (bossY >> 16) + (44 - GameCanvas.random(96)), 0, 0, 16);
                    GameCanvas.sprites.spawnSimple(GameCanvas.sfxC, (bossX >> 16) + (44 - GameCanvas.random(96)), (bossY >> 16) + (44 - GameCanvas.random(96)), 0, 0, 12);
                    if(bossY > bossTargetY)
                    {
                        score += 1093;
                        bossRunning = false;
                        bossEvent = false;
                        bossFight = false;
                        exiting = true;
                    }
                }
                if(bossJaw > 10)
                    bossJaw = 10;
                if(bossJaw < 0)
                    bossJaw = 0;
                if(bossPrevHealth != bossHealth)
                {
                    g.setColor(255, 0, 0);
                    g.fillRect((bossX >> 16) - 18, (bossY >> 16) - 10, 36, 21);
                } else
                {
                    GameCanvas.shipD.animate();
                    GameCanvas.shipD.draw(g, bossX >> 16, bossY >> 16);
                }
                // The jaw halves are drawn 22 px below and above the centre, each moved out by
                // bossJaw px.
                GameCanvas.bossSprite.setFrame(1);
                GameCanvas.bossSprite.draw(g, bossX >> 16, (bossY >> 16) + bossJaw + 22);
                GameCanvas.bossSprite.setFrame(0);
                GameCanvas.bossSprite.draw(g, bossX >> 16, (bossY >> 16) - bossJaw - 22);
            }
            // Each collision counted with tag 93 over a 32 by 16 px area starting 16 px left of
            // and 8 px above the ship costs 1 energy.
            energy -= GameCanvas.sprites.collideAll(playerX - 1048576, playerY - 524288, 2097152, 1048576, 93);
            GameCanvas.sprites.draw(g);
            // The tower scrolls left 3 px per call and wraps from x -32 by +208, rearming its
            // shot; it stays active while towerEvent is set and switches off at the first wrap
            // after that.
            if(towerEvent || towerActive)
            {
                if(towerEvent)
                    towerActive = true;
                towerX -= 3;
                if(towerX <= -32)
                {
                    towerX += 208;
                    towerFired = false;
                    if(!towerEvent)
                        towerActive = false;
                }
                g.setColor(64, 64, 64);
                g.fillRect(towerX - 6, 180, 12, 30);
                g.setColor(192, 192, 192);
                g.fillRect(towerX, 180, 4, 30);
                g.setColor(255, 255, 255);
                g.fillRect(towerX + 2, 180, 1, 30);
                g.drawImage(GameCanvas.towerImage, towerX, 180, 3);
                if(towerX > 128)
                {
                    // Door frame is (176 - towerX) >> 4, floored at 0: x 200 gives frame 0, x 144
                    // gives 2; at x 128 and below frame 3 shows and the tower fires once, a rising
                    // bubble and an explosion.
                    GameCanvas.doorAnim.setFrame(Math.max(0, 176 - towerX >> 4));
                } else
                {
                    GameCanvas.doorAnim.setFrame(3);
                    if(!towerFired)
                    {
                        GameCanvas.sprites.spawnSprite(bubbleSpriteId, towerX, 180, -196608, -393216, 32, 42);
                        GameCanvas.sprites.explode(towerX, 170);
                        towerFired = true;
                    }
                }
                GameCanvas.doorAnim.draw(g, towerX, 172);
            }
            // A power-up shows frame 4 when the weapon is maxed and 3 otherwise, and drifts left 1
            // px per call.
            if(powerUpVisible)
            {
                if(weaponLevel == 5)
                    GameCanvas.startSprite.setFrame(4);
                else
                    GameCanvas.startSprite.setFrame(3);
                GameCanvas.startSprite.draw(g, powerUpX, powerUpY);
                powerUpX--;
                // Picked up within 8 px on both axes: each pickup raises weaponLevel by one up to
                // 5, and a pickup at 5 refills energy instead.
                if(playerX >> 16 > powerUpX - 8 && playerX >> 16 < powerUpX + 8 && playerY >> 16 > powerUpY - 8 && playerY >> 16 < powerUpY + 8)
                {
                    powerUpVisible = false;
                    weaponLevel++;
                    if(weaponLevel > 5)
                    {
                        weaponLevel = 5;
                        energy = maxEnergy;
                    }
                }
                if(powerUpX < -32)
                    powerUpVisible = false;
            }
            // Hail drops 16 pillars one after another: each starts at x random(144), y -96, falls
            // 16 px per call, ends past y 304 after 26 calls, and drains 1 energy per call while
            // the ship's point is inside its 32 by 96 px box.
            if(hailActive)
            {
                if(hailCount > 0)
                {
                    if(hailFalling)
                    {
                        hailY += 16;
                        g.setColor(255, 255, 255);
                        g.fillRoundRect(hailX, hailY, 32, 96, 32, 32);
                        g.setColor(0, 255, 255);
                        g.drawRoundRect(hailX, hailY, 32, 96, 32, 32);
                        if(playerX >> 16 > hailX && playerX >> 16 < hailX + 32 && playerY >> 16 > hailY && playerY >> 16 < hailY + 96)
                        {
                            energy--;
                            GameCanvas.sprites.spawnSimple(GameCanvas.sfxB, (playerX >> 16) + (10 - GameCanvas.random(20)), (playerY >> 16) + (10 - GameCanvas.random(20)), 0, 0, 16);
                        }
                        if(hailY > 304)
                            hailFalling = false;
                    } else
                    {
                        hailCount--;
                        hailX = GameCanvas.random(144);
                        hailY = -96;
                        hailFalling = true;
                    }
                } else
                {
                    hailActive = false;
                }
            }
            // HUD life marks at x 23, 29 and 35 are blacked out as lives fall below 4, 3 and 2.
            g.drawImage(GameCanvas.hudImage, 10, 196, 20);
            g.setColor(0, 0, 0);
            if(lives < 4)
                g.fillRect(23, 199, 5, 5);
            if(lives < 3)
                g.fillRect(29, 199, 5, 5);
            if(lives < 2)
                g.fillRect(35, 199, 5, 5);
            // A black box behind the top-left score keeps the digits readable over the scrolling
            // scene.
            g.fillRect(0, 0, 48, 14);
            GameCanvas.drawNumber(g, -7, 1, 6, 8, score);
            g.setColor(255, 0, 0);
            // Energy width is shifted by difficulty so a full bar spans 100 px on each difficulty,
            // e.g. energy 30 on difficulty 1 gives 60 px.
            g.fillRect(55, 200, energy << difficulty, 6);
            return;

        case 3:
            g.setClip(0, 0, 176, 208);
            g.setColor(0);
            g.fillRect(0, 0, 176, 208);
            if(GameCanvas.titleImage != null)
                g.drawImage(GameCanvas.titleImage, 88, 104, 3);
            // Cell (row, column) sits at x = 32 * column + gridLeft, y = 93 + 32 * row; with
            // gridLeft 11, column 4 of row 2 is at (139, 157).
            for(int row = 0; row < levelTypes.length; row++)
            {
                for(int column = 0; column < levelTypes[currentWorld].length; column++)
                {
                    // Status 0 shows a lock, 2 to 4 a coloured 26-px square, and 1 no fill; cells
                    // with a status other than 0 also get the icon for their levelTypes value.
                    switch(levelStatus[row][column])
                    {
                    case 0:
                        GameCanvas.lockSprite.setFrame(2);
                        GameCanvas.lockSprite.draw(g, column * 32 + gridLeft + 5, 93 + 32 * row + 4);
                        break;

                    case 2:
                        g.setColor(13335875);
                        g.fillRect(column * 32 + gridLeft, 93 + 32 * row - 1, 26, 26);
                        break;

                    case 3:
                        g.setColor(14609904);
                        g.fillRect(column * 32 + gridLeft, 93 + 32 * row - 1, 26, 26);
                        break;

                    case 4:
                        g.setColor(16181248);
                        g.fillRect(column * 32 + gridLeft, 93 + 32 * row - 1, 26, 26);
                        break;

                    default:
                        break;
                    }
                    // The cursor is two white outlines, 27 and 29 px, around the selected cell.
                    if(row == cursorRow && column == cursorColumn)
                    {
                        g.setColor(16777215);
                        g.drawRect(column * 32 + gridLeft - 1, 93 + 32 * row - 2, 27, 27);
                        g.drawRect(column * 32 + gridLeft - 2, 93 + 32 * row - 3, 29, 29);
                    }
                    if(levelStatus[row][column] != 0)
                    {
                        GameCanvas.levelIcons.setFrame(levelTypes[row][column]);
                        GameCanvas.levelIcons.draw(g, column * 32 + gridLeft + 1, 93 + 32 * row);
                    }
                }

            }

            // The preview model uses modelParams[0] and writes the advanced spinAngle back, so it
            // keeps turning 2 steps per call between frames.
            modelX = modelParams[0][0];
            modelY = modelParams[0][1];
            renderer.distance = (short)modelParams[0][2];
            spinAngle = modelParams[0][3];
            tiltAngle = modelParams[0][5];
            renderTiltCube(g);
            modelParams[0][3] = spinAngle;
            g.setFont(MenuScreen.fontC);
            // Soft-key labels appear only for an unlocked cell and swap corners with swapSoftKeys,
            // matching the key roles in run.
            if(levelStatus[cursorRow][cursorColumn] != 0)
            {
                if(GameCanvas.swapSoftKeys)
                {
                    GameCanvas.flow.drawText(g, MenuScreen.aMenuItem[1], 174, 206, 40, 0, 16777215);
                    GameCanvas.flow.drawText(g, MenuScreen.aMenuItem[0], 2, 206, 36, 0, 16777215);
                } else
                {
                    GameCanvas.flow.drawText(g, MenuScreen.aMenuItem[1], 2, 206, 36, 0, 16777215);
                    GameCanvas.flow.drawText(g, MenuScreen.aMenuItem[0], 174, 206, 40, 0, 16777215);
                }
            }
            // The cell holding the new record blinks its label and score: blinkCounter cycles 0 to
            // 10 and the text shows while it is under 5, 5 of every 11 calls.
            if(cursorRow == recordWorld && cursorColumn == recordLevel)
            {
                if(++blinkCounter > 10)
                    blinkCounter = 0;
                if(blinkCounter < 5)
                {
                    GameCanvas.flow.drawText(g, newBestLabel, 2, 2, 20, 0, 4521728);
                    GameCanvas.flow.drawText(g, (new StringBuffer()).append("").append(levelScores[cursorRow][cursorColumn]).toString(), 2, 18, 20, 0, 4521728);
                }
            } else
            {
                GameCanvas.flow.drawText(g, bestScoreLabel, 2, 2, 20, 0, 4521728);
                GameCanvas.flow.drawText(g, (new StringBuffer()).append("").append(levelScores[cursorRow][cursorColumn]).toString(), 2, 18, 20, 0, 4521728);
            }
            // Columns 1 to 3 show the collected-item count as "n/3" under a counter icon in the
            // top-right corner.
            if(cursorColumn != 0 && cursorColumn != 4)
            {
                GameCanvas.counterSprite.draw(g, 166, 19);
                GameCanvas.flow.drawText(g, (new StringBuffer()).append("").append(levelItems[cursorRow][cursorColumn]).append("/3").toString(), 174, 18, 24, 0, 4521728);
            }
            switch(cursorRow)
            {
            case 0:
                GameCanvas.flow.drawText(g, firstWorldName, 88, 32, 17, 0, 4521728);
                break;

            case 1:
                GameCanvas.flow.drawText(g, secondWorldName, 88, 32, 17, 0, 4521728);
                break;

            case 2:
                GameCanvas.flow.drawText(g, thirdWorldName, 88, 32, 17, 0, 4521728);
                break;

            default:
                break;
            }
            // The type name comes from levelTypes, so columns 0 and 4 name type 1 and 2 levels and
            // the middle columns type 0.
            switch(levelTypes[cursorRow][cursorColumn])
            {
            case 0:
                GameCanvas.flow.drawText(g, firstTypeName, 88, 65, 17, 0, 4521728);
                break;

            case 1:
                GameCanvas.flow.drawText(g, secondTypeName, 88, 65, 17, 0, 4521728);
                break;

            case 2:
                GameCanvas.flow.drawText(g, thirdTypeName, 88, 65, 17, 0, 4521728);
                break;

            default:
                break;
            }
            return;

        case 4:
            g.setColor(0);
            g.fillRect(0, 0, 176, 208);
            g.drawImage(GameCanvas.world1Background, 0, 0, 20);
            g.drawImage(GameCanvas.world1Background, 64, 0, 20);
            g.drawImage(GameCanvas.world1Background, 128, 0, 20);
            g.drawImage(GameCanvas.world1Background, 192, 0, 20);
            g.setClip(0, 0, 176, 208);
            GameCanvas.sprites.draw(g);
            break;

        default:
            break;
        }
    }

    /**
     * Draws one model at (modelX, modelY) with the shared renderer: resets the matrix, applies
     * spinAngle and tiltAngle, advances spinAngle by 2 modulo 1024 (512 calls per turn), pushes
     * the model 500 units away and draws it with the face table chosen by cursorRow. Rows other
     * than 0 to 2 draw nothing, and callers set modelX, modelY, tiltAngle and renderer.distance
     * first.
     */
    public final void renderTiltCube(Graphics g)
    {
        renderer.offsetX = modelX;
        renderer.offsetY = modelY;
        Renderer3D.affineMode = true;
        renderer.setIdentity();
        renderer.advanceAngleA((short)spinAngle);
        renderer.advanceAngleB((short)tiltAngle);
        spinAngle += 2;
        if(spinAngle > 1023)
            spinAngle -= 1024;
        renderer.translate(0, 0, -500);
        renderer.buildRotation();
        switch(cursorRow)
        {
        case 0:
            renderer.draw(GameCanvas.shapeVerticesA, GameCanvas.shapeVerticesB, GameCanvas.shapeFacesA, g);
            return;

        case 1:
            renderer.draw(GameCanvas.shapeVerticesA, GameCanvas.shapeVerticesB, GameCanvas.shapeFacesB, g);
            return;

        case 2:
            renderer.draw(GameCanvas.shapeVerticesA, GameCanvas.shapeVerticesB, GameCanvas.shapeFacesC, g);
            break;

        default:
            break;
        }
    }

    // perspective ground lines converging on the horizon
    public final void drawColumns(Graphics g, int color)
    {
        g.setClip(0, 0, 176, 208);
        g.setColor(color);
        // Lines run from index -lineCount/2 to lineCount/2 - 1; with 16 lines index -8 has its top
        // at 88 + nearShift - 128 and its bottom at 88 + farShift - 384, the bottom spacing being
        // lineSpread, 3, times the top spacing.
        lineIndex = -(lineCount >> 1);
        while(lineIndex < lineCount >> 1)
        {
            topX = vanishingX + (nearShift + lineIndex * lineSpacing);
            bottomX = vanishingX + (farShift + lineIndex * lineSpacing * lineSpread);
            // Tops meet the horizon at horizonY + horizonOffset = 146 and bottoms sit on y 208,
            // the screen's bottom edge.
            g.drawLine(bottomX, 208, topX, horizonY + horizonOffset);
            lineIndex++;
        }
    }

    /**
     * Draws the same lines as drawColumns moved down by y, so they follow scrollImage during the
     * intro and outro; y 0 gives the same picture as drawColumns.
     */
    public final void drawColumnsAt(Graphics g, int color, int y)
    {
        g.setClip(0, 0, 176, 208);
        g.setColor(color);
        lineIndex = -(lineCount >> 1);
        while(lineIndex < lineCount >> 1)
        {
            topX = vanishingX + (nearShift + lineIndex * lineSpacing);
            bottomX = vanishingX + (farShift + lineIndex * lineSpacing * lineSpread);
            g.drawLine(bottomX, 208 + y, topX, horizonY + horizonOffset + y);
            lineIndex++;
        }
    }

    /**
     * gameMode 2 selects the survival layout in init, and 2 or above gives one shooter life and
     * Enemy.lives 0.
     */
    public static int gameMode;
    /**
     * Selects the branch in init, run and draw: 0 platform level, 1 and 2 shooter sections, 3
     * level select, 4 smoke screen.
     */
    public static int sceneState;
    public static String textList[];
    public static String introText;
    /**
     * Soft-key labels shown blinking at the start of a platform level.
     */
    public static String rightSoftLabel;
    public static String leftSoftLabel;
    public static String titleText;
    public static String hintText;
    public static String infoText;
    public static String statusText;
    public static String promptText;
    public static String noticeText;
    public static String captionText;
    public static String footerText;
    public static String headerText;
    /**
     * Level-select captions: the best-score label, the new-best label, world names by row and
     * level type names by levelTypes value.
     */
    public static String bestScoreLabel;
    public static String newBestLabel;
    public static String firstWorldName;
    public static String secondWorldName;
    public static String thirdWorldName;
    public static String firstTypeName;
    public static String secondTypeName;
    public static String thirdTypeName;
    public static String textTable[];
    /**
     * World and level indices into the level tables; init and run use them to pick files, actors,
     * phase tables and level-select text.
     */
    public static int currentWorld;
    public static int currentLevel;
    /**
     * Difficulty 0 to 2 drives init's tuning tables, map solid-tile display and the energy bar
     * shift.
     */
    public static int difficulty = 1;
    /**
     * Rows are worlds and columns levels; the value picks the icon frame and type name in level
     * select, and type 0 also shows the intro before the level starts.
     */
    public static int levelTypes[][] = {
        {
            1, 0, 0, 0, 2
        }, {
            1, 0, 0, 0, 2
        }, {
            1, 0, 0, 0, 2
        }
    };
    /**
     * Level status: 0 locked, 1 open, 2 to 4 open with a coloured square; at start the first cell
     * of the first world is open.
     */
    public static int levelStatus[][] = {
        {
            1, 0, 0, 0, 0
        }, {
            0, 0, 0, 0, 0
        }, {
            0, 0, 0, 0, 0
        }
    };
    /**
     * Best score per cell, shown in level select under the best or new-best label.
     */
    public static int levelScores[][] = {
        {
            0, 0, 0, 0, 0
        }, {
            0, 0, 0, 0, 0
        }, {
            0, 0, 0, 0, 0
        }
    };
    /**
     * Items collected per cell, shown in level select as "n/3".
     */
    public static int levelItems[][] = {
        {
            0, 0, 0, 0, 0
        }, {
            0, 0, 0, 0, 0
        }, {
            0, 0, 0, 0, 0
        }
    };
    /**
     * Level-select cursor, kept within levelTypes by run.
     */
    int cursorColumn = 0;
    int cursorRow = 0;
    /**
     * Press counters for the star and hash sequences; they persist while the object lives and
     * reset after their tenth press.
     */
    int starPresses;
    int hashPresses;
    /**
     * Set during boss phases and cleared on the boss's defeat and by init.
     */
    public static boolean bossFight;
    /**
     * Left edge of the level-select grid, set to 11 by init.
     */
    public static int gridLeft;
    /**
     * Graphics of the image being pre-rendered by init, reused between the scroll and sky images.
     */
    Graphics offscreen;
    int loopIndex;
    int baseRed;
    int baseGreen;
    int baseBlue;
    int redStep;
    int greenStep;
    int blueStep;
    int waveIndex;
    /**
     * Ship position in 16.16 fixed point; shift right by 16 for pixels.
     */
    int playerY;
    /**
     * Phase-clock origin, moved forward by run when a call gap exceeds 1000 ms.
     */
    long startTime;
    int playerX;
    /**
     * Strip scroll offset, kept between -63 and 0 by the wraps in draw.
     */
    int stripX = 0;
    int towerX = 0;
    /**
     * Set once the shooter has ended by exit or game over, which stops hitsTaken from counting.
     */
    boolean sequenceOver;
    /**
     * One renderer shared by every GameScene through this static field.
     */
    public static Renderer3D renderer = new Renderer3D();
    int spinAngle = 0;
    int tiltAngle = 0;
    int modelX = 0;
    int modelY = 0;
    /**
     * Per model, columns 0 to 3 and 5 hold screen x, screen y, distance, spin angle and tilt
     * angle; row 0 is the level-select preview whose spin draw updates.
     */
    int modelParams[][] = {
        {
            90, 43, 2000, 0, 0, 0
        }, {
            70, 40, 300, 0, 0, 64
        }, {
            30, 90, 600, 0, 0, 96
        }, {
            80, 100, 800, 0, 0, 250
        }, {
            100, 120, 300, 0, 0, 70
        }, {
            120, 160, 400, 0, 0, 300
        }, {
            40, 170, 400, 0, 0, 450
        }, {
            160, 180, 400, 0, 0, 512
        }
    };
    /**
     * Score of the current run, reset by init and shown by both play states.
     */
    public static int score;
    public static int itemsCollected;
    /**
     * Cell of the latest record for the blinking label; -1 means none, and init keeps it only when
     * entering level select.
     */
    public static int recordWorld = -1;
    public static int recordLevel = -1;
    private int blinkCounter;
    public static int bonusCount;
    public static int bonusTime;
    public static int bonusScore;
    /**
     * Seconds left on the platform level clock, shown on the HUD and stopped at 0.
     */
    public static int timeLeft;
    public static long lastSecondTime;
    public static boolean panelVisible;
    /**
     * Panel slide amount, 0 to 19 px.
     */
    int panelOffset;
    /**
     * Trailing health value for the damage segment, moved toward the real health by draw.
     */
    public static int displayedHealth;
    private int healthBarX;
    private int healthBarY;
    private int healthBarHeight;
    private int weaponBarX;
    private int weaponBarY;
    private int weaponBarHeight;
    private int healthColor;
    private int damageColor;
    private int weaponColor;
    public static int bonusValue;
    /**
     * Calls left for the blinking soft-key labels; init sets 100.
     */
    public int messageTimer;
    public int blinkTimer;
    public boolean messageVisible;
    boolean mapShown;
    /**
     * Makes the next platform draw skip the map and paint the level once.
     */
    public static boolean forceRedraw;
    /**
     * Zoom of the map currently on screen; -1 forces a repaint.
     */
    public static int drawnZoom = -1;
    int mapZoom;
    int mapPlayerX;
    int mapPlayerY;
    int mapSize;
    int mapLeft;
    int mapTop;
    int mapCells;
    int enemyY[];
    int enemyX[];
    int enemyType[];
    int velocityX;
    int velocityY;
    boolean enemyGone[];
    /**
     * Times the row enemies struck the ship during the current shooter run.
     */
    int hitsTaken;
    int fireCooldown;
    int fireDelay;
    boolean towerFired;
    boolean towerActive;
    /**
     * Static sprite id for bubbles, created once and used by bubbles and the tower shot.
     */
    static int bubbleSpriteId = -1;
    int waveA[][];
    /**
     * Random offset of the current wave, setting both its start x and its vertical base.
     */
    int waveAOffset;
    boolean waveAActive;
    int waveB[][];
    int waveBOffset;
    boolean waveBActive;
    int waveC[][];
    int waveCOffset;
    boolean waveCActive;
    int starField[][];
    /**
     * Scratch values for the gradient loops in init: channel products in 16.16, their low four
     * bits, and the 0 or 16 dither.
     */
    int redAcc;
    int greenAcc;
    int blueAcc;
    int redFrac;
    int greenFrac;
    int blueFrac;
    int redDither;
    int greenDither;
    int blueDither;
    /**
     * Grid line colours: world 0 uses the first, other worlds the second; init copies one into
     * lineColor.
     */
    public static int firstWorldLineColor = 5583633;
    public static int otherLineColor = 343929;
    public static int lineColor = firstWorldLineColor;
    /**
     * Phase flags rebuilt by run on each call and read by draw to start or show effects.
     */
    boolean debrisActive;
    boolean endlessEnemies;
    boolean waveAEvent;
    boolean waveBEvent;
    boolean waveCEvent;
    boolean towerEvent;
    boolean bubblesActive;
    boolean bossEvent;
    boolean blimpEvent;
    boolean groundVisible;
    boolean spaceVisible;
    boolean introScroll;
    boolean outroScroll;
    boolean powerUpVisible;
    /**
     * Intro and outro scroll positions, 0 to about 417.
     */
    int introProgress;
    int outroProgress;
    /**
     * Current phase, elapsed play time divided by 16384 ms.
     */
    int phase;
    /**
     * Boss position, velocity and target in 16.16 fixed point.
     */
    int bossX;
    int bossY;
    int bossVX;
    int bossVY;
    int bossTargetX;
    int bossTargetY;
    int bossHealth;
    int bossPrevHealth;
    /**
     * Boss attack state 0 to 6, advanced by draw while the boss has health.
     */
    int bossState;
    int bossTimer;
    /**
     * Jaw opening in pixels, clamped to 0 to 10.
     */
    int bossJaw;
    boolean bossRunning;
    int bossDistX;
    int bossDistY;
    int lives;
    /**
     * Ship energy, drained by contacts and hail; at 0 or below the ship falls in run.
     */
    int energy;
    int maxEnergy;
    /**
     * Calls of invulnerability left after a respawn; draw refills energy while it runs.
     */
    int invulnerableTime;
    boolean exiting;
    /**
     * Blimp position counter; halved for drawing, reset to 480 past -128.
     */
    int blimpX;
    boolean blimpActive;
    boolean hailActive;
    boolean hailFalling;
    int hailX;
    int hailY;
    /**
     * Hail pillars left in the current shower.
     */
    int hailCount;
    int smokeDelay;
    /**
     * Milliseconds between the last two run calls, used to detect pauses.
     */
    long frameGap;
    long lastFrameTime;
    /**
     * Weapon level 0 to 5: shot pattern in run, orbiting options from level 2 and a second option
     * at 5.
     */
    int weaponLevel;
    int powerUpX;
    int powerUpY;
    int orbitX;
    int orbitY;
    int orbitSpeed;
    int orbitAngle;
    int secondOrbitAngle;
    /**
     * Phase at the last power-up drop, so one drop happens per phase.
     */
    int lastPhase;
    int lastPowerUpScore;
    /**
     * Enemies that passed or struck the ship in the current draw call outside endless phases.
     */
    int enemiesPassed;
    int lineIndex;
    /**
     * Number of grid lines, 16 in the shooter states.
     */
    int lineCount;
    int nearShift;
    int farShift;
    int lineSpacing;
    int vanishingX;
    int horizonY;
    int topX;
    int bottomX;
    int lineSpread;
    int horizonOffset;
}
