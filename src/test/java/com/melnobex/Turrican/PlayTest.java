/*
 * Drives the game from its start through the Emu harness and checks what play leaves in GameState,
 * the player and the entity list. Helpers walk the menus into a campaign level or a tutorial. Each
 * test then presses, holds or releases keys, sleeps, and asserts on fields it reads back. moveTo
 * writes the player's world X directly instead of walking, and waitFor and waitFlag wait on an
 * Emu.Cond. One test builds an AnimatedSprite of its own and draws it on an off-screen Graphics,
 * and another builds GameTrigger objects and calls checkTrigger by hand.
 */
package com.melnobex.Turrican;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;

/** Play, from the program's start, in the levels the menus load. */
@RunWith(FreshStart.class)
public class PlayTest {
    /**
     * GameState.player is cast to Explosion, the type these tests read worldX, worldY, animState,
     * health and angle from; the spaceship test casts it to PlayerCharacter instead.
     */
    static Explosion player() {
        return (Explosion) GameState.player;
    }

    /** Main menu -> campaign map; next presses RIGHT there, then the level's briefing and play. */
    static void campaign(int next) {
        Emu.toMenu();
        Emu.toMap();
        // next counts RIGHT presses on the map before entering, so 0 is the first level and the
        // boss test passes 3.
        for (int i = 0; i < next; i++) Emu.key(Emu.RIGHT);
        enter();
    }

    /** From the campaign map into the selected level. */
    static void enter() {
        Emu.key(Emu.FIRE);
        // Each FIRE press is followed by a wait for a state pair, first (1, 17) and then (2, 0),
        // so the second press is only sent once the first state is reached.
        Emu.waitState(1, 17);
        Emu.key(Emu.FIRE);
        Emu.waitState(2, 0);
    }

    /** Main menu -> extras -> tutorials -> entry. */
    static void tutorial(int entry) {
        Emu.toMenu();
        MenuTest.toExtras();
        Emu.key(Emu.FIRE);
        // The loop starts at 1, so entry 1 needs no DOWN press and entry 3 needs two.
        for (int i = 1; i < entry; i++) Emu.key(Emu.DOWN);
        Emu.key(Emu.FIRE);
        Emu.waitState(2, 0);
    }

    /** Puts the player at a column of the floor at row 20 (academy1, academy2's is row 30). */
    static void moveTo(int column) {
        // Example: column 13 gives 13 * 24 + 12 = 324, the middle of that 24-pixel column; only
        // worldX changes, so the player stays on the row it already stands on.
        player().worldX = column * 24 + 12;
    }

    static boolean flag(int f) {
        // The flag number is cast to byte, matching GameState.isFlagSet's parameter.
        return GameState.isFlagSet((byte) f);
    }

    static void waitFlag(final int f) {
        Emu.waitFor("flag " + f, new Emu.Cond() {
            public boolean met() {
                return flag(f);
            }
        });
    }

    @Test
    public void thePlayerWalksJumpsCrouchesAndRolls() {
        campaign(0);
        int x = player().worldX, y = player().worldY;
        Emu.hold(Emu.RIGHT, 500);
        assertTrue(player().worldX > x + 20);
        Emu.display().keyPressed(Emu.UP);
        int top = y;
        // The smallest worldY seen over 20 samples 20 ms apart is taken as the top of the jump,
        // since a smaller Y is higher.
        for (int i = 0; i < 20; i++, Emu.sleep(20)) top = Math.min(top, player().worldY);
        Emu.display().keyReleased(Emu.UP);
        assertTrue("jumped to " + top, top < y - 24);
        Emu.sleep(1200);
        // After 1200 ms the player must be back at exactly the starting height.
        assertEquals(y, player().worldY);
        Emu.display().keyPressed(Emu.DOWN);
        Emu.sleep(200);
        assertEquals("crouched", 3, player().animState);
        Emu.sleep(800);
        Emu.display().keyReleased(Emu.DOWN);
        // After DOWN is held for about a second and released, the test reads upHeld as the rolling
        // sign and animState 6 as the roll.
        assertTrue("rolling", GameState.upHeld);
        assertEquals(6, player().animState);
        Emu.key(Emu.UP);
        assertFalse(GameState.upHeld);
        // having left the ground, the next roll starts with hops of 14, 7 and 3 pixels (two of
        // them rise), and the room's left wall bounces it back with the same hops
        Emu.sleep(1200);
        Emu.key(Emu.LEFT);
        Emu.display().keyPressed(Emu.DOWN);
        int rises = 0;
        // Over 250 samples 10 ms apart, each drop in worldY counts as one rise; two rising hops
        // out and two back off the wall give 4.
        for (int i = 0, last = y; i < 250; i++, Emu.sleep(10)) {
            if (player().worldY < last) rises++;
            last = player().worldY;
        }
        Emu.display().keyReleased(Emu.DOWN);
        assertEquals("hops that rise", 4, rises);
    }

