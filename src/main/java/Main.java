/*
 * Entry point: the first startApp creates the game canvas, shows it and runs it on its own thread;
 * later resumes call showNotify only if that canvas is still on screen, and pauseApp calls
 * hideNotify.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class Main extends MIDlet {
	private Display display;

	private MainCanvas gameCanvas;

	public static Main instance;

	public void startApp() {
		if (gameCanvas == null) {
			display = Display.getDisplay(this);
			gameCanvas = new MainCanvas(this);
			display.setCurrent(gameCanvas);
			new Thread(gameCanvas).start();
		} else if (display.getCurrent().equals(gameCanvas)) {
			gameCanvas.showNotify();
		}

	}

	public void pauseApp() {
		if (gameCanvas != null) {
			gameCanvas.hideNotify();
		}
	}

	protected void destroyApp(boolean unconditional) {
		System.gc();
		notifyDestroyed();
	}

	/**
	 * With vibration off only positive durations are ignored, so a zero call still stops
	 * vibration; on, 200 vibrates for 100 ms.
	 */
	public static void vibrate(int duration) {
		if (!MainCanvas.vibrationOn && duration > 0) {
			return;
		}
		if (duration > 0) {
			instance.display.vibrate(duration >> 1);
		} else {
			instance.display.vibrate(0);
		}
	}
}
