/*
 * Loads every sound from the resource "/s" into memory once and plays one at a time through an
 * MMAPI Player, so each start stops the previous sound. The resource is a count byte, then for
 * each sound a type byte indexing mimeSubtypes, an unsigned-short length and that many bytes.
 * Playback runs only while MainCanvas.musicOn is set, and the single instance exists only to be
 * registered as the player listener.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

public final class SoundPlayer implements PlayerListener {

	private static String[] mimeSubtypes;

	static {
		mimeSubtypes = new String[]{
			"midi", "x-wav", "mpeg", "amr", "amr-wb", 
			"basic", "x-tone-seq", "x-mid", "x-smaf"
		};
	}

	private static byte[][] soundData;

	private static byte[] soundTypes;

	private static Player currentPlayer;

	private static int currentSound = -1;

	private static SoundPlayer instance = new SoundPlayer();

	/**
	 * Errors are swallowed, so after a bad read soundData may be null or only partly filled.
	 */
	public static void loadSounds() {
		try {
			DataInputStream dis = new DataInputStream(
				Main.instance.getClass().getResourceAsStream("/s")
			);
			soundData = new byte[dis.readUnsignedByte()][];
			soundTypes = new byte[soundData.length];
			
			for (int i = 0; i < soundData.length; i++) {
				soundTypes[i] = dis.readByte();
				soundData[i] = new byte[dis.readUnsignedShort()];
				MainCanvas.readFully(dis, soundData[i]);
			}
			dis.close();
		} catch (Exception e) {}
	}

	/**
	 * loops goes to setLoopCount, where MMAPI treats -1 as endless looping.
	 */
	public static void play(int sound, int loops) {
		if (!MainCanvas.musicOn) return;
		if (sound == -1 && currentSound == -1) {
			return;
		}
		stop();
		// -1 only stops the current sound
		if (sound == -1) {
			return;
		}
		byte[] data = soundData[sound];
		// Type 0 gives "audio/midi".
		String mime = "audio/" + mimeSubtypes[soundTypes[sound]];
		ByteArrayInputStream is = new ByteArrayInputStream(data, 0, data.length);
		Player player = null;
		try {
			player = Manager.createPlayer(is, mime);
			is.close();
			player.realize();
			player.prefetch();
			player.addPlayerListener(instance);
			
			while (player.getState() != Player.PREFETCHED) {
			}
			player.setLoopCount(loops);
			player.start();
			currentPlayer = player;
			currentSound = sound;
		} catch (Exception e) {
			// currentPlayer is only assigned after start succeeds, so a failed start leaves
			// nothing current.
			if (player != null) {
				player.close();
			}
		}
	}

	/**
	 * Stop and release sit in separate try blocks, so a failing stop still deallocates and closes
	 * the player.
	 */
	public static void stop() {
		if (currentSound >= 0 && currentPlayer != null) {
			try {
				currentPlayer.stop();
			} catch (Exception e) {}
			try {
				currentPlayer.deallocate();
				currentPlayer.close();
				currentPlayer = null;
			} catch (Exception e) {}
		}
		currentSound = -1;
	}

	public final void playerUpdate(Player player, String state, Object data) {}
}
