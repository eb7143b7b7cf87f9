/*
 * Drives the real Cannon MIDlet in a windowless MicroEmulator under JUnit, starting it only once
 * and sharing the running canvas across every test. Helpers poll CannonCanvas's static state
 * fields with timeouts, send key presses straight to the canvas, and set up situations by writing
 * those fields (ammo, basket speeds, target position, level). Standard output is redirected into a
 * buffer, so tests check the lines the sound and device-control classes print. Each test starts
 * from menu(), which waits for the menu, so a test that doesn't end back at the menu makes the
 * next one time out.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Display;

import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

// Runs the real MIDlet in MicroEmulator with no window; keys go to the canvas,
// the state is read from CannonCanvas's static fields.
public class CannonTest {
	/**
	 * Pixel colour of an on/off mark when the entry is switched on; FRAME_COLOR is the colour seen
	 * there when it is off.
	 */
	static final int MENU_COLOR = 0x963c14; // menu_e2.png's flat colour
	static final int FRAME_COLOR = 0xffc000;
	/**
	 * Collects everything printed once menu() redirects System.out; tests reset it just before the
	 * step whose output they check.
	 */
	static final ByteArrayOutputStream out = new ByteArrayOutputStream();
	/**
	 * Null until the first menu() call starts the MIDlet, then kept for the rest of the run.
	 */
	static CannonCanvas canvas;
	static boolean sawLogo, sawTitle;

	/**
	 * Polls every 20 ms and fails with the description once the deadline passes; for example,
	 * seconds = 10 gives a 10 000 ms deadline.
	 */
	static void waitFor(String what, int seconds, BooleanSupplier condition) throws InterruptedException {
		long end = System.currentTimeMillis() + seconds * 1000L;
		while (!condition.getAsBoolean()) {
			assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
			Thread.sleep(20);
		}
	}

	/**
	 * The 150 ms pause gives the game loop time to act on the key before the caller asserts
	 * anything.
	 */
	static void key(int keyCode) throws InterruptedException {
		canvas.keyPressed(keyCode);
		Thread.sleep(150);
	}

	// starts the MIDlet once, through the logo and the title, and waits for the menu
	static void menu() throws Exception {
		if (canvas == null) {
			// Autoflush makes each println reach the buffer at once, so polling on out.toString()
			// sees it.
			System.setOut(new PrintStream(out, true));
			Headless.main(new String[] {"--usesystemclassloader", "Cannon"});
			waitFor("the canvas", 10, () -> MIDletBridge.getCurrentMIDlet() != null
					&& Display.getDisplay(MIDletBridge.getCurrentMIDlet()).getCurrent() instanceof CannonCanvas);
			canvas = (CannonCanvas) Display.getDisplay(MIDletBridge.getCurrentMIDlet()).getCurrent();
			// Read as soon as the canvas appears, before the logo has had time to pass.
			sawLogo = CannonCanvas.gameState == CannonCanvas.STATE_LOGO;
			waitFor("the title", 10, () -> CannonCanvas.gameState == CannonCanvas.STATE_TITLE);
			// Still being on the title after half a second shows the title waits for a key rather
			// than moving on by itself.
			Thread.sleep(500);
			sawTitle = CannonCanvas.gameState == CannonCanvas.STATE_TITLE;
			key('5');
		}
		// Also waits for keysEnabled, or the first key a test sends could be ignored.
		waitFor("the menu", 20, () -> CannonCanvas.gameState == CannonCanvas.STATE_MENU && CannonCanvas.keysEnabled);
		Thread.sleep(300);
	}

	// menu entry 1, then a key: waits until a ball is ready to shoot
	static void play() throws Exception {
		menu();
		key('1');
		assertEquals(CannonCanvas.STATE_MISSION, CannonCanvas.gameState);
		key('5');
		ready();
	}

	static void ready() throws InterruptedException {
		waitFor("a ball ready", 10, () -> CannonCanvas.gameState == CannonCanvas.STATE_PLAY && CannonCanvas.stageState == CannonCanvas.STEP_READY);
	}

	// stops both baskets, puts the target above the carrier or beside it, and shoots
	static void shoot(boolean hit) throws InterruptedException {
		ready();
		// Zeroing both speeds and then sleeping lets a frame finish before targetX is set, so the
		// placement isn't moved again before the shot.
		CannonCanvas.carrierSpeedX = 0;
		CannonCanvas.targetSpeedX = 0;
		Thread.sleep(150);
		// An offset of 0 puts the target over the carrier for a catch; 40 pixels aside makes the
		// ball miss.
		CannonCanvas.targetX = CannonCanvas.carrierX + (hit ? 0 : 40);
		key('5');
	}

	static void gameOver() throws Exception {
		// With no balls left, the missed shot ends the game, and menu() then waits for the return
		// to the menu.
		CannonCanvas.ammo = 0;
		shoot(false);
		waitFor("GAME OVER", 5, () -> CannonCanvas.gameState == CannonCanvas.STATE_MISS);
		menu();
	}

	// the colour of the on/off mark of a menu entry, seen right of where the "off" mark ends
	static int mark(int x, int entry) {
		int[] rgb = new int[1];
		// Row top plus half the row's space left around a 16-pixel mark, plus 5; for entry 2 this
		// is menuTop + 2 * MENU_ROW_HEIGHT + (MENU_ROW_HEIGHT - 16) / 2 + 5.
		int y = CannonCanvas.menuTop + entry * CannonCanvas.MENU_ROW_HEIGHT + (CannonCanvas.MENU_ROW_HEIGHT - 16) / 2 + 5;
		canvas.swap.getRGB(rgb, 0, 1, x, y, 1, 1);
		// The mask drops the alpha byte so the value compares with the 24-bit colour constants.
		return rgb[0] & 0xffffff;
	}

	@Test
	public void startShowsLogoThenTitleAndAKeyLeadsToTheMenu() throws Exception {
		menu();
		assertTrue(sawLogo);
		assertTrue(sawTitle);
		assertEquals(CannonCanvas.STATE_MENU, CannonCanvas.gameState);
	}

	@Test
	public void menuMovesRoundAndSoftKeysChooseTheSelectedEntry() throws Exception {
		menu();
		key(CannonCanvas.KEY_DOWN);
		assertEquals(1, CannonCanvas.menuIndex);
		key(CannonCanvas.KEY_UP);
		key(CannonCanvas.KEY_UP);
		// Two presses up from index 1 land on 3, so the menu wraps and has four entries.
		assertEquals(3, CannonCanvas.menuIndex);
		key(CannonCanvas.KEY_DOWN);
		assertEquals(0, CannonCanvas.menuIndex);
		key(CannonCanvas.KEY_DOWN);
		key(CannonCanvas.KEY_SOFT1);
		assertEquals(CannonCanvas.STATE_INFO, CannonCanvas.gameState);
		key('5');
		key(CannonCanvas.KEY_DOWN);
		key(CannonCanvas.KEY_DOWN);
		boolean lights = CannonCanvas.lightsCheck;
		// Soft key 2 acts on the selected entry; the test expects that to be the lights, and '3'
		// then toggles them back.
		key(CannonCanvas.KEY_SOFT2);
		assertEquals(!lights, CannonCanvas.lightsCheck);
		key('3');
		assertEquals(lights, CannonCanvas.lightsCheck);
	}

	@Test
	public void gameInfoShowsTheHelpAndAnyKeyReturns() throws Exception {
		menu();
		key('2');
		assertEquals(CannonCanvas.STATE_INFO, CannonCanvas.gameState);
		key('9');
		assertEquals(CannonCanvas.STATE_MENU, CannonCanvas.gameState);
	}

	@Test
	public void lightsTurnOnAndOffAndTheMarkIsRedrawn() throws Exception {
		menu();
		out.reset();
		key('3');
		assertTrue(CannonCanvas.lightsCheck);
		// The lights class prints "lights <num> <level>": level 100 when switched on, 0 when off.
		assertTrue(out.toString().contains("lights 0 100"));
		assertEquals(MENU_COLOR, mark(73, 2));
		key('3');
		assertFalse(CannonCanvas.lightsCheck);
		assertTrue(out.toString().contains("lights 0 0"));
		assertEquals(FRAME_COLOR, mark(73, 2));
	}

	@Test
	public void vibrationOnlyWhenSwitchedOn() throws Exception {
		menu();
		key('4');
		assertFalse(CannonCanvas.selVibrate);
		assertEquals(FRAME_COLOR, mark(69, 3));
		out.reset();
		play();
		gameOver();
		assertFalse(out.toString().contains("vibra"));

		key('4');
		assertTrue(CannonCanvas.selVibrate);
		assertEquals(MENU_COLOR, mark(69, 3));
		play();
		gameOver();
		// The buffer was last reset before the first round, which printed no vibra line, so this
		// one comes from the second.
		assertTrue(out.toString().contains("vibra 1 100"));
	}

	@Test
	public void playCatchesScoresLosesAndEndsInGameOver() throws Exception {
		play();
		CannonCanvas.ammo = 5;
		int timer = CannonCanvas.totalTimer, target = CannonCanvas.targetX;
		waitFor("the target to move", 5, () -> CannonCanvas.targetX != target);
		// The countdown runs while the target moves.
		assertTrue(CannonCanvas.totalTimer < timer);

		out.reset();
		shoot(true);
		waitFor("the next basket", 10, () -> CannonCanvas.level == 1);
		assertTrue(out.toString().contains("vibra 1 50"));
		ready();
		// A catch costs no ball: the count stays at 5.
		assertEquals(5, CannonCanvas.ammo);

		shoot(false);
		waitFor("a lost ball", 10, () -> CannonCanvas.ammo == 4);
		ready();
		// A timer this low runs out quickly and the ball is lost to it.
		CannonCanvas.totalTimer = 3;
		waitFor("a ball lost to the timer", 10, () -> CannonCanvas.ammo == 3);
		assertEquals(1, CannonCanvas.level);

		gameOver();
		// After game over the ball count is back to 20 and the stage to 0.
		assertEquals(20, CannonCanvas.ammo);
		assertEquals(0, CannonCanvas.stage);
	}

	@Test
	public void stageEndsWithTheShotAtThePlaneAndTheGameWithTheClosingText() throws Exception {
		play();
		// One catch short of the last level, so the next catch leads to the final shot.
		CannonCanvas.level = CannonCanvas.maxLevel - 1;
		shoot(true);
		waitFor("the last shot", 10, () -> CannonCanvas.finalStage && CannonCanvas.stageState == CannonCanvas.STEP_READY);
		int balls = CannonCanvas.ammo;
		shoot(true);
		waitFor("the ending", 5, () -> CannonCanvas.stageState == CannonCanvas.STEP_ENDING);
		assertTrue(CannonCanvas.missionSuccess);
		// Hitting the plane on the final shot adds 3 balls.
		assertEquals(balls + 3, CannonCanvas.ammo);
		waitFor("the next briefing", 10, () -> CannonCanvas.gameState == CannonCanvas.STATE_MISSION);
		assertEquals(1, CannonCanvas.stage);

		// Stage 2 is set so that the ending after this stage leads to the closing text; '5' then
		// leaves the briefing.
		CannonCanvas.stage = 2;
		key('5');
		CannonCanvas.level = CannonCanvas.maxLevel - 1;
		shoot(true);
		waitFor("the last shot", 10, () -> CannonCanvas.finalStage && CannonCanvas.stageState == CannonCanvas.STEP_READY);
		shoot(false);
		waitFor("the ending", 5, () -> CannonCanvas.stageState == CannonCanvas.STEP_ENDING);
		assertFalse(CannonCanvas.missionSuccess);
		waitFor("the closing text", 30, () -> CannonCanvas.gameState == CannonCanvas.STATE_ENDING && CannonCanvas.stepCount > 0);
		key('5');
		assertEquals(CannonCanvas.STATE_MENU, CannonCanvas.gameState);
		assertEquals(0, CannonCanvas.stage);
		assertEquals(20, CannonCanvas.ammo);
	}

	@Test
	public void lostBallPlaysMelodyDown() throws Exception {
		play();
		CannonCanvas.ammo = 5;
		out.reset();
		shoot(false);
		waitFor("a lost ball", 10, () -> CannonCanvas.ammo == 4);
		StringBuilder notes = new StringBuilder();
		// melodyDown holds frequency/duration pairs; each pair becomes the "tone <f> <d>" line the
		// speaker class prints.
		for (int i = 0; i < canvas.melodyDown.length; i += 2)
			notes.append("tone " + canvas.melodyDown[i] + " " + canvas.melodyDown[i + 1] + System.lineSeparator());
		// Matching the whole string requires the notes as consecutive lines in the melody's order.
		waitFor("melodyDown", 5, () -> out.toString().contains(notes));
		gameOver();
	}
}
