/*
 * Runs a fixed-point raycasting game on a 128x128 full-screen canvas. A background thread loops
 * forever and branches on the static state byte through the splash, menu, pre-level screen, play,
 * level end, results, name entry and out-of-fuel fade. On each pass it handles the pending key,
 * advances that state's animation, repaints synchronously and sleeps. Key events only record
 * keyCode and timing, so the loop thread, paint() and the static helpers all share the static
 * fields. Levels are parsed from ASCII-digit bytes in length-prefixed resource packs. In play,
 * each frame casts 60 rays, queues up to four units the rays cross, then projects, depth-sorts and
 * draws them. Per-level progress, high scores and options live in static tables that
 * serializeState and deserializeState turn into a byte record.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Date;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Most game state is static so that static helpers such as drainFuel, hitPlayer and selectWorld
 * can change it directly; instance fields mostly hold images and the per-level pixel caches.
 */
public final class GameCanvas extends FullCanvas {
    /**
     * Static so the static resource loaders and selectWorld can open resources through the
     * MIDlet's class; set once by the constructor.
     */
    public static Sitanel midlet;
    /**
     * Created in startGame. In states 1 and 3 the loop passes pending keys to it and paint
     * delegates to it; other handlers point its currentMenu at a menu before switching to state 1.
     */
    public MenuScreen scenes;

    /**
     * Projection constant, 60 times MathUtil.cos(30) over MathUtil.sin(30), where 30 degrees is
     * half the 60-degree view that the rays span. updateRays and updateUnits divide (radius << 6)
     * by a distance to get a height in pixels, so nearer walls and units come out taller.
     */
    public final int radius = 60 * MathUtil.cos(30) / MathUtil.sin(30);
    /**
     * Eight bytes per worldIndex, five groups for worlds 0–4. drawHud reads them as x,y pairs at
     * offsets 0–1, 2–3, 4–5 and 6–7 of the group starting at worldIndex * 8 to place the level
     * images and hudImage.
     */
    public static final byte[] hudLayout = { 48, 76, 48, 79, 48, 72, 56, 62, 48, 76, 48, 79, 48, 72, 56, 62, 48, 76, 48, 79, 48, 72, 56, 62, 48, 76, 48, 79, 48, 72, 56, 62, 48, 76, 48, 79, 48, 72, 56, 62 };
    /**
     * Letters that onLetterKey cycles through. '_' sits last at index 26 and is the filler
     * nameChars starts with, so letterIndex starts at 26.
     */
    public static final char[] alphabet = { 'A', 'B', 'C', 'D', 'E', 'F', 'G', 'H', 'I', 'J', 'K', 'L', 'M', 'N', 'O', 'P', 'Q', 'R', 'S', 'T', 'U', 'V', 'W', 'X', 'Y', 'Z', '_' };
    /**
     * Drawn only in state 0; the loop nulls it when the splash ends so it can be collected.
     */
    public Image splash = null;
    public Image titleImage;
    public Image iconImage;
    public Image roadTile;
    public Image logoImage;
    public Image carsImage;
    public Image menuImage;
    /**
     * Two bar images. drawHud reveals index 0 through a clip as wide as fuel and index 1 through a
     * clip as wide as armor.
     */
    public Image[] digitImages;
    public Image hudImage;
    public Image mapImage;

    /**
     * The current world's pair from the "<world+1>.all" pack. It is static because selectWorld and
     * cycleWorld replace it when the world changes; drawHud picks index 0 or 1 by the bob phase
     * and the attack step.
     */
    public static Image[] levelImages;

    /**
     * Blink counter advanced by the loop. It wraps at 10 in states 2 and 6 and at 6 in state 8,
     * and text blinks by being drawn only while the counter is low.
     */
    public static int frame = 0;

    /**
     * One 64x32 ARGB4444 array per texture, in load order, so wall value v draws from entry v-1
     * (castRay stores rayTile as the wall value minus 1). Only the upper half of a wall is
     * sampled; drawStrip mirrors it below.
     */
    public short[][] texturePixels;
    /**
     * 15x8 icons of 120 shorts each, copied from one strip by loadIcons. iconIndex turns a sprite
     * id into a row of this array.
     */
    public static short[][] iconPixels;
    /**
     * Indexed [sheet][frame 0–9][15x26 pixels]. enemySheets maps a sprite id to the sheet, and
     * unit.step picks the frame in drawUnits.
     */
    public static short[][][] enemyFrames;
    /**
     * Every item and enemy of the level, items first and then enemies, in creation order.
     * queueUnit treats a non-negative cellInfo or cellSecond value as an index into this array.
     */
    public static Unit[] units;
    /**
     * Fill counts for texturePixels, iconPixels, enemyFrames and units. Each loader bumps its own
     * count, and clearGameState zeroes them all.
     */
    public byte textureCount = 0;
    public byte iconCount = 0;
    public byte enemySheetCount = 0;
    public byte unitCount = 0;
    /**
     * Ids of up to four units that this frame's rays crossed, with -1 for empty slots. queueUnit
     * fills them from index slotCount; updateUnits, stepUnits and movePlayer read them.
     */
    public static int[] unitSlots;
    /**
     * Compacted copy of unitSlots that sortUnits orders farthest first. drawUnits paints in this
     * order, and honk scans it from the end to find the nearest unit.
     */
    public int[] visibleSlots;
    /**
     * Next unitSlots entry for queueUnit to write. It goes back to 0 only when the slots are
     * emptied by a room transition or by clearGameState.
     */
    public byte slotCount = 0;
    /**
     * Alternates between 0 and 1 so that stepUnits runs on every second play frame.
     */
    public static byte tick = 0;
    /**
     * Five-frame jolt started by triggerBlink. flashStep 0–3 set the shake offsets to ±1, and step
     * 4 zeroes them and ends the jolt.
     */
    public static boolean flashing = false;
    public static byte flashStep = 0;
    /**
     * Pixel offsets added to walls, units, the banner and the effect icons while the jolt runs.
     */
    public byte shakeX = 0;
    public byte shakeY = 0;
    /**
     * When set, drawHud draws only drawMap and the pause text. Key 35 toggles it and swaps
     * mapImage with the play images, so only one set is held at a time.
     */
    public static boolean mapMode = false;

    /**
     * Idle bob phase 0–5, advanced by toggleHorn on each move and set to 3 when an attack starts.
     * drawHud shifts the level image by 0 or 2 pixels according to it.
     */
    public static byte hintState = 0;
    /**
     * Set by the fire key. While it is true the play loop steps hintStep through the attack
     * animation; toggleHorn and cycleWorld then do nothing, and selectWorld only marks the world
     * as owned.
     */
    public static boolean hintActive = false;
    /**
     * Frame of the attack animation. Default worlds run steps 0–3; world 4 runs 0–3 for its last
     * charge and 0–19 otherwise.
     */
    public static byte hintStep = 0;
    /**
     * Vertical shift of world 4's attack image. It rises by 4 per step to 24, then falls back to
     * 0.
     */
    public static byte hintOffset = 0;

    /**
     * Counts 0–28 in state 11, and the loop moves to state 9 at 28. While it is non-zero, drawHud
     * tints the view.
     */
    public static int fadeStep = 0;
    /**
     * Dispatch value for the loop and paint: 0 splash, 1 and 3 MenuScreen (3 while hidden), 2
     * pre-level screen, 4 play, 5 level end, 6 results, 7 closing slide, 8 name entry, 9 and 10
     * return to a menu, 11 out-of-fuel fade.
     */
    public static byte state = 0;
    /**
     * Written with the state being left whenever a handler switches to state 1.
     */
    public static byte nextState = 1;
    /**
     * Current level 1–10. State 7 increments it before calling startLevel. maxLevel is the highest
     * level unlocked; state 5 raises it and serializeState stores it.
     */
    public static byte level = 1;
    public static byte maxLevel = 1;
    public static boolean soundOn = true;
    public static boolean vibeOn = true;
    /**
     * 0, 1 or any other value picks the first, second or third enemyEnergy value of each enemy
     * type in addEnemy.
     */
    public static byte difficulty = 0;

    /**
     * Shared cursor of readIntFrom and readByteFrom into the current level's bytes. startLevel
     * zeroes it and every read moves it forward, so the level stream has to follow exactly the
     * order in which startLevel reads it.
     */
    public static int readPos = 0;
    /**
     * One row per finished level 1–9: [0] fuel, [1] armor, [2..5] set to 1 for worlds 0–3 owned,
     * [7] bonusCount or -1 when world 4 is not owned, [8] worldIndex. startLevel(n) reads row n-2,
     * the row of the level before it.
     */
    public static byte[][] levelData = new byte[9][9];
    /**
     * Score at the end of each level 1–9, restored as the starting score of the next level.
     */
    public static int[] levelScores = new int[9];
    /**
     * Five best scores kept in descending order by resetNameInput, with a six-character name for
     * each in bestNames at the same index.
     */
    public static int[] bestScores = new int[5];
    public static char[][] bestNames = new char[5][6];
    /**
     * Sprite id shown in a boxed banner for 12 play frames (bannerStep counts them); 0 means no
     * banner.
     */
    public static int bannerTimer = 0;
    public static byte bannerStep = 0;
    /**
     * Timed effects lasting 100 play frames whose icons blink on even steps in drawHud. hornActive
     * also drains 2 fuel at steps 20, 40, 60 and 80, 8 fuel in all.
     */
    public static boolean hornActive = false;
    public static byte hornStep = 0;
    public static boolean brakeActive = false;
    public static byte brakeStep = 0;
    public static boolean lightActive = false;
    public static byte lightStep = 0;
    /**
     * startMillis is taken when play begins in onFireKey. State 5 stores the elapsed time, which
     * the results screen shows as m:ss.
     */
    public static long startMillis = 0L;
    public static long elapsedMillis = 0L;
    /**
     * Counters shown on the results screen as kills/totalEnemies and secretsFound/totalSecrets.
     * startLevel sets totalEnemies from the enemy list, and addItem counts items of type 12 as
     * secrets.
     */
    public static byte totalEnemies = 0;
    public static byte kills = 0;
    public static byte totalSecrets = 0;
    public static byte secretsFound = 0;
    /**
     * Holds the score when play begins. State 5 replaces it with score minus that snapshot, which
     * is the points earned in the level.
     */
    public static int levelScore = 0;
    /**
     * Set when the canvas is hidden or key -6 toggles it. While it is set the play loop only runs
     * onCrash.
     */
    public static boolean pausedFlag = false;
    /**
     * Name being entered. nameCursor is the edited position, and letterIndex is the alphabet index
     * of that position's letter.
     */
    public static char[] nameChars = { '_', '_', '_', '_', '_', '_' };
    public static int nameCursor = 0;
    public static int letterIndex = indexOfLetter('_');
    /**
     * Room transition in progress. The play loop then steps transStep through 0–4 instead of
     * running game logic.
     */
    public static boolean messageActive = false;
    /**
     * Six-frame turn of 180 degrees (6 x 30) started by a double tap of the back key; shakeStep
     * counts the frames.
     */
    public static boolean shakeActive = false;
    public static byte shakeStep = 0;
    /**
     * Auto-drive. While set, each play frame moves forward as the forward key would. A forward
     * double tap sets it; fire, strafing and backing up clear it.
     */
    public static boolean steerActive = false;
    /**
     * Code of the key being handled, 0 for none; only keyPressed writes it. Handlers clear it
     * after use unless keyHeld is set, so a held key is handled again on every frame.
     */
    public static int keyCode;
    /**
     * Code held in keyCode at the last release. A press of that code 80–380 ms after the previous
     * press sets doubleTap.
     */
    public static int lastKey;
    public static boolean keyHeld;
    public static boolean doubleTap = false;
    public static long keyTime = 0L;
    public static long lastKeyTime = 0L;
    /**
     * World position with 64 units per map cell (cell = value >> 6); 96 is the middle of cell 1.
     */
    public static int playerX = 96;
    public static int playerY = 96;
    /**
     * Degrees, normally 0–359. Heading 0 moves along +x and 90 along +y, because movePlayer adds
     * cos to x and sin to y.
     */
    public static int heading = 0;
    /**
     * Results of the 60 rays, one per pair of screen columns. rayDist is the projected wall height
     * in pixels, always even and 92 when a ray has zero length; rayTile is the wall value minus 1;
     * rayTex is the texture column 0–63.
     */
    public static short[] rayDist = new short[60];
    public static byte[] rayTile = new byte[60];
    public static byte[] rayTex = new byte[60];
    /**
     * 32x32 grids indexed row * 32 + col. wallMap holds one digit per cell: 0 is open and 1–9 is a
     * wall whose value selects the texture.
     */
    public static byte[] wallMap;
    /**
     * cellInfo is -1 for open cells, -2 for walls, minus the type for cells set by markCell, or a
     * units index. cellSecond starts at -1 and is the fallback that queueUnit checks.
     */
    public static byte[] cellInfo;
    public static byte[] cellSecond;
    /**
     * -1 until a ray passes the cell, then a copy of its wallMap value; drawMap draws only cells
     * seen this way.
     */
    public static byte[] visibleMap;
    /**
     * Kind of each loaded texture, stored at textureCount + 1 so that wall value v finds its kind
     * at index v.
     */
    public static byte[] textureKinds;
    /**
     * Sheet index in enemyFrames for each sprite id, set by loadEnemySheet.
     */
    public static byte[] enemySheets;
    /**
     * Row in iconPixels for each sprite id. drawHud shows keys 1–3 with sprite ids 18–20.
     */
    public static byte[] iconIndex;
    /**
     * Extra milliseconds added to the sleep of each play frame; clearGameState resets it.
     */
    public static int pendingDelay = 0;
    /**
     * Number of frames a turn key has been held, which speeds up the turn; keyPressed resets it to
     * 0.
     */
    public static byte turnStep = 0;
    /**
     * Reused counter: first the splash frames up to 60, then level-loading progress. startLevel
     * calls pumpFrame 13 times from 0, and drawMenu and onFireKey test for 13 and 14.
     */
    public static byte frameCount = 0;
    /**
     * Step of the room transition. exitSide 0–3 records which probe (x-22, x+22, y-22, y+22) found
     * the passage cell in movePlayer, and so which way the transition moves the player.
     */
    public static byte transStep = 0;
    public static int exitSide = 0;
    /**
     * Slide of the pre-level and results screens from 1 (closed) to 55 (open) in steps of 2.
     * Because it stays odd, both 55 and 1 are hit exactly.
     */
    public static byte slideOffset = 1;
    /**
     * Passage index of a marked cell beside the player (-cellInfo - 10), negative when there is
     * none. 89 ends the level; other values name the key in keysHeld that opens the passage.
     */
    public byte hoverSlot = 0;
    /**
     * Tables filled by loadConfig in this order. enemyEnergy holds three values per enemy type,
     * one per difficulty, for six types.
     */
    public static byte[] enemyEnergy;
    public static byte[] enemyDamage;
    public static byte[] killScores;
    public static byte[] weaponDamage;
    public static byte[] itemAmounts;
    public static byte[] itemScores;
    /**
     * Set by hitPlayer. drawHud paints a red frame once and clears the flag, so each hit flashes
     * for one frame.
     */
    public static boolean flashBorder;
    /**
     * Which of the five worlds are owned. Index 0 is set in startGame; index 4 decides whether
     * saveProgress stores the bonus count.
     */
    public static boolean[] weaponsOwned = new boolean[5];
    /**
     * Keys for passages 1–3. keysHeld[0] is set in startGame and never cleared, so passage 0 is
     * always open.
     */
    public static boolean[] keysHeld = new boolean[4];
    /**
     * Current world 0–4. It picks the level image pack and the hudLayout group; world 4 uses the
     * bonus-charge attack.
     */
    public static int worldIndex = 0;
    /**
     * Fuel 0–25, which is also the fuel bar width in pixels; when drainFuel brings it to 0 the
     * fade starts. armor is kept in the same 0–25 range.
     */
    public static byte fuel = 25;
    public static byte armor = 0;
    public static int score = 0;
    /**
     * Bonus charges 0–8 used by world 4's attack, one per attack.
     */
    public static byte bonusCount = 0;

