/*
 * Checks GameCanvas rules on a hand-built 32x32 grid instead of a shipped level. It covers unit
 * bearings, ray distances, movement stopped by walls, enemies and locked doors, damage, saved
 * progress, the score font and the best-score table. A cell is 64 units wide, so a point's cell is
 * (y >> 6) * 32 + (x >> 6).
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/** The rules of play in GameCanvas, on a small grid of its own. */
public class GameCanvasTest {
    private static GameCanvas game;

    @BeforeClass
    public static void start() {
        game = Phone.start();
    }

    // An open 32x32 grid, walls only round the edge, one enemy of kind 1.
    private static Unit openGrid(int unitX, int unitY) {
        // The maps hold 1024 cells, row by row. In cellInfo, empty cells are -1 and walls -2, and
        // the sliding test shows that an occupied cell holds its unit's index.
        GameCanvas.wallMap = new byte[1024];
        GameCanvas.cellInfo = new byte[1024];
        GameCanvas.cellSecond = new byte[1024];
        GameCanvas.visibleMap = new byte[1024];
        for (int i = 0; i < 1024; i++) {
            GameCanvas.cellInfo[i] = -1;
            GameCanvas.cellSecond[i] = -1;
            if (i < 32 || i >= 992 || i % 32 == 0 || i % 32 == 31) {
                GameCanvas.wallMap[i] = 1;
                GameCanvas.cellInfo[i] = -2;
            }
        }
        GameCanvas.units = new Unit[] { new Unit(0, unitX, unitY, 1, 5, true) };
        GameCanvas.unitSlots = new int[] { 0, -1, -1, -1 };
        game.visibleSlots = new int[] { -1, -1, -1, -1 };
        return GameCanvas.units[0];
    }

    /**
     * Puts the player at (1000, 1000) facing heading, with a unit at the given offset, and returns
     * the angle updateUnits gives that unit.
     */
    private static int bearing(int heading, int dx, int dy) {
        GameCanvas.playerX = 1000;
        GameCanvas.playerY = 1000;
        GameCanvas.heading = heading;
        Unit unit = openGrid(1000 + dx, 1000 + dy);
        game.updateUnits();
        return unit.angle;
    }

    @Test
    public void updateUnitsGivesTheBearingFromTheViewDirection() {
        // Each expected bearing is the offset's world direction minus the heading. For heading 270
        // and offset (200, -200) the direction is -45, that is 315, and 315 - 270 = 45. Straight
        // behind reads 180, not -180.
        assertEquals(0, bearing(0, 200, 0));
        assertEquals(90, bearing(0, 0, 200));
        assertEquals(-90, bearing(0, 0, -200));
        assertEquals(180, bearing(0, -200, 0));
        assertEquals(0, bearing(90, 0, 200));
        assertEquals(45, bearing(270, 200, -200));
    }

    private static void stand(int x, int y, int heading) {
        GameCanvas.playerX = x;
        GameCanvas.playerY = y;
        GameCanvas.heading = heading;
    }

    @Test
    public void castRayMeasuresTheDistanceToTheWallItHits() {
        openGrid(1000, 1000);
        stand(160, 352, 0);
        // The player stands in cell (2, 5). Looking west, the edge wall ends at x = 64, which is
        // 96 away. Looking south, wall row 31 starts at y = 1984, which is 1632 away. The block
        // put at cell (5, 5) is 320 - 160 = 160 away to the east.
        assertEquals(96, game.castRay(180, -1));
        assertEquals(31 * 64 - 352, game.castRay(90, -1));
        GameCanvas.wallMap[5 * 32 + 5] = 1;
        assertEquals(5 * 64 - 160, game.castRay(0, -1));
    }

    @Test
    public void movePlayerStopsShortOfWallsAndOfEnemies() {
        openGrid(224, 352);
        stand(96, 352, 180);
        for (int i = 0; i < 3; i++) {
            game.movePlayer(0);
        }
        // Three steps west from x = 96 stop at 84, which is 20 units short of the wall edge at 64.
        assertEquals(64 + 20, GameCanvas.playerX);

        stand(160, 352, 0);
        game.movePlayer(0);
        // The enemy one cell east, 64 units ahead, stops the move entirely.
        assertEquals(160, GameCanvas.playerX);
    }

    @Test
    public void anEnemySlidingAlongAWallTakesItsCellWithIt() {
        // The unit starts near the lower right corner of cell (5, 5). The cell below, (5, 6), is
        // blocked, so a 45-degree move can only slide east into column 6.
        Unit unit = openGrid(5 * 64 + 60, 5 * 64 + 60);
        GameCanvas.cellInfo[6 * 32 + 5] = -2;
        Unit.moveByAngle(unit, 45);
        assertEquals(6, unit.x >> 6);
        assertEquals(-1, GameCanvas.cellInfo[5 * 32 + 5]);
        assertEquals(0, GameCanvas.cellInfo[5 * 32 + 6]);
    }

