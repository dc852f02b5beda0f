/*
 * Runs one side-scrolling stage. loadStage fills per-stage int tables for switch zones, pickups,
 * moving platforms and entities. Each frame, updateGame moves the player and actors, has the
 * camera follow and resolves collisions, while render draws the map and, as it draws, also
 * advances platforms, entity state machines, projectiles and short effects. Entities, effects and
 * projectiles are plain int rows: collision code writes their state and health, and the animation
 * code acts on them. A second constructor decrypts a static blob (RC4 keyed by SHA-1, checked
 * against a SHA-1 trailer) into a splash image, and a thread paints it for a fixed time before
 * launching the game. Until then the static authorized counter stays zero, and currentTime,
 * openResource and currentDisplayable return 0 or null.
 */
import com.alcatelonetouchx.CanvasPlus;

import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * Game canvas holding the stage data, enemy and effect animation, collisions and HUD,
 * plus the encrypted splash screen that is shown before the game starts.
 */
public final class GameCanvas extends CanvasPlus implements Runnable {

	/**
	 * Shared main canvas taken from MainGameCanvas.instance; used here for the dialogue id and the
	 * music player.
	 */
	MainGameCanvas canvas;

	/**
	 * Tile map that renders the level, holds the scroll position that clampCamera limits, and
	 * answers isWalkable for projectiles.
	 */
	TileMap viewport;
	Player2 player;
	Actor[] enemies;

	int[][] switches;
	/**
	 * Spawn rows for Actor objects; loadStage turns each row into an initialised Actor and then
	 * drops the array.
	 */
	short[][] enemySpawns;
	/**
	 * Scratch frame rectangles that animateEntities replaces for each kind before its sprite
	 * calls; the contents only matter within one entity's draw step.
	 */
	short[][] frameRects;
	/**
	 * Rows {x, y, w, h, column 4, fired flag, event id}; column 4 is not read here, and
	 * collideSwitches sets the flag to 1 so that each zone fires once.
	 */
	int[][] switchZones;

	/**
	 * Rows {x, y, w, h, frame counter, direction or tile count, health, state, anchor x, kind,
	 * patrol range}. Column 9 selects the behaviour. Some kinds reuse columns 8 and 10: the bubble
	 * keeps its rising y in 8 and the boss keeps its pose in 10. A health of -1 marks a defeated
	 * entity, and collisions then skip it.
	 */
	int[][] entities;

	/**
	 * Rows {x, y, type}; drawPickups maps type 0-4 to an image index.
	 */
	int[][] pickups;

	/**
	 * Rows {x, y, w, h, direction or state, step counter, steps per leg, type}; type 0 slides back
	 * and forth, and type 1 switches between two shapes while touched.
	 */
	int[][] movers;

	int[][] hazards;

	public static boolean paused = false;

	/**
	 * Live projectiles as int[9] rows from addProjectile; removed when they leave the view, reach
	 * a non-walkable tile or hit the player.
	 */
	Vector projectiles = new Vector();

	/**
	 * Current stage, 0 to 6; checkStageAdvance raises it, and the loading and reset methods choose
	 * tables and images from it.
	 */
	byte stage;

	/**
	 * Energy marks drawn in the HUD; the pickup code caps it at 5.
	 */
	public int energyLevel = 0;

	/**
	 * HUD bars; each kind-7 pickup removes one, and reaching zero turns them into one energy point
	 * and refills them to 4.
	 */
	public int hitsLeft = 4;

	int phaseTimer = 0;

	int subState = 0;

	int failedFrames = 0;

	int delayTimer = 0;

	int animTimer = 0;

	int hurtTimer = 0;

	int pauseTimer = 0;

	int killCount = 0;

	/**
	 * HUD portrait pose: 0 is normal, while 1 and 2 show another frame for six frames before
	 * drawHud returns to 0.
	 */
	public int animState = 0;

	int animFrame = 0;

	boolean invincible = false;

	byte pendingKey;

	/**
	 * Frames of screen shake left; it is static so any code can start a shake, and clampCamera
	 * counts it down.
	 */
	static byte quakeTime = 0;

	/**
	 * Set while a kind-5 bubble carries the player; cleared when the bubble resets.
	 */
	boolean ridingBubble = false;

	short timeLimit = 100;

	public static final byte MODE_INTRO = 0;

	public static final byte MODE_MENU = 1;

	public static final byte MODE_PLAY = 2;

	public static final byte MODE_PAUSE = 3;

	public static final byte MODE_STAGE_CLEAR = 4;

	public static final byte MODE_GAME_OVER = 5;

	public static final byte MODE_OPTIONS = 6;

	public static final byte MODE_HELP = 7;

	public static final byte MODE_SCORE = 8;

	public static final byte MODE_LOAD = 9;

	public static final byte MODE_SAVE = 10;

	public static final byte MODE_BONUS = 11;

	public static final byte MODE_ENDING = 12;

	public static final byte MODE_CREDITS = 13;

	/**
	 * Static list of short animations stored as {x, y, frame, kind, mirrored}; drawEffects plays
	 * and removes them, and collideItems treats kind 2 entries as harmful.
	 */
	public static Vector effects = new Vector();

	/**
	 * Source rectangles {x, y, w, h} for the boss parts; drawBoss indexes rows by part number for
	 * width and height, and stage 6 passes this table to ImageEffects.createSpriteFrames.
	 */
	short[][] frameSizes = {{0, 0, 65, 43}, {65, 0, 63, 42}, {0, 131, 78, 43}, {0, 43, 79, 29}, {0, 72, 80, 30},
			{80, 73, 6, 26}, {88, 73, 40, 26}, {0, 102, 52, 29}, {52, 102, 73, 29}, {78, 132, 40, 26}, {107, 69, 1, 3},
			{80, 43, 9, 8}, {80, 55, 27, 17}, {94, 42, 24, 6}, {107, 48, 4, 10}, {118, 42, 11, 8}, {108, 60, 21, 13},
			{125, 108, 4, 4}, {128, 0, 1, 14}, {125, 112, 4, 20}, {118, 133, 11, 22}, {120, 158, 9, 8},
			{78, 158, 37, 16}, {115, 169, 14, 5}};

	/**
	 * Game-side constructor: binds to the shared main canvas and builds a screen-sized tile map
	 * and the player, both of which receive this instance.
	 */
	public GameCanvas() {
		canvas = MainGameCanvas.instance;
		viewport = new TileMap(MainGameCanvas.SCREEN_WIDTH, MainGameCanvas.SCREEN_HEIGHT, this);
		player = new Player2(this);
	}

	public void updatePlayer() {
		player.refresh();
	}

	public void setPlayerMode(int mode) {
		player.setMode(mode);
	}

