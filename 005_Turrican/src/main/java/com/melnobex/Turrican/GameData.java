/*
 * Holds the game's shared global state as static fields: text slots, a 256 by 64 tile grid,
 * sprites and images, key states, camera and world size, twenty script tables, two 3D meshes with
 * their colors, and shared manager objects. TurricanMidlet.startApp fills the version, locale and
 * cheat fields. HomingEnemy reads the player, camera, key states and distance limits, clears its
 * slot in input.explosionInUse when it dies, and records its flag id. A single 64-bit word stores
 * numbered flags, tested one at a time or as a mask, and randomBelow turns the shared Random into
 * a non-negative bounded value. Static fields initialize from top to bottom, so any field derived
 * from others must stay below them.
 */
package com.melnobex.Turrican;

import java.util.Random;

import javax.microedition.lcdui.Image;

public class GameData {
    public static boolean flag1;
    /**
     * TurricanMidlet.startApp reads locale from the microedition.locale system property, and reads
     * languageOverride and gameVersion from application properties, all on the first start only.
     */
    public static String locale;
    public static String languageOverride;
    public static String gameVersion;
    /**
     * True when the CHEAT_UNLOCK application property exists at all; its value is never examined.
     */
    public static boolean cheatUnlocked;
    public static String text1;
    public static String text2;
    public static String[] textList1;
    public static String[] textList2;
    public static String text3;
    public static String text4;
    public static String text5;
    public static String text6;
    public static String text7;
    public static String text8;
    public static String[][] textTable1;
    public static String text9;
    public static String text10;
    public static String text11;
    public static String text12;
    public static String text13;
    public static String text14;
    public static String text15;
    public static String[] textList3;
    public static String text16;
    public static String[] textList4;
    public static String[] textList5;
    public static String[][] textTable2;
    public static String[] textList6;
    public static String text17;
    public static String text18;
    public static String text19;
    public static String text20;
    public static String text21;
    public static String text22;
    public static String text23;
    public static String text24;
    public static String text25;
    public static String text26;
    public static String text27;
    public static String text28;
    /**
     * Allocated at class load as 256 arrays of 64 shorts, all zero until written, about 32 KB in
     * total.
     */
    public static short[][] grid = new short[256][64];
    public static int value1 = -1;
    public static int value2 = 1;
    public static AnimatedSprite sprite1;
    public static Image image1;
    public static boolean flag2;
    public static Image image2;
    /**
     * Twenty scripts: entries 0 to 15 are empty, and 16 to 19 hold rows of different lengths. In
     * the shown data, rows that share a first value have the same length, for example seven ints
     * after 10 and five after 11. Scripts 16 and 19 end with the same two rows.
     */
    public static int[][][] levelScripts = {new int[0][], new int[0][], new int[0][], new int[0][], new int[0][], new int[0][],
            new int[0][], new int[0][], new int[0][], new int[0][], new int[0][], new int[0][], new int[0][],
            new int[0][], new int[0][], new int[0][],
            {{6, 0}, {9, 500, 1, 1}, {11, 500, 31, 4, 80}, {4, 3000, 1368, 432, 8, 6}, {9, 0, 3, 3},
            {3, 250, 1368, 432}, {10, 0, 32, 1380, 444, 0, 0}, {10, 0, 32, 1380, 468, 0, 0}, {9, 500, 12, 12},
            {10, 0, 32, 1380, 444, 0, 0}, {10, 0, 32, 1380, 468, 0, 0}, {9, 0, 12, 12}, {11, 0, 57, 18, 0},
            {11, 0, 57, 19, 0}, {3, 0, -1, 828758}, {5, 0}},
            {{0, 0, 1, 1512, 696, 275001, 1}, {2, 0, 275001, 0}, {0, 0, 1, 1286, 816, 275002, 0}, {2, 0, 275002, 0},
            {0, 0, 1, 1512, 936, 275003, 1}, {2, 0, 275003, 0}, {0, 0, 1, 1286, 1008, 275004, 0}, {2, 0, 275004, 0}},
            {{7, 4000, 36}, {8, 0}},
            {{4, 0, 2880, 710, 1, 1}, {11, 0, 117, 29, 62}, {6, 2000}, {11, 0, 119, 29, -2}, {11, 0, 120, 29, -3},
            {11, 0, 119, 30, -4}, {11, 0, 120, 30, -5}, {9, 1000, 3, 3}, {9, 1000, 13, 13},
            {10, 0, 32, 2868, 756, 0, 0}, {10, 0, 32, 2892, 756, 0, 0}, {9, 1000, 3, 3}, {10, 0, 32, 2868, 756, 0, 0},
            {10, 0, 32, 2892, 756, 0, 0}, {4, 0, 2784, 710, 4, 4}, {9, 1000, 3, 3}, {10, 0, 32, 2868, 756, 0, 0},
            {10, 0, 32, 2892, 756, 0, 0}, {9, 1000, 3, 3}, {11, 0, 119, 28, 50}, {11, 0, 120, 28, 50},
            {11, 0, 119, 29, 50}, {11, 0, 120, 29, 50}, {11, 0, 119, 30, 50}, {11, 0, 120, 30, 50},
            {11, 0, 119, 31, 50}, {11, 0, 120, 31, 50}, {11, 0, 119, 32, 50}, {11, 0, 120, 32, 50}, {9, 500, 10, 10},
            {4, 2000, 2880, 710, 4, 4}, {9, 1000, 15, 15}, {3, 0, -1, 828758}, {5, 0}}};
    public static int value3 = 105;
    public static int value4 = 106;
    public static int[][] offsets = {{0, -10}, {0, -10}};
    public static int value5 = -6;
    public static int value6 = -1;
    public static int value7 = 65535;
    public static AnimatedSprite sprite2;
    public static AnimatedSprite sprite3;
    public static AnimatedSprite sprite4;
    public static AnimatedSprite sprite5;
    public static AnimatedSprite sprite6;
    public static AnimatedSprite sprite7;
    public static AnimatedSprite sprite8;
    public static AnimatedSprite sprite9;
    /**
     * Frame index that HomingEnemy.paint applies to its body sprite before drawing it.
     */
    public static int animationFrame = 0;
    public static AnimatedSprite sprite10;
    public static AnimatedSprite sprite11;
    public static AnimatedSprite sprite12;
    public static AnimatedSprite sprite13;
    public static AnimatedSprite sprite14;
    public static AnimatedSprite sprite15;
    public static AnimatedSprite sprite16;
    public static AnimatedSprite sprite17;
    public static AnimatedSprite sprite18;
    public static AnimatedSprite sprite19;
    public static AnimatedSprite sprite20;
    public static AnimatedSprite sprite21;
    public static AnimatedSprite sprite22;
    public static AnimatedSprite sprite23;
    public static AnimatedSprite sprite24;
    public static AnimatedSprite sprite25;
    public static AnimatedSprite sprite26;
    public static AnimatedSprite sprite27;
    public static AnimatedSprite sprite28;
    public static AnimatedSprite sprite29;
    public static AnimatedSprite sprite30;
    public static AnimatedSprite sprite31;
    public static AnimatedSprite sprite32;
    public static AnimatedSprite sprite33;
    public static AnimatedSprite sprite34;
    public static AnimatedSprite sprite35;
    public static AnimatedSprite sprite36;
    public static AnimatedSprite sprite37;
    public static AnimatedSprite sprite38;
    public static AnimatedSprite sprite39;
    public static AnimatedSprite sprite40;
    public static AnimatedSprite sprite41;
    public static AnimatedSprite sprite42;
    public static AnimatedSprite sprite43;
    public static Image image3;
    public static Image image4;
    public static int value8 = 39;
    public static boolean flag3 = true;
    public static int value9 = 0;
    public static int value10 = 100;
    public static int value11 = 200;
    public static boolean flag4;
    public static boolean flag5;
    /**
     * HomingEnemy.update copies the first five of these into its turn and fire inputs while it is
     * controlled.
     */
    static boolean keyLeft;
    static boolean keyRight;
    static boolean keyUp;
    static boolean keyDown;
    static boolean keyFire;
    static boolean key6;
    static boolean key7;
    static boolean key8;
    static boolean key9;
    static boolean key10;
    static boolean key11;
    static int value12 = 0;
    static boolean flag6 = false;
    static boolean flag7 = false;
    static boolean flag8 = false;
    static boolean flag9 = false;
    static int tileSize = 24;
    /**
     * World position of the screen origin; HomingEnemy subtracts these from world coordinates to
     * get screen coordinates.
     */
    static int cameraX = 0;
    static int cameraY = 0;
    static int value13 = 0;
    static int value14 = 0;
    static int screenWidth = 256;
    static int screenHeight = 256;
    /**
     * Relies on screenWidth, screenHeight and tileSize being initialized above, giving 256 * 24 =
     * 6144 for both; placed above them, the product would read their default 0.
     */
    static int worldWidth = screenWidth * tileSize;
    static int worldHeight = screenHeight * tileSize;
    static int value15;
    static int value16;
    static int value17;
    static int value18;
    /**
     * HomingEnemy measures its distance to this entity and aims at it, and it takes no collision
     * damage when it is this entity itself.
     */
    static Entity player;
    /**
     * 500 * 500, so distances are compared in squared form without a square root.
     */
    static int maxDistanceSquared = 250000;
    /**
     * Number of enemy updates between distance checks; HomingEnemy copies it when the enemy is
     * constructed.
     */
    static int distanceCheckInterval = 512;
    static int value19 = 8;
    static Trigger trigger;
    public static Image spriteSheet;
    public static int minScroll = 0;
    public static int kills = -5;
    public static int lives = 0;
    public static int coins = 0;
    public static int value20 = 0;
    public static final int[] SHEET_FACES_NUMBORDER = {5, 4, 3};
    public static Image logoImage;
    public static Image fontImage;
    public static long startTime;
    /**
     * Seventeen three-short vertices, followed by a last row holding 32767 (Short.MAX_VALUE) in
     * every slot.
     */
    static final short[][] modelVertices = {{727, -2304, 0}, {14, -2304, 981}, {-304, -2304, 0}, {727, 1776, 0}, {-304, 4360, 22},
            {14, 1776, 981}, {727, -264, 0}, {14, -264, 1802}, {-1139, -2304, 606}, {-1139, 1776, 606},
            {-1139, -264, 606}, {-1139, -2304, -606}, {-1139, 1776, -606}, {-1139, -264, -606}, {14, -2304, -981},
            {14, 1776, -981}, {14, -254, -1786}, {32767, 32767, 32767}};
    /**
     * Thirty five-short rows. The first three values stay within 0..16, the index range of the
     * seventeen modelVertices rows before the 32767 row, and the last two are 0 in every row.
     */
    static final short[][] modelFaces = {{0, 1, 2, 0, 0}, {3, 4, 5, 0, 0}, {0, 6, 7, 0, 0}, {0, 7, 1, 0, 0}, {6, 3, 7, 0, 0},
            {3, 5, 7, 0, 0}, {1, 8, 2, 0, 0}, {5, 4, 9, 0, 0}, {1, 7, 8, 0, 0}, {7, 10, 8, 0, 0}, {7, 5, 9, 0, 0},
            {7, 9, 10, 0, 0}, {8, 11, 2, 0, 0}, {9, 4, 12, 0, 0}, {8, 10, 13, 0, 0}, {8, 13, 11, 0, 0},
            {10, 9, 13, 0, 0}, {9, 12, 13, 0, 0}, {11, 14, 2, 0, 0}, {12, 4, 15, 0, 0}, {11, 13, 14, 0, 0},
            {13, 16, 14, 0, 0}, {13, 12, 15, 0, 0}, {13, 15, 16, 0, 0}, {14, 0, 2, 0, 0}, {15, 4, 3, 0, 0},
            {14, 16, 6, 0, 0}, {14, 6, 0, 0, 0}, {16, 15, 6, 0, 0}, {15, 3, 6, 0, 0}, {32767, 32767, 32767}};
    /**
     * Thirty-two values that cycle through the same four values in order.
     */
    static final int[] modelColors = {4489366, 3367062, 2244726, 1122406, 4489366, 3367062, 2244726, 1122406, 4489366, 3367062,
            2244726, 1122406, 4489366, 3367062, 2244726, 1122406, 4489366, 3367062, 2244726, 1122406, 4489366, 3367062,
            2244726, 1122406, 4489366, 3367062, 2244726, 1122406, 4489366, 3367062, 2244726, 1122406};
    static short[][] sphereVertices = {{-2703, -10, 4391}, {10, -10, 5162}, {-1584, 2570, 4176}, {10, 4380, 2714},
            {1606, 2570, 4176}, {2724, -10, 4391}, {-4166, 1584, 2581}, {-4380, 2703, 0}, {-2570, 4166, 1595},
            {-2570, 4166, -1595}, {10, 4380, -2714}, {10, 5152, 0}, {2592, 4166, 1595}, {2592, 4166, -1595},
            {4402, 2703, 0}, {4187, 1584, 2581}, {5173, -10, 0}, {4402, -2724, 0}, {4187, -1606, 2581},
            {4187, 1584, -2581}, {2724, -10, -4391}, {4187, -1606, -2581}, {1606, 2570, -4176}, {-1584, 2570, -4176},
            {-2703, -10, -4391}, {10, -10, -5162}, {-1584, -2592, -4176}, {10, -4402, -2714}, {1606, -2592, -4176},
            {2592, -4187, -1595}, {10, -5173, 0}, {10, -4402, 2714}, {2592, -4187, 1595}, {-2570, -4187, -1595},
            {-4380, -2724, 0}, {-2570, -4187, 1595}, {-4166, -1606, 2581}, {-1584, -2592, 4176}, {1606, -2592, 4176},
            {-5152, -10, 0}, {-4166, 1584, -2581}, {-4166, -1606, -2581}, {32767, 32767, 32767}};
    /**
     * Eighty rows of three indices within 0..41, which matches the 42 sphereVertices rows before
     * their 32767 row, plus two zeros.
     */
    static short[][] sphereFaces = {{0, 1, 2, 0, 0}, {3, 2, 4, 0, 0}, {5, 4, 1, 0, 0}, {2, 1, 4, 0, 0}, {0, 2, 6, 0, 0},
            {7, 6, 8, 0, 0}, {3, 8, 2, 0, 0}, {6, 2, 8, 0, 0}, {7, 8, 9, 0, 0}, {10, 9, 11, 0, 0}, {3, 11, 8, 0, 0},
            {9, 8, 11, 0, 0}, {3, 12, 11, 0, 0}, {10, 11, 13, 0, 0}, {14, 13, 12, 0, 0}, {11, 12, 13, 0, 0},
            {3, 4, 12, 0, 0}, {14, 12, 15, 0, 0}, {5, 15, 4, 0, 0}, {12, 4, 15, 0, 0}, {14, 15, 16, 0, 0},
            {17, 16, 18, 0, 0}, {5, 18, 15, 0, 0}, {16, 15, 18, 0, 0}, {14, 16, 19, 0, 0}, {20, 19, 21, 0, 0},
            {17, 21, 16, 0, 0}, {19, 16, 21, 0, 0}, {10, 13, 22, 0, 0}, {20, 22, 19, 0, 0}, {14, 19, 13, 0, 0},
            {22, 13, 19, 0, 0}, {10, 22, 23, 0, 0}, {24, 23, 25, 0, 0}, {20, 25, 22, 0, 0}, {23, 22, 25, 0, 0},
            {24, 25, 26, 0, 0}, {27, 26, 28, 0, 0}, {20, 28, 25, 0, 0}, {26, 25, 28, 0, 0}, {27, 28, 29, 0, 0},
            {17, 29, 21, 0, 0}, {20, 21, 28, 0, 0}, {29, 28, 21, 0, 0}, {27, 29, 30, 0, 0}, {31, 30, 32, 0, 0},
            {17, 32, 29, 0, 0}, {30, 29, 32, 0, 0}, {27, 30, 33, 0, 0}, {34, 33, 35, 0, 0}, {31, 35, 30, 0, 0},
            {33, 30, 35, 0, 0}, {34, 35, 36, 0, 0}, {0, 36, 37, 0, 0}, {31, 37, 35, 0, 0}, {36, 35, 37, 0, 0},
            {0, 37, 1, 0, 0}, {5, 1, 38, 0, 0}, {31, 38, 37, 0, 0}, {1, 37, 38, 0, 0}, {31, 32, 38, 0, 0},
            {5, 38, 18, 0, 0}, {17, 18, 32, 0, 0}, {38, 32, 18, 0, 0}, {7, 39, 6, 0, 0}, {0, 6, 36, 0, 0},
            {34, 36, 39, 0, 0}, {6, 39, 36, 0, 0}, {7, 40, 39, 0, 0}, {34, 39, 41, 0, 0}, {24, 41, 40, 0, 0},
            {39, 40, 41, 0, 0}, {7, 9, 40, 0, 0}, {24, 40, 23, 0, 0}, {10, 23, 9, 0, 0}, {40, 9, 23, 0, 0},
            {27, 33, 26, 0, 0}, {24, 26, 41, 0, 0}, {34, 41, 33, 0, 0}, {26, 33, 41, 0, 0}, {32767, 32767, 32767}};
    /**
     * 105 values: one run of fifteen, repeated seven times.
     */
    static final int[] sphereColors = {6686208, 8783360, 4589056, 4587520, 6566912, 5247232, 6571008, 7749632, 8388608, 4456448,
            8388608, 6571008, 6566912, 8783360, 7811588, 6686208, 8783360, 4589056, 4587520, 6566912, 5247232, 6571008,
            7749632, 8388608, 4456448, 8388608, 6571008, 6566912, 8783360, 7811588, 6686208, 8783360, 4589056, 4587520,
            6566912, 5247232, 6571008, 7749632, 8388608, 4456448, 8388608, 6571008, 6566912, 8783360, 7811588, 6686208,
            8783360, 4589056, 4587520, 6566912, 5247232, 6571008, 7749632, 8388608, 4456448, 8388608, 6571008, 6566912,
            8783360, 7811588, 6686208, 8783360, 4589056, 4587520, 6566912, 5247232, 6571008, 7749632, 8388608, 4456448,
            8388608, 6571008, 6566912, 8783360, 7811588, 6686208, 8783360, 4589056, 4587520, 6566912, 5247232, 6571008,
            7749632, 8388608, 4456448, 8388608, 6571008, 6566912, 8783360, 7811588, 6686208, 8783360, 4589056, 4587520,
            6566912, 5247232, 6571008, 7749632, 8388608, 4456448, 8388608, 6571008, 6566912, 8783360, 7811588};
    /**
     * level and weapons have no initializer and stay null until assigned, so level must be set
     * before any HomingEnemy updates.
     */
    public static ShotManager input = new ShotManager();
    public static Camera hud = new Camera();
    public static ParticleManager level;
    public static EntityPool entityPool = new EntityPool();
    public static TileMap weapons;
    public static Renderer3D trig = new Renderer3D();
    public static CutScenePlayer scoreBoard = new CutScenePlayer();
    // One bit per flag id (1..63)
    static long flags;
    private static Object[] objects = new Object[64];
    static Random random = new Random();