    @Test
    public void aLockedDoorLetsThePlayerThroughOnlyWithItsKey() {
        openGrid(1000, 1000);
        GameCanvas.wallMap[5 * 32 + 4] = 1;
        GameCanvas.cellInfo[5 * 32 + 4] = -11;
        GameCanvas.keysHeld[1] = false;
        stand(3 * 64 + 40, 352, 0);
        game.movePlayer(0);
        // Without key 1, walking into the door at cell (4, 5) marked -11 only sets hoverSlot to 1.
        // With the key, the same move shows a message.
        assertEquals(1, game.hoverSlot);
        assertFalse(GameCanvas.messageActive);
        GameCanvas.keysHeld[1] = true;
        game.movePlayer(0);
        assertTrue(GameCanvas.messageActive);
        GameCanvas.messageActive = false;
    }

    @Test
    public void hitsTakeArmourFirstAndWhatItCannotHoldFromFuel() {
        GameCanvas.fuel = 25;
        GameCanvas.armor = 10;
        // For a hit of (2, 5), armour 10 absorbs all 5 and fuel drops by 2 to 23. Armour 3 holds
        // only 3 and ends at 0, and fuel drops from 23 to 19.
        GameCanvas.hitPlayer(2, 5);
        assertEquals(5, GameCanvas.armor);
        assertEquals(23, GameCanvas.fuel);
        GameCanvas.armor = 3;
        GameCanvas.hitPlayer(2, 5);
        assertEquals(0, GameCanvas.armor);
        assertEquals(19, GameCanvas.fuel);
    }

    @Test
    public void drainingTheLastFuelStopsAtZeroAndStartsTheFade() {
        byte state = GameCanvas.state;
        GameCanvas.fuel = 3;
        GameCanvas.drainFuel(5);
        byte fadeState = GameCanvas.state;
        // The state is put back at once so that the fade state does not carry over into other
        // tests.
        GameCanvas.state = state;
        assertEquals(0, GameCanvas.fuel);
        assertEquals(11, fadeState);
    }

    @Test
    public void aLevelsProgressIsRestoredAtTheStartOfTheNext() {
        GameCanvas.level = 3;
        GameCanvas.fuel = 17;
        GameCanvas.armor = 9;
        GameCanvas.weaponsOwned = new boolean[] { true, true, false, false, false };
        GameCanvas.worldIndex = 1;
        GameCanvas.score = 1234;
        game.saveProgress();
        GameCanvas.fuel = 0;
        GameCanvas.armor = 0;
        GameCanvas.weaponsOwned = new boolean[] { true, false, false, false, false };
        GameCanvas.worldIndex = 0;
        GameCanvas.score = 0;
        // Progress saved while on level 3 is restored when level 4 starts.
        game.restoreProgress(4);
        assertEquals(17, GameCanvas.fuel);
        assertEquals(9, GameCanvas.armor);
        assertTrue(GameCanvas.weaponsOwned[1]);
        assertFalse(GameCanvas.weaponsOwned[4]);
        assertEquals(1, GameCanvas.worldIndex);
        assertEquals(1234, GameCanvas.score);
    }

    // Font 0 holds the digits alone.
    @Test
    public void theScoreFontSkipsACharItDoesNotHold() {
        // Font 0 has no glyph for '-', so the character adds no width and drawing it must not
        // throw.
        assertEquals(BitmapFontLoader.measureWidth("12", 0, 1), BitmapFontLoader.measureWidth("1-2", 0, 1));
        BitmapFontLoader.drawBitmapText("1-2", 0, 0, 0, 1, Image.createImage(128, 128).getGraphics());
    }

    @Test
    public void aNewRecordIsInsertedInOrderAndPushesTheRestDown() {
        GameCanvas.bestScores = new int[] { 500, 300, 0, 0, 0 };
        GameCanvas.bestNames[1] = new char[] { 'O', 'L', 'D', '_', '_', '_' };
        GameCanvas.nameChars = new char[] { 'B', 'O', 'B', '_', '_', '_' };
        GameCanvas.score = 400;
        // A score of 400 beats 300 but not 500, so it takes rank 2. resetNameInput writes it there
        // with nameChars and moves the old second row to third. A score of 0 does not enter a
        // table whose lowest rows are already 0.
        assertTrue(game.hasNewRecord());
        game.resetNameInput();
        assertArrayEquals(new int[] { 500, 400, 300, 0, 0 }, GameCanvas.bestScores);
        assertEquals('B', GameCanvas.bestNames[1][0]);
        assertEquals('O', GameCanvas.bestNames[2][0]);
        GameCanvas.score = 0;
        assertFalse(game.hasNewRecord());
    }
}