	/**
	 * Replaces the per-stage tables with fresh literals, so a reload restarts every entity, pickup
	 * and platform. Tables a stage does not set stay null. The methods here that read them check
	 * for null first, except the stage 6 boss test, which relies on stage 6 setting entities.
	 */
	public void loadStage(int stage) {
		// Cleared first so that rows from the previous stage never carry over into a stage that
		// does not set that table.
		enemies = null;
		enemySpawns = null;
		switchZones = null;
		entities = null;
		pickups = null;
		hazards = null;
		movers = null;

		switch (stage) {
		case 0:

			// Two one-shot zones, 10x60 px, that trigger dialogue events 0 and 1.
			switchZones = new int[][]{{96, 360, 10, 60, 0, 0, 0}, {136, 360, 10, 60, 0, 0, 1}};

			pickups = new int[][]{{185, 193, 4}, {330, 193, 4}, {330, 349, 4}, {668, 121, 4}, {736, 121, 4},
					{1014, 169, 4}, {1296, 145, 4}, {1331, 145, 4}, {1488, 169, 4}, {1547, 169, 4}, {1488, 265, 4},
					{1547, 265, 4}, {1752, 121, 4}, {1787, 121, 4}, {1739, 265, 4}, {1800, 265, 4}};

			movers = new int[][]{{506, 89, 6, 24, 0, 0, 16, 0}, {1609, 96, 6, 24, 0, 0, 16, 0}};

			// Kind 7 rows are collectibles and kind 8 rows energy pickups. The kind 5 row is a
			// bubble with a 200 px rise. Kind 4 and kind 0 rows patrol from their anchor, and
			// their last column is the patrol range.
			entities = new int[][]{{436, 69, 17, 17, 0, 0, 6, 0, 0, 7, 0}, {1781, 46, 17, 17, 0, 0, 6, 0, 0, 7, 0},
					{185, 345, 17, 17, 0, 0, 6, 0, 0, 7, 0}, {329, 297, 17, 17, 0, 0, 6, 0, 0, 7, 0},
					{652, 309, 17, 17, 0, 0, 6, 0, 0, 7, 0}, {748, 309, 17, 17, 0, 0, 6, 0, 0, 7, 0},
					{1492, 213, 17, 17, 0, 0, 6, 0, 0, 7, 0}, {1541, 214, 17, 17, 0, 0, 6, 0, 0, 7, 0},
					{1877, 237, 17, 17, 0, 0, 6, 0, 0, 7, 0}, {1877, 262, 17, 17, 0, 0, 6, 0, 0, 7, 0},
					{1877, 287, 17, 17, 0, 0, 6, 0, 0, 7, 0},

					{1645, 361, 24, 22, 0, 0, 1, 0, 361, 5, 200},

					{961, 362, 30, 25, 0, 1, 6, 0, 961, 4, 161}, {627, 337, 30, 25, 0, 1, 6, 0, 627, 4, 144},
					{154, 361, 30, 25, 0, 1, 6, 0, 154, 4, 131}, {410, 97, 30, 25, 0, 1, 6, 0, 410, 4, 46},
					{1467, 217, 30, 25, 0, 1, 6, 0, 1467, 4, 94}, {1467, 337, 30, 25, 0, 1, 6, 0, 1467, 4, 94},
					{1969, 337, 30, 25, 0, 1, 6, 0, 1969, 4, 73}, {652, 193, 30, 25, 0, 1, 6, 0, 652, 4, 96},
					{362, 361, 30, 25, 0, 1, 6, 0, 362, 4, 205}, {816, 362, 30, 25, 0, 1, 6, 0, 816, 4, 302},
					{1466, 121, 30, 25, 0, 1, 6, 0, 1466, 4, 95}, {699, 46, 16, 32, 0, 0, 6, 0, 0, 8, 0},
					{128, 167, 16, 32, 0, 0, 6, 0, 0, 8, 0}, {1203, 356, 16, 32, 0, 0, 6, 0, 0, 8, 0},
					{1706, 212, 16, 32, 0, 1, 6, 0, 1706, 0, 116}, {649, 68, 16, 32, 0, 1, 6, 0, 649, 0, 89},
					{985, 116, 16, 32, 0, 1, 6, 0, 985, 0, 58}, {1274, 96, 16, 32, 0, 1, 6, 0, 1274, 0, 75},
					{1728, 68, 16, 32, 0, 1, 6, 0, 1728, 0, 74}};
			break;
		case 1:

			pickups = new int[][]{{1313, 60, 4}, {1313, 169, 4}, {882, 193, 4}, {1026, 193, 4}, {162, 193, 4},
					{353, 193, 4}};

			movers = new int[][]{{567, 97, 6, 24, 0, 0, 22, 0}};

			// Besides collectibles and patrollers, kind 6 rows wake near the player and kind 1
			// rows are damaging strips: column 5 is the tile count, and column 7 lays them
			// horizontally (0) or stacks them upward (1).
			entities = new int[][]{{483, 41, 16, 32, 0, 0, 6, 0, 0, 8, 0}, {685, 361, 24, 22, 0, 0, 1, 0, 361, 5, 250},

					{161, 345, 17, 17, 0, 0, 6, 0, 0, 7, 0}, {160, 129, 17, 17, 0, 0, 6, 0, 0, 7, 0},
					{352, 130, 17, 17, 0, 0, 6, 0, 0, 7, 0}, {580, 261, 17, 17, 0, 0, 6, 0, 0, 7, 0},
					{628, 261, 17, 17, 0, 0, 6, 0, 0, 7, 0}, {748, 94, 17, 17, 0, 0, 6, 0, 0, 7, 0},
					{939, 262, 17, 17, 0, 0, 6, 0, 0, 7, 0}, {964, 262, 17, 17, 0, 0, 6, 0, 0, 7, 0},
					{939, 286, 17, 17, 0, 0, 6, 0, 0, 7, 0}, {964, 286, 17, 17, 0, 0, 6, 0, 0, 7, 0},
					{1540, 285, 17, 17, 0, 0, 6, 0, 0, 7, 0}, {1564, 285, 17, 17, 0, 0, 6, 0, 0, 7, 0},
					{1612, 285, 17, 17, 0, 0, 6, 0, 0, 7, 0}, {1636, 285, 17, 17, 0, 0, 6, 0, 0, 7, 0},

					{1564, 152, 17, 17, 0, 0, 6, 0, 0, 7, 0}, {1613, 153, 17, 17, 0, 0, 6, 0, 0, 7, 0},
					{1662, 153, 17, 17, 0, 0, 6, 0, 0, 7, 0}, {705, 116, 16, 32, 0, 1, 6, 0, 705, 0, 66},
					{1115, 112, 16, 32, 0, 1, 6, 0, 1115, 0, 66}, {194, 361, 30, 25, 0, 1, 6, 0, 194, 4, 119},
					{384, 361, 30, 25, 0, 1, 6, 0, 384, 4, 139}, {1203, 361, 30, 25, 0, 1, 6, 0, 1203, 4, 93},
					{1346, 361, 30, 25, 0, 1, 6, 0, 1346, 4, 71}, {1512, 313, 30, 25, 0, 1, 6, 0, 1512, 4, 71},
					{1584, 313, 30, 25, 0, 1, 6, 0, 1584, 4, 72}, {1656, 313, 30, 25, 0, 1, 6, 0, 1656, 4, 55},
					{1538, 169, 30, 25, 0, 1, 6, 0, 1538, 4, 73}, {1608, 169, 30, 25, 0, 1, 6, 0, 1608, 4, 50},
					{1780, 361, 30, 25, 0, 1, 6, 0, 1780, 4, 105}, {1886, 361, 30, 25, 0, 1, 6, 0, 1886, 4, 81},
					{264, 361, 16, 32, 0, 1, 6, 0, 264, 6, 257}, {553, 289, 16, 32, 0, 1, 6, 0, 553, 6, 85},
					{842, 145, 16, 32, 0, 1, 6, 0, 842, 6, 65}, {985, 145, 16, 32, 0, 1, 6, 0, 985, 6, 70},

					{937, 361, 30, 24, 0, 2, 6, 0, 0, 1, 0}, {793, 361, 30, 24, 0, 2, 6, 0, 0, 1, 0},
					{1081, 361, 30, 24, 0, 2, 6, 0, 0, 1, 0},

					{321, 312, 15, 48, 0, 2, 6, 1, 0, 1, 0}, {129, 312, 15, 168, 0, 7, 6, 1, 0, 1, 0},
					{1281, 312, 15, 286, 0, 12, 6, 1, 0, 1, 0}};
			break;
		case 2:

			// Pickup types 3, 0 and 1 along one height.
			pickups = new int[][]{{331, 188, 3}, {662, 188, 3}, {1004, 188, 3}, {1353, 188, 3},

					{1407, 188, 0}, {859, 188, 0}, {884, 188, 0}, {569, 188, 0}, {539, 188, 0},

					{1230, 188, 1}, {1060, 188, 1}, {709, 188, 1}, {390, 188, 1}};

			// A kind 9 object at the start, kind 10 jumpers with health 3 anchored at their own x,
			// and a kind 11 strip of 80 tiles, 1920 px wide. Health 0 on the strip keeps
			// collisions from ever acting on it.
			entities = new int[][]{{141, 193, 117, 50, 0, 0, 3, 0, 0, 9, 0},

					{408, 219, 33, 33, 0, 0, 3, 0, 408, 10, 0}, {576, 219, 33, 33, 0, 0, 3, 0, 576, 10, 0},
					{744, 219, 33, 33, 0, 0, 3, 0, 744, 10, 0}, {888, 219, 33, 33, 0, 0, 3, 0, 888, 10, 0},
					{1080, 219, 33, 33, 0, 0, 3, 0, 1080, 10, 0}, {1296, 219, 33, 33, 0, 0, 3, 0, 1296, 10, 0},
					{1440, 219, 33, 33, 0, 0, 3, 0, 1440, 10, 0},

					{145, 216, 24, 33, 0, 80, 0, 0, 0, 11, 0}};
			break;
		case 3:

			// One type 1 mover, which changes shape while the player touches it.
			movers = new int[][]{{792, 361, 24, 24, 0, 0, 0, 1}};

			pickups = new int[][]{{349, 324, 2}, {1416, 169, 2}, {2065, 265, 2}};

			// Kinds 5, 7, 2, 3 and 6, plus kind 13 strips of 15, 5 and 8 tiles with health 0, so
			// collision skips them.
			entities = new int[][]{{937, 361, 24, 22, 0, 0, 1, 0, 361, 5, 200},

					{352, 226, 17, 17, 0, 0, 6, 0, 0, 7, 0}, {328, 321, 17, 17, 0, 0, 6, 0, 0, 7, 0},
					{377, 321, 17, 17, 0, 0, 6, 0, 0, 7, 0}, {629, 333, 17, 17, 0, 0, 6, 0, 0, 7, 0},
					{676, 334, 17, 17, 0, 0, 6, 0, 0, 7, 0}, {724, 334, 17, 17, 0, 0, 6, 0, 0, 7, 0},
					{772, 334, 17, 17, 0, 0, 6, 0, 0, 7, 0}, {952, 57, 17, 17, 0, 0, 6, 0, 0, 7, 0},
					{904, 105, 17, 17, 0, 0, 6, 0, 0, 7, 0}, {856, 153, 17, 17, 0, 0, 6, 0, 0, 7, 0},
					{905, 225, 17, 17, 0, 0, 6, 0, 0, 7, 0}, {1336, 81, 17, 17, 0, 0, 6, 0, 0, 7, 0},
					{1216, 129, 17, 17, 0, 0, 6, 0, 0, 7, 0}, {1240, 129, 17, 17, 0, 0, 6, 0, 0, 7, 0},
					{1721, 33, 17, 17, 0, 0, 6, 0, 0, 7, 0}, {1840, 81, 17, 17, 0, 0, 6, 0, 0, 7, 0},
					{1744, 129, 17, 17, 0, 0, 6, 0, 0, 7, 0}, {1648, 177, 17, 17, 0, 0, 6, 0, 0, 7, 0},
					{1745, 225, 17, 17, 0, 0, 6, 0, 0, 7, 0}, {1840, 201, 17, 17, 0, 0, 6, 0, 0, 7, 0},
					{1961, 249, 17, 17, 0, 0, 6, 0, 0, 7, 0}, {1673, 297, 17, 17, 0, 0, 6, 0, 0, 7, 0},
					{1877, 297, 17, 17, 0, 0, 6, 0, 0, 7, 0},

					{1609, 95, 31, 16, 0, 1, 6, 0, 1609, 2, 187}, {1706, 192, 31, 16, 0, 1, 6, 0, 1706, 2, 113},
					{1520, 166, 31, 16, 0, 1, 6, 0, 1520, 2, 117}, {1139, 84, 31, 16, 0, 1, 6, 0, 1139, 2, 287},
					{214, 233, 31, 16, 0, 1, 6, 0, 214, 2, 322}, {1680, 280, 31, 16, 0, 1, 6, 0, 1680, 2, 232},
					{1819, 257, 31, 16, 0, 1, 6, 0, 1819, 2, 204},

					{169, 369, 21, 27, 0, 1, 6, 0, 169, 3, 89}, {217, 369, 21, 27, 0, 1, 6, 0, 217, 3, 51},
					{434, 369, 21, 27, 0, 1, 6, 0, 434, 3, 94}, {505, 369, 21, 27, 0, 1, 6, 0, 505, 3, 86},
					{552, 369, 21, 27, 0, 1, 6, 0, 552, 3, 52}, {470, 369, 21, 27, 0, 1, 6, 0, 470, 3, 81},
					{194, 369, 21, 27, 0, 1, 6, 0, 194, 3, 55}, {1634, 369, 21, 27, 0, 1, 6, 0, 1634, 3, 98},
					{1683, 369, 21, 27, 0, 1, 6, 0, 1683, 3, 78}, {1730, 369, 21, 27, 0, 1, 6, 0, 1730, 3, 144},
					{1778, 369, 21, 27, 0, 1, 6, 0, 1778, 3, 144}, {1825, 369, 21, 27, 0, 1, 6, 0, 1825, 3, 148},
					{1873, 369, 21, 27, 0, 1, 6, 0, 1873, 3, 51}, {1921, 369, 21, 27, 0, 1, 6, 0, 1921, 3, 52},

					{999, 361, 16, 32, 0, 1, 6, 0, 999, 6, 70}, {1069, 361, 16, 32, 0, 1, 6, 0, 1069, 6, 54},
					{1200, 145, 16, 32, 0, 1, 6, 0, 1200, 6, 51},

					{1632, 384, 24, 13, 0, 15, 0, 0, 0, 13, 0}, {168, 384, 24, 13, 0, 5, 0, 0, 0, 13, 0},
					{432, 384, 24, 13, 0, 8, 0, 0, 0, 13, 0}};
			break;
		case 4:
			// A single strip placed at a negative x, left of the map origin.
			entities = new int[][]{{-432, 384, 24, 13, 0, 8, 0, 0, 0, 13, 0}};
			break;
		case 5:

			pickups = new int[][]{{841, 169, 2}, {914, 193, 2}};

			movers = new int[][]{{456, 337, 24, 24, 0, 0, 0, 1}};

			entities = new int[][]{{400, 249, 17, 17, 0, 0, 6, 0, 0, 7, 0}, {520, 226, 17, 17, 0, 0, 6, 0, 0, 7, 0},
					{594, 177, 17, 17, 0, 0, 6, 0, 0, 7, 0}, {449, 153, 17, 17, 0, 0, 6, 0, 0, 7, 0},
					{760, 250, 17, 17, 0, 0, 6, 0, 0, 7, 0}, {1145, 81, 17, 17, 0, 0, 6, 0, 0, 7, 0},
					{1216, 81, 17, 17, 0, 0, 6, 0, 0, 7, 0}, {1337, 34, 17, 17, 0, 0, 6, 0, 0, 7, 0},
					{1456, 129, 17, 17, 0, 0, 6, 0, 0, 7, 0}, {1360, 202, 17, 17, 0, 0, 6, 0, 0, 7, 0},
					{1624, 129, 17, 17, 0, 0, 6, 0, 0, 7, 0}, {1840, 176, 17, 17, 0, 0, 6, 0, 0, 7, 0},
					{1889, 153, 17, 17, 0, 0, 6, 0, 0, 7, 0}, {2009, 58, 17, 17, 0, 0, 6, 0, 0, 7, 0},
					{1937, 176, 17, 17, 0, 0, 6, 0, 0, 7, 0},

					{299, 249, 31, 16, 0, 1, 6, 0, 299, 2, 177}, {352, 152, 31, 16, 0, 1, 6, 0, 352, 2, 212},
					{395, 225, 31, 16, 0, 1, 6, 0, 395, 2, 155}, {611, 247, 31, 16, 0, 1, 6, 0, 611, 2, 206},
					{1108, 45, 31, 16, 0, 1, 6, 0, 1108, 2, 505}, {1317, 93, 31, 16, 0, 1, 6, 0, 1317, 2, 365},
					{1904, 40, 31, 16, 0, 1, 6, 0, 1904, 2, 231}, {985, 233, 31, 16, 0, 1, 6, 0, 985, 2, 108},

					{158, 369, 21, 27, 0, 1, 6, 0, 158, 3, 62}, {245, 361, 21, 27, 0, 1, 6, 0, 245, 3, 119},
					{385, 337, 21, 27, 0, 1, 6, 0, 385, 3, 57}, {482, 348, 21, 27, 0, 1, 6, 0, 482, 3, 53},
					{630, 361, 21, 27, 0, 1, 6, 0, 630, 3, 88}, {717, 361, 21, 27, 0, 1, 6, 0, 717, 3, 83},
					{963, 361, 21, 27, 0, 1, 6, 0, 963, 3, 137}, {1991, 348, 21, 27, 0, 1, 6, 0, 1991, 3, 55},

					{1122, 121, 16, 32, 0, 1, 6, 0, 1122, 6, 100}, {1249, 361, 16, 32, 0, 1, 6, 0, 1249, 6, 72},
					{1490, 361, 16, 32, 0, 1, 6, 0, 1490, 6, 72}, {1585, 145, 16, 32, 0, 1, 6, 0, 1585, 6, 70},
					{1684, 361, 16, 32, 0, 1, 6, 0, 1684, 6, 100}, {1781, 361, 16, 32, 0, 1, 6, 0, 1781, 6, 119},
					{1897, 361, 16, 32, 0, 1, 6, 0, 1897, 6, 69},

					{1, 384, 24, 13, 0, 10, 0, 0, 0, 13, 0}, {2113, 384, 24, 13, 2, 8, 0, 0, 0, 13, 0}};
			break;
		case 6:
			// The boss, kind 12 with 100 health and anchor 302, and one kind 13 strip of 7 tiles.
			entities = new int[][]{{302, 231, 133, 100, 0, 1, 100, 0, 302, 12, 0},
					{289, 241, 24, 13, 0, 7, 0, 0, 0, 13, 0}};

			// Boss part rectangles from frameSizes go to ImageEffects here; drawBoss later draws
			// each part as image id 800 plus the part number.
			ImageEffects.createSpriteFrames(6, frameSizes, 4, true);
			break;
		}
		// Actors are built only when a spawn table was set; the array is then dropped because each
		// Actor was initialised from its row.
		if (enemySpawns != null) {
			enemies = new Actor[enemySpawns.length];
			for (int idx = 0; idx < enemySpawns.length; idx++) {
				enemies[idx] = new Actor(this);
				enemies[idx].init(enemySpawns[idx]);
			}
		} else {
			System.out.println("Load Enemy Data Fail");
		}

		enemySpawns = null;
	}

	/**
	 * Steps every Actor once; with no spawns, enemies stays null and the call does nothing.
	 */
	public void updateEnemies() {
		if (enemies != null) {
			for (int idx = 0; idx < enemies.length; idx++) {
				enemies[idx].update();
			}
			return;
		} else
			return;
	}

	/**
	 * Each Actor draws itself; the Graphics argument is not passed on.
	 */
	public void drawEnemies(Graphics g) {
		if (enemies != null) {
			for (int idx = 0; idx < enemies.length; idx++) {
				enemies[idx].draw();
			}
			return;
		} else
			return;
	}

	/**
	 * Draws one frame in world coordinates, but several steps also change state: platforms move,
	 * entity state machines advance, the stage may advance and effects age. Each render is
	 * therefore one tick for those objects, and drawPlayer only skips the player sprite.
	 */
	public void render(Graphics g, boolean drawPlayer) {
		// Shifts the origin by the scroll offset so that world positions can be drawn as they are;
		// the HUD adds the offset back to stay fixed on screen.
		g.translate(-TileMap.scrollX, -TileMap.scrollY);
		onReady();
		viewport.render(g);
		updatePlatforms(movers);
		if (drawPlayer)
			player.draw();
		// Placed at scroll + 5 so that, after the translate, it lands 5 px inside the top-left
		// corner.
		drawHud(g, TileMap.scrollX + 5, TileMap.scrollY + 5);
		animateEntities(entities);
		drawSwitchZones(switchZones);
		drawPickups(pickups);
		// Actors and projectiles are drawn only in the gameplay state, so other states such as
		// dialogue hide them.
		if (MainGameCanvas.state == MainGameCanvas.STATE_GAMEPLAY) {
			drawEnemies(g);
			drawProjectiles();
		}
		// Runs after animateEntities so that stage 6 sees the boss state that animation wrote in
		// this frame.
		checkStageAdvance();
		drawEffects(g);
	}

	/**
	 * Stages 0-5 end once the player's x passes 40 px before the map's right edge; for example, a
	 * 100-tile map with 16 px tiles ends at x > 1560. Stage 6 ends when its first entity, the
	 * boss, has health of 0 or less and state 4, which its defeat animation reaches. Each case
	 * raises the stage before closing the curtain.
	 */
	public void checkStageAdvance() {
		switch (stage) {
		case 0:
			if (player.posX > viewport.mapSize[0] * TileMap.tileWidth - 40) {
				stage = 1;
				MainGameCanvas.setState(MainGameCanvas.STATE_CURTAIN_CLOSE);
			}
			break;
		case 1:
			if (player.posX > viewport.mapSize[0] * TileMap.tileWidth - 40) {
				stage = 2;
				MainGameCanvas.setState(MainGameCanvas.STATE_CURTAIN_CLOSE);
			}
			break;
		case 2:
			if (player.posX > viewport.mapSize[0] * TileMap.tileWidth - 40) {
				stage = 3;
				MainGameCanvas.setState(MainGameCanvas.STATE_CURTAIN_CLOSE);
			}
			break;
		case 3:
			if (player.posX > viewport.mapSize[0] * TileMap.tileWidth - 40) {
				stage = 4;
				MainGameCanvas.setState(MainGameCanvas.STATE_CURTAIN_CLOSE);
			}
			break;
		case 4:
			if (player.posX > viewport.mapSize[0] * TileMap.tileWidth - 40) {
				stage = 5;
				MainGameCanvas.setState(MainGameCanvas.STATE_CURTAIN_CLOSE);
			}
			break;
		case 5:
			if (player.posX > viewport.mapSize[0] * TileMap.tileWidth - 40) {
				stage = 6;
				MainGameCanvas.setState(MainGameCanvas.STATE_CURTAIN_CLOSE);
			}
			break;
		case 6:
			if (entities[0][6] <= 0 && entities[0][7] == 4) {
				stage = 7;
				MainGameCanvas.setState(MainGameCanvas.STATE_CURTAIN_CLOSE);
			}
			break;
		}
	}

