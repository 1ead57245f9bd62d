/*
 * Drives the screens other than play by keys, as a player would, and reads the canvas's fields to
 * check where each press leads. Score tables are set up by rewriting the StarX record store before
 * Phone.menu builds a new canvas, which the tests expect to load them. Tests needing a game use
 * Phone.play and tick it by hand; popup brings a game to its options screen. The last test loads
 * the program's classes through MicroEmulator's MIDlet class loader to run a Resources reader as
 * the phone would, and checks what it prints.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.PrintStream;

import javax.microedition.lcdui.Form;
import javax.microedition.rms.RecordStore;

import org.junit.Test;
import org.microemu.Injected;
import org.microemu.app.classloader.MIDletClassLoader;
import org.microemu.app.util.MIDletResourceLoader;

/** The menu, help, scores, name entry, options popup and exits, keys pressed as a player would. */
public class ScreensTest {
	/** writes the score table's records, in the canvas's own record layout */
	static void storeScores(int[] values, String[] names) throws Exception {
		// Deleted first so rows from an earlier test do not add to these; when there is no store
		// the throw is ignored.
		try {
			RecordStore.deleteRecordStore("StarX");
		} catch (Exception e) {
		}
		RecordStore rs = RecordStore.openRecordStore("StarX", true);
		for (int i = 0; i < values.length; i++) {
			ByteArrayOutputStream bo = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(bo);
			// One record per row: an int score, then a UTF name, stored in the given order,
			// unsorted.
			out.writeInt(values[i]);
			out.writeUTF(names[i]);
			rs.addRecord(bo.toByteArray(), 0, bo.size());
		}
		rs.closeRecordStore();
	}

	static void assertRows(StarXCanvas c, int[] values, String[] names) {
		// Only the first four rows are compared.
		for (int i = 0; i < 4; i++) {
			assertEquals(values[i], c.scoreValues[i]);
			assertEquals(names[i], c.scoreNames[i]);
		}
	}

	@Test
	public void menuWrapsAndOpensEachEntry() throws Exception {
		StarXCanvas c = Phone.menu();
		// UP from entry 0 wraps to 3, DOWN from 3 wraps back to 0.
		Phone.press(Phone.UP);
		assertEquals(3, c.menuIndex);
		Phone.press(Phone.DOWN);
		assertEquals(0, c.menuIndex);
		Phone.press(Phone.DOWN);
		Phone.press(Phone.FIRE);
		assertEquals(StarXCanvas.stateScores, c.state);
		Phone.press(StarXCanvas.keySoftBack);
		assertEquals(StarXCanvas.stateMenu, c.state);
		Phone.press(Phone.DOWN);
		Phone.press(Phone.DOWN);
		// keySoftSelect opens the highlighted entry as FIRE does.
		Phone.press(StarXCanvas.keySoftSelect);
		assertEquals(StarXCanvas.stateHelp, c.state);
		Phone.press(StarXCanvas.keySoftBack);
		assertEquals(StarXCanvas.stateMenu, c.state);
		Phone.press(StarXCanvas.keySoftAccept);
		assertEquals(StarXCanvas.stateGame, c.state);
		assertNotNull(c.game);
	}

	@Test
	public void menuLoopStoppedAndStartedAtOnceKeepsOneThread() throws Exception {
		StarXCanvas c = Phone.menu();
		Thread old = c.menuLoop.thread;
		// Stopping and starting at once must not leave two loops: the old thread must end within a
		// second and a new one run.
		c.menuLoop.setRunning(false);
		c.menuLoop.setRunning(true);
		old.join(1000);
		assertFalse(old.isAlive());
		assertTrue(c.menuLoop.thread.isAlive());
	}

	@Test
	public void helpScrollsWithinBoundsAndGoesBack() throws Exception {
		StarXCanvas c = Phone.menu();
		Phone.press(Phone.UP);
		Phone.press(Phone.UP);
		Phone.press(Phone.FIRE);
		assertEquals(StarXCanvas.stateHelp, c.state);
		// UP at the top stays at 0; 40 DOWN presses go past the end, where the scroll stops at
		// helpLines.length - helpVisibleLines.
		Phone.press(Phone.UP);
		assertEquals(0, c.helpScroll);
		Phone.press(Phone.DOWN);
		assertEquals(1, c.helpScroll);
		for (int i = 0; i < 40; i++) Phone.press(Phone.DOWN);
		assertEquals(c.helpLines.length - c.helpVisibleLines, c.helpScroll);
		// Paints the last page, so drawing at the end of the text is run as well.
		c.repaintNow();
		Phone.press(StarXCanvas.keySoftBack);
		assertEquals(StarXCanvas.stateMenu, c.state);
	}

