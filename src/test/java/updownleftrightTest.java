/*
 * Runs the updownleftright sketch in a fresh temporary sketch folder, plays it with posted key
 * events and checks its fields, its screen pixels and the run files it writes under data/.
 * startGame copies data/ without any positions files, launches the sketch and waits until it has
 * drawn and stopped looping on the start image. type then posts each key and waits for the frames
 * that show its effect. flag reads PApplet's protected fields by reflection, and quit closes the
 * sketch and its window after each test.
 */
import static org.junit.Assert.*;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.List;
import java.util.function.BooleanSupplier;

import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Mixer;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import processing.core.PApplet;
import processing.event.KeyEvent;

/**
 * Starts the sketch as its main does, in a sketch folder holding a copy of data/ without the saved
 * runs, as on a first start, and plays it through Processing's key events.
 */
public class updownleftrightTest {

	/**
	 * Each test gets its own root folder, so run files saved by one test never reach another.
	 */
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	updownleftright game;

	File data(String name) {
		return new File(folder.getRoot(), "data/" + name);
	}

	void startGame() throws Exception {
		File data = new File(folder.getRoot(), "data");
		// mkdir only returns false when data/ already exists, as in the test that writes positions
		// files first.
		data.mkdir();
		// The relative path is resolved against the working directory; files named positions… are
		// skipped so the sketch starts with no saved runs.
		for (File f : new File("data").listFiles()) {
			if (!f.getName().startsWith("positions")) {
				Files.copy(f.toPath(), new File(data, f.getName()).toPath());
			}
		}
		game = new updownleftright();
		PApplet.runSketch(new String[] {"--bgcolor=#D4D0C8", "updownleftright",
				"--sketch-path=" + folder.getRoot() }, game);
		// A frameCount above 1 means setup and at least one draw have run, and looping false means
		// the sketch has paused on its start screen.
		waitFor(() -> game.frameCount > 1 && !looping());
	}

	void waitFor(BooleanSupplier done) throws InterruptedException {
		// Polls every 5 ms for up to 10 seconds, then fails the test with "timed out".
		long end = System.currentTimeMillis() + 10000;
		while (!done.getAsBoolean()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			Thread.sleep(5);
		}
	}

	/** Presses and releases a key, then waits for the frame that draws its effect. */
	void type(char key) throws InterruptedException {
		int frame = game.frameCount;
		game.postEvent(new KeyEvent(null, 0, KeyEvent.PRESS, 0, key, 0));
		game.postEvent(new KeyEvent(null, 0, KeyEvent.RELEASE, 0, key, 0));
		// Without looping no new frame comes, so waiting on frameCount would only time out.
		// Otherwise it waits two frames past the current one, or until the key stops the loop, as
		// a catch does.
		if (looping()) {
			waitFor(() -> game.frameCount > frame + 2 || !looping());
		}
	}