	/**
	 * One logic tick. Unless the player action is 13, actors and projectiles move. Then the player
	 * moves, the camera follows the player's horizontal centre and is clamped, and collisions are
	 * resolved against the new positions.
	 */
	public void updateGame() {

		if (player.action != 13) {
			updateEnemies();
			updateProjectiles();
		}
		player.update();
		viewport.followTarget(player, player.posX + player.width / 2, player.posY, player.facingLeft);
		clampCamera();
		checkCollisions();
	}

	/**
	 * Puts the main canvas into the dialogue state at its first frame and records which dialogue
	 * to show; the id is narrowed to a byte.
	 */
	public void triggerEvent(int idx) {
		MainGameCanvas.stateFrame = 0;
		MainGameCanvas.state = MainGameCanvas.STATE_DIALOGUE;
		canvas.dialogueId = (byte) idx;
	}

	/**
	 * Empty hook called at the start of render.
	 */
	public void onReady() {
	}

	/**
	 * Applies shake, then clamps vertically. The shake alternates by parity: with quakeTime 4, the
	 * frames see 3, 2, 1 and 0 and move -2, +2, -2 and +2, ending where they started before the
	 * clamp. The clamp keeps scrollY between 0 and the map height in pixels minus the view height;
	 * the horizontal axis is not clamped here.
	 */
	public void clampCamera() {
		if (quakeTime > 0) {
			quakeTime--;
			viewport.scrollY = (quakeTime % 2 == 0) ? viewport.scrollY + 2 : viewport.scrollY - 2;
		}
		viewport.scrollY = Math.max(viewport.scrollY, 0);
		viewport.scrollY = Math.min(viewport.scrollY,
				viewport.mapSize[1] * TileMap.tileHeight - TileMap.viewHeight);
	}

	/**
	 * Attaches the player to every overlapped platform, unless the player action is 7, 5 or 40.
	 * Each overlapping platform is processed in turn, so a later one in the array sets the final
	 * position.
	 */
	private void collidePlatforms() {
		if (movers == null)
			return;
		for (int idx = 0; idx < movers.length; idx++) {
			if (ImageEffects.overlaps(player.posX, player.posY, player.width, player.height, movers[idx][0],
					movers[idx][1], movers[idx][2], movers[idx][3]) && player.action != 7 && player.action != 5
					&& player.action != 40) {
				// Type 0: the player hangs on the sliding pole and faces its travel direction, 12
				// px below its top y; when the pole moves left, the player sits 10 px further
				// left. Action 27 is set on every overlapping frame.
				switch (movers[idx][7]) {
				case 0:
					if (movers[idx][4] == 0) {
						player.facingLeft = false;
						player.posX = movers[idx][0];
						player.posY = movers[idx][1] + 12;
					} else {
						player.facingLeft = true;
						player.posX = movers[idx][0] - 10;
						player.posY = movers[idx][1] + 12;
					}
					player.setAction((byte) 27);
					break;
				// Type 1 changes state on each overlapping frame. State 0 lifts the player to 23
				// px above it and switches to the compressed shape. State 1 places the player 19
				// px above it unless the player is already in action 2, then sets action 2 and
				// switches back.
				case 1:
					switch (movers[idx][4]) {
					case 0:
						player.posX = movers[idx][0];
						player.posY = movers[idx][1] - 23;
						movers[idx][4] = 1;
						movers[idx][5] = 0;
						break;
					case 1:
						if (player.action != 2) {
							player.posX = movers[idx][0];
							player.posY = movers[idx][1] - 19;
						}
						player.setAction((byte) 2);
						movers[idx][4] = 0;
						break;
					}
					break;
				}
			}

		}
	}

	/**
	 * For every kind except 1, the player's box is pushed forward by reachRight or back by
	 * reachLeft, depending on facing, so attacks land ahead of the player; kind 1 strips test the
	 * body itself. Only entities with positive health count, and player action 7 ignores them all.
	 * Actions 40 and 10 deal damage; for most kinds, touching without attacking hurts the player.
	 */
	private void collideEntities() {
		if (entities == null)
			return;
		for (int idx = 0; idx < entities.length; idx++) {
			if (ImageEffects.overlaps(player.posX + ((entities[idx][9] == 1) ? 0
					: ((!player.facingLeft) ? player.reachRight : -player.reachLeft)),
					player.posY, player.width, player.height, entities[idx][0], entities[idx][1], entities[idx][2],
					entities[idx][3]) && entities[idx][6] > 0 && player.action != 7) {
				switch (entities[idx][9]) {
				case 0:

					// Each attacking frame removes one health and enters state 2, the hit flash.
					// At zero, the entity enters state 3 and its health becomes -1. Touching it
					// without attacking only sets state 0 and does not hurt the player.
					if (player.action == 40 || player.action == 10) {
						if (entities[idx][7] != 2) {
							entities[idx][4] = 0;
							entities[idx][7] = 2;
						}

						entities[idx][6]--;
						if (entities[idx][6] <= 0) {
							entities[idx][7] = 3;
							entities[idx][4] = 0;
							entities[idx][6] = -1;
						}
					} else {
						entities[idx][7] = 0;
					}
					break;
				case 1:
					player.hurt(0);
					break;
				// Hits enter state 2 and lower health by one per attacking frame. At zero, the
				// entity enters state 1 with health -1, and animateEntities plays the defeat
				// effects.
				case 2:
					if (player.action == 40 || player.action == 10) {
						entities[idx][6]--;
						if (entities[idx][7] != 2) {
							entities[idx][7] = 2;
							entities[idx][4] = 0;
						}
						if (entities[idx][6] <= 0) {
							entities[idx][7] = 1;
							entities[idx][4] = 0;
							entities[idx][6] = -1;
						}
					} else {
						player.hurt(0);
					}
					break;
				case 3:
					if (player.action == 40 || player.action == 10) {
						entities[idx][6]--;
						if (entities[idx][7] != 2) {
							entities[idx][7] = 2;
							entities[idx][4] = 0;
						}
						if (entities[idx][6] <= 0) {
							entities[idx][7] = 1;
							entities[idx][4] = 0;
							entities[idx][6] = -1;
						}
					} else {
						player.hurt(0);
					}
					break;
				// Uses state 3 as the hit reaction; animateEntities returns that to the attack
				// state 2 after two frames. At zero health, state 1 plays the defeat effects.
				case 4:
					if (player.action == 40 || player.action == 10) {
						entities[idx][6]--;
						if (entities[idx][7] != 3) {
							entities[idx][7] = 3;
							entities[idx][4] = 0;
						}
						if (entities[idx][6] <= 0) {
							entities[idx][7] = 1;
							entities[idx][4] = 0;
							entities[idx][6] = -1;
						}
					} else {
						player.hurt(0);
					}
					break;
				// In state 0, first contact puts the player 22 px above the bubble's y, starts the
				// rise and sets action 9. While the bubble rises, contact keeps the player's x on
				// the bubble and sets ridingBubble.
				case 5:
					switch (entities[idx][7]) {
					case 0:
						player.posX = entities[idx][0];
						player.posY = entities[idx][1] - 22;
						entities[idx][4] = 0;
						entities[idx][7] = 1;
						ridingBubble = false;
						player.setAction((byte) 9);
						break;
					case 1:
						player.setAction((byte) 9);
						player.posX = entities[idx][0];
						ridingBubble = true;
						break;
					}
					break;
				// The entity can be hit, or hurt the player, only in state 2, which it reaches
				// after coming near the player; in states 0 and 1 contact does nothing.
				case 6:
					if (entities[idx][7] == 2) {
						if (player.action == 40 || player.action == 10) {
							entities[idx][6]--;
							if (entities[idx][7] != 3) {
								entities[idx][7] = 3;
								entities[idx][4] = 0;
							}
							if (entities[idx][6] <= 0) {
								entities[idx][7] = 4;
								entities[idx][4] = 0;
								entities[idx][6] = -1;
							}
						} else {
							player.hurt(0);
							break;
						}
					}
					break;
				// Each pickup spends one bar. For example, with hitsLeft 1 the pickup leaves 0, so
				// animState 1 plays, the bars refill to 4 and energy rises by one, up to 5.
				// Setting state 1 starts the pickup animation and stops the same item from
				// counting twice.
				case 7:
					if (entities[idx][7] == 0) {
						hitsLeft--;
						if (hitsLeft <= 0) {
							animState = 1;
							hitsLeft = 4;
							energyLevel++;
							if (energyLevel >= 5)
								energyLevel = 5;
						} else if (energyLevel == 5 && hitsLeft <= 0) {
							hitsLeft = 0;
						}
						entities[idx][7] = 1;
						entities[idx][4] = 0;
					}
					break;
				// Adds one energy directly, capped at 5, and starts the pickup animation so the
				// item counts only once.
				case 8:
					if (entities[idx][7] == 0) {
						entities[idx][7] = 1;
						entities[idx][4] = 0;
						animState = 1;
						energyLevel++;
						if (energyLevel >= 5) {
							energyLevel = 5;
						}
					}
					break;
				// Vulnerable only while jumping (state 2). The defeat test is health of 1 or less,
				// so health 3 falls after two attacking frames.
				case 10:
					if (entities[idx][7] == 2) {
						if (player.action == 40 || player.action == 10) {
							entities[idx][6]--;
							if (entities[idx][6] <= 1) {
								entities[idx][7] = 3;
								entities[idx][4] = 0;
								entities[idx][6] = -1;
							}
						} else {
							player.hurt(0);
						}
					}
					break;

				// The boss loses health only when it is not already in its hit state 2, so a held
				// attack costs one health per hit reaction rather than one per frame. At zero it
				// enters state 3, which later reaches state 4 and ends stage 6.
				case 12:
					if (player.action == 40 || player.action == 10) {
						if (entities[idx][7] != 2) {
							entities[idx][6]--;
							entities[idx][7] = 2;
							entities[idx][4] = 0;
							if (entities[idx][6] <= 0) {
								entities[idx][7] = 3;
								entities[idx][4] = 0;
								entities[idx][6] = -1;
							}
						}
					} else {
						player.hurt(0);
					}
					break;
				}
			}
		}
	}

	/**
	 * Fires each zone at most once: column 5 is set before triggerEvent, so overlaps on later
	 * frames do nothing. Only event ids 0 and 1 are handled.
	 */
	private void collideSwitches() {
		if (switchZones == null)
			return;
		for (int idx = 0; idx < switchZones.length; idx++) {
			if (ImageEffects.overlaps(player.posX, player.posY, player.width, player.height, switchZones[idx][0],
					switchZones[idx][1], switchZones[idx][2], switchZones[idx][3])) {
				if (switchZones[idx][5] == 0) {
					switch (switchZones[idx][6]) {
					case 0:
						switchZones[idx][5] = 1;
						triggerEvent(0);
						break;
					case 1:
						switchZones[idx][5] = 1;
						triggerEvent(1);
						break;
					}
				}
			}
		}
	}

	/**
	 * Walks the projectiles backward so that a removal does not shift rows still to be visited.
	 * The first projectile touching the player hurts it, is removed and ends that loop. Kind 2
	 * effects hurt with a fixed 29x25 box but stay in the list. Player action 7 ignores both.
	 */
	private void collideItems() {
		for (int idx = projectiles.size() - 1; idx >= 0; idx--) {
			int[] item = (int[]) projectiles.elementAt(idx);
			if (ImageEffects.overlaps(player.posX, player.posY, player.width, player.height, item[0], item[1], item[5],
					item[6]) && player.action != 7) {
				player.hurt(0);
				projectiles.removeElementAt(idx);
				break;
			}
		}
		for (int idx = effects.size() - 1; idx >= 0; idx--) {
			int[] effect = (int[]) effects.elementAt(idx);
			if (effect[3] == 2 && ImageEffects.overlaps(player.posX, player.posY, player.width, player.height,
					effect[0], effect[1], 29, 25) && player.action != 7) {
				player.hurt(0);
				break;
			}
		}
	}

	private void checkEnemiesLoaded() {
		if (enemies == null)
			return;
	}

	/**
	 * Order sets the final player position: switch and entity checks run before platforms, so a
	 * platform snap is the last position change in the frame.
	 */
	public void checkCollisions() {
		collideSwitches();
		collideEntities();
		collidePlatforms();
		checkEnemiesLoaded();
		collideItems();
	}

	/**
	 * Queues the portrait, frame and bar sprites relative to (x, y). Poses 1 and 2 count animFrame
	 * up and return to 0 at the next multiple of 6; since pose 0 resets animFrame, each pose lasts
	 * six frames. Bars run right to left from x+91 in 19 px steps, so 4 bars sit at +91, +72, +53
	 * and +34. Energy marks run left to right from x+39 in 15 px steps.
	 */
	final void drawHud(Graphics g, int x, int y) {
		switch (animState) {
		case 0:
			ImageEffects.addClippedImageEffect(17, x + 6, y - 3, 0, 0, 22, 23, 20, (byte) 0, 99);
			animFrame = 0;
			break;
		case 1:
			ImageEffects.addClippedImageEffect(17, x + 6, y - 3, 22, 0, 22, 23, 20, (byte) 0, 99);
			animFrame++;
			if (animFrame % 6 == 0) {
				animState = 0;
			}
			break;
		case 2:
			ImageEffects.addClippedImageEffect(17, x + 6, y - 3, 44, 0, 23, 24, 20, (byte) 0, 99);
			animFrame++;
			if (animFrame % 6 == 0) {
				animState = 0;
			}
			break;
		}

		ImageEffects.addClippedImageEffect(18, x, y + 8, 0, 8, 30, 16, 20, (byte) 0, 100);
		ImageEffects.addClippedImageEffect(18, x + 30, y, 30, 0, 93, 24, 20, (byte) 0, 100);

		for (int idx = 0; idx < hitsLeft; idx++) {
			ImageEffects.addClippedImageEffect(18, x + 91 - idx * 19, y + 20, 11, 3, 19, 2, 20, (byte) 0, 100);
		}

		for (int idx = 0; idx < energyLevel; idx++) {
			ImageEffects.addClippedImageEffect(18, x + 39 + idx * 15, y + 7, 2, 2, 7, 6, 20, (byte) 0, 100);
		}

	}

	/**
	 * A type outside 0-4 leaves the image index at -1, which is still passed on.
	 */
	final void drawPickups(int[][] data) {
		if (data == null)
			return;
		for (int idx = 0; idx < data.length; idx++) {
			int imgIndex = -1;
			switch (data[idx][2]) {
			case 0:
				imgIndex = 43;
				break;
			case 1:
				imgIndex = 44;
				break;
			case 2:
				imgIndex = 39;
				break;
			case 3:
				imgIndex = 5;
				break;
			case 4:
				imgIndex = 16;
				break;
			}
			ImageEffects.addImageEffect(imgIndex, data[idx][0], data[idx][1], 36, (byte) 0, 21);
		}
	}