    /**
     * Sets bit flag - 1, so flag 1 is bit 0 and flag 63 is bit 62, and ids of 64 or more are
     * ignored. Java keeps only the low six bits of a long shift count, so flag 0 shifts by -1 and
     * sets bit 63.
     */
    public static final void setFlag(byte flag) {
        if (flag < 64) {
            flags |= 1L << (flag - 1);
        }
    }

    public static final void clearFlags() {
        flags = 0L;
    }

    /**
     * Tests the same bit that setFlag writes; ids of 64 or more always read false.
     */
    public static final boolean isFlagSet(byte flag) {
        if (flag < 64) {
            return (flags & (1L << (flag - 1))) == (1L << (flag - 1));
        }
        return false;
    }

    /**
     * True only when every bit of mask is also set in flags, so a zero mask always returns true.
     * For example, mask 0b101 requires both flags 1 and 3.
     */
    public static final boolean flagsWithin(long mask) {
        return (mask & flags) == mask;
    }

    /**
     * nextInt() spans the whole int range, so the remainder can be negative, down to -(upperBound
     * - 1). Adding upperBound maps it into 0..upperBound - 1; for example, -7 % 5 = -2 becomes 3.
     * An upperBound of 0 throws ArithmeticException.
     */
    public static final int randomBelow(int upperBound) {
        int value = random.nextInt() % upperBound;
        if (value < 0) {
            value += upperBound;
        }
        return value;
    }
}
