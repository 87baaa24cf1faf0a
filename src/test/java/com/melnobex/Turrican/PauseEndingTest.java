/*
 * Covers the pause menu and the game's ending on the finale level, which toFinale opens through
 * CHEAT_UNLOCK. The host's own pause and screen changes are driven through MIDletAccess and
 * Display, and frames are counted through FreshStart.onRepaint. watchEnding installs a hook that
 * logs each sceneStep of the ending (gameState 5) and forces each step's end condition, so the
 * ending passes in seconds. beatBoss places the boss and the player so that a few shots end the
 * fight. The tests then read levelRecords and the saved TurricanGameData record to confirm the
 * finale's result was kept.
 */
package com.melnobex.Turrican;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.List;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;

@RunWith(FreshStart.class)
public class PauseEndingTest {
    @Test
    public void eitherSoftKeyPausesAndThePauseMenuResumesOpensOptionsAndLeaves() {
        toFinale();
        // The player walks first, so play that went on during the pause would show as a change of
        // position.
        Emu.hold(Emu.RIGHT, 400);
        Emu.sleep(300);
        Emu.key(Emu.SOFT_LEFT);
        assertMenu(16);
        int x = GameState.player.getX(), y = GameState.player.getY();
        int time = GameState.totalScore;
        // During 1.5 seconds of pause, the level's seconds count does not advance.
        Emu.sleep(1500);
        assertEquals(time, GameState.totalScore);
        Emu.key(Emu.FIRE); // entry 1: resume
        assertEquals(2, GameScreen.gameState);
        assertEquals(x, GameState.player.getX());
        assertEquals(y, GameState.player.getY());
        Emu.key(Emu.SOFT_RIGHT);
        assertMenu(16);
        Emu.key(Emu.DOWN);
        Emu.key(Emu.FIRE); // entry 2: options
        assertMenu(8);
        Emu.key(Emu.LEFT);
        assertMenu(16);
        Emu.key(Emu.DOWN);
        Emu.key(Emu.FIRE); // entry 3: main menu
        assertMenu(0);
    }

    @Test
    public void theHostsPauseAndHideStopTheFramesAndItsStartAndShowResumeThem() throws Exception {
        toFinale();
        final int[] frames = new int[1];
        FreshStart.onRepaint = new Runnable() {
            public void run() {
                frames[0]++;
            }
        };
        MIDletAccess host = MIDletBridge.getMIDletAccess(Emu.midlet);
        // The host's pause stops the frames; the first 200 ms let any frame already in progress
        // finish before counting starts.
        host.pauseApp();
        Emu.sleep(200);
        frames[0] = 0;
        Emu.sleep(500);
        assertEquals(0, frames[0]);
        host.startApp();
        Emu.sleep(500);
        // After the host's start, more than three frames in half a second show that the loop is
        // running again, still in play.
        assertTrue(frames[0] > 3);
        assertEquals(2, GameScreen.gameState);

        Emu.display().keyPressed(Emu.RIGHT); // walking when a call takes the screen
        // Showing another Canvas hides the game, which opens pause menu 16.
        TurricanMidlet.display.setCurrent(new Canvas() {
            protected void paint(Graphics g) {
            }
        });
        Emu.waitState(1, 16);
        // The game never receives this release, so it has to clear its held key itself when shown
        // again.
        Emu.display().keyReleased(Emu.RIGHT); // the release goes to the call's screen
        TurricanMidlet.display.setCurrent(Emu.midlet.gameScreen);
        Emu.waitFor("shown", new Emu.Cond() {
            public boolean met() {
                return !TurricanMidlet.isPaused;
            }
        });
        assertFalse(GameState.keyDown);
        Emu.key(Emu.FIRE); // resume
        int x = GameState.player.getX();
        Emu.sleep(500);
        assertEquals(2, GameScreen.gameState);
        // After resuming, the player stands still, because the Right held before the hide was
        // dropped.
        assertEquals(x, GameState.player.getX());
    }

    @Test
    public void optionsFromThePauseOfABonusLevelComeBackToThePause() {
        Emu.toMenu();
        for (int i = 0; i < 3; i++) Emu.key(Emu.DOWN);
        Emu.key(Emu.RIGHT); // entry 4: extras
        Emu.key(Emu.RIGHT); // the bonus levels
        Emu.key(Emu.RIGHT); // the first of them
        // State 2 is play; the menu value is not checked outside state 1.
        Emu.waitState(2, 0);
        Emu.key(Emu.SOFT_LEFT);
        Emu.key(Emu.DOWN);
        Emu.key(Emu.FIRE);
        assertMenu(8);
        Emu.key(Emu.LEFT);
        assertMenu(16);
        Emu.key(Emu.UP);
        Emu.key(Emu.FIRE);
        assertEquals(2, GameScreen.gameState);
        // After resuming, menuState is 100 again, not the pause menu's 16.
        assertEquals(100, GameScreen.gameManager.menuState);
    }

