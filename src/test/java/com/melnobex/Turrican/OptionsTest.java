/*
 * Opens the options menu through Emu and checks each entry: vibration, music, and difficulty,
 * whose name is textListA at gamePhase and which sets GameState.lives for the next game. Saving is
 * checked in both directions: leaving options writes TurricanSettings, which a restart in fresh
 * classes reads, and a record written before the start is loaded into lives. themeState uses
 * reflection to reach inside the music wrapper and read the state of its media Player.
 */
package com.melnobex.Turrican;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.concurrent.Callable;

import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(FreshStart.class)
public class OptionsTest {
    @Test
    public void theVibrationEntrySwitchesOffAndOn() {
        toOptions();
        Emu.key(Emu.RIGHT);
        assertFalse(GameManager.vibrationOn);
        Emu.key(Emu.RIGHT);
        assertTrue(GameManager.vibrationOn);
    }

    @Test
    public void musicOnStartsTheThemeAndOffStopsIt() throws Exception {
        toOptions();
        Emu.key(Emu.DOWN);
        // With music on, the theme plays while the options menu is open.
        assertEquals(Player.STARTED, themeState());
        Emu.key(Emu.RIGHT);
        assertFalse(GameManager.musicOn);
        // Off leaves the Player PREFETCHED rather than closed, and On starts it again.
        assertEquals(Player.PREFETCHED, themeState());
        Emu.key(Emu.RIGHT);
        assertTrue(GameManager.musicOn);
        assertEquals(Player.STARTED, themeState());
    }

    @Test
    public void theDifficultyCyclesItsNamesAndSetsTheNextGamesLives() {
        toOptions();
        Emu.key(Emu.DOWN);
        Emu.key(Emu.DOWN);
        // Right cycles the names Normal, Hard, Easy.
        assertEquals("Normal", shownDifficulty());
        Emu.key(Emu.RIGHT);
        assertEquals("Hard", shownDifficulty());
        Emu.key(Emu.RIGHT);
        assertEquals("Easy", shownDifficulty());
        // Left leaves options with Easy chosen, which has set lives to 0.
        Emu.key(Emu.LEFT);
        assertEquals(0, GameState.lives);
        Emu.key(Emu.UP);
        // Up twice moves the main menu cursor from options back to the first entry.
        Emu.key(Emu.UP);
        startRandomLevel();
        // In each case shown, weaponLevel is 5 minus lives: 5 for Easy's 0, 3 for lives 2, and 4
        // for the default 1 seen in MenuTest.
        assertEquals(5, GameState.weaponLevel);
    }

    @Test
    public void leavingOptionsSavesThemForTheNextStart() throws Exception {
        toOptions();
        // Vibration off, music off, difficulty one step from Normal to Hard (gamePhase 2); the
        // final Left leaves options and saves them.
        Emu.key(Emu.RIGHT);
        Emu.key(Emu.DOWN);
        Emu.key(Emu.RIGHT);
        Emu.key(Emu.DOWN);
        Emu.key(Emu.RIGHT);
        Emu.key(Emu.LEFT);
        assertEquals(0, GameScreen.gameManager.menuState);
        // The new start reads back all three values: both switches off and gamePhase 2.
        assertEquals("false false 2", FreshStart.restart(ReadBack.class));
    }

    public static class ReadBack implements Callable<String> {
        public String call() {
            Emu.toMenu();
            return GameManager.vibrationOn + " " + GameManager.musicOn + " " + GameScreen.gameManager.gamePhase;
        }
    }

    @Test
    public void anEmptyStoreGivesTheDefaults() {
        Emu.toMenu();
        GameManager gm = GameScreen.gameManager;
        assertTrue(GameManager.musicOn && GameManager.vibrationOn && !GameManager.sfxOn);
        // By default, gamePhase 1 is Normal and gives lives 1.
        assertEquals(1, gm.gamePhase);
        assertEquals(1, GameState.lives);
    }

    @Test
    public void aSavedDifficultySetsTheLives() throws Exception {
        RecordStore rs = RecordStore.openRecordStore("TurricanSettings", true);
        rs.addRecord(new byte[] { 1, 0, 1, 2 }, 0, 4);
        rs.closeRecordStore();
        Emu.toMenu();
        // The stored difficulty sets lives at start, before any game is begun.
        assertEquals(2, GameState.lives);
        startRandomLevel();
        assertEquals(3, GameState.weaponLevel);
    }

    /** Main menu, entry 3: options. */
    static void toOptions() {
        Emu.toMenu();
        Emu.key(Emu.DOWN);
        Emu.key(Emu.DOWN);
        Emu.key(Emu.RIGHT);
        assertEquals(8, GameScreen.gameManager.menuState);
    }

    static String shownDifficulty() {
        // gamePhase indexes textListA, the list of difficulty names.
        return GameState.textListA[GameScreen.gameManager.gamePhase];
    }

    /** The state of the javax.microedition.media Player inside GameState.musicPlayer. */
    static int themeState() throws Exception {
        Object p = GameState.musicPlayer;
        for (int i = 0; i < 2; i++) {
            // The loop follows a field named player twice: the object in musicPlayer holds one
            // whose own player field is the media Player.
            Field f = p.getClass().getDeclaredField("player");
            f.setAccessible(true);
            p = f.get(p);
        }
        return ((Player) p).getState();
    }

    /** Main menu: single player, random level, the first pool. */
    static void startRandomLevel() {
        for (int i = 0; i < 3; i++) Emu.key(Emu.RIGHT);
        // Only gameState 2 is awaited; the player object may not exist yet.
        Emu.waitFor("play", new Emu.Cond() {
            public boolean met() {
                return GameScreen.gameState == 2;
            }
        });
    }
}
