/*
 * Holds one row of a menu list: text given as a string-table index, a String or a String[]; an
 * image; a set of options the user cycles through; or a left/right text pair. The type byte picks
 * the branch in defaultFontStyle, computeHeight, computeWidth and paint. Size is measured once at
 * construction from BitmapFont metrics or the image, and an optional icon line drawn from
 * MainCanvas.strings sits above the content and adds one line height. ScrollList stacks rows by
 * itemHeight and briefly swaps fontStyle to highlight the selected row.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ListItem {

	public int flags;
	
	public byte type;
	
	/**
	 * Payload by type: String or String[] for 0 and 6, String[] for 2, Image for 3, String[] or
	 * int[] of string-table indexes for 4, a two-element String[] for 7.
	 */
	private Object value;
	
	/**
	 * When set, this index into MainCanvas.strings wins over value in width, height and paint.
	 */
	private int stringIndex = -1;
	
	public int fontStyle;
	
	public int itemHeight;
	
	public int itemWidth;
	
	public boolean visible = true;
	
	public boolean selectable = true;
	
	/**
	 * Position within the type-4 option array; it is a byte, so it holds at most 127.
	 */
	public byte optionIndex = 0;
	
	private int iconIndex = -1;
	
	/**
	 * ScrollList.handleKey makes this list the controller's current screen when the row is
	 * activated.
	 */
	public ScrollList owner;
	
	static {
		String[] tallies = {"", "II", "IIII", "IIIIII", "IIIIIIII"};
	}

	/**
	 * A negative index leaves stringIndex at -1, so the row has no text.
	 */
	public ListItem(byte type, int stringIndex) {
		if (stringIndex >= 0) {
			this.stringIndex = stringIndex;
		}
		this.type = type;
		fontStyle = defaultFontStyle();
		itemWidth = computeWidth();
		itemHeight = computeHeight();
	}

    /**
     * stringIndex stays -1 here, so value alone drives measuring and drawing; size is measured now
     * and not redone if value or fontStyle change later.
     */
    public ListItem(byte type, Object value) {
		this.type = type;
		this.value = value;
		fontStyle = defaultFontStyle();
		itemWidth = computeWidth();
		itemHeight = computeHeight();
	}

    public ListItem(byte type, int fontStyle, Object value) {
		this.type = type;
		this.value = value;
		this.fontStyle = fontStyle;
		itemWidth = computeWidth();
		itemHeight = computeHeight();
	}

	/**
	 * Type 8 matches no case in computeHeight and would measure 0, so the height is set to 4 after
	 * construction.
	 */
	public static ListItem createSpacer(int height) {
		ListItem item = new ListItem((byte)8, null);
		item.itemHeight = 4;
		return item;
	} 

    /**
     * The icon adds one line height above the content, so the height is remeasured; the width is
     * not.
     */
    public final void setIconIndex(int index) {
		iconIndex = index;
		itemHeight = computeHeight();
	}

	/**
	 * Types 0 and 4 get style 0, type 6 gets style 64, and every other type gets style 1.
	 */
	private int defaultFontStyle() {
		switch (type) {
			case 0:
			case 4:
				return 0;
			case 6:
				return 64;
			case 1:
			case 2:
				return 1;
			default:
				return 1;
		}
	}

	/**
	 * Icon line plus content. Example: an icon with type 2 and three lines gives lineHeight + 3 *
	 * fontHeight - descent; type 2 casts value to String[] unchecked.
	 */
	private int computeHeight() {
		int h = 0;
		if (iconIndex >= 0) {
			h = BitmapFont.getLineHeight();
		}
		switch (type) {
		case 0:
		case 6:
			if (value instanceof String || stringIndex >= 0) {
				h += BitmapFont.getFontHeight(fontStyle);
			} else if (value instanceof String[]) {
				h += BitmapFont.getFontHeight(fontStyle) * ((String[]) value).length;
			}
			break;
		case 1:
			h += BitmapFont.getFontHeight(fontStyle);
			break;
		case 2:
			h += BitmapFont.getFontHeight(fontStyle) * ((String[]) value).length - BitmapFont.getDescent(fontStyle);
			break;
		case 3:
			Image img = (Image) value;
			if (img != null) {
				h += img.getHeight();
			}
			break;
		case 4:
			h += BitmapFont.getFontHeight(fontStyle);
			break;
		case 7:
			h += BitmapFont.getFontHeight(fontStyle);
			break;
		}
		return h;
	}

	/**
	 * Only single-line text and images report a width; multi-line text and types 2, 5, 7 and 8
	 * give 0.
	 */
	private int computeWidth() {
		switch (type) {
		case 0:
		case 1:
		case 4:
		case 6:
			if (stringIndex >= 0) {
				return BitmapFont.getStringWidth(fontStyle, MainCanvas.strings[stringIndex]);
			}
			if (value instanceof String) {
				return BitmapFont.getStringWidth(fontStyle, (String) value);
			}
			break;
		case 3:
			Image img = (Image) value;
			if (img != null) {
				return img.getWidth();
			}
			break;
		}
		return 0;
	}

	/**
	 * width is read only by type 7; type -1 rows and hidden rows draw nothing.
	 */
	public final void paint(Graphics g, int x, int y, int anchor, int width) {
		if (type == -1) return;
		if (!visible) {
			return;
		}
		
		if (iconIndex >= 0) {
			BitmapFont.drawString(fontStyle, MainCanvas.strings[iconIndex], x, y, anchor);
			y += BitmapFont.getLineHeight();
		}
		
		if (type != 3) {
			// Text is pushed down by half the descent; images are not shifted.
			y += BitmapFont.getDescent(fontStyle) / 2;
		}
		
		switch (type) {
		case 0:
		case 1:
		case 6:
			if (stringIndex >= 0) {
				BitmapFont.drawString(fontStyle, MainCanvas.strings[stringIndex], x, y, anchor);
			} else if (value instanceof String[]) {
				String[] textLines = (String[]) value;
				for (int i = 0; i < textLines.length; i++) {
					BitmapFont.drawString(fontStyle, textLines[i], x, y + i * BitmapFont.getFontHeight(fontStyle), anchor);
				}
			} else {
				BitmapFont.drawString(fontStyle, (String) value, x, y, anchor);
			}
			return;
		case 2:
			String[] lines = (String[]) value;
			int lineHeight = BitmapFont.getFontHeight(fontStyle);
			for (int i = 0; i < lines.length; i++) {
				BitmapFont.drawString(fontStyle, lines[i], x, y, anchor);
				y += lineHeight;
			}
			break;
		case 3:
			Image img = (Image) value;
			if (img != null) {
				g.drawImage(img, x, y, anchor);
				return;
			}
			break;
		case 4:
			if (value instanceof String[]) {
				// The int[] form holds indexes into MainCanvas.strings.
				BitmapFont.drawString(fontStyle, ((String[]) value)[optionIndex], x, y, anchor);
				return;
			}
			if (value instanceof int[]) {
				BitmapFont.drawString(fontStyle, MainCanvas.strings[((int[]) value)[optionIndex]], x, y, anchor);
			}
			break;
		case 7:
			String[] strs = (String[]) value;
			// Ignores anchor: with x 60 and width 120 the left text starts at 0 and the right text
			// ends at 120.
			BitmapFont.drawString(fontStyle, strs[0], x - width / 2, y, Graphics.LEFT | Graphics.TOP);
			BitmapFont.drawString(fontStyle, strs[1], x + width / 2, y, Graphics.RIGHT | Graphics.TOP);
			return;
		default:
			break;
		}
	}

	/**
	 * Wraps at both ends. With three options, 2 forward becomes 0 and 0 backward becomes 2; other
	 * types ignore the call.
	 */
	public final void cycleOption(int direction) {
		if (type != 4) {
			return;
		}
		if (direction == 16384) {
			if (value instanceof String[]) {
				optionIndex++;
				String[] options = (String[]) value;
				if (optionIndex > options.length - 1) {
					optionIndex = 0;
				}
				return;
			}
			if (value instanceof int[]) {
				optionIndex++;
				int[] options = (int[]) value;
				if (optionIndex > options.length - 1) {
					optionIndex = 0;
				}
			}
		} else if (direction == 4096) {
			if (value instanceof String[]) {
				optionIndex--;
				String[] options = (String[]) value;
				if (optionIndex < 0) {
					optionIndex = (byte) (options.length - 1);
				}
				return;
			}
			if (value instanceof int[]) {
				optionIndex--;
				int[] options = (int[]) value;
				if (optionIndex < 0) {
					optionIndex = (byte) (options.length - 1);
				}
			}
		}
	}
}
