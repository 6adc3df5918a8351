/*
 * Moves small creatures over a 16-pixel tile grid, one 4-pixel step per updateAll, so a critter
 * crosses a tile in four updates. Only when centred on a tile does it choose a new step, by random
 * wandering in chooseMove or a greedy step toward a target in moveToward. After moving, updateAll
 * checks the tile under it, the terrain walk flags and an overlap with the player, and marks it
 * dead; dead critters are dropped on the following updateAll. drawAll draws each one centred on
 * its pixel position minus a view offset.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Critters live in one shared list and share one game screen and terrain set through setWorld,
 * which must run before any update or move.
 */
public final class Critter {
	private static Vector instances = new Vector();

	private static GameScreen game;
	private static TileMap terrain;

	private boolean alive = true;

	/**
	 * Pixel step per update: 0 or ±4, with at most one axis non-zero after any move choice.
	 */
	private byte deltaX;
	private byte deltaY;
	/**
	 * Assigned through byte casts, which is why chooseMove reads them back with & 0xFF to get
	 * 0..255.
	 */
	private int tileX;
	private int tileY;
	private int pixelX;
	private int pixelY;

	/**
	 * Every critter uses image 26, whose size also sets the hit box in updateAll.
	 */
	private Image image = MainCanvas.images[26];

	private Critter() {
	}

	/**
	 * Called only when centred. A cell is open if its walk flag is 2 and its game tile is -1. Each
	 * chosen move applies its first 4-pixel step at once, taking the critter off-centre so
	 * updateAll carries on the motion.
	 */
	private void chooseMove() {
		int tx = tileX & 0xFF;
		int ty = tileY & 0xFF;
		int newX = tx;
		int newY = ty;

		if (deltaX < 0)
			newX--;
		else if (deltaX > 0)
			newX++;
		if (deltaY < 0)
			newY--;
		else if (deltaY > 0)
			newY++;

		// 75% chance to keep moving in the current direction
		if (terrain.getWalkFlags(newX, newY) == 2 && GameScreen.randomInt(0, 100) < 75) {
			if (game.tiles[newX][newY] == -1) {
				pixelX += deltaX;
				pixelY += deltaY;
				tileX = (byte) newX;
				tileY = (byte) newY;
				return;
			}
		} else if (deltaX == 0) {
			// Moving vertically: try turning left or right
			int leftFlags = terrain.getWalkFlags((tx - 1), ty);
			int rightFlags = terrain.getWalkFlags((tx + 1), ty);
			byte leftTile = game.tiles[(tx - 1)][ty];
			byte rightTile = game.tiles[(tx + 1)][ty];

			if (leftFlags == 2 && rightFlags == 2 && leftTile == -1
					&& rightTile == -1) {
				boolean chooseLeft = GameScreen.randomBoolean();
				deltaX = (byte) (chooseLeft ? -4 : 4);
				deltaY = 0;
				pixelX += deltaX;
				pixelY += deltaY;
				tileX = (byte) (chooseLeft ? (tx - 1) : (tx + 1));
				tileY = (byte) ty;
				return;
			} else if (leftFlags == 2 && leftTile == -1) {
				deltaX = -4;
				deltaY = 0;
				pixelX += deltaX;
				pixelY += deltaY;
				tileX = (byte) (tx - 1);
				tileY = (byte) ty;
				return;
			} else if (rightFlags == 2 && rightTile == -1) {
				deltaX = 4;
				deltaY = 0;
				pixelX += deltaX;
				pixelY += deltaY;
				tileX = (byte) (tx + 1);
				tileY = (byte) ty;
				return;
			} else {
				deltaX = 0;
				deltaY = (byte) -deltaY;
				newX = tx;
				newY = ty;
				if (deltaY < 0)
					newY--;
				else if (deltaY > 0)
					newY++;
				int flags = terrain.getWalkFlags(newX, newY);
				byte dest = game.tiles[newX][newY];
				if (flags == 2 && dest == -1) {
					pixelX += deltaX;
					pixelY += deltaY;
					tileX = (byte) newX;
					tileY = (byte) newY;
					return;
				} else {
					deltaX = 0;
					deltaY = 0;
					return;
				}
			}
		} else if (deltaY == 0) {
			// Moving horizontally: try turning up or down
			int upFlags = terrain.getWalkFlags(tx, (ty - 1));
			int downFlags = terrain.getWalkFlags(tx, (ty + 1));
			byte upTile = game.tiles[tx][(ty - 1)];
			byte downTile = game.tiles[tx][(ty + 1)];

			if (upFlags == 2 && downFlags == 2 && upTile == -1 && downTile == -1) {
				boolean chooseUp = GameScreen.randomBoolean();
				deltaX = 0;
				deltaY = (byte) (chooseUp ? -4 : 4);
				pixelX += deltaX;
				pixelY += deltaY;
				tileX = (byte) tx;
				tileY = (byte) (chooseUp ? (ty - 1) : (ty + 1));
				return;
			} else if (upFlags == 2 && upTile == -1) {
				deltaX = 0;
				deltaY = -4;
				pixelX += deltaX;
				pixelY += deltaY;
				tileX = (byte) tx;
				tileY = (byte) (ty - 1);
				return;
			} else if (downFlags == 2 && downTile == -1) {
				deltaX = 0;
				deltaY = 4;
				pixelX += deltaX;
				pixelY += deltaY;
				tileX = (byte) tx;
				tileY = (byte) (ty + 1);
				return;
			} else {
				deltaX = (byte) -deltaX;
				deltaY = 0;
				newX = tx;
				newY = ty;
				if (deltaX < 0)
					newX--;
				else if (deltaX > 0)
					newX++;
				int flags = terrain.getWalkFlags(newX, newY);
				byte dest = game.tiles[newX][newY];
				if (flags == 2 && dest == -1) {
					pixelX += deltaX;
					pixelY += deltaY;
					tileX = (byte) newX;
					tileY = (byte) newY;
					return;
				} else {
					deltaX = 0;
					deltaY = 0;
				}
			}
		}
	}

