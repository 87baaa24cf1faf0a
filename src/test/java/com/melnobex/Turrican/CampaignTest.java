/*
 * Drives the campaign through the emulator with keys sent by Emu, then reads back what the game
 * draws or keeps: the map's text, icon frames and cursor, the unlock table, and the per-level
 * records. Each test runs under FreshStart, so it begins with new statics and an empty record
 * store. FreshStart.restart starts the program again in new classes over the same store, which is
 * how the tests check what is saved for the next start. Some tests skip the menus and set
 * GameManager and GameState fields directly, then call refreshUnlocks or buildLevelText.
 */
package com.melnobex.Turrican;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(FreshStart.class)
public class CampaignTest {
    /**
     * The icon frames a fresh store draws, one digit per level, grouped by map into rows of five,
     * six, six, six and one: 24 levels in all.
     */
    static final String FRESH = "33334 444444 444444 444444 4";

    @Test
    public void theMapOpensTheFirstFourLevelsAndAResultIsSavedForTheNextStart() throws Exception {
        Emu.toMenu();
        Emu.toMap();
        // The map's text is the selected level's name and records, followed by the frames and the
        // cursor at 14,26 on the first icon.
        assertEquals("Academy 1|Best time: 0|Best score: 0|" + FRESH + "|@14,26", map());
        for (int i = 0; i < 4; i++) Emu.key(Emu.RIGHT);
        // Four steps right move the cursor 100 pixels (25 per icon) onto the fifth icon of the
        // first row, which reads Locked.
        assertEquals("Locked|" + FRESH + "|@114,26", map());
        Emu.key(Emu.FIRE);
        // Fire on a locked level keeps the map (menu 103) instead of starting the level.
        assertEquals(103, GameScreen.gameManager.menuState);
        Emu.key(Emu.DOWN);
        // Down moves the cursor 24 pixels to the next row, from y 26 to 50.
        assertEquals("Locked|" + FRESH + "|@114,50", map());
        Emu.key(Emu.UP);
        for (int i = 0; i < 4; i++) Emu.key(Emu.LEFT);
        Emu.key(Emu.FIRE);
        // Fire on Academy 1 opens the level's intro text screen, menu 17, before play.
        Emu.waitState(1, 17);
        assertEquals("Academy 1| |On foot| |World 1 level 1", Emu.text());
        Emu.key(Emu.FIRE);
        // Reaching x 1530 on foot with 42 seconds spent ends the first level.
        finish(1530, 42);
        // The score 0 does not beat the stored 0, so only the time and the difficulty are named as
        // new bests.
        assertEquals("Level complete| |Score|0| |Time|42| |Difficulty|Normal| |New best time!| |New best|difficulty!| |Total score: 0", Emu.text());
        // The first Fire leaves the results and the second returns to the map.
        Emu.key(Emu.FIRE);
        Emu.key(Emu.FIRE);
        // Once the level has a record, its icon's frame changes from 3 to 1.
        assertEquals("Academy 1|Best time: 42|Best score: 0|13334 444444 444444 444444 4|@14,26", map());
        // read back at the next start; the map opens at the first unplayed level
        assertEquals("Academy 2|Best time: 0|Best score: 0|13334 444444 444444 444444 4|@34,26", FreshStart.restart(MapAtStart.class));
    }

    @Test
    public void resetProgressClearsTheRecordsAndUnlocksForTheNextStart() throws Exception {
        // Every one of the 24 levels gets time 30, score 100 and difficulty 2 before the program
        // starts, so the first start loads them.
        saveRecords(30, 100, 2);
        Emu.toMenu();
        Emu.toMap();
        // With a record on every level, every icon draws frame 2.
        assertEquals("Academy 1|Best time: 30|Best score: 100|22222 222222 222222 222222 2|@14,26", map());
        // Left soft key, Down and Right on the map reach menu 14; the Fire after it resets
        // progress, and Right goes back to the map, which now draws as from a fresh store.
        Emu.key(Emu.SOFT_LEFT);
        Emu.key(Emu.DOWN);
        Emu.key(Emu.RIGHT);
        assertEquals(14, GameScreen.gameManager.menuState);
        Emu.key(Emu.FIRE);
        Emu.key(Emu.RIGHT);
        assertEquals("Academy 1|Best time: 0|Best score: 0|" + FRESH + "|@14,26", map());
        // The reset is written to the store as well, because the next start also reads the fresh
        // state.
        assertEquals("Academy 1|Best time: 0|Best score: 0|" + FRESH + "|@14,26", FreshStart.restart(MapAtStart.class));
    }