	@Test
	public void scoresComeFromRecordStore() throws Exception {
		// An empty store gives four rows of 0 named "J/D".
		storeScores(new int[0], new String[0]);
		StarXCanvas c = Phone.menu();
		assertRows(c, new int[] { 0, 0, 0, 0 }, new String[] { "J/D", "J/D", "J/D", "J/D" });

		// Records stored out of order come back sorted by score, highest first.
		storeScores(new int[] { 100, 500, 200, 300 }, new String[] { "D", "A", "C", "B" });
		c = Phone.menu();
		assertRows(c, new int[] { 500, 300, 200, 100 }, new String[] { "A", "B", "C", "D" });
		Phone.press(Phone.DOWN);
		Phone.press(Phone.FIRE);
		assertEquals(StarXCanvas.stateScores, c.state);
		c.repaintNow();
		Phone.press(StarXCanvas.keySoftBack);
		assertEquals(StarXCanvas.stateMenu, c.state);
	}

	@Test
	public void nameEntryEditsInsertsAndSaves() throws Exception {
		storeScores(new int[] { 500, 300, 200, 100 }, new String[] { "A", "B", "C", "D" });
		Level g = Phone.play();
		final StarXCanvas c = Phone.canvas;
		Phone.skipIntro(g);
		// 250 beats 200 and 100, so row 2 is expected; restartTimer 1 ends the game on the next
		// tick, and interval 0 lets the menu loop go on at once.
		g.score = 250;
		g.restartTimer = 1;
		c.menuLoop.interval = 0;
		g.onTick();
		Phone.waitFor(new Phone.Check() { boolean ok() { return c.state == StarXCanvas.stateNameEntry; } });
		assertEquals(2, c.selectedScore);
		assertEquals("P1", c.playerName);

		// DOWN and UP step the last character: "1", "0", space, "Z", then back.
		int[] keys = { Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.UP, Phone.UP };
		String[] names = { "P0", "P ", "PZ", "P ", "P0" };
		for (int i = 0; i < keys.length; i++) {
			Phone.press(keys[i]);
			assertEquals(names[i], c.playerName);
		}
		// LEFT drops the last character but keeps one; RIGHT adds a copy of the last one, up to
		// five: "P" becomes "PPPPP" after six presses.
		Phone.press(Phone.LEFT);
		Phone.press(Phone.LEFT);
		assertEquals("P", c.playerName);
		for (int i = 0; i < 6; i++) Phone.press(Phone.RIGHT);
		assertEquals("PPPPP", c.playerName);
		Phone.press(Phone.DOWN);
		assertEquals("PPPPO", c.playerName);

		// The row is in this canvas and in a new one read from the store, so it was saved.
		Phone.press(StarXCanvas.keySoftBack);
		assertEquals(StarXCanvas.stateScores, c.state);
		int[] values = { 500, 300, 250, 200 };
		String[] rows = { "A", "B", "PPPPO", "C" };
		assertRows(c, values, rows);
		assertRows(Phone.menu(), values, rows);
	}

	@Test
	public void scoreGoesBelowTheRowsItDoesNotBeat() throws Exception {
		storeScores(new int[] { 500, 300, 200, 100 }, new String[] { "A", "B", "C", "D" });
		StarXCanvas c = Phone.menu();
		// A score equal to the lowest row does not qualify and sets -1; 300 ties row 1 and goes
		// below it, into row 2; 501 takes row 0.
		c.pendingScore = 100;
		assertFalse(c.qualifiesForScore());
		assertEquals(-1, c.selectedScore);
		c.pendingScore = 101;
		assertTrue(c.qualifiesForScore());
		assertEquals(3, c.selectedScore);
		c.pendingScore = 300;
		assertTrue(c.qualifiesForScore());
		assertEquals(2, c.selectedScore);
		c.pendingScore = 501;
		assertTrue(c.qualifiesForScore());
		assertEquals(0, c.selectedScore);
	}

	/** skips the intro, then opens the options popup with the right soft key */
	static Level popup() throws Exception {
		Level g = Phone.play();
		StarXCanvas c = Phone.canvas;
		// During the intro the soft back key is expected to leave the game on screen.
		Phone.press(StarXCanvas.keySoftBack);
		assertEquals(StarXCanvas.stateGame, c.state);
		Phone.skipIntro(g);
		// The loop is started again so that the popup can be seen pausing it.
		g.setPaused(false);
		Phone.press(StarXCanvas.keySoftBack);
		assertEquals(StarXCanvas.stateOptions, c.state);
		assertTrue(g.isPaused());
		return g;
	}