    /**
     * Only stores the MIDlet. Resources, tables and the loop thread are set up later in startGame.
     */
    public GameCanvas(Sitanel midlet)
    {
        super();
        GameCanvas.midlet = midlet;
    }

    /**
     * Builds the menu screen, loads the splash and menu images, sizes and fills the config tables,
     * seeds MathUtil, and then starts the loop thread. All later game work runs on that thread,
     * while key events arrive through keyPressed and keyReleased.
     */
    public final void startGame()
    {
        try {
            scenes = new MenuScreen(this);
            try {
                // A missing splash only prints a trace; startup continues.
                splash = Image.createImage("/s.png");
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            levelImages = new Image[2];
            digitImages = new Image[2];
            loadMenuImages();
            // Key 0 and world 0 are owned from the start and never cleared, so passage 0 always
            // opens and cycleWorld always has at least one world.
            keysHeld[0] = true;
            weaponsOwned[0] = true;
            // These arrays are sized before loadConfig, which reads exactly as many values as each
            // array holds: 18+72+18+5+6+20 = 139 two-character numbers.
            enemyEnergy = new byte[18];
            enemyDamage = new byte[72];
            killScores = new byte[18];
            weaponDamage = new byte[5];
            itemAmounts = new byte[6];
            itemScores = new byte[20];
            loadConfig();
            // Seeds MathUtil from the clock with the scramble that java.util.Random applies to a
            // seed: XOR with 0x5DEECE66D, then keep the low 48 bits.
            MathUtil.seed = new Date().getTime();
            MathUtil.seed ^= 0x5DEECE66DL;
            MathUtil.seed &= (1L << 48) - 1;
            // Each pass is one frame: the branch for the current state handles a pending key and
            // advances its animation, then the loop repaints, waits for the paint and sleeps.
            Thread mainLoop = new Thread() {
                public final void run()
                {
                    long loopStart = 0L;
                    while (true) {
                        // Splash: it ends after 60 passes, or on the next pass after any key,
                        // because onTimeout sets frameCount to 60.
                        if (state == 0) {
                            loopStart = System.currentTimeMillis();
                            if (keyCode != 0) {
                                onTimeout();
                            }
                            if (frameCount == 60) {
                                frameCount = 0;
                                splash = null;
                                System.gc();
                                state = 1;
                                SoundManager.playSound(0);
                                // keyPressed(0) empties keyCode so the key that ended the splash
                                // is not handled again by the menu.
                                keyPressed(0);
                            } else {
                                frameCount++;
                            }
                        } else if (state == 1) {
                            loopStart = System.currentTimeMillis();
                            // Once the canvas is hidden, sounds stop and state 3 routes keys to
                            // handleKeyRelease.
                            if (isShown()) {
                                if (keyCode != 0) {
                                    scenes.handleKeyPress();
                                }
                            } else {
                                SoundManager.stopSounds();
                                state = 3;
                            }
                        } else if (state == 3) {
                            loopStart = System.currentTimeMillis();
                            if (keyCode != 0) {
                                scenes.handleKeyRelease();
                            }
                        } else if (state == 2) {
                            loopStart = System.currentTimeMillis();
                            if (keyCode != 0) {
                                onFireKey();
                            }
                            // Blink counter for the prompt text.
                            frame++;
                            if (frame >= 10) {
                                frame = 0;
                            }
                            // At 13 (the end of loading), pumpFrame raises frameCount to 14, which
                            // switches drawMenu from the loading bar to the slide. slideOffset
                            // then opens 1, 3, … 55 over 27 passes.
                            if (frameCount == 13) {
                                pumpFrame();
                            } else if (slideOffset <= 54) {
                                slideOffset += 2;
                            }
                        } else if (state == 6) {
                            loopStart = System.currentTimeMillis();
                            if (keyCode != 0) {
                                onMenuKey();
                            }
                            frame++;
                            if (frame >= 10) {
                                frame = 0;
                            }
                            if (slideOffset <= 54) {
                                slideOffset += 2;
                            }
                        } else if (state == 8) {
                            loopStart = System.currentTimeMillis();
                            if (keyCode != 0) {
                                onLetterKey();
                            }
                            frame++;
                            if (frame >= 6) {
                                frame = 0;
                            }
                        } else if (state == 7) {
                            loopStart = System.currentTimeMillis();
                            if (keyCode != 0) {
                                onBackKey();
                            }
                            if (slideOffset >= 3) {
                                slideOffset -= 2;
                            } else {
                                state = 2;
                                level++;
                                GameCanvas.this.startLevel(level);
                            }
                        } else if (state == 5) {
                            loopStart = System.currentTimeMillis();
                            elapsedMillis = System.currentTimeMillis() - startMillis;
                            if (level != 10) {
                                saveProgress();
                            } else {
                                kills++;
                            }
                            // Turns the start-of-level snapshot into the points earned in this
                            // level.
                            levelScore = score - levelScore;
                            clearGameState();
                            freeLevelImages();
                            loadFallbackImages();
                            // Only the menu item equal to the new maxLevel is switched on; when
                            // maxLevel does not grow, nothing changes.
                            if (level + 1 > maxLevel) {
                                maxLevel = (byte) (level + 1);
                                if (maxLevel == 2) {
                                    MenuScreen.levelTwoItem.enabled = true;
                                }
                                if (maxLevel == 3) {
                                    MenuScreen.levelThreeItem.enabled = true;
                                }
                                if (maxLevel == 4) {
                                    MenuScreen.levelFourItem.enabled = true;
                                }
                                if (maxLevel == 5) {
                                    MenuScreen.levelFiveItem.enabled = true;
                                }
                                if (maxLevel == 6) {
                                    MenuScreen.levelSixItem.enabled = true;
                                }
                                if (maxLevel == 7) {
                                    MenuScreen.levelSevenItem.enabled = true;
                                }
                                if (maxLevel == 8) {
                                    MenuScreen.levelEightItem.enabled = true;
                                }
                                if (maxLevel == 9) {
                                    MenuScreen.levelNineItem.enabled = true;
                                }
                                if (maxLevel == 10) {
                                    MenuScreen.levelTenItem.enabled = true;
                                }
                            }
                            SoundManager.playSound(3);
                            state = 6;
                        } else if (state == 9) {
                            clearGameState();
                            freeLevelImages();
                            loadMenuImages();
                            scenes.currentMenu = scenes.tryAgainMenu;
                            state = 1;
                            SoundManager.playSound(0);
                        } else if (state == 10) {
                            freeLevelImages();
                            loadMenuImages();
                            scenes.currentMenu = scenes.endingMenu;
                            state = 1;
                        } else if (state == 11) {
                            loopStart = System.currentTimeMillis();
                            if (fadeStep >= 28) {
                                keyPressed(0);
                                state = 9;
                            } else {
                                fadeStep++;
                            }
                        } else if (state == 4) {
                            loopStart = System.currentTimeMillis();
                            // A hidden canvas pauses play, so nothing moves while the screen is
                            // away.
                            if (!isShown()) {
                                pausedFlag = true;
                            }
                            if (!pausedFlag) {
                                if (!messageActive) {
                                    if (keyCode != 0) {
                                        handleKey();
                                    }
                                    // Jolt offsets (shakeX, shakeY) by step: (-1,0), (1,-1),
                                    // (-1,-1), (1,1), then (0,0) and done.
                                    if (flashing) {
                                        if (flashStep == 0) {
                                            shakeX = -1;
                                            flashStep += 1;
                                        } else if (flashStep == 1) {
                                            shakeX = 1;
                                            shakeY = -1;
                                            flashStep += 1;
                                        } else if (flashStep == 2) {
                                            shakeX = -1;
                                            flashStep += 1;
                                        } else if (flashStep == 3) {
                                            shakeX = 1;
                                            shakeY = 1;
                                            flashStep += 1;
                                        } else if (flashStep == 4) {
                                            shakeY = 0;
                                            shakeX = 0;
                                            flashing = false;
                                        }
                                    }
                                    // Auto-drive advances the bob phase and moves forward exactly
                                    // as key 50 does.
                                    if (steerActive) {
                                        toggleHorn();
                                        movePlayer(0);
                                    }
                                    if (shakeActive) {
                                        heading += 30;
                                        shakeStep++;
                                        if (shakeStep == 6) {
                                            shakeActive = false;
                                            shakeStep = 0;
                                        }
                                    }
                                    // The banner stays up for 12 play frames.
                                    if (bannerTimer != 0) {
                                        bannerStep++;
                                        if (bannerStep == 12) {
                                            bannerTimer = 0;
                                            bannerStep = 0;
                                        }
                                    }
                                    if (hornActive) {
                                        hornStep++;
                                        switch (hornStep) {
                                        case 20:
                                        case 40:
                                        case 60:
                                        case 80:
                                            drainFuel(2);
                                            break;
                                        case 100:
                                            hornActive = false;
                                            hornStep = 0;
                                        }
                                    }
                                    if (brakeActive) {
                                        brakeStep++;
                                        if (brakeStep == 100) {
                                            brakeActive = false;
                                            brakeStep = 0;
                                        }
                                    }
                                    if (lightActive) {
                                        lightStep++;
                                        if (lightStep == 100) {
                                            lightActive = false;
                                            lightStep = 0;
                                        }
                                    }
                                    // Attack animation. In the default worlds, step 0 sets the bob
                                    // phase to 3, step 1 strikes through honk, and step 3 ends. If
                                    // fire (-5 or 53) is still the current code, keyPressed(0)
                                    // clears it, so holding fire gives one attack per press.
                                    if (hintActive) {
                                        switch (worldIndex) {
                                        default:
                                            switch (hintStep) {
                                            case 0:
                                                hintState = 3;
                                                hintStep += 1;
                                                break;
                                            case 1:
                                                hintStep += 1;
                                                honk();
                                                break;
                                            case 2:
                                                hintStep += 1;
                                                break;
                                            case 3:
                                                hintStep = 0;
                                                hintActive = false;
                                                if (keyCode == -5 || keyCode == 0x35) {
                                                    keyPressed(0);
                                                }
                                            }
                                            break;
                                        // World 4 spends bonus charges. With one left it runs a
                                        // 4-step attack. With more it runs 20 steps that lift the
                                        // image by 4 per step on steps 3–8 (to 24) and lower it on
                                        // 13–18. Each run uses one charge, and with none the
                                        // attack ends at once.
                                        case 4:
                                            if (bonusCount == 1) {
                                                switch (hintStep) {
                                                case 0:
                                                    hintState = 3;
                                                    hintStep += 1;
                                                    honk();
                                                    break;
                                                case 1:
                                                    hintStep += 1;
                                                    break;
                                                case 2:
                                                    hintStep += 1;
                                                    bonusCount--;
                                                    break;
                                                case 3:
                                                    hintOffset = 0;
                                                    hintStep = 0;
                                                    hintActive = false;
                                                    if (keyCode == -5 || keyCode == 0x35) {
                                                        keyPressed(0);
                                                    }
                                                }
                                            } else if (bonusCount != 0) {
                                                switch (hintStep) {
                                                case 0:
                                                    hintState = 3;
                                                    hintStep += 1;
                                                    honk();
                                                    break;
                                                case 1:
                                                    hintStep += 1;
                                                    break;
                                                case 2:
                                                    hintStep += 1;
                                                    break;
                                                case 3:
                                                case 4:
                                                case 5:
                                                case 6:
                                                case 7:
                                                case 8:
                                                    hintStep += 1;
                                                    hintOffset = (byte) (hintOffset + 4);
                                                    break;
                                                case 9:
                                                case 10:
                                                case 11:
                                                case 12:
                                                    hintStep += 1;
                                                    break;
                                                case 13:
                                                case 14:
                                                case 15:
                                                case 16:
                                                case 17:
                                                case 18:
                                                    hintStep += 1;
                                                    hintOffset = (byte) (hintOffset - 4);
                                                    break;
                                                case 19:
                                                    hintOffset = 0;
                                                    bonusCount--;
                                                    hintStep = 0;
                                                    hintActive = false;
                                                    if (keyCode == -5 || keyCode == 0x35) {
                                                        keyPressed(0);
                                                    }
                                                }
                                            } else if (bonusCount == 0) {
                                                hintOffset = 0;
                                                hintStep = 0;
                                                hintActive = false;
                                                if (keyCode == -5 || keyCode == 0x35) {
                                                    keyPressed(0);
                                                }
                                            }
                                        }
                                    }
                                    // Every play pass recasts the rays and reprojects the units;
                                    // units themselves act on every second pass.
                                    updateRays();
                                    updateUnits();
                                    if (tick >= 1) {
                                        tick = 0;
                                        stepUnits();
                                    } else {
                                        tick++;
                                    }
                                } else if (transStep == 2) {
                                    // The slots are emptied because the view changes completely.
                                    // The player lands two cells along exitSide, 24 units into the
                                    // cell on that axis and centred on the other. Example:
                                    // exitSide 0 with playerX 300 (cell 4) gives (4-2)*64+24 =
                                    // 152.
                                    for (int i = 0; i < 4; i++) {
                                        if (unitSlots[i] != -1) {
                                            units[unitSlots[i]].visible = false;
                                            units[unitSlots[i]].queued = false;
                                            unitSlots[i] = -1;
                                        }
                                    }
                                    slotCount = 0;
                                    switch (exitSide) {
                                    case 0:
                                        playerX = ((playerX >> 6) - 2) * 64 + 24;
                                        playerY = (playerY >> 6) * 64 + 32;
                                        break;
                                    case 1:
                                        playerX = ((playerX >> 6) + 2) * 64 + 24;
                                        playerY = (playerY >> 6) * 64 + 32;
                                        break;
                                    case 2:
                                        playerX = (playerX >> 6) * 64 + 32;
                                        playerY = ((playerY >> 6) - 2) * 64 + 24;
                                        break;
                                    case 3:
                                        playerX = (playerX >> 6) * 64 + 32;
                                        playerY = ((playerY >> 6) + 2) * 64 + 24;
                                        break;
                                    }
                                    // Recast at once so the new view is ready when the black
                                    // screen ends.
                                    updateRays();
                                    updateUnits();
                                    transStep++;
                                } else if (transStep == 4) {
                                    messageActive = false;
                                    transStep = 0;
                                } else {
                                    transStep++;
                                }
                            } else {
                                // While paused, only the pause keys are handled.
                                onCrash();
                            }
                        }
                        repaint();
                        serviceRepaints();
                        // Play aims for 90 ms per pass plus pendingDelay; other states except the
                        // fade aim for 10 ms. Every pass then yields and sleeps another 15 ms.
                        if (state == 4) {
                            loopStart = 90L - (System.currentTimeMillis() - loopStart);
                            if (loopStart > 0L) {
                                try {
                                    Thread.sleep(loopStart + pendingDelay);
                                } catch (Exception ex) {
                                    ex.printStackTrace();
                                }
                            }
                        } else if (state != 11) {
                            loopStart = 10L - (System.currentTimeMillis() - loopStart);
                            if (loopStart > 0L) {
                                try {
                                    Thread.sleep(loopStart);
                                } catch (Exception ex) {
                                    ex.printStackTrace();
                                }
                            }
                        }
                        try {
                            Thread.yield();
                            Thread.sleep(15L);
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                }
            };
            mainLoop.start();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Reads "s.cfg" as back-to-back two-character decimal numbers and fills the six tables in a
     * fixed order. The file must list the values in that order with no separators, since each
     * readConfigNumber call takes exactly the next two characters.
     */
    public final void loadConfig()
    {
        InputStream input = this.getClass().getResourceAsStream("s.cfg");
        InputStreamReader reader = new InputStreamReader(input);

        try {
            int i;
            for (i = 0; i < enemyEnergy.length; i++) {
                enemyEnergy[i] = (byte) readConfigNumber(reader);
            }

            for (i = 0; i < enemyDamage.length; i++) {
                enemyDamage[i] = (byte) readConfigNumber(reader);
            }

            for (i = 0; i < killScores.length; i++) {
                killScores[i] = (byte) readConfigNumber(reader);
            }

            for (i = 0; i < weaponDamage.length; i++) {
                weaponDamage[i] = (byte) readConfigNumber(reader);
            }

            for (i = 0; i < itemAmounts.length; i++) {
                itemAmounts[i] = (byte) readConfigNumber(reader);
            }

            for (i = 0; i < itemScores.length; i++) {
                itemScores[i] = (byte) readConfigNumber(reader);
            }

            reader.close();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Loads level n from entry n-1 of "/m.all" and rebuilds every per-level array. It runs on the
     * loop thread, so its 13 pumpFrame calls repaint the 13-step loading bar that drawMenu shows.
     */
    public final void startLevel(int newLevel)
    {
        level = (byte) newLevel;
        SoundManager.stopSounds();
        // Levels after the first carry over fuel, armor, worlds, bonus and score from the row
        // saved at the end of the previous level; level 1 starts fresh.
        if (newLevel > 1) {
            restoreProgress(newLevel);
        } else if (newLevel == 1) {
            fuel = 25;
            armor = 0;
            score = 0;
            bonusCount = 0;

            int i;
            for (i = 1; i < 4; i++) {
                keysHeld[i] = false;
            }

            for (i = 1; i < 5; i++) {
                weaponsOwned[i] = false;
            }

            worldIndex = 0;
        }

        totalEnemies = 0;
        kills = 0;
        totalSecrets = 0;
        secretsFound = 0;
        pausedFlag = false;
        frameCount = 0;
        // Stream order: 1024 wall digits, textures, icons, enemy sheets, marked cells, unit array
        // size, items, enemies, then the player start. Apart from the wall digits, each number is
        // two ASCII digits read through readPos.
        byte[] levelBytes = loadResourceBytes(midlet, "/m.all", newLevel - 1);
        readPos = 0;
        int count = 0;
        wallMap = new byte[1024];
        cellInfo = new byte[1024];
        cellSecond = new byte[1024];
        visibleMap = new byte[1024];
        unitSlots = new int[4];
        visibleSlots = new int[4];
        textureKinds = new byte[15];
        enemySheets = new byte[7];
        iconIndex = new byte[21];
        pumpFrame();

        int i;
        for (i = 0; i < 1024; i++) {
            wallMap[i] = readByteFrom(levelBytes);
        }

        pumpFrame();

        // Walls get -2 so that queueUnit never reads them as unit ids; open cells get -1.
        for (i = 0; i < 1024; i++) {
            cellInfo[i] = -1;
            cellSecond[i] = -1;
            if (wallMap[i] != 0) {
                cellInfo[i] = -2;
            }
        }

        pumpFrame();

        for (i = 0; i < visibleMap.length; i++) {
            visibleMap[i] = -1;
        }

        pumpFrame();

        for (i = 0; i < 4; i++) {
            unitSlots[i] = -1;
            visibleSlots[i] = -1;
        }

        pumpFrame();
        loadTextures(levelBytes);
        pumpFrame();
        loadIcons(levelBytes);
        pumpFrame();
        count = readIntFrom(levelBytes);
        // Allocated at full size before the sheets are copied in, one sheet per listed sprite id.
        enemyFrames = new short[count][10][390];

        for (i = 1; i <= count; i++) {
            int spriteId = readIntFrom(levelBytes);
            loadEnemySheet(spriteId);
        }

        pumpFrame();
        // Marked cells arrive as col, row, type triples and go through markCell.
        count = readIntFrom(levelBytes);

        int col;
        int row;
        int type;
        for (i = 1; i <= count; i++) {
            col = readIntFrom(levelBytes);
            row = readIntFrom(levelBytes);
            type = readIntFrom(levelBytes);
            markCell(col, row, type);
        }

        pumpFrame();
        // Size of units. It must cover items plus enemies, because both lists append to the same
        // array.
        count = readIntFrom(levelBytes);
        units = new Unit[count];
        pumpFrame();
        count = readIntFrom(levelBytes);

        for (i = 1; i <= count; i++) {
            col = readIntFrom(levelBytes);
            row = readIntFrom(levelBytes);
            type = readIntFrom(levelBytes);
            addItem(col, row, type);
        }

        pumpFrame();
        count = readIntFrom(levelBytes);
        // The enemy count doubles as the total shown on the results screen.
        totalEnemies = (byte) count;

        for (i = 1; i <= count; i++) {
            col = readIntFrom(levelBytes);
            row = readIntFrom(levelBytes);
            type = readIntFrom(levelBytes);
            addEnemy(col, row, type);
        }

        pumpFrame();
        // The start cell is centred (+32), and the heading comes in 15-degree steps, so 6 gives
        // 90.
        playerX = readIntFrom(levelBytes) * 64 + 32;
        playerY = readIntFrom(levelBytes) * 64 + 32;
        heading = readIntFrom(levelBytes) * 15;
        pumpFrame();
        System.gc();
        // Initial rays and units so the first play frame already has a view.
        updateRays();
        updateUnits();
        // Fuel is set back to 25 here, after any value restoreProgress loaded.
        fuel = 25;
    }

    /**
     * Drops all per-level arrays and resets every effect, counter and timer so the next startLevel
     * starts clean. Keys 1–3 are lost; key 0 and the owned worlds stay.
     */
    public final void clearGameState()
    {
        wallMap = null;
        cellInfo = null;
        cellSecond = null;
        visibleMap = null;
        textureKinds = null;
        enemySheets = null;
        iconIndex = null;
        texturePixels = null;
        iconPixels = null;
        enemyFrames = null;
        units = null;
        textureCount = 0;
        iconCount = 0;
        enemySheetCount = 0;
        unitCount = 0;
        unitSlots = null;
        visibleSlots = null;
        slotCount = 0;
        tick = 0;
        flashing = false;
        flashStep = 0;
        shakeX = 0;
        shakeY = 0;
        messageActive = false;
        hoverSlot = 0;
        hintActive = false;
        turnStep = 0;
        shakeActive = false;
        steerActive = false;
        bannerTimer = 0;
        hornActive = false;
        hornStep = 0;
        brakeActive = false;
        brakeStep = 0;
        lightActive = false;
        lightStep = 0;
        mapMode = false;
        frameCount = 0;
        pendingDelay = 0;
        fadeStep = 0;
        flashBorder = false;

        for (int i = 1; i < 4; i++) {
            keysHeld[i] = false;
        }

        freeLevelImages();
        System.gc();
    }

    /**
     * serviceRepaints waits until paint has run, so each call shows a frame and counts one loading
     * step in frameCount.
     */
    public final void pumpFrame()
    {
        repaint();
        serviceRepaints();
        frameCount++;
    }

    /**
     * Concatenates the next two characters and parses them, so "07" gives 7. A non-digit or the
     * end of the stream (read returns -1) makes the parse fail; the trace is printed and 0 is
     * returned, with both characters still consumed.
     */
    public final int readConfigNumber(InputStreamReader reader)
    {
        int value = 0;
        String digits = "";

        try {
            digits = digits + (char) reader.read();
            digits = digits + (char) reader.read();
            value = Integer.valueOf(digits).intValue();
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return value;
    }

    /**
     * Reads two ASCII digits at readPos as a decimal 0–99 and advances readPos by 2. Unlike
     * readByteFrom, a failed parse here is not caught.
     */
    public final int readIntFrom(byte[] data)
    {
        int value = 0;
        String digits = "";
        digits = digits + (char) data[readPos];
        ++readPos;
        digits = digits + (char) data[readPos];
        ++readPos;
        value = Integer.valueOf(digits).intValue();
        return value;
    }

    /**
     * Reads one ASCII digit as 0–9. readPos advances even when the parse fails, which prints a
     * trace and yields 0.
     */
    public final byte readByteFrom(byte[] data)
    {
        byte value = 0;

        try {
            char digit = (char) data[readPos];
            ++readPos;
            value = Byte.parseByte("" + digit);
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return value;
    }

    /**
     * Reads the texture count and kinds. Kinds 2, 4, 6, 7, 8, 11, 12 and 14 map to images 0–7 of
     * "/t.all", and any other kind is used directly as the image index. Each chosen image becomes
     * a 64x32 pixel array.
     */
    public final void loadTextures(byte[] data)
    {
        int count = readIntFrom(data);
        texturePixels = new short[count][2048];
        Image[] tiles = new Image[8];
        loadImages(midlet, "/t.all", tiles);

        try {
            for (int i = 1; i <= count; i++) {
                int kind = readIntFrom(data);
                int tile = kind;
                switch (kind) {
                case 2:
                    tile = 0;
                    break;
                case 4:
                    tile = 1;
                    break;
                case 6:
                    tile = 2;
                    break;
                case 7:
                    tile = 3;
                    break;
                case 8:
                    tile = 4;
                    break;
                case 11:
                    tile = 5;
                    break;
                case 12:
                    tile = 6;
                    break;
                case 14:
                    tile = 7;
                }

                texturePixels[textureCount] = imageToPixels(tiles[tile], 64, 32);
                // The kind is stored one slot above its texture index, so textureKinds[wall value]
                // gives the kind of that wall's texture.
                textureKinds[textureCount + 1] = (byte) kind;
                textureCount++;
            }

            System.gc();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Draws "/i2.png" into a 300x8 ARGB buffer and copies the 15x8 block of each listed sprite id.
     * Id n starts at x = (n-1)*15, so id 3 is read from x 30 and the buffer holds ids 1–20.
     */
    public final void loadIcons(byte[] data)
    {
        int count = readIntFrom(data);
        iconPixels = new short[count][120];
        try {
            Image strip = Image.createImage("/i2.png");
            Image buffer = DirectUtils.createImage(300, 8, 0);
            DirectGraphics bufferGraphics = DirectUtils.getDirectGraphics(buffer.getGraphics());
            bufferGraphics.drawImage(strip, 0, 0, 20, 0);
            for (int i = 1; i <= count; i++) {
                int spriteId = readIntFrom(data);
                // The icon is stored at the next free iconPixels row, and iconIndex remembers that
                // row for the id.
                bufferGraphics.getPixels(iconPixels[iconCount], 0, 15, (spriteId - 1) * 15, 0, 15, 8, DirectGraphics.TYPE_USHORT_4444_ARGB);
                iconIndex[spriteId] = iconCount;
                iconCount++;
            }

            System.gc();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Loads "<id>.png", draws it into a 180x26 buffer and copies ten 15x26 frames placed side by
     * side (frame i at x = i*15) into the next enemyFrames sheet.
     */
    public final void loadEnemySheet(int spriteId)
    {
        try {
            Image strip = Image.createImage(spriteId + ".png");
            Image buffer = DirectUtils.createImage(180, 26, 0);
            DirectGraphics bufferGraphics = DirectUtils.getDirectGraphics(buffer.getGraphics());
            bufferGraphics.drawImage(strip, 0, 0, 20, 0);
            for (int i = 0; i < 10; i++)
            {
                bufferGraphics.getPixels(enemyFrames[enemySheetCount][i], 0, 15, i * 15, 0, 15, 26, DirectGraphics.TYPE_USHORT_4444_ARGB);
            }
            enemySheets[spriteId] = enemySheetCount;
            enemySheetCount++;
            System.gc();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Places an item at the centre of its cell; type 12 also counts toward totalSecrets.
     */
    public final void addItem(int col, int row, int type)
    {
        if (type == 12) {
            totalSecrets++;
        }
        Unit unit = new Unit(unitCount, col * 64 + 32, row * 64 + 32, type, 0, false);
        units[unitCount] = unit;
        unitCount++;
    }

    /**
     * An enemy's energy comes from enemyEnergy[(type-1)*3 + column], where the column follows
     * difficulty. For example, type 2 on difficulty 1 reads index 4.
     */
    public final void addEnemy(int col, int row, int type)
    {
        Unit unit;
        if (difficulty == 0) {
            unit = new Unit(unitCount, col * 64 + 32, row * 64 + 32, type, enemyEnergy[(type - 1) * 3], true);
        } else if (difficulty == 1) {
            unit = new Unit(unitCount, col * 64 + 32, row * 64 + 32, type, enemyEnergy[(type - 1) * 3 + 1], true);
        } else {
            unit = new Unit(unitCount, col * 64 + 32, row * 64 + 32, type, enemyEnergy[(type - 1) * 3 + 2], true);
        }
        units[unitCount] = unit;
        unitCount++;
    }

    /**
     * Stores the negated type. movePlayer reads it back as -cellInfo - 10, so type 10 is passage
     * 0, type 13 is passage 3 and type 99 gives 89, the level exit. drawMap highlights cells with
     * type 10 or more.
     */
    public final void markCell(int col, int row, int value)
    {
        cellInfo[row * 32 + col] = (byte) (- value);
    }

    /**
     * Copies the image, draws it at the top-left (anchor 20 is TOP|LEFT) of a new width x height
     * ARGB buffer, and reads the buffer back as 4444 pixels row by row. Any area the image does
     * not cover keeps the buffer's initial value.
     */
    public final short[] imageToPixels(Image source, int width, int height)
    {
        short[] pixels = new short[width * height];
        try {
            Image copy = Image.createImage(source);
            Image buffer = DirectUtils.createImage(width, height, 0);
            DirectGraphics bufferGraphics = DirectUtils.getDirectGraphics(buffer.getGraphics());
            bufferGraphics.drawImage(copy, 0, 0, 20, 0);
            bufferGraphics.getPixels(pixels, 0, width, 0, 0, width, height, DirectGraphics.TYPE_USHORT_4444_ARGB);
            System.gc();
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }

        return pixels;
    }

    /**
     * Builds the upper half of one run of wall columns starting at screen column startColumn. Each
     * texture sample fills two pixels, because one ray covers two columns (ray = column / 2).
     */
    public final short[] buildWallStrip(int tile, int texColumn, int height, int width, int startColumn, byte fullHeight)
    {
        short[] pixels;
        int row;
        int col;
        int ray;
        if (fullHeight == 1) {
            // Tall walls (fullHeight 1) are cut to the 46 rows of the upper viewport half.
            // Sampling skips (dist-92)/2 rows first, so dist 184 starts at texture row
            // (0+46)*64/184 = 16.
            pixels = new short[46 * width];

            for (row = 0; row < 46; row++) {
                for (col = 0; col < width; col += 2) {
                    ray = (col + startColumn) * 60 / 120;
                    short dist;
                    // Within a tall run, a ray shorter than 92 is treated as 92, so the texture
                    // row stays in range.
                    if ((dist = rayDist[ray]) < 92) {
                        dist = 92;
                    }

                    short pixel = texturePixels[tile][(row + (dist - 92 >> 1)) * 64 / dist * 64 + rayTex[ray]];
                    pixels[row * width + col] = pixel;
                    pixels[row * width + (col + 1)] = pixel;
                }
            }
            return pixels;
        }

        // Normal walls get height/2 rows, each sampling texture row row*64/height. With height 40
        // that is 20 rows, and row 19 reads texture row 30.
        pixels = new short[(height >> 1) * width];

        for (row = 0; row < height >> 1; row++) {
            for (col = 0; col < width; col += 2) {
                ray = (col + startColumn) * 60 / 120;
                short pixel = texturePixels[tile][row * 64 / height * 64 + rayTex[ray]];
                pixels[row * width + col] = pixel;
                pixels[row * width + (col + 1)] = pixel;
            }
        }

        return pixels;
    }

    // Scales the source to the target size, mirroring the lower half from the top rows.
    public final short[] mirrorPixels(short[] source, int srcWidth, int srcHeight, int dstWidth, int dstHeight, int skipRows)
    {
        // Nearest-neighbour scale: destination pixel (row, col) takes source row
        // row*srcHeight/dstHeight and column col*srcWidth/dstWidth. The loops walk the top-left
        // quarter and write four positions per step, each sampled from its own source position.
        // The bottom skipRows rows stay 0; a zero or negative skipRows fills every row. Sizes are
        // even (updateUnits rounds them), so the quarters cover every pixel.
        short[] result = new short[dstWidth * dstHeight];

        for (int row = 0; row < dstHeight >> 1; row++) {
            for (int col = 0; col < dstWidth >> 1; col++) {
                result[row * dstWidth + col] = source[row * srcHeight / dstHeight * srcWidth + col * srcWidth / dstWidth];
                result[row * dstWidth + (dstWidth - col - 1)] = source[row * srcHeight / dstHeight * srcWidth + (dstWidth - col - 1) * srcWidth / dstWidth];
                if (row >= skipRows) {
                    result[(dstHeight - row - 1) * dstWidth + col] = source[(dstHeight - row - 1) * srcHeight / dstHeight * srcWidth + col * srcWidth / dstWidth];
                    result[(dstHeight - row - 1) * dstWidth + (dstWidth - col - 1)] = source[(dstHeight - row - 1) * srcHeight / dstHeight * srcWidth + (dstWidth - col - 1) * srcWidth / dstWidth];
                }
            }
        }

        return result;
    }

    /**
     * Casts 60 rays one degree apart, from heading-30 to heading+29. castRay's length times cos of
     * the offset from heading, shifted right by 20, gives the perpendicular distance; this keeps
     * flat walls straight on screen. The wall height is then (radius << 6) / distance.
     */
    public final void updateRays()
    {
        int angle = heading - 30;

        for (int column = 0; column < 60; column++) {
            short dist = (short) (castRay(angle, column) * MathUtil.cos(angle - heading) >> 20);
            if (dist != 0) {
                rayDist[column] = (short) Math.abs((radius << 6) / dist);
            } else {
                rayDist[column] = 92;
            }

            // Rounds down to even so that drawStrip's two halves add up exactly; 57 becomes 56.
            rayDist[column] = (short) (rayDist[column] >> 1);
            rayDist[column] = (short) (rayDist[column] << 1);
            angle++;
        }

        // When rays 28 and 31 agree, the two centre rays get the same height, which evens out the
        // middle of the view.
        if (rayDist[28] == rayDist[31]) {
            rayDist[29] = rayDist[28];
            rayDist[30] = rayDist[31];
        }
    }

    // Casts a ray through the 32x32 grid in 16.16 fixed point; column -1 only measures the distance.
    public final int castRay(int angle, int column)
    {
        // Walks the grid one column at a time. The player's cell and the offset inside it are
        // scaled so one cell spans 65536 (64 units << 10).
        int cellX = playerX >> 6;
        int cellY = playerY >> 6;
        int fracX = playerX - (cellX << 6) << 10;
        int fracY = playerY - (cellY << 6) << 10;
        // Folds the angle by at most one turn, so inputs from -360 to 719 are handled.
        if (angle < 0) {
            angle += 360;
        } else if (angle >= 360) {
            angle -= 360;
        }

        // Shifted down by 10 bits and forced non-zero so the divisions below never divide by zero;
        // a ray along an axis gets a tiny slope instead.
        int sinA = MathUtil.sin(angle) >> 10;
        int cosA = MathUtil.cos(angle) >> 10;
        if (sinA == 0) {
            sinA = 1;
        }

        if (cosA == 0) {
            cosA = 1;
        }

        int stepY = sinA > 0 ? 1 : -1;
        int stepX = cosA > 0 ? 1 : -1;
        int crossY;
        if (stepX > 0) {
            // crossY is the y offset, relative to the current row, where the ray meets the next
            // vertical grid line. It starts from the distance to the cell's right edge (65536 -
            // fracX) or left edge (fracX) times sin/cos.
            crossY = fracY + (65536 - fracX) * sinA / cosA;
        } else {
            crossY = fracY - fracX * sinA / cosA;
        }

        // The loop ends only on a wall cell, so every level must be closed by walls for the walk
        // to stay inside the 1024-cell arrays.
        while (true) {
            int rows;
            // Converts crossY into the number of horizontal lines crossed and folds it back to
            // 0..65535. For example, 150000 gives rows 2 and crossY 18928, and -10000 gives rows
            // -1 and crossY 55536.
            if (crossY >= 65536) {
                rows = crossY / 65536;
                crossY %= 65536;
            } else if (crossY < 0) {
                rows = crossY / 65536 - 1;
                crossY = crossY % 65536 + 65536;
            } else {
                rows = 0;
            }

            // Tests each cell of the current column that the ray passes. crossY always moves with
            // the sign of sinA, so stepY * rows is never negative and n runs 0 to |rows|.
            for (int n = 0; n <= stepY * rows; n++) {
                int index = (cellY + stepY * n) * 32 + cellX;
                // Every cell a ray touches is marked as seen for the map, including during the
                // distance-only probes.
                visibleMap[index] = wallMap[index];
                if (wallMap[index] != 0) {
                    // Hit on a horizontal edge: the y gap to that edge over sinA gives the ray
                    // length, and the x position where the ray meets the edge gives the texture
                    // column.
                    int distance = Math.abs((cellY + stepY * n + (stepY > 0 ? 0 : 1)) * 65536 - (playerY << 10));
                    // Column -1 only wants the length, which movePlayer uses for wall clearance;
                    // visibleMap and the unit queue are still updated on the way.
                    if (column == -1) {
                        return Math.abs(distance / sinA);
                    }

                    rayTile[column] = (byte) (wallMap[index] - 1);

                    if (stepY > 0) {
                        rayTex[column] = (byte) (Math.abs(63 - (fracX + distance * cosA / sinA >> 10) % 64) % 64);
                    } else {
                        rayTex[column] = (byte) (63 - Math.abs(63 - (fracX - distance * cosA / sinA >> 10) % 64) % 64);
                    }

                    return Math.abs(distance / sinA);
                }

                queueUnit(index);
            }

            // Moves to the next column across the vertical line whose crossing crossY holds.
            cellY += rows;
            cellX += stepX;
            int cell = cellY * 32 + cellX;
            visibleMap[cell] = wallMap[cell];
            if (wallMap[cell] != 0) {
                if (column == -1) {
                    // Hit on a vertical edge: the x gap over cosA gives the length, and crossY
                    // gives the texture column.
                    return Math.abs(((cellX + (stepX > 0 ? 0 : 1)) * 65536 - (playerX << 10)) / cosA);
                }
                if (column != -1) {
                    rayTile[column] = (byte) (wallMap[cell] - 1);
                    if (stepX > 0) {
                        rayTex[column] = (byte) (Math.abs(crossY >> 10) % 64);
                    } else {
                        rayTex[column] = (byte) (Math.abs(63 - (crossY >> 10)) % 64);
                    }
                    return Math.abs(((cellX + (stepX > 0 ? 0 : 1)) * 65536 - (playerX << 10)) / cosA);
                }
            } else {
                queueUnit(cell);
            }

            // Moves crossY by the slope of one whole column for the next pass.
            crossY += stepX * 65536 * sinA / cosA;
        }
    }

    /**
     * Queues the unit recorded in the cell, checking cellInfo first and then cellSecond. Negative
     * values (open, wall or marked cells) add nothing. queued stays set, so a unit crossed by many
     * rays still takes one slot.
     */
    public final void queueUnit(int cell)
    {
        byte unitId;
        if ((unitId = cellInfo[cell]) > -1 || (unitId = cellSecond[cell]) > -1) {
            if (!units[unitId].queued) {
                unitSlots[slotCount] = unitId;
                ++slotCount;
                units[unitId].queued = true;
            }
        }
    }

    /**
     * For each queued active unit: rotate its offset by -heading into forward and side distances,
     * take a bearing from AngleMath, then derive screen position and size and test wall occlusion;
     * finally sortUnits orders them.
     */
    public final void updateUnits()
    {
        for (int i = 0; i < 4; i++)
        {
            if (unitSlots[i] != -1)
            {
                Unit unit;
                if ((unit = units[unitSlots[i]]).active)
                {
                    unit.visible = true;
                    int dx = unit.x - playerX;
                    int dy = unit.y - playerY;
                    int sinA = MathUtil.sin(-heading);
                    int cosA = MathUtil.cos(-heading);
                    // The >> 20 shifts return the MathUtil products to world units. Zero results
                    // become 1 so that AngleMath and the divisions below get non-zero inputs.
                    int forward = dx * cosA - dy * sinA;
                    forward >>= 20;
                    int side = dx * sinA + dy * cosA;
                    side >>= 20;
                    if (forward == 0) {
                        forward = 1;
                    }

                    if (side == 0) {
                        side = 1;
                    }

                    int turn = AngleMath.addAngles(AngleMath.angleOf(side, forward), AngleMath.degreesToUnits(180));
                    turn = AngleMath.wrapAngle(turn, AngleMath.fullTurn);
                    int degrees = AngleMath.unitsToDegrees(turn);
                    unit.angle = (short) degrees;

                    // Depth is the larger of |forward| and |side|, keeping its sign. The addition
                    // to 103 happens before the >> 1, so the whole sum is halved: a projected
                    // height of 97 gives screenY (103+97)>>1 = 100.
                    if (Math.abs(forward) >= Math.abs(side)) {
                        unit.distance = (short) forward;
                        unit.screenY = 103 + (short) Math.abs((radius << 6) / Math.abs(forward)) >> 1;
                    } else {
                        unit.distance = (short) side;
                        unit.screenY = 103 + (short) Math.abs((radius << 6) / Math.abs(side)) >> 1;
                    }

                    // Past 136 the unit is too close and is hidden. Sizes scale with screenY-50:
                    // at screenY 80 an enemy is 40 tall and 20 wide, and an item 12 tall and 21
                    // wide, which is rounded to 20.
                    if (unit.screenY <= 136) {
                        if (unit.isEnemy) {
                            unit.height = ((unit.screenY - 50) * 4) / 3;
                            unit.width = unit.height >> 1;
                        } else {
                            unit.height = ((unit.screenY - 50) * 2) / 5;
                            unit.width = unit.height * 175 / 100;
                        }

                        unit.height >>= 1;
                        unit.height <<= 1;
                        unit.width >>= 1;
                        unit.width <<= 1;
                    } else {
                        unit.visible = false;
                    }

                    // Horizontal placement is 60 plus 2 pixels per degree of bearing, centred on
                    // the unit; anything left of -52 or right of 180 is hidden.
                    unit.screenX = 60 + degrees * 2 - (unit.width >> 1);
                    if (unit.screenX < -52 || unit.screenX > 180) {
                        unit.visible = false;
                    }

                    // Occlusion: the ray under the unit's left edge is (screenX-4)/2, since the
                    // view starts at x 4 and each ray covers 2 pixels, clamped to 0–59. A base
                    // line above that wall's bottom means the wall is nearer, so the unit is
                    // hidden; the right edge is tested the same way.
                    int ray;
                    if ((ray = unit.screenX - 4 >> 1) < 0) {
                        ray = 0;
                    } else if (ray > 59) {
                        ray = 59;
                    }

                    int wallBottom = (92 - rayDist[ray] >> 1) + 4 + rayDist[ray];
                    if (unit.screenY < wallBottom) {
                        unit.visible = false;
                    }

                    if (unit.visible) {
                        if ((ray = unit.screenX + unit.width - 4 >> 1) < 0) {
                            ray = 0;
                        } else if (ray > 59) {
                            ray = 59;
                        }

                        wallBottom = (92 - rayDist[ray] >> 1) + 4 + rayDist[ray];
                        if (unit.screenY < wallBottom) {
                            unit.visible = false;
                        }
                    }
                }
            }
        }

        sortUnits();
    }

    /**
     * Same rotation as updateUnits, returning the dominant-axis distance with its sign; movePlayer
     * uses it for its push-back check.
     */
    public final int unitDistance(Unit unit)
    {
        int dx = unit.x - playerX;
        int dy = unit.y - playerY;
        int sinA = MathUtil.sin(-heading);
        int cosA = MathUtil.cos(-heading);
        int forward = dx * cosA - dy * sinA;
        forward >>= 20;
        int side = dx * sinA + dy * cosA;
        side >>= 20;
        int distance;
        if (Math.abs(forward) >= Math.abs(side)) {
            distance = forward;
        } else {
            distance = side;
        }

        return distance;
    }

    /**
     * Compacts the filled slots into visibleSlots, then bubble-sorts them by distance, largest
     * first, so nearer units paint over farther ones. Equal distances keep their order, and fewer
     * than two units returns early. For example, distances 50 and 200 end up as 200, 50.
     */
    public final void sortUnits()
    {
        int i = 0;
        int empty = 0;
        boolean swapped = false;

        for (i = 0; i < 4; i++) {
            visibleSlots[i] = -1;
        }

        for (i = 0; i < 4; i++) {
            if (unitSlots[i] != -1) {
                visibleSlots[i - empty] = unitSlots[i];
            } else {
                ++empty;
            }
        }

        if (visibleSlots[1] == -1) {
            return;
        }

        do {
            swapped = false;

            for (i = 1; i < 4 - empty; i++) {
                if (units[visibleSlots[i - 1]].distance < units[visibleSlots[i]].distance) {
                    int swap = visibleSlots[i];
                    visibleSlots[i] = visibleSlots[i - 1];
                    visibleSlots[i - 1] = swap;
                    swapped = true;
                }
            }
        } while (swapped);
    }

    public final void stepUnits()
    {
        for (int i = 0; i < 4; ++i)
        {
            if (unitSlots[i] != -1) {
                // Only units currently in the slots get an update step.
                Unit.updateUnit(units[unitSlots[i]]);
            }
        }
    }

    /**
     * Draws the play screen: frame, key icons, 3D view clipped to the 120x92 viewport at (4,7),
     * the bobbing or attacking level image, banner, effect icons, bonus ticks, score, fuel and
     * armor bars, fade, pause text and hit border. In map mode it draws the map and pause text
     * instead. Any exception is printed and the rest of the frame is skipped.
     */
    public final void drawHud(Graphics g, DirectGraphics dg)
    {
        try {
            if (!mapMode) {
                // menuImage is the left half of the frame; it is drawn again mirrored at x 64.
                dg.drawImage(menuImage, 4, 0, 20, 0);
                dg.drawImage(menuImage, 64, 0, 20, DirectGraphics.FLIP_HORIZONTAL);

                // Keys 1–3 are shown at y 119, 19 pixels apart, using sprite ids 18–20.
                for (int i = 1; i < 4; i++) {
                    if (keysHeld[i]) {
                        dg.drawPixels(iconPixels[iconIndex[i + 17]], true, 0, 15, 4 + (i - 1) * 19 + 1, 120 - 1, 15, 8, 0, DirectGraphics.TYPE_USHORT_4444_ARGB);
                    }
                }

                g.setClip(4, 7, 120, 92);
                drawRays(dg);
                drawUnits(dg, g);
                // Shows the icon of the passage key the player stands beside but does not hold.
                if (hoverSlot > 0 && !keysHeld[hoverSlot]) {
                    dg.drawPixels(iconPixels[iconIndex[hoverSlot + 17]], true, 0, 15, 7 + 50, 10, 15, 8, 0, DirectGraphics.TYPE_USHORT_4444_ARGB);
                }
                // The transition blacks out the view for steps 1–3.
                if (messageActive) {
                    g.setColor(0);
                    switch (transStep) {
                    case 1:
                    case 2:
                    case 3:
                        g.fillRect(4, 7, 120, 92);
                    }
                }

                // Each attack step picks an image and a hudLayout pair; world 4 also adds
                // hintOffset to y.
                if (hintActive) {
                    switch (worldIndex) {
                    default:
                        switch (hintStep) {
                        case 1:
                            g.drawImage(levelImages[1], hudLayout[worldIndex * 8 + 4], hudLayout[worldIndex * 8 + 5], 20);
                            g.drawImage(hudImage, hudLayout[worldIndex * 8 + 6], hudLayout[worldIndex * 8 + 7], 20);
                            break;
                        case 2:
                            g.drawImage(levelImages[0], hudLayout[worldIndex * 8 + 2], hudLayout[worldIndex * 8 + 3], 20);
                            break;
                        case 3:
                            g.drawImage(levelImages[0], hudLayout[worldIndex * 8], hudLayout[worldIndex * 8 + 1], 20);
                        }
                        break;
                    case 4:
                        switch (hintStep) {
                        case 1:
                        case 2:
                        case 3:
                            g.drawImage(levelImages[1], hudLayout[worldIndex * 8 + 2], hudLayout[worldIndex * 8 + 3], 20);
                            break;
                        case 4:
                        case 5:
                        case 6:
                        case 7:
                        case 8:
                        case 9:
                            g.drawImage(levelImages[1], hudLayout[worldIndex * 8], hudLayout[worldIndex * 8 + 1] + hintOffset, 20);
                            break;
                        case 14:
                        case 15:
                        case 16:
                        case 17:
                        case 18:
                        case 19:
                            g.drawImage(levelImages[0], hudLayout[worldIndex * 8], hudLayout[worldIndex * 8 + 1] + hintOffset, 20);
                        }
                    }
                } else {
                    // Idle bob offsets (dx, dy) by phase: 0 → (2,0), 1 and 5 → (2,2), 2 and 4 →
                    // (0,2), 3 → (0,0). World 4 with no charges shows levelImages[1] at the second
                    // x of its group.
                    switch (hintState) {
                    case 0:
                        if (worldIndex == 4 && bonusCount == 0) {
                            g.drawImage(levelImages[1], hudLayout[worldIndex * 8 + 2] + 2, hudLayout[worldIndex * 8 + 1], 20);
                        } else {
                            g.drawImage(levelImages[0], hudLayout[worldIndex * 8] + 2, hudLayout[worldIndex * 8 + 1], 20);
                        }
                        break;
                    case 1:
                    case 5:
                        if (worldIndex == 4 && bonusCount == 0) {
                            g.drawImage(levelImages[1], hudLayout[worldIndex * 8 + 2] + 2, hudLayout[worldIndex * 8 + 1] + 2, 20);
                        } else {
                            g.drawImage(levelImages[0], hudLayout[worldIndex * 8] + 2, hudLayout[worldIndex * 8 + 1] + 2, 20);
                        }
                        break;
                    case 2:
                    case 4:
                        if (worldIndex == 4 && bonusCount == 0) {
                            g.drawImage(levelImages[1], hudLayout[worldIndex * 8 + 2], hudLayout[worldIndex * 8 + 1] + 2, 20);
                        } else {
                            g.drawImage(levelImages[0], hudLayout[worldIndex * 8], hudLayout[worldIndex * 8 + 1] + 2, 20);
                        }
                        break;
                    case 3:
                        if (worldIndex == 4 && bonusCount == 0) {
                            g.drawImage(levelImages[1], hudLayout[worldIndex * 8 + 2], hudLayout[worldIndex * 8 + 1], 20);
                        } else {
                            g.drawImage(levelImages[0], hudLayout[worldIndex * 8], hudLayout[worldIndex * 8 + 1], 20);
                        }
                    }
                }

                // Banner: a 15x10 box with light top and left edges and dark bottom and right
                // edges around the icon, shaking with the view.
                if (bannerTimer != 0) {
                    g.setColor(68, 68, 68);
                    g.fillRect(53 + 4 + shakeX, 71 + 7 + shakeY, 15, 10);
                    g.setColor(194, 194, 194);
                    g.drawLine(52 + 4 + shakeX, 71 + 7 + shakeY, 52 + 4 + shakeX, 80 + 7 + shakeY);
                    g.drawLine(53 + 4 + shakeX, 70 + 7 + shakeY, 67 + 4 + shakeX, 70 + 7 + shakeY);
                    g.setColor(88, 99, 114);
                    g.drawLine(68 + 4 + shakeX, 71 + 7 + shakeY, 68 + 4 + shakeX, 80 + 7 + shakeY);
                    g.drawLine(53 + 4 + shakeX, 81 + 7 + shakeY, 67 + 4 + shakeX, 81 + 7 + shakeY);
                    dg.drawPixels(iconPixels[iconIndex[bannerTimer]], true, 0, 15, 53 + 4 + shakeX, 72 + 7 + shakeY, 15, 8, 0, DirectGraphics.TYPE_USHORT_4444_ARGB);
                }

                // Effect icons blink by being drawn only on even steps.
                if (hornActive && hornStep % 2 == 0) {
                    dg.drawPixels(iconPixels[iconIndex[9]], true, 0, 15, 3 + shakeX, 9 + shakeY, 15, 8, 0, DirectGraphics.TYPE_USHORT_4444_ARGB);
                }

                if (brakeActive && brakeStep % 2 == 0) {
                    dg.drawPixels(iconPixels[iconIndex[6]], true, 0, 15, 3 + shakeX, 18 + shakeY, 15, 8, 0, DirectGraphics.TYPE_USHORT_4444_ARGB);
                }

                if (lightActive && lightStep % 2 == 0) {
                    dg.drawPixels(iconPixels[iconIndex[7]], true, 0, 15, 3 + shakeX, 27 + shakeY, 15, 8, 0, DirectGraphics.TYPE_USHORT_4444_ARGB);
                }

                // World 4 shows one 4-pixel white tick per bonus charge, 2 pixels apart.
                if (worldIndex == 4) {
                    for (int i = 0; i < bonusCount; i++)
                    {
                        g.setColor(255, 255, 255);
                        g.drawLine(1 + 4 + i * 2, 88 + 7 + 1, 1 + 4 + i * 2, 86 + 7 + 1 - 3);
                    }
                }

                // Pads the score to six digits, so 42 becomes "000042"; the text is right-aligned
                // to end at x 117.
                String padding = "";
                if (score <= 9) {
                    padding = padding + "00000";
                } else if (score <= 99) {
                    padding = padding + "0000";
                } else if (score <= 999) {
                    padding = padding + "000";
                } else if (score <= 9999) {
                    padding = padding + "00";
                } else if (score <= 99999) {
                    padding = padding + "0";
                }

                String scoreText = padding + Integer.toString(score);
                int scoreX = 117 - BitmapFontLoader.measureWidth(scoreText, 0, 0);
                BitmapFontLoader.drawBitmapText(scoreText, scoreX, 119, 0, 1, g);

                // Fuel bar: a clip fuel pixels wide from x 19, so fuel 25 shows 25 pixels. The
                // armor bar grows leftward from x 109; armor 10 clips x 99–108 over the image
                // drawn at 84.
                g.setClip(3 + 16, 98 + 7, fuel, 3);
                g.drawImage(digitImages[0], 3 + 16, 98 + 7, 20);

                g.setClip(103 - armor + 6, 98 + 7, armor, 3);
                g.drawImage(digitImages[1], 78 + 6, 98 + 7, 20);

                // Up to fadeStep 14 the alpha byte is 255*fadeStep/20 (step 10 gives 127) over a
                // fixed colour; after that a fixed ARGB value is used.
                if (fadeStep != 0) {
                    g.setClip(4, 7, 170, 128);
                    int fadeColor;
                    if (fadeStep <= 14) {
                        fadeColor = (255 * fadeStep / 20) * 256 * 256 * 256 + 12320768 + 4864 + 19;
                    } else {
                        fadeColor = -1296297197;
                    }

                    dg.setARGBColor(fadeColor);
                    g.fillRect(4, 7, 120, 92);
                }

                if (pausedFlag) {
                    g.setClip(0, 0, 128, 128);
                    g.setColor(255, 255, 255);
                    Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
                    BitmapFontLoader.drawText(BitmapFontLoader.strings[55][0], (128 - font.stringWidth(BitmapFontLoader.strings[55][0])) / 2, 39 + 7, font, 15391950, g);
                }

                // A 2-pixel red frame around the viewport, drawn for one paint only.
                if (flashBorder) {
                    g.setClip(0, 0, 128, 128);
                    g.setColor(255, 0, 0);

                    g.fillRect(2, 5, 2, 96);
                    g.fillRect(124, 5, 2, 96);

                    g.fillRect(4, 5, 120, 2);
                    g.fillRect(4, 99, 120, 2);

                    flashBorder = false;
                }

                return;
            }

            drawMap(g, dg);
            if (pausedFlag) {
                g.setClip(0, 0, 128, 128);
                g.setColor(255, 255, 255);
                Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
                BitmapFontLoader.drawText(BitmapFontLoader.strings[55][0], (128 - font.stringWidth(BitmapFontLoader.strings[55][0])) / 2, 60, font, 15391950, g);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

    }

    /**
     * Fills the whole screen with the 64x64 mapImage four times, flipped into each quarter, then
     * draws the 32x32 grid at 4 pixels per cell. Unseen cells are left on the background.
     */
    public final void drawMap(Graphics g, DirectGraphics dg)
    {
        g.setClip(0, 0, 128, 128);
        dg.drawImage(mapImage, 0, 0, 20, 0);
        dg.drawImage(mapImage, 64, 0, 20, DirectGraphics.FLIP_HORIZONTAL);
        dg.drawImage(mapImage, 0, 64, 20, DirectGraphics.FLIP_VERTICAL);
        dg.drawImage(mapImage, 64, 64, 20, DirectGraphics.FLIP_HORIZONTAL | DirectGraphics.FLIP_VERTICAL);

        for (int row = 0; row < 32; row++) {
            for (int col = 0; col < 32; col++) {
                if (visibleMap[row * 32 + col] == 0) {
                    g.setColor(224, 219, 207);
                    g.fillRect(4 * col, 4 * row, 4, 4);
                } else if (visibleMap[row * 32 + col] > 0) {
                    g.setColor(0, 0, 0);
                    g.fillRect(4 * col, 4 * row, 4, 4);
                    // Marked cells with type 10 or more whose wall texture kind is 10 or more are
                    // drawn orange.
                    if (cellInfo[row * 32 + col] <= -10 && textureKinds[wallMap[row * 32 + col]] >= 10) {
                        g.setColor(255, 152, 0);
                        g.fillRect(4 * col, 4 * row, 4, 4);
                    }
                }
            }
        }

        // Player dot plus a one-pixel pointer chosen by heading. Only multiples of 15 are listed,
        // so other headings show the dot alone.
        g.setColor(32, 63, 253);
        g.fillRect((playerX >> 6) * 4 + 1, (playerY >> 6) * 4 + 1, 2, 2);
        switch (heading) {
        case 0:
            g.fillRect((playerX >> 6) * 4 + 3, (playerY >> 6) * 4 + 1, 1, 2);
            break;
        case 15:
        case 30:
            g.fillRect((playerX >> 6) * 4 + 3, (playerY >> 6) * 4 + 2, 1, 1);
            break;
        case 45:
            g.fillRect((playerX >> 6) * 4 + 3, (playerY >> 6) * 4 + 3, 1, 1);
            break;
        case 60:
        case 75:
            g.fillRect((playerX >> 6) * 4 + 2, (playerY >> 6) * 4 + 3, 1, 1);
            break;
        case 90:
            g.fillRect((playerX >> 6) * 4 + 1, (playerY >> 6) * 4 + 3, 2, 1);
            break;
        case 105:
        case 120:
            g.fillRect((playerX >> 6) * 4 + 1, (playerY >> 6) * 4 + 3, 1, 1);
            break;
        case 135:
            g.fillRect((playerX >> 6) * 4, (playerY >> 6) * 4 + 3, 1, 1);
            break;
        case 150:
        case 165:
            g.fillRect((playerX >> 6) * 4, (playerY >> 6) * 4 + 2, 1, 1);
            break;
        case 180:
            g.fillRect((playerX >> 6) * 4, (playerY >> 6) * 4 + 1, 1, 2);
            break;
        case 195:
        case 210:
            g.fillRect((playerX >> 6) * 4, (playerY >> 6) * 4 + 1, 1, 1);
            break;
        case 225:
            g.fillRect((playerX >> 6) * 4, (playerY >> 6) * 4, 1, 1);
            break;
        case 240:
        case 255:
            g.fillRect((playerX >> 6) * 4 + 1, (playerY >> 6) * 4, 1, 1);
            break;
        case 270:
            g.fillRect((playerX >> 6) * 4 + 1, (playerY >> 6) * 4, 2, 1);
            break;
        case 285:
        case 300:
            g.fillRect((playerX >> 6) * 4 + 2, (playerY >> 6) * 4, 1, 1);
            break;
        case 315:
            g.fillRect((playerX >> 6) * 4 + 3, (playerY >> 6) * 4, 1, 1);
            break;
        case 330:
        case 345:
            g.fillRect((playerX >> 6) * 4 + 3, (playerY >> 6) * 4 + 1, 1, 1);
        }

    }

    // Groups neighbouring columns of similar height and texture into one strip.
    public final void drawRays(DirectGraphics dg)
    {
        // Walks screen x from 0 to 118 in steps of 2, with ray = x/2. A run grows while height
        // stays within 2 pixels and the tile matches, or while both are at least 92 in a tall run;
        // x 118 always flushes. Tall runs draw 46 rows from y 7. Other runs draw height/2 rows
        // from (92-h)/2+7: h 40 starts at y 33 and mirrors down to y 72.
        short height = rayDist[0];
        byte tile = rayTile[0];
        int width = 2;
        boolean tall = false;
        for (int x = 0; x < 120; x += 2) {
            int ray = x * 60 / 120;
            if (height >= 92) {
                tall = true;
            }

            if (((Math.abs(rayDist[ray] - height) <= 2) && !tall || tall && rayDist[ray] >= 92) && rayTile[ray] == tile && x != 118) {
                width += 2;
            } else {
                short[] strip;
                if (tall) {
                    strip = buildWallStrip(tile, rayTex[ray], height, width, x - width + 2, (byte) 1);
                    drawStrip(dg, strip, width, 46, x - width + 2 + 4, 7);
                } else {
                    strip = buildWallStrip(tile, rayTex[ray], height, width, x - width + 2, (byte) 0);
                    drawStrip(dg, strip, width, height >> 1, x - width + 2 + 4, (92 - height >> 1) + 7);
                }

                height = rayDist[ray];
                tile = rayTile[ray];
                width = 2;
                tall = false;
            }
        }

    }

    /**
     * Draws the upper half, then the same rows flipped vertically directly beneath it. Walls are
     * therefore symmetric top to bottom, and textures only supply the top 32 rows.
     */
    public final void drawStrip(DirectGraphics dg, short[] pixels, int width, int height, int x, int y)
    {
        dg.drawPixels(pixels, true, 0, width, x + shakeX, y + shakeY, width, height, 0, DirectGraphics.TYPE_USHORT_4444_ARGB);
        dg.drawPixels(pixels, true, 0, width, x + shakeX, y + height + shakeY, width, height, DirectGraphics.FLIP_VERTICAL, DirectGraphics.TYPE_USHORT_4444_ARGB);
    }

    /**
     * Paints units in visibleSlots order, farther first, with each sprite's base at screenY.
     */
    public final void drawUnits(DirectGraphics dg, Graphics g)
    {
        int width = 0;
        int height = 0;
        int skipRows = 0;

        for (int i = 0; i < 4; i++) {
            Unit unit;
            if (visibleSlots[i] != -1 && (unit = units[visibleSlots[i]]).visible) {
                width = unit.width;
                height = unit.height;
                // Rows below the viewport bottom (y 99) are left blank by mirrorPixels; a unit
                // based at y 103 loses its lowest 4 rows.
                skipRows = unit.screenY - 99;
                if (unit.isEnemy) {
                    byte spriteSet = enemySheets[unit.kind];
                    short[] pixels;
                    pixels = mirrorPixels(enemyFrames[spriteSet][unit.step], 15, 26, width, height, skipRows);
                    dg.drawPixels(pixels, true, 0, width, unit.screenX + shakeX, unit.screenY + shakeY - height, width, height, 0, DirectGraphics.TYPE_USHORT_4444_ARGB);
                } else if (width >= 1 && height >= 1) {
                    byte sprite = iconIndex[unit.kind];
                    short[] pixels = mirrorPixels(iconPixels[sprite], 15, 8, width, height, skipRows);
                    dg.drawPixels(pixels, true, 0, width, unit.screenX + shakeX, unit.screenY + shakeY - height, width, height, 0, DirectGraphics.TYPE_USHORT_4444_ARGB);
                }
            }
        }
    }

    /**
     * Starts the five-frame jolt and a vibration through SoundManager; it is ignored while a jolt
     * is already running.
     */
    public static final void triggerBlink()
    {
        if (!flashing) {
            flashing = true;
            flashStep = 0;
            SoundManager.vibrate(50, 100);
        }
    }

    /**
     * Handles the play key in keyCode. Digit codes 48–57 are the standard MIDP number keys, and -1
     * to -7 are the FullCanvas arrow and soft keys.
     */
    public final void handleKey()
    {
        switch (keyCode) {
        // Leaves play for the main menu with startItem enabled; the level data stays loaded.
        case -7:
            freeLevelImages();
            freeMapImage();
            loadMenuImages();
            scenes.currentMenu = scenes.mainMenu;
            MenuScreen.startItem.enabled = true;
            scenes.mainMenu.select(MenuScreen.startItem);
            state = 1;
            nextState = 4;
            SoundManager.playSound(0);
            break;
        // Toggles pause. keyPressed(0) consumes the code so a held key does not toggle again on
        // every frame.
        case -6:
            pausedFlag = !pausedFlag;
            keyPressed(0);
            break;
        // Fire stops auto-drive and starts the attack animation.
        case 53:
        case -5:
            steerActive = false;
            if (!hintActive) {
                hintActive = true;
            }
            break;
        // Turn left, accelerating while held: 5 degrees for three frames, 10 for two, 15 for two,
        // then 20. Holding for 8 frames turns 5+5+5+10+10+15+15+20 = 85 degrees.
        case 52:
        case -3:
            switch (turnStep) {
            case 0:
            case 1:
            case 2:
                heading -= 5;
                ++turnStep;
                break;
            case 3:
            case 4:
                heading -= 10;
                ++turnStep;
                break;
            case 5:
            case 6:
                heading -= 15;
                ++turnStep;
                break;
            default:
                heading -= 20;
            }

            if (heading < 0) {
                heading += 360;
            }
            break;
        case 54:
        case -4:
            switch (turnStep) {
            case 0:
            case 1:
            case 2:
                heading += 5;
                ++turnStep;
                break;
            case 3:
            case 4:
                heading += 10;
                ++turnStep;
                break;
            case 5:
            case 6:
                heading += 15;
                ++turnStep;
                break;
            default:
                heading += 20;
            }

            if (heading >= 360) {
                heading -= 360;
            }
            break;
        // '*' and '9' switch to the next owned world and '7' to the previous one. keyReleased(0)
        // clears keyHeld so the code is cleared below and each press switches only once.
        case 42:
        case 57:
            cycleWorld(true);
            keyReleased(0);
            break;
        case 55:
            cycleWorld(false);
            keyReleased(0);
            break;
        // Forward; a double tap turns on auto-drive instead of a single step.
        case 50:
        case -1:
            toggleHorn();
            if (doubleTap) {
                steerActive = true;
            } else {
                steerActive = false;
                movePlayer(0);
            }
            break;
        // '3' strafes right (+90) and '1' strafes left (-90).
        case 51:
            steerActive = false;
            movePlayer(90);
            break;
        case 49:
            steerActive = false;
            movePlayer(-90);
            break;
        // Back one step; a double tap starts the 180-degree turn instead.
        case 56:
        case -2:
            toggleHorn();
            if (doubleTap) {
                if (!shakeActive) {
                    shakeActive = true;
                }
            } else {
                steerActive = false;
                movePlayer(-180);
            }
            break;
        // '#' toggles the map, swapping image sets so only one is loaded.
        case 35:
            if (mapMode) {
                freeMapImage();
                loadPlayImages();
                mapMode = false;
            } else {
                freeLevelImages();
                loadMapImage();
                mapMode = true;
            }
            keyReleased(0);
            break;
        }

        // A held key keeps its code, so it repeats on the next frame.
        if (!keyHeld) {
            keyCode = 0;
        }

    }

    /**
     * Ends the splash on the next loop pass and consumes the key.
     */
    public final void onTimeout()
    {
        frameCount = 60;
        keyPressed(0);
    }

    /**
     * Pre-level screen. Once the slide is open (55), fire, '5' or the left soft key start play by
     * swapping images, snapshotting score and starting the clock; -7 returns to the menu. While
     * the slide is still opening after loading (frameCount 14), any key jumps it open.
     */
    public final void onFireKey()
    {
        if (slideOffset == 55) {
            if (keyCode == 53 || keyCode == -5 || keyCode == -6) {
                freeHudImages();
                loadPlayImages();
                state = 4;
                frameCount = 0;
                slideOffset = 1;
                levelScore = score;
                startMillis = System.currentTimeMillis();
            } else if (keyCode == -7) {
                freeHudImages();
                loadMenuImages();
                scenes.currentMenu = scenes.mainMenu;
                scenes.mainMenu.select(MenuScreen.startItem);
                state = 1;
                nextState = 2;
                SoundManager.playSound(0);
            }
        } else if (frameCount == 14) {
            slideOffset = 55;
        }

        keyPressed(0);
        if (!keyHeld) {
            keyCode = 0;
        }

    }

    /**
     * Results screen. The first key finishes the slide; -7 returns to the menu. Fire at level 10
     * returns to the menu, a score above any table entry goes to name entry, and otherwise state 7
     * closes the slide and starts the next level.
     */
    public final void onMenuKey()
    {
        if (slideOffset != 55) {
            slideOffset = 55;
        } else if (keyCode != 53 && keyCode != -5 && keyCode != -6) {
            if (keyCode == -7) {
                freeHudImages();
                loadMenuImages();
                scenes.currentMenu = scenes.mainMenu;
                scenes.mainMenu.select(MenuScreen.startItem);
                state = 1;
                nextState = 6;
                SoundManager.playSound(0);
            }
        } else if (level == 10) {
            freeHudImages();
            loadMenuImages();
            scenes.currentMenu = scenes.mainMenu;
            scenes.mainMenu.select(MenuScreen.startItem);
            state = 1;
            nextState = 1;
        } else if (hasNewRecord()) {
            state = 8;
        } else {
            state = 7;
        }

        keyPressed(0);
        if (!keyHeld) {
            keyCode = 0;
        }

    }

    /**
     * Name entry. Up and down step the letter cyclically ('_' then up gives 'A'; 'A' then down
     * gives '_'), and left and right move the cursor with wrap-around. Fire stores the name in the
     * score table and starts the closing slide from 53.
     */
    public final void onLetterKey()
    {
        if (keyCode != 50 && keyCode != -1) {
            if (keyCode != 56 && keyCode != -2) {
                if (keyCode != 54 && keyCode != -4) {
                    if (keyCode != 52 && keyCode != -3) {
                        if (keyCode == 53 || keyCode == -5 || keyCode == -6) {
                            resetNameInput();
                            state = 7;
                            slideOffset -= 2;
                        } else if (keyCode == -7) {
                            freeHudImages();
                            loadMenuImages();
                            scenes.currentMenu = scenes.mainMenu;
                            scenes.mainMenu.select(MenuScreen.startItem);
                            state = 1;
                            nextState = 8;
                            SoundManager.playSound(0);
                        }
                    } else {
                        --nameCursor;
                        if (nameCursor < 0) {
                            nameCursor = nameChars.length - 1;
                        }

                        letterIndex = indexOfLetter(nameChars[nameCursor]);
                    }
                } else {
                    ++nameCursor;
                    if (nameCursor >= nameChars.length) {
                        nameCursor = 0;
                    }

                    letterIndex = indexOfLetter(nameChars[nameCursor]);
                }
            } else {
                --letterIndex;
                if (letterIndex < 0) {
                    letterIndex = alphabet.length - 1;
                }

                nameChars[nameCursor] = alphabet[letterIndex];
            }
        } else {
            ++letterIndex;
            if (letterIndex >= alphabet.length) {
                letterIndex = 0;
            }

            nameChars[nameCursor] = alphabet[letterIndex];
        }

        keyPressed(0);
        if (!keyHeld) {
            keyCode = 0;
        }

    }

    /**
     * Any key during the closing slide jumps it shut, so the next pass loads the level.
     */
    public final void onBackKey()
    {
        if (slideOffset != 1) {
            slideOffset = 1;
        }

        keyPressed(0);
        if (!keyHeld) {
            keyCode = 0;
        }

    }

    /**
     * Paused play: fire, '5' or the left soft key resume, and -7 leaves for the menu.
     */
    public final void onCrash()
    {
        if (keyCode == 53 || keyCode == -5 || keyCode == -6) {
            pausedFlag = false;
        } else if (keyCode == -7) {
            freeLevelImages();
            freeMapImage();
            loadMenuImages();
            scenes.currentMenu = scenes.mainMenu;
            MenuScreen.startItem.enabled = true;
            scenes.mainMenu.select(MenuScreen.startItem);
            state = 1;
            nextState = 4;
            SoundManager.playSound(0);
        }

        keyPressed(0);
        if (!keyHeld) {
            keyCode = 0;
        }

    }

    /**
     * Advances the bob phase through 0–5 on each move unless an attack is running.
     */
    public final void toggleHorn()
    {
        if (!hintActive) {
            hintState++;
            if (hintState >= 6) {
                hintState = (byte) 0;
            }
        }

    }

    /**
     * Steps 20 units along heading+turn (0 forward, ±90 strafe, -180 back). It then resolves wall
     * collisions, pushes away from close enemies, keeps 20 units from walls, and looks for a
     * passage cell beside the player.
     */
    public final void movePlayer(int turn)
    {
        int cellX = playerX >> 6;
        int cellY = playerY >> 6;
        // The 20-unit step is added before the >> 6, so these are the target cell coordinates.
        int nextX = playerX + (MathUtil.cos(heading + turn) * 20 >> 20) >> 6;
        int nextY = playerY + (MathUtil.sin(heading + turn) * 20 >> 20) >> 6;
        // A full step needs the target cell and both axis neighbours open, which stops slipping
        // through diagonal corners; otherwise the player slides along whichever axis is open.
        if (wallMap[nextY * 32 + nextX] == 0 && wallMap[cellY * 32 + nextX] == 0 && wallMap[nextY * 32 + cellX] == 0) {
            playerX += (MathUtil.cos(heading + turn) * 20 >> 20);
            playerY += (MathUtil.sin(heading + turn) * 20 >> 20);
        } else if (wallMap[cellY * 32 + nextX] == 0) {
            playerX += (MathUtil.cos(heading + turn) * 20 >> 20);
        } else if (wallMap[nextY * 32 + cellX] == 0) {
            playerY += (MathUtil.sin(heading + turn) * 20 >> 20);
        }

        // push the player back from solid units that are too close
        int slot, i;
        for (i = 0; i < 4; i++) {
            Unit unit;
            // Only active enemies whose mode is not 150, 152, 200 or 210 push. Within 64 units on
            // the dominant axis, the player moves back 64 minus that distance along the reverse of
            // the step; at distance 50 that is 14 units.
            if ((slot = unitSlots[i]) != -1 && (unit = units[slot]).active && unit.isEnemy && unit.mode != 150 && unit.mode != 200 && unit.mode != 210 && unit.mode != 152) {
                int distance;
                if ((distance = Math.abs(unitDistance(unit))) <= 64) {
                    int push = 64 - distance;
                    playerX += (MathUtil.cos(heading + turn + 180) * push >> 20);
                    playerY += (MathUtil.sin(heading + turn + 180) * push >> 20);
                }
            }
        }

        // Distance-only probes along +x, -x, +y and -y. Within 20 units of a wall the player is
        // snapped to 20 units from that side of the cell: offset 44 for +x and +y, 20 for -x and
        // -y.
        int wallDistance = castRay(0, -1);
        if (wallDistance <= 20) {
            playerX = (playerX >> 6) * 64 + 44;
        } else if ((wallDistance = castRay(180, -1)) <= 20) {
            playerX = (playerX >> 6) * 64 + 20;
        }

        wallDistance = castRay(90, -1);
        if (wallDistance <= 20) {
            playerY = (playerY >> 6) * 64 + 44;
        } else if ((wallDistance = castRay(270, -1)) <= 20) {
            playerY = (playerY >> 6) * 64 + 20;
        }

        // Probes 22 units left, right, up, then down. Unmarked cells give negative hoverSlot
        // values (-1 gives -9, -2 gives -8, unit ids -10 or less), so the first non-negative probe
        // wins and exitSide records its direction.
        int checkX = playerX - 22 >> 6;
        int checkY = playerY >> 6;
        hoverSlot = (byte) (-cellInfo[checkY * 32 + checkX] - 10);
        exitSide = 0;
        if (hoverSlot < 0) {
            checkX = playerX + 22 >> 6;
            checkY = playerY >> 6;
            hoverSlot = (byte) (-cellInfo[checkY * 32 + checkX] - 10);
            exitSide = 1;
            if (hoverSlot < 0) {
                checkX = playerX >> 6;
                checkY = playerY - 22 >> 6;
                hoverSlot = (byte) (-cellInfo[checkY * 32 + checkX] - 10);
                exitSide = 2;
                if (hoverSlot < 0) {
                    checkX = playerX >> 6;
                    checkY = playerY + 22 >> 6;
                    hoverSlot = (byte) (-cellInfo[checkY * 32 + checkX] - 10);
                    exitSide = 3;
                }
            }
        }

        // 89 comes from type 99 and ends the level: the slots are emptied and state 5 takes over
        // on the next pass.
        if (hoverSlot == 89) {
            try {
                for (int n = 0; n < 4; n++) {
                    unitSlots[n] = -1;
                }

                state = 5;
                keyReleased(0);
            } catch (Exception ex) {
                ex.printStackTrace();
            }

        } else {
            // Holding the passage's key starts the room transition.
            if (hoverSlot >= 0) {
                if (keysHeld[hoverSlot]) {
                    transStep = 0;
                    messageActive = true;
                }
            }

        }
    }

    /**
     * Strikes the nearest qualifying enemy by scanning visibleSlots from the end, since they are
     * sorted farthest first. Only one enemy with mode below 150 is hit per attack. Outside world 4
     * it must be within 76 units and centred between x 48 and 80; in world 4 within 304 and
     * between 56 and 72, with charges left. If none qualifies, sound 4 plays.
     */
    public final void honk()
    {
        Unit unit;
        int distance;
        int center;
        for (int i = 3; i >= 0; --i) {
            if (visibleSlots[i] != -1 && (unit = units[visibleSlots[i]]).isEnemy && unit.mode < 150) {
                distance = Math.abs(unit.distance);
                center = unit.screenX + (unit.width >> 1);
                if (worldIndex != 4 && distance <= 76 && center >= 48 && center <= 80) {
                    SoundManager.playSound(1);
                    // drainEnergy runs for nextInt(2) results 0, 1 and 2.
                    switch (MathUtil.nextInt(2)) {
                    case 0:
                    case 1:
                    case 2:
                        Unit.drainEnergy(unit);
                    }

                    return;
                }

                if (worldIndex == 4 && distance <= 304 && center >= 56 && center <= 72 && bonusCount != 0) {
                    SoundManager.playSound(1);
                    Unit.drainEnergy(unit);
                    return;
                }
            }
        }

        SoundManager.playSound(4);
    }

    /**
     * Called by the platform and, with 0, by handlers to consume a key. A press counts as a double
     * tap when its code matches lastKey and it comes 80–380 ms after the previous press, for
     * example up pressed again 200 ms later. Handler calls with 0 also move lastKeyTime.
     */
    public final void keyPressed(int code)
    {
        keyHeld = true;
        keyCode = code;
        keyTime = System.currentTimeMillis();
        turnStep = 0;
        if (keyCode == lastKey && keyTime - lastKeyTime <= 380L && keyTime - lastKeyTime >= 80L) {
            doubleTap = true;
        } else {
            doubleTap = false;
        }

        lastKeyTime = keyTime;
    }

    /**
     * lastKey takes keyCode as it is at release, which is 0 if a handler already consumed the
     * press; that press then cannot start a double tap.
     */
    public final void keyReleased(int code)
    {
        keyHeld = false;
        lastKey = keyCode;
    }

    /**
     * Clears the 128x128 screen and draws the current state. States 5, 9 and 10 leave it black.
     */
    public final void paint(Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, 128, 128);
        DirectGraphics dg = DirectUtils.getDirectGraphics(g);
        if (state == 0) {
            g.drawImage(splash, 12, 55, 20);
        } else if (state == 1 || state == 3) {
            scenes.paint(g, dg);
        } else if (state == 2) {
            drawMenu(g, dg);
        }
        else if (state == 6 || state == 7) {
            drawResults(g, dg);
        } else if (state == 8) {
            drawNameEntry(g, dg);
        } else if (state == 4 || state == 11) {
            drawHud(g, dg);
        }
    }

    /**
     * While frameCount is 13 or less it draws the loading bar, growing frameCount*57/13 pixels
     * each way from x 64 (57 at 13). After that the road fills (slideOffset>>1)+3 tile rows from y
     * 61 (30 rows at 55), the lower car image follows the slide, and when open the level text and
     * a blinking prompt appear.
     */
    public final void drawMenu(Graphics g, DirectGraphics dg) {
        if (frameCount > 13) {
            if (slideOffset == 55) {
                g.drawImage(logoImage, 44, 0, 20);
            }

            for (int i = 0; i <= (slideOffset >> 1) + 2; ++i) {
                g.drawImage(roadTile, 7, 61 + i * 2, 20);
            }

            dg.drawImage(carsImage, 5, 55, 20, 0);
            dg.drawImage(carsImage, 64, 55, 20, DirectGraphics.FLIP_HORIZONTAL);
            dg.drawImage(carsImage, 5, 65 + slideOffset, 20, DirectGraphics.FLIP_VERTICAL);
            dg.drawImage(carsImage, 64, 65 + slideOffset, 20, DirectGraphics.FLIP_HORIZONTAL | DirectGraphics.FLIP_VERTICAL);
            if (slideOffset == 55) {
                Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
                int width = font.stringWidth(BitmapFontLoader.strings[49][0] + " " + level);
                BitmapFontLoader.drawText(BitmapFontLoader.strings[49][0] + " " + level, (128 - width) / 2, 58 + 7, font, 12500922, g);
                width = font.stringWidth(BitmapFontLoader.strings[7 + level][0]);
                BitmapFontLoader.drawText(BitmapFontLoader.strings[7 + level][0], (128 - width) / 2, 73 + 7, font, 12500922, g);
                if (frame <= 4) {
                    width = font.stringWidth(BitmapFontLoader.strings[48][0]);
                    BitmapFontLoader.drawText(BitmapFontLoader.strings[48][0], (128 - width) / 2, 100 + 7, font, 12500922, g);
                }
            }
        } else {
            dg.drawImage(carsImage, 5, 55, 20, 0);
            dg.drawImage(carsImage, 64, 55, 20, DirectGraphics.FLIP_HORIZONTAL);
            dg.drawImage(carsImage, 5, 66, 20, DirectGraphics.FLIP_VERTICAL);
            dg.drawImage(carsImage, 64, 66, 20, DirectGraphics.FLIP_HORIZONTAL | DirectGraphics.FLIP_VERTICAL);
            g.setColor(88, 81, 72);
            g.fillRect(7, 62, 114, 3);
            g.setColor(255, 255, 255);
            g.drawLine(63, 63, 64 - frameCount * 57 / 13, 63);
            g.drawLine(64, 63, 64 + frameCount * 56 / 13, 63);
            g.setColor(0, 246, 255);
            g.fillRect(64 - frameCount * 57 / 13, 62, frameCount * 57 / 13, 1);
            g.fillRect(64 - frameCount * 57 / 13, 64, frameCount * 57 / 13, 1);
            g.fillRect(64, 62, frameCount * 57 / 13, 1);
            g.fillRect(64, 64, frameCount * 57 / 13, 1);
        }

    }

    /**
     * Car images move apart from the centre by slideOffset. When fully open, it shows level,
     * title, six-digit level score, time, kills and secrets.
     */
    public final void drawResults(Graphics g, DirectGraphics dg)
    {
        for (int i = 0; i <= (slideOffset + 1); ++i) {
            g.drawImage(roadTile, 7, 56 + 7 - (slideOffset + 2) + i * 2, 20);
        }

        dg.drawImage(carsImage, 1 + 4, 49 + 7 - slideOffset, 20, 0);
        dg.drawImage(carsImage, 60 + 4, 49 + 7 - slideOffset, 20, DirectGraphics.FLIP_HORIZONTAL);
        dg.drawImage(carsImage, 1 + 4, 58 + 7 + slideOffset, 20, DirectGraphics.FLIP_VERTICAL);
        dg.drawImage(carsImage, 60 + 4, 58 + 7 + slideOffset, 20, DirectGraphics.FLIP_HORIZONTAL | DirectGraphics.FLIP_VERTICAL);
        if (slideOffset == 55) {
            Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
            int width = font.stringWidth(BitmapFontLoader.strings[49][0] + " " + level);
            BitmapFontLoader.drawText(BitmapFontLoader.strings[49][0] + " " + level, (128 - width) / 2, 3 + 7, font, 12500922, g);
            width = font.stringWidth(BitmapFontLoader.strings[7 + level][0]);
            BitmapFontLoader.drawText(BitmapFontLoader.strings[7 + level][0], (128 - width) / 2, 18 + 7, font, 12500922, g);
            width = font.stringWidth(BitmapFontLoader.strings[50][0]);
            BitmapFontLoader.drawText(BitmapFontLoader.strings[50][0], (128 - width) / 2, 33 + 7, font, 12500922, g);
            // Splits elapsed time into m:ss, padding seconds below 10: 65000 ms shows as "1:05".
            int minutes = (int) elapsedMillis / 60000;
            int seconds = (int) (elapsedMillis / 1000L - (long) (minutes * 60));
            width = font.stringWidth(BitmapFontLoader.strings[51][0]);
            BitmapFontLoader.drawText(BitmapFontLoader.strings[51][0], 62 - width, 48 + 7, font, 16775400, g);
            if (levelScore <= 9) {
                BitmapFontLoader.drawText("00000" + levelScore, 65, 48 + 7, font, 16775400, g);
            } else if (levelScore <= 99) {
                BitmapFontLoader.drawText("0000" + levelScore, 65, 48 + 7, font, 16775400, g);
            } else if (levelScore <= 999) {
                BitmapFontLoader.drawText("000" + levelScore, 65, 48 + 7, font, 16775400, g);
            } else if (levelScore <= 9999) {
                BitmapFontLoader.drawText("00" + levelScore, 65, 48 + 7, font, 16775400, g);
            } else if (levelScore <= 99999) {
                BitmapFontLoader.drawText("0" + levelScore, 65, 48 + 7, font, 16775400, g);
            } else {
                BitmapFontLoader.drawText("" + levelScore, 65, 48 + 7, font, 16775400, g);
            }

            width = font.stringWidth(BitmapFontLoader.strings[52][0]);
            BitmapFontLoader.drawText(BitmapFontLoader.strings[52][0], 62 - width, 60 + 7, font, 16775400, g);
            if (seconds <= 9) {
                BitmapFontLoader.drawText(minutes + ":0" + seconds, 65, 60 + 7, font, 16775400, g);
            } else {
                BitmapFontLoader.drawText(minutes + ":" + seconds, 65, 60 + 7, font, 16775400, g);
            }

            width = font.stringWidth(BitmapFontLoader.strings[53][0]);
            BitmapFontLoader.drawText(BitmapFontLoader.strings[53][0], 62 - width, 72 + 7, font, 16775400, g);
            BitmapFontLoader.drawText(kills + "/" + totalEnemies, 65, 72 + 7, font, 16775400, g);
            width = font.stringWidth(BitmapFontLoader.strings[54][0]);
            BitmapFontLoader.drawText(BitmapFontLoader.strings[54][0], 62 - width, 84 + 7, font, 16775400, g);
            BitmapFontLoader.drawText(secretsFound + "/" + totalSecrets, 65, 84 + 7, font, 16775400, g);
            if (frame <= 4) {
                width = font.stringWidth(BitmapFontLoader.strings[48][0]);
                BitmapFontLoader.drawText(BitmapFontLoader.strings[48][0], (128 - width) / 2, 107, font, 12500922, g);
            }
        }

    }

    /**
     * Draws the name with the cursor letter shown only for frames 0–2 of each 0–5 cycle.
     */
    public final void drawNameEntry(Graphics g, DirectGraphics dg)
    {
        for (int i = 0; i <= 56; ++i) {
            g.drawImage(roadTile, 7, 6 + i * 2, 20);
        }

        dg.drawImage(carsImage, 5, 1, 20, 0);
        dg.drawImage(carsImage, 64, 1, 20, DirectGraphics.FLIP_HORIZONTAL);
        dg.drawImage(carsImage, 5, 120, 20, DirectGraphics.FLIP_VERTICAL);
        dg.drawImage(carsImage, 64, 120, 20, DirectGraphics.FLIP_HORIZONTAL | DirectGraphics.FLIP_VERTICAL);
        Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        int width = font.stringWidth(BitmapFontLoader.strings[62][0]);
        BitmapFontLoader.drawText(BitmapFontLoader.strings[62][0], (128 - width) / 2, 20, font, 12500922, g);
        width = font.stringWidth(BitmapFontLoader.strings[62][1]);
        BitmapFontLoader.drawText(BitmapFontLoader.strings[62][1], (128 - width) / 2, 32, font, 12500922, g);

        for (int i = 0; i < nameChars.length; i++) {
            if (nameCursor == i && frame <= 2) {
                BitmapFontLoader.drawText((new Character(nameChars[i])).toString(), 34 + i * 10, 65, font, 16775400, g);
            } else if (nameCursor != i) {
                BitmapFontLoader.drawText((new Character(nameChars[i])).toString(), 34 + i * 10, 65, font, 12500922, g);
            }
        }

        width = font.stringWidth(BitmapFontLoader.strings[63][0]);
        BitmapFontLoader.drawText(BitmapFontLoader.strings[63][0], (128 - width) / 2, 90, font, 12500922, g);
        width = font.stringWidth(BitmapFontLoader.strings[63][1]);
        BitmapFontLoader.drawText(BitmapFontLoader.strings[63][1], (128 - width) / 2, 102, font, 12500922, g);
    }

    /**
     * Loads the current world's image pair, then the four frame, HUD and bar images from "/i.all".
     * A failure prints a trace and leaves the slots as they were.
     */
    public final void loadPlayImages()
    {
        try {
            Image[] images = new Image[2];
            loadImages(midlet, worldIndex + 1 + ".all", images);
            levelImages[0] = images[0];
            levelImages[1] = images[1];
            images = new Image[4];
            loadImages(midlet, "/i.all", images);
            menuImage = images[0];
            hudImage = images[1];
            digitImages[0] = images[2];
            digitImages[1] = images[3];
            System.gc();
        } catch (Exception ex) {
            ex.printStackTrace();
        }

    }

    /**
     * Drops every play and map image; called before the map, the menu or the results screen.
     */
    public final void freeLevelImages()
    {
        levelImages[0] = null;
        levelImages[1] = null;
        hudImage = null;
        menuImage = null;
        digitImages[0] = null;
        digitImages[1] = null;
        mapImage = null;
        System.gc();
    }

    public final void loadMapImage()
    {
        try {
            mapImage = Image.createImage("/m.png");
        } catch (Exception ex) {
            ex.printStackTrace();
        }

    }

    public final void freeMapImage()
    {
        mapImage = null;
    }

    /**
     * Reloads titleImage every time; the other menu images are loaded only if missing.
     */
    public final void loadMenuImages()
    {
        try {
            titleImage = Image.createImage("/l.png");
            if (roadTile == null) {
                roadTile = Image.createImage("/p.png");
            }

            if (iconImage == null) {
                iconImage = Image.createImage("/i2.png");
            }

            if (carsImage == null) {
                carsImage = Image.createImage("/b.png");
            }

            if (logoImage == null) {
                logoImage = Image.createImage("/k.png");
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

    }

    public final void freeMenuImages()
    {
        titleImage = null;
        roadTile = null;
        iconImage = null;
        carsImage = null;
        logoImage = null;
        System.gc();
    }

    /**
     * Reloads the images the results screen draws after freeLevelImages and freeHudImages.
     */
    public final void loadFallbackImages()
    {
        try {
            if (roadTile == null) {
                roadTile = Image.createImage("/p.png");
            }

            if (carsImage == null) {
                carsImage = Image.createImage("/b.png");
            }

            if (logoImage == null) {
                logoImage = Image.createImage("/k.png");
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

    }

    /**
     * Drops the pre-level and results images when play or the menu begins.
     */
    public final void freeHudImages()
    {
        roadTile = null;
        carsImage = null;
        logoImage = null;
        System.gc();
    }

    // Inserts the entered name and score into the sorted high-score table.
    public final void resetNameInput()
    {
        // Carries the entry down the table: each slot holding a lower score swaps with the carried
        // score and name. With [500, 300, 100, 0, 0] and score 350 the table becomes [500, 350,
        // 300, 100, 0]. Ties do not displace an older entry.
        int pending = score;
        char[] pendingName = new char[nameChars.length];

        int i;
        for (i = 0; i < nameChars.length; i++) {
            pendingName[i] = nameChars[i];
        }

        for (i = 0; i < 5; i++) {
            if (pending > bestScores[i]) {
                int previous = bestScores[i];
                bestScores[i] = pending;
                pending = previous;
                char[] previousName = new char[nameChars.length];

                int j;
                for (j = 0; j < nameChars.length; j++) {
                    previousName[j] = bestNames[i][j];
                }

                for (j = 0; j < nameChars.length; j++) {
                    bestNames[i][j] = pendingName[j];
                }

                for (j = 0; j < nameChars.length; j++) {
                    pendingName[j] = previousName[j];
                }
            }
        }

    }

    /**
     * True when the score beats any entry; because the table is kept descending, this is the same
     * as beating the fifth.
     */
    public final boolean hasNewRecord()
    {
        int i = 0;

        for (i = 0; i < 5; i++) {
            if (score > bestScores[i]) {
                return true;
            }
        }

        return false;
    }

    /**
     * Writes the finished level's row, which startLevel of the next level reads back, then hands
     * this canvas to Sitanel.saveGame. World flags are only ever set to 1 here, never cleared.
     */
    public final void saveProgress()
    {
        levelData[level - 1][0] = fuel;
        levelData[level - 1][1] = armor;

        int i;
        for (i = 0; i < 4; i++) {
            if (weaponsOwned[i]) {
                levelData[level - 1][i + 2] = 1;
            }
        }

        if (weaponsOwned[4]) {
            levelData[level - 1][7] = bonusCount;
        } else {
            levelData[level - 1][7] = -1;
        }

        levelData[level - 1][8] = (byte) worldIndex;
        levelScores[level - 1] = score;
        Sitanel.saveGame(this);
    }

    /**
     * Reads row newLevel-2; level 3 reads row 1, written when level 2 ended. Worlds are only
     * added, and a -1 in column 7 leaves bonusCount unchanged.
     */
    public final void restoreProgress(int newLevel)
    {
        fuel = levelData[newLevel - 2][0];
        armor = levelData[newLevel - 2][1];

        int i;
        for (i = 0; i < 4; i++) {
            if (levelData[newLevel - 2][i + 2] != 0) {
                weaponsOwned[i] = true;
            }
        }

        if (levelData[newLevel - 2][7] != -1) {
            weaponsOwned[4] = true;
            bonusCount = levelData[newLevel - 2][7];
        }

        worldIndex = levelData[newLevel - 2][8];
        score = levelScores[newLevel - 2];
    }

    /**
     * Writes 2 booleans, 3 bytes, 81 levelData bytes, 9 plus 5 ints and 30 chars: 202 bytes.
     * deserializeState must read in the same order.
     */
    public final byte[] serializeState()
    {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        DataOutputStream output = new DataOutputStream(buffer);

        try {
            output.writeBoolean(vibeOn);
            output.writeBoolean(soundOn);
            output.writeByte(difficulty);
            output.writeByte(level);
            output.writeByte(maxLevel);

            int i;
            int j;
            for (i = 0; i < 9; i++) {
                for (j = 0; j < 9; j++) {
                    output.writeByte(levelData[i][j]);
                }
            }

            for (i = 0; i < 9; i++) {
                output.writeInt(levelScores[i]);
            }

            for (i = 0; i < 5; i++) {
                output.writeInt(bestScores[i]);
            }

            for (i = 0; i < bestNames.length; i++) {
                for (j = 0; j < bestNames[i].length; j++) {
                    output.writeChar(bestNames[i][j]);
                }
            }

            output.close();
            buffer.close();
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return buffer.toByteArray();
    }

    /**
     * Reads the fields back in serializeState's order. A shorter record stops with a printed
     * EOFException, keeping what was read and leaving the rest unchanged.
     */
    public final void deserializeState(byte[] data)
    {
        ByteArrayInputStream buffer = new ByteArrayInputStream(data);
        DataInputStream input = new DataInputStream(buffer);

        try {
            vibeOn = input.readBoolean();
            soundOn = input.readBoolean();
            difficulty = input.readByte();
            level = input.readByte();
            maxLevel = input.readByte();

            int i;
            int j;
            for (i = 0; i < 9; i++) {
                for (j = 0; j < 9; j++) {
                    levelData[i][j] = input.readByte();
                }
            }

            for (i = 0; i < 9; i++) {
                levelScores[i] = input.readInt();
            }

            for (i = 0; i < 5; i++) {
                bestScores[i] = input.readInt();
            }

            for (i = 0; i < bestNames.length; i++) {
                for (j = 0; j < bestNames[i].length; j++) {
                    bestNames[i][j] = input.readChar();
                }
            }

            input.close();
            buffer.close();
        } catch (Exception ex) {
            ex.printStackTrace();
        }

    }

    /**
     * Static entry for gaining a world. The first time, it also switches to that world and loads
     * its images, unless an attack is running, in which case it only marks the world as owned.
     */
    public static final void selectWorld(int world)
    {
        if (!weaponsOwned[world] && !hintActive) {
            weaponsOwned[world] = true;
            levelImages[0] = null;
            levelImages[1] = null;
            System.gc();
            Image[] images = new Image[2];
            loadImages(midlet, world + 1 + ".all", images);
            levelImages[0] = images[0];
            levelImages[1] = images[1];
            worldIndex = world;
            return;
        }
        weaponsOwned[world] = true;
    }

    /**
     * Finds the next or previous owned world, wrapping at 5, and loads its images. From world 1
     * with worlds 0, 1 and 3 owned, forward gives 3 and backward gives 0; with no other owned
     * world nothing changes.
     */
    public final void cycleWorld(boolean forward)
    {
        if (!hintActive) {
            int target = worldIndex;
            int i;
            if (forward) {
                for (i = 0; i < 5; i++) {
                    int candidate = (worldIndex + i + 1) % 5;
                    if (weaponsOwned[candidate]) {
                        target = candidate;
                        break;
                    }
                }
            } else {
                for (i = 1; i < 5; i++) {
                    int candidate = worldIndex - i;
                    if (candidate < 0) {
                        candidate += 5;
                    }

                    if (weaponsOwned[candidate]) {
                        target = candidate;
                        break;
                    }
                }
            }

            if (target != worldIndex) {
                levelImages[0] = null;
                levelImages[1] = null;
                System.gc();
                Image[] images = new Image[2];
                loadImages(midlet, target + 1 + ".all", images);
                levelImages[0] = images[0];
                levelImages[1] = images[1];
                worldIndex = target;
            }
        }

    }

    /**
     * Caps fuel at 25: 20 plus 8 gives 25.
     */
    public static final void addFuel(int amount)
    {
        int room = 25 - fuel;
        if (amount >= room) {
            fuel += room;
        } else {
            fuel += amount;
        }

    }

    /**
     * Floors fuel at 0 and starts the fade (state 11) when it runs out.
     */
    public static final void drainFuel(int amount)
    {
        if (fuel - amount <= 0) {
            fuel = 0;
        } else {
            fuel -= amount;
        }

        if (fuel <= 0) {
            state = 11;
            fadeStep = 0;
        }

    }

    /**
     * Caps armor at 25.
     */
    public static final void addArmor(int amount)
    {
        int room = 25 - armor;
        if (amount >= room) {
            armor += room;
        } else {
            armor += amount;
        }

    }

    /**
     * Floors armor at 0.
     */
    public static final void drainArmor(int amount)
    {
        if (armor - amount <= 0) {
            armor = 0;
        } else {
            armor -= amount;
        }

    }

    /**
     * Caps bonus charges at 8.
     */
    public static final void addBonus(int amount)
    {
        if (bonusCount + amount >= 8) {
            bonusCount = 8;
        } else {
            bonusCount += amount;
        }

    }

    // Armor absorbs damage first; the rest goes to fuel.
    public static final void hitPlayer(int damage, int armorDamage)
    {
        // Any armor shortfall is added to the fuel loss: with armor 3, hitPlayer(5, 8) leaves
        // remaining -5, so armor drops to 0 and fuel loses 10.
        flashBorder = true;
        int remaining = armor - armorDamage;
        drainArmor(armorDamage);
        if (remaining < 0) {
            drainFuel(damage - remaining);
        } else {
            drainFuel(damage);
        }

    }

    /**
     * Starts a new career: locks the level items, resets level and maxLevel to 1, and zeroes
     * progress rows, scores and names (names become char 0).
     */
    public final void resetProgress()
    {
        MenuScreen.levelTwoItem.enabled = false;
        MenuScreen.levelThreeItem.enabled = false;
        MenuScreen.levelFourItem.enabled = false;
        MenuScreen.levelFiveItem.enabled = false;
        MenuScreen.levelSixItem.enabled = false;
        MenuScreen.levelSevenItem.enabled = false;
        MenuScreen.levelEightItem.enabled = false;
        MenuScreen.levelNineItem.enabled = false;
        MenuScreen.levelTenItem.enabled = false;
        level = 1;
        maxLevel = 1;

        int i;
        int j;
        for (i = 0; i < levelData.length; i++) {
            for (j = 0; j < levelData[i].length; j++) {
                levelData[i][j] = 0;
            }
        }

        for (i = 0; i < levelScores.length; i++) {
            levelScores[i] = 0;
        }

        for (i = 0; i < bestScores.length; i++) {
            bestScores[i] = 0;
        }

        for (i = 0; i < bestNames.length; i++) {
            for (j = 0; j < bestNames[i].length; j++) {
                bestNames[i][j] = 0;
            }
        }

    }

    /**
     * Returns the letter's position in alphabet, or -1 when it is absent.
     */
    public static final int indexOfLetter(char letter)
    {
        for (int i = 0; i < alphabet.length; ++i)
        {
            if (alphabet[i] == letter)
            {
                return i;
            }
        }

        return -1;
    }

    // Reads length-prefixed PNG blobs from a resource pack until the end of the stream.
    public static final int loadImages(Sitanel owner, String path, Image[] images)
    {
        // Each entry is an int length followed by that many bytes. A length of 0 or less leaves
        // its slot null but still uses up a position, and images needs one slot per entry. End of
        // stream is the normal exit; other errors are printed. Either way the number of entries
        // read is returned.
        InputStream input = owner.getClass().getResourceAsStream(path);
        DataInputStream stream = new DataInputStream(input);
        int count = 0;
        try {
            while (true) {
                int length;
                if ((length = stream.readInt()) > 0) {
                    byte[] data = new byte[length];
                    for (int i = 0; i < length; i++) {
                        data[i] = stream.readByte();
                    }
                    images[count] = Image.createImage(data, 0, data.length);
                }
                count++;
            }
        } catch (EOFException eof) {
            try {
                stream.close();
            } catch (Exception ignored) {
            }
        } catch (Exception ex) {
            System.err.println(ex);
        }
        return count;
    }

    // Skips the first entries of a length-prefixed resource pack and returns the requested one.
    public static final byte[] loadResourceBytes(Sitanel owner, String path, int index)
    {
        // Entries before index are skipped by reading and discarding their bytes. Returns null
        // when the stream ends before the wanted entry or another error occurs.
        InputStream input = owner.getClass().getResourceAsStream(path);
        DataInputStream stream = new DataInputStream(input);
        short skipped = 0;
        byte[] data = null;
        try {
            for (; skipped < index; skipped++) {
                int length;
                if ((length = stream.readInt()) > 0) {
                    for (int i = 0; i < length; i++) {
                        stream.readByte();
                    }
                }
            }
            int length = stream.readInt();
            data = new byte[length];
            for (int i = 0; i < length; i++) {
                data[i] = stream.readByte();
            }
            stream.close();
            return data;
        } catch (EOFException eof) {
            try {
                stream.close();
            } catch (Exception ignored) {
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return data;
    }
}