	/**
	 * With 75% chance steps along the axis with the larger tile distance, ties chosen at random;
	 * for example 3 tiles right and 1 up gives deltaX 4, and a target on the current tile gives +4
	 * on a random axis. A blocked step, or the other 25%, falls back to chooseMove.
	 */
	private void moveToward(int targetTX, int targetTY) {
		if (GameScreen.randomInt(0, 100) < 75) {
			int tx = tileX & 0xFF;
			int ty = tileY & 0xFF;
			int dX = targetTX - tileX;
			int dY = targetTY - tileY;
			int mX = dX;
			int mY = dY;
			if (dX < 0)
				mX = -dX;
			if (dY < 0)
				mY = -dY;

			deltaX = 0;
			deltaY = 0;

			if (mX > mY) {
				deltaX = (byte) (dX < 0 ? -4 : 4);
			} else if (mY > mX) {
				deltaY = (byte) (dY < 0 ? -4 : 4);
			} else if (GameScreen.randomBoolean()) {
				deltaX = (byte) (dX < 0 ? -4 : 4);
			} else {
				deltaY = (byte) (dY < 0 ? -4 : 4);
			}

			if (deltaX < 0)
				tx--;
			else if (deltaX > 0)
				tx++;
			if (deltaY < 0)
				ty--;
			else if (deltaY > 0)
				ty++;

			int flags = terrain.getWalkFlags(tx, ty);
			byte dest = game.tiles[tx][ty];

			// Target cell must be empty or hold an unrevealed tile of type 2..6
			boolean accessibleCell = false;
			if (dest == -1) {
				accessibleCell = true;
			} else if (dest >= 2 && dest <= 6 && !game.revealed[tx][ty]) {
				accessibleCell = true;
			}

			boolean flagsBlock = false;
			// Flag 3 always blocks; in mode 3 any flag except 3 may be entered, below it
			// only flag 2.
			if (flags == 3) {
				flagsBlock = true;
			}
			if (terrain.mode != 3 && flags != 2) {
				flagsBlock = true;
			}

			if (!flagsBlock && accessibleCell) {
				pixelX += deltaX;
				pixelY += deltaY;
				tileX = (byte) tx;
				tileY = (byte) ty;
			} else {
				chooseMove();
			}
		} else {
			chooseMove();
		}
	}

	public static void spawn(int col, int row) {
		spawnWithDirection(col, row, 1);
	}

	/**
	 * Direction 1 is up, 2 down, 4 left, 8 right; any other value leaves the critter still. The
	 * pixel position is the tile centre, e.g. column 3 gives x 56.
	 */
	public static void spawnWithDirection(int col, int row, int direction) {
		Critter c = new Critter();
		c.tileX = (byte) col;
		c.tileY = (byte) row;
		c.pixelX = (col << 4) + 8;
		c.pixelY = (row << 4) + 8;
		c.deltaX = 0;
		c.deltaY = 0;
		switch (direction) {
			case 1:
				c.deltaY = -4;
				break;
			case 2:
				c.deltaY = 4;
				break;
			case 4:
				c.deltaX = -4;
				break;
			case 8:
				c.deltaX = 4;
				break;
		}
		instances.addElement(c);
	}