	/** Reads one of PApplet's protected flags, such as looping, false from noLoop until loop. */
	boolean flag(String name) {
		try {
			// The field is looked up on PApplet.class because getDeclaredField does not search
			// superclasses from the sketch's own class.
			Field flag = PApplet.class.getDeclaredField(name);
			flag.setAccessible(true);
			return flag.getBoolean(game);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	boolean looping() {
		return flag("looping");
	}

	int pixel(int x, int y) {
		// Masking drops the alpha byte so the value compares with a masked image colour.
		return game.get(x, y) & 0xFFFFFF;
	}

	void catchPlayer() throws InterruptedException {
		// Presses 'a' at most 40 times and stops as soon as dead is set.
		for (int i = 0; i < 40 && game.dead == 0; i++) {
			type('a');
		}
		assertEquals(1, game.dead);
	}

	@After
	public void quit() {
		if (game != null) {
			game.dispose();
			game.frame.dispose();
		}
	}

	@Test
	public void startShowsTheStartImageAndWaits() throws Exception {
		startGame();
		assertEquals(game.gameHeight, game.width);
		assertEquals(game.gameHeight, game.height);
		assertEquals("Up, Down, Left, Right", game.frame.getTitle());
		assertEquals(game.start.get(0, 0) & 0xFFFFFF, pixel(game.width / 2, game.height / 2));
		assertFalse(looping());
	}

	@Test
	public void spaceStartsTheRun() throws Exception {
		startGame();
		type(' ');
		assertTrue(looping());
		assertEquals(172, pixel(5, 5) & 0xFF);
	}

	@Test
	public void keysMoveThePlayerAndRecordEachMove() throws Exception {
		startGame();
		type(' ');
		// Each move is gridsize + 2 pixels. The moves w, d, s, s and a go to (x, y−step), (x+step,
		// y−step), (x+step, y), (x+step, y+step) and then (x, y+step), which are the first, second
		// and fifth lines checked below.
		int x = game.rectX, y = game.rectY, step = game.gridsize + 2;
		type('w');
		type('d');
		type('s');
		type('s');
		type('a');
		assertEquals(x, game.rectX);
		assertEquals(y + step, game.rectY);
		assertEquals(5, game.index);
		List<String> lines = Files.readAllLines(data("positions1.txt").toPath());
		assertEquals(5, lines.size());
		assertEquals(x + "," + (y - step), lines.get(0));
		assertEquals((x + step) + "," + (y - step), lines.get(1));
		assertEquals(x + "," + (y + step), lines.get(4));
	}

	@Test
	public void playerIsKeptInsideTheWindow() throws Exception {
		startGame();
		// Coordinates outside the window are clamped to gridsize from each edge at the next key.
		game.rectX = -3;
		game.rectY = game.height;
		type(' ');
		assertEquals(game.gridsize, game.rectX);
		assertEquals(game.height - game.gridsize, game.rectY);
		game.rectX = game.width;
		game.rectY = 0;
		type('w');
		assertEquals(game.width - game.gridsize, game.rectX);
		assertEquals(game.gridsize, game.rectY);
	}

	/** Puts the enemy at this offset from the player, moves and tells the enemy's step. */
	int[] enemyStep(char key, int dx, int dy) throws InterruptedException {
		// The chained assignment places the enemy and keeps its start, so the returned step is its
		// move for this one key.
		int x = game.redrectX = game.rectX + dx;
		int y = game.redrectY = game.rectY + dy;
		type(key);
		return new int[] {game.redrectX - x, game.redrectY - y };
	}

	@Test
	public void enemyStepsTowardsThePlayerFasterEveryHundredMoves() throws Exception {
		startGame();
		type(' ');
		assertArrayEquals(new int[] {game.gridsize, 0 }, enemyStep('w', -100, 0));
		// With index at 149 the enemy's step becomes gridsize + 1 on each axis.
		game.index = 149;
		int step = game.gridsize + 1;
		assertArrayEquals(new int[] {-step, 0 }, enemyStep('w', 100, 0));
		assertArrayEquals(new int[] {0, step }, enemyStep('w', 0, -100));
		assertArrayEquals(new int[] {0, -step }, enemyStep('w', 0, 100));
	}

	@Test
	public void enemyFollowsAPlayerJustBelowItsRow() throws Exception {
		startGame();
		type(' ');
		// An enemy 2 pixels above the player, far to its left, still steps only sideways.
		assertArrayEquals(new int[] {game.gridsize, 0 }, enemyStep('d', -400, -2));
	}

	@Test
	public void catchEndsTheRunWithTheRunSaved() throws Exception {
		startGame();
		type(' ');
		catchPlayer();
		assertFalse(looping());
		assertEquals(game.end.get(0, 0) & 0xFFFFFF, pixel(game.width / 2, game.height / 2));
		assertEquals(game.index, Files.readAllLines(data("positions1.txt").toPath()).size());
		// Space does not leave the end screen.
		type(' ');
		assertFalse(looping());
	}

	@Test
	public void restartReplaysTheLastRunAsAGhost() throws Exception {
		startGame();
		type(' ');
		type('w');
		type('r');
		assertEquals(1, game.index);
		game.index = 150;
		catchPlayer();
		List<String> run = Files.readAllLines(data("positions1.txt").toPath());
		// Open lines are counted before restarting, so the wait below passes once the restarted
		// sketch is back to the same count.
		int open = openLines();
		type('r');
		// The old run's sounds are closed, so only the new run's stay open.
		waitFor(() -> openLines() == open);
		assertEquals(0, game.index);
		// Restarting moves the finished run from positions1 into positions2.
		assertEquals(run, Files.readAllLines(data("positions2.txt").toPath()));
		type(' ');
		int x = game.redrectX;
		type('s');
		assertEquals(x + game.gridsize, game.redrectX);
		String[] ghost = PApplet.split(game.lines2[1], ',');
		// A colour channel of 172 blended toward 255 at alpha 200/255 gives 172 + round(65.1) =
		// 237. The assertion allows a difference of 1 for rounding.
		int ghostColour = 172 + Math.round((255 - 172) * 200 / 255f);
		assertEquals(ghostColour, pixel(PApplet.parseInt(ghost[0]), PApplet.parseInt(ghost[1])) & 0xFF, 1);
	}

	@Test
	public void startShiftsTheSavedRunsOneSlotOlder() throws Exception {
		folder.newFolder("data");
		for (int i = 1; i <= 20; i++) {
			// Twenty saved runs, each one line holding its own number twice.
			Files.write(data("positions" + i + ".txt").toPath(), (i + "," + i + "\n").getBytes());
		}
		startGame();
		// After start, lines2 holds the old positions1, lines11 the old positions10 and lines20
		// the old positions19, and positions1 is empty.
		assertArrayEquals(new String[] {"1,1" }, game.lines2);
		assertArrayEquals(new String[] {"10,10" }, game.lines11);
		assertArrayEquals(new String[] {"19,19" }, game.lines20);
		assertEquals(0, data("positions1.txt").length());
	}

	@Test
	public void quitReleasesTheSound() throws Exception {
		startGame();
		assertTrue(openLines() > 0);
		game.dispose();
		// The sketch's own stop ran: its super.stop() pauses the applet.
		assertTrue(flag("paused"));
		waitFor(() -> openLines() == 0);
	}

	int openLines() {
		int open = 0;
		for (Mixer.Info info : AudioSystem.getMixerInfo()) {
			// Sums the open source lines of every mixer, so a sound left open keeps the count
			// above zero.
			open += AudioSystem.getMixer(info).getSourceLines().length;
		}
		return open;
	}
}