    @Test
    public void thePlayerFiresAndAims() {
        campaign(0);
        Emu.key(Emu.FIRE);
        // One FIRE press must leave at least one active entry in the sprite pool.
        assertTrue("a shot flies", GameState.spritePool.activeCount > 0);
        Emu.display().keyPressed(Emu.FIRE);
        Emu.sleep(600);
        assertEquals("rotating aim", 5, player().animState);
        // Holding FIRE for 600 ms switches to animState 5, and holding RIGHT in that state must
        // change the angle.
        int angle = player().angle;
        Emu.hold(Emu.RIGHT, 300);
        assertTrue(player().angle != angle);
        Emu.display().keyReleased(Emu.FIRE);
    }

    @Test
    public void theJetpackFlies() {
        tutorial(2);
        assertTrue(GameState.jumpHeld);
        int y = player().worldY;
        Emu.hold(Emu.UP, 800);
        assertTrue("in flight", GameState.rightHeld);
        assertTrue("rose", player().worldY < y - 24);
        // PLAYER_MAX_SHIELD is read as the fuel level, which flying must bring below 200.
        assertTrue("fuel spent", GameState.PLAYER_MAX_SHIELD < 200);
    }

    @Test
    public void theSpaceshipScrollsMovesAndFires() {
        tutorial(3);
        PlayerCharacter ship = (PlayerCharacter) GameState.player;
        int camera = GameState.cameraX, y = ship.getY();
        Emu.hold(Emu.UP, 500);
        assertTrue("scrolls", GameState.cameraX > camera + 10);
        assertTrue("moves up", ship.getY() < y - 10);
        Emu.key(Emu.FIRE);
        assertTrue("a shot flies", GameState.spritePool.activeCount > 0);
    }

    @Test
    public void enemiesHurtThePlayerAndDieToItsShots() {
        campaign(0);
        moveTo(13);
        Emu.waitFor("a walker's touch", new Emu.Cond() {
            public boolean met() {
                return player().health < 100;
            }
        });
        // Entity id 2001 is the walker this test fights; each pass turns toward it by comparing
        // its X with the player's, then fires, until flag 6 is set or 20 passes are used.
        GameEntity walker = GameState.entityManager.getEntityById(2001);
        for (int i = 0; i < 20 && !flag(6); i++) {
            Emu.key(walker.getX() < player().worldX ? Emu.LEFT : Emu.RIGHT);  // face it
            Emu.key(Emu.FIRE);
        }
        assertTrue("the walker is beaten", flag(6));
        assertTrue(GameState.worldIndex > 0);
    }

    /** The bosses in the entity list, in slot order. */
    static List<BossEnemy> bosses() {
        // Only the first enemyCount entries of miscEntities are scanned, so the list keeps slot
        // order.
        List<BossEnemy> b = new ArrayList<BossEnemy>();
        for (int i = 0; i < GameState.entityManager.enemyCount; i++) {
            GameEntity e = GameState.entityManager.miscEntities[i];
            if (e instanceof BossEnemy) b.add((BossEnemy) e);
        }
        return b;
    }

    @Test
    public void aTwoSheetAnimationLoopsThroughItsLastFrameAndKeepsItsPlace() {
        Emu.start();
        // Two sheets of 6 frames give totalFrames 12, frames 0 to 11; with delay 0 and a 2 ms
        // sleep each draw can advance one frame, so 24 draws cover the loop twice.
        AnimatedSprite walk = new AnimatedSprite(new String[]{"/ss_T200WalkingSplit1.png", "/ss_T200WalkingSplit2.png"}, 6);
        walk.setAnimDelay(0);
        walk.setPlayMode(AnimatedSprite.MODE_LOOP);
        walk.setPosition(40, 50);
        // Draws go to a 132 x 176 image's Graphics, not the game screen.
        javax.microedition.lcdui.Graphics g = javax.microedition.lcdui.Image.createImage(132, 176).getGraphics();
        boolean last = false;
        for (int i = 0; i < 24; i++) {
            walk.drawSprite(g);
            Emu.sleep(2);
            last |= walk.currentFrame == 11;
            // setFrame copies the old sheet's reference pixel to the new one, so the reference X
            // must stay 40 on whichever sheet is active.
            assertEquals("in place on sheet " + walk.sheetIndex, 40, walk.sprites[walk.sheetIndex].getRefPixelX());
        }
        assertTrue("frame 11 is shown", last);
    }

