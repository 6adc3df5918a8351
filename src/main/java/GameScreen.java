/*
 * Runs one level of a tile-maze game: it reads level data from the "/d" resource, advances the
 * player, hazards, beams and pickups once per update() call, and draws the matching screen in
 * paint(). The integer state drives both methods: 0 starts a fade, 7 loads, 1 shows the objective
 * screen, 2 is play, 5 ends a level, 6 shows the score and 9 follows the last level. Key events
 * are turned into command codes by mapKeyToAction and stored as flags by handleCommand, and
 * update() consumes and clears those flags. tiles and revealed form one grid indexed [x][y], which
 * collection, hazard checks and drawing all share. Switching between primaryMode and secondaryMode
 * decides which pickups are visible and collectable. Static fields such as the level index, the
 * quiet flag, the banner time and the music track outlive any one instance.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen {
   /**
    * Public flag checked only during play: when set, update() ends the level with outcome 0, saves
    * progress and clears the flag again.
    */
   public boolean finishRequested;
   private MainCanvas host;
   /**
    * Set to the most recently constructed screen by the constructor.
    */
   public static GameScreen instance;
   private int state;
   /**
    * Result of the last level end: 0 when the level was finished, 1 when the player died, and -1
    * before any level has ended.
    */
   private int outcome;
   private boolean actionPressed;
   private boolean menuPressed;
   /**
    * Percentage from 0 to 100, drawn by the loading bar in state 7.
    */
   private int loadProgress;
   /**
    * Starts at the short value from the level header and gains one for each tick while freezeTicks
    * is above zero. It multiplies the collected count in the level score and is shown as minutes
    * and seconds in the status bar.
    */
   private int elapsedSeconds;
   private int screenWidth;
   private int screenHeight;
   private static Random random;
   private TileMap map;
   private boolean turnRightPressed;
   private boolean turnLeftPressed;
   private boolean firePressed;
   /**
    * Pixel position of the player's centre. The tile is position / 16, and a player centred on a
    * tile sits at tile * 16 + 8.
    */
   protected int playerX;
   protected int playerY;
   /**
    * Direction index used by the movement switches (0 moves y down the screen's top, 1 decreases
    * x, 2 increases y, 3 increases x) and by the sprite-strip offset in drawMapBackground.
    */
   private int heading;
   /**
    * Progress of the current 16-pixel step. Movement continues blindly while it stays strictly
    * between 0 and 16; once it leaves that range, update() wraps it back by 16 and runs the
    * tile-boundary checks again.
    */
   private int moveOffset;
   private static boolean silent;
   /**
    * Zero-based level number shared by all instances; the banner shows it plus one, and 30 levels
    * are handled before the final screen.
    */
   private static int levelIndex;
   /**
    * Time the level-name banner started; paint shows the banner for 2500 ms after it.
    */
   private static long bannerStartMillis;
   private int levelScore;
   private int bonus;
   private int totalScore;
   /**
    * Current mode from 0 to 3. It indexes modeTileTypes, modeSpeedIndex and the mode icons at
    * images 16 + 2 * mode, and it decides which pickups are visible and which walls block.
    */
   private int mode;
   /**
    * The two modes a level allows, read from its header; fire switches between them only when they
    * differ.
    */
   private byte primaryMode;
   private byte secondaryMode;
   /**
    * Power makes every pickup type visible and collectable until powerEndTick; shield makes
    * loseLife do nothing until shieldEndTick.
    */
   private boolean powerActive;
   private boolean shieldActive;
   private int powerEndTick;
   private int shieldEndTick;
   /**
    * Lives left, capped at 3 by the extra-life pickup. A hit while lives is 0 kills the player.
    */
   private short lives;
   /**
    * Hit cooldown: loseLife sets it to 20, play decrements it each tick and holds it at -1, and
    * hits are ignored while it is 0 or more.
    */
   private byte cooldown;
   /**
    * Counter for pushing against something that blocks. It cycles 2, 1, 0, and loseLife is called
    * on the call that reaches 0.
    */
   private byte stallTicks;
   /**
    * Numbers of pickups of the primary and secondary type needed before the exit is revealed; both
    * 0 means the exit is open from the start.
    */
   private int primaryTarget;
   private int secondaryTarget;
   private boolean transitionIn;
   private int transitionTick;
   private boolean flashActive;
   private int flashTick;
   private int flashX;
   private int flashY;
   private boolean flashDanger;
   /**
    * Minimum number of ticks between enemy spawns, read as an unsigned byte; 0 turns spawning off.
    */
   private int ghostInterval;
   private int maxGhosts;
   private int tick;
   private int lastGhostSpawn;
   private int exitX;
   private int exitY;
   /**
    * Object grid indexed [x][y]: -1 is empty, and the other values are the tile types read by
    * loadMap and switched on by collectTile, the hazard checks and drawMapBackground.
    */
   protected byte[][] tiles;
   /**
    * Per-cell visibility. Pickups of types 2, 3, 4 and 6 follow the current mode, the exit starts
    * hidden until the targets are met, and every other cell stays true.
    */
   protected boolean[][] revealed;
   private int primaryTotal;
   private int primaryCollected;
   private int secondaryTotal;
   private int secondaryCollected;
   private int bonusCollected;
   private int bonusTotal;
   /**
    * Pickup tile type for each mode: mode 0 collects type 2, mode 1 type 3, mode 2 type 4 and mode
    * 3 type 6.
    */
   private int[] modeTileTypes;
   private int[] spawnX;
   private int[] spawnY;
   /**
    * Pixels moved per tick, indexed by speedIndex; the entry one below speedIndex is used as the
    * slowed speed.
    */
   private static final byte[] speedTable;
   /**
    * Speed index for each mode, so mode 0 moves 3 pixels a tick, modes 1 and 3 move 4, and mode 2
    * moves 6.
    */
   private static final byte[] modeSpeedIndex;
   private byte speed;
   private byte speedIndex;
   private boolean moved;
   private boolean dead;
   private byte freezeTicks;
   /**
    * Beam timing pairs from the "/d" resource, indexed by each beam's beamTiming value.
    */
   private static short[] onDurations;
   private static short[] offDurations;
   /**
    * Parallel per-beam arrays sized by the level's beam count: a timing index, start and end
    * indexes into the map's marker positions, the on flag, and the tick of the next toggle.
    */
   private int[] beamTiming;
   private int[] beamStart;
   private int[] beamEnd;
   private boolean[] beamOn;
   private int[] toggleTick;
   private String messageText;
   private int messageX;
   /**
    * Queue of open dialogs shown one at a time from dialogIndex; null means no dialog, and while
    * it is non-null update() runs only the dialog.
    */
   private ScrollList[] dialogs;
   private int dialogIndex;
   private boolean dialogAdvance;
   private boolean dialogSkip;
   private long stateStartMillis;
   /**
    * Level numbers that queue help dialogs when play starts, matched by row to helpTexts and
    * helpImages.
    */
   private static final byte[] helpLevels;
   private static final byte[][] helpTexts;
   private static final byte[][] helpImages;
   /**
    * Track number started by playMusic, or -1 when none is remembered.
    */
   private static int currentMusic;

   /**
    * Fixes a 128 by 160 screen and creates the map buffer 20 pixels shorter, which leaves room for
    * the status bar. Setting state to 0 makes the next update() start the fade and load the level.
    */
   public GameScreen(MainCanvas host) {
      this.state = -1;
      this.outcome = -1;
      this.powerActive = false;
      this.shieldActive = false;
      this.cooldown = -1;
      this.tick = 0;
      this.modeTileTypes = new int[]{2, 3, 4, 6};
      this.moved = true;
      this.dead = false;
      this.freezeTicks = 0;
      this.host = host;
      instance = this;
      this.screenWidth = 128;
      this.screenHeight = 160;
      TileMap.createBuffer(this.screenWidth, this.screenHeight - 20);
      this.state = 0;
   }

   /**
    * Appends one help dialog to the queue, or does nothing when the quiet flag is set. The start
    * time is recorded so update() can push the banner time forward by however long the dialogs
    * stay open.
    */
   private void addDialog(int helpIndex, int imageIndex) {
      if (!silent) {
         this.stateStartMillis = System.currentTimeMillis();
         this.dialogSkip = false;
         this.dialogAdvance = false;
         this.dialogIndex = 0;
         // The dialog is 24 pixels narrower than the screen and centred, so on the 128-pixel
         // screen it is 104 wide at x 12. Its height is capped at seven lines of font 1 plus 16
         // pixels.
         int width = this.screenWidth - 24;
         int maxHeight = 7 * BitmapFont.getFontHeight(1) + 16;
         ScrollList list = new ScrollList((this.screenWidth - width) / 2, 0, width, maxHeight);
         width -= 4;
         // With an image, the list holds a 4-pixel spacer, the image and another spacer above the
         // wrapped text; with imageIndex -1 it holds only the text.
         if (imageIndex != -1) {
            list.addItem(ListItem.createSpacer(4));
            list.addEntry((byte)3, MainCanvas.images[imageIndex]);
            list.addItem(ListItem.createSpacer(4));
         }

         list.addEntry((byte)2, BitmapFont.wrap(MainCanvas.helpStrings[helpIndex], width, 1));
         // contentHeight is read after the first reset. The height is then clamped to the cap and
         // y is set so the box ends 16 pixels above the bottom, and reset runs again with the
         // final size.
         list.layoutMode = 2;
         list.visible = false;
         list.reset();
         list.height = Math.min(maxHeight, list.contentHeight);
         list.y = this.screenHeight - list.height - 16;
         list.reset();
         // The array grows by copying into one that is a single slot longer, so dialogs stay in
         // the order they were added.
         if (this.dialogs == null) {
            this.dialogs = new ScrollList[]{list};
         } else {
            ScrollList[] grown = new ScrollList[this.dialogs.length + 1];

            for(int i = 0; i < this.dialogs.length; ++i) {
               grown[i] = this.dialogs[i];
            }

            grown[this.dialogs.length] = list;
            this.dialogs = grown;
         }
      }
   }

   /**
    * Reads the "/d" resource header: an unsigned short count followed by count pairs of signed
    * shorts, the first of each pair going to onDurations and the second to offDurations. On an
    * IOException the arrays keep whatever had been read, and unread entries stay 0.
    */
   public static void loadTimings() {
      try {
         DataInputStream stream = new DataInputStream(Main.instance.getClass().getResourceAsStream("/d"));
         int count = stream.readUnsignedShort();
         onDurations = new short[count];
         offDurations = new short[count];

         for(int i = 0; i < count; ++i) {
            onDurations[i] = stream.readShort();
            offDurations[i] = stream.readShort();
         }

         stream.close();
      } catch (IOException e) {
      }

   }

   /**
    * True only in state 2 with no dialog open.
    */
   public final boolean isPlaying() {
      return this.state == 2 && this.dialogs == null;
   }

   /**
    * Repaints only when the value changes. serviceRepaints blocks until that paint is done, so the
    * loading bar appears even though loading runs inside update().
    */
   private void setProgress(int progress) {
      if (progress != this.loadProgress) {
         this.loadProgress = progress;
         this.host.repaint();
         this.host.serviceRepaints();
      }

   }

   /**
    * Returns true when the player's box touches any beam that is currently on. Marker positions
    * are pixels, and each beam is sorted so start is the smaller corner. A beam that runs along x
    * is treated as a band 8 pixels tall, and one that runs along y as a band 8 pixels wide.
    */
   private boolean collidesWithBeam() {
      int left = this.playerX - 6;
      int top = this.playerY - 6;

      for(int i = 0; i < this.beamTiming.length; ++i) {
         if (this.beamOn[i]) {
            short startX = this.map.markerX[this.beamStart[i]];
            short startY = this.map.markerY[this.beamStart[i]];
            short endX = this.map.markerX[this.beamEnd[i]];
            short endY = this.map.markerY[this.beamEnd[i]];
            if (startX >= endX) {
               short swap = startX;
               startX = endX;
               endX = swap;
            }

            if (startY >= endY) {
               short swap = startY;
               startY = endY;
               endY = swap;
            }

            int spanX;
            int spanY;
            if (startX != endX) {
               spanX = endX - startX;
               spanY = 8;
            } else {
               spanX = 8;
               spanY = endY - startY;
            }

            // the player's 12x12 box against the beam's bounding box
            int dx = left - startX;
            int dy = top - startY;
            // Example: a beam from x 32 to x 96 has spanX 64. A player centred at x 100 has left
            // 94 and dx 62, and 62 - 63 is below 0, so it overlaps on x. At x 103, dx is 65 and
            // there is no overlap.
            if ((dx <= 0 && dx + 12 > 0 || dx > 0 && dx - (spanX - 1) < 0) && (dy <= 0 && dy + 12 > 0 || dy > 0 && dy - (spanY - 1) < 0)) {
               return true;
            }
         }
      }

      return false;
   }

   /**
    * A beam switches when tick reaches its toggleTick. After switching on, it stays on for the
    * offDurations entry; after switching off, it stays off for the onDurations entry. Example with
    * on 30 and off 50: a beam starting on at toggle 30 goes off at tick 30, back on at 60, and off
    * again at 110.
    */
   private void updateBeams() {
      for(int i = 0; i < this.beamTiming.length; ++i) {
         if (this.tick >= this.toggleTick[i]) {
            this.beamOn[i] = !this.beamOn[i];
            if (this.beamOn[i]) {
               this.toggleTick[i] = this.tick + offDurations[this.beamTiming[i]];
            } else {
               this.toggleTick[i] = this.tick + onDurations[this.beamTiming[i]];
            }
         }
      }

   }

   /**
    * Fills the tile grid for a level. It first clears every cell to -1 with revealed true, then
    * reads an unsigned byte count and that many (type, x, y) byte records. If reading fails, the
    * records already read are kept, and the totals and spawn arrays are still built from them.
    */
   public final void loadMap(DataInputStream stream, int width, int height) {
      this.tiles = new byte[width][height];
      this.revealed = new boolean[width][height];

      for(int x = 0; x < width; ++x) {
         for(int y = 0; y < height; ++y) {
            this.tiles[x][y] = -1;
            this.revealed[x][y] = true;
         }
      }

      this.primaryTotal = 0;
      this.secondaryTotal = 0;
      this.bonusTotal = 0;
      this.primaryCollected = 0;
      this.secondaryCollected = 0;
      this.bonusCollected = 0;
      this.spawnX = null;
      this.spawnY = null;
      int spawnCount = 0;

      try {
         int count = stream.readUnsignedByte();

         for(int i = 0; i < count; ++i) {
            int type = stream.readUnsignedByte();
            int x = stream.readUnsignedByte();
            int y = stream.readUnsignedByte();
            // Type 17 places a Critter facing direction 0 and leaves the cell empty. Every other
            // type is written into tiles.
            if (type == 17) {
               Critter.spawnWithDirection(x, y, 0);
            } else {
               if (type == 16) {
                  ++spawnCount;
               }

               // Pickups of types 2, 3, 4 and 6 count toward a total only when they match a mode's
               // type. When both modes are the same, a matching tile is added to both totals. Type
               // 13 is the exit, kept hidden and remembered, and type 5 is a bonus.
               if (type >= 2 && type <= 6 && type != 5) {
                  if (type == this.modeTileTypes[this.primaryMode]) {
                     ++this.primaryTotal;
                  }

                  if (type == this.modeTileTypes[this.secondaryMode]) {
                     ++this.secondaryTotal;
                  }
               } else if (type == 13) {
                  this.revealed[x][y] = false;
                  this.exitX = x;
                  this.exitY = y;
               } else if (type == 5) {
                  ++this.bonusTotal;
               }

               this.tiles[x][y] = (byte)type;
            }
         }
      } catch (Exception e) {
      }

      // The spawn scan runs backwards from the last column and fills the arrays from the end, so
      // the finished arrays list spawn tiles by ascending x and then ascending y.
      this.spawnX = new int[spawnCount];
      this.spawnY = new int[spawnCount];
      if (spawnCount > 0) {
         for(int x = width - 1; x >= 0; --x) {
            for(int y = height - 1; y >= 0; --y) {
               byte tile;
               if ((tile = this.tiles[x][y]) != -1 && tile == 16) {
                  --spawnCount;
                  this.spawnX[spawnCount] = x;
                  this.spawnY[spawnCount] = y;
               }
            }
         }
      }

      // Uses the targets already stored for the level, so they must be set before this runs; with
      // no targets the exit is visible immediately.
      if (this.primaryTarget == 0 && this.secondaryTarget == 0) {
         this.revealed[this.exitX][this.exitY] = true;
      }

   }

   /**
    * Inclusive range: randomInt(1, 5) takes the absolute value of a random int modulo 5, which
    * gives 0 to 4, and adds 1.
    */
   public static final int randomInt(int min, int max) {
      return Math.abs(random.nextInt()) % (max - min + 1) + min;
   }

   /**
    * Uses the sign of a random int, so each result comes up about half the time.
    */
   public static final boolean randomBoolean() {
      return random.nextInt() >= 0;
   }

   /**
    * update() has no branch for state 11, so nothing advances after this until a new state is set.
    * paint draws a black screen in the meantime.
    */
   public final void exitToMenu() {
      this.state = 11;
      TileMap.buffer = null;
      this.releaseResources();
   }

   private void releaseResources() {
      if (this.map != null) {
         this.map = null;
      }

      Critter.clearAll();
      System.gc();
   }

   /**
    * Sets the static level and quiet flag, and returns to state 0 so the next update() fades and
    * loads that level. Quiet mode stops addDialog from queuing anything and, on the score screen,
    * sends the action key back to the menu.
    */
   public final void startLevel(int level, boolean quiet) {
      levelIndex = level;
      silent = quiet;
      this.state = 0;
   }

   /**
    * Reloads the current levelIndex after a death: the state switches to 7 between the fade-out
    * and the fade-in, and the next update() does the loading.
    */
   public final void startLoading() {
      MainCanvas.playFadeTransition(false);
      this.state = 7;
      MainCanvas.playFadeTransition(true);
   }

   public final void update() {
      // While dialogs are open, game logic is frozen. Skip drops the whole queue, advance moves to
      // the next dialog or closes the last one, and otherwise the current list handles its pending
      // scroll input.
      if (this.dialogs != null) {
         if (this.dialogSkip) {
            this.dialogs = null;
         } else if (this.dialogAdvance) {
            this.dialogAdvance = false;
            if (this.dialogIndex + 1 < this.dialogs.length) {
               ++this.dialogIndex;
               this.dialogs[this.dialogIndex].reset();
            } else {
               this.dialogs = null;
            }
         } else {
            this.dialogs[this.dialogIndex].processPending();
         }

         if (this.dialogs == null) {
            // The time a dialog was open is added to bannerStartMillis, so the level-name banner
            // (shown for 2.5 s from bannerStartMillis) is not used up while the dialog covers the
            // screen.
            bannerStartMillis += System.currentTimeMillis() - this.stateStartMillis;
         }

         return;
      }

      // The mode-change transition and the flash each last 8 ticks, counting 0 to 7. While the
      // transition runs, the rest of update() is skipped, so play pauses during a mode change.
      if (this.transitionIn) {
         if (this.transitionTick + 1 < 8) {
            ++this.transitionTick;
         } else {
            this.transitionIn = false;
         }
      }

      if (this.flashActive) {
         if (this.flashTick + 1 < 8) {
            ++this.flashTick;
         } else {
            this.flashActive = false;
         }
      }

      if (this.transitionIn) {
         return;
      }

      // State 0 only starts the fade into loading; the level itself loads on the next call, in
      // state 7.
      if (this.state == 0) {
         this.state = 7;
         MainCanvas.playFadeTransition(true);
      } else if (this.state == 7) {
         try {
            this.setProgress(0);
            this.releaseResources();
            Critter.reset();
            this.setProgress(10);
            // Level records follow the timing table in the same "/d" resource that loadTimings
            // reads.
            DataInputStream stream = new DataInputStream(Main.instance.getClass().getResourceAsStream("/d"));
            // skip the timing table and the short after it, then the records of the earlier levels
            int skip = stream.readUnsignedShort() << 2;
            // count << 2 is four bytes per timing pair, so 3 pairs skip 12 bytes.
            stream.skipBytes(skip);
            stream.readShort();

            // Each earlier level record is an 8-byte header (one short and six bytes, read below),
            // then an unsigned short beam count, then three bytes per beam. This skip must
            // change if the header layout read below changes.
            for(int level = 0; level < levelIndex; ++level) {
               stream.skipBytes(8);
               stream.skipBytes(stream.readUnsignedShort() * 3);
            }

            this.setProgress(20);
            // Header fields in file order: a short for elapsedSeconds, then the primary and
            // secondary modes, the two targets, the spawn interval and the maximum enemy count,
            // one byte each.
            this.elapsedSeconds = stream.readShort();
            this.primaryMode = stream.readByte();
            this.secondaryMode = stream.readByte();
            this.primaryTarget = stream.readByte();
            this.secondaryTarget = stream.readByte();
            // Masking reads the interval as unsigned, so a stored byte of -56 gives 200 ticks.
            this.ghostInterval = stream.readByte() & 255;
            this.maxGhosts = stream.readByte();
            this.lastGhostSpawn = 0;
            int beamCount = stream.readUnsignedShort();
            this.beamOn = new boolean[beamCount];
            this.beamStart = new int[beamCount];
            this.beamEnd = new int[beamCount];
            this.beamTiming = new int[beamCount];
            this.toggleTick = new int[beamCount];

            for(int i = 0; i < beamCount; ++i) {
               this.beamTiming[i] = stream.readByte();
               this.beamStart[i] = stream.readByte();
               this.beamEnd[i] = stream.readByte();
               this.beamOn[i] = true;
               // Every beam starts switched on and first turns off after its "on" duration from
               // the timing table. beamTiming indexes onDurations, so loadTimings must have run
               // before a level loads.
               this.toggleTick[i] = onDurations[this.beamTiming[i]];
            }

            stream.close();
            this.setProgress(30);
            this.map = new TileMap(levelIndex);
            // The player starts centred on the tile holding marker 0. A marker x of 37 gives tile
            // 2 and pixel 40.
            this.playerX = (this.map.markerX[0] / 16 << 4) + 8;
            this.playerY = (this.map.markerY[0] / 16 << 4) + 8;
            this.heading = 0;
            this.map.fillTile = (byte)this.map.getTile(this.playerX / 16, this.playerY / 16);
            this.map.setTarget(this.playerX, this.playerY);
            this.map.clampView();
            this.map.updateCamera();
            this.setProgress(80);
            Critter.setWorld(this, this.map);
            this.updateTileVisibility();
            this.setProgress(90);
            this.lastGhostSpawn = 0;
            this.dead = false;
            // setMode starts a colour transition, which the next line cancels so play begins on
            // the map and not on a colour fill.
            this.setMode(this.primaryMode);
            this.transitionIn = false;
            this.flashActive = false;
            this.lives = 3;
            // The starting speed always comes from the table, including 6 pixels for mode 2; the
            // fire key uses a different index for mode 2.
            this.speed = speedTable[modeSpeedIndex[this.mode]];
            this.speedIndex = modeSpeedIndex[this.mode];
            this.moveOffset = 0;
            this.messageX = 0;
            this.setProgress(100);
         } catch (Exception e) {
         }

         // restart the level music even if it is already the current track
         currentMusic = 1;
         resumeMusic();
         this.clearInput();
         MainCanvas.playFadeTransition(false);
         // Any exception during loading is swallowed above, so the objective screen is still shown
         // with whatever was loaded. Level 0 also queues help string 4.
         this.state = 1;
         if (levelIndex == 0) {
            this.addDialog(4, -1);
         }

         this.shieldActive = false;
         this.powerActive = false;
         MainCanvas.playFadeTransition(true);
      } else if (this.state == 1) {
         // Pressing action on the objective screen starts play and restarts the banner clock.
         if (this.actionPressed) {
            bannerStartMillis = System.currentTimeMillis();
            this.actionPressed = false;
            this.state = 2;

            // Levels listed in helpLevels queue their help dialogs when play starts. The queue uses
            // helpStrings indexes paired with image indexes, and -1 means no image.
            for(int i = 0; i < helpLevels.length; ++i) {
               if (levelIndex == helpLevels[i]) {
                  byte[] texts = helpTexts[i];
                  byte[] images = helpImages[i];

                  for(int j = 0; j < texts.length; ++j) {
                     this.addDialog(texts[j], images[j]);
                  }

                  // Only the first matching helpLevels entry is used.
                  return;
               }
            }
         }
      } else if (this.state == 2) {
         this.tickMessage();
         if (this.finishRequested) {
            this.outcome = 0;
            this.state = 5;
            // The finish code ends the level as a normal finish (outcome 0), so it is scored like
            // reaching the exit.
            MainCanvas.saveProgress();
            this.finishRequested = false;
         }

         // Fire switches to the other allowed mode and picks its speed, except that switching into
         // mode 2 uses index 3 (4 pixels) instead of the table's 6. The input is cleared either
         // way. If a transition is now running, the rest of this tick waits for it.
         if (this.firePressed) {
            if (!this.transitionIn && this.primaryMode != this.secondaryMode) {
               if (this.mode == this.primaryMode) {
                  this.setMode(this.secondaryMode);
               } else {
                  this.setMode(this.primaryMode);
               }

               this.speedIndex = modeSpeedIndex[this.mode];
               if (this.mode == 2) {
                  this.speedIndex = 3;
               }

               this.speed = speedTable[this.speedIndex];
            }

            this.clearInput();
            if (this.transitionIn) {
               return;
            }
         }

         // Each freeze tick adds one to elapsedSeconds, so a freeze pickup worth 5 ticks adds 5.
         if (this.freezeTicks > 0) {
            ++this.elapsedSeconds;
            --this.freezeTicks;
         }

         if (--this.cooldown < 0) {
            this.cooldown = -1;
         }

         // The tile is taken from the position before this tick's move, so every boundary check
         // below refers to the tile being left.
         int tileX = this.playerX / 16;
         int tileY = this.playerY / 16;
         // Mid-step the player keeps moving without tile checks; only beams are tested. Example at
         // 3 pixels moving down: the offset goes 3, 6, 9, 12, 15, 18, then wraps to 2 and the
         // boundary checks run again.
         if (this.moveOffset > 0 && this.moveOffset < 16) {
            switch(this.heading) {
            case 0:
               this.moveOffset -= this.speed;
               this.playerY -= this.speed;
               break;
            case 1:
               this.moveOffset -= this.speed;
               this.playerX -= this.speed;
               break;
            case 2:
               this.moveOffset += this.speed;
               this.playerY += this.speed;
               break;
            case 3:
               this.moveOffset += this.speed;
               this.playerX += this.speed;
               break;
            default:
               break;
            }

            if (this.collidesWithBeam()) {
               this.loseLife();
            }
         } else {
            if (this.moveOffset < 0) {
               this.moveOffset += 16;
            } else if (this.moveOffset >= 16) {
               this.moveOffset -= 16;
            }

            // Standing on the exit after it has been revealed ends the level. Calling setMode with
            // the same mode refreshes visibility and restarts the transition.
            if (this.tiles[tileX][tileY] == 13 && this.revealed[this.exitX][this.exitY]) {
               this.state = 5;
               this.outcome = 0;
               this.setMode(this.mode);
            }

            // A pending turn is handled only at a tile boundary, so a press made mid-step waits in
            // its flag until the step ends.
            if (!this.turnLeftPressed && !this.turnRightPressed) {
               this.moved = true;
               int walk;
               // Walk flags 1 and 3 on the current tile block movement. In modes 3 and up, flag 1
               // can be crossed at full speed, but flag 3 always blocks.
               if ((walk = this.map.getWalkFlags(tileX, tileY)) == 1 || walk == 3) {
                  if (this.mode >= 3 && walk != 3) {
                     this.speed = speedTable[this.speedIndex];
                  } else {
                     // blocked: hurt the player every few ticks while pushing against it
                     if (this.stallTicks > 0) {
                        --this.stallTicks;
                     } else {
                        this.stallTicks = 2;
                     }

                     this.moved = false;
                     if (this.stallTicks <= 0) {
                        this.loseLife();
                     }
                  }
               }

               // If the heading is not 0 to 3, walk keeps the value of the current tile.
               switch(this.heading) {
               case 0:
                  walk = this.map.getWalkFlags(tileX, tileY - 1);
                  break;
               case 1:
                  walk = this.map.getWalkFlags(tileX - 1, tileY);
                  break;
               case 2:
                  walk = this.map.getWalkFlags(tileX, tileY + 1);
                  break;
               case 3:
                  walk = this.map.getWalkFlags(tileX + 1, tileY);
                  break;
               default:
                  break;
               }

               // The tile ahead: flag 0 blocks in mode 1. In modes below 3, any flag other than 2
               // slows the player to the next lower table entry, e.g. 2 pixels instead of 3 in
               // mode 0. Flags 1 and 3 block, unless the mode is 3 or more and the flag is 1.
               if (walk != 1 && walk != 3) {
                  if (walk == 0 && this.mode == 1) {
                     // Each blocking check in one tick moves the stall counter, so several blocked
                     // conditions at once reach a hit sooner than one.
                     if (this.stallTicks > 0) {
                        --this.stallTicks;
                     } else {
                        this.stallTicks = 2;
                     }

                     this.moved = false;
                     if (this.stallTicks <= 0) {
                        this.loseLife();
                     }
                  } else if (walk != 2 && this.mode < 3) {
                     this.speed = speedTable[this.speedIndex - 1];
                  } else {
                     this.speed = speedTable[this.speedIndex];
                  }
               } else if (this.mode >= 3 && walk != 3) {
                  this.speed = speedTable[this.speedIndex];
               } else {
                  if (this.stallTicks > 0) {
                     --this.stallTicks;
                  } else {
                     this.stallTicks = 2;
                  }

                  this.moved = false;
                  if (this.stallTicks <= 0) {
                     this.loseLife();
                  }
               }

               int aheadX = -1;
               int aheadY = -1;
               switch(this.heading) {
               case 0:
                  aheadX = tileX;
                  aheadY = tileY - 1;
                  break;
               case 1:
                  aheadX = tileX - 1;
                  aheadY = tileY;
                  break;
               case 2:
                  aheadX = tileX;
                  aheadY = tileY + 1;
                  break;
               case 3:
                  aheadX = tileX + 1;
                  aheadY = tileY;
                  break;
               default:
                  break;
               }

               // The tile ahead is read before collection can clear it, so walls and hazards are
               // judged on their type at the start of the step.
               byte aheadTile = this.tiles[aheadX][aheadY];
               this.collectTile(aheadX, aheadY);
               this.collectTile(tileX, tileY);
               if (aheadTile != -1) {
                  switch(aheadTile) {
                  // Type 12 is removed by walking into it in mode 2, passed through in mode 3 and
                  // treated as a wall in the other modes. Type 14 hurts the player at once and
                  // stops the step.
                  case 12:
                     if (this.mode == 2) {
                        this.tiles[aheadX][aheadY] = -1;
                     } else if (this.mode != 3) {
                        if (this.stallTicks > 0) {
                           --this.stallTicks;
                        } else {
                           this.stallTicks = 2;
                        }

                        this.moved = false;
                        if (this.stallTicks <= 0) {
                           this.loseLife();
                        }
                     }
                     break;
                  case 14:
                     this.loseLife();
                     this.moved = false;
                     break;
                  default:
                     break;
                  }
               }

               if (this.collidesWithBeam()) {
                  this.loseLife();
               }

               // mode 0 also picks up the tiles beside and diagonally ahead
               if (this.mode == 0) {
                  switch(this.heading) {
                  case 0:
                     this.collectTile(tileX - 1, tileY);
                     this.collectTile(tileX + 1, tileY);
                     this.collectTile(tileX - 1, tileY - 1);
                     this.collectTile(tileX + 1, tileY - 1);
                     break;
                  case 1:
                     this.collectTile(tileX, tileY - 1);
                     this.collectTile(tileX, tileY + 1);
                     this.collectTile(tileX - 1, tileY - 1);
                     this.collectTile(tileX - 1, tileY + 1);
                     break;
                  case 2:
                     this.collectTile(tileX - 1, tileY);
                     this.collectTile(tileX + 1, tileY);
                     this.collectTile(tileX - 1, tileY + 1);
                     this.collectTile(tileX + 1, tileY + 1);
                     break;
                  case 3:
                     this.collectTile(tileX, tileY - 1);
                     this.collectTile(tileX, tileY + 1);
                     this.collectTile(tileX + 1, tileY - 1);
                     this.collectTile(tileX + 1, tileY + 1);
                     break;
                  default:
                     break;
                  }
               }

               // A successful move resets the stall counter and starts the next step. In modes
               // below 3, the tile just left is passed to the map's setTile and revealFrom.
               if (this.moved) {
                  this.stallTicks = 0;
                  switch(this.heading) {
                  case 0:
                     this.moveOffset -= this.speed;
                     this.playerY -= this.speed;
                     break;
                  case 1:
                     this.moveOffset -= this.speed;
                     this.playerX -= this.speed;
                     break;
                  case 2:
                     this.moveOffset += this.speed;
                     this.playerY += this.speed;
                     break;
                  case 3:
                     this.moveOffset += this.speed;
                     this.playerX += this.speed;
                     break;
                  default:
                     break;
                  }

                  if (this.mode < 3) {
                     this.map.setTile(tileX, tileY);
                     this.map.revealFrom(tileX, tileY);
                  }
               } else {
                  // A blocked move snaps the player back to the centre of the tile along the axis
                  // of travel. A y of 45 becomes 40.
                  this.moveOffset = 0;
                  switch(this.heading) {
                  case 0:
                  case 2:
                     this.playerY = (this.playerY / 16 << 4) + 8;
                     break;
                  case 1:
                  case 3:
                     this.playerX = (this.playerX / 16 << 4) + 8;
                     break;
                  default:
                     break;
                  }

                  if (this.mode < 3) {
                     this.map.setTile(tileX, tileY);
                     this.map.revealFrom(tileX, tileY);
                  }
               }
            } else {
               // The map updates also run when the player turns, so a turn does not skip them.
               if (this.mode < 3) {
                  this.map.setTile(tileX, tileY);
                  this.map.revealFrom(tileX, tileY);
               }

               // A turn rotates the heading (0 up, 1 left, 2 down, 3 right), and left steps 0, 1,
               // 2, 3, 0. The player re-centres on the axis the new heading does not move along,
               // so the path stays aligned to the tile grid.
               boolean turned = false;
               if (this.turnLeftPressed) {
                  if (this.heading == 3) {
                     this.heading = 0;
                  } else {
                     ++this.heading;
                  }

                  turned = true;
               } else if (this.turnRightPressed) {
                  if (this.heading == 0) {
                     this.heading = 3;
                  } else {
                     --this.heading;
                  }

                  turned = true;
               }

               if (turned) {
                  // Clearing the input makes one key press give exactly one quarter turn.
                  this.clearInput();
                  if (this.heading != 3 && this.heading != 1) {
                     this.playerX = (this.playerX / 16 << 4) + 8;
                     this.moveOffset = 0;
                  } else {
                     this.playerY = (this.playerY / 16 << 4) + 8;
                     this.moveOffset = 0;
                  }
               }
            }
         }

         // A spawn is attempted when enough ticks have passed and Critter allows more than
         // maxGhosts. The timer resets even when a random spot is rejected, so the next try waits
         // a full interval. With interval 90 and the last spawn at tick 0, the next try is at tick
         // 91.
         if (this.ghostInterval > 0 && Critter.hasCapacity(this.maxGhosts) && this.tick - this.lastGhostSpawn > this.ghostInterval) {
            this.lastGhostSpawn = this.tick;
            // Spawn tiles from the map are used when there are any. Otherwise one random inner
            // tile is tried: it must be empty, have walk flag 2 (any flag in mode 3) and lie
            // outside the 7 by 7 tiles around the player.
            if (this.spawnX.length > 0) {
               int pick = randomInt(0, this.spawnX.length - 1);
               Critter.spawn(this.spawnX[pick], this.spawnY[pick]);
            } else {
               int ghostX = randomInt(1, this.map.mapWidth - 2);
               int ghostY = randomInt(1, this.map.mapHeight - 2);
               if ((this.map.getWalkFlags(ghostX, ghostY) == 2 || this.mode == 3) && this.tiles[ghostX][ghostY] == -1) {
                  int dx = this.playerX / 16 - ghostX;
                  int dy = this.playerY / 16 - ghostY;
                  // never spawn within three tiles of the player
                  if (dx < -3 || dx > 3 || dy < -3 || dy > 3) {
                     Critter.spawn(ghostX, ghostY);
                  }
               }
            }
         }

         Critter.updateAll(this.mode, this.playerX / 16, this.playerY / 16);
         this.updateBeams();
         ++this.tick;
         // When power ends, setMode with the current mode hides the pickups of other modes again.
         if (this.powerActive && this.tick > this.powerEndTick) {
            this.powerActive = false;
            this.setMode(this.mode);
         }

         if (this.shieldActive && this.tick > this.shieldEndTick) {
            this.shieldActive = false;
         }

         this.map.setTarget(this.playerX, this.playerY);
         this.map.updateCamera();
         // Death is applied after the rest of the tick, so this tick's enemy, beam and camera
         // updates still happen.
         if (this.dead) {
            this.outcome = 1;
            this.state = 5;
         }
      } else if (this.state == 5) {
         this.tickMessage();
         // A finished level is scored once and moved on to state 6 in the same call. Example: 10 +
         // 5 + 2 collected with elapsedSeconds 40 gives 680, and collecting every pickup and bonus
         // adds 10000 for 10680.
         if (this.outcome != 1) {
            this.levelScore = (this.primaryCollected + this.secondaryCollected + this.bonusCollected) * this.elapsedSeconds;
            this.bonus = 0;
            if (this.primaryCollected >= this.primaryTotal && this.secondaryCollected >= this.secondaryTotal && this.bonusCollected >= this.bonusTotal) {
               this.bonus = 10000;
            }

            this.totalScore = this.levelScore + this.bonus;
            this.host.recordScore(levelIndex, this.totalScore);
            // Finishing a level before the last one unlocks the next one.
            if (levelIndex + 1 < 30) {
               MainCanvas.setLevelsUnlocked(levelIndex + 1);
            }

            this.state = 6;
            if (levelIndex == 0) {
               this.addDialog(16, -1);
            }

            // Clearing currentMusic stops a later resumeMusic from restarting the level track
            // after this play(2, 1) call.
            currentMusic = -1;
            SoundPlayer.play(2, 1);
         } else if (this.actionPressed) {
            this.actionPressed = false;
            this.startLoading();
         } else if (this.menuPressed) {
            this.menuPressed = false;
            MainCanvas.playFadeTransition(false);
            this.host.returnToMenu();
            MainCanvas.playFadeTransition(true);
         }
      } else if (this.state == 6) {
         MainCanvas.scrollBackground();
         // On the score screen, action leads to the menu in quiet mode. Otherwise it leads to the
         // next level, or to the closing dialog after level 30. In demo mode, levels after the
         // first go back to the menu.
         if (silent) {
            if (this.actionPressed) {
               this.actionPressed = false;
               MainCanvas.playFadeTransition(false);
               this.host.returnToMenu();
               MainCanvas.playFadeTransition(true);
            }
         } else if (levelIndex < 1 || !MainCanvas.demoMode) {
            if (levelIndex + 1 < 30) {
               if (this.actionPressed) {
                  this.actionPressed = false;
                  ++levelIndex;
                  MainCanvas.playFadeTransition(false);
                  this.state = 7;
                  MainCanvas.playFadeTransition(true);
               }
            } else if (this.actionPressed) {
               this.actionPressed = false;
               MainCanvas.playFadeTransition(false);
               this.state = 9;
               int width = this.screenWidth - 24;
               int maxHeight = 7 * BitmapFont.getFontHeight(1) + 16;
               ScrollList list = new ScrollList((this.screenWidth - width) / 2, 0, width, maxHeight);
               width -= 4;
               list.addEntry((byte)2, BitmapFont.wrap(MainCanvas.strings[46], width, 1));
               list.layoutMode = 2;
               list.visible = false;
               list.reset();
               list.height = Math.min(maxHeight, list.contentHeight);
               list.y = this.screenHeight - list.height - 16;
               list.reset();
               // The closing dialog replaces the queue. State 9 waits behind it, because update()
               // handles only the dialog until it is closed.
               this.dialogs = new ScrollList[1];
               this.dialogs[0] = list;
               this.dialogIndex = 0;
               this.dialogSkip = false;
               MainCanvas.playFadeTransition(true);
            }
         } else if (this.actionPressed) {
            this.actionPressed = false;
            MainCanvas.playFadeTransition(false);
            this.host.returnToMenu();
            MainCanvas.playFadeTransition(true);
         }
      } else if (this.state == 9) {
         this.actionPressed = false;
         MainCanvas.setLevelsUnlocked(31);
         MainCanvas.playFadeTransition(false);
         this.host.returnToMenu();
         MainCanvas.playFadeTransition(true);
      }
   }

   /**
    * Moves the sliding message 3 pixels left each tick until messageX is 0 or less. Starting at
    * 188, it disappears after 63 ticks.
    */
   private void tickMessage() {
      if (this.messageX > 0) {
         this.messageX -= 3;
      }

   }

   /**
    * Does nothing while the shield is on or the cooldown is running. Starting with 3 lives, the
    * fourth hit that gets through kills the player. Every hit that gets through starts a danger
    * flash at the player.
    */
   protected final void loseLife() {
      if (!this.shieldActive && this.cooldown < 0) {
         this.startFlash(this.playerX, this.playerY, true);
         if (this.lives > 0) {
            --this.lives;
            this.moved = false;
            this.cooldown = 20;
         } else {
            this.dead = true;
            currentMusic = -1;
            SoundPlayer.play(3, 1);
         }
      }

   }

   /**
    * Collects whatever is at (x, y). A pickup counts toward a target only when it is visible, and
    * visibility follows the same mode-or-power rule that decides removal, so each counted tile is
    * also removed. If both modes are the same, a matching tile counts for both.
    */
   private void collectTile(int x, int y) {
      byte tile = this.tiles[x][y];
      boolean shown = this.revealed[x][y];
      if (tile != -1) {
         boolean targetReached = false;
         if (tile == this.modeTileTypes[this.primaryMode] && shown) {
            ++this.primaryCollected;
            if (this.primaryCollected == this.primaryTarget) {
               targetReached = true;
            }
         }

         if (tile == this.modeTileTypes[this.secondaryMode] && shown) {
            ++this.secondaryCollected;
            if (this.secondaryCollected == this.secondaryTarget) {
               targetReached = true;
            }
         }

         // The exit opens only on the pickup that reaches a target exactly, and only when both
         // targets are then met. The message appears only when some target is nonzero.
         if (targetReached && this.primaryCollected >= this.primaryTarget && this.secondaryCollected >= this.secondaryTarget && !this.revealed[this.exitX][this.exitY]) {
            this.revealed[this.exitX][this.exitY] = true;
            if (this.primaryTarget != 0 || this.secondaryTarget != 0) {
               this.messageText = MainCanvas.strings[31];
               // The message starts just past the right edge (messageX is its right x) and moves
               // left 3 pixels a tick until it is gone.
               this.messageX = this.screenWidth + BitmapFont.getStringWidth(0, this.messageText);
            }
         }

         switch(tile) {
         // Type 1 restores a life up to 3. Type 5 always counts as a bonus. Types 7 and 10 start a
         // 180-tick power or shield. Type 8 adds 5 freeze ticks. Type 9 resets the Critters with a
         // full-width flash at the tile centre. Pickup types of another mode stay put unless power
         // is on.
         case 1:
            ++this.lives;
            if (this.lives > 3) {
               this.lives = 3;
            }

            this.tiles[x][y] = -1;
            break;
         case 2:
            if (this.mode == 0 || this.powerActive) {
               this.tiles[x][y] = -1;
            }
            break;
         case 3:
            if (this.mode == 1 || this.powerActive) {
               this.tiles[x][y] = -1;
            }
            break;
         case 4:
            if (this.mode == 2 || this.powerActive) {
               this.tiles[x][y] = -1;
            }
            break;
         case 5:
            ++this.bonusCollected;
            this.tiles[x][y] = -1;
            break;
         case 6:
            if (this.mode == 3 || this.powerActive) {
               this.tiles[x][y] = -1;
            }
            break;
         case 7:
            this.tiles[x][y] = -1;
            this.powerActive = true;
            this.powerEndTick = this.tick + 180;
            this.setMode(this.mode);
            break;
         case 8:
            this.tiles[x][y] = -1;
            this.freezeTicks += 5;
            break;
         case 9:
            this.tiles[x][y] = -1;
            Critter.reset();
            this.startFlash((x << 4) + 8, (y << 4) + 8, false);
            break;
         case 10:
            this.tiles[x][y] = -1;
            this.shieldActive = true;
            this.shieldEndTick = this.tick + 180;
            break;
         default:
            break;
         }
      }

   }

   /**
    * Sets visibility for the four mode pickup types only: a pickup is shown when its mode is
    * current or power is on. All other cells keep their visibility.
    */
   private void updateTileVisibility() {
      for(int y = this.map.mapHeight - 1; y >= 0; --y) {
         for(int x = this.map.mapWidth - 1; x >= 0; --x) {
            byte tile = this.tiles[x][y];
            if (tile != -1) {
               switch(tile) {
               case 2:
                  if (this.mode == 0 || this.powerActive) {
                     this.revealed[x][y] = true;
                  } else {
                     this.revealed[x][y] = false;
                  }
                  break;
               case 3:
                  if (this.mode == 1 || this.powerActive) {
                     this.revealed[x][y] = true;
                  } else {
                     this.revealed[x][y] = false;
                  }
                  break;
               case 4:
                  if (this.mode == 2 || this.powerActive) {
                     this.revealed[x][y] = true;
                  } else {
                     this.revealed[x][y] = false;
                  }
                  break;
               case 6:
                  if (this.mode == 3 || this.powerActive) {
                     this.revealed[x][y] = true;
                  } else {
                     this.revealed[x][y] = false;
                  }
                  break;
               default:
                  break;
               }
            }
         }
      }

   }

   /**
    * Mode changes go through here so that the map, the pickup visibility and the 8-tick colour
    * transition stay in step.
    */
   private void setMode(int newMode) {
      this.map.setMode(newMode);
      this.mode = newMode;
      this.updateTileVisibility();
      this.transitionTick = 0;
      this.transitionIn = true;
   }

   /**
    * Starts an 8-tick ring effect at pixel (x, y); danger picks the small ring size and its colour
    * in drawMapBackground.
    */
   private void startFlash(int x, int y, boolean danger) {
      this.flashX = x;
      this.flashY = y;
      this.flashDanger = danger;
      this.flashTick = 0;
      this.flashActive = true;
   }

   /**
    * With dialogs open, action advances, code 1024 skips, and codes 1 and 2 pass both press and
    * release to the list so a held key keeps scrolling. Loading ignores all input. In state 10 no
    * flag is set for any command.
    */
   private void handleCommand(int command, boolean pressed) {
      if (this.dialogs != null) {
         if (command == 16 && pressed) {
            this.dialogAdvance = true;
         } else if (command == 1024 && pressed) {
            this.dialogSkip = true;
         }

         if (command == 1) {
            this.dialogs[this.dialogIndex].pendingUp = pressed;
            return;
         }

         if (command == 2) {
            this.dialogs[this.dialogIndex].pendingDown = pressed;
         }

         return;
      }

      if (this.state != 7) {
         if (this.state == 10) {
            if (command != 16 && command != 1 && command == 2) {
               return;
            }
         } else if (this.state != 6 && this.state != 1 && this.state != 9) {
            if (this.state == 5 && this.outcome == 1) {
               if (command == 16 && pressed) {
                  this.actionPressed = true;
                  return;
               }

               if (command == 1024 && pressed) {
                  this.menuPressed = true;
                  return;
               }
            } else if (this.state == 2 && pressed) {
               if (command == 4) {
                  this.turnLeftPressed = true;
                  return;
               }

               if (command == 8) {
                  this.turnRightPressed = true;
                  return;
               }

               if (command == 16 && pressed) {
                  this.firePressed = true;
               }
            }
         } else if (command == 16 && pressed) {
            this.actionPressed = true;
         }
      }

   }

   public final void keyPressed(int key, int action) {
      int command = mapKeyToAction(key, action);
      this.handleCommand(command, true);
   }

   public final void keyReleased(int key, int action) {
      int command = mapKeyToAction(key, action);
      this.handleCommand(command, false);
   }

   /**
    * Clears only the play flags; actionPressed and menuPressed are cleared by the branches that
    * use them.
    */
   public final void clearInput() {
      this.turnLeftPressed = false;
      this.turnRightPressed = false;
      this.firePressed = false;
   }

   /**
    * Specific key values are checked first, then the action code. handleCommand uses 16 as action,
    * 1024 as menu or skip, 1 and 2 as dialog up and down, and 4 and 8 as the two turns. Commands
    * 32 to 512 and 0 have no effect there.
    */
   private static int mapKeyToAction(int key, int action) {
      switch (key) {
         case 2:
         case 8192:
            return 16;
         case 4:
            return 1024;
         case 256:
            return 32;
         case 512:
            return 64;
         case 1024:
            return 1;
         case 2048:
            return 128;
         case 4096:
            return 4;
         case 16384:
            return 8;
         case 32768:
            return 256;
         case 65536:
            return 2;
         case 131072:
            return 512;
         default:
            switch (action) {
               case 8:
                  return 16;
               case 16:
                  return 1;
               case 32:
                  return 2;
               case 64:
                  return 4;
               case 128:
                  return 8;
               default:
                  return 0;
            }
      }
   }

   public final void paint(Graphics graphics) {
      Image leftImage = null;
      Image rightImage = null;
      if (this.state == 2) {
         // During a mode transition the play area is filled with the mode's colour, fading by 16
         // per channel each tick, from 255 at tick 0 to 143 at tick 7. The bottom 20 pixels stay
         // for the status bar.
         if (this.transitionIn) {
            int red = 0;
            int green = 0;
            int blue = 0;
            if (this.mode == 0) {
               blue = 255 - 16 * this.transitionTick;
            } else if (this.mode == 1) {
               green = 255 - 16 * this.transitionTick;
            } else if (this.mode == 2) {
               red = 255 - 16 * this.transitionTick;
            } else if (this.mode == 3) {
               red = 255 - 16 * this.transitionTick;
               blue = 255 - 16 * this.transitionTick;
            }

            graphics.setColor(red << 16 | green << 8 | blue);
            graphics.fillRect(0, 0, this.screenWidth, this.screenHeight - 20);
         } else {
            this.drawMapBackground(graphics);
         }

         if (System.currentTimeMillis() - bannerStartMillis < 2500L) {
            BitmapFont.drawString(0, MainCanvas.strings[32] + " " + (levelIndex + 1), this.screenWidth / 2, 5, Graphics.HCENTER | Graphics.TOP);
         }

         leftImage = MainCanvas.images[7];
      } else if (this.state == 5 && this.outcome == 1) {
         this.drawMapBackground(graphics);
         String first = MainCanvas.strings[47];
         String second = MainCanvas.strings[48];
         String[] firstLines = BitmapFont.wrap(first, this.screenWidth - 4, 0);
         String[] secondLines = BitmapFont.wrap(second, this.screenWidth - 4, 0);
         // Both messages are centred as one block. Three lines of 10 pixels start at (160 - 30) /
         // 2 = 65.
         int y = (this.screenHeight - (firstLines.length + secondLines.length) * BitmapFont.getFontHeight(0)) / 2;

         for(int i = 0; i < firstLines.length; ++i) {
            BitmapFont.drawString(0, firstLines[i], this.screenWidth / 2, y, Graphics.HCENTER | Graphics.TOP);
            y += BitmapFont.getFontHeight(0);
         }

         for(int i = 0; i < secondLines.length; ++i) {
            BitmapFont.drawString(0, secondLines[i], this.screenWidth / 2, y, Graphics.HCENTER | Graphics.TOP);
            y += BitmapFont.getFontHeight(0);
         }

         leftImage = MainCanvas.images[4];
         rightImage = MainCanvas.images[5];
      } else if (this.state == 6) {
         this.host.drawBackground(graphics);
         int lineHeight = BitmapFont.getFontHeight(0);
         // The summary is laid out as seven lines centred vertically. The bonus row is left blank
         // when there is no bonus, and a blank line comes before the total.
         int y = (this.screenHeight - lineHeight * 7) / 2;
         BitmapFont.drawString(32, MainCanvas.strings[33], this.screenWidth / 2, y - (lineHeight >> 1), Graphics.HCENTER | Graphics.TOP);
         y += lineHeight;
         BitmapFont.drawString(0, MainCanvas.strings[34], 8, y, Graphics.TOP | Graphics.LEFT);
         BitmapFont.drawString(0, Integer.toString(this.primaryCollected + this.secondaryCollected + this.bonusCollected), this.screenWidth - 8, y, Graphics.TOP | Graphics.RIGHT);
         y += lineHeight;
         BitmapFont.drawString(0, MainCanvas.strings[35], 8, y, Graphics.TOP | Graphics.LEFT);
         BitmapFont.drawString(0, "X " + Integer.toString(this.elapsedSeconds), this.screenWidth - 8, y, Graphics.TOP | Graphics.RIGHT);
         y += lineHeight;
         BitmapFont.drawString(0, Integer.toString(this.levelScore), this.screenWidth - 8, y, Graphics.TOP | Graphics.RIGHT);
         y += lineHeight;
         if (this.bonus > 0) {
            BitmapFont.drawString(64, MainCanvas.strings[36], 8, y, Graphics.TOP | Graphics.LEFT);
            BitmapFont.drawString(64, Integer.toString(this.bonus), this.screenWidth - 8, y, Graphics.TOP | Graphics.RIGHT);
         }

         y += lineHeight << 1;
         BitmapFont.drawString(0, MainCanvas.strings[37], 8, y, Graphics.TOP | Graphics.LEFT);
         BitmapFont.drawString(0, Integer.toString(this.totalScore), this.screenWidth - 8, y, Graphics.TOP | Graphics.RIGHT);
         leftImage = MainCanvas.images[4];
      } else if (this.state == 1) {
         this.host.drawBackground(graphics);
         int lineHeight = BitmapFont.getFontHeight(0);
         // The objective screen shows each allowed mode's name, icon and "target / total". The
         // second row is drawn only when the two modes differ.
         int y = this.screenHeight - lineHeight * 7 + 6 >> 1;
         int centerX = this.screenWidth >> 1;
         BitmapFont.drawString(0, MainCanvas.strings[38], centerX, y - (lineHeight >> 1), Graphics.HCENTER | Graphics.TOP);
         y += lineHeight;
         BitmapFont.drawString(0, MainCanvas.strings[39], centerX, y, Graphics.HCENTER | Graphics.TOP);
         y += lineHeight << 1;
         int boxWidth = this.screenWidth - 16;
         int boxHeight = (lineHeight << 2) + 6;
         y -= 5;
         graphics.setColor(1850239);
         graphics.drawRect(8, y, boxWidth, boxHeight);
         graphics.drawRect(10, y + 2, boxWidth - 4, boxHeight - 4);
         graphics.setColor(7834004);
         graphics.drawRect(9, y + 1, boxWidth - 2, boxHeight - 2);
         int iconX = this.screenWidth / 6;
         y += 5;
         String primaryName = MainCanvas.strings[40 + this.primaryMode];
         String secondaryName = MainCanvas.strings[40 + this.secondaryMode];
         int nameWidth = Math.max(BitmapFont.getStringWidth(0, primaryName), BitmapFont.getStringWidth(0, secondaryName));
         BitmapFont.drawString(0, primaryName, this.screenWidth - iconX - (nameWidth >> 1) + 8, y + 4, Graphics.HCENTER | Graphics.TOP);
         y += lineHeight;
         Image primaryImage = MainCanvas.images[16 + 2 * this.primaryMode];
         graphics.drawImage(primaryImage, iconX - 2 - 8, y - 2 - primaryImage.getHeight() / 2, Graphics.TOP | Graphics.LEFT);
         BitmapFont.drawString(0, Integer.toString(this.primaryTarget) + " / " + Integer.toString(this.primaryTotal), this.screenWidth - iconX - (nameWidth >> 1) + 8, y, Graphics.HCENTER | Graphics.TOP);
         y += lineHeight;
         if (this.primaryMode != this.secondaryMode) {
            BitmapFont.drawString(0, secondaryName, this.screenWidth - iconX - (nameWidth >> 1) + 8, y + 4, Graphics.HCENTER | Graphics.TOP);
            y += lineHeight;
            Image secondaryImage = MainCanvas.images[16 + 2 * this.secondaryMode];
            graphics.drawImage(secondaryImage, iconX - 2 - 8, y - 2 - secondaryImage.getHeight() / 2, Graphics.TOP | Graphics.LEFT);
            BitmapFont.drawString(0, Integer.toString(this.secondaryTarget) + " / " + Integer.toString(this.secondaryTotal), this.screenWidth - iconX - (nameWidth >> 1) + 8, y, Graphics.HCENTER | Graphics.TOP);
         }

         leftImage = MainCanvas.images[4];
      } else if (this.state == 7) {
         graphics.setColor(0);
         graphics.fillRect(0, 0, this.screenWidth, this.screenHeight);
         // The loading bar is half the screen width, from x 32 to 95 on a 128-pixel screen. Its
         // fill is progress * 61 / 100 pixels, so 50 percent fills 30. A marker line is drawn at
         // the fill edge while loading is under way.
         int top = this.screenHeight / 2;
         int barWidth = this.screenWidth / 2;
         int left = (this.screenWidth - barWidth) / 2;
         int right = left + barWidth - 1;
         int bottom = top + 7 - 1;
         int filled;
         if ((filled = this.loadProgress * (right - left - 2) / 100) > 0) {
            graphics.setColor(16777215);
            graphics.fillRect(left + 1, top + 1, filled, 4);
         }

         graphics.setColor(6789545);
         graphics.drawLine(left, top, right, top);
         graphics.drawLine(left, bottom, right, bottom);
         graphics.setColor(0);
         graphics.drawLine(left + 1, top, right - 1, top);
         graphics.drawLine(left + 1, bottom, right - 1, bottom);
         graphics.drawLine(left + 1, bottom - 1, right - 1, bottom - 1);
         graphics.drawLine(left, top + 1, left, bottom - 1);
         graphics.drawLine(right, top + 1, right, bottom - 1);
         if (this.loadProgress > 0 && this.loadProgress < 100) {
            graphics.drawLine(left + 1 + filled, top + 1, left + 1 + filled, bottom - 2);
         }
      } else if (this.state == 9) {
         this.host.drawBackground(graphics);
      } else {
         graphics.setColor(0);
         graphics.fillRect(0, 0, this.screenWidth, this.screenHeight);
      }

      // An open dialog is drawn over any screen inside a framed box. The box follows the list's
      // scroll offsets, and both corner images are shown.
      if (this.dialogs != null) {
         ScrollList list = this.dialogs[this.dialogIndex];
         int boxY = list.y + (list.scrollY - list.scrollAccum) - 6 - 2;
         int boxHeight = list.visibleHeight + 12;
         int boxWidth = this.screenWidth - 16;
         graphics.setColor(0);
         graphics.fillRect(8, boxY, boxWidth, boxHeight);
         graphics.setColor(1850239);
         graphics.drawRect(8, boxY, boxWidth, boxHeight);
         graphics.drawRect(10, boxY + 2, boxWidth - 4, boxHeight - 4);
         graphics.setColor(7834004);
         graphics.drawRect(9, boxY + 1, boxWidth - 2, boxHeight - 2);
         list.paint(graphics);
         leftImage = MainCanvas.images[4];
         rightImage = MainCanvas.images[5];
      }

      if (leftImage != null) {
         graphics.drawImage(leftImage, 3, this.screenHeight - 2 - leftImage.getHeight(), Graphics.TOP | Graphics.LEFT);
      }

      if (rightImage != null) {
         graphics.drawImage(rightImage, this.screenWidth - 3 - rightImage.getWidth(), this.screenHeight - 2 - rightImage.getHeight(), Graphics.TOP | Graphics.LEFT);
      }

      // The fade is drawn last, so it covers everything else.
      MainCanvas.drawFade(graphics);
   }

   /**
    * Draws the map, the visible objects, the player, the Critters, the beams, any flash, the
    * status bar and the sliding message. The visible columns run from cameraX / 16 to (cameraX +
    * width + 16) / 16, clamped to the map: a camera x of 40 gives columns 2 to 11.
    */
   private void drawMapBackground(Graphics graphics) {
      this.map.render(graphics);
      int cameraX = this.map.cameraX;
      int cameraY = this.map.cameraY;
      int firstCol = cameraX / 16;
      int firstRow = cameraY / 16;
      int lastCol = (cameraX + this.screenWidth + 16) / 16;
      int lastRow = (cameraY + this.screenHeight + 16) / 16;
      if (lastCol >= this.map.mapWidth) {
         lastCol = this.map.mapWidth - 1;
      }

      if (lastRow >= this.map.mapHeight) {
         lastRow = this.map.mapHeight - 1;
      }

      int drawX = -cameraX + (firstCol << 4) + 8;

      for(int col = firstCol; col <= lastCol; ++col) {
         int drawY = -cameraY + (firstRow << 4) + 8;

         for(int row = firstRow; row <= lastRow; ++row) {
            byte tile = this.tiles[col][row];
            boolean shown = this.revealed[col][row];
            Image image = null;
            // Each tile image is centred on its tile. Hidden pickups use the next image index,
            // while the exit is not drawn at all until it is revealed.
            switch(tile) {
            case 1:
               image = MainCanvas.images[30];
               break;
            case 2:
               image = shown ? MainCanvas.images[16] : MainCanvas.images[17];
               break;
            case 3:
               if (shown) {
                  image = MainCanvas.images[18];
               } else {
                  image = MainCanvas.images[19];
               }
               break;
            case 4:
               if (shown) {
                  image = MainCanvas.images[20];
               } else {
                  image = MainCanvas.images[21];
               }
               break;
            case 5:
               if (shown) {
                  image = MainCanvas.images[24];
               } else {
                  image = MainCanvas.images[25];
               }
               break;
            case 6:
               if (shown) {
                  image = MainCanvas.images[22];
               } else {
                  image = MainCanvas.images[23];
               }
               break;
            case 7:
               image = MainCanvas.images[32];
               break;
            case 8:
               image = MainCanvas.images[33];
               break;
            case 9:
               image = MainCanvas.images[29];
               break;
            case 10:
               image = MainCanvas.images[31];
               break;
            case 12:
               image = MainCanvas.images[15];
               break;
            case 13:
               if (shown) {
                  image = MainCanvas.images[14];
               }
               break;
            case 14:
               image = MainCanvas.images[28];
               break;
            case 16:
               image = MainCanvas.images[27];
               break;
            default:
               break;
            }

            if (image != null) {
               graphics.drawImage(image, drawX - image.getWidth() / 2, drawY - image.getHeight() / 2, Graphics.TOP | Graphics.LEFT);
            }

            drawY += 16;
         }

         drawX += 16;
      }

      // The player is not drawn in state 5, so after a death only the map remains.
      if (this.state != 5) {
         int spriteX = this.playerX - 8 - cameraX;
         int spriteY = this.playerY - 8 - cameraY;
         MainCanvas.pushClip(graphics);
         MainCanvas.intersectClip(graphics, spriteX, spriteY, 16, 16);
         // shift the sprite strip so the frame for the current heading falls inside the clip
         switch(this.heading) {
         case 1:
            spriteX -= 48;
            break;
         case 2:
            spriteX -= 32;
            break;
         case 3:
            spriteX -= 16;
            break;
         default:
            break;
         }

         graphics.drawImage(MainCanvas.images[8], spriteX, spriteY, Graphics.TOP | Graphics.LEFT);
         MainCanvas.popClip(graphics);
      }

      Critter.drawAll(graphics, cameraX, cameraY);

      // Beam ends are moved to their tile centres and then trimmed by 8 pixels, so the 4-pixel
      // band runs between the inner edges of the two end tiles.
      for(int i = 0; i < this.beamTiming.length; ++i) {
         if (this.beamOn[i]) {
            int startX = this.map.markerX[this.beamStart[i]] - cameraX + 8;
            int startY = this.map.markerY[this.beamStart[i]] - cameraY + 8;
            int endX = this.map.markerX[this.beamEnd[i]] - cameraX + 8;
            int endY = this.map.markerY[this.beamEnd[i]] - cameraY + 8;
            if (startX >= endX) {
               int swap = startX;
               startX = endX;
               endX = swap;
            }

            if (startY >= endY) {
               int swap = startY;
               startY = endY;
               endY = swap;
            }

            graphics.setColor(16777215);
            if (startX != endX) {
               startX += 8;
               endX -= 8;
               graphics.fillRect(startX, startY - 2, endX - startX + 1, 4);
            } else {
               startY += 8;
               endY -= 8;
               graphics.fillRect(startX - 2, startY, 4, endY - startY + 1);
            }

            graphics.setColor(9025259);
            graphics.drawLine(startX, startY, endX, endY);
         }
      }

      if (this.flashActive) {
         int size;
         if (this.flashDanger) {
            size = 32;
            graphics.setColor(16711680);
         } else {
            size = this.screenWidth;
            graphics.setColor(16777215);
         }

         // Up to three rings, one eighth of the size apart, grow with the tick. With size 32 at
         // tick 7 the radii are 20, 24 and 28. They are filled discs once the player is dead.
         int step = size / 8;
         int rings = Math.min(3, this.flashTick + 1);
         int radius = size * (this.flashTick + 1) / 8 - Math.max(1, rings) * step;
         int centerX = this.flashX - this.map.cameraX;
         int centerY = this.flashY - this.map.cameraY;

         for(int ring = 0; ring < rings; ++ring) {
            if (this.dead) {
               graphics.fillArc(centerX - radius, centerY - radius, radius << 1, radius << 1, 0, 360);
            } else {
               graphics.drawArc(centerX - radius, centerY - radius, radius << 1, radius << 1, 0, 360);
            }

            radius += step;
         }
      }

      int barY = this.screenHeight - 20;
      int barMidY = barY + 10;
      graphics.setColor(0);
      graphics.fillRect(0, barY, this.screenWidth, 20);
      graphics.setColor(8224125);
      graphics.drawLine(0, barY, this.screenWidth, barY);
      // The status bar contents are hidden while a dialog is open and on the death screen, leaving
      // only the empty strip.
      if (this.dialogs == null && (this.state != 5 || this.outcome != 1)) {
         int modeX = MainCanvas.images[7].getWidth() + 3 + 1;
         Image modeImage = MainCanvas.images[16 + 2 * this.mode];
         graphics.drawImage(modeImage, modeX, barMidY - modeImage.getHeight() / 2, Graphics.TOP | Graphics.LEFT);
         int effectX = modeX + 16 + 1;
         int counterWidth = BitmapFont.getStringWidth(1, "00 / 00");
         int counterIconWidth = MainCanvas.images[10].getWidth();
         // Counters are right-aligned: the icon sits left of a space measured for "00 / 00", and
         // the secondary counter sits on the lower half of the bar.
         int counterX = this.screenWidth - 2 - counterWidth - 2 - counterIconWidth;
         Image primaryImage = MainCanvas.images[10 + this.primaryMode];
         int primaryY = barY + 5 - primaryImage.getHeight() / 2;
         graphics.drawImage(primaryImage, counterX, primaryY, Graphics.TOP | Graphics.LEFT);
         BitmapFont.drawString(1, Integer.toString(this.primaryCollected) + " / " + Integer.toString(this.primaryTarget), this.screenWidth - 2 - counterWidth / 2, primaryY + 4, Graphics.HCENTER | Graphics.VCENTER);
         if (this.primaryMode != this.secondaryMode) {
            Image secondaryImage = MainCanvas.images[10 + this.secondaryMode];
            int secondaryY = barMidY + 5 - secondaryImage.getHeight() / 2;
            graphics.drawImage(secondaryImage, counterX, secondaryY, Graphics.TOP | Graphics.LEFT);
            BitmapFont.drawString(1, Integer.toString(this.secondaryCollected) + " / " + Integer.toString(this.secondaryTarget), this.screenWidth - 2 - counterWidth / 2, secondaryY + 4, Graphics.HCENTER | Graphics.VCENTER);
         }

         Image effectImage = null;
         if (this.shieldActive) {
            effectImage = MainCanvas.images[31];
         } else if (this.powerActive) {
            effectImage = MainCanvas.images[32];
         }

         if (effectImage != null) {
            graphics.drawImage(effectImage, effectX, barMidY - 8, Graphics.TOP | Graphics.LEFT);
         }

         int timerLeft = effectX + 16 + 2;
         counterX -= 2;
         // The timer is centred between the effect icon and the counters, with the colon starting
         // at timerX: 125 seconds draws as "02:05".
         int timerX = (timerLeft + counterX) / 2;
         int minutes = this.elapsedSeconds / 60;
         String minutesText = (minutes < 10 ? "0" : "") + minutes;
         int seconds = this.elapsedSeconds % 60;
         String secondsText = (seconds < 10 ? "0" : "") + seconds;
         int colonWidth = BitmapFont.getStringWidth(1, ":");
         BitmapFont.drawString(1, minutesText, timerX, barY + 4, Graphics.TOP | Graphics.RIGHT);
         BitmapFont.drawString(1, ":", timerX, barY + 4, Graphics.TOP | Graphics.LEFT);
         BitmapFont.drawString(1, secondsText, timerX + colonWidth, barY + 4, Graphics.TOP | Graphics.LEFT);
         Image lifeImage = MainCanvas.images[9];
         // Life icons start one and a half icons left of the colon, so three icons are centred
         // under the timer.
         int lifeX = timerX - 3 * lifeImage.getWidth() / 2 + colonWidth / 2;
         int lifeY = barMidY + 5 - lifeImage.getHeight() / 2;
         if (this.lives > 0) {
            for(int i = 0; i < this.lives; ++i) {
               graphics.drawImage(lifeImage, lifeX, lifeY, Graphics.TOP | Graphics.LEFT);
               lifeX += lifeImage.getWidth();
            }
         }
      }

      // The message strip is drawn while messageX, the text's right edge, is still on screen.
      if (this.messageX > 0) {
         int lineHeight = BitmapFont.getLineHeight();
         graphics.setColor(0);
         graphics.fillRect(0, 9, this.screenWidth, lineHeight);
         BitmapFont.drawString(0, this.messageText, this.messageX, 10, Graphics.TOP | Graphics.RIGHT);
      }

   }

   /**
    * Starts a track only when it differs from the remembered one. The track is remembered even
    * with music off, so turning music on later can resume it.
    */
   public static void playMusic(int track) {
      if (currentMusic != track) {
         currentMusic = track;
         if (MainCanvas.musicOn) {
            SoundPlayer.play(track, -1);
         }
      }
   }

   /**
    * Forgets the track without stopping playback.
    */
   public static void resetMusicState() {
      currentMusic = -1;
   }

   public static void stopMusic() {
      SoundPlayer.stop();
      currentMusic = -1;
   }

   /**
    * Stops playback but keeps currentMusic, so resumeMusic restarts the same track.
    */
   public static void pauseMusic() {
      SoundPlayer.stop();
   }

   /**
    * Clears currentMusic before calling playMusic so the same-track check does not block the
    * restart.
    */
   public static void resumeMusic() {
      if (currentMusic != -1) {
         int track = currentMusic;
         currentMusic = -1;
         playMusic(track);
      }

   }

   static {
      // Speeds are in pixels per tick, and modeSpeedIndex picks entries 2, 3, 4 and 3, giving 3,
      // 4, 6 and 4 pixels.
      random = new Random();
      speedTable = new byte[]{0, 2, 3, 4, 6, 8};
      modeSpeedIndex = new byte[]{2, 3, 4, 3};
      // Each entry pairs with the same row of helpTexts and helpImages, which must have equal
      // lengths.
      helpLevels = new byte[]{0, 1, 5, 8, 4, 13, 6, 9, 10, 11};
      // Text values index helpStrings, and image values index MainCanvas.images, with -1 meaning
      // text only.
      helpTexts = new byte[][]{{0, 1, 2, 3}, {5, 6, 7}, {8}, {9}, {10}, {11}, {12}, {15, 13}, {14}, {17}};
      helpImages = new byte[][]{{-1, 24, 16, -1}, {-1, 16, 20}, {18}, {22}, {30}, {32}, {33}, {27, 31}, {29}, {-1}};
      // unused sine table scaled to 1024
      int[] sineTable = new int[]{0, 18, 36, 54, 71, 89, 107, 125, 143, 160, 178, 195, 213, 230, 248, 265, 282, 299, 316, 333, 350, 367, 384, 400, 416, 433, 449, 465, 481, 496, 512, 527, 543, 558, 573, 587, 602, 616, 630, 644, 658, 672, 685, 698, 711, 724, 737, 749, 761, 773, 784, 796, 807, 818, 828, 839, 849, 859, 868, 878, 887, 896, 904, 912, 920, 928, 935, 943, 949, 956, 962, 968, 974, 979, 984, 989, 994, 998, 1002, 1005, 1008, 1011, 1014, 1016, 1018, 1020, 1022, 1023, 1023, 1024, 1024};
      // No track is remembered at start, so the first playMusic call always plays.
      currentMusic = -1;
   }
}
