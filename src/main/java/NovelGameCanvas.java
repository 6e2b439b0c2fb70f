/*
 * Runs a script-driven visual novel on a 240x240 back buffer. The game thread enters through run
 * and initGame, which set the screen offset, the records and the input state, then keep calling
 * runLoop. Each loop pass, updateScene dispatches on sceneId to the title menus, the script
 * interpreter (stepScript, executeOp, updateActiveOp), the option menu, the save-slot screen or
 * the message log. On alternate passes renderScene draws the matching screen, and paint copies the
 * buffer to the display. The script is a byte stream of little endian shorts whose jump targets go
 * through labelOffsets, and all of its running state lives in the shared static array state, which
 * saveGame and loadGame copy to and from a record store slot. Key events set bits in rawKeyBits,
 * and updateKeyState latches these once per pass so isKeyPressed can find the pass on which a key
 * went down.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Calendar;
import java.util.Random;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.rms.RecordStore;

//******************************************************************************************
// Canvas Class.
//******************************************************************************************
final class NovelGameCanvas extends iScreen2.CanvasBase implements TextStrings, GameFonts, Runnable {
	/**
	 * Off-screen image that the drawing helpers render into through frameGraphics; paint places it
	 * on the real screen, so the game always draws in a fixed 240x240 space whatever the display
	 * size.
	 */
	private Image backBuffer = null;
	/**
	 * Height kept free below the play area; it stays 0 unless initGame finds the screen more than
	 * 4 pixels taller than 240.
	 */
	public static int adBannerHeight = 0;

	// Frame Vars.
	static Graphics frameGraphics;
	/**
	 * Top left corner at which paint places the back buffer, worked out by initGame so the 240x240
	 * area is centred in the space above the reserved band.
	 */
	static int originX = 0;
	static int originY = 0;
	/**
	 * Sprite transform constant chosen by setTransform and used by drawImageAt and
	 * drawImageRegion; drawing code that flips an image sets it back to 0 afterwards so later
	 * images are drawn unflipped.
	 */
	static int imageTransform = 0;
	static Command leftCommand = null;
	static Command rightCommand = null;
	/**
	 * Set by handleKeyDown for the left and right soft keys and read by updateKeyState, which
	 * turns each into bit 0x20000 or 0x40000 of keyBits for one pass and then clears the flag.
	 */
	static boolean leftKeyPressed = false;
	static boolean rightKeyPressed = false;
	/**
	 * Shared generator behind randomInt, which supplies shake offsets, blink pauses and the
	 * script's random-value command.
	 */
	static Random random = new Random(System.currentTimeMillis());
	static String baseUrl;
	static int connectId = 100;
	// Key state bits.
	static int keyBits = 0;
	/**
	 * keyBits of the pass before; isKeyPressed compares against it so a key counts only on the
	 * pass it goes down, not while it is held.
	 */
	static int lastKeyBits = 0;
	static int prevKeyBits = 0;
	/**
	 * Counts passes on which the key bits stayed the same; after six such passes updateKeyState
	 * clears prevKeyBits and starts counting again.
	 */
	static int repeatCount = 0;
	/**
	 * Live key bits changed directly by the key event handlers; only updateKeyState copies them
	 * into keyBits, so the update code sees one stable value per pass.
	 */
	static int rawKeyBits = 0;
	// The main midlet.
	Advp midlet = null;
	/**
	 * Time at the start of the current pass, cut down to an int; runLoop sleeps until at least 10
	 * ms have passed since it.
	 */
	static int frameStartMillis = 0;
	static int turnCount = 0;
	/**
	 * Volume level 0..3, used as an index into setVolume's percentage table and saved in record 1;
	 * seLevel also sets text speed, since the text delay is 3 - seLevel.
	 */
	static int bgmLevel = 2;
	static int seLevel = 2;
	/**
	 * Active scene: 1 title menus, 2 script, 3 script with a dialog on top, 4 options, 5 end of
	 * script, 6 leave the game, 7 load slots, 8 save slots, 9 message log.
	 */
	static int sceneId = 0;
	/**
	 * Scene before the last changeScene; the option and slot screens return to it, and the option
	 * and slot drawing code checks whether it is the title (1) to change their wording.
	 */
	static int prevSceneId = 0;
	/**
	 * Sub-state of the title scene, set by gotoMenu and showMessage and dispatched by updateMenu.
	 */
	static int menuState = 0;
	static int pendingSelect = 0;
	/**
	 * Set by requestLoad; loadResources waits on it before it reads any resources.
	 */
	static boolean loadRequested = false;
	static boolean loadFinished = false;
	static int loadProgress = 0;
	/**
	 * Cursor values shared by the menus: [0] is the selected row, [3] the value shown for that
	 * row, and [5] is nonzero while a result message is up; menuCounts holds the number of choices
	 * used as clamp limits.
	 */
	static int[] menuValues = new int[6];
	static int[] menuCounts = new int[6];
	/**
	 * Row number that holds each option function: entry 0 is saving, 1 the music volume, 2 seLevel
	 * and 3 returning to the title. From the title, changeScene puts entry 0 at row 3, outside the
	 * three rows shown, so saving cannot be picked there.
	 */
	static int[] menuIds = new int[4];
	static boolean pauseFlag = false;
	static boolean needsInit = true;
	static boolean soundFlag = true;
	static boolean updateEnabled = true;
	/**
	 * When true, drawMenu clears the buffer to black before drawing the menu.
	 */
	static boolean redrawMenu = true;
	/**
	 * True while the script waits for the player; stepScript then shows the soft key labels and
	 * accepts the soft key commands and the log key.
	 */
	static boolean eventPending = false;
	/**
	 * Flips on every loop pass so renderScene runs on every second update only.
	 */
	static boolean halfFrame = true;
	/**
	 * Cleared by soft key command 4 to hide the text box, labels and choices; while it is clear,
	 * the next confirm or log key only sets it again instead of acting.
	 */
	static boolean inputArmed = true;
	static int[] spriteWork = new int[7];
	// Script engine.
	static int scriptState = -1;
	/**
	 * Up to four script commands still running, each holding its opcode or -1 for a free slot,
	 * with the sprite number it acts on in activeOpArgs; scriptState is -1 when a new command may
	 * be fetched and 1 while slots are busy.
	 */
	static int[] activeOps = new int[4];
	static int[] activeOpArgs = new int[4];
	/**
	 * Byte offset in scriptData for each label number, filled from script_l.bin; jumps, choices
	 * and soft key commands all go through it, so labels are limited to 1024.
	 */
	static int[] labelOffsets = new int[1024];
	static byte[] scriptData = null;
	/**
	 * Read position in scriptData, moved on by readShort and by skipping over inline text.
	 */
	static int scriptPos = 0;
	/**
	 * scriptPos at the start of the current command chain; saveGame stores it instead of scriptPos
	 * so a loaded game replays the chain from its start, and a finished text page pushes it into
	 * history.
	 */
	static int savedPos = 0;
	/**
	 * historyIndex is the log page being shown; history holds the start offsets of the last five
	 * finished text pages, newest at 0, with -1 for an empty entry.
	 */
	static int historyIndex = 0;
	static int[] history = new int[5];
	/**
	 * Script variables; an operand n below 0 reads variables[-n]. clearVariables resets entries
	 * 1..63, and the same 63 entries are kept in each save slot.
	 */
	static int[] variables = new int[128];
	/**
	 * All script state in one array so a save slot can copy it whole: 0..1 wait, 2..18 choice, 19
	 * chapter, 20..23 soft key commands, 24..184 seven sprites of 23 entries, 185..190 background,
	 * 191..196 sprite move, 197..206 text box, 207..218 three labels, 219..224 transition,
	 * 225..234 shake, 235..236 flash, 237..240 music and sound.
	 */
	static int[] state = new int[241];
	/**
	 * Text of the current box, decoded by drawTextBox on the first draw after state[202] has been
	 * reset to 0.
	 */
	static String currentText = null;
	static String nameText = null;
	static String titleText = null;
	static String[] choiceTexts = new String[4];
	static String[] softkeyTexts = new String[2];
	/**
	 * True from the moment a choice appears until the first direction or fire key; until then no
	 * row is highlighted and that first key press only wakes the choice.
	 */
	static boolean choiceInit = true;
	/**
	 * Set by resetTurnState after a load; stepScript then restarts the saved looping music and
	 * sound once and clears it.
	 */
	static boolean needsRedraw = false;
	static int[] fadeTable = {40, 80, 120, 160, 200, 60, 180};
	/**
	 * Image cache indexed like TextStrings.IMAGE_FILES; entries stay null until loadResources or
	 * the first draw loads them.
	 */
	static Image[] images = new Image[62];
	/**
	 * Left edge and width of the option help box, worked out on each drawOptionMenu call.
	 */
	static int textX;
	static int textW;
	/**
	 * Set once the help box had to be narrowed; after that the two help lines of each row are left
	 * out.
	 */
	static boolean boxDrawn = false;
	static boolean scriptLoaded = false;
	/**
	 * Queue of pending sound stops: a nonzero optionUsed entry is in use and optionTargets holds
	 * its channel; optionFlags[0] holds the id of the last sound started.
	 */
	static int[] optionUsed = new int[10];
	static int[] optionTargets = new int[10];
	static int[] optionFlags = new int[10];
	static int[] slotCounters = new int[4];
	static int[] slotIds = new int[4];
	static boolean[] slotBools = new boolean[4];
	/**
	 * Seven ints read after the state in a save slot: year, month, day, weekday, hour, minute and
	 * second, as saveGame writes them.
	 */
	static int[] saveInts = new int[7];
	static String[] heroineNames = {"HEROINE_NAME_1", "HEROINE_NAME_2", "HEROINE_NAME_3"};
	static String extraText = null;
	static int extraValue = 0;
	static int extraIndex = 0;
	/**
	 * Character ids a sprite command may name, ending with -1; the position of an id in this list
	 * becomes the sprite's image index.
	 */
	static int[] characterIds = {100, 101, 102, 103, 104, 105, 110, 111, 112, 113, 114, 115, 120, 121, 122, 123, 124, 125, 130,
			131, 132, 133, 134, 135, 150, 151, 152, 153, 154, 155, 156, 157, 158, 159, 160, 161, -1};
	// Each image's place (x, y) and size (w, h) as a blink or mouth part of its sprite. The
	// placeholder art's parts all sit at the sprite's top left corner.
	static int[][] partPlaces = new int[images.length][2];
	/**
	 * Width and height of each part image; calcX needs the width to mirror a part inside a flipped
	 * sprite.
	 */
	static int[][] partSizes = new int[images.length][2];
	/**
	 * Text tables for label 0 (captions) and label 2 (notes); drawLabel indexes them with the
	 * label id from the script.
	 */
	static String[] captions = {""};
	static String[] notes = {""};
	static int[] groupStarts = {0, 3, 6, 9, 11, 13, 15, 17, 18};
	static int[] groupSizes = {3, 3, 3, 2, 2, 2, 2, 1, 1};
	/**
	 * Set by soft key command 1 after it moves scriptPos; on the next pass updateActiveOp drops a
	 * waiting text box or choice instead of handling it, and stepScript clears the flag after that
	 * pass's commands ran.
	 */
	static boolean skipOp = false;
	/**
	 * Records whether the waiting-state soft key labels are up, so stepScript calls setMenuLabels
	 * only when this changes.
	 */
	static boolean choiceActive = false;
	/**
	 * Cleared by stepScript while a shake, sprite move or transition is running, which holds back
	 * the soft key commands and the log key.
	 */
	static boolean inputAllowed = true;
	public static int choiceBoxY;
	/**
	 * confirming is true while the slot list is open; confirmIndex is the chosen slot, kept in
	 * 0..2.
	 */
	static boolean confirming;
	static int confirmIndex;
	/**
	 * One flag per slot; changeScene sets them for the slot screens and drawSaveSlots clears the
	 * flag of each slot that has a save date, so updateSaveSlots loads only from slots shown as
	 * saved.
	 */
	static boolean[] savedSlots = new boolean[3];

	public NovelGameCanvas(Advp parent) {
		// The midlet is polled for exit, ticked each pass, and used for soft key labels and
		// platform requests.
		this.midlet = parent;
	}

	public NovelGameCanvas() {
	}

	public void run() {
		// Thread entry: the whole game runs on this thread until initGame returns.
		initGame();
	}

	//**************************************************************************************
	// ルーチン：ゲームの初期設定を行い、メインループを回す。initGame()。
	//**************************************************************************************
	public void initGame() {
		// The buffer size is fixed at 240x240; originX and originY centre it on larger screens.
		backBuffer = Image.createImage(240, 240);
		frameGraphics = backBuffer.getGraphics();
		// アプリの広告領域を空ける。
		if (iScreen.SoftKey.SoftKeyCanvas.screenHeight - 240 > 4) {
			if (GameFonts.AD_HEIGHT <= iScreen.SoftKey.SoftKeyCanvas.screenHeight - 240) {
				adBannerHeight = GameFonts.AD_HEIGHT;
			} else {
				adBannerHeight = 4;
			}
		}
		// Make an offset of the display area.
		originX = (iScreen.SoftKey.SoftKeyCanvas.screenWidth - 240) / 2;
		// With a 240x320 screen and a 4-pixel band, originY is (320 - 4 - 240) / 2 = 38 and
		// originX is 0.
		originY = (iScreen.SoftKey.SoftKeyCanvas.screenHeight - adBannerHeight - 240) / 2;
		// Clip to the buffer so drawing past its edges is cut off.
		setClipRect(0, 0, 240, 240);
		clearOptions();
		initRecords();
		resetInput();
		// runLoop returns false only after the scene reaches 6; any other return makes this loop
		// collect garbage and call it again.
		while (runLoop()) {
			System.gc();
		}
		try {
			// Shut the midlet down once the game is over; failures here are ignored because
			// nothing remains to run.
			midlet.destroyApp(false);
			midlet.notifyDestroyed();
		} catch (Exception ex2) {
		}
	}

	public void showNotify() {
		// Sound is restarted when the canvas is shown and stopped in hideNotify when it is hidden.
		DrawUtil.playSound((byte) 0, (byte) -1, -1);
	}

	public void hideNotify() {
		DrawUtil.stopSound2();
	}

	public void keyPressed(int keyCode) {
		handleKeyDown(keyCode);
	}

	public void keyReleased(int keyCode) {
		handleKeyUp(keyCode);
	}

	// Forwards soft key events reported by the midlet.
	public void pollAdvKeys() {
		// The midlet reports soft keys with the same values as the soft key bits, 0x20000 and
		// 0x40000; they are turned into key codes -6 and -7 and cleared so each event is handled
		// once.
		if (Advp.keyEvent == 131072) {
			keyPressed(-6);
			Advp.keyEvent = 0;
		}
		if (Advp.keyEvent == 262144) {
			keyPressed(-7);
			Advp.keyEvent = 0;
		}
	}

	//******************************************************************************************
	// ルーチン：ゲームのメインループ。runLoop()。
	//******************************************************************************************
	public boolean runLoop() {
		try {
			while (!midlet.isExit()) {
				// Each pass updates the scene, renders on alternate passes, runs queued sound
				// stops and then latches the keys, so a key pressed now is seen by the next pass's
				// update.
				frameStartMillis = (int) System.currentTimeMillis();
				updateScene();
				if (updateEnabled && halfFrame) {
					renderScene();
				}
				halfFrame = !halfFrame;
				runQueuedSoundStops();
				updateKeyState();
				// Sleep at the title screen.
				if (1 == sceneId) {
					try {
						Thread.sleep(50L);
					} catch (Exception ex11) {
					}
				}
				// Leave the game.
				if (6 == sceneId) {
					return false;
				}
				// Sleeps until at least 10 ms have passed since the pass began; the loop repeats
				// in case sleep returns early.
				for (long endtime = (int) System.currentTimeMillis(); frameStartMillis + 10 > endtime; endtime = (int) System.currentTimeMillis()) {
					Thread.sleep(frameStartMillis + 10 - endtime);
				}
				midlet.tick(this);
				// Poll after the tick so soft key events from the midlet become key presses before
				// the next update.
				pollAdvKeys();
			}
			// Reached once the midlet asks to exit; sound is stopped before the midlet's exit
			// call.
			DrawUtil.stopSound2();
			midlet.exitApp();
			return true;
		} catch (Exception ex2) {
		}
		return true;
	}

	//******************************************************************************************
	// ルーチン：ゲーム起動後に一度だけ行う初期化。initRecords()。
	//******************************************************************************************
	void initRecords() {
		// Clears the soft key labels and all script state before the records are checked.
		setMenuLabels(null, null);
		scriptState = -1;
		for (int ji = 0; ji < 4; ji++) {
			activeOps[ji] = -1;
			activeOpArgs[ji] = -1;
		}
		for (int ji = 0; ji < 241; ji++) {
			state[ji] = 0;
		}
		// isFirstRun returns false, so needsInit is false after this.
		needsInit = isFirstRun();
		// Record 1 holds three configuration bytes: 100, then the music and text levels.
		byte[] b = new byte[3];
		b[0] = 100;
		b[1] = 2;
		b[2] = 2;
		// ensureRecord creates a missing record or resizes one whose length differs. Ids are given
		// out in order by the record store, so records 1 to 4 have to be made in this order.
		if (false == ensureRecord("RS_NAME", 1, 3, b)) {
			MessageHelper.log("ERR: a_initRS(MENU)");
		}
		if (false == ensureRecord("RS_NAME", 2, 0, null)) {
			MessageHelper.log("ERR: a_initRS(FLAG_OVER)");
		}
		if (false == ensureRecord("RS_NAME", 3, 0, null)) {
			MessageHelper.log("ERR: a_initRS(FLAG_GLOBAL)");
		}
		// Record 4 holds three save slots of 1248 bytes each, 3744 in all.
		if (false == ensureRecord("RS_NAME", 4, 3744, null)) {
			MessageHelper.log("ERR: a_initRS(FLAG_LOCAL)");
		}
		// Start at the title scene in menu state 0, which updateMenu moves on to state 2
		// (startGame) on the next pass.
		changeScene(1);
		gotoMenu(0, true);
	}

	//******************************************************************************************
	// ルーチン：画像・音・スクリプトを読み込む。loadResources()。
	//******************************************************************************************
	boolean loadResources() {
		// Returns false only if sounds or the script fail to load; image errors are swallowed. On
		// failure it switches to menu state 104 itself.
		boolean success = true;
		Font _f = GameFonts.FONT;
		InputStream is = null;
		DataInputStream dis = null;
		setColor(0, 0, 0);
		fillRect(0, 0, 240, 240);
		// Flags 36 are 0x20 and 4: centred on x and moved up by half the font height, so the text
		// is centred on y 96.
		drawStyledText(_f, "Now Loading", 120, 96, 5, 36);
		repaint();
		serviceRepaints();
		loadProgress = 0;
		// Sets loadRequested before the wait below.
		requestLoad(4);
		loadProgress = 10;
		while (!loadRequested) {
		}
		if (success) {
			try {
				DrawUtil.loadSounds(TextStrings.SOUND_FILES);
			} catch (Exception ex2) {
				success = false;
			}
		}
		if (success) {
			loadProgress = 40;
			try {
				// Only the images needed up front are preloaded: indices 0..23, 52..60 and a few
				// others. drawSprites() loads a sprite's image 24..35 when it is first drawn, and
				// drawAnimFrame() loads any other index each time it is drawn.
				for (int ji = 0; ji < 24; ji++) {
					images[ji] = DrawUtil.loadImage(TextStrings.IMAGE_FILES[ji]);
				}
				images[59] = DrawUtil.loadImage(TextStrings.IMAGE_FILES[59]);
				// Menu items, selected and not selected.
				for (int ji = 0; ji < 3; ji++) {
					images[56 + ji] = DrawUtil.loadImage(TextStrings.IMAGE_FILES[56 + ji]);
					images[53 + ji] = DrawUtil.loadImage(TextStrings.IMAGE_FILES[53 + ji]);
				}
				images[52] = DrawUtil.loadImage(TextStrings.IMAGE_FILES[52]);
				images[60] = DrawUtil.loadImage(TextStrings.IMAGE_FILES[60]);
			} catch (Exception e) {
			}
		}
		if (success) {
			// Both script files are read in 10 KB pieces until read returns 0 or -1, then joined
			// into one array.
			byte[] chunk = new byte[10240];
			loadProgress = 90;
			try {
				// Resource names without a leading slash are looked up in this class's package.
				InputStream scriptStream = getClass().getResourceAsStream("script.bin");
				ByteArrayOutputStream buffer = new ByteArrayOutputStream();
				while (true) {
					int i = scriptStream.read(chunk);
					if (i <= 0) {
						break;
					}
					buffer.write(chunk, 0, i);
				}
				scriptData = buffer.toByteArray();
				buffer.close();
				scriptStream.close();
				InputStream labelStream = getClass().getResourceAsStream("script_l.bin");
				ByteArrayOutputStream buffer2 = new ByteArrayOutputStream();
				while (true) {
					int i2 = labelStream.read(chunk);
					if (i2 <= 0) {
						break;
					}
					buffer2.write(chunk, 0, i2);
				}
				byte[] script2 = buffer2.toByteArray();
				// Label offsets are stored as little endian ints.
				for (int i2 = 0; i2 < script2.length / 4; i2++) {
					// Each label is four bytes, low byte first; bytes 10 02 00 00 give 0x0210,
					// offset 528. The masks stop sign extension of the byte values.
					labelOffsets[i2] = script2[i2 * 4 + 0] & 0xFF;
					labelOffsets[i2] |= script2[i2 * 4 + 1] << 8 & 0xFF00;
					labelOffsets[i2] |= script2[i2 * 4 + 2] << 16 & 0xFF0000;
					labelOffsets[i2] |= script2[i2 * 4 + 3] << 24 & 0xFF000000;
				}
				buffer2.close();
				labelStream.close();
			} catch (Exception e2) {
				success = false;
			}
		}
		if (success) {
			loadProgress = 100;
			// setLoadDone(false) leaves loadFinished as it was.
			setLoadDone(false);
		} else {
			try {
				if (null != is) {
					is.close();
				}
				if (null != dis) {
					dis.close();
				}
			} catch (Exception go) {
			}
			// On failure the screen is cleared and menu state 104 waits for the soft keys.
			setLoadDone(true);
			showLoading(4);
			gotoMenu(104, true);
		}
		return success;
	}

	boolean isFirstRun() {
		// Returns false, so startGame keeps the saved levels.
		return false;
	}

	void updateMenu() {
		// States 0 to 3 run the start-up steps and the mode menu; 100 to 105 are soft key screens.
		switch (menuState) {
		case 0:
			gotoMenu(2, true);
			break;
		case 1:
			showIntroMenu();
			break;
		case 2:
			startGame();
			break;
		case 3:
			updateModeMenu();
			break;
		case 100:
			updateStartMenu();
			break;
		case 101:
			updateOptions();
			break;
		case 102:
			updateTitleMenu();
			break;
		case 103:
			updateConfirm();
			break;
		case 104:
			updateSlotMenu();
			break;
		case 105:
			updateTextMenu();
			break;
		default:
			break;
		}
	}

	// メニュー番号 menuState を code に切り替え、ソフトキーのラベルを設定する。
	void gotoMenu(int code, boolean enabled) {
		// Sound is stopped on any menu change; the switch only sets soft key labels, redraw and
		// cursor values.
		DrawUtil.stopSound2();
		switch (code) {
		case 0:
			redrawMenu = false;
			setMenuLabels(null, null);
			break;
		case 1:
			redrawMenu = false;
			setMenuLabels(null, null);
			break;
		case 2:
			redrawMenu = false;
			setMenuLabels(null, null);
			break;
		case 3:
			// Mode menu: three rows with the cursor on the first.
			menuValues[0] = 0;
			menuCounts[0] = 3;
			setMenuLabels(TextStrings.SOFTKEY_LABELS[0], TextStrings.SOFTKEY_LABELS[9]);
			break;
		case 100:
			redrawMenu = false;
			setMenuLabels(TextStrings.SOFTKEY_LABELS[2], TextStrings.SOFTKEY_LABELS[3]);
			break;
		case 101:
			redrawMenu = false;
			break;
		case 102:
			redrawMenu = false;
			setMenuLabels(TextStrings.SOFTKEY_LABELS[5], TextStrings.SOFTKEY_LABELS[4]);
			break;
		case 103:
			redrawMenu = false;
			break;
		case 104:
			redrawMenu = false;
			break;
		case 105:
			redrawMenu = false;
			setMenuLabels(TextStrings.SOFTKEY_LABELS[2], TextStrings.SOFTKEY_LABELS[6]);
			break;
		default:
			break;
		}
		// The state changes after the labels, so the next updateMenu call runs the new state.
		menuState = code;
	}

	//******************************************************************************************
	// ページ：起動時のロゴ画面。サーバーからのデータ読み込みを行う。showIntroMenu()。
	//******************************************************************************************
	void showIntroMenu() {
		// Draws the loading bar, then asks the server for the saved flags; success stores record 2
		// and goes on to startGame, failure waits in state 102.
		setColor(0, 0, 0);
		fillRect(0, 0, 240, 240);
		drawHeader(14, 114);
		drawFlicker(0, 16, 116);
		repaint();
		serviceRepaints();
		requestLoad(2);
		if (loadSavedState()) {
			saveGame(1, 0);
			setLoadDone(true);
			gotoMenu(2, true);
		} else {
			setLoadDone(true);
			showLoading(5);
			gotoMenu(102, true);
		}
	}

	//******************************************************************************************
	// ページ：リソースを読み込み、モード選択メニューへ移る。startGame()。
	//******************************************************************************************
	void startGame() {
		// Volumes and state are reset only when needsInit is set.
		needsInit = isFirstRun();
		if (needsInit) {
			bgmLevel = 2;
			seLevel = 2;
			resetState();
		}
		// loadResources has already moved to state 104 on failure.
		if (false == loadResources()) {
			return;
		}
		scriptLoaded = true;
		clearOptions();
		// Move to the mode menu, apply the volumes and read records 1 to 3; loadGame applies the
		// saved levels again through resetTurnState.
		gotoMenu(3, true);
		turnCount = 0;
		setVolume(0, bgmLevel);
		setVolume(1, bgmLevel);
		loadGame(2, 0);
	}

	//******************************************************************************************
	// ページ：モード選択メニュー。updateModeMenu()。
	//******************************************************************************************
	void updateModeMenu() {
		// Left soft key opens the options, right soft key exits, fire picks row 0 new game, 1 load
		// (scene 7) or 2 options.
		if (isKeyPressed(131072)) {
			changeScene(4);
		} else if (isKeyPressed(262144)) {
			midlet.setExit();
		} else if (isConfirmPressed(true)) {
			if (0 == menuValues[0]) {
				// Begin from the beginning.
				resetState();
				changeScene(2);
				updateEnabled = false;
			} else if (1 == menuValues[0]) {
				changeScene(7);
			} else if (2 == menuValues[0]) {
				changeScene(4);
			}
			turnCount++;
		} else {
			// 8192 is the up bit 0x2000 and 32768 the down bit 0x8000; clampValue wraps, so up
			// from row 0 goes to row 2.
			if (isPressedOnce(8192, false)) {
				menuValues[0]--;
			}
			if (isPressedOnce(32768, false)) {
				menuValues[0]++;
			}
			menuValues[0] = clampValue(menuValues[0], 0, menuCounts[0] - 1, true);
		}
	}

	void updateStartMenu() {
		// In this state the left soft key goes back to state 0 and the right one leaves the game.
		if (isKeyPressed(131072)) {
			gotoMenu(0, true);
		}
		if (isKeyPressed(262144)) {
			changeScene(6);
		}
	}

	void updateOptions() {
		// Left soft key opens the address from the server; on failure the screen moves to state
		// 105.
		if (isKeyPressed(131072)) {
			connectId = 100;
			connectOrFail(connectId);
		}
		if (isKeyPressed(262144)) {
			changeScene(6);
		}
	}

	void updateTitleMenu() {
		// Left soft key goes on to startGame (state 2); right soft key goes back to state 1 and
		// retries the server load.
		if (isKeyPressed(131072)) {
			gotoMenu(2, true);
		}
		if (isKeyPressed(262144)) {
			gotoMenu(1, true);
		}
	}

	void updateConfirm() {
		// Left soft key returns to startGame, right soft key leaves the game.
		if (isKeyPressed(131072)) {
			gotoMenu(2, true);
		}
		if (isKeyPressed(262144)) {
			changeScene(6);
		}
	}

	void updateSlotMenu() {
		// Same keys as the confirm screen: start again or leave.
		if (isKeyPressed(131072)) {
			gotoMenu(2, true);
		}
		if (isKeyPressed(262144)) {
			changeScene(6);
		}
	}

	void updateTextMenu() {
		// Left soft key retries the server address and stays in state 105 if it fails; right soft
		// key returns to the mode menu.
		if (isKeyPressed(131072) && false == connectSite(0)) {
			showLoading(6);
			gotoMenu(105, true);
		}
		if (isKeyPressed(262144)) {
			gotoMenu(3, true);
		}
	}

	//******************************************************************************************
	// ページ：ゲームのメニュー画面。drawMenu()。
	//******************************************************************************************
	void drawMenu() {
		// Only the mode menu (state 3) has content; other states leave the buffer black or as it
		// was.
		if (redrawMenu) {
			setColor(0, 0, 0);
			fillRect(0, 0, 240, 240);
		}
		if (3 == menuState) {
			drawModeMenu();
		}
	}

	void drawModeMenu() {
		// Image 52 is the background, 53..55 the rows and 56..58 the selected rows, centred at x
		// 120 on y 160, 180 and 200.
		drawImageAt(images[52], 0, 0);
		for (int ji = 0; ji < 3; ji++) {
			if (ji == menuValues[0]) {
				drawImageAnchored(images[56 + ji], 120, 160 + 20 * ji, Graphics.HCENTER | Graphics.TOP);
			} else {
				drawImageAnchored(images[53 + ji], 120, 160 + 20 * ji, Graphics.HCENTER | Graphics.TOP);
			}
		}
	}

	// Draws the three-part selector, highlighting the left or right part.
	void drawSelector(int x, int y) {
		// The three labels sit side by side: the first ends at x, the second starts at x and the
		// third starts one width of itself after x. Style 3 marks the left label when
		// menuValues[3] is 0, otherwise the right one.
		Font _f = GameFonts.FONT;
		if (0 == menuValues[3]) {
			drawStyledText(_f, TextStrings.SELECT_LABELS[0], x - _f.stringWidth(TextStrings.SELECT_LABELS[0]), y, 3, 36);
			drawStyledText(_f, TextStrings.SELECT_LABELS[1], x, y, 1, 36);
			drawStyledText(_f, TextStrings.SELECT_LABELS[2], x + _f.stringWidth(TextStrings.SELECT_LABELS[2]), y, 1, 36);
		} else {
			drawStyledText(_f, TextStrings.SELECT_LABELS[0], x - _f.stringWidth(TextStrings.SELECT_LABELS[0]), y, 1, 36);
			drawStyledText(_f, TextStrings.SELECT_LABELS[1], x, y, 1, 36);
			drawStyledText(_f, TextStrings.SELECT_LABELS[2], x + _f.stringWidth(TextStrings.SELECT_LABELS[2]), y, 3, 36);
		}
	}

	// Clears the screen.
	void showLoading(int type) {
		// Clears the buffer to black and pushes it to the display at once.
		setColor(0, 0, 0);
		fillRect(0, 0, 240, 240);
		repaint();
		serviceRepaints();
	}

	void connectOrFail(int id) {
		// A failed connection shows a black screen and waits in state 105.
		if (false == connectSite(id)) {
			showLoading(1);
			gotoMenu(105, true);
		}
	}

	//******************************************************************************************
	// ルーチン：サーバーからURLを取得し、ブラウザで開く。connectSite()。
	//******************************************************************************************
	boolean connectSite(int id) {
		// Fetches a URL from the server and hands it to the midlet; false if the response is not
		// HTTP 200, the body starts with "ERR" or anything throws, in which case the stream and
		// connection are closed.
		boolean success = true;
		InputStream is = null;
		HttpConnection hc = null;
		try {
			hc = (HttpConnection) Connector.open(baseUrl + "u_cmd.php?c=url&apid=APPID", Connector.READ, true);
			if (HttpConnection.HTTP_OK != hc.getResponseCode()) {
				MessageHelper.log("ERR: connectSite");
				throw new Exception();
			}
			is = hc.openInputStream();
			// When the server sends no length, getLength gives -1 and the array allocation throws,
			// which the catch turns into false.
			int size = (int) hc.getLength();
			byte[] raw = new byte[size];
			is.read(raw);
			is.close();
			is = null;
			hc.close();
			hc = null;
			// decodeUtf8 drops trailing zero bytes before the prefix is tested.
			String url = decodeUtf8(raw, 0, size);
			if (url.startsWith("ERR")) {
				success = false;
			}
			if (success) {
				midlet.platformRequest(url);
			}
		} catch (Exception e) {
			try {
				if (null != is) {
					is.close();
				}
				if (null != hc) {
					hc.close();
				}
			} catch (Exception rethro) {
			}
			success = false;
		}
		return success;
	}

	// Returns the index of the character id, or 0 if not found.
	int indexOfCharacter(int id) {
		// Searches characterIds up to its -1 terminator. An id that is not found gives 0, the same as
		// the first entry.
		for (int ji = 0; 0 <= characterIds[ji]; ji++) {
			if (id == characterIds[ji]) {
				return ji;
			}
		}
		return 0;
	}

	// X offset of a part image, mirrored when the sprite is flipped.
	int calcX(int index, int width, int flip) {
		// A flipped sprite mirrors the part: a part at x 20 with width 30 inside a 100-wide sprite
		// ends up at 100 - 20 - 30 = 50.
		if (0 == flip) {
			return partPlaces[index][0];
		}
		return width - partPlaces[index][0] - getPartWidth(index);
	}

	int getYOffset(int index) {
		// The y offset is not mirrored, so only horizontal flips line the parts up.
		return partPlaces[index][1];
	}

	int getPartWidth(int index) {
		return partSizes[index][0];
	}

	int getPartHeight(int index) {
		return partSizes[index][1];
	}

	//******************************************************************************************
	// ルーチン：スクリプト進行処理。stepScript()。
	//******************************************************************************************
	void stepScript() {
		// Stays true when no command slot is busy, which sets scriptState back to -1 so the next
		// command is fetched on the next pass.
		boolean setSuspend = true;
		updateEnabled = true;
		// Restart the sounds after loading.
		if (needsRedraw) {
			// Music on channel 0 uses id state[237] and sound on channel 1 uses 7 + state[239]; a
			// mode of 1 makes them loop.
			if (0 <= state[237]) {
				playSoundEffect(0, 0 + state[237], 1 == state[238]);
			}
			if (0 <= state[239]) {
				playSoundEffect(1, 7 + state[239], 1 == state[240]);
			}
			needsRedraw = false;
		}
		if (-1 == scriptState) {
			// Fetch: savedPos marks where this chain starts, and executeOp runs one command plus
			// any chained ones.
			if (null != scriptData) {
				eventPending = false;
				scriptState = 1;
				savedPos = scriptPos;
				executeOp();
			}
		} else if (1 == scriptState) {
			inputAllowed = true;
			// Each busy slot advances once; a shake (31), sprite move (14) or transition (30)
			// blocks player commands until it ends.
			for (int ji = 0; ji < 4; ji++) {
				if (-1 != activeOps[ji]) {
					setSuspend = false;
					updateActiveOp(ji);
					if (31 == activeOps[ji] || 14 == activeOps[ji] || 30 == activeOps[ji]) {
						inputAllowed = false;
					}
				}
			}
			// While waiting, the left label shows command state[20], and the right label is added
			// when state[22] is set; the log scene keeps its own labels.
			if (eventPending && inputAllowed) {
				if (!choiceActive) {
					choiceActive = true;
					if (sceneId != 9) {
						if (state[22] == 0) {
							setMenuLabels(TextStrings.COMMAND_LABELS[state[20]], null);
						} else {
							setMenuLabels(TextStrings.COMMAND_LABELS[state[20]], TextStrings.COMMAND_LABELS[state[22]]);
						}
					}
				}
			} else if (choiceActive) {
				choiceActive = false;
				setMenuLabels(null, null);
			}
			// No command was busy, so the next pass fetches one.
			if (setSuspend) {
				scriptState = -1;
			}
		}
		// Cleared after this pass's commands ran, so a jump set below affects only the next pass.
		skipOp = false;
		if (sceneId != 9 && eventPending && inputAllowed) {
			// Mask 8196 includes the up bit 0x2000: open the log when at least one finished page
			// is stored; with the windows hidden the press only shows them again.
			if (isKeyPressed(8196) && history[0] != -1) {
				if (inputArmed) {
					historyIndex = -1;
					eventPending = false;
					changeScene(9);
				} else {
					inputArmed = true;
				}
			} else {
				int cmd = 0;
				// The left soft key uses command state[20] with argument state[21], the right one
				// state[22] with state[23]: 1 jumps to a label, 2 opens saving, 3 opens the
				// options, 4 hides or shows the windows.
				int param = 0;
				if (isKeyPressed(131072)) {
					cmd = state[20];
					param = state[21];
				} else if (isKeyPressed(262144)) {
					cmd = state[22];
					param = state[23];
				}
				switch (cmd) {
				case 1:
					scriptPos = labelOffsets[param];
					// The waiting text or choice is dropped on the next pass because of skipOp.
					skipOp = true;
					break;
				case 2:
					changeScene(8);
					choiceActive = false;
					break;
				case 3:
					changeScene(4);
					choiceActive = false;
					break;
				case 4:
					// Toggle the windows.
					if (!inputArmed) {
						inputArmed = true;
					} else {
						inputArmed = false;
					}
					break;
				default:
					break;
				}
			}
		}
	}

	// Reads a little endian short from the script.
	short readShort() {
		// The low byte is masked and the high byte keeps its sign, so bytes FF FF give -1 and 6E
		// 00 give 110.
		short a = scriptData[scriptPos++];
		return (short) (scriptData[scriptPos++] << 8 | a & 0xFF);
	}

	//******************************************************************************************
	// ルーチン：スクリプトの次のコマンドを実行する。executeOp()。
	//******************************************************************************************
	void executeOp() {
		// Reads one command and its operands. Commands that take time are queued in activeOps; a
		// command of -1 ends the script by moving to scene 5.
		short op = readShort();
		short sprite = 0;
		boolean chain = false;
		boolean send = true;
		int[] param = {0, 0, 0, 0, 0, 0};
		// End of script.
		if (-1 == op) {
			sceneId = 5;
			return;
		}
		// Opcodes above 100 chain into the next command.
		if (100 <= op) {
			// An opcode of 120 runs as 20 and executes the next command in the same call; in the
			// log (scene 9) commands run one at a time.
			if (sceneId != 9) {
				chain = true;
			}
			op -= 100;
		}
		switch (op) {
		case 0:
			// Wait.
			state[0] = readShort();
			// Wait for state[0] passes; updateActiveOp frees the slot once state[1] passes
			// state[0], so a wait of n lasts n + 1 updates.
			state[1] = 0;
			break;
		case 1:
			// Conditional jump.
			param[0] = readShort();
			param[1] = readShort();
			param[2] = readShort();
			param[3] = readShort();
			param[4] = readShort();
			// Operands are variable, comparison, value, label if true and label if false; a
			// negative value -n reads variables[n].
			if (0 > param[2]) {
				param[2] = variables[param[2] * -1];
			}
			param[5] = param[4];
			// Comparisons 0 to 5 are ==, !=, >, <, >= and <=. With variables[5] = 3, comparison 2
			// and value 2, 3 > 2 holds and the true label is taken.
			if (0 == param[1] && variables[param[0]] == param[2]) {
				param[5] = param[3];
			}
			if (1 == param[1] && variables[param[0]] != param[2]) {
				param[5] = param[3];
			}
			if (2 == param[1] && variables[param[0]] > param[2]) {
				param[5] = param[3];
			}
			if (3 == param[1] && variables[param[0]] < param[2]) {
				param[5] = param[3];
			}
			if (4 == param[1] && variables[param[0]] >= param[2]) {
				param[5] = param[3];
			}
			if (5 == param[1] && variables[param[0]] <= param[2]) {
				param[5] = param[3];
			}
			scriptPos = labelOffsets[param[5]];
			// Jumps finish at once and are not queued.
			send = false;
			break;
		case 2:
			// Choice.
			state[2] = 0;
			// Choice: state[2] is the cursor, [3] and [4] the title length and offset, [6] the row
			// count; row i keeps label, text length and text offset at 7 + 3i. Texts stay in
			// scriptData and are stepped over here for drawChoices to decode.
			state[3] = readShort();
			state[4] = scriptPos;
			scriptPos += state[3];
			state[5] = readShort();
			state[6] = readShort();
			titleText = null;
			for (int ji = 0; ji < 4; ji++) {
				choiceTexts[ji] = null;
				param[0] = 7 + ji * 3;
				state[param[0] + 0] = -1;
				state[param[0] + 1] = 0;
				state[param[0] + 2] = 0;
			}
			for (int ji = 0; ji < state[6]; ji++) {
				param[0] = 7 + ji * 3;
				state[param[0] + 0] = readShort();
				state[param[0] + 1] = readShort();
				state[param[0] + 2] = scriptPos;
				scriptPos += state[param[0] + 1];
				// Zeroing state[197] hides the text box while the choice is up.
				state[197] = 0;
			}
			choiceInit = true;
			// The log cannot reach back past a choice.
			clearHistory();
			break;
		case 3:
			// Jump.
			param[0] = readShort();
			scriptPos = labelOffsets[param[0]];
			send = false;
			break;
		case 4:
			// Variable arithmetic.
			param[0] = readShort();
			// Operation 0 sets, 1 adds, 2 subtracts, 3 multiplies, 4 divides and 5 takes the
			// remainder; a zero divisor in 4 or 5 throws.
			param[1] = readShort();
			param[2] = readShort();
			if (0 > param[2]) {
				param[2] = variables[param[2] * -1];
			}
			if (0 == param[1]) {
				variables[param[0]] = param[2];
			}
			if (1 == param[1]) {
				variables[param[0]] += param[2];
			}
			if (2 == param[1]) {
				variables[param[0]] -= param[2];
			}
			if (3 == param[1]) {
				variables[param[0]] *= param[2];
			}
			if (4 == param[1]) {
				variables[param[0]] /= param[2];
			}
			if (5 == param[1]) {
				variables[param[0]] %= param[2];
			}
			if (param[0] >= 0 && param[0] < 0) {
				saveGame(2, 0);
			}
			send = false;
			break;
		case 5:
			// Random value.
			param[0] = readShort();
			// Stores a random value from param[1] to param[2], both ends included.
			param[1] = readShort();
			param[2] = readShort();
			variables[param[0]] = randomInt(param[1], param[2]);
			send = false;
			break;
		case 6:
			state[19] = readShort();
			send = false;
			break;
		case 7:
			// Soft key command.
			param[0] = readShort();
			// Operand 0 chooses the left key when 1 and the right key otherwise; then the command,
			// its argument, and a switch that clears the command when 0.
			param[1] = readShort();
			param[2] = readShort();
			param[3] = readShort();
			if (param[0] == 1) {
				if (param[3] == 0) {
					state[20] = 0;
				} else {
					state[20] = param[1];
				}
				state[21] = param[2];
			} else {
				if (param[3] == 0) {
					state[22] = 0;
				} else {
					state[22] = param[1];
				}
				state[23] = param[2];
			}
			send = false;
			break;
		case 10:
			// Sprite.
			sprite = readShort();
			// Sprite n owns the 23 slots that start at 24 + 23 * n. Seven sprites use indices
			// 24..184. Within a sprite: +0 id (negative means hide), +1 flip, +2 blink base,
			// +5/+6/+10 animation counters, +7 mouth, +11 effect, +12 layer, +13/+14 position,
			// +15..+18 slide offset and step, +19/+20 image, +21/+22 scroll or fade value and
			// step.
			param[0] = 24 + 23 * sprite;
			// Reads id, flip, effect, layer, x and y; the blink and mouth parts are reset.
			state[param[0] + 0] = readShort();
			state[param[0] + 1] = readShort();
			state[param[0] + 11] = readShort();
			state[param[0] + 12] = readShort();
			state[param[0] + 13] = readShort();
			state[param[0] + 14] = readShort();
			state[param[0] + 2] = 0;
			state[param[0] + 7] = 0;
			// Effects 1, 31 and 41 slide in from 32 pixels above at 4 pixels per pass, 8 passes.
			// For a hide (negative id) the signs flip and y moves up 32, so the sprite starts
			// where it was and slides up out of place.
			if (1 == state[param[0] + 11] || 31 == state[param[0] + 11] || 41 == state[param[0] + 11]) {
				param[1] = 0;
				param[2] = -32;
				param[3] = 0;
				param[4] = 4;
				if (0 > state[param[0] + 0]) {
					param[1] *= -1;
					param[2] *= -1;
					param[3] *= -1;
					param[4] *= -1;
					state[param[0] + 14] -= 32;
				}
			}
			// Effects 2, 32 and 42 slide from below, 3, 33 and 43 from the left, and 4, 34 and 44
			// from the right, each with the same hide reversal.
			if (2 == state[param[0] + 11] || 32 == state[param[0] + 11] || 42 == state[param[0] + 11]) {
				param[1] = 0;
				param[2] = 32;
				param[3] = 0;
				param[4] = -4;
				if (0 > state[param[0] + 0]) {
					param[1] *= -1;
					param[2] *= -1;
					param[3] *= -1;
					param[4] *= -1;
					state[param[0] + 14] += 32;
				}
			}
			if (3 == state[param[0] + 11] || 33 == state[param[0] + 11] || 43 == state[param[0] + 11]) {
				param[1] = -32;
				param[2] = 0;
				param[3] = 4;
				param[4] = 0;
				if (0 > state[param[0] + 0]) {
					param[1] *= -1;
					param[2] *= -1;
					param[3] *= -1;
					param[4] *= -1;
					state[param[0] + 13] -= 32;
				}
			}
			if (4 == state[param[0] + 11] || 34 == state[param[0] + 11] || 44 == state[param[0] + 11]) {
				param[1] = 32;
				param[2] = 0;
				param[3] = -4;
				param[4] = 0;
				if (0 > state[param[0] + 0]) {
					param[1] *= -1;
					param[2] *= -1;
					param[3] *= -1;
					param[4] *= -1;
					state[param[0] + 13] += 32;
				}
			}
			// The slide offset goes to entries 15 and 16 and its per-pass step to 17 and 18.
			state[param[0] + 15] = param[1];
			state[param[0] + 16] = param[2];
			state[param[0] + 17] = param[3];
			state[param[0] + 18] = param[4];
			param[1] = 0;
			param[2] = 0;
			// Scrolling effect.
			if (11 == state[param[0] + 11] || 12 == state[param[0] + 11] || 13 == state[param[0] + 11] || 14 == state[param[0] + 11]
					|| 31 == state[param[0] + 11] || 32 == state[param[0] + 11] || 33 == state[param[0] + 11] || 34 == state[param[0] + 11]) {
				// Showing starts the value at -20 and counts up by 1; hiding starts at 20 and
				// counts down, so both reach 0 after 20 passes.
				if (0 > state[param[0] + 0]) {
					param[1] = 20;
					param[2] = -1;
				} else {
					param[1] = -20;
					param[2] = 1;
				}
			}
			// Fading effect.
			if (21 == state[param[0] + 11] || 22 == state[param[0] + 11] || 23 == state[param[0] + 11] || 24 == state[param[0] + 11]
					|| 41 == state[param[0] + 11] || 42 == state[param[0] + 11] || 43 == state[param[0] + 11] || 44 == state[param[0] + 11]) {
				// The value moves from -255 or 255 toward 0 by 15 a pass, reaching 0 after 17
				// passes.
				if (0 > state[param[0] + 0]) {
					param[1] = 255;
					param[2] = -15;
				} else {
					param[1] = -255;
					param[2] = 15;
				}
			}
			if (0 < state[param[0] + 0]) {
				// Only a positive id changes the image; a hide keeps the previous image so it can
				// still be drawn while leaving.
				state[param[0] + 19] = indexOfCharacter(state[param[0] + 0]);
			}
			state[param[0] + 21] = param[1];
			state[param[0] + 22] = param[2];
			if (0 <= state[param[0] + 19]) {
				// The image in entry 19 becomes the drawn image in entry 20; with no image and
				// effect 0 the sprite is cleared at once.
				state[param[0] + 20] = 0 + state[param[0] + 19];
				break;
			}
			if (0 == state[param[0] + 11]) {
				state[param[0] + 20] = -1;
			}
			break;
		case 11:
			// Background.
			state[185] = readShort();
			// Background: number, transform, then x and y in state[189] and state[190].
			state[187] = readShort();
			state[188] = readShort();
			state[189] = readShort();
			state[190] = readShort();
			state[185]--;
			// Number n of 1 or more shows image 36 + n - 1 at once; 0 or less clears it and queues
			// a command that ends on its next update.
			if (0 <= state[185]) {
				state[186] = 36 + state[185];
				send = false;
				break;
			}
			state[186] = -1;
			break;
		case 12:
			sprite = readShort();
			param[0] = 24 + 23 * sprite;
			// Blink value v gives base 3v; drawSprites then uses parts 21n + 3v - 3 to 21n + 3v -
			// 1 of image n.
			state[param[0] + 2] = readShort() * 3;
			state[param[0] + 5] = 0;
			state[param[0] + 6] = 0;
			send = false;
			break;
		case 13:
			sprite = readShort();
			param[0] = 24 + 23 * sprite;
			// Mouth value m is drawn from part 21n + m + 17 of image n.
			state[param[0] + 7] = readShort();
			send = false;
			break;
		case 14: {
			// Sprite move, in 8 bit fixed point.
			state[191] = readShort();
			// Sprite move: sprite, target x and y scaled by 256, and a pass count; the step is
			// (target - start) / passes. From x 0 to 40 over 10 passes the step is 1024, 4 pixels.
			// A pass count of 0 throws.
			state[192] = readShort() << 8;
			state[193] = readShort() << 8;
			state[196] = readShort();
			param[0] = 24 + 23 * state[191];
			int startX = state[param[0] + 13] << 8;
			int startY = state[param[0] + 14] << 8;
			state[194] = (state[192] - startX) / state[196];
			state[195] = (state[193] - startY) / state[196];
			break;
		}
		case 20:
			// Text box.
			state[197] = readShort();
			// Text box: [197] mode (0 none, 1 normal, higher slower), [198] 0 draws the window
			// image, [205] and [206] pen position, [199] and [200] text length and offset. [201]
			// counts shown characters, [202] holds the length (0 until decoded), [203] the delay
			// and [204] the end or cursor state.
			state[198] = readShort();
			state[205] = readShort();
			state[206] = readShort();
			state[199] = readShort();
			state[200] = scriptPos;
			scriptPos += state[199];
			state[201] = 0;
			state[202] = 0;
			state[203] = 0;
			state[204] = 0;
			if (0 == state[197]) {
				// Mode 0 returns without queuing or chaining, so the next command waits for the
				// next fetch.
				return;
			}
			break;
		case 21:
			// Labels.
			param[0] = readShort();
			// Labels 0, 1 and 2 keep id, style, x and y at 207, 211 and 215.
			if (0 == param[0]) {
				param[1] = 207;
			}
			if (1 == param[0]) {
				param[1] = 211;
			}
			if (2 == param[0]) {
				param[1] = 215;
			}
			state[param[1] + 0] = readShort();
			state[param[1] + 1] = readShort();
			state[param[1] + 2] = readShort();
			state[param[1] + 3] = readShort();
			send = false;
			break;
		case 30:
			// Screen transition.
			state[219] = readShort();
			// Transition: [219] type (1 fade in, 2 fade out, 3 wipe, 4 stripes), [220] colour
			// preset, [221] direction, [222] drawing position in drawScene, [223] mode, [224]
			// progress 0..255. Mode 0 clears it at once; mode 2 clears it when done.
			state[220] = readShort();
			state[221] = readShort();
			state[222] = readShort();
			state[223] = readShort();
			state[224] = 0;
			if (0 == state[223]) {
				state[219] = 0;
				send = false;
			}
			break;
		case 31:
			// Quake.
			state[225] = readShort();
			// Shake: [225] axis (1 x, 2 y, 3 both, 0 stop), [227] passes, [228] strength 0..255,
			// [229] add or remove, [230] layer group; [231] and [232] hold the offset and [233]
			// the mask of shaken layers.
			state[226] = readShort();
			state[227] = readShort();
			state[228] = readShort();
			state[229] = readShort();
			state[230] = readShort();
			state[231] = 0;
			state[232] = 0;
			state[233] = 0;
			if (0 == state[225]) {
				state[230] = 0;
				state[231] = 0;
				state[232] = 0;
				send = false;
				break;
			}
			// Which layers shake.
			switch (state[230]) {
			// Mask bits 0..6 are the seven sprites, 0x80 the background, 0x100 the text box, 0x200
			// the name label, 0x400 label 0 and 0x800 label 2; group 1 (8191) covers bits 0..12
			// and group 5 (127) all sprites.
			case 1:
				param[0] = 8191;
				break;
			case 2:
				param[0] = 255;
				break;
			case 3:
				param[0] = 3968;
				break;
			case 4:
				param[0] = 3967;
				break;
			case 5:
				param[0] = 127;
				break;
			case 6:
				param[0] = 128;
				break;
			case 7:
				param[0] = 3840;
				break;
			case 11:
				param[0] = 1;
				break;
			case 12:
				param[0] = 2;
				break;
			case 13:
				param[0] = 4;
				break;
			case 14:
				param[0] = 8;
				break;
			case 15:
				param[0] = 16;
				break;
			case 17:
				param[0] = 256;
				break;
			case 18:
				param[0] = 512;
				break;
			case 19:
				param[0] = 1024;
				break;
			case 20:
				param[0] = 2048;
				break;
			case 21:
				param[0] = 32;
				break;
			case 22:
				param[0] = 64;
				break;
			case 23:
				param[0] = 4096;
				break;
			case 30:
				param[0] = 1;
				break;
			case 31:
				param[0] = 2;
				break;
			case 32:
				param[0] = 4;
				break;
			case 33:
				param[0] = 8;
				break;
			case 34:
				param[0] = 16;
				break;
			case 35:
				param[0] = 32;
				break;
			case 36:
				param[0] = 64;
				break;
			default:
				break;
			}
			// With [229] at 0 the group is subtracted from the mask, otherwise it is ORed in.
			if (0 == state[229]) {
				state[233] -= param[0];
				state[234] = 0;
				break;
			}
			state[233] |= param[0];
			state[234] = 0;
			break;
		case 32:
			// Flash.
			state[235] = readShort();
			// Flash: colour [235] and drawing position [236]; a colour of 0 or below sets the
			// position to -1, which no drawing position in drawScene matches.
			state[236] = readShort();
			if (0 >= state[235]) {
				state[236] = -1;
			}
			send = false;
			break;
		case 40:
			// Music.
			state[237] = readShort();
			// Music: id and mode (1 loops, 2 waits for the end, others play once); a negative id
			// queues a stop. Only mode 2 is queued, and the id is kept only when looping, so a
			// loaded save restarts looping music.
			state[238] = readShort();
			if (0 > state[237]) {
				state[238] = 0;
				queueSoundStop(0);
			} else {
				playSoundEffect(0, 0 + state[237], 1 == state[238]);
			}
			if (2 != state[238]) {
				send = false;
			}
			if (1 != state[238]) {
				state[237] = -1;
			}
			break;
		case 41:
			// Sound effect.
			state[239] = readShort();
			// Same as music on channel 1, with the sound number offset by 7.
			state[240] = readShort();
			if (0 > state[239]) {
				state[240] = 0;
				queueSoundStop(1);
			} else {
				playSoundEffect(1, 7 + state[239], 1 == state[240]);
			}
			if (2 != state[240]) {
				send = false;
			}
			if (1 != state[240]) {
				state[239] = -1;
			}
			break;
		default:
			break;
		}
		// Queue the command so that it is updated every frame.
		if (send) {
			// Queued in the first free of four slots; with all busy, the command runs its start
			// but is not tracked.
			for (int ji = 0; ji < 4; ji++) {
				if (-1 == activeOps[ji]) {
					activeOps[ji] = op;
					activeOpArgs[ji] = sprite;
					break;
				}
			}
		}
		if (chain) {
			// Chained commands run by recursion in this same pass.
			executeOp();
		}
	}

	//******************************************************************************************
	// ルーチン：実行中のスクリプトコマンドを更新する。updateActiveOp()。
	//******************************************************************************************
	void updateActiveOp(int index) {
		// Advances one running command by one pass and frees its slot when it is done.
		if (0 == activeOps[index]) {
			if (state[0] < state[1]) {
				activeOps[index] = -1;
			}
			state[1]++;
		}
		if (2 == activeOps[index]) {
			// A choice is dropped after a soft key jump, woken by its first key, confirmed with
			// fire, or moved with up and down.
			if (skipOp) {
				activeOps[index] = -1;
				state[6] = 0;
				clearHistory();
				eventPending = true;
			} else if (choiceInit) {
				if (isKeyPressed(65536) || isKeyPressed(8192) || isKeyPressed(32768) || isKeyPressed(4096) || isKeyPressed(16384)) {
					choiceInit = false;
				}
			} else if (isConfirmPressed(true)) {
				if (inputArmed) {
					// With cursor 1 the label is read from state[10].
					int si = 7 + state[2] * 3 + 0;
					scriptPos = labelOffsets[state[si]];
					activeOps[index] = -1;
					state[6] = 0;
				} else {
					inputArmed = true;
				}
			} else {
				if (!eventPending) {
					eventPending = true;
				}
				if (isPressedOnce(8192, false)) {
					state[2]--;
				}
				if (isPressedOnce(32768, false)) {
					state[2]++;
				}
				state[2] = clampValue(state[2], 0, state[6] - 1, true);
			}
		}
		if (10 == activeOps[index]) {
			int si = 24 + 23 * activeOpArgs[index];
			// Only nonzero values advance, and each start value is a multiple of its step (32 by
			// 4, 20 by 1, 255 by 15), so all three land on 0.
			if (0 != state[si + 15]) {
				state[si + 15] += state[si + 17];
			}
			if (0 != state[si + 16]) {
				state[si + 16] += state[si + 18];
			}
			if (0 != state[si + 21]) {
				state[si + 21] += state[si + 22];
			}
			// When the slide, scroll and fade are done the effect is cleared, and a hidden sprite
			// loses its image.
			if (0 == state[si + 15] && 0 == state[si + 16] && 0 == state[si + 21]) {
				activeOps[index] = -1;
				state[si + 11] = 0;
				if (0 > state[si + 0]) {
					state[si + 19] = -1;
					state[si + 20] = -1;
				}
			}
		}
		if (14 == activeOps[index]) {
			int si = 24 + 23 * state[191];
			// The position is target minus step times passes left; with 0 left it equals the
			// target.
			state[si + 13] = state[192] - state[194] * state[196] >> 8;
			state[si + 14] = state[193] - state[195] * state[196] >> 8;
			// The post-decrement ends the move one update after the target is reached.
			if (state[196]-- == 0) {
				activeOps[index] = -1;
			}
		}
		if (11 == activeOps[index]) {
			// A cleared background needs no further updates.
			activeOps[index] = -1;
		}
		if (20 == activeOps[index]) {
			if (skipOp) {
				activeOps[index] = -1;
				state[200] = 0;
				clearHistory();
				eventPending = true;
			} else {
				// Mask 0x8100 includes the down bit 0x8000, so down acts as fire here. keyBits is
				// reloaded from rawKeyBits next pass while lastKeyBits keeps the added bit, so
				// holding down counts as one press.
				if (0 != (keyBits & 0x8100)) {
					keyBits |= 0x10000;
				}
				// Show the whole text at once.
				if (state[204] <= 0 && (isConfirmPressed(false) && state[197] == 1 || 3 - seLevel == 0 && state[197] == 1 && state[201] < state[202] - 1)) {
					state[201] = state[202] - 1;
				}
				// One character is revealed when the delay runs out. Mode 0 or 1 waits 3 - seLevel
				// passes, so seLevel 2 shows a character every 2 updates; higher modes add the
				// mode, so mode 3 at seLevel 2 shows one every 5.
				if (0 < state[203]) {
					state[203]--;
				} else if (0 == state[204]) {
					// Once the count runs past the length, the page is marked finished.
					if (state[201] > state[202]) {
						state[204] = 1;
					}
					state[201]++;
					if (state[197] <= 1) {
						state[203] = 3 - seLevel;
						if (state[203] < 0) {
							state[203] = 0;
						}
					} else {
						state[203] = 3 - seLevel + state[197];
						if (state[203] <= 0) {
							state[203] = 1;
						}
					}
				} else {
					// [204] now counts up for the cursor blink; in the log the page ends at once.
					state[204]++;
					if (sceneId == 9) {
						activeOps[index] = -1;
						state[200] = 0;
						if (sceneId != 9) {
							eventPending = true;
						}
					} else {
						if (0 != (keyBits & 0x8100)) {
							keyBits |= 0x10000;
						}
						// Fire finishes a fully shown page and stores its start in history; a page
						// stopped at a period resumes one character later.
						if (isConfirmPressed(true)) {
							if (inputArmed) {
								if (state[201] >= state[202]) {
									activeOps[index] = -1;
									state[200] = 0;
									for (int ji = 4; ji >= 1; ji--) {
										history[ji] = history[ji - 1];
									}
									history[0] = savedPos;
								} else {
									state[204] = 0;
									state[201]++;
									eventPending = false;
								}
							} else {
								inputArmed = true;
							}
						} else if (!eventPending) {
							eventPending = true;
						}
					}
				}
			}
		}
		if (30 == activeOps[index]) {
			// Progress grows by 32 for types 1 and 3, 64 for type 2 and 16 for type 4; type 1
			// reaches 255 after 8 updates. Mode 2 clears the type at the end, other modes keep the
			// last frame.
			if (1 == state[219]) {
				state[224] += 32;
			} else if (2 == state[219]) {
				state[224] += 64;
			} else if (3 == state[219]) {
				state[224] += 32;
			} else if (4 == state[219]) {
				state[224] += 16;
			} else {
				state[224] = 255;
			}
			if (255 <= state[224]) {
				state[224] = 255;
				if (2 == state[223]) {
					state[219] = 0;
				}
				activeOps[index] = -1;
			}
		}
		if (31 == activeOps[index]) {
			// Each pass gives a random offset within 32 * strength / 255; strength 128 gives
			// -16..16. When the passes run out the mask is cleared.
			state[227]--;
			if (0 <= state[227]) {
				if (1 == state[225]) {
					int pos = 32 * state[228] / 255;
					state[231] = randomInt(-pos, pos);
					state[232] = 0;
				}
				if (2 == state[225]) {
					int pos = 32 * state[228] / 255;
					state[231] = 0;
					state[232] = randomInt(-pos, pos);
				}
				if (3 == state[225]) {
					int pos = 32 * state[228] / 255;
					state[231] = randomInt(-pos, pos);
					state[232] = randomInt(-pos, pos);
				}
			} else {
				state[233] = 0;
				activeOps[index] = -1;
			}
		}
		// A music or sound command that waits ends when its sound stops; isLayerPlaying checks the
		// last sound started.
		if (40 == activeOps[index] && 2 == state[238] && false == isLayerPlaying(0)) {
			activeOps[index] = -1;
		}
		if (41 == activeOps[index] && 2 == state[240] && false == isLayerPlaying(1)) {
			activeOps[index] = -1;
		}
	}

	//******************************************************************************************
	// ルーチン：スクリプトの画面を描画する。drawScene()。
	//******************************************************************************************
	void drawScene() {
		// Layer order: black, position 3, background, position 2, label 0, position 1, sprites,
		// position 4, text box, labels 1 and 2, choices, position 0; state[222] and [236] pick the
		// position of the transition and flash. Label, text and choices are hidden while
		// inputArmed is false.
		setColor(0, 0, 0);
		fillRect(0, 0, 240, 240);
		if (3 == state[222]) {
			drawTransition();
		}
		if (3 == state[236]) {
			drawFlash();
		}
		// Background.
		if (0 < state[186]) {
			// Drawn only for image numbers above 0, moved with the shake when bit 0x80 is set.
			int bgX = state[189];
			int bgY = state[190];
			if (0 != (0x80 & state[233])) {
				bgX += state[231];
				bgY += state[232];
			}
			setTransform(state[187]);
			drawAnimFrame(state[186], bgX, bgY);
			setTransform(0);
		}
		if (2 == state[222]) {
			drawTransition();
		}
		if (2 == state[236]) {
			drawFlash();
		}
		if (0 <= state[207] && inputArmed) {
			drawLabel(0);
		}
		if (1 == state[222]) {
			drawTransition();
		}
		if (1 == state[236]) {
			drawFlash();
		}
		drawSprites();
		if (4 == state[222]) {
			drawTransition();
		}
		if (4 == state[236]) {
			drawFlash();
		}
		if (0 != state[197] && inputArmed) {
			drawTextBox();
		}
		if (0 <= state[211] && inputArmed) {
			drawLabel(1);
		}
		if (0 <= state[215] && inputArmed) {
			drawLabel(2);
		}
		if (0 != state[6] && inputArmed) {
			drawChoices();
		}
		if (0 == state[222]) {
			drawTransition();
		}
		if (0 == state[236]) {
			drawFlash();
		}
	}

	// Draws the sprites from the back layer to the front one.
	void drawSprites() {
		// Layers 4 down to 0, so layer 0 is drawn last and ends up in front; within a layer sprite
		// 0 goes first.
		int blink = 0;
		for (int z = 4; z >= 0; z--) {
			for (int i = 0; i < 7; i++) {
				int si = 24 + 23 * i;
				if (0 <= state[si + 20] && z == state[si + 12]) {
					int n = state[si + 20];
					// Images are loaded on first use and stay cached.
					if (null == images[n]) {
						images[n] = DrawUtil.loadImage(TextStrings.IMAGE_FILES[n]);
					}
					setTransform(state[si + 1]);
					int xi = state[si + 13];
					int yi = state[si + 14];
					int effect = state[si + 11];
					// Slide offsets apply only to slide effects 1..4, 31..34, 41..44 and 51..57.
					if (1 <= effect && effect <= 4 || 31 <= effect && effect <= 34 || 41 <= effect && effect <= 44
							|| 51 <= effect && effect <= 57) {
						xi += state[si + 15];
						yi += state[si + 16];
					}
					if (0 != (state[233] & 1 << i)) {
						xi += state[231];
						yi += state[232];
					}
					// Stop the animation in the log.
					if (sceneId == 9) {
						// Freezes the animation in the log: every draw then shows the base blink
						// part and a closed mouth.
						state[si + 6] = 1;
						state[si + 5] = 0;
						state[si + 10] = 0;
					}
					// Blinking animation.
					if (state[si + 2] != 0) {
						// Entry 6 counts draws to the next blink, entry 5 the blink step; frame is
						// step / 2. Parts go base, base+1, base+1, base+2, base+2, base+1, base+1,
						// then base again for a random pause of 15 to 30 draws.
						if (--state[si + 6] <= 0) {
							int frame = ++state[si + 5] >> 1;
							switch (frame) {
							case 3:
								blink = state[si + 2] + 1;
								break;
							case 4:
								state[si + 6] = randomInt(15, 30);
								state[si + 5] = 0;
								frame = 0;
								blink = state[si + 2] + frame;
								break;
							default:
								blink = state[si + 2] + frame;
								break;
							}
						} else {
							blink = state[si + 2];
						}
					}
					// Mouth animation.
					int mouth;
					// Entry 10 counts draws; bit 2 changes every two draws, so the mouth opens and
					// closes every two draws.
					if ((++state[si + 10] & 2) != 0) {
						mouth = state[si + 7];
					} else {
						mouth = 0;
					}
					int srcX = 0;
					int srcY = 0;
					if (11 <= effect && effect <= 14 || 31 <= effect && effect <= 34) {
						// Scrolling effect drawn in 20 pixel slices.
						blink = 0;
						// Scrolled sprites lose blink and mouth. The image is cut into slices 20
						// wide and at most 152 high, each showing 20 - |value| pixels; at -15 a
						// 100-wide image shows 5 slices of 5 pixels. A flipped sprite places its
						// slices from the right edge.
						mouth = 0;
						int scrollMax = images[n].getWidth() / 20;
						int scrollStep = state[si + 21];
						int scrollHeight = 152 < images[n].getHeight() ? 152 : images[n].getHeight();
						int scrollWidth;
						if (0 <= scrollStep) {
							scrollWidth = 20 - scrollStep;
						} else {
							scrollWidth = 20 + scrollStep;
						}
						for (int xk = 0; xk < scrollMax; xk++) {
							if (0 != state[si + 1]) {
								drawImageRegion(images[n], xi + images[n].getWidth() - 20 * xk - scrollWidth, yi, srcX + 20 * xk, srcY,
										scrollWidth, scrollHeight);
							} else {
								drawImageRegion(images[n], xi + 20 * xk, yi, srcX + 20 * xk, srcY, scrollWidth, scrollHeight);
							}
						}
					} else {
						drawAnimFrame(n, xi, yi);
					}
					if (1 <= blink) {
						// A blink value of 11 draws no part.
						int part = blink + n * 21 - 3;
						int drawX = xi + calcX(part, images[n].getWidth(), state[si + 1]);
						int drawY = yi + getYOffset(part);
						if (11 != blink) {
							drawImageAt(images[part + 0], drawX, drawY);
						}
					}
					// The mouth moves only while the page is still being revealed.
					if (state[204] == 0 && 1 <= mouth) {
						int part = mouth + n * 21 + 18 - 1;
						int drawX = xi + calcX(part, images[n].getWidth(), state[si + 1]);
						int drawY = yi + getYOffset(part);
						if (11 != mouth) {
							drawImageAt(images[part + 0], drawX, drawY);
						}
					}
					setTransform(0);
				}
			}
		}
	}

	void fillDialogBack(int x, int y, int w, int h) {
	}

	void drawDialogBorder(int x, int y, int w, int h) {
	}

	//******************************************************************************************
	// ルーチン：テキストボックスの描画。drawTextBox()。
	//******************************************************************************************
	void drawTextBox() {
		// Decodes the text on first draw, then draws the shown characters one CHAR_WIDTH apart,
		// wrapping lines, pausing at a period and switching styles at "%n".
		Graphics gfx = frameGraphics;
		Font _f = GameFonts.FONT;
		// The window image sits 8 pixels left of and 4 above the pen.
		int textWinX = state[205] - 8;
		int textWinY = state[206] - 4;
		int penX = state[205];
		int penY = state[206];
		int xStart = penX;
		int shown = state[202];
		int textAttr = 0;
		if (0 != (0x100 & state[233])) {
			textWinX += state[231];
			textWinY += state[232];
			penX += state[231];
			penY += state[232];
			xStart = penX;
		}
		if (state[198] == 0) {
			drawImageAt(images[60], textWinX, textWinY);
		}
		// A length of 0 means the text is not decoded yet; at the top speed the whole page shows
		// at once.
		if (0 == state[202]) {
			currentText = decodeUtf8(scriptData, state[200], state[199]);
			state[202] = currentText.length();
			if (3 - seLevel == 0 && state[197] == 1) {
				state[201] = state[202] - 1;
			}
			shown = state[202];
		}
		if (state[201] < shown) {
			shown = state[201];
		}
		for (int ji = 0; ji < shown; ji++) {
			gfx.setFont(GameFonts.FONT);
			// Wraps when the pen passes 240 - CHAR_WIDTH - xStart, so the right margin mirrors the
			// left; ji-- keeps the same character for the new line.
			if (penX > 240 - GameFonts.CHAR_WIDTH - xStart) {
				// Wrap the line.
				penX = xStart;
				penY += GameFonts.LINE_HEIGHT;
				ji--;
			} else if ('.' == currentText.charAt(ji)) {
				// A period is not drawn. When it is the last shown character, the page pauses
				// there once and the period counts as shown, so the next confirm goes on after it.
				if (ji + 1 == shown) {
					if (0 == state[204]) {
						state[204] = 1;
						state[201]++;
					}
					break;
				}
			} else {
				// "%n" selects the text style.
				if ('%' == currentText.charAt(ji)) {
					// The digit after "%" is the style; "%3" draws in red. The "%" itself counts
					// toward the shown characters.
					ji++;
					textAttr = currentText.charAt(ji) - '0';
					ji++;
				}
				// The log draws its text in grey style 2.
				if (sceneId == 9) {
					textAttr = 2;
				}
				drawStyledText(_f, currentText.substring(ji, ji + 1), penX, penY, textAttr, 1);
				penX += GameFonts.CHAR_WIDTH;
			}
		}
		// Blinking cursor.
		if (0 != state[204]) {
			// [204] counts 1..10: values 4..10 show the right half of image 59, 1..3 the left
			// half, giving a two-frame cursor at 224, 228.
			if (0 < state[204] - 3) {
				drawImageRegion(images[59], 224, 228, 10, 0, 10, 10);
				if (10 < state[204]) {
					state[204] = 1;
				}
			} else {
				drawImageRegion(images[59], 224, 228, 0, 0, 10, 10);
			}
		}
	}

	//******************************************************************************************
	// ルーチン：ラベルの描画。drawLabel()。
	//******************************************************************************************
	void drawLabel(int index) {
		// Label 0 comes from captions, 1 from NAME_LABELS and 2 from notes. The box width is twice
		// the inset plus one CHAR_WIDTH per character; the name label sits half a line higher with
		// text inset 4 and 2.
		int posX = 0;
		int posY = 0;
		int baseX = 0;
		int baseY = 0;
		String label = "";
		int si2 = 0;
		int frameMask = 0;
		if (0 == index) {
			si2 = 207;
			label = captions[state[si2 + 0]];
			frameMask = 1024;
			posX = state[si2 + 2];
			posY = state[si2 + 3];
			baseX = posX + 0;
			baseY = posY + 0;
		}
		if (1 == index) {
			si2 = 211;
			label = TextStrings.NAME_LABELS[state[si2 + 0]];
			frameMask = 512;
			posX = state[si2 + 2];
			posY = state[si2 + 3] - GameFonts.LINE_HEIGHT / 2;
			baseX = posX + 4;
			baseY = posY + 2;
		}
		if (2 == index) {
			si2 = 215;
			label = notes[state[si2 + 0]];
			frameMask = 2048;
			posX = state[si2 + 2];
			posY = state[si2 + 3];
			baseX = posX + 0;
			baseY = posY + 0;
		}
		int style2 = state[si2 + 1];
		// Each label moves with the shake when its mask bit is set.
		if (0 != (frameMask & state[233])) {
			posX += state[231];
			posY += state[232];
			baseX += state[231];
			baseY += state[232];
		}
		DrawUtil.fillAndDrawRect(frameGraphics, posX, posY, (baseX - posX) * 2 + label.length() * GameFonts.CHAR_WIDTH,
				GameFonts.LINE_HEIGHT + 4, 0, 16777215);
		if (2 == index) {
			int tagOff = 0;
			int rubBgnOff = 0;
			int j;
			for (j = 0; j < 0; j++) {
				int crOff = label.indexOf("\n", rubBgnOff);
				if (0 > crOff) {
					break;
				}
				drawText(label.substring(tagOff, crOff), baseX, baseY + j * 0, style2);
				tagOff = crOff + 1;
				rubBgnOff = crOff + 1;
			}
			drawText(label.substring(tagOff, label.length()), baseX, baseY + j * 0, style2);
			return;
		}
		drawText(label, baseX, baseY, style2);
	}

	// Draws the text one character at a time; "%n" changes the style.
	void drawText(String label, int x, int y, int style) {
		// One character per CHAR_WIDTH; a "%n" style stays in force for the rest of the string.
		Font _f = GameFonts.FONT;
		for (int ji = 0; ji < label.length(); ji++) {
			if ('%' == label.charAt(ji)) {
				ji++;
				style = label.charAt(ji) - '0';
				ji++;
			}
			drawStyledText(_f, label.substring(ji, ji + 1), x, y, style, 1);
			x += GameFonts.CHAR_WIDTH;
		}
	}

	//******************************************************************************************
	// ルーチン：選択肢を表示する。drawChoices()。
	//******************************************************************************************
	void drawChoices() {
		// Texts are decoded on the first draw and cached until the next choice. The box image sits
		// at y 140, the title is centred on its first line and rows follow one line apart.
		Font _f = GameFonts.FONT;
		int y = 140 + GameFonts.LINE_HEIGHT;
		if (null == titleText) {
			titleText = decodeUtf8(scriptData, state[4], state[3]);
		}
		for (int ji = 0; ji < state[6]; ji++) {
			if (null == choiceTexts[ji]) {
				int ji2 = 7 + ji * 3;
				choiceTexts[ji] = decodeUtf8(scriptData, state[ji2 + 2], state[ji2 + 1]);
			}
		}
		drawImageAt(images[60], 0, 140);
		choiceBoxY = 140;
		drawStyledText(_f, titleText, 120, 140 + GameFonts.LINE_HEIGHT / 2, 0, 36);
		// Highlight bar of the selected choice.
		if (false == choiceInit) {
			// The bar is four nested rectangles, each 2 pixels lower and 4 shorter, shading from
			// (255, 200, 150) to (255, 164, 54).
			int c = 255;
			int c2 = 200;
			int c3 = 150;
			// With cursor 1 the bar starts at 140 + 2 * LINE_HEIGHT + 1.
			int barY = 140 + GameFonts.LINE_HEIGHT + state[2] * GameFonts.LINE_HEIGHT + 1;
			int barH = GameFonts.LINE_HEIGHT;
			for (int ji = 0; ji < 4; ji++) {
				setColor(c, c2, c3);
				fillRect(4, barY, 232, barH);
				barY += 2;
				barH -= 4;
				c2 -= 12;
				c3 -= 32;
			}
		}
		for (int ji = 0; ji < state[6]; ji++) {
			int style;
			if (false == choiceInit && ji == state[2]) {
				style = 5;
			} else {
				style = 0;
			}
			drawStyledText(_f, choiceTexts[ji], 120, y, style, 4);
			y += GameFonts.LINE_HEIGHT;
		}
	}

	void drawTransition() {
		// Chooses the drawing for type state[219]; type 0 draws nothing.
		if (1 == state[219]) {
			drawFadeIn();
		}
		if (2 == state[219]) {
			drawFadeOut();
		}
		if (3 == state[219]) {
			drawWipe();
		}
		if (4 == state[219]) {
			drawStripes();
		}
	}

	void drawFadeIn() {
		// Fills the whole buffer with preset state[220].
		setColorPreset(state[220]);
		fillRect(0, 0, 240, 240);
	}

	void drawFadeOut() {
		setColorPreset(state[220]);
		fillRect(0, 0, 240, 240);
	}

	void drawWipe() {
		// Directions 11 and 12 use two bands from opposite edges (mode 1 closes, mode 2 opens from
		// the centre); 13 to 16 use one band from the top, bottom, left or right. At progress 128
		// direction 11 mode 1 covers 64 pixels top and bottom. x2 stays -1 when there is no second
		// band.
		int x1 = 0, y1 = 0, w1 = 240, h1 = 240;
		int x2 = -1, y2 = 0, w2 = 240, h2 = 240;
		if (11 == state[221]) {
			x1 = 0;
			x2 = 0;
			w1 = 240;
			w2 = 240;
			if (1 == state[223]) {
				y1 = 0;
				h1 = state[224] / 2;
				y2 = 240 - state[224] / 2;
				h2 = state[224] / 2;
			}
			if (2 == state[223]) {
				y1 = 0;
				h1 = 120 - state[224] / 2;
				y2 = 120 + state[224] / 2;
				h2 = 120 - state[224] / 2;
			}
		}
		if (12 == state[221]) {
			y1 = 0;
			y2 = 0;
			h1 = 240;
			h2 = 240;
			if (1 == state[223]) {
				x1 = 0;
				w1 = state[224] / 2;
				x2 = 240 - state[224] / 2;
				w2 = state[224] / 2;
			}
			if (2 == state[223]) {
				x1 = 0;
				w1 = 120 - state[224] / 2;
				x2 = 120 + state[224] / 2;
				w2 = 120 - state[224] / 2;
			}
		}
		if (13 == state[221]) {
			x1 = 0;
			w1 = 240;
			if (1 == state[223]) {
				y1 = 0;
				h1 = state[224];
			}
			if (2 == state[223]) {
				y1 = state[224];
				h1 = 240 - state[224];
			}
		}
		if (14 == state[221]) {
			x1 = 0;
			w1 = 240;
			if (1 == state[223]) {
				y1 = 240 - state[224];
				h1 = state[224];
			}
			if (2 == state[223]) {
				y1 = 0;
				h1 = 240 - state[224];
			}
		}
		if (15 == state[221]) {
			y1 = 0;
			h1 = 240;
			if (1 == state[223]) {
				x1 = 0;
				w1 = state[224];
			}
			if (2 == state[223]) {
				x1 = state[224];
				w1 = 240 - state[224];
			}
		}
		if (16 == state[221]) {
			y1 = 0;
			h1 = 240;
			if (1 == state[223]) {
				x1 = 240 - state[224];
				w1 = state[224];
			}
			if (2 == state[223]) {
				x1 = 0;
				w1 = 240 - state[224];
			}
		}
		// Negative sizes are raised to 0 before drawing.
		if (0 > w1) {
			w1 = 0;
		}
		if (0 > h1) {
			h1 = 0;
		}
		if (0 > w2) {
			w2 = 0;
		}
		if (0 > h2) {
			h2 = 0;
		}
		setColorPreset(state[220]);
		fillRect(x1, y1, w1, h1);
		if (-1 != x2) {
			fillRect(x2, y2, w2, h2);
		}
	}

	void drawStripes() {
		// Twelve stripes 20 pixels apart, each progress / 12 thick, so 255 gives 21 and covers
		// all; progress 120 gives stripes of 10. Directions 13 and 14 stack along y, 15 and 16
		// along x.
		int horizontal = 0;
		int x = 0, y = 0, w = 0, h = 0;
		if (13 == state[221]) {
			horizontal = 0;
			x = 0;
			w = 240;
			if (1 == state[223]) {
				y = 0;
				h = state[224] / 12;
			}
			if (2 == state[223]) {
				y = state[224] / 12;
				h = 20 - y;
			}
		}
		if (14 == state[221]) {
			horizontal = 0;
			x = 0;
			w = 240;
			if (1 == state[223]) {
				h = state[224] / 12;
				y = 20 - h;
			}
			if (2 == state[223]) {
				y = 0;
				h = 20 - state[224] / 12;
			}
		}
		if (15 == state[221]) {
			horizontal = 1;
			y = 0;
			h = 240;
			if (1 == state[223]) {
				x = 0;
				w = state[224] / 12;
			}
			if (2 == state[223]) {
				x = state[224] / 12;
				w = 20 - x;
			}
		}
		if (16 == state[221]) {
			horizontal = 1;
			y = 0;
			h = 240;
			if (1 == state[223]) {
				w = state[224] / 12;
				x = 20 - w;
			}
			if (2 == state[223]) {
				x = 0;
				w = 20 - state[224] / 12;
			}
		}
		if (0 > w) {
			w = 0;
		}
		if (0 > h) {
			h = 0;
		}
		setColorPreset(state[220]);
		for (int ji = 0; ji < 12; ji++) {
			fillRect(x, y, w, h);
			if (0 == horizontal) {
				y += 20;
			} else {
				x += 20;
			}
		}
	}

	void drawFlash() {
		// Colour 0 grey, 1 black, 2 white, 3 to 6 tints; tintScreen lays it over the whole buffer
		// at alpha 160.
		int r = 0;
		int gg = 0;
		int b = 0;
		if (0 == state[235]) {
			r = 160;
			gg = 160;
			b = 160;
		}
		if (1 == state[235]) {
			r = 0;
			gg = 0;
			b = 0;
		}
		if (2 == state[235]) {
			r = 255;
			gg = 255;
			b = 255;
		}
		if (3 == state[235]) {
			r = 152;
			gg = 108;
			b = 32;
		}
		if (4 == state[235]) {
			r = 255;
			gg = 100;
			b = 40;
		}
		if (5 == state[235]) {
			r = 40;
			gg = 255;
			b = 100;
		}
		if (6 == state[235]) {
			r = 40;
			gg = 100;
			b = 255;
		}
		tintScreen(0, 160, 96, r, gg, b, 0, 0, 240, 240);
	}

	//******************************************************************************************
	// Initialize the scene for starting the game.
	//******************************************************************************************
	void resetState() {
		// Resets the script to its start: zeros state, frees the queue and sets the "none" markers
		// (-1) for labels, flash, music, sound and sprite images, which drawScene and stepScript
		// test for.
		scriptPos = 0;
		scriptState = -1;
		for (int ji = 0; ji < 4; ji++) {
			activeOps[ji] = -1;
			activeOpArgs[ji] = -1;
		}
		for (int ji = 0; ji < 241; ji++) {
			state[ji] = 0;
		}
		state[207] = -1;
		state[211] = -1;
		state[215] = -1;
		state[236] = -1;
		state[237] = -1;
		state[239] = -1;
		for (int ji = 0; ji < 7; ji++) {
			int ji2 = 24 + 23 * ji;
			state[ji2 + 19] = -1;
			state[ji2 + 20] = -1;
		}
		currentText = null;
		titleText = null;
		choiceInit = true;
		clearVariables();
		clearHistory();
	}

	// Clears the local variables 1..63.
	void clearVariables() {
		// Entry 0 and entries 64..127 keep their values across new games.
		for (int ji = 0; ji < 128; ji++) {
			if (1 <= ji && ji < 64) {
				variables[ji] = 0;
			}
		}
	}

	// Steps through the message log.
	void handleHistory() {
		// 33024 is 0x8100, which includes the down bit: step to a newer page. Going below 0 leaves
		// the log.
		if (isKeyPressed(33024)) {
			if (--historyIndex < 0) {
				// Returning to the current page drops the running text box, replays the command at
				// savedPos with all characters shown, runs one stepScript and goes back to the
				// scene before the log.
				scriptPos = savedPos;
				scriptState = 1;
				for (int i = 0; i < 4; i++) {
					if (20 == activeOps[i]) {
						activeOps[i] = -1;
					}
				}
				executeOp();
				state[201] = state[202] - 1;
				stepScript();
				eventPending = false;
				choiceActive = false;
				changeScene(prevSceneId);
				return;
			}
			scriptPos = history[historyIndex];
			scriptState = 1;
			executeOp();
		} else if (isKeyPressed(8196)) {
			// Up steps to an older page if one is stored, up to the fifth.
			if (historyIndex < 4 && history[historyIndex + 1] != -1) {
				historyIndex++;
			}
			if (history[historyIndex] != -1) {
				scriptPos = history[historyIndex];
				scriptState = 1;
				executeOp();
			}
		} else if (scriptState != -1) {
			// While a page is replayed it stays fully shown and its commands keep advancing.
			state[201] = state[202] - 1;
			stepScript();
		}
	}

	void drawOverlay() {
		drawScene();
	}

	void clearHistory() {
		// -1 marks an empty log entry.
		for (int i = 0; i < 5; i++) {
			history[i] = -1;
		}
	}

	//******************************************************************************************
	// ページ：オプション画面の操作。updateOptionMenu()。
	//******************************************************************************************
	void updateOptionMenu() {
		// menuValues[5] is 0 while editing and 1 while a save message is up.
		if (0 == menuValues[5]) {
			if (isConfirmPressed(true)) {
				// Fire acts only with the left label selected: on the save row the first press
				// opens the slot list and the second saves to confirmIndex; the title row stores
				// the settings and goes to the title.
				if (0 == menuValues[3]) {
					if (menuIds[0] == menuValues[0]) {
						if (!confirming) {
							confirming = true;
							confirmIndex = 0;
						} else {
							saveGame(3, confirmIndex);
							menuValues[5] = 1;
						}
					}
					if (menuIds[3] == menuValues[0]) {
						saveGame(0, 0);
						changeScene(1);
						eventPending = false;
					}
				}
			} else if (!isPressedOnce(8192, false) && !isPressedOnce(32768, false)) {
				// Left and right change the value with wrap; the music row applies the volume at
				// once and the text row sets seLevel.
				if (isPressedOnce(4096, false)) {
					menuValues[3]--;
				}
				if (isPressedOnce(16384, false)) {
					menuValues[3]++;
				}
				menuValues[3] = clampValue(menuValues[3], 0, menuCounts[3] - 1, true);
				if (menuIds[1] == menuValues[0] && bgmLevel != menuValues[3]) {
					bgmLevel = menuValues[3];
					setVolume(0, bgmLevel);
					setVolume(1, bgmLevel);
				}
				if (menuIds[2] == menuValues[0]) {
					seLevel = menuValues[3];
				}
			} else if (!confirming) {
				if (isPressedOnce(8192, false)) {
					menuValues[0]--;
				}
				if (isPressedOnce(32768, false)) {
					menuValues[0]++;
				}
				menuValues[0] = clampValue(menuValues[0], 0, menuCounts[0] - 1, true);
				// Up and down pick a row and load its value range: save and title rows have two
				// choices starting at 1, volume and text rows four starting at the current level.
				if (menuIds[0] == menuValues[0] || menuIds[3] == menuValues[0]) {
					menuValues[3] = 1;
					menuCounts[3] = 2;
				}
				if (menuIds[1] == menuValues[0]) {
					menuValues[3] = bgmLevel;
					menuCounts[3] = 4;
				}
				if (menuIds[2] == menuValues[0]) {
					menuValues[3] = seLevel;
					menuCounts[3] = 4;
				}
			} else {
				// With the slot list open, up and down pick a slot 0..2 with wrap.
				if (isPressedOnce(8192, false)) {
					confirmIndex--;
				}
				if (isPressedOnce(32768, false)) {
					confirmIndex++;
				}
				confirmIndex = clampValue(confirmIndex, 0, 2, true);
			}
			// The left soft key closes the slot list, or stores the settings and returns to the
			// scene before.
			if (isKeyPressed(131072)) {
				if (!confirming) {
					saveGame(0, 0);
					changeScene(prevSceneId);
				} else {
					confirming = false;
				}
			}
		} else if (isKeyPressed(131072) || isConfirmPressed(false)) {
			menuValues[5] = 0;
			if (confirming) {
				confirming = false;
				menuValues[3] = 1;
				menuCounts[3] = 2;
			}
		}
	}

	//******************************************************************************************
	// ページ：オプション画面の描画。drawOptionMenu()。
	//******************************************************************************************
	void drawOptionMenu() {
		// Rows start at y 88, 32 apart, x 10, with style 7 for the selected one; from the title
		// the labels start at MENU_ITEMS[1].
		Font _f = GameFonts.FONT;
		int newX = 0;
		int newY = 88;
		setColor(0, 0, 0);
		fillRect(0, 0, 240, 240);
		drawStyledText(_f, TextStrings.OPTION_TEXTS[0], 120, 40, 0, 36);
		for (int i = 0; i < menuCounts[0]; i++) {
			int style;
			if (i == menuValues[0]) {
				newX = 10;
				style = 7;
			} else {
				newX = 10;
				style = 0;
			}
			if (1 == prevSceneId) {
				drawStyledText(_f, TextStrings.MENU_ITEMS[i + 1], newX, newY, style, 33);
			} else {
				drawStyledText(_f, TextStrings.MENU_ITEMS[i], newX, newY, style, 33);
			}
			newY += 32;
		}
		textX = 96;
		textW = 136;
		// Narrow the help box if the menu items are too wide.
		if (newX + _f.stringWidth(TextStrings.MENU_ITEMS[0]) > textX) {
			// A first item 100 wide ends at 110, 14 past 96, so the box moves to x 110 with width
			// 122.
			int center = newX + GameFonts.FONT.stringWidth(TextStrings.MENU_ITEMS[0]) - textX;
			DrawUtil.fillAndDrawRect(frameGraphics, 96 + center, 68, 136 - center, 144, 16777215, 16711680);
			textX = 96 + center;
			textW = 136 - center;
			boxDrawn = true;
		} else {
			DrawUtil.fillAndDrawRect(frameGraphics, 96, 68, 136, 144, 16777215, 16711680);
		}
		// Each row's help shows a heading at y 80, two lines at 122 unless the box was narrowed,
		// and its value at 184.
		if (menuIds[0] == menuValues[0]) {
			drawStyledText(_f, TextStrings.OPTION_TEXTS[1], textX + textW / 2, 80, 4, 4);
			if (!boxDrawn) {
				drawStyledText(_f, TextStrings.OPTION_TEXTS[2], textX + textW / 2, 122, 5, 4);
				drawStyledText(_f, TextStrings.OPTION_TEXTS[3], textX + textW / 2, 122 + GameFonts.LINE_HEIGHT, 5, 4);
			}
			drawSelector(textX + textW / 2, 184);
			if (confirming) {
				drawSaveSlots();
			}
		}
		if (menuIds[1] == menuValues[0]) {
			drawStyledText(_f, TextStrings.OPTION_TEXTS[5], textX + textW / 2, 80, 4, 4);
			if (!boxDrawn) {
				drawStyledText(_f, TextStrings.OPTION_TEXTS[6], textX + textW / 2, 122, 5, 4);
				drawStyledText(_f, TextStrings.OPTION_TEXTS[7], textX + textW / 2, 122 + GameFonts.LINE_HEIGHT, 5, 4);
			}
			// Each level shows two strings either side of the centre: 8..15 for music and 19..26
			// for text.
			if (0 == menuValues[3]) {
				drawStyledText(_f, TextStrings.OPTION_TEXTS[8], textX + textW / 2 + GameFonts.CHAR_WIDTH, 184, 1, 4);
				drawStyledText(_f, TextStrings.OPTION_TEXTS[9], textX + textW / 2 - GameFonts.CHAR_WIDTH, 184, 3, 4);
			}
			if (1 == menuValues[3]) {
				drawStyledText(_f, TextStrings.OPTION_TEXTS[10], textX + textW / 2 + GameFonts.CHAR_WIDTH, 184, 1, 4);
				drawStyledText(_f, TextStrings.OPTION_TEXTS[11], textX + textW / 2 - GameFonts.CHAR_WIDTH, 184, 3, 4);
			}
			if (2 == menuValues[3]) {
				drawStyledText(_f, TextStrings.OPTION_TEXTS[12], textX + textW / 2 + GameFonts.CHAR_WIDTH, 184, 1, 4);
				drawStyledText(_f, TextStrings.OPTION_TEXTS[13], textX + textW / 2 - GameFonts.CHAR_WIDTH, 184, 3, 4);
			}
			if (3 == menuValues[3]) {
				drawStyledText(_f, TextStrings.OPTION_TEXTS[14], textX + textW / 2 + GameFonts.CHAR_WIDTH, 184, 1, 4);
				drawStyledText(_f, TextStrings.OPTION_TEXTS[15], textX + textW / 2 - GameFonts.CHAR_WIDTH, 184, 3, 4);
			}
		}
		if (menuIds[2] == menuValues[0]) {
			drawStyledText(_f, TextStrings.OPTION_TEXTS[16], textX + textW / 2, 80, 4, 4);
			if (!boxDrawn) {
				drawStyledText(_f, TextStrings.OPTION_TEXTS[17], textX + textW / 2, 122, 5, 4);
				drawStyledText(_f, TextStrings.OPTION_TEXTS[18], textX + textW / 2, 122 + GameFonts.LINE_HEIGHT, 5, 4);
			}
			if (0 == menuValues[3]) {
				drawStyledText(_f, TextStrings.OPTION_TEXTS[19], textX + textW / 2 + GameFonts.CHAR_WIDTH, 184, 1, 4);
				drawStyledText(_f, TextStrings.OPTION_TEXTS[20], textX + textW / 2 - GameFonts.CHAR_WIDTH, 184, 3, 4);
			}
			if (1 == menuValues[3]) {
				drawStyledText(_f, TextStrings.OPTION_TEXTS[21], textX + textW / 2 + GameFonts.CHAR_WIDTH, 184, 1, 4);
				drawStyledText(_f, TextStrings.OPTION_TEXTS[22], textX + textW / 2 - GameFonts.CHAR_WIDTH, 184, 3, 4);
			}
			if (2 == menuValues[3]) {
				drawStyledText(_f, TextStrings.OPTION_TEXTS[23], textX + textW / 2 + GameFonts.CHAR_WIDTH, 184, 1, 4);
				drawStyledText(_f, TextStrings.OPTION_TEXTS[24], textX + textW / 2 - GameFonts.CHAR_WIDTH, 184, 3, 4);
			}
			if (3 == menuValues[3]) {
				drawStyledText(_f, TextStrings.OPTION_TEXTS[25], textX + textW / 2 + GameFonts.CHAR_WIDTH, 184, 1, 4);
				drawStyledText(_f, TextStrings.OPTION_TEXTS[26], textX + textW / 2 - GameFonts.CHAR_WIDTH, 184, 3, 4);
			}
		}
		if (menuIds[3] == menuValues[0]) {
			drawStyledText(_f, TextStrings.OPTION_TEXTS[27], textX + textW / 2, 80, 4, 4);
			if (!boxDrawn) {
				drawStyledText(_f, TextStrings.OPTION_TEXTS[28], textX + textW / 2, 122, 5, 4);
				drawStyledText(_f, TextStrings.OPTION_TEXTS[29], textX + textW / 2, 122 + GameFonts.LINE_HEIGHT, 5, 4);
			}
			drawSelector(textX + textW / 2, 184);
		}
	}

	//******************************************************************************************
	// ページ：セーブ・ロード画面の操作。updateSaveSlots()。
	//******************************************************************************************
	void updateSaveSlots() {
		// Fire after a message starts the script; in the load scene it resets the state and loads
		// the slot if saved, otherwise it saves. Left soft key goes back.
		if (isConfirmPressed(true)) {
			if (menuValues[5] == 1) {
				changeScene(2);
				updateEnabled = false;
			} else if (7 == sceneId) {
				// Load.
				resetState();
				// The slot is loaded only when drawSaveSlots found a date for it.
				if (!savedSlots[confirmIndex]) {
					loadGame(3, confirmIndex);
				}
				menuValues[5] = 1;
			} else {
				// Save.
				saveGame(3, confirmIndex);
				menuValues[5] = 1;
			}
		} else if (menuValues[5] == 0 && (isPressedOnce(8192, false) || isPressedOnce(32768, false))) {
			if (isPressedOnce(8192, false)) {
				confirmIndex--;
			}
			if (isPressedOnce(32768, false)) {
				confirmIndex++;
			}
			confirmIndex = clampValue(confirmIndex, 0, 2, true);
		}
		if (isKeyPressed(131072)) {
			menuValues[5] = 0;
			changeScene(prevSceneId);
		}
	}

	//******************************************************************************************
	// ページ：セーブ・ロード画面の描画。drawSaveSlots()。
	//******************************************************************************************
	void drawSaveSlots() {
		// Reads record 4 and lists three slots with chapter and date; the verb depends on whether
		// the screen was opened from the title.
		Font _f = GameFonts.FONT;
		String verb;
		if (1 == prevSceneId) {
			verb = TextStrings.OPTION_TEXTS[33];
		} else {
			verb = TextStrings.OPTION_TEXTS[34];
		}
		DrawUtil.fillAndDrawRect(frameGraphics, 4, 72 - GameFonts.LINE_HEIGHT, 232, 6 * GameFonts.LINE_HEIGHT + 12, 16777215, 16711680);
		drawStyledText(_f, TextStrings.OPTION_TEXTS[32] + verb, 120, 79 - GameFonts.LINE_HEIGHT, 1, 4);
		byte[] record = readRecord("RS_NAME", 4);
		if (null != record) {
			// Each slot holds 1248 bytes; the save date follows the script state.
			for (int ji = 0; ji < 3; ji++) {
				// Slot offsets: 63 variables (0..251), savedPos (252), state from 256, so
				// state[19], the chapter, is at 332; the seven date ints start at 1220, month at
				// 1224, day 1228, hour 1236, minute 1240.
				int pos = 1248 * ji;
				int chapter = record[pos + 332 + 0] << 24 & 0xFF000000 | record[pos + 332 + 1] << 16 & 0xFF0000
						| record[pos + 332 + 2] << 8 & 0xFF00 | record[pos + 332 + 3] << 0 & 0xFF;
				int month = record[pos + 1224 + 0] << 24 & 0xFF000000 | record[pos + 1224 + 1] << 16 & 0xFF0000
						| record[pos + 1224 + 2] << 8 & 0xFF00 | record[pos + 1224 + 3] << 0 & 0xFF;
				int day = record[pos + 1228 + 0] << 24 & 0xFF000000 | record[pos + 1228 + 1] << 16 & 0xFF0000
						| record[pos + 1228 + 2] << 8 & 0xFF00 | record[pos + 1228 + 3] << 0 & 0xFF;
				int hour = record[pos + 1236 + 0] << 24 & 0xFF000000 | record[pos + 1236 + 1] << 16 & 0xFF0000
						| record[pos + 1236 + 2] << 8 & 0xFF00 | record[pos + 1236 + 3] << 0 & 0xFF;
				int min = record[pos + 1240 + 0] << 24 & 0xFF000000 | record[pos + 1240 + 1] << 16 & 0xFF0000
						| record[pos + 1240 + 2] << 8 & 0xFF00 | record[pos + 1240 + 3] << 0 & 0xFF;
				String title;
				String date;
				// Month 0 marks a slot never saved; otherwise the date reads MM/DD hh:mm, so 3, 7,
				// 9 and 5 give 03/07 09:05.
				if (month == 0) {
					title = TextStrings.OPTION_TEXTS[35];
					date = "--/-- --:--";
				} else {
					title = TextStrings.CHAPTER_TITLES[chapter];
					System.out.println("chapter =" + chapter);
					date = "";
					if (month < 10) {
						date = date + "0";
					}
					date = date + month + "/";
					if (day < 10) {
						date = date + "0";
					}
					date = date + day + " ";
					if (hour < 10) {
						date = date + "0";
					}
					date = date + hour + ":";
					if (min < 10) {
						date = date + "0";
					}
					date = date + min;
					savedSlots[ji] = false;
				}
				int style;
				if (confirmIndex == ji) {
					style = 3;
				} else {
					style = 1;
				}
				drawStyledText(_f, title, 16, 79 + ji * GameFonts.LINE_HEIGHT, style, 1);
				drawStyledText(_f, date, 230, 79 + ji * GameFonts.LINE_HEIGHT, style, 8);
			}
		}
		// The result message shows after a save or load.
		if (0 != menuValues[5]) {
			drawStyledText(_f, TextStrings.OPTION_TEXTS[30] + verb + TextStrings.OPTION_TEXTS[31], 120, 79 + 4 * GameFonts.LINE_HEIGHT, 1, 20);
		}
	}

	void returnToTitle() {
		// changeScene sees scene 5 and opens the mode menu with sound stopped.
		changeScene(1);
	}

	void drawSplash() {
		setColor(0, 0, 0);
		fillRect(0, 0, 240, 240);
	}

	void showMessage(int mode) {
		// Mode 3 clears the screen and labels, mode 4 uses other labels, others keep the default
		// pair; menuState is then set to mode.
		String left = TextStrings.SOFTKEY_LABELS[5];
		String right = TextStrings.SOFTKEY_LABELS[4];
		switch (mode) {
		case 3:
			left = null;
			right = null;
			setColor(0, 0, 0);
			fillRect(0, 0, 240, 240);
			repaint();
			serviceRepaints();
			break;
		case 4:
			left = TextStrings.SOFTKEY_LABELS[3];
			right = TextStrings.SOFTKEY_LABELS[7];
			break;
		default:
			break;
		}
		setMenuLabels(left, right);
		menuState = mode;
	}

	//******************************************************************************************
	// ルーチン：現在のシーンに応じた更新処理。updateScene()。
	//******************************************************************************************
	void updateScene() {
		// The log runs after the others so a switch into scene 9 during stepScript is handled on
		// the same pass.
		if (1 == sceneId) {
			updateMenu();
		} else if (2 == sceneId) {
			stepScript();
		} else if (4 == sceneId) {
			updateOptionMenu();
		} else if (5 == sceneId) {
			returnToTitle();
		} else if (7 == sceneId || 8 == sceneId) {
			updateSaveSlots();
		}
		if (9 == sceneId) {
			handleHistory();
		}
	}

	//******************************************************************************************
	// ルーチン：現在のシーンに応じた描画処理。renderScene()。
	//******************************************************************************************
	void renderScene() {
		// Clears the buffer, draws the scene and pushes it to the display at once.
		clearFrame();
		if (1 == sceneId) {
			drawMenu();
		}
		if (2 == sceneId) {
			drawScene();
		}
		if (3 == sceneId) {
			String title = "  ";
			String[] lines = {"   ", "   "};
			drawScene();
			drawDialog(title, 3, lines, 5, 2);
		}
		if (3 == sceneId) {
			String title = "    ";
			String[] lines = {"   "};
			drawScene();
			drawDialog(title, 3, lines, 5, 1);
		}
		if (4 == sceneId) {
			drawOptionMenu();
		}
		if (5 == sceneId) {
			drawScene();
			drawSplash();
		}
		if (7 == sceneId || 8 == sceneId) {
			drawSaveSlots();
		}
		if (9 == sceneId) {
			drawOverlay();
		}
		repaint();
		serviceRepaints();
	}

	//******************************************************************************************
	// ルーチン：シーンを切り替える。changeScene()。
	//******************************************************************************************
	void changeScene(int code) {
		// Sets labels and menu data for the new scene and records the old one.
		updateEnabled = true;
		if (1 == code) {
			// Coming from options, dialog, end or load, both sound channels are stopped and the
			// mode menu opens.
			if (4 != sceneId && 3 != sceneId && 5 != sceneId && 7 != sceneId) {
				setMenuLabels(null, null);
			} else {
				queueSoundStop(0);
				queueSoundStop(1);
				gotoMenu(3, true);
			}
		}
		if (2 == code && !eventPending) {
			setMenuLabels(null, null);
		}
		if (3 == code) {
			setMenuLabels(TextStrings.SOFTKEY_LABELS[4], TextStrings.SOFTKEY_LABELS[5]);
		}
		if (3 == code) {
			setMenuLabels(TextStrings.SOFTKEY_LABELS[8], null);
		}
		if (4 == code) {
			setMenuLabels(TextStrings.SOFTKEY_LABELS[6], null);
			if (1 == sceneId) {
				// Opened from the title: no save item.
				menuValues[0] = 0;
				// From the title there is no save row, so three rows map to functions 3, 0, 1 and
				// 2 and the cursor starts on the music level.
				menuCounts[0] = 3;
				menuValues[3] = bgmLevel;
				menuCounts[3] = 4;
				menuIds[0] = 3;
				menuIds[1] = 0;
				menuIds[2] = 1;
				menuIds[3] = 2;
			} else {
				menuValues[0] = 0;
				menuCounts[0] = 4;
				menuValues[3] = 1;
				menuCounts[3] = 2;
				menuIds[0] = 0;
				menuIds[1] = 1;
				menuIds[2] = 2;
				menuIds[3] = 3;
			}
			confirming = false;
			menuValues[5] = 0;
		}
		if (5 == code) {
			showMessage(0);
		}
		if (7 == code || 8 == code) {
			setMenuLabels(TextStrings.SOFTKEY_LABELS[6], null);
			// The slot list opens on slot 0 with every slot marked unsaved until drawSaveSlots
			// reads its date.
			menuValues[5] = 0;
			confirmIndex = 0;
			confirming = true;
			for (int ji = 0; ji < 3; ji++) {
				savedSlots[ji] = true;
			}
		}
		prevSceneId = sceneId;
		sceneId = code;
	}

	synchronized void requestLoad(int which) {
		// Synchronized with setLoadDone since the flags are shared.
		pendingSelect = which;
		loadFinished = false;
		loadRequested = true;
	}

	static synchronized void setLoadDone(boolean done) {
		// Only true is stored; false leaves the flag as it was.
		if (done) {
			loadFinished = true;
		}
	}

	static void drawHeader(int x, int y) {
		// A 212x12 bar in colour preset 1.
		setColorPreset(1);
		fillRect(x, y, 212, 12);
	}

	// Draws a bar of green blocks whose brightness goes up and down.
	static void drawFlicker(int startCol, int x, int y) {
		// 52 blocks 4 pixels wide across 208 pixels; red and blue rise from 0 to 208 in steps of 8
		// and fall back. startCol is rounded down to a multiple of 4, and positions wrap back to 0
		// past 204.
		int border = 208;
		int border2 = 8;
		int res = 4;
		int alpha = 0;
		int alphaBase = 8;
		int alphaMax = 208;
		int nowCol = startCol / 4 * 4;
		for (int i = 0; i < border; i += res) {
			int nowRow = clampValue(nowCol, 0, border - res, true);
			setColor(alpha, 255, alpha);
			fillRect(x + nowRow, y, res, border2);
			int next = alpha + alphaBase;
			if (0 < alphaBase) {
				if (alphaMax <= next) {
					alphaBase = -8;
				}
			} else if (0 > next) {
				alphaBase = 8;
			}
			alpha = clampValue(next, 0, alphaMax, false);
			nowCol = nowRow + res;
		}
	}

	// Draws a dialog with a title and some lines of text.
	void drawDialog(String title, int titleColor, String[] text, int textColor, int lines) {
		// Laid out for two lines; each extra line moves text up 10 and grows the box by 18. One
		// line gives title y 110, text y 130 and box y 98 height 54.
		Font _f = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
		int titleX = 120;
		int titleY = 100 - (lines - 2) * 10;
		int textX0 = 120;
		int textY0 = 120 - (lines - 2) * 10;
		int x = 0;
		int y = 88 - (lines - 2) * 10;
		int w = 240;
		int h = 72 + (lines - 2) * 18;
		fillDialogBack(x, y, w, h);
		drawDialogBorder(x, y, w, h);
		drawStyledText(_f, title, titleX, titleY, titleColor, 36);
		for (int ji = 0; ji < lines; ji++) {
			drawStyledText(_f, text[ji], textX0, textY0, textColor, 36);
			textY0 += _f.getHeight() + 4;
		}
		repaint();
		serviceRepaints();
	}

	//******************************************************************************************
	// ルーチン：指定したレコードに書き込む。writeRecord()。
	//******************************************************************************************
	boolean writeRecord(String rs, int id, int offset, byte[] buf) {
		// Fails when the record id does not exist yet; callers pass offset 0 so the whole buffer
		// is written.
		RecordStore r = null;
		try {
			r = RecordStore.openRecordStore(rs, true);
			if (r.getNumRecords() < id) {
				r.closeRecordStore();
				return false;
			}
			r.setRecord(id, buf, offset, buf.length);
			r.closeRecordStore();
			return true;
		} catch (Exception e) {
			try {
				if (r != null) {
					r.closeRecordStore();
				}
			} catch (Exception rethrow) {
			}
			return false;
		}
	}

	//******************************************************************************************
	// ルーチン：指定したレコードを読み出す。readRecord()。
	//******************************************************************************************
	byte[] readRecord(String rs, int id) {
		// Returns null if the store or record is missing.
		RecordStore r = null;
		byte[] b;
		try {
			r = RecordStore.openRecordStore(rs, false);
			b = r.getRecord(id);
			r.closeRecordStore();
		} catch (Exception e) {
			try {
				if (r != null) {
					r.closeRecordStore();
				}
			} catch (Exception rethrow) {
			}
			b = null;
		}
		return b;
	}

	//******************************************************************************************
	// ルーチン：ゲームのセーブを実行する。saveGame()。
	// level 0: config, 1: record 2, 2: record 3, 3: the slot in record 4.
	//******************************************************************************************
	boolean saveGame(int level, int slot) {
		// Always writes the settings to record 1. Level 3 rewrites one 1248-byte slot of record 4:
		// 63 variables, savedPos, 241 state ints and seven date ints, big endian, totalling 1248.
		// A missing record 4 makes it return false.
		boolean success = true;
		DataOutputStream dos = null;
		try {
			byte[] b = new byte[3];
			b[0] = 100;
			b[1] = (byte) bgmLevel;
			b[2] = (byte) seLevel;
			writeRecord("RS_NAME", 1, 0, b);
			if (success && 1 <= level) {
				b = new byte[0];
				for (int ji = 0; ji < 0; ji++) {
					b[ji * 4 + 0] = (byte) (variables[0 + ji] >> 24 & 0xFF);
					b[ji * 4 + 1] = (byte) (variables[0 + ji] >> 16 & 0xFF);
					b[ji * 4 + 2] = (byte) (variables[0 + ji] >> 8 & 0xFF);
					b[ji * 4 + 3] = (byte) (variables[0 + ji] >> 0 & 0xFF);
				}
				writeRecord("RS_NAME", 2, 0, b);
			}
			if (success && 2 <= level) {
				b = new byte[0];
				for (int ji = 0; ji < 0; ji++) {
					b[ji * 4 + 0] = (byte) (variables[0 + ji] >> 24 & 0xFF);
					b[ji * 4 + 1] = (byte) (variables[0 + ji] >> 16 & 0xFF);
					b[ji * 4 + 2] = (byte) (variables[0 + ji] >> 8 & 0xFF);
					b[ji * 4 + 3] = (byte) (variables[0 + ji] >> 0 & 0xFF);
				}
				writeRecord("RS_NAME", 3, 0, b);
			}
			if (success && 3 <= level) {
				// Slot 2 starts at byte 2496.
				int j = 1248 * slot;
				byte[] r = readRecord("RS_NAME", 4);
				// Local variables 1..63, as read back by loadGame().
				for (int ji = 0; ji < 63; ji++) {
					r[j++] = (byte) (variables[1 + ji] >> 24 & 0xFF);
					r[j++] = (byte) (variables[1 + ji] >> 16 & 0xFF);
					r[j++] = (byte) (variables[1 + ji] >> 8 & 0xFF);
					r[j++] = (byte) (variables[1 + ji] >> 0 & 0xFF);
				}
				r[j++] = (byte) (savedPos >> 24 & 0xFF);
				r[j++] = (byte) (savedPos >> 16 & 0xFF);
				r[j++] = (byte) (savedPos >> 8 & 0xFF);
				r[j++] = (byte) (savedPos >> 0 & 0xFF);
				for (int ji = 0; ji < 241; ji++) {
					r[j++] = (byte) (state[ji] >> 24 & 0xFF);
					r[j++] = (byte) (state[ji] >> 16 & 0xFF);
					r[j++] = (byte) (state[ji] >> 8 & 0xFF);
					r[j++] = (byte) (state[ji] >> 0 & 0xFF);
				}
				Calendar cal = Calendar.getInstance();
				r[j++] = (byte) (cal.get(Calendar.YEAR) >> 24 & 0xFF);
				r[j++] = (byte) (cal.get(Calendar.YEAR) >> 16 & 0xFF);
				r[j++] = (byte) (cal.get(Calendar.YEAR) >> 8 & 0xFF);
				r[j++] = (byte) (cal.get(Calendar.YEAR) >> 0 & 0xFF);
				r[j++] = (byte) (cal.get(Calendar.MONTH) + 1 >> 24 & 0xFF);
				r[j++] = (byte) (cal.get(Calendar.MONTH) + 1 >> 16 & 0xFF);
				r[j++] = (byte) (cal.get(Calendar.MONTH) + 1 >> 8 & 0xFF);
				r[j++] = (byte) (cal.get(Calendar.MONTH) + 1 >> 0 & 0xFF);
				r[j++] = (byte) (cal.get(Calendar.DAY_OF_MONTH) >> 24 & 0xFF);
				r[j++] = (byte) (cal.get(Calendar.DAY_OF_MONTH) >> 16 & 0xFF);
				r[j++] = (byte) (cal.get(Calendar.DAY_OF_MONTH) >> 8 & 0xFF);
				r[j++] = (byte) (cal.get(Calendar.DAY_OF_MONTH) >> 0 & 0xFF);
				r[j++] = (byte) (cal.get(Calendar.DAY_OF_WEEK) >> 24 & 0xFF);
				r[j++] = (byte) (cal.get(Calendar.DAY_OF_WEEK) >> 16 & 0xFF);
				r[j++] = (byte) (cal.get(Calendar.DAY_OF_WEEK) >> 8 & 0xFF);
				r[j++] = (byte) (cal.get(Calendar.DAY_OF_WEEK) >> 0 & 0xFF);
				r[j++] = (byte) (cal.get(Calendar.HOUR_OF_DAY) >> 24 & 0xFF);
				r[j++] = (byte) (cal.get(Calendar.HOUR_OF_DAY) >> 16 & 0xFF);
				r[j++] = (byte) (cal.get(Calendar.HOUR_OF_DAY) >> 8 & 0xFF);
				r[j++] = (byte) (cal.get(Calendar.HOUR_OF_DAY) >> 0 & 0xFF);
				r[j++] = (byte) (cal.get(Calendar.MINUTE) >> 24 & 0xFF);
				r[j++] = (byte) (cal.get(Calendar.MINUTE) >> 16 & 0xFF);
				r[j++] = (byte) (cal.get(Calendar.MINUTE) >> 8 & 0xFF);
				r[j++] = (byte) (cal.get(Calendar.MINUTE) >> 0 & 0xFF);
				r[j++] = (byte) (cal.get(Calendar.SECOND) >> 24 & 0xFF);
				r[j++] = (byte) (cal.get(Calendar.SECOND) >> 16 & 0xFF);
				r[j++] = (byte) (cal.get(Calendar.SECOND) >> 8 & 0xFF);
				r[j++] = (byte) (cal.get(Calendar.SECOND) >> 0 & 0xFF);
				writeRecord("RS_NAME", 4, 0, r);
				return success;
			}
		} catch (Exception e) {
			success = false;
			try {
				if (null != dos) {
					dos.close();
				}
			} catch (Exception rethrow) {
			}
		}
		return success;
	}

	//******************************************************************************************
	// ルーチン：セーブデータからロードを行う。loadGame()。
	//******************************************************************************************
	boolean loadGame(int level, int slot) {
		// Reads the settings from record 1; level 3 restores variables, scriptPos, state and the
		// save date, masking each byte so no sign bits spread. resetTurnState then redraws the
		// page and restarts sound.
		boolean success = true;
		byte[] b = new byte[3];
		if (null != b) {
			b = readRecord("RS_NAME", 1);
			bgmLevel = b[1];
			seLevel = b[2];
		} else {
			success = false;
		}
		if (success && 1 <= level) {
			b = new byte[0];
			if (null != b) {
				byte[] r = readRecord("RS_NAME", 2);
				for (int ji = 0; ji < 0; ji++) {
					variables[0 + ji] = r[ji * 4 + 0] << 24 & 0xFF000000;
					variables[0 + ji] |= r[ji * 4 + 1] << 16 & 0xF0000;
					variables[0 + ji] |= r[ji * 4 + 2] << 8 & 0xFF00;
					variables[0 + ji] |= r[ji * 4 + 3] << 0 & 0xFF;
				}
			} else {
				success = false;
			}
		}
		if (success && 2 <= level) {
			b = new byte[0];
			if (null != b) {
				byte[] r = readRecord("RS_NAME", 3);
				for (int ji = 0; ji < 0; ji++) {
					variables[0 + ji] = r[ji * 4 + 0] << 24 & 0xFF000000;
					variables[0 + ji] |= r[ji * 4 + 1] << 16 & 0xFF0000;
					variables[0 + ji] |= r[ji * 4 + 2] << 8 & 0xFF00;
					variables[0 + ji] |= r[ji * 4 + 3] << 0 & 0xFF;
				}
			} else {
				success = false;
			}
		}
		if (success && 3 <= level) {
			int j = 1248 * slot;
			byte[] r = readRecord("RS_NAME", 4);
			if (null != r) {
				for (int ji = 0; ji < 63; ji++) {
					variables[1 + ji] = r[j++] << 24 & 0xFF000000;
					variables[1 + ji] |= r[j++] << 16 & 0xFF0000;
					variables[1 + ji] |= r[j++] << 8 & 0xFF00;
					variables[1 + ji] |= r[j++] << 0 & 0xFF;
				}
				// scriptPos gets the stored savedPos; resetState before this sets scriptState to
				// -1, so the command there runs next.
				scriptPos = r[j++] << 24 & 0xFF000000;
				scriptPos |= r[j++] << 16 & 0xFF0000;
				scriptPos |= r[j++] << 8 & 0xFF00;
				scriptPos |= r[j++] << 0 & 0xFF;
				for (int ji = 0; ji < 241; ji++) {
					state[ji] = r[j++] << 24 & 0xFF000000;
					state[ji] |= r[j++] << 16 & 0xFF0000;
					state[ji] |= r[j++] << 8 & 0xFF00;
					state[ji] |= r[j++] << 0 & 0xFF;
				}
				saveInts[0] = r[j++] << 24 & 0xFF000000;
				saveInts[0] |= r[j++] << 16 & 0xFF0000;
				saveInts[0] |= r[j++] << 8 & 0xFF00;
				saveInts[0] |= r[j++] << 0 & 0xFF;
				saveInts[1] = r[j++] << 24 & 0xFF000000;
				saveInts[1] |= r[j++] << 16 & 0xFF0000;
				saveInts[1] |= r[j++] << 8 & 0xFF00;
				saveInts[1] |= r[j++] << 0 & 0xFF;
				saveInts[2] = r[j++] << 24 & 0xFF000000;
				saveInts[2] |= r[j++] << 16 & 0xFF0000;
				saveInts[2] |= r[j++] << 8 & 0xFF00;
				saveInts[2] |= r[j++] << 0 & 0xFF;
				saveInts[3] = r[j++] << 24 & 0xFF000000;
				saveInts[3] |= r[j++] << 16 & 0xFF0000;
				saveInts[3] |= r[j++] << 8 & 0xFF00;
				saveInts[3] |= r[j++] << 0 & 0xFF;
				saveInts[4] = r[j++] << 24 & 0xFF000000;
				saveInts[4] |= r[j++] << 16 & 0xFF0000;
				saveInts[4] |= r[j++] << 8 & 0xFF00;
				saveInts[4] |= r[j++] << 0 & 0xFF;
				saveInts[5] = r[j++] << 24 & 0xFF000000;
				saveInts[5] |= r[j++] << 16 & 0xFF0000;
				saveInts[5] |= r[j++] << 8 & 0xFF00;
				saveInts[5] |= r[j++] << 0 & 0xFF;
				saveInts[6] = r[j++] << 24 & 0xFF000000;
				saveInts[6] |= r[j++] << 16 & 0xFF0000;
				saveInts[6] |= r[j++] << 8 & 0xFF00;
				saveInts[6] |= r[j++] << 0 & 0xFF;
			} else {
				success = false;
			}
		}
		resetTurnState();
		return success;
	}

	//******************************************************************************************
	// ルーチン：サーバーからセーブデータを受け取る。loadSavedState()。
	//******************************************************************************************
	boolean loadSavedState() {
		// Returns true for a normal response or "ERR 400", after loading records 1 and 2; any
		// other "ERR" or an exception gives false.
		InputStream is = null;
		HttpConnection hc = null;
		int[] ip = new int[0];
		boolean success;
		try {
			MessageHelper.log("INF: ■■■ loadServer ■■■");
			hc = (HttpConnection) Connector.open(baseUrl + "u_cmd.php?c=load&apid=APPID&ver=APPVER", Connector.READ, true);
			if (HttpConnection.HTTP_OK != hc.getResponseCode()) {
				MessageHelper.log("ERR: loadserver");
				throw new Exception();
			}
			is = hc.openInputStream();
			int size = (int) hc.getLength();
			byte[] raw = new byte[size];
			is.read(raw);
			is.close();
			is = null;
			hc.close();
			hc = null;
			String url = decodeUtf8(raw, 0, size);
			if (url.startsWith("ERR 400")) {
				loadGame(1, 0);
				return true;
			}
			if (url.startsWith("ERR")) {
				return false;
			}
			MessageHelper.log("rs=" + url);
			// Comma separated values follow the first line.
			String tmp1 = url.substring(url.indexOf('\n') + 1);
			// The values follow the first line of the response.
			int xp = 0;
			for (int ji = 0; ji < 0; ji++) {
				int comma = tmp1.indexOf(',', xp);
				ip[ji] = Integer.parseInt(tmp1.substring(xp, comma), 10);
				xp = comma + 1;
			}
			loadGame(1, 0);
			int a = 0;
			for (int ji = 0; ji < 0; ji++) {
				if (0 != ip[ji]) {
					variables[a + ji] = ip[ji];
				}
			}
			return true;
		} catch (Exception e) {
			success = false;
			try {
				if (null != is) {
					is.close();
				}
				if (null != hc) {
					hc.close();
				}
			} catch (Exception rethrow) {
			}
			MessageHelper.log(e.toString());
		}
		return success;
	}

	void resetTurnState() {
		// Forces the page to be decoded and revealed again from the start, and restarts sound on
		// the next stepScript.
		state[201] = 0;
		state[202] = 0;
		state[203] = 0;
		state[204] = 0;
		setVolume(0, bgmLevel);
		setVolume(1, bgmLevel);
		needsRedraw = true;
	}

	//******************************************************************************************
	// ルーチン：レコードが無ければ作り、サイズが違えば作り直す。ensureRecord()。
	//******************************************************************************************
	boolean ensureRecord(String rs, int id, int size, byte[] buf) {
		// A record of the right length is left alone so saves survive; a wrong length is replaced
		// by buf or zeros. Returns false only when the store throws.
		RecordStore r = null;
		try {
			r = RecordStore.openRecordStore(rs, true);
			if (r.getNumRecords() >= id) {
				MessageHelper.log("INF: 指定IDの値が小さい id=" + id + ", idnum=" + r.getNumRecords());
				byte[] b = r.getRecord(id);
				if (b.length != size) {
					MessageHelper.log("INF: サイズが変わっている size=" + size + ", r.length=" + b.length);
					byte[] data = new byte[size];
					if (buf != null) {
						data = buf;
					}
					r.setRecord(id, data, 0, data.length);
					System.gc();
				}
				r.closeRecordStore();
				return true;
			}
			byte[] data = new byte[size];
			if (buf != null) {
				data = buf;
			}
			int cid = r.addRecord(data, 0, data.length);
			if (cid != id) {
				MessageHelper.log("INF: 指定したIDと違うレコードが作成されました。id =" + id + ", cid=" + cid);
			}
			r.closeRecordStore();
		} catch (Exception e) {
			try {
				if (r != null) {
					r.closeRecordStore();
				}
			} catch (Exception rethrow) {
			}
			return false;
		}
		System.gc();
		return true;
	}

	void setMenuLabels(String leftlabel, String rightlabel) {
		Advp.setSoftKeyLabel(0, leftlabel);
		Advp.setSoftKeyLabel(1, rightlabel);
	}

	// Limits val to min..max; with wrap set, it wraps around instead.
	static int clampValue(int val, int min, int max, boolean wrap) {
		// Wrap 0..2: -1 gives 2 and 3 gives 0; without wrap they give 0 and 2. Cursors move by
		// one, so one step past an end is all that occurs.
		int result = val;
		if (min > val) {
			if (wrap) {
				result = max;
			} else {
				result = min;
			}
		}
		if (max < val) {
			if (wrap) {
				result = min;
			} else {
				result = max;
			}
		}
		return result;
	}

	static int randomInt(int min, int max) {
		// The shift makes the value nonnegative; min -16 and max 16 give 33 values. Equal ends
		// return that value, and a max one below min divides by zero.
		return (random.nextInt() >>> 1) % (max + 1 - min) + min;
	}

	// Decodes UTF-8 bytes, dropping trailing zero bytes.
	static String decodeUtf8(byte[] bytes, int offset, int numBytes) {
		// Zeros at the end are dropped; empty or all-zero input runs the index to -1, the catch
		// stops it, and the result is an empty string. A decoding error yields the text "error".
		byte[] b = new byte[numBytes];
		int ii;
		for (ii = 0; ii < numBytes; ii++) {
			b[ii] = bytes[offset + ii];
		}
		try {
			ii--;
			while (b[ii] == 0) {
				ii--;
				numBytes--;
			}
		} catch (Throwable t) {
			System.out.print("error here!!");
		}
		String retval;
		try {
			retval = new String(b, 0, numBytes, "UTF-8");
		} catch (Throwable jle) {
			retval = "error";
		}
		return retval;
	}

	void resetInput() {
		// All bits set makes keys held at start count as not newly pressed on the first pass.
		lastKeyBits = -1;
		keyBits = -1;
		leftKeyPressed = false;
		rightKeyPressed = false;
	}

	// Called once per frame to latch the key state.
	void updateKeyState() {
		// The soft key flags become bits 0x20000 and 0x40000 for this pass and are then cleared.
		lastKeyBits = keyBits;
		prevKeyBits = keyBits;
		keyBits = rawKeyBits;
		if (prevKeyBits == keyBits) {
			repeatCount++;
			if (5 < repeatCount) {
				repeatCount = 0;
				prevKeyBits = 0;
			}
		} else {
			repeatCount = 0;
		}
		// Soft keys are latched for a single frame. Their release is ignored, and a flag is
		// cleared here once it is seen.
		if (leftKeyPressed) {
			keyBits |= 0x20000;
			leftKeyPressed = false;
		}
		if (rightKeyPressed) {
			keyBits |= 0x40000;
			rightKeyPressed = false;
		}
	}

	// True on the frame a key of the mask goes down.
	boolean isKeyPressed(int keyMask) {
		// Any masked bit down now and none of them down on the previous pass counts; mask 0x8100
		// is true on the pass down is pressed.
		if (0 != (keyBits & keyMask) && 0 == (lastKeyBits & keyMask)) {
			return true;
		}
		return false;
	}

	boolean isConfirmPressed(boolean checkFire) {
		// 65536 is the fire bit 0x10000, set by key 5 or FIRE.
		if (isKeyPressed(65536)) {
			return true;
		}
		return false;
	}

	boolean isPressedOnce(int keyMask, boolean force) {
		if (isKeyPressed(keyMask)) {
			return true;
		}
		return false;
	}

	//******************************************************************************************
	// ルーチン：キーが押されたときに入力ビットを立てる。handleKeyDown()。
	// 0x2000 up, 0x8000 down, 0x1000 left, 0x4000 right, 0x10000 fire.
	//******************************************************************************************
	void handleKeyDown(int k) {
		// Soft key codes from the platform lists are mapped to -6 and -7 first. Keys 2, 4, 5, 6
		// and 8 share bits with the arrows, so the keypad works like them.
		if (iScreen.SoftKey.SoftKeyCanvas.leftKeyCodes != null) {
			for (int ji = 0; ji < iScreen.SoftKey.SoftKeyCanvas.leftKeyCodes.length; ji++) {
				if (iScreen.SoftKey.SoftKeyCanvas.leftKeyCodes[ji] == k) {
					k = -6;
					break;
				}
			}
		}
		if (iScreen.SoftKey.SoftKeyCanvas.rightKeyCodes != null) {
			for (int ji = 0; ji < iScreen.SoftKey.SoftKeyCanvas.rightKeyCodes.length; ji++) {
				if (iScreen.SoftKey.SoftKeyCanvas.rightKeyCodes[ji] == k) {
					k = -7;
					break;
				}
			}
		}
		switch (k) {
		case -7:
			rightKeyPressed = true;
			break;
		case -6:
			leftKeyPressed = true;
			break;
		case KEY_POUND:
			rawKeyBits |= 0x800;
			break;
		case KEY_STAR:
			rawKeyBits |= 0x400;
			break;
		case KEY_NUM0:
			rawKeyBits |= 1;
			break;
		case KEY_NUM1:
			rawKeyBits |= 2;
			break;
		case KEY_NUM2:
			rawKeyBits |= 0x2000;
			break;
		case KEY_NUM3:
			rawKeyBits |= 8;
			break;
		case KEY_NUM4:
			rawKeyBits |= 0x1000;
			break;
		case KEY_NUM5:
			rawKeyBits |= 0x10000;
			break;
		case KEY_NUM6:
			rawKeyBits |= 0x4000;
			break;
		case KEY_NUM7:
			rawKeyBits |= 0x80;
			break;
		case KEY_NUM8:
			rawKeyBits |= 0x8000;
			break;
		case KEY_NUM9:
			rawKeyBits |= 0x200;
			break;
		default:
			switch (getGameAction(k)) {
			case UP:
				rawKeyBits |= 0x2000;
				break;
			case LEFT:
				rawKeyBits |= 0x1000;
				break;
			case RIGHT:
				rawKeyBits |= 0x4000;
				break;
			case DOWN:
				rawKeyBits |= 0x8000;
				break;
			case FIRE:
				rawKeyBits |= 0x10000;
				break;
			default:
				break;
			}
			break;
		}
	}

	//******************************************************************************************
	// ルーチン：キーが離されたときに入力ビットを戻す。handleKeyUp()。
	//******************************************************************************************
	void handleKeyUp(int k) {
		// Each release flips the bit set on press; soft key releases are ignored since
		// updateKeyState clears those flags.
		if (iScreen.SoftKey.SoftKeyCanvas.leftKeyCodes != null) {
			for (int ji = 0; ji < iScreen.SoftKey.SoftKeyCanvas.leftKeyCodes.length; ji++) {
				if (iScreen.SoftKey.SoftKeyCanvas.leftKeyCodes[ji] == k) {
					k = -6;
					break;
				}
			}
		}
		if (iScreen.SoftKey.SoftKeyCanvas.rightKeyCodes != null) {
			for (int ji = 0; ji < iScreen.SoftKey.SoftKeyCanvas.rightKeyCodes.length; ji++) {
				if (iScreen.SoftKey.SoftKeyCanvas.rightKeyCodes[ji] == k) {
					k = -7;
					break;
				}
			}
		}
		switch (k) {
		case -7:
		case -6:
			break;
		case KEY_POUND:
			rawKeyBits ^= 0x800;
			break;
		case KEY_STAR:
			rawKeyBits ^= 0x400;
			break;
		case KEY_NUM0:
			rawKeyBits ^= 1;
			break;
		case KEY_NUM1:
			rawKeyBits ^= 2;
			break;
		case KEY_NUM2:
			rawKeyBits ^= 0x2000;
			break;
		case KEY_NUM3:
			rawKeyBits ^= 8;
			break;
		case KEY_NUM4:
			rawKeyBits ^= 0x1000;
			break;
		case KEY_NUM5:
			rawKeyBits ^= 0x10000;
			break;
		case KEY_NUM6:
			rawKeyBits ^= 0x4000;
			break;
		case KEY_NUM7:
			rawKeyBits ^= 0x80;
			break;
		case KEY_NUM8:
			rawKeyBits ^= 0x8000;
			break;
		case KEY_NUM9:
			rawKeyBits ^= 0x200;
			break;
		default:
			switch (getGameAction(k)) {
			case UP:
				rawKeyBits ^= 0x2000;
				break;
			case LEFT:
				rawKeyBits ^= 0x1000;
				break;
			case RIGHT:
				rawKeyBits ^= 0x4000;
				break;
			case DOWN:
				rawKeyBits ^= 0x8000;
				break;
			case FIRE:
				rawKeyBits ^= 0x10000;
				break;
			default:
				break;
			}
			break;
		}
	}

	//******************************************************************************************
	// Low-level graphic functions.
	//******************************************************************************************
	static void setClipRect(int x, int y, int w, int h) {
		// Drawing outside the rectangle is cut off.
		frameGraphics.setClip(x, y, w, h);
	}

	static void clearFrame() {
		DrawUtil.clear(frameGraphics, 0, 0, 240, 240);
	}

	static void setColor(int r, int g, int b) {
		frameGraphics.setColor(r, g, b);
	}

	static void setColorPreset(int id) {
		// Presets 0..13; other ids keep the current colour.
		if (0 == id) {
			setColor(255, 255, 255);
		}
		if (1 == id) {
			setColor(0, 0, 0);
		}
		if (2 == id) {
			setColor(128, 128, 128);
		}
		if (3 == id) {
			setColor(255, 0, 0);
		}
		if (4 == id) {
			setColor(0, 255, 0);
		}
		if (5 == id) {
			setColor(0, 0, 255);
		}
		if (6 == id) {
			setColor(255, 255, 0);
		}
		if (7 == id) {
			setColor(0, 255, 255);
		}
		if (8 == id) {
			setColor(255, 0, 255);
		}
		if (9 == id) {
			setColor(0, 88, 255);
		}
		if (10 == id) {
			setColor(238, 128, 71);
		}
		if (11 == id) {
			setColor(247, 17, 85);
		}
		if (12 == id) {
			setColor(209, 84, 0);
		}
		if (13 == id) {
			setColor(232, 229, 159);
		}
	}

	// Text colors: pair 0 is the face, 1..3 the edges and shadow.
	static void setColorPair(int index, int pair) {
		// Each style 0..13 has four colours; styles outside 0..13 keep the current colour.
		if (0 == index) {
			if (0 == pair) {
				setColor(255, 255, 255);
			}
			if (1 == pair) {
				setColor(192, 192, 192);
			}
			if (2 == pair) {
				setColor(64, 64, 64);
			}
			if (3 == pair) {
				setColor(64, 64, 64);
			}
		}
		if (1 == index) {
			if (0 == pair) {
				setColor(0, 0, 0);
			}
			if (1 == pair) {
				setColor(128, 128, 128);
			}
			if (2 == pair) {
				setColor(255, 255, 255);
			}
			if (3 == pair) {
				setColor(255, 255, 255);
			}
		}
		if (2 == index) {
			if (0 == pair) {
				setColor(128, 128, 128);
			}
			if (1 == pair) {
				setColor(211, 211, 211);
			}
			if (2 == pair) {
				setColor(185, 185, 185);
			}
			if (3 == pair) {
				setColor(185, 185, 185);
			}
		}
		if (3 == index) {
			if (0 == pair) {
				setColor(255, 0, 0);
			}
			if (1 == pair) {
				setColor(255, 192, 192);
			}
			if (2 == pair) {
				setColor(64, 64, 64);
			}
			if (3 == pair) {
				setColor(64, 64, 64);
			}
		}
		if (4 == index) {
			if (0 == pair) {
				setColor(0, 255, 0);
			}
			if (1 == pair) {
				setColor(0, 128, 0);
			}
			if (2 == pair) {
				setColor(64, 64, 64);
			}
			if (3 == pair) {
				setColor(64, 64, 64);
			}
		}
		if (5 == index) {
			if (0 == pair) {
				setColor(0, 0, 255);
			}
			if (1 == pair) {
				setColor(192, 192, 255);
			}
			if (2 == pair) {
				setColor(128, 128, 128);
			}
			if (3 == pair) {
				setColor(128, 128, 128);
			}
		}
		if (6 == index) {
			if (0 == pair) {
				setColor(255, 255, 0);
			}
			if (1 == pair) {
				setColor(224, 224, 192);
			}
			if (2 == pair) {
				setColor(64, 64, 64);
			}
			if (3 == pair) {
				setColor(64, 64, 64);
			}
		}
		if (7 == index) {
			if (0 == pair) {
				setColor(0, 255, 255);
			}
			if (1 == pair) {
				setColor(192, 255, 255);
			}
			if (2 == pair) {
				setColor(64, 64, 64);
			}
			if (3 == pair) {
				setColor(64, 64, 64);
			}
		}
		if (8 == index) {
			if (0 == pair) {
				setColor(255, 0, 255);
			}
			if (1 == pair) {
				setColor(255, 192, 255);
			}
			if (2 == pair) {
				setColor(64, 64, 64);
			}
			if (3 == pair) {
				setColor(64, 64, 64);
			}
		}
		if (9 == index) {
			if (0 == pair) {
				setColor(0, 88, 255);
			}
			if (1 == pair) {
				setColor(0, 255, 254);
			}
			if (2 == pair) {
				setColor(8, 239, 252);
			}
			if (3 == pair) {
				setColor(8, 239, 252);
			}
		}
		if (10 == index) {
			if (0 == pair) {
				setColor(238, 128, 71);
			}
			if (1 == pair) {
				setColor(224, 83, 11);
			}
			if (2 == pair) {
				setColor(222, 64, 0);
			}
			if (3 == pair) {
				setColor(222, 64, 0);
			}
		}
		if (11 == index) {
			if (0 == pair) {
				setColor(247, 17, 85);
			}
			if (1 == pair) {
				setColor(205, 9, 67);
			}
			if (2 == pair) {
				setColor(168, 0, 43);
			}
			if (3 == pair) {
				setColor(168, 0, 43);
			}
		}
		if (12 == index) {
			if (0 == pair) {
				setColor(209, 84, 255);
			}
			if (1 == pair) {
				setColor(255, 129, 255);
			}
			if (2 == pair) {
				setColor(216, 93, 64);
			}
			if (3 == pair) {
				setColor(216, 93, 64);
			}
		}
		if (13 == index) {
			if (0 == pair) {
				setColor(232, 229, 159);
			}
			if (1 == pair) {
				setColor(241, 37, 146);
			}
			if (2 == pair) {
				setColor(237, 63, 146);
			}
			if (3 == pair) {
				setColor(237, 63, 146);
			}
		}
	}

	// Draws outlined text. Flags: 0x10/0x20 shift up, 4 center, 8 right, 0x400 extra edge.
	static void drawStyledText(Font pFont, String pMsg, int x, int y, int attr, int fontFlags) {
		// Draws shadow and edge copies 1 pixel right and down, then the face; 0x400 adds copies up
		// and left. Flags 36 centre horizontally and move the text up by half its height.
		frameGraphics.setFont(pFont);
		if (0 != (0x10 & fontFlags)) {
			y -= pFont.getHeight();
		}
		if (0 != (0x20 & fontFlags)) {
			y -= pFont.getHeight() / 2;
		}
		int anchor;
		if ((fontFlags & 4) > 0) {
			anchor = Graphics.TOP | Graphics.HCENTER;
		} else if ((fontFlags & 8) > 0) {
			anchor = Graphics.TOP | Graphics.RIGHT;
		} else {
			anchor = Graphics.TOP | Graphics.LEFT;
		}
		if (0 != (0x400 & fontFlags)) {
			setColorPair(attr, 3);
			DrawUtil.drawString(frameGraphics, pMsg, x - 1, y - 1, anchor);
			setColorPair(attr, 2);
			DrawUtil.drawString(frameGraphics, pMsg, x, y - 1, anchor);
			setColorPair(attr, 1);
			DrawUtil.drawString(frameGraphics, pMsg, x - 1, y, anchor);
			DrawUtil.drawTextShadowUpLeft(frameGraphics, pMsg, x, y, anchor);
		}
		setColorPair(attr, 3);
		DrawUtil.drawString(frameGraphics, pMsg, x + 1, y + 1, anchor);
		setColorPair(attr, 2);
		DrawUtil.drawString(frameGraphics, pMsg, x, y + 1, anchor);
		setColorPair(attr, 1);
		DrawUtil.drawString(frameGraphics, pMsg, x + 1, y, anchor);
		DrawUtil.drawTextShadowDownRight(frameGraphics, pMsg, x, y, anchor);
		setColorPair(attr, 0);
		DrawUtil.drawString(frameGraphics, pMsg, x, y, anchor);
	}

	static void drawImageAnchored(Image img, int x, int y, int anchor) {
		// A null image is skipped; no transform is applied.
		if (img == null) {
			return;
		}
		DrawUtil.drawImage(frameGraphics, img, x, y, anchor);
	}

	// Draws the whole image with the current transform.
	static void drawImageAt(Image img, int x, int y) {
		// A null image is skipped.
		if (img == null) {
			return;
		}
		// The current flip or rotation from setTransform() is applied.
		DrawUtil.drawRegion(frameGraphics, img, 0, 0, img.getWidth(), img.getHeight(), imageTransform, x, y, Graphics.TOP | Graphics.LEFT);
	}

	// Draws an image, loading it if it is not cached.
	static void drawAnimFrame(int frame, int x, int y) {
		// An uncached image is loaded for this draw and not kept.
		if (images[frame] != null) {
			drawImageAt(images[frame], x, y);
		} else {
			drawImageAt(DrawUtil.loadImage(TextStrings.IMAGE_FILES[frame]), x, y);
		}
	}

	static void drawImageRegion(Image img, int x, int y, int srcX, int srcY, int w, int h) {
		// A null image draws a 30x30 box in the current colour; errors such as an area outside the
		// image are ignored.
		try {
			if (null != img) {
				DrawUtil.drawSubImage(frameGraphics, img, srcX, srcY, w, h, imageTransform, x, y, Graphics.TOP | Graphics.LEFT);
			} else {
				fillRect(0, 0, 30, 30);
			}
		} catch (Exception ex) {
		}
	}

	static void fillRect(int x, int y, int width, int height) {
		DrawUtil.fillRect(frameGraphics, x, y, width, height);
	}

	// Tints the rectangle x, y, width x height with the colour red, green, blue at the strength alpha
	// (0..255).
	static void tintScreen(int a1, int alpha, int a3, int red, int green, int blue, int x, int y, int width, int height) {
		// One row of ARGB pixels is drawn height times; alpha 160 covers about 63 percent.
		int[] row = new int[width];
		for (int ji = 0; ji < width; ji++) {
			row[ji] = alpha << 24 | red << 16 | green << 8 | blue;
		}
		Image line = Image.createRGBImage(row, width, 1, true);
		for (int ji = 0; ji < height; ji++) {
			frameGraphics.drawImage(line, x, y + ji, Graphics.TOP | Graphics.LEFT);
		}
	}

	static void setTransform(int trans) {
		// Chosen here, used by the image draws until reset to 0.
		imageTransform = transformFor(trans);
	}

	static int transformFor(int transform) {
		int result = transform;
		// Script flip codes map to the MIDP Sprite transform constants. Unknown codes pass through
		// unchanged.
		switch (transform) {
		// 0 none, 1 mirror, 2 mirror rotated 180, 3 rotate 180, 4 rotate 270, 5 rotate 90.
		case 0:
			result = Sprite.TRANS_NONE;
			break;
		case 1:
			result = Sprite.TRANS_MIRROR;
			break;
		case 2:
			result = Sprite.TRANS_MIRROR_ROT180;
			break;
		case 3:
			result = Sprite.TRANS_ROT180;
			break;
		case 4:
			result = Sprite.TRANS_ROT270;
			break;
		case 5:
			result = Sprite.TRANS_ROT90;
			break;
		default:
			break;
		}
		return result;
	}

	int findFreeOption() {
		// First free entry of ten, or -1 when full; queueSoundStop then drops the request.
		for (int ji = 0; ji < 10; ji++) {
			if (0 == optionUsed[ji]) {
				return ji;
			}
		}
		return -1;
	}

	void clearOptions() {
		// Empties the stop queue and the four slot tables.
		for (int j = 0; j < 10; j++) {
			optionUsed[j] = 0;
		}
		for (int j = 0; j < 4; j++) {
			slotCounters[j] = 0;
			slotIds[j] = -1;
			slotBools[j] = false;
		}
	}

	// Carries out the queued sound stops. A channel sounds only while musicOn matches it (0 with
	// musicOn, 1 without; see DrawUtil.playSound), so only that one is stopped.
	void runQueuedSoundStops() {
		// Each entry is freed after it is handled.
		for (int ji = 0; ji < 10; ji++) {
			if (0 != optionUsed[ji]) {
				if ((0 == optionTargets[ji]) == DrawUtil.musicOn) {
					DrawUtil.stopSound2();
				}
				optionUsed[ji] = 0;
			}
		}
	}

	void playSoundEffect(int channel, int id, boolean rep) {
		// Remembers the id for isLayerPlaying; repeat passes -1 to loop, otherwise 1 play.
		optionFlags[0] = id;
		DrawUtil.playSound((byte) channel, (byte) id, rep ? -1 : 1);
	}

	void queueSoundStop(int id) {
		// Entries are marked with 2 and handled by runQueuedSoundStops after the next render.
		int selected = findFreeOption();
		if (0 <= selected) {
			optionUsed[selected] = 2;
			optionTargets[selected] = id;
			optionFlags[selected] = 0;
		}
	}

	// Volume levels 0..3 map to percentages.
	void setVolume(int channel, int volume) {
		// Levels 0..3 give 0, 25, 50 and 100 percent; other levels throw. Both channels share this
		// setting.
		DrawUtil.setVolume2((new int[]{0, 25, 50, 100})[volume]);
	}

	boolean isLayerPlaying(int channel) {
		// Checks the last sound started, for either channel.
		return DrawUtil.isPlaying((byte) optionFlags[0]);
	}

	public void paint(Graphics g) {
		// Fills the screen black, then places the buffer at the centred origin.
		g.setColor(0);
		g.fillRect(0, 0, iScreen.SoftKey.SoftKeyCanvas.screenWidth, iScreen.SoftKey.SoftKeyCanvas.screenHeight);
		// The back buffer is placed at the centred origin, and the area around it stays black.
		g.drawImage(backBuffer, originX, originY, Graphics.TOP | Graphics.LEFT);
		// Soft keys are drawn only when a band is kept free.
		if (adBannerHeight > 0) {
			midlet.drawSoftKeys(g);
		}
	}
}
