import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import javax.imageio.ImageIO;

/**
 * Writes the game's resources into the build output (the folder given as the only argument), in
 * the formats that the game's readers give: /li, /l0, /l1 (MainCanvas), /f (BitmapFont), /i
 * (MainCanvas.loadResources), /s (SoundPlayer), /d (GameScreen) and /b (TileMap). The art is a
 * blank placeholder (one flat opaque colour per image) and the sounds are silent MIDI files.
 */
public class Resources {

	/**
	 * Set once by main; write resolves every file name against it.
	 */
	private static File out;

	/**
	 * Expects the output folder as args[0] and throws before writing anything if it is missing.
	 * Each resource is built whole in memory, then written over any file of the same name.
	 */
	public static void main(String[] args) throws IOException {
		out = new File(args[0]);
		// Also creates missing parent folders; an existing folder is left as it is.
		out.mkdirs();
		write("li", languages());
		write("l0", strings(ENGLISH, ENGLISH_HELP, "Colour Runner",
				"The full game has 30 levels in all four colours, with beams, critters and more."));
		write("l1", strings(CZECH, CZECH_HELP, "Colour Runner",
				"Plná hra má 30 úrovní ve všech čtyřech barvách, s paprsky, potvorami a dalším."));
		write("f", font());
		write("i", images());
		write("s", sounds());
		write("d", levelHeaders());
		write("b", levelMaps());
	}

	private static void write(String name, byte[] data) throws IOException {
		try (FileOutputStream f = new FileOutputStream(new File(out, name))) {
			f.write(data);
		}
	}

	private interface Writer {
		void to(DataOutputStream d) throws IOException;
	}

	/**
	 * Runs w against an in-memory stream and returns what it wrote. The flush comes before
	 * toByteArray so nothing written through d is left behind. Calls may nest, as levelMaps does
	 * to measure each map.
	 */
	private static byte[] bytes(Writer w) throws IOException {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		DataOutputStream d = new DataOutputStream(b);
		w.to(d);
		d.flush();
		return b.toByteArray();
	}

	// ---- images: a PNG of one flat opaque colour, and the image record that holds it

	private static byte[] png(int width, int height, int rgb) throws IOException {
		// TYPE_INT_RGB has no alpha channel, so every pixel is opaque.
		BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = image.createGraphics();
		g.setColor(new java.awt.Color(rgb));
		g.fillRect(0, 0, width, height);
		g.dispose();
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		ImageIO.write(image, "png", b);
		return b.toByteArray();
	}

	/** Image record: flag byte 0, signed short length, the PNG. */
	private static void image(DataOutputStream d, int width, int height, int rgb) throws IOException {
		byte[] data = png(width, height, rgb);
		d.writeByte(0);
		// writeShort keeps only the low 16 bits, so a PNG of 32768 bytes or more would not fit the
		// signed length.
		d.writeShort(data.length);
		d.write(data);
	}

	// ---- /li: language count, one item byte per language, one 15-px-high image per language

	private static byte[] languages() throws IOException {
		return bytes(d -> {
			// The language count, then the item bytes; the two images follow in the same order as
			// the item bytes.
			d.writeByte(2);
			d.writeByte(0);
			d.writeByte(1);
			image(d, 96, 15, 0x2050A0);
			image(d, 96, 15, 0xA03040);
		});
	}

	// ---- /l0, /l1: title, buy text, the string table and the help table

	private static byte[] strings(String[] table, String[] help, String title, String buy) throws IOException {
		return bytes(d -> {
			// Fixed order: title, buy text, string table, help table. writeUTF uses modified UTF-8
			// behind a two-byte length, so one string may take at most 65535 bytes, and each Czech
			// letter with a mark takes two of them.
			d.writeUTF(title);
			d.writeUTF(buy);
			table(d, table);
			table(d, help);
		});
	}

	/** A short count, the strings, then the 16-bit sum of each non-empty string's first char. */
	private static void table(DataOutputStream d, String[] table) throws IOException {
		// A short, so the sum wraps modulo 65536 instead of overflowing. Empty strings add
		// nothing: for {"Ab", "", "c"} it is 65 + 99 = 164.
		short sum = 0;
		d.writeShort(table.length);
		for (String s : table) {
			d.writeUTF(s);
			if (s.length() > 0) {
				sum += s.charAt(0);
			}
		}
		d.writeShort(sum);
	}

