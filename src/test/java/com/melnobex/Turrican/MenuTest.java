/*
 * Walks the main menu and its branches with keys sent by Emu: the tutorials and text pages under
 * extras, the hot-seat multiplayer modes, the random level sets, about, exit and the choice of
 * language. Helpers such as turn and player wait until play has begun, then set GameState fields
 * that end a turn at once by position, lives or time, so each test runs in seconds. Tests that
 * need a second start, such as exit and language, use FreshStart.restart with a nested Callable,
 * which runs in new classes over the same record store.
 */
package com.melnobex.Turrican;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(FreshStart.class)
public class MenuTest {
    @Test
    public void theTutorialsStartInTheirModesAndTheTextPagesPageOn() {
        Emu.toMenu();
        toExtras();
        // In extras, Right and Right start the first tutorial, which puts the player on foot.
        Emu.key(Emu.RIGHT);
        Emu.key(Emu.RIGHT);
        assertEquals("Explosion on foot", player());
        ((Explosion) GameState.player).worldX = 370;
        // Moving the player to x 370 ends this tutorial, and the game returns to menu 24, where
        // Down and Right start the next tutorial.
        Emu.waitState(1, 24);
        Emu.key(Emu.DOWN);
        Emu.key(Emu.RIGHT);
        assertEquals("Explosion jetpack", player());
        ((Explosion) GameState.player).worldX = 600;
        Emu.waitState(1, 24);
        Emu.key(Emu.DOWN);
        Emu.key(Emu.RIGHT);
        assertEquals("PlayerCharacter spaceship", player());
        // In the spaceship tutorial, cameraX 534 and a deathTimer of 600 bring about the return to
        // menu 24.
        GameState.cameraX = 534;
        ((PlayerCharacter) GameState.player).deathTimer = 600;
        Emu.waitState(1, 24);
        // The left soft key leaves the tutorial list; Down and Right then open text page 25.
        Emu.key(Emu.SOFT_LEFT);
        Emu.key(Emu.DOWN);
        Emu.key(Emu.RIGHT);
        assertEquals("25 Arrows move,|jump and aim|Fire shoots|Soft keys pause", page());
        // Fire closes the page, and Down and Right open the credits at menu 21; each Fire turns
        // one page until extras, menu 7.
        Emu.key(Emu.FIRE);
        Emu.key(Emu.DOWN);
        Emu.key(Emu.RIGHT);
        assertEquals("21 Credits page 1|Thanks for playing", page());
        Emu.key(Emu.FIRE);
        assertEquals("22 Credits page 2", page());
        Emu.key(Emu.FIRE);
        assertEquals("23 Credits page 3|The end", page());
        Emu.key(Emu.FIRE);
        assertEquals(7, GameScreen.gameManager.menuState);
    }

    @Test
    public void aTutorialAfterAMultiplayerGameIsTheTutorial() {
        Emu.toMenu();
        // A two-player game in mode 2 comes first; the tutorial after it must still have its own
        // start position 120,271 and 4 lives.
        startMulti(2, 2);
        // Pausing, then Up and Right, leaves the game for the main menu, where toExtras begins.
        Emu.key(Emu.SOFT_RIGHT);
        Emu.key(Emu.UP);
        Emu.key(Emu.RIGHT);
        toExtras();
        Emu.key(Emu.RIGHT);
        Emu.key(Emu.RIGHT);
        // weaponLevel is the value these tests read as the player's lives.
        assertEquals("Explosion on foot at 120,271 with 4 lives", player() + " at " + GameState.player.getX() + "," + GameState.player.getY() + " with "
                + GameState.weaponLevel + " lives");
    }

    @Test
    public void hotSeatPlayersTakeTurnsAndTheWinnerIsNamed() {
        Emu.toMenu();
        startMulti(3, 2);
        // In this mode, reaching the exit at x 1300 is reported as 1000 and losing the last life
        // as 0.
        turn(1300, 0);
        assertEquals("Player 1| |Score|1000| |Player 2 is next", Emu.text());
        Emu.key(Emu.FIRE);
        turn(0, 0);
        assertEquals("Player 2| |Score|0| |Player 3 is next", Emu.text());
        Emu.key(Emu.FIRE);
        turn(1300, 0);
        // Players 1 and 3 tie at 1000, and Player 1 is the one named as the winner.
        assertEquals("Exit race results| |Player 1 wins!| |Scores| |Player 1|1000|Player 2|0|Player 3|1000", Emu.text());
        Emu.key(Emu.FIRE);
        assertEquals(4, GameScreen.gameManager.menuState);
    }

