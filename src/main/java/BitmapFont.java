/*
 * Draws text from bitmap glyph sheets that load() reads from the "/f" resource, so load() must run
 * before any other call, and graphics must be set before drawString. Each font builds its
 * character map from shared character sets chosen by its style bits, so a character's index in
 * that map is also the index of its packed rectangle and vertical offset; rectangles past the
 * map's length hold overlay marks. drawString and measure look characters up the same way, falling
 * back to glyphKeys/glyphAlternates for characters the font lacks. A '~' in text switches between
 * two saved font styles, and wrap splits text to a pixel width while carrying open '~' spans
 * across lines.
 */
import java.io.DataInputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class BitmapFont {
	private static String upperLetters;
	private static String lowerLetters;
	private static String digits;
	private static String bothMarks;
	private static String leftMarks;
	private static String glyphKeys;
	private static String glyphAlternates;
	private static byte[] glyphFlags;
	public static Graphics graphics;
	private static byte fontCount;
	private static BitmapFont[] fonts;
	private static Image[] images;
	private byte styleBits;
	private byte lineHeight;
	private byte charSpacing;
	private byte descent;
	private byte spaceWidth;
	private byte baselineOffset;
	private byte imageBase;
	private byte frameCount;
	private int[] glyphRects;
	private byte[] glyphOffsets;
	private String charMap;
	private static int savedFontA = 0;
	private static int savedFontB = 0;
	private static boolean toggled;

	public static void load() {
		try {
			// The resource is found through Main.instance's class; any exception during reading is
			// caught and ignored, leaving the fields filled only as far as reading got.
			DataInputStream in = new DataInputStream(Main.instance.getClass().getResourceAsStream("/f"));
			fontCount = in.readByte();
			upperLetters = in.readUTF();
			lowerLetters = in.readUTF();
			digits = in.readUTF();
			bothMarks = in.readUTF();
			leftMarks = in.readUTF();
			glyphKeys = in.readUTF();
			glyphAlternates = in.readUTF();
			glyphFlags = new byte[in.readUnsignedByte()];

			MainCanvas.readFully(in, glyphFlags);

			int totalFrames = 0;
			fonts = new BitmapFont[fontCount];
			for (int f = 0; f < fontCount; f++) {
				fonts[f] = new BitmapFont();
				BitmapFont fd = fonts[f];
				fd.styleBits = in.readByte();
				fd.lineHeight = in.readByte();
				fd.charSpacing = in.readByte();
				fd.descent = in.readByte();
				fd.spaceWidth = in.readByte();
				in.readByte(); // Unused byte read to maintain inputstream offset
				fd.baselineOffset = in.readByte();
				fd.imageBase = in.readByte();
				// The resource stores the frame count minus one; the sum over all fonts sizes
				// images, and each font's frames start at its imageBase there.
				fd.frameCount = (byte) (in.readByte() + 1);
				totalFrames += fd.frameCount;
				byte style = fd.styleBits;
				// Sets are appended in a fixed order (upper, lower, digits, then marks); for
				// example style 1|4|8 gives upperLetters + digits + leftMarks, while bit 8 with
				// only lowercase adds no marks.
				fd.charMap = new String();

				if ((style & 1) != 0) {
					fd.charMap += upperLetters;
				}
				if ((style & 2) != 0) {
					fd.charMap += lowerLetters;
				}
				if ((style & 4) != 0) {
					fd.charMap += digits;
				}
				if ((style & 8) != 0) {
					if ((style & 1) != 0 && (style & 2) != 0) {
						fd.charMap += bothMarks;
					} else if ((style & 1) != 0 && (style & 2) == 0) {
						fd.charMap += leftMarks;
					}
				}
				// numGlyphs may exceed the map length; the extra entries are the overlay glyphs
				// drawString picks by overlay number.
				int numGlyphs = in.readUnsignedByte();
				fd.glyphRects = new int[numGlyphs];
				fd.glyphOffsets = new byte[numGlyphs];
				for (int g = 0; g < fd.glyphRects.length; g++) {
					// Each int packs x, y, width and height as one byte each, from the high byte
					// down.
					fd.glyphRects[g] = in.readInt();
				}
				MainCanvas.readFully(in, fd.glyphOffsets);
			}
			images = new Image[totalFrames];
			for (int i = 0; i < totalFrames; i++) {
				byte numAlts = 0;
				// Flag bit 2 means alternate frames follow; each reuses buf, overwriting altLen
				// bytes from offset 41 while keeping the bytes before and after, and takes the
				// next image slot, hence ++i inside the loop.
				if ((in.readByte() & 2) != 0) {
					numAlts = in.readByte();
				}
				byte[] buf = new byte[in.readShort()];
				MainCanvas.readFully(in, buf);
				images[i] = Image.createImage(buf, 0, buf.length);
				for (int n = 0; n < numAlts; n++) {
					int altLen = in.readUnsignedShort();
					MainCanvas.readFullyAt(in, buf, 41, altLen);
					images[++i] = Image.createImage(buf, 0, buf.length);
				}
			}
			in.close();
		} catch (Exception e) {
		}
	}

	/**
	 * Low five bits select the font (0..31), bits 5..7 a frame (0..7) added to imageBase; for
	 * example 0x43 gives font 3, frame 2.
	 */
	public static void drawString(int fontStyle, String text, int posX, int posY, int align) {
		int fontIndex = fontStyle & 0x1F;
		int frameOff = (fontStyle & 0xE0) >> 5;
		int textLen = text.length();
		BitmapFont currentFont = fonts[fontIndex];
		Image sourceImage = images[currentFont.imageBase + frameOff];
		int drawX = posX;
		int drawY = posY;

		// Alignment is measured with the starting font only, even if a '~' switches fonts later in
		// the string.
		if ((align & Graphics.HCENTER) != 0) {
			drawX = posX - (measure(currentFont, text) >> 1);
		} else if ((align & Graphics.RIGHT) != 0) {
			drawX = posX - measure(currentFont, text);
		}
		if ((align & Graphics.VCENTER) != 0) {
			drawY = posY - (currentFont.lineHeight >> 1);
		} else if ((align & Graphics.BOTTOM) != 0) {
			drawY = posY - currentFont.lineHeight;
		}

		for (int k = 0; k < textLen; k++) {
			char ch = text.charAt(k);
			// toggled is static, so the font chosen by the last '~' carries into the next call
			// until resetToggle runs.
			if (ch == '~') {
				toggled = !toggled;
				int nextStyle = toggled ? savedFontB : savedFontA;
				int nextIdx = nextStyle & 0x1F;
				int nextFrame = (nextStyle & 0xE0) >> 5;
				currentFont = fonts[nextIdx];
				sourceImage = images[currentFont.imageBase + nextFrame];
				continue;
			}
			int overlay = 0;
			// Space and underscore advance by spaceWidth and draw nothing.
			if (ch == ' ' || ch == '_') {
				drawX += currentFont.spaceWidth;
				continue;
			}
			// Overlay 10 becomes index 8 below (10 to 9 to 8), i.e. the ninth extra glyph past the
			// map.
			if (ch == 'i') {
				overlay = 10;
			}
			int charIdx = currentFont.charMap.indexOf(ch);
			// A character missing from the font but listed in glyphKeys is drawn as its alternate
			// at the same position, with that position's glyphFlags value as overlay; a character
			// found in neither is skipped without advancing drawX.
			if (charIdx < 0 && (charIdx = glyphKeys.indexOf(ch)) >= 0) {
				overlay = glyphFlags[charIdx];
				char sub = glyphAlternates.charAt(charIdx);
				charIdx = currentFont.charMap.indexOf(sub);
			}
			if (charIdx < 0) {
				continue;
			}
			int packed = currentFont.glyphRects[charIdx];
			// The unsigned shift keeps the top byte in 0..255 instead of sign-extending it.
			int rx = (packed & 0xFF000000) >>> 24;
			int ry = (packed & 0x00FF0000) >> 16;
			int rw = (packed & 0x0000FF00) >> 8;
			int rh = (packed & 0x000000FF);
			byte glyphOffsetY = currentFont.glyphOffsets[charIdx];
			graphics.drawRegion(sourceImage, rx, ry, rw, rh, 0, drawX, drawY + glyphOffsetY, Graphics.TOP | Graphics.LEFT);
			int glyphWidth = rw;
			// Values 1 and 2 both map to overlay index 0 and any k of 2 or more to k-2; index 0 is
			// also nudged one pixel right. Zero or negative flags draw no overlay.
			if (overlay > 0) {
				if (overlay >= 2) {
					overlay--;
				}
				overlay -= 1;
				charIdx = currentFont.charMap.length() + overlay;
				packed = currentFont.glyphRects[charIdx];
				rx = (packed & 0xFF000000) >>> 24;
				ry = (packed & 0x00FF0000) >> 16;
				rw = (packed & 0x0000FF00) >> 8;
				rh = (packed & 0x000000FF);
				// The overlay is centred over the base glyph and its bottom edge sits at the
				// glyph's baselineOffset.
				int overlayX = drawX + ((glyphWidth - rw) >> 1);
				int baselineY = drawY + glyphOffsetY + currentFont.baselineOffset;
				if (overlay == 0) {
					overlayX++;
				}
				graphics.drawRegion(sourceImage, rx, ry, rw, rh, 0, overlayX, baselineY - rh, Graphics.TOP | Graphics.LEFT);
			}
			// The pen advances by the base glyph's width only, never the overlay's.
			drawX += glyphWidth + currentFont.charSpacing;
		}
	}

	/**
	 * Always reports font 0, whatever style callers use.
	 */
	public static int getLineHeight() {
		return fonts[0].lineHeight;
	}

	public static int getStringWidth(int fontStyle, String text) {
		return measure(fonts[fontStyle & 0x1F], text);
	}

	public static int getFontHeight(int fontStyle) {
		BitmapFont f = fonts[fontStyle & 0x1F];
		return f.lineHeight + f.descent;
	}

	public static int getDescent(int fontStyle) {
		return fonts[fontStyle & 0x1F].descent;
	}

	/**
	 * Sums glyph width plus charSpacing per drawn character, including after the last one; two
	 * 5-pixel glyphs with spacing 1 give 12. '~' adds nothing and unknown characters add nothing.
	 */
	private static int measure(BitmapFont fd, String text) {
		int len = text.length();
		int width = 0;

		for (int i = 0; i < len; i++) {
			char ch = text.charAt(i);
			if (ch == '~') {
				continue;
			} else if (ch == ' ' || ch == '_') {
				width += fd.spaceWidth;
				continue;
			}
			int idx = fd.charMap.indexOf(ch);
			if (idx < 0 && (idx = glyphKeys.indexOf(ch)) >= 0) {
				char sub = glyphAlternates.charAt(idx);
				idx = fd.charMap.indexOf(sub);
			}
			if (idx >= 0) {
				width += ((fd.glyphRects[idx] & 0x0000FF00) >> 8) + fd.charSpacing;
			}
		}
		return width;
	}

	/**
	 * Both saved styles become 1, so any '~' afterwards switches to font 1, frame 0.
	 */
	public static void resetToggle() {
		savedFontA = 1;
		savedFontB = 1;
		toggled = false;
	}

	/**
	 * Splits at each '|' and wherever a line would exceed maxWidth; a string with no '|' that
	 * already fits comes back as the only element.
	 */
	public static String[] wrap(String text, int maxWidth, int fontStyle) {
		if (text.indexOf('|') < 0 && getStringWidth(fontStyle, text) <= maxWidth) {
			return new String[] { text };
		}
		Vector lines = new Vector();
		boolean inMarkup = false;
		boolean startedMarkup = false;
		int lineStart = 0;
		int textLen = text.length();
		int i = 0;
		int wordStart = 0;
		boolean lastWordMarkup = false;

		// i equal to textLen is handled as a virtual '|' so the last line is flushed; lineStart
		// never passes i, which ends the loop.
		while (lineStart <= i) {
			char ch = '|';
			if (i < textLen) {
				ch = text.charAt(i);
			}

			if (i < textLen && ch != '|') {
				// On overflow the line ends at the last space, and that space is dropped before
				// the next line; a word with no space before it on the line is broken instead.
				if (getStringWidth(fontStyle, text.substring(lineStart, i)) > maxWidth) {
					// With no space since lineStart the line breaks before the overflowing
					// character, but keeps at least one character so every pass makes progress;
					// for example overflow at i=6 from lineStart 0 emits text[0..5) and resumes at
					// 5.
					boolean broken = wordStart <= lineStart;
					if (broken) {
						wordStart = Math.max(i - 1, lineStart + 1);
						lastWordMarkup = inMarkup;
					}
					// inMarkup and startedMarkup track whether a '~' span is open at the line's
					// end and whether one carried in; the branches add a leading '~' to reopen a
					// carried span and a trailing '~' to close one still open, then set both flags
					// for the next line.
					inMarkup = lastWordMarkup;
					if (lastWordMarkup && startedMarkup) {
						// prepend ~
						lines.addElement('~' + text.substring(lineStart, wordStart));
						inMarkup = false;
						startedMarkup = false;
					} else if (inMarkup && !startedMarkup) {
						// append ~
						lines.addElement(text.substring(lineStart, wordStart) + '~');
						inMarkup = false;
						startedMarkup = true;
					} else if (!inMarkup && startedMarkup) {
						// prepend and append ~
						lines.addElement('~' + text.substring(lineStart, wordStart) + '~');
						inMarkup = true;
						startedMarkup = true;
					} else {
						lines.addElement(text.substring(lineStart, wordStart));
					}
					// A break at a space skips that space so the next line does not start with it.
					if (!broken) {
						wordStart++;
					}
					lineStart = wordStart;
					i = wordStart;
					continue;
				} else if (ch == '~') {
					inMarkup = !inMarkup;
					i++;
					continue;
				} else if (ch == ' ') {
					wordStart = i;
					i++;
					lastWordMarkup = inMarkup;
					continue;
				} else {
					i++;
					continue;
				}
			}
			if (inMarkup && startedMarkup) {
				// prepend ~
				lines.addElement('~' + text.substring(lineStart, i));
				inMarkup = false;
				startedMarkup = false;
			} else if (inMarkup && !startedMarkup) {
				// append ~
				lines.addElement(text.substring(lineStart, i) + '~');
				inMarkup = false;
				startedMarkup = true;
			} else if (!inMarkup && startedMarkup) {
				// prepend and append ~
				lines.addElement('~' + text.substring(lineStart, i) + '~');
				inMarkup = true;
				startedMarkup = true;
			} else {
				lines.addElement(text.substring(lineStart, i));
			}

			// Otherwise the '|' itself is skipped and both line and word restart just after it.
			if (i >= text.length()) {
				break;
			}
			i++;
			lineStart = i;
			wordStart = i;
		}

		String[] ret = new String[lines.size()];
		lines.copyInto(ret);
		return ret;
	}
}