	/**
	 * Read by index, so a row added here must go at the same index in CZECH. Row 0 is the
	 * language's own name. The tests read row 1 (new game) and row 19 (language). Empty rows still
	 * take their index.
	 */
	private static final String[] ENGLISH = {
		"English", "New game", "Continue", "Settings", "Full version", "About", "Exit",
		"Play with sound?", "", "", "", "", "Resume", "Main menu", "", "Are you sure?",
		"Back to the main menu?", "Music", "Vibration", "Language", "Reset scores", "On", "Off",
		"High scores", "", "", "Paused. Press 5 to go on.", "", "Restart level", "", "",
		"Exit open!", "Level", "Level complete", "Items", "Time", "Bonus", "Total",
		"Collect the items", "to open the exit", "Blue", "Green", "Red", "Purple",
		"Start a new game? Your progress will be lost.", "Select level",
		"Well done! You have finished all levels.", "Game over", "Try again?", "", "", "",
		"More games", "Visit the store from the menu.", "Buy now",
		"Choose Buy now in the menu to get the full game.", "Open the store and close the game?",
		"The demo has ended. Buy the full game to play all levels!"};

	private static final String[] ENGLISH_HELP = {
		"Your runner moves by itself. Turn it with left and right before it hits a wall.",
		"Bonus items add to your score.",
		"Blue mode collects the blue items, also the ones beside you.",
		"Press 5 to switch between the two colours of the level. Only items of your colour are collected.",
		"Meet the target of both colours to open the exit.",
		"Walls, spikes, beams and critters cost lives. Turn away in time!",
		"Blue items are collected in blue mode.",
		"Red items are collected in red mode. Red mode breaks blocks.",
		"Green items are collected in green mode. Green mode cannot cross slow floor.",
		"Purple items are collected in purple mode. Purple mode passes thin walls.",
		"A heart gives back a life, up to three.",
		"Power collects every colour for a while.",
		"Freeze adds five seconds to the clock.",
		"A shield keeps you safe for a while.",
		"A bomb clears all critters.",
		"Critters come out of these holes. Keep away from them!",
		"Each item is worth the seconds on the clock. Collect everything for a bonus of 10000.",
		"Beams switch on and off. Cross them when they are off."};

	/**
	 * Row for row the same layout as ENGLISH.
	 */
	private static final String[] CZECH = {
		"Čeština", "Nová hra", "Pokračovat", "Nastavení", "Plná verze", "O hře", "Konec",
		"Hrát se zvukem?", "", "", "", "", "Pokračovat", "Hlavní menu", "", "Opravdu?",
		"Zpět do hlavního menu?", "Hudba", "Vibrace", "Jazyk", "Smazat skóre", "Zap", "Vyp",
		"Nejlepší skóre", "", "", "Pauza. Stiskni 5 a hraj dál.", "", "Hrát znovu", "", "",
		"Východ otevřen!", "Úroveň", "Úroveň dokončena", "Předměty", "Čas", "Bonus", "Celkem",
		"Sbírej předměty", "a otevři východ", "Modrá", "Zelená", "Červená", "Fialová",
		"Začít novou hru? Postup bude ztracen.", "Výběr úrovně",
		"Výborně! Dokončil jsi všechny úrovně.", "Konec hry", "Zkusit znovu?", "", "", "",
		"Další hry", "Obchod najdeš v menu.", "Koupit",
		"Zvol Koupit v menu a získej plnou hru.", "Otevřít obchod a ukončit hru?",
		"Demo skončilo. Kup si plnou hru a hraj všechny úrovně!"};

	private static final String[] CZECH_HELP = {
		"Tvůj běžec běží sám. Otoč ho vlevo nebo vpravo, než narazí do zdi.",
		"Bonusy zvyšují skóre.",
		"Modrá sbírá modré předměty, i ty vedle tebe.",
		"Klávesou 5 přepneš mezi dvěma barvami úrovně. Sbíráš jen předměty své barvy.",
		"Splň cíl obou barev a otevře se východ.",
		"Zdi, bodáky, paprsky a potvory berou životy. Včas zahni!",
		"Modré předměty sbíráš v modré barvě.",
		"Červené předměty sbíráš v červené barvě. Červená rozbíjí bloky.",
		"Zelené předměty sbíráš v zelené barvě. Zelená neprojde pomalou podlahou.",
		"Fialové předměty sbíráš ve fialové barvě. Fialová projde tenkou zdí.",
		"Srdce vrátí život, nejvýš tři.",
		"Síla chvíli sbírá všechny barvy.",
		"Mráz přidá pět sekund na hodiny.",
		"Štít tě chvíli chrání.",
		"Bomba smete všechny potvory.",
		"Z těchto děr lezou potvory. Drž se od nich dál!",
		"Každý předmět má cenu sekund na hodinách. Za sebrání všeho je bonus 10000.",
		"Paprsky se zapínají a vypínají. Projdi, když jsou vypnuté."};

