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
}
