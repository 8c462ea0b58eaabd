/*
 * Plays level 1 with keys, from the briefing and the level intro into play. It then covers
 * turning, walking, strafing, the map, pause and the in-game menu, and picking up an item. It ends
 * with the doors and key, the exit, the results, name entry and the start of level 2. Positions
 * are checked by column, playerX >> 6, because a cell is 64 units wide.
 */
import static org.junit.Assert.*;

import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.Test;

/** Level 1 of the shipped m.all, played with keys: walk east through its doors to the exit. */
public class PlayTest {
    private static GameCanvas game;

    @BeforeClass
    public static void start() {
        game = Phone.start();
    }

    /**
     * Met only in play (state 4), so a column reached during any other state does not count.
     */
    private static Phone.Condition inColumn(final int column) {
        return new Phone.Condition() {
            public boolean met() {
                return GameCanvas.state == 4 && GameCanvas.playerX >> 6 >= column;
            }
        };
    }

    @Test
    public void theBriefingsLastPageStartsLevelOne() {
        MenuScreen scenes = Phone.mainMenu();
        scenes.mainMenu.select(MenuScreen.newGameItem);
        Phone.press(-5);
        scenes.levelMenu.select(MenuScreen.helpItem);
        Phone.press(-5);
        // Down and fire alternate here, and each turns one briefing page, taking the briefing from
        // the first page to the fifth.
        for (int page = 0; page < 4; page++) {
            Phone.press(page % 2 == 0 ? -2 : -5);
        }
        assertSame(MenuScreen.hintFiveItem, scenes.helpMenu.current());
        Phone.press(-5);
        assertEquals(2, GameCanvas.state);
        assertEquals(1, GameCanvas.level);
        assertNotNull(GameCanvas.wallMap);
    }

    @Test
    public void aLevelFromTheListLoadsShowsItsIntroAndFireStartsPlay() {
        MenuScreen scenes = Phone.mainMenu();
        scenes.mainMenu.select(MenuScreen.newGameItem);
        Phone.press(-5);
        scenes.levelMenu.select(MenuScreen.levelOneItem);
        Phone.press(-5);
        assertEquals(2, GameCanvas.state);
        Phone.waitFor(new Phone.Condition() {
            public boolean met() {
                return GameCanvas.slideOffset == 55 && GameCanvas.frame <= 4;
            }
        });
        Vector shown = Phone.screenText();
        assertTrue(shown.contains(BitmapFontLoader.strings[49][0] + " 1"));
        assertTrue(shown.contains(BitmapFontLoader.strings[8][0]));
        assertTrue(shown.contains(BitmapFontLoader.strings[48][0]));
        Phone.press(-5);
        assertEquals(4, GameCanvas.state);
        // Play starts in the middle of column 2, at x = 2 * 64 + 32 = 160, facing heading 0.
        assertEquals(2 * 64 + 32, GameCanvas.playerX);
        assertEquals(0, GameCanvas.heading);
    }

