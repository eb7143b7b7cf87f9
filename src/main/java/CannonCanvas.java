/*
 * Runs a Nokia full-screen canvas game in which a ball is shot upward from one moving basket into
 * the next, climbing the baskets listed for each stage in mapList until a last shot decides the
 * stage. The constructor sizes the play frame, creates the off-screen images and starts the
 * note-player thread and this canvas's own thread. run() waits through the logo and title, loads
 * the images, and then loops: in STATE_PLAY each tick moves the baskets, advances stageState one
 * step, draws into the off-screen image swap and pauses 100 ms. keyPressed runs on the event
 * thread and changes gameState, edits the menu or starts a shot, drawing into the same gp as
 * run(). paint only copies swap, or the logo or title image, to the display.
 */
import com.nokia.mid.ui.DeviceControl;
import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class CannonCanvas extends FullCanvas implements Runnable {

	// key codes
	static final int KEY_UP = -1;
	static final int KEY_DOWN = -2;
	static final int KEY_LEFT = -3;
	static final int KEY_RIGHT = -4;
	/**
	 * KEY_IDOL and both soft keys all select the highlighted menu entry in keyPressed.
	 */
	static final int KEY_IDOL = -10;
	static final int KEY_SOFT1 = -6;
	static final int KEY_SOFT2 = -7;

	// game states
	static final int STATE_LOGO = -1;
	static final int STATE_TITLE = 0;
	static final int STATE_MENU = 1;
	static final int STATE_INFO = 2;
	static final int STATE_MISSION = 3;
	static final int STATE_PLAY = 4;
	static final int STATE_FALL = 5;
	static final int STATE_MISS = 6;
	static final int STATE_ENDING = 7;
	static final int STATE_CRASH = 9;
	static final int STATE_FINALE = 10;

	// steps while playing
	static final int STEP_LOAD = 0;
	static final int STEP_READY = 1;
	static final int STEP_SHOOT = 2;
	static final int STEP_FLY = 3;
	static final int STEP_CAUGHT = 4;
	static final int STEP_LOST = 5;
	/**
	 * STEP_SCROLL, STEP_AT_CANNON and STEP_ENDING are the only steps during which run() neither
	 * moves the baskets nor counts down the timer.
	 */
	static final int STEP_SCROLL = 6;
	static final int STEP_AT_CANNON = 7;
	static final int STEP_FINAL_HIT = 8;
	static final int STEP_FINAL_MISS = 9;
	static final int STEP_ENDING = 10;

	/**
	 * Height of each of five equal menu rows: the heading row plus the four entries; menuTop is
	 * the top of the first entry row, one row below the heading.
	 */
	public static int MENU_ROW_HEIGHT;
	public static int menuTop;
	// menu entries: low byte is the width, bits 10-17 the source row in the menu image
	static final int[] menuEntries = {82, 13380, 39985, 26667};
	/**
	 * lightsCheck is flipped by handleMenu together with its setLights call; selVibrate gates both
	 * startVibra calls in run(). initMenu draws the state of each.
	 */
	public static boolean lightsCheck = false;
	public static boolean selVibrate = true;
	/**
	 * Cleared by keyPressed when it leaves the logo or title and set again by run() once the next
	 * screen is ready, so keys pressed while images load are dropped.
	 */
	public static boolean keysEnabled = true;
	static int menuIndex;
	/**
	 * Shared by run() and keyPressed; run() forces it to STATE_LOGO again when it starts.
	 */
	public static int gameState = STATE_LOGO;
	/**
	 * Current STEP_ value while gameState is STATE_PLAY; run() switches on it once per tick.
	 */
	public static int stageState;

	public static Image imgLogo, imgBack, imgBall, imgBasket, imgLetters, imgMountain, imgCannon, imgGunport, imgPlane, imgStatus, imgInject1, imgInject2, imgEnding, imgMenu, imgBar, imgStage, imgGreatFire, imgTitle;

	/**
	 * Off-screen image one frame wide and a full screen high; every screen is drawn into it
	 * through gp, and paint copies it to the display.
	 */
	Image swap;
	/**
	 * Snapshot of the scenery below the status bar, copied from swap at a -TOP_METR offset; each
	 * play tick draws it back into swap at TOP_METR to erase the previous sprites.
	 */
	Image backdrop;
	Graphics gp;
	Graphics gsBg;

	/**
	 * Set on the first falling tick that would reach the target's height, whether or not the ball
	 * lies inside the catch window, so the catch test runs once per shot.
	 */
	public static boolean ballHit = false;
	/**
	 * True once the last basket has been reached; from then a shot ends either in STEP_FINAL_HIT
	 * or, if it falls back to the carrier, in STEP_FINAL_MISS.
	 */
	public static boolean finalStage;
	/**
	 * Picks which of the two STEP_ENDING animations plays.
	 */
	public static boolean missionSuccess;
	/**
	 * Number of 14-pixel text lines that fit on the screen, used as the window size when the
	 * ending text scrolls.
	 */
	public static int MAX_LINES;

	// carrier basket
	public static int carrierX, carrierY, ceilTargetY, carrierSpeedX, carrierSpeedY, carrierLeft, carrierRight, carrierBaseY;
	// target basket
	public static int targetBaseY, chargeActY, targetX, targetY, targetSpeedX, targetSpeedY, targetLeft, targetRight;
	/**
	 * When set, the basket also reverses its vertical direction as it passes the frame centre, so
	 * its path bends there instead of keeping one slope between its bounds.
	 */
	public static boolean carrierBounce, targetBounce;
	// basket after the target
	public static int nextX, nextY, nextHeightStep, nextSpeedY;
	/**
	 * World-unit shift applied during STEP_SCROLL; the save* fields hold the positions from before
	 * the scroll, so each scroll tick places everything from them instead of adding up shifts.
	 */
	public static int scrollShift;
	public static int saveScrollVal, saveFlyPosY, saveCarrierY, saveTargetY, saveNextY;
	// flying ball
	public static int flyPosX, flyPosY, flyVY, flyFrame;
	/**
	 * Height of the current target above BOTTOM_Y before its slope offset, read from the target's
	 * map entry; STEP_SCROLL shifts everything down by exactly this amount.
	 */
	public static int heightStep;
	/**
	 * Tick counter shared by every step and by STATE_ENDING; STEP_SCROLL starts it at -1 and
	 * STEP_ENDING at -10 to lay out their timelines.
	 */
	public static int stepCount;
	/**
	 * Index of the carrier in the stage's mapList row; it runs from 0 to maxLevel, and the score
	 * shown is level * 5.
	 */
	public static int level = 0;
	/**
	 * Screen pixels scrolled so far; two copies of imgBack drawn at scrollVal % backHeight and one
	 * backHeight above it tile the background.
	 */
	public static int scrollVal = 0;
	public static int stage;
	/**
	 * Balls left, carried across stages and reset only by gameInit. A loss at 0 takes it to -1 and
	 * ends the game, so 20 balls allow 21 losses.
	 */
	public static int ammo;
	/**
	 * Ticks left for the current shot, starting at 150; the status bar shows totalTimer / 10, so
	 * 15 down to 0, and going below zero loses the ball.
	 */
	public static int totalTimer;
	/**
	 * Starting vertical speed of a shot in world units per tick; with the gravity of 4 per tick in
	 * STEP_FLY the ball rises 20 + 16 + 12 + 8 + 4 = 60 units before it falls.
	 */
	public static final int SHOT_SPEED = -20;
	public static final int ROLL_STEP = 4;
	/**
	 * World units that map onto BG_METR screen pixels, half the play frame; a screen y is always
	 * TOP_METR + y * BG_METR / METR_SCALE.
	 */
	public static final int METR_SCALE = 52;
	public static int BOTTOM_Y;
	public static int BG_METR;
	/**
	 * Half of it, 7 by integer division, is subtracted to centre a basket on its map x position,
	 * and the full width limits movement at the right bound.
	 */
	public static int BASKET_WIDTH = 15;
	/**
	 * Height of the status bar drawn by initPlay; the play area starts below it.
	 */
	public static int TOP_METR;
	public static int screenWidth;
	public static int screenHeight;
	public static int GAME_FRAME_WIDTH;
	public static int GAME_FRAME_HEIGHT;
	/**
	 * Last carrier index: at maxLevel - 1 the target is drawn as imgGunport, at maxLevel the
	 * carrier is the gunport and the target imgPlane. With 22 entries per mapList row, loadShot's
	 * level + 1 and computeNextTarget's level + 2 stay within index 21.
	 */
	public static int maxLevel = 20;
	/**
	 * Pixel heights of imgBack and imgMountain, used to tile and anchor them.
	 */
	public static int backHeight = 123;
	public static int mountainHeight = 34;
	/**
	 * Offsets of the up to five bursts drawn around the impact point in the ending animation, one
	 * more each tick.
	 */
	public static int[][] burstOffsets = {{5, -25}, {-35, -35}, {35, -30}, {-20, -28}, {20, -28}};
	/**
	 * One set of mission lines per stage; stage runs from 0 to 2, matching nextStage.
	 */
	public static String[][] missionTargets = {{" -TARGET:", "     Armored", "        Troop"}, {" -TARGET:", "     Air-Force", "         Base"}, {" -LAST TARGET:", "  Presidential", "      Mansion"}};
	int[] melodyLost = {1568, 200, 1397, 200, 1568, 200, 1760, 200, 1319, 200, 1397, 100, 1175, 500, 1568, 200, 1397, 200, 1568, 200, 1760, 200, 2093, 200, 1976, 200, 1760, 200, 1976,
	                    600};
	int[] melodyDown = {523, 100, 622, 100, 784, 100, 1047, 200, 784, 100, 1047, 200};
	int[] melodyUp = {1568, 100, 1760, 100, 1976, 100};
	int[] melodyVoice = {784, 100, 698, 100, 659, 100, 587, 100, 523, 100, 494, 100};
	public static String[] infoText = {"The Goal of game", "is to lift up", "Cannon balls to", "the Main Cannon,", "using moving", "baskets.", "SHOOT-OK key"};
	/**
	 * Scrolled by the STATE_ENDING branch of run(), which assumes exactly eight lines.
	 */
	public static String[] endingText = {"The enemy Striked", "his Flag!!", "Finally We escaped", "from pressure of", "the enemy,and", "Winned the Peace!!", "", "    - THE END -"};

	//
	// map data, one entry per basket:
	// bits 25-28 left bound, bits 21-24 right bound (quarters of the frame width),
	// bits 14-20 height step, bits 10-13 x position (eighths of the frame width),
	// bits 6-9 horizontal speed + 8, bits 2-5 vertical speed + 8, bits 0-1 bounce at the centre
	public static final int[][] mapList = {{9245216, 9248160, 9242400, 9247264, 9247264, 9248032, 9242272, 9248032, 9243168, 9243168, 9242400, 9241376, 9242272, 9248032, 42802592, 9247264,
	                                        9247264, 9247904, 9247264, 9242400, 9245216, 13436576},
	                                       {9245216, 9248032, 9242528, 9248164, 5048096, 7144736, 9243168, 9247904, 9248160, 9242404, 9243168, 9243168, 9242396, 9248032, 76356896, 9247904,
	                                        9242396, 9247264, 9242404, 9248164, 9245216, 13436576},
	                                       {9245216, 9241888, 9248036, 9248032, 5048224, 9242396, 9247264, 9242528, 9248160, 9242396, 9241372, 9247264, 9242397, 9248032, 40703264,
	                                        9248028, 9242400, 9242405, 40703392, 9242532, 9245216, 13436576}};

	boolean running = true;
	NotePlayerThread notePlayer;
	SoundPlayer soundPlayer;
	/**
	 * Four times the vertical offset from the base y: each tick adds |speedX| * speedY and y
	 * becomes base + drift / 4, so a basket moves speedY / 4 units vertically per pixel of
	 * horizontal travel.
	 */
	int carrierDrift;
	int targetDrift;

	public CannonCanvas() {
		screenWidth = getWidth();
		screenHeight = getHeight();

		TOP_METR = 20;
		GAME_FRAME_WIDTH = Math.min(screenWidth, 120);
		GAME_FRAME_HEIGHT = screenHeight - TOP_METR;
		BG_METR = GAME_FRAME_HEIGHT / 2;
		// With a 128 x 128 screen: frame 120 x 108, BG_METR 54, BOTTOM_Y = 98 * 3 * 52 / 216 = 70,
		// which lands at screen y 20 + 70 * 54 / 52 = 92.
		BOTTOM_Y = (GAME_FRAME_HEIGHT - 10) * 3 * METR_SCALE / (4 * BG_METR);
		// With a 128-pixel screen MENU_ROW_HEIGHT is 22, the first entry row starts at 29, and
		// MAX_LINES is 118 / 14 = 8.
		MENU_ROW_HEIGHT = (screenHeight - 14) / 5;
		menuTop = 7 + MENU_ROW_HEIGHT;
		MAX_LINES = (screenHeight - 10) / 14;

		// The buffers must exist before show(), handleMenu or run() draw into gp.
		swap = Image.createImage(GAME_FRAME_WIDTH, screenHeight);
		gp = swap.getGraphics();
		backdrop = Image.createImage(GAME_FRAME_WIDTH, GAME_FRAME_HEIGHT);
		gsBg = backdrop.getGraphics();

		notePlayer = new NotePlayerThread(this);
		notePlayer.start();
		soundPlayer = new SoundPlayer();
		// The game thread is started last, after the buffers and players it uses exist.
		new Thread(this).start();
	}

	//GAME INIT
	public void gameInit() {
		// Starts a new game from stage 0 with 20 balls; level, timer and scroll are reset
		// separately by resetPlay when a stage begins.
		stage = 0;
		stageState = STEP_LOAD;
		ammo = 20;
	}

	//SHOW
	public void show() {
		// Only the title and the menu need work here; the menu case also moves the highlight back
		// to the first entry.
		switch (gameState) {
			case STATE_TITLE:
				repaint();
				break;
			case STATE_MENU:
				menuIndex = 0;
				initMenu();
				repaint();
				break;
			default:
				break;

		}

	}

	//INITMENU
	private void initMenu() {
		// Redraws the whole menu on each call: background, heading strip, the highlight bar behind
		// the row of menuIndex, then the four entries over it.
		GraphicsUtil.fillRect(gp, 5, 5, (GAME_FRAME_WIDTH - 10), screenHeight - 10, GraphicsUtil.rgb(255, 192, 0));

		GraphicsUtil.drawClippedImage(gp, imgMenu, 5, 7 + (MENU_ROW_HEIGHT - 16) / 2, 110, 16, 0, 52);
		GraphicsUtil.drawClippedImage(gp, imgMenu, 5, menuTop + menuIndex * MENU_ROW_HEIGHT + (MENU_ROW_HEIGHT - 16) / 2, 110, 16, 0, 68);
		for (int i = 0; i < 4; i++) {
			// Each entry's clip width is the low byte of its menuEntries value and its source row
			// is bits 10-17, so 2 * 1024 + 40 would draw a 40-pixel-wide clip from row 2.
			GraphicsUtil.drawClippedImage(gp, imgMenu, 17, menuTop + i * MENU_ROW_HEIGHT + (MENU_ROW_HEIGHT - 16) / 2 + 1, (menuEntries[i] & 0xff), 13, 0, (menuEntries[i] >> 10) & 0xff);
		}

		// Rows 2 and 3 get an indicator right of the entry: a 15-pixel clip from x 48 when the
		// option is on, a 13-pixel clip from x 66 when off, shifted one pixel to stay aligned.
		if (lightsCheck) {
			GraphicsUtil.drawClippedImage(gp, imgMenu, 59, menuTop + 2 * MENU_ROW_HEIGHT + (MENU_ROW_HEIGHT - 16) / 2 + 1, 15, 10, 48, 39);
		} else {
			GraphicsUtil.drawClippedImage(gp, imgMenu, 60, menuTop + 2 * MENU_ROW_HEIGHT + (MENU_ROW_HEIGHT - 16) / 2 + 1, 13, 10, 66, 39);
		}

		if (selVibrate) {
			GraphicsUtil.drawClippedImage(gp, imgMenu, 55, menuTop + 3 * MENU_ROW_HEIGHT + (MENU_ROW_HEIGHT - 16) / 2 + 1, 15, 10, 48, 39);
		} else {
			GraphicsUtil.drawClippedImage(gp, imgMenu, 56, menuTop + 3 * MENU_ROW_HEIGHT + (MENU_ROW_HEIGHT - 16) / 2 + 1, 13, 10, 66, 39);
		}
	}

	//INITINFO
	private void initInfo() {
		GraphicsUtil.fillRect(gp, 5, 5, (GAME_FRAME_WIDTH - 10), screenHeight - 10, GraphicsUtil.rgb(255, 192, 0));
		// Line spacing grows with the screen: 12 pixels at a 106-pixel screen plus one for each
		// further 10 pixels.
		int textHeight = 12 + (screenHeight - 106) / 10;
		// The small font is used only on this screen; the old font is restored so later drawText
		// calls keep their size.
		Font old = gp.getFont();
		gp.setFont(Font.getFont(old.getFace(), old.getStyle(), Font.SIZE_SMALL));
		GraphicsUtil.drawText(gp, (GAME_FRAME_WIDTH - gp.getFont().stringWidth("<GAME INFO>")) / 2, 6 + (screenHeight - 106) / 10, "<GAME INFO>");
		for (int i = 0; i < infoText.length; i++)
			GraphicsUtil.drawText(gp, 9, 7 + (screenHeight - 106) / 10 + textHeight * (i + 1), infoText[i]);
		gp.setFont(old);
	}

	//INITSTAGE
	private void initStage() {
		// Centres a 103-pixel mission box vertically; on a 128-pixel screen TOP_Y is 12.
		int TOP_Y = (screenHeight - 103) / 2;

		GraphicsUtil.clearScreen(gp);
		drawFrame(0, TOP_Y, 120, 103);
		notePlayer.play(melodyVoice);
		GraphicsUtil.drawClippedImage(gp, imgMenu, 5, TOP_Y + 7, 110, 16, 0, 68);
		// Stage label: one 9-pixel clip per stage at x 9 * stage, so stages 0 to 2 use x 0, 9 and
		// 18.
		GraphicsUtil.drawClippedImage(gp, imgStage, 22, TOP_Y + 8, 9, 12, 9 * stage, 0);
		GraphicsUtil.drawClippedImage(gp, imgStage, 34, TOP_Y + 8, 62, 12, 27, 0);

		GraphicsUtil.drawText(gp, (GAME_FRAME_WIDTH - gp.getFont().stringWidth("*MISSION*")) / 2, TOP_Y + 25, "*MISSION*");
		for (int i = 0; i < missionTargets[stage].length; i++)
			GraphicsUtil.drawText(gp, 7, TOP_Y + 39 + 14 * i, missionTargets[stage][i]);

		GraphicsUtil.drawText(gp, 7, TOP_Y + 82, " -BOMB:");
		// The stage's ball icon, the same imgBall row the play screen uses.
		GraphicsUtil.drawClippedImage(gp, imgBall, 67, TOP_Y + 81, 15, 15, 0, 15 * stage);
	}

	// the horizontal origin is always the left edge; only y is used
	private void drawFrame(int x, int y, int width, int height) {
		GraphicsUtil.fillRect(gp, 2, y + 2, width - 4, height - 4, GraphicsUtil.rgb(255, 192, 0));
		GraphicsUtil.drawLine(gp, 4, y + 0, 4, y + height, GraphicsUtil.rgb(128, 0, 0));
		GraphicsUtil.drawLine(gp, 0, y + 4, width, y + 4, GraphicsUtil.rgb(128, 0, 0));
		GraphicsUtil.drawLine(gp, 0, y + height - 5, width, y + height - 5, GraphicsUtil.rgb(128, 0, 0));
		GraphicsUtil.drawLine(gp, width - 5, y + 0, width - 5, y + height, GraphicsUtil.rgb(128, 0, 0));
		GraphicsUtil.fillRect(gp, 2, y + 0, 2, height, GraphicsUtil.rgb(255, 192, 0));
		GraphicsUtil.fillRect(gp, 0, y + 2, width, 2, GraphicsUtil.rgb(255, 192, 0));
		GraphicsUtil.fillRect(gp, width - 4, y + 0, 2, height, GraphicsUtil.rgb(255, 192, 0));
		GraphicsUtil.fillRect(gp, 0, y + height - 4, width, 2, GraphicsUtil.rgb(255, 192, 0));
	}

	/**
	 * Rebuilds the scenery in swap and copies it into backdrop before any basket is drawn, so
	 * backdrop holds scenery only.
	 */
	public void startPlay() {
		resetPlay();
		GraphicsUtil.fillRect(gp, 0, 0, GAME_FRAME_WIDTH, screenHeight, 8438015);
		GraphicsUtil.drawImage(gp, 0, screenHeight - mountainHeight, imgMountain);
		GraphicsUtil.drawImage(gp, 0, TOP_METR + scrollVal % backHeight - backHeight, imgBack);
		GraphicsUtil.drawImage(gp, 0, TOP_METR + scrollVal % backHeight, imgBack);
		GraphicsUtil.drawImage(gsBg, 0, -TOP_METR, swap);
		initPlay();
		loadShot();
		repaint();
		// Set after loadShot; run() starts the loading animation on its next tick.
		stageState = STEP_LOAD;
	}

	/**
	 * Per-stage reset; stage and ammo are left alone so they carry over between stages.
	 */
	public void resetPlay() {
		totalTimer = 150;
		scrollVal = 0;
		level = 0;
		finalStage = false;
	}

	/**
	 * Status bar in the top 20 pixels: ammo box at x 1-29, score box at 31-87, timer box at
	 * 88-119, with labels from imgStatus, then the three values.
	 */
	public void initPlay() {
		GraphicsUtil.drawRect(gp, 0, 0, 120, 20, GraphicsUtil.rgb(128, 0, 0));

		GraphicsUtil.fillRect(gp, 1, 1, 118, 18, GraphicsUtil.rgb(255, 192, 0));

		GraphicsUtil.drawLine(gp, 30, 1, 30, 18, GraphicsUtil.rgb(128, 0, 0));
		GraphicsUtil.drawLine(gp, 87, 1, 87, 18, GraphicsUtil.rgb(128, 0, 0));

		GraphicsUtil.drawRect(gp, 1, 1, 29, 18, GraphicsUtil.rgb(255, 128, 0));
		GraphicsUtil.drawRect(gp, 31, 1, 56, 18, GraphicsUtil.rgb(255, 128, 0));
		GraphicsUtil.drawRect(gp, 88, 1, 31, 18, GraphicsUtil.rgb(255, 128, 0));

		GraphicsUtil.drawClippedImage(gp, imgStatus, 54, 2, 9, 8, 0, 8);
		GraphicsUtil.drawClippedImage(gp, imgStatus, 48, 10, 35, 8, 0, 0);

		GraphicsUtil.drawClippedImage(gp, imgStatus, 91, 2, 25, 8, 9, 8);

		drawAmmo();
		drawTimer(totalTimer / 10);
		drawScore();
	}

	public void drawAmmo() {

		GraphicsUtil.fillRect(gp, 2, 2, 27, 16, GraphicsUtil.rgb(255, 192, 0));
		// up to eight balls are drawn one by one, more as a number
		if (ammo <= 8) {
			// Two rows of four, 7 pixels apart; zero balls leaves the box empty.
			for (int i = 0; i < ammo; i++)
				GraphicsUtil.drawClippedImage(gp, imgLetters, 2 + 7 * (i % 4), 3 + 7 * (i / 4), 6, 7, 66, 12);
			return;
		}

		// Above eight: a ball icon, a second clip and two 7-pixel digits from row 0 of imgLetters,
		// digit d at x 7 * d. Ammo can reach at most 20 + 3 + 7 = 30, so two digits suffice.
		GraphicsUtil.drawClippedImage(gp, imgLetters, 2, 7, 6, 7, 66, 12);
		GraphicsUtil.drawClippedImage(gp, imgLetters, 9, 7, 5, 7, 66, 21);

		GraphicsUtil.drawClippedImage(gp, imgLetters, 15, 6, 7, 8, 7 * (ammo / 10), 0);
		GraphicsUtil.drawClippedImage(gp, imgLetters, 22, 6, 7, 8, 7 * (ammo % 10), 0);
	}

	/**
	 * Two digits; callers pass totalTimer / 10, which stays within 0 to 15.
	 */
	public void drawTimer(int seconds) {
		GraphicsUtil.fillRect(gp, 101, 10, 18, 8, GraphicsUtil.rgb(255, 192, 0));

		GraphicsUtil.drawClippedImage(gp, imgLetters, 101, 10, 7, 8, 7 * (seconds / 10), 0);
		GraphicsUtil.drawClippedImage(gp, imgLetters, 109, 10, 7, 8, 7 * (seconds % 10), 0);
	}

	public void drawScore() {
		// At most 100, at level 20; leading zeros are blanked, so level 1 shows a single 5 at x 46
		// and level 20 shows 1, 0, 0.
		int score = level * 5;
		int higherDigit = 0;

		int digit = score / 100;
		GraphicsUtil.fillRect(gp, 33, 2, 20, 8, GraphicsUtil.rgb(255, 192, 0));
		if (digit != 0) {
			GraphicsUtil.drawClippedImage(gp, imgLetters, 33, 2, 7, 8, 7 * digit, 0);
			higherDigit = 1;
		}

		digit = (score % 100) / 10;
		// The tens digit is kept when a hundreds digit was drawn, so 100 keeps its middle zero.
		if (digit != 0 || higherDigit == 1) {
			GraphicsUtil.drawClippedImage(gp, imgLetters, 33 + 6, 2, 7, 8, 7 * digit, 0);
		}

		digit = score % 10;
		GraphicsUtil.drawClippedImage(gp, imgLetters, 33 + 13, 2, 7, 8, 7 * digit, 0);
	}

	public void loadShot() {
		// After level 0 the carrier is the previous target, keeping its current position, speeds
		// and bounds; only the first carrier is read from the map and placed at BOTTOM_Y.
		if (level > 0) {
			// the last target becomes the new carrier
			carrierX = targetX;
			carrierY = targetY;
			carrierSpeedX = targetSpeedX;
			carrierLeft = targetLeft;
			carrierRight = targetRight;
			carrierSpeedY = targetSpeedY;
			carrierBaseY = carrierY;
			carrierBounce = targetBounce;
		} else {
			// Map x is in eighths of the frame: with a 120-pixel frame a field of 4 gives 120 * 4
			// / 8 - 7 = 53, the centred x. Bounds are in quarters, so 0 and 4 span the whole
			// width.
			carrierX = GAME_FRAME_WIDTH * ((mapList[stage][level] >> 10) & 0x0f) / 8 - BASKET_WIDTH / 2;
			carrierY = BOTTOM_Y;
			carrierBaseY = carrierY;
			carrierSpeedX = ((mapList[stage][level] >> 6) & 0x0f) - 8;
			carrierSpeedY = ((mapList[stage][level] >> 2) & 0x0f) - 8;
			carrierLeft = GAME_FRAME_WIDTH * ((mapList[stage][level] >> 25) & 0x0f) / 4;
			carrierRight = GAME_FRAME_WIDTH * ((mapList[stage][level] >> 21) & 0x0f) / 4;
			carrierBounce = (mapList[stage][level] & 3) == 1;
		}
		// Speed fields are stored plus 8, so a field of 8 means no motion and 6 means -2.
		targetSpeedX = ((mapList[stage][level + 1] >> 6) & 0x0f) - 8;
		targetSpeedY = ((mapList[stage][level + 1] >> 2) & 0x0f) - 8;
		targetX = GAME_FRAME_WIDTH * ((mapList[stage][level + 1] >> 10) & 0x0f) / 8 - BASKET_WIDTH / 2;
		heightStep = (mapList[stage][level + 1] >> 14) & 0x7f;

		// A field of 0 gives x = -7, which marks a target stacked on the carrier: it takes the
		// carrier's x and speeds so both move together. When level > 0, targetY still equals the
		// carrierY just copied from it, so the target lands heightStep above.
		if (targetX < 0) {
			// target sits right above the carrier and moves with it
			targetX = carrierX;
			targetSpeedY = carrierSpeedY;
			targetSpeedX = carrierSpeedX;
			targetY -= heightStep;
		} else {
			// The base y is offset by the distance from the centre times targetSpeedY / 4, the
			// same slope per pixel that targetDrift applies in run().
			targetY = BOTTOM_Y - heightStep - Math.abs(GAME_FRAME_WIDTH / 2 - targetX) * targetSpeedY / 4;
		}
		targetBaseY = targetY;

		targetLeft = GAME_FRAME_WIDTH * ((mapList[stage][level + 1] >> 25) & 0x0f) / 4;
		targetRight = GAME_FRAME_WIDTH * ((mapList[stage][level + 1] >> 21) & 0x0f) / 4;
		targetBounce = (mapList[stage][level + 1] & 3) == 1;
	}

	public void computeNextTarget() {

		// Places the basket after the target so STEP_SCROLL can draw it scrolling in: one more
		// height step above, stacked or sloped by the same rule as loadShot, with no bounds or
		// horizontal speed.
		nextSpeedY = ((mapList[stage][level + 2] >> 2) & 0x0f) - 8;
		nextX = GAME_FRAME_WIDTH * ((mapList[stage][level + 2] >> 10) & 0x0f) / 8 - BASKET_WIDTH / 2;
		nextHeightStep = (mapList[stage][level + 2] >> 14) & 0x7f;
		if (nextX < 0) {
			nextX = targetX;
			nextSpeedY = targetSpeedY;
			nextY = targetY - nextHeightStep;
		} else {
			nextY = BOTTOM_Y - nextHeightStep - heightStep - Math.abs(GAME_FRAME_WIDTH / 2 - nextX) * nextSpeedY / 4;
		}

	}

	//HANDLEMENU
	private void handleMenu(int key) {
		// key is a zero-based entry index, from a number key or from menuIndex.
		switch (key) {
			case 0:
				gameState = STATE_MISSION;
				initStage();
				repaint();
				break;
			case 1:
				gameState = STATE_INFO;
				initInfo();
				break;
			case 2:
				lightsCheck = !lightsCheck;
				if (lightsCheck) {
					// Light 0 is set to full or to off to match the toggle.
					DeviceControl.setLights(0, 100);
				} else {
					DeviceControl.setLights(0, 0);
				}
				initMenu();
				repaint();
				break;
			case 3:
				selVibrate = !selVibrate;
				initMenu();
				repaint();
				break;
			default:
				break;
		}
	}

	public void paint(Graphics g) {
		// The logo and title images are loaded on each repaint of those screens and released right
		// after drawing; every other state shows swap centred horizontally.
		if (gameState == STATE_LOGO) {
			try {
				imgLogo = Image.createImage("/logo.png");
			} catch (Exception e) {}
			GraphicsUtil.fillRect(g, 0, 0, screenWidth, screenHeight, GraphicsUtil.COLOR_BLACK);
			GraphicsUtil.drawImage(g, (screenWidth - imgLogo.getWidth()) / 2, (screenHeight - imgLogo.getHeight()) / 2, imgLogo);
			imgLogo = null;
			System.gc();
		} else if (gameState == STATE_TITLE) {
			GraphicsUtil.fillRect(g, 0, 0, screenWidth, screenHeight, GraphicsUtil.COLOR_BACKGROUND);
			try {
				imgTitle = Image.createImage("/title_e.png");
			} catch (Exception e) {}
			GraphicsUtil.drawImage(g, (screenWidth - GAME_FRAME_WIDTH) / 2, (screenHeight - 110) / 2, imgTitle);
			imgTitle = null;
			System.gc();
		} else {
			GraphicsUtil.drawImage(g, (screenWidth - GAME_FRAME_WIDTH) / 2, 0, swap);
		}
	}

	//KEY PRESS
	public void keyPressed(int keyCode) {
		// Keys are ignored while run() switches screens or loads images.
		if (!keysEnabled)
			return;
		//COVER
		if (gameState == STATE_LOGO) {
			// Leaving the logo early ends run()'s wait of up to ten 200 ms pauses.
			keysEnabled = false;
			gameState = STATE_TITLE;
			show();
		} else if (gameState == STATE_TITLE) {
			// Leaving the title only changes the state; run() then loads the images and draws the
			// menu itself, since initMenu needs imgMenu.
			keysEnabled = false;
			gameState = STATE_MENU;
		}
		//MENU
		else if (gameState == STATE_MENU) {
			int menuSize = menuEntries.length;
			// number keys 1-4 pick a menu entry directly
			if (keyCode >= KEY_NUM1 && keyCode <= KEY_NUM4)
				handleMenu(keyCode - KEY_NUM1);
			// Number keys match no case here; select keys act on the highlighted entry, and up and
			// down wrap around the four entries.
			switch (keyCode) {
				case KEY_IDOL:
				case KEY_SOFT2:
				case KEY_SOFT1:
					handleMenu(menuIndex);
					break;

				case KEY_DOWN:
					if (menuIndex == menuSize - 1) {
						menuIndex = 0;
					} else {
						menuIndex++;
					}
					initMenu();
					break;
				case KEY_UP:
					if (menuIndex == 0) {
						menuIndex = menuSize - 1;
					} else {
						menuIndex--;
					}
					initMenu();
					break;
				default:
					break;
			}
			// Repaints after every key so a menu redraw or the mission screen from handleMenu
			// appears.
			repaint();
		} else if (gameState == STATE_INFO) {
			gameState = STATE_MENU;
			show();
		}

		else if (gameState == STATE_MISSION) {
			// Any key on the mission screen builds the play screen and enters play at STEP_LOAD.
			startPlay();
			gameState = STATE_PLAY;

		} else if (gameState == STATE_PLAY) {
			// Shots are accepted only while the ball rests in the carrier.
			if (stageState == STEP_READY)
				beginShot();
		} else if (gameState == STATE_ENDING) {
			// stepCount turns positive only after the ending text has scrolled, so keys during the
			// scroll are ignored.
			if (stepCount > 0) {
				gameInit();
				gameState = STATE_MENU;
				stepCount = 0;
				GraphicsUtil.clearScreen(gp);
				drawFrame(0, 0, 120, screenHeight);
				show();
			}
		}

	}

	public void keyReleased(int keyCode) {
	}

	// draws both baskets with the ball resting in the carrier
	public void drawBallInCarrier() {
		// The three draw helpers differ only in where the ball is drawn; each picks sprites by
		// level: plain baskets below maxLevel - 1, a gunport target at maxLevel - 1, a gunport
		// carrier and plane target at maxLevel.
		int carrierScreenY = TOP_METR + carrierY * BG_METR / METR_SCALE;

		if (level == maxLevel - 1) {
			GraphicsUtil.drawClippedImage(gp, imgBall, carrierX, carrierScreenY, 15, 15, 0, 15 * stage);
			GraphicsUtil.drawImage(gp, carrierX, carrierScreenY, imgBasket);
			GraphicsUtil.drawImage(gp, targetX - 2, (TOP_METR + targetY * BG_METR / METR_SCALE), imgGunport);
		}

		else if (level == maxLevel) {
			GraphicsUtil.drawImage(gp, carrierX - 2, carrierScreenY, imgGunport);
			GraphicsUtil.drawClippedImage(gp, imgInject1, carrierX - 2 + 5, carrierScreenY, 10, 8, 10 * stage, 0);

			GraphicsUtil.drawImage(gp, targetX - 15, (TOP_METR + targetY * BG_METR / METR_SCALE), imgPlane);
		} else {
			GraphicsUtil.drawClippedImage(gp, imgBall, carrierX, carrierScreenY, 15, 15, 0, 15 * stage);
			GraphicsUtil.drawImage(gp, carrierX, carrierScreenY, imgBasket);
			GraphicsUtil.drawImage(gp, targetX, (TOP_METR + targetY * BG_METR / METR_SCALE), imgBasket);
		}
	}

	// draws both baskets with the ball caught in the target
	public void drawBallInTarget() {
		int carrierScreenY = TOP_METR + carrierY * BG_METR / METR_SCALE;

		if (level == maxLevel - 1) {
			GraphicsUtil.drawImage(gp, carrierX, carrierScreenY, imgBasket);
			GraphicsUtil.drawImage(gp, targetX - 2, (TOP_METR + targetY * BG_METR / METR_SCALE), imgGunport);
			// At maxLevel - 1 the caught ball is shown as a stage-specific imgInject1 clip instead
			// of a ball.
			GraphicsUtil.drawClippedImage(gp, imgInject1, targetX - 2 + 5, (TOP_METR + targetY * BG_METR / METR_SCALE), 10, 8, 10 * stage, 0);
		}

		else if (level == maxLevel) {
			GraphicsUtil.drawImage(gp, carrierX - 2, carrierScreenY, imgGunport);
			GraphicsUtil.drawImage(gp, targetX - 15, (TOP_METR + targetY * BG_METR / METR_SCALE), imgPlane);
			GraphicsUtil.drawClippedImage(gp, imgInject2, targetX - 15 + 17, (TOP_METR + targetY * BG_METR / METR_SCALE), 12, 9, 12 * stage, 0);
		} else {
			GraphicsUtil.drawClippedImage(gp, imgBall, targetX, (TOP_METR + targetY * BG_METR / METR_SCALE), 15, 15, 0, 15 * stage);
			GraphicsUtil.drawImage(gp, carrierX, carrierScreenY, imgBasket);
			GraphicsUtil.drawImage(gp, targetX, (TOP_METR + targetY * BG_METR / METR_SCALE), imgBasket);
		}
	}

	// draws both baskets empty and the ball in flight
	public void drawBallInFlight() {
		int carrierScreenY = TOP_METR + carrierY * BG_METR / METR_SCALE;

		if (level == maxLevel - 1) {
			GraphicsUtil.drawImage(gp, carrierX, carrierScreenY, imgBasket);
			GraphicsUtil.drawImage(gp, targetX - 2, (TOP_METR + targetY * BG_METR / METR_SCALE), imgGunport);
		}

		else if (level == maxLevel) {
			GraphicsUtil.drawImage(gp, carrierX - 2, carrierScreenY, imgGunport);
			GraphicsUtil.drawImage(gp, targetX - 15, (TOP_METR + targetY * BG_METR / METR_SCALE), imgPlane);
		} else {
			GraphicsUtil.drawImage(gp, carrierX, carrierScreenY, imgBasket);
			GraphicsUtil.drawImage(gp, targetX, (TOP_METR + targetY * BG_METR / METR_SCALE), imgBasket);
		}
		// flyFrame picks one of five 15-pixel columns and stage picks the imgBall row.
		GraphicsUtil.drawClippedImage(gp, imgBall, flyPosX, TOP_METR + flyPosY * BG_METR / METR_SCALE, 15, 15, 15 * flyFrame, 15 * stage);

	}

	public void drawBackdrop() {
		// Scenery for the stage ending: background colour with imgBack fixed 50 pixels above the
		// bottom instead of scrolled.
		GraphicsUtil.fillRect(gp, 0, 0, GAME_FRAME_WIDTH, screenHeight, 8438015);

		GraphicsUtil.drawImage(gp, 0, screenHeight - backHeight - 50, imgBack);
	}

	public void nextStage() {
		// stepCount is left at 0, which the STATE_ENDING branch of run() needs before it scrolls
		// the final text after stage 2.
		stepCount = 0;
		if (stage < 2) {
			stage++;
			gameState = STATE_MISSION;
			initStage();
		} else {
			gameState = STATE_ENDING;
		}
	}

	public void pause(int millSeconds) {
		// An interruption is ignored, which can only make the pause shorter.
		try {
			Thread.sleep(millSeconds);
		} catch (Exception e) {
		}
	}

	public void beginShot() {
		// Only sets fields from the event thread; the game thread starts the flight on its next
		// tick.
		stageState = STEP_SHOOT;
		stepCount = 0;
		flyVY = SHOT_SPEED;
		ballHit = false;
	}

	public void run() {
		int i = 0;
		gameState = STATE_LOGO;
		repaint();
		// Shows the logo for at most ten 200 ms pauses, or until a key moves the state on.
		while (running && gameState == STATE_LOGO && i < 10) {
			pause(200);
			i++;
		}

		gameState = STATE_TITLE;
		show();
		keysEnabled = true;
		while (running && gameState == STATE_TITLE) {
			pause(200);
		}
		pause(400);
		try {
			// A failed load is ignored and leaves that image null.
			imgGreatFire = Image.createImage("/greatfire.png");
			System.gc();
			imgBack = Image.createImage("/back.png");
			imgMenu = Image.createImage("/menu_e2.png");
			imgMountain = Image.createImage("/mountain.png");
			imgStage = Image.createImage("/stage.png");
			imgBall = Image.createImage("/ball.png");
			imgBasket = Image.createImage("/basket.png");
			imgLetters = Image.createImage("/letter_e2.png");
			imgCannon = Image.createImage("/cannon.png");
			imgGunport = Image.createImage("/gunport.png");
			imgPlane = Image.createImage("/plane.png");
			imgInject1 = Image.createImage("/inject1.png");
			imgInject2 = Image.createImage("/inject2.png");
			imgStatus = Image.createImage("/status.png");
		} catch (Exception e) {
		}

		// Starts the first game and draws the menu; keys are enabled again only once imgMenu
		// exists.
		gameInit();
		gameState = STATE_MENU;
		GraphicsUtil.clearScreen(gp);
		drawFrame(0, 0, 120, screenHeight);
		show();
		keysEnabled = true;
		while (running) {
			if (gameState == STATE_PLAY) { // playing
				// Every step except scrolling, the pause at the cannon and the ending redraws the
				// backdrop, moves both baskets and counts down the timer.
				if (stageState != STEP_SCROLL && stageState != STEP_AT_CANNON && stageState != STEP_ENDING) {
					GraphicsUtil.drawImage(gp, 0, TOP_METR, backdrop);
					// move the carrier, turning at its bounds or at the centre
					if (carrierX + carrierSpeedX >= carrierLeft && carrierX + carrierSpeedX / 2 <= carrierRight - BASKET_WIDTH) {
						// The centred x is GAME_FRAME_WIDTH / 2 - 7; the vertical flip happens
						// when x equals it or lies less than |speedX| to its right. With a 120
						// frame and speed 3, x of 53, 54 or 55 flips, exactly one tick per pass.
						if (carrierBounce && ((GAME_FRAME_WIDTH / 2 - 7 - carrierX == 0) || ((GAME_FRAME_WIDTH / 2 - 7 - carrierX) < 0 && (GAME_FRAME_WIDTH / 2 - 7 - carrierX + Math.abs(carrierSpeedX)) > 0)))
							carrierSpeedY *= -1;
					} else {
						// Hitting a bound reverses both directions, so the basket retraces its
						// slope.
						carrierSpeedX *= -1;
						carrierSpeedY *= -1;
					}

					// move the target the same way
					if (targetX + targetSpeedX >= targetLeft && targetX + targetSpeedX <= targetRight - BASKET_WIDTH) {
						if (targetBounce && ((GAME_FRAME_WIDTH / 2 - 7 - targetX == 0) || ((GAME_FRAME_WIDTH / 2 - 7 - targetX) < 0 && (GAME_FRAME_WIDTH / 2 - 7 - targetX + Math.abs(targetSpeedX)) > 0)))
							targetSpeedY *= -1;
					} else {
						targetSpeedX *= -1;
						targetSpeedY *= -1;
					}

					// Vertical motion follows horizontal: speedX 2 and speedY -1 add -2 per tick,
					// so y moves up one unit every second tick through the / 4.
					carrierDrift += Math.abs(carrierSpeedX) * carrierSpeedY;
					targetDrift += Math.abs(targetSpeedX) * targetSpeedY;

					carrierX += carrierSpeedX;
					carrierY = carrierBaseY + carrierDrift / 4;

					targetX += targetSpeedX;
					targetY = targetBaseY + targetDrift / 4;

					totalTimer--;
					// The display changes only on every tenth tick.
					if (totalTimer % 10 == 0)
						drawTimer(totalTimer / 10);
					if (totalTimer < 0) {
						totalTimer = 9;
						stageState = STEP_LOST;
						stepCount = 0;
					}
				}
				switch (stageState) {
					case STEP_LOAD: {
						// Tick 1 hides the ball beyond the frame; ticks 2-4 lower it into the
						// carrier from 15 to 9 units above with an overlay clip; tick 5 draws it 6
						// above and readies the shot.
						stepCount++;
						if (stepCount < 2) {
							flyPosX = screenWidth + 5;
							drawBallInFlight();
						} else {
							flyPosX = carrierX;
							flyPosY = carrierY - 12 + (stepCount - 3) * 3;
							flyFrame = 0;
							drawBallInFlight();
							if (stepCount < 5) {
								GraphicsUtil.drawClippedImage(gp, imgLetters, flyPosX - 5, TOP_METR + flyPosY * BG_METR / METR_SCALE - 21, 25, 23, 55, 57);
							}
							if (stepCount >= 5) {
								stepCount = 0;
								flyPosY = carrierY;
								stageState = STEP_READY;
							}
						}
					}
					break;
					case STEP_READY: {
						// The ball follows the carrier while waiting for a key.
						flyPosX = carrierX;

						drawBallInCarrier();
					}
					break;
					case STEP_SHOOT: {
						// One-tick recoil: the carrier is drawn 3 units lower, then restored
						// before the flight starts from its real height.
						carrierY += 3;
						flyPosX = carrierX;
						flyPosY = carrierY;
						flyFrame = 0;
						drawBallInCarrier();
						stageState = STEP_FLY;
						stepCount = 0;
						carrierY -= 3;
						flyPosY = carrierY;
					}
					break;
					case STEP_FLY: {
						// flyPosX is not changed in flight, so the ball goes straight up from
						// where the carrier fired while the target keeps moving.
						flyPosY += flyVY;
						flyVY += 4;
						flyFrame++;
						if (flyFrame > 4)
							flyFrame = 0;

						// The ball is caught only if its x is within 5 pixels of targetX, both
						// ends exclusive: targetX 50 catches flyPosX 45 to 55.
						if (!ballHit && flyVY >= 0 && flyPosY + flyVY >= targetY) {
							ballHit = true;
							if (flyPosX > targetX - 6 && flyPosX < targetX + 6) {
								stepCount = 0;
								if (finalStage)
									stageState = STEP_FINAL_HIT;
								else
									stageState = STEP_CAUGHT;
							}
						} else if (finalStage && flyPosY + flyVY >= carrierY) {
							// On the final shot a ball falling back to the carrier's height ends
							// the stage as a miss instead of being lost.
							stepCount = 0;
							stageState = STEP_FINAL_MISS;
						} else if (((flyPosY + flyVY) * BG_METR / METR_SCALE) > GAME_FRAME_HEIGHT) {
							// Otherwise the ball is lost once its next position is below the play
							// frame.
							stepCount = 0;
							stageState = STEP_LOST;
						}

						drawBallInFlight();
					}
					break;
					case STEP_CAUGHT: { // ball caught
						// Four ticks: the target dips 2 units, the phone vibrates if enabled, the
						// target comes back, and on the fourth tick the scroll is set up; the ball
						// stays in the target throughout.
						if (stepCount == 0)
							targetY += 2;
						else if (stepCount == 1 && selVibrate)
							DeviceControl.startVibra(1, 50);
						else if (stepCount == 2)
							targetY -= 2;

						flyPosY = targetY;
						flyPosX = targetX;
						flyFrame = 0;

						stepCount++;
						if (stepCount > 3) {
							notePlayer.play(melodyUp);
							// -1 makes the first scroll tick, at count 0, draw nothing new, so the
							// shift runs on counts 1 to 5.
							stepCount = -1;
							stageState = STEP_SCROLL;

							// The next basket and all current positions are stored so each scroll
							// tick places them from fixed start values.
							computeNextTarget();
							saveScrollVal = scrollVal;
							saveFlyPosY = flyPosY;
							saveCarrierY = carrierY;
							saveTargetY = targetY;
							saveNextY = nextY;
						}
						drawBallInTarget();
					}
					break;
					case STEP_LOST: { // ball lost
						// Four ticks of the loss effect with a vibration on the second; the burst
						// is drawn at the bottom edge when the ball has already left the frame.
						stepCount++;
						if (stepCount == 2 && selVibrate)
							DeviceControl.startVibra(1, 100);

						drawBallInFlight();

						if ((flyPosY * BG_METR / METR_SCALE) > GAME_FRAME_HEIGHT) {
							GraphicsUtil.drawClippedImage(gp, imgMenu, flyPosX - 7, screenHeight - 15, 29, 29, 79, 12);
						} else {
							GraphicsUtil.drawClippedImage(gp, imgMenu, flyPosX - 7, TOP_METR + flyPosY * BG_METR / METR_SCALE - 11, 29, 29, 79, 12);
						}

						// On the fourth tick a ball is spent; below zero the game is over,
						// otherwise the timer resets and a new ball is loaded into the same
						// carrier.
						if (stepCount > 3) {
							notePlayer.play(melodyDown);
							ammo--;

							if (ammo < 0) {
								stepCount = 3;
								flyPosX = screenWidth + 1;

								gameState = STATE_MISS;
							} else {
								stepCount = 0;
								totalTimer = 150;
								drawAmmo();
								drawTimer(totalTimer / 10);
								stageState = STEP_LOAD;
							}
						}
					}
					break;
					case STEP_SCROLL: { // scroll up to the next basket

						stepCount++;

						// Tick 6 moves to the next level: loadShot makes the target the carrier,
						// the scenery is rebuilt at the new scrollVal and copied into backdrop,
						// and stepCount jumps to 7 so the next tick, 8, finishes.
						if (stepCount == 6) {
							level++;
							totalTimer = 150;
							loadShot();

							GraphicsUtil.fillRect(gp, 0, 0, GAME_FRAME_WIDTH, screenHeight, 8438015);
							GraphicsUtil.drawImage(gp, 0, screenHeight - mountainHeight, imgMountain);
							GraphicsUtil.drawImage(gp, 0, TOP_METR + scrollVal % backHeight - backHeight, imgBack);
							GraphicsUtil.drawImage(gp, 0, TOP_METR + scrollVal % backHeight, imgBack);

							initPlay();

							GraphicsUtil.drawImage(gsBg, 0, -TOP_METR, swap);
							drawBallInCarrier();

							stepCount++;
						} else if (stepCount >= 7) {
							stepCount = 0;
							// Drift is cleared because loadShot just made the current y values the
							// new bases; at maxLevel a message is drawn for stages 0 and 1.
							targetDrift = carrierDrift = 0;
							if (level == maxLevel) {
								stageState = STEP_AT_CANNON;
								if (stage < 2) {
									GraphicsUtil.drawClippedImage(gp, imgLetters, (GAME_FRAME_WIDTH - 58) / 2, TOP_METR + (GAME_FRAME_HEIGHT - 32) / 2, 58, 14, 3, 8);
									GraphicsUtil.drawClippedImage(gp, imgLetters, (GAME_FRAME_WIDTH - 64) / 2, TOP_METR + (GAME_FRAME_HEIGHT - 32) / 2 + 18, 64, 14, 0, 22);
								}
							} else
								stageState = STEP_READY;
						} else if (stepCount >= 1) {

							// Counts 1-5 shift everything down by fifths of heightStep: heightStep
							// 52 gives 10, 20, 31, 41, 52; scrollVal moves the same distance in
							// screen pixels.
							scrollShift = stepCount * heightStep / 5;
							scrollVal = saveScrollVal + stepCount * (heightStep * BG_METR / METR_SCALE) / 5;
							flyPosY = saveFlyPosY + scrollShift;
							carrierY = saveCarrierY + scrollShift;
							targetY = saveTargetY + scrollShift;
							nextY = saveNextY + scrollShift;

							GraphicsUtil.fillRect(gp, 0, 0, GAME_FRAME_WIDTH, screenHeight, 8438015);
							GraphicsUtil.drawImage(gp, 0, screenHeight - mountainHeight, imgMountain);
							GraphicsUtil.drawImage(gp, 0, TOP_METR + scrollVal % backHeight - backHeight, imgBack);
							GraphicsUtil.drawImage(gp, 0, TOP_METR + scrollVal % backHeight, imgBack);
							// Map position maxLevel is drawn as the gunport and maxLevel + 1 as
							// the plane, matching the drawBall helpers.
							if (level == maxLevel - 2)
								GraphicsUtil.drawImage(gp, nextX - 2, (TOP_METR + nextY * BG_METR / METR_SCALE), imgGunport);
							else if (level == maxLevel - 1)
								GraphicsUtil.drawImage(gp, nextX - 15, (TOP_METR + nextY * BG_METR / METR_SCALE), imgPlane);
							else
								GraphicsUtil.drawImage(gp, nextX, (TOP_METR + nextY * BG_METR / METR_SCALE), imgBasket);
							drawBallInTarget();
							initPlay();
						}
					}
					break;
					case STEP_AT_CANNON: {
						// Holds the message for seven ticks with the baskets frozen; the next
						// STEP_READY tick redraws backdrop over it, and from now on shots are
						// judged as final.
						stepCount++;
						if (stepCount == 7) {
							finalStage = true;
							stageState = STEP_READY;
						}
					}
					break;
					case STEP_FINAL_HIT: { // final shot hit
						// Nine ticks of the hit display: stages 0 and 1 draw a message, stage 1
						// overpaints an 8 x 11 part of it, and tick 4 adds 3 balls after stage 0
						// or 7 after stage 1. The baskets and timer keep running here.
						stepCount++;
						if (stepCount < 10) {
							drawBallInTarget();
							if (stage < 2) {
								GraphicsUtil.drawClippedImage(gp, imgLetters, (GAME_FRAME_WIDTH - 80) / 2, TOP_METR + (GAME_FRAME_HEIGHT - 15) / 2, 80, 15, 0, 36);
								if (stage == 1) {
									GraphicsUtil.fillRect(gp, (GAME_FRAME_WIDTH - 80) / 2 + 69, TOP_METR + (GAME_FRAME_HEIGHT - 15) / 2, 8, 11, 8438015);
									GraphicsUtil.drawClippedImage(gp, imgLetters, (GAME_FRAME_WIDTH - 80) / 2 + 69, TOP_METR + (GAME_FRAME_HEIGHT - 15) / 2, 8, 11, 71, 25);
								}

								if (stepCount == 4) {
									if (stage == 0) {
										ammo += 3;
									} else {
										ammo += 7;
									}
									drawAmmo();
								}
							}
						} else {
							// -10 lets STEP_ENDING count from -9 to 34, split into separate
							// scenes.
							stepCount = -10;
							missionSuccess = true;
							stageState = STEP_ENDING;
						}
					}
					break;
					case STEP_FINAL_MISS: { // final shot fell back into the carrier

						// Same timing as a hit, but the ball is shown back in the carrier and no
						// balls are added.
						stepCount++;
						if (stepCount < 10) {
							drawBallInCarrier();
							if (stage < 2) {
								GraphicsUtil.drawClippedImage(gp, imgLetters, (GAME_FRAME_WIDTH - 52) / 2, TOP_METR + (GAME_FRAME_HEIGHT - 15) / 2, 52, 15, 0, 51);
							}
						} else {
							stepCount = -10;
							missionSuccess = false;
							stageState = STEP_ENDING;
						}
					}
					break;
					case STEP_ENDING: { // stage ending animation

						// Counts -9 to 9 play the first scene, 10 to 34 the second with the
						// stage's ending image, and 35 calls nextStage. Each scene is drawn into
						// backdrop on its first tick and redrawn from it afterwards.
						stepCount++;
						if (stepCount < 10) {
							if (stepCount == -9) {
								drawBackdrop();
								GraphicsUtil.fillRect(gp, 0, screenHeight - 10, GAME_FRAME_WIDTH, 11, GraphicsUtil.rgb(0, 160, 0));
								GraphicsUtil.drawImage(gp, 0, screenHeight - 40, imgMountain);
								GraphicsUtil.drawImage(gsBg, 0, -TOP_METR, swap);

								flyPosX = 40;
								flyPosY = screenHeight - 50;
							} else {
								GraphicsUtil.drawImage(gp, 0, TOP_METR, backdrop);
							}
							if (missionSuccess) {
								// The plane crosses at GAME_FRAME_WIDTH * stepCount / 10, starting
								// off the left edge while the count is negative, which is also
								// when the text clip shows.
								GraphicsUtil.drawImage(gp, GAME_FRAME_WIDTH * stepCount / 10, 25, imgPlane);
								GraphicsUtil.drawClippedImage(gp, imgInject2, GAME_FRAME_WIDTH * stepCount / 10 + 17, 25, 12, 9, 12 * stage, 0);
								if (stepCount < 0) {
									GraphicsUtil.drawClippedImage(gp, imgLetters, (GAME_FRAME_WIDTH - 53) / 2, (screenHeight - 15) / 2, 53, 15, 0, 66);
								}
							} else {
								// The cannon is drawn 3 pixels further left on tick 3 only.
								if (stepCount == 3)
									GraphicsUtil.drawImage(gp, 7, screenHeight - 45, imgCannon);
								else
									GraphicsUtil.drawImage(gp, 10, screenHeight - 45, imgCannon);
								if (stepCount > 4) {
									// From tick 5 the ball covers 1 / (10 - stepCount) of the
									// remaining way to (GAME_FRAME_WIDTH - 3, 25), arriving on
									// tick 9 where the divisor is 1; this branch needs stepCount <
									// 10, so the divisor is never 0.
									flyPosX += (GAME_FRAME_WIDTH - 3 - flyPosX) / (10 - stepCount);
									flyPosY += (25 - flyPosY) / (10 - stepCount);
								}
								if (stepCount > 3) {
									if (stage < 2) {
										flyFrame++;
										if (flyFrame > 4)
											flyFrame = 0;
									} else {
										// Stage 2 keeps frame 4 instead of cycling.
										flyFrame = 4;
									}
									GraphicsUtil.drawClippedImage(gp, imgBall, flyPosX, flyPosY, 15, 15, 15 * flyFrame, 15 * stage);
								}

								if (stepCount < 0) {
									GraphicsUtil.drawClippedImage(gp, imgLetters, (GAME_FRAME_WIDTH - 53) / 2, (screenHeight - 15) / 2, 53, 15, 0, 66);
								}
							}
						} else if (stepCount < 35) {
							if (stepCount == 10) {
								drawBackdrop();
								try {
									imgEnding = Image.createImage("/ending" + stage + ".png");
								} catch (Exception e) {
									System.out.println("img load fail");
								}
								GraphicsUtil.drawImage(gp, 0, screenHeight - 40, imgEnding);
								imgEnding = null;
								System.gc();
								GraphicsUtil.drawImage(gsBg, 0, -TOP_METR, swap);

								flyPosX = -3;
								flyPosY = 25;
							} else {
								GraphicsUtil.drawImage(gp, 0, TOP_METR, backdrop);
							}
							// Sound effect 1 plays once, on tick 18.
							if (stepCount == 18)
								soundPlayer.playEffect(1);

							if (missionSuccess) {
								// The plane moves at (stepCount - 10) / 8 of the width; it carries
								// the payload clip to tick 13, ticks 14-16 drop the ball in thirds
								// from 25 toward screenHeight - 20 at the 3/8 column, ticks 18-22
								// add one burst each at screenHeight plus its offset, then
								// imgGreatFire.
								GraphicsUtil.drawImage(gp, GAME_FRAME_WIDTH * (stepCount - 10) / 8, 25, imgPlane);
								if (stepCount < 14) {
									GraphicsUtil.drawClippedImage(gp, imgInject2, GAME_FRAME_WIDTH * (stepCount - 10) / 8 + 17, 25, 12, 9, 12 * stage, 0);
								} else if (stepCount < 17) {
									GraphicsUtil.drawClippedImage(gp, imgBall, GAME_FRAME_WIDTH * 3 / 8, 25 + (screenHeight - 20 - 25) * (stepCount - 14) / 3, 15, 15, 0, 15 * stage);
								} else if (stepCount < 23) {
									for (int i2 = 0; i2 < stepCount - 17; ++i2)
										GraphicsUtil.drawClippedImage(gp, imgMenu, GAME_FRAME_WIDTH * 3 / 8 + burstOffsets[i2][0] - 7, 25 + (screenHeight - 25) + burstOffsets[i2][1], 29, 29, 79, 12);
								} else {
									GraphicsUtil.drawImage(gp, 0, screenHeight - (40 + stage * 14), imgGreatFire);
								}
							} else {
								if (stepCount < 17) {
									if (stage < 2) {
										flyFrame++;
										if (flyFrame > 4)
											flyFrame = 0;
									} else {
										flyFrame = 3;
									}

									if (stepCount > 10) {
										// Ticks 11-16 move the ball by 1 / (17 - stepCount) of the
										// remaining way to the centre near the bottom, arriving on
										// tick 16.
										flyPosX += (GAME_FRAME_WIDTH / 2 - flyPosX) / (17 - stepCount);
										flyPosY += (screenHeight - 20 - flyPosY) / (17 - stepCount);
									}

									GraphicsUtil.drawClippedImage(gp, imgBall, flyPosX, flyPosY, 15, 15, 15 * flyFrame, 15 * stage);
								} else if (stepCount < 23) {
									for (int i2 = 0; i2 < stepCount - 17; ++i2)
										GraphicsUtil.drawClippedImage(gp, imgMenu, GAME_FRAME_WIDTH * 3 / 8 + burstOffsets[i2][0] - 7, 25 + (screenHeight - 25) + burstOffsets[i2][1], 29, 29, 79, 12);
								} else {
									GraphicsUtil.drawImage(gp, 0, screenHeight - (40 + stage * 14), imgGreatFire);
								}
							}
						} else {
							nextStage();
						}
					}
					break;
				}

				repaint();
				pause(100);
			}
			else if (gameState == STATE_MISS) {
				// The text is typed one letter per 300 ms, j running to the full length so the
				// last frame shows all of it; after a second the game restarts at the menu.
				notePlayer.play(melodyLost);
				GraphicsUtil.fillRect(gp, 0, 0, screenWidth, screenHeight, GraphicsUtil.COLOR_BLACK);
				String gameOverText = "GAME OVER";
				for (int j = 0; j <= gameOverText.length(); j++) {
					GraphicsUtil.drawColoredText(gp, (GAME_FRAME_WIDTH - gp.getFont().stringWidth(gameOverText)) / 2, (screenHeight - 12) / 2, GraphicsUtil.COLOR_BACKGROUND, GraphicsUtil.COLOR_BLACK, gameOverText.substring(0, j));
					repaint();
					pause(300);
				}
				pause(1000);
				stepCount = 0;
				// Drifts are cleared so the next game's baskets start from their bases.
				carrierDrift = 0;
				targetDrift = 0;
				gameInit();
				gameState = STATE_MENU;
				GraphicsUtil.clearScreen(gp);
				drawFrame(0, 0, 120, screenHeight);
				show();
			}
			else if (gameState == STATE_ENDING) {
				if (stepCount == 0) {
					GraphicsUtil.clearScreen(gp);

					// scroll the closing text up line by line
					for (int i2 = -(MAX_LINES - 1); i2 <= 8 - (MAX_LINES); ++i2) {
						GraphicsUtil.fillRect(gp, 0, 0, GAME_FRAME_WIDTH, screenHeight, GraphicsUtil.COLOR_BACKGROUND);
						for (int j = i2; j < Math.min(i2 + MAX_LINES, 8); ++j) {
							if (j >= 0) {
								GraphicsUtil.drawText(gp, 7, 5 + 14 * (j - i2), endingText[j]);
							}
						}
						repaint();
						pause(1000);
					}
					pause(2000);
					// stepCount 1 marks the text as done, which lets keyPressed return to the
					// menu; afterwards this branch only idles.
					stepCount++;
				} else {
					pause(300);
				}
			} else {
				// The menu, info and mission screens are driven by keyPressed; run() only idles in
				// them.
				pause(300);
			}
		}

	}

}
