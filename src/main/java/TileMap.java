import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TileMap {

	private static Graphics g;
	public static Image buffer;

	private static int bufX;
	private static int bufY;

	private static byte vtx;
	private static byte vty;
	private static short stx;
	private static short sty;

	private static int bsx;
	private static int bsy;

	private int tx;
	private int ty;

	private static int sjx;
	private static int sjy;

	private static int swv;
	private static int swh;

	public int cameraX;
	public int cameraY;

	public short mapWidth;
	public short mapHeight;

	private short pw;
	private short ph;

	private byte tle[][];

	public short markerX[];
	public short markerY[];

	public byte fillTile;

	public byte detailLevel;

	/**
	 * Walk flags indexed [tile >> 4][tile & 15]; getWalkFlags treats 2 as the value whose
	 * neighbours get outlines.
	 */
	private static final byte[][] cb = {
		{ 0, 2, 0, 2, 0, 2, 0, 2, 0, 0 },
		{ 1, 3, 1, 3, 1, 3, 3, 1 } };

	// Bit flags per tile: 1 top, 2 bottom, 4 left, 8 right edge
	private byte outlines[][];

	private static final int[][] colors = {
		{ 0x1A5597, 0x42ADCB, 0x69D4F8 },
		{ 0x1A8E27, 0x5FCB42, 0x83F869 },
		{ 0x8E1B34, 0xCB427D, 0xF869A2 } };

	/**
	 * Buffer is 144x160, one 16px tile wider and taller than the 128x140 view, so 9x10 tiles are
	 * cached; it is rebuilt only when missing or resized.
	 */
	public static void createBuffer(int scale, int tileSet) {
		swv = 128;
		swh = 140;
		if (buffer == null || 144 != bufX || 160 != bufY) {

			bufX = 144;
			bufY = 160;
			vtx = (byte) (bufX / 16);
			vty = (byte) (bufY / 16);
			buffer = Image.createImage(bufX, bufY);
			g = buffer.getGraphics();
		}
		sjx = swv >> 1;

		sjy = swh >> 1;
	}

	public TileMap(int lId) {
		DataInputStream is = null;
		try {

			is = new DataInputStream(getClass().getResourceAsStream("/b"));

			for (int i = 0; i < lId; i++) {
				// Each level record starts with an unsigned short length, so earlier levels are
				// skipped whole before this one's 2-byte prefix.
				is.skipBytes(is.readUnsignedShort());
			}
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

	private void loadMap(DataInputStream is) {
		try {

			mapWidth = is.readShort();
			mapHeight = is.readShort();
			// Rows are indexed [y][x]; each row is read as mapWidth raw bytes.
			tle = new byte[mapHeight][mapWidth];

			for (int i = 0; i < mapHeight; i++) {
				is.readFully(tle[i]);
			}
			outlines = new byte[mapHeight][mapWidth];

			// Pixel size of the map, 16 px per tile: a 40-tile-wide map is 640 px.
			pw = (short) (mapWidth << 4);
			ph = (short) (mapHeight << 4);

			int c = is.readUnsignedByte();
			markerX = new short[c];
			markerY = new short[c];
			for (int i = 0; i < c; i++) {
				// Marker positions are stored in tiles and kept in pixels, e.g. tile 5 becomes 80.
				markerX[i] = (short) (is.readUnsignedByte() << 4);
				markerY[i] = (short) (is.readUnsignedByte() << 4);
			}
			GameScreen.instance.loadMap(is, mapWidth, mapHeight);
		} catch (Exception e) {
		}

		// Outlines are marked on the neighbours of each flag-2 tile; the neighbour indices have no
		// bounds checks, so flag-2 tiles on the map border throw here.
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

	public final void setDetailLevel(int level) {
		detailLevel = (byte) level;
		clampView();
	}

	public final int getTile(int x, int y) {
		return tle[y][x] & 0xFF;
	}

	public final void setTile(int x, int y) {
		tle[y][x] = fillTile;
		if (x >= stx && x < stx + vtx && y >= sty && y < sty + vty) {
			drawTile(x, y);
		}
	}

	private void drawTile(int x, int y) {
		// High nibble picks the tileset image (images[34 + o]); low nibble plus twice the detail
		// level picks the 16px column within it.
		int t = (tle[y][x] & 0xFF);
		int o = t >> 4;
		int tid = (t - (o << 4)) + (detailLevel << 1);

		int sx = bsx + ((x - stx) << 4);
		int sy = bsy + ((y - sty) << 4);
		// Buffer coordinates wrap once, which is enough because bsx < bufX and the tile lies
		// inside the cached view.
		if (sx >= bufX) {
			sx -= bufX;
		}
		if (sy >= bufY) {
			sy -= bufY;
		}
		// Edges are drawn both before and after the tile so they show whatever the tile image
		// covers.
		if (o == 0) {
			drawEdges(x, y, sx, sy);
		}
		g.setClip(sx, sy, 16, 16);
		g.drawImage(MainCanvas.images[o + 34], sx - (tid << 4), sy, Graphics.LEFT | Graphics.TOP);

		if (o == 0) {
			drawEdges(x, y, sx, sy);
		}
	}

	private void drawRegion(int x, int y, int w, int h) {

		int t;
		int o;
		int tid;

		int sy = bsy;
		int sx = bsx;

		// Each row restarts at the wrapped buffer column bsx; columns wrap back to 0 at bufX.
		final int px = sx;

		for (int j = y; j < y + h; j++) {

			for (int i = x; i < x + w; i++) {

				t = (tle[j][i] & 0xFF);

				o = t >> 4;
				tid = (t - (o << 4)) + (detailLevel << 1);

				if (o == 0) {
					drawEdges(i, j, sx, sy);
				}

				g.setClip(sx, sy, 16, 16);
				g.drawImage(MainCanvas.images[o + 34], sx - (tid << 4), sy, Graphics.LEFT | Graphics.TOP);

				if (o == 0) {
					drawEdges(i, j, sx, sy);
				}
				sx += 16;
				if (sx >= bufX) {
					sx = 0;
				}

			}
			sy += 16;
			if (sy >= bufY) {
				sy = 0;
			}
			sx = px;
		}

	}

	public final void setTarget(int sx, int sy) {
		tx = sx;

		ty = sy;

	}

	public final void updateCamera() {

		cameraX = tx - sjx;

		cameraY = ty - sjy;

		if (cameraX < 0) {
			cameraX = 0;
		}

		if (cameraY < 0) {
			cameraY = 0;
		}

		if (cameraX + swv > pw) {
			cameraX = pw - swv;
		}

		if (cameraY + swh > ph) {
			cameraY = ph - swh;
		}

		// Tile scroll since the last update; only a one-tile step per axis is handled, so larger
		// jumps need clampView to redraw everything.
		int hShift = stx - (cameraX >> 4);
		int vShift = sty - (cameraY >> 4);

		if (hShift != 0 || vShift != 0) {

			final int hi = hShift;
			final int vi = vShift;

			// Scroll right: the new rightmost column is drawn at the old bsx slot, which then
			// becomes the left edge as bsx advances.
			if (hi == -1 && (stx + vtx) < mapWidth) {
				stx++;
				drawRegion(stx + vtx - 1, sty, 1, vty);
				bsx += 16;
				if (bsx > (bufX - 16)) {
					bsx = 0;
				}
			} else if (hi == 1) {
				// Scroll left: bsx moves back first so the new left column lands in the slot just
				// freed.
				stx--;
				bsx -= 16;
				if (bsx < 0) {
					bsx += bufX;
				}
				drawRegion(stx, sty, 1, vty);
			}

			if (vi == -1 && (sty + vty) < mapHeight) {
				sty++;
				drawRegion(stx, sty + vty - 1, vtx, 1);
				bsy += 16;
				if (bsy > (bufY - 16)) {
					bsy = 0;
				}
			} else if (vi == 1) {
				sty--;
				bsy -= 16;
				if (bsy < 0) {
					bsy += bufY;
				}
				drawRegion(stx, sty, vtx, 1);
			}
		}
	}

	public final void render(Graphics dg) {

		// Screen position of the cached top-left tile; the buffer is offset by bsx/bsy because its
		// origin is rotated.
		int sx = -(cameraX) + (stx << 4);
		int sy = -cameraY + (sty << 4);

		// The buffer wraps around, so it is drawn four times to cover the view
		dg.drawImage(buffer, sx - bsx, sy - bsy, Graphics.LEFT | Graphics.TOP);

		dg.drawImage(buffer, sx + (bufX - bsx), sy - bsy, Graphics.LEFT | Graphics.TOP);

		dg.drawImage(buffer, sx - bsx, sy + (bufY - bsy), Graphics.LEFT | Graphics.TOP);

		dg.drawImage(buffer, sx + (bufX - bsx), sy + (bufY - bsy), Graphics.LEFT | Graphics.TOP);
	}

	public final void clampView() {
		// Recomputes the cached origin from the target and repaints the whole buffer, resetting
		// the wrap offset to 64,80 px.
		stx = (short) ((tx - sjx) / 16);
		sty = (short) ((ty - sjy) / 16);

		if (stx < 0) {
			stx = 0;
		}
		if (sty < 0) {
			sty = 0;
		}
		if ((stx + vtx) > mapWidth) {
			stx = (short) (mapWidth - vtx);
		}
		if ((sty + vty) > mapHeight) {
			sty = (short) (mapHeight - vty);
		}

		bsx = ((bufX >> 1) >> 4) << 4;
		bsy = ((bufY >> 1) >> 4) << 4;

		drawRegion(stx, sty, vtx, vty);
	}

	public final int getWalkFlags(int x, int y) {
		final int t = tle[y][x] & 0xFF;
		final int o = t >> 4;
		final int tid = t - (o << 4);
		return cb[o][tid];
	}

	private void drawEdges(final int x, final int y, final int sx, final int sy) {

		// Outlines are skipped at detail level 3 and above, where colors has no entry.
		if (detailLevel < 3) {
			final int w = 16;
			final int h = 16;

			final int cs = outlines[y][x] & 0xFF;
			final int[] c = colors[detailLevel];
			final int rx = sx + w - 1;
			final int ry = sy + h - 1;

			if (cs != 0) {

				// Three lines from darkest inside to brightest at the tile edge.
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
	 * Clears this tile's outline and marks the sides of non-flag-2 neighbours that face it,
	 * redrawing each changed tile.
	 */
	public final void revealFrom(int tx, int ty) {

		int o;
		if (outlines[ty][tx] != 0) {
			outlines[ty][tx] = 0;
			drawTile(tx, ty);
		}
		if ((tx - 1) >= 0) {
			o = getWalkFlags(tx - 1, ty);
			if (o != 2) {
				outlines[ty][tx - 1] |= 8;
				drawTile(tx - 1, ty);
			}
		}
		if ((tx + 1) < mapWidth) {
			o = getWalkFlags(tx + 1, ty);
			if (o != 2) {
				outlines[ty][tx + 1] |= 4;
				drawTile(tx + 1, ty);
			}
		}
		if ((ty - 1) >= 0) {
			o = getWalkFlags(tx, ty - 1);
			if (o != 2) {
				outlines[ty - 1][tx] |= 2;
				drawTile(tx, ty - 1);
			}
		}
		if ((ty + 1) < mapHeight) {
			o = getWalkFlags(tx, ty + 1);
			if (o != 2) {
				outlines[ty + 1][tx] |= 1;
				drawTile(tx, ty + 1);
			}
		}
	}
}