	// ---- /f: two bitmap fonts over the same character sets, Czech letters as base + overlay

	private static final String UPPER = "ABCDEFGHIJKLMNOPQRSTUVWXYZ";
	private static final String LOWER = "abcdefghijklmnopqrstuvwxyz";
	private static final String DIGITS = "0123456789";
	private static final String BOTH_MARKS = ".,:;!?'-/()+%";
	private static final String LEFT_MARKS = ".,:!?-/";
	/**
	 * KEYS, ALTERNATES and FLAGS are read in step: KEYS[i] is drawn as ALTERNATES[i] plus the
	 * overlay chosen by FLAGS[i]. All three hold 30 entries and must keep the same length.
	 */
	private static final String KEYS = "ÁČĎÉĚÍŇÓŘŠŤÚŮÝŽáčďéěíňóřšťúůýž";
	private static final String ALTERNATES = "ACDEEINORSTUUYZacdeeinorstuuyz";
	// 1 acute (overlay 0), 3 caron (overlay 1), 4 ring (overlay 2)
	private static final byte[] FLAGS = {1, 3, 3, 1, 3, 1, 3, 1, 3, 3, 3, 1, 4, 1, 3, 1, 3, 3, 1, 3, 1, 3, 1, 3, 3, 3, 1, 4, 1, 3};

	private static byte[] font() throws IOException {
		return bytes(d -> {
			// Font count, matching the two fontHeader calls below.
			d.writeByte(2);
			d.writeUTF(UPPER);
			d.writeUTF(LOWER);
			d.writeUTF(DIGITS);
			d.writeUTF(BOTH_MARKS);
			d.writeUTF(LEFT_MARKS);
			d.writeUTF(KEYS);
			d.writeUTF(ALTERNATES);
			// A single byte, so FLAGS may hold at most 255 entries.
			d.writeByte(FLAGS.length);
			d.write(FLAGS);
			// font 0: three frames (styles 0, 32, 64) from image 0; font 1: one frame, image 3
			fontHeader(d, 8, 0, 3);
			fontHeader(d, 7, 3, 1);
			// Images in index order: 0 to 2 are font 0's frames, 3 is font 1's. 84 cells need six
			// rows of 16, so a strip is 96 wide and 6 × 8 = 48 or 6 × 7 = 42 high.
			image(d, 96, 48, 0xFFFFFF);
			image(d, 96, 48, 0xFFD040);
			image(d, 96, 48, 0xFF8030);
			image(d, 96, 42, 0xC8D8E8);
		});
	}

	/** Metrics, then the glyph rects of upper, lower, digits and marks, then 9 overlay rects. */
	private static void fontHeader(DataOutputStream d, int lineHeight, int imageBase, int frames) throws IOException {
		d.writeByte(15); // upper, lower, digits and marks
		d.writeByte(lineHeight);
		d.writeByte(1); // char spacing
		d.writeByte(2); // descent
		d.writeByte(3); // space width
		d.writeByte(0); // unused
		d.writeByte(0); // baseline offset of the overlays
		d.writeByte(imageBase);
		// Stored as the frame count minus one, so a single frame is written as 0.
		d.writeByte(frames - 1);
		String chars = UPPER + LOWER + DIGITS + BOTH_MARKS;
		// 26 + 26 + 10 + 13 characters plus 9 overlays gives 84 rects, which fits the count byte.
		int count = chars.length() + 9;
		byte[] offsets = new byte[count];
		d.writeByte(count);
		for (int i = 0; i < count; i++) {
			int w;
			int h = lineHeight - 1;
			if (i >= chars.length()) {
				// overlays: acute, caron, ring, five unused, the dot of 'i'
				int overlay = i - chars.length();
				// The caron is 3 × 2, the dot of 'i' is 1 × 1, and every other overlay is 2 × 2.
				w = overlay == 1 ? 3 : overlay == 8 ? 1 : 2;
				h = overlay == 8 ? 1 : 2;
			} else {
				char c = chars.charAt(i);
				// The narrow list is tested first, so 'i' and 'l' are 2 wide although lowercase.
				// The lowercase offset below still applies to them.
				w = "iltI.,:;!'|".indexOf(c) >= 0 ? 2 : "mwMW%".indexOf(c) >= 0 ? 6 : Character.isLowerCase(c) ? 4 : 5;
				if (Character.isLowerCase(c)) {
					// Lowercase glyphs sit 2 px lower and are 2 px shorter. The offsets go out
					// after all rects, one byte per rect, and are 0 for the rest.
					offsets[i] = 2;
					h -= 2;
				}
			}
			// cells of 6x(lineHeight) pixels, 16 to a row of the font image
			d.writeInt((i % 16) * 6 << 24 | (i / 16) * lineHeight << 16 | w << 8 | h);
		}
		d.write(offsets);
	}