	@Test
	public void optionsPopupResumesShowsHelpAndEndsGame() throws Exception {
		final Level g = popup();
		final StarXCanvas c = Phone.canvas;
		final int camera = g.cameraY;
		// 200 ms of real time with cameraY unchanged shows the loop is held while the popup is up.
		Thread.sleep(200);
		assertEquals(camera, g.cameraY);
		Phone.press(Phone.FIRE);
		assertEquals(StarXCanvas.stateGame, c.state);
		assertFalse(g.isPaused());
		Phone.waitFor(new Phone.Check() { boolean ok() { return g.cameraY < camera; } });

		Phone.press(StarXCanvas.keySoftBack);
		assertEquals(StarXCanvas.stateOptions, c.state);
		// Help opened from the popup returns to it with the same Level.
		Phone.press(Phone.DOWN);
		Phone.press(Phone.FIRE);
		assertEquals(StarXCanvas.stateHelp, c.state);
		Phone.press(StarXCanvas.keySoftBack);
		assertEquals(StarXCanvas.stateOptions, c.state);
		assertSame(g, c.game);

		// The next entry ends the game: the level stops and the canvas goes back to the menu.
		Phone.press(Phone.DOWN);
		Phone.press(Phone.FIRE);
		Phone.waitFor(new Phone.Check() { boolean ok() { return c.game == null; } });
		Phone.waitFor(new Phone.Check() { boolean ok() { return c.state == StarXCanvas.stateMenu; } });
		assertFalse(g.isRunning());
	}

	@Test
	public void hiddenPausesAndShownResumes() throws Exception {
		final Level g = Phone.play();
		final StarXCanvas c = Phone.canvas;
		g.setPaused(false);
		// Showing another Displayable hides the canvas, which should pause the game and hold the
		// starfield; showing the canvas again resumes both.
		Phone.display().setCurrent(new Form("call"));
		Phone.sync();
		assertTrue(g.isPaused());
		final int stars = c.starfieldY;
		Thread.sleep(200);
		assertEquals(stars, c.starfieldY);
		Phone.display().setCurrent(c);
		Phone.sync();
		assertFalse(g.isPaused());
		Phone.waitFor(new Phone.Check() { boolean ok() { return c.starfieldY != stars; } });
	}

	@Test
	public void exitFromMenuEndsMidlet() throws Exception {
		Phone.menu();
		// UP from the first entry wraps to the exit entry.
		Phone.press(Phone.UP);
		Phone.pressToExit(Phone.FIRE);
	}

	@Test
	public void exitFromPopupEndsMidlet() throws Exception {
		popup();
		// As in the menu, UP wraps to the exit entry.
		Phone.press(Phone.UP);
		Phone.pressToExit(Phone.FIRE);
	}

	/** runs a Resources reader as the phone loads the program's classes, and returns what it printed */
	static Object phoneResources(String method, String name, PrintStream out) throws Exception {
		MIDletClassLoader loader = new MIDletClassLoader(ScreensTest.class.getClassLoader());
		// Classes under Injected are loaded without preprocessing.
		loader.disableClassPreporcessing(Injected.class);
		loader.addURL(new File("target/classes").toURI().toURL());
		loader.addURL(new File("target/test-classes").toURI().toURL());
		// Resource lookups go through the same loader.
		MIDletResourceLoader.classLoader = loader;
		PrintStream was = System.out;
		// System.out is swapped to catch the reader's prints; finally puts it back even when the
		// call throws.
		System.setOut(out);
		try {
			return loader.loadClass("game.engine.resources.Resources").getMethod(method, String.class).invoke(null, name);
		} finally {
			System.setOut(was);
		}
	}

	@Test
	public void resourcesReadStringTableAndImageData() throws Exception {
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		PrintStream out = new PrintStream(printed, true);
		String[] table = (String[]) phoneResources("readStringTable", "/table.txt", out);
		assertArrayEquals(new String[] { "ab", "c#d" }, table);
		phoneResources("loadImageData", "/image.dat", out);
		// the phone's log adds the class loading and each print's caller on lines of their own
		String lines = printed.toString().replaceAll("(?m)^(\\s.*|Loading MIDlet .*)\\R", "");
		// With the phone's added lines and carriage returns removed, only the reader's three
		// prints remain.
		assertEquals("width==2,height==1\nshort 5\nshort -2\n", lines.replace("\r", ""));
	}
}
