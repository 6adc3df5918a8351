/*
 * Runs the MIDlet's whole user interface on one full-screen canvas: the startup loading screens, a
 * tree of ScrollList menus made of ListItem entries, and the hand-off to a GameScreen engine for
 * play. run() does the startup work and then stays in runGameLoop. Key callbacks either act at
 * once or store the key in pendingKey for the next loop pass to handle. The byte screenState picks
 * what paint draws and what the loop updates: 0, 2 and 4 are loading stages, 6 is a menu and 7 is
 * gameplay. Language, vibration, unlocked levels and scores live in static fields and are saved to
 * a record store, and strings and images are read from JAR resources in a fixed order.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * A single instance is stored in the static instance field so that static helpers such as
 * playFadeTransition can repaint it.
 */
public final class MainCanvas extends Canvas implements Runnable {
	//// FIELDS
	// Shared references
	private static Main midlet;
	private static MainCanvas instance;
	/**
	 * Holds the last Graphics passed to paint; every paint call replaces it.
	 */
	private static Graphics graphics;
	// Variables
	private GameScreen engine;
	/**
	 * The values used here are -1 before loading, 0 to 4 for the loading stages, 6 for a menu
	 * screen and 7 for gameplay. paint and runGameLoop both switch on this value.
	 */
	private byte screenState;
	/**
	 * Ends the current runGameLoop pass. run() clears it after the language list so the same loop
	 * method can run a second time.
	 */
	private boolean exitRequested;
	// Graphics
	public static Image[] images = new Image[36];
	/**
	 * Holds the best score for each of 30 levels. Its length also sets how many scores are saved
	 * and how many high-score rows are built.
	 */
	private static int[] levelScores = new int[30];
	/**
	 * Counts the unlocked levels. The same value is the level index that Continue starts and the
	 * number of rows in the level list.
	 */
	private static int levelsUnlocked;
	/**
	 * Collects the keys typed after # until * closes the sequence.
	 */
	private StringBuffer cheatInput = new StringBuffer(10);
	private boolean cheatTyping;
	private static final String buildInfo = "~||" +
			"Sa_E250 05-03-2010 14:52".toUpperCase() + // DATETIME
			"|Devuser".toUpperCase() +
			"|C2M";
	/**
	 * A typed code flips this flag. While it is set, buildAboutScreen appends buildInfo to the
	 * version text.
	 */
	private static boolean showBuildInfo = false;
	// Sound
	protected static boolean musicOn;
	protected static boolean vibrationOn = true;
	// Menu
	ScrollList currentScreen;
	/**
	 * Names the menu to restore when the pause text is dismissed. Null means going straight back
	 * to gameplay.
	 */
	private ScrollList previousScreen;
	private ScrollList mainMenu;
	private ScrollList settingsMenu;
	private ScrollList optionsMenu;
	private ScrollList pauseMenu;
	private ScrollList pauseTextScreen;
	private ScrollList buyScreen;
	private ScrollList highScoresScreen;
	private ScrollList levelListScreen;
	private ScrollList confirmScreen;
	private ListItem newGameItem;
	private ListItem continueItem;
	private ListItem levelSelectItem;
	private ListItem settingsItem;
	private ListItem optionsItem;
	private ListItem highScoresItem;
	private ListItem buyItem;
	private ListItem aboutItem;
	private ListItem restartItem;
	private ListItem resumeItem;
	private ListItem vibrationItem;
	private ListItem languageItem;
	private ListItem selectItem;
	private ListItem exitItem;
	private ListItem mainMenuItem;
	private ListItem pauseExitItem;
	private ListItem musicItem;
	private ListItem urlItem;
	// Demo mode and language
	public static boolean demoMode = false;
	/**
	 * Indexes languageCodes and forms the suffix of the string resource name. It is saved as the
	 * first byte of the save record.
	 */
	private static byte languageIndex;
	// Loaded values
	private int loadingProgress;
	/**
	 * languageCount is read from the language resource, and that many bytes follow it into
	 * itemData. languageCount also sizes the language options in settings.
	 */
	private byte languageCount;
	private byte[] itemData;
	// Strings
	public static String[] strings;
	public static String[] helpStrings;
	private static String versionTitle;
	private static String buyText;
	// Fade
	private static boolean fading;
	/**
	 * Ranges over 0 to 7; drawFade turns it into a band height.
	 */
	private static int fadeStep;
	// Other
	private static final String[] languageCodes = {
			"en-GB", "cs-CZ", "de-DE", "fr-FR", "it-IT", "es-ES"};
	/**
	 * Gives the shared x and y start of the background tiles. It runs from 0 down to minus one
	 * tile width.
	 */
	private static int scrollOffset;
	/**
	 * Holds a key code stored by keyPressed for the loop to handle. 0 means no key, and only the
	 * latest key is kept.
	 */
	private int pendingKey;
	/**
	 * These four parallel arrays form a six-deep stack of saved clip rectangles. clipStackTop is
	 * -1 when the stack is empty.
	 */
	private static int[] clipXStack = new int[6];
	private static int[] clipYStack = new int[6];
	private static int[] clipWidthStack = new int[6];
	private static int[] clipHeightStack = new int[6];
	private static int clipStackTop = -1;
	/**
	 * Set when the exit screen is built; runGameLoop closes the app 5000 ms later.
	 */
	private long screenStartTime;

	// CONSTRUCTOR
	public MainCanvas(Main main) {
		// Set shared references
		midlet = main;
		// Both static references are set first so that static helpers can reach the canvas and the
		// MIDlet.
		Main.instance = main;
		MainCanvas.instance = this;

		// Initialize variables
		screenState = -1;
		exitRequested = false;
		loadingProgress = 0;
		languageIndex = 0;
		languageCount = 0;
		pendingKey = 0;

		// Fullscreen mode on
		setFullScreenMode(true);

		// Wait a moment for everything to get into place
		try {
			Thread.sleep(250);
		} catch (Exception e) {
		}
	}

	//// IMPLEMENTED METHODS
	public final void run() {
		// Additional init
		if (MainCanvas.hasSaveRecord()) {
			// A save record means a start has already completed, so the saved language is used and
			// the selection list is skipped. Only languageCount and itemData are read here,
			// because the language images are not needed.
			MainCanvas.loadProgress();
			// Read language item data
			DataInputStream stream = new DataInputStream(getClass().getResourceAsStream("/li"));
			try {
				languageCount = stream.readByte();
				itemData = new byte[languageCount];
				MainCanvas.readFully(stream, itemData);
				stream.close();
			} catch (Exception e) {
			}
		} else {
			// First start: language selection screen
			ScrollList languageList = new ScrollList(0, 0, 128, 160);
			// Initialize language items
			DataInputStream stream = new DataInputStream(getClass().getResourceAsStream("/li"));
			try {
				languageCount = stream.readByte();
				itemData = new byte[languageCount];
				MainCanvas.readFully(stream, itemData);
			} catch (Exception e) {
			}
			// Each language entry is an image record read right after itemData. asTile is true, so
			// records flagged with bit 1 are decoded rather than skipped.
			for (int i = 0; i < languageCount; i++) {
				languageList.addItem(new ListItem((byte) 3, MainCanvas.readImage(stream, 0, true)));
			}
			try {
				stream.close();
			} catch (Exception e) {
			}
			// The left soft item has no image. commandId 0 sends a selection to dispatchAction,
			// which stores the index and ends this loop pass.
			languageList.leftItem = new ListItem((byte) -1, null);
			languageList.commandId = 0;
			languageList.controller = this;
			languageList.reset();
			languageList.hideArrows = true;
			languageList.centerContent();
			currentScreen = languageList;
			// State 6 with commandId 0 makes paint draw a plain black list with a highlight bar.
			// The tiled background is not loaded yet at this point.
			screenState = 6;
			// Blocks until a language is picked.
			runGameLoop();
		}
		// Cleared so that the second runGameLoop below keeps running.
		exitRequested = false;

		// Load images
		loadResources();

		// Clean up loading image so GC will remove it
		images[0] = null;

		// Music on/off prompt
		screenState = 6;

		// On the music prompt, the left item (images[4]) turns music on and the right item
		// (images[5]) leaves it off. Both point at mainMenu, which loadResources has already
		// built, and commandId 1 sends the choice to dispatchAction.
		ScrollList soundPrompt = new ScrollList(0, 0, 128, 160);
		soundPrompt.addItem(new ListItem((byte) 6, 7));
		soundPrompt.leftItem = new ListItem((byte) 3, images[4]);
		soundPrompt.rightItem = new ListItem((byte) 3, images[5]);
		soundPrompt.leftItem.owner = mainMenu;
		soundPrompt.rightItem.owner = mainMenu;
		soundPrompt.visible = false;
		soundPrompt.commandId = 1;
		soundPrompt.controller = this;
		soundPrompt.reset();
		soundPrompt.centerContent();
		currentScreen = soundPrompt;
		// This second loop runs for the rest of the session; when it ends, the MIDlet is
		// destroyed.
		runGameLoop();
		midlet.destroyApp(true);
		midlet.notifyDestroyed();
	}