	// ---- /i: splash stage 0, splash stage 2, title, background tile, then images[2..35]

	private static final int[] MODE_COLOURS = {0x3060FF, 0x30C040, 0xE03030, 0xB040E0};

	private static byte[] images() throws IOException {
		return bytes(d -> {
			// The tests read pixels of these first three colours (splash stage 0, splash stage 2,
			// title), so changing them breaks those tests.
			image(d, 96, 64, 0x3060C0);
			image(d, 96, 64, 0x30A060);
			image(d, 112, 32, 0xE0A020);
			image(d, 32, 32, 0x203050);
			// A record of the flag byte alone, with no length or PNG; the next record is
			// images[3].
			d.writeByte(0x80); // images[2] is not used
			image(d, 7, 8, 0xFFFFFF); // scroll arrows, up half over down half
			image(d, 12, 10, 0x40C040); // yes / select
			image(d, 12, 10, 0xC04040); // no
			image(d, 12, 10, 0xC0C040); // back
			image(d, 10, 10, 0x8080FF); // status bar
			image(d, 64, 16, 0xF0F0F0); // player, four headings
			image(d, 6, 6, 0xFF4060); // life
			for (int mode = 0; mode < 4; mode++) {
				image(d, 8, 8, MODE_COLOURS[mode]); // counter icons
			}
			image(d, 16, 16, 0xFFFF00); // exit
			image(d, 16, 16, 0x906030); // breakable block
			for (int mode = 0; mode < 4; mode++) {
				image(d, 10, 10, MODE_COLOURS[mode]); // item shown
				// A quarter of each channel. The mask clears bits shifted down from the channel
				// above. 0x3060FF gives 0x0C183F.
				image(d, 10, 10, (MODE_COLOURS[mode] >> 2) & 0x3F3F3F); // item hidden
			}
			image(d, 10, 10, 0xFFD700); // bonus shown
			image(d, 10, 10, 0x806C00); // bonus hidden
			image(d, 12, 12, 0xFF00FF); // critter
			image(d, 16, 16, 0x101010); // spawn point
			image(d, 14, 14, 0xC0C0C0); // spike
			image(d, 12, 12, 0xFF8000); // bomb
			image(d, 12, 12, 0xFF4060); // life pickup
			image(d, 16, 16, 0x40E0E0); // shield
			image(d, 16, 16, 0xFFA0FF); // power
			image(d, 12, 12, 0xA0E0FF); // freeze
			// Each strip holds 16 tiles of 16 px. A map byte gives the set in its high nibble and
			// the tile in its low nibble.
			image(d, 256, 16, 0x283848); // tiles of set 0 (floors)
			image(d, 256, 16, 0x707880); // tiles of set 1 (walls)
		});
	}

	// ---- /s: menu music, level music, level complete, death; each a silent MIDI file

	private static byte[] sounds() throws IOException {
		return bytes(d -> {
			// A sound's index is its position here: 0 menu music, 1 level music, 2 level complete,
			// 3 death. The tests read these back through Phone.sound().
			d.writeByte(4);
			for (int sound = 0; sound < 4; sound++) {
				byte[] midi = silentMidi();
				d.writeByte(0); // "midi"
				d.writeShort(midi.length);
				d.write(midi);
			}
		});
	}

	/** Format 0, one track: two beats of nothing, then the end of the track. */
	private static byte[] silentMidi() throws IOException {
		return bytes(d -> {
			d.writeBytes("MThd");
			// Header chunk: length 6, format 0, one track, 96 ticks per beat.
			d.writeInt(6);
			d.writeShort(0);
			d.writeShort(1);
			d.writeShort(96);
			d.writeBytes("MTrk");
			// Must equal the five event bytes below. The delta 0x81 0x40 is a variable-length
			// number: 1 × 128 + 64 = 192 ticks, which is two beats at 96. FF 2F 00 ends the track.
			d.writeInt(5);
			d.write(new byte[] {(byte) 0x81, 0x40, (byte) 0xFF, 0x2F, 0x00});
		});
	}

