/*
 * Runs a tile-turning runner game on a full-screen canvas. A game thread steps the integer state
 * machine in `state`, repaints, then handles the last key, about every 60 ms. Nearly all game data
 * lives in static fields that the update, input and paint methods share, so the order inside run
 * (update, paint, key) decides what each frame sees. A level's tile codes go into mapData and
 * become Tile objects as rows scroll into view; the player turns 2x2 blocks under a cursor to give
 * the hero a path down before timeLeft runs out. Best scores are saved to a record store, and rank
 * lists and score submissions go over HTTP on the same thread.
 */
package runrun;

import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotOpenException;

/**
 * Implements Runnable so startGame can drive it on its own thread. The key callbacks only record
 * the key, and the thread acts on it after the next paint.
 */
public final class GameCanvas extends Canvas implements Runnable {
	/**
	 * Kept in the saved record. While it is false, the first story-mode start from the main menu
	 * shows the intro page before level select.
	 */
	public static boolean introSeen = false;
	/**
	 * Fetched again from the Graphics passed to every paint call.
	 */
	public static DirectGraphics directGraphics;
	/**
	 * True while an HTTP request runs. Paint then draws only the waiting message over storyImage.
	 */
	public static boolean connecting = false;
	/**
	 * Set on the sound prompt and by left/right on main menu entry 4. Every playSound call in this
	 * class checks it first.
	 */
	public static boolean soundOn = false;
	/**
	 * Level sprites are loaded by loadAssets when null. releaseLevel drops the hero, map and
	 * effect sprites so the next level loads them again. This matters for mapSprite, because its
	 * file name depends on world.
	 */
	public static Sprite heroSprite;
	public static Sprite paneSprite;
	public static Sprite mapSprite;
	public static Sprite effectSprite;
	public static Sprite menuTextSprite;
	public static Sprite faceSprite;
	public static Sprite softKeySprite;
	public static Sprite helpSprite;
	/**
	 * Opened for each read or write and closed again afterwards.
	 */
	private RecordStore recordStore;
	public static Random random = new Random();
	/**
	 * updateSideDecor reuses this as the index of the side decoration picked from the world's
	 * first decorRanges entries.
	 */
	public static int decorIndex = random.nextInt();
	/**
	 * Images are created on first need and checked for null before loading. Screens can drop them
	 * to save memory, and the next screen that needs one reloads it.
	 */
	public static Image victoryImage;
	public static Image timeLineImage;
	public static Image chooseMapImage;
	public static Image timePaneImage;
	public static Image footImage;
	public static Image cursorImage;
	public static Image greenBigImage;
	public static Image greenSmallImage;
	public static Image redBigImage;
	public static Image redSmallImage;
	public static Image starImage;
	public static Image digitsImage;
	public static Image menuImage;
	public static Image loadingImage;
	public static Image storyImage;
	public static Image passAllImage;
	public static Image teachPaneImage;
	public static Image logoImage;
	public static Image uiImage;
	/**
	 * Small system font, set only on the score screen.
	 */
	private Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
	/**
	 * Text buffer shared by the story, help, second text page and score screens. Each screen
	 * replaces it, and the score screen picks its gift line with giftIndex.
	 */
	private static String[] textLines = null;
	/**
	 * x,y pairs for the 22 level icons on the level select map, read at 2*(level-1) and
	 * 2*(level-1)+1. Level 1 sits at (72, 29) and level 22 at (41, 183).
	 */
	public static int[] levelPositions = { 72, 29, 96, 41, 111, 48, 126, 50, 142, 51, 158,
			57, 38, 62, 25, 59, 11, 58, 5, 69, 21, 77, 37, 81, 52, 82, 68, 83,
			158, 118, 141, 126, 150, 141, 135, 155, 141, 174, 116, 182, 90,
			182, 41, 183 };
	/**
	 * Highlighted entry: 0 to 2 in the pause and fail menus, and 0 or 20 on the score screen,
	 * where the value also serves as the marker's y offset.
	 */
	public static int selection = 0;
	public static int blinkCounter = 0;
	/**
	 * Frame clock of the tutorial script, and also the swing counter that drawMenuBackground moves
	 * between -9 and 9.
	 */
	public static int tick = 0;
	public static String[] tutorialLines = null;
	public static int tutorialLine = 0;
	/**
	 * Vertical bob of the level select cursor, cycled 0 to 2 there. drawMenuBackground moves it
	 * between -15 and 15.
	 */
	public static int bounce = 0;
	/**
	 * Frames spent in the countdown state. Above 30 the run starts, and the painted circle changes
	 * colour at 10 and 20.
	 */
	public static int countdown = 0;
	/**
	 * Animation and position of the drifting decorations in worlds 1, 2 and 5. decorActive and
	 * secondDecorActive tell whether each one is on screen.
	 */
	public static int decorTick;
	public static int decorFrame;
	public static int decorAction;
	public static int secondDecorFrame;
	public static int secondDecorAction;
	public static int decorX;
	public static int decorY;
	public static int secondDecorY;
	public static boolean decorFlip = false;
	public static boolean decorActive = false;
	public static boolean secondDecorActive = false;
	/**
	 * Motion code from decorMotions that startDecor and moveDecor switch on.
	 */
	public static int decorMotion;
	/**
	 * Three 176x264 offscreen images painted by buildBackground. Worlds 1 and 2 draw image 0;
	 * world 3 cycles through all three.
	 */
	public static Image[] backgrounds;
	public static Graphics[] backgroundGraphics;
	/**
	 * Loop condition of run. Once it is cleared the loop ends and the MIDlet is destroyed.
	 */
	public static boolean running = false;
	/**
	 * Last key pressed. keyPressed writes it, and it is reset to 0 after handleKey each frame, so
	 * a held key acts once.
	 */
	public int keyCode = 0;
	/**
	 * Set when the canvas is hidden. hiddenState keeps the state that showNotify restores.
	 */
	public static boolean hidden = false;
	public static int hiddenState;
	public static GameMIDlet midlet = null;
	/**
	 * The screen that story text, input boxes and rank screens return to; 101 is the logo state.
	 */
	public static int previousState = 101;
	/**
	 * Current screen or game phase. 1 running, 2 jumping, 3 end scene when time runs out or the
	 * hero has no tile, 4 reaching the goal, 5 stepping into a gap, 9 countdown, 10 level select,
	 * 11 main menu, 12 score screen, 13 fail menu, 15 bonus choice, 20 loading, 40 story text, 41
	 * and 42 text pages, 50 tutorial, 81 and 82 picture screens, 99 sound prompt, 100 pause, 101
	 * logo, 200 to 204 rank and connection screens.
	 */
	public static int state;
	/**
	 * 0 for story levels played in order, 1 for a bonus level chosen from main menu entry 1.
	 */
	public static int gameMode;
	/**
	 * Tile codes indexed [column][row]. Code 100 marks an empty cell; createTile turns the other
	 * codes into Tile objects.
	 */
	public static byte[][] mapData;
	/**
	 * All 12-row chunks of the current chunk set, stacked by row, used to refill the endless bonus
	 * levels.
	 */
	public static byte[][] chunkData;
	/**
	 * Live tiles by [column][row]. A null cell is a gap: the hero cannot move onto it and fails
	 * when standing on it.
	 */
	public static Tile[][] tiles = null;
	/**
	 * Frames counted within the current one-second window of run.
	 */
	private int frameCount = 0;
	private long frameTimer = 0L;
	/**
	 * Pixel offset of the view inside the current two-row band. It falls from 0 toward -48, and
	 * scrollMap wraps it back as viewRow moves on by two.
	 */
	public static int scrollY;
	/**
	 * Direction of the running or next rotation. drawMenuBackground also flips it to swing tick
	 * back and forth.
	 */
	public static boolean clockwise = true;
	/**
	 * While true, one rotation step is applied per frame. The fourth step swaps the tiles in the
	 * array and clears it.
	 */
	public static boolean rotating = false;
	/**
	 * Held speed key. Key 5 sets it while the hero is on a path, and any key release clears it.
	 */
	public static boolean speedKey = false;
	/**
	 * Set once the last map rows are in view. From then on the hero moves down the screen instead
	 * of the map scrolling.
	 */
	public static boolean mapEnded = false;
	/**
	 * Action of the HUD face sprite: 0 normal, 1 boosted, 2 jumping, 3 on an occupied tile, 4 on a
	 * tile with an active effect or at the goal, 5 in the failure scene.
	 */
	public static int faceIndex = 0;
	/**
	 * Cursor sprite animation. Action 0 is used for clockwise turns and 1 for counter-clockwise
	 * turns.
	 */
	public static int paneFrame = 0;
	public static int paneAction = 0;
	public static int heroFrame;
	public static int heroAction;
	public static int heroTick = 0;
	/**
	 * Frame and timer shared by all edge overlays drawn by drawTileEdges.
	 */
	public static int edgeFrame = 0;
	public static int edgeTick = 0;
	/**
	 * Side decoration that scrolls with the map and reappears at the bottom. Only drawGame's world
	 * 1 and 4 branch draws it.
	 */
	public static int sideDecorTick = 0;
	public static int sideDecorAction = 28;
	public static int sideDecorFrame = 0;
	public int sideDecorX = 0;
	public int sideDecorY = 208;
	/**
	 * Background animation of world 3, which cycles bgFrame from 0 to 2.
	 */
	public static int bgFrame;
	public static int bgTick;
	/**
	 * Per world, at index world-1: the number of side decoration actions, then the number of
	 * drifting decoration actions. Actions start at 28, so world 1 uses side actions 28-29,
	 * drifting actions 30-33 and background tiles from 34.
	 */
	public static int[][] decorRanges = { { 2, 4 }, { 0, 4 }, { 0, 0 }, { 3, 2 } };
	/**
	 * Motion code for each drifting decoration choice of a world, indexed by the same choice that
	 * picks its action.
	 */
	public static int[][] decorMotions = { { 0, 1, 0, 1 }, { 0, 0, 1, 1 }, new int[0], { 2, 2 } };
	/**
	 * Main menu entry, 0 to 7, wrapping at both ends.
	 */
	public static int menuIndex;
	/**
	 * Entry of the rank menu and the rank options screen, 0 to 3, wrapping.
	 */
	public static int rankMenuIndex;
	/**
	 * One-based number of levels open for play: the first level whose score is 0, or 22 when every
	 * level has a score.
	 */
	public static int unlockedLevels;
	/**
	 * Best score per level, level n at index n-1. writeRecord saves it.
	 */
	public static int[] levelScores = { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };
	public static int totalScore = 0;
	public static int helpPage = 0;
	/**
	 * Lines of help pages 1 to 5, one array per page. Page 0 of the help screen shows the rules
	 * held in textLines instead.
	 */
	public static String[][] tileHelp = {
			{ "\u8df3\u8dc3\u677f\u5757\uff1a\u8df3\u8fc7\u524d", "\u9762\u4e00\u683c\u3002" },
			{ "\u6f29\u6da1\u677f\u5757\uff1a\u5c06\u90bb\u8fd1", "\u7684\u4e0a\u4e0b\u5de6\u53f3\u56db\u4e2a\u65b9",
					"\u5411\u7684\u677f\u5757\u5438\u5165\u3002\u51fa", "\u73b0\u4e00\u5b9a\u65f6\u95f4\u540e\u8d77\u4f5c",
					"\u7528\u3002" },
			{ "\u52a0\u901f\u677f\u5757\uff1a\u8e29\u5728\u4e0a", "\u9762\u901f\u5ea6\u4f1a\u53d8\u5feb\u3002" },
			{ "\u65f6\u95f4\u677f\u5757\uff1a\u83b7\u5f97\u66f4", "\u591a\u7684\u65f6\u95f4\u3002" },
			{ "\u8106\u5f31\u7684\u677f\u5757\uff1a\u627f\u53d7", "\u7684\u91cd\u91cf\u6bd4\u8f83\u5c0f\uff0c\u56e0",
					"\u6b64\u9700\u8981\u76f4\u63a5\u901a\u8fc7\uff0c", "\u4e0d\u80fd\u505c\u7559\u3002" } };
	/**
	 * Index of the first line shown. Keys move it by eight lines, the number a page shows.
	 */
	public static int helpScroll = 0;
	public static int storyScroll = 0;
	/**
	 * Loading progress from 0 to 100. It is also the width of the loading bar, in percent of 64
	 * pixels.
	 */
	public static int loadProgress;
	/**
	 * Per-level counters gathered while playing and turned into the score. The *Total counters are
	 * added up in createTile.
	 */
	public static int tilesDissolved;
	public static int timeTilesHit;
	public static int speedTilesHit;
	public static int rotations;
	public static int score;
	public static int giftIndex;
	public static int rating;
	public static int vortexTotal;
	public static int timeTilesTotal;
	public static int speedTilesTotal;
	public static int rotationLimit;
	/**
	 * Hides the pause soft key while the pause overlay is up.
	 */
	public static boolean paused = false;
	/**
	 * Map cell shown at the top-left of the view. viewColumn stays 0 in this class; viewRow grows
	 * in steps of two.
	 */
	public static int viewColumn = 0;
	public static int viewRow = 0;
	/**
	 * 1 to 3, derived from level by updateWorld. It is part of the map and map sprite file names.
	 */
	public static int world;
	public static int level = 1;
	/**
	 * Running speed in pixels per frame is baseSpeed plus boostSpeed (speed key held) plus
	 * tileBoost (speed tile entered).
	 */
	public static int baseSpeed = 1;
	public static int boostSpeed = 0;
	public static int tileBoost = 0;
	/**
	 * Frames left and the level's total. The HUD time bar shows their ratio.
	 */
	public static int timeLeft;
	public static int timeLimit;
	/**
	 * Pixels the hero moves this frame. updateRun recomputes it.
	 */
	public int speed;
	/**
	 * Map size in cells. rows includes the lead rows added above the file's data.
	 */
	public static int columns;
	public static int rows;
	/**
	 * Hero position in map pixels and screen pixels; screen x is 24 + world x. The start cell,
	 * column 2 row 1, has world x 60 (the column centre) and world y 48 (the bottom edge of row
	 * 1).
	 */
	public static int heroScreenY = scrollY + 48;
	public static int heroScreenX = 84;
	public static int heroWorldX = 60;
	public static int heroWorldY = 48;
	public static int heroColumn = 2;
	public static int heroRow = 1;
	/**
	 * 1 left, 2 right, 3 down, matching the neighbour canMove checks for each value.
	 */
	public static int heroDirection = 3;
	/**
	 * onPath is true while the hero has a tile to move onto. stumbling holds the hero still for
	 * five frames.
	 */
	public static boolean onPath = false;
	public static boolean stumbling = false;
	public static int endTick = 0;
	public static int stumbleTick = 0;
	public static int fallTick = 0;
	public static int rotationStep = 0;
	public static int blinkTick = 0;
	public static int jumpStep = 0;
	/**
	 * Top-left cell of the 2x2 block under the cursor, and its screen position. x is 24 +
	 * column*24, so column -1 gives x 0 and column 4 gives x 120, the two edge positions where
	 * only one column is on the board.
	 */
	public static int cursorColumn = 2;
	public static int cursorRow = 2;
	public static int cursorX = 24 + cursorColumn * 24;
	public static int cursorY = scrollY + cursorRow * 24;
	/**
	 * Sound table built by loadSounds: a player per index, each clip's start offset in the sound
	 * file, and the music index playing now (-1 for none).
	 */
	static int soundCount = 0;
	static int[] soundOffsets;
	static DataInputStream soundStream;
	static Player[] players;
	static int currentMusic;
	/**
	 * Name and phone number are kept in the saved record. An empty phone number is sent as "0"
	 * when asking for ranks.
	 */
	public static String playerName = "";
	public NameInputBox inputBox;
	/**
	 * Parallel arrays for one page of the rank list. Empty slots hold "----" and "--------".
	 */
	public static int[] rankPositions;
	public static int[] rankScores;
	public static String[] rankNames;
	public static String[] rankDetails;
	public static String phoneNumber = "";
	/**
	 * The player's rank, the list size reported by the server, and the page number the server
	 * answered with.
	 */
	public static int rank;
	public static int rankTotal;
	/**
	 * Number of entries asked for per rank request. The rank arrays also get this size.
	 */
	public static int rankPageSize = 62;
	public static int rankPage;
	/**
	 * Index of the selected slot in the rank page. The list shows the group of three slots that
	 * contains it.
	 */
	public static int rankCursor = 0;
	/**
	 * Outcome of a submission. Values 1 and 2 print different messages that include the rank; any
	 * other value prints none.
	 */
	public static int submitResult = 2;
	/**
	 * Host and path the HTTP requests are sent to.
	 */
	public static String serverHost = "203.0.113.1:18080";
	public static String serverPath = "/gamewap/gamewap";
	/**
	 * -1 until the player picks on the connection screen. 0 connects to serverHost directly; 1
	 * opens a fixed gateway address and names serverHost in an X-Online-Host header.
	 */
	public static int connectionType = -1;
	/**
	 * A network request parked while the connection screen is shown. Action 0 runs
	 * requestRank(pendingArg1, pendingArg2); action 1 runs submitScore.
	 */
	public static int pendingAction;
	public static int pendingArg1;
	public static int pendingArg2;