    @Test
    public void academy4HoldsItsTwoBossesInOneSlotEachAndAShotHurtsOne() {
        campaign(3);
        Emu.waitFor("the rail boss at the player's height", new Emu.Cond() {
            public boolean met() {
                // The wait needs a second boss and its posY within 16 pixels of the player's
                // worldY.
                return bosses().size() > 1 && Math.abs(bosses().get(1).posY - player().worldY) < 16;
            }
        });
        List<BossEnemy> b = bosses();
        assertEquals("one slot each", 2, b.size());
        assertTrue("two objects", b.get(0) != b.get(1));
        // animFrame tells the two bosses apart: 3 for the first slot, 5 for the second.
        assertEquals("the snake, then the rail boss", "3 5", b.get(0).animFrame + " " + b.get(1).animFrame);
        BossEnemy rail = b.get(1);
        // behind its turret, level with the player: a hit costs 32, once
        Emu.key(Emu.RIGHT);
        moveTo(71);
        // deathTimer is read as the rail boss's hit points; up to 6 shots are fired until it
        // changes, and that one hit must cost exactly 32.
        int hp = rail.deathTimer;
        for (int i = 0; i < 6 && rail.deathTimer == hp; i++) Emu.key(Emu.FIRE);
        assertEquals("a shot lowered it", hp - 32, rail.deathTimer);
        // left through the pause menu with both alive, the level starts again with two bosses
        Emu.key(Emu.SOFT_LEFT);
        Emu.key(Emu.DOWN);
        Emu.key(Emu.DOWN);
        Emu.key(Emu.FIRE);
        Emu.waitState(1, 0);
        Emu.toMap();
        enter();
        Emu.waitFor("both bosses", new Emu.Cond() {
            public boolean met() {
                return bosses().size() > 1;
            }
        });
        assertTrue("two objects again", bosses().get(0) != bosses().get(1));
    }

    @Test
    public void pickupsRaiseWeaponPowerOrGiveALife() {
        campaign(0);
        moveTo(9);
        Emu.sleep(4500);
        Collectible near = null, far = null;
        for (int i = 0; i < GameState.entityManager.enemyCount; i++) {
            GameEntity e = GameState.entityManager.miscEntities[i];
            // Per this test, health 2 marks the nearer pickup and health 3 the farther one.
            if (e instanceof Collectible && ((Collectible) e).health == 2) near = (Collectible) e;
            if (e instanceof Collectible && ((Collectible) e).health == 3) far = (Collectible) e;
        }
        // shots, fired crouching, turn the nearer one's gift round to 3, a life
        for (int i = 0; i < 6 && near.value != 3; i++) {
            Emu.display().keyPressed(Emu.DOWN);
            Emu.sleep(150);
            Emu.key(Emu.FIRE);
            Emu.display().keyReleased(Emu.DOWN);
            Emu.sleep(150);
        }
        assertEquals(3, near.value);
        // weaponLevel is read as the life count here: collecting both pickups must add one to it
        // and 2 to weaponPower.
        int lives = GameState.weaponLevel, power = player().weaponPower;
        Emu.hold(Emu.RIGHT, 1800);
        assertFalse(near.active || far.active);
        assertEquals(lives + 1, GameState.weaponLevel);
        assertEquals(power + 2, player().weaponPower);
    }