	public static void updateAll(int mode, int targetX, int targetY) {
		int i = instances.size();
		// Walking backwards lets removeElementAt drop dead critters without skipping the next
		// element.
		while (--i >= 0) {
			Critter c = (Critter) instances.elementAt(i);
			if (!c.alive) {
				instances.removeElementAt(i);
				continue;
			}

			// Tile coordinates are re-derived from the pixel centre before the tile and collision
			// checks below.
			c.tileX = (byte) (c.pixelX >> 4);
			c.tileY = (byte) (c.pixelY >> 4);
			int offX;
			int offY;

			// Modes below 3: wander; in mode 1 head for a target within two tiles
			if (mode < 3) {
				// Zero on both axes only when exactly on a tile centre; modes above 3 skip
				// movement but still run the death checks.
				offX = (c.pixelX - 8) % 16;
				offY = (c.pixelY - 8) % 16;

				if (mode == 1) {
					if ((offX == 0) && (offY == 0)) {
						int dX = targetX - c.tileX;
						int dY = targetY - c.tileY;

						// The target is pursued only inside a 5x5 tile box around the critter;
						// further away it wanders.
						if ((dX >= -2) && (dX <= 2) && (dY >= -2)
								&& (dY <= 2))
							c.moveToward(targetX, targetY);
						else
							c.chooseMove();
					} else {
						c.pixelX += c.deltaX;
						c.pixelY += c.deltaY;
					}
				} else if ((offX == 0) && (offY == 0)) {
					c.chooseMove();
				} else {
					c.pixelX += c.deltaX;
					c.pixelY += c.deltaY;
				}
			}
			// Mode 3: head for the target whenever centred on a tile
			else if (mode == 3) {
				offX = (c.pixelX - 8) % 16;
				offY = (c.pixelY - 8) % 16;

				if ((offX == 0) && (offY == 0)) {
					c.moveToward(targetX, targetY);
				} else {
					c.pixelX += c.deltaX;
					c.pixelY += c.deltaY;
				}
			}

			byte t = game.tiles[c.tileX][c.tileY];

			// A revealed tile of value 14 or less other than -1 kills the critter; the next
			// condition is its exact negation, so exactly one of the two checks runs.
			if ((t != -1) && (t <= 14) && game.revealed[c.tileX][c.tileY]) {
				c.alive = false;
			}

			if ((t == -1) || (t > 14) || !game.revealed[c.tileX][c.tileY]) {
				int flags = terrain.getWalkFlags(c.tileX, c.tileY);

				// Terrain flag 3 always kills, and flag 1 kills below mode 3.
				if ((flags == 3) ||
						((flags == 1) &&
								(terrain.mode < 3))) {
					c.alive = false;
				}

				// Collision detection
				int lx = c.pixelX - (c.image.getWidth() / 2);
				int ly = c.pixelY - (c.image.getHeight() / 2);
				int w = c.image.getWidth();
				int h = c.image.getHeight();
				int pX = (game.playerX - 6);
				int pY = (game.playerY - 6);
				// Per axis, the critter box of the image's width or height must overlap an
				// 11-pixel span starting 6 pixels before the player's position; for example lx -
				// pX = -3 with width 8 overlaps.
				boolean hit = (((lx - pX <= 0) && ((lx - pX) + w > 0)) ||
						((lx - pX > 0) && ((lx - pX) - 11 < 0))) &&
						(((ly - pY <= 0) && ((ly - pY) + h > 0)) ||
						((ly - pY > 0) && ((ly - pY) - 11 < 0)));

				if (hit) {
					// In mode 1 touching the player removes the critter without costing a life.
					if (mode != 1) {
						game.loseLife();
					}
					c.alive = false;
				}
			}
		}
	}

	public static void drawAll(Graphics g, int offsetX, int offsetY) {
		for (int i = instances.size() - 1; i >= 0; i--) {
			Critter c = (Critter) instances.elementAt(i);
			g.drawImage(c.image, (c.pixelX - (c.image.getWidth() / 2)) - offsetX,
					(c.pixelY - (c.image.getHeight() / 2)) - offsetY, Graphics.TOP | Graphics.LEFT);
		}
	}

	public static void setWorld(GameScreen game, TileMap terrain) {
		Critter.game = game;
		Critter.terrain = terrain;
	}

	public static void clearAll() {
		instances.removeAllElements();
	}

	/**
	 * Counts dead critters still awaiting removal by the next updateAll.
	 */
	public static boolean hasCapacity(int max) {
		return instances.size() < max;
	}

	public static void reset() {
		instances.removeAllElements();
	}
}