	/**
	 * Loads strings, font and images in a fixed order and then builds every menu. The image
	 * resource is one stream read front to back, so the splash images have to be read before the
	 * 34 remaining ones. The progress steps add up to 1+1+34+2+1 = 39, the value at which paint
	 * stops drawing the bar.
	 */
	private void loadResources() {
		// Read string resources from JAR file
		loadStrings();

		// Initialize bitmap font
		BitmapFont.load();

		// Load limited number of images for loading screen
		DataInputStream s = new DataInputStream(getClass().getResourceAsStream("/i"));
		screenState = -1;
		// screenState runs from 0 to 4, and stages 1 and 3 are skipped entirely. Stages 0 and 2
		// each read one splash image into images[0] and show it for 2 seconds. Stage 4 reads the
		// title image and the background tile and does not wait.
		for (int loadIndex = 0; loadIndex < 5; loadIndex++) {
			screenState++;
			if (screenState == 1 || screenState == 3) {
				continue;
			} else if (screenState != 3) {
				images[0] = MainCanvas.readImage(s, 0, false);
				switch (screenState) {
					case 4:
						images[1] = MainCanvas.readImage(s, 0, false);
						break;
				}
			}

			// serviceRepaints blocks until paint has run, so each stage is on screen before its
			// wait begins.
			repaint();
			serviceRepaints();
			long stageStart = System.currentTimeMillis();
			if (screenState < 4) {
				while (System.currentTimeMillis() < stageStart + 2000L) {
					try {
						Thread.sleep(100L);
					} catch (Exception ex) {
					}
				}
			}
		}

		// Check demo mode
		String demoValue = midlet.getAppProperty("C2M-Demo");
		// Only an exact match of the demo property turns demo mode off; a missing property means
		// demo mode. addBuyMenuItem later sets demoMode again from the same test.
		if (demoValue != null && demoValue.equals("M2RB46A7FN")) {
			demoMode = false;
		} else {
			demoMode = true;
		}

		// Load timings and remaining images from JAR file
		long start = System.currentTimeMillis();
		// Progress ++
		advanceProgress(1);

		// Initialize timings
		GameScreen.loadTimings();

		// Progress ++
		advanceProgress(1);

		// Load remaining images
		for (int loadIndex = 0; loadIndex < 34; loadIndex++) {
			// Fills images[2] to images[35]. A record that fails or is skipped leaves its slot
			// null.
			images[loadIndex + 2] = MainCanvas.readImage(s, 0, false);
			// Progress ++
			advanceProgress(1);
		}

		// Close stream
		try {
			s.close();
		} catch (Exception e) {
		}

		// Load sound resources
		SoundPlayer.loadSounds();

		// On the first start this creates the save record with default values; otherwise it
		// reloads the record.
		if (!MainCanvas.hasSaveRecord()) {
			MainCanvas.saveProgress();
		} else {
			MainCanvas.loadProgress();
		}

		// Progress ++
		advanceProgress(2);

		// Initialize menus
		// Back item
		selectItem = new ListItem((byte) 3, images[4]);
		// Other items
		settingsMenu = new ScrollList(0, 9, 128, 136);
		optionsMenu = new ScrollList(0, 9, 128, 136);
		// buildSettingsMenu needs both menus to exist, because it reads settingsMenu.selectedIndex
		// and fills both lists.
		buildSettingsMenu();
		newGameItem = new ListItem((byte) 0, 1);
		continueItem = new ListItem((byte) 0, 2);
		levelSelectItem = new ListItem((byte) 0, 45);
		settingsItem = new ListItem((byte) 0, 3);
		optionsItem = new ListItem((byte) 0, 3);
		buyItem = new ListItem((byte) 0, 4);
		aboutItem = new ListItem((byte) 0, 5);
		// Visibility
		continueItem.visible = (levelsUnlocked > 0 && levelsUnlocked <= 30);
		levelSelectItem.visible = (levelsUnlocked > 0);
		settingsItem.owner = settingsMenu;
		optionsItem.owner = optionsMenu;
		// HighScores
		highScoresItem = new ListItem((byte) 0, 23);
		// Actual menu
		mainMenu = new ScrollList(0, 9, 128, 136);
		mainMenu.addItem(continueItem);
		mainMenu.addItem(newGameItem);
		mainMenu.addItem(levelSelectItem);
		mainMenu.addItem(settingsItem);
		mainMenu.addItem(highScoresItem);
		mainMenu.addItem(buyItem);
		mainMenu.addItem(aboutItem);
		// The optional buy entry is added before the exit item so that exit stays last.
		// onChoiceChanged relies on this order when it rebuilds the end of the menu.
		addBuyMenuItem();
		// Demo mode hides level select and resets any progress past the first level to 0.
		if (demoMode) {
			levelSelectItem.visible = false;
			if (levelsUnlocked > 1) {
				levelsUnlocked = 0;
			}
		}
		exitItem = new ListItem((byte) 0, 6);
		mainMenu.addItem(exitItem);
		mainMenu.leftItem = selectItem;
		// This right soft item uses image 6; buildConfirmScreens later points it at the exit
		// confirmation.
		mainMenu.rightItem = new ListItem((byte) 3, images[6]);
		mainMenu.commandId = 2;
		mainMenu.controller = this;
		mainMenu.reset();
		mainMenu.centerContent();
		// Pause menu
		resumeItem = new ListItem((byte) 0, 12);
		restartItem = new ListItem((byte) 0, 28);
		pauseMenu = new ScrollList(0, 9, 128, 136);
		pauseMenu.addItem(resumeItem);
		pauseMenu.addItem(restartItem);
		pauseMenu.addItem(optionsItem);
		// buyItem is the same object in both menus, so changing its owner once changes it in both.
		pauseMenu.addItem(buyItem);
		mainMenuItem = new ListItem((byte) 0, 13);
		pauseMenu.addItem(mainMenuItem);
		pauseExitItem = new ListItem((byte) 0, 6);
		pauseMenu.addItem(pauseExitItem);
		pauseMenu.leftItem = selectItem;
		pauseMenu.commandId = 5;
		pauseMenu.controller = this;
		pauseMenu.reset();
		pauseMenu.centerContent();
		// Pause text screen
		buildPauseTextScreen();
		// High scores screen
		highScoresScreen = buildHighScoresScreen();
		highScoresItem.owner = highScoresScreen;
		// Buy screen
		buyScreen = buildBuyScreen();
		buyItem.owner = buyScreen;
		// Build confirmation screens
		buildConfirmScreens();
		// Build level list
		buildLevelListScreen();

		// Progress ++
		advanceProgress(1);

		// Pads the second loading phase to at least 2000 ms. For example, 700 ms of work leads to
		// a 1300 ms sleep.
		long endTime = System.currentTimeMillis() - start;
		// Handle minimum loading time
		if (endTime < 2000L) {
			endTime = 2000L - endTime;
			try {
				Thread.sleep(endTime);
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Adds to the bar and repaints at once. Values above 39 are capped, and paint hides the bar
	 * when it reaches 39.
	 */
	private void advanceProgress(int amount) {
		loadingProgress += amount;
		if (loadingProgress > 39) {
			loadingProgress = 39;
		}
		repaint();
		serviceRepaints();
	}

	/**
	 * Reads the resource named "/l" plus languageIndex, for example "/l2" for index 2. The
	 * resource holds a title, the buy text, and then the main and help string tables. If a read
	 * fails, fields assigned before the failure keep their new values and later fields keep their
	 * old ones.
	 */
	private void loadStrings() {
		// Open stream
		try {
			DataInputStream dataInputStream = new DataInputStream(
					getClass().getResourceAsStream(
							"/l" + languageIndex));
			versionTitle = dataInputStream.readUTF() + " " +
					MainCanvas.midlet.getAppProperty("MIDlet-Version");
			buyText = dataInputStream.readUTF();
			strings = readStringTable(dataInputStream);
			helpStrings = readStringTable(dataInputStream);
			dataInputStream.close();
		} catch (Exception e) {
		}
	}

	/**
	 * The table holds a signed short count, that many UTF strings, and then a signed short
	 * checksum. The checksum is the 16-bit sum of the first character of each non-empty string;
	 * "Go" and "Up" give 71 + 85 = 156. A mismatch returns null. An exception after the count is
	 * read returns the partly filled array.
	 */
	private static String[] readStringTable(DataInputStream u) {
		// Return value
		String[] table = null;

		// Input stream
		try {
			short length = u.readShort();
			table = new String[length];
			// Short arithmetic wraps around, which matches the signed short stored in the
			// resource.
			short checksum = 0;
			for (int loadItem = 0; loadItem < length; loadItem++) {
				table[loadItem] = u.readUTF();
				if (table[loadItem].length() > 0) {
					checksum += table[loadItem].charAt(0);
				}
			}
			// Read checksum
			if (checksum != u.readShort()) {
				// Failed
				table = null;
			}
		} catch (Exception e) {
		}

		// Return result
		return table;
	}

	/**
	 * Builds the screen shown when the canvas is hidden. runGameLoop and keyPressed look for
	 * commandId 31 to let fire or key 5 dismiss it.
	 */
	private void buildPauseTextScreen() {
		pauseTextScreen = new ScrollList(0, 9, 128, 136);
		// Process string to bitmap text lines
		String[] lines = BitmapFont.wrap(strings[26], 112, 1);
		pauseTextScreen.addEntry((byte) 2, lines);
		pauseTextScreen.commandId = 31;
		pauseTextScreen.controller = this;
		pauseTextScreen.hideArrows = true;
		pauseTextScreen.reset();
		pauseTextScreen.centerContent();
	}

	private ScrollList buildHighScoresScreen() {
		String levelLabel = strings[32] + " ";
		ScrollList scoresList = new ScrollList(16, 9, 96, 136);
		for (int r = 0; r < levelScores.length; r++) {
			String[] row = new String[2];
			// Single-digit numbers get a leading space so the rows line up. Row 0 gives the label
			// plus " 1 ", and row 9 gives the label plus "10 ".
			row[0] = levelLabel + ((r < 9) ? " " : "") + Integer.toString(r + 1) + " ";
			row[1] = Integer.toString(levelScores[r]);
			scoresList.addItem(new ListItem((byte) 7, 0, row));
		}
		scoresList.rightItem = new ListItem((byte) 3, images[6]);
		scoresList.rightItem.owner = mainMenu;
		scoresList.commandId = 7;
		scoresList.controller = this;
		// layoutMode 2 makes keyPressed pass keys straight to this list, and keyReleased then
		// stops the scroll.
		scoresList.layoutMode = 2;
		scoresList.hideArrows = false;
		scoresList.reset();
		scoresList.centerContent();
		return scoresList;
	}

	/**
	 * Rebuilt whenever levelsUnlocked changes. There is one entry per unlocked level, so the
	 * selected index is the level index passed to startLevel. With 0 levels unlocked the list is
	 * empty.
	 */
	private void buildLevelListScreen() {
		levelListScreen = new ScrollList(0, 9, 128, 136);
		for (int i = 0; i < levelsUnlocked; i++) {
			levelListScreen.addEntry((byte) 0, strings[32] + " " + (i + 1));
		}
		levelListScreen.leftItem = selectItem;
		levelListScreen.rightItem = new ListItem((byte) 3, images[6]);
		levelListScreen.rightItem.owner = mainMenu;
		levelListScreen.commandId = 8;
		levelListScreen.controller = this;
		levelListScreen.reset();
		levelListScreen.centerContent();
		// Reassigned on every rebuild so that the main menu opens the newest list.
		levelSelectItem.owner = levelListScreen;
	}

	/**
	 * The yes item's flags choose the follow-up in dispatchAction's second switch: 5 starts over,
	 * 1 opens the exit screen and 3 returns to the menu.
	 */
	private void buildConfirmScreens() {
		// Reset progress confirmation
		confirmScreen = buildConfirmScreen(-1, 44, mainMenu, mainMenu);
		confirmScreen.leftItem.flags = 5;
		// Exit confirmation
		exitItem.owner = buildConfirmScreen(-1, 15, mainMenu, mainMenu);
		exitItem.owner.leftItem.flags = 1;
		// Return to menu confirmation
		mainMenuItem.owner = buildConfirmScreen(-1, 16, mainMenu, pauseMenu);
		mainMenuItem.owner.leftItem.flags = 3;
		// Exit confirmation from pause menu
		pauseExitItem.owner = buildConfirmScreen(-1, 15, pauseMenu, pauseMenu);
		pauseExitItem.owner.leftItem.flags = 1;
		// Small hack to reuse Exit screen
		mainMenu.rightItem.owner = exitItem.owner;
	}

	/**
	 * Wraps the prompt into centred lines and uses the yes and no images as soft items, whose
	 * owners name the screen each one leads to. commandId -1 matches no case in dispatchAction's
	 * first switch, so only the yes item's flags act.
	 */
	private ScrollList buildConfirmScreen(
			int textColor, int stringIndex, ScrollList yesTarget, ScrollList noTarget) {
		ScrollList confirmList = new ScrollList(0, 9, 128, 136);
		String[] lines = BitmapFont.wrap(strings[stringIndex], 112, 64);
		for (int i = 0; i < lines.length; i++) {
			confirmList.addItem(new ListItem((byte) 1, 64, lines[i]));
		}
		ListItem yes = new ListItem((byte) 3, images[4]);
		ListItem no = new ListItem((byte) 3, images[5]);
		yes.owner = yesTarget;
		no.owner = noTarget;

		confirmList.leftItem = yes;
		confirmList.rightItem = no;
		confirmList.layoutMode = 1;
		confirmList.controller = this;
		confirmList.commandId = -1;
		confirmList.hideArrows = true;
		confirmList.reset();
		confirmList.centerContent();
		return confirmList;
	}

	/**
	 * Built fresh each time About is chosen, and again when the build-info toggle changes while
	 * About is showing.
	 */
	private ScrollList buildAboutScreen() {
		// Reset toggle
		BitmapFont.resetToggle();

		// Initialize about screen
		ScrollList aboutList = new ScrollList(10, 9, 108, 136);
		String aboutText = versionTitle;
		if (showBuildInfo) {
			aboutText += buildInfo;
		}
		aboutList.addEntry((byte) 2, BitmapFont.wrap(aboutText, 108, 1));
		aboutList.commandId = 4;
		aboutList.layoutMode = 2;
		aboutList.visible = false;
		aboutList.rightItem = new ListItem((byte) 3, images[6]);
		aboutList.rightItem.owner = mainMenu;
		aboutList.controller = this;
		aboutList.reset();
		return aboutList;
	}

	/**
	 * Builds the screen reached through buyItem. Its back item is routed by the commandId 3 case
	 * in dispatchAction.
	 */
	private ScrollList buildBuyScreen() {
		ScrollList buyList = new ScrollList(10, 9, 108, 136);
		// Add buy text
		String buyMessage = buyText;
		boolean hasStoreHint = false;
		final String demo = midlet.getAppProperty("C2M-Demo");
		final String url = midlet.getAppProperty("C2M-URL-" + languageCodes[languageIndex]);
		// When the current language has a store URL, one of two extra strings is appended, chosen
		// by the demo property. The text is then left uncentred.
		if (url != null && url.length() > 0) {
			if (demo != null && demo.equals("M2RB46A7FN")) {
				buyMessage += "||" + strings[53];
			} else {
				buyMessage += "||" + strings[55];
			}
			hasStoreHint = true;
		}
		buyList.addEntry((byte) 2, BitmapFont.wrap(buyMessage, 108, 1));
		buyList.commandId = 3;
		buyList.layoutMode = 2;
		buyList.visible = false;
		buyList.rightItem = new ListItem((byte) 3, images[6]);
		buyList.controller = this;
		buyList.reset();
		if (!hasStoreHint) {
			buyList.centerContent();
		}
		return buyList;
	}

	/**
	 * Rebuilds both settings lists from scratch, at startup and after a language change. musicItem
	 * and vibrationItem are shared by both lists; the language and reset items appear only in
	 * settings.
	 */
	private void buildSettingsMenu() {
		// Remember selection so it survives the rebuild
		int selected = settingsMenu.selectedIndex;
		settingsMenu.items.removeAllElements();
		optionsMenu.items.removeAllElements();
		// Music
		musicItem = new ListItem((byte) 4, new int[]{22, 21});
		musicItem.setIconIndex(17);
		settingsMenu.addItem(musicItem);
		optionsMenu.addItem(musicItem);
		// Vibration
		vibrationItem = new ListItem((byte) 4, new int[]{22, 21});
		vibrationItem.setIconIndex(18);
		// Option 1 means on and 0 means off; onChoiceChanged reads the same mapping.
		vibrationItem.optionIndex = (byte) (vibrationOn ? 1 : 0);
		settingsMenu.addItem(vibrationItem);
		optionsMenu.addItem(vibrationItem);
		// Language
		int[] languageOptions = new int[languageCount];
		for (int i = 1; i < languageCount; i++) {
			languageOptions[i] = 0;
		}
		languageItem = new ListItem((byte) 4, languageOptions);
		languageItem.optionIndex = languageIndex;
		languageItem.setIconIndex(19);
		settingsMenu.addItem(languageItem);
		// Reset scores
		ListItem resetItem = new ListItem((byte) 0, 20);
		// Reset asks with string 15. If accepted, flags 2 makes dispatchAction clear the scores.
		resetItem.owner = buildConfirmScreen(-1, 15, settingsMenu, settingsMenu);
		resetItem.owner.leftItem.flags = 2;
		settingsMenu.addItem(resetItem);
		settingsMenu.leftItem = selectItem;
		settingsMenu.rightItem = new ListItem((byte) 3, images[6]);
		settingsMenu.commandId = 6;
		settingsMenu.controller = this;
		settingsMenu.reset();
		settingsMenu.centerContent();
		optionsMenu.leftItem = selectItem;
		// The back item is shared, so dispatchAction's settings case also matches it when the
		// options menu is showing.
		optionsMenu.rightItem = settingsMenu.rightItem;
		optionsMenu.commandId = 6;
		optionsMenu.controller = this;
		optionsMenu.reset();
		optionsMenu.centerContent();
		// Restore selection
		for (int i = 0; i < selected; i++) {
			// Replays DOWN actions (32) to move the cursor back to where it was; a stored
			// selection of 2 sends two presses.
			settingsMenu.handleKey(0, 32);
		}
	}

	/**
	 * Brings the main menu, level list and scores screen in line with levelsUnlocked and
	 * levelScores. The menu is reset only when Continue appears or disappears, because that shifts
	 * the items below it; otherwise the cursor keeps its place.
	 */
	private void refreshMenus() {
		final boolean continueWasVisible = continueItem.visible;
		continueItem.visible = (levelsUnlocked > 0 && levelsUnlocked <= 30);
		levelSelectItem.visible = (levelsUnlocked > 0);
		mainMenu.updateHeight();
		boolean changed = false;
		if (continueWasVisible && !continueItem.visible) {
			changed = true;
		} else if (!continueWasVisible && continueItem.visible) {
			changed = true;
		}
		if (changed) {
			mainMenu.reset();
		}
		mainMenu.centerContent();
		buildLevelListScreen();
		refreshScoresItem();
	}

	/**
	 * Each pass handles the stored key, updates the current state, repaints, and then sleeps to
	 * fill 55 ms. A 20 ms pass sleeps 35 ms, and a pass longer than 55 ms does not sleep.
	 */
	private void runGameLoop() {
		while (!exitRequested) {
			long start = System.currentTimeMillis();

			// Handle inputs
			if (pendingKey != 0) {
				int key = pendingKey;
				// Cleared before handling so that a key pressed in the meantime waits for the next
				// frame.
				pendingKey = 0;
				int gameAction = mapKeyToAction(key);
				int flags = MainCanvas.mapKeyToFlag(key);
				if (currentScreen != null) {
					// Fire or key 5 dismisses the pause text. It returns to the stored menu, with
					// music resuming unless that menu is the pause menu, or straight to play when
					// no menu was stored.
					if (currentScreen.commandId == 31 &&
							(gameAction == 8 || flags == 8192)) {
						if (previousScreen != null) {
							currentScreen = previousScreen;
							if (currentScreen != null && currentScreen != pauseMenu) {
								GameScreen.resumeMusic();
							}
						} else {
							screenState = 7;
							currentScreen = null;
							GameScreen.resumeMusic();
						}
					} else {
						currentScreen.handleKey(flags, gameAction);
					}
				} else if (screenState == 7 && engine.isPlaying()) {
					if (flags == 2) {
						currentScreen = pauseMenu;
						screenState = 6;
						GameScreen.pauseMusic();
						engine.clearInput();
						pauseMenu.reset();
					}
				}
			}

			// Update
			switch (screenState) {
				case 6:
					// The language list (commandId 0) does not scroll the background, because
					// images[1] is not loaded while it is shown.
					if (currentScreen.commandId != 0) {
						MainCanvas.scrollBackground();
						currentScreen.processPending();
					}
					break;
				case 7:
					engine.update();
					break;
			}

			// Paint
			repaint();
			serviceRepaints();

			// Wait
			long time = 55L - (System.currentTimeMillis() - start);
			if (time > 0) {
				try {
					Thread.sleep(time);
				} catch (Exception e) {
				}
			}
			// The exit screen closes the app by itself 5 seconds after it was built.
			if (screenState == 6 && currentScreen != null && currentScreen.commandId == 15) {
				if (System.currentTimeMillis() >= screenStartTime + 5000L) {
					exitRequested = true;
				}
			}
		}
	}

	protected final void showNotify() {
	}

	/**
	 * When the canvas is hidden after loading, music is paused. An idle engine sends the user to
	 * the pause text, and a running game goes to the pause menu. Any menu is stored in
	 * previousScreen so it can be restored, and pauseTextScreen is shown. Held scroll flags are
	 * cleared so scrolling does not continue on return.
	 */
	protected final void hideNotify() {
		try {
			if (this.screenState < 4) {
				return;
			}
			if (this.currentScreen == this.pauseTextScreen) {
				return;
			}
			if (musicOn) {
				GameScreen.pauseMusic();
			}
			if (this.engine != null) {
				if (!this.engine.isPlaying()) {
					this.currentScreen = this.pauseTextScreen;
					this.screenState = 6;
					this.previousScreen = null;
					return;
				}
				this.engine.clearInput();
				this.currentScreen = this.pauseMenu;
				this.screenState = 6;
			}
			if (this.currentScreen != null && this.currentScreen.commandId != 0) {
				this.currentScreen.pendingUp = false;
				this.currentScreen.pendingDown = false;
				if (!this.currentScreen.equals(this.pauseTextScreen)) {
					this.previousScreen = this.currentScreen;
					this.currentScreen = this.pauseTextScreen;
				}
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Undoes any leftover translation and clips to the 128x160 layout area. Loading states widen
	 * the clip to the whole canvas so the white or black fill covers it.
	 */
	public final void paint(Graphics g) {
		graphics = g;
		BitmapFont.graphics = g;
		graphics.translate(-graphics.getTranslateX(), -graphics.getTranslateY());
		graphics.setClip(0, 0, 128, 160);
		final int cWidth = getWidth();
		final int cHeight = getHeight();
		if (screenState != 7 && screenState != 6) {
			graphics.setClip(0, 0, cWidth, cHeight);
		}

		switch (screenState) {
			case 0:
				graphics.setColor(0xffffff);
				graphics.fillRect(0, 0, cWidth, cHeight);
				if (images[0] != null) {
					graphics.drawImage(images[0], cWidth / 2, cHeight / 2, Graphics.HCENTER | Graphics.VCENTER);
				}
				break;
			case 2:
				graphics.setColor(0xffffff);
				graphics.fillRect(0, 0, cWidth, cHeight);
				if (images[0] != null) {
					graphics.drawImage(images[0], cWidth / 2, cHeight / 2, Graphics.HCENTER | Graphics.VCENTER);
				}
				break;
			case 4:
				if (images[1] != null) {
					drawBackground(graphics);
					// Draws the title image at y 21 over the tiled background.
					graphics.drawImage(images[0], cWidth / 2, 21, Graphics.HCENTER | Graphics.TOP);
					if (demoMode) {
						BitmapFont.drawString(64, "DEMO", 64, 80, Graphics.HCENTER | Graphics.TOP);
					}
					if (loadingProgress < 39) {
						// On a 128x160 canvas the bar sits at x 10 and y 146. A progress of 20
						// fills 20*104/39 = 53 pixels.
						final int barX = (cWidth - 107) / 2;
						final int barY = cHeight - 10 - 4;
						final int fillWidth = (loadingProgress * 104) / 39;
						g.setColor(3303390);
						g.fillRect(barX, barY, 106, 4);
						if (loadingProgress > 0) {
							g.setColor(16711161);
							g.fillRect(barX + 1, barY + 1, fillWidth, 2);
						}
					}
				} else {
					graphics.setColor(0);
					graphics.fillRect(0, 0, cWidth, cHeight);
				}
				break;
			case 7:
				engine.paint(graphics);
				break;
			case 6:
				// commandId 0 is the language list: a plain black screen, a 15-pixel highlight bar
				// at the selected row, and a small triangle drawn from lines at the bottom left.
				if (currentScreen.commandId != 0) {
					drawBackground(graphics);
					if (currentScreen != null && currentScreen.commandId != 15) {
						// Three nested rectangles frame the list. frameY follows the list's
						// centring and scroll, and the exit screen (commandId 15) gets no frame.
						final int frameY = (currentScreen.y + (currentScreen.centerOffset +
								currentScreen.scrollY - currentScreen.scrollAccum) - 6 - 2);
						final int frameHeight = currentScreen.visibleHeight + 12;
						g.setColor(1850239);
						g.drawRect(6, frameY, 116, frameHeight);
						g.drawRect(8, frameY + 2, 112, frameHeight - 4);
						g.setColor(7834004);
						g.drawRect(7, frameY + 1, 114, frameHeight - 2);
					}
				} else {
					graphics.setColor(0);
					graphics.fillRect(0, 0, cWidth, cHeight);
					graphics.setColor(2511210);
					graphics.fillRect(0, currentScreen.scrollY + 15 * currentScreen.selectedIndex,
							cWidth, 15);
					graphics.setColor(3303390);
					for (int j = 0; j < 5; j++) {
						graphics.drawLine(7 - j, cHeight - 5 - 3, 7 - j, cHeight - 3 - j);
						graphics.drawLine(7 + j, cHeight - 5 - 3, 7 + j, cHeight - 3 - j);
					}
				}
				currentScreen.paint(graphics);
				// The fade is drawn last so that it covers the menu.
				drawFade(graphics);
				break;
		}
	}

	/**
	 * The exit screen gets a white page with a black 16-pixel strip at the bottom and images[0]
	 * centred. Every other menu tiles images[1] from scrollOffset on both axes, so the pattern
	 * drifts diagonally.
	 */
	protected final void drawBackground(Graphics g) {
		if (this.currentScreen != null && this.currentScreen.commandId == 15) {
			g.setColor(16777215);
			g.fillRect(0, 0, 128, 160);
			g.setColor(0);
			g.fillRect(0, 144, 128, 16);
			g.drawImage(images[0], 64, 80, Graphics.HCENTER | Graphics.VCENTER);
		} else {
			Image bgImg = images[1];
			final int tileWidth = bgImg.getWidth();
			final int tileHeight = bgImg.getHeight();
			for (int x = scrollOffset; x < 128; x += tileWidth) {
				for (int y = scrollOffset; y < 160; y += tileHeight) {
					g.drawImage(bgImg, x, y, Graphics.TOP | Graphics.LEFT);
				}
			}
		}
	}

	/**
	 * Moves one pixel per frame and wraps after a full tile. A 16-pixel tile goes 0, -1 ... -16
	 * and then back to 0, which looks seamless because the tile repeats.
	 */
	public static void scrollBackground() {
		scrollOffset--;
		if (scrollOffset <= -images[1].getWidth()) {
			scrollOffset = 0;
		}
	}

	// COMMAND & KEY HANDLING
	public final void keyPressed(int key) {
		// Cheats
		if (key == KEY_STAR && cheatTyping) {
			// Check cheats
			final String code = cheatInput.toString();
			// The # key starts collecting, and each later key is appended as a char, since digit
			// key codes equal their character codes. When * arrives, the buffer is compared with
			// fixed codes. Keys typed during a sequence are still handled normally below.
			if (code.equals("28453")) {
				// Build info
				showBuildInfo = !showBuildInfo;
				if (this.screenState == 6 && this.currentScreen.commandId == 4) {
					this.currentScreen = this.buildAboutScreen();
				}
			} else if (code.equals("946")) {
				// Finish the level
				if (this.engine != null) {
					// Only sets the engine's finishRequested flag; nothing happens when no game
					// exists.
					this.engine.finishRequested = true;
				}
			} else if (code.equals("5673")) {
				// Key sequence #2
			} else if (code.equals("463")) {
				// Key sequence #3
			}
			// Any code, matched or not, ends the sequence and empties the buffer.
			cheatTyping = false;
			cheatInput.setLength(0);
		} else if (cheatTyping) {
			cheatInput.append((char) key);
		} else if (key == KEY_POUND && !cheatTyping) {
			cheatTyping = true;
		}
		final int action = mapKeyToAction(key);
		final int flag = mapKeyToFlag(key);
		if (currentScreen != null) {
			// Dismissing the pause text is left to the loop, which also restores the previous
			// screen.
			if (currentScreen.commandId == 31 &&
					(action == 8 || flag == 8192)) {
				pendingKey = key;
				return;
			}
			// Scrolling text screens take keys at once so that keyReleased can track a held key.
			// Other menus are handled by the loop through pendingKey.
			if (currentScreen.layoutMode == 2) {
				currentScreen.handleKey(flag, action);
			} else {
				pendingKey = key;
			}
		} else if (screenState == 7) {
			if (engine.isPlaying()) {
				// The pause key is left to the loop so it can switch to the pause menu. All other
				// keys go straight to the engine.
				if (flag == 2) {
					pendingKey = key;
					return;
				}
			}
			this.engine.keyPressed(flag, action);
		}
	}

	/**
	 * Gameplay gets every key release. On layoutMode 2 screens, releasing key 8 or DOWN clears
	 * pendingDown and key 2 or UP clears pendingUp, which stops a held scroll.
	 */
	public final void keyReleased(int key) {
		if (this.screenState == 7) {
			this.engine.keyReleased(mapKeyToFlag(key), mapKeyToAction(key));
		} else if (this.currentScreen != null) {
			int flag = mapKeyToFlag(key);
			final int action = mapKeyToAction(key);
			if (currentScreen.layoutMode == 2) {
				if (flag == 65536 || action == 32) {
					currentScreen.pendingDown = false;
				} else if (flag == 1024 || action == 16) {
					currentScreen.pendingUp = false;
				}
			}
		}
	}

	/**
	 * Receives choices from lists whose controller is this canvas. The first switch acts on the
	 * screen's commandId, and the second then acts on the chosen item's flags. One choice can
	 * trigger both switches, while a confirm screen with commandId -1 only reaches the second.
	 */
	public final void dispatchAction(ScrollList screen, ListItem item) {
		switch (screen.commandId) {
			case 0:
				// Ends the first-start loop in run() with the chosen language.
				exitRequested = true;
				languageIndex = (byte) screen.selectedIndex;
				break;
			case 1:
				if (item.equals(screen.leftItem)) {
					musicOn = true;
					GameScreen.playMusic(0);
					musicItem.optionIndex = 1;
				} else if (item.equals(screen.rightItem)) {
					musicOn = false;
				}
				break;
			case 8:
				// Any item other than back starts the selected level, because the list's selection
				// index is the level index.
				if (!item.equals(levelListScreen.rightItem)) {
					// Start level
					engine = new GameScreen(this);
					engine.startLevel(levelListScreen.selectedIndex, true);
					// The fade plays before the state changes, so it is drawn over the menu that
					// is still on screen.
					MainCanvas.playFadeTransition(false);
					screenState = 7;
					currentScreen = null;
				}
				break;
			// On the demo end screen, back goes to the main menu, and the other soft item opens
			// the store URL, which also ends the session.
			case 14:
				if (item.equals(screen.rightItem)) {
					currentScreen = mainMenu;
				} else {
					openUrl(midlet.getAppProperty("C2M-URL-" + languageCodes[languageIndex]));
				}
				break;
			// On the exit screen, the right item quits and the left item opens the store URL,
			// which ends the session as well.
			case 15:
				if (item.equals(screen.rightItem)) {
					exitRequested = true;
				} else {
					openUrl(midlet.getAppProperty("C2M-URL-" + languageCodes[languageIndex]));
				}
				break;
			case 2:
				// Handle main menu
				if (item.equals(newGameItem)) {
					// When progress exists, New Game asks first; the yes item of that screen
					// carries flags 5.
					if (levelsUnlocked > 0) {
						currentScreen = confirmScreen;
					} else {
						// Start new game
						engine = new GameScreen(this);
						engine.startLevel(0, false);
						MainCanvas.playFadeTransition(false);
						screenState = 7;
						currentScreen = null;
					}
				} else if (item.equals(continueItem)) {
					// Continue game
					engine = new GameScreen(this);
					engine.startLevel(levelsUnlocked, false);
					MainCanvas.playFadeTransition(false);
					screenState = 7;
					currentScreen = null;
				} else if (item.equals(aboutItem)) {
					// About
					currentScreen = buildAboutScreen();
				} else if (item.equals(urlItem)) {
					// Go to url
					currentScreen = buildConfirmScreen(-1, 56, null, mainMenu);
					currentScreen.leftItem.owner = currentScreen;
					currentScreen.leftItem.flags = 6;
				}
				break;
			case 5:
				if (item.equals(resumeItem)) {
					screenState = 7;
					currentScreen = null;
					GameScreen.resumeMusic();
				} else if (item.equals(restartItem)) {
					// Restart calls engine.startLoading and returns straight to play.
					engine.startLoading();
					screenState = 7;
					currentScreen = null;
				}
				break;
			case 3:
				if (item.equals(screen.rightItem)) {
					// Back returns to the menu that led here: the pause menu during a game, the
					// main menu otherwise.
					currentScreen = (engine == null) ? mainMenu : pauseMenu;
				} else if (item.equals(screen.leftItem)) {
					screen.leftItem.owner.reset();
				}
				break;
			case 6: {
				// Leaving settings saves them. Any other item cycles its option with the key-6
				// flag and reports the new value.
				if (item.equals(settingsMenu.rightItem)) {
					saveProgress();
					currentScreen = (engine == null) ? mainMenu : pauseMenu;
					break;
				}
				ListItem selected = screen.getSelected();
				selected.cycleOption(16384);
				onChoiceChanged(selected, selected.optionIndex);
				break;
			}
		}
		// Confirm screens act through the chosen item's flags, whatever the screen's commandId.
		switch (item.flags) {
			case 1:
				currentScreen = buildExitScreen();
				break;
			case 2:
				if (engine != null) {
					returnToMenu();
				}
				// Scores are cleared after leaving any running game, and then the menus and scores
				// screen are rebuilt.
				resetScores();
				refreshMenus();
				refreshScoresItem();
				break;
			case 3:
				returnToMenu();
				break;
			case 5:
				// Start over clears and saves the progress, then starts level 0 without a fade.
				levelsUnlocked = 0;
				saveProgress();
				engine = new GameScreen(this);
				engine.startLevel(levelsUnlocked, false);
				screenState = 7;
				currentScreen = null;
				break;
			case 6:
				// Open store url
				openUrl(midlet.getAppProperty("C2M-URL-" +
						languageCodes[languageIndex]));
				break;
		}
	}

	/**
	 * Needs a running engine. In demo mode, returning with at least one level unlocked shows the
	 * demo end screen and clears progress; otherwise the main menu comes back. When music is on,
	 * it restarts with playMusic(0).
	 */
	protected final void returnToMenu() {
		refreshMenus();
		if (demoMode && levelsUnlocked >= 1) {
			// Initialize store screen for demo
			ScrollList demoEndScreen = new ScrollList(10, 9, 108, 136);
			demoEndScreen.addEntry((byte) 2, BitmapFont.wrap(strings[57], 108, 1));
			demoEndScreen.commandId = 14;
			demoEndScreen.layoutMode = 2;
			demoEndScreen.visible = false;
			demoEndScreen.leftItem = new ListItem((byte) 1, strings[54]);
			demoEndScreen.rightItem = new ListItem((byte) 3, images[6]);
			demoEndScreen.controller = this;
			demoEndScreen.reset();
			demoEndScreen.centerContent();
			currentScreen = demoEndScreen;
			levelsUnlocked = 0;
			saveProgress();
			refreshMenus();
		} else {
			currentScreen = mainMenu;
		}
		screenState = 6;
		engine.exitToMenu();
		engine = null;
		if (musicOn) {
			GameScreen.resetMusicState();
			GameScreen.playMusic(0);
		}
	}

	/**
	 * Rebuilds the scores screen so it shows current numbers, and points the menu item at the new
	 * screen.
	 */
	private void refreshScoresItem() {
		highScoresScreen = buildHighScoresScreen();
		highScoresItem.owner = highScoresScreen;
	}

	/**
	 * Applies a settings change. A language change reloads the strings and rebuilds every screen
	 * that shows text. It then replaces the end of the main menu: exit is last with the buy entry
	 * (if any) just before it, and both are removed and added again through addBuyMenuItem so the
	 * label follows the new language.
	 */
	public final void onChoiceChanged(ListItem item, int value) {
		if (item.equals(languageItem)) {
			// Language
			languageIndex = (byte) value;
			// Reload strings
			loadStrings();
			buyScreen = buildBuyScreen();
			buyItem.owner = buyScreen;
			buildPauseTextScreen();
			buildSettingsMenu();
			buildConfirmScreens();
			// buildSettingsMenu created a new musicItem, so its option is set from musicOn again.
			musicItem.optionIndex = (musicOn) ? (byte) 1 : (byte) 0;
			buildConfirmScreens();
			highScoresScreen = buildHighScoresScreen();
			highScoresItem.owner = highScoresScreen;
			buildLevelListScreen();
			// Update item for main menu
			Vector vec = mainMenu.items;
			ListItem li = (ListItem) vec.elementAt(vec.size() - 2);
			if (li.equals(urlItem)) {
				vec.removeElementAt(vec.size() - 1);
			}
			vec.removeElementAt(vec.size() - 1);
			addBuyMenuItem();
			mainMenu.addItem(exitItem);
		} else if (item.equals(musicItem)) {
			boolean wasMusicOn = musicOn;
			musicOn = !musicOn;
			// During a game only the flag flips; playback is not touched here.
			if (engine != null) {
				return;
			}
			if (musicOn != wasMusicOn) {
				if (musicOn) {
					GameScreen.resetMusicState();
					GameScreen.playMusic(0);
				} else {
					GameScreen.stopMusic();
				}
			}
		} else if (item.equals(vibrationItem)) {
			// Turning vibration on gives a 750 ms vibration as feedback; turning it off calls
			// vibrate with 0.
			vibrationOn = (value != 0);
			if (vibrationOn) {
				Main.vibrate(750);
			} else {
				Main.vibrate(0);
			}
		}
	}

	/**
	 * Saves at once; the menus are not rebuilt here.
	 */
	public static void setLevelsUnlocked(int levelsUnlocked) {
		MainCanvas.levelsUnlocked = levelsUnlocked;
		saveProgress();
	}

	/**
	 * Keeps the higher score and raises levelsUnlocked to levelIndex when levelIndex is not below
	 * it, saving once if either changed. With levelsUnlocked 3 and level 4 scoring 500 over 200,
	 * both values change, the level list is rebuilt and one save runs. Returns true only for a new
	 * best score.
	 */
	public final boolean recordScore(
			int levelIndex, int score) {
		boolean isRecord = false;
		boolean save = false;
		if (levelScores[levelIndex] < score) {
			levelScores[levelIndex] = score;
			save = true;
			isRecord = true;
		}
		if (levelIndex >= levelsUnlocked) {
			levelsUnlocked = levelIndex;
			buildLevelListScreen();
			save = true;
		}
		if (save) {
			saveProgress();
		}
		return isRecord;
	}

	/**
	 * Opening with create set to true makes an empty store on first run, so the test is the record
	 * count, not whether the store exists. Any failure counts as no save.
	 */
	private static boolean hasSaveRecord() {
		boolean result = false;
		try {
			RecordStore records = RecordStore.openRecordStore("COMMON", true);
			if (records.getNumRecords() > 0) {
				result = true;
			}
			records.closeRecordStore();
			return result;
		} catch (Exception e) {
			return false;
		}
	}

	private static void resetScores() {
		for (int z = 0; z < levelScores.length; z++) {
			levelScores[z] = 0;
		}
		saveProgress();
	}

	/**
	 * Writes the language byte, the vibration flag, levelsUnlocked, the score count and 30 scores:
	 * 1 + 1 + 4 + 4 + 120 = 130 bytes. Failures are ignored.
	 */
	public static void saveProgress() {
		// Compile a data array
		byte[] array = null;
		try {
			// Form a binary stream for data
			ByteArrayOutputStream bout = new ByteArrayOutputStream(1000);
			DataOutputStream streamOut = new DataOutputStream(bout);
			streamOut.writeByte(languageIndex);
			streamOut.writeBoolean(vibrationOn);
			streamOut.writeInt(levelsUnlocked);
			streamOut.writeInt(levelScores.length);
			for (int z = 0; z < levelScores.length; z++) {
				streamOut.writeInt(levelScores[z]);
			}
			streamOut.close();
			bout.close();
			array = bout.toByteArray();
		} catch (Exception e) {
		}
		// Write into record store
		if (array != null) {
			try {
				RecordStore record = RecordStore.openRecordStore("COMMON", true);
				// The first save adds the record, which gets ID 1 in a new store; later saves
				// overwrite record 1.
				if (record.getNumRecords() == 0) {
					record.addRecord(array, 0, array.length);
				} else {
					record.setRecord(1, array, 0, array.length);
				}
				record.closeRecordStore();
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Reads record 1 into a 1000-byte buffer and parses it with the layout saveProgress writes.
	 */
	private static void loadProgress() {
		byte[] data = new byte[1000];
		try {
			RecordStore recordStore = RecordStore.openRecordStore("COMMON", true);
			recordStore.getRecord(1, data, 0);
			recordStore.closeRecordStore();
		} catch (Exception ex) {
		}
		try {
			DataInputStream streamIn = new DataInputStream(new ByteArrayInputStream(data));
			languageIndex = streamIn.readByte();
			vibrationOn = streamIn.readBoolean();
			levelsUnlocked = streamIn.readInt();
			// Scores beyond the 30 slots are read and dropped. A stored count below 30 leaves the
			// other slots unchanged.
			int scoreCount = streamIn.readInt();
			int score;
			for (int index = 0; index < scoreCount; index++) {
				score = streamIn.readInt();
				if (index < levelScores.length) {
					levelScores[index] = score;
				}
			}
		} catch (Exception ex) {
		}
	}

	// VARIOUS METHODS
	private int mapKeyToAction(int keyCode) {
		// Converts keys to the game-action bits that menus and the engine use: FIRE 8, UP 16, DOWN
		// 32, LEFT 64, RIGHT 128. Key -7 maps to 0 before getGameAction is called, and an
		// exception from getGameAction also gives 0.
		if (keyCode == -7) {
			return 0;
		}
		try {
			switch (getGameAction(keyCode)) {
				case UP:
					return 16;
				case LEFT:
					return 64;
				case RIGHT:
					return 128;
				case DOWN:
					return 32;
				case FIRE:
					return 8;
				default:
					return 0;
			}
		} catch (Exception e) {
			return 0;
		}
	}

	/**
	 * Blocks the caller for about 8 x 30 ms while repainting each step. false runs fadeStep from 7
	 * down to 0 and ends in full black. true runs it from 0 up to 7 and repaints once more with
	 * fading off.
	 */
	public static void playFadeTransition(boolean direction) {
		MainCanvas.fading = true;
		for (int fadeIndex = 0; fadeIndex < 8; fadeIndex++) {
			if (direction) {
				MainCanvas.fadeStep = fadeIndex;
			} else {
				MainCanvas.fadeStep = 8 - fadeIndex - 1;
			}
			MainCanvas.instance.repaint();
			MainCanvas.instance.serviceRepaints();
			try {
				Thread.sleep(30L);
			} catch (Exception e) {
			}
		}
		MainCanvas.fading = false;
		if (direction) {
			MainCanvas.instance.repaint();
			MainCanvas.instance.serviceRepaints();
		}
	}

	/**
	 * Step 0 is solid black. Any other step fills the first 8 - step rows of each 8-row band, over
	 * 20 bands; step 3 leaves 5 of every 8 rows black.
	 */
	public static void drawFade(Graphics g) {
		if (MainCanvas.fading) {
			if (MainCanvas.fadeStep == 0) {
				g.setColor(0);
				g.fillRect(0, 0, 128, 160);
				return;
			}
			g.setColor(0);
			for (int fadeRepeat = 0; fadeRepeat < 160; fadeRepeat += 8) {
				g.fillRect(0, fadeRepeat, 128, 8 - MainCanvas.fadeStep);
			}
		}
	}

	/**
	 * Gives each key its own bit so flags can be compared directly. Soft keys -6 and -7 give 2 and
	 * 4, digits 0 to 9 double from 256 to 131072, and # and * take the next two bits.
	 */
	private static int mapKeyToFlag(int key) {
		switch (key) {
			case -7:
				return 4;
			case -6:
				return 2;
			case KEY_POUND:
				return 262144;
			case KEY_STAR:
				return 524288;
			case KEY_NUM0:
				return 256;
			case KEY_NUM1:
				return 512;
			case KEY_NUM2:
				return 1024;
			case KEY_NUM3:
				return 2048;
			case KEY_NUM4:
				return 4096;
			case KEY_NUM5:
				return 8192;
			case KEY_NUM6:
				return 16384;
			case KEY_NUM7:
				return 32768;
			case KEY_NUM8:
				return 65536;
			case KEY_NUM9:
				return 131072;
			default:
				return 0;
		}
	}

	/**
	 * Loops because skip may skip fewer bytes than asked.
	 */
	private static void skipBytes(DataInputStream u, int amount) throws IOException {
		while (amount > 0) {
			amount -= (int) u.skip(amount);
		}
	}

	/**
	 * Loops until len bytes are stored from offset onward, since one read may return fewer.
	 */
	public static final void readFullyAt(DataInputStream u, byte[] buf, int offset, int len) throws IOException {
		// Partial load
		while (len > 0) {
			final int loaded = u.read(buf, offset, len);
			len -= loaded;
			offset += loaded;
		}
	}

	/**
	 * Does the same as readFullyAt for the whole array, starting at index 0.
	 */
	public static final void readFully(DataInputStream u, byte[] buf) throws IOException {
		// Full load
		int len = buf.length;
		int off = 0;
		while (len > 0) {
			final int loaded = u.read(buf, off, len);
			len -= loaded;
			off += loaded;
		}
	}

	/**
	 * Image record: a flag byte, then an optional frame-count byte (flag 2), a signed-short
	 * length, the data, and one unsigned-short length plus data per extra frame. Flag 0x80 means
	 * an empty slot, and null is returned. When flag 1 is set and asTile is false, the whole record
	 * is skipped, which keeps the stream aligned for the next read.
	 */
	private static Image readImage(
			DataInputStream stream, int index, boolean asTile) {
		Image image = null;
		// Input stream
		try {
			byte flags = stream.readByte();
			if ((flags & 0x80) != 0) {
				return null;
			}
			int animationLength = 0;
			if ((flags & 2) != 0) {
				animationLength = stream.readByte();
			}
			// Skip a tile image
			if ((flags & 1) != 0 && !asTile) {
				// Skip remaining frames
				int skip = stream.readUnsignedShort();
				MainCanvas.skipBytes(stream, skip);
				for (int s = 0; s < animationLength; s++) {
					skip = stream.readUnsignedShort();
					MainCanvas.skipBytes(stream, skip);
				}
				return null;
			}
			// Load subimage
			int length = stream.readShort();
			final byte[] data = new byte[length];
			MainCanvas.readFully(stream, data);
			// Load further frames
			int fLength;
			for (int f = 0; f < animationLength; f++) {
				if (f + 1 == 0) {
					fLength = stream.readUnsignedShort();
					MainCanvas.readFullyAt(stream, data, 41, fLength);
				} else {
					fLength = stream.readUnsignedShort();
					MainCanvas.skipBytes(stream, fLength);
				}
			}
			// A decode error or a short stream leaves image null.
			image = Image.createImage(data, 0, data.length);
		} catch (Exception e) {
		}
		// Return image
		return image;
	}

	/**
	 * Skips one image record without decoding it, using the same layout as readImage but reading
	 * the first length unsigned. An empty-slot record (flag 0x80) is a single byte.
	 */
	private static void skipImage(
			DataInputStream u, int index, boolean thumb) {
		for (int loadFrame = 0; loadFrame < 1; loadFrame++) {
			// Input stream
			try {
				byte flags = u.readByte();
				if ((flags & 0x80) != 0) {
					continue;
				}
				int frames = 0;
				if ((flags & 2) != 0) {
					frames = u.readByte();
				}
				int length = u.readUnsignedShort();
				MainCanvas.skipBytes(u, length);
				for (int s = 0; s < frames; s++) {
					length = u.readUnsignedShort();
					MainCanvas.skipBytes(u, length);
				}
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Saves the current clip. Each call must be matched by popClip, and the stack holds at most
	 * six entries; otherwise IllegalStateException is thrown.
	 */
	public static void pushClip(Graphics g) {
		if (MainCanvas.clipStackTop == MainCanvas.clipXStack.length - 1) {
			throw new IllegalStateException("Clip buffer is full");
		}
		MainCanvas.clipXStack[++MainCanvas.clipStackTop] = g.getClipX();
		MainCanvas.clipYStack[MainCanvas.clipStackTop] = g.getClipY();
		MainCanvas.clipWidthStack[MainCanvas.clipStackTop] = g.getClipWidth();
		MainCanvas.clipHeightStack[MainCanvas.clipStackTop] = g.getClipHeight();
	}

	/**
	 * Narrows the clip to its overlap with the given rectangle, working out the right and bottom
	 * edges first. With clip 0,0,128,160 and rectangle 10,20,200,50: left 10, top 20, right
	 * min(210,128) = 128, bottom min(70,160) = 70, so setClip(10, 20, 118, 50).
	 */
	public static void intersectClip(
			Graphics g, int x, int y, int width, int height) {
		final int clipX = g.getClipX();
		final int clipY = g.getClipY();
		final int clipRight = clipX + g.getClipWidth();
		final int clipBottom = clipY + g.getClipHeight();
		final int right = x + width;
		final int bottom = y + height;
		if (x <= clipX) {
			x = clipX;
		}
		if (y <= clipY) {
			y = clipY;
		}
		if (right < clipRight) {
			width = right;
		} else {
			width = clipRight;
		}
		if (bottom < clipBottom) {
			height = bottom;
		} else {
			height = clipBottom;
		}
		g.setClip(x, y, width - x, height - y);
	}

	/**
	 * Restores the most recently saved clip and drops it from the stack; popping an empty stack
	 * throws.
	 */
	public static void popClip(Graphics g) {
		if (MainCanvas.clipStackTop == -1) {
			throw new IllegalStateException("No clip saved - cannot restore.");
		}
		g.setClip(MainCanvas.clipXStack[MainCanvas.clipStackTop], MainCanvas.clipYStack[MainCanvas.clipStackTop], MainCanvas.clipWidthStack[MainCanvas.clipStackTop], MainCanvas.clipHeightStack[MainCanvas.clipStackTop]);
		MainCanvas.clipStackTop--;
	}

	/**
	 * Appends a store entry to the main menu when the current language has a URL property and the
	 * buy setup property contains "menu". It also sets demoMode from the demo property again. The
	 * non-demo branch labels the item with buildBuyLabel, and the demo branch uses string 54.
	 */
	private void addBuyMenuItem() {
		final String demoValue = midlet.getAppProperty("C2M-Demo");
		if (demoValue != null && demoValue.equals("M2RB46A7FN")) {
			demoMode = false;
			final String url = midlet.getAppProperty("C2M-URL-" + languageCodes[languageIndex]);
			if (url != null && url.length() > 0) {
				final String buySetup = midlet.getAppProperty("C2M-BuySetup");
				if (buySetup != null && buySetup.indexOf("menu") >= 0) {
					// Add buy option
					final String label = buildBuyLabel();
					urlItem = new ListItem((byte) 0, label);
					urlItem.fontStyle = 0;
					mainMenu.addItem(urlItem);
				}
			}
		} else {
			demoMode = true;
			final String url = midlet.getAppProperty("C2M-URL-" + languageCodes[languageIndex]);
			if (url != null && url.length() > 0) {
				final String buySetup = midlet.getAppProperty("C2M-BuySetup");
				if (buySetup != null && buySetup.indexOf("menu") >= 0) {
					// Add buy option
					urlItem = new ListItem((byte) 0, 54);
					urlItem.fontStyle = 0;
					mainMenu.addItem(urlItem);
				}
			}
		}
	}

	private static String buildBuyLabel() {
		final String label = midlet.getAppProperty(
				"C2M-Label-" + languageCodes[languageIndex]);
		if (label == null || label.length() == 0) {
			return strings[52];
		}
		if (label.indexOf("\\u") < 0) {
			return label.toUpperCase();
		}
		// Decode \\uXXXX escapes in the label
		final StringBuffer s = new StringBuffer(label);
		char[] value = new char[4];
		int charIndex = 0;
		do {
			if (s.charAt(charIndex++) != '\\' ||
					s.charAt(charIndex) != 'u') {
				continue;
			}
			// charIndex points at the u, so the four hex digits start one place later. The
			// backslash slot receives the character, and then the u and the four digits (5 chars)
			// are deleted.
			s.getChars(charIndex + 1, charIndex + 5, value, 0);
			s.setCharAt(charIndex - 1,
					(char) Integer.parseInt(new String(value), 16));
			s.delete(charIndex, charIndex + 5);
		}
		while (charIndex < s.length());
		return s.toString().toUpperCase();
	}

	/**
	 * Shows a buy-or-exit screen only when a store URL exists and the buy setup property contains
	 * "exit". Otherwise it requests exit at once and keeps the current screen. For drawBackground
	 * it reloads images[0] from the second record of the image resource, the same image loading
	 * stage 2 showed.
	 */
	private ScrollList buildExitScreen() {
		// Load demo property
		final String demo = midlet.getAppProperty("C2M-Demo");
		final String url = midlet.getAppProperty("C2M-URL-" + languageCodes[languageIndex]);
		boolean useUrl = true;
		if (url != null && url.length() > 0) {
			final String buySetup = midlet.getAppProperty("C2M-BuySetup");
			if (buySetup != null) {
				if (buySetup.indexOf("exit") < 0) {
					useUrl = false;
				}
			} else {
				useUrl = false;
			}
		} else {
			useUrl = false;
		}
		if (useUrl) {
			// Initialize exit screen
			String buyLabel = strings[54];
			if (demo != null && demo.equals("M2RB46A7FN")) {
				// Build buy label
				buyLabel = buildBuyLabel();
			}
			ScrollList exitScreen = new ScrollList(0, 0, 128, 160);
			final ListItem buyButton = new ListItem((byte) 1, buyLabel);
			final ListItem exitButton = new ListItem((byte) 1, strings[6]);
			exitScreen.leftItem = buyButton;
			exitScreen.rightItem = exitButton;
			exitScreen.leftItem.owner = exitScreen;
			exitScreen.controller = this;
			exitScreen.commandId = 15;
			exitScreen.reset();
			try {
				final DataInputStream s = new DataInputStream(
						getClass().getResourceAsStream("/i"));
				MainCanvas.skipImage(s, 1, false);
				images[0] = MainCanvas.readImage(s, 0, false);
				s.close();
			} catch (Exception ex) {
			}
			// Starts the 5-second auto-exit timer that runGameLoop checks.
			screenStartTime = System.currentTimeMillis();
			return exitScreen;
		}
		exitRequested = true;
		return currentScreen;
	}

	/**
	 * Passes the URL to the platform and ends the session whether or not the request succeeded.
	 */
	private void openUrl(String url) {
		try {
			midlet.platformRequest(url);
		} catch (Exception e) {
		}
		exitRequested = true;
	}
}