    @Test
    public void triggerActionsDoWhatTheirCodeDoes() {
        campaign(0);
        moveTo(7);
        Emu.sleep(300);
        assertTrue("the hint shows", GameState.hud.isSpriteActive(0));
        // tileData is indexed by column then row, as in solidTilesHoldThePlayer, so this is column
        // 38, row 19.
        assertTrue(GameState.tileData[38][19] != 0);
        moveTo(34);
        waitFlag(1);
        Emu.sleep(200);
        assertEquals("the flag opened the wall", 0, GameState.tileData[38][19]);
        moveTo(46);
        Emu.sleep(200);
        assertTrue("the camera shakes", GameState.camera.shakeActive);
        moveTo(54);
        Emu.sleep(300);
        assertFalse("the cut scene runs", GameState.cutScene.complete);
        assertFalse(player().actionEnabled);
        Emu.waitFor("the cut scene's end", new Emu.Cond() {
            public boolean met() {
                return GameState.cutScene.complete;
            }
        });
        assertEquals("it opened the door", 0, GameState.tileData[57][19]);
        assertTrue(player().actionEnabled);
    }

    @Test
    public void theEndTriggerShowsTheResultsAndRecordsTheLevel() throws Exception {
        campaign(0);
        Emu.sleep(1200);
        moveTo(63);
        Emu.waitState(1, 101);
        Emu.waitState(1, 19);
        assertTrue(Emu.text(), Emu.text().startsWith("Level complete|"));
        int[] record = GameScreen.gameManager.levelRecords[0][0];
        assertTrue("a time is recorded", record[0] > 0);
        byte[] saved = javax.microedition.rms.RecordStore.openRecordStore("TurricanGameData", false).getRecord(1);
        // The saved record's first two bytes hold the time high byte first; saved[1] is masked
        // with 0xFF so a byte above 127 is not sign-extended.
        assertEquals(record[0], saved[0] << 8 | saved[1] & 0xFF);
    }

    static void lostALife(Runnable cause) {
        // lives is final so the anonymous Cond can read it after cause has run.
        final int lives = GameState.weaponLevel;
        cause.run();
        Emu.waitFor("a life lost", new Emu.Cond() {
            public boolean met() {
                return GameState.weaponLevel == lives - 1;
            }
        });
    }

    @Test
    public void dyingCostsALifeAndTheLastOneEndsTheGame() {
        campaign(0);
        lostALife(new Runnable() {
            public void run() {
                player().health = 3;
                moveTo(13);
            }
        });
        assertTrue("fresh health", player().health > 90);
        assertEquals("back at the start", 120, player().worldX);
        // With weaponLevel at 0 and health below zero, the next death must lead to text starting
        // with Game over and leave the level's time at 0.
        GameState.weaponLevel = 0;
        player().health = -1;
        Emu.waitState(1, 19);
        assertTrue(Emu.text(), Emu.text().startsWith("Game over"));
        assertEquals("not recorded", 0, GameScreen.gameManager.levelRecords[0][0][0]);
    }

    @Test
    public void theTimeLimitEndsALifeOrAChallengeLevel() {
        campaign(0);
        lostALife(new Runnable() {
            public void run() {
                // totalScore is treated as the time counter: setting it to 300 must cost a life,
                // after which gemCount holds 300 and totalScore is back under 10.
                GameState.totalScore = 300;
            }
        });
        assertEquals(300, GameState.gemCount);
        assertTrue(GameState.totalScore < 10);
        Emu.key(Emu.SOFT_LEFT);
        Emu.waitState(1, 16);
        Emu.key(Emu.UP);
        Emu.key(Emu.FIRE);
        // The challenge level is entered through MenuTest.startMulti(2, 1); there the same time
        // value must end the level, reaching state (1, 101) with currentLevel 1.
        MenuTest.startMulti(2, 1);
        Emu.waitState(2, 0);
        GameState.totalScore = 300;
        Emu.waitState(1, 101);
        assertEquals(1, GameState.currentLevel);
    }

    /** The canvas's off-screen buffer, as the host shows it. */
    static int[] screen() throws Exception {
        // The GameCanvas field offscreenBuffer is read by reflection; masking with 0xFFFFFF below
        // drops alpha so pixels compare as plain RGB.
        java.lang.reflect.Field f = javax.microedition.lcdui.game.GameCanvas.class.getDeclaredField("offscreenBuffer");
        f.setAccessible(true);
        int[] rgb = new int[132 * 176];
        ((javax.microedition.lcdui.Image) f.get(Emu.midlet.gameScreen)).getRGB(rgb, 0, 132, 0, 0, 132, 176);
        for (int i = 0; i < rgb.length; i++) rgb[i] &= 0xFFFFFF;
        return rgb;
    }

