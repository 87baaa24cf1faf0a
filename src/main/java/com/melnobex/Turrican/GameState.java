/*
 * Holds the game's global state as static fields with no instances: screen and HUD geometry,
 * localized text slots, sprite and image handles, input key flags, camera and map sizes, scripted
 * cut-scene tables, two 3D triangle models with their colours, and the shared subsystem objects.
 * Every other class reads and writes these fields directly, so they form one shared, mutable
 * context with no locking. Static initializers run top to bottom at class load, so derived fields
 * such as the map pixel sizes see the values declared above them. A 64-bit flag word with set,
 * test, clear and mask helpers, plus a bounded random helper, close the class.
 */
package com.melnobex.Turrican;

import java.util.Random;

import javax.microedition.lcdui.Image;

import com.sd.utils.sounds.SafeMidiPlayer;

public class GameState {
   /**
    * Screen size in pixels; SCREEN_HW and SCREEN_HH are the halves, 132 / 2 = 66 and 176 / 2 = 88.
    */
   public static final int SCREEN_W = 132;
   public static final int SCREEN_H = 176;
   public static final int SCREEN_HW = 66;
   public static final int SCREEN_HH = 88;
   public static final int HUD_HEIGHT = 39;
   /**
    * Equals SCREEN_H minus HUD_HEIGHT, 176 - 39 = 137, and must be kept in step by hand if either
    * of those changes.
    */
   public static final int VIEWPORT_H = 137;
   /**
    * No initializer, so this is null at class load until something assigns a player.
    */
   public static SafeMidiPlayer musicPlayer;
   public static Image titleImage;
   public static boolean soundEnabled;
   public static String locale;
   public static String languageOverride;
   public static String version;
   public static boolean cheatsUnlocked;
   /**
    * The text fields below are plain String slots without initializers, so each is null until
    * assigned.
    */
   public static String textA;
   public static String textB;
   public static String[] textListA;
   public static String[] textListB;
   public static String textC;
   public static String textD;
   public static String textE;
   public static String textF;
   public static String textG;
   public static String textH;
   public static String[][] textTable;
   public static String textI;
   public static String levelPrefix;
   public static String textJ;
   public static String textK;
   public static String textL;
   public static String textM;
   public static String textN;
   public static String[] worldNames;
   public static String levelSuffix;
   public static String[] textListC;
   public static String[] textListD;
   public static String[][] textTable2;
   public static String[] textListE;
   public static String textO;
   public static String textP;
   public static String textQ;
   public static String textR;
   public static String textS;
   public static String textT;
   public static String textU;
   public static String textV;
   public static String textW;
   public static String textX;
   public static String textY;
   public static String textZ;
   /**
    * One block of 256 rows by 64 shorts (16384 values), allocated at class load and filled with
    * zeros.
    */
   public static short[][] tileData = new short[256][64];
   /**
    * Starts at -1, below any valid array index, so no real level number matches it before the
    * first level is set.
    */
   public static int currentLevel = -1;
   /**
    * Starts at 1.
    */
   public static int lives = 1;
   public static AnimatedSprite fontSprite;
   public static Image bgImage1;
   public static boolean levelComplete;
   public static Image bgImage2;
   /**
    * Cut-scene scripts indexed by their position: entries 0 to 15 are empty arrays, so looping
    * over them does nothing, and entries 16 to 19 hold scripts. Each script is a list of int rows
    * of varying length, and every row begins with a small code that decides how many values follow
    * it.
    */
   public static int[][][] cutSceneData = new int[][][]{
      new int[0][],
      new int[0][],
      new int[0][],
      new int[0][],
      new int[0][],
      new int[0][],
      new int[0][],
      new int[0][],
      new int[0][],
      new int[0][],
      new int[0][],
      new int[0][],
      new int[0][],
      new int[0][],
      new int[0][],
      new int[0][],
      new int[][]{
         {6, 0},
         {9, 500, 1, 1},
         {11, 500, 31, 4, 80},
         {4, 3000, 1368, 432, 8, 6},
         {9, 0, 3, 3},
         {3, 250, 1368, 432},
         {10, 0, 32, 1380, 444, 0, 0},
         {10, 0, 32, 1380, 468, 0, 0},
         {9, 500, 12, 12},
         {10, 0, 32, 1380, 444, 0, 0},
         {10, 0, 32, 1380, 468, 0, 0},
         {9, 0, 12, 12},
         {11, 0, 57, 18, 0},
         {11, 0, 57, 19, 0},
         {3, 0, -1, 828758},
         {5, 0}
      },
      new int[][]{
         {0, 0, 1, 1512, 696, 275001, 1},
         {2, 0, 275001, 0},
         {0, 0, 1, 1286, 816, 275002, 0},
         {2, 0, 275002, 0},
         {0, 0, 1, 1512, 936, 275003, 1},
         {2, 0, 275003, 0},
         {0, 0, 1, 1286, 1008, 275004, 0},
         {2, 0, 275004, 0}
      },
      new int[][]{{7, 4000, 36}, {8, 0}},
      new int[][]{
         {4, 0, 2880, 710, 1, 1},
         {11, 0, 117, 29, 62},
         {6, 2000},
         {11, 0, 119, 29, -2},
         {11, 0, 120, 29, -3},
         {11, 0, 119, 30, -4},
         {11, 0, 120, 30, -5},
         {9, 1000, 3, 3},
         {9, 1000, 13, 13},
         {10, 0, 32, 2868, 756, 0, 0},
         {10, 0, 32, 2892, 756, 0, 0},
         {9, 1000, 3, 3},
         {10, 0, 32, 2868, 756, 0, 0},
         {10, 0, 32, 2892, 756, 0, 0},
         {4, 0, 2784, 710, 4, 4},
         {9, 1000, 3, 3},
         {10, 0, 32, 2868, 756, 0, 0},
         {10, 0, 32, 2892, 756, 0, 0},
         {9, 1000, 3, 3},
         {11, 0, 119, 28, 50},
         {11, 0, 120, 28, 50},
         {11, 0, 119, 29, 50},
         {11, 0, 120, 29, 50},
         {11, 0, 119, 30, 50},
         {11, 0, 120, 30, 50},
         {11, 0, 119, 31, 50},
         {11, 0, 120, 31, 50},
         {11, 0, 119, 32, 50},
         {11, 0, 120, 32, 50},
         {9, 500, 10, 10},
         {4, 2000, 2880, 710, 4, 4},
         {9, 1000, 15, 15},
         {3, 0, -1, 828758},
         {5, 0}
      }
   };
   public static int SPRITE_ID_A = 105;
   public static int SPRITE_ID_B = 106;
   /**
    * Two identical x/y pairs, each with no horizontal shift and -10 vertically.
    */
   public static int[][] playerSpawnOffset = new int[][]{{0, -10}, {0, -10}};
   public static int GRAVITY = -6;
   public static int TERMINAL_VELOCITY = -1;
   /**
    * 65535 is 0xFFFF, so the low sixteen bits are set and all higher bits are clear.
    */
   public static int FLAG_ALL = 65535;
   public static AnimatedSprite spritePlayer;
   public static AnimatedSprite spritePlayerRun;
   public static AnimatedSprite spritePlayerJump;
   public static AnimatedSprite spritePlayerShoot;
   public static AnimatedSprite spriteEnemy1;
   public static AnimatedSprite spriteEnemy2;
   public static AnimatedSprite spriteEnemy3;
   public static AnimatedSprite spriteEnemy4;
   public static int spriteCount = 0;
   public static AnimatedSprite spriteEnemy5;
   public static AnimatedSprite spriteEnemy6;
   public static AnimatedSprite spriteBoss;
   public static AnimatedSprite spriteBossArm;
   public static AnimatedSprite spriteBullet;
   public static AnimatedSprite spriteExplosion;
   public static AnimatedSprite spriteCollectible;
   public static AnimatedSprite spritePowerUp;
   public static AnimatedSprite spritePlatform;
   public static AnimatedSprite spriteBackground;
   public static AnimatedSprite spriteTile;
   public static AnimatedSprite spriteUI;
   public static AnimatedSprite spriteHud;
   public static AnimatedSprite spriteText;
   public static AnimatedSprite spriteEffect1;
   public static AnimatedSprite spriteEffect2;
   public static AnimatedSprite spriteEffect3;
   public static AnimatedSprite spriteEffect4;
   public static AnimatedSprite spriteEffect5;
   public static AnimatedSprite spriteEffect6;
   public static AnimatedSprite spriteEffect7;
   public static AnimatedSprite spriteEffect8;
   public static AnimatedSprite spriteEffect9;
   public static AnimatedSprite spriteEffect10;
   public static AnimatedSprite spriteMisc1;
   public static AnimatedSprite spriteMisc2;
   public static AnimatedSprite spriteMisc3;
   public static AnimatedSprite spriteMisc4;
   public static AnimatedSprite spriteMisc5;
   public static AnimatedSprite spriteMisc6;
   public static AnimatedSprite spriteMisc7;
   public static AnimatedSprite spriteMisc8;
   public static AnimatedSprite spriteMisc9;
   public static AnimatedSprite spriteMisc10;
   public static Image spriteSheetImage1;
   public static Image spriteSheetImage2;
   public static boolean musicEnabled = true;
   public static int scoreBonus = 0;
   public static int PLAYER_START_HEALTH = 100;
   public static int PLAYER_MAX_SHIELD = 200;
   public static boolean bossActive;
   public static boolean bossDefeated;
   /**
    * The input flags below have package access, so only classes in com.melnobex.Turrican can read
    * or set them.
    */
   static boolean keyUp;
   static boolean keyDown;
   static boolean keyLeft;
   static boolean keyRight;
   static boolean keyFire;
   static boolean keyJump;
   static boolean keyWeapon;
   static boolean keyPause;
   static boolean keySoftLeft;
   static boolean keySoftRight;
   static boolean keySelect;
   static boolean keyStart;
   static boolean keyCancel;
   static int score = 0;
   /**
    * Separate from the key flags above, so a key's current state and its held state are two
    * different booleans.
    */
   static boolean fireHeld = false;
   static boolean jumpHeld = false;
   static boolean leftHeld = false;
   static boolean rightHeld = false;
   static boolean upHeld = false;
   static int TILE_SIZE = 24;
   static int cameraX = 0;
   static int cameraY = 0;
   static int cameraOffX = 0;
   static int cameraOffY = 0;
   static int MAP_COLS = 256;
   static int MAP_ROWS = 256;
   /**
    * Worked out once at class init as 256 * 24 = 6144 pixels on each axis; this needs MAP_COLS,
    * MAP_ROWS and TILE_SIZE declared above, and later changes to those fields do not update these
    * values.
    */
   static int MAP_PIXEL_WIDTH = MAP_COLS * TILE_SIZE;
   static int MAP_PIXEL_HEIGHT = MAP_ROWS * TILE_SIZE;
   static int panTargetX;
   static int panTargetY;
   static int panSpeedX;
   static int panSpeedY;
   static GameEntity player;
   static int SCORE_MAX = 250000;
   static int PLAYER_MAX_HEALTH = 512;
   static int WEAPON_COUNT = 8;
   static GameTrigger startTrigger;
   public static Image worldMapImage;
   public static int worldIndex = 0;
   public static int initialVelY = -5;
   public static int totalScore = 0;
   public static int gemCount = 0;
   public static int weaponLevel = 0;
   /**
    * The final modifier fixes only the array reference; its three elements can still be written.
    */
   public static final int[] weaponPowerTable = new int[]{5, 4, 3};
   public static Image hudBarImage;
   public static Image hudIconImage;
   public static long gameTime;
   /**
    * Each row is an x, y, z point stored as shorts. Rows 0 to 16 are the vertices; the last row,
    * all Short.MAX_VALUE, closes the table and no face refers to it.
    */
   static final short[][] vertices3D = new short[][]{
      {727, -2304, 0},
      {14, -2304, 981},
      {-304, -2304, 0},
      {727, 1776, 0},
      {-304, 4360, 22},
      {14, 1776, 981},
      {727, -264, 0},
      {14, -264, 1802},
      {-1139, -2304, 606},
      {-1139, 1776, 606},
      {-1139, -264, 606},
      {-1139, -2304, -606},
      {-1139, 1776, -606},
      {-1139, -264, -606},
      {14, -2304, -981},
      {14, 1776, -981},
      {14, -254, -1786},
      {32767, 32767, 32767}
   };
   /**
    * Each row names three vertex indices into vertices3D, followed by two slots that are zero in
    * every row. Thirty triangles come before the closing all-Short.MAX_VALUE row.
    */
   static final short[][] faces3D = new short[][]{
      {0, 1, 2, 0, 0},
      {3, 4, 5, 0, 0},
      {0, 6, 7, 0, 0},
      {0, 7, 1, 0, 0},
      {6, 3, 7, 0, 0},
      {3, 5, 7, 0, 0},
      {1, 8, 2, 0, 0},
      {5, 4, 9, 0, 0},
      {1, 7, 8, 0, 0},
      {7, 10, 8, 0, 0},
      {7, 5, 9, 0, 0},
      {7, 9, 10, 0, 0},
      {8, 11, 2, 0, 0},
      {9, 4, 12, 0, 0},
      {8, 10, 13, 0, 0},
      {8, 13, 11, 0, 0},
      {10, 9, 13, 0, 0},
      {9, 12, 13, 0, 0},
      {11, 14, 2, 0, 0},
      {12, 4, 15, 0, 0},
      {11, 13, 14, 0, 0},
      {13, 16, 14, 0, 0},
      {13, 12, 15, 0, 0},
      {13, 15, 16, 0, 0},
      {14, 0, 2, 0, 0},
      {15, 4, 3, 0, 0},
      {14, 16, 6, 0, 0},
      {14, 6, 0, 0, 0},
      {16, 15, 6, 0, 0},
      {15, 3, 6, 0, 0},
      {32767, 32767, 32767}
   };
   /**
    * Thirty-two packed int colours made of one run of four values repeated.
    */
   static final int[] colors3D = new int[]{
      4489366,
      3367062,
      2244726,
      1122406,
      4489366,
      3367062,
      2244726,
      1122406,
      4489366,
      3367062,
      2244726,
      1122406,
      4489366,
      3367062,
      2244726,
      1122406,
      4489366,
      3367062,
      2244726,
      1122406,
      4489366,
      3367062,
      2244726,
      1122406,
      4489366,
      3367062,
      2244726,
      1122406,
      4489366,
      3367062,
      2244726,
      1122406
   };
   /**
    * Has the same layout as vertices3D, with 42 vertices followed by the closing row. It is not
    * final, so the reference can be replaced, unlike the other model tables.
    */
   static short[][] verticesLogo = new short[][]{
      {-2703, -10, 4391},
      {10, -10, 5162},
      {-1584, 2570, 4176},
      {10, 4380, 2714},
      {1606, 2570, 4176},
      {2724, -10, 4391},
      {-4166, 1584, 2581},
      {-4380, 2703, 0},
      {-2570, 4166, 1595},
      {-2570, 4166, -1595},
      {10, 4380, -2714},
      {10, 5152, 0},
      {2592, 4166, 1595},
      {2592, 4166, -1595},
      {4402, 2703, 0},
      {4187, 1584, 2581},
      {5173, -10, 0},
      {4402, -2724, 0},
      {4187, -1606, 2581},
      {4187, 1584, -2581},
      {2724, -10, -4391},
      {4187, -1606, -2581},
      {1606, 2570, -4176},
      {-1584, 2570, -4176},
      {-2703, -10, -4391},
      {10, -10, -5162},
      {-1584, -2592, -4176},
      {10, -4402, -2714},
      {1606, -2592, -4176},
      {2592, -4187, -1595},
      {10, -5173, 0},
      {10, -4402, 2714},
      {2592, -4187, 1595},
      {-2570, -4187, -1595},
      {-4380, -2724, 0},
      {-2570, -4187, 1595},
      {-4166, -1606, 2581},
      {-1584, -2592, 4176},
      {1606, -2592, 4176},
      {-5152, -10, 0},
      {-4166, 1584, -2581},
      {-4166, -1606, -2581},
      {32767, 32767, 32767}
   };
   /**
    * Triangles for verticesLogo in the same five-slot layout: three indices into the 42 logo
    * vertices, two zero slots, then the closing row.
    */
   static short[][] facesLogo = new short[][]{
      {0, 1, 2, 0, 0},
      {3, 2, 4, 0, 0},
      {5, 4, 1, 0, 0},
      {2, 1, 4, 0, 0},
      {0, 2, 6, 0, 0},
      {7, 6, 8, 0, 0},
      {3, 8, 2, 0, 0},
      {6, 2, 8, 0, 0},
      {7, 8, 9, 0, 0},
      {10, 9, 11, 0, 0},
      {3, 11, 8, 0, 0},
      {9, 8, 11, 0, 0},
      {3, 12, 11, 0, 0},
      {10, 11, 13, 0, 0},
      {14, 13, 12, 0, 0},
      {11, 12, 13, 0, 0},
      {3, 4, 12, 0, 0},
      {14, 12, 15, 0, 0},
      {5, 15, 4, 0, 0},
      {12, 4, 15, 0, 0},
      {14, 15, 16, 0, 0},
      {17, 16, 18, 0, 0},
      {5, 18, 15, 0, 0},
      {16, 15, 18, 0, 0},
      {14, 16, 19, 0, 0},
      {20, 19, 21, 0, 0},
      {17, 21, 16, 0, 0},
      {19, 16, 21, 0, 0},
      {10, 13, 22, 0, 0},
      {20, 22, 19, 0, 0},
      {14, 19, 13, 0, 0},
      {22, 13, 19, 0, 0},
      {10, 22, 23, 0, 0},
      {24, 23, 25, 0, 0},
      {20, 25, 22, 0, 0},
      {23, 22, 25, 0, 0},
      {24, 25, 26, 0, 0},
      {27, 26, 28, 0, 0},
      {20, 28, 25, 0, 0},
      {26, 25, 28, 0, 0},
      {27, 28, 29, 0, 0},
      {17, 29, 21, 0, 0},
      {20, 21, 28, 0, 0},
      {29, 28, 21, 0, 0},
      {27, 29, 30, 0, 0},
      {31, 30, 32, 0, 0},
      {17, 32, 29, 0, 0},
      {30, 29, 32, 0, 0},
      {27, 30, 33, 0, 0},
      {34, 33, 35, 0, 0},
      {31, 35, 30, 0, 0},
      {33, 30, 35, 0, 0},
      {34, 35, 36, 0, 0},
      {0, 36, 37, 0, 0},
      {31, 37, 35, 0, 0},
      {36, 35, 37, 0, 0},
      {0, 37, 1, 0, 0},
      {5, 1, 38, 0, 0},
      {31, 38, 37, 0, 0},
      {1, 37, 38, 0, 0},
      {31, 32, 38, 0, 0},
      {5, 38, 18, 0, 0},
      {17, 18, 32, 0, 0},
      {38, 32, 18, 0, 0},
      {7, 39, 6, 0, 0},
      {0, 6, 36, 0, 0},
      {34, 36, 39, 0, 0},
      {6, 39, 36, 0, 0},
      {7, 40, 39, 0, 0},
      {34, 39, 41, 0, 0},
      {24, 41, 40, 0, 0},
      {39, 40, 41, 0, 0},
      {7, 9, 40, 0, 0},
      {24, 40, 23, 0, 0},
      {10, 23, 9, 0, 0},
      {40, 9, 23, 0, 0},
      {27, 33, 26, 0, 0},
      {24, 26, 41, 0, 0},
      {34, 41, 33, 0, 0},
      {26, 33, 41, 0, 0},
      {32767, 32767, 32767}
   };
   /**
    * One run of fifteen packed colours repeated seven times, 105 entries in all.
    */
   static final int[] colorsLogo = new int[]{
      6686208,
      8783360,
      4589056,
      4587520,
      6566912,
      5247232,
      6571008,
      7749632,
      8388608,
      4456448,
      8388608,
      6571008,
      6566912,
      8783360,
      7811588,
      6686208,
      8783360,
      4589056,
      4587520,
      6566912,
      5247232,
      6571008,
      7749632,
      8388608,
      4456448,
      8388608,
      6571008,
      6566912,
      8783360,
      7811588,
      6686208,
      8783360,
      4589056,
      4587520,
      6566912,
      5247232,
      6571008,
      7749632,
      8388608,
      4456448,
      8388608,
      6571008,
      6566912,
      8783360,
      7811588,
      6686208,
      8783360,
      4589056,
      4587520,
      6566912,
      5247232,
      6571008,
      7749632,
      8388608,
      4456448,
      8388608,
      6571008,
      6566912,
      8783360,
      7811588,
      6686208,
      8783360,
      4589056,
      4587520,
      6566912,
      5247232,
      6571008,
      7749632,
      8388608,
      4456448,
      8388608,
      6571008,
      6566912,
      8783360,
      7811588,
      6686208,
      8783360,
      4589056,
      4587520,
      6566912,
      5247232,
      6571008,
      7749632,
      8388608,
      4456448,
      8388608,
      6571008,
      6566912,
      8783360,
      7811588,
      6686208,
      8783360,
      4589056,
      4587520,
      6566912,
      5247232,
      6571008,
      7749632,
      8388608,
      4456448,
      8388608,
      6571008,
      6566912,
      8783360,
      7811588
   };
   /**
    * These subsystem objects are built at class load in declaration order. spritePool and hud have
    * no initializer and stay null until assigned.
    */
   public static EntityManager entityManager = new EntityManager();
   public static CameraController camera = new CameraController();
   public static SpritePool spritePool;
   public static TriggerRegistry triggerRegistry = new TriggerRegistry();
   public static HudDisplay hud;
   public static ParticleSystem particles = new ParticleSystem();
   public static CutScene cutScene = new CutScene();
   /**
    * Flag number n, from 1 to 63, is kept in bit n - 1 of this word.
    */
   static long flags;
   private static Object[] tempObjects = new Object[64];
   /**
    * Shared by randomInt; created with the default constructor, so it has no fixed seed.
    */
   static Random random = new Random();

