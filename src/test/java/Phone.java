import java.awt.image.BufferedImage;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;
import java.util.function.BooleanSupplier;

import javax.microedition.rms.RecordStore;

import org.microemu.DisplayAccess;
import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.impl.DeviceImpl;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;
import org.microemu.device.j2se.J2SEMutableImage;

/**
 * The tests' phone: MicroEmulator without a window (as org.microemu.app.Headless sets it up), that
 * starts the game's MIDlet from target/colour-runner.jad, sends keys as the phone's keypad does,
 * and keeps the URLs and vibrations the game hands to it.
 */
public class Phone implements EmulatorContext {
	/**
	 * These are key codes as the emulated keypad sends them: negative for soft and arrow keys, and
	 * the character code for digits ('5' is 53).
	 */
	public static final int LEFT_SOFT = -6;
	public static final int RIGHT_SOFT = -7;
	public static final int UP = -1;
	public static final int DOWN = -2;
	public static final int RIGHT = -4;
	public static final int FIRE = -5;
	public static final int KEY_5 = 53;

	/**
	 * These are Vectors because the game's threads add to them while the test thread reads them.
	 */
	static final List<String> requests = new Vector<>();
	static final List<Integer> vibrations = new Vector<>();
	static Common common;

	private final DisplayComponent displayComponent = new NoUiDisplayComponent();
	private final InputMethod inputMethod = new J2SEInputMethod();
	private final DeviceDisplay deviceDisplay = new J2SEDeviceDisplay(this);
	private final FontManager fontManager = new J2SEFontManager();

	/** The phone's vibrator: keeps each duration it is asked for. */
	public static class Device extends J2SEDevice {
		public boolean vibrate(int duration) {
			vibrations.add(duration);
			return true;
		}
	}

	/** Starts the game; a save given here is put in the record store COMMON first. */
	static void start(byte[] save) throws Exception {
		common = new Common(new Phone());
		// The options give an in-memory record store, so no run sees another run's save. The
		// system class loader makes GameScreen and the other classes the tests name the game's
		// own. The 128x160 screen is the size pixel() assumes.
		List<String> params = new ArrayList<>(Arrays.asList("--rms", "memory", "--appclassloader", "system",
				"--resizableDevice", "128", "160", "--propertiesjad", "target/colour-runner.jad", "Main"));
		common.initParams(params, new DeviceEntry("Default device", null, DeviceImpl.DEFAULT_LOCATION, true, false),
				Device.class);
		// The record goes in before the MIDlet starts, so the game reads it at start. As the
		// store's first record it gets ID 1, the one saved() reads.
		if (save != null) {
			RecordStore store = common.getRecordStoreManager().openRecordStore("COMMON", true);
			store.addRecord(save, 0, save.length);
			store.closeRecordStore();
		}
		common.initMIDlet(true);
		waitUntil("the game's canvas is shown", () -> canvas() != null);
	}

	/** The saved record: language, vibration, levels unlocked, then the 30 best scores. */
	static byte[] save(int language, boolean vibration, int unlocked, int... scores) throws Exception {
		// The layout is byte language, boolean vibration, int unlocked, int count (always 30),
		// then 30 int scores with missing ones as 0: 130 bytes in all.
		java.io.ByteArrayOutputStream bytes = new java.io.ByteArrayOutputStream();
		java.io.DataOutputStream out = new java.io.DataOutputStream(bytes);
		out.writeByte(language);
		out.writeBoolean(vibration);
		out.writeInt(unlocked);
		out.writeInt(30);
		for (int i = 0; i < 30; i++) {
			out.writeInt(i < scores.length ? scores[i] : 0);
		}
		return bytes.toByteArray();
	}