    @Test
    public void cheatUnlockOpensEveryLevelOnlyWhileTheDescriptorHasIt() throws Exception {
        // With CHEAT_UNLOCK present, even with the value 0, every icon draws frame 0 and Academy 1
        // shows time 1000 and score 1.
        FreshStart.props.put("CHEAT_UNLOCK", "0");
        Emu.toMenu();
        Emu.toMap();
        assertEquals("Academy 1|Best time: 1000|Best score: 1|00000 000000 000000 000000 0|@14,26", map());
        // Four steps down reach the single icon of the last row, and Fire starts the final level
        // although nothing has been played.
        for (int i = 0; i < 4; i++) Emu.key(Emu.DOWN);
        Emu.key(Emu.FIRE);
        Emu.waitState(1, 17);
        assertEquals("Finale 1| |Jetpack| |The final level", Emu.text());
        // With the property removed, the next start shows a fresh map, so nothing the cheat showed
        // was saved.
        FreshStart.props.remove("CHEAT_UNLOCK");
        assertEquals("Academy 1|Best time: 0|Best score: 0|" + FRESH + "|@14,26", FreshStart.restart(MapAtStart.class));
    }

    @Test
    public void playedLevelsOpenTheNextWorldTheWorldsLastLevelAndTheFinale() {
        Emu.toMenu();
        GameManager gm = GameScreen.gameManager;
        // Records on levels 0 to 2 of world 0 open levels 0 to 4 of world 1, but world 0's level 4
        // stays shut until level 3 also has one.
        played(gm, 0, 0, 1, 2);
        assertEquals("11110 111110 000000 000000 0", unlocked(gm));
        played(gm, 0, 3);
        assertEquals("11111 111110 000000 000000 0", unlocked(gm));
        // Records on levels 0 to 3 of world 1 open levels 0 to 4 of world 2.
        played(gm, 1, 0, 1, 2, 3);
        assertEquals("11111 111110 111110 000000 0", unlocked(gm));
        played(gm, 0, 4);
        played(gm, 1, 5);
        played(gm, 2, 5);
        // After records on world 0's level 4 and on level 5 of worlds 1 and 2, world 1's level 5
        // is open and world 2's is not.
        assertEquals("11111 111111 111110 000000 0", unlocked(gm));
        // A record on world 3's level 5 opens the finale, although world 3 has no other record.
        played(gm, 3, 5);
        assertEquals("11111 111111 111110 000000 1", unlocked(gm));
    }

    @Test
    public void aLowerTimeAHigherScoreAndAHigherDifficultyEachMakeANewBest() {
        Emu.toMenu();
        GameManager gm = GameScreen.gameManager;
        gm.currentWorld = 1;
        gm.currentLevelNum = 2;
        // Against empty records, a score of 500, 90 seconds and difficulty 0 are all new bests.
        assertEquals("score time difficulty ", result(gm, 500, 90, 0));
        // 80 seconds beats 90; the score 400 is below 500 and is not a new best.
        assertEquals("time ", result(gm, 400, 80, 0));
        // 600 beats 500 and difficulty 2 beats 0, but 120 seconds does not beat 80.
        assertEquals("score difficulty ", result(gm, 600, 120, 2));
        // Values equal to the stored bests are not named.
        assertEquals("", result(gm, 600, 80, 2));
        int[] r = gm.levelRecords[1][2];
        // Each best is kept on its own: 80 comes from the second result, and 600 and 2 come from
        // the third.
        assertEquals("80 600 2 600", r[0] + " " + r[1] + " " + r[2] + " " + gm.totalWorldScore);
    }

    /**
     * Runs through FreshStart.restart in a new copy of the classes, so it sees only what the
     * record store carried over.
     */
    public static class MapAtStart implements Callable<String> {
        public String call() {
            Emu.toMenu();
            Emu.toMap();
            return map();
        }
    }

    /** Puts the player on foot at x with the time given, and waits for the results. */
    static void finish(int x, int seconds) {
        // MenuTest.player waits until play has begun, so the writes below land on the running
        // level's player.
        MenuTest.player();
        // totalScore holds the level's seconds here; the results screen shows it as Time.
        GameState.totalScore = seconds;
        ((Explosion) GameState.player).worldX = x;
        // Menu 19 is the screen that reports the level's result.
        Emu.waitState(1, 19);
    }

