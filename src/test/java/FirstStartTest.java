import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** One game, started with no save, taken from the language list through the menus to its exit. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class FirstStartTest {

	@BeforeClass
	public static void start() throws Exception {
		// Passing no save is the first-start case; LaterStartTest passes one and gets no language
		// list.
		Phone.start(null);
	}

	/**
	 * Joins the String values of a list's rows, each followed by '|', so a screen's text can be
	 * searched. Rows whose value is not a String, such as a header's array of wrapped lines, add
	 * nothing.
	 */
	static String text(ScrollList list) {
		StringBuilder text = new StringBuilder();
		for (Object item : list.items) {
			Object value = Phone.get(item, "value");
			text.append(value instanceof String ? value + "|" : "");
		}
		return text.toString();
	}

	@Test
	public void a_firstStartShowsTheLanguageList() throws Exception {
		Phone.waitUntil("the language list", () -> Phone.screen() != null && Phone.screen().commandId == 0);
		// Two rows, one per language in /li, with the first one (English) selected.
		assertEquals(2, Phone.screen().items.size());
		assertEquals(0, Phone.screen().selectedIndex);
	}

	@Test
	public void b_choosingCzechShowsBothSplashStagesThenLoadingWithDemo() throws Exception {
		Phone.press(Phone.DOWN);
		Phone.waitUntil("Czech is selected", () -> Phone.screen().selectedIndex == 1);
		Phone.press(Phone.LEFT_SOFT);
		// The same point shows both splash images of /i in turn, 0x3060C0 for stage 0 and then
		// 0x30A060 for stage 2.
		Phone.waitUntil("splash stage 0", () -> Phone.pixel(64, 80) == 0x3060C0);
		Phone.waitUntil("splash stage 2", () -> Phone.pixel(64, 80) == 0x30A060);
		// 0xE0A020 is the title image, the third record of /i.
		Phone.waitUntil("the loading screen", () -> Phone.screenState() == 4 && Phone.pixel(64, 30) == 0xE0A020);
		// DEMO, in the highlight style's colour, over the loading screen with its progress bar (drawn
		// until loading ends)
		Phone.waitUntil("DEMO and the progress bar are drawn", () -> {
			for (int x = 40; x < 88; x++) {
				if (Phone.pixel(x, 84) == 0xFF8030) {
					return Phone.pixel(11, 146) == 0x3267DE;
				}
			}
			return false;
		});
		// Czech is language 1, so the strings come from /l1, whose entry 1 is "Nová hra".
		assertTrue(MainCanvas.demoMode);
		assertEquals("Nová hra", MainCanvas.strings[1]);
	}

	@Test
	public void c_yesToTheSoundPromptPlaysTheMenuMusic() throws Exception {
		Phone.waitUntil("the sound prompt", () -> Phone.screen() != null && Phone.screen().commandId == 1);
		// A sound of -1 means nothing is playing; sound 0 is the menu music, the first of the four
		// /s records.
		assertEquals(-1, Phone.sound());
		Phone.press(Phone.LEFT_SOFT);
		Phone.waitUntil("the main menu with its music", () -> Phone.screen().commandId == 2 && Phone.sound() == 0);
		assertTrue(MainCanvas.musicOn);
	}

	@Test
	public void d_theMainMenuSkipsHiddenRowsWrapsAndAsksBeforeExit() throws Exception {
		assertEquals("Nová hra", Phone.selected());
		// Up from the first row wraps to the last one, and down from there must jump over the
		// hidden rows back to the top.
		Phone.press(Phone.UP);
		Phone.waitUntil("the selection wraps to the last row", () -> "Konec".equals(Phone.selected()));
		Phone.press(Phone.DOWN);
		Phone.waitUntil("the selection wraps past the hidden rows", () -> "Nová hra".equals(Phone.selected()));
		Phone.press(Phone.DOWN);
		Phone.waitUntil("level select, hidden in the demo, is skipped", () -> "Nastavení".equals(Phone.selected()));
		// The right soft key on the main menu asks before exiting; the second press answers no.
		Phone.press(Phone.RIGHT_SOFT);
		Phone.waitUntil("the exit question", () -> text(Phone.screen()).contains("Opravdu?"));
		Phone.press(Phone.RIGHT_SOFT);
		Phone.waitUntil("no returns to the menu", () -> Phone.screen().commandId == 2);
	}

	@Test
	public void da_aListDrawsAHeaderOfLinesBrokenAtTheMarkerAndTakesSideKeysOnIt() throws Exception {
		ScrollList menu = Phone.screen();
		// A hand-built list shown in place of the menu: an unselectable header whose text is
		// wrapped at the '|' marker into two lines, then one ordinary row.
		ScrollList list = new ScrollList(0, 9, 128, 136);
		ListItem header = new ListItem((byte) 6, BitmapFont.wrap("Nová hra|Konec", 112, 1));
		assertEquals("the marker breaks a short text", 2, ((String[]) Phone.get(header, "value")).length);
		header.selectable = false;
		list.addItem(header);
		list.addItem(new ListItem((byte) 0, 1));
		list.controller = Phone.canvas();
		list.reset();
		Phone.canvas().currentScreen = list;
		Phone.waitUntil("the header's second line is drawn", () -> {
			for (int x = 40; x < 88; x++) {
				// Row 23 falls on the header's second line, which is drawn in the same colour as
				// the DEMO text.
				if (Phone.pixel(x, 23) == 0xFF8030) {
					return true;
				}
			}
			return false;
		});
		// RIGHT lands on the header, which must take it without holding up the DOWN that follows.
		// The menu is put back so that the next test starts from it.
		Phone.press(Phone.RIGHT);
		Phone.press(Phone.DOWN);
		Phone.waitUntil("the next key is taken", () -> list.selectedIndex == 1);
		Phone.canvas().currentScreen = menu;
	}

	@Test
	public void e_settingsSwitchMusicVibrationAndLanguageAndSaveOnLeaving() throws Exception {
		Phone.select("Nastavení");
		Phone.press(Phone.LEFT_SOFT);
		Phone.waitUntil("the settings", () -> Phone.screen().commandId == 6);
		// The first LEFT_SOFT in the settings toggles the music row; switching it back on must
		// restart the menu music.
		Phone.press(Phone.LEFT_SOFT);
		Phone.waitUntil("music off stops the music", () -> !MainCanvas.musicOn && Phone.sound() == -1);
		Phone.press(Phone.LEFT_SOFT);
		Phone.waitUntil("music on plays it again", () -> MainCanvas.musicOn && Phone.sound() == 0);
		Phone.press(Phone.DOWN);
		Phone.press(Phone.LEFT_SOFT);
		Phone.waitUntil("vibration off", () -> !MainCanvas.vibrationOn);
		Phone.vibrations.clear();
		// Turning vibration on gives a test vibration, which the harness records in vibrations.
		Phone.press(Phone.RIGHT);
		Phone.waitUntil("vibration on vibrates (half of 750 ms reaches the device)",
				() -> MainCanvas.vibrationOn && Phone.vibrations.contains(375));
		Phone.press(Phone.DOWN);
		Phone.press(Phone.LEFT_SOFT);
		// Choosing here moves from Czech to English, so strings[19], the Language label, changes
		// with it.
		Phone.waitUntil("English strings", () -> "New game".equals(MainCanvas.strings[1]));
		assertEquals("Language", MainCanvas.strings[19]);
		Phone.press(Phone.RIGHT_SOFT);
		Phone.waitUntil("back in the menu", () -> Phone.screen().commandId == 2);
		// Leaving the settings saves them. Slot 0 now holds 0, since English is /l0, and slot 1
		// holds the vibration setting turned back on.
		assertEquals(0, Phone.saved()[0]);
		assertEquals(1, Phone.saved()[1]);
	}

	@Test
	public void f_highScoresListThirtyLevelsAndScrollWhileHeld() throws Exception {
		Phone.select("High scores");
		Phone.press(Phone.LEFT_SOFT);
		Phone.waitUntil("the high scores", () -> Phone.screen().commandId == 7);
		// Thirty rows, the full game's level count, not the two levels of the demo.
		assertEquals(30, Phone.screen().items.size());
		// Holding DOWN for 300 ms must push scrollY below 0. Two reads 200 ms apart after the
		// release must match, which shows the scroll has stopped.
		Phone.hold(Phone.DOWN);
		Thread.sleep(300);
		int scrolled = Phone.screen().scrollY;
		Phone.release(Phone.DOWN);
		assertTrue("scrolled while held", scrolled < 0);
		Thread.sleep(200);
		int after = Phone.screen().scrollY;
		Thread.sleep(200);
		assertEquals("stopped on release", after, Phone.screen().scrollY);
		Phone.press(Phone.RIGHT_SOFT);
		Phone.waitUntil("back in the menu", () -> Phone.screen().commandId == 2);
	}

	@Test
	public void g_theBuyScreenShowsTheBuyTextAndTheStoreHint() throws Exception {
		Phone.select("Full version");
		Phone.press(Phone.LEFT_SOFT);
		Phone.waitUntil("the buy screen", () -> Phone.screen().commandId == 3);
		// The screen's String rows are joined and each '|' becomes a space, so the /l0 buy text
		// and the string-table hint can be matched across row breaks.
		String text = text(Phone.screen()).replace("|", " ");
		assertTrue(text, text.startsWith("The full game has 30 levels"));
		assertTrue(text, text.contains("Choose Buy now in the menu"));
		Phone.press(Phone.RIGHT_SOFT);
		Phone.waitUntil("back in the menu", () -> Phone.screen().commandId == 2);
	}

	@Test
	public void h_aboutShowsTitleAndVersionAndTheCodeTogglesTheBuildLine() throws Exception {
		Phone.select("About");
		Phone.press(Phone.LEFT_SOFT);
		Phone.waitUntil("the about screen", () -> Phone.screen().commandId == 4);
		// Exactly one text row: the /l0 title followed by a version.
		assertEquals("Colour Runner 1.0.0|", text(Phone.screen()));
		// Typing the code once adds a build line containing "C2M", and typing it again removes it.
		Phone.type("#28453*");
		Phone.waitUntil("the build line", () -> text(Phone.screen()).contains("C2M"));
		Phone.type("#28453*");
		Phone.waitUntil("the build line is gone", () -> !text(Phone.screen()).contains("C2M"));
		Phone.press(Phone.RIGHT_SOFT);
		Phone.waitUntil("back in the menu", () -> Phone.screen().commandId == 2);
	}

	@Test
	public void i_anInterruptionPausesTheMusicAndFireReturnsToTheMenu() throws Exception {
		Phone.interrupt();
		Phone.waitUntil("the pause text", () -> Phone.screen().commandId == 31);
		// The pause text stops the music. LEFT_SOFT leaves the pause text in place, and only FIRE
		// returns to the menu with its music.
		assertEquals(-1, Phone.sound());
		Phone.press(Phone.LEFT_SOFT);
		assertEquals(31, Phone.screen().commandId);
		Phone.press(Phone.FIRE);
		Phone.waitUntil("back in the menu with music", () -> Phone.screen().commandId == 2 && Phone.sound() == 0);
	}

	@Test
	public void z_exitAsksThenShowsTheBuyExitScreenThatClosesTheGameAfterFiveSeconds() throws Exception {
		Phone.press(Phone.RIGHT_SOFT);
		Phone.waitUntil("the exit question", () -> text(Phone.screen()).contains("Are you sure?"));
		Phone.press(Phone.LEFT_SOFT);
		Phone.waitUntil("the buy/exit screen", () -> Phone.screen().commandId == 15);
		// screenStartTime times the close from the moment the screen was shown: the canvas must
		// still exist at 4.5 s, must be gone within 10 s, and at least 5 s must have passed.
		long shown = (Long) Phone.get(Phone.canvas(), "screenStartTime");
		// 0x30A060 is splash stage 2, drawn behind the buy/exit text.
		Phone.waitUntil("the splash picture behind it", () -> Phone.pixel(64, 80) == 0x30A060);
		Thread.sleep(Math.max(0, shown + 4500 - System.currentTimeMillis()));
		assertTrue("still open after 4.5 s", Phone.canvas() != null);
		Phone.waitUntil("the game closes", () -> Phone.canvas() == null, 10000);
		assertTrue(System.currentTimeMillis() - shown >= 5000);
		// Closing on the timer sends no store request, unlike the buy row in LaterStartTest.
		assertFalse(Phone.requests.size() > 0);
	}
}
