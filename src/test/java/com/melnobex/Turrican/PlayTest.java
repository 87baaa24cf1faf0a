package com.melnobex.Turrican;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;

/** Play, from the program's start, in the levels the menus load. */
@RunWith(FreshStart.class)
public class PlayTest {
    static Explosion player() {
        return (Explosion) GameState.player;
    }

    /** Main menu -> single player -> campaign -> continue -> map; next presses RIGHT there. */
    static void campaign(int next) {
        Emu.toMenu();
        Emu.key(Emu.FIRE);
        Emu.key(Emu.DOWN);
        Emu.key(Emu.FIRE);
        Emu.key(Emu.FIRE);
        Emu.waitState(1, 103);
        for (int i = 0; i < next; i++) Emu.key(Emu.RIGHT);
        Emu.key(Emu.FIRE);
        Emu.waitState(1, 17);
        Emu.key(Emu.FIRE);
        Emu.waitState(2, 0);
    }

    /** Main menu -> extras -> tutorials -> entry. */
    static void tutorial(int entry) {
        Emu.toMenu();
        for (int i = 0; i < 3; i++) Emu.key(Emu.DOWN);
        Emu.key(Emu.FIRE);
        Emu.key(Emu.FIRE);
        for (int i = 1; i < entry; i++) Emu.key(Emu.DOWN);
        Emu.key(Emu.FIRE);
        Emu.waitState(2, 0);
    }

    /** Puts the player at a column of the floor at row 20 (academy1, academy2's is row 30). */
    static void moveTo(int column) {
        player().worldX = column * 24 + 12;
    }

    static boolean flag(int f) {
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
        for (int i = 0; i < 20; i++, Emu.sleep(20)) top = Math.min(top, player().worldY);
        Emu.display().keyReleased(Emu.UP);
        assertTrue("jumped to " + top, top < y - 24);
        Emu.sleep(1200);
        assertEquals(y, player().worldY);
        Emu.display().keyPressed(Emu.DOWN);
        Emu.sleep(200);
        assertEquals("crouched", 3, player().animState);
        Emu.sleep(800);
        Emu.display().keyReleased(Emu.DOWN);
        assertTrue("rolling", GameState.upHeld);
        assertEquals(6, player().animState);
        Emu.key(Emu.UP);
        assertFalse(GameState.upHeld);
    }

    @Test
    public void thePlayerFiresAndAims() {
        campaign(0);
        Emu.key(Emu.FIRE);
        assertTrue("a shot flies", GameState.spritePool.activeCount > 0);
        Emu.display().keyPressed(Emu.FIRE);
        Emu.sleep(600);
        assertEquals("rotating aim", 5, player().animState);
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
        for (int i = 0; i < 20 && !flag(6); i++) Emu.key(Emu.FIRE);
        assertTrue("the walker is beaten", flag(6));
        assertTrue(GameState.worldIndex > 0);
    }

    @Test
    public void pickupsRaiseWeaponPowerOrGiveALife() {
        campaign(0);
        moveTo(9);
        Emu.sleep(4500);
        Collectible near = null, far = null;
        for (int i = 0; i < GameState.entityManager.enemyCount; i++) {
            GameEntity e = GameState.entityManager.miscEntities[i];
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
}