    @Test
    public void scoreAttackStartsOnTheMapAndTheHigherScoreWins() {
        Emu.toMenu();
        // Mode 0 opens the campaign map; Fire on it starts the first level for each player in
        // turn.
        startMulti(2, 0);
        Emu.waitState(1, 103);
        Emu.key(Emu.FIRE);
        // x 1530 is the first level's end, as in CampaignTest; each player's score is the value
        // given to worldIndex.
        turn(1530, 500);
        Emu.key(Emu.FIRE);
        turn(1530, 700);
        assertEquals("Score attack|results| |Player 2 wins!| |Scores| |Player 1|500|Player 2|700", Emu.text());
        // Score attack leaves the campaign's records alone: Academy 1 still has no time.
        assertEquals(0, GameScreen.gameManager.levelRecords[0][0][0]);
    }

    @Test
    public void survivalEndsATurnAtTheTimeOutButACampaignLevelGoesOn() {
        Emu.toMenu();
        // In mode 1, player 1 loses the last life and player 2 runs past the time limit.
        startMulti(2, 1);
        turn(0, 0);
        Emu.key(Emu.FIRE);
        turn(-1, 0);
        // Outlasting the time scores 2500000 here, and losing the last life scores 0.
        assertEquals("Survival results| |Player 2 wins!| |Scores| |Player 1|0|Player 2|2500000", Emu.text());
        Emu.key(Emu.FIRE);
        // From the results, these keys return to the main menu, and toMap opens the campaign for
        // comparison.
        Emu.key(Emu.SOFT_LEFT);
        Emu.key(Emu.UP);
        Emu.toMap();
        Emu.key(Emu.FIRE);
        Emu.waitState(1, 17);
        Emu.key(Emu.FIRE);
        player();
        // 301 seconds is the value that turn uses to end a survival turn by time.
        GameState.totalScore = 301;
        Emu.waitFor("the time-out", new Emu.Cond() {
            public boolean met() {
                // The wait also ends if play stops, so the assert below fails with the state
                // instead of timing out.
                return GameState.weaponLevel < 4 || GameScreen.gameState != 2;
            }
        });
        // still in play, a life and the 300 seconds spent, nothing recorded
        assertEquals("2 3 300 0", GameScreen.gameState + " " + GameState.weaponLevel + " " + GameState.gemCount + " " + GameScreen.gameManager.levelRecords[0][0][0]);
    }

    @Test
    public void eachLevelSetDrawsFromItsOwnPoolAndTheResultLeadsToTheMainMenu() {
        // The three pools share no pair, so the world,level pair a set picked shows which pool it
        // came from.
        String[] pools = { "0,0 0,1 1,0 1,2 1,3 2,0 2,1 2,2 2,4 3,0 3,1 3,2", "0,2 1,1 3,3", "0,3 1,4 2,3 3,4" };
        Emu.toMenu();
        String level = null;
        for (int set = 0; set < 3; set++) {
            // Right, Right reach single player's random level list; each Down moves to the next
            // set, and Right starts it.
            Emu.key(Emu.RIGHT);
            Emu.key(Emu.RIGHT);
            for (int i = 0; i < set; i++) Emu.key(Emu.DOWN);
            Emu.key(Emu.RIGHT);
            player();
            level = GameScreen.gameManager.currentWorld + "," + GameScreen.gameManager.currentLevelNum;
            // The spaces around both strings make only a whole pair match.
            assertTrue(level + " in set " + (set + 1), (" " + pools[set] + " ").contains(" " + level + " "));
            if (set < 2) {
                // The first two sets are left through the pause menu, so the next set starts from
                // the main menu.
                Emu.key(Emu.SOFT_RIGHT);
                Emu.key(Emu.UP);
                Emu.key(Emu.RIGHT);
            }
        }
        // academy4's end lies further right than a plain room's
        CampaignTest.finish("0,3".equals(level) ? 1800 : 370, 42);
        // The set's results screen shows the time that finish set.
        assertTrue(Emu.text(), Emu.text().contains("|Time|42|"));
        Emu.key(Emu.FIRE);
        // The report leads back to the main menu instead of the map.
        assertEquals(0, GameScreen.gameManager.menuState);
        // These four levels are the third pool, the set played last; a sum of 0 shows that none of
        // them got a time.
        assertEquals(0, GameScreen.gameManager.levelRecords[0][3][0] + GameScreen.gameManager.levelRecords[1][4][0]
                + GameScreen.gameManager.levelRecords[2][3][0] + GameScreen.gameManager.levelRecords[3][4][0]);
    }

    @Test
    public void aboutShowsTheDescriptorsVersion() {
        FreshStart.props.put("MIDlet-Version", "2.5.1");
        Emu.toMenu();
        // Up once goes to exit (menu 13, below) and Up twice goes to about.
        Emu.key(Emu.UP);
        Emu.key(Emu.UP);
        Emu.key(Emu.RIGHT);
        // The page shows the descriptor's MIDlet-Version after a V.
        assertEquals("12 An action game|for phones| |V2.5.1|13.07.2004", page());
        Emu.key(Emu.FIRE);
        assertEquals(0, GameScreen.gameManager.menuState);
    }