    @Test
    public void beatingTheFinalBossRecordsThePlayThenTheEndingAndItsClosingPagesShow() throws Exception {
        toFinale();
        // 99 is above every step, so every step of the ending is hurried.
        List<Integer> steps = watchEnding(99);
        beatBoss();
        Emu.waitState(1, 21);
        // Steps 4 to 9 never appear: the ending goes from step 3 to step 10.
        assertEquals("[0, 1, 2, 3, 10, 11, 12, 13, 14]", steps.toString());
        int[] rec = GameScreen.gameManager.levelRecords[4][0];
        // The finale's record is this play: the time is totalScore, the score is worldIndex, and
        // the difficulty is 1, the default.
        assertEquals(GameState.totalScore + " " + GameState.worldIndex + " 1", rec[0] + " " + rec[1] + " " + rec[2]);
        byte[] saved = javax.microedition.rms.RecordStore.openRecordStore("TurricanGameData", false).getRecord(1);
        // The finale is the 24th level in the save, after 5 + 6 + 6 + 6 = 23, so its data starts
        // at byte 23 * 8; its first two bytes are the time, high byte first.
        assertEquals("saved", rec[0], saved[23 * 8] << 8 | saved[23 * 8 + 1] & 0xFF);
        Emu.sleep(200);
        // Fire on menu 21, the last step, turns to page 22 and then to 23.
        Emu.key(Emu.FIRE);
        assertMenu(22);
        Emu.key(Emu.FIRE);
        assertMenu(23);
    }

    @Test
    public void theStartKeySkipsTheEndingAndTheNextEndingPlaysFromItsStartAndRecordsAgain() {
        toFinale();
        // Steps below 10 are hurried; from 10 on they run at the game's own pace, which leaves
        // time for the skip.
        final List<Integer> steps = watchEnding(10);
        Emu.sleep(3000); // a slow first win
        beatBoss();
        Emu.waitFor("the star field", new Emu.Cond() {
            public boolean met() {
                return steps.contains(10);
            }
        });
        int[] rec = GameScreen.gameManager.levelRecords[4][0];
        int slow = rec[0];
        // The right soft key skips the rest of the ending and goes to menu 21.
        Emu.key(Emu.SOFT_RIGHT);
        assertMenu(21);
        for (int i = 0; i < 3; i++) Emu.key(Emu.FIRE); // pages 22, 23, then the extras
        Emu.key(Emu.LEFT); // main menu, entry 4
        // Up three times moves from entry 4 to entry 1, single player, where playFinale's toMap
        // begins.
        for (int i = 0; i < 3; i++) Emu.key(Emu.UP);
        steps.clear();
        playFinale();
        beatBoss();
        Emu.waitFor("the ending", new Emu.Cond() {
            public boolean met() {
                return steps.size() > 1;
            }
        });
        // The second ending starts again from step 0.
        assertEquals("[0, 1]", steps.subList(0, 2).toString());
        // rec is still the same array as before, and the faster second win has written its time
        // into it.
        assertEquals(GameState.totalScore, rec[0]);
        assertTrue(rec[0] < slow);
    }

    static void assertMenu(int menu) {
        assertEquals(1, GameScreen.gameState);
        assertEquals(menu, GameScreen.gameManager.menuState);
    }

    /** Every level open; main menu, single player, campaign, continue, world 5 (finale1), play. */
    static void toFinale() {
        // CHEAT_UNLOCK opens every level, so the finale can be picked without playing anything
        // first.
        FreshStart.props.put("CHEAT_UNLOCK", "1");
        Emu.toMenu();
        playFinale();
    }

    static void playFinale() {
        Emu.toMap();
        // Four steps down reach the finale, the single icon on the map's last row.
        for (int i = 0; i < 4; i++) Emu.key(Emu.DOWN);
        PlayTest.enter();
    }

    /**
     * Brings the boss, one hit from death, into the player's line of fire near the low point of its
     * circle, then shoots it.
     */
    static void beatBoss() {
        Emu.waitFor("the boss", new Emu.Cond() {
            public boolean met() {
                return boss() != null;
            }
        });
        // The short sleep lets the boss finish spawning before its fields are overwritten.
        Emu.sleep(200);
        boss().posX = 1050;
        boss().posY = 455;
        boss().deathTimer = 0;
        ((Explosion) GameState.player).worldX = 1000;
        // Fires at most 40 times, stopping as soon as play ends; after that the ending must be
        // running, state 5.
        for (int i = 0; i < 40 && GameScreen.gameState == 2; i++) Emu.hold(Emu.FIRE, 100);
        assertEquals(5, GameScreen.gameState);
    }

    static BossEnemy boss() {
        // Returns the first BossEnemy among miscEntities, or null before the boss appears.
        for (GameEntity e : GameState.entityManager.miscEntities) {
            if (e instanceof BossEnemy) return (BossEnemy) e;
        }
        return null;
    }

    /**
     * Records each step of the ending as it is drawn and, below step until, brings the step to its
     * own end condition, so the sequence passes in seconds.
     */
    static List<Integer> watchEnding(final int until) {
        // A Vector, because the hook adds to it from the emulator's repaint thread while the test
        // reads it.
        final List<Integer> steps = new Vector<Integer>();
        FreshStart.onRepaint = new Runnable() {
            public void run() {
                GameScreen s = Emu.midlet.gameScreen;
                if (GameScreen.gameState != 5) return;
                // A step is added only when it differs from the last one, so each step appears
                // once however many frames it lasts.
                if (steps.isEmpty() || steps.get(steps.size() - 1) != s.sceneStep) steps.add(s.sceneStep);
                // Steps at or past until run at the game's own pace.
                if (s.sceneStep >= until) return;
                switch (s.sceneStep) {
                    // Each case sets the field its step waits on to the value that ends the step.
                    case 1: s.originX = s.targetOriginX; break;
                    case 3: s.originY = -1; break;
                    case 10: s.dustLife = 4000; break;
                    case 11: s.originY = -46 << 16; break;
                    case 12: s.scrollX = -128; break;
                    case 13: s.sceneStage = 4; s.sceneX = 228; break;
                    case 14: s.dustLife = 0; break;
                }
            }
        };
        return steps;
    }
}