	/**
	 * Moves and draws the platforms during render. Type 0 travels 5 px per frame for column 6
	 * frames, then reverses; with 16 steps it covers 80 px each way. It is drawn as a base plus
	 * three 24 px segments stacked upward. Type 1 stays still and draws its full or compressed
	 * shape for state 0 or 1.
	 */
	final void updatePlatforms(int[][] data) {
		if (data == null)
			return;
		for (int idx = 0; idx < data.length; idx++) {
			switch (data[idx][7]) {
			case 0:
				switch (data[idx][4]) {
				case 0:
					data[idx][0] += 5;
					data[idx][5]++;
					if (data[idx][5] >= data[idx][6] && data[idx][4] == 0) {
						data[idx][4] = 1;
						data[idx][5] = 0;
					}
					break;
				case 1:
					data[idx][0] -= 5;
					data[idx][5]++;
					if (data[idx][5] >= data[idx][6] && data[idx][4] == 1) {
						data[idx][4] = 0;
						data[idx][5] = 0;
					}
					break;
				}
				ImageEffects.addClippedImageEffect(36, data[idx][0], data[idx][1], 6, 0, 6, 24, 36, (byte) 0, 21);
				ImageEffects.addClippedImageEffect(36, data[idx][0] + 1, data[idx][1] - 24, 1, 0, 4, 24, 36, (byte) 0,
						21);
				ImageEffects.addClippedImageEffect(36, data[idx][0] + 1, data[idx][1] - 48, 1, 0, 4, 24, 36, (byte) 0,
						21);
				ImageEffects.addClippedImageEffect(36, data[idx][0] + 1, data[idx][1] - 72, 1, 0, 4, 24, 36, (byte) 0,
						21);
				break;
			case 1:
				switch (data[idx][4]) {
				case 0:
					ImageEffects.addClippedImageEffect(41, data[idx][0], data[idx][1], 0, 0, 24, 24, 36, (byte) 0, 21);
					break;
				case 1:
					ImageEffects.addClippedImageEffect(41, data[idx][0], data[idx][1], 24, 5, 24, 19, 36, (byte) 0, 21);
					break;
				}
				break;
			}
		}
	}