    @Test
    public void exitAsksFirstAndTheLeftSoftKeyExitsFromTheMainMenu() throws Exception {
        Emu.toMenu();
        Emu.key(Emu.UP);
        Emu.key(Emu.RIGHT);
        assertEquals(13, GameScreen.gameManager.menuState);
        assertTrue(!FreshStart.destroyed);
        // Fire on the exit question ends the MIDlet.
        pressToExit(Emu.FIRE);
        // The left soft key case needs a new start, because this MIDlet has already been
        // destroyed.
        FreshStart.restart(SoftLeftOnTheMainMenu.class);
    }

    /** Presses a key and waits for the MIDlet to end (its display goes with it, so no release). */
    static void pressToExit(int code) {
        Emu.display().keyPressed(code);
        Emu.waitFor("notifyDestroyed", new Emu.Cond() {
            public boolean met() {
                return FreshStart.destroyed;
            }
        });
    }

    public static class SoftLeftOnTheMainMenu implements Callable<Object> {
        public Object call() {
            // FreshStart is not reloaded, so destroyed is shared with the first copy and is
            // cleared here.
            FreshStart.destroyed = false;
            Emu.toMenu();
            pressToExit(Emu.SOFT_LEFT);
            return null;
        }
    }

    @Test
    public void theLanguageIsTheOverrideElseTheLocaleElseEnglish() throws Exception {
        // a second language: the English file with another main menu title
        File en = new File(LevelData.class.getResource("/lang/en.lng").toURI());
        // Written beside en.lng on the class path, where the game can find it as another language.
        File tt = new File(en.getParentFile(), "tt.lng");
        DataInputStream in = new DataInputStream(new FileInputStream(en));
        DataOutputStream out = new DataOutputStream(new FileOutputStream(tt));
        // Copies the first 160 UTF strings and replaces index 20, which the assert shows as the
        // main menu title in textTable[0][0].
        for (int i = 0; i < 160; i++) {
            String s = in.readUTF();
            out.writeUTF(i == 20 ? "Hauptmenu" : s);
        }
        in.close();
        out.close();
        try {
            System.setProperty("microedition.locale", "tt");
            // The locale's language is used when a file for it exists.
            assertEquals("Hauptmenu", FreshStart.restart(MainMenuTitle.class));
            System.setProperty("microedition.locale", "xx-YY");
            // There is no file for xx-YY, so the game falls back to English.
            assertEquals("Main menu", FreshStart.restart(MainMenuTitle.class));
            // language_override is chosen over the locale, which is still xx-YY here.
            FreshStart.props.put("language_override", "tt");
            assertEquals("Hauptmenu", FreshStart.restart(MainMenuTitle.class));
        } finally {
            System.clearProperty("microedition.locale");
            // The locale is cleared and tt.lng removed even if an assert fails, so the following
            // starts see English again.
            tt.delete();
        }
    }

    public static class MainMenuTitle implements Callable<String> {
        public String call() {
            Emu.toMenu();
            return GameState.textTable[0][0];
        }
    }

    /** One player's turn: on foot to x (0: loses the last life, -1: runs out of time). */
    static void turn(int x, int score) {
        player();
        // worldIndex holds the score that the turn ends with.
        GameState.worldIndex = score;
        if (x > 0) ((Explosion) GameState.player).worldX = x;
        // weaponLevel -1 takes away the last life.
        if (x == 0) GameState.weaponLevel = -1;
        // 301 seconds is past the turn's 300-second limit.
        if (x < 0) GameState.totalScore = 301;
        Emu.waitState(1, 19);
    }

    /** Main menu: extras. */
    static void toExtras() {
        for (int i = 0; i < 3; i++) Emu.key(Emu.DOWN);
        Emu.key(Emu.RIGHT);
        assertEquals(7, GameScreen.gameManager.menuState);
    }

    /** Main menu: multiplayer, the players, the challenge mode, start. */
    static void startMulti(int players, int mode) {
        Emu.key(Emu.DOWN);
        Emu.key(Emu.RIGHT);
        // The player count starts at two, so three players need one Down.
        for (int i = 2; i < players; i++) Emu.key(Emu.DOWN);
        Emu.key(Emu.RIGHT);
        for (int i = 0; i < mode; i++) Emu.key(Emu.DOWN);
        Emu.key(Emu.RIGHT);
        Emu.key(Emu.RIGHT);
    }

    /** Waits for play; the player's kind and start mode. */
    static String player() {
        Emu.waitFor("play", new Emu.Cond() {
            public boolean met() {
                return GameScreen.gameState == 2 && GameState.player != null;
            }
        });
        // The start mode comes from leftHeld and then jumpHeld, checked in that order: leftHeld
        // means spaceship, otherwise jumpHeld means jetpack, otherwise on foot.
        String mode = GameState.leftHeld ? "spaceship" : GameState.jumpHeld ? "jetpack" : "on foot";
        return GameState.player.getClass().getSimpleName() + " " + mode;
    }

    /** The menu and its text. */
    static String page() {
        return GameScreen.gameManager.menuState + " " + Emu.text();
    }
}
