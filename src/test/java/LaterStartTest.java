/*
 * Starts from a save and plays one session in name order, each test resuming where the previous
 * one stopped. The save gives language 1 (Czech), vibration off, level index 1 unlocked and a best
 * score of 1234, and saved()[2] is later read as the unlocked level. Continue leads into play,
 * which an interruption and the pause menu then stop. Leaving play for the main menu ends the demo
 * and wipes the progress.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * A later start from a save (Czech, vibration off, level 2 unlocked, a best score), with the music
 * left off: continue, the pause menu and an interruption in play, the demo's end on the way back to
 * the menu, and the menu's buy row.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class LaterStartTest {

	@BeforeClass
	public static void start() throws Exception {
		Phone.start(Phone.save(1, false, 1, 1234));
	}

	@Test
	public void a_aLaterStartSkipsTheLanguageListAndUsesTheSavedLanguage() throws Exception {
		// With a save, the splash comes first and no list exists yet, unlike a first start.
		Phone.waitUntil("the splash", () -> Phone.screenState() == 0);
		assertNull("no language list", Phone.screen());
		Phone.waitUntil("the sound prompt", () -> Phone.screen() != null && Phone.screen().commandId == 1);
		assertEquals("Nová hra", MainCanvas.strings[1]);
	}

	@Test
	public void b_noToTheSoundPromptLeavesTheMusicOff() throws Exception {
		Phone.press(Phone.RIGHT_SOFT);
		Phone.waitUntil("the main menu", () -> Phone.screen().commandId == 2);
		Thread.sleep(300);
		assertFalse(MainCanvas.musicOn);
		assertEquals(-1, Phone.sound());
	}

	@Test
	public void c_theSaveIsRead() throws Exception {
		assertFalse(MainCanvas.vibrationOn);
		assertEquals("continue is shown first", "Pokračovat", Phone.selected());
		Phone.select("Nejlepší skóre");
		Phone.press(Phone.LEFT_SOFT);
		Phone.waitUntil("the high scores", () -> Phone.screen().commandId == 7);
		// The first high-score row's value is a String array whose second entry is the saved
		// score.
		assertEquals("1234", ((String[]) Phone.get(Phone.screen().items.elementAt(0), "value"))[1]);
		Phone.press(Phone.RIGHT_SOFT);
		Phone.waitUntil("back in the menu", () -> Phone.screen().commandId == 2);
	}

	@Test
	public void d_continueStartsTheHighestUnlockedLevelInSilence() throws Exception {
		Phone.select("Pokračovat");
		Phone.press(Phone.LEFT_SOFT);
		// Continue opens level index 1, the second level, at its briefing (state 1). LEFT_SOFT
		// then starts play with help dialogs, which RIGHT_SOFT closes.
		Phone.waitUntil("level 2's briefing", () -> Phone.screenState() == 7 && Phone.state() == 1);
		assertEquals(1, ((Integer) Phone.get(GameScreen.class, "levelIndex")).intValue());
		Phone.press(Phone.LEFT_SOFT);
		Phone.waitUntil("play with its help dialogs", () -> Phone.state() == 2 && Phone.get(GameScreen.instance, "dialogs") != null);
		Phone.press(Phone.RIGHT_SOFT);
		Phone.waitUntil("play", () -> GameScreen.instance.isPlaying());
		// Music was refused at the prompt, so the level music, sound 1, does not play.
		assertEquals("no level music with the music off", -1, Phone.sound());
	}

	@Test
	public void e_anInterruptionInPlayKeepsThePauseMenuBehindThePauseText() throws Exception {
		Phone.interrupt();
		Phone.waitUntil("the pause text", () -> Phone.screenState() == 6 && Phone.screen().commandId == 31);
		// The runner moves by itself, so a playerY that stays the same for 200 ms shows that the
		// interruption stopped play.
		int y = GameScreen.instance.playerY;
		Thread.sleep(200);
		assertEquals("play has stopped", y, GameScreen.instance.playerY);
		// In play, key 5 leaves the pause text for the pause menu rather than returning to the
		// main menu.
		Phone.press(Phone.KEY_5);
		Phone.waitUntil("the pause menu", () -> Phone.screen().commandId == 5);
	}

	@Test
	public void f_thePauseMenuOpensOptionsAndTheBuyTextRestartsResumesAndGoesToTheMenu() throws Exception {
		ScrollList pause = Phone.screen();
		Phone.select("Nastavení");
		Phone.press(Phone.LEFT_SOFT);
		Phone.waitUntil("the options", () -> Phone.screen().commandId == 6);
		// The options opened from the pause menu have no language or score-reset rows, which
		// leaves two.
		assertEquals("music and vibration only", 2, Phone.screen().items.size());
		Phone.press(Phone.RIGHT_SOFT);
		Phone.waitUntil("back in the pause menu", () -> Phone.screen() == pause);
		Phone.select("Plná verze");
		Phone.press(Phone.LEFT_SOFT);
		Phone.waitUntil("the buy text", () -> Phone.screen().commandId == 3);
		Phone.press(Phone.RIGHT_SOFT);
		Phone.waitUntil("back in the pause menu", () -> Phone.screen() == pause);
		// Restart reloads the level to its briefing. The same pause list object comes back each
		// time, which is why the waits compare against pause.
		Phone.select("Hrát znovu");
		Phone.press(Phone.LEFT_SOFT);
		Phone.waitUntil("the level reloads", () -> Phone.screenState() == 7 && Phone.state() == 1);
		Phone.press(Phone.LEFT_SOFT);
		Phone.waitUntil("play with its help dialogs", () -> Phone.state() == 2 && Phone.get(GameScreen.instance, "dialogs") != null);
		Phone.press(Phone.RIGHT_SOFT);
		Phone.waitUntil("play", () -> GameScreen.instance.isPlaying());
		Phone.press(Phone.LEFT_SOFT);
		Phone.waitUntil("the pause menu", () -> Phone.screen() == pause);
		Phone.select("Pokračovat");
		Phone.press(Phone.LEFT_SOFT);
		Phone.waitUntil("play resumes", () -> Phone.screen() == null && Phone.screenState() == 7);
		Phone.press(Phone.LEFT_SOFT);
		Phone.waitUntil("the pause menu", () -> Phone.screen() == pause);
		Phone.select("Hlavní menu");
		Phone.press(Phone.LEFT_SOFT);
		// flags 3 marks the back-to-menu question. Yes leads to the demo's end screen, and slot 2
		// of the save drops to 0.
		Phone.waitUntil("the question", () -> Phone.screen().leftItem.flags == 3);
		Phone.press(Phone.LEFT_SOFT);
		Phone.waitUntil("the demo's end, which wipes the progress",
				() -> Phone.screen().commandId == 14 && Phone.saved()[2] == 0);
		Phone.press(Phone.RIGHT_SOFT);
		Phone.waitUntil("the main menu", () -> Phone.screen().commandId == 2);
		// With the progress wiped, continue is no longer the first row.
		assertEquals("continue is gone", "Nová hra", Phone.selected());
	}

	@Test
	public void g_theMenuBuyRowAsksThenHandsTheStoreToThePhoneAndCloses() throws Exception {
		Phone.select("Koupit");
		Phone.press(Phone.LEFT_SOFT);
		// flags 6 marks the store question. Yes closes the game, and the harness records the Czech
		// store address as its first request.
		Phone.waitUntil("the question", () -> Phone.screen().leftItem.flags == 6);
		Phone.press(Phone.LEFT_SOFT);
		Phone.waitUntil("the game closes", () -> Phone.canvas() == null);
		assertEquals("http://localhost/store/cs", Phone.requests.get(0));
	}
}