	/**
	 * Advances and draws each entity according to its kind. Patrolling states share one rule: x
	 * moves 5 px per call inside the sprite call, turns right once it is left of the anchor in
	 * column 8, and turns left once it is more than column 10 px from the anchor. For example,
	 * with anchor 961 and range 161, the first step to 956 turns it, and it then walks right until
	 * 1126, so it patrols 956-1126.
	 */
	final void animateEntities(int[][] data) {
		if (data == null)
			return;
		for (int idx = 0; idx < data.length; idx++) {
			switch (data[idx][9]) {
			case 0:

				frameRects = new short[][]{{0, 0, 44, 32}, {44, 0, 36, 35}, {80, 0, 35, 36}, {0, 32, 10, 8}};
				switch (data[idx][7]) {
				// Walk cycle; at count 12 it switches to the attack state 1. An entity starting at
				// count 0 switches on its first call, and the reset followed by the increment
				// starts the attack at count 1.
				case 0:
					byte[] sequence = {0, 0, 0, 1, 1, 1, 0, 0, 0, 1, 1, 1};
					ImageEffects.addShortImageEffect(24, data[idx][0] += ((data[idx][5] == 1) ? 5 : -5), data[idx][1],
							frameRects[sequence[data[idx][4] % sequence.length]], 36,
							(data[idx][5] == 1) ? (byte) 1 : (byte) 0, 22);
					if (data[idx][0] < data[idx][8] && data[idx][5] == 0)
						data[idx][5] = 1;
					else if (Math.abs(data[idx][0] - data[idx][8]) > data[idx][10] && data[idx][5] == 1)
						data[idx][5] = 0;
					if (data[idx][4] % sequence.length == 0) {
						data[idx][7] = 1;
						data[idx][4] = 0;
					}
					data[idx][4]++;
					break;
				// Attack: at count 3 it fires a falling kind 24 projectile from its box centre; a
				// negative velocity moves it right because updateProjectiles subtracts velocity.
				// At count 7 it returns to walking, starting at count 1.
				case 1:
					sequence = new byte[]{0, 0, 0, 2, 0, 0, 0};
					ImageEffects.addShortImageEffect(24, data[idx][0], data[idx][1],
							frameRects[sequence[data[idx][4] % sequence.length]], 36,
							(data[idx][5] == 1) ? (byte) 1 : (byte) 0, 22);
					if (data[idx][4] == 3) {
						if (data[idx][5] == 1)
							addProjectile(data[idx][0] + data[idx][2] / 2, data[idx][1] - data[idx][3] / 2, 24, true, -8,
									10, 8, 0, 0);
						else
							addProjectile(data[idx][0] + data[idx][2] / 2, data[idx][1] - data[idx][3] / 2, 24, false, 8,
									10, 8, 0, 0);
					}
					if (data[idx][4] % sequence.length == 0) {
						data[idx][7] = 0;
						data[idx][4] = 0;
					}
					data[idx][4]++;
					break;
				// Hit flash: spawns one effect on the first frame, holds for two frames, then
				// returns to state 1.
				case 2:
					ImageEffects.addClippedImageEffect(24, data[idx][0], data[idx][1], 44, 0, 36, 35, 36,
							(data[idx][5] == 1) ? (byte) 1 : (byte) 0, 22);
					if (data[idx][4] == 0)
						addEffect(data[idx][0], data[idx][1], 0, 0);
					data[idx][4]++;
					if (data[idx][4] >= 2) {
						data[idx][7] = 1;
						data[idx][4] = 0;
					}
					break;
				// Defeat: the counter is pinned at 1, so the two effects spawn once and nothing is
				// drawn afterwards.
				case 3:
					if (data[idx][4] == 0) {
						addEffect(data[idx][0], data[idx][1], 3, 0);
						addEffect(data[idx][0], data[idx][1], 9, 0);
					}
					data[idx][4] = 1;
					break;
				}
				break;
			// Static strip of column-5 tiles, laid 24 px apart to the right in state 0 or upward
			// in state 1.
			case 1:
				switch (data[idx][7]) {
				case 0:
					for (int idx2 = 0; idx2 < data[idx][5]; idx2++) {
						ImageEffects.addClippedImageEffect(42, data[idx][0] + idx2 * 24, data[idx][1], 0, 0, 24, 16, 36,
								(byte) 0, 21);
					}
					break;
				case 1:
					for (int idx2 = 0; idx2 < data[idx][5]; idx2++) {
						ImageEffects.addClippedImageEffect(42, data[idx][0], data[idx][1] - idx2 * 24, 24, 0, 16, 24, 36,
								(byte) 0, 21);
					}
					break;
				}
				break;

			// Patrols, and switches to the shooting state 3 when within 20 px horizontally and 5
			// px vertically of the player.
			case 2:

				frameRects = new short[][]{{0, 0, 31, 16}, {0, 16, 29, 15}, {0, 31, 31, 15}, {0, 46, 18, 7}};
				switch (data[idx][7]) {
				case 0:
					byte[] sequence = {0, 0, 1, 1};
					ImageEffects.addShortImageEffect(26, data[idx][0] += ((data[idx][5] == 1) ? 5 : -5), data[idx][1],
							frameRects[sequence[data[idx][4] % sequence.length]], 36,
							(data[idx][5] == 1) ? (byte) 1 : (byte) 0, 22);
					if (data[idx][0] < data[idx][8] && data[idx][5] == 0)
						data[idx][5] = 1;
					else if (Math.abs(data[idx][0] - data[idx][8]) > data[idx][10] && data[idx][5] == 1)
						data[idx][5] = 0;
					if (Math.abs(data[idx][0] - player.posX) < 20 && Math.abs(data[idx][1] - player.posY) < 5) {
						data[idx][7] = 3;
						data[idx][4] = 0;
					}
					data[idx][4]++;
					break;
				case 1:
					if (data[idx][4] == 0) {
						addEffect(data[idx][0], data[idx][1], 3, 0);
						addEffect(data[idx][0], data[idx][1], 10, 0);
					}
					data[idx][4] = 1;
					break;
				case 2:
					if (data[idx][4] == 0)
						addEffect(data[idx][0] - 10, data[idx][1] + 10, 0, 0);
					ImageEffects.addClippedImageEffect(26, data[idx][0], data[idx][1], 0, 0, 31, 16, 36,
							(data[idx][5] == 1) ? (byte) 1 : (byte) 0, 22);
					data[idx][4]++;
					if (data[idx][4] >= 2) {
						data[idx][7] = 1;
						data[idx][4] = 0;
					}
					break;
				// Enters at count 1 and fires one kind 26 projectile at 15 px per frame from the
				// edge facing its direction, then returns to patrol at count 2.
				case 3:
					sequence = new byte[]{2, 2};
					ImageEffects.addShortImageEffect(26, data[idx][0], data[idx][1],
							frameRects[sequence[data[idx][4] % sequence.length]], 36,
							(data[idx][5] == 1) ? (byte) 1 : (byte) 0, 22);
					if (data[idx][4] == 1) {
						if (data[idx][5] == 1)
							addProjectile(data[idx][0], data[idx][1] - data[idx][3] / 2, 26, true, -15, 18, 7, 0, 0);
						else
							addProjectile(data[idx][0] + data[idx][2], data[idx][1] - data[idx][3] / 2, 26, false, 15, 18,
									7, 0, 0);
					}
					if (data[idx][4] % sequence.length == 0) {
						data[idx][7] = 0;
						data[idx][4] = 0;
					}
					data[idx][4]++;
					break;
				}
				break;

			// Patrols with a four-step bob of -3, -6, +6 and +3 px applied only to the drawn y.
			// State 1 is the defeat and state 2 a two-frame hit.
			case 3:

				frameRects = new short[][]{{0, 0, 20, 22}, {20, 0, 21, 27}};
				switch (data[idx][7]) {
				case 0:

					byte[] sequence = {0, 0, 1, 1}, offsetsY = {-3, -6, 6, 3};
					ImageEffects.addShortImageEffect(28, data[idx][0] += ((data[idx][5] == 1) ? 5 : -5),
							data[idx][1] + offsetsY[data[idx][4] % sequence.length],
							frameRects[sequence[data[idx][4] % sequence.length]], 36,
							(data[idx][5] == 1) ? (byte) 1 : (byte) 0, 22);
					if (data[idx][0] < data[idx][8] && data[idx][5] == 0)
						data[idx][5] = 1;
					else if (Math.abs(data[idx][0] - data[idx][8]) > data[idx][10] && data[idx][5] == 1)
						data[idx][5] = 0;
					data[idx][4]++;
					break;
				case 1:
					if (data[idx][4] == 0) {
						addEffect(data[idx][0], data[idx][1], 3, 0);
						addEffect(data[idx][0] + 11, data[idx][1], 11, 0);
					}
					data[idx][4] = 1;
					break;
				case 2:
					if (data[idx][4] == 0)
						addEffect(data[idx][0] - 10, data[idx][1], 0, 0);
					ImageEffects.addClippedImageEffect(28, data[idx][0], data[idx][1], 20, 0, 21, 27, 36,
							(data[idx][5] == 1) ? (byte) 1 : (byte) 0, 22);
					data[idx][4]++;
					if (data[idx][4] >= 2) {
						data[idx][7] = 0;
						data[idx][4] = 0;
					}
					break;
				}
				break;
			// Patrols until near the player, then attacks in state 2. At count 1 of the attack it
			// spawns a kind 2 effect beside itself, which collideItems treats as harmful. The
			// attack ends when the counter reaches 5.
			case 4:

				frameRects = new short[][]{{0, 0, 25, 25}, {25, 1, 29, 24}, {54, 0, 29, 25}, {83, 0, 31, 25},
						{114, 0, 30, 25}};
				switch (data[idx][7]) {
				case 0:
					byte[] sequence = {0, 1, 3};
					ImageEffects.addShortImageEffect(30, data[idx][0] += ((data[idx][5] == 1) ? 5 : -5), data[idx][1],
							frameRects[sequence[data[idx][4] % sequence.length]], 36,
							(data[idx][5] == 1) ? (byte) 1 : (byte) 0, 22);
					if (data[idx][0] < data[idx][8] && data[idx][5] == 0)
						data[idx][5] = 1;
					else if (Math.abs(data[idx][0] - data[idx][8]) > data[idx][10] && data[idx][5] == 1)
						data[idx][5] = 0;
					if (Math.abs(data[idx][0] - player.posX) < 20 && Math.abs(data[idx][1] - player.posY) < 5) {
						data[idx][7] = 2;
						data[idx][4] = 0;
					}
					data[idx][4]++;
					break;
				case 1:
					if (data[idx][4] == 0) {
						addEffect(data[idx][0], data[idx][1], 3, 0);
						addEffect(data[idx][0], data[idx][1], 12, 0);
					}
					data[idx][4] = 1;
					break;
				case 2:
					sequence = new byte[]{2, 4, 2, 2, 2};
					ImageEffects.addShortImageEffect(30, data[idx][0], data[idx][1],
							frameRects[sequence[data[idx][4] % sequence.length]], 36,
							(data[idx][5] == 1) ? (byte) 1 : (byte) 0, 22);
					if (data[idx][4] == 1) {
						if (data[idx][5] == 1)
							addEffect(data[idx][0] + 30, data[idx][1] - 5, 2, 1);
						else
							addEffect(data[idx][0] - data[idx][2], data[idx][1] - 5, 2, 0);
					}
					if (data[idx][4] % sequence.length == 0) {
						data[idx][7] = 0;
						data[idx][4] = 0;
					}
					data[idx][4]++;
					break;
				case 3:
					if (data[idx][4] == 0)
						addEffect(data[idx][0], data[idx][1], 0, 0);
					ImageEffects.addClippedImageEffect(30, data[idx][0], data[idx][1], 54, 0, 29, 25, 36,
							(data[idx][5] == 1) ? (byte) 1 : (byte) 0, 22);
					data[idx][4]++;
					if (data[idx][4] >= 2) {
						data[idx][7] = 2;
						data[idx][4] = 0;
					}
					break;
				}
				break;
			// State 0 keeps the rising sprite's y 22 px above the base. State 1 plays growth
			// frames, holds the last one and rises 6 px per frame. With base y 361 and range 200,
			// the rise starts at 339 and ends after 30 rises, once the sprite is 200 px or more
			// above the base; the bubble then sets player action 15. Player action 2 also resets
			// it. The base sprite is drawn in every state.
			case 5:

				frameRects = new short[][]{{2, 30, 24, 22}, {26, 30, 14, 15}, {40, 28, 18, 18}, {58, 26, 22, 22},
						{58, 0, 26, 26}, {30, 0, 28, 28}, {0, 0, 30, 30}};
				switch (data[idx][7]) {
				case 0:
					data[idx][8] = data[idx][1] - 22;
					data[idx][4] = 0;
					ridingBubble = false;
					break;
				case 1:
					byte[] sequence = {1, 2, 3, 4, 5, 6};
					ImageEffects.addShortImageEffect(8, data[idx][0] - 5, data[idx][8],
							frameRects[sequence[data[idx][4]]], 36, (byte) 0, 32);
					if (data[idx][4] == 5)
						data[idx][8] -= 6;
					data[idx][4]++;
					if (data[idx][4] >= sequence.length) {
						data[idx][4] = 5;
					}

					if (player.action == 2) {
						entities[idx][4] = 0;
						entities[idx][7] = 0;
					}

					if (Math.abs(data[idx][8] - data[idx][1]) >= data[idx][10]) {
						entities[idx][4] = 0;
						entities[idx][7] = 0;
						player.setAction((byte) 15);
					}
					break;
				}

				ImageEffects.addClippedImageEffect(8, data[idx][0], data[idx][1], 2, 30, 24, 22, 36, (byte) 0, 22);

				break;
			// State 0 patrols, and nearness to the player starts state 1, a six-frame transition
			// that keeps walking. That leads to state 2, the vulnerable patrol. State 3 is a
			// two-frame hit that returns to 2, and state 4 is the defeat.
			case 6:

				frameRects = new short[][]{{0, 0, 31, 23}, {32, 0, 31, 23}, {64, 0, 32, 23}, {0, 23, 31, 25},
						{31, 23, 32, 25}, {64, 23, 32, 25}};
				switch (data[idx][7]) {
				case 0:
					byte[] sequence = {0, 1, 2};
					ImageEffects.addShortImageEffect(32, data[idx][0] += ((data[idx][5] == 1) ? 5 : -5), data[idx][1],
							frameRects[sequence[data[idx][4] % sequence.length]], 36,
							(data[idx][5] == 1) ? (byte) 1 : (byte) 0, 22);
					if (data[idx][0] < data[idx][8] && data[idx][5] == 0)
						data[idx][5] = 1;
					else if (Math.abs(data[idx][0] - data[idx][8]) > data[idx][10] && data[idx][5] == 1)
						data[idx][5] = 0;
					if (Math.abs(data[idx][0] - player.posX) < 20 && Math.abs(data[idx][1] - player.posY) < 5) {
						data[idx][7] = 1;
						data[idx][4] = 0;
					}
					data[idx][4]++;
					break;
				case 1:
					sequence = new byte[]{0, 3, 0, 3, 0, 3};
					ImageEffects.addShortImageEffect(32, data[idx][0] += ((data[idx][5] == 1) ? 5 : -5), data[idx][1],
							frameRects[sequence[data[idx][4] % sequence.length]], 36,
							(data[idx][5] == 1) ? (byte) 1 : (byte) 0, 22);
					if (data[idx][4] % sequence.length == 0) {
						data[idx][7] = 2;
						data[idx][4] = 0;
					}
					data[idx][4]++;
					break;
				case 2:
					sequence = new byte[]{3, 4, 5};
					ImageEffects.addShortImageEffect(32, data[idx][0] += ((data[idx][5] == 1) ? 5 : -5), data[idx][1],
							frameRects[sequence[data[idx][4] % sequence.length]], 36,
							(data[idx][5] == 1) ? (byte) 1 : (byte) 0, 22);
					if (data[idx][0] < data[idx][8] && data[idx][5] == 0)
						data[idx][5] = 1;
					else if (Math.abs(data[idx][0] - data[idx][8]) > data[idx][10] && data[idx][5] == 1)
						data[idx][5] = 0;
					data[idx][4]++;
					break;
				case 3:
					if (data[idx][4] == 0) {
						addEffect(data[idx][0], data[idx][1], 0, 0);
					}
					ImageEffects.addClippedImageEffect(32, data[idx][0], data[idx][1], 0, 23, 31, 25, 36,
							(data[idx][5] == 1) ? (byte) 1 : (byte) 0, 22);
					data[idx][4]++;
					if (data[idx][4] >= 2) {
						data[idx][7] = 2;
						data[idx][4] = 0;
					}
					break;
				case 4:
					if (data[idx][4] == 0) {
						addEffect(data[idx][0], data[idx][1], 3, 0);
						addEffect(data[idx][0], data[idx][1], 13, 0);
					}
					data[idx][4] = 1;
					break;
				}
				break;
			// Collectible: state 0 loops its idle frames, and state 1 plays six pickup frames,
			// then moves to state 2, which draws nothing.
			case 7:

				switch (data[idx][7]) {
				case 0:
					frameRects = new short[][]{{0, 0, 17, 17}, {17, 0, 17, 17}};
					byte[] sequence = {0, 1};
					ImageEffects.addShortImageEffect(14, data[idx][0], data[idx][1],
							frameRects[sequence[data[idx][4] % sequence.length]], 36, (byte) 0, 22);
					data[idx][4]++;
					break;
				case 1:
					frameRects = new short[][]{{0, 0, 9, 22}, {10, 0, 13, 22}, {24, 0, 19, 22}, {44, 0, 22, 22},
							{67, 0, 21, 22}, {89, 0, 21, 22}};
					sequence = new byte[]{0, 1, 2, 3, 4, 5};
					ImageEffects.addShortImageEffect(15, data[idx][0], data[idx][1],
							frameRects[sequence[data[idx][4] % sequence.length]], 36, (byte) 0, 30);
					data[idx][4]++;
					if (data[idx][4] % sequence.length == 0) {
						data[idx][7] = 2;
					}
					break;
				}
				break;
			// Same scheme as kind 7, with a different idle image.
			case 8:

				switch (data[idx][7]) {
				case 0:
					frameRects = new short[][]{{0, 0, 18, 16}, {18, 0, 18, 16}};
					byte[] sequence = {0, 1};
					ImageEffects.addShortImageEffect(3, data[idx][0], data[idx][1],
							frameRects[sequence[data[idx][4] % sequence.length]], 36, (byte) 0, 22);
					data[idx][4]++;
					break;
				case 1:
					frameRects = new short[][]{{0, 0, 9, 22}, {10, 0, 13, 22}, {24, 0, 19, 22}, {44, 0, 22, 22},
							{67, 0, 21, 22}, {89, 0, 21, 22}};
					sequence = new byte[]{0, 1, 2, 3, 4, 5};
					ImageEffects.addShortImageEffect(15, data[idx][0], data[idx][1],
							frameRects[sequence[data[idx][4] % sequence.length]], 36, (byte) 0, 30);
					data[idx][4]++;
					if (data[idx][4] % sequence.length == 0) {
						data[idx][7] = 2;
					}
					break;
				}
				break;
			// Drawn still in state 0; in state 1 it slides right 5 px per frame.
			case 9:

				frameRects = new short[][]{{0, 0, 117, 50}, {0, 50, 117, 50}};
				switch (data[idx][7]) {
				case 0:
					ImageEffects.addClippedImageEffect(4, data[idx][0], data[idx][1], 0, 0, 117, 50, 36, (byte) 0, 50);
					break;
				case 1:
					byte[] sequence = {0, 0, 0, 0, 1, 1, 1, 1};
					ImageEffects.addShortImageEffect(4, data[idx][0] += 5, data[idx][1],
							frameRects[sequence[data[idx][4] % sequence.length]], 36, (byte) 0, 50);
					data[idx][4]++;
					break;
				}
				break;
			// State 0 waits at the anchor, faces the player and wakes when the player is within
			// 100 px. State 1 plays six emerge frames. State 2 is a 12-frame jump: 11 steps of 10
			// px sideways (110 px) and y changes of four times -24 and then four times +24, ending
			// at the start height. Returning to state 0 puts x back on the anchor.
			case 10:
				switch (data[idx][7]) {
				case 0:
					data[idx][4] = 0;
					data[idx][0] = data[idx][8];
					if (player.posX > data[idx][8])
						data[idx][5] = 1;
					else
						data[idx][5] = 0;
					if (Math.abs(player.posX - data[idx][8]) < 100) {
						data[idx][7] = 1;
						data[idx][4] = 0;
					}
					break;
				case 1:
					frameRects = new short[][]{{72, 0, 24, 40}, {96, 0, 24, 40}, {120, 0, 24, 40}};
					byte[] sequence = {0, 0, 1, 1, 2, 2};
					ImageEffects.addShortImageEffect(45, data[idx][8], data[idx][1],
							frameRects[sequence[data[idx][4] % sequence.length]], 36, (byte) 0, 21);
					data[idx][4]++;
					if (data[idx][4] % sequence.length == 0) {
						data[idx][7] = 2;
						data[idx][4] = 0;
					}
					break;
				case 2:
					frameRects = new short[][]{{0, 0, 33, 33}, {33, 0, 33, 33}, {66, 0, 32, 33}, {98, 0, 25, 33},
							{123, 0, 25, 33}};
					sequence = new byte[]{4, 4, 4, 3, 3, 2, 2, 1, 1, 1, 0, 0};
					int[] dxLeft = {0, -10, -10, -10, -10, -10, -10, -10, -10, -10, -10, -10},
							dxRight = {0, 10, 10, 10, 10, 10, 10, 10, 10, 10, 10, 10},
							dyTable = {0, -24, -24, -24, -24, 0, 0, 24, 24, 24, 24, 0};
					if (data[idx][5] == 1)
						data[idx][0] += dxRight[data[idx][4] % sequence.length];
					else
						data[idx][0] += dxLeft[data[idx][4] % sequence.length];
					data[idx][1] += dyTable[data[idx][4] % sequence.length];
					ImageEffects.addShortImageEffect(34, data[idx][0], data[idx][1],
							frameRects[sequence[data[idx][4] % sequence.length]], 36,
							(data[idx][5] == 0) ? (byte) 0 : (byte) 1, 24);
					data[idx][4]++;
					if (data[idx][4] % sequence.length == 0) {
						data[idx][7] = 0;
					}
					break;

				case 3:
					if (data[idx][4] == 0) {
						addEffect(data[idx][0], data[idx][1], 3, 0);
					}
					data[idx][4] = 1;
					break;
				}
				break;
			// Strip of column-5 tiles, 24 px apart, whose three frame states advance as the
			// counter passes 5.
			case 11:
				switch (data[idx][7]) {
				case 0:
					for (int idx2 = 0; idx2 < data[idx][5]; idx2++) {
						ImageEffects.addClippedImageEffect(45, data[idx][0] + idx2 * 24, data[idx][1], 0, 4, 24, 36, 36,
								(byte) 0, 31);
					}
					data[idx][4]++;
					if (data[idx][4] >= 5) {
						data[idx][7] = 1;
					}
					break;
				case 1:
					for (int idx2 = 0; idx2 < data[idx][5]; idx2++) {
						ImageEffects.addClippedImageEffect(45, data[idx][0] + idx2 * 24, data[idx][1], 24, 5, 24, 35, 36,
								(byte) 0, 31);
					}
					data[idx][4]++;
					if (data[idx][4] >= 5) {
						data[idx][7] = 2;
					}
					break;
				case 2:
					for (int idx2 = 0; idx2 < data[idx][5]; idx2++) {
						ImageEffects.addClippedImageEffect(45, data[idx][0] + idx2 * 24, data[idx][1], 48, 5, 24, 35, 36,
								(byte) 0, 31);
					}
					data[idx][4]++;
					if (data[idx][4] >= 5) {
						data[idx][7] = 0;
					}
					break;
				}
				break;
			// Column 10 holds the pose passed to drawBoss. State 0 alternates poses 0 and 1 every
			// 5 counts and flips direction at the anchor or 150 px from it without moving x; at
			// count 20 it enters state 1. State 1 flashes at count 1, and at count 3 it fires four
			// kind 7 projectiles moving 8 px left per frame with vertical speeds 8, 4, -8 and -4.
			// Because those speeds are subtracted, two projectiles rise and two fall.
			case 12:
				switch (data[idx][7]) {
				case 0:

					byte[] sequence = {0, 0, 0, 0, 0, 1, 1, 1, 1, 1, 0, 0, 0, 0, 0, 1, 1, 1, 1, 1};
					data[idx][10] = sequence[data[idx][4] % sequence.length];
					if (data[idx][0] < data[idx][8] && data[idx][5] == 0)
						data[idx][5] = 1;
					else if (Math.abs(data[idx][0] - data[idx][8]) > 150 && data[idx][5] == 1)
						data[idx][5] = 0;
					if (data[idx][4] == sequence.length) {
						data[idx][7] = 1;
						data[idx][4] = 0;
					}
					data[idx][4]++;
					break;
				case 1:
					sequence = new byte[]{0, 0, 1, 1};
					data[idx][10] = sequence[data[idx][4] % sequence.length];
					if (data[idx][4] == sequence.length) {
						data[idx][7] = 0;
						data[idx][4] = 0;
					}
					if (data[idx][4] == 1) {
						addEffect(data[idx][0] + 34, data[idx][1] - 38, 6, 0);
					} else if (data[idx][4] == 3) {
						addProjectile(data[idx][0] + 34, data[idx][1] - 38, 7, true, 8, 10, 8, 0, 8);
						addProjectile(data[idx][0] + 34, data[idx][1] - 38, 7, true, 8, 10, 8, 0, 4);
						addProjectile(data[idx][0] + 34, data[idx][1] - 38, 7, true, 8, 10, 8, 0, -8);
						addProjectile(data[idx][0] + 34, data[idx][1] - 38, 7, true, 8, 10, 8, 0, -4);
					}
					data[idx][4]++;
					break;
				// Hit reaction: four effects at part positions on the first frame, then back to
				// state 1 at count 3.
				case 2:
					sequence = new byte[]{2, 2, 2};
					data[idx][10] = sequence[data[idx][4] % sequence.length];
					if (data[idx][4] == 0) {
						addEffect(data[idx][0] + 17, data[idx][1] - 5, 0, 0);
						addEffect(data[idx][0] + 73, data[idx][1] - 57, 0, 0);
						addEffect(data[idx][0] + 73, data[idx][1] - 10, 0, 0);
						addEffect(data[idx][0] + 51, data[idx][1] - 32, 0, 0);
					}
					if (data[idx][4] == sequence.length) {
						data[idx][7] = 1;
						data[idx][4] = 0;
					}
					data[idx][4]++;
					break;
				// Defeat bursts at the same four points; at count 6 it enters state 4, which
				// checkStageAdvance waits for.
				case 3:
					sequence = new byte[]{2, 2, 2, 2, 2, 2};
					data[idx][10] = sequence[data[idx][4] % sequence.length];
					if (data[idx][4] == 0) {
						addEffect(data[idx][0] + 17, data[idx][1] - 5, 3, 0);
						addEffect(data[idx][0] + 73, data[idx][1] - 57, 3, 0);
						addEffect(data[idx][0] + 73, data[idx][1] - 10, 3, 0);
						addEffect(data[idx][0] + 51, data[idx][1] - 32, 3, 0);
					}
					if (data[idx][4] == sequence.length) {
						data[idx][7] = 4;
						data[idx][4] = 0;
					}
					data[idx][4]++;
					break;
				}
				// Drawn in every state, including 4, and mirrored when column 5 is 0.
				drawBoss(data[idx][0], data[idx][1], data[idx][10], (data[idx][5] == 0));
				break;
			// Same three-frame strip scheme as kind 11, drawn from image 46.
			case 13:
				switch (data[idx][7]) {
				case 0:
					for (int idx2 = 0; idx2 < data[idx][5]; idx2++) {
						ImageEffects.addClippedImageEffect(46, data[idx][0] + idx2 * 24, data[idx][1], 0, 0, 24, 13, 36,
								(byte) 0, 21);
					}
					data[idx][4]++;
					if (data[idx][4] >= 5) {
						data[idx][7] = 1;
					}
					break;
				case 1:
					for (int idx2 = 0; idx2 < data[idx][5]; idx2++) {
						ImageEffects.addClippedImageEffect(46, data[idx][0] + idx2 * 24, data[idx][1], 24, 1, 24, 12, 36,
								(byte) 0, 21);
					}
					data[idx][4]++;
					if (data[idx][4] >= 5) {
						data[idx][7] = 2;
					}
					break;
				case 2:
					for (int idx2 = 0; idx2 < data[idx][5]; idx2++) {
						ImageEffects.addClippedImageEffect(46, data[idx][0] + idx2 * 24, data[idx][1], 48, 1, 24, 12, 36,
								(byte) 0, 21);
					}
					data[idx][4]++;
					if (data[idx][4] >= 5) {
						data[idx][7] = 0;
					}
					break;
				}

				break;
			}
		}
	}

