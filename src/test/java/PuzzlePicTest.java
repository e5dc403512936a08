/*
 * Runs PuzzlePic end to end in a headless MicroEmulator and checks its screens, board moves and
 * message sending through the static fields of PuzzlePic and PuzzleCanvas. startMidlet launches
 * the emulator on a daemon thread, waits for the intro Form, then starts a local HTTP server. That
 * server records each posted form in posts, answers with replyStatus and replyBody, and becomes
 * the MIDlet's recUrl. The tests share one running game and run in name order, so later tests rely
 * on the screen, board and saved sender that earlier ones leave. Screen changes and game frames
 * happen on other threads, so the helpers poll through waitFor.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URLDecoder;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.Map;
import java.util.Scanner;
import java.util.Vector;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

import com.sun.net.httpserver.HttpServer;

/**
 * Drives PuzzlePic as MicroEmulator runs it: started once by org.microemu.app.Headless, commands
 * through commandAction, keys through the canvas, the sender pointed at this test's own message
 * server. Methods run in name order: the game is started by the first and ended by the last.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PuzzlePicTest {

	/**
	 * Kept so test6 can point recUrl back at the local server after sending to a closed port.
	 */
	static String sendUrl;
	/**
	 * Volatile because the server's handler thread reads these reply values while tests change
	 * them; the defaults form a success reply.
	 */
	static volatile int replyStatus = 200;
	static volatile String replyBody = "201 Sent";
	/** The server answers once this is open: a test holds it to see the screen shown meanwhile. */
	static volatile CountDownLatch release = new CountDownLatch(0);
	/** Each posted form, with its X-CM-Version header. */
	static final Vector<Map<String, String>> posts = new Vector<>();

	@BeforeClass
	public static void startMidlet() throws Exception {
		// The emulator is started only when no PuzzlePic instance exists yet; otherwise the game
		// already running in this JVM is reused.
		if (PuzzlePic.instance == null) {
			// Record stores live in memory, and the MIDlet is loaded by the system class loader,
			// so its static fields are the same ones this test reads and writes.
			Thread emulator = new Thread(() -> org.microemu.app.Headless.main(new String[] {
				"--rms", "memory", "--appclassloader", "system", "PuzzlePic",
				"--propertiesjad", System.getProperty("jad")}));
			// As a daemon, the emulator thread cannot keep the JVM alive once the tests end.
			emulator.setDaemon(true);
			emulator.start();
		}
		// Display.getDisplay makes the MIDlet's Display on first call, unguarded: leave that to the MIDlet.
		waitFor(() -> PuzzlePic.canvas != null
			&& MIDletBridge.getMIDletAccess(PuzzlePic.instance).getDisplayAccess() != null);
		waitFor(() -> current() instanceof Form);

		// Port 0 lets the system pick a free port; sendUrl reads the chosen port back.
		HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
		server.createContext("/", exchange -> {
			Map<String, String> form = new Hashtable<>();
			// The header is stored in the same map as the form fields, under its own name.
			form.put("X-CM-Version", exchange.getRequestHeaders().getFirst("X-CM-Version"));
			// The "\A" delimiter makes next() return the whole body as one token, which is then
			// split into name=value pairs.
			for (String pair : new Scanner(exchange.getRequestBody(), "UTF-8").useDelimiter("\\A").next().split("&")) {
				String[] nameValue = pair.split("=", 2);
				form.put(URLDecoder.decode(nameValue[0], "UTF-8"), URLDecoder.decode(nameValue[1], "UTF-8"));
			}
			// The post is recorded before the reply is held, so a test can see it arrive while the
			// "Sending..." screen is still shown.
			posts.add(form);
			try {
				// With the default count of 0 there is no wait; test4 sets a count of 1 to hold
				// the reply.
				release.await(10, TimeUnit.SECONDS);
			} catch (InterruptedException e) {
			}
			byte[] body = replyBody.getBytes("UTF-8");
			// A length of -1 means the response has no body, because 0 would ask for chunked
			// encoding.
			exchange.sendResponseHeaders(replyStatus, body.length == 0 ? -1 : body.length);
			OutputStream out = exchange.getResponseBody();
			out.write(body);
			out.close();
		});
		server.start();
		sendUrl = "http://localhost:" + server.getAddress().getPort() + "/send";
		// From here on, every send the MIDlet makes goes to this server.
		PuzzlePic.profile.recUrl = sendUrl;
	}

	static Displayable current() {
		return Display.getDisplay(PuzzlePic.instance).getCurrent();
	}

	/**
	 * Polls every 20 ms and fails with "timed out" after 10 seconds; an exception thrown by the
	 * condition propagates unchanged.
	 */
	static void waitFor(Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 10000;
		while (!condition.call()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			Thread.sleep(20);
		}
	}

	/**
	 * Only StringItems are read, and each text is followed by '|', so items "A" and "B" give
	 * "A|B|" and fields are skipped.
	 */
	static String text(Form form) {
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < form.size(); i++) {
			if (form.get(i) instanceof StringItem) {
				sb.append(((StringItem) form.get(i)).getText()).append('|');
			}
		}
		return sb.toString();
	}

	/** Display.setCurrent takes effect on the emulator's event thread. */
	static void waitShown(final Displayable displayable) throws Exception {
		waitFor(() -> current() == displayable);
	}

	static String shownText() {
		// Returns "" for a non-Form screen, so contains checks fail by assertion rather than by a
		// cast error.
		return current() instanceof Form ? text((Form) current()) : "";
	}

	static void command(javax.microedition.lcdui.Command command) {
		// The shown screen is passed as the command's source, as the emulator would pass it.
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
		// The first change may come from the iteration already under way when the key arrived, so
		// a second change is needed to be sure the key was read.
		nextFrame();
		nextFrame();
		waitFor(() -> PuzzleCanvas.moving == 0);
		// One more full frame after the slide ends, before the caller reads the board.
		nextFrame();
	}

	/** Fills the last field of the send form and submits it once the 500 ms guard has passed. */
	static void submit(String number) throws Exception {
		// The last field takes the receiver number.
		Form form = PuzzlePic.profileForm;
		((TextField) form.get(form.size() - 1)).setString(number);
		Thread.sleep(500);
		command(PuzzlePic.submitCommand);
	}

	/** Sends as the submit does and returns the text of the screen that the reply brings. */
	static String sendAndShow(int status, String body) throws Exception {
		// Set before sending because the server handler reads them when it replies.
		replyStatus = status;
		replyBody = body;
		final Displayable before = current();
		// Calls send directly with the stored content id and a fixed receiver, bypassing the form
		// and its guard.
		PuzzlePic.profile.send(PuzzlePic.profile.contentId, "5550199", PuzzlePic.instance);
		// Waits for any change of screen, so the caller sees whichever screen the reply brings.
		waitFor(() -> current() != before);
		return shownText();
	}

	static void assertShuffled() {
		// Counts how often each tile value appears; every value from 0 to tileCount - 1 must
		// appear exactly once.
		int[] seen = new int[PuzzleCanvas.tileCount];
		boolean solved = true;
		for (int j = 0; j < 3; j++) {
			for (int i = 0; i < 3; i++) {
				seen[PuzzleCanvas.board[j][i]]++;
				// Stays true only if every cell matches done, which would mean the deal left the
				// board solved.
				solved &= PuzzleCanvas.board[j][i] == PuzzleCanvas.done[j][i];
			}
		}
		for (int n = 0; n < seen.length; n++) {
			assertEquals("tile " + n, 1, seen[n]);
		}
		assertFalse(solved);
		// On a 3 x 3 board only a deal whose tiles stand in an even number of inversions can be solved.
		int inversions = 0;
		for (int a = 0; a < 9; a++) {
			for (int b = a + 1; b < 9; b++) {
				int first = PuzzleCanvas.board[a / 3][a % 3];
				int second = PuzzleCanvas.board[b / 3][b % 3];
				// Pairs that include the gap 0 are not counted. For example, rows 1 2 3 / 4 5 6 /
				// 8 7 0 give one inversion (8 before 7), which is odd, so that deal fails.
				inversions += first != 0 && second != 0 && first > second ? 1 : 0;
			}
		}
		assertEquals("inversions " + inversions, 0, inversions % 2);
	}

	@Test
	public void test1StartShowsIntroThenShuffledBoard() throws Exception {
		Form start = (Form) current();
		assertEquals("PuzzlePic", start.getTitle());
		assertTrue(text(start).contains("Slide the tiles back into place"));
		// A key pressed before a pause does not act after it.
		PuzzlePic.canvas.keyPressed(PuzzlePic.canvas.getKeyCode(Canvas.LEFT));
		MIDletBridge.getMIDletAccess(PuzzlePic.instance).pauseApp();
		assertEquals(0, PuzzleCanvas.pending);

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
		// The gap is in the centre. LEFT slides the tile to its right, 5, into it, giving row 4 5
		// 0. A second LEFT finds no tile right of the gap, so nothing moves. UP then lifts 6 from
		// below the gap.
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
		// One move from solved: LEFT slides 8 into the gap. The game then reports state 1, and the
		// gap cell reads 9.
		PuzzleCanvas.board = new int[][] {{1, 2, 3}, {4, 5, 6}, {7, 0, 8}};
		press(PuzzlePic.canvas.getKeyCode(Canvas.LEFT));
		assertEquals(1, PuzzleCanvas.state);
		assertArrayEquals(new int[] {7, 8, 9}, PuzzleCanvas.board[2]);

		// Pound on a solved board starts a new game, which returns to state 0 with a fresh deal.
		press(Canvas.KEY_POUND);
		assertEquals(0, PuzzleCanvas.state);
		assertShuffled();
		// Random swaps leave about half the deals unsolvable: deal again, as a new game does.
		for (int deal = 0; deal < 20; deal++) {
			PuzzleCanvas.frame = 0;
			waitFor(() -> PuzzleCanvas.frame > 1);
			assertShuffled();
		}
	}

	@Test
	public void test4SendPostsFormAndShowsReply() throws Exception {
		press(Canvas.KEY_STAR);
		Form form = PuzzlePic.profileForm;
		waitShown(form);
		// The form holds a prompt, then the phone, name and receiver fields.
		assertEquals(4, form.size());
		assertEquals("Send this game to a friend.", ((StringItem) form.get(0)).getText());
		// Filled as the labels ask; the name takes any letters.
		TextField phone = (TextField) form.get(1);
		TextField name = (TextField) form.get(2);
		assertEquals(Strings.phoneFieldLabel, phone.getLabel());
		assertEquals(Strings.nameFieldLabel, name.getLabel());
		assertEquals(TextField.ANY, name.getConstraints());
		phone.setString("5550100");
		name.setString("Zo\u00eb");
		((TextField) form.get(3)).setString("5550199");
		// Within 500 ms of the form this is dropped: only the submit below posts.
		command(PuzzlePic.submitCommand);

		// A count of 1 holds the server's reply until countDown, so the "Sending..." screen can be
		// checked.
		release = new CountDownLatch(1);
		submit("5550199");
		waitFor(() -> posts.size() == 1);
		assertTrue(shownText().contains("Sending..."));
		release.countDown();
		waitFor(() -> shownText().contains("Your message was sent."));
		assertTrue(shownText().contains(Strings.footerText));
		// Only one post arrived, so the command given inside the 500 ms guard was indeed dropped.
		assertEquals(1, posts.size());

		Map<String, String> post = posts.get(0);
		assertEquals("1000", post.get("PUBID"));
		assertEquals("2000", post.get("FROMID"));
		assertEquals("2000", post.get("CID"));
		// The sender is the quoted name followed by the phone number, and the receiver is the
		// quoted number.
		assertEquals("\"Zo\u00eb\" 5550100", post.get("SENDER"));
		assertEquals("\"5550199\"", post.get("RECEIVER"));
		assertEquals("default", post.get("HINT"));
		assertEquals("2.0 (midp1.0,build.42,TOS1)", post.get("X-CM-Version"));

		// Returning to the canvas leaves it shown for the next test's key presses.
		command(PuzzlePic.returnCommand);
		waitShown(PuzzlePic.canvas);
	}

	@Test
	public void test5EmptyNumberShowsRetryAndPostsNothing() throws Exception {
		press(Canvas.KEY_STAR);
		Form form = PuzzlePic.profileForm;
		waitShown(form);
		// The phone and name typed in test4 are still filled in.
		assertEquals("5550100", ((TextField) form.get(1)).getString());
		assertEquals("Zo\u00eb", ((TextField) form.get(2)).getString());
		int before = posts.size();
		// A number of only spaces counts as empty and brings the empty-input message without a
		// post.
		submit("  ");
		waitFor(() -> shownText().contains(Strings.emptyInputMessage));
		command(PuzzlePic.retryCommand);
		waitShown(PuzzlePic.profileForm);
		assertEquals(before, posts.size());

		// The form has just been shown again, so the same 500 ms guard is waited out before the
		// return command.
		Thread.sleep(500);
		command(PuzzlePic.returnCommand);
		waitShown(PuzzlePic.canvas);
	}

	@Test
	public void test6RepliesOtherThanSuccess() throws Exception {
		// A 200 status whose body code is 105 shows the not-found message, while 500 with an empty
		// body shows the network error.
		assertTrue(sendAndShow(200, "105 Unknown").contains(Strings.notFoundMessage));
		String network = Strings.networkErrorHeader + "||" + Strings.networkErrorMessage;
		assertTrue(sendAndShow(500, "").contains(network));
		// A 202 status shows the body's text, followed by its code in brackets.
		assertTrue(sendAndShow(202, "7 Over quota").contains("Over quota (" + Strings.errorCodeLabel + "7)"));
		final Displayable before = current();
		// handleResponse is called directly with status 300 and a null body, which brings the
		// general error screen.
		PuzzlePic.instance.handleResponse(300, null);
		waitFor(() -> current() != before);
		assertTrue(shownText().startsWith(Strings.errorHeader + "||"));

		// The port is taken from a socket that is closed at once, so nothing listens there and the
		// send ends in the network error.
		ServerSocket closed = new ServerSocket(0);
		PuzzlePic.profile.recUrl = "http://localhost:" + closed.getLocalPort() + "/send";
		closed.close();
		try {
			assertTrue(sendAndShow(200, "201 Sent").contains(network));
		} finally {
			// Restores the server address and success reply for the tests after this one.
			PuzzlePic.profile.recUrl = sendUrl;
			replyStatus = 200;
			replyBody = "201 Sent";
		}
	}

	@Test
	public void test7SenderIsSavedForTheNextRun() throws Exception {
		// The sender typed in test4 was stored in this record store.
		assertTrue(Arrays.asList(RecordStore.listRecordStores()).contains("CM-RMS-Sender2.0"));
		// A new MessageSender loads the stored phone and name.
		MessageSender next = new MessageSender();
		assertEquals("5550100", next.senderPhone);
		assertEquals("Zo\u00eb", next.senderName);
	}

	@Test
	public void test9ExitSendsWithExitSuffixThenCancelEndsMidlet() throws Exception {
		// test6 left a reply screen showing, so the test returns to the canvas first.
		command(PuzzlePic.returnCommand);
		waitShown(PuzzlePic.canvas);
		// Pound on an unsolved board shows the screen titled introTitle, whose OK command leads to
		// the send form.
		press(Canvas.KEY_POUND);
		waitFor(() -> current() instanceof Form);
		assertEquals(Strings.introTitle, current().getTitle());
		command(PuzzlePic.okCommand);
		waitShown(PuzzlePic.profileForm);
		final int before = posts.size();
		submit("5550199");
		waitFor(() -> posts.size() > before);
		// A send started from this exit path adds EXIT to the content id.
		assertEquals("2000EXIT", posts.get(before).get("CID"));
		waitFor(() -> shownText().contains("Your message was sent."));

		command(PuzzlePic.returnCommand);
		waitShown(PuzzlePic.canvas);
		press(Canvas.KEY_POUND);
		// Pound brings the exit screen again, and its exit command ends the MIDlet and stops the
		// game loop.
		command(PuzzlePic.exitCommand);
		waitFor(() -> MIDletBridge.getCurrentMIDlet() != PuzzlePic.instance);
		assertFalse(PuzzleCanvas.running);
	}
}
