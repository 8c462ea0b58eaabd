import static org.junit.Assert.*;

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
        GameCanvas.cars = new Unit[] { new Unit(0, unitX, unitY, 1, 5, true) };
        GameCanvas.carSlots = new int[] { 0, -1, -1, -1 };
        game.visibleSlots = new int[] { -1, -1, -1, -1 };
        return GameCanvas.cars[0];
    }

    private static int bearing(int heading, int dx, int dy) {
        GameCanvas.playerX = 1000;
        GameCanvas.playerY = 1000;
        GameCanvas.heading = heading;
        Unit unit = openGrid(1000 + dx, 1000 + dy);
        game.updateCars();
        return unit.angle;
    }

    @Test
    public void updateCarsGivesTheBearingFromTheViewDirection() {
        assertEquals(0, bearing(0, 200, 0));
        assertEquals(90, bearing(0, 0, 200));
        assertEquals(-90, bearing(0, 0, -200));
        assertEquals(180, bearing(0, -200, 0));
        assertEquals(0, bearing(90, 0, 200));
        assertEquals(45, bearing(270, 200, -200));
    }
}
