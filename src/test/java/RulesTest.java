/*
 * Checks single rules of play on level 2 against one shared GameScreen. The class setup reaches
 * play, pauses, sets ghostInterval to 0 and empties every tile except type 13. Each test then
 * edits fields by reflection while paused, resumes, and waits on the game's own counters. Later
 * tests depend on earlier ones: b continues the run that a left going up column 1, and tests leave
 * lives, mode or shield as they set them, so the name order fixed on the class matters.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The rules of play on level 2 (modes blue and red), reached with continue. Each case pauses the
 * game, clears the map of items, puts the runner and the items it needs in the left column (or the
 * right one for the beam), and lets the game run.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class RulesTest {
	static GameScreen game;

	@BeforeClass
	public static void start() throws Exception {
		// The record unlocks level 2 and holds no scores, so the first left soft key on the main
		// menu continues into level 2's briefing, state 1.
		Phone.start(Phone.save(0, true, 1));
		Phone.answerSoundPrompt(Phone.RIGHT_SOFT);
		Phone.press(Phone.LEFT_SOFT);
		Phone.waitUntil("level 2's briefing", () -> Phone.screenState() == 7 && GameScreen.instance != null
				&& Phone.state() == 1);
		game = GameScreen.instance;
		Phone.press(Phone.LEFT_SOFT);
		Phone.waitUntil("the help dialogs", () -> Phone.get(game, "dialogs") != null);
		Phone.press(Phone.RIGHT_SOFT);
		Phone.waitUntil("play", () -> game.isPlaying());
		pause();
		Phone.set(game, "ghostInterval", 0);
		// Every tile but type 13 becomes -1, the value a collected item leaves, so each case
		// starts on an empty map and places only what it tests.
		for (int x = 0; x < game.tiles.length; x++) {
			for (int y = 0; y < game.tiles[x].length; y++) {
				if (game.tiles[x][y] != 13) {
					game.tiles[x][y] = -1;
				}
			}
		}
		Critter.reset();
	}

	static int value(String name) {
		return ((Number) Phone.get(game, name)).intValue();
	}

	static void pause() throws Exception {
		Phone.press(Phone.LEFT_SOFT);
		Phone.waitUntil("the pause menu", () -> Phone.screen() != null && Phone.screen().commandId == 5);
	}

	static void resume() throws Exception {
		Phone.press(Phone.LEFT_SOFT);
		Phone.waitUntil("play", () -> Phone.screen() == null && Phone.screenState() == 7);
	}

	/** Puts the paused runner at the centre of a tile, heading 0 up, 1 left, 2 down, 3 right. */
	static void runFrom(int x, int y, int heading) {
		// Positions are tile centres in pixels: tile 8 gives 8 * 16 + 8 = 136.
		game.playerX = x * 16 + 8;
		game.playerY = y * 16 + 8;
		Phone.set(game, "heading", heading);
		Phone.set(game, "moveOffset", 0);
		Phone.set(game, "stallTicks", (byte) 0);
		Phone.set(game, "cooldown", (byte) -1);
		TileMap map = Phone.get(game, "map");
		map.setTarget(game.playerX, game.playerY);
		map.clampView();
	}

	/** Puts an item on the map, shown as setMode shows it: coloured items only in their mode. */
	static void put(int x, int y, int type) {
		game.tiles[x][y] = (byte) type;
		int[] modeTypes = {2, 3, 4, 6};
		// modeTypes maps each mode to its item type, so in mode 0 only type 2 shows. A type 4 put
		// there stays hidden unless power is active, while types 1, 5 and any above 6 always show.
		game.revealed[x][y] = type > 6 || type == 1 || type == 5
				|| modeTypes[value("mode")] == type || (Boolean) Phone.get(game, "powerActive");
	}

	static void untilTile(int y) throws Exception {
		Phone.waitUntil("the runner reaches row " + y, () -> game.playerY / 16 == y, 10000);
	}

	@Test
	public void a_itemsAreCollectedInTheirOwnModeOrUnderPower() throws Exception {
		runFrom(1, 8, 0);
		put(1, 7, 4);
		put(1, 6, 2);
		put(1, 5, 7);
		put(1, 3, 4);
		resume();
		// The red item at row 7 is passed in blue mode and stays. By row 4 the runner has crossed
		// both the blue item and the type 7 at row 5, and power is on.
		untilTile(6);
		assertEquals("red stays in blue mode", 4, game.tiles[1][7]);
		assertEquals(0, value("secondaryCollected"));
		untilTile(4);
		assertEquals("blue is collected", -1, game.tiles[1][6]);
		assertEquals(1, value("primaryCollected"));
		assertTrue((Boolean) Phone.get(game, "powerActive"));
		untilTile(2);
		assertEquals("power collects red too", -1, game.tiles[1][3]);
		assertEquals(1, value("secondaryCollected"));
	}

	@Test
	public void b_aWallStallsTheRunnerAndCostsALifeOnTheThirdTickThenTheHitCoolsDown() throws Exception {
		// No repositioning here: the runner from the previous case keeps running up column 1 and
		// stalls at row 1, and the stall costs a life.
		Phone.waitUntil("the first hit", () -> value("lives") == 2, 10000);
		int first = value("tick");
		assertEquals("stalled at the wall", 1 * 16 + 8, game.playerY);
		Phone.waitUntil("the second hit", () -> value("lives") == 1, 10000);
		assertTrue(value("tick") - first > 20);
		pause();
	}

	@Test
	public void c_aSpikeAheadCostsALifeAndStopsTheRunner() throws Exception {
		runFrom(1, 8, 0);
		Phone.set(game, "lives", (short) 3);
		put(1, 5, 14);
		resume();
		Phone.waitUntil("the hit", () -> value("lives") == 2, 10000);
		Thread.sleep(300);
		assertEquals(6 * 16 + 8, game.playerY);
		assertEquals(14, game.tiles[1][5]);
		pause();
	}

	@Test
	public void d_lifePickupsRestoreLivesUpToThree() throws Exception {
		runFrom(1, 8, 0);
		Phone.set(game, "lives", (short) 1);
		// Three pickups starting from 1 life: lives reach 2 after row 7 and 3 after row 5. At row
		// 3 the pickup is still taken, though lives stay at 3.
		put(1, 7, 1);
		put(1, 5, 1);
		put(1, 3, 1);
		resume();
		untilTile(6);
		assertEquals(2, value("lives"));
		untilTile(2);
		assertEquals(3, value("lives"));
		assertEquals(-1, game.tiles[1][3]);
		pause();
	}

	@Test
	public void e_freezeAddsFiveSecondsAndABombClearsTheCrittersWithAWhiteFlash() throws Exception {
		runFrom(1, 8, 0);
		int seconds = value("elapsedSeconds");
		put(1, 7, 8);
		put(1, 4, 9);
		// Both critters are placed off the runner's column, so the bomb, not a touch, is what
		// removes them.
		Critter.spawnWithDirection(5, 8, 0);
		Critter.spawnWithDirection(9, 8, 0);
		resume();
		Phone.waitUntil("the bomb", () -> game.tiles[1][4] == -1, 10000);
		assertEquals(seconds + 5, value("elapsedSeconds"));
		assertEquals(0, ((Vector<?>) Phone.get(Critter.class, "instances")).size());
		assertTrue((Boolean) Phone.get(game, "flashActive"));
		assertFalse("white, not the hit's red", (Boolean) Phone.get(game, "flashDanger"));
		pause();
	}

	@Test
	public void f_touchingACritterCostsALifeAndRemovesIt() throws Exception {
		runFrom(1, 8, 0);
		Phone.set(game, "lives", (short) 3);
		Critter.spawnWithDirection(1, 6, 0);
		resume();
		Phone.waitUntil("the touch", () -> ((Vector<?>) Phone.get(Critter.class, "instances")).isEmpty(), 10000);
		assertEquals(2, value("lives"));
		pause();
	}

	@Test
	public void g_aBeamSwitchesByTheTimingTableAndHurtsOnlyWhenOn() throws Exception {
		// These arrays are the game's own, so writes to index 0, the first beam, reach the game
		// directly.
		boolean[] on = Phone.get(game, "beamOn");
		int[] toggle = Phone.get(game, "toggleTick");
		on[0] = false;
		toggle[0] = value("tick");
		runFrom(12, 1, 0);
		resume();
		Phone.waitUntil("the beam switches on", () -> on[0]);
		int offAt = toggle[0];
		Phone.waitUntil("the beam switches off", () -> !on[0], 10000);
		assertEquals("off for the table's 40 ticks, then on again", offAt + 40, toggle[0]);
		pause();
		runFrom(12, 2, 2);
		Phone.set(game, "lives", (short) 3);
		// With the toggle tick 1000 ticks ahead, the beam stays off while the runner goes down
		// column 12 from row 2 to row 7; the next crossing repeats this with the beam forced on.
		toggle[0] = value("tick") + 1000;
		resume();
		untilTile(7);
		assertEquals("crossed while off", 3, value("lives"));
		pause();
		runFrom(12, 2, 2);
		on[0] = true;
		resume();
		untilTile(7);
		assertEquals("hit while on", 2, value("lives"));
		pause();
		on[0] = false;
	}

	@Test
	public void h_aBlockStallsBlueAndBreaksInRed() throws Exception {
		runFrom(1, 8, 0);
		Phone.set(game, "lives", (short) 3);
		put(1, 5, 12);
		resume();
		Phone.waitUntil("the stall's hit", () -> value("lives") == 2, 10000);
		// In blue mode the block at row 5 stalls the runner at the centre of row 6, 104, and the
		// stall costs a life.
		assertEquals("stalled before the block", 6 * 16 + 8, game.playerY);
		assertEquals(12, game.tiles[1][5]);
		// FIRE switches to mode 2, red, in which the block breaks and the runner goes on up.
		Phone.press(Phone.FIRE);
		Phone.waitUntil("red mode breaks the block", () -> game.tiles[1][5] == -1, 5000);
		assertEquals(2, value("mode"));
		untilTile(3);
		pause();
	}

	@Test
	public void i_aShieldKeepsLivesThroughHits() throws Exception {
		runFrom(1, 8, 0);
		int lives = value("lives");
		put(1, 6, 10);
		resume();
		Phone.waitUntil("the shield", () -> (Boolean) Phone.get(game, "shieldActive"), 10000);
		untilTile(1);
		Thread.sleep(2000);
		assertEquals("stalled at the wall without harm", lives, value("lives"));
		pause();
	}

	@Test
	public void j_crittersSpawnFromTheSpawnPointAtTheLevelsInterval() throws Exception {
		// Heading 1 points the runner left from column 1. shieldEndTick, 1000 ticks ahead, keeps
		// any stall harmless while the test waits for the spawn.
		runFrom(1, 8, 1);
		Phone.set(game, "shieldEndTick", value("tick") + 1000);
		// Type 16 marks the spawn tile, matching the one-element spawnX and spawnY arrays. With
		// the interval at 80 and the last spawn at the current tick, the first critter takes more
		// than 80 ticks to appear.
		put(7, 1, 16);
		Phone.set(game, "spawnX", new int[] {7});
		Phone.set(game, "spawnY", new int[] {1});
		Phone.set(game, "ghostInterval", 80);
		Phone.set(game, "lastGhostSpawn", value("tick"));
		int start = value("tick");
		resume();
		Phone.waitUntil("a critter", () -> !((Vector<?>) Phone.get(Critter.class, "instances")).isEmpty(), 10000);
		assertTrue(value("tick") - start > 80);
		pause();
	}

	@Test
	public void k_withNoLivesLeftAHitEndsTheGameAndTheRightSoftKeyLeavesForTheMenus() throws Exception {
		// From row 2 heading up, the runner stalls at row 1 with no shield and 0 lives, so the hit
		// ends the game with state 5 and outcome 1.
		runFrom(1, 2, 0);
		Phone.set(game, "shieldActive", false);
		Phone.set(game, "lives", (short) 0);
		resume();
		Phone.waitUntil("the game over", () -> value("state") == 5 && value("outcome") == 1, 10000);
		Phone.press(Phone.RIGHT_SOFT);
		Phone.waitUntil("the menus", () -> Phone.screenState() == 6 && Phone.get(Phone.canvas(), "engine") == null);
	}
}
