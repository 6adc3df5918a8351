/*
 * Plays one scripted session through the headless Phone as test methods that run in name order and
 * share the single running game, so each method starts on the screen the one before left. The
 * class setup seeds the save record and passes the sound prompt. Each test then presses keys,
 * waits by polling, and checks game fields read by reflection along with the record the game last
 * saved. The turn helper works by tile, so the route follows the level's layout.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * A later start with level 2 unlocked and best scores: a new game wipes that progress and starts
 * level 1, which is played to its exit; level 2 follows and is ended with the code #946*, and the
 * demo ends.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class NewGameTest {

	/**
	 * The seeded record has language 0, vibration on, an unlock count of 1, and 500 and 999999 as
	 * the first two best scores. saved() later returns those scores at indexes 3 and 4, and the
	 * other 28 are written as 0.
	 */
	@BeforeClass
	public static void start() throws Exception {
		Phone.start(Phone.save(0, true, 1, 500, 999999));
		Phone.answerSoundPrompt(Phone.RIGHT_SOFT);
	}

	static GameScreen game() {
		return GameScreen.instance;
	}

	static int heading() {
		return ((Integer) Phone.get(game(), "heading")).intValue();
	}

	static int count(String name) {
		return ((Integer) Phone.get(game(), name)).intValue();
	}

	/** Waits until the runner is on the tile, then turns it right there. */
	static void turnRightAt(int x, int y) throws Exception {
		Phone.waitUntil("the runner reaches " + x + "," + y,
				() -> game().playerX / 16 == x && game().playerY / 16 == y, 15000);
		int before = heading();
		Phone.press(Phone.RIGHT);
		// Headings run 0 up, 1 left, 2 down, 3 right, so a right turn is three steps on modulo 4:
		// from 0 up, (0 + 3) % 4 = 3 right; from 3 right, 6 % 4 = 2 down.
		Phone.waitUntil("the runner turns right", () -> heading() == (before + 3) % 4);
	}

	@Test
	public void a_newGameWithProgressAsksThenWipesItAndStartsLevelOne() throws Exception {
		Phone.select("New game");
		Phone.press(Phone.LEFT_SOFT);
		// The first left soft key brings up the question, whose left item has flags 5. The second
		// left soft key confirms it, and level 1 then loads into state 1, the briefing.
		Phone.waitUntil("the question", () -> Phone.screen().leftItem.flags == 5);
		Phone.press(Phone.LEFT_SOFT);
		Phone.waitUntil("level 1 loads", () -> Phone.screenState() == 7 && game() != null && Phone.state() == 1);
		assertEquals(0, ((Integer) Phone.get(GameScreen.class, "levelIndex")).intValue());
		assertEquals(0, Phone.saved()[2]);
	}

	@Test
	public void b_theBriefingShowsEachTargetAndTheHelpDialogsFollow() throws Exception {
		assertEquals(3, count("primaryTarget"));
		assertEquals(3, count("primaryTotal"));
		assertEquals(2, count("secondaryTarget"));
		assertEquals(2, count("secondaryTotal"));
		assertEquals("the bonus counts toward collecting all", 1, count("bonusTotal"));
		assertNotNull("the briefing's help dialog", Phone.get(game(), "dialogs"));
		Phone.press(Phone.LEFT_SOFT);
		Phone.waitUntil("the dialog closes", () -> Phone.get(game(), "dialogs") == null);
		Phone.press(Phone.LEFT_SOFT);
		Phone.waitUntil("play with four help dialogs", () -> Phone.state() == 2
				&& Phone.get(game(), "dialogs") != null && ((Object[]) Phone.get(game(), "dialogs")).length == 4);
		Phone.press(Phone.LEFT_SOFT);
		Phone.waitUntil("select shows the next dialog", () -> count("dialogIndex") == 1);
		// 8 * 16 + 8 = 136 is the centre of row 8, so the runner has not moved while the dialogs
		// are open.
		assertEquals("the runner waits at the start under the dialogs", 8 * 16 + 8, game().playerY);
		Phone.press(Phone.RIGHT_SOFT);
		Phone.waitUntil("the right soft key skips the rest", () -> game().isPlaying());
	}

	@Test
	public void c_theRunnerRunsTurnsSwitchesModesCollectsAndReachesTheExit() throws Exception {
		int y = game().playerY;
		Phone.waitUntil("the runner runs up by itself", () -> game().playerY < y - 16);
		turnRightAt(1, 1);
		turnRightAt(10, 1);
		Phone.waitUntil("three blue items and the bonus", () -> count("primaryCollected") == 3, 15000);
		assertEquals(1, count("bonusCollected"));
		assertFalse("the exit waits for green", game().revealed[6][8]);
		Phone.press(Phone.FIRE);
		// FIRE switches the mode. The check reads one painted pixel and accepts it once the red
		// and blue bytes are 0 and the value above the blue byte exceeds 0x80; for example,
		// 0x00C000 gives 0xC0.
		Phone.waitUntil("the green wash", () -> {
			int colour = Phone.pixel(64, 40);
			return colour >> 16 == 0 && (colour & 0xFF) == 0 && colour >> 8 > 0x80;
		});
		assertEquals(1, count("mode"));
		turnRightAt(10, 8);
		turnRightAt(1, 8);
		Phone.waitUntil("both green items", () -> count("secondaryCollected") == 2, 15000);
		assertTrue("the exit is revealed", game().revealed[6][8]);
		assertEquals("Exit open!", Phone.get(game(), "messageText"));
		assertTrue(count("messageX") > 0);
		// A second lap of the same rectangle: at (10, 8) the runner turns from down to left and
		// runs along row 8 toward the exit at (6, 8), now revealed.
		turnRightAt(1, 1);
		turnRightAt(10, 1);
		turnRightAt(10, 8);
		Phone.waitUntil("the level is complete", () -> Phone.state() == 6, 15000);
	}

	@Test
	public void d_theResultsScoreItemsTimesSecondsWithTheBonusAndUnlockLevelTwo() throws Exception {
		// 6 * 60 = 360 plus the 10000 bonus gives 10360. That total replaces the seeded best of
		// 500 at saved()[3], and the unlock count rises back from 0 to 1.
		assertEquals(6 * 60, count("levelScore"));
		assertEquals(10000, count("bonus"));
		assertEquals(6 * 60 + 10000, count("totalScore"));
		assertEquals(1, Phone.saved()[2]);
		assertEquals(6 * 60 + 10000, Phone.saved()[3]);
		Phone.waitUntil("the results' help dialog", () -> Phone.get(game(), "dialogs") != null);
		Phone.press(Phone.LEFT_SOFT);
		Phone.waitUntil("the dialog closes", () -> Phone.get(game(), "dialogs") == null);
		Phone.press(Phone.LEFT_SOFT);
		Phone.waitUntil("level 2 loads", () -> Phone.state() == 1);
		assertEquals(1, ((Integer) Phone.get(GameScreen.class, "levelIndex")).intValue());
	}

	@Test
	public void e_theCodeEndsLevelTwoAsAFinishAndTheDemoEnds() throws Exception {
		Phone.press(Phone.LEFT_SOFT);
		Phone.waitUntil("play with three help dialogs", () -> Phone.state() == 2
				&& Phone.get(game(), "dialogs") != null && ((Object[]) Phone.get(game(), "dialogs")).length == 3);
		Phone.press(Phone.RIGHT_SOFT);
		Phone.waitUntil("play", () -> game().isPlaying());
		Phone.type("#946*");
		Phone.waitUntil("the results", () -> Phone.state() == 6);
		assertTrue(((Integer) Phone.get(game(), "totalScore")).intValue() < 999999);
		// Level 2's total stays below the seeded 999999, so that best score at index 4 is kept,
		// while the unlock count still rises to 2.
		assertEquals("the better best score stays", 999999, Phone.saved()[4]);
		assertEquals("level 3 is unlocked", 2, Phone.saved()[2]);
		Phone.press(Phone.LEFT_SOFT);
		Phone.waitUntil("the demo-end screen, the level left and the progress wiped", () -> Phone.screenState() == 6
				&& Phone.screen().commandId == 14 && Phone.get(Phone.canvas(), "engine") == null && Phone.saved()[2] == 0);
		Phone.press(Phone.LEFT_SOFT);
		Phone.waitUntil("buy hands the store to the phone and closes the game", () -> Phone.canvas() == null);
		assertEquals("http://localhost/store/en", Phone.requests.get(0));
	}
}
