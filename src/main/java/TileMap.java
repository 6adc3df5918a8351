/*
 * Loads one level's tile grid from the resource "/b" and keeps a 144x160 off-screen buffer holding
 * 9x10 tiles of 16px, then copies that buffer to the screen around a camera that follows a target
 * point. clampView redraws the whole cached window and resets the wrap offsets. updateCamera then
 * scrolls the window one tile row or column at a time, redrawing only the newly exposed strip into
 * the slot that scrolled out. Tiles with walk flag 2 give outline bits to neighbours without that
 * flag, drawn as edge lines in colours chosen by mode. The buffer state is static and shared by
 * every instance, and createBuffer must run first so that g is set before any drawing.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TileMap {

	private static Graphics g;
	public static Image buffer;

	/**
	 * The buffer is 144x160 pixels once createBuffer has run.
	 */
	private static int bufferWidth;
	private static int bufferHeight;

	/**
	 * Count of tiles held in the buffer: 9 columns and 10 rows.
	 */
	private static byte cachedCols;
	private static byte cachedRows;
	/**
	 * Map tile coordinates of the cached window's top-left tile.
	 */
	private static short originCol;
	private static short originRow;

	/**
	 * Buffer pixel where the origin tile is drawn, a multiple of 16 below the buffer size, so the
	 * buffer behaves like a ring in both axes.
	 */
	private static int wrapX;
	private static int wrapY;

	private int targetX;
	private int targetY;

	private static int halfViewWidth;
	private static int halfViewHeight;

	private static int viewWidth;
	private static int viewHeight;

	public int cameraX;
	public int cameraY;

	public short mapWidth;
	public short mapHeight;

	private short pixelWidth;
	private short pixelHeight;

	/**
	 * The high nibble of each byte is the tile set and the low nibble is the index within that
	 * set.
	 */
	private byte tiles[][];

	/**
	 * Marker positions are stored in pixels, which is tile coordinates times 16.
	 */
	public short markerX[];
	public short markerY[];

	/**
	 * Value written by setTile.
	 */
	public byte fillTile;

	public byte mode;

	/**
	 * Indexed [set][low nibble]; only sets 0 and 1 have rows, so getWalkFlags accepts only tiles
	 * from those sets whose index lies inside the row's length.
	 */
	private static final byte[][] walkFlags = {
		{ 0, 2, 0, 2, 0, 2, 0, 2, 0, 0 },
		{ 1, 3, 1, 3, 1, 3, 3, 1 } };

	// Bit flags per tile: 1 top, 2 bottom, 4 left, 8 right edge
	private byte outlines[][];

	/**
	 * One row per mode; index 2 is drawn on the tile border, 1 one pixel inside it and 0 two
	 * pixels inside it.
	 */
	private static final int[][] colors = {
		{ 0x1A5597, 0x42ADCB, 0x69D4F8 },
		{ 0x1A8E27, 0x5FCB42, 0x83F869 },
		{ 0x8E1B34, 0xCB427D, 0xF869A2 } };

	/**
	 * The view (128x140) and the buffer (144x160) have fixed sizes. The buffer is only reallocated
	 * when it is missing or its size differs.
	 */
	public static void createBuffer(int width, int height) {
		viewWidth = 128;
		viewHeight = 140;
		if (buffer == null || 144 != bufferWidth || 160 != bufferHeight) {

			bufferWidth = 144;
			bufferHeight = 160;
			cachedCols = (byte) (bufferWidth / 16);
			cachedRows = (byte) (bufferHeight / 16);
			buffer = Image.createImage(bufferWidth, bufferHeight);
			g = buffer.getGraphics();
		}
		// Halves of the view, 64 and 70, used to centre the camera on the target.
		halfViewWidth = viewWidth >> 1;

		halfViewHeight = viewHeight >> 1;
	}

	/**
	 * The resource is a run of records, each prefixed by an unsigned short length. Skipping
	 * levelIndex of them reaches the wanted level. Any exception is swallowed and leaves the map
	 * fields unset.
	 */
	public TileMap(int levelIndex) {
		DataInputStream is = null;
		try {

			is = new DataInputStream(getClass().getResourceAsStream("/b"));

			for (int i = 0; i < levelIndex; i++) {
				is.skipBytes(is.readUnsignedShort());
			}
			// Skips the chosen record's own length prefix.
			is.skipBytes(2);

			loadMap(is);

		} catch (Exception ex) {
		} finally {
			try {
				is.close();
			} catch (Exception ex) {
			}
		}
	}

	/**
	 * Reads the width and height as shorts, then the tile rows, then a count byte and that many
	 * marker pairs; the rest of the stream goes to GameScreen.instance.loadMap.
	 */
	private void loadMap(DataInputStream is) {
		try {

			mapWidth = is.readShort();
			mapHeight = is.readShort();
			// Rows are indexed [y][x]; each row is read as mapWidth raw bytes.
			tiles = new byte[mapHeight][mapWidth];

			for (int i = 0; i < mapHeight; i++) {
				is.readFully(tiles[i]);
			}
			outlines = new byte[mapHeight][mapWidth];

			// For example, 40 tiles across gives 640 pixels.
			pixelWidth = (short) (mapWidth << 4);
			pixelHeight = (short) (mapHeight << 4);

			int c = is.readUnsignedByte();
			markerX = new short[c];
			markerY = new short[c];
			for (int i = 0; i < c; i++) {
				markerX[i] = (short) (is.readUnsignedByte() << 4);
				markerY[i] = (short) (is.readUnsignedByte() << 4);
			}
			GameScreen.instance.loadMap(is, mapWidth, mapHeight);
		} catch (Exception e) {
		}

		// Each side of a flag-2 tile that borders a tile without that flag gets an outline on the
		// neighbour: the top neighbour gets the bottom bit 2, the left neighbour gets the right
		// bit 8, and so on.
		for (int y = 0; y < mapHeight; y++) {
			for (int x = 0; x < mapWidth; x++) {
				if (getWalkFlags(x, y) == 2) {

					final int t = getWalkFlags(x, y - 1);
					final int b = getWalkFlags(x, y + 1);
					final int l = getWalkFlags(x - 1, y);
					final int r = getWalkFlags(x + 1, y);

					if (t != 2) {
						outlines[y - 1][x] |= 2;
					}
					if (b != 2) {
						outlines[y + 1][x] |= 1;
					}
					if (l != 2) {
						outlines[y][x - 1] |= 8;
					}
					if (r != 2) {
						outlines[y][x + 1] |= 4;
					}
				}
			}
		}
	}

	public final void setMode(int newMode) {
		mode = (byte) newMode;
		// A mode change shifts the tile columns and the outline colours, so the whole cache is
		// redrawn.
		clampView();
	}

	public final int getTile(int x, int y) {
		return tiles[y][x] & 0xFF;
	}

	public final void setTile(int x, int y) {
		tiles[y][x] = fillTile;
		// Tiles outside the cached window are only stored; they are painted when scrolling brings
		// them in.
		if (x >= originCol && x < originCol + cachedCols && y >= originRow && y < originRow + cachedRows) {
			drawTile(x, y);
		}
	}

	private void drawTile(int x, int y) {
		// High nibble picks the tileset image (images[34 + set]); low nibble plus twice the mode
		// picks the 16px column within it.
		int t = (tiles[y][x] & 0xFF);
		int set = t >> 4;
		// Example: tile 0x13 in mode 1 gives set 1 and column 3+2=5, so images[35] is drawn at
		// sx-80 and its sixth 16px column falls inside the clip.
		int column = (t - (set << 4)) + (mode << 1);

		int sx = wrapX + ((x - originCol) << 4);
		int sy = wrapY + ((y - originRow) << 4);
		// Buffer coordinates wrap once, which is enough because wrapX < bufferWidth and the tile
		// lies inside the cached view.
		if (sx >= bufferWidth) {
			sx -= bufferWidth;
		}
		if (sy >= bufferHeight) {
			sy -= bufferHeight;
		}
		if (set == 0) {
			drawEdges(x, y, sx, sy);
		}
		g.setClip(sx, sy, 16, 16);
		g.drawImage(MainCanvas.images[set + 34], sx - (column << 4), sy, Graphics.LEFT | Graphics.TOP);

		if (set == 0) {
			drawEdges(x, y, sx, sy);
		}
	}

	/**
	 * Paints a w by h block of tiles, starting at map (x,y), into the buffer starting at
	 * wrapX/wrapY. Callers pass blocks whose first tile is the cached origin column or row, so
	 * those offsets match.
	 */
	private void drawRegion(int x, int y, int w, int h) {

		int t;
		int set;
		int column;

		int sy = wrapY;
		int sx = wrapX;

		// Each row restarts at the wrapped buffer column wrapX; columns wrap back to 0 at
		// bufferWidth.
		final int px = sx;

		for (int j = y; j < y + h; j++) {

			for (int i = x; i < x + w; i++) {

				t = (tiles[j][i] & 0xFF);

				set = t >> 4;
				column = (t - (set << 4)) + (mode << 1);

				if (set == 0) {
					drawEdges(i, j, sx, sy);
				}

				g.setClip(sx, sy, 16, 16);
				g.drawImage(MainCanvas.images[set + 34], sx - (column << 4), sy, Graphics.LEFT | Graphics.TOP);

				if (set == 0) {
					drawEdges(i, j, sx, sy);
				}
				sx += 16;
				if (sx >= bufferWidth) {
					sx = 0;
				}

			}
			sy += 16;
			if (sy >= bufferHeight) {
				sy = 0;
			}
			sx = px;
		}

	}

	public final void setTarget(int x, int y) {
		targetX = x;

		targetY = y;

	}

	/**
	 * Example: with target x 300 and a map 320 pixels wide, cameraX = 300-64 = 236, and 236+128
	 * exceeds 320, so it clamps to 192.
	 */
	public final void updateCamera() {

		cameraX = targetX - halfViewWidth;

		cameraY = targetY - halfViewHeight;

		if (cameraX < 0) {
			cameraX = 0;
		}

		if (cameraY < 0) {
			cameraY = 0;
		}

		if (cameraX + viewWidth > pixelWidth) {
			cameraX = pixelWidth - viewWidth;
		}

		if (cameraY + viewHeight > pixelHeight) {
			cameraY = pixelHeight - viewHeight;
		}

		// Only a shift of exactly one tile per axis is applied; any other shift leaves the cache
		// as it is.
		int hShift = originCol - (cameraX >> 4);
		int vShift = originRow - (cameraY >> 4);

		if (hShift != 0 || vShift != 0) {

			// Scroll right: the new rightmost column is drawn at the old wrapX slot, which then
			// becomes the left edge as wrapX advances.
			if (hShift == -1 && (originCol + cachedCols) < mapWidth) {
				originCol++;
				drawRegion(originCol + cachedCols - 1, originRow, 1, cachedRows);
				wrapX += 16;
				// Example: 128+16=144 passes 128, so wrapX returns to 0.
				if (wrapX > (bufferWidth - 16)) {
					wrapX = 0;
				}
			} else if (hShift == 1) {
				// Scroll left: wrapX moves back first so the new left column lands in the slot just
				// freed.
				originCol--;
				wrapX -= 16;
				if (wrapX < 0) {
					wrapX += bufferWidth;
				}
				drawRegion(originCol, originRow, 1, cachedRows);
			}

			if (vShift == -1 && (originRow + cachedRows) < mapHeight) {
				originRow++;
				drawRegion(originCol, originRow + cachedRows - 1, cachedCols, 1);
				wrapY += 16;
				if (wrapY > (bufferHeight - 16)) {
					wrapY = 0;
				}
			} else if (vShift == 1) {
				originRow--;
				wrapY -= 16;
				if (wrapY < 0) {
					wrapY += bufferHeight;
				}
				drawRegion(originCol, originRow, cachedCols, 1);
			}
		}
	}

	/**
	 * Example: cameraX 40 and originCol 2 put the origin tile at screen x -8.
	 */
	public final void render(Graphics dg) {

		// Screen position of the cached top-left tile; the buffer is offset by wrapX/wrapY because
		// its origin is rotated.
		int sx = -(cameraX) + (originCol << 4);
		int sy = -cameraY + (originRow << 4);

		// The buffer wraps around, so it is drawn four times to cover the view
		dg.drawImage(buffer, sx - wrapX, sy - wrapY, Graphics.LEFT | Graphics.TOP);

		dg.drawImage(buffer, sx + (bufferWidth - wrapX), sy - wrapY, Graphics.LEFT | Graphics.TOP);

		dg.drawImage(buffer, sx - wrapX, sy + (bufferHeight - wrapY), Graphics.LEFT | Graphics.TOP);

		dg.drawImage(buffer, sx + (bufferWidth - wrapX), sy + (bufferHeight - wrapY), Graphics.LEFT | Graphics.TOP);
	}

	public final void clampView() {
		// The origin is taken from the target rather than from the camera.
		originCol = (short) ((targetX - halfViewWidth) / 16);
		originRow = (short) ((targetY - halfViewHeight) / 16);

		if (originCol < 0) {
			originCol = 0;
		}
		if (originRow < 0) {
			originRow = 0;
		}
		if ((originCol + cachedCols) > mapWidth) {
			originCol = (short) (mapWidth - cachedCols);
		}
		if ((originRow + cachedRows) > mapHeight) {
			originRow = (short) (mapHeight - cachedRows);
		}

		// Resets the wrap to the buffer's middle tile: 144/2=72 rounds down to 64, and 160/2 gives
		// 80.
		wrapX = ((bufferWidth >> 1) >> 4) << 4;
		wrapY = ((bufferHeight >> 1) >> 4) << 4;

		// Repaints all 90 cached tiles.
		drawRegion(originCol, originRow, cachedCols, cachedRows);
	}

	public final int getWalkFlags(int x, int y) {
		final int t = tiles[y][x] & 0xFF;
		final int set = t >> 4;
		final int index = t - (set << 4);
		return walkFlags[set][index];
	}

	/**
	 * For each flagged side, draws three 1px lines over the 16px tile, from c[0] two pixels in to
	 * c[2] on the edge; rx and ry are the tile's last pixel column and row.
	 */
	private void drawEdges(final int x, final int y, final int sx, final int sy) {

		// Outlines are skipped in mode 3 and above, where colors has no entry.
		if (mode < 3) {
			final int w = 16;
			final int h = 16;

			final int cs = outlines[y][x] & 0xFF;
			final int[] c = colors[mode];
			final int rx = sx + w - 1;
			final int ry = sy + h - 1;

			if (cs != 0) {

				if ((cs & 0x1) != 0) {
					g.setColor(c[0]);
					g.drawLine(sx, sy + 2, rx, sy + 2);
					g.setColor(c[1]);
					g.drawLine(sx, sy + 1, rx, sy + 1);
					g.setColor(c[2]);
					g.drawLine(sx, sy, rx, sy);
				}

				if ((cs & 0x2) != 0) {
					g.setColor(c[0]);
					g.drawLine(sx, ry - 2, rx, ry - 2);
					g.setColor(c[1]);
					g.drawLine(sx, ry - 1, rx, ry - 1);
					g.setColor(c[2]);
					g.drawLine(sx, ry, rx, ry);
				}
				if ((cs & 0x4) != 0) {
					g.setColor(c[0]);
					g.drawLine(sx + 2, sy, sx + 2, ry);
					g.setColor(c[1]);
					g.drawLine(sx + 1, sy, sx + 1, ry);
					g.setColor(c[2]);
					g.drawLine(sx, sy, sx, ry);
				}

				if ((cs & 0x8) != 0) {
					g.setColor(c[0]);
					g.drawLine(rx - 2, sy, rx - 2, ry);
					g.setColor(c[1]);
					g.drawLine(rx - 1, sy, rx - 1, ry);
					g.setColor(c[2]);
					g.drawLine(rx, sy, rx, ry);
				}

			}

		}

	}

	/**
	 * Clears the outline on (tx,ty) and redraws it. It then gives each in-map neighbour without
	 * flag 2 the outline bit that faces (tx,ty), and redraws that neighbour.
	 */
	public final void revealFrom(int tx, int ty) {

		int flags;
		if (outlines[ty][tx] != 0) {
			outlines[ty][tx] = 0;
			drawTile(tx, ty);
		}
		if ((tx - 1) >= 0) {
			flags = getWalkFlags(tx - 1, ty);
			if (flags != 2) {
				outlines[ty][tx - 1] |= 8;
				drawTile(tx - 1, ty);
			}
		}
		if ((tx + 1) < mapWidth) {
			flags = getWalkFlags(tx + 1, ty);
			if (flags != 2) {
				outlines[ty][tx + 1] |= 4;
				drawTile(tx + 1, ty);
			}
		}
		if ((ty - 1) >= 0) {
			flags = getWalkFlags(tx, ty - 1);
			if (flags != 2) {
				outlines[ty - 1][tx] |= 2;
				drawTile(tx, ty - 1);
			}
		}
		if ((ty + 1) < mapHeight) {
			flags = getWalkFlags(tx, ty + 1);
			if (flags != 2) {
				outlines[ty + 1][tx] |= 1;
				drawTile(tx, ty + 1);
			}
		}
	}
}