   public static void setFlag(byte flag) {
      // Flags of 64 or more are ignored. For example, setFlag(5) ORs in 1L << 4, which is 16. For
      // flag 0 the shift count is -1, which Java masks to 63, so bit 63 is set.
      if (flag < 64) {
         // Shift binds looser than subtraction, so this computes 1L << (flag - 1).
         flags |= 1L << flag - 1;
      }
   }

   public static void focusOn() {
      // Clears every flag at once with a single store.
      flags = 0L;
   }

   public static boolean isFlagSet(byte flag) {
      // Uses the same bit mapping as setFlag and returns false for flags of 64 or more. For
      // example, after setFlag(5) the word is 16, and 16 & 16 == 16 gives true.
      return flag < 64 ? (flags & (1L << flag - 1)) == (1L << flag - 1) : false;
   }

   public static boolean areFlagsSet(long mask) {
      // True only when every bit in mask is also set in flags, so a mask of 0 always passes. With
      // flags 0b1010, mask 0b1000 passes and mask 0b1100 fails.
      if ((mask & flags) == mask) {
         return true;
      }
      else {
         return false;
      }
   }

   // Returns a value in [0, bound) by folding negative remainders back into range.
   public static int randomInt(int bound) {
      int value;
      // Random.nextInt() can be negative, and Java's % keeps the sign of the dividend. With bound
      // 10, -23 % 10 is -3, which becomes 7. A bound of 0 throws ArithmeticException.
      if ((value = random.nextInt() % bound) < 0) {
         value += bound;
      }

      return value;
   }
}