	// ---- /d and /b: the two demo levels

	// beam timings in ticks: on, off
	private static final int[][] TIMINGS = {{40, 40}, {20, 60}};

	/**
	 * Every row of a level must be as long as its first row, which gives the width. Any character
	 * other than '#' and ',' is written as floor.
	 */
	private static final String[][] MAPS = {
		{
			"############",
			"#..........#",
			"#.########.#",
			"#.########.#",
			"#....,,....#",
			"#.########.#",
			"#.########.#",
			"#.########.#",
			"#..........#",
			"############"},
		{
			"##############",
			"#............#",
			"#.####.#####.#",
			"#.##########.#",
			"#............#",
			"#.##########.#",
			"#.##########.#",
			"#.##########.#",
			"#............#",
			"##############"}};

	// per level: seconds, primary mode, secondary mode, primary target, secondary target, ghost
	// interval, most critters at once
	private static final int[][] HEADERS = {{60, 0, 1, 3, 2, 0, 0}, {90, 0, 2, 2, 2, 80, 2}};

	// per beam: timing index, start marker, end marker
	private static final int[][][] BEAMS = {{}, {{0, 1, 2}}};

	// markers (x, y): marker 0 is the player's start
	private static final int[][][] MARKERS = {{{1, 8}}, {{1, 8}, {11, 5}, {13, 5}}};

	// items (type, x, y)
	private static final int[][][] ITEMS = {
		{
			{2, 3, 1}, {5, 5, 1}, {2, 7, 1}, {1, 10, 3}, {2, 10, 5}, {3, 10, 7},
			{13, 6, 8}, {3, 1, 3}},
		{
			{10, 1, 2}, {2, 4, 1}, {16, 7, 1}, {9, 10, 1}, {7, 12, 1}, {4, 12, 3}, {1, 12, 6},
			{17, 12, 7}, {3, 3, 8}, {2, 9, 8}, {8, 6, 8}, {13, 11, 8}, {6, 3, 4}, {12, 6, 4},
			{4, 8, 4}, {14, 6, 2}}};

	/**
	 * MAPS, HEADERS, BEAMS, MARKERS and ITEMS are indexed by level and must have the same number
	 * of entries. /d and /b list the levels in the same order. A beam's timing index points into
	 * TIMINGS, and its marker indices point into the same level's MARKERS.
	 */
	private static byte[] levelHeaders() throws IOException {
		return bytes(d -> {
			d.writeShort(TIMINGS.length);
			for (int[] timing : TIMINGS) {
				d.writeShort(timing[0]);
				d.writeShort(timing[1]);
			}
			d.writeShort(HEADERS.length);
			for (int level = 0; level < HEADERS.length; level++) {
				int[] h = HEADERS[level];
				// The time limit is the only short. The six fields after it are single bytes, so
				// they must stay within 0 to 255.
				d.writeShort(h[0]);
				for (int i = 1; i < h.length; i++) {
					d.writeByte(h[i]);
				}
				// A short count, then three bytes per beam.
				d.writeShort(BEAMS[level].length);
				for (int[] beam : BEAMS[level]) {
					for (int b : beam) {
						d.writeByte(b);
					}
				}
			}
		});
	}

	/** '#' solid wall (set 1, index 1), '.' floor (set 0, index 1), ',' slow floor (set 0, index 0). */
	private static byte[] levelMaps() throws IOException {
		return bytes(d -> {
			for (int level = 0; level < MAPS.length; level++) {
				String[] rows = MAPS[level];
				int[][] markers = MARKERS[level];
				int[][] items = ITEMS[level];
				// Built in its own array first so its length can be written ahead of it.
				byte[] map = bytes(m -> {
					// The width and then the height, each a short, then one byte per tile, row by
					// row.
					m.writeShort(rows[0].length());
					m.writeShort(rows.length);
					for (String row : rows) {
						for (char c : row.toCharArray()) {
							m.writeByte(c == '#' ? 0x11 : c == ',' ? 0x00 : 0x01);
						}
					}
					// Marker and item counts are single bytes, as are the coordinates and item
					// types.
					m.writeByte(markers.length);
					for (int[] marker : markers) {
						m.writeByte(marker[0]);
						m.writeByte(marker[1]);
					}
					m.writeByte(items.length);
					for (int[] item : items) {
						for (int b : item) {
							m.writeByte(b);
						}
					}
				});
				d.writeShort(map.length);
				d.write(map);
			}
		});
	}
}
