/*
 * Both tests run under the FreshStart runner and drive the emulated game through boot: one checks
 * that reaching the menu finishes loading and fills the text tables, the other records boot
 * progress at each host repaint.
 */
package com.melnobex.Turrican;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(FreshStart.class)
public class StartTest {
    @Test
    public void bootLoadingReachesTheMainMenuWithItsStrings() {
        Emu.toMenu();
        assertTrue(GameScreen.levelData.loadingDone);
        assertEquals("Main menu", GameState.textTable[0][0]);
        assertEquals(7, GameState.textTable[0].length);
        assertEquals("World 1 level 2", GameState.textTable2[0][1]);
        assertEquals("Score attack results", GameState.textU);
    }

    @Test
    public void eachLoopStepRunsTheFrameOnce() {
        final java.util.List<Integer> seen = new java.util.Vector<Integer>();
        // Each repaint appends the current progress value, so the list holds one sample per
        // repaint in call order.
        FreshStart.onRepaint = new Runnable() {
            public void run() {
                seen.add(GameScreen.levelData.progress);
            }
        };
        Emu.start();
        Emu.waitFor("boot loading", new Emu.Cond() {
            public boolean met() {
                return GameScreen.levelData.loadingDone;
            }
        });
        // the host repaints once a loop step; boot progress moves 2 (one step) between repaints
        for (int i = 2; i < seen.size(); i++) {
            assertEquals("progress at repaint " + i + " of " + seen, seen.get(i - 1) + 2, (int) seen.get(i));
        }
        // More than 40 samples means at least 39 consecutive pairs were compared above.
        assertTrue(seen.size() > 40);
    }
}
