/*
 * Plays level select in the demo from a save with the music on, each test resuming where the
 * previous one ended, in name order. The save gives language 0 (English), vibration on, level
 * index 1 unlocked and a score of 700. Sounds are told apart by index: 0 menu music, 1 level
 * music, 2 level complete, 3 death.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * A later start with level 2 unlocked and the music on: resetting the scores shows level select in
 * the demo, in the language chosen next; level 1 chosen there plays without help, runs into a wall until the game is over, is
 * retried, and returns to the menus after its results. Each stage plays its sound, one at a time.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class LevelSelectTest {

	@BeforeClass
	public static void start() throws Exception {
		Phone.start(Phone.save(0, true, 1, 700));
		// LEFT_SOFT answers yes, so the music is on for the sound checks that follow.
		Phone.answerSoundPrompt(Phone.LEFT_SOFT);
	}

	@Test
	public void a_resettingTheScoresAsksThenZeroesThemAndShowsLevelSelect() throws Exception {
		Phone.select("Settings");
		Phone.press(Phone.LEFT_SOFT);
		Phone.waitUntil("the settings", () -> Phone.screen().commandId == 6);
		Phone.select("Reset scores");
		Phone.press(Phone.LEFT_SOFT);
		// flags 2 marks the reset question. Yes zeroes the score in slot 3 but keeps level index 1
		// unlocked in slot 2.
		Phone.waitUntil("the question", () -> Phone.screen().leftItem.flags == 2);
		Phone.press(Phone.LEFT_SOFT);
		Phone.waitUntil("back in the settings with the scores zeroed",
				() -> Phone.screen().commandId == 6 && Phone.saved()[3] == 0);
		assertEquals(1, Phone.saved()[2]);
		Phone.select("Language");
		// RIGHT on the language row switches to Czech at once, which the row's new label "Jazyk"
		// confirms.
		Phone.press(Phone.RIGHT);
		Phone.waitUntil("Czech", () -> "Jazyk".equals(Phone.selected()));
		Phone.press(Phone.RIGHT_SOFT);
		Phone.waitUntil("the main menu", () -> Phone.screen().commandId == 2);
		Phone.select("Výběr úrovně");
	}

	@Test
	public void b_theChosenLevelPlaysWithoutHelp() throws Exception {
		Phone.press(Phone.LEFT_SOFT);
		Phone.waitUntil("the unlocked levels", () -> Phone.screen().commandId == 8);
		// One row only, labelled in Czech because the language changed.
		assertEquals(1, Phone.screen().items.size());
		assertEquals("the list follows the language", "Úroveň 1", Phone.selected());
		Phone.press(Phone.LEFT_SOFT);
		Phone.waitUntil("the briefing", () -> Phone.screenState() == 7 && Phone.state() == 1);
		// A level started from level select has no help dialogs, so one LEFT_SOFT goes straight to
		// play.
		assertNull(Phone.get(GameScreen.instance, "dialogs"));
		Phone.press(Phone.LEFT_SOFT);
		Phone.waitUntil("play without help dialogs", () -> GameScreen.instance.isPlaying());
		assertEquals("the level music", 1, Phone.sound());
	}

	@Test
	public void c_withNoLivesLeftTheGameIsOverAndSelectRetriesTheLevel() throws Exception {
		// Level 1's runner starts at marker (1, 8) and runs into a wall when given no input. State
		// 5 with outcome 1 marks the game over, and the wait allows up to 30 s for it.
		Phone.waitUntil("the runner has hit the wall until the game is over",
				() -> Phone.state() == 5 && ((Integer) Phone.get(GameScreen.instance, "outcome")).intValue() == 1, 30000);
		assertEquals("the death sound", 3, Phone.sound());
		Phone.press(Phone.LEFT_SOFT);
		Phone.waitUntil("the level reloads with its music", () -> Phone.state() == 1 && Phone.sound() == 1);
		assertEquals(3, ((Short) Phone.get(GameScreen.instance, "lives")).intValue());
		// Lives are back to 3, and playerY is back to 8 * 16 + 8, the middle of row 8 in 16-pixel
		// tiles, where marker 0 places the start.
		assertEquals(8 * 16 + 8, GameScreen.instance.playerY);
	}

	@Test
	public void d_afterItsResultsTheLevelReturnsToTheMenus() throws Exception {
		Phone.press(Phone.LEFT_SOFT);
		Phone.waitUntil("play", () -> GameScreen.instance.isPlaying());
		// The typed code ends the level at its results, with sound 2.
		Phone.type("#946*");
		Phone.waitUntil("the results with their sound", () -> Phone.state() == 6 && Phone.sound() == 2);
		Phone.press(Phone.LEFT_SOFT);
		// Leaving the results drops the engine and brings back the menu music.
		Phone.waitUntil("the menus with their music",
				() -> Phone.screenState() == 6 && Phone.get(Phone.canvas(), "engine") == null && Phone.sound() == 0);
		Phone.press(Phone.RIGHT_SOFT);
		Phone.waitUntil("the main menu", () -> Phone.screen().commandId == 2);
	}
}