	final void drawLayer(int[][] data) {
		if (data == null)
			return;
		for (int idx = 0; idx < data.length; idx++) {

		}
	}

	final void scanEntries(int[][] data) {
		if (data == null)
			return;
		for (int idx = 0; idx < data.length; idx++) {
			switch (data[idx][11]) {

			}
		}
	}

	final void drawSwitchZones(int[][] data) {
		if (data == null)
			return;
		for (int idx = 0; idx < data.length; idx++) {
		}
	}

	/**
	 * Resets the HUD and timers to a full start (energy 5, bars 4), empties the effect and
	 * projectile lists and the image caches, then requests the background images for the current
	 * stage. effects is static, so this also clears effects left from the previous stage.
	 */
	public void resetStage() {
		phaseTimer = 0;
		energyLevel = 5;
		hitsLeft = 4;
		subState = 0;
		pauseTimer = 0;
		animTimer = 0;
		delayTimer = 0;
		animState = 0;
		failedFrames = 0;
		effects.removeAllElements();
		projectiles.removeAllElements();
		ImageEffects.resetCaches();
		switch (stage) {
		case 0:
		case 1:
		case 2:
			ImageEffects.getImage(0);
			break;
		case 3:
		case 4:
			ImageEffects.getImage(1);
			break;
		case 5:
			ImageEffects.getImage(1);
			ImageEffects.getImage(8);
			ImageEffects.getImage(41);
			break;
		case 6:
			ImageEffects.getImage(1);
			ImageEffects.getImage(7);
			break;
		}
		MainGameCanvas.framesPlayed = 0;
		timeLimit = 100;
	}

	/**
	 * Loads the current stage's map, then requests the images used by the entities and pickups.
	 */
	public void loadStageAssets() {
		viewport.loadMap(stage);
		ImageEffects.getImage(26);
		ImageEffects.getImage(27);
		ImageEffects.getImage(28);
		ImageEffects.getImage(29);
		ImageEffects.getImage(32);
		ImageEffects.getImage(33);
		ImageEffects.getImage(39);
		ImageEffects.getImage(46);
		ImageEffects.getImage(43);
		ImageEffects.getImage(44);
	}

	/**
	 * Lets the player load stage-specific assets, then requests the HUD and effect images.
	 */
	public void loadPlayerAssets() {
		player.loadAssets(stage);
		ImageEffects.getImage(14);
		ImageEffects.getImage(15);
		ImageEffects.getImage(17);
		ImageEffects.getImage(18);
		ImageEffects.getImage(19);
		ImageEffects.getImage(11);
		ImageEffects.getImage(37);
	}

	/**
	 * Rebuilds the stage tables through loadStage, which resets all entity progress, then requests
	 * more images.
	 */
	public void loadLevelAssets() {
		loadStage(stage);
		ImageEffects.getImage(33);
		ImageEffects.getImage(42);
		ImageEffects.getImage(8);
		ImageEffects.getImage(36);
		ImageEffects.getImage(38);
		ImageEffects.getImage(3);
		ImageEffects.getImage(13);
	}

	/**
	 * Places the player and moves the camera straight to the player's horizontal centre before
	 * requesting images.
	 */
	public void spawnPlayer() {
		player.spawn();
		viewport.scrollTo(player.posX + player.width / 2, player.posY, player.facingLeft);
		ImageEffects.getImage(45);
		ImageEffects.getImage(4);
		ImageEffects.getImage(5);
		ImageEffects.getImage(34);
		ImageEffects.getImage(16);
		ImageEffects.getImage(24);
		ImageEffects.getImage(25);
		ImageEffects.getImage(30);
		ImageEffects.getImage(31);
		ImageEffects.getImage(32);
	}