	/** The record the game saved last: language, vibration (1 on), levels unlocked, then the scores. */
	static int[] saved() {
		try {
			// false means the store must already exist. Called before anything was saved, this
			// fails the test.
			RecordStore store = common.getRecordStoreManager().openRecordStore("COMMON", false);
			java.io.DataInputStream in = new java.io.DataInputStream(new java.io.ByteArrayInputStream(store.getRecord(1)));
			store.closeRecordStore();
			// The array holds 3 header fields plus 30 scores. The stored count is read and
			// dropped, and exactly 30 scores are always read.
			int[] saved = new int[33];
			saved[0] = in.readByte();
			saved[1] = in.readBoolean() ? 1 : 0;
			saved[2] = in.readInt();
			in.readInt();
			for (int i = 3; i < saved.length; i++) {
				saved[i] = in.readInt();
			}
			return saved;
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}

	/** Answers the sound prompt with the given soft key and waits for the main menu. */
	static void answerSoundPrompt(int key) throws Exception {
		// commandId 1 is the sound prompt and 2 is the main menu.
		waitUntil("the sound prompt", () -> screen() != null && screen().commandId == 1);
		press(key);
		waitUntil("the main menu", () -> screen().commandId == 2);
	}

	/** The sound the phone's player plays (0 menu music, 1 level music, 2 level complete, 3 death), or -1. */
	static int sound() {
		return ((Integer) get(SoundPlayer.class, "currentSound")).intValue();
	}

	/** The level's state: 1 briefing, 2 play, 5 end of play, 6 results. */
	static int state() {
		return ((Integer) get(GameScreen.instance, "state")).intValue();
	}

	static MainCanvas canvas() {
		// This is null before the MIDlet has a display and after it is gone, which the last case
		// of NewGameTest waits for.
		if (MIDletBridge.getMIDletAccess() == null || MIDletBridge.getMIDletAccess().getDisplayAccess() == null) {
			return null;
		}
		Object current = MIDletBridge.getMIDletAccess().getDisplayAccess().getCurrent();
		return current instanceof MainCanvas ? (MainCanvas) current : null;
	}

	/** A key press and release, delivered through the phone's display to the game's canvas. */
	static void press(int key) throws Exception {
		// The 80 ms after each event lets the game's thread handle the press before the release
		// arrives.
		hold(key);
		release(key);
	}

	static void hold(int key) throws Exception {
		display().keyPressed(key);
		Thread.sleep(80);
	}

	static void release(int key) throws Exception {
		display().keyReleased(key);
		Thread.sleep(80);
	}

	/** Types the keys of a code such as "#946*". */
	static void type(String code) throws Exception {
		for (char c : code.toCharArray()) {
			// Each char is used as its key code: '#' is 35, '9' is 57, '*' is 42.
			press(c);
		}
	}

	/** The phone hides the game (a call comes in): the MIDlet is paused. */
	static void interrupt() {
		MIDletBridge.getMIDletAccess().pauseApp();
	}

	private static DisplayAccess display() {
		return MIDletBridge.getMIDletAccess().getDisplayAccess();
	}

	/** The colour (0xRRGGBB) at a point of the 128x160 screen as the phone last painted it. */
	static int pixel(int x, int y) {
		BufferedImage image = (BufferedImage) ((J2SEMutableImage) common.getDevice().getDeviceDisplay()
				.getDisplayImage()).getImage();
		// The mask drops the alpha byte, leaving 0xRRGGBB.
		return image.getRGB(x, y) & 0xFFFFFF;
	}

	static void waitUntil(String what, BooleanSupplier condition) throws Exception {
		waitUntil(what, condition, 20000);
	}

	static void waitUntil(String what, BooleanSupplier condition, long millis) throws Exception {
		long end = System.currentTimeMillis() + millis;
		// Polls every 5 ms, with the condition evaluated on the test thread while the game runs on
		// its own. The deadline is checked only after a false result, so a condition that turns
		// true just at the end still passes.
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting until " + what);
			}
			Thread.sleep(5);
		}
	}

	/** A field of the game's objects (or, for a Class, a static field), read past its access. */
	@SuppressWarnings("unchecked")
	static <T> T get(Object target, String name) {
		try {
			// For a Class the field is static and is read with a null receiver. getDeclaredField
			// finds only fields the class itself declares, not inherited ones.
			Class<?> type = target instanceof Class ? (Class<?>) target : target.getClass();
			Field field = type.getDeclaredField(name);
			field.setAccessible(true);
			return (T) field.get(target instanceof Class ? null : target);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	static void set(Object target, String name, Object value) {
		try {
			Class<?> type = target instanceof Class ? (Class<?>) target : target.getClass();
			Field field = type.getDeclaredField(name);
			field.setAccessible(true);
			field.set(target instanceof Class ? null : target, value);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	/** The game's screen state: 6 a menu, 7 play, 0 to 4 the splash and loading stages. */
	static int screenState() {
		// The field is a byte.
		return ((Byte) get(canvas(), "screenState")).intValue();
	}

	static ScrollList screen() {
		return canvas().currentScreen;
	}

	/** The text of the selected row of the current list. */
	static String selected() {
		ListItem item = screen().getSelected();
		Object value = get(item, "value");
		// a setting's row shows its label (the icon string) above the value
		int index = ((Integer) get(item, value instanceof int[] ? "iconIndex" : "stringIndex")).intValue();
		// A negative index means the row shows its own value.
		return index >= 0 ? MainCanvas.strings[index] : (String) value;
	}

	/** Moves down the current list until the row with this text is selected. */
	static void select(String text) throws Exception {
		// Makes at most 12 presses down. After that the text must be selected, or the test fails.
		for (int i = 0; i < 12 && !text.equals(selected()); i++) {
			press(DOWN);
		}
		if (!text.equals(selected())) {
			throw new AssertionError("no row " + text);
		}
	}

	public DisplayComponent getDisplayComponent() {
		return displayComponent;
	}

	public InputMethod getDeviceInputMethod() {
		return inputMethod;
	}

	public DeviceDisplay getDeviceDisplay() {
		return deviceDisplay;
	}

	public FontManager getDeviceFontManager() {
		return fontManager;
	}

	public InputStream getResourceAsStream(String name) {
		// Resources come from the MIDlet class's own class loader.
		return MIDletBridge.getCurrentMIDlet().getClass().getResourceAsStream(name);
	}

	public boolean platformRequest(String url) {
		// The URL is only recorded; nothing is opened.
		requests.add(url);
		return false;
	}
}
