/*
 * Shows a vertical menu of ListItem rows inside a fixed rectangle, drawing only the window from
 * firstIndex to lastIndex and tracking one selected row, plus optional softkey rows at the bottom
 * corners. After adding items, reset must run so contentHeight, the selection and the window exist
 * before centerContent, paint or key handling. layoutMode 0 moves the selection row by row and
 * scrolls the window; mode 1, set by addEntry for type 2, pages whole windows; mode 2 scrolls
 * pixels, where handleKey only raises pendingUp or pendingDown and processPending moves scrollY by
 * 4 per call. Confirm and softkey presses go to controller.dispatchAction or switch
 * controller.currentScreen to a row's owner list.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ScrollList {
	/**
	 * Inclusive bounds of the rows paint draws.
	 */
	private int firstIndex = 0;
	private int lastIndex = 0;
	private int alignment = Graphics.HCENTER | Graphics.TOP;
	/**
	 * -1 when there are no rows; getSelected and the option keys index with it directly.
	 */
	public int selectedIndex = -1;
	public Vector items;
	public byte commandId = -1;
	private int width;
	public int height;
	private int x;
	public int y;
	private int baseX;
	/**
	 * Pixel offset added to y when drawing; in mode 2 it goes negative as content scrolls up.
	 */
	public int scrollY;
	public int centerOffset;
	/**
	 * Follows the same +4 and -4 steps as scrollY in mode 2; reset clears it there.
	 */
	public int scrollAccum;
	public int contentHeight;
	public boolean visible = true;
	public byte layoutMode = 0;
	public ListItem leftItem;
	public ListItem rightItem;
	public MainCanvas controller;
	/**
	 * Only the mode-2 branch of reset sets this; it bounds downward scrolling and the down arrow.
	 */
	private int contentSize;
	public boolean hideArrows = false;
	private int arrowX = 64;
	public int visibleHeight;
	public boolean pendingUp;
	public boolean pendingDown;

	public ScrollList(int x, int y, int width, int height) {
		this.width = width;
		this.height = height;
		this.visibleHeight = height;
		this.x = x;
		this.y = y;
		// The alignment has HCENTER set, so rows anchor at the horizontal centre; for width 120,
		// baseX is 60.
		if ((alignment & Graphics.HCENTER) != 0) {
			baseX = width / 2;
		}
		if ((alignment & Graphics.LEFT) != 0) {
			baseX = 0;
		}
		items = new Vector();
	}

	/**
	 * Only visibleHeight is refreshed; the window and selection stay stale until reset runs.
	 */
	public final void addItem(ListItem item) {
		items.addElement(item);
		updateHeight();
	}

	/**
	 * A type-2 String[] becomes one type-1 row per string and switches the list to paging mode 1.
	 */
	public final void addEntry(byte type, Object value) {
		if (type == 2) {
			layoutMode = 1;
			for (int i = 0; i < ((String[]) value).length; i++)
				addItem(new ListItem((byte)1, ((String[]) value)[i]));
		} 
		else addItem(new ListItem(type, value));
	}

	/**
	 * Vector.elementAt throws when selectedIndex is -1.
	 */
	public final ListItem getSelected() {
		return ((ListItem) items.elementAt(selectedIndex));
    }

	/**
	 * Modes 0 and 1 select the first visible row and total only visible heights; mode 2 selects
	 * row 0, windows all rows, zeroes scrolling and totals every row's height into contentSize.
	 */
	public final void reset() {
		firstIndex = 0;
		contentHeight = 0;
		if (layoutMode != 2) {
			if (!items.isEmpty()) {
				while (!(((ListItem) items.elementAt(firstIndex))).visible) {
					firstIndex++;
				}
				selectedIndex = firstIndex;
				lastIndex = firstIndex;
				ListItem item;
				for (int i = items.size() - 1; i >= 0; i--) {
					item = ((ListItem) items.elementAt(i));
					if (item.visible) {
						contentHeight += item.itemHeight;
					}
				}
			} 
			else {
				selectedIndex = -1;
			}
		} 
		else {
			selectedIndex = firstIndex;
			lastIndex = items.size() - 1;
			contentSize = 0;
			scrollY = 0;
			scrollAccum = 0;
			for (int i = items.size() - 1; i >= 0; i--)
				contentSize += ((ListItem) items.elementAt(i)).itemHeight;
			contentHeight = contentSize;
		}
		// Fills lastIndex forward from firstIndex; in mode 2 it changes nothing.
		updateWindow(false);
	}

	/**
	 * Call after reset, since it relies on contentHeight; in mode 2 the offset goes into
	 * centerOffset, which paint adds to scrollY.
	 */
	public final void centerContent() {
		if (height > contentHeight) {
			if (layoutMode == 2) {
				centerOffset = (height - contentHeight) / 2;
			} 
			else {
				scrollY = (height - contentHeight) / 2;
			}
		} 
		else {
			scrollY = 0;
		}
	}

	/**
	 * Draws the softkeys at fixed x 3 and 125 with their bottoms at 159 for text or 158 for
	 * images, then the scroll arrows, then the rows, all inside a saved clip that is restored at
	 * the end.
	 */
	public final void paint(Graphics g) {
		MainCanvas.pushClip(g);
		
		if (leftItem != null && leftItem.visible) {
			int yOffset = (leftItem.type == 3) ? 2 : 1;
			leftItem.paint(g, 3, 160 - yOffset, Graphics.BOTTOM | Graphics.LEFT, 0);
		}
		
		if (rightItem != null && rightItem.visible) {
			int yOffset = (rightItem.type == 3) ? 2 : 1;
			rightItem.paint(g, 125, 160 - yOffset, Graphics.BOTTOM | Graphics.RIGHT, 0);
		}
		
		if (!hideArrows) {
			boolean showTopArrow = true;
			// Up arrow when the row just above the window is visible, or in mode 2 once content
			// has scrolled (scrollY < 0).
			if (firstIndex > 0 && ((ListItem) (items.elementAt(firstIndex - 1))).visible) {
				showTopArrow = true;
			} 
			else {
				if (layoutMode == 2 && scrollY < 0) {
					showTopArrow = true;
				} 
				else {
					showTopArrow = false;
				}
			}
			
			boolean canScrollDown = true;
			// Down arrow when the row just below the window is visible, or while -scrollY <
			// contentSize - height; with contentSize 200, height 120 and scrollY -40, 40 < 80
			// shows it.
			if (lastIndex < items.size() - 1 && ((ListItem) (items.elementAt(lastIndex + 1))).visible) {
				canScrollDown = true;
			} 
			else if (-scrollY < contentSize - height) {
				canScrollDown = true;
			} 
			else {
				canScrollDown = false;
			}
			
			int centerX = (arrowX == 0) ? 64 : arrowX;
			Image arrowImg = MainCanvas.images[3];
			int arrowWidth = arrowImg.getWidth();
			int arrowHalfHeight = arrowImg.getHeight() / 2;
			
			// Both arrows clip the same image to a strip arrowHalfHeight tall at y 157 -
			// arrowHalfHeight; the down arrow sits left of centerX and is drawn shifted up so its
			// lower half shows, while the up arrow sits right of centerX and shows the upper half.
			if (canScrollDown) {
				int clipX = centerX - arrowWidth;
				int clipY = 157 - arrowHalfHeight;
				
				MainCanvas.pushClip(g);
				MainCanvas.intersectClip(g, clipX, clipY, arrowWidth, arrowHalfHeight);
				g.drawImage(arrowImg, clipX, clipY - arrowHalfHeight, Graphics.TOP | Graphics.LEFT);
				MainCanvas.popClip(g);
			}
			
			if (showTopArrow) {
				int clipX = centerX;
				int clipY = 157 - arrowHalfHeight;
				
				MainCanvas.pushClip(g);
				MainCanvas.intersectClip(g, clipX, clipY, arrowWidth, arrowHalfHeight);
				g.drawImage(arrowImg, clipX, clipY, Graphics.TOP | Graphics.LEFT);
				MainCanvas.popClip(g);
			}
		}
		
		int drawX = this.x + baseX;
		int drawY = this.y + (scrollY + centerOffset);
		
		ListItem item;
		if (layoutMode == 2) {
			// Mode 2 replaces the clip with the list rectangle, widened 4 pixels above and 1
			// below.
			g.setClip(this.x, this.y - 4, this.width, this.height + 5);
			BitmapFont.resetToggle();
		}
		
		if (!items.isEmpty()) {
			for (int i = firstIndex; i <= lastIndex; i++) {
				item = ((ListItem) items.elementAt(i));
				if (item.visible) {
					// A selected type 0 or 4 row draws in style 64 and gets its old style back, so
					// its measured size is untouched.
					if (item.type == 0 || item.type == 4) {
						if (selectedIndex == i) {
							int savedFontStyle = item.fontStyle;
							item.fontStyle = 64;
							item.paint(g, drawX, drawY, alignment, width);
							item.fontStyle = savedFontStyle;
						} 
						else {
							item.paint(g, drawX, drawY, alignment, width);
						}
					} 
					else {
						item.paint(g, drawX, drawY, alignment, width);
					}
					// Hidden rows take no vertical space.
					drawY += item.itemHeight;
				}
			}
		}
		MainCanvas.popClip(g);
	}

	public final void processPending() {
		if (pendingDown) {
			moveSelection(false);
		} 
		else if (pendingUp) {
			moveSelection(true);
		}
	}

	/**
	 * Confirm keys try, in order: the left softkey with an owner, then the left softkey in mode 2,
	 * then the selected row, switching screens and resetting the target list if the row has an
	 * owner. The selected-row path also needs a leftItem. Key 4 activates the right softkey.
	 */
	public final void handleKey(int key, int action) {
		if (key == 2 || key == 8192 || action == 8) {
			if (leftItem != null && leftItem.visible && leftItem.owner != null) {
				controller.currentScreen = leftItem.owner;
				controller.dispatchAction(this, leftItem);
				return;
			}
			if (layoutMode == 2 && leftItem != null) {
				controller.dispatchAction(this, leftItem);
				return;
			}
			if (selectedIndex >= 0 && leftItem != null) {
				ListItem item = getSelected();
				if (item.owner != null) {
					controller.currentScreen = item.owner;
					item.owner.reset();
					return;
				}
				controller.dispatchAction(this, item);
			}
		} 
		else {
			if (key == 4) {
				if (rightItem != null && rightItem.visible) {
					if (rightItem.owner != null)
						controller.currentScreen = rightItem.owner;
					controller.dispatchAction(this, rightItem);
				}
				return;
			} 
			if (layoutMode != 2) {
				// Up and down repeat the move until the selection lands on a visible, selectable
				// row; if no row qualifies this never ends.
				do {
					if (key == 65536 || action == 32) {
						moveSelection(false);
					} 
					else if (key == 1024 || action == 16) {
						moveSelection(true);
					}
					else break;
				} while (items.size() != 0 && (!((ListItem) (items.elementAt(selectedIndex))).visible || !((ListItem) (items.elementAt(selectedIndex))).selectable));
			} 
			else {
				// Mode 2 only records the request; processPending applies it.
				if (key == 65536 || action == 32) {
					pendingDown = true;
				} 
				else if (key == 1024 || action == 16) {
					pendingUp = true;
				}
			}
			// Cycles the selected row and reports its optionIndex; onChoiceChanged is called even
			// for rows that ignore cycleOption.
			if (key == 16384 || action == 128) {
				if (items.size() > 0) {
					ListItem item = (ListItem) (items.elementAt(selectedIndex));
					item.cycleOption(16384);
					controller.onChoiceChanged(item, item.optionIndex);
				}
			} 
			else if ((key == 4096 || action == 64) && items.size() > 0) {
				ListItem item = (ListItem) (items.elementAt(selectedIndex));
				item.cycleOption(4096);
				controller.onChoiceChanged(item, item.optionIndex);
			}
		}
	}

	/**
	 * up=true lowers selectedIndex and wraps from the top to the last row; up=false raises it and
	 * wraps to 0.
	 */
	private void moveSelection(boolean up) {
		int count = items.size();
		if (up) {
			if (selectedIndex <= 0 && layoutMode != 2) {
				if (visible) {
					selectedIndex = count - 1;
					scrollToSelection();
				}
			} 
			else if (layoutMode == 1) {
				if (firstIndex - 1 >= 0) {
					lastIndex = firstIndex - 1;
					selectedIndex = lastIndex;
					updateWindow(true);
				}
			} 
			else if (layoutMode != 2) {
				selectedIndex--;
				scrollToSelection();
			} 
			else if (scrollY < 0) {
				scrollY += 4;
				scrollAccum += 4;
			}
		} 
		else {
			if (selectedIndex >= count - 1 && layoutMode != 2) {
				if (visible) {
					selectedIndex = 0;
					scrollToSelection();
				}
			} 
			else if (layoutMode == 1) {
				if (lastIndex + 1 < count) {
					firstIndex = lastIndex + 1;
					selectedIndex = firstIndex;
					updateWindow(false);
				}
			} 
			else {
				if (layoutMode != 2) {
					selectedIndex++;
					scrollToSelection();
					return;
				}
				if (-scrollY < contentSize - height) {
					scrollY -= 4;
					scrollAccum -= 4;
				}
			}
		}
	}

	/**
	 * widest holds the widest visible row but is not kept; only visibleHeight, capped at height,
	 * is stored.
	 */
	public final void updateHeight() {
		int totalHeight = 0;
		int widest = 0;
		for (int i = items.size() - 1; i >= 0; i--) {
			ListItem item = ((ListItem) items.elementAt(i));
			if (item.visible) {
				widest = Math.max(widest, item.itemWidth);
				totalHeight += item.itemHeight;
			}
		}
		visibleHeight = Math.min(height, totalHeight);
	}

	/**
	 * Adds row heights from the anchor until the next row would overflow height, counting hidden
	 * rows too. Example: height 100 and 30-pixel rows from firstIndex 0 give lastIndex 2, since a
	 * fourth row leaves -20. reverse fills backwards from lastIndex to set firstIndex.
	 */
	private void updateWindow(boolean reverse) {
		int count = items.size();
		int remainingHeight = height;
		if (layoutMode != 2) {
			if (reverse) {
				int i = lastIndex + 1;
				while (--i >= 0) {
					ListItem item = (ListItem) items.elementAt(i);
					remainingHeight -= item.itemHeight;
					if (remainingHeight < 0)
						break;
					firstIndex = i;
				}
			} 
			else {
				for (int i = firstIndex; i < count; i++) {
					ListItem item = ((ListItem) items.elementAt(i));
					remainingHeight -= item.itemHeight;
					if (remainingHeight < 0)
						break;
					lastIndex = i;
				}
			}
		}
	}

	/**
	 * A selection at or above firstIndex becomes the first row and the window fills downwards; one
	 * below lastIndex becomes the last row and fills upwards; otherwise nothing changes. Only
	 * visible rows take space.
	 */
	private void scrollToSelection() {
		int count = items.size();
		int remainingHeight = height;
		if (layoutMode != 2) {
			if (this.selectedIndex == -1) {
				return;
			}
			if (this.selectedIndex <= this.firstIndex) {
				this.firstIndex = this.selectedIndex;
				int i = this.firstIndex;
				while (i < count) {
					ListItem item = ((ListItem) (items.elementAt(i)));
					if (item.visible) {
						remainingHeight -= item.itemHeight;
						if (remainingHeight < 0)
							break;
						lastIndex = i;
					}
					i++;
				}
			} 
			else if (this.selectedIndex > this.lastIndex) {
				this.lastIndex = this.selectedIndex;
				int i = this.lastIndex;
				while (i >= 0) {
					ListItem item = ((ListItem) (items.elementAt(i)));
					if (item.visible) {
						remainingHeight -= item.itemHeight;
						if (remainingHeight < 0)
							break;
						firstIndex = i;
					}
					i--;
				}
			}
		}
	}
}