    /**
     * The campaign map as drawn: the selected level's lines, each world's icon frames, and the
     * cursor's place.
     */
    static String map() {
        // Rendering only draws the map once it is the current menu.
        Emu.waitState(1, 103);
        final StringBuilder out = new StringBuilder();
        final List<int[]> icons = new ArrayList<int[]>();
        Graphics g = new Graphics() {
            public void drawString(String s, int x, int y, int anchor) {
                // Only text drawn at x 4 is kept; on the map this is the selected level's lines.
                if (x == 4) out.append(s).append('|');
            }

            public void drawRegion(Image img, int sx, int sy, int w, int h, int t, int x, int y, int anchor) {
                // sx / w is the frame's index within its image strip; x and y record where the
                // frame is placed.
                icons.add(new int[] { sx / w, x, y });
            }

            public void setColor(int r, int gr, int b) {
            }

            public void fillRect(int x, int y, int w, int h) {
            }

            public void drawImage(Image img, int x, int y, int anchor) {
            }

            public void setClip(int x, int y, int w, int h) {
            }

            public int getClipX() {
                return 0;
            }

            public int getClipY() {
                return 0;
            }

            // The clip is reported as 132 by 176 from the origin.
            public int getClipWidth() {
                return 132;
            }

            public int getClipHeight() {
                return 176;
            }
        };
        // drawn beside the game's own frames; a draw that meets one of them draws nothing
        while (icons.isEmpty()) GameScreen.gameManager.render(g);
        // The last region drawn is taken as the cursor; the earlier ones are the level icons in
        // draw order.
        int[] cursor = icons.remove(icons.size() - 1);
        for (int i = 0; i < icons.size(); i++) {
            // A space goes between icons whose y differs, so each row reads as one group, e.g.
            // 33334 then 444444.
            out.append(i > 0 && icons.get(i)[2] != icons.get(i - 1)[2] ? " " : "").append(icons.get(i)[0]);
        }
        // On a fresh map this returns the level's lines, then FRESH, then |@14,26.
        return out + "|@" + cursor[1] + "," + cursor[2];
    }

    /** Stores a campaign save in which every level has these records. */
    static void saveRecords(int time, int score, int difficulty) throws Exception {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(b);
        // Each level takes a short time, an int score and a short difficulty, 8 bytes; 24 of them
        // make the 192 bytes added as one record.
        for (int i = 0; i < 24; i++) {
            d.writeShort(time);
            d.writeInt(score);
            d.writeShort(difficulty);
        }
        // FreshStart gives each test an empty in-memory store, so this becomes record 1, the first
        // one added.
        RecordStore rs = RecordStore.openRecordStore("TurricanGameData", true);
        rs.addRecord(b.toByteArray(), 0, 192);
        rs.closeRecordStore();
    }

    static void played(GameManager gm, int world, int... levels) {
        // Index 0 of a level's record is its time; refreshUnlocks then recomputes levelUnlocked
        // from all the records.
        for (int l : levels) gm.levelRecords[world][l][0] = 60;
        gm.refreshUnlocks();
    }

    static String unlocked(GameManager gm) {
        StringBuilder s = new StringBuilder();
        for (boolean[] w : gm.levelUnlocked) {
            // Writes one digit per level and a space after each world, then trims the last space:
            // 24 digits in five groups.
            for (boolean u : w) s.append(u ? '1' : '0');
            s.append(' ');
        }
        return s.toString().trim();
    }

    /** A campaign result as the level's end reports it; returns the new bests it names. */
    static String result(GameManager gm, int score, int seconds, int difficulty) {
        // These fields carry the result into buildLevelText: worldIndex holds the score,
        // totalScore the seconds and lives the difficulty, as the levelRecords asserts confirm.
        gm.levelType = gm.LEVEL_TYPE_CAMPAIGN;
        GameState.currentLevel = 1;
        GameState.worldIndex = score;
        GameState.totalScore = seconds;
        GameState.gemCount = 0;
        GameState.lives = difficulty;
        gm.buildLevelText();
        // The report's lines are joined with spaces, so a best split over two lines, as in New
        // best|difficulty!, still matches.
        String t = String.join(" ", HudDisplay.bossLines), news = "";
        for (String s : new String[] { "score", "time", "difficulty" }) {
            if (t.contains("New best " + s + "!")) news += s + " ";
        }
        return news;
    }
}