    @Test
    public void keysTurnWalkStrafeAndOpenTheMapPauseAndMenu() {
        Phone.play(1);
        Phone.press(-4);
        // One press of right turns the heading by 5, and '4' (52) turns it back by the same step.
        assertEquals(5, GameCanvas.heading);
        Phone.press(52);
        assertEquals(0, GameCanvas.heading);
        for (int i = 0; i < 8; i++) {
            // Eight presses of '1' (49) move the player to y = 3 * 64 + 20 = 212, on a free cell.
            Phone.press(49);
        }
        assertEquals(3 * 64 + 20, GameCanvas.playerY);
        assertEquals(0, GameCanvas.wallMap[(GameCanvas.playerY >> 6) * 32 + (GameCanvas.playerX >> 6)]);

        Phone.sleep(400);
        Phone.press(-2);
        // Down twice turns the player round, and the heading reads 180 once the shake has ended.
        Phone.press(-2);
        Phone.waitFor(new Phone.Condition() {
            public boolean met() {
                return !GameCanvas.shakeActive;
            }
        });
        assertEquals(180, GameCanvas.heading);
        Phone.sleep(400);
        Phone.press(50);
        // Two presses of '2' (50) start steering, which keeps moving the player until x = 84, 20
        // units short of x = 64. Then '3' (51) stops it.
        Phone.press(50);
        assertTrue(GameCanvas.steerActive);
        Phone.waitFor(new Phone.Condition() {
            public boolean met() {
                return GameCanvas.playerX == 64 + 20;
            }
        });
        Phone.press(51);
        assertFalse(GameCanvas.steerActive);

        Phone.press(35);
        assertTrue(GameCanvas.mapMode);
        // In map mode, cell (3, 5) reads 0, the edge wall at (0, 5) reads 1, and the far cell (20,
        // 20) reads -1.
        assertEquals(0, GameCanvas.visibleMap[5 * 32 + 3]);
        assertEquals(1, GameCanvas.visibleMap[5 * 32]);
        assertEquals(-1, GameCanvas.visibleMap[20 * 32 + 20]);
        Phone.press(35);
        assertFalse(GameCanvas.mapMode);

        // Key -6 toggles pause, and string 55 is drawn while the game is paused.
        Phone.press(-6);
        assertTrue(GameCanvas.pausedFlag);
        assertTrue(Phone.screenText().contains(BitmapFontLoader.strings[55][0]));
        Phone.press(-6);
        assertFalse(GameCanvas.pausedFlag);

        // Right soft leaves play for the main menu with continue enabled and current, so fire goes
        // straight back to play.
        Phone.press(-7);
        assertEquals(1, GameCanvas.state);
        assertTrue(MenuScreen.startItem.enabled);
        assertSame(MenuScreen.startItem, game.scenes.mainMenu.current());
        Phone.press(-5);
        assertEquals(4, GameCanvas.state);
    }

    @Test
    public void walkingOntoAnItemAppliesItAndShowsItsIcon() {
        Phone.play(1);
        int score = GameCanvas.score;
        // The anonymous condition can only write through a final array. It keeps the first nonzero
        // banner value, 2, read within the same check.
        final int[] banner = new int[1];
        Phone.holdUntil(-1, new Phone.Condition() {
            public boolean met() {
                banner[0] = GameCanvas.bannerTimer;
                return banner[0] != 0;
            }
        });
        assertEquals(2, banner[0]);
        assertEquals(GameCanvas.itemAmounts[1], GameCanvas.armor);
        assertEquals(score + GameCanvas.itemScores[1] * 10, GameCanvas.score);
    }

    @Test
    public void doorsLeadToTheNextRoomAndTheLockedOneOpensWithItsKey() {
        Phone.play(1);
        // Column 7 is reached without key 1 and column 11 with it. Column 13 needs the locked door
        // to open.
        Phone.holdUntil(-1, inColumn(7));
        assertFalse(GameCanvas.keysHeld[1]);
        Phone.holdUntil(-1, inColumn(11));
        assertTrue(GameCanvas.keysHeld[1]);
        Phone.holdUntil(-1, inColumn(13));
        assertEquals(13, GameCanvas.playerX >> 6);
    }

    @Test
    public void theExitShowsResultsSavesUnlocksAndAfterANameStartsTheNextLevel() {
        // With the best scores emptied, any score is a record, so the name entry appears after the
        // results.
        GameCanvas.bestScores = new int[5];
        Phone.play(1);
        Phone.holdUntil(-1, new Phone.Condition() {
            public boolean met() {
                return GameCanvas.state == 6;
            }
        });
        // Reaching the exit unlocks level 2 and stores the level's score at index 0.
        assertEquals(2, GameCanvas.maxLevel);
        assertTrue(MenuScreen.levelTwoItem.enabled);
        assertEquals(GameCanvas.score, GameCanvas.levelScores[0]);
        Phone.press(-5);
        Vector shown = Phone.screenText();
        assertTrue(shown.contains(BitmapFontLoader.strings[50][0]));
        assertTrue(shown.contains("0/1"));
        Phone.press(-5);
        assertEquals(8, GameCanvas.state);
        // Four digit keys enter the name, and the first two letters stored are A and Z.
        Phone.press(50);
        Phone.press(54);
        Phone.press(56);
        Phone.press(53);
        assertEquals(GameCanvas.score, GameCanvas.bestScores[0]);
        assertEquals('A', GameCanvas.bestNames[0][0]);
        assertEquals('Z', GameCanvas.bestNames[0][1]);
        Phone.waitFor(new Phone.Condition() {
            public boolean met() {
                return GameCanvas.state == 2;
            }
        });
        assertEquals(2, GameCanvas.level);
    }
}
