import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.Callable;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Drives PuzzlePic as MicroEmulator runs it: started once by org.microemu.app.Headless, commands
 * through commandAction, keys through the canvas. Methods run in name order: the game is started
 * by the first and ended by the last.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PuzzlePicTest {

	@BeforeClass
	public static void startMidlet() throws Exception {
		if (PuzzlePic.instance == null) {
			Thread emulator = new Thread(() -> org.microemu.app.Headless.main(new String[] {
				"--rms", "memory", "--appclassloader", "system", "PuzzlePic",
				"--propertiesjad", System.getProperty("jad")}));
			emulator.setDaemon(true);
			emulator.start();
		}
		waitFor(() -> PuzzlePic.instance != null && current() instanceof Form);
	}

	static Displayable current() {
		return Display.getDisplay(PuzzlePic.instance).getCurrent();
	}

	static void waitFor(Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 10000;
		while (!condition.call()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			Thread.sleep(20);
		}
	}

	static String text(Form form) {
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < form.size(); i++) {
			if (form.get(i) instanceof StringItem) {
				sb.append(((StringItem) form.get(i)).getText()).append('|');
			}
		}
		return sb.toString();
	}

	static void command(javax.microedition.lcdui.Command command) {
		PuzzlePic.instance.commandAction(command, current());
	}

	/** Waits until the game loop iteration under way, update and paint, has ended. */
	static void nextFrame() throws Exception {
		final long time = PuzzleCanvas.lastTime;
		waitFor(() -> PuzzleCanvas.lastTime != time);
	}

	/** Presses a key and waits until the frame that takes it and any slide it starts have ended. */
	static void press(int key) throws Exception {
		PuzzlePic.canvas.keyPressed(key);
		nextFrame();
		nextFrame();
		waitFor(() -> PuzzleCanvas.moving == 0);
		nextFrame();
	}

	static void assertShuffled() {
		int[] seen = new int[PuzzleCanvas.tileCount];
		boolean solved = true;
		for (int j = 0; j < 3; j++) {
			for (int i = 0; i < 3; i++) {
				seen[PuzzleCanvas.board[j][i]]++;
				solved &= PuzzleCanvas.board[j][i] == PuzzleCanvas.done[j][i];
			}
		}
		for (int n = 0; n < seen.length; n++) {
			assertEquals("tile " + n, 1, seen[n]);
		}
		assertFalse(solved);
	}

	@Test
	public void test1StartShowsIntroThenShuffledBoard() throws Exception {
		Form start = (Form) current();
		assertEquals("PuzzlePic", start.getTitle());
		assertTrue(text(start).contains("Slide the tiles back into place"));

		command(PuzzlePic.startCommand);
		waitFor(() -> current() == PuzzlePic.canvas && PuzzleCanvas.frame > 1);
		assertEquals(3, PuzzleCanvas.grid);
		assertShuffled();
		assertEquals("Send", Strings.submitLabel);
		assertEquals("Exit", Strings.introTitle);
		assertEquals(0x000080, PuzzleCanvas.barColor);
	}

	@Test
	public void test2MoveSlidesTileBesideGap() throws Exception {
		PuzzleCanvas.board = new int[][] {{2, 1, 3}, {4, 0, 5}, {7, 8, 6}};
		press(PuzzlePic.canvas.getKeyCode(Canvas.LEFT));
		assertArrayEquals(new int[] {4, 5, 0}, PuzzleCanvas.board[1]);

		press(PuzzlePic.canvas.getKeyCode(Canvas.LEFT));
		assertArrayEquals(new int[] {4, 5, 0}, PuzzleCanvas.board[1]);

		press(PuzzlePic.canvas.getKeyCode(Canvas.UP));
		assertArrayEquals(new int[] {4, 5, 6}, PuzzleCanvas.board[1]);
		assertArrayEquals(new int[] {7, 8, 0}, PuzzleCanvas.board[2]);
	}

	@Test
	public void test3SolveThenPoundStartsNewGame() throws Exception {
		PuzzleCanvas.board = new int[][] {{1, 2, 3}, {4, 5, 6}, {7, 0, 8}};
		press(PuzzlePic.canvas.getKeyCode(Canvas.LEFT));
		assertEquals(1, PuzzleCanvas.state);
		assertArrayEquals(new int[] {7, 8, 9}, PuzzleCanvas.board[2]);

		press(Canvas.KEY_POUND);
		assertEquals(0, PuzzleCanvas.state);
		assertShuffled();
	}
}