	/**
	 * Load errors are only printed, so the canvas is still built and shown.
	 */
	public GameCanvas() {
		setFullScreenMode(true);
		try {
			loadRecords();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Reads the saved record or creates one, derives the unlocked levels, then loads the menu
	 * assets and sounds and starts at the logo state.
	 */
	private void loadRecords() throws IOException, RecordStoreException {
		try {
			recordStore = RecordStore.openRecordStore("Game Mark", true);
		} catch (RecordStoreException e) {
			e.printStackTrace();
			System.out.print("open wrong");
		}
		// A store with no records gets a default record; otherwise the saved one is read.
		try {
			if (recordStore.getNumRecords() < 1) {
				createRecord();
			} else {
				try {
					readRecord();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		} catch (RecordStoreNotOpenException e) {
			e.printStackTrace();
			System.out.print(e + "get num wrong");
		}
		try {
			recordStore.closeRecordStore();
		} catch (RecordStoreNotOpenException e) {
			System.out.print(e);
		} catch (RecordStoreException e) {
			e.printStackTrace();
		}
		// Adds up scores until the first unplayed level. With scores 500, 0, ... the loop stops at
		// index 1, giving totalScore 500 and unlockedLevels 2.
		totalScore = 0;
		for (int i = 0; i < 22; i++) {
			totalScore += levelScores[i];
			if (levelScores[i] == 0) {
				unlockedLevels = i + 1;
				break;
			}
			unlockedLevels = 22;
		}
		digitsImage = Image.createImage("/abc.png");
		menuImage = Image.createImage("/menu.png");
		loadingImage = Image.createImage("/loading.png");
		// Sounds are ready before any menu can ask for music.
		loadSounds();
		menuTextSprite = new Sprite();
		DataInputStream stream = new DataInputStream(getClass().getResourceAsStream("/menustring.bin"));
		try {
			menuTextSprite.load(stream);
			menuTextSprite.prepare();
			stream.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		softKeySprite = new Sprite();
		DataInputStream keyStream = new DataInputStream(getClass().getResourceAsStream("/key.bin"));
		try {
			softKeySprite.load(keyStream);
			softKeySprite.prepare();
			keyStream.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		try {
			if (storyImage == null) {
				storyImage = Image.createImage("/story.png");
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		try {
			if (teachPaneImage == null) {
				teachPaneImage = Image.createImage("/teachpane.png");
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		logoImage = Image.createImage("/logo1.png");
		// The logo screen comes first; showLogo moves on to the sound prompt.
		state = 101;
	}

	/**
	 * Writes a default record in the layout readRecord expects: 22 zero scores, introSeen, two
	 * empty strings for phone and name, and level 1.
	 */
	private void createRecord() throws IOException {
		ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
		DataOutputStream stream = new DataOutputStream(byteStream);
		for (int i = 0; i < 22; i++) {
			stream.writeInt(0);
		}
		stream.writeBoolean(introSeen);
		stream.writeUTF("");
		stream.writeUTF("");
		stream.writeInt(1);
		stream.flush();
		byte[] data = byteStream.toByteArray();
		try {
			// A failure to add the record is ignored, so the store stays empty and the next start
			// tries again.
			recordStore.addRecord(data, 0, data.length);
		} catch (RecordStoreNotOpenException e) {
		} catch (RecordStoreException e) {
		}
		stream.close();
		byteStream.close();
	}

	/**
	 * Sets world from level and makes sure the level select images exist before state 10 is shown.
	 */
	private void prepareLevelSelect() {
		updateWorld();
		try {
			loadLevelSelectImages();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Loads each level select image that is missing, so calling it twice costs nothing.
	 */
	private static void loadLevelSelectImages() throws IOException {
		if (greenBigImage == null) {
			greenBigImage = Image.createImage("/greenbig.png");
		}
		if (redBigImage == null) {
			redBigImage = Image.createImage("/redbig.png");
		}
		if (cursorImage == null) {
			cursorImage = Image.createImage("/cursor.png");
		}
		if (chooseMapImage == null) {
			chooseMapImage = Image.createImage("/choosemap.png");
		}
		if (greenSmallImage == null) {
			greenSmallImage = Image.createImage("/greensmall.png");
		}
		if (redSmallImage == null) {
			redSmallImage = Image.createImage("/redsmall.png");
		}
		if (starImage == null) {
			starImage = Image.createImage("/star.png");
		}
	}

	/**
	 * starImage is kept, so the next loadLevelSelectImages reloads only the other six images.
	 */
	private static void releaseLevelSelectImages() {
		greenBigImage = null;
		redBigImage = null;
		cursorImage = null;
		chooseMapImage = null;
		greenSmallImage = null;
		redSmallImage = null;
		System.gc();
	}

	// Loading screen: spreads the level setup over several frames.
	private void updateLoading() {
		// Progress values jump between stages; the plain increment cases add frames so the bar
		// visibly advances. 0 frees the menu image and goes to 10, 10 and 11 reset counters, 12
		// builds the map and jumps to 32, 36 loads sprites and goes to 75, 77 ensures the story
		// image and goes to 95, and 100 starts the level.
		switch (loadProgress) {
		case 0:
		case 1:
			if (soundOn) {
				stopSound(currentMusic);
			}
			menuImage = null;
			System.gc();
			loadProgress = 10;
			return;
		case 10:
		case 11:
			resetCounters();
			loadProgress++;
			return;
		case 12:
			// Levels 6 and 14 are endless bonus levels built from chunks. Other story levels read
			// their own map file.
			switch (gameMode) {
			case 0:
				switch (level) {
				case 6:
				case 14:
					buildLevel(level);
					break;
				default:
					loadLevel();
					break;
				}
				break;
			case 1:
				world = randomBelow(3) + 1;
				world = 2;
				buildLevel(level);
				break;
			default:
				break;
			}
			loadProgress = 32;
			return;
		case 32:
		case 33:
		case 34:
		case 35:
			loadProgress++;
			return;
		case 36:
			// Sprites, HUD images and backgrounds load after the map, because loadAssets reads
			// world to pick files and backgrounds.
			loadAssets();
			loadProgress = 75;
			return;
		case 75:
		case 76:
			loadProgress++;
			return;
		case 77:
			try {
				if (storyImage == null) {
					storyImage = Image.createImage("/story.png");
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
			loadProgress = 95;
			return;
		case 95:
		case 96:
		case 97:
		case 98:
		case 99:
			loadProgress++;
			return;
		case 100:
			loadProgress = 0;
			countdown = 0;
			// Level 1 in story mode plays the scripted tutorial first. Other levels go straight to
			// the countdown.
			if (level == 1 && gameMode == 0) {
				state = 50;
				tick = 0;
				tutorialLines = new String[] { "\u4e0a\u4e0b\u5de6\u53f3\u79fb\u52a8\u5149\u6807",
						"\u63091\u952e\u987a\u65f6\u9488\u79fb\u52a8\u65b9\u5757",
						"\u63093\u952e\u9006\u65f6\u9488\u79fb\u52a8\u65b9\u5757",
						"\u5954\u8dd1\u4e2d\u63095\u952e\u4e0d\u653e\u52a0\u901f", "\u5954\u8dd1\u4e2d",
						"\u677e\u5f005\u952e\u6062\u590d\u666e\u901a\u901f\u5ea6", "\u4e0b\u9762\u8be5\u4f60\u4e86" };
				return;
			}
			state = 9;
			break;
		default:
			break;
		}
	}

	/**
	 * Must run before tiles are created, because createTile adds to vortexTotal, timeTilesTotal
	 * and speedTilesTotal.
	 */
	private static void resetCounters() {
		tilesDissolved = 0;
		timeTilesHit = 0;
		speedTilesHit = 0;
		rotations = 0;
		vortexTotal = 0;
		timeTilesTotal = 0;
		speedTilesTotal = 0;
	}

	/**
	 * Reads the map file named after world and level, for example /2-9.bin for world 2 level 9,
	 * then creates the first screen of tiles.
	 */
	private void loadLevel() {
		try {
			InputStream resource = getClass().getResourceAsStream("/" + world + "-" + level + ".bin");
			DataInputStream stream = new DataInputStream(resource);
			readMap(stream);
			stream.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		createTiles(viewColumn, viewRow);
	}

	/**
	 * Skips two header bytes, reads the column and row counts, then the tile codes column by
	 * column. Three lead rows are added above the data, so a file with 20 rows gives rows 23,
	 * timeLimit 552 frames and rotationLimit 46.
	 */
	private static void readMap(DataInputStream stream) {
		try {
			stream.readByte();
			stream.readByte();
			columns = stream.readByte();
			rows = stream.readByte() + 3;
			timeLimit = rows * 24;
			timeLeft = timeLimit;
			rotationLimit = 2 * rows;
			mapData = new byte[columns][rows];
			tiles = new Tile[columns][rows];
			// Lead rows hold one straight tile in column 2, where the hero starts, and empty cells
			// elsewhere. This writes five columns, so the map must have at least five.
			for (int row = 0; row < 3; row++) {
				mapData[0][row] = 100;
				mapData[1][row] = 100;
				mapData[2][row] = 0;
				mapData[3][row] = 100;
				mapData[4][row] = 100;
			}
			for (int column = 0; column < columns; column++) {
				for (int row = 3; row < rows; row++) {
					mapData[column][row] = stream.readByte();
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		// Code 20 is the goal. With five columns it lands in column 2, the column checkFinish
		// tests.
		mapData[columns - 3][rows - 1] = 20;
	}

	// Bonus levels are built from random chunks of the chunk files.
	private void buildLevel(int levelNumber) {
		// Five lead rows plus four chunks of 12 rows make 53 rows. The doubled time limit gives
		// 53*48 = 2544 frames.
		columns = 5;
		int rowCount;
		switch (levelNumber) {
		case 6:
			rowCount = 53;
			break;
		default:
			rowCount = 53;
			break;
		}
		rows = rowCount;
		timeLimit = rows * 24 * 2;
		timeLeft = timeLimit;
		rotationLimit = 2 * rows;
		mapData = new byte[columns][rows];
		tiles = new Tile[columns][rows];
		for (int row = 0; row < 5; row++) {
			mapData[0][row] = 100;
			mapData[1][row] = 100;
			mapData[2][row] = 0;
			mapData[3][row] = 100;
			mapData[4][row] = 100;
		}
		// Fills the four chunks below the lead rows from random chunk files. Level 14 uses the g
		// files, other levels the c files.
		for (int chunk = 0; chunk < 4; chunk++) {
			try {
				switch (levelNumber) {
				case 14:
					loadChunk(1, chunk);
					break;
				default:
					loadChunk(0, chunk);
					break;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			mapData[columns - 3][rows - 1] = 20;
		}
		// Keeps every chunk of the set in memory for scrollMap to draw fresh sections from.
		try {
			switch (levelNumber) {
			case 14:
				loadChunks(1);
				break;
			default:
				loadChunks(0);
				break;
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		createTiles(viewColumn, viewRow);
	}

	public final void run() {
		while (running) {
			// Starts a new one-second window once more than a second has passed, else counts the
			// frame.
			long frameStart = System.currentTimeMillis();
			if (System.currentTimeMillis() - frameTimer > 1000L) {
				frameTimer = System.currentTimeMillis();
				frameCount = 0;
			} else {
				frameCount++;
			}
			switch (state) {
			// Failure scene: it lasts as many frames as hero action 6 has. Bonus levels are then
			// scored; other levels open the fail menu.
			case 3:
				crumbleTiles();
				if (++endTick >= heroSprite.frameCount(6)) {
					selection = 0;
					if (level != 6 && level != 14) {
						state = 13;
						break;
					}
					computeBonusScore();
				}
				break;
			case 4:
				crumbleTiles();
				updateFinish();
				break;
			// Countdown: the player may already turn tiles. After 31 frames the hero starts
			// running downward.
			case 9:
				if (rotating) {
					rotationStep++;
					rotateAtCursor(cursorColumn, cursorRow);
				} else {
					paneFrame = 0;
				}
				if (++countdown > 30) {
					state = 1;
					onPath = true;
					stumbling = false;
					heroDirection = 3;
				}
				break;
			// Level select and main menu keep their music looping; playSound returns at once while
			// it is already playing.
			case 10:
				if (soundOn) {
					playSound(3, true);
				}
				break;
			case 11:
				if (soundOn) {
					playSound(2, true);
				}
				// Static screens need no update; they only repaint and handle keys.
				break;
			case 12:
			case 13:
			case 15:
			case 40:
			case 41:
			case 42:
			case 81:
			case 82:
			case 99:
			case 100:
			case 200:
			case 201:
			case 202:
			case 203:
			case 204:
				break;
			case 20:
				updateLoading();
				break;
			case 50:
				updateTutorial();
				break;
			case 101:
				try {
					showLogo();
				} catch (IOException e) {
					e.printStackTrace();
				}
				break;
			default:
				updateGame();
				break;
			}
			// Paint finishes before the key is handled, so a key acts on the screen that was just
			// drawn.
			repaint();
			serviceRepaints();
			handleKey(keyCode);
			// Waits out the rest of 60 ms from the frame start. A frame that took longer is not
			// made up.
			while (System.currentTimeMillis() - frameStart < 60L) {
				Thread.yield();
			}
		}
		midlet.notifyDestroyed();
	}

	/**
	 * Paints the logo, then holds the game thread for three seconds before freeing the image and
	 * moving to the sound prompt (state 99).
	 */
	private void showLogo() throws IOException {
		repaint();
		serviceRepaints();
		pause(3000L);
		logoImage = null;
		System.gc();
		state = 99;
	}

	public final void startGame(GameMIDlet owner) {
		midlet = owner;
		running = true;
		new Thread(this).start();
	}

	private void stopLoop() {
		running = false;
	}

	// Scripted tutorial played before the first level.
	private void updateTutorial() {
		// tick is incremented before the switch, so case 1 runs on the first frame. Script steps
		// come every 20 frames; between them the default branch lets the hero run from tick 201 to
		// 279 and finishes the rotations the script started.
		switch (++tick) {
		case 1:
			tutorialLine = 0;
			return;
		case 20:
			moveCursor(0, 1);
			return;
		case 40:
			moveCursor(0, 1);
			return;
		case 60:
			moveCursor(0, 1);
			return;
		case 80:
			moveCursor(1, 0);
			return;
		case 100:
			tutorialLine = 1;
			return;
		case 120:
			rotating = true;
			clockwise = true;
			return;
		case 140:
			tutorialLine = 0;
			moveCursor(-1, 0);
			return;
		case 160:
			tutorialLine = 2;
			return;
		case 180:
			rotating = true;
			clockwise = false;
			return;
		case 200:
			tutorialLine = 4;
			return;
		case 240:
			tutorialLine = 3;
			speedKey = true;
			return;
		case 260:
			tutorialLine = 5;
			speedKey = false;
			return;
		case 280:
			tutorialLine = 6;
			speedKey = false;
			return;
		case 300:
			tick = 0;
			state = 9;
			return;
		default:
			// A rotation the script starts at tick 120 is stepped here on ticks 121 to 124 and
			// ends before the next script step.
			if (tick > 200 && tick < 280) {
				updateRun();
			}
			if (rotating) {
				rotationStep++;
				rotateAtCursor(cursorColumn, cursorRow);
			}
			return;
		}
	}

	private void updateGame() {
		// Runs first and may switch to state 3 or 4, in which case the state switch below does
		// nothing this frame.
		checkFinish();
		if (rotating) {
			rotationStep++;
			rotateAtCursor(cursorColumn, cursorRow);
		} else {
			paneFrame = 0;
		}
		switch (state) {
		case 1:
			if (!stumbling) {
				updateRun();
			} else if (++stumbleTick >= 5) {
				stumbleTick = 0;
				stumbling = false;
			}
			// The hero's cell is emptied unless its type is 10 or isFixed() reports true.
			if (tiles[heroColumn][heroRow] != null && tiles[heroColumn][heroRow].getType() != 10
					&& !tiles[heroColumn][heroRow].isFixed()) {
				clearTile(heroColumn, heroRow);
			}
			// Time counts down only while running, jumping or stepping into a gap.
			timeLeft--;
			break;
		case 2:
			paneFrame = 0;
			if (!rotating) {
				updateJump(heroColumn, heroRow + 2);
			}
			timeLeft--;
			break;
		case 5:
			updateFall();
			timeLeft--;
			break;
		default:
			break;
		}
		switch (world) {
		case 1:
		case 2:
			if (!decorActive) {
				// The unsigned shift makes the random value non-negative before the modulo. In
				// world 1 this gives choice 0 to 3 and action 30 to 33.
				int choice = (random.nextInt() >>> 1) % decorRanges[world - 1][1];
				decorMotion = decorMotions[world - 1][choice];
				decorAction = 28 + decorRanges[world - 1][0] + choice;
				startDecor();
				return;
			}
			moveDecor(decorMotion);
			// The decoration retires once it has scrolled fully above the top of the screen.
			if (decorY < -mapSprite.frameHeight(decorAction, decorFrame)) {
				decorActive = false;
				return;
			}
			break;
		case 5:
			if (!decorActive) {
				// World 5 runs two decorations: the first draws from the lower half of the world's
				// choices, the second from the upper half.
				int choice = randomBelow(decorRanges[world - 1][1] / 2);
				decorMotion = decorMotions[world - 1][choice];
				decorAction = 28 + decorRanges[world - 1][0] + choice;
				startDecor();
			} else {
				moveDecor(decorMotion);
				if (decorY < 128 - mapSprite.frameHeight(decorAction, decorFrame)) {
					decorActive = false;
				}
			}
			if (!secondDecorActive) {
				int choice = randomBelow(decorRanges[world - 1][1] / 2) + decorRanges[world - 1][1] / 2;
				secondDecorAction = 28 + decorRanges[world - 1][0] + choice;
				startSecondDecor();
				return;
			}
			if (secondDecorY < 128 - mapSprite.frameHeight(secondDecorAction, secondDecorFrame)) {
				secondDecorActive = false;
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Called on the UI thread. Only the latest key is kept for the game thread.
	 */
	protected final void keyPressed(int keyCode) {
		this.keyCode = keyCode;
	}

	/**
	 * Any release clears the key and ends the speed key boost.
	 */
	protected final void keyReleased(int keyCode) {
		this.keyCode = 0;
		speedKey = false;
	}

	/**
	 * Digit keys arrive as Canvas's KEY_NUM codes. The negative codes are device navigation and
	 * soft keys, paired so that -1/-2 act like 2/8, -3/-4 like 4/6 and -5 like 5. In most screens
	 * -6 confirms and -7/-11 go back.
	 */
	private void handleKey(int key) {
		switch (state) {
		case 10:
			handleKeyLevelSelect(key);
			break;
		case 11:
			handleKeyMenu(key);
			break;
		case 12:
			handleKeyResult(key);
			break;
		case 13:
			handleKeyFailMenu(key);
			break;
		case 15:
			handleKeyMode(key);
			break;
		case 40:
			handleKeyStoryText(key);
			break;
		case 41:
		case 42:
			handleKeyHelpPage(key);
			break;
		case 81:
			handleKeyPassAll(key);
			break;
		case 82:
			handleKeyEnding(key);
			break;
		case 99:
			handleKeySound(key);
			break;
		case 100:
			handleKeyPause(key);
			break;
		case 200:
			handleKeyRankMenu(key);
			break;
		case 201:
			handleKeyRankList(key);
			break;
		case 202:
			handleKeySubmitResult(key);
			break;
		case 203:
			handleKeyRankOptions(key);
			break;
		case 204:
			handleKeyConnection(key);
			break;
		default:
			handleKeyDefault(key);
			break;
		}
		keyCode = 0;
	}

	/**
	 * Back keys choose the gateway connection (1) and confirm keys the direct one (0); then the
	 * parked request runs. connectionType stays set, so later requests skip this screen.
	 */
	private void handleKeyConnection(int key) {
		switch (key) {
		case -11:
		case -7:
			connectionType = 1;
			switch (pendingAction) {
			case 0:
				requestRank(pendingArg1, pendingArg2);
				return;
			case 1:
				submitScore();
				return;
			default:
				return;
			}
		case -6:
		case -5:
		case KEY_NUM5:
			connectionType = 0;
			switch (pendingAction) {
			case 0:
				requestRank(pendingArg1, pendingArg2);
				return;
			case 1:
				submitScore();
				break;
			default:
				break;
			}
			return;
		default:
			break;
		}
	}

	/**
	 * Any confirm or back key moves on to the final story page, whose confirm leads to state 81.
	 */
	private void handleKeyEnding(int key) {
		switch (key) {
		case -7:
		case -6:
		case -5:
		case KEY_NUM5:
			showStory(199);
			break;
		default:
			break;
		}
	}

	/**
	 * Back returns to the main menu; confirm opens the rank options.
	 */
	private void handleKeySubmitResult(int key) {
		switch (key) {
		case -11:
		case -7:
			reloadMenuImage();
			state = 11;
			break;
		case -6:
		case -5:
		case KEY_NUM5:
			showRankOptions();
			return;
		default:
			break;
		}
	}

	/**
	 * Back returns to the screen that opened the options. Confirm on 0 or 1 asks the server for
	 * page 1 or page 0, on 2 submits the total score, on 3 goes to the main menu.
	 */
	private void handleKeyRankOptions(int key) {
		switch (key) {
		case -11:
		case -7:
			state = previousState;
			break;
		case -6:
		case -5:
		case KEY_NUM5:
			switch (rankMenuIndex) {
			case 0:
				requestRank(rankPageSize, 1);
				return;
			case 1:
				requestRank(rankPageSize, 0);
				return;
			case 2:
				// A submission needs a phone number. Without one the input box is shown, and its
				// callbacks return to previousState.
				if (phoneNumber != null && !phoneNumber.equals("")) {
					submitScore();
					return;
				}
				askPhoneNumber();
				return;
			case 3:
				reloadMenuImage();
				state = 11;
				break;
			default:
				break;
			}
			return;
		case -2:
		case KEY_NUM8:
			rankMenuIndex = ++rankMenuIndex > 3 ? 0 : rankMenuIndex;
			return;
		case -1:
		case KEY_NUM2:
			rankMenuIndex = --rankMenuIndex < 0 ? 3 : rankMenuIndex;
			return;
		default:
			break;
		}
	}

	private void handleKeyRankList(int key) {
		switch (key) {
		case -11:
		case -7:
			reloadMenuImage();
			state = 11;
			break;
		case -6:
		case -5:
		case KEY_NUM5:
			showRankOptions();
			return;
		case -2:
		case KEY_NUM8:
			// rankPositions holds the place numbers of the loaded page. A last place below
			// rankTotal means more entries exist on the server.
			if (rankPositions[rankPositions.length - 1] < rankTotal) {
				// Within the page the cursor jumps by a group of three while the next group's last
				// slot is filled. At the end of the page the next page is fetched instead.
				if (rankCursor + 2 < rankPositions.length) {
					if (!rankDetails[rankCursor + 2].equals("--------")) {
						rankCursor += 3;
						return;
					}
					break;
				}
				try {
					if (phoneNumber == null || phoneNumber.equals("")) {
						requestRecords("0", rankPageSize, rankPage + 1);
						break;
					}
					requestRecords(phoneNumber, rankPageSize, rankPage + 1);
					return;
				} catch (IOException e) {
					e.printStackTrace();
					return;
				}
			}
			if (rankCursor + 2 < rankPositions.length && !rankDetails[rankCursor + 2].equals("--------")) {
				rankCursor += 3;
				return;
			}
			break;
		case -1:
		case KEY_NUM2:
			// A first place above 1 means earlier entries exist on the server. At the start of the
			// page the previous page is fetched.
			if (rankPositions[0] > 1) {
				if (rankCursor - 3 >= 0) {
					rankCursor -= 3;
					return;
				}
				try {
					if (phoneNumber == null || phoneNumber.equals("")) {
						requestRecords("0", rankPageSize, rankPage - 1);
						break;
					}
					requestRecords(phoneNumber, rankPageSize, rankPage - 1);
					return;
				} catch (IOException e) {
					e.printStackTrace();
					return;
				}
			}
			// On the first page the cursor can still move up within the loaded entries.
			if (rankPositions[0] == 1 && rankCursor - 3 >= 0) {
				rankCursor -= 3;
				return;
			}
			break;
		default:
			break;
		}
	}

	private void handleKeyRankMenu(int key) {
		switch (key) {
		case -11:
		case -7:
			// Back returns to level select, reloading the images that were dropped on leaving it.
			try {
				loadLevelSelectImages();
			} catch (IOException e) {
				e.printStackTrace();
			}
			state = 10;
			break;
		case -6:
		case -5:
		case KEY_NUM5:
			switch (rankMenuIndex) {
			case 0:
				requestRank(rankPageSize, 1);
				return;
			case 1:
				requestRank(rankPageSize, 0);
				return;
			case 2:
				if (phoneNumber != null && !phoneNumber.equals("")) {
					submitScore();
					return;
				}
				// The phone prompt returns to this menu when it closes.
				previousState = 200;
				askPhoneNumber();
				return;
			case 3:
				reloadMenuImage();
				state = 11;
				break;
			default:
				break;
			}
			return;
		case -2:
		case KEY_NUM8:
			rankMenuIndex = ++rankMenuIndex > 3 ? 0 : rankMenuIndex;
			return;
		case -1:
		case KEY_NUM2:
			rankMenuIndex = --rankMenuIndex < 0 ? 3 : rankMenuIndex;
			return;
		default:
			break;
		}
	}

	/**
	 * Without a chosen connection, the submission is parked and the connection choice is shown. A
	 * failed request sets submitResult to 0, so the result screen shows no message.
	 */
	public final void submitScore() {
		if (connectionType < 0) {
			setPending(0, 0, 1);
			return;
		}
		try {
			submitRecord(playerName, totalScore, phoneNumber);
		} catch (IOException e) {
		}
		showSubmitResult();
	}

	// Remembers the network action until the user has chosen a connection type.
	private static void setPending(int arg1, int arg2, int action) {
		pendingArg1 = arg1;
		pendingArg2 = arg2;
		pendingAction = action;
		state = 204;
	}

	/**
	 * Back or entry 0 resumes running; entry 1 leaves to level select and entry 2 to the main
	 * menu.
	 */
	private void handleKeyPause(int key) {
		switch (key) {
		case -11:
		case -7:
			paused = false;
			state = 1;
			break;
		case -6:
		case -5:
		case KEY_NUM5:
			switch (selection) {
			case 0:
				paused = false;
				state = 1;
				return;
			case 1:
				paused = false;
				resetToStart();
				return;
			default:
				paused = false;
				backToMenu();
				return;
			}
		case -2:
		case KEY_NUM8:
			selection = ++selection > 2 ? 0 : selection;
			return;
		case -1:
		case KEY_NUM2:
			selection = --selection < 0 ? 2 : selection;
			return;
		default:
			return;
		}
	}

	/**
	 * Only the left soft key (-6) turns sound on, and the back keys turn it off. Other keys leave
	 * the prompt up.
	 */
	private static void handleKeySound(int key) {
		boolean enable;
		switch (key) {
		case -11:
		case -7:
			enable = false;
			break;
		case -6:
			enable = true;
			break;
		default:
			return;
		}
		soundOn = enable;
		state = 11;
	}

	/**
	 * Confirm or back frees the picture and returns to the main menu.
	 */
	private void handleKeyPassAll(int key) {
		switch (key) {
		case -7:
		case -6:
		case -5:
		case KEY_NUM5:
			passAllImage = null;
			reloadMenuImage();
			state = 11;
			break;
		case -2:
		case KEY_NUM8:
			return;
		default:
			break;
		}
	}

	/**
	 * The menu image is freed while a level loads, so screens that return to the menu reload it
	 * here.
	 */
	private static void reloadMenuImage() {
		try {
			if (menuImage == null) {
				menuImage = Image.createImage("/menu.png");
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	private void handleKeyResult(int key) {
		switch (key) {
		case -11:
		case -7:
			switch (gameMode) {
			case 0:
				resetToStart();
				// Back in story mode returns to level select one level further on, capped at 22.
				if (level < 22) {
					level++;
				}
				updateWorld();
				return;
			case 1:
				backToMenu();
				return;
			default:
				return;
			}
		case -6:
		case -5:
		case KEY_NUM5:
			// selection 20 marks the lower entry, which restarts the level; the upper entry
			// continues.
			if (selection == 20) {
				restartLevel();
				return;
			}
			switch (level) {
			// After levels 5, 13 and 22 in story mode the next story page (6, 14 or 23) is shown
			// before anything else.
			case 5:
			case 13:
			case 22:
				switch (gameMode) {
				case 0:
					nextChapter(level + 1);
					return;
				case 1:
					backToMenu();
					break;
				default:
					break;
				}
				return;
			default:
				switch (gameMode) {
				case 0:
					resetToStart();
					updateWorld();
					return;
				case 1:
					backToMenu();
					break;
				default:
					break;
				}
				return;
			}
		case -2:
		case -1:
		case KEY_NUM2:
		case KEY_NUM8:
			// Up and down toggle between the two entries.
			selection = selection == 0 ? 20 : 0;
			return;
		default:
			break;
		}
	}

	/**
	 * Frees the level assets, resets the round and returns to level select. Leaving bonus mode
	 * also resets level and world to 1.
	 */
	private void resetToStart() {
		releaseLevel();
		resetRound();
		if (gameMode != 0) {
			gameMode = 0;
			level = 1;
			world = 1;
		}
		try {
			loadLevelSelectImages();
		} catch (IOException e) {
			e.printStackTrace();
		}
		state = 10;
	}

	private void handleKeyStoryText(int key) {
		switch (key) {
		case -6:
		case -5:
		case KEY_NUM5:
			// Confirming the intro, reached from the main menu, goes to level select, first asking
			// for a name if none is saved.
			if (previousState == 11 && gameMode == 0) {
				if (playerName != null && !playerName.equals("")) {
					prepareLevelSelect();
					state = 10;
					return;
				}
				prepareLevelSelect();
				previousState = 10;
				askNameInput();
				return;
			}
			// Other pages go to the state showStory chose. Resetting loadProgress makes a loading
			// screen start again from 0.
			state = previousState;
			loadProgress = 0;
			break;
		case -2:
		case KEY_NUM8:
			// Moves by the eight lines drawStoryText shows, while a further page starts inside the
			// text.
			if (storyScroll + 8 < textLines.length) {
				storyScroll += 8;
				return;
			}
			break;
		case -1:
		case KEY_NUM2:
			if (storyScroll - 8 >= 0) {
				storyScroll -= 8;
				return;
			}
			break;
		default:
			break;
		}
	}

	private static void handleKeyHelpPage(int key) {
		switch (key) {
		case -11:
		case -7:
			// Back frees the help sprite and the text before returning to the menu.
			helpSprite = null;
			textLines = null;
			state = 11;
			System.gc();
			break;
		case -2:
		case KEY_NUM8:
			// Down scrolls the rules text first, then steps through the tile pages.
			if (helpScroll < textLines.length - 8) {
				helpScroll += 8;
				return;
			}
			if (state == 41 && helpPage < tileHelp.length) {
				helpPage++;
				return;
			}
			break;
		case -1:
		case KEY_NUM2:
			// Up steps back through the tile pages first, then scrolls the text.
			if (state == 41 && helpPage > 0) {
				helpPage--;
				return;
			}
			if (helpScroll - 8 >= 0) {
				helpScroll -= 8;
				return;
			}
			break;
		default:
			break;
		}
	}

	private static void handleKeyMode(int key) {
		int next;
		// Left and right pick bonus level 6 or 14, which decides the chunk set; confirm starts
		// loading it.
		switch (key) {
		case -11:
		case -7:
			next = 11;
			break;
		case -6:
		case -5:
		case KEY_NUM5:
			next = 20;
			break;
		case -4:
		case KEY_NUM6:
			level = 14;
			return;
		case -3:
		case KEY_NUM4:
			level = 6;
			return;
		default:
			return;
		}
		state = next;
	}

	private void handleKeyMenu(int key) {
		switch (key) {
		case -6:
		case -5:
		case KEY_NUM5:
			switch (menuIndex) {
			case 0:
				gameMode = 0;
				// The first story start shows the intro; its confirm then leads on to level
				// select.
				if (!introSeen) {
					showStory(101);
					return;
				}
				if (playerName != null && !playerName.equals("")) {
					prepareLevelSelect();
					state = 10;
					return;
				}
				prepareLevelSelect();
				previousState = 10;
				askNameInput();
				return;
			case 1:
				// Bonus mode starts on level 6 at the bonus choice screen.
				gameMode = 1;
				level = 6;
				state = 15;
				return;
			case 2:
				requestRank(rankPageSize, 1);
				return;
			case 3:
				previousState = 11;
				askNameInput();
				return;
			// Entry 4 is the sound switch, changed with left and right instead of confirm.
			case 4:
				return;
			case 5:
				// Rules text shown as page 0 of the help screen.
				textLines = null;
				textLines = new String[] { "\u89c4\u5219\u8bf4\u660e\uff1a",
						"\u5728\u89c4\u5b9a\u65f6\u95f4\u5185\uff0c\u8f6c",
						"\u52a8\u677f\u5757\uff0c\u4f7f\u73a9\u5bb6\u89d2",
						"\u8272\u987a\u5229\u8fbe\u5230\u7ec8\u70b9\uff0c",
						"\u5f97\u5230\u76f8\u5e94\u793c\u7269\u5373", "\u8fc7\u5173\u3002",
						"\u64cd\u4f5c\u6307\u5357\uff1a", "\u83dc\u5355\u64cd\u4f5c\uff1a",
						"\u786e\u5b9a\uff1a\u786e\u5b9a\u952e/5",
						"\u8fd4\u56de\uff1a\u8fd4\u56de\u952e/\u53f3\u8f6f", "\u952e",
						"\u5411\u5de6\u5207\u6362\uff1a\u65b9\u5411\u952e", "\u5de6/4",
						"\u5411\u4e0a\u5207\u6362\uff1a\u65b9\u5411\u952e", "\u4e0a/2",
						"\u5411\u53f3\u5207\u6362\uff1a\u65b9\u5411\u952e", "\u53f3/6",
						"\u5411\u4e0b\u5207\u6362\uff1a\u65b9\u5411\u952e", "\u4e0b/8",
						"\u6e38\u620f\u64cd\u4f5c\uff1a",
						"\u5149\u6807\u5de6\u79fb\uff1a\u65b9\u5411\u952e", "\u5de6/4",
						"\u5149\u6807\u4e0a\u79fb\uff1a\u65b9\u5411\u952e", "\u4e0a/2",
						"\u5149\u6807\u53f3\u79fb\uff1a\u65b9\u5411\u952e", "\u53f3/6",
						"\u5149\u6807\u4e0b\u79fb\uff1a\u65b9\u5411\u952e", "\u4e0b/8",
						"\u6e38\u620f\u6682\u505c\uff1a\u53f3\u8f6f\u952e",
						"\u987a\u65f6\u9488\u65cb\u8f6c\uff1a1", "\u9006\u65f6\u9488\u65cb\u8f6c\uff1a3",
						"\u52a0\u901f\uff1a\u957f\u63095\u952e" };
				helpScroll = 0;
				try {
					if (storyImage == null) {
						storyImage = Image.createImage("/story.png");
					}
				} catch (IOException e) {
					e.printStackTrace();
				}
				helpSprite = new Sprite();
				DataInputStream stream = new DataInputStream(getClass().getResourceAsStream("/help.bin"));
				try {
					helpSprite.load(stream);
					helpSprite.prepare();
					stream.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
				// 41 is the help screen, with tile pages after the rules text.
				state = 41;
				return;
			case 6:
				textLines = null;
				textLines = new String[] { "\u793a\u4f8b\u5a31\u4e50", "\u6709\u9650\u516c\u53f8",
						"\u4e2d\u56fd\u5730\u533a\u72ec\u5bb6\u53d1\u884c", "www.publisher", ".example",
						"\u5ba2\u670d\u7535\u8bdd\uff1a", "000-000-0000", "help@publisher.", "example",
						"\u53d1\u9001D\u52300000", "\u4f53\u9a8c\u66f4\u591a\u7cbe\u5f69\u6e38\u620f" };
				helpScroll = 0;
				try {
					if (storyImage == null) {
						storyImage = Image.createImage("/story.png");
					}
				} catch (IOException e) {
					e.printStackTrace();
				}
				// 42 shows this text alone, with no tile pages.
				state = 42;
				return;
			case 7:
				// Ends the run loop, which then destroys the MIDlet.
				stopLoop();
				return;
			default:
				return;
			}
		case -4:
		case KEY_NUM6:
			if (menuIndex == 4 && soundOn) {
				soundOn = false;
				stopSound(currentMusic);
				return;
			}
			break;
		case -3:
		case KEY_NUM4:
			if (menuIndex == 4) {
				soundOn = true;
				return;
			}
			break;
		case -2:
		case KEY_NUM8:
			menuIndex = ++menuIndex > 7 ? 0 : menuIndex;
			return;
		case -1:
		case KEY_NUM2:
			menuIndex = --menuIndex < 0 ? 7 : menuIndex;
			return;
		default:
			break;
		}
	}

	// Shows the story page for the given level (or 101 intro, 199 ending).
	private static void showStory(int storyId) {
		try {
			if (storyImage == null) {
				storyImage = Image.createImage("/story.png");
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		textLines = null;
		// Each page sets previousState, where its confirm leads. Pages 1, 7 and 15 (chapter
		// starts) go on to loading, 6 and 14 back to level select, 23 to picture screen 82, 199 to
		// 81, and the intro 101 to the main menu.
		switch (storyId) {
		case 1:
			textLines = new String[] { "\u76ae\u6770\u6765\u5230\u4e86\u6cb3\u8fb9\u3002",
					"\u201c\u6cb3\u90a3\u8fb9\u597d\u50cf\u6709\u597d",
					"\u591a\u7f50\u8702\u871c\u3002\u201d\u4ed6\u81ea",
					"\u8a00\u81ea\u8bed\u9053\uff1a\u201c\u53ef\u4ee5",
					"\u9001\u7ed9\u7ef4\u5c3c\u3002\u201d\u770b\u770b",
					"\u6cb3\u91cc\u7684\u6d6e\u6728\uff0c\u60f3\u4e86",
					"\u60f3\uff0c\u201c\u987a\u7740\u6cb3\u91cc\u7684",
					"\u6d6e\u6728\u8d70\u8fc7\u53bb\u5427\u3002\u201d" };
			previousState = 20;
			break;
		case 6:
			textLines = new String[] { "\u76ae\u6770\u6572\u54cd\u4e86\u7ef4\u5c3c\u5bb6",
					"\u7684\u95e8\uff1a\u201c\u7ef4\u5c3c\uff0c\u8fd9",
					"\u662f\u7ed9\u4f60\u7684\u793c\u7269\u3002\u201d",
					"\u7ef4\u5c3c\u770b\u5230\u8702\u871c\uff0c\u9ad8",
					"\u5174\u5f97\u8df3\u4e86\u8d77\u6765\uff1a\u201c",
					"\u76ae\u6770\uff0c\u771f\u662f\u592a\u8c22\u8c22",
					"\u4f60\u4e86\u3002\u201d\u76ae\u6770\u6709\u70b9",
					"\u5bb3\u7f9e\u7684\u7b11\u4e86\uff1a\u201c\u6211",
					"\u4eec\u662f\u670b\u53cb\uff0c\u8fd9\u662f\u6211", "\u5e94\u8be5\u505a\u7684\u3002\u201d" };
			previousState = 10;
			break;
		case 7:
			textLines = new String[] { "\u76ae\u6770\u8d70\u5230\u8377\u5858\u65c1\u3002",
					"\u201c\u6e56\u5fc3\u91cc\u662f\u4ec0\u4e48\uff1f",
					"\u4e00\u76d2\u9ea6\u82bd\u7cbe\u534e\uff01\u9001",
					"\u7ed9\u8df3\u8df3\u864e\u4e0d\u9519\u3002\u201d",
					"\u4f46\u662f\u600e\u4e48\u8fc7\u53bb\u5462\uff1f",
					"\u76ae\u6770\u56db\u5904\u671b\u671b\uff0c\u6e56",
					"\u91cc\u5e03\u6ee1\u4e86\u83b2\u53f6\u3002\u201c",
					"\u90a3\u5c31\u8e29\u7740\u83b2\u53f6\u8fc7\u53bb", "\u5427\u3002\u201d" };
			previousState = 20;
			break;
		case 14:
			textLines = new String[] { "\u76ae\u6770\u627e\u5230\u8df3\u8df3\u864e\uff1a",
					"\u201c\u8df3\u8df3\u864e\uff0c\u8fd9\u662f\u9001",
					"\u7ed9\u4f60\u7684\u3002\u201d\u201c\u9ea6\u82bd",
					"\u7cbe\u534e\uff01\u771f\u662f\u592a\u68d2\u4e86",
					"\uff01\u6211\u4f1a\u7528\u5b83\u505a\u51fa\u6700",
					"\u68d2\u7684\u86cb\u7cd5\u3002\u201d\u8df3\u8df3",
					"\u864e\u9ad8\u5174\u7684\u8bf4\uff1a\u201c\u665a",
					"\u4e0a\u6211\u4eec\u4e00\u8d77\u6765\u6625\u8282",
					"\u805a\u4f1a\u5427\uff01\u6211\u4f1a\u53bb\u9080",
					"\u8bf7\u5176\u4ed6\u4eba\u7684\u3002\u201d" };
			previousState = 10;
			break;
		case 15:
			textLines = new String[] { "\u770b\u7740\u6e4d\u6025\u7684\u6d41\u6c34\uff0c",
					"\u76ae\u6770\u5413\u4e86\u4e00\u8df3\u3002\u53ef",
					"\u662f\u770b\u5230\u7011\u5e03\u4e0b\u6e38\u6f02",
					"\u4eae\u7684\u8774\u8776\u7ed3\uff0c\u76ae\u6770",
					"\u60f3\u5230\u5c79\u8033\u6e34\u671b\u8fd9\u6837",
					"\u7684\u793c\u7269\u5f88\u4e45\u4e86\u3002\u201c\u5c0f",
					"\u732a\uff0c\u52c7\u6562\u70b9\u3002\u201d\u76ae",
					"\u6770\u8ddf\u81ea\u5df1\u8bf4\u3002\u4e0d\u8fc7",
					"\u6c34\u6d41\u51b2\u5237\u4e0b\u7684\u77f3\u5934",
					"\u771f\u7684\u5f88\u6ed1\uff0c\u76ae\u6770\u80fd", "\u4e0d\u80fd\u6210\u529f\u5462" };
			previousState = 20;
			break;
		case 23:
			textLines = new String[] { "\u201c\u5c79\u8033\uff0c\u8fd9\u662f\u4e3a\u4f60",
					"\u51c6\u5907\u7684\u3002\u201d\u76ae\u6770\u628a",
					"\u8774\u8776\u7ed3\u9012\u7ed9\u5c79\u8033\u3002",
					"\u201c\u592a\u611f\u52a8\u4e86\uff0c\u4f60\u8fd8",
					"\u8bb0\u5f97\u7ed9\u6211\u5e26\u793c\u7269\u3002\u201d",
					"\u5c79\u8033\u5f88\u5f00\u5fc3\u3002\u201c\u6211",
					"\u4f1a\u6234\u4e0a\u53bb\u53c2\u52a0\u4eca\u5929",
					"\u665a\u4e0a\u7684\u805a\u4f1a\u7684\u3002\u201d" };
			previousState = 82;
			try {
				passAllImage = Image.createImage("/passall.png");
			} catch (IOException e) {
				e.printStackTrace();
			}
			break;
		case 101:
			textLines = new String[] { "\u8fd9\u662f\u4e00\u4e2a\u7279\u522b\u7684\u5c0f",
					"\u6545\u4e8b\u2026\u2026\u5173\u4e8e\u53cb\u60c5",
					"\u3001\u56e2\u805a\u548c\u6625\u8282\u7684\u5c0f", "\u6545\u4e8b\u3002",
					"\u8fd9\u5929\u65e9\u4e0a\uff0c\u5c0f\u9e1f\u7ed9",
					"\u767e\u4ea9\u68ee\u6797\u5e26\u6765\u4e86\u4e00",
					"\u4e2a\u6d88\u606f\uff1a\u4e1c\u65b9\u6709\u4e00",
					"\u4e2a\u7f8e\u4e3d\u7684\u56fd\u5bb6--\u4e2d",
					"\u56fd\u3002\u660e\u5929\u5c31\u662f\u8fd9\u4e2a",
					"\u56fd\u5bb6\u7684\u65b0\u5e74--\u6625\u8282",
					"\u4e86\u3002\u201c\u5728\u8fd9\u4e2a\u8282\u65e5",
					"\u91cc\uff0c\u4f1a\u6709\u4ec0\u4e48\u6709\u8da3",
					"\u7684\u4e8b\u60c5\u5462\uff1f\u4e5f\u8bb8\u662f",
					"\u50cf\u5723\u8bde\u8282\u90a3\u6837\uff0c\u9001",
					"\u793c\u7269\u7ed9\u670b\u53cb\u4eec\u5427\uff1f", "\u201d\u76ae\u6770\u60f3\u5230\u3002" };
			// Saved only when writeRecord next runs.
			introSeen = true;
			previousState = 11;
			break;
		case 199:
			textLines = new String[] { "\u5403\u7740\u7528\u7ef4\u5c3c\u62ff\u6765\u7684",
					"\u8702\u871c\u548c\u8df3\u8df3\u864e\u7684\u9ea6",
					"\u82bd\u7cbe\u534e\u70e4\u5236\u7684\u86cb\u7cd5",
					"\uff0c\u597d\u670b\u53cb\u4eec\u5f00\u5fc3\u6781",
					"\u4e86\uff0c\u5c31\u8fde\u4e0d\u8f7b\u6613\u7b11",
					"\u7684\u5c79\u8033\u4e5f\u56e0\u4e3a\u6f02\u4eae",
					"\u7684\u8774\u8776\u7ed3\u800c\u5bb9\u5149\u7115",
					"\u53d1\u3002\u201c\u65b0\u6625\u5feb\u4e50\uff01",
					"\u201d\u5927\u5bb6\u90fd\u611f\u8c22\u7740\u76ae",
					"\u6770\u3002\u201c\u8fd8\u6709\u4ec0\u4e48\u6bd4",
					"\u4eb2\u4eba\u548c\u670b\u53cb\u805a\u5728\u4e00",
					"\u8d77\u66f4\u52a0\u5f00\u5fc3\u7684\u4e8b\u60c5",
					"\u5462\uff01\u201d\u76ae\u6770\u5fc3\u60f3\uff1a",
					"\u201c\u5176\u5b9e\uff0c\u8fd9\u624d\u662f\u6625",
					"\u8282\u7684\u771f\u6b63\u7684\u610f\u4e49\u5427", "\u3002\u201d" };
			previousState = 81;
			break;
		default:
			break;
		}
		storyScroll = 0;
		state = 40;
	}

	private void handleKeyDefault(int key) {
		// Play keys work only in states 1, 2 and 9 and not during a rotation, so a turn cannot be
		// started, or the cursor moved, in the middle of one.
		if (!rotating && (state == 1 || state == 2 || state == 9)) {
			switch (key) {
			case -7:
				// Pauses only while running. The frame is repainted with paused set first, and the
				// pause menu is then drawn on top of it.
				if (state == 1) {
					paused = true;
					repaint();
					serviceRepaints();
					selection = 0;
					state = 100;
				}
				break;
			case -5:
			case KEY_NUM1:
				if (canRotate(cursorColumn, cursorRow)) {
					rotating = true;
					clockwise = true;
					// Rotations count against rotationLimit in the score.
					rotations++;
					return;
				}
				break;
			case -4:
			case KEY_NUM6:
				moveCursor(1, 0);
				return;
			case -3:
			case KEY_NUM4:
				moveCursor(-1, 0);
				return;
			case -2:
			case KEY_NUM8:
				moveCursor(0, 1);
				return;
			case -1:
			case KEY_NUM2:
				moveCursor(0, -1);
				return;
			case KEY_NUM3:
				if (canRotate(cursorColumn, cursorRow)) {
					rotating = true;
					clockwise = false;
					rotations++;
					return;
				}
				break;
			case KEY_NUM5:
				// The speed key works only while the hero is on a path.
				if (onPath) {
					speedKey = true;
					return;
				}
				speedKey = false;
				return;
			default:
				break;
			}
		}
	}

	private void handleKeyLevelSelect(int key) {
		switch (key) {
		case -11:
		case -7:
			loadStoryImage();
			state = 200;
			break;
		case -6:
		case -5:
		case KEY_NUM5:
			// Levels 1, 7 and 15 open their chapter's story page, whose confirm leads to loading.
			// Other levels start loading at once.
			if (level != 1 && level != 7 && level != 15) {
				state = 20;
				releaseLevelSelectImages();
				loadProgress = 0;
				return;
			}
			showStory(level);
			break;
		case -4:
		case -2:
		case KEY_NUM6:
		case KEY_NUM8:
			// Moves only within the unlocked levels.
			if (level < unlockedLevels) {
				level++;
				updateWorld();
				return;
			}
			return;
		case -3:
		case -1:
		case KEY_NUM2:
		case KEY_NUM4:
			if (level > 1) {
				level--;
				updateWorld();
				return;
			}
			return;
		default:
			return;
		}
		// Reached after back or a story page. The level select images are dropped until that
		// screen is needed again.
		releaseLevelSelectImages();
	}

	private static void updateWorld() {
		// Levels 1-6 are world 1, 7-14 world 2 and 15-22 world 3, so level 14 gives 2 and level 15
		// gives 3.
		world = level > 14 ? 3 : level > 6 ? 2 : 1;
	}

	private void handleKeyFailMenu(int key) {
		// Back takes the break below to the main menu. Confirm retries the level, goes to level
		// select, or goes to the menu.
		switch (key) {
		case -11:
		case -7:
			break;
		case -6:
		case -5:
		case KEY_NUM5:
			switch (selection) {
			case 0:
				restartLevel();
				return;
			case 1:
				resetToStart();
				return;
			default:
				backToMenu();
				return;
			}
		case -2:
		case KEY_NUM8:
			selection = ++selection > 2 ? 0 : selection;
			return;
		case -1:
		case KEY_NUM2:
			selection = --selection < 0 ? 2 : selection;
			return;
		default:
			return;
		}
		backToMenu();
	}

	private static void pause(long millis) {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}

	// Scrolls the map up and creates the tiles of newly visible rows.
	private void scrollMap(int amount) {
		// Map content moves up by amount pixels. Drifting decorations in worlds 1 and 2 move twice
		// as fast.
		scrollY -= amount;
		sideDecorY -= amount;
		switch (world) {
		case 1:
		case 2:
			decorY -= 2 * amount;
			break;
		case 5:
			decorY -= amount;
			secondDecorY -= amount;
			break;
		default:
			break;
		}
		scrollCursor(amount);
		// Every 48 pixels the view moves down two rows. From scrollY -46, amount 3 gives -49, so
		// scrollY becomes -1 and viewRow grows by 2.
		if (scrollY <= -48) {
			scrollY += 48;
			viewRow += 2;
			if (level == 6 || level == 14) {
				// Endless levels shift everything up 12 rows when viewRow reaches 19. Nine rows of
				// tiles are copied up the array, and a random chunk fills the 12 map rows after
				// them. With viewRow 20, rows 20-28 move to 8-16 and the chunk fills map rows
				// 17-28.
				if (viewRow >= 19) {
					System.out.println("map change:" + scrollY);
					heroRow -= 12;
					heroWorldY -= 288;
					viewRow -= 12;
					cursorRow -= 12;
					for (int column = 0; column < 5; column++) {
						for (int row = 0; row < 9; row++) {
							tiles[column][viewRow + row] = tiles[column][viewRow + 12 + row];
						}
					}
					// Chunk index is random over the set held in chunkData: 240/12 = 20 or 360/12
					// = 30 chunks.
					int chunk = randomBelow(chunkData[0].length / 12);
					for (int column = 0; column < 5; column++) {
						for (int row = 0; row < 12; row++) {
							mapData[column][viewRow + 8 + 1 + row] = chunkData[column][chunk * 12 + row];
						}
					}
				}
				// The two rows that just came into view are created from mapData.
				for (int column = 0; column < 5; column++) {
					if (viewRow + 8 + 1 < rows) {
						int lastRow = viewRow + 8;
						createTile(column, lastRow + 1);
						if (viewRow + 8 + 2 < rows) {
							createTile(column, lastRow + 2);
						}
					}
				}
				return;
			}
			// Normal levels create only cells that are still empty, so tiles moved by rotations
			// are kept. When the view reaches the last rows, mapEnded is set.
			for (int column = 0; column < 5; column++) {
				if (viewRow + 8 + 1 < rows) {
					int lastRow = viewRow + 8;
					if (tiles[column][lastRow + 1] == null) {
						createTile(column, lastRow + 1);
					}
					if (viewRow + 8 + 2 < rows && tiles[column][lastRow + 2] == null) {
						createTile(column, lastRow + 2);
					}
				} else if (viewRow + 8 >= rows) {
					mapEnded = true;
				}
			}
		}
	}

	/**
	 * Moves the cursor up with the map. When it reaches y 24 it drops back one band and one row,
	 * so it keeps to the play area.
	 */
	private static void scrollCursor(int amount) {
		cursorY -= amount;
		if (cursorY <= 24) {
			cursorY += 24;
			cursorRow++;
		}
	}

	/**
	 * Moves only if the new position keeps y within 25..167 and x within 0..120. The block stays
	 * in the visible rows and may hang half off either side.
	 */
	private static void moveCursor(int dx, int dy) {
		int x = cursorX + dx * 24;
		int y = cursorY + dy * 24;
		if (y > 24 && y < 168 && x >= 0 && x <= 120) {
			cursorX = x;
			cursorY = y;
			cursorColumn += dx;
			cursorRow += dy;
		}
	}

	/**
	 * Refuses to turn the block whose top-left cell is (column, row) when the hero stands in its
	 * top row, when the block starts above the hero's row, or when it reaches the last two rows in
	 * column columns-3 or columns-4, beside the goal. A hero in the block's bottom row does not
	 * block it.
	 */
	private static boolean canRotate(int column, int row) {
		if (heroColumn >= column && heroRow == row && heroColumn <= column + 1 && heroRow == row || row < heroRow
				|| row >= rows - 2 && column == columns - 3 || row >= rows - 2 && column == columns - 4) {
			return false;
		}
		return true;
	}

	private void rotateClockwiseStep(int column, int row) {
		switch (rotationStep) {
		case 1:
			if (tiles[column][row] != null) {
				// Offsets are added to each tile's grid position. The top-left tile goes right by
				// 6, 12, 18 and 24 while lifting 3, 6, 3 and 0. The other three follow the same
				// path turned a quarter, so the block turns clockwise.
				tiles[column][row].x = 24 + (column - viewColumn) * 24 + 6;
				tiles[column][row].y = scrollY + (row - viewRow) * 24 - 3;
				tiles[column][row].turning = true;
			}
			if (tiles[column + 1][row] != null) {
				tiles[column + 1][row].x = 24 + (column + 1 - viewColumn) * 24 + 3;
				tiles[column + 1][row].y = scrollY + (row - viewRow) * 24 + 6;
				tiles[column + 1][row].turning = true;
			}
			if (tiles[column + 1][row + 1] != null) {
				tiles[column + 1][row + 1].x = 24 + (column + 1 - viewColumn) * 24 - 6;
				tiles[column + 1][row + 1].y = scrollY + (row + 1 - viewRow) * 24 + 3;
				tiles[column + 1][row + 1].turning = true;
			}
			if (tiles[column][row + 1] != null) {
				tiles[column][row + 1].x = 24 + (column - viewColumn) * 24 - 3;
				tiles[column][row + 1].y = scrollY + (row + 1 - viewRow) * 24 - 6;
				tiles[column][row + 1].turning = true;
			}
			break;
		case 2:
			if (tiles[column][row] != null) {
				tiles[column][row].x = 24 + (column - viewColumn) * 24 + 12;
				tiles[column][row].y = scrollY + (row - viewRow) * 24 - 6;
			}
			if (tiles[column + 1][row] != null) {
				tiles[column + 1][row].x = 24 + (column + 1 - viewColumn) * 24 + 6;
				tiles[column + 1][row].y = scrollY + (row - viewRow) * 24 + 12;
			}
			if (tiles[column + 1][row + 1] != null) {
				tiles[column + 1][row + 1].x = 24 + (column + 1 - viewColumn) * 24 - 12;
				tiles[column + 1][row + 1].y = scrollY + (row + 1 - viewRow) * 24 + 6;
			}
			if (tiles[column][row + 1] != null) {
				tiles[column][row + 1].x = 24 + (column - viewColumn) * 24 - 6;
				tiles[column][row + 1].y = scrollY + (row + 1 - viewRow) * 24 - 12;
			}
			break;
		case 3:
			if (tiles[column][row] != null) {
				tiles[column][row].x = 24 + (column - viewColumn) * 24 + 18;
				tiles[column][row].y = scrollY + (row - viewRow) * 24 - 3;
			}
			if (tiles[column + 1][row] != null) {
				tiles[column + 1][row].x = 24 + (column + 1 - viewColumn) * 24 + 3;
				tiles[column + 1][row].y = scrollY + (row - viewRow) * 24 + 18;
			}
			if (tiles[column + 1][row + 1] != null) {
				tiles[column + 1][row + 1].x = 24 + (column + 1 - viewColumn) * 24 - 18;
				tiles[column + 1][row + 1].y = scrollY + (row + 1 - viewRow) * 24 + 3;
			}
			if (tiles[column][row + 1] != null) {
				tiles[column][row + 1].x = 24 + (column - viewColumn) * 24 - 3;
				tiles[column][row + 1].y = scrollY + (row + 1 - viewRow) * 24 - 18;
			}
			break;
		case 4:
			if (tiles[column][row] != null) {
				tiles[column][row].x = 24 + (column - viewColumn) * 24 + 24;
				tiles[column][row].y = scrollY + (row - viewRow) * 24;
			}
			if (tiles[column + 1][row] != null) {
				tiles[column + 1][row].x = 24 + (column + 1 - viewColumn) * 24;
				tiles[column + 1][row].y = scrollY + (row - viewRow) * 24 + 24;
			}
			if (tiles[column + 1][row + 1] != null) {
				tiles[column + 1][row + 1].x = 24 + (column + 1 - viewColumn) * 24 - 24;
				tiles[column + 1][row + 1].y = scrollY + (row + 1 - viewRow) * 24;
			}
			if (tiles[column][row + 1] != null) {
				tiles[column][row + 1].x = 24 + (column - viewColumn) * 24;
				tiles[column][row + 1].y = scrollY + (row + 1 - viewRow) * 24 - 24;
			}
			// After the fourth step the array is rotated to match where the tiles were drawn.
			// drawTile then resets x and y from the grid on the next frame.
			finishClockwiseRotation(column, row);
			rotating = false;
			rotationStep = 0;
			stumbleTick = 0;
			break;
		default:
			break;
		}
	}

	private void rotateCounterStep(int column, int row) {
		switch (rotationStep) {
		case 1:
			// Mirror of the clockwise animation: top-left moves down, top-right left, bottom-right
			// up and bottom-left right, each with a 3, 6, 3 pixel bulge.
			if (tiles[column][row] != null) {
				tiles[column][row].x = 24 + (column - viewColumn) * 24 - 3;
				tiles[column][row].y = scrollY + (row - viewRow) * 24 + 6;
				tiles[column][row].turning = true;
			}
			if (tiles[column + 1][row] != null) {
				tiles[column + 1][row].x = 24 + (column + 1 - viewColumn) * 24 - 6;
				tiles[column + 1][row].y = scrollY + (row - viewRow) * 24 - 3;
				tiles[column + 1][row].turning = true;
			}
			if (tiles[column + 1][row + 1] != null) {
				tiles[column + 1][row + 1].x = 24 + (column + 1 - viewColumn) * 24 + 3;
				tiles[column + 1][row + 1].y = scrollY + (row + 1 - viewRow) * 24 - 6;
				tiles[column + 1][row + 1].turning = true;
			}
			if (tiles[column][row + 1] != null) {
				tiles[column][row + 1].x = 24 + (column - viewColumn) * 24 + 6;
				tiles[column][row + 1].y = scrollY + (row + 1 - viewRow) * 24 + 3;
				tiles[column][row + 1].turning = true;
			}
			break;
		case 2:
			if (tiles[column][row] != null) {
				tiles[column][row].x = 24 + (column - viewColumn) * 24 - 6;
				tiles[column][row].y = scrollY + (row - viewRow) * 24 + 12;
				tiles[column][row].turning = true;
			}
			if (tiles[column + 1][row] != null) {
				tiles[column + 1][row].x = 24 + (column + 1 - viewColumn) * 24 - 12;
				tiles[column + 1][row].y = scrollY + (row - viewRow) * 24 - 6;
				tiles[column + 1][row].turning = true;
			}
			if (tiles[column + 1][row + 1] != null) {
				tiles[column + 1][row + 1].x = 24 + (column + 1 - viewColumn) * 24 + 6;
				tiles[column + 1][row + 1].y = scrollY + (row + 1 - viewRow) * 24 - 12;
				tiles[column + 1][row + 1].turning = true;
			}
			if (tiles[column][row + 1] != null) {
				tiles[column][row + 1].x = 24 + (column - viewColumn) * 24 + 12;
				tiles[column][row + 1].y = scrollY + (row + 1 - viewRow) * 24 + 6;
				tiles[column][row + 1].turning = true;
			}
			break;
		case 3:
			if (tiles[column][row] != null) {
				tiles[column][row].x = 24 + (column - viewColumn) * 24 - 3;
				tiles[column][row].y = scrollY + (row - viewRow) * 24 + 18;
				tiles[column][row].turning = true;
			}
			if (tiles[column + 1][row] != null) {
				tiles[column + 1][row].x = 24 + (column + 1 - viewColumn) * 24 - 18;
				tiles[column + 1][row].y = scrollY + (row - viewRow) * 24 - 3;
				tiles[column + 1][row].turning = true;
			}
			if (tiles[column + 1][row + 1] != null) {
				tiles[column + 1][row + 1].x = 24 + (column + 1 - viewColumn) * 24 + 3;
				tiles[column + 1][row + 1].y = scrollY + (row + 1 - viewRow) * 24 - 18;
				tiles[column + 1][row + 1].turning = true;
			}
			if (tiles[column][row + 1] != null) {
				tiles[column][row + 1].x = 24 + (column - viewColumn) * 24 + 18;
				tiles[column][row + 1].y = scrollY + (row + 1 - viewRow) * 24 + 3;
				tiles[column][row + 1].turning = true;
			}
			break;
		case 4:
			if (tiles[column][row] != null) {
				tiles[column][row].x = 24 + (column - viewColumn) * 24;
				tiles[column][row].y = scrollY + (row - viewRow) * 24 + 24;
				tiles[column][row].turning = true;
			}
			if (tiles[column + 1][row] != null) {
				tiles[column + 1][row].x = 24 + (column + 1 - viewColumn) * 24 - 24;
				tiles[column + 1][row].y = scrollY + (row - viewRow) * 24 - 3;
				tiles[column + 1][row].turning = true;
			}
			if (tiles[column + 1][row + 1] != null) {
				tiles[column + 1][row + 1].x = 24 + (column + 1 - viewColumn) * 24 + 3;
				tiles[column + 1][row + 1].y = scrollY + (row + 1 - viewRow) * 24 - 24;
				tiles[column + 1][row + 1].turning = true;
			}
			if (tiles[column][row + 1] != null) {
				tiles[column][row + 1].x = 24 + (column - viewColumn) * 24 + 24;
				tiles[column][row + 1].y = scrollY + (row + 1 - viewRow) * 24 + 3;
				tiles[column][row + 1].turning = true;
			}
			finishCounterRotation(column, row);
			rotating = false;
			rotationStep = 0;
			stumbleTick = 0;
			break;
		default:
			break;
		}
	}

	// At the screen edges only two vertically stacked tiles are swapped.
	private void rotateEdgeStep(int column, int row) {
		switch (rotationStep) {
		case 1:
			// The upper tile moves down and the lower one up, bulging 3, 6, 3 pixels sideways,
			// before swapPair exchanges them.
			if (tiles[column][row] != null) {
				tiles[column][row].x = 24 + (column - viewColumn) * 24 - 3;
				tiles[column][row].y = scrollY + (row - viewRow) * 24 + 6;
				tiles[column][row].turning = true;
			}
			if (tiles[column][row + 1] != null) {
				tiles[column][row + 1].x = 24 + (column - viewColumn) * 24 + 3;
				tiles[column][row + 1].y = scrollY + (row + 1 - viewRow) * 24 - 6;
				tiles[column][row + 1].turning = true;
			}
			break;
		case 2:
			if (tiles[column][row] != null) {
				tiles[column][row].x = 24 + (column - viewColumn) * 24 - 6;
				tiles[column][row].y = scrollY + (row - viewRow) * 24 + 12;
				tiles[column][row].turning = true;
			}
			if (tiles[column][row + 1] != null) {
				tiles[column][row + 1].x = 24 + (column - viewColumn) * 24 + 6;
				tiles[column][row + 1].y = scrollY + (row + 1 - viewRow) * 24 - 12;
				tiles[column][row + 1].turning = true;
			}
			break;
		case 3:
			if (tiles[column][row] != null) {
				tiles[column][row].x = 24 + (column - viewColumn) * 24 - 3;
				tiles[column][row].y = scrollY + (row - viewRow) * 24 + 18;
				tiles[column][row].turning = true;
			}
			if (tiles[column][row + 1] != null) {
				tiles[column][row + 1].x = 24 + (column - viewColumn) * 24 + 3;
				tiles[column][row + 1].y = scrollY + (row + 1 - viewRow) * 24 - 18;
				tiles[column][row + 1].turning = true;
			}
			break;
		case 4:
			if (tiles[column][row] != null) {
				tiles[column][row].x = 24 + (column - viewColumn) * 24;
				tiles[column][row].y = scrollY + (row - viewRow) * 24 + 24;
				tiles[column][row].turning = true;
			}
			if (tiles[column][row + 1] != null) {
				tiles[column][row + 1].x = 24 + (column - viewColumn) * 24;
				tiles[column][row + 1].y = scrollY + (row + 1 - viewRow) * 24 - 24;
				tiles[column][row + 1].turning = true;
			}
			swapPair(column, row);
			rotating = false;
			rotationStep = 0;
			stumbleTick = 0;
			break;
		default:
			break;
		}
	}

	private void rotateAtCursor(int column, int row) {
		// At cursor x 0 the block's on-board column is column+1; at x 120 it is column. Only those
		// two cells are swapped. Elsewhere the whole 2x2 block turns in the chosen direction.
		switch (cursorX) {
		case 0:
			rotateEdgeStep(column + 1, row);
			break;
		case 120:
			rotateEdgeStep(column, row);
			break;
		default:
			if (clockwise) {
				paneAction = 0;
				rotateClockwiseStep(column, row);
				break;
			}
			paneAction = 1;
			rotateCounterStep(column, row);
			break;
		}
		// The cursor sprite animates one frame per rotation step.
		advancePane(paneSprite);
	}

	private static void finishCounterRotation(int column, int row) {
		// Grid cycle for a counter-clockwise turn: top-right moves to top-left, bottom-right to
		// top-right, bottom-left to bottom-right, and top-left to bottom-left.
		Tile first = tiles[column][row];
		tiles[column][row] = tiles[column + 1][row];
		tiles[column + 1][row] = tiles[column + 1][row + 1];
		tiles[column + 1][row + 1] = tiles[column][row + 1];
		tiles[column][row + 1] = first;
		if (tiles[column][row] != null) {
			tiles[column][row].turning = false;
		}
		if (tiles[column][row + 1] != null) {
			tiles[column][row + 1].turning = false;
		}
		if (tiles[column + 1][row + 1] != null) {
			tiles[column + 1][row + 1].turning = false;
		}
		if (tiles[column + 1][row] != null) {
			tiles[column + 1][row].turning = false;
		}
	}

	private static void finishClockwiseRotation(int column, int row) {
		// Grid cycle for a clockwise turn: bottom-left moves to top-left, bottom-right to
		// bottom-left, top-right to bottom-right, and top-left to top-right.
		Tile first = tiles[column][row];
		tiles[column][row] = tiles[column][row + 1];
		tiles[column][row + 1] = tiles[column + 1][row + 1];
		tiles[column + 1][row + 1] = tiles[column + 1][row];
		tiles[column + 1][row] = first;
		if (tiles[column][row] != null) {
			tiles[column][row].turning = false;
		}
		if (tiles[column][row + 1] != null) {
			tiles[column][row + 1].turning = false;
		}
		if (tiles[column + 1][row + 1] != null) {
			tiles[column + 1][row + 1].turning = false;
		}
		if (tiles[column + 1][row] != null) {
			tiles[column + 1][row].turning = false;
		}
	}

	private static void swapPair(int column, int row) {
		Tile first = tiles[column][row];
		tiles[column][row] = tiles[column][row + 1];
		tiles[column][row + 1] = first;
		if (tiles[column][row] != null) {
			tiles[column][row].turning = false;
		}
		if (tiles[column][row + 1] != null) {
			tiles[column][row + 1].turning = false;
		}
	}

	protected final void paint(Graphics graphics) {
		directGraphics = DirectUtils.getDirectGraphics(graphics);
		// The waiting message replaces every screen while a request runs.
		if (connecting) {
			drawConnecting(graphics);
			return;
		}
		switch (state) {
		case 3:
			drawEndScene(graphics);
			// The note in the text pane is drawn only when the scene began because timeLeft
			// reached 0.
			if (timeLeft <= 0) {
				graphics.setClip(0, 0, 176, 208);
				graphics.setColor(0, 0, 0);
				graphics.drawImage(teachPaneImage, 0, 166, 0);
				graphics.drawString("\u65f6\u95f4\u7528\u5c3d\uff01", 10, 168, 0);
				return;
			}
			break;
		case 9: {
			drawGame(graphics);
			graphics.setClip(0, 0, 176, 176);
			int digitX;
			// The coloured circle goes red, then yellow, then green. Through the 10x12 clip it
			// shows cell 2, then 1, then 0 of the digit strip's second row, the cell layout
			// drawLevelSelect also uses.
			if (countdown < 10) {
				graphics.setColor(255, 0, 0);
				graphics.fillArc(72, 80, 20, 20, 0, 360);
				graphics.setClip(77, 85, 10, 12);
				digitX = 57;
			} else if (countdown < 20) {
				graphics.setColor(252, 214, 5);
				graphics.fillArc(72, 80, 20, 20, 0, 360);
				graphics.setClip(77, 85, 10, 12);
				digitX = 67;
			} else {
				graphics.setColor(0, 255, 0);
				graphics.fillArc(72, 80, 20, 20, 0, 360);
				graphics.setClip(77, 85, 10, 12);
				digitX = 77;
			}
			graphics.drawImage(digitsImage, digitX, 73, 0);
			// Bonus levels add a note in the text pane under the countdown.
			switch (level) {
			case 6:
			case 14:
				graphics.setClip(0, 0, 176, 208);
				graphics.setColor(0, 0, 0);
				graphics.drawImage(teachPaneImage, 0, 166, 0);
				graphics.drawString("\u968f\u673a\u65e0\u9650\u5956\u52b1\u5173\u5361", 10, 168, 0);
				return;
			default:
				return;
			}
		}
		case 10:
			drawLevelSelect(graphics);
			return;
		case 11:
			drawMainMenu(graphics);
			return;
		case 12:
			drawScoreScreen(graphics);
			return;
		case 13:
			drawEndScene(graphics);
			drawFailMenu(graphics);
			return;
		case 15:
			drawModeSelect(graphics);
			return;
		case 20:
			drawLoading(graphics);
			return;
		case 40:
			drawStoryText(graphics);
			return;
		case 41:
		case 42:
			drawHelpPage(graphics);
			return;
		case 50:
			drawGame(graphics);
			graphics.setClip(0, 0, 176, 208);
			graphics.setColor(0, 0, 0);
			graphics.drawImage(teachPaneImage, 0, 166, 0);
			graphics.drawString(tutorialLines[tutorialLine], 20, 168, 0);
			return;
		case 81:
		case 82:
			drawPassAll(graphics);
			return;
		case 99:
			drawSoundPrompt(graphics);
			return;
		case 100:
			drawPauseMenu(graphics);
			return;
		case 101:
			drawLogo(graphics);
			return;
		case 200:
			drawRankMenu(graphics);
			return;
		case 201:
			drawRankList(graphics);
			return;
		case 202:
			drawSubmitResult(graphics);
			return;
		case 203:
			drawRankOptions(graphics);
			return;
		case 204:
			drawConnectChoice(graphics);
			return;
		// The play states (1, 2, 4 and 5) draw the play field, with the pause soft key unless
		// paused.
		default:
			drawGame(graphics);
			if (!paused) {
				drawMenuButton(graphics, 0, 1);
			}
			break;
		}
	}

	private static void drawConnecting(Graphics graphics) {
		graphics.drawImage(storyImage, 0, 0, 0);
		graphics.drawString("\u6b63\u5728\u8fde\u63a5,\u8bf7\u7a0d\u5019...", 88, 104, Graphics.HCENTER | Graphics.TOP);
	}

	/**
	 * Sprite frames 33 and 34 label the two soft keys for the two connection types.
	 */
	private static void drawConnectChoice(Graphics graphics) {
		graphics.drawImage(storyImage, 0, 0, 0);
		graphics.drawString("\u8bf7\u9009\u62e9\u8fde\u63a5\u65b9\u5f0f:", 88, 104, Graphics.HCENTER | Graphics.TOP);
		menuTextSprite.draw(graphics, 20, 188, false, false, 33);
		menuTextSprite.draw(graphics, 156, 188, false, false, 34);
	}

	private void drawSubmitResult(Graphics graphics) {
		graphics.drawImage(storyImage, 0, 0, 0);
		// Messages 1 and 2 embed the rank; other values leave only the background and soft keys.
		switch (submitResult) {
		case 1:
			graphics.drawString("\u795d\u8d3a\u60a8\u521b\u9020\u4e86\u65b0", 20, 35, 0);
			graphics.drawString("\u7684\u4e2a\u4eba\u6210\u7ee9\u3002\u60a8", 20, 53, 0);
			graphics.drawString("\u73b0\u5728\u6392\u5728\u7b2c" + rank + "\u4f4d\u3002", 20, 71, 0);
			break;
		case 2:
			graphics.drawString("\u60a8\u7684\u5386\u53f2\u6210\u7ee9\u6392", 20, 35, 0);
			graphics.drawString("\u5728\u7b2c" + rank + "\u4f4d\u3002", 20, 53, 0);
			graphics.drawString("\u8fd9\u6b21\u7684\u6210\u7ee9\u6ca1\u6709", 20, 71, 0);
			graphics.drawString("\u8d85\u8fc7\u8bb0\u5f55\uff0c\u672a\u8ba1", 20, 89, 0);
			graphics.drawString("\u5165\u79ef\u5206\u699c\u3002", 20, 107, 0);
			break;
		default:
			break;
		}
		drawMenuButton(graphics, 0, 0);
		drawMenuButton(graphics, 3, 1);
	}

	private void drawRankOptions(Graphics graphics) {
		graphics.drawImage(storyImage, 0, 0, 0);
		switch (rankMenuIndex) {
		case 0:
			menuTextSprite.draw(graphics, 88, 104, false, false, 18);
			break;
		case 1:
			menuTextSprite.draw(graphics, 88, 104, false, false, 19);
			break;
		case 2:
			menuTextSprite.draw(graphics, 88, 104, false, false, 20);
			break;
		case 3:
			menuTextSprite.draw(graphics, 88, 104, false, false, 21);
			break;
		default:
			break;
		}
		drawMenuButton(graphics, 2, 0);
		drawMenuButton(graphics, 3, 1);
	}

	private void drawRankList(Graphics graphics) {
		graphics.drawImage(storyImage, 0, 0, 0);
		// A first slot still holding the placeholder means the server returned no entries.
		if (rankDetails[0].equals("--------")) {
			graphics.drawString("\u6ca1\u6709\u8bb0\u5f55", 88, 104, Graphics.HCENTER | Graphics.TOP);
		} else {
			int offset = 0;
			// The view starts at the group of three that contains rankCursor. rankCursor 7 gives
			// offset -1 and shows slots 6, 7 and 8, 54 pixels apart.
			switch (rankCursor % 3) {
			case 0:
				offset = 0;
				break;
			case 1:
				offset = -1;
				break;
			case 2:
				offset = -2;
				break;
			default:
				break;
			}
			for (int line = 0; line < 3; line++) {
				if (rankCursor + line + offset < rankPositions.length) {
					graphics.drawString(Integer.toString(rankPositions[rankCursor + line + offset]), 20,
							25 + line * 54, 0);
					graphics.drawString(rankNames[rankCursor + line + offset], 36, 25 + line * 54, 0);
					graphics.drawString(rankDetails[rankCursor + line + offset], 36, 43 + line * 54, 0);
					graphics.drawString(Integer.toString(rankScores[rankCursor + line + offset]), 36,
							61 + line * 54, 0);
				}
			}
		}
		menuTextSprite.draw(graphics, 84, 10, false, false, 16);
		// The arrows use the same tests as the up and down keys in handleKeyRankList.
		if (rankPositions[0] > 1 || rankPositions[0] == 1 && rankCursor - 3 >= 0) {
			menuTextSprite.draw(graphics, 88, 23, false, false, 22);
		}
		if (rankPositions[rankPositions.length - 1] < rankTotal
				|| rankCursor + 2 < rankPositions.length && !rankDetails[rankCursor + 2].equals("--------")) {
			menuTextSprite.draw(graphics, 88, 187, false, false, 23);
		}
		drawMenuButton(graphics, 0, 0);
		drawMenuButton(graphics, 3, 1);
	}

	private void drawRankMenu(Graphics graphics) {
		// The single-int setColor takes 0xRRGGBB.
		graphics.setColor(15488878);
		graphics.fillRect(0, 0, 176, 208);
		graphics.drawImage(storyImage, 0, 0, 0);
		menuTextSprite.draw(graphics, 84, 10, false, false, 32);
		graphics.setClip(0, 0, 176, 208);
		graphics.drawString("\u603b\u5206:" + totalScore, 42, 38, 0);
		switch (rankMenuIndex) {
		case 0:
			menuTextSprite.draw(graphics, 88, 119, false, false, 18);
			break;
		case 1:
			menuTextSprite.draw(graphics, 88, 119, false, false, 19);
			break;
		case 2:
			menuTextSprite.draw(graphics, 88, 119, false, false, 20);
			break;
		case 3:
			menuTextSprite.draw(graphics, 88, 119, false, false, 21);
			break;
		default:
			break;
		}
		drawMenuButton(graphics, 2, 0);
		drawMenuButton(graphics, 3, 1);
	}

	private static void drawLogo(Graphics graphics) {
		graphics.setClip(0, 0, 176, 208);
		graphics.setColor(255, 255, 255);
		graphics.fillRect(0, 0, 176, 208);
		graphics.drawImage(logoImage, 88, 104, Graphics.HCENTER | Graphics.VCENTER);
	}

	private void drawPauseMenu(Graphics graphics) {
		// Draws only the soft keys and the selected entry over the frame painted before pausing.
		drawMenuButton(graphics, 2, 0);
		drawMenuButton(graphics, 3, 1);
		int frame;
		switch (selection) {
		case 0:
			frame = 24;
			break;
		case 1:
			frame = 25;
			break;
		default:
			frame = 26;
			break;
		}
		menuTextSprite.draw(graphics, 88, 104, false, false, frame);
	}

	private static void drawSoundPrompt(Graphics graphics) {
		graphics.drawImage(storyImage, 0, 0, 0);
		graphics.setColor(0);
		graphics.drawString("\u662f\u5426\u5f00\u542f\u58f0\u97f3\uff1f", 88, 104, Graphics.HCENTER | Graphics.TOP);
		graphics.drawString("\u662f", 20, 173, 0);
		graphics.drawString("\u5426", 146, 173, 0);
	}

	private static void drawPassAll(Graphics graphics) {
		graphics.drawImage(passAllImage, 0, 0, 0);
	}

	private void drawStoryText(Graphics graphics) {
		// Toggles between 0 and 1.
		blinkCounter = ++blinkCounter > 1 ? 0 : 1;
		graphics.setClip(0, 0, 176, 208);
		graphics.drawImage(storyImage, 0, 0, 0);
		for (int line = 0; line < 8; line++) {
			if (storyScroll + line < textLines.length) {
				graphics.drawString(textLines[storyScroll + line], 20, 30 + line * 18, 0);
			}
		}
		menuTextSprite.draw(graphics, 84, 10, false, false, 17);
		drawScrollArrows(graphics);
		drawMenuButton(graphics, 2, 0);
	}

	private void drawHelpPage(Graphics graphics) {
		blinkCounter = ++blinkCounter > 1 ? 0 : 1;
		graphics.drawImage(storyImage, 0, 0, 0);
		graphics.setColor(0, 0, 0);
		switch (state) {
		case 41:
			if (helpPage > 0) {
				for (int line = 0; line < tileHelp[helpPage - 1].length; line++) {
					graphics.drawString(tileHelp[helpPage - 1][line], 20, 61 + line * 18, 0);
				}
				helpSprite.draw(graphics, 88, 35, false, false, helpPage - 1);
			} else {
				for (int line = 0; line < 8; line++) {
					if (helpScroll + line < textLines.length) {
						graphics.drawString(textLines[helpScroll + line], 20, 30 + line * 18, 0);
					}
				}
			}
			menuTextSprite.draw(graphics, 84, 10, false, false, 30);
			break;
		case 42:
			for (int line = 0; line < 8; line++) {
				if (helpScroll + line < textLines.length) {
					graphics.drawString(textLines[helpScroll + line], 20, 30 + line * 18, 0);
				}
			}
			menuTextSprite.draw(graphics, 84, 10, false, false, 31);
			break;
		default:
			break;
		}
		drawScrollArrows(graphics);
		drawMenuButton(graphics, 3, 1);
	}

	private static void drawScrollArrows(Graphics graphics) {
		// Shows the up arrow when there is content above and the down arrow when there is more
		// below; the returns skip the down arrow.
		switch (state) {
		case 40:
			if (storyScroll > 0) {
				menuTextSprite.draw(graphics, 88, 23, false, false, 22);
			}
			if (storyScroll + 8 < textLines.length) {
				break;
			}
			return;
		case 41:
			if (helpScroll > 0 || helpPage > 0) {
				menuTextSprite.draw(graphics, 88, 23, false, false, 22);
			}
			if (helpPage < tileHelp.length) {
				break;
			}
			return;
		case 42:
			if (helpScroll > 0) {
				menuTextSprite.draw(graphics, 88, 23, false, false, 22);
			}
			if (helpScroll + 8 < textLines.length) {
				break;
			}
			return;
		default:
			return;
		}
		menuTextSprite.draw(graphics, 88, 187, false, false, 23);
	}

	private void drawModeSelect(Graphics graphics) {
		drawMenuBackground(graphics);
		int frame;
		switch (level) {
		case 6:
			frame = 4;
			break;
		default:
			frame = 5;
			break;
		}
		menuTextSprite.draw(graphics, 117, 170, false, false, frame);
	}

	private void drawMainMenu(Graphics graphics) {
		drawMenuBackground(graphics);
		// frameId(0, blinkCounter) animates the menu backdrop, with blinkCounter cycling 0 to 2,
		// before the chosen entry's label is drawn.
		menuTextSprite.draw(graphics, 117, 170, false, false, menuTextSprite.frameId(0, blinkCounter));
		blinkCounter = ++blinkCounter > 2 ? 0 : blinkCounter;
		int frame;
		switch (menuIndex) {
		case 0:
			frame = 0;
			break;
		case 1:
			frame = 1;
			break;
		case 2:
			frame = 2;
			break;
		case 3:
			frame = 3;
			break;
		case 4:
			// Entry 4 shows one of two labels depending on soundOn.
			if (soundOn) {
				frame = 7;
				break;
			}
			frame = 6;
			break;
		case 5:
			frame = 8;
			break;
		case 6:
			frame = 9;
			break;
		case 7:
			frame = 10;
			break;
		default:
			return;
		}
		menuTextSprite.draw(graphics, 117, 170, false, false, frame);
	}

	private static void drawMenuBackground(Graphics graphics) {
		graphics.fillRect(0, 0, 176, 208);
		graphics.drawImage(menuImage, 0, 0, 0);
		// Besides drawing, it moves two counters every frame: tick swings between -9 and 9 with
		// clockwise as its direction, and bounce between -15 and 15 with decorFlip as its
		// direction.
		if (clockwise) {
			if (++tick > 8) {
				clockwise = false;
			}
		} else if (--tick < -8) {
			clockwise = true;
		}
		if (decorFlip) {
			if (++bounce <= 14) {
				return;
			}
			decorFlip = false;
		} else {
			if (--bounce >= -14) {
				return;
			}
			decorFlip = true;
		}
	}

	private void drawEndScene(Graphics graphics) {
		drawBackground(graphics);
		drawTiles(graphics);
		// Plays the current hero action once; advanceHeroOnce then switches to action 12.
		drawHeroOnce(graphics, heroAction, heroFrame);
		drawHud(graphics);
	}

	private static void drawLoading(Graphics graphics) {
		graphics.setClip(0, 0, 176, 208);
		graphics.fillRect(0, 0, 176, 208);
		graphics.setColor(255, 255, 137);
		// Bar width is loadProgress*64/100, so 75 gives 48 pixels.
		graphics.fillRect(52, 116, loadProgress * 64 / 100, 10);
		graphics.drawImage(loadingImage, 40, 100, 0);
	}

	private void drawScoreScreen(Graphics graphics) {
		graphics.drawImage(storyImage, 0, 0, 0);
		graphics.drawImage(victoryImage, 96, 42, 0);
		graphics.setClip(0, 0, 176, 208);
		graphics.setFont(font);
		graphics.setColor(255, 0, 0);
		graphics.drawString("\u5206\u6570:" + score, 40, 40, 0);
		graphics.drawString("\u83b7\u5f97\u793c\u7269:", 40, 80, 0);
		// The gift line is picked by giftIndex from the list computeScore put into textLines.
		graphics.drawString(textLines[giftIndex], 40, 100, 0);
		graphics.drawString("\u91cd\u65b0\u5f00\u59cb", 55, 160, 0);
		switch (gameMode) {
		case 0:
			graphics.drawString("\u7ee7\u7eed\u5192\u9669", 55, 140, 0);
			break;
		case 1:
			graphics.drawString("\u56de\u5230\u83dc\u5355", 55, 140, 0);
			break;
		default:
			break;
		}
		drawMenuButton(graphics, 2, 0);
		drawMenuButton(graphics, 3, 1);
		graphics.setClip(0, 0, 176, 208);
		graphics.drawString("\u7b49\u7ea7:", 40, 60, 0);
		graphics.setColor(24, 165, 255);
		// The marker sits at y 146 or 166, for selection 0 or 20, beside the two entries.
		graphics.fillArc(46, 146 + selection, 6, 6, 0, 360);
		// Draws the giftIndex cell of the digit strip through a 10x12 clip.
		graphics.setClip(80, 62, 10, 12);
		graphics.drawImage(digitsImage, 80 - giftIndex * 10, 62, 0);
	}

	private void drawFailMenu(Graphics graphics) {
		drawMenuButton(graphics, 2, 0);
		drawMenuButton(graphics, 3, 1);
		int frame;
		switch (selection) {
		case 0:
			frame = 27;
			break;
		case 1:
			frame = 28;
			break;
		default:
			frame = 29;
			break;
		}
		menuTextSprite.draw(graphics, 88, 104, false, false, frame);
	}

	private void drawLevelSelect(Graphics graphics) {
		graphics.drawImage(chooseMapImage, 0, 0, 0);
		// Unlocked levels use the red icons, with stars for bonus levels 6 and 14.
		for (int index = 0; index < unlockedLevels; index++) {
			Image icon;
			switch (index + 1) {
			case 5:
			case 13:
			case 22:
				icon = redBigImage;
				break;
			case 6:
			case 14:
				icon = starImage;
				break;
			default:
				icon = redSmallImage;
				break;
			}
			graphics.drawImage(icon, levelPositions[2 * index], levelPositions[2 * index + 1], 0);
		}
		// Locked levels are drawn only up to the end of the chapter being played: 6, then 14 once
		// 6 levels are open, then 22 once 14 are. With unlockedLevels 8, levels 1-8 get unlocked
		// icons and 9-14 locked ones.
		int chapterEnd = 6;
		if (unlockedLevels >= 6) {
			chapterEnd = 14;
			if (unlockedLevels >= 14) {
				chapterEnd = 22;
			}
		}
		for (int index = unlockedLevels; index < chapterEnd; index++) {
			Image icon;
			switch (index + 1) {
			case 5:
			case 13:
			case 22:
				icon = greenBigImage;
				break;
			case 6:
			case 14:
				icon = starImage;
				break;
			default:
				icon = greenSmallImage;
				break;
			}
			graphics.drawImage(icon, levelPositions[2 * index], levelPositions[2 * index + 1], 0);
		}
		// Stage within the world: level 9 is stage 3 of world 2.
		int stage = level > 14 ? level - 14 : level > 6 ? level - 6 : level;
		graphics.drawImage(cursorImage, levelPositions[2 * (level - 1)] - 11,
				levelPositions[2 * (level - 1) + 1] - 23 + bounce, 0);
		// Numbers come from the second 12-pixel row of the digit strip, cell n at x offset 10n.
		// The separator uses cell 5 of the first row.
		graphics.setClip(70, 190, 10, 12);
		graphics.drawImage(digitsImage, 70 - world * 10, 178, 0);
		graphics.setClip(80, 190, 10, 12);
		graphics.drawImage(digitsImage, 30, 190, 0);
		graphics.setClip(90, 190, 10, 12);
		graphics.drawImage(digitsImage, 90 - stage * 10, 178, 0);
		// bounce cycles 0 to 2 to bob the cursor.
		bounce = ++bounce > 2 ? 0 : bounce;
		if (levelScores[level - 1] / 1000 > 0) {
			graphics.setClip(128, 6, 10, 12);
			graphics.drawImage(digitsImage, 128 - levelScores[level - 1] / 100, -6, 0);
		}
		// The last three digits of the level's best score: 865 shows cells 8, 6 and 5.
		graphics.setClip(139, 6, 10, 12);
		graphics.drawImage(digitsImage, 139 - levelScores[level - 1] % 1000 / 100 * 10, -6, 0);
		graphics.setClip(149, 6, 10, 12);
		graphics.drawImage(digitsImage, 149 - levelScores[level - 1] % 100 / 10 * 10, -6, 0);
		graphics.setClip(159, 6, 10, 12);
		graphics.drawImage(digitsImage, 159 - levelScores[level - 1] % 10 * 10, -6, 0);
		drawMenuButton(graphics, 2, 0);
		drawMenuButton(graphics, 3, 1);
	}

	private void drawGame(Graphics graphics) {
		// A positive scrollY is reset to 0 before drawing, so the map never slides down past its
		// top.
		if (scrollY > 0) {
			System.out.println(scrollY);
			scrollY = 0;
		}
		drawBackground(graphics);
		// Side decoration is drawn only in worlds 1 and 4, drifting decorations in worlds 1, 2 and
		// 4, and none in world 3.
		switch (world) {
		case 1:
		case 4:
			drawTiles(graphics);
			drawHero(graphics, heroAction, heroFrame);
			drawSideDecor(graphics);
			drawCursor(graphics);
			if (decorActive) {
				drawDecor(graphics);
			}
			break;
		case 2:
			drawTiles(graphics);
			drawHero(graphics, heroAction, heroFrame);
			drawCursor(graphics);
			if (decorActive) {
				drawDecor(graphics);
			}
			break;
		case 3:
			drawTiles(graphics);
			drawHero(graphics, heroAction, heroFrame);
			drawCursor(graphics);
			break;
		default:
			break;
		}
		drawHud(graphics);
	}

	private static void drawCursor(Graphics graphics) {
		paneSprite.draw(graphics, cursorX, cursorY, false, false, paneSprite.frameId(paneAction, paneFrame));
	}

	private void drawTiles(Graphics graphics) {
		// Draws 11 rows (eight visible plus three for the part scrolling in) by five columns from
		// the view's top-left cell, skipping rows past the end of the map.
		for (int row = viewRow; row < viewRow + 8 + 3; row++) {
			for (int column = viewColumn; column < viewColumn + 5; column++) {
				if (row < rows && tiles[column][row] != null) {
					if (tiles[column][row].turning) {
						drawTurningTile(graphics, column, row);
					} else {
						switch (tiles[column][row].getType()) {
						case 1:
							drawTile(graphics, column, row);
							if (tiles[column][row] != null && tiles[column][row].effectOn) {
								drawTileEffect(graphics, column, row, 6);
							}
							break;
						case 3:
							drawTimeTile(graphics, column, row);
							break;
						case 10:
							// Vortex phases act from here while drawing: phase 1 dissolves the
							// vortex itself, phase 2 pulls in its neighbours.
							switch (tiles[column][row].getVortexPhase()) {
							case 1:
								dissolveTile(column, row);
								break;
							case 2:
								pullNeighbours(column, row);
								break;
							default:
								break;
							}
							drawVortexTile(graphics, column, row);
							break;
						case 20:
							drawGoalTile(graphics, column, row);
							break;
						default:
							// Tiles marked occupied get edge overlays under the tile picture.
							switch (tiles[column][row].occupied) {
							case 1:
								drawTileEdges(graphics, column, row);
								break;
							default:
								break;
							}
							drawTile(graphics, column, row);
							break;
						}
					}
				}
			}
		}
	}

	private static void drawTileEffect(Graphics graphics, int column, int row, int action) {
		// blinkTick is shared by all tiles. It shows frame 0 for three calls, then frame 1 until
		// it passes 12, when the effect ends and the counter restarts.
		if (blinkTick < 3) {
			effectSprite.draw(graphics, tiles[column][row].x - 12, tiles[column][row].y + 10, false, false,
					effectSprite.frameId(action, 0));
		} else {
			effectSprite.draw(graphics, tiles[column][row].x - 12, tiles[column][row].y + 10, false, false,
					effectSprite.frameId(action, 1));
			if (blinkTick > 12) {
				tiles[column][row].effectOn = false;
				blinkTick = 0;
			}
		}
		blinkTick++;
	}

	private void pullNeighbours(int column, int row) {
		// Dissolves the four neighbours of a vortex, sparing jump tiles (id 11). The sides and the
		// bottom are checked against the map edges.
		if (column > 0 && tiles[column - 1][row] != null && tiles[column - 1][row].getId() != 11) {
			dissolveTile(column - 1, row);
		}
		if (tiles[column][row - 1] != null && tiles[column][row - 1].getId() != 11) {
			dissolveTile(column, row - 1);
		}
		if (column + 1 < columns && tiles[column + 1][row] != null && tiles[column + 1][row].getId() != 11) {
			dissolveTile(column + 1, row);
		}
		if (row < rows - 1 && tiles[column][row + 1] != null && tiles[column][row + 1].getId() != 11) {
			dissolveTile(column, row + 1);
		}
	}

	private static void dissolveTile(int column, int row) {
		// Starts the vanish animation; the draw methods play it out and then remove the tile. Each
		// call adds to tilesDissolved, which lowers the vortex part of the score.
		tiles[column][row].action = 0;
		tiles[column][row].frame = 0;
		tiles[column][row].frameTick = 0;
		tiles[column][row].vanishing = true;
		tilesDissolved++;
	}

	private void createTiles(int startColumn, int startRow) {
		// Creates five columns by 11 rows from the given cell, so the map needs at least 11 rows.
		for (int column = startColumn; column < startColumn + 5; column++) {
			for (int row = startRow; row < startRow + 8 + 3; row++) {
				createTile(column, row);
			}
		}
	}

	private static void createTile(int column, int row) {
		// Turns a map code into a Tile. Constructor arguments and delay differ per code, and setId
		// keeps the raw code for followTile and updateJump. Codes 31/41/51/61/71 add to
		// speedTilesTotal, 33/43/53/63/73 to timeTilesTotal, and 10 to vortexTotal. Code 100
		// empties the cell; unknown codes leave the cell as it was.
		switch (mapData[column][row]) {
		case 0:
			tiles[column][row] = new Tile(1, 0, 0, 0, 0, 0);
			tiles[column][row].setId(mapData[column][row]);
			tiles[column][row].setDelay(96);
			return;
		case 1:
			tiles[column][row] = new Tile(1, 0, 0, 0, 0, 1);
			tiles[column][row].setId(mapData[column][row]);
			tiles[column][row].setDelay(72);
			return;
		case 2:
			tiles[column][row] = new Tile(1, 0, 0, 0, 0, 2);
			tiles[column][row].setId(mapData[column][row]);
			tiles[column][row].setDelay(72);
			return;
		case 3:
			tiles[column][row] = new Tile(0, 0, 1, 0, 0, 3);
			tiles[column][row].setId(mapData[column][row]);
			tiles[column][row].setDelay(72);
			return;
		case 4:
			tiles[column][row] = new Tile(0, 0, 0, 1, 0, 4);
			tiles[column][row].setId(mapData[column][row]);
			tiles[column][row].setDelay(72);
			return;
		case 5:
			tiles[column][row] = new Tile(1, 0, 1, 1, 0, 5);
			tiles[column][row].setId(mapData[column][row]);
			tiles[column][row].setDelay(72);
			return;
		case 10:
			tiles[column][row] = new Tile(0, 0, 0, 0, 10, 0);
			tiles[column][row].setId(mapData[column][row]);
			tiles[column][row].setDelay(192);
			vortexTotal++;
			return;
		case 11:
			tiles[column][row] = new Tile(1, 0, 0, 0, 11, 22);
			tiles[column][row].setId(mapData[column][row]);
			tiles[column][row].setDelay(120);
			return;
		case 20:
			tiles[column][row] = new Tile(1, 1, 1, 1, 20, 2);
			tiles[column][row].setId(mapData[column][row]);
			tiles[column][row].setDelay(240);
			return;
		case 31:
			tiles[column][row] = new Tile(1, 0, 0, 0, 1, 17);
			tiles[column][row].setId(mapData[column][row]);
			tiles[column][row].setDelay(48);
			speedTilesTotal++;
			return;
		case 32:
			tiles[column][row] = new Tile(1, 0, 0, 0, 2, 12);
			tiles[column][row].setId(mapData[column][row]);
			tiles[column][row].setDelay(24);
			return;
		case 33:
			tiles[column][row] = new Tile(1, 0, 0, 0, 3, 0);
			tiles[column][row].setId(mapData[column][row]);
			tiles[column][row].setDelay(72);
			timeTilesTotal++;
			return;
		case 41:
			tiles[column][row] = new Tile(1, 0, 0, 0, 1, 18);
			tiles[column][row].setId(mapData[column][row]);
			tiles[column][row].setDelay(48);
			speedTilesTotal++;
			return;
		case 42:
			tiles[column][row] = new Tile(1, 0, 0, 0, 2, 13);
			tiles[column][row].setId(mapData[column][row]);
			tiles[column][row].setDelay(24);
			return;
		case 43:
			tiles[column][row] = new Tile(1, 0, 0, 0, 3, 1);
			tiles[column][row].setId(mapData[column][row]);
			tiles[column][row].setDelay(72);
			timeTilesTotal++;
			return;
		case 51:
			tiles[column][row] = new Tile(1, 0, 0, 0, 1, 19);
			tiles[column][row].setId(mapData[column][row]);
			tiles[column][row].setDelay(48);
			speedTilesTotal++;
			return;
		case 52:
			tiles[column][row] = new Tile(1, 0, 0, 0, 2, 14);
			tiles[column][row].setId(mapData[column][row]);
			tiles[column][row].setDelay(24);
			return;
		case 53:
			tiles[column][row] = new Tile(1, 0, 0, 0, 3, 2);
			tiles[column][row].setId(mapData[column][row]);
			tiles[column][row].setDelay(72);
			timeTilesTotal++;
			return;
		case 61:
			tiles[column][row] = new Tile(0, 0, 1, 0, 1, 20);
			tiles[column][row].setId(mapData[column][row]);
			tiles[column][row].setDelay(48);
			speedTilesTotal++;
			return;
		case 62:
			tiles[column][row] = new Tile(0, 0, 1, 0, 2, 15);
			tiles[column][row].setId(mapData[column][row]);
			tiles[column][row].setDelay(24);
			return;
		case 63:
			tiles[column][row] = new Tile(0, 0, 1, 0, 3, 3);
			tiles[column][row].setId(mapData[column][row]);
			tiles[column][row].setDelay(72);
			timeTilesTotal++;
			return;
		case 71:
			tiles[column][row] = new Tile(0, 0, 0, 1, 1, 21);
			tiles[column][row].setId(mapData[column][row]);
			tiles[column][row].setDelay(48);
			speedTilesTotal++;
			return;
		case 72:
			tiles[column][row] = new Tile(0, 0, 0, 1, 2, 16);
			tiles[column][row].setId(mapData[column][row]);
			tiles[column][row].setDelay(24);
			return;
		case 73:
			tiles[column][row] = new Tile(0, 0, 0, 1, 3, 4);
			tiles[column][row].setId(mapData[column][row]);
			tiles[column][row].setDelay(72);
			timeTilesTotal++;
			return;
		case 100:
			tiles[column][row] = null;
			break;
		default:
			break;
		}
	}

	private static void drawBackground(Graphics graphics) {
		int index;
		// The image is drawn at scrollY, so it scrolls with the map and jumps back 48 pixels with
		// it. Its 264-pixel height still covers the 208-pixel screen at offset -48.
		switch (world) {
		case 1:
		case 2:
			index = 0;
			break;
		case 3:
			// World 3 moves to the next of its three background images every three frames.
			if (++bgTick > 2) {
				bgTick = 0;
				bgFrame = ++bgFrame > 2 ? 0 : bgFrame;
			}
			index = bgFrame;
			break;
		default:
			return;
		}
		graphics.drawImage(backgrounds[index], 0, scrollY, 0);
	}

	private void drawSideDecor(Graphics graphics) {
		mapSprite.draw(graphics, sideDecorX, sideDecorY, false, false, mapSprite.frameId(sideDecorAction, sideDecorFrame));
		updateSideDecor(sideDecorAction);
	}

	private static void drawTurningTile(Graphics graphics, int column, int row) {
		// During a turn, tiles are drawn at their animated x and y with frame 0 of their action;
		// vortex tiles keep their effect frame.
		switch (tiles[column][row].getType()) {
		case 3:
			mapSprite.draw(graphics, tiles[column][row].x, tiles[column][row].y, false, false,
					mapSprite.frameId(tiles[column][row].action, 0));
			effectSprite.draw(graphics, tiles[column][row].x, tiles[column][row].y, false, false,
					effectSprite.frameId(3, 0));
			break;
		case 10:
			if (!tiles[column][row].vanishing) {
				mapSprite.draw(graphics, tiles[column][row].x, tiles[column][row].y, false, false,
						mapSprite.frameId(0, 0));
			}
			effectSprite.draw(graphics, tiles[column][row].x, tiles[column][row].y, false, false,
					effectSprite.frameId(tiles[column][row].action, tiles[column][row].frame));
			break;
		default:
			mapSprite.draw(graphics, tiles[column][row].x, tiles[column][row].y, false, false,
					mapSprite.frameId(tiles[column][row].action, 0));
			break;
		}
	}

	private void drawVortexTile(Graphics graphics, int column, int row) {
		// Vortex tiles loop their effect. Once vanishing, the animation plays out and the tile is
		// removed.
		tiles[column][row].x = 24 + (column - viewColumn) * 24;
		tiles[column][row].y = scrollY + (row - viewRow) * 24;
		effectSprite.draw(graphics, tiles[column][row].x, tiles[column][row].y, false, false,
				effectSprite.frameId(tiles[column][row].action, tiles[column][row].frame));
		if (!tiles[column][row].vanishing) {
			advanceTile(tiles[column][row].action, effectSprite, column, row);
			return;
		}
		advanceTileRemove(tiles[column][row].action, effectSprite, column, row);
	}

	private void drawTimeTile(Graphics graphics, int column, int row) {
		tiles[column][row].x = 24 + (column - viewColumn) * 24;
		tiles[column][row].y = scrollY + (row - viewRow) * 24;
		// A vanishing time tile plays effect action 1 and is then removed.
		if (tiles[column][row].vanishing) {
			effectSprite.draw(graphics, tiles[column][row].x, tiles[column][row].y, false, false,
					effectSprite.frameId(1, tiles[column][row].frame));
			advanceTileRemove(1, effectSprite, column, row);
			return;
		}
		mapSprite.draw(graphics, tiles[column][row].x, tiles[column][row].y, false, false,
				mapSprite.frameId(tiles[column][row].action, 0));
		effectSprite.draw(graphics, tiles[column][row].x, tiles[column][row].y, false, false,
				effectSprite.frameId(3, tiles[column][row].frame));
		// After the hero collects time (effectOn) the effect plays, and advanceTileReset then
		// makes the tile type 0, so it gives no more time.
		if (tiles[column][row].effectOn) {
			advanceTileReset(3, effectSprite, column, row);
			int flash = tiles[column][row].frame > 0 ? 1 : 0;
			effectSprite.draw(graphics, tiles[column][row].x - 12, tiles[column][row].y + 10, false, false,
					effectSprite.frameId(5, flash));
		}
	}

	private void drawTile(Graphics graphics, int column, int row) {
		// Position is recomputed from the grid every frame, which also clears the offsets a
		// rotation left behind. A vanishing tile plays effect action 0 and is then removed.
		tiles[column][row].x = 24 + (column - viewColumn) * 24;
		tiles[column][row].y = scrollY + (row - viewRow) * 24;
		try {
			if (!tiles[column][row].vanishing) {
				mapSprite.draw(graphics, tiles[column][row].x, tiles[column][row].y, false, false,
						mapSprite.frameId(tiles[column][row].action, tiles[column][row].frame));
				return;
			}
			effectSprite.draw(graphics, tiles[column][row].x, tiles[column][row].y, false, false,
					effectSprite.frameId(0, tiles[column][row].frame));
			advanceTileRemove(0, effectSprite, column, row);
		} catch (Exception e) {
			e.printStackTrace();
			System.out.println("freamid:" + tiles[column][row].frame);
			System.out.println("actid:" + tiles[column][row].action);
		}
	}

	private static void drawGoalTile(Graphics graphics, int column, int row) {
		tiles[column][row].x = 24 + (column - viewColumn) * 24;
		tiles[column][row].y = scrollY + (row - viewRow) * 24;
		effectSprite.draw(graphics, tiles[column][row].x, tiles[column][row].y, false, false,
				effectSprite.frameId(tiles[column][row].action, tiles[column][row].frame));
		// The world's goal picture stays until 12 frames into the finish.
		if (state != 4 || state == 4 && endTick < 12) {
			int frame;
			switch (world) {
			case 1:
				frame = 54;
				break;
			case 2:
				frame = 55;
				break;
			case 3:
				frame = 56;
				break;
			default:
				return;
			}
			heroSprite.draw(graphics, tiles[column][row].x, tiles[column][row].y, false, false, frame);
		}
	}

	private static void drawTileEdges(Graphics graphics, int column, int row) {
		// Worlds 2 and 4 draw an overlay on each side of the tile that has no neighbouring tile.
		switch (world) {
		case 2:
		case 4:
			if (column > 0 && tiles[column - 1][row] == null) {
				mapSprite.draw(graphics, tiles[column][row].x, tiles[column][row].y, false, false,
						mapSprite.frameId(24, edgeFrame));
			}
			if (column + 1 < columns && tiles[column + 1][row] == null) {
				mapSprite.draw(graphics, tiles[column][row].x, tiles[column][row].y, false, false,
						mapSprite.frameId(25, edgeFrame));
			}
			if (tiles[column][row + 1] == null) {
				mapSprite.draw(graphics, tiles[column][row].x, tiles[column][row].y, false, false,
						mapSprite.frameId(26, edgeFrame));
			}
			if (tiles[column][row - 1] == null) {
				mapSprite.draw(graphics, tiles[column][row].x, tiles[column][row].y, false, false,
						mapSprite.frameId(27, edgeFrame));
			}
			break;
		default:
			break;
		}
		// The shared edge animation advances once per call, not once per frame.
		if (++edgeTick > mapSprite.frameDuration(25, edgeFrame)) {
			edgeTick = 0;
			edgeFrame = ++edgeFrame >= mapSprite.frameCount(24) ? 0 : edgeFrame;
		}
	}

	private void drawHero(Graphics graphics, int action, int frame) {
		// Loops the action; advanceHeroFrame also starts scoring near the end of the finish.
		heroSprite.draw(graphics, heroScreenX, heroScreenY, false, false, heroSprite.frameId(action, frame));
		advanceHeroFrame(action, heroSprite);
	}

	private void drawHeroOnce(Graphics graphics, int action, int frame) {
		heroSprite.draw(graphics, heroScreenX, heroScreenY, false, false, heroSprite.frameId(action, frame));
		advanceHeroOnce(action, heroSprite);
	}

	private static void drawHud(Graphics graphics) {
		graphics.setClip(0, 0, 176, 208);
		graphics.drawImage(uiImage, 0, 0, 0);
		faceSprite.draw(graphics, 173, 15, false, false, faceSprite.frameId(faceIndex, 0));
		graphics.setClip(0, 0, 176, 208);
		graphics.drawImage(timePaneImage, 0, 0, 0);
		// The foot marker follows progress. With rows 23 and heroRow 10, 125*11/23 puts it 59
		// pixels down the bar.
		graphics.drawImage(footImage, 21, 70 - (footImage.getHeight() >>> 1) + 125 * (heroRow + 1) / rows, 0);
		graphics.setColor(251719920);
		// The time bar is clipped to 125*timeLeft/timeLimit pixels, so half the time left shows 62
		// pixels.
		graphics.setClip(2, 70, 100, 125 * timeLeft / timeLimit);
		graphics.drawImage(timeLineImage, 18, 70, 0);
	}

	private void enterTile(int column, int row) {
		// Applies the tile the hero has just reached. Type 1 starts a speed boost unless one is
		// active, type 3 adds 24 frames, and type 10 starts dissolving.
		switch (tiles[column][row].getType()) {
		case 1:
			if (tileBoost < 1) {
				tileBoost = 1;
				startBoost();
				tiles[column][row].effectOn = true;
			}
			// Counted on every entry, whether or not a boost starts.
			speedTilesHit++;
			return;
		case 3:
			timeLeft += 24;
			tiles[column][row].effectOn = true;
			timeTilesHit++;
			return;
		case 10:
			dissolveTile(column, row);
			break;
		default:
			break;
		}
	}

	private void startBoost() {
		// Swaps walking actions 0, 2 and 4 for 1, 3 and 5 and shows face 1.
		switch (heroAction) {
		case 0:
			setHeroAction(1);
			break;
		case 2:
			setHeroAction(3);
			break;
		case 4:
			setHeroAction(5);
			break;
		default:
			break;
		}
		faceIndex = 1;
	}

	private void endBoost() {
		// Reverses startBoost. Other actions fall back to the walking action of the current
		// direction (left 2, right 4, down 0) without resetting the frame.
		switch (heroAction) {
		case 1:
			setHeroAction(0);
			break;
		case 3:
			setHeroAction(2);
			break;
		case 5:
			setHeroAction(4);
			break;
		default: {
			int action;
			switch (heroDirection) {
			case 1:
				if (heroAction != 2) {
					action = 2;
					break;
				}
				faceIndex = 0;
				return;
			case 2:
				if (heroAction != 4) {
					action = 4;
					break;
				}
				faceIndex = 0;
				return;
			case 3:
				if (heroAction != 0) {
					action = 0;
					break;
				}
				faceIndex = 0;
				return;
			default:
				faceIndex = 0;
				return;
			}
			heroAction = action;
			break;
		}
		}
		faceIndex = 0;
	}

	private void updateRun() {
		// The key boost needs a path. With a speed tile active and the key held, speed is 1+1+1 =
		// 3.
		boostSpeed = onPath && speedKey ? 1 : 0;
		speed = baseSpeed + boostSpeed + tileBoost;
		if (speed > 1) {
			startBoost();
		} else {
			endBoost();
		}
		// Cell decisions happen only on a 24-pixel boundary. The follow methods clamp the position
		// onto these boundaries so that speed 2 or 3 does not step past them.
		if (heroWorldY % 24 == 0 || heroWorldX % 24 == 0) {
			boolean wasOffPath = !onPath;
			onPath = canMove(heroColumn, heroRow);
			// Finding no way on twice in a row starts a stumble, which updateGame counts out over
			// five frames.
			if (!onPath && wasOffPath) {
				stumbling = true;
				stumbleTick = 0;
			}
			if (onPath) {
				speed = baseSpeed + boostSpeed + tileBoost;
				enterTile(heroColumn, heroRow);
			} else {
				// No way on: the hero stops and loses both boosts.
				speed = 0;
				heroAction = 10;
				tileBoost = 0;
				boostSpeed = 0;
			}
		}
		if (onPath) {
			followTile(heroColumn, heroRow);
		}
		crumbleTiles();
		// Face 3 on an occupied tile, face 4 on a tile with an active effect; otherwise the face
		// is left as it is.
		if (tiles[heroColumn][heroRow] != null) {
			if (tiles[heroColumn][heroRow].occupied == 1) {
				faceIndex = 3;
			} else {
				if (!tiles[heroColumn][heroRow].effectOn) {
					return;
				}
				faceIndex = 4;
			}
		}
	}

	// Checks whether the neighbour in the running direction accepts the hero.
	private static boolean canMove(int column, int row) {
		// When the way is open, the current tile is marked unoccupied and the hero's cell moves on
		// at once. With no neighbour at all and a type 1 tile underneath, state 5 makes the hero
		// step into the gap.
		switch (heroDirection) {
		case 1:
			if (column > 0 && tiles[column - 1][row] != null) {
				if (tiles[column - 1][row].openRight == 1 && !tiles[column - 1][row].turning) {
					tiles[column][row].occupied = 0;
					heroColumn--;
					return true;
				}
				break;
			}
			if (tiles[column][row].getType() == 1) {
				state = 5;
				fallTick = 0;
				return false;
			}
			break;
		case 2:
			if (column + 1 < columns && tiles[column + 1][row] != null) {
				if (tiles[column + 1][row].openLeft == 1 && !tiles[column + 1][row].turning) {
					tiles[column][row].occupied = 0;
					heroColumn++;
					return true;
				}
				break;
			}
			if (tiles[column][row].getType() == 1) {
				state = 5;
				fallTick = 0;
				return false;
			}
			break;
		case 3:
			if (tiles[column][row + 1] != null) {
				if (tiles[column][row + 1].openTop == 1 && !tiles[column][row + 1].turning) {
					tiles[column][row].occupied = 0;
					heroRow++;
					return true;
				}
				break;
			}
			if (tiles[column][row].getType() == 1) {
				state = 5;
				fallTick = 0;
				return false;
			}
			break;
		default:
			break;
		}
		return false;
	}

	private void followTile(int column, int row) {
		// Picks the movement for the tile id: 0 and 31-33 go straight down, 1 and 41-43 down then
		// right, 2 and 51-53 down then left, 3 and 61-63 right then down, 4 and 71-73 left then
		// down, 5 follows the current direction, and 11 starts a jump.
		switch (tiles[column][row].getId()) {
		case 0:
		case 31:
		case 32:
		case 33:
			followStraight();
			return;
		case 1:
		case 41:
		case 42:
		case 43:
			followDownRight();
			return;
		case 2:
		case 51:
		case 52:
		case 53:
			followDownLeft();
			return;
		case 3:
		case 61:
		case 62:
		case 63:
			followRightDown();
			return;
		case 4:
		case 71:
		case 72:
		case 73:
			followLeftDown();
			return;
		case 5:
			followCross();
			return;
		case 11:
			heroDirection = 3;
			followStraight();
			// Halfway down the jump tile the jump begins (state 2) and the tile's frame advances.
			if (heroWorldY % 24 >= 12) {
				tiles[column][row].frame++;
				state = 2;
				paneFrame = 0;
			}
			break;
		default:
			break;
		}
	}

	private void followCross() {
		switch (heroDirection) {
		case 1:
			moveLeft();
			break;
		case 2:
			moveRight();
			return;
		case 3:
			followStraight();
			return;
		default:
			break;
		}
	}

	private void moveLeft() {
		// Moves left but not past the left edge of the hero's cell; screen x is world x + 24.
		heroWorldX -= speed;
		heroScreenX -= speed;
		if (heroWorldX - heroColumn * 24 < 0) {
			heroWorldX = heroColumn * 24;
			heroScreenX = 24 + heroWorldX;
		}
	}

	private void moveRight() {
		// Moves right but not past the right edge of the hero's cell.
		heroWorldX += speed;
		heroScreenX += speed;
		if (heroWorldX - (heroColumn + 1) * 24 > 0) {
			heroWorldX = (heroColumn + 1) * 24;
			heroScreenX = 24 + heroWorldX;
		}
	}

	private void updateFall() {
		// Moves the hero 2 pixels per frame toward the gap for about 12 pixels, then puts it in
		// the next cell, running down again.
		fallTick++;
		switch (heroDirection) {
		case 1:
			if (fallTick * 2 >= 12) {
				heroColumn--;
				state = 1;
				onPath = true;
				heroDirection = 3;
				setHeroAction(0);
				return;
			}
			heroScreenX -= 2;
			heroWorldX -= 2;
			break;
		case 2:
			if (fallTick * 2 > 12) {
				heroColumn++;
				state = 1;
				onPath = true;
				heroDirection = 3;
				setHeroAction(0);
				return;
			}
			heroScreenX += 2;
			heroWorldX += 2;
			break;
		case 3:
			if (fallTick * 2 >= 12) {
				heroRow++;
				state = 1;
				onPath = true;
				heroDirection = 3;
				setHeroAction(0);
				return;
			}
			// Moving down scrolls the map until mapEnded; after that the hero moves on screen.
			if (!mapEnded) {
				scrollMap(2);
				heroWorldY += 2;
				return;
			}
			heroScreenY += 2;
			heroWorldY += 2;
			return;
		default:
			return;
		}
	}

	private void updateFinish() {
		// The hero walks down 1 pixel per frame for 12 frames with the sound, then switches to the
		// world's celebration action. Scoring follows from advanceHeroFrame after 25 frames.
		endTick++;
		if (endTick > 12) {
			if (endTick == 13) {
				switch (world) {
				case 1:
					setHeroAction(8);
					break;
				case 2:
					setHeroAction(13);
					break;
				case 3:
					setHeroAction(14);
					break;
				default:
					break;
				}
			}
			faceIndex = 4;
			return;
		}
		heroScreenY++;
		if (soundOn) {
			playSound(0, false);
		}
	}

	private void computeScore() {
		// Time left and rotations left are weighted 2000 each and count as two parts each, hence 4
		// parts before the optional categories.
		int parts = 4;
		int best = 0;
		score = 0;
		if (timeTilesTotal > 0) {
			int part = timeTilesHit * 1000 / timeTilesTotal;
			parts++;
			score += part;
			best = part;
			rating = 0;
		}
		if (speedTilesTotal > 0) {
			int part = speedTilesHit * 1000 / speedTilesTotal;
			parts++;
			score += part;
			if (part >= best) {
				best = part;
				rating = 1;
			}
		}
		if (vortexTotal > 0) {
			// Fewer dissolved tiles score more: 2 vortices with 1 dissolved gives 3*500/2 = 750.
			int part = (vortexTotal * 2 - tilesDissolved) * 500 / vortexTotal;
			parts++;
			score += part;
			if (part >= best) {
				best = part;
				rating = 2;
			}
		}
		// Rotations beyond the limit count as none left rather than going negative.
		int rotationsLeft = rotationLimit - rotations >= 0 ? rotationLimit - rotations : 0;
		int rotationPart = rotationsLeft * 2000 / rotationLimit;
		if (rotationPart / 2 >= best) {
			best = rotationPart / 2;
			rating = 3;
		}
		int timePart = timeLeft * 2000 / timeLimit;
		if (timePart / 2 >= best) {
			best = timePart / 2;
			rating = 4;
		}
		// rating is the best category times 3 plus a tier: 0 above 700, 1 above 400, else 2.
		if (best > 700) {
			rating = rating * 3;
		} else if (best > 400) {
			rating = rating * 3 + 1;
		} else {
			rating = rating * 3 + 2;
		}
		// Example: time tiles 1 of 2 (500), speed tiles 2 of 2 (1000), 10 of 46 rotations used
		// (1565) and half the time left (1000) make 6 parts and (500+1000+1565+1000)/6 = 677. That
		// gives gift 1, and rating 3 because speed is best at 1000.
		score = (score + rotationPart + timePart) / parts;
		// Gift thresholds: above 800 gives 0, above 650 gives 1, above 500 gives 2, above 300
		// gives 3, else 4.
		giftIndex = score > 800 ? 0 : score > 650 ? 1 : score > 500 ? 2 : score > 300 ? 3 : 4;
		// Only story mode saves, and only an improved score.
		if (gameMode == 0) {
			try {
				if (score > levelScores[level - 1]) {
					levelScores[level - 1] = score;
					writeRecord();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		// Recounts the total and the unlocked levels, so a first score on a level opens the next
		// one.
		totalScore = 0;
		for (int i = 0; i < 22; i++) {
			totalScore += levelScores[i];
			if (levelScores[i] == 0) {
				unlockedLevels = i + 1;
				break;
			}
			unlockedLevels = 22;
		}
		textLines = null;
		textLines = new String[] { "\u751f\u65e5\u86cb\u7cd5", "\u7c89\u9ed1\u6761\u7eb9\u9488\u7ec7\u886b",
				"\u5e72\u7389\u7c73", "\u6c14\u7403", "\u84b2\u516c\u82f1" };
		selection = 0;
		state = 12;
	}

	private void followStraight() {
		// Moves down by speed and clamps at the bottom of the hero's row, pulling the scroll back
		// by the overshoot. With heroRow 5 (limit 144), world y 143 and speed 3 give 146, so the
		// map scrolls back 2 and world y becomes 144.
		heroWorldY += speed;
		if (!mapEnded) {
			scrollMap(speed);
		} else {
			heroScreenY += speed;
		}
		if (heroWorldY - (heroRow + 1) * 24 > 0) {
			if (!mapEnded) {
				scrollMap(-(heroWorldY - (heroRow + 1) * 24));
			} else {
				heroScreenY = scrollY + (heroRow + 1 - viewRow) * 24;
			}
			heroWorldY = (heroRow + 1) * 24;
		}
	}

	private void followDownRight() {
		// Goes down to the cell centre (12 pixels into the row), turns right, then walks to the
		// right edge of the cell.
		if (heroDirection == 3) {
			heroWorldY += speed;
			if (!mapEnded) {
				scrollMap(speed);
			} else {
				heroScreenY += speed;
			}
			if (heroWorldY - heroRow * 24 >= 12) {
				if (!mapEnded) {
					scrollMap(-(heroWorldY - heroRow * 24 - 12));
				} else {
					heroScreenY = scrollY + (heroRow - viewRow) * 24 + 12;
				}
				heroWorldY = heroRow * 24 + 12;
				setHeroAction(4);
				heroDirection = 2;
				return;
			}
		} else {
			heroWorldX += speed;
			heroScreenX += speed;
			if (heroWorldX - (heroColumn + 1) * 24 > 0) {
				heroWorldX = (heroColumn + 1) * 24;
				heroScreenX = 24 + heroWorldX;
			}
		}
	}

	private void followDownLeft() {
		// Goes down to the cell centre, turns left, then walks to the left edge of the cell.
		if (heroDirection == 3) {
			heroWorldY += speed;
			if (!mapEnded) {
				scrollMap(speed);
			} else {
				heroScreenY += speed;
			}
			if (heroWorldY - heroRow * 24 >= 12) {
				if (!mapEnded) {
					scrollMap(-(heroWorldY - heroRow * 24 - 12));
				} else {
					heroScreenY = scrollY + (heroRow - viewRow) * 24 + 12;
				}
				heroWorldY = heroRow * 24 + 12;
				setHeroAction(2);
				heroDirection = 1;
				return;
			}
		} else {
			heroWorldX -= speed;
			heroScreenX -= speed;
			if (heroWorldX - heroColumn * 24 < 0) {
				heroWorldX = heroColumn * 24;
				heroScreenX = 24 + heroWorldX;
			}
		}
	}

	private void followRightDown() {
		// Goes right to the cell centre, turns down, then walks to the bottom of the row.
		if (heroDirection == 2) {
			heroWorldX += speed;
			heroScreenX += speed;
			if (heroWorldX - heroColumn * 24 >= 12) {
				heroWorldX = heroColumn * 24 + 12;
				heroScreenX = 24 + heroWorldX;
				setHeroAction(0);
				heroDirection = 3;
				return;
			}
		} else {
			heroWorldY += speed;
			if (!mapEnded) {
				scrollMap(speed);
			} else {
				heroScreenY += speed;
			}
			if (heroWorldY - (heroRow + 1) * 24 >= 0) {
				if (!mapEnded) {
					scrollMap(-(heroWorldY - (heroRow + 1) * 24));
				} else {
					heroScreenY = scrollY + (heroRow + 1 - viewRow) * 24;
				}
				heroWorldY = (heroRow + 1) * 24;
			}
		}
	}

	private void followLeftDown() {
		// Goes left to the cell centre, turns down, then walks to the bottom of the row.
		if (heroDirection == 1) {
			heroWorldX -= speed;
			heroScreenX -= speed;
			if (heroWorldX - heroColumn * 24 <= 12) {
				heroWorldX = heroColumn * 24 + 12;
				heroScreenX = 24 + heroWorldX;
				setHeroAction(0);
				heroDirection = 3;
				return;
			}
		} else {
			heroWorldY += speed;
			if (!mapEnded) {
				scrollMap(speed);
			} else {
				heroScreenY += speed;
			}
			if (heroWorldY - (heroRow + 1) * 24 >= 0) {
				if (!mapEnded) {
					scrollMap(-(heroWorldY - (heroRow + 1) * 24));
				} else {
					heroScreenY = scrollY + (heroRow + 1 - viewRow) * 24;
				}
				heroWorldY = (heroRow + 1) * 24;
			}
		}
	}

	// Jump from a jump tile over the next row; curve tiles take a longer jump.
	private void updateJump(int column, int row) {
		// Two steps in, the jump tile's animation advances once more.
		if (jumpStep == 2) {
			tiles[column][row - 2].frame++;
		}
		if (heroAction != 7) {
			setHeroAction(7);
		}
		faceIndex = 2;
		// Landing on a tile of ids 3, 4, 61-63 or 71-73 uses the longer jump: eight steps of 6
		// pixels, then one of speed. Other landings take six steps of 6, then 1 pixel.
		if (heroRow < rows && tiles[column][row] != null) {
			switch (tiles[column][row].getId()) {
			case 0:
			case 1:
			case 2:
			case 5:
			case 11:
			case 31:
			case 32:
			case 33:
			case 41:
			case 42:
			case 43:
			case 51:
			case 52:
			case 53:
				break;
			case 3:
			case 4:
			case 61:
			case 62:
			case 63:
			case 71:
			case 72:
			case 73:
				jumpLong();
				return;
			default:
				break;
			}
		}
		jumpShort();
	}

	private void jumpShort() {
		if (++jumpStep <= 6) {
			advanceVertical(6);
			return;
		}
		advanceVertical(1);
		landJump();
	}

	private void jumpLong() {
		if (++jumpStep <= 8) {
			advanceVertical(6);
			return;
		}
		advanceVertical(speed);
		landJump();
	}

	private void landJump() {
		// Lands two rows further on, back to running, and applies the landing tile's effect.
		heroRow += 2;
		jumpStep = 0;
		heroDirection = 3;
		state = 1;
		setHeroAction(0);
		if (heroRow < rows && tiles[heroColumn][heroRow] != null) {
			enterTile(heroColumn, heroRow);
		}
	}

	// Tiles in the row behind the hero crumble away.
	private static void crumbleTiles() {
		// Each tile in the row above the hero, except ids 10 and 11, counts crumbleTick. At 4 it
		// switches to action 23, then moves one frame every second tick and is removed after its
		// last frame. With 3 frames: frame 1 at tick 4, frame 2 at tick 6, removed at tick 8.
		for (int column = 0; column < 5; column++) {
			if (tiles[column][heroRow - 1] != null && tiles[column][heroRow - 1].getId() != 11
					&& tiles[column][heroRow - 1].getId() != 10) {
				tiles[column][heroRow - 1].crumbleTick++;
				if (tiles[column][heroRow - 1].crumbleTick == 4) {
					tiles[column][heroRow - 1].action = 23;
					tiles[column][heroRow - 1].frame = 0;
				}
				if (tiles[column][heroRow - 1].crumbleTick >= 4 && tiles[column][heroRow - 1].crumbleTick % 2 == 0) {
					if (tiles[column][heroRow - 1].frame < mapSprite.frameCount(tiles[column][heroRow - 1].action) - 1) {
						tiles[column][heroRow - 1].frame++;
					} else {
						tiles[column][heroRow - 1] = null;
					}
				}
			}
		}
	}

	private static void clearTile(int column, int row) {
		tiles[column][row] = null;
	}

	private void advanceHeroFrame(int action, Sprite sprite) {
		// Loops the action. Each frame change during the finish after 25 frames computes the
		// score, which also leaves state 4.
		if (++heroTick >= sprite.frameDuration(action, heroFrame)) {
			heroTick = 0;
			if (++heroFrame >= sprite.frameCount(action)) {
				heroFrame = 0;
			}
			if (state == 4 && endTick > 25) {
				computeScore();
			}
		}
	}

	private static void advanceHeroOnce(int action, Sprite sprite) {
		// Plays the action once, then switches to action 12 at frame 0.
		if (++heroTick >= sprite.frameDuration(action, heroFrame)) {
			heroTick = 0;
			if (++heroFrame >= sprite.frameCount(action)) {
				heroFrame = 0;
				heroAction = 12;
			}
		}
	}

	private static void advancePane(Sprite sprite) {
		if (++paneFrame >= sprite.frameCount(paneAction)) {
			paneFrame = 0;
		}
	}

	private static void advanceTile(int action, Sprite sprite, int column, int row) {
		// Loops a tile's animation at the sprite's frame durations.
		if (++tiles[column][row].frameTick >= sprite.frameDuration(action, tiles[column][row].frame)) {
			tiles[column][row].frameTick = 0;
			if (++tiles[column][row].frame >= sprite.frameCount(action)) {
				tiles[column][row].frame = 0;
			}
		}
	}

	private static void advanceTileRemove(int action, Sprite sprite, int column, int row) {
		// Plays a tile's animation once, then removes the tile.
		if (++tiles[column][row].frameTick >= sprite.frameDuration(action, tiles[column][row].frame)) {
			tiles[column][row].frameTick = 0;
			if (++tiles[column][row].frame >= sprite.frameCount(action)) {
				tiles[column][row] = null;
			}
		}
	}

	private static void advanceTileReset(int action, Sprite sprite, int column, int row) {
		// Plays once, then turns the tile into type 0 and ends its effect.
		if (++tiles[column][row].frameTick >= sprite.frameDuration(action, tiles[column][row].frame)) {
			tiles[column][row].frameTick = 0;
			if (++tiles[column][row].frame >= sprite.frameCount(action)) {
				tiles[column][row].setType(0);
				tiles[column][row].frame = 0;
				tiles[column][row].effectOn = false;
			}
		}
	}

	private void updateSideDecor(int action) {
		// Once the side decoration has scrolled above -24, it reappears at the bottom with a
		// random action from the world's side range.
		if (sideDecorY < -24) {
			sideDecorY = 208;
			decorIndex = (random.nextInt() >>> 1) % decorRanges[world - 1][0];
			sideDecorAction = 28 + decorIndex;
			sideDecorTick = 0;
			sideDecorFrame = 0;
		}
		if (++sideDecorTick >= mapSprite.frameDuration(action, sideDecorFrame)) {
			sideDecorTick = 0;
			if (++sideDecorFrame >= mapSprite.frameCount(action)) {
				sideDecorFrame = 0;
			}
		}
	}

	private static void advanceDecor() {
		if (++decorTick >= mapSprite.frameDuration(decorAction, decorFrame)) {
			decorTick = 0;
			if (++decorFrame >= mapSprite.frameCount(decorAction)) {
				decorFrame = 0;
			}
		}
	}

	private void loadAssets() {
		// Each sprite loads only if missing; the map sprite file follows world, for example
		// /map2.bin.
		if (mapSprite == null) {
			mapSprite = new Sprite();
			DataInputStream stream = new DataInputStream(getClass().getResourceAsStream("/map" + world + ".bin"));
			try {
				mapSprite.load(stream);
				mapSprite.prepare();
			} catch (Exception e) {
				e.printStackTrace();
			}
			try {
				stream.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		if (heroSprite == null) {
			heroSprite = new Sprite();
			DataInputStream stream = new DataInputStream(getClass().getResourceAsStream("/hero.bin"));
			try {
				heroSprite.load(stream);
				heroSprite.prepare();
			} catch (Exception e) {
				e.printStackTrace();
			}
			try {
				stream.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		if (paneSprite == null) {
			paneSprite = new Sprite();
			DataInputStream stream = new DataInputStream(getClass().getResourceAsStream("/pane.bin"));
			try {
				paneSprite.load(stream);
				paneSprite.prepare();
			} catch (Exception e) {
			}
			try {
				stream.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		if (effectSprite == null) {
			effectSprite = new Sprite();
			DataInputStream stream = new DataInputStream(getClass().getResourceAsStream("/fun.bin"));
			try {
				effectSprite.load(stream);
				effectSprite.prepare();
			} catch (Exception e) {
				e.printStackTrace();
			}
			try {
				stream.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		if (faceSprite == null) {
			faceSprite = new Sprite();
			DataInputStream stream = new DataInputStream(getClass().getResourceAsStream("/face.bin"));
			try {
				faceSprite.load(stream);
				faceSprite.prepare();
			} catch (Exception e) {
			}
			try {
				stream.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		try {
			if (timePaneImage == null) {
				timePaneImage = Image.createImage("/time_pane.png");
			}
		} catch (IOException e) {
		}
		try {
			if (uiImage == null) {
				uiImage = Image.createImage("/UI.png");
			}
		} catch (IOException e) {
		}
		try {
			if (footImage == null) {
				footImage = Image.createImage("/foot.png");
			}
		} catch (IOException e) {
		}
		try {
			if (victoryImage == null) {
				victoryImage = Image.createImage("/shenglizhu.png");
			}
		} catch (IOException e) {
		}
		try {
			if (timeLineImage == null) {
				timeLineImage = Image.createImage("/time_line.png");
			}
		} catch (IOException e) {
		}
		// A new array is made on each call, so worlds 1 to 3 get fresh offscreen images painted
		// for the current world.
		backgrounds = new Image[3];
		backgroundGraphics = new Graphics[backgrounds.length];
		switch (world) {
		case 1:
			for (int i = 0; i < backgrounds.length; i++) {
				if (backgrounds[i] == null) {
					backgrounds[i] = Image.createImage(176, 264);
					backgroundGraphics[i] = backgrounds[i].getGraphics();
				}
			}
			buildBackground();
			return;
		case 2:
			for (int i = 0; i < backgrounds.length; i++) {
				if (backgrounds[i] == null) {
					backgrounds[i] = Image.createImage(176, 264);
					backgroundGraphics[i] = backgrounds[i].getGraphics();
				}
			}
			buildBackgroundTiled();
			return;
		case 3:
			for (int i = 0; i < backgrounds.length; i++) {
				if (backgrounds[i] == null) {
					backgrounds[i] = Image.createImage(176, 264);
					backgroundGraphics[i] = backgrounds[i].getGraphics();
				}
			}
			buildBackground();
			break;
		default:
			break;
		}
	}

	// Paints the background tiles into the offscreen images.
	private static void buildBackground() {
		// Background tiles follow the world's decoration actions. World 1 gets base 34 and edge
		// 36.
		int base = 28 + decorRanges[world - 1][0] + decorRanges[world - 1][1];
		int tile = base;
		int edgeBase = base + 2;
		int edge = edgeBase;
		for (int y = 0; y < 264; y += 24) {
			for (int x = 0; x < 144; x += 24) {
				switch (world) {
				case 1:
					mapSprite.draw(backgroundGraphics[0], x, y, false, false, mapSprite.frameId(tile, 0));
					tile++;
					tile = tile > base + 1 ? base : base + 1;
					break;
				case 3:
					for (int i = 0; i < backgroundGraphics.length; i++) {
						mapSprite.draw(backgroundGraphics[i], x, y, false, false, mapSprite.frameId(base, i));
					}
					break;
				default:
					break;
				}
			}
			switch (world) {
			case 1:
				mapSprite.draw(backgroundGraphics[0], 144, y, false, false, mapSprite.frameId(edge, 0));
				break;
			case 3:
				for (int i = 0; i < backgroundGraphics.length; i++) {
					mapSprite.draw(backgroundGraphics[i], 176, y, false, false, mapSprite.frameId(edge, 0));
				}
				break;
			default:
				break;
			}
			tile++;
			tile = tile > base + 1 ? base : base + 1;
			// The tile toggles after each column and once more at the row end. With six columns,
			// rows start on alternating tiles to form a checkerboard, and the edge column
			// alternates by row.
			edge = ++edge > edgeBase + 1 ? edgeBase : edgeBase + 1;
		}
	}

	private static void buildBackgroundTiled() {
		// Nine columns, an odd count, so the toggling alone alternates the start of each row.
		int base = 28 + decorRanges[world - 1][0] + decorRanges[world - 1][1];
		int tile = base;
		for (int y = 0; y < 264; y += 24) {
			for (int x = 0; x < 216; x += 24) {
				mapSprite.draw(backgroundGraphics[0], x, y, false, false, mapSprite.frameId(tile, 0));
				tile++;
				tile = tile > base + 1 ? base : base + 1;
			}
		}
	}

	private void checkFinish() {
		// Fails (state 3) with action 6 when the hero's cell is past the map or empty, or with
		// action 9 when time runs out. Reaching column 2 of the last row starts the finish (state
		// 4) once, even if a failure was just set.
		if (heroRow < rows && tiles[heroColumn][heroRow] != null) {
			if (timeLeft <= 0) {
				setHeroAction(9);
				state = 3;
				faceIndex = 5;
				endTick = 0;
				if (soundOn) {
					playSound(1, false);
				}
			}
		} else {
			setHeroAction(6);
			state = 3;
			faceIndex = 5;
			endTick = 0;
			if (soundOn) {
				playSound(1, false);
			}
		}
		if (heroRow == rows - 1 && heroColumn == 2 && state != 4) {
			state = 4;
			endTick = 0;
		}
	}

	private void restartLevel() {
		// Replays the same map: counters reset, then tiles are rebuilt from mapData and the
		// countdown starts.
		clearTiles();
		System.gc();
		resetCounters();
		resetRound();
		countdown = 0;
		state = 9;
	}

	private void resetRound() {
		// Puts the view, hero, cursor and animations back to the start of the map and refills the
		// time.
		scrollY = 0;
		viewColumn = 0;
		viewRow = 0;
		createTiles(viewColumn, viewRow);
		heroScreenY = scrollY + 48;
		heroScreenX = 84;
		heroWorldX = 60;
		heroWorldY = 48;
		heroColumn = 2;
		heroRow = 1;
		cursorColumn = 2;
		cursorRow = 2;
		cursorX = 24 + cursorColumn * 24;
		cursorY = scrollY + cursorRow * 24;
		paneFrame = 0;
		paneAction = 0;
		faceIndex = 0;
		setHeroAction(0);
		sideDecorFrame = 0;
		decorFrame = 0;
		edgeFrame = 0;
		secondDecorFrame = 0;
		decorActive = false;
		secondDecorActive = false;
		mapEnded = false;
		rotating = false;
		speedKey = false;
		tileBoost = 0;
		timeLeft = timeLimit;
	}

	private void backToMenu() {
		releaseLevel();
		resetRound();
		reloadMenuImage();
		state = 11;
	}

	private void releaseLevel() {
		// Drops the level's sprites, backgrounds and tiles; loadAssets reloads them for the next
		// level.
		heroSprite = null;
		mapSprite = null;
		for (int i = 0; i < backgrounds.length; i++) {
			backgrounds[i] = null;
		}
		effectSprite = null;
		clearTiles();
		System.gc();
	}

	private static void clearTiles() {
		for (int column = 0; column < columns; column++) {
			for (int row = 0; row < rows; row++) {
				if (tiles[column][row] != null) {
					tiles[column][row] = null;
				}
			}
		}
	}

	private void advanceVertical(int amount) {
		// Vertical move used by jumps: scrolls the map, or moves the hero on screen once the map
		// has ended.
		if (mapEnded) {
			heroScreenY += amount;
		} else {
			scrollMap(amount);
		}
		heroWorldY += amount;
	}

	private static void startDecor() {
		// Starts at the screen bottom (208) in worlds 1 and 2. x depends on motion: 0 left edge, 1
		// and 4 right edge, 2 random in 0..175, 3 and 5 left edge with decorFlip cleared, 6
		// centre.
		decorFrame = 0;
		decorActive = true;
		switch (world) {
		case 1:
		case 2:
			decorY = 208;
			break;
		case 3:
			decorY = 336;
			break;
		default:
			break;
		}
		int x;
		switch (decorMotion) {
		case 0:
			x = 0;
			break;
		case 1:
		case 4:
			x = 176;
			break;
		case 2:
			x = (random.nextInt() >>> 1) % 176;
			break;
		case 3:
		case 5:
			decorX = 0;
			decorFlip = false;
			return;
		case 6:
			x = 88;
			break;
		default:
			return;
		}
		decorX = x;
	}

	private static void startSecondDecor() {
		secondDecorFrame = 0;
		secondDecorActive = true;
		secondDecorY = 336;
	}

	private void moveDecor(int motion) {
		// Motions 0, 1, 2 and 6 only rise with the map scroll. 3 and 4 also drift 1 pixel per
		// frame right or left, and 5 swings.
		switch (motion) {
		case 0:
		case 1:
		case 6:
			return;
		case 2:
			return;
		case 3:
			decorRight();
			return;
		case 4:
			decorLeft();
			return;
		case 5:
			swingDecor();
			break;
		default:
			break;
		}
	}

	private static void swingDecor() {
		// Shuttles x by 1 pixel per frame between -24 and 128, turning at each end. While x is 104
		// or more it also moves down 2 pixels per frame, against the upward scroll.
		int x;
		if (!decorFlip) {
			if (decorX <= 56) {
				x = decorX + 1;
			} else {
				if (decorX <= 56 || decorX >= 104) {
					if (decorX >= 104) {
						decorY += 2;
						decorX++;
						if (decorX >= 128) {
							decorFlip = true;
							return;
						}
					}
					return;
				}
				x = decorX + 1;
			}
		} else {
			if (decorX <= 56) {
				decorX--;
				if (decorX <= -24) {
					decorFlip = false;
					return;
				}
				return;
			}
			if (decorX <= 56 || decorX >= 104) {
				if (decorX < 104) {
					return;
				}
				decorY += 2;
			}
			x = decorX - 1;
		}
		decorX = x;
	}

	private static void decorRight() {
		decorX++;
	}

	private static void decorLeft() {
		decorX--;
	}

	private void drawDecor(Graphics graphics) {
		mapSprite.draw(graphics, decorX, decorY, false, false, mapSprite.frameId(decorAction, decorFrame));
		advanceDecor();
	}

	private void writeRecord() throws Exception {
		// Deleting and recreating the store keeps the data in one record with id 1, the id
		// readRecord asks for.
		RecordStore.deleteRecordStore("Game Mark");
		recordStore = RecordStore.openRecordStore("Game Mark", true);
		ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
		DataOutputStream stream = new DataOutputStream(byteStream);
		for (int i = 0; i < 22; i++) {
			stream.writeInt(levelScores[i]);
		}
		stream.writeBoolean(introSeen);
		stream.writeUTF(phoneNumber);
		stream.writeUTF(playerName);
		stream.writeInt(level);
		stream.flush();
		byte[] data = byteStream.toByteArray();
		recordStore.addRecord(data, 0, data.length);
		stream.close();
		byteStream.close();
		recordStore.closeRecordStore();
	}

	private void readRecord() throws Exception {
		// Reads the fields in the order writeRecord and createRecord write them.
		recordStore = RecordStore.openRecordStore("Game Mark", true);
		ByteArrayInputStream byteStream = new ByteArrayInputStream(recordStore.getRecord(1));
		DataInputStream stream = new DataInputStream(byteStream);
		for (int i = 0; i < 22; i++) {
			levelScores[i] = stream.readInt();
		}
		introSeen = stream.readBoolean();
		phoneNumber = stream.readUTF();
		playerName = stream.readUTF();
		System.out.println("moblie:" + phoneNumber + "  name:" + playerName);
		level = stream.readInt();
		stream.close();
		byteStream.close();
		recordStore.closeRecordStore();
	}

	private static void setSoundStream(DataInputStream stream) throws Exception {
		// Closes the previous sound stream before taking the new one.
		if (soundStream != null) {
			soundStream.close();
		}
		soundStream = stream;
	}

	private static void readSoundIndex() throws Exception {
		// Header: a short count, then one int per sound giving the end offset of its clip. Ends
		// 100, 250, 250 give lengths 100, 150 and 0.
		soundCount = soundStream.readShort();
		soundOffsets = new int[soundCount + 1];
		soundOffsets[0] = 0;
		for (int i = 1; i < soundCount + 1; i++) {
			soundOffsets[i] = soundStream.readInt();
		}
	}

	// The first ten sounds are MIDI music, the rest are WAV effects.
	private static void loadSounds() {
		// Sounds with zero length get no player. MIDI players read from the shared buffer, while
		// WAV clips get their own copy. A reload closes the old players first.
		try {
			setSoundStream(new DataInputStream("".getClass().getResourceAsStream("/sou.bin")));
			readSoundIndex();
			for (int i = 0; players != null && i < players.length; i++) {
				if (players[i] != null) {
					players[i].close();
				}
			}
			players = new Player[soundCount];
			// All clips are read in one block right after the header, then the stream is closed.
			byte[] data = new byte[soundOffsets[soundCount]];
			soundStream.readFully(data);
			setSoundStream(null);
			System.gc();
			for (int i = 0; i < soundCount; i++) {
				int length = soundOffsets[i + 1] - soundOffsets[i];
				if (length > 0) {
					ByteArrayInputStream stream;
					String type;
					// Indexes 0 to 9 read from a view of the shared buffer; later indexes copy
					// their clip out.
					if (i <= 9) {
						stream = new ByteArrayInputStream(data, soundOffsets[i], length);
						type = "audio/midi";
					} else {
						byte[] clip = new byte[length];
						System.arraycopy(data, soundOffsets[i], clip, 0, length);
						stream = new ByteArrayInputStream(clip);
						type = "audio/x-wav";
					}
					players[i] = Manager.createPlayer(stream, type);
					players[i].realize();
					stream.close();
				}
			}
			System.gc();
			currentMusic = -1;
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * A player removed by stopSound is rebuilt by reloading all sounds. A sound that is already
	 * running is left alone. Indexes 0-9 are music, and starting one stops the previous one.
	 */
	private void playSound(int index, boolean loop) {
		if (players[index] == null) {
			loadSounds();
		}
		if (players[index].getState() == Player.STARTED) {
			return;
		}
		if (index <= 9) {
			if (currentMusic >= 0) {
				stopSound(currentMusic);
			}
			currentMusic = index;
		}
		try {
			if (loop) {
				players[index].setLoopCount(-1);
			}
			players[index].start();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * A stopped player returns to prefetched, so both steps run. The player is then closed and its
	 * slot emptied, so the next playSound reloads every sound.
	 */
	static void stopSound(int index) {
		if (players != null && index >= 0) {
			try {
				if (players[index] == null) {
					return;
				}
				if (players[index].getState() == Player.STARTED) {
					players[index].stop();
				}
				if (players[index].getState() == Player.PREFETCHED) {
					players[index].deallocate();
				}
				players[index].close();
			} catch (Exception e) {
				e.printStackTrace();
			}
			players[index] = null;
		}
	}

	public final void hideNotify() {
		// Acts only while Display still reports this canvas as current.
		if (Display.getDisplay(midlet).getCurrent() == this) {
			stopSound(currentMusic);
			// A running game is turned into the pause state before it is saved, so showNotify
			// returns to the pause menu instead of straight into play.
			if (state == 1) {
				state = 100;
			}
			hidden = true;
			hiddenState = state;
			state = 100;
		}
	}

	public final void showNotify() {
		// Restores the saved state only after a hide this canvas recorded.
		if (hidden) {
			state = hiddenState;
			hidden = false;
		}
	}

	private void askNameInput() {
		// Mode 0 asks for a name, mode 1 for a phone number. The callbacks below return to
		// previousState and show this canvas again.
		inputBox = new NameInputBox(this, "\u8bf7\u8f93\u5165\u4f60\u7684\u540d\u5b57", 0);
		midlet.show(inputBox);
	}

	private void askPhoneNumber() {
		inputBox = new NameInputBox(this, "\u8bf7\u8f93\u5165\u4f60\u7684\u624b\u673a\u53f7", 1);
		midlet.show(inputBox);
	}

	public final void inputCancelled() {
		state = previousState;
		midlet.show(this);
		inputBox = null;
	}

	public final void nameEntered() {
		// Saves the current name and phone fields along with the scores.
		state = previousState;
		midlet.show(this);
		inputBox = null;
		try {
			writeRecord();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public final void shareSkipped() {
		state = previousState;
		midlet.show(this);
		inputBox = null;
		try {
			writeRecord();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private static void setHeroAction(int action) {
		// Restarts the animation at frame 0 of the new action.
		heroTick = 0;
		heroFrame = 0;
		heroAction = action;
	}

	private void loadChunk(int set, int chunk) throws IOException {
		// Picks a random chunk file (c1-c20 or g1-g30), skips its 4-byte header and writes its
		// 5x12 codes column by column at rows 5 + chunk*12. Chunk 2 fills rows 29 to 40.
		InputStream resource = null;
		int number;
		switch (set) {
		case 0:
			number = randomBelow(20) + 1;
			resource = getClass().getResourceAsStream("/c" + number + ".bin");
			break;
		case 1:
			number = randomBelow(30) + 1;
			resource = getClass().getResourceAsStream("/g" + number + ".bin");
			break;
		default:
			break;
		}
		DataInputStream stream = new DataInputStream(resource);
		stream.skipBytes(4);
		for (int column = 0; column < 5; column++) {
			for (int row = 0; row < 12; row++) {
				mapData[column][5 + chunk * 12 + row] = stream.readByte();
			}
		}
		stream.close();
	}

	private void loadChunks(int set) throws IOException {
		// Reads every chunk file of the set into chunkData, chunk n at rows n*12 to n*12+11.
		switch (set) {
		case 0:
			chunkData = new byte[5][240];
			for (int chunk = 0; chunk < 20; chunk++) {
				InputStream resource = getClass().getResourceAsStream("/c" + (chunk + 1) + ".bin");
				DataInputStream stream = new DataInputStream(resource);
				stream.skipBytes(4);
				for (int column = 0; column < 5; column++) {
					for (int row = 0; row < 12; row++) {
						chunkData[column][chunk * 12 + row] = stream.readByte();
					}
				}
				stream.close();
			}
			return;
		case 1:
			chunkData = new byte[5][360];
			for (int chunk = 0; chunk < 30; chunk++) {
				InputStream resource = getClass().getResourceAsStream("/g" + (chunk + 1) + ".bin");
				DataInputStream stream = new DataInputStream(resource);
				stream.skipBytes(4);
				for (int column = 0; column < 5; column++) {
					for (int row = 0; row < 12; row++) {
						chunkData[column][chunk * 12 + row] = stream.readByte();
					}
				}
				stream.close();
			}
			break;
		default:
			break;
		}
	}

	// Score for the endless bonus levels, which have no regular goal.
	private void computeBonusScore() {
		int parts = 4;
		int best = 0;
		score = 0;
		if (timeTilesTotal > 0) {
			int part = timeTilesHit * 1000 / timeTilesTotal;
			parts++;
			score += part;
			best = part;
			rating = 0;
		}
		if (speedTilesTotal > 0) {
			int part = speedTilesHit * 1000 / speedTilesTotal;
			parts++;
			score += part;
			if (part >= best) {
				best = part;
				rating = 1;
			}
		}
		if (vortexTotal > 0) {
			parts++;
			score += 500;
			if (500 >= best) {
				best = 500;
				rating = 2;
			}
		}
		// Rotations use a fixed part of 300, compared as 150.
		if (150 >= best) {
			best = 150;
			rating = 3;
		}
		// The time part is timeLeft/2, so 1000 frames left gives 500.
		int timePart = timeLeft / 2;
		if (timePart / 2 >= best) {
			best = timePart / 2;
			rating = 4;
		}
		if (best > 700) {
			rating = rating * 3;
		} else if (best > 400) {
			rating = rating * 3 + 1;
		} else {
			rating = rating * 3 + 2;
		}
		// Example: no time tiles, speed tiles 1 of 2 (500), vortices present (500) and 1000 frames
		// left (500) make 6 parts and (500+500+300+500)/6 = 300. That gives gift 4, and rating 7,
		// since vortex ties speed at 500 and takes the category.
		score = (score + 300 + timePart) / parts;
		giftIndex = score > 800 ? 0 : score > 650 ? 1 : score > 500 ? 2 : score > 300 ? 3 : 4;
		if (gameMode == 0) {
			try {
				if (score > levelScores[level - 1]) {
					levelScores[level - 1] = score;
					writeRecord();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		totalScore = 0;
		for (int i = 0; i < 22; i++) {
			totalScore += levelScores[i];
			if (levelScores[i] == 0) {
				unlockedLevels = i + 1;
				break;
			}
			unlockedLevels = 22;
		}
		textLines = null;
		textLines = new String[] { "\u751f\u65e5\u86cb\u7cd5", "\u7c89\u9ed1\u6761\u7eb9\u9488\u7ec7\u886b",
				"\u5e72\u7389\u7c73", "\u6c14\u7403", "\u84b2\u516c\u82f1" };
		selection = 0;
		state = 12;
	}

	private void nextChapter(int nextLevel) {
		// Frees the level and shows the next story page, whose previousState decides where its
		// confirm leads.
		releaseLevel();
		resetRound();
		if (gameMode != 0) {
			gameMode = 0;
			level = 1;
			world = 1;
		}
		try {
			loadLevelSelectImages();
			showStory(nextLevel);
		} catch (IOException e) {
			e.printStackTrace();
		}
		state = 40;
	}

	private static void loadStoryImage() {
		try {
			if (storyImage == null) {
				storyImage = Image.createImage("/story.png");
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	private static void showSubmitResult() {
		try {
			if (storyImage == null) {
				storyImage = Image.createImage("/story.png");
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		// The result screen's back key returns to the main menu rather than here.
		previousState = state;
		state = 202;
	}

	private static void showRankOptions() {
		try {
			if (storyImage == null) {
				storyImage = Image.createImage("/story.png");
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		previousState = state;
		state = 203;
	}

	/**
	 * Parks the request if no connection is chosen. The rank arrays are sized once, to the first
	 * pageSize, and start as empty slots, so a failed first request shows an empty list.
	 */
	private void requestRank(int pageSize, int page) {
		if (connectionType < 0) {
			setPending(pageSize, page, 0);
			return;
		}
		if (rankScores == null) {
			rankPositions = new int[pageSize];
			rankScores = new int[pageSize];
			rankNames = new String[pageSize];
			rankDetails = new String[pageSize];
			for (int i = 0; i < pageSize; i++) {
				rankNames[i] = "----";
				rankDetails[i] = "--------";
			}
		}
		try {
			if (phoneNumber != null && !phoneNumber.equals("")) {
				requestRecords(phoneNumber, pageSize, page);
			} else {
				requestRecords("0", pageSize, page);
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		try {
			if (storyImage == null) {
				storyImage = Image.createImage("/story.png");
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		// Even when the request fails, the list screen opens with whatever the arrays hold.
		previousState = state;
		state = 201;
	}

	/**
	 * The request body is int 1, name, score, phone; the reply is submitResult, then rank. Errors
	 * are printed and set submitResult to 0. This runs on the game thread and blocks it.
	 */
	private void submitRecord(String name, int points, String phone) throws IOException {
		// The waiting screen is painted before the blocking request starts.
		connecting = true;
		repaint();
		serviceRepaints();
		HttpConnection connection = null;
		DataOutputStream output = null;
		DataInputStream input = null;
		try {
			// Type 0 opens serverHost directly. Other types open the gateway and name serverHost
			// in the X-Online-Host header.
			if (connectionType == 0) {
				connection = (HttpConnection) Connector.open("http://" + serverHost + serverPath, Connector.READ_WRITE);
			} else {
				connection = (HttpConnection) Connector.open("http://10.0.0.172" + serverPath, Connector.READ_WRITE,
						true);
				connection.setRequestProperty("X-Online-Host", serverHost);
			}
			connection.setRequestMethod("POST");
			connection.setRequestProperty("Connection", "close");
			connection.setRequestProperty("Pragma", "no-cache");
			connection.setRequestProperty("Content-Type", "application/octet-stream");
			connection.setRequestProperty("Cache-Control", "no-cache");
			output = connection.openDataOutputStream();
			output.writeInt(1);
			output.writeUTF(name);
			System.out.println(name);
			output.writeInt(points);
			output.writeUTF(phone);
			System.out.println(phone);
			input = new DataInputStream(connection.openInputStream());
			submitResult = input.readInt();
			rank = input.readInt();
		} catch (Exception e) {
			submitResult = 0;
			System.out.println("err" + e);
		} finally {
			if (input != null) {
				input.close();
			}
			if (output != null) {
				output.close();
			}
			if (connection != null) {
				connection.close();
			}
		}
		connecting = false;
	}

	private void requestRecords(String phone, int pageSize, int page) throws IOException {
		// Request body is int 2, the phone or "0", the page size and the page. The reply is an
		// unused int, rank, total, page, entry count, then position, name, detail and score per
		// entry.
		connecting = true;
		repaint();
		serviceRepaints();
		HttpConnection connection = null;
		DataOutputStream output = null;
		DataInputStream input = null;
		try {
			if (connectionType == 0) {
				connection = (HttpConnection) Connector.open("http://" + serverHost + serverPath, Connector.READ_WRITE);
			} else {
				connection = (HttpConnection) Connector.open("http://10.0.0.172" + serverPath, Connector.READ_WRITE,
						true);
				connection.setRequestProperty("X-Online-Host", serverHost);
			}
			connection.setRequestMethod("POST");
			connection.setRequestProperty("Connection", "close");
			connection.setRequestProperty("Pragma", "no-cache");
			connection.setRequestProperty("Content-Type", "application/octet-stream");
			connection.setRequestProperty("Cache-Control", "no-cache");
			output = connection.openDataOutputStream();
			output.writeInt(2);
			output.writeUTF(phone);
			output.writeInt(pageSize);
			output.writeInt(page);
			input = new DataInputStream(connection.openInputStream());
			input.readInt();
			rank = input.readInt();
			rankTotal = input.readInt();
			rankPage = input.readInt();
			int entryCount = input.readInt();
			// Slots are cleared first, so a shorter page leaves placeholders behind its entries.
			for (int i = 0; i < rankPositions.length; i++) {
				rankPositions[i] = 0;
				rankNames[i] = "----";
				rankDetails[i] = "--------";
				rankScores[i] = 0;
			}
			for (int i = 0; i < entryCount; i++) {
				rankPositions[i] = input.readInt();
				rankNames[i] = input.readUTF();
				rankDetails[i] = input.readUTF();
				rankScores[i] = input.readInt();
				System.out.println(rankPositions[i] + rankNames[i] + rankDetails[i] + rankScores[i]);
			}
			// The cursor goes to the player's own place when it is on the page, or to 0 for rank 0
			// or page 0. Empty slots get places counting on from the previous slot: a page ending
			// at place 62 numbers the rest 63, 64 and so on.
			for (int i = 0; i < rankPositions.length; i++) {
				if (rankPositions[i] == rank) {
					rankCursor = i;
					if (rank == 0 || page == 0) {
						rankCursor = 0;
					}
				}
				if (rankPositions[i] == 0 && i - 1 >= 0) {
					rankPositions[i] = rankPositions[i - 1] + 1;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			System.out.println("err" + e);
		} finally {
			if (input != null) {
				input.close();
			}
			if (output != null) {
				output.close();
			}
			if (connection != null) {
				connection.close();
			}
		}
		connecting = false;
	}

	private static void drawMenuButton(Graphics graphics, int label, int side) {
		// Side 0 draws the label at the left soft key (x 12), side 1 at the right one (x 164).
		int x;
		switch (side) {
		case 0:
			x = 12;
			break;
		case 1:
			x = 164;
			break;
		default:
			return;
		}
		softKeySprite.draw(graphics, x, 199, false, false, label);
	}

	private static int randomBelow(int bound) {
		// Absolute value of a random int modulo bound, giving 0 to bound-1; -7 with bound 3 gives
		// 1.
		int value = random.nextInt();
		return (value > 0 ? value : -value) % bound;
	}
}