    @Test
    public void theHudShowsLivesHealthFuelScoreAndTime() throws Exception {
        campaign(0);
        player().health = 40;
        Emu.sleep(400);
        int[] rgb = screen();
        int health = 0, fuel = 0;
        while (rgb[140 * 132 + 32 + health] == 0xFF0000) health++;
        while (rgb[148 * 132 + 32 + fuel] == 0xFF0000) fuel++;
        // Red pixels are counted from x = 32 on row 140 for health and row 148 for fuel; health 40
        // must give a 20-pixel bar, and fuel a 50-pixel one.
        assertEquals("health bar", 20, health);
        assertEquals("fuel bar", 50, fuel);
        int[] glyph = new int[1];
        javax.microedition.lcdui.Image.createImage("/numbers.png").getRGB(glyph, 0, 1, 0, 0, 1, 1);
        // Each pair is a digit's top-left corner; the pixel at (x + 3, y + 4) must match the
        // colour of numbers.png's top-left pixel.
        int[][] digits = { { 5, 144 }, { 35, 154 }, { 101, 154 } };  // lives, score, time
        for (int i = 0; i < digits.length; i++) {
            assertEquals("digit " + i, glyph[0] & 0xFFFFFF, rgb[(digits[i][1] + 4) * 132 + digits[i][0] + 3]);
        }
    }

    @Test
    public void solidTilesHoldThePlayer() {
        campaign(0);
        int y = player().worldY;
        Emu.hold(Emu.LEFT, 1500);
        // After walking left, worldX must end in [72, 100) and worldY must not change.
        assertTrue("the wall stops", player().worldX >= 72 && player().worldX < 100);
        assertEquals("the floor holds", y, player().worldY);
        // worldX in [72, 100) puts the player in column 3, since 72 / 24 = 3, so clearing rows 20
        // to 22 there removes the floor beneath it.
        GameState.tileData[3][20] = 0;
        GameState.tileData[3][21] = 0;
        GameState.tileData[3][22] = 0;
        Emu.sleep(400);
        assertTrue("an open floor lets go", player().worldY > y + 24);
    }

    @Test
    public void contactDamageGrowsWithTheDifficulty() {
        campaign(0);
        int[] cost = new int[3];
        for (int d = 0; d < 3; d++) {
            // GameState.lives is set to 0, 1 and 2 in turn as the difficulty; each getParam(1)
            // call must cost 1, 2 and 4 health.
            GameState.lives = d;
            int before = player().health;
            player().getParam(1);
            cost[d] = before - player().health;
        }
        assertEquals("1 2 4", cost[0] + " " + cost[1] + " " + cost[2]);
    }

    @Test
    public void aTriggerNeedsAllItsConditions() {
        campaign(0);
        // The game is paused before triggers are built here and checked with direct checkTrigger
        // calls.
        TurricanMidlet.isPaused = true;
        Emu.sleep(200);
        GameTrigger flags = new GameTrigger();
        flags.initGame(6);
        // initGame(6) with setRawAction(2, {20}) must set flag 20 only once both flags 2 and 3 are
        // set.
        flags.setRawAction((byte) 2, new int[] { 20 });
        GameState.setFlag((byte) 2);
        flags.checkTrigger();
        assertFalse("one of two flags", flag(20));
        GameState.setFlag((byte) 3);
        flags.checkTrigger();
        assertTrue("both flags", flag(20));
        // Flag 33 must be stored apart from flag 1.
        GameState.setFlag((byte) 33);
        assertTrue("flag 33", flag(33));
        assertFalse("flag 33 is not flag 1", flag(1));
        int x = player().worldX, y = player().worldY;
        GameTrigger box = new GameTrigger();
        // The box spans (x, y) to (x + 10, y + 10), and vibrate(21) adds flag 21 as a second
        // condition; both must hold, and x itself counts as inside.
        box.addPositionCondition(x, y, x + 10, y + 10);
        box.vibrate((byte) 21);
        box.setRawAction((byte) 2, new int[] { 22 });
        box.checkTrigger();
        assertFalse("in the box, flag unset", flag(22));
        GameState.setFlag((byte) 21);
        player().worldX = x - 1;
        box.checkTrigger();
        assertFalse("flag set, out of the box", flag(22));
        player().worldX = x;
        box.checkTrigger();
        assertTrue("on the box's edge", flag(22));
    }
}