	/**
	 * Plays each effect one frame per call and removes it after its last frame. Each kind sets its
	 * image, frame rectangles and per-frame offsets. The offsets are added to the stored position,
	 * so kinds 9-13 rise 10 px per frame (120 px over 12 frames) and kind 5 sinks 5 px per frame.
	 * The kind must match a case, because the tables are read without a check. Backward iteration
	 * keeps removals from skipping entries.
	 */
	public static void drawEffects(Graphics g) {
		for (int idx = effects.size() - 1; idx >= 0; idx--) {
			int[] effect = (int[]) effects.elementAt(idx);
			int imgId = -1;
			byte[] frameIdx = null;
			short[][] frameRects = null;
			byte[] vertOff = null;
			byte[] horizOff = null;
			byte[] mirrorOff = null;
			switch (effect[3]) {
			case 0:

				frameRects = new short[][]{{0, 0, 15, 15}, {71, 0, 43, 45}};
				frameIdx = new byte[]{0, 1};
				vertOff = new byte[]{0, 0};
				horizOff = new byte[]{0, 0};
				mirrorOff = new byte[]{0, 0};
				imgId = 13;
				break;
			case 2:

				frameRects = new short[][]{{4, 26, 18, 9}, {1, 35, 26, 16}, {27, 28, 33, 20}, {60, 27, 29, 25},
						{89, 25, 29, 29}, {118, 25, 29, 29}};
				frameIdx = new byte[]{0, 1, 2, 3, 4, 5};
				vertOff = new byte[]{0, 0, 0, 0, 0, 0};
				horizOff = new byte[]{0, 0, 0, 0, 0, 0};
				mirrorOff = new byte[]{0, 0, 0, 0, 0, 0};
				imgId = 30;
				break;
			case 3:

				frameRects = new short[][]{{0, 0, 15, 15}, {15, 0, 24, 23}, {39, 0, 32, 33}, {71, 0, 43, 45},
						{0, 33, 45, 47}, {45, 45, 46, 45}};
				frameIdx = new byte[]{0, 1, 2, 3, 4, 5};
				vertOff = new byte[]{0, 0, 0, 0, 0, 0};
				horizOff = new byte[]{0, 0, 0, 0, 0, 0};
				mirrorOff = new byte[]{0, 0, 0, 0, 0, 0};
				imgId = 13;
				break;
			case 5:

				frameRects = new short[][]{{0, 0, 11, 10}, {0, 10, 11, 9}, {0, 19, 10, 9}};
				frameIdx = new byte[]{0, 0, 1, 1, 2, 2};
				vertOff = new byte[]{5, 5, 5, 5, 5, 5};
				horizOff = new byte[]{0, 0, 0, 0, 0, 0};
				mirrorOff = new byte[]{0, 0, 0, 0, 0, 0};
				imgId = 19;
				break;
			case 6:

				frameRects = new short[][]{{46, 0, 38, 24}, {84, 0, 46, 29}};
				frameIdx = new byte[]{0, 1};
				vertOff = new byte[]{0, 0};
				horizOff = new byte[]{0, 0};
				mirrorOff = new byte[]{0, 0};
				imgId = 7;
				break;
			case 9:

				frameRects = new short[][]{{0, 0, 22, 32}};
				frameIdx = new byte[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
				vertOff = new byte[]{-10, -10, -10, -10, -10, -10, -10, -10, -10, -10, -10, -10};
				horizOff = new byte[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
				mirrorOff = new byte[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
				imgId = 25;
				break;
			case 10:

				frameRects = new short[][]{{0, 0, 22, 32}};
				frameIdx = new byte[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
				vertOff = new byte[]{-10, -10, -10, -10, -10, -10, -10, -10, -10, -10, -10, -10};
				horizOff = new byte[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
				mirrorOff = new byte[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
				imgId = 27;
				break;

			case 11:

				frameRects = new short[][]{{0, 0, 22, 32}};
				frameIdx = new byte[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
				vertOff = new byte[]{-10, -10, -10, -10, -10, -10, -10, -10, -10, -10, -10, -10};
				horizOff = new byte[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
				mirrorOff = new byte[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
				imgId = 29;
				break;
			case 12:

				frameRects = new short[][]{{0, 0, 26, 32}};
				frameIdx = new byte[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
				vertOff = new byte[]{-10, -10, -10, -10, -10, -10, -10, -10, -10, -10, -10, -10};
				horizOff = new byte[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
				mirrorOff = new byte[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
				imgId = 31;
				break;

			case 13:

				frameRects = new short[][]{{0, 0, 26, 32}};
				frameIdx = new byte[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
				vertOff = new byte[]{-10, -10, -10, -10, -10, -10, -10, -10, -10, -10, -10, -10};
				horizOff = new byte[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
				mirrorOff = new byte[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
				imgId = 33;
				break;
			}
			// The frame number in column 2 selects the offset and rectangle; mirrored effects use
			// the mirror offsets and the flip flag.
			ImageEffects.addShortImageEffect(imgId, effect[0] += (effect[4] == 1) ? mirrorOff[effect[2]] : horizOff[
					effect[2]], effect[1] += vertOff[effect[2]], frameRects[frameIdx[effect[2]]], 36,
					(effect[4] == 1) ? (byte) 1 : (byte) 0, (effect[3] == 2) ? 31 : 29);
			effect[2]++;
			if (effect[2] == frameIdx.length) {
				effects.removeElementAt(idx);
			}
		}
	}

	/**
	 * Linear scan for any effect of the given kind.
	 */
	public static final boolean hasEffect(int kind) {
		for (int idx = 0; idx < effects.size(); idx++) {
			int[] effect = (int[]) effects.elementAt(idx);
			if (effect[3] == kind)
				return true;
		}
		return false;
	}

	/**
	 * New effects start at frame 0; mirrored is 1 for a flipped sprite.
	 */
	public static final void addEffect(int x, int y, int kind, int mirrored) {
		effects.addElement(new int[]{x, y, 0, kind, mirrored});
	}

	/**
	 * Row layout: {x, y, kind, direction sign, velX, hit width, hit height, frame, velY}.
	 * Velocities are subtracted on each update, so a positive velX moves left and a positive velY
	 * moves up. mirrored is stored as -1 and is used only as a flip flag when drawing.
	 */
	public void addProjectile(int x, int y, int kind, boolean mirrored, int velX, int hitWidth, int hitHeight, int frame, int
			velY) {
		int[] item = new int[9];
		item[0] = x;
		item[1] = y;
		item[2] = kind;
		item[3] = mirrored ? -1 : 1;
		item[4] = velX;
		item[5] = hitWidth;
		item[6] = hitHeight;
		item[7] = frame;
		item[8] = velY;
		projectiles.addElement(item);
	}

	/**
	 * Queues each projectile sprite: kind 7 changes frame every two counts, and kinds 24 and 26
	 * draw one clip, flipped when the sign is -1.
	 */
	public void drawProjectiles() {
		byte[] frameIdx = null;
		byte[][] frameRects = null;
		for (int idx = projectiles.size() - 1; idx >= 0; idx--) {
			int[] item = (int[]) projectiles.elementAt(idx);
			switch (item[2]) {
			case 7:
				frameRects = new byte[][]{{0, 0, 21, 19}, {21, 0, 25, 25}};
				frameIdx = new byte[]{0, 0, 1, 1};
				ImageEffects.addByteImageEffect(7, item[0], item[1], frameRects[frameIdx[item[7] % frameIdx.length]],
						36, (byte) 0, 29);
				break;
			case 24:
				ImageEffects.addClippedImageEffect(24, item[0], item[1], 0, 32, 10, 8, 36,
						(item[3] == 1) ? (byte) 0 : (byte) 1, 29);
				break;
			case 26:
				ImageEffects.addClippedImageEffect(26, item[0], item[1], 0, 46, 18, 7, 36,
						(item[3] == 1) ? (byte) 0 : (byte) 1, 29);
				break;
			}
		}
	}

	/**
	 * Moves each projectile by kind: kind 7 uses both velocities, kind 24 also falls 8 px per
	 * frame, and kind 26 moves only sideways. Backward iteration keeps removals from skipping
	 * rows.
	 */
	public void updateProjectiles() {
		for (int idx = projectiles.size() - 1; idx >= 0; idx--) {
			int[] item = (int[]) projectiles.elementAt(idx);
			switch (item[2]) {
			case 7:
				item[0] -= item[4];
				item[1] -= item[8];
				item[7]++;
				break;
			case 24:
				item[0] -= item[4];
				item[1] += 8;
				item[7]++;
				break;
			case 26:
				item[0] -= item[4];
				item[7]++;
				break;
			}
			// keep only projectiles inside the visible 240px wide strip and not hitting a solid tile
			if (item[0] < TileMap.scrollX + TileMap.viewWidth && item[0] > TileMap.scrollX) {
				if (!viewport.isWalkable(item[0], item[1])) {
					projectiles.removeElementAt(idx);
				}
			} else {
				projectiles.removeElementAt(idx);
			}
		}
	}

	// Draws the boss from its parts; each group entry is {part, x, y, mirrored x, flip}.
	private void drawBoss(int x, int y, int pose, boolean mirrored) {
		int[] group = null;

		switch (pose) {
		case 0:
			group = new int[]{0, 59, -57, 9, 0, 3, 48, -29, 6, 0, 7, 53, 0, 28, 0, 11, 105, -21, 19, 0, 12, 105,
					0, 1, 0, 10, 132, 0, 0, 0, 21, 35, 0, 89, 0, 15, 24, 0, 98, 0, 14, 21, -8, 108, 0, 18, 25, -8, 107, 0,
					20, 30, -8, 92, 0, 19, 26, -8, 103, 0, 17, 41, -24, 88, 0, 16, 0, -9, 112, 0, 5, 42, -30, 85, 0,};
			break;
		case 1:
			group = new int[]{1, 55, -58, 10, 0, 4, 43, -28, 5, 0, 5, 37, -30, 85, 0, 7, 48, 0, 28, 0, 11,
					100, -21, 19, 0, 12, 100, 0, 1, 0, 10, 127, 0, 0, 0, 13, 21, 0, 83, 0, 22, 0, -6, 91, 0, 23, 25, -22,
					89, 0};
			break;
		case 2:
			group = new int[]{2, 40, -55, 8, 0, 9, 79, -29, 7, 0, 6, 40, -29, 46, 0, 8, 39, 0, 14, 0, 12, 98,
					0, 1, 0, 10, 125, 0, 0, 0, 22, 0, 0, 89, 0, 23, 25, -16, 87, 0};
			break;
		}

		// Draws each entry as image 800 plus the part, using that part's frameSizes width and
		// height. For example, pose 0's first entry {0, 59, -57, 9, 0} draws part 0 (65x43) at
		// x+59, y-57, or at x+9 with the flip bit set when mirrored.
		for (int idx = 0; idx < group.length; idx += 5) {
			ImageEffects.addClippedImageEffect(800 + group[idx], x + group[idx + (!mirrored ? 1 : 3)], y + group[idx +
					2], 0, 0, frameSizes[group[idx]][2], frameSizes[group[idx]][3], 36, (mirrored) ? (byte) (group[idx
					+ 4] ^ 1) : (byte) group[idx + 4], 22);
		}
	}

	/**
	 * With sound on, closes the current track, replaces it with a new MusicPlayer for stage + 1
	 * and starts it; with sound off it only closes the track. canvas.music must be non-null on
	 * both paths.
	 */
	public void updateSound() {
		if (!MainGameCanvas.soundOff) {

			canvas.music.closeCurrent();

			canvas.music = null;

			canvas.music = new MusicPlayer(stage + 1);

			canvas.music.play();
		} else {

			canvas.music.closeCurrent();
		}

	}

	/**
	 * RC4 indices saved between rc4Crypt calls, so one keystream can span several calls.
	 */
	private int rc4I = 0;

	private int rc4J = 0;

	/**
	 * Bytes of an unfinished 64-byte SHA-1 block; bufferLen counts them.
	 */
	private byte[] blockBuffer;

	private int bufferLen;

	/**
	 * Bits processed so far; shaBlock adds 512 per block, and shaFinish adds the buffered bits.
	 */
	private long byteCount;

	/**
	 * The 80-word SHA-1 message schedule, reused for every block.
	 */
	private int wordSchedule[];

	/**
	 * Standard RC4 key schedule: fills the box with 0-255 and swaps entries using the key bytes,
	 * cycling through the key, then resets both indices.
	 */
	private void rc4Init(byte[] key) {
		for (int idx = 0; idx < 256; ++idx) {
			rc4Box[idx] = (byte) idx;
		}
		int j = 0;
		for (int i = 0; i < 256; ++i) {
			j = j + rc4Box[i] + key[i % key.length] & 0xff;
			byte b = rc4Box[i];
			rc4Box[i] = rc4Box[j];
			rc4Box[j] = b;
		}
		rc4I = 0;
		rc4J = 0;
	}

	/**
	 * Folds the bytes from last to first as i = i * 147 XOR byte, starting at 0x93, with int
	 * overflow wrapping.
	 */
	private static final int hashString(String s) {
		byte[] bytes = s.getBytes();
		int i = 0x93;
		try {
			for (int j = bytes.length; j > 0;) {
				--j;
				i = i * 147 ^ bytes[j];
			}

		} catch (Exception localException) {
		}
		return i;
	}

	/**
	 * Returns the clock only after the splash thread has set authorized; before that it returns 0.
	 */
	public static long currentTime() {
		if (authorized >= 1)
			return System.currentTimeMillis();
		return 0L;

	}

	/**
	 * Returns null before authorization. After it, loads through the given class, or through
	 * String's class with a leading slash added so that the name is absolute.
	 */
	public static InputStream openResource(Class class1, String filename) {

		if (authorized >= 1) {
			if (class1 != null)
				return class1.getResourceAsStream(filename);
			if (!filename.startsWith("/"))
				filename = "/" + filename;
			return "".getClass().getResourceAsStream(filename);
		}
		return null;

	}

	/**
	 * Reverses a character mask: each char is lowered by 1 and then XORed with its position, and
	 * the length stays the same.
	 */
	private String decodeString(String s) {
		char ac[] = new char[s.length()];
		s.getChars(0, s.length(), ac, 0);
		int c = 0;
		for (int i = 0; i < ac.length; i++)
			ac[i] = (char) (ac[i] - 1 ^ c++);

		return new String(ac);
	}

	/**
	 * Standard RC4 output: XORs len bytes of src with the keystream into dst, continuing from the
	 * state saved in rc4I, rc4J and the box.
	 */
	private void rc4Crypt(byte[] src, int srcOfs, byte[] dst, int dstOfs, int len) {
		int i = rc4I;
		int j = rc4J;
		for (int k = 0; k < len; k++) {
			i = i + 1 & 0xff;
			j = j + rc4Box[i] & 0xff;
			byte b = rc4Box[i];
			rc4Box[i] = rc4Box[j];
			rc4Box[j] = b;
			dst[dstOfs + k] = (byte) (src[srcOfs + k] ^ rc4Box[rc4Box[i] + rc4Box[j] & 0xff]);
		}

		rc4I = i;
		rc4J = j;
	}

	/**
	 * SHA-1 chaining words; shaFinish writes them big-endian as the 20-byte digest.
	 */
	private int hash0;

	private int hash1;

	private int hash2;

	private int hash3;

	private int hash4;

	/**
	 * Starts a new SHA-1 run with the standard initial words, zero counters and fresh buffers. It
	 * must run before each sequence of shaUpdate calls, because shaFinish releases the buffers.
	 */
	private final void shaInit() {
		hash0 = 0x67452301;
		hash1 = 0xefcdab89;
		hash2 = 0x98badcfe;
		hash3 = 0x10325476;
		hash4 = 0;
		byteCount = 0L;
		bufferLen = 0;
		hash4 = 0xc3d2e1f0;
		blockBuffer = new byte[64];
		wordSchedule = new int[80];
	}

	/**
	 * Big-endian store of one int at idx to idx + 3.
	 */
	private static void writeInt(byte[] ab, int idx, int i) {
		ab[idx] = (byte) (i >>> 24);
		ab[idx + 1] = (byte) (i >>> 16);
		ab[idx + 2] = (byte) (i >>> 8);
		ab[idx + 3] = (byte) i;
	}

	/**
	 * Standard SHA-1 compression of the 64-byte block at idx: expands 16 big-endian words to 80,
	 * runs four stages of 20 rounds and adds the result into the chaining words.
	 */
	private void shaBlock(byte ab[], int idx) {
		int ai[] = wordSchedule;
		int idx1 = 0;
		while (idx1 < 16) {
			ai[idx1] = ab[idx] << 24 | (ab[idx + 1] & 0xff) << 16 | (ab[idx + 2] & 0xff) << 8 | ab[idx + 3] & 0xff;
			idx1++;
			idx += 4;
		}
		for (idx1 = 16; idx1 < 80; idx1++) {
			int i = ai[idx1 - 3] ^ ai[idx1 - 8] ^ ai[idx1 - 14] ^ ai[idx1 - 16];
			ai[idx1] = i << 1 | i >>> 31;
		}

		int j = hash0;
		int k = hash1;
		int l = hash2;
		int i1 = hash3;
		int j1 = hash4;
		for (idx1 = 0; idx1 < 20; idx1++) {
			int k1 = (j << 5 | j >>> 27) + (k & l | ~k & i1) + j1 + ai[idx1] + 0x5a827999;
			j1 = i1;
			i1 = l;
			l = k << 30 | k >>> 2;
			k = j;
			j = k1;
		}

		for (; idx1 < 40; idx1++) {
			int l1 = (j << 5 | j >>> 27) + (k ^ l ^ i1) + j1 + ai[idx1] + 0x6ed9eba1;
			j1 = i1;
			i1 = l;
			l = k << 30 | k >>> 2;
			k = j;
			j = l1;
		}

		for (; idx1 < 60; idx1++) {
			int i2 = (j << 5 | j >>> 27) + (k & l | k & i1 | l & i1) + j1 + ai[idx1] + 0x8f1bbcdc;
			j1 = i1;
			i1 = l;
			l = k << 30 | k >>> 2;
			k = j;
			j = i2;
		}

		for (; idx1 < 80; idx1++) {
			int j2 = (j << 5 | j >>> 27) + (k ^ l ^ i1) + j1 + ai[idx1] + 0xca62c1d6;
			j1 = i1;
			i1 = l;
			l = k << 30 | k >>> 2;
			k = j;
			j = j2;
		}

		hash0 += j;
		hash1 += k;
		hash2 += l;
		hash3 += i1;
		hash4 += j1;
		byteCount += 512L;
	}

	/**
	 * Pads as SHA-1 requires: a 0x80 byte, zeros, and the 64-bit bit length in the last 8 bytes;
	 * if more than 56 bytes are used after the 0x80, an extra block is compressed first. For
	 * example, 10 buffered bytes after one full block give 512 + 80 = 592 bits. The buffers are
	 * then released, so a repeat call only rewrites the digest.
	 */
	private final void shaFinish(byte ab[], int idx) {
		byte ab1[] = blockBuffer;
		if (ab1 != null) {
			int i = bufferLen;
			long l = byteCount + (i << 3);
			ab1[i++] = -128;
			if (i > 56) {
				for (; i < 64; i++)
					ab1[i] = 0;

				shaBlock(ab1, 0);
				i = 0;
			}
			for (; i < 56; i++)
				ab1[i] = 0;

			writeInt(ab1, 56, (int) (l >> 32));
			writeInt(ab1, 60, (int) l);
			shaBlock(ab1, 0);
			blockBuffer = null;
			wordSchedule = null;
		}
		writeInt(ab, idx, hash0);
		writeInt(ab, idx + 4, hash1);
		writeInt(ab, idx + 8, hash2);
		writeInt(ab, idx + 12, hash3);
		writeInt(ab, idx + 16, hash4);
	}

	/**
	 * Finishes the current run and returns its 20-byte digest in a new array.
	 */
	private final byte[] shaDigest() {
		byte ab[] = new byte[20];
		shaFinish(ab, 0);
		return ab;
	}

	/**
	 * Completes a partly filled block first, compresses whole 64-byte blocks straight from the
	 * input and buffers the rest. For example, with 60 bytes buffered and 70 new ones, 4 complete
	 * the block, 64 are compressed directly and 2 stay buffered.
	 */
	private final void shaUpdate(byte ab[], int idx, int i) {
		if (bufferLen > 0) {
			int j = 64 - bufferLen;
			if (i >= j) {
				System.arraycopy(ab, idx, blockBuffer, bufferLen, j);
				shaBlock(blockBuffer, 0);
				bufferLen = 0;
				idx += j;
				i -= j;
			}
		}
		for (; i >= 64; i -= 64) {
			shaBlock(ab, idx);
			idx += 64;
		}

		System.arraycopy(ab, idx, blockBuffer, bufferLen, i);
		bufferLen += i;
	}

	/**
	 * Returns the current Displayable only after authorization; returns null before it or when
	 * nothing is shown.
	 */
	public static Displayable currentDisplayable() {
		if (Display.getDisplay(midlet).getCurrent() == null)
			return null;
		else
			return authorized < 1 ? null : Display.getDisplay(midlet).getCurrent();
	}

	/**
	 * Raises the static counter that currentTime, openResource, currentDisplayable and paint
	 * check.
	 */
	private void markAuthorized() {
		authorized++;
	}

	/**
	 * Big-endian read of four bytes as one int.
	 */
	private static int readInt(byte[] ab, int idx) {
		return (ab[idx] & 0xff) << 24 | (ab[idx + 1] & 0xff) << 16 | (ab[idx + 2] & 0xff) << 8 | ab[idx + 3] & 0xff;
	}

	// Blob layout: 8-byte header, then RC4 (keyed by SHA-1 of header and key) over payload and a SHA-1 trailer.
	private byte[] decryptData(byte[] desKey, byte[] encrypted) {
		// Rejects blobs shorter than 36 bytes (an 8-byte header, an 8-byte prefix and a 20-byte
		// trailer) or with the wrong first byte.
		int dataLen = encrypted.length;
		byte[] decrypted = null;
		if (dataLen < 36 || encrypted[0] != magic)
			throw new IllegalArgumentException();
		// The RC4 key is the SHA-1 of header bytes 1-7 followed by the supplied key.
		shaInit();
		shaUpdate(encrypted, 1, 7);
		shaUpdate(desKey, 0, desKey.length);
		rc4Init(shaDigest());
		decrypted = new byte[dataLen - 8];
		rc4Crypt(encrypted, 8, decrypted, 0, dataLen - 8);
		// Integrity check: the SHA-1 of the full 8-byte header plus the decrypted bytes before the
		// trailer must equal the trailer. For a 100-byte blob, 92 bytes are decrypted, bytes 0-71
		// are hashed and bytes 72-91 are compared.
		shaInit();
		shaUpdate(encrypted, 0, 8);
		shaUpdate(decrypted, 0, dataLen - 28);
		byte[] shaHash = shaDigest();
		for (int i = 0; i < 20; i++)
			if (shaHash[i] != decrypted[dataLen - 28 + i])
				throw new IllegalArgumentException();

		// The decrypted prefix holds the result length and then a word that must be -1; the
		// payload after the prefix is dataLen - 36 bytes long.
		int resultLen = readInt(decrypted, 0);
		if (readInt(decrypted, 4) != -1) {
			throw new IllegalArgumentException();
		} else {
			byte result[] = new byte[resultLen];
			System.arraycopy(decrypted, 8, result, 0, dataLen - 36);
			return result;
		}
	}

	/**
	 * RC4 permutation box shared by rc4Init and rc4Crypt.
	 */
	private byte rc4Box[] = new byte[256];

	/**
	 * Expected first byte of the encrypted blob.
	 */
	private byte magic = 2;

	/**
	 * Decrypts the static blob, turns its first 20 big-endian ints (80 bytes) into decimal strings
	 * in decodedStrings, and decodes the rest as the splash image. The blob reference is released
	 * afterwards. Any failure, including a null decrypt result, ends the MIDlet.
	 */
	private void initStrings() {
		try {
			data = loadData();
			int idx = 0;
			for (int i = 0; i < decodedStrings.length; i++) {
				decodedStrings[i] = "" + (((data[idx] & 0xff) << 24) | ((data[idx + 1] & 0xff) << 16)
						| ((data[idx + 2] & 0xff) << 8) | (data[idx + 3] & 0xff));
				idx += 4;
			}

			splash = Image.createImage(data, 80, data.length - 80);
			data = null;
			if (splash == null)
				midlet.notifyDestroyed();
		} catch (Exception localException) {
			data = null;
			midlet.notifyDestroyed();
		}
	}

	/**
	 * Draws outlined text: black copies one pixel up, left, right and down, then white on top.
	 */
	private static final void drawEffect(Graphics g, String text, int x, int y) {
		g.setColor(0x000000);
		g.drawString(text, x, y - 1, Graphics.TOP | Graphics.LEFT);
		g.drawString(text, x - 1, y, Graphics.TOP | Graphics.LEFT);
		g.drawString(text, x + 1, y, Graphics.TOP | Graphics.LEFT);
		g.drawString(text, x, y + 1, Graphics.TOP | Graphics.LEFT);
		g.setColor(0xFFFFFF);
		g.drawString(text, x, y, Graphics.TOP | Graphics.LEFT);
	}

	/**
	 * Hands control to the MIDlet, which must be a GameMIDlet: initGame first, then resumeGame.
	 */
	public void launchGame() throws Exception {
		((GameMIDlet) midlet).initGame();
		((GameMIDlet) midlet).resumeGame();

	}

	private void tick() {
	}

	/**
	 * Target frame length in milliseconds for the splash loop.
	 */
	private int frameMillis;

	private Image splash;

	private int decodeIndex = 0;

	/**
	 * Splash time in ms counted by run; 2048 at 64 ms per frame is 32 shown frames.
	 */
	private long runLimit;

	/**
	 * Splash time counted so far; it is static and is also subtracted in the verifyGuard checks.
	 */
	private static long elapsed = 0L;

	/**
	 * Set by the splash constructor and used for display access and launching.
	 */
	private static MIDlet midlet;

	/**
	 * Zero until the splash finishes; it gates the clock, resource, display and paint behaviour.
	 */
	private static int authorized = 0;

	/**
	 * Twenty entries filled from the blob, then passed once each through decodeString by paint.
	 */
	private static String[] decodedStrings = new String[20];

	/**
	 * Encrypted blob set in the static initializer; loadData decrypts it and initStrings releases
	 * it.
	 */
	private static byte[] data;

	/**
	 * Constants compared by the verifyGuard methods.
	 */
	private static int guardValue0 = 1955452754;

	private static long guardValue1 = -1757983097;

	private static int guardValue2 = -1256792633;

	private static long guardValue3 = 1402502940;

	private static int guardValue4 = 3172581;

	private static long guardValue5 = -106482985;

	private static int guardValue6 = 318171201;

	private static long guardValue7 = -779149751;

	private static int guardValue8 = -2125584492;

	private static long guardValue9 = -1480140048;

	private static int guardValue10 = -1484669029;

	private static long guardValue11 = 815846602;

	private static int guardValue12 = -745015639;

	private static long guardValue13 = -1938690742;

	private static int guardValue14 = -126577053;

	private static long guardValue15 = 456141970;

	private static int guardValue16 = 1333439271;

	private static long guardValue17 = 285017570;

	private static int guardValue18 = -1671684058;

	private static long guardValue19 = 911820069;

	/**
	 * Splash constructor: sets 64 ms frames and a 2048 ms limit, stores the MIDlet statically,
	 * decrypts the splash and shows this canvas full screen. run starts separately through start2.
	 */
	public GameCanvas(MIDlet midlet) {
		frameMillis = 64;
		runLimit = 2048L;
		elapsed = 0L;
		this.midlet = midlet;
		initStrings();
		setFullScreenMode(true);
		Display.getDisplay(midlet).setCurrent(this);
	}

	// Shows the splash until runLimit ms have passed, then starts the game.
	public void run() {
		// Time advances only while the canvas is shown, and each shown frame adds exactly
		// frameMillis whether or not it ran late, so the splash lasts a fixed number of frames.
		while (elapsed < runLimit) {
			if (isShown()) {
				long frameStart = System.currentTimeMillis();
				tick();
				repaint();
				serviceRepaints();
				int elapsedTime = (int) (System.currentTimeMillis() - frameStart);
				if (elapsedTime < frameMillis) {
					try {
						Thread.sleep(frameMillis - elapsedTime);
					} catch (Exception localException1) {
					}
					elapsed += frameMillis;
				} else {
					elapsed += frameMillis;
				}
			}
		}
		// Authorization happens only after the loop, and then the game starts; exceptions from
		// launching are dropped.
		markAuthorized();
		try {
			launchGame();
		} catch (Exception localException) {
		}
	}

	/**
	 * Runs the splash loop on a new thread.
	 */
	public void start2() {
		new Thread(this).start();
	}

	/**
	 * Before authorization, each paint decodes one more decodedStrings entry until all 20 are
	 * done, clears to black and centres the splash. After authorization it draws nothing.
	 */
	public void paint(Graphics g) {
		if (authorized < 1) {
			if (decodeIndex < 20) {
				decodedStrings[decodeIndex] = decodeString(decodedStrings[decodeIndex]);
				decodeIndex++;
			}
			g.setColor(0x000000);
			g.fillRect(0, 0, getWidth(), getHeight());
			g.setColor(0xFFFFFF);
			if (splash != null) {
				g.drawImage(splash, getWidth() / 2, getHeight() / 2, Graphics.VCENTER | Graphics.HCENTER);
			}
			return;
		}
	}

	/**
	 * Builds a 16-byte key from the bytes of two decoded 8-character literals and decrypts the
	 * static blob with it; each literal must yield at least 8 bytes. Any exception yields null.
	 */
	private byte[] loadData() {
		try {
			byte[] desKey = new byte[16];
			byte[] keyPart = decodeString("c648737b").getBytes();
			System.arraycopy(keyPart, 0, desKey, 0, 8);
			keyPart = decodeString("7cd2h5e@").getBytes();
			System.arraycopy(keyPart, 0, desKey, 8, 8);
			return decryptData(desKey, data);
		} catch (Exception localException) {
			return null;
		}
	}

	/**
	 * Returns true when the stored constant differs from the hash of decoded entry 9 minus
	 * elapsed.
	 */
	public static boolean verifyGuard9() {
		return guardValue9 != hashString(decodedStrings[9]) - elapsed;
	}

	/**
	 * Same comparison for entry 8.
	 */
	public static boolean verifyGuard8() {
		return guardValue8 != hashString(decodedStrings[8]) - elapsed;
	}

	/**
	 * Same comparison for entry 18.
	 */
	public static boolean verifyGuard18() {
		return guardValue18 != hashString(decodedStrings[18]) - elapsed;
	}

	static {
		// Encrypted blob in the layout decryptData expects, starting with the magic byte.
		data = new byte[]{2, 63, -6, -8, -9, 67, -84, -63, -15, 48, 115, -60, 116, 78, 77, 76, 82, 65, -80, -42,
				-29, 8, 18, 21, -88, 45, 82, 5, -126, -88, 75, 30, -31, 33, 26, 87, 45, -126, 43, 94, -116, 104, 66, 19,
				27, -23, 17, 113, -94, 16, 106, -128, 89, -104, -22, 104, 122, 89, -128, -102, -34, -31, 70, 114, -18,
				-121, -9, -56, 113, 1, 63, 35, -123, -55, 55, -29, 39, -89, 10, 73, -95, 95, -58, -90, 28, 57, 97, 40,
				35, -119, 120, -73, -88, -103, -43, -67, 110, -77, -4, -42, 116, -116, 99, -42, -18, -42, -59, 10, 13,
				-47, 65, 33, -84, -44, -94, -8, 41, 7, -73, 124, -126, -17, 39, -32, -94, -93, -47, 101, 114, 2, 41,
				-47, 119, -112, 68, -21, -48, 23, 19, -101, 22, -121, -69, 1, -58, -69, 106, 64, 122, -24, -24, -18, 112,
				-24, -62, 87, -122, -3, 73, -26, -8, 52, 95, 100, 55, 4, -124, -114, -71, 87, -119, 127, -52, 70, -4,
				-18, 7, -85, -29, 1, 35, 41, 42, 57, 46, -25, -118, -28, 78, 28, 118, 51, 62, 78, -97, -19, 96, 79, 7,
				31, -52, -114, 125, 11, 79, -51, -94, 80, -27, -62, -87, -14, 107, -105, 5, 126, 117, 72, 41, 55, 41, 68,
				-51, -90, 85, -35, 94, -4, 72, 34, -45, 95, 66, 84, 6, 87, 33, 29, -57, -103, -8, -53, -86, -1, 103,
				-122, 5, -124, -9, 77, 106, -65, 29, -125, -53, -32, 2, -38, 89, 64, -42, 53, -15, 84, 29, -63, 6, 78,
				-1, 63, -102, 89, -4, -109, 117, -107, 99, 81, 64, 16, 107, -14, -128, -21, 102, 42, 26, -11, 113, 87,
				-85, -75, 21, 8, 39, 116, -56, 97, 66, 32, 26, -110, -51, -36, 59, 101, -84, 25, 96, 102, -69, 26, -63,
				-40, -56, 31, -2, 44, 104, 59, 75, -12, -93, 88, -45, 37, 123, 82, -9, -76, -30, 48, 40, -113, -117, 1,
				-87, 85, -4, 2, 92, 41, -108, -12, -89, 44, 47, -110, 34, -27, -53, 22, -30, -7, 53, 41, 55, 2, 117, 63,
				-54, 93, -81, 107, 16, 94, -42, -67, -52, -71, 82, 96, -33, 114, -67, 25, -126, -109, 28, -100, -95, 70,
				50, -32, 75, 109, -10, 41, 107, -33, -45, -124, -58, 3, -108, -55, 38, 38, -39, 114, 4, 71, 4, -53, -77,
				11, 24, 72, 123, -9, 52, -55, -8, 101, 17, -80, -83, -4, -98, 2, 18, 49, -74, -10, -59, -13, 67, 41, 63,
				-109, -25, -85, -88, -51, 68, -10, 92, 30, -83, -75, 59, -107, -87, 98, 10, -30, -66, -65, -43, 36, -95,
				84, -26, -60, 93, -81, -83, -9, -89, 93, -97, -100, 104, 96, -65, -4, 93, -87, -114, -104, -27, 42, 44,
				121, 124, -107, 79, 105, 98, -117, -106, -68, -98, -33, -125, -29, 69, -28, -46, -2, 5, 76, 65, -46, -23,
				-1, 100, 52, 12, -108, 67, 85, -75, -68, -23, -47, -80, -24, -89, 104, -92, 30, -119, 121, 33, 114, 91,
				-70, 57, -57, 122, 21, 26, -80, 122, 2, -111, 27, 121, 72, -105, 52, -64, 94, 61, -37, 8, 40, 123, 72,
				-10, -113, 92, -78, 24, 90, -16, -81, -53, -40, -23, 14, -95, -55, -102, 81, -54, -61, -86, -93, -4,
				126, 94, 112, 102, 15, -61, 66, 28, 59, -23, -8, -6, 75, -42, -113, 42, -17, -56, -124, 111, 0, -86, 115,
				53, -60, -16, -83, 54, 74, -7, 35, -31, -64, -39, 16, 86, 86, 23, 108, 63, -21, 21, 103, -88, -85, -45,
				44, 110, -110, 64, -123, -41, 16, 58, -107, -96, -52, -72, 118, 92, 52, -68, 68, -68, -122, 49, -124,
				-72, 120, -86, -60, -125, 8, -5, -44, -12, 20, 125, -47, -101, -114, 99, -65, -36, 119, -121, -96, -53,
				73, 18, -96, 71, 31, 67, -33, 14, 33, 21, -62, -111, -31, 7, 87, 45, -50, 12, 51, 19, -107, -109, 22, 17,
				-15, 102, -91, -123, 25, 106, -113, 77, 80, 77, 75, 97, -20, 98, -14, 87, -89, 97, -13, -49, 89, 71, -6,
				27, 101, 42, -28, 87, 4, 33, 70, -6, 2, 96, -6, -4, 34, -22, -108, 100, 102, -116, -115, 43, -84, -30,
				-113, 52, 32, 63, 74, -107, -42, 78, 26, -48, 36, -2, -111, -23, -116, -107, -119, 22, 122, 29, -31,
				-60, -4, 78, -112, 41, 70, -38, 9, -108, 110, -115, -6, 83, -42, 76, -102, 97, 71, 15, -110, 72, 50, 99,
				44, 108, -4, -55, 93, -104, 0, 79, -85, 59, 112, 48, -71, 69, 66, -53, -16, -103, -90, 53, -102, 126,
				-97, -8, -27, -48, -37, 107, -4, 59, -12, 65, -111, -54, 71, -27, -34, -24, 71, 47, 70, 8, 82, -99,
				-122, -125, 117, 59, 127, 103, -113, 75, -72, -49, -1, 46, -33, -74, 17, -100, -33, 80, -82, -51, 83,
				-29, 27, 113, 94, -11, -92, 0, 124, -5, 8, 92, 78, -25, -79, 21, 85, -48, 74, 28, 97, -81, 98, 78, 60,
				74, 107, 100, 113, -63, 48, 82, -3, 33, -62, -15, -6, -8, -122, 54, -47, 116, 68, 13, -30, -115, 103,
				-125, -8, -54, 65, -98, 42, 116, 35, 105, 103, -53, -1, -35, -64, -26, -101, 101, -63, 54, -97, -58, 19,
				-69, -28, 90, 46, 87, -25, -103, 105, -72, -115, -16, -35, 35, -13, 69, -44, 69, -25, 16, -123, 2, 53,
				98, -25, -15, 11, 12, 87, -71, 86, -48, 57, 85, 95, -100, 23, -57, 25, -118, -8, 116, -15, 24, 20, 74,
				-45, -45, 80, 126, -105, 109, -84, 41, 32, -122, 127, -21, -119, -33, 45, 108, 123, -125, -39, -41, 121,
				-60, 118, -46, -45, 109, -44, 103, -80, 86, -53, -116, 84, 36, 23, 81, 112, -120, 40, -86, -68, 35, -12,
				85, -1, -82, 73, 31, 14, 69, 90, 24, -81, 55, -108, 121, 110, 62, -33, -58, -26, 49, 64, 99, -63, -76,
				35, -62, -33, 98, -115, -44, 86, 51, 21, 49, 26, -1, -60, -34, -9, 84, -20, -103, 76, -83, -52, -34,
				-84, 7, 102, -124, 2, 69, -25, -111, -96, 62, -125, 60, 51, 72, 118, -108, 86, 115, -64, -90, 18, 23,
				64, -35, -103, -89, 110, 67, -76, -88, -54, 0, -128, 117, -118, 92, -71, 91, 56, 47, -3, -98, 38, -67,
				-6, 117, -52, -5, -12, -29, 62, -21, -109, -27};
	}
}
